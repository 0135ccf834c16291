/*
 * A fixed two-tab model mapping tab 0 to value 0 with the AVERAGE label and tab 1 to value 1 with
 * the ALL label. The titles are read from the context's resources once, in the constructor.
 */
package com.bravolix.hub.app.options;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.views.TabModel;

public class ModeAdapter extends TabModel {
		
	OptionItem[] items;
	
	public ModeAdapter(Context c) {
		
		items = new OptionItem[2];
		items[0] = new OptionItem(0, c.getResources().getString(R.string.AVERAGE));
		items[1] = new OptionItem(1, c.getResources().getString(R.string.ALL));
	}

	@Override
	public int getTabCount() {
		return items.length;
	}

	@Override
	public String getTabTitle(int index) {
		return items[index].label;
	}
	
	@Override
	public int mapIndex(int index) {
		return items[index].value;
	}

}
