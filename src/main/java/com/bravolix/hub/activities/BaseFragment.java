/*
 * Base fragment that stores its host activity, cast to ActivityReports, when its view is
 * requested. It builds no view of its own and returns null. onEvent and the two activity-lifecycle
 * hooks are empty, so subclasses override only the ones they need.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.util.IntBitSet;

public class BaseFragment extends Fragment {
	ActivityReports activity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With retain-instance off, the fragment is destroyed and recreated along with its
		// activity on configuration changes.
		setRetainInstance(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The cast throws ClassCastException if the host is not an ActivityReports.
		activity = (ActivityReports) getActivity();
		View v = null;
		return v;
	}
	
	public void onEvent(IntBitSet ints, Object obj) {
	}

	public void onDetachActivity() {
	}

	public void onDestroyActivity() {
	}
}
