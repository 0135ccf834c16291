/*
 * Base for the recall pages: it holds the hosting ActivityRecall and gives subclasses empty
 * refresh, setup, clear and release hooks to override.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseRecallFragment extends Fragment {
	
	ActivityRecall activity = null;
	
	public void refreshData() {
		// Do nothing
	}

	public void setupView() {
		// Do nothing
	}
	
	public void clearData() {}
	
	public void releaseData() {}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setRetainInstance(false);
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
		// Subclasses call this first, so activity is set before their own view code reads it.
		activity = (ActivityRecall)getActivity();
		// Returning null means this base creates no view; subclasses inflate their own.
		return null;
	}
	
}
