/*
 * Sign-up screen. It checks the email, the password and the repeated password, then sends an
 * AuthRequest through createTransfer. On a successful reply it stores the credentials and starts
 * SignInActivity for a result. The state object made by createState holds the account being
 * created and the transfer, and both handleEvent and the click handler read it. When sign-in
 * returns RESULT_OK, this activity also sets RESULT_OK and finishes, so its caller gets one result
 * for sign-up followed by sign-in.
 */
package com.bravolix.hub.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.auth.AuthRequest;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.widget.ImeActionClickListener;

public class CreateAccountActivity extends BaseActivity3 {
	protected CreateAccountState state;

	/**
	 * hasBack is set to true and account starts null. A Create click fills account, and
	 * handleEvent and createDialog read its email.
	 */
	public static class CreateAccountState extends BaseActivity3.BaseAuthState {
		com.bravolix.hub.app.Account2 account;

		public CreateAccountState() {
			hasBack = true;
			account = null;
		}
	}

	@Override
	public void handleEvent(IntBitSet ints, Object obj) {
		// if finished reg event
		super.handleEvent(ints, obj);
		if (ints.contains(79)) {
			// Only the transfer this screen started is handled, compared by identity, and only
			// once its request state is at least SUCCEEDED. Other objects arriving with event bit
			// 79 are ignored.
			if (obj != null && state.transfer == obj && state.transfer.request.getState() >= Request.SUCCEEDED) {
				// enable controls
				Button b = (Button) findViewById(R.id.buCreateAccount);
				if (b != null)
					b.setEnabled(true);

				// Credentials are handled only if a click created an account and the request ended
				// exactly at SUCCEEDED. Any later state still re-enables the button but shows
				// nothing.
				if (null != state.account && state.transfer.request.getState() == Request.SUCCEEDED) {
					AuthRequest gr = (AuthRequest) state.transfer.request;
					int errorCode = gr.code;
					if (errorCode == 1) { // finished successfully
						String password = gr.getPassword();
						String newpass = gr.getToken();
						// Both the password and the token from the reply must be non-empty.
						// Otherwise nothing is stored and sign-in is not started.
						if (!TextUtils.isEmpty(password)
								&& !TextUtils.isEmpty(newpass)) {
							AccountHelper.storeCredentials(this,
									state.account.email, password, newpass);
							Intent si = new Intent(activity, SignInActivity.class);
							// The email and password go into the intent under the AccountManager
							// key names.
							si.putExtra(AccountManager.KEY_ACCOUNT_NAME, state.account.email);
							si.putExtra(AccountManager.KEY_PASSWORD, password);
							// sign-in request code
							startActivityForResult(si, 10303);
						}
					} else if (errorCode == 10) {
						// Reply code 10 leads to the account-exists dialog instead of sign-in.
						setDialogId(R.string.AccountExistsParam);
					}
				}
			}
		}
	}

	@Override
	protected void createDialog(int id) {
		switch (id) {
		default:
			super.createDialog(id);
			break;
		case R.string.AccountExistsParam:
			// The message resource is a format string that takes the email. state.account is
			// non-null when this id comes from handleEvent, which checks it before setting the id.
			String str = String.format(getResources().getString(R.string.AccountExistsParam),
					state.account.email);
			dialog = new MessageDialog(activity, str) {
				@Override
				public void onConfirm() {
					CreateAccountActivity.this.onDialogDismissed();
				}
			};
			break;
		}
	}

	@Override
	protected RetainedFragment createState() {
		return new CreateAccountState();
	}

	@Override
	protected RetainedFragment getState() {
		// The typed field is refreshed on every call, so state always matches what the base class
		// returns.
		state = (CreateAccountState) super.getState();
		return state;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// if result from sign in
		if (requestCode == 10303 && resultCode == RESULT_OK) {
			// Only a successful result for the sign-in request code closes this screen. Any other
			// result leaves it open.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		final EditText emailField, passwordField, rePasswordField;
		setTitleRes(R.string.SIGNUP);

		TextView tv = (TextView) findViewById(R.id.tvByContinuing);
		if (tv != null) {
			tv.setTypeface(typeface);
			// LinkMovementMethod makes links in this text clickable.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}

		emailField = (EditText) findViewById(R.id.etEmail);
		passwordField = (EditText) findViewById(R.id.etPassword);
		rePasswordField = (EditText) findViewById(R.id.etRePassword);

		// Typefaces and the click handler are set up only when all three fields exist in the
		// layout.
		if (null != emailField && null != passwordField && null != rePasswordField) {
			emailField.setTypeface(typeface);
			passwordField.setTypeface(typeface);
			rePasswordField.setTypeface(typeface);

			final Button b = (Button) findViewById(R.id.buCreateAccount);
			if (b != null) {
				b.setTypeface(typeface);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String email = emailField.getText().toString().trim();
						String password = passwordField.getText().toString().trim();

						// A new Account2 is made on every click, with the trimmed email as both of
						// its first two arguments. So state.account reflects the last attempt even
						// when validation fails.
						state.account = new Account2(email, email, (byte) 1);
						// id stays 0 when a request goes out; a non-zero id is a string resource
						// shown as a dialog. The checks run in order (email, password length, then
						// the repeat), so only the first failure is shown. For example, a valid
						// email with a mismatched repeat gives InvalidRePassword.
						int id = 0;

						if (!state.account.hasValidEmail())
							id = R.string.InvalidEmail;
						else if (!Account2.isValidLength(password))
							id = R.string.InvalidPassword;
						else {
							String re = rePasswordField.getText().toString().trim();
							if (password.equals(re)) {
								AuthRequest ar = new AuthRequest(activity, state.account.email,
										password);
								// The button is disabled only when the request was accepted.
								// handleEvent re-enables it once the task reaches status 3 or more.
								if (createTransfer(ar) != null)
									b.setEnabled(false);
							} else
								id = R.string.InvalidRePassword;
						}

						if (id != 0)
							setDialogId(id);
					}
				});
				// The IME Go action on the repeat field is tied to the Create button.
				rePasswordField.setOnEditorActionListener(new ImeActionClickListener(
						EditorInfo.IME_ACTION_GO, b));
			}
			emailField.requestFocus();
		}
	}
}
