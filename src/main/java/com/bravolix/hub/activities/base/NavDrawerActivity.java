/*
 * Adds a navigation drawer that shows the signed-in user's name, how they logged in, and a
 * sign-out row. setupDrawer runs after the base drawer setup and fills these views only when a
 * drawer layout exists, reading the current user from app.service. NavAdapter can supply grouped
 * rows for an expandable menu, but setupDrawer hides that list. Signing out closes the drawers,
 * clears the current user and returns to the login screen.
 */
package com.bravolix.hub.activities.base;

import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.LoginActivity;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.adapters.ListItem;
import com.bravolix.hub.adapters.ListItemGroup;

public class NavDrawerActivity extends BaseActivity
{
	/**
	 * Expandable-list adapter over the items array; groups and their children share one row layout
	 * and one binder.
	 */
	class NavAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Prebuilt sign-in and sign-out groups with ids 1 and 2; the items array itself holds two
		 * groups with ids 10 and 11 and no icon.
		 */
		protected ListItemGroup signInItem = new ListItemGroup(1L, R.string.SignIn, R.drawable.png_user24), signOutItem = new ListItemGroup(2L,
				R.string.SignOut, R.drawable.png_user24);
		public ListItemGroup[] items = new ListItemGroup[] {
				new ListItemGroup(10L, R.string.REPORTS, 0),
				new ListItemGroup(11L, R.string.WORKOUTS, 0),
				};
		
		/**
		 * Sets every field of the row, clearing the label and hiding the icon when a resource is
		 * 0, so a recycled view never keeps the previous row's content. The item id is stored as
		 * the view's tag.
		 */
		protected View bindItem(ListItem item, View view)
		{
			TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
			if (tvLabel != null)
			{
				tvLabel.setTypeface(typeface);
				int labelRes = item.getLabelRes();
				if (labelRes != 0)
				{
					// The item with id 6 has its label string parsed as HTML; every other item
					// uses the plain string resource.
					if (item.getId() != 6)
						tvLabel.setText(labelRes);
					else
						tvLabel.setText(Html.fromHtml(app.getResources().getString(labelRes)));
				}
				else
					tvLabel.setText("");
			}

			ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
			if (ivImage != null)
			{
				int icon = item.getIconRes();
				int visibility = View.VISIBLE;
				// INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned
				// whether or not a row has an icon.
				if (icon == 0)
					visibility = View.INVISIBLE;
				else
					ivImage.setImageResource(icon);
				ivImage.setVisibility(visibility);
			}
			view.setTag(item.getId());
			return view;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return items[groupPosition].children[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return items[groupPosition].children[childPosition].getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			int layout = R.layout.list_item_nav_drawer;
			
			// Reuses the recycled row when one is passed in and inflates a fresh one only when it
			// is null.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(layout, null);
			}
			
			return bindItem(items[groupPosition].children[childPosition], convertView);
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return items[groupPosition].childCount();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return items[groupPosition];
		}

		@Override
		public int getGroupCount()
		{
			return items.length;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return items[groupPosition].id;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			int layout = R.layout.list_item_nav_drawer;
			
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(layout, null);
			}
			return bindItem(items[groupPosition], convertView);
		}

		/**
		 * Claims stable ids, which holds only while the ids of all groups and children are unique.
		 */
		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}

	NavAdapter navAdapter = new NavAdapter();
	
	@Override
	protected void setupDrawer()
	{
		super.setupDrawer();

		if (drawerLayout == null)
			return;
		
		LinearLayout lySignOut = (LinearLayout) drawerLayout.findViewById(R.id.lySignOut);
		if (lySignOut != null)
			lySignOut.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// The drawers are closed before signOut leaves for the login screen.
					resetSession();
					NavDrawerActivity.this.signOut();
				}
			});
		TextView tvSignOut = (TextView) drawerLayout.findViewById(R.id.tvSignOut);
		if (tvSignOut != null)
			tvSignOut.setTypeface(typeface);
		TextView tvUsername = (TextView) drawerLayout.findViewById(R.id.tvUsername);
		if (tvUsername != null)
		{
			tvUsername.setTypeface(typeface);
			if (app.service != null && app.service.currentUser != null)
			{
				tvUsername.setText(app.service.currentUser.account.getDisplayName());
				tvUsername.setVisibility(View.VISIBLE);
			}
		}
		TextView tvLogInVia = (TextView) drawerLayout.findViewById(R.id.tvLogInVia);
		if (tvLogInVia != null)
		{
			tvLogInVia.setTypeface(typeface);
			if (app.service != null && app.service.currentUser != null)
			{
				// Shows the login-method line only when the account returns a non-empty label;
				// otherwise the line is removed from the layout.
				tvUsername.setVisibility(View.VISIBLE);
				String method = app.service.currentUser.account.getOfflineLabel(this);
				if (!TextUtils.isEmpty(method))
				{
					tvLogInVia.setText(method);
					tvLogInVia.setVisibility(View.VISIBLE);
				} else
					tvLogInVia.setVisibility(View.GONE);
			}
		}
		// The expandable menu is hidden in every case here.
		ExpandableListView elMenu = (ExpandableListView) drawerLayout.findViewById(R.id.elMenu);
		if (elMenu != null)
			elMenu.setVisibility(View.GONE);
	}
	
	protected void resetSession()
	{
		if (drawerLayout != null)
			drawerLayout.closeDrawers();
	}

	public boolean signOut()
	{
		// The user is cleared before the login screen starts; FLAG_ACTIVITY_CLEAR_TOP removes
		// activities above an existing login screen in the task.
		app.service.setCurrentUser((AccountStatus) null);
		startActivity(new Intent(activity, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		return true;
	}


	
	@Override
	protected void onLayoutReady() {
		super.onLayoutReady();
	}
	
}
