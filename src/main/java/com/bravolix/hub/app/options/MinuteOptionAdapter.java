/*
 * A tab model offering durations of 1, 3, 5 and 10 minutes, each stored as its length in seconds
 * with a localized label. rebuildOptions decides how many of these choices to offer from a length
 * in seconds. mapIndex turns a tab index into the matching seconds value. The context is kept so
 * that the labels can be reloaded on every rebuild.
 */
package com.bravolix.hub.app.options;

import android.content.Context;

import com.bravolix.hub.R;
import com.bravolix.hub.views.TabModel;

public class MinuteOptionAdapter extends TabModel {
		
	Context c;
	OptionItem[] items;
	
	public MinuteOptionAdapter(Context c) {
		this.c = c;
		// 600 seconds falls in the last branch, so all four choices are offered at first.
		rebuildOptions(600);
	}

	@Override
	public int getTabCount() {
		return items != null ? items.length : 0;
	}

	@Override
	public String getTabTitle(int index) {
		return items != null ? items[index].label : null;
	}
	
	public void resetDefault() {
		// 301 is just above the 300 threshold, so this also restores all four choices.
		rebuildOptions(301);
	}
	
	@Override
	public int mapIndex(int index) {
		return items != null ? items[index].value : null;
	}
	
	/**
	 * Example: 200 seconds is above 180 but at most 300, so the 1, 3 and 5 minute choices appear;
	 * 60 or less gives no choices at all.
	 */
	public void rebuildOptions(int lengthSeconds) {
		if(lengthSeconds <= 60) {
			items = new OptionItem[0];
		}
		else if(lengthSeconds <= 180) {
			items = new OptionItem[2];
			items[0] = new OptionItem(60, c.getResources().getString(R.string.MIN1));
			items[1] = new OptionItem(180, c.getResources().getString(R.string.MIN3));
		}
		else if(lengthSeconds <= 300) {			
			items = new OptionItem[3];
			items[0] = new OptionItem(60, c.getResources().getString(R.string.MIN1));
			items[1] = new OptionItem(180, c.getResources().getString(R.string.MIN3));
			items[2] = new OptionItem(300, c.getResources().getString(R.string.MIN5));
		}
		else {
			items = new OptionItem[4];
			items[0] = new OptionItem(60, c.getResources().getString(R.string.MIN1));
			items[1] = new OptionItem(180, c.getResources().getString(R.string.MIN3));
			items[2] = new OptionItem(300, c.getResources().getString(R.string.MIN5));
			items[3] = new OptionItem(600, c.getResources().getString(R.string.MIN10));
		}	
		
		
	}

}
