package com.bravolix.hub.activities;

/**
 * Recall signals page (page 3 of every recall pager): the recorded signals over time with zoom
 * options, shown by the signals view of RecallBalanceFragment.
 */
public class RecallSignalsFragment extends RecallBalanceFragment {

	public RecallSignalsFragment() {
		// Set here rather than in newInstance, so a fragment recreated by the system is the same page.
		signals = true;
	}

	public static RecallSignalsFragment newInstance() {
		RecallSignalsFragment f = new RecallSignalsFragment();
		return f;
	}

}
