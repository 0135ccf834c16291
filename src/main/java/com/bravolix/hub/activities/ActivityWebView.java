/*
 * Shows either a page from the server or the bundled privacy policy in an embedded WebView,
 * choosing the content from the intent. onCreate builds the WebView and, while showProgress is
 * set, hides it behind a progress dialog. The first onResume with pendingLoad set reads a content
 * id from the "key_viewer_content" extra or, failing that, from the end of the data URI, and
 * passes it to showContent. WebViewActivityClient dismisses the dialog and reveals the view when a
 * page finishes.
 */
package com.bravolix.hub.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.utils.BaseWebViewClient;
import com.bravolix.hub.util.MiscUtils;

public class ActivityWebView extends BaseActivity3 {
    /**
     * Flags kept in the state object from createState/getState; both start true.
     */
    public static class WebViewState extends BaseAuthState {
        /**
         * pendingLoad true means onResume still has to choose and load content; showProgress stays
         * true until a page finishes.
         */
        public boolean pendingLoad, showProgress;

        public WebViewState() {
            reset();
        }

        public void reset() {
            pendingLoad = true;
            showProgress = true;
        }
    }

    /**
     * Builds on BaseWebViewClient, passing it this activity, and adds the progress handling when a
     * page finishes.
     */
    protected class WebViewActivityClient extends BaseWebViewClient {
        public WebViewActivityClient(Activity activity) {
            super(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Cleared so a later onCreate with this state does not raise another progress dialog.
            webViewState.showProgress = false;
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            // Checked again inside the Runnable because onDismissed can null the field before the
            // Runnable runs.
            if (progressDialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();

                            FrameLayout layout = (FrameLayout) findViewById(R.id.lyWebView);
                            if (layout != null) {
                                layout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    protected GenericDialog progressDialog;

    WebViewState webViewState;
    WebViewActivityClient webClient = new WebViewActivityClient(this);

    /**
     * Does nothing for a null or empty string, or before the WebView exists; the text is loaded as
     * UTF-8 text/html.
     */
    protected void loadHtml(String html) {
        if (!TextUtils.isEmpty(html) && webView != null) {
            webView.loadData(html, "text/html", "UTF-8");
        }
    }

    /**
     * Hides the WebView until onPageFinished shows it again. When offline it loads nothing and
     * asks the event listener for a location update instead.
     */
    protected void loadUrl(String url) {
        if (!TextUtils.isEmpty(url) && webView != null) {
            if (app.service.serverConnection.isOnline()) {
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl(url);
            }
            else {
                app.service.eventListener.requestLocationUpdate();
            }
        }
    }

    // 1 to 3 open the web site, 4 shows the bundled privacy policy
    protected void showContent(int contentID) {
        // Ids 1, 2 and 3 all load the same buildUrl("") address; 0 and any id above 4 load
        // nothing.
        switch (contentID) {
            case 1:
            case 2:
            case 3:
                loadUrl(app.service.serverConnection.buildUrl(""));
                break;
            case 4:
                loadHtml(MiscUtils.readAssetText(this, "privacy_policy.html"));
                break;
            default:
                break;
        }
    }

    /**
     * Retry resets the state and closes the activity.
     */
    @Override
    protected void onRetry() {
        webViewState.reset();
        finish();
    }

    @Override
    protected RetainedFragment createState() {
        return new WebViewState();
    }

    /**
     * Also caches the state in webViewState, which onCreate and onResume read.
     */
    @Override
    protected RetainedFragment getState() {
        webViewState = (WebViewState) super.getState();
        return webViewState;
    }

    protected WebView webView;

    /**
     * Creates the WebView once, invisible and with JavaScript and DOM storage enabled, and adds it
     * to lyWebView on every call.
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
            }
            // addView throws IllegalStateException if the view still has a parent, so
            // onConfigurationChanged removes it first.
            layout.addView(webView);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; with none left, the flags are reset before
        // leaving.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            webViewState.reset();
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

        // Inflating the layout again gives a new container, and initWebView re-adds the existing
        // WebView to it.
        setContentView(R.layout.activity_web_view);
        initWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        progressDialog = null;

        // webViewState is read right after super.onCreate, and it is assigned only in getState.
        if (webViewState.showProgress) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still open when the activity is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The WebView already exists here because onCreate built it, so the state saved in
        // onSaveInstanceState is applied.
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(webViewState.pendingLoad) {
            // Cleared first, so the content loads only once until the state is reset.
            webViewState.pendingLoad = false;
            Intent intent = getIntent();

            // 0 is the default and means no id was passed.
            int contentID = intent.getIntExtra("key_viewer_content", 0);

            // If not provided, try to parse from uri path
            if (contentID == 0) {
                Uri uriData = intent.getData();
                if (uriData != null) {
                    // For example, a data URI "x:docs/privacy_policy" has the scheme-specific part
                    // "docs/privacy_policy" and gives 4; a part ending in neither name leaves 0,
                    // and nothing is shown.
                    String ssp = uriData.getSchemeSpecificPart();
                    if (!TextUtils.isEmpty(ssp)) {
                        if (ssp.endsWith("terms_conditions")) {
                            contentID = 3;
                        }
                        else if (ssp.endsWith("privacy_policy")) {
                            contentID = 4;
                        }
                    }
                }
            }
            if (contentID != 0) {
                showContent(contentID);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView state in the Bundle that onRestoreInstanceState later receives.
        if (webView != null) {
            webView.saveState(outState);
        }
    }
}
