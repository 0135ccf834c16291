/*
 * Configurable summary of up to twelve slots. selectedIds holds item codes in display order. When
 * the view is created, they are loaded per device mode from the activity, or seeded from the
 * subclass's loadEvents when nothing is stored. Tapping the select layout hands a copy to the
 * activity state and opens its record dialog. refresh later copies recordIds back, stores them
 * under the same per-mode key, rebuilds the twelve summaries and redraws them. Headers are chosen
 * by item code, not by position.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

import java.util.ArrayList;

public class ParamSelectFragment extends RecallSummaryFragment {
	/**
	 * Item codes in slot order, where index i feeds createSummary(i). The list is null until
	 * onCreateView runs.
	 */
	ArrayList<Integer> selectedIds;
	LinearLayout selectLayout;

	@Override
	public Item createSummary(int i) {
		// Positions past the end of the list give null instead of throwing. For example, with 10
		// codes, positions 10 and 11 return null.
		return i < selectedIds.size() ? ItemTables.pageItemSetA.findByCode(selectedIds.get(i)) : null;
	}

	@Override
	public String formatHeader(int pos, Item item) {
		String item_header;
		// The switch reads item.typeCode, so item must be non-null. Pace codes 2300 to 2311 get a
		// localized name plus their unit in brackets. Codes 2000, 2038 and 2039 get their label in
		// upper case.
		switch (item.typeCode) {
		case 2000:
			item_header = ItemTables.pageItemSetA.slot2000.label.toUpperCase();
			break;
		case 2038:
			item_header = ItemTables.pageItemSetA.slot2038.label.toUpperCase();
			break;
		case 2039:
			item_header = ItemTables.pageItemSetA.slot2039.label.toUpperCase();
			break;
		case 2300:// PACE50m
			item_header = getResources().getString(R.string.PACE50m) + " ["
					+ ItemTables.pageItemSetA.slot2300.unit + "]";
			break;
		case 2301:// PACE50mMAX
			item_header = getResources().getString(R.string.PACE50mMAX) + " ["
					+ ItemTables.pageItemSetA.slot2301.unit + "]";
			break;
		case 2302:// PACE100m
			item_header = getResources().getString(R.string.PACE100m) + " ["
					+ ItemTables.pageItemSetA.slot2302.unit + "]";
			break;
		case 2303:// PACE100mMAX
			item_header = getResources().getString(R.string.PACE100mMAX) + " ["
					+ ItemTables.pageItemSetA.slot2303.unit + "]";
			break;
		case 2304:// PACE200m
			item_header = getResources().getString(R.string.PACE200m) + " ["
					+ ItemTables.pageItemSetA.slot2304.unit + "]";
			break;
		case 2305:// PACE200mMAX
			item_header = getResources().getString(R.string.PACE200mMAX) + " ["
					+ ItemTables.pageItemSetA.slot2305.unit + "]";
			break;
		case 2306:// PACE500m
			item_header = getResources().getString(R.string.PACE500m) + " ["
					+ ItemTables.pageItemSetA.slot2306.unit + "]";
			break;
		case 2307:// PACE500mMAX
			item_header = getResources().getString(R.string.PACE500mMAX) + " ["
					+ ItemTables.pageItemSetA.slot2307.unit + "]";
			break;
		case 2308:// PACE1000m
			item_header = getResources().getString(R.string.PACE1000m) + " ["
					+ ItemTables.pageItemSetA.slot2308.unit + "]";
			break;
		case 2309:// PACE1000mMAX
			item_header = getResources().getString(R.string.PACE1000mMAX) + " ["
					+ ItemTables.pageItemSetA.slot2309.unit + "]";
			break;
		case 2310:// PACE2000m
			item_header = getResources().getString(R.string.PACE2000m) + " ["
					+ ItemTables.pageItemSetA.slot2310.unit + "]";
			break;
		case 2311:// PACE2000mMAX
			item_header = getResources().getString(R.string.PACE2000mMAX) + " ["
					+ ItemTables.pageItemSetA.slot2311.unit + "]";
			break;
		default:
			item_header = super.formatHeader(pos, item);
			break;
		}
		return item_header;
	}	

	/**
	 * Subclasses override this to append their default codes.
	 */
	public void loadEvents() {}
	
	public void saveSelection()
	{
		activity.state.recordSource = ItemTables.pageItemSetB;//get active table
		// A copy is passed, so edits the dialog makes to recordIds do not change selectedIds until
		// refresh copies them back.
		activity.state.recordIds = new ArrayList<Integer>(selectedIds);
		// Fixed at twelve, the same number of summaries that refresh rebuilds.
		activity.state.selectedCount = 12;
		activity.state.recordDialogRequested = true;//must sync
		activity.showRecordDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be an ActivityRecall.
		activity = (ActivityRecall) getActivity();
		// A fresh list on each view creation keeps stored codes from being appended to an earlier
		// list.
		selectedIds = new ArrayList<Integer>();
		//load selected ids stored from last usage
		int deviceType = activity.app.service.eventListener.session.session != null ? activity.app.service.eventListener.session.session
				.deviceTypeMode
				: AppUtils.DeviceModes.deviceType;
		// The key depends on the device mode: the live session's deviceTypeMode when a session
		// exists, otherwise the AppUtils.DeviceModes default. Each mode therefore keeps its own
		// selection.
		String key = AppUtils.DeviceModes.getRecallSummaryKey(deviceType);
		activity.loadRecordIds(key, selectedIds);
		//if no previous modification load default setting
		if (selectedIds.size() == 0) {
			loadEvents();
			// The defaults are saved at once, so the next view creation finds a stored list and
			// skips loadEvents.
			activity.saveRecordIds(key, selectedIds);
		}
		// selectedIds is filled before this, so any createSummary call during base view setup sees
		// the loaded codes.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// The layout must contain lySelectParams, or the next call fails on null.
		selectLayout = (LinearLayout) v.findViewById(R.id.lySelectParams);
		selectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSelection();
			}
		});
		return v;
	}

	public void refresh() {
		// recordIds must be non-null here, as saveSelection leaves it. The copy keeps later
		// changes to the state list out of selectedIds.
		selectedIds = new ArrayList<Integer>(activity.state.recordIds);
		//add current selected params as the new default settings collection for next time use
		int key = activity.app.service.eventListener.session.session != null ? activity.app.service.eventListener.session.session.deviceTypeMode
				: AppUtils.DeviceModes.deviceType;
		// Uses the same key rule as onCreateView, so this list replaces the stored one for the
		// current device mode.
		activity.saveRecordIds(AppUtils.DeviceModes.getRecallSummaryKey(key), selectedIds);
		// All twelve slots are rebuilt. Positions beyond a shorter list become null through
		// createSummary.
		for (int i = 0; i < 12; i++) {
			summaries[i] = createSummary(i);
		}
		showHeaders();
		refreshData();
	}
}
