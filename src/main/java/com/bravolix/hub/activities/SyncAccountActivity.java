/*
 * Shows the progress of a data synchronization driven by the service's hardwareState and closes
 * with RESULT_OK when it reaches step 5. Each event with flag 68 redraws the progress views from
 * the current step. They move from a wait message through uploading and synchronizing to a failure
 * view with a retry button. The retained SyncState's restartPending flag lets resumeSync advance
 * hardwareState once per start, even though it is called from both onLayoutReady and onResume.
 * Finishing, cancelling via back and retrying each reset hardwareState; finishing and cancelling
 * also set restartPending so a later resume advances it again.
 */
package com.bravolix.hub.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravolix.hub.R;
import com.bravolix.hub.activities.base.BaseActivity2;
import com.bravolix.hub.activities.base.RetainedFragment;
import com.bravolix.hub.util.IntBitSet;

public class SyncAccountActivity extends BaseActivity2 
{
	/**
	 * Read by resumeSync and cancelSync; assigned in getState.
	 */
	protected SyncState syncState;
	public ProgressBar progressBar;
	public TextView messageView;
	public Button retryButton;
	
	 
	@Override
	public void handleEvent(IntBitSet flagsTypes, Object arg) {
		super.handleEvent(flagsTypes, arg);
		
		if (flagsTypes.contains(68))
		{
			updateProgress();
			
			// state 5: synchronization finished
			if (app.service.eventListener.hardwareState.step == 5)
			{
				// Set before finishing so that, if this state is used again, the next resume
				// starts the sync afresh.
				syncState.restartPending = true; 
				// Reset right after step 5, so the finished step is not seen again by the next
				// event.
				app.service.eventListener.hardwareState.reset();
				setResult(RESULT_OK);
				finish();
			}
		}
		
	}
	

	@Override
	protected RetainedFragment createState() {
		return new SyncState();
	}



	@Override
	protected RetainedFragment getState() {
		syncState = (SyncState) super.getState();
		return syncState;
	}



	@Override
	protected void onLayoutReady() {
		super.onLayoutReady();
		updateProgress();
		resumeSync();
		
	}
	
	protected void cancelSync()
	{
		if (app.service != null)
		{
			syncState.restartPending = true;
			// restartPending is set only when the service exists, together with the reset it pairs
			// with.
			app.service.eventListener.hardwareState.reset();
		}
	}
	
	

	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first, so the sync is reset after the activity has begun to
		// close.
		super.onBackPressed();
		cancelSync();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sync_account);
		setTitleRes(R.string.SYNCINGYOURDATA);
		
		
		messageView = (TextView)findViewById(R.id.tvMessage);
		messageView.setTypeface(typeface);
			
		retryButton = (Button)findViewById(R.id.buTryAgain);
		if (retryButton != null)
		{
			
			retryButton.setTypeface(typeface);
			retryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// Stays disabled until updateProgress sees step 6 again and re-enables it.
					retryButton.setEnabled(false);
					// Retry resets and advances hardwareState directly, without going through
					// restartPending.
					app.service.eventListener.hardwareState.reset();
					app.service.eventListener.hardwareState.advance();
					
				}
			});			
			
		}			
		
		progressBar = (ProgressBar)findViewById(R.id.pbProgress);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.weba_prog_bar), PorterDuff.Mode.SRC_IN);
        // Runs only after messageView, retryButton and progressBar are all found, since
        // updateProgress writes to all three.
        if (app.service != null)
        	updateProgress();
	}
	
	



	@Override
	protected void onResume() {
		super.onResume();
		
		resumeSync();
		
	}




	public void resumeSync()
	{
		if (syncState.restartPending )
		{
			if (app.service != null)
			{
				// Cleared before advancing, so the second call from onResume or onLayoutReady does
				// not advance again.
				syncState.restartPending = false;
				// The retry button is hidden at once rather than waiting for the next progress
				// event.
				retryButton.setVisibility(View.GONE);
				app.service.eventListener.hardwareState.advance();
			}
		}
	}
	
	public void updateProgress() {
		
		
		if (app.service != null)
		{
        	
			// Steps other than 1 to 6 leave the views as they are. Step 3, for example, shows the
			// spinner with Synchronizing, and step 6 hides the spinner and shows an enabled retry
			// button.
			switch(app.service.eventListener.hardwareState.step)
        	{
	        	case 1 : 
	        	case 4 : 
	        	// Step 5 shows Please wait here; handleEvent then finishes the activity on the
	        	// same event.
	        	case 5 : 
	        	{
	        		progressBar.setVisibility(View.VISIBLE);
	        		messageView.setText(R.string.PleaseWait);
	        		retryButton.setVisibility(View.GONE);
	        		break;
	        	
	        		
	        	}
	        	case 2 : 
	        	{
	        		progressBar.setVisibility(View.VISIBLE);
	        		messageView.setText(R.string.UploadingSessions);
	        		 retryButton.setVisibility(View.GONE);
	        		break;
	        	
	        		
	        	}
	        	case 3 : 
	        	{
	        		progressBar.setVisibility(View.VISIBLE);
	        		messageView.setText(R.string.Synchronizing);
	        		 retryButton.setVisibility(View.GONE);
	        		break;
	        	
	        		
	        	}
	        	
	        	case 6 : 
	        	{
	        		progressBar.setVisibility(View.GONE);
	        		messageView.setText(R.string.SynchronizationFailed);
	        		retryButton.setEnabled(true);
	        		retryButton.setVisibility(View.VISIBLE);
	        		break;
	        	
	        		
	        	}
	        	
        	}
		}
	}	
	
	public static class SyncState extends BaseActivity2.BaseActivityState 
	{
		
		
		/**
		 * True means the next resumeSync should advance hardwareState; it starts true so the first
		 * resume begins the sync.
		 */
		public boolean restartPending ;
		
		public SyncState() {
			restartPending = true;
			
			
		}
	}
}
