/*
 * A list fragment that reports each row click to its host activity through Callbacks, passing the
 * row id. The host must implement Callbacks or onAttach throws; after detach a no-op callback
 * takes its place. The last clicked position is saved under "activated_position" and checked again
 * when the view is recreated.
 */
package com.bravolix.hub.activities.master_detail;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class FragmentMDList extends ListFragment
{
	
	/**
	 * Starts as the no-op, so clicks before attach or after detach go nowhere.
	 */
	private Callbacks callbacks = noOpCallbacks;

	private int activatedPosition = ListView.INVALID_POSITION;

	public FragmentMDList()
	{
	}

	private void setActivatedPosition(int position)
	{
		// INVALID_POSITION clears the previously checked row instead of checking one.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		activatedPosition = position;
	}

	public void setActivateOnItemClick(boolean activateOnItemClick)
	{
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);


		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


	}

	@Override
	public void onDetach()
	{
		super.onDetach();


		callbacks = noOpCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		super.onListItemClick(listView, view, position, id);
		activatedPosition = position;

		// The adapter's long row id is narrowed to int, so ids outside the int range wrap.
		callbacks.onItemSelected((int)id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Nothing is saved when no row was clicked, so the restored list starts unchecked.
		if (activatedPosition != ListView.INVALID_POSITION) {
			outState.putInt("activated_position", activatedPosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}
		getListView().setDividerHeight(0);
	}


	public interface Callbacks
	{
		void onItemSelected(int id);
	}

	private static Callbacks noOpCallbacks = new Callbacks() {

		@Override
		public void onItemSelected(int id)
		{
		}
	};
}
