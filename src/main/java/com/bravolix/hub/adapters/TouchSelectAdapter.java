/*
 * A base adapter that tracks a touch-highlighted row itself. The owner installs touchListener and
 * scrollListener on an AbsListView, and the adapter turns raw touches into selection and click
 * callbacks. A press schedules the row under the finger to be selected 200 ms later. A release
 * runs any pending selection at once, fires itemClickListener if the finger is still over that
 * same enabled row, and then clears the selection. A scroll, a fling or a cancel drops both the
 * pending press and the selection. Each change of selectedPosition is followed by
 * notifyDataSetChanged, so subclasses can redraw the highlight from it.
 */
package com.bravolix.hub.adapters;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class TouchSelectAdapter extends BaseAdapter {

	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return handleTouch(v, event);
		}
	};
	
	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			handleScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			handleScrollState(view, state);
		}
	};
	
	/**
	 * -1 means no row is highlighted; it is also what pointToPosition returns for a point outside
	 * every row.
	 */
	public int selectedPosition = -1;
	public AdapterView.OnItemClickListener itemClickListener = null;
	Handler handler = new Handler();
	/**
	 * The delayed selection for the current press, or null when none is waiting; the touch and
	 * scroll handlers both read and clear it.
	 */
	Runnable pendingPress = null;
	
	
	public void performItemClick(final View v, int position) {
		if(itemClickListener != null) {
			// The parent argument is passed as null, so listeners must not rely on it.
			itemClickListener.onItemClick(null, v, position, getItemId(position));
		}
	}
	
	public void handleScrollState(final AbsListView view, final int state) {
		switch(state) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			setSelectedPosition(-1);
			// Once the list is moving, the gesture is not a tap, so the delayed highlight must not
			// fire afterwards.
			handler.removeCallbacks(pendingPress);
			pendingPress = null;
			break;
		}
	}
	
	public void handleScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		itemClickListener = l;
	}
	
	/**
	 * Returns true only when the position really changed, so callers can skip a redundant
	 * notifyDataSetChanged.
	 */
	public boolean updateSelected(int position) {
		if(selectedPosition != position) {
			selectedPosition = position;
			return true;
		}
		
		return false;
	}
	
	public boolean handleTouch(final View view, MotionEvent event) {
		
		switch(event.getAction()) {			
		case MotionEvent.ACTION_DOWN:			
			// The coordinates are copied into finals now, because the Runnable reads them later.
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			
			pendingPress = new Runnable() {				
				@Override
				public void run() {
					if(updateSelected(((AbsListView) view).pointToPosition(x, y))) {
						notifyDataSetChanged();
					}
				}
			};				
			
			// Delaying the highlight gives a scroll that starts within 200 ms time to cancel it,
			// so the starting row does not flash.
			handler.postDelayed(pendingPress, 200);
			break;
		case MotionEvent.ACTION_UP:			
			if(pendingPress != null) {
				handler.removeCallbacks(pendingPress);
				// A release under 200 ms runs the selection immediately, so a quick tap still has
				// a selectedPosition for the click check below.
				pendingPress.run();
				pendingPress = null;
			}
					
			// Example: the press selects row 3 and the finger lifts over row 4, so pointToPosition
			// gives 4 and no click is sent; a disabled row never gets a click either.
			if(selectedPosition != -1 && selectedPosition == ((AbsListView) view).pointToPosition((int) event.getX(), (int) event.getY()) && isEnabled(selectedPosition)) {			
				performItemClick(view, selectedPosition);
			}
			
			setSelectedPosition(-1);
			break;
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(pendingPress);
			pendingPress = null;
			setSelectedPosition(-1);
			break;
		}
		
		// Returning false leaves the event unconsumed, so the list's own touch handling still
		// runs.
		return false;
	}
	
	public void setSelectedPosition(int p) {
		if(updateSelected(p))
			notifyDataSetChanged();
	}
	
	
}
