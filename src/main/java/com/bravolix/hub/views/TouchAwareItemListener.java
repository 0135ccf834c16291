package com.bravolix.hub.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

/*
 * Filters outgoing calls of the onItemselected listener of the spinners that are
 * triggered by setting the selection to the right item, by keeping track of the
 * last MotionEvent that occurred on this item.
 */
public abstract class TouchAwareItemListener implements OnTouchListener, OnItemSelectedListener {
	boolean touched = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) { 
		// Returning false lets the spinner still handle the touch; the flag marks the next
		// selection as made by the user.
		touched = true; 
		return false; 
	} 

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A selection without a touch before it is dropped. Clearing the flag lets one touch pass
		// exactly one selection.
		if (touched) {
			touched = false;
			onItemChosen(parent, view, position, id);
		}
	}
	
	/**
	 * Called only for selections that followed a touch.
	 */
	abstract public void onItemChosen(AdapterView<?> parent, View view,
			int position, long id);

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}
};
