/*
 * Tracks one queued request. It owns the watchdog thread that enforces the queue and total
 * timeouts, holds the connection the worker opens, and maps the request's current state to a
 * progress or message dialog. start() marks the request QUEUED, links this transfer as the
 * request's listener, records the start time and launches the watchdog. After that, every reported
 * state change wakes the watchdog.
 */
package com.bravolix.hub.net;

import android.content.Context;

import com.bravolix.hub.dialog.GenericDialog;
import com.bravolix.hub.dialog.IndeterminateProgressDialog;
import com.bravolix.hub.dialog.MessageDialog;
import com.bravolix.hub.util.WorkerThread;

import java.net.HttpURLConnection;

/**
 * HTTP Request transfer state watcher
 */
public class Transfer implements Request.Listener {
	
	public Request request ;	
	public HttpURLConnection connection ;
		
	/**
	 * In milliseconds; the worker applies these to the connection.
	 */
	public int connectTimeout, readTimeout ;
	
	/**
	 * In milliseconds, both counted from start(); a negative value skips that phase.
	 */
	public int queueTimeout, totalTimeout ;
	
	protected GenericDialog dialog ;
	
	protected long startTime ;
	
	protected TimeoutWatchdog watchdog ;
	
	public Transfer(Request r, int timeout, int queuetimeout) {
		request = r ;
		connection = null ;
		connectTimeout = 10000 ;
		readTimeout = 20000 ;
		queueTimeout = queuetimeout ;
		totalTimeout = timeout ;	
		watchdog = new TimeoutWatchdog() ;
		dialog = null ;
	}
	
	/**
	 * For NEW nothing changes and the current dialog is returned. Other states first dismiss the
	 * old dialog, except IN_PROGRESS with an empty message, which keeps it. An empty text leaves
	 * no dialog, so null is returned.
	 */
	public GenericDialog showDialog(Context context) {
		switch (request.getState()) {
			case Request.QUEUED:
				dismissDialog() ;
				
				if (!"".equals(request.progressTitle)) {
					dialog = new IndeterminateProgressDialog(context, request.progressTitle, request.retryCount) ;
				}
			break ;
			
			case Request.IN_PROGRESS:
				if (!"".equals(request.progressMessage)) {
					dismissDialog() ;
					
					dialog = new IndeterminateProgressDialog(context, request.progressMessage, request.timeoutCount) ;
				}
			break ;
			
			case Request.SUCCEEDED:
				dismissDialog() ;
				
				if (!"".equals(request.label)) {
					dialog = new MessageDialog(context, request.label, request.errorCount) ;
				}
			break ;
			
			case Request.TIMED_OUT:
				dismissDialog() ;

				if (!"".equals(request.timeoutMessage)) {
					dialog = new MessageDialog(context, request.timeoutMessage, request.sentCount) ;
				}
			break ;
			
			case Request.FAILED:
				dismissDialog() ;

				if (!"".equals(request.errorMessage)) {
					dialog = new MessageDialog(context, request.errorMessage, request.receivedCount) ;
				}
			break ;		
		}
		
		return dialog ;
	}
	
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss() ;
			
			dialog = null ;
		}
	}

	@Override
	public void onStateChanged() {
		watchdog.wake() ;
	}
	
	public void onTimeout() {		
	}
	
	public void start() {
		// The transfer is linked only after this call, so the change to QUEUED is not reported to
		// this transfer.
		request.setState(Request.QUEUED) ;
		
		request.transfer = this ;
		
		startTime = System.nanoTime() ;
		
		watchdog.start() ;
	}
	
	protected class TimeoutWatchdog extends WorkerThread {
		protected final Object lock = new Object() ;
		
		public TimeoutWatchdog() {
		}
		
		@Override
		public void requestStop() {
			super.requestStop() ;
			wake() ;
		}
		
		public void wake() {		
			synchronized (lock) {
				// A notify with no waiting thread is lost, but every wait is bounded by its
				// deadline.
				lock.notify() ;
			}
		}
		
		@Override
		public void doWork() {
			// The queue phase runs only when a progress title is set.
			if (running && (queueTimeout >= 0) && (!"".equals(request.progressTitle)) && (request.getState() < Request.SUCCEEDED)) {
				// E.g. queueTimeout 2000 with 500 ms already gone leaves a wait of 1500 ms.
				long waittime = queueTimeout - (System.nanoTime() - startTime) / 1000000 ;
				
				if (waittime > 0) {
					synchronized (lock) {
						try {							
							lock.wait(waittime) ;
						}
						catch (Exception e) {}
					}			
				}
				
				// A state change can end the wait early; only a request still QUEUED counts as a
				// queue timeout.
				if (running && (request.getState() == Request.QUEUED)) {
					onTimeout() ;
				}
			}
			
			// A running request with a progress message triggers onTimeout at once, without a
			// wait.
			if (running && (!"".equals(request.progressMessage)) && (request.getState() == Request.IN_PROGRESS)) {
				onTimeout() ;
			}
				
			if (running && (totalTimeout >= 0) && (request.getState() < Request.SUCCEEDED)) {
				// Each wake-up recomputes the time left: with totalTimeout 12000 and a wake at
				// 3000 ms, it waits about 9000 ms more.
				do {
					long waittime = totalTimeout - (System.nanoTime() - startTime) / 1000000 ;
					
					if (waittime > 0) {
						synchronized (lock) {
							try {							
								lock.wait(waittime) ;
							}
							catch (Exception e) {}
						}			
					}
					else {
						break ;
					}
				}
				while (running && (request.getState() < Request.SUCCEEDED)) ;
								
				// Every state >= SUCCEEDED is terminal. Timed out before the disconnect, so the
				// worker's failure from the closed connection does not replace it.
				if (running && (request.getState() < Request.SUCCEEDED)) {
					request.setState(Request.TIMED_OUT) ;
				}
				
				// Disconnecting makes a worker blocked in a read fail, so it moves on.
				if (connection != null) {
					try {
						connection.disconnect() ;
					}
					catch (Exception e) {}
				}
			}
		}
	}
}
