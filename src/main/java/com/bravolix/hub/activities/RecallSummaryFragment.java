/*
 * Fills a grid of twelve header and value cells from the current session's workout summary.
 * onCreateView binds the views, asks createSummary for each cell's item, writes the headers once
 * and calls refreshData. refreshData checks the session while holding a lock on the event
 * listener. It then shows formatted values from session.summary, or it shows zeros through
 * clearData. As written here, createSummary returns null for every position, so every cell is
 * hidden.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.app.stroke.WorkoutSummary;

public class RecallSummaryFragment extends BaseRecallFragment {

	/* Controls */

	TextView[] headerViews;
	TextView[] valueViews;
	Item[] summaries;

	/* Logic */

	public Item createSummary(int pos) {
		return null;
	}

	@Override
	public void refreshData() {
		// The unlocked test skips the lock when no session exists. The session is then checked
		// again under the lock because it can become null in between. A null or empty current
		// split also counts as having no data.
		if (activity.app.service.eventListener.session.session != null) {
			synchronized (activity.app.service.eventListener) {
				if (activity.app.service.eventListener.session.session == null || activity.app.service.eventListener.session.session.currentSplit == null || activity.app.service.eventListener.session.session.currentSplit.isEmpty()) {
					clearData();
				}
				else {
					showValues();
				}
			}
		}
		else {
			clearData();
		}
	}

	public String formatHeader(int pos, Item item) {
		return item.getShortLabel();
	}

	public String formatValue(int pos, Item item, WorkoutSummary summary) {
		// The summary value is looked up by the item's typeCode and formatted by the item itself.
		double value = summary.getValue(item.typeCode);
		String text = item.format(value);
		return text;
	}

	@Override
	public void setupView() {
		super.setupView();

		// tabRange may be null here, so it is hidden only when it exists.
		if (activity.tabRange != null) {
			activity.tabRange.setVisibility(View.GONE);
		}
		activity.updateDateTime();
	}

	@Override
	public void clearData() {
		// Cells with an item show that item's format of 0.0. Cells without one become INVISIBLE
		// rather than GONE, so they still take up their space in the grid.
		for (int i=0; i<12; i++) {
			Item summary = summaries[i];
			TextView valueView = valueViews[i];
			if (summary != null) {
				valueView.setText(summary.format(0.0));
				valueView.setVisibility(View.VISIBLE);
			}
			else {
				valueView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showHeaders() {
		for (int i=0; i<12; i++) {
			Item summary = summaries[i];
			TextView headerView = headerViews[i];
			if (summary != null) {
				headerView.setText(formatHeader(i, summary));
				headerView.setVisibility(View.VISIBLE);
			}
			else {
				headerView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showValues() {
		for (int i=0; i<12; i++) {
			Item summary = summaries[i];
			TextView valueView = valueViews[i];
			if (summary != null) {
				// Reads session.summary with no null check; refreshData calls this only inside its
				// locked branch, after the session is known to be non-null.
				valueView.setText(formatValue(i, summary, activity.app.service.eventListener.session.session.summary));
				valueView.setVisibility(View.VISIBLE);
			}
			else {
				valueView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		/* get view */

		View view = inflater.inflate(R.layout.fragment_recall_summary, container, false);

		/* get controls */

		headerViews = new TextView[12];
		valueViews = new TextView[12];
		summaries = new Item[12];

		headerViews[0] = (TextView) view.findViewById(R.id.tvHeader0);
		headerViews[1] = (TextView) view.findViewById(R.id.tvHeader1);
		headerViews[2] = (TextView) view.findViewById(R.id.tvHeader2);
		headerViews[3] = (TextView) view.findViewById(R.id.tvHeader3);
		headerViews[4] = (TextView) view.findViewById(R.id.tvHeader4);
		headerViews[5] = (TextView) view.findViewById(R.id.tvHeader5);
		headerViews[6] = (TextView) view.findViewById(R.id.tvHeader6);
		headerViews[7] = (TextView) view.findViewById(R.id.tvHeader7);
		headerViews[8] = (TextView) view.findViewById(R.id.tvHeader8);
		headerViews[9] = (TextView) view.findViewById(R.id.tvHeader9);
		headerViews[10] = (TextView) view.findViewById(R.id.tvHeader10);
		headerViews[11] = (TextView) view.findViewById(R.id.tvHeader11);

		valueViews[0] = (TextView) view.findViewById(R.id.tvValue0);
		valueViews[1] = (TextView) view.findViewById(R.id.tvValue1);
		valueViews[2] = (TextView) view.findViewById(R.id.tvValue2);
		valueViews[3] = (TextView) view.findViewById(R.id.tvValue3);
		valueViews[4] = (TextView) view.findViewById(R.id.tvValue4);
		valueViews[5] = (TextView) view.findViewById(R.id.tvValue5);
		valueViews[6] = (TextView) view.findViewById(R.id.tvValue6);
		valueViews[7] = (TextView) view.findViewById(R.id.tvValue7);
		valueViews[8] = (TextView) view.findViewById(R.id.tvValue8);
		valueViews[9] = (TextView) view.findViewById(R.id.tvValue9);
		valueViews[10] = (TextView) view.findViewById(R.id.tvValue10);
		valueViews[11] = (TextView) view.findViewById(R.id.tvValue11);

		for (int i=0; i<12; i++) {
			headerViews[i].setTypeface(activity.typeface);
			valueViews[i].setTypeface(activity.typeface);
			summaries[i] = createSummary(i);
		}
		// Headers are written once, because the items do not change after creation.
		showHeaders();

		refreshData();

		return view;
	}

}
