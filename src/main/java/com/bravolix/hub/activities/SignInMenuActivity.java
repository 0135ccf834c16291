/*
 * Offers three ways to sign in, each opening its own activity for a result: a Twitter row, an
 * email sign-in button and a sign-up button. The Twitter path first calls checkInternet, which
 * asks the server connection whether it is online and, if not, shows an offline dialog instead of
 * starting the activity. onActivityResult accepts RESULT_OK for request codes 10303, 10304 and
 * 10305 and then finishes with RESULT_OK itself. Any other code or result keeps the menu open. The
 * retained SignInMenuState only marks the screen as having a back action.
 */
package com.bravolix.hub.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.views.LinearLayoutInterceptTouch;

public class SignInMenuActivity extends BaseActivity2 {

	protected SignInMenuState signInMenuState;
	
	@Override
	protected RetainedFragment createState() {
		return new SignInMenuState();
	}



	@Override
	protected RetainedFragment getState() {
		signInMenuState = (SignInMenuState) super.getState();
		return signInMenuState;
	}
	
	
	
	public boolean checkInternet()
	{
		// The online flag is returned unchanged; the dialog is only a side effect of the offline
		// case.
		boolean ok = app.service.serverConnection.isOnline();
		if (!ok)
		{
			AccountManager am = AccountManager.get(activity);
			Account[] ac = am.getAccountsByType("com.bravolix.oarpowermeter"); 
			
			// offline work is offered only when an account is already stored
			final int resId = ac.length>0?R.string.LoginInternetUnavailableWorkOffline: R.string.LoginInternetUnavailable;  
			setDialogId(resId);
		}
		return ok;
			
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Email sign-in and Twitter both use 10303 and sign-up uses 10304, so success from any of
		// them closes the menu; 10305 is not started from this screen.
		switch (requestCode)
		{
		case 10303 : 
			{
				// A cancelled or failed child returns here, leaving the menu open for another
				// choice.
				if (resultCode != RESULT_OK)
					return;
				
				break;
			}
		case 10304 : 
			{
				if (resultCode != RESULT_OK)
					return;
				break;
			}
		case 10305:
			{
				if (resultCode != RESULT_OK)
					return;
				break;
			}
		default:
			
			return;
		
		}
		
		
		
		// Reached only through a break, that is, RESULT_OK for one of the three listed codes.
		setResult(RESULT_OK);
		finish();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sign_in_menu);
		setTitleRes(R.string.SIGNIN);
		
		
		final LinearLayoutInterceptTouch lyLoginTwitter = (LinearLayoutInterceptTouch)findViewById(R.id.lyLoginTwitter); 
			
		lyLoginTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (checkInternet()) {
					Intent intent = new Intent(activity,TwitterSignInActivity.class);
					
					startActivityForResult(intent, 10303);
				}
			}
		});
		final ImageView birdView = (ImageView)findViewById(R.id.ivTwitterBird);
		// forward touches to the bird image so it shows its pressed state
		lyLoginTwitter.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A copy is dispatched so the original event keeps its own coordinates for the
				// row; the copy is recycled right after.
				MotionEvent ev2 = MotionEvent.obtain(event);
				// Location (0, 0) puts the touch inside the bird image wherever on the row the
				// user pressed.
				ev2.setLocation(0, 0);
				birdView.dispatchTouchEvent(ev2);
				ev2.recycle();
				// Returning false leaves the event unconsumed, so the row's click listener still
				// fires.
				return false;
			}
		});
			
		final TextView tvLogInTwitter = (TextView)findViewById(R.id.tvLogInTwitter); 
		tvLogInTwitter.setTypeface(typeface);
		
		final Button buSignIn = (Button)findViewById(R.id.buSignIn2);
		if (buSignIn != null)
		{
			buSignIn.setTypeface(typeface);
			buSignIn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the same request code as the Twitter path, so both results go through
					// the 10303 branch.
					startActivityForResult(new Intent(activity,SignInActivity.class), 10303);
					
				}
			});						
		}
		
		final Button buSignUp = (Button)findViewById(R.id.buSignUp); 
		if (buSignUp != null)
		{
			buSignUp.setTypeface(typeface);
			buSignUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(activity,CreateAccountActivity.class), 10304);
				}
			});			
		}
		final TextView tvCreateAccount = (TextView)findViewById(R.id.tvCreateAccount); 
		if (tvCreateAccount != null)
		{
			tvCreateAccount.setTypeface(typeface);
		}
	}

		
	public static class SignInMenuState extends BaseActivity2.BaseActivityState {
		
		
		public SignInMenuState() {
			hasBack = true;
			
			
		}
	}

	
}
