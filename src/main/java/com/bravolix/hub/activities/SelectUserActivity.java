/*
 * Lists the stored accounts of one account type and returns the one the user taps to the calling
 * activity. onResume reloads the accounts array from AccountManager and refreshes the adapter,
 * which builds one text row per account and tags each row with the account name. A tap passes that
 * tag to signInAs, which shows a short signing-in progress dialog. When that dialog is dismissed,
 * the activity finishes with RESULT_OK and the chosen name in the "account_name" extra. When no
 * account of the type exists, onResume calls signInAs(null) at once, so the screen closes on its
 * own with an empty name.
 */
package com.bravolix.hub.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.dialog.TimedProgressDialog;

public class SelectUserActivity extends BaseActivity2 {

	
	public void signInAs(String name)
	{
		final Intent intent = new Intent();
		// A null name is sent as an empty string, so callers always find the extra present.
		intent.putExtra("account_name", name != null? name:"");
		// without a name the current session's account is shown
		String acc = TextUtils.isEmpty(name) ? app.service.userSession.account.name
				: new Account2(name,name,(byte) 4).name;
				
		// Only the dialog's dismissal returns the result; the intent above is final so the
		// anonymous dialog can reach it.
		new TimedProgressDialog(activity, null, true, ""+ getResources().getString(R.string.SigningIn) +" " + acc,R.drawable.png_user,1000)
		{
			@Override
			public void onDismissed()
			{
				setResult(RESULT_OK, intent);
				finish();
			}
		};
		
	}
	
	/**
	 * Null until the first onResume; every adapter method checks it, so the list shows zero rows
	 * before then.
	 */
	Account accounts[];
	
	

	
	BaseAdapter accountAdapter = new BaseAdapter() {

		
		@Override
		public int getCount() 
		{
			return accounts != null? accounts.length:0;
		}

		
		@Override
		public Object getItem(int i) 
		{
			return accounts != null && i<accounts.length? accounts[i]:null;
		}

		@Override
		public long getItemId(int i) 
		{
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			// A fresh row is inflated on every call; the recycled view passed in is not reused.
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, null);
			
			ImageView iv = (ImageView)view.findViewById(R.id.ivImage);
			if (iv != null)
				iv.setVisibility(View.GONE);
			
			TextView tv = (TextView)view.findViewById(R.id.tvLabel);
			if (tv != null)
			{
				tv.setTypeface(typeface);
				
				// Positions outside the array get a Guest label and a null tag, which signInAs
				// turns into an empty name.
				if (accounts != null && i<accounts.length)
				{
					Account acc = accounts[i];
					tv.setText(acc.name);
					view.setTag(acc.name);
				}
				else
				{
					tv.setText(getResources().getString(R.string.Guest));
					view.setTag(null);
				}
			}
			
			return view;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user);

		accounts = null;
		
		TextView title = (TextView)findViewById(R.id.tvTitle);
		if (title != null)
			title.setTypeface(typeface);

		ListView lv = (ListView)findViewById(R.id.lvUsers); 
		if (lv != null)
		{
			
			lv.setAdapter(accountAdapter);
			accountAdapter.notifyDataSetChanged();
			
					
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					signInAs((String)view.getTag());
					
					
				}});
		}
		ServiceApp service = app.service;
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		accounts = AccountManager.get(this).getAccountsByType("com.bravolix.oarpowermeter");
		accountAdapter.notifyDataSetChanged();
		// getAccountsByType returns an empty array rather than null when nothing matches, so the
		// length check alone is enough.
		if (accounts.length == 0)
		{
			signInAs(null);
		}
		
	}

}
