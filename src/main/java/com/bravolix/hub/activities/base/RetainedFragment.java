/*
 * A fragment that asks to be retained, so it survives activity re-creation on configuration
 * changes.
 */
package com.bravolix.hub.activities.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RetainedFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
}
