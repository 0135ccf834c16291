/*
 * A tab model offering 1, 3, 5 or 10 second choices. rebuildOptions trims the choices based on a
 * push count, and selectIndexFor picks the tab for a given length. The context is kept so the
 * options can be rebuilt later with localized labels.
 */
package com.bravolix.hub.app.options;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.views.TabModel;

public class SecondOptionAdapter extends TabModel {
		
	OptionItem[] items;
	Context c;
	
	public SecondOptionAdapter(Context c) {
		this.c = c;
		// 10 falls in the last branch, so all four choices are offered at first.
		rebuildOptions(10);
	}

	@Override
	public int getTabCount() {
		return items != null ? items.length : 0;
	}

	@Override
	public String getTabTitle(int index) {
		return items != null ? items[index].label : null;
	}
	
	@Override
	public int mapIndex(int index) {
		return items != null ? items[index].value : null;
	}
	
	/**
	 * Example: 4 pushes is above 3 but at most 5, so the 1, 3 and 5 second choices appear; 1 or
	 * fewer gives none.
	 */
	public void rebuildOptions(int pushes) {	
		if(pushes <= 1) {
			items = new OptionItem[0];
		}
		else if(pushes <= 3) {
			items = new OptionItem[2];
			items[0] = new OptionItem(1, c.getResources().getString(R.string.SEC1));
			items[1] = new OptionItem(3, c.getResources().getString(R.string.SEC3));
		}
		else if(pushes <= 5) {			
			items = new OptionItem[3];
			items[0] = new OptionItem(1, c.getResources().getString(R.string.SEC1));
			items[1] = new OptionItem(3, c.getResources().getString(R.string.SEC3));
			items[2] = new OptionItem(5, c.getResources().getString(R.string.SEC5));
		}
		else {
			items = new OptionItem[4];
			items[0] = new OptionItem(1, c.getResources().getString(R.string.SEC1));
			items[1] = new OptionItem(3, c.getResources().getString(R.string.SEC3));
			items[2] = new OptionItem(5, c.getResources().getString(R.string.SEC5));
			items[3] = new OptionItem(10, c.getResources().getString(R.string.SEC10));
		}	
	}
	
	/**
	 * Example with four choices: length 5 selects index 2, 3 selects 1, 1 selects 0, and any other
	 * value such as 7 or 10 selects the last tab. With only two choices, length 5 falls through to
	 * index 1. With no choices, currentIndex is left unchanged.
	 */
	public void selectIndexFor(int length) {
		if(items.length > 0) {
			if(length == 5 && items.length >= 3) {
				currentIndex = 2;
			}
			else if(length == 3 && items.length >= 2) {
				currentIndex = 1;
			}
			else {
				currentIndex = (length == 1 && items.length >= 1) ? 0 : items.length - 1;
			}
		}
	}

}
