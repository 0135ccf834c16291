/*
 * Sends Request objects over HttpURLConnection on one background worker thread and reports
 * progress through hooks that do nothing here and are left for subclasses. A caller passes a
 * request to send, execute or executeWithTimeouts. A request without a host takes the manager's
 * default address, is prepared, wrapped in a Transfer whose watchdog enforces the timeouts, marked
 * QUEUED and put on the worker's queue. The worker takes transfers one at a time, opens the
 * connection, writes the body, reads the answer and sets the final state.
 */
package com.bravolix.hub.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bravolix.hub.util.WorkerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HTTP Request dispatcher 
 */
public class RequestManager {
	
	protected Context context ;
	
	/**
	 * Default address, copied into any request that arrives with an empty host.
	 */
	protected  String scheme, host, path ;
	
	protected int port ;

	protected ConnectivityManager connectivityManager ;
	
	protected RequestWorker worker ;
	
	public RequestManager(Context c) {
		context = c ;
		scheme = "" ;
		host = "" ;
		port = 0 ;
		path = "" ;
		// The worker's constructor calls start(), so its thread runs from the moment the manager
		// is built.
		worker = new RequestWorker() ;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		
	}
	
	public void setScheme(String s) {
		scheme = s ;
	}

	public String getScheme() {
		return scheme ;
	}
	
	public void setHost(String h) {
		host = h ;
	}
	
	public String getHost() {
		return host ;
	}
	
	public void setPort(int p) {
		port = p ;
	}
	
	public int getPort() {
		return port ;
	}
	
	public void setPath(String p) {
		path = p ;
	}

	public String getPath() {
		return path ;
	}
	
	public String buildUrl(String q) {
		return UrlBuilder.build(scheme, host, port, path, q) ;
	}
	
	public Transfer send(Request request) {
		// Waits 12000 ms in total, and 2000 ms for the request to leave the queue.
		return executeWithTimeouts(request, 12000, 2000) ;
	}
	
	public Transfer execute(Request request, int timeout) {
		// The queue wait is capped at 2000 ms: a timeout of 1500 gives 1500, and a timeout of
		// 30000 gives 2000.
		int queuetimeout = (timeout < 2000) ? timeout : 2000 ;		
		
		return executeWithTimeouts(request, timeout, queuetimeout) ;
	}
	
	public Transfer executeWithTimeouts(Request request, int timeout, int queuetimeout) {
		// All four parts are replaced together and only when host is empty; a request with a host
		// keeps its own scheme, port and path.
		if (TextUtils.isEmpty(request.host)) {
			request.scheme = scheme ;
			request.host = host ;
			request.port = port ;
			request.path = path ;
		}
		
		if (request.prepare()) {
			if (isOnline()) {
				Transfer t = new Transfer(request, timeout, queuetimeout) {
					@Override
					public void onStateChanged() {
						super.onStateChanged() ;
						
						// Only an end is handed on, once: listeners read the state later, on
						// their own thread.
						if (request.getState() >= Request.SUCCEEDED) {
							onTransferEnd(this) ;
						}
					}
					@Override
					public void onTimeout() {
						super.onTimeout() ;
						
						// The watchdog calls onTimeout when the request is still queued after its
						// queue wait, or is already running with a progress message. That is when
						// the start hook fires, on the watchdog thread.
						onTransferStart(this) ;
					}
				} ;
				
				// start() must come before enqueue: it sets QUEUED, and the worker drops any
				// transfer that is not QUEUED when polled.
				t.start() ;
				worker.enqueue(t) ;
				
				return t ;
			}
			else {
				// Offline, no transfer is made and the request stays NEW, though its url is
				// already built.
				onNoNetwork() ;
			}
		}
		
		return null ;	
	}
	
	public void onTransferStart(Transfer t) {		
	}
	
	public void onTransferEnd(Transfer t) {
	}
	
	public void onNoNetwork() {
	}
	
	public void onRequestStart(Request request) {
	}

	public void onRequestSent(Request request, GregorianCalendar time) {
	}
		
	public void onResponseReceived(Request request, GregorianCalendar time) {
	}
	
	public boolean isOnline() {
	    NetworkInfo n = connectivityManager.getActiveNetworkInfo();
	    return ((n != null) && n.isConnected()) ;
	}
	
	protected class RequestWorker extends WorkerThread {
		protected ArrayBlockingQueue<Transfer> queue ;
		
		public RequestWorker() {
			// Holds up to 256 transfers; put() blocks the caller while the queue is full.
			queue = new ArrayBlockingQueue<Transfer>(256) ;
			start() ;
		}
		
		@Override
		public void requestStop() {
			super.requestStop() ;
			enqueue(null) ;
		}
		
		public void enqueue(Transfer t) {
			try {
				queue.put(t) ;				
			}
			catch (Exception e) {}
		}
		
		@Override
		public void doWork() {
			while (running) {
				Transfer t = null ;
				
				try {
					// The timed poll lets the loop recheck running at least every 10 seconds when
					// nothing arrives.
					t = queue.poll(10000, TimeUnit.MILLISECONDS) ;
				}
				catch (Exception e) {}
				
				// A transfer the watchdog has already ended, e.g. timed out while queued, is
				// skipped here.
				if (running && (t != null) && (t.request.getState() == Request.QUEUED)) {
					// If the network is gone at this point, the request stays QUEUED and only its
					// watchdog can end it.
					if (isOnline()) {
						t.request.setState(Request.IN_PROGRESS) ;
						onRequestStart(t.request) ;
						
						try {					
							t.connection = (HttpURLConnection)new URL(t.request.url).openConnection() ;
							
							// These repeated state checks stop the work early once the watchdog
							// has set TIMED_OUT from its own thread.
							if (running && (t.request.getState() == Request.IN_PROGRESS)) {				
								t.connection.setRequestMethod(t.request.method) ;
		
								t.connection.setConnectTimeout(t.connectTimeout) ;
								t.connection.setReadTimeout(t.readTimeout) ;		
		
								// Content-Type and the extra headers are set only when a body is
								// sent.
								if (t.request.shouldSendBody()) {
									t.connection.setDoOutput(true) ;
		
									t.connection.setRequestProperty("Content-Type", t.request.contentType) ;

									for (Request.Header h : t.request.headers) {
										t.connection.setRequestProperty(h.name, h.value) ;
									}
		
									OutputStream out = t.connection.getOutputStream() ;
		
									try {
										if (running && (t.request.getState() == Request.IN_PROGRESS)) {
											t.request.writeBody(out) ;
										}
									}
									catch (Exception ex) {
										throw ex ;
									}
									finally {
										out.flush() ;
										out.close() ;
									}
								}							
								onRequestSent(t.request, new GregorianCalendar()) ;
									
								if (running && (t.request.getState() == Request.IN_PROGRESS)) {								
									InputStream in ;
									
									// HttpURLConnection throws here for error statuses such as
									// 404, so the error body is read instead; that stream may be
									// null.
									try {
										in = t.connection.getInputStream() ;
									}
									catch (IOException ex) {
										in = t.connection.getErrorStream() ;
									}
									
									// A readBody that returns true has consumed the stream itself,
									// so no text is read.
									if (in != null && !t.request.readBody(in)) {
										InputStreamReader reader = new InputStreamReader(in) ;
										BufferedReader input = new BufferedReader(reader) ;
										
										try {
											if (running && (t.request.getState() == Request.IN_PROGRESS)) {
												StringBuilder b = new StringBuilder() ;
												String s ;
								
												// readLine drops line breaks, so "a\nb" is stored as
												// "ab".
												while ((s = input.readLine()) != null) {
													b.append(s) ;
												}
								
												t.request.responseBody = b.toString() ;
											}
										}
										catch (Exception ex) {
											throw ex ;
										}
										finally {
											input.close() ;
											reader.close() ;
											in.close() ;
										}
									}
					
									t.request.responseCode = t.connection.getResponseCode() ;
					
									// The answer is read before SUCCEEDED is set: listeners that
									// take events on the UI thread read the state late.
									if (t.request.getState() == Request.IN_PROGRESS) {
										t.request.onResponse() ;
									}
					
									// This fails if the watchdog already set TIMED_OUT, and then
									// neither hook runs.
									if (t.request.trySetState(Request.SUCCEEDED)) {
										onResponseReceived(t.request, new GregorianCalendar()) ;
										// trySetState does not notify, so the Transfer is told
										// here, after onResponseReceived; that is what triggers
										// onTransferEnd.
										t.request.notifyTransfer() ;
									}
								}
							}
						}
						catch (SocketTimeoutException e) {
							// Raised by the connect or read timeout set above.
							t.request.setState(Request.TIMED_OUT) ;
							onResponseReceived(t.request, new GregorianCalendar()) ;
						}
						catch (Exception e) {
							// Also reached when the watchdog disconnects a running request; the
							// state stays TIMED_OUT then, but onResponseReceived still runs.
							t.request.setState(Request.FAILED) ;
							onResponseReceived(t.request, new GregorianCalendar()) ;
						}
						finally {
							if (t.connection != null) {
								t.connection.disconnect() ;
								t.connection = null ;
							}
						}
					}
					else {
						onNoNetwork() ;
					}
				}
			}
		}
	}
}
