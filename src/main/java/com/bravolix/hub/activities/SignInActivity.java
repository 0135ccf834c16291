/*
 * Runs an email and password sign-in and reports success to the caller with RESULT_OK. The sign-in
 * button validates the input, keeps the typed account in the retained SignInState and starts an
 * AuthRequest transfer. handleEvent later matches flag 79 events against that transfer and
 * re-enables the button. On the success code it stores the credentials, makes the account the
 * current user and finishes, while codes 10 and 11 show error dialogs instead. The fields can be
 * prefilled from the launching intent, and the password-reset and sign-up screens report back
 * through onActivityResult to refill the email or close with success.
 */
package com.bravolix.hub.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.account.AccountHelper;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.requests.AuthRequest;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.widget.ImeActionClickListener;

public class SignInActivity extends BaseActivity3 {

	protected SignInState signInState;
	
	
		@Override
		public void handleEvent(IntBitSet flagsTypes, Object arg) {
			super.handleEvent(flagsTypes, arg);

			// Only events whose argument is this activity's own transfer object are handled here;
			// others reach the base class alone.
			if (flagsTypes.contains(79) && arg != null && signInState.transfer == arg) {
					
					// status 3: request completed
					if (signInState.transfer.request.getState() >= Request.SUCCEEDED)
					{
						
						// The button is enabled again for any request state at or past SUCCEEDED,
						// not only for success, so the user can try again.
						Button btn = (Button)findViewById(R.id.buSignIn2);
						if (btn != null)
							btn.setEnabled(true);

						// A null account means no click has stored one, so the response is
						// ignored.
						if (signInState.account != null && signInState.transfer.request.getState() == Request.SUCCEEDED)
						{
							AuthRequest rq = (AuthRequest)signInState.transfer.request;
							// result codes: 1 success, 10 wrong credentials, 11 account not active
							switch(rq.code)
							{
							// Codes other than 1, 10 and 11 match no case, so no dialog is shown
							// and the screen stays as it is.
							case 1:
							{
								
								String eml = rq.getPassword();
								String pass = rq.getToken();
								// Credentials are stored and the user switched only when both the
								// password and the returned token are set. Otherwise the
								// activity simply stays open.
								if (!TextUtils.isEmpty(eml) && !TextUtils.isEmpty(pass))
								{
									// Stored under the email typed on click, with the password sent
									// and the auth token returned in the response.
									AccountHelper.storeCredentials(this, signInState.account.email, eml , pass);
								
									// The current user is built from the account created on the
									// click, and is set before the result and finish.
									app.service.setCurrentUser(new AccountStatus(signInState.account));
									setResult(RESULT_OK);
									finish();
								}
								break;
							}
							case 11 :
								setDialogId(R.string.AccountNotActive);
								break;
							case 10 : 
								setDialogId(R.string.IncorrectEmailOrPassword);
								break;
							}
						}
					}
				}
		
		
		}
		

		@Override
		protected void createDialog(int resId)
		{
			switch(resId)
			{
			case R.string.ActivateAccount :
				// The activation message is formatted with the account name from the launching
				// intent, the same extra onCreate uses to prefill the email.
				final String text2 = String.format(getResources().getString(resId), getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				
				dialog = new MessageDialog(activity, getResources().getString(R.string.THANKYOUFORSIGNINGUP), text2) {
					@Override
					public void onDismissed()
					{
						// Dismissal is handed to the base class's own dismissal handling.
						onDialogDismissed();
					}
				};
			
				break;
				
			default :
				super.createDialog(resId);
				break;
			}
			
		}
		
	
	
	@Override
	protected RetainedFragment createState() {
		return new SignInState();
	}



	@Override
	protected RetainedFragment getState() {
		// Every other method reads signInState, so it must be cached from here.
		signInState = (SignInState) super.getState();
		return signInState;
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		// Request code of the sign-up screen started by buSignUp; its success is passed straight
		// on as this activity's success.
		case 10304:
			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
			
			break;
		// Request code of the password-reset screen; a returned email replaces the typed one, with
		// focus on the password when the email is valid and on the email otherwise.
		case 10307:
			if (resultCode == RESULT_OK && data != null)
			{
				final String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (!TextUtils.isEmpty(email))
				{
					final EditText etEmail = (EditText)findViewById(R.id.etEmail);
					final EditText etPass = (EditText)findViewById(R.id.etPassword);
					if (etEmail != null && etPass != null)
					{
						etEmail.setText(email);
						if (Account2.isValidEmail(email))
						{
							etPass.requestFocus();
						}
						else
							etEmail.requestFocus();
					}
					
				}
				
			}
			
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_in);
		setTitleRes(R.string.SIGNIN);
		
		final EditText etEmail = (EditText)findViewById(R.id.etEmail);
		final EditText etPass = (EditText)findViewById(R.id.etPassword);

		if (etEmail != null && etPass != null)
		{
			
			etEmail.setTypeface(typeface);
			etPass.setTypeface(typeface);
			
			final String acc = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			
			if (!TextUtils.isEmpty(acc))
			{
				etEmail.setText(acc);
				// When the intent also carries a password, both fields are filled and the
				// ActivateAccount dialog, titled with the sign-up thanks, is requested.
				final String password = getIntent().getStringExtra(AccountManager.KEY_PASSWORD);
				if (!TextUtils.isEmpty(password))
				{
					etPass.setText(password);
					etPass.requestFocus();
					setDialogId(R.string.ActivateAccount);
					
				}
				else if (Account2.isValidEmail(acc))
				{
					etPass.requestFocus();
				}
				else
				{
					etEmail.requestFocus();
				}
			}
			else
				etEmail.requestFocus();
			
				
			
			final Button buSignIn = (Button)findViewById(R.id.buSignIn2);
			if (buSignIn != null)
			{
				
				buSignIn.setTypeface(typeface);
				buSignIn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Both fields are trimmed, so spaces around the password are dropped
						// before the length check and the request.
						String email = etEmail.getText().toString().trim();
						String password = etPass.getText().toString().trim();
						
						// A new Account2 replaces the state's account on every click; handleEvent
						// reads this one when the reply arrives.
						signInState.account = new Account2(email,email,(byte) 1);
						int errorRes = 0;
						// The email is checked first, so input with both fields wrong reports only
						// InvalidEmail.
						if (!signInState.account.hasValidEmail())
							errorRes = R.string.InvalidEmail;
						else
						if (Account2.isValidLength(password))
						{
							AuthRequest rq = new AuthRequest(activity, signInState.account.email,password);
							rq.progressMessage = getResources().getString(R.string.SigningIn) + " " + signInState.account.email; 
							// the button stays disabled until the request reports back
							if (createTransfer(rq, 12000, 0) != null)
								buSignIn.setEnabled(false);
							
							// Returns without a dialog whether or not a transfer was created; a
							// null transfer leaves the button enabled.
							return;
						}
						else
							errorRes = R.string.InvalidPassword;
						
						setDialogId(errorRes);
					}
				});
				
				
				// The keyboard's Go action on the password field is wired to the sign-in button.
				etPass.setOnEditorActionListener( new ImeActionClickListener(EditorInfo.IME_ACTION_GO, buSignIn));
			}
			final TextView tvForgotPass = (TextView)findViewById(R.id.tvForgottenPassword); 
			if (tvForgotPass != null)
			{
				tvForgotPass.setTypeface(typeface);
				tvForgotPass.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(activity,PasswordResetActivity.class), 10307);
					}
				});
			}
			
			final Button buSignUp = (Button)findViewById(R.id.buSignUp); 
			if (buSignUp != null)
			{
				// Sign-up is shown only when the intent carries an account authenticator response.
				buSignUp.setVisibility(getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) != null? View.VISIBLE:View.GONE);
				buSignUp.setTypeface(typeface);
				buSignUp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activity,CreateAccountActivity.class);
						startActivityForResult(i, 10304);
					}
				});			
			}
			final TextView tvCreateAccount = (TextView)findViewById(R.id.tvCreateAccount); 
			if (tvCreateAccount != null)
			{
				tvCreateAccount.setTypeface(typeface);
			}
		}		
	}
	
	
	
	
	
		
	public static class SignInState extends BaseActivity3.BaseAuthState {
		
		/**
		 * Null until the first sign-in click; handleEvent skips responses while it is null.
		 */
		Account2 account;
		
		public SignInState() {
			hasBack = true;
			account = null;
		}
	}
}
