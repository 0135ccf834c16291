/*
 * Detail screen that shows the fragment fragmentFor returns for the intent's item id, defaulting
 * to 1, and puts the intent's title in the header.
 */
package com.bravolix.hub.activities.master_detail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravolix.hub.R;

public class ActivityMDDetail extends ActivityMDList
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_md_detail);
		final int itemId = getIntent().getIntExtra("item_id", 1);
		// The fragment is added only on a fresh start; after re-creation the fragment manager
		// restores it, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			DetailFragment fragment = fragmentFor(itemId);
			if (fragment != null)
				getFragmentManager().beginTransaction()
						.replace(R.id.item_detail_container, fragment)
						.commit();
		}
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getIntent().getStringExtra("item_title"));
			// Tapping the title counts the taps that unlock the hidden modes.
			tvTitle.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					showCountdown(itemId);
				}
			});
		}
	}

}
