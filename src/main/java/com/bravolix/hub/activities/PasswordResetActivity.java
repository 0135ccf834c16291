/*
 * Lets the user request a password reset by email. The reset button trims and validates the typed
 * email, stores it in the retained ResetState, and starts a transfer carrying a
 * ResetPasswordRequest, disabling the button while it runs. Event 79 for that transfer re-enables
 * the button. On success, if the request's email still matches the stored one, its result code is
 * mapped to a dialog. Dismissing the success dialog returns the email to the caller and finishes
 * the activity.
 */
package com.bravolix.hub.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.net.Request;
import com.bravolix.hub.net.auth.ResetPasswordRequest;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.views.widget.ImeActionClickListener;

public class PasswordResetActivity extends BaseActivity3 {

    /**
     * Has a back button; being retained, the email and the pending request outlive recreation.
     * The email starts empty, not null.
     */
    public static class ResetState extends BaseAuthState {
        String email;

        public ResetState() {
            hasBack = true;
            email = "";
        }
    }

    /**
     * Set only by getState; the click and event handlers read it without a null check.
     */
    protected ResetState resetState;

    @Override
    public void handleEvent(IntBitSet events, Object arg) {
        super.handleEvent(events, arg);

        if (events.contains(79)) {
            // Only the transfer held by this state is handled, compared by reference.
            if (null != arg && resetState.transfer == arg) {
                // Any state at or above SUCCEEDED re-enables the button; only exactly SUCCEEDED
                // goes on to show a result.
                if (resetState.transfer.request.getState() >= Request.SUCCEEDED) {
                    Button mButReset = (Button) findViewById(R.id.buReset);
                    if (null != mButReset) mButReset.setEnabled(true);

                    if (resetState.transfer.request.getState() == Request.SUCCEEDED) {
                        ResetPasswordRequest request = (ResetPasswordRequest) resetState.transfer.request;
                        // The result is shown only when it belongs to the email currently stored
                        // in the state.
                        if (!TextUtils.isEmpty(resetState.email) && resetState.email.equals(request.getEmail())) {
                            int actionValue;
                            // Code 1 means the reset was done and code 10 means it could not be
                            // done; any other code shows the generic try-again message.
                            switch (request.code) {
                                case 1:
                                    actionValue = R.string.YourPasswordHasBeenReset;
                                    break;
                                case 10:
                                    actionValue = R.string.UnableToResetPassword;
                                    break;
                                default:
                                    actionValue = R.string.ErrorTryAgain;
                                    break;
                            }
                            setDialogId(actionValue);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void createDialog(int messageId) {
        switch (messageId) {
            case R.string.YourPasswordHasBeenReset:
                // On dismissal the email is returned under "authAccount", the same extra onCreate
                // reads to prefill the field, with RESULT_OK.
                dialog = new MessageDialog(activity, R.string.YourPasswordHasBeenReset) {
                    @Override
                    public void onDismissed() {
                        PasswordResetActivity.this.onDialogDismissed();
                        Intent data = new Intent();
                        data.putExtra("authAccount", resetState.email);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                };
                break;
            case R.string.UnableToResetPassword:
                // The resource text is used as a format string, with the stored email as its
                // argument.
                String messageFormatted = String.format(getResources().getString(R.string.UnableToResetPassword), resetState.email);
                dialog = new MessageDialog(activity, messageFormatted) {
                    @Override
                    public void onDismissed() {
                        PasswordResetActivity.this.onDialogDismissed();
                    }
                };
                break;
            default:
                // Every other id, including InvalidEmail and ErrorTryAgain, is built by the base
                // class.
                super.createDialog(messageId);
                break;
        }
    }

    @Override
    protected RetainedFragment createState() {
        return new ResetState();
    }

    @Override
    protected RetainedFragment getState() {
        // Caches the cast state in resetState, which the event and click handlers read.
        resetState = (ResetState) super.getState();
        return resetState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_reset);
        setTitleRes(R.string.RESETYOURPASSWORD);

        TextView mTvResetYourPasswordLong = (TextView) findViewById(R.id.tvResetYourPasswordLong);
        if (null != mTvResetYourPasswordLong) {
            mTvResetYourPasswordLong.setTypeface(typeface);
        }

        final EditText mEtEmail = (EditText) findViewById(R.id.etEmail);
        if (null != mEtEmail) {
            mEtEmail.setTypeface(typeface);

            // Prefills the field only when the caller passed a non-empty "authAccount" extra.
            String accountName = getIntent().getStringExtra("authAccount");
            if (!TextUtils.isEmpty(accountName)) {
                mEtEmail.setText(accountName);
            }
            mEtEmail.requestFocus();

            final Button mButReset = (Button) findViewById(R.id.buReset);
            if (null != mButReset) {
                mButReset.setTypeface(typeface);
                mButReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The email is stored before validation, so a later result can be matched
                        // against exactly what was sent.
                        resetState.email = mEtEmail.getText().toString().trim();
                        if (Account2.isValidEmail(resetState.email)) {
                            // The button is disabled only when createTransfer returns a transfer;
                            // handleEvent enables it again once that transfer finishes.
                            if (null != createTransfer(new ResetPasswordRequest(activity, resetState.email))) mButReset.setEnabled(false);
                        } else {
                            setDialogId(R.string.InvalidEmail);
                        }
                    }
                });

                // The keyboard's Go action triggers the reset button.
                mEtEmail.setOnEditorActionListener(new ImeActionClickListener(EditorInfo.IME_ACTION_GO, mButReset));
            }
        }
    }
}
