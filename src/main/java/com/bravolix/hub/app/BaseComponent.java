/*
 * Base for app listeners that keeps the WebaApp reference and adds or removes itself from
 * app.listeners when asked.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;

public abstract class BaseComponent implements WebaApp.Listener {

	public WebaApp app;

	public BaseComponent(WebaApp app) {
		this.app = app;
	}

	public void register() {
		/* Register listener */
		app.listeners.addListener(this);
	}

	public void unregister() {
		app.listeners.removeListener(this);
	}
}
