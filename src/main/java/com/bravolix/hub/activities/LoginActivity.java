/*
 * Sign-in screen that offers several routes to an account and ends with RESULT_OK once one of them
 * succeeds. The two sign-in rows first check connectivity through isLoggedIn, then start
 * SignInActivity or TwitterSignInActivity. A successful return from either chains into
 * SyncAccountActivity, and that activity's success closes the screen. The guest and work-offline
 * buttons either open SelectUserActivity or show a short progress dialog. Every route ends in
 * onActivityResult, the only place here that sets the current user or calls finish.
 */
package com.bravolix.hub.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.dialog.TimedProgressDialog;
import com.bravolix.hub.views.LinearLayoutInterceptTouch;

public class LoginActivity extends BaseActivity2 {
    
    /**
     * Typed view of the retained state. Only getState assigns it, so it stays null until getState
     * has run.
     */
    protected LoginState loginState;

    public static class LoginState extends BaseActivityState {
        
    }
    @Override
    protected RetainedFragment getState() {
        // The cast assumes the retained fragment holds the LoginState that createState builds.
        // Each call reassigns loginState.
        return loginState = (LoginState) super.getState();
    }
    @Override
    protected RetainedFragment createState() {
        return new LoginState();
    }
    
    /**
     * Despite its name, this only tests the server connection. When offline, it picks
     * LoginInternetUnavailableWorkOffline if any account of the app's type exists on the device,
     * or LoginInternetUnavailable if none does. It then returns false so the caller aborts the
     * sign-in.
     */
    public boolean isLoggedIn() {
        if (!app.service.serverConnection.isOnline()) {
            AccountManager mAccountManager = AccountManager.get(activity);
            setDialogId(mAccountManager.getAccountsByType("com.bravolix.oarpowermeter").length > 0 ? R.string.LoginInternetUnavailableWorkOffline : R.string.LoginInternetUnavailable);
            return false;
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK moves things on. Any other result, or an unknown request code, leaves the
        // screen open so the user can try another route.
        switch (requestCode) {
        case 10001:
            if (resultCode == RESULT_OK) {
// Continue with account sync:
                startActivityForResult(new Intent(activity, SyncAccountActivity.class), 10004);
            }
            break;
        case 10002:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        case 10003:
            if (resultCode == RESULT_OK) {
                // An empty or missing account_name, as the guest dialogs send, keeps
                // app.service.userSession as the current user. Any other name builds a new
                // AccountStatus whose Account2 gets the name for both of its first two arguments.
                // data must be non-null on this path.
                String accountName = data.getStringExtra("account_name");
                app.service.setCurrentUser(TextUtils.isEmpty(accountName) ? app.service.userSession : new AccountStatus(new Account2(accountName, accountName, (byte) 4)));
                setResult(RESULT_OK);
                finish();
            }
            break;
        case 10004:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_main);

        // The whole row is the click target. The connectivity check runs before SignInActivity
        // starts under request code 10001.
        LinearLayoutInterceptTouch lyLoginWeba = (LinearLayoutInterceptTouch) findViewById(R.id.lyLoginWeba);
        lyLoginWeba.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if (!isLoggedIn()) return;
                
               startActivityForResult(new Intent(activity, SignInActivity.class), 10001);
           }
        });
        
        
        final ImageView ivBravolix = (ImageView) findViewById(R.id.ivBravolix);
        // Mirrors each touch on the row onto the icon. The copy is moved to (0,0), the icon's
        // top-left corner, so the icon sees the same action as the row. The copy is recycled
        // because obtain allocated it. Returning false leaves the event unconsumed, so the row's
        // click listener still fires.
        lyLoginWeba.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent event2 = MotionEvent.obtain(event);
                event2.setLocation(0,0);
                ivBravolix.dispatchTouchEvent(event2);
                event2.recycle();
                return false;
            }
        });
        
        TextView tvLogInBravolix = (TextView) findViewById(R.id.tvLogInBravolix);
        tvLogInBravolix.setTypeface(typeface);

//        Facebook button:
        {
            TextView tvLogInFacebook = (TextView) findViewById(R.id.tvLogInFacebook);        
            tvLogInFacebook.setTypeface(typeface);
        }
        
// Add Twitter button:
        {
            LinearLayoutInterceptTouch lyLoginTwitter = (LinearLayoutInterceptTouch) findViewById(R.id.lyLoginTwitter);
            // Same flow as the first row, but through TwitterSignInActivity. Both rows use request
            // code 10001, so both continue into account sync on success.
            lyLoginTwitter.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   if (!isLoggedIn()) return;

                   startActivityForResult(new Intent(activity, TwitterSignInActivity.class), 10001);
               }
            });
            
            
            final ImageView ivTwitterBird = (ImageView) findViewById(R.id.ivTwitterBird);
            lyLoginTwitter.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    MotionEvent event2 = MotionEvent.obtain(event);
                    event2.setLocation(0,0);
                    ivTwitterBird.dispatchTouchEvent(event2);
                    event2.recycle();
                    return false;
                }
            });
            
            TextView tvLogInTwitter = (TextView) findViewById(R.id.tvLogInTwitter);
            tvLogInTwitter.setTypeface(typeface);
        }

// Add Guest button
        {
            Button buLogInGuest = (Button) findViewById(R.id.buLogInGuest);
            buLogInGuest.setTypeface(typeface);
            // Guest sign-in skips the connectivity check. When the dialog is dismissed, it feeds a
            // synthetic RESULT_OK for request code 10003 with an empty account_name, so
            // onActivityResult keeps the existing userSession and finishes.
            buLogInGuest.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   new TimedProgressDialog(activity, null, true, 
                                           getResources().getString(R.string.SigningIn) + " " + app.service.userSession.account.name, 
                                           R.drawable.png_user, 1000L) {                   
                       @Override
                       public void onDismissed() {
                           Intent result = new Intent();
                           result.putExtra("account_name", "");
                           onActivityResult(10003, RESULT_OK, result);
                       }
                   };
               }
            });
        }
        
// Add work offline button
        {
            Button buWorkOffline = (Button) findViewById(R.id.buWorkOffline);
            buWorkOffline.setTypeface(typeface);
            
            AccountManager mAccountManager = AccountManager.get(activity);
            // Visibility is decided once, in onCreate, from the accounts present at that moment.
            // With none, the button and vSpacer are both removed from the layout.
            if (mAccountManager.getAccountsByType("com.bravolix.oarpowermeter").length > 0) {
//                Show button:
                buWorkOffline.setVisibility(View.VISIBLE);
                buWorkOffline.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       // The account list is read again on click instead of relying on the
                       // onCreate check. With at least one account, SelectUserActivity picks the
                       // user under request code 10003. Otherwise the click falls back to the same
                       // guest dialog flow as buLogInGuest.
                       AccountManager mAccountManager = AccountManager.get(activity);
                       if (mAccountManager.getAccountsByType("com.bravolix.oarpowermeter").length > 0) {
                           startActivityForResult(new Intent(activity, SelectUserActivity.class), 10003);
                       }
                       else {
                           new TimedProgressDialog(activity, null, true, 
                                   getResources().getString(R.string.SigningIn) + " " + app.service.userSession.account.name, 
                                   R.drawable.png_user, 1000L) {                   
                               @Override
                               public void onDismissed() {
                                   Intent result = new Intent();
                                   result.putExtra("account_name", "");
                                   onActivityResult(10003, RESULT_OK, result);
                               }
                           };
                       }
                   }
                });
            }
            else {
                buWorkOffline.setVisibility(View.GONE);
                findViewById(R.id.vSpacer).setVisibility(View.GONE);
            }
            
        }
        
    }
}
