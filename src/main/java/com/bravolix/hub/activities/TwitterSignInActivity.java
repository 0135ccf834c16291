/*
 * Signs in with Twitter through an in-app WebView and reports success with RESULT_OK. The first
 * onResume loads TwitterAuth's authorize page, or asks the event listener for a location update
 * when the server connection is offline. Until the first page finishes, an indeterminate progress
 * dialog covers the hidden web view. When the page navigates to TwitterAuth.callbackUrl, the code
 * parameter is exchanged for a user name on a background task, and a non-empty name becomes the
 * current user as a "twitter:" account. The retained TwitterState holds the resumePending and
 * showProgress flags, and back, retry and the end of the exchange all reset both.
 */
package com.bravolix.hub.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity3;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.app.TwitterAuth;
import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;

public class TwitterSignInActivity extends BaseActivity3 {

	protected WebView webView;
	protected GenericDialog progressDialog;
	
	@Override
	protected void onRetry() {
		// Resets both flags so that, if this state is used again, the page loads afresh behind the
		// progress dialog.
		twitterState.reset();
		
		finish();
	}
	
	public static class TwitterState extends BaseActivity3.BaseAuthState {
		
		/**
		 * True until onResume has started the page load; reset sets it true again.
		 */
		public boolean resumePending;
		/**
		 * True until the first page finishes; while true, onCreate hides the web view frame and
		 * shows the progress dialog.
		 */
		public boolean showProgress;

		public TwitterState() {
			
			reset();
			
			
		}
		public void reset()
		{
			resumePending = true;
			showProgress = true;
		}
	}
	
	TwitterState twitterState;
	
	
	@Override
	protected RetainedFragment createState() {
		return new TwitterState();
	}



	@Override
	protected RetainedFragment getState() {
		twitterState = (TwitterState) super.getState();
		return twitterState;
	}
	
	protected void attachWebView()
	{
		FrameLayout lyWebView = (FrameLayout)findViewById(R.id.lyWebView);
		if (lyWebView != null)
		{
			// The view is built once per activity instance; on a configuration change the same
			// instance is reattached to the new layout.
			if (webView == null)
			{
				
				webView = new WebView(this);
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				// Stays invisible until onPageFinished shows it.
				webView.setVisibility(View.INVISIBLE);
				// webClient is created in the constructor, so it already exists when onCreate
				// reaches this call.
				webView.setWebViewClient(webClient);
				WebSettings settings = webView.getSettings();
			    settings.setJavaScriptEnabled(true);
			    settings.setDomStorageEnabled(true);
			    settings.setSavePassword(false);
			    settings.setSaveFormData(false);
			    settings.setSupportZoom(false);
			    
			    
			}
			// The web view must not still sit in another parent here, which is why
			// onConfigurationChanged removes it from the old frame first.
			lyWebView.addView(webView);
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first; only with no history left does the activity reset its
		// state and close.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else 
		{
			twitterState.reset();
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// detach the web view so it survives the layout being recreated
		if (webView != null)
		{
			FrameLayout lyWebView = (FrameLayout)findViewById(R.id.lyWebView);
			if (lyWebView != null)
				lyWebView.removeView(webView);
		}
		
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again for the new configuration and the existing web view is
		// added to it, keeping the page already loaded.
		setContentView(R.layout.activity_twitter_sign_in);
		
		attachWebView();
		
	}

	TwitterWebViewClient webClient;
	
	public TwitterSignInActivity() {
		super();
		webClient =  new TwitterWebViewClient();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_sign_in);
		
		progressDialog = null;
		
		if (twitterState.showProgress)
		{
			FrameLayout lyWebView = (FrameLayout)findViewById(R.id.lyWebView);
			if (lyWebView != null)
				lyWebView.setVisibility(View.INVISIBLE);
		
			
			
			
			progressDialog = new IndeterminateProgressDialog(activity,R.string.BigProgress)
				{
				@Override
				public void onDismissed()
				{
					progressDialog = null;
				}
			};
			// Cancelable, so the user can dismiss it before the page loads; onDismissed clears the
			// field either way.
			progressDialog.setCancelable(true);
		}
		
		attachWebView();
		
	}

	

	
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
			// Dismissed here so the dialog does not outlive its activity.
			if (progressDialog != null)
				progressDialog.dismiss();
			
		}



		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			
			super.onRestoreInstanceState(savedInstanceState);
			
			// webView is built in onCreate, which runs before this, so the saved page state goes
			// into the existing view.
			if (webView != null)
				webView.restoreState(savedInstanceState);
		}



		@Override
		protected void onResume() {
			super.onResume();
			if (twitterState.resumePending) {
				
				// Cleared first, so later resumes of the same state do not reload the page.
				twitterState.resumePending = false;
				if (!app.service.serverConnection.isOnline())
					app.service.eventListener.requestLocationUpdate();
				else
					webView.loadUrl(TwitterAuth.authorizeUrl());
				
							 
			}
		}



		/** The Twitter user becomes the current user and the result is RESULT_OK; a failed sign-in just closes. */
		protected void signIn(final String code) {
			(new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... args) {
					// Runs off the main thread; an empty or null name counts as failure in
					// onPostExecute.
					return TwitterAuth.exchangeCode(code);
				}

				@Override
				protected void onPostExecute(String name) {
					if (!TextUtils.isEmpty(name)) {
						// The name is prefixed with "twitter:" and parsed into an Account2 before
						// it becomes the current user.
						app.service.setCurrentUser(new AccountStatus(Account2.parseAccount(app, "twitter:" + name)));
						setResult(RESULT_OK);
					}
					// Reset and finish happen on success and failure alike; only success sets
					// RESULT_OK.
					twitterState.reset();
					finish();
				}
			}).execute();
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			
			super.onSaveInstanceState(outState);
			
			// The page and its history go into the same bundle that onRestoreInstanceState reads
			// back.
			if (webView != null)
				webView.saveState(outState);
		}



		protected class TwitterWebViewClient extends WebViewClient{
		
			public boolean hasError = false;
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Cleared on the first finished page, so a recreated activity no longer shows the
				// progress dialog.
				twitterState.showProgress = false;
				
				if (!hasError) 
					webView.setVisibility(View.VISIBLE);
				
				if (progressDialog != null)
				{
					// The dismissal and the frame's visibility change are posted to the UI thread,
					// and the field is checked again there because onDismissed may have cleared it
					// in between.
					runOnUiThread(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							if (progressDialog != null)
							{
								progressDialog.dismiss();
								final FrameLayout lyWebView = (FrameLayout)findViewById(R.id.lyWebView);
								if (lyWebView != null)
									lyWebView.setVisibility(View.VISIBLE);
								
							}
							
						}
						
					});						
				}
				
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The sign-in page's callback carries the code that names the user
				if (url != null && url.startsWith(TwitterAuth.callbackUrl)) {
					signIn(Uri.parse(url).getQueryParameter("code"));
					// True keeps the web view from loading the callback itself; a callback ending
					// in ?code=abc passes abc to signIn.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}



			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
			}
}

}
