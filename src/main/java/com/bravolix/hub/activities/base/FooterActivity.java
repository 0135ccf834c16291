/*
 * Builds a screen's footer bar from the flags in a FooterState: one back, home or exit button, a
 * sign-in button, a menu button and a title. setupViews runs after every setContentView and again
 * from onLayoutReady, so each new layout is wired from the same state. It reads the state field
 * that getState assigns, so getState must have run before either trigger. A layout listener keeps
 * keyboardOpen current, and onBackPressed uses it so that a back press with the soft keyboard up
 * only hides the keyboard.
 */
package com.bravolix.hub.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.SignInMenuActivity;

public class FooterActivity extends NavDrawerActivity
{
	/**
	 * Flags a screen sets to choose which footer controls appear; all start false, so a screen
	 * that sets none shows no back, sign-in or menu button.
	 */
	public static class FooterState extends ServiceActivity.ServiceState
	{
		public boolean hasBack = false;
		public boolean hasHome = false;
		public boolean hasExit = false;
		public boolean showMenu = false;
		public boolean showSignIn = false;
	}
	
	/**
	 * Assigned by getState; setupViews reads it without a null check.
	 */
	protected FooterState state;
	RelativeLayout footerLayout;
	LinearLayout backLayout, signInLayout, menuLayout;
	TextView titleView;
	/**
	 * Updated by the layout listener in setupViews; it stays false until the first layout pass
	 * after setup.
	 */
	protected boolean keyboardOpen;
	
	public void setupViews()
	{
		keyboardOpen = false;
		final View root = findViewById(R.id.lyRoot);
		if (root != null) {
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout()
				{
					// A height difference above 120dp is treated as an open soft keyboard
					int heightDiff = root.getRootView().getHeight() - root.getHeight();
					// Converts 120dp to pixels for the current screen; at density 2.0 that is
					// 240px, so a 1920px root view holding 1100px of content gives a difference of
					// 820 and counts as open.
					int contentViewTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, app.getResources()
							.getDisplayMetrics());
					if (heightDiff > contentViewTop)
					{
						keyboardOpen = true;
					}
					else
					{
						keyboardOpen = false;
					}
				}
			});
		}
		footerLayout = (RelativeLayout) findViewById(R.id.lyFooter);
		View centerView = findViewById(R.id.vCenterBgd);
		backLayout = (LinearLayout) findViewById(R.id.lyBack);

		LinearLayout buBackLayout = (LinearLayout) findViewById(R.id.lyBuBack);
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		if (buBackLayout != null && ivBack != null) {
			// One button serves all three roles and the icon prefers exit over home over back, so
			// hasExit together with hasHome shows the exit icon; every press goes through
			// onBackPressed.
			if (state.hasBack || state.hasHome || state.hasExit)
			{
				ivBack.setImageResource(state.hasExit ? R.drawable.png_icon_exit : state.hasHome ? R.drawable.png_icon_home
						: R.drawable.png_icon_back);
				// When the layout wraps the button in lyBack, only that wrapper is toggled;
				// otherwise the button and its border are toggled directly.
				if (backLayout!=null)
					backLayout.setVisibility(View.VISIBLE);
				else
				{
					buBackLayout.setVisibility(View.VISIBLE);
					View vBorder = findViewById(R.id.vBorderBack);
					if (vBorder != null) vBorder.setVisibility(View.VISIBLE);
				}
				buBackLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}
			else 
				if (backLayout!=null)
					backLayout.setVisibility(View.GONE);
				else
				{
					buBackLayout.setVisibility(View.GONE);
					View vBorder = findViewById(R.id.vBorderBack);
					if (vBorder != null) vBorder.setVisibility(View.GONE);
				}
		}

		boolean canHaveMenu=true;
		Button buSignIn = (Button) findViewById(R.id.buSignIn);
		signInLayout = (LinearLayout) findViewById(R.id.lySignIn);
		if (buSignIn != null && signInLayout != null) {
			// Sign-in shows only with no user or while the current user is the session user, and
			// clearing canHaveMenu then keeps the menu from taking the same slot.
			if (state.showSignIn && app.service != null && (app.service.currentUser==null || app.service.currentUser == app.service.userSession))
			{
				signInLayout.setVisibility(View.VISIBLE);
				buSignIn.setTypeface(typeface);
				canHaveMenu=false;
				buSignIn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openSignIn();
					}
				});
				// Anchors the centre view left of the sign-in button; removing the old LEFT_OF
				// rule first leaves a single anchor.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerView.getLayoutParams ();
				params.removeRule (RelativeLayout.LEFT_OF);
				params.addRule (RelativeLayout.LEFT_OF, R.id.lySignIn);
				
			} else
				signInLayout.setVisibility(View.GONE);
		}

		ImageButton buMenu = (ImageButton) findViewById(R.id.buMenu);
		menuLayout = (LinearLayout) findViewById(R.id.lyMenu);
		if (buMenu != null && menuLayout != null) {
			// The menu needs a signed-in user other than the session user, the opposite of the
			// sign-in test above.
			if (state.showMenu && canHaveMenu && app.service != null && app.service.currentUser != null && app.service.currentUser != app.service.userSession)
			{
				menuLayout.setVisibility(View.VISIBLE);
				buMenu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openMenu();
					}
				});
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centerView.getLayoutParams ();
				params.removeRule (RelativeLayout.LEFT_OF);
				params.addRule (RelativeLayout.LEFT_OF, R.id.lyMenu);

			} else
				menuLayout.setVisibility(View.GONE);
		}

		titleView = (TextView) findViewById(R.id.tvTitle);
		if (titleView!=null)
			titleView.setTypeface(typeface);
	}
	
	/**
	 * Returns true only when the keyboard is flagged open and some view has focus, telling the
	 * caller the back press was used up.
	 */
	protected boolean hideKeyboard()
	{
		if (keyboardOpen)
		{
			View view = getCurrentFocus();
		    if (view != null) {  
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 		        
		        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		        return true;
		    }
		}
		return false;
	}
	
	public void openSignIn()
	{
		// Launched for a result so the sign-in screen can report back to this activity.
		startActivityForResult(new Intent(activity, SignInMenuActivity.class), 10302);
	}
	
	/**
	 * Handler for the footer menu button; here it only closes the navigation drawer.
	 */
	public void openMenu()
	{
		closeDrawer();
	}
	
	/**
	 * Does nothing until setupViews has found tvTitle, so a title set before that is dropped.
	 */
	public void setTitle(String title)
	{
		if (titleView != null)
			titleView.setText(title);
	}
	
	public void setTitleRes(int id)
	{
		setTitle(getString(id));
	}
	
	/**
	 * Supplies a FooterState so that getState's cast to FooterState holds.
	 */
	@Override
	protected RetainedFragment createState() {
		return new FooterState();
	}
	
	@Override
	protected RetainedFragment getState() {
		state = (FooterState) super.getState();
		return state;
	}
	
	@Override
	protected void onLayoutReady() {
		super.onLayoutReady();
		setupViews();
	}
	
	@Override
	public void onBackPressed()
	{
		// The first back press with the keyboard open only hides it; the activity goes back only
		// when hideKeyboard returns false.
		if (!hideKeyboard())
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes(R.string.HOME);
	}
	
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		setupViews();
	}
	
	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		setupViews();
	}
}
