/*
 * Runs an OAuth authorization flow for the upload service inside an embedded WebView and stores
 * the resulting token, or disconnects an account that is already connected. On resume, while the
 * state's pendingCheck flag is set, a background task either deauthorizes and clears the stored
 * token, or loads the authorize page. StravaWebViewClient watches page starts for the redirect,
 * takes the code from its query and exchanges it on a background thread. Success saves the token
 * and finishes; failure raises a dialog, and dismissing that dialog finishes. The state object
 * from createState/getState carries pendingCheck, showProgress and dialogId, and the paths that
 * finish reset it first, except the one where no current user is set.
 */
package com.bravolix.hub.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.StravaUploader;
import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.util.MiscUtils;

public class ActivityStravaConnect extends BaseActivity3 {
    /**
     * Flags for this flow, kept in the state object the base class hands out through createState
     * and getState; a new instance starts with both flags true.
     */
    public static class StravaConnectState extends BaseAuthState {
        /**
         * pendingCheck true means onResume still has to run the connect check; showProgress true
         * means no page has finished loading yet, so a progress dialog is wanted.
         */
        public boolean pendingCheck, showProgress;

        public StravaConnectState() {
            reset();
        }

        /**
         * Puts both flags back to their starting values, so the next run of the flow checks again
         * and shows progress.
         */
        public void reset() {
            pendingCheck = true;
            showProgress = true;
        }
    }

    /**
     * Drives the flow from WebView page events: onPageStarted catches the redirect and its code,
     * and onPageFinished ends the progress display.
     */
    protected class StravaWebViewClient extends WebViewClient {
        /**
         * Set once the redirect has been caught, so later page starts are not treated as a second
         * redirect and the WebView is not shown again; the check task in onResume clears it.
         */
        public boolean redirectHandled = false;

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Recorded in the shared state so that onResume does not create another progress
            // dialog after the first page has loaded.
            stravaConnectState.showProgress = false;
            // After the redirect the WebView's visibility is left alone, so the redirect target is
            // never revealed.
            if (!redirectHandled) {
                webView.setVisibility(View.VISIBLE);
            }

            // Checked here and again inside the Runnable, because the dialog's onDismissed
            // callback can set the field to null before the Runnable runs.
            if (progressDialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();

                            FrameLayout layout = (FrameLayout) findViewById(R.id.lyWebView);
                            if (layout != null) {
                                // onResume hid this container while the dialog was up; it is
                                // revealed once the dialog goes.
                                layout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
            // When the token endpoint page finishes, a javascript: URL passes the page body's HTML
            // to showHTML on an object named HtmlViewer.
            if (url != null && url.startsWith("https://www.strava.com/oauth/token")) {
                view.loadUrl("javascript:HtmlViewer.showHTML(document.body.innerHTML);");
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!redirectHandled) {
                // Intercept the OAuth redirect and take the authorization code from it
                if (url != null && url.startsWith("http://www.oauth-callback.example")) {
                    // Stops the redirect target from loading; the flag set next makes sure the
                    // code is exchanged only once, even if the same URL starts again.
                    view.stopLoading();
                    redirectHandled = true;

                    // Takes the text after the first "code=" up to the next '&', or to the end of
                    // the URL. For example, "...?state=mystate&code=ab12&x=1" puts pos at the 'a'
                    // and posEnd at the '&' before x, which gives the code "ab12".
                    int pos = url.indexOf("code=");
                    if (pos != -1) {
                        pos += 5;
                        final String code;
                        int posEnd = url.indexOf('&', pos);
                        if (posEnd != -1) {
                            code = url.substring(pos, posEnd);
                        } else {
                            code = url.substring(pos);
                        }
                        (new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... args) {
                                // Runs on the AsyncTask background thread. A result above zero
                                // counts as success: the account token is written to preferences
                                // under "strava_token" and the activity finishes. Otherwise the
                                // failure dialog is set on the UI thread, and onDialogDismissed
                                // finishes the activity when it closes.
                                if (StravaUploader.exchangeCode(app.service.currentUser, code) > 0) {
                                    // OK
                                    app.service.preferences.putString("strava_token", app.service.currentUser.account.token);
                                    stravaConnectState.reset();
                                    finish();
                                } else runOnUiThread(new Runnable() { public void run() { setDialogId(R.string.ConnectStravaFailed); } });
                                return null;
                            }
                        }).execute();
                    } else {
                        // error
                        stravaConnectState.reset();
                        // A redirect that carries no code finishes straight away, with no dialog.
                        finish();
                    }
                }
            } else if (url != null && url.startsWith("https://www.strava.com/oauth/token")) {
                // Once the redirect is handled, a later token endpoint page is hidden.
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Non-null only while a progress dialog exists; the onDismissed override in onResume sets it
     * back to null.
     */
    protected GenericDialog progressDialog;

    StravaConnectState stravaConnectState;
    /**
     * One client per activity instance, so redirectHandled belongs to the current WebView.
     */
    StravaWebViewClient webClient = new StravaWebViewClient();

    /**
     * Retry does not restart the flow in place: the state is reset and the activity closes.
     */
    @Override
    protected void onRetry() {
        stravaConnectState.reset();
        finish();
    }

    @Override
    protected RetainedFragment createState() {
        return new StravaConnectState();
    }

    /**
     * Besides returning the state, caches it in stravaConnectState, which the rest of the class
     * reads.
     */
    @Override
    protected RetainedFragment getState() {
        stravaConnectState = (StravaConnectState) super.getState();
        return stravaConnectState;
    }

    protected WebView webView;

    /**
     * Builds the WebView on the first call only, hidden until a page finishes, and adds it to the
     * lyWebView container on every call; nothing happens when the container is missing.
     */
    protected void initWebView() {
        FrameLayout layout = (FrameLayout) findViewById(R.id.lyWebView);
        if (layout != null) {
            if (webView == null) {
                webView = new WebView(this);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(webClient);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setSavePassword(false);
                webSettings.setSaveFormData(false);
                webSettings.setSupportZoom(false);

                // Cache, history and cookies are cleared only when the WebView is new, so the
                // authorize page loads without data left over from an earlier session.
                webView.clearCache(true);
                webView.clearHistory();
                MiscUtils.clearCookies(activity);
            }
            // addView throws IllegalStateException if the view already has a parent, which is why
            // onConfigurationChanged removes it before the layout is replaced.
            layout.addView(webView);
        }
    }

    /**
     * Back first steps through the WebView history; only when no history is left are the flags
     * reset and the activity left.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            stravaConnectState.reset();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detach the WebView before the layout is replaced; it is added again below
        if (webView != null) {
            FrameLayout layout = (FrameLayout) findViewById(R.id.lyWebView);
            if (layout != null) {
                layout.removeView(webView);
            }
        }
        super.onConfigurationChanged(newConfig);

        // Inflating the layout again creates a new lyWebView container, and initWebView adds the
        // existing WebView to it instead of creating a new one.
        setContentView(R.layout.activity_twitter_sign_in);
        initWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_sign_in);
        progressDialog = null;

        // Set the correct orientation ASAP
        int fixedOrientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
        // -1 is the getIntExtra default and means the extra was absent. In that case the
        // orientation comes from the session's deviceTypeMode, or from the static deviceType when
        // there is no session.
        if (fixedOrientation == -1) {
            // No fixed orientation - use the normal orientation for this device
            int deviceType;
            if (app.service.eventListener.session.session != null) {
                deviceType = app.service.eventListener.session.session.deviceTypeMode;
            }
            else {
                deviceType = AppUtils.DeviceModes.deviceType;
            }
            fixedOrientation = AppUtils.DeviceModes.getDeviceConnType(deviceType);
        }
        setRequestedOrientation(fixedOrientation);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog that is still showing as the activity is destroyed.
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Acts only when a WebView already exists; onSaveInstanceState put the WebView state into
        // this same Bundle.
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The WebView is built here rather than in onCreate. While showProgress is set, the
        // container is hidden and a cancelable progress dialog covers it until the first page
        // finishes.
        if (webView == null) {
            if (stravaConnectState.showProgress) {
                FrameLayout layout = (FrameLayout) findViewById(R.id.lyWebView);
                if (layout != null) {
                    layout.setVisibility(View.INVISIBLE);
                }

                progressDialog = new IndeterminateProgressDialog(activity, R.string.BigProgress) {
                    @Override
                    public void onDismissed() {
                        progressDialog = null;
                    }
                };
                progressDialog.setCancelable(true);
            }
            initWebView();
        }

        // pendingCheck is cleared before the task starts, so later resumes with the same state do
        // not repeat the check. A missing current user closes the activity.
        if (stravaConnectState.pendingCheck) {
            if (app.service.currentUser != null) {
                // Reset pending...
                stravaConnectState.pendingCheck = false;

                // When offline, nothing loads and pendingCheck is already false, so a later resume
                // does not retry the check.
                if (app.service.serverConnection.isOnline()) {
                    (new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... args) {
                            // Cleared here so the redirect from the new authorize attempt is
                            // caught.
                            webClient.redirectHandled = false;

                            // Computed on the background thread; the WebView work is posted to the
                            // UI thread, while the disconnect below carries on here.
                            final boolean alreadyAuthorized = app.service.isLoggedIn();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (alreadyAuthorized) {
                                        // Already connected: no login page, hide the WebView
                                        webView.setVisibility(View.GONE);
                                    }
                                    else {
                                        // Builds the authorize request from the client id, a code
                                        // response type, the redirect address that onPageStarted
                                        // watches for, write scope, a fixed state value and a
                                        // forced approval prompt.
                                        String url =
                                            StravaUploader.oauthUrl + "/authorize?client_id=" + StravaUploader.clientId
                                                + "&response_type=code"
                                                + "&redirect_uri=http://www.oauth-callback.example"
                                                + "&scope=write"
                                                + "&state=mystate"
                                                + "&approval_prompt=force"
                                        ;
                                        webView.loadUrl(url);
                                    }
                                }
                            });

                            // When already connected, the account is deauthorized, the token is
                            // cleared in memory and in preferences, and the activity finishes
                            // without showing the login page.
                            if (alreadyAuthorized) {
                                // Already connected: disconnect and forget the token
                                StravaUploader.deauthorize(app.service.currentUser);
                                app.service.currentUser.account.token = "";
                                app.service.preferences.putString("strava_token", app.service.currentUser.account.token);
                                stravaConnectState.reset();
                                finish();
                            }
                            return null;
                        }
                    }).execute();
                }
                else {
                    app.service.eventListener.requestLocationUpdate();
                }
            }
            else {
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView state in the activity Bundle so onRestoreInstanceState can hand it
        // back.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onDialogDismissed() {
        if (stravaConnectState.dialogId == R.string.ConnectStravaFailed) {
            stravaConnectState.reset();
            finish();
        }
        super.onDialogDismissed();
    }
}
