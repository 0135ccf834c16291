/*
 * Holds the app-wide event dispatcher and the one bound ServiceApp instance that other code reads
 * through the public service field. onCreate builds the dispatcher and starts the service. Callers
 * then bind through connectService, whose connection initializes the service once under a lock,
 * starts its event listener and forwards the callback to the caller's delegate. All dispatch
 * overloads funnel into Dispatcher.notifyListeners. The foreground notification methods do nothing
 * until service has been set.
 */
package com.bravolix.hub;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bravolix.hub.activities.ActivityMain;
import com.bravolix.hub.app.ServiceApp;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.ListenerRegistry;
import com.bravolix.hub.util.MiscUtils;

import java.util.Iterator;

public class WebaApp extends Application {
	public interface Listener {
		public void onEvent(IntBitSet events, Object args);
	}
	
	public class Dispatcher extends ListenerRegistry<Listener> {
		/**
		 * Empty event sets are dropped. Listeners run on the calling thread, over a copy of the
		 * listener collection taken under its lock, so a listener that waits on another lock
		 * never holds up the threads that register or dispatch.
		 */
		protected void notifyListeners(IntBitSet event, Object args) {
			if(!event.isEmpty()) {
				Object[] copy;
				synchronized(listeners) {
					copy = listeners.toArray();
				}
				for(Iterator iterator = java.util.Arrays.asList(copy).iterator(); iterator.hasNext();) {
					Listener l = (Listener) iterator.next();
					l.onEvent(event, args);
				}
			}
		}
	}
	
	/**
	 * Guards the first assignment of service, so two connections completing together initialize
	 * only one instance.
	 */
	private final Object lock = new Object();
	public ServiceApp service;
	public Dispatcher listeners;

	/**
	 * Each call binds a new connection. The returned object is what disconnectService needs in
	 * order to unbind.
	 */
	public ServiceConnection connectService(Context context, final ServiceConnection delegate) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName classname, IBinder binder) {
				synchronized (lock) {
					// onServiceDisconnected never clears service, so after a reconnect this block
					// is skipped and the earlier instance stays in use.
					if (service == null) {
						ServiceApp.LocalBinder b = (ServiceApp.LocalBinder) binder;
						ServiceApp s = b.getService();
						s.initialize(WebaApp.this);
						// Assigned only after initialize returns, so the null checks in this class
						// never pass for an uninitialized service.
						service = s;
						service.eventListener.startListening(); //start listening AFTER service is initialized!!!!!!!!!!
					}
				}
				// Runs outside the lock and on every connection, including those where service was
				// already set.
				delegate.onServiceConnected(classname, binder);
			}

			public void onServiceDisconnected(ComponentName classname) {
				MiscUtils.accepts("onServiceDisconnected");
				delegate.onServiceDisconnected(classname);
			}
		};
		context.bindService(new Intent(context, ServiceApp.class), conn, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		return conn;
	}

	public void startAppService() {
		startService(new Intent(this, ServiceApp.class));
	}
	
	/**
	 * Sends a null args value. The int overload below turns its values into a set with
	 * IntBitSet.of.
	 */
	public void dispatch(IntBitSet events) {
		dispatch(null, events);
	}
	
	public void dispatch(Object args, IntBitSet events) {
		listeners.notifyListeners(events, args);
	}
	
	public void dispatch(Object args, int... events) {
		listeners.notifyListeners(IntBitSet.of(events), args);
	}
	
	public void dispatch(int... events) {
		dispatch(null, events);
	}
	
	public void showForegroundNotification() {
		if (service != null) {
			// Tapping the notification opens ActivityMain.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class), PendingIntent.FLAG_IMMUTABLE);

			if (android.os.Build.VERSION.SDK_INT >= 26) // a foreground notification needs a channel from API 26 on
				((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel("hub", getText(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW));
			// The channel id "hub" must match the one created above on API 26 and later.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "hub").setSmallIcon(R.drawable.png_logo_24).setWhen(0L).setContentTitle(getText(R.string.app_name));
			mBuilder.setContentIntent(contentIntent);
			Notification n = mBuilder.build();
			service.startForeground(1000010, n);
		}
	}

	public void disconnectService(Context context, ServiceConnection conn) {
		context.unbindService(conn);
	}

	public void stopForegroundNotification() {
		if (service != null) {
			service.stopForeground(true);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any dispatch call, because notifyListeners is reached through this
		// field.
		listeners = new Dispatcher();
		service = null;
		// The service is started from a new thread rather than directly in onCreate.
		new Thread() {
			public void run() {
				startAppService();
			}
		}.start();
	}
}
