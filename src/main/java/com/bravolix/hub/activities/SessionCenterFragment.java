/*
 * Shows one live value for the current workout in a header and value text view pair. On creation
 * it builds its Item through createSession, puts the Item's short label in the header and calls
 * onRefresh. A refresh runs on that first call and again for each event carrying flag 39. Each
 * refresh looks, under the event listener's lock, for the newest complete trackpoint of the
 * current split and shows formatStatus for it. With no such point it falls back to onShow, which
 * shows the Item formatted at 0.0.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.util.IntBitSet;

public class SessionCenterFragment extends BaseSessionFragment {


	TextView headerView;
	TextView valueView;
	/**
	 * Built once in onCreateView by createSession; the header text and the onShow fallback both
	 * read it.
	 */
	Item session2;
	
	
	
	public Item createSession()
	{
		return null; // create here custom session
	}
	
	public String formatSessionTitle(Item session)
	{
		return session.getShortLabel();
	}

	public SessionCenterFragment() {
		super();
	}


	public String formatStatus(Trackpoint current, WorkoutSummary ws)
	{
		return "";
	}
	
	@Override
	public void onRefresh()
	{
		Trackpoint tp = null;
		Workout w = null;
		
		// This first check is made without the lock, so the workout is read again inside the
		// synchronized block before use.
		if (session.app.service.eventListener.session.session != null)
		{
			synchronized (session.app.service.eventListener)
			{
				w = session.app.service.eventListener.session.session;
				// take the latest complete point of the current split
				if (w!= null && w.currentSplit != null && !w.currentSplit.isEmpty())
				{
					// Walks back from the newest point; with points [A complete, B complete, C
					// incomplete] it stops at B. If none is complete, tp is left at the first
					// point and the check below rejects it.
					for (int i = w.currentSplit.items.size()-1;i>=0;i--)
					{
						tp = w.currentSplit.get(i);
						if (tp.isComplete())
						{
							break;
						}
					}
				}
			}
			
			// The text view is updated after the lock is released, so formatting does not run
			// while the listener is locked.
			if (w != null && tp != null && tp.isComplete())
			{
				valueView.setText(formatStatus(tp, w.summary));
				return;
			}
		}

		onShow();
		
	}
	
	@Override
	public void onEvent(IntBitSet flags, Object event)
	{
		super.onEvent(flags, event);
		if (flags.contains(39))
		{
			onRefresh();
		}

	}
	
	@Override
	public void onShow()
	{
		valueView.setText(session2.format(0.0));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
			super.onCreateView(inflater, container, savedInstanceState);

			View view = inflater.inflate(
					R.layout.fragment_session_center_param, container, false);

			headerView = (TextView) view.findViewById(R.id.tvHeader0);
			valueView = (TextView) view.findViewById(R.id.tvValue0);		
			headerView.setTypeface(session.typeface);
			valueView.setTypeface(session.typeface);
			// Must be assigned before the header text and onRefresh, which both use it.
			session2 	= createSession();
			headerView.setText(formatSessionTitle(session2));
			
			onRefresh();
			
			
		return view;
	}

	
	
	
}
