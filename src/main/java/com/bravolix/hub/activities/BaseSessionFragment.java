/*
 * Base for fragments hosted by an ActivitySession: it keeps a reference to that host and offers
 * empty show, hide, refresh, save and event hooks for subclasses to override.
 */
package com.bravolix.hub.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravolix.hub.util.IntBitSet;

public class BaseSessionFragment extends Fragment {

    ActivitySession session = null;

    public void onShow() {
    }

    public void onHide() {
    }

    public void onRefresh() {
    }

    public void onSave() {
    }

    public void onEvent(IntBitSet events, Object source) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must be an ActivitySession or this cast throws; returning null leaves
        // layout inflation to subclasses.
        session = (ActivitySession) getActivity();
        return null;
    }
}
