package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;

public class ConsentStep {

	public WebaApp app;

	/**
	 * Moves IDLE, PROCEED, READY, SENT; only reset or restart return to IDLE.
	 */
	public int step;
	public final static int IDLE = 1;
	public final static int PROCEED = 2;
	public final static int READY = 3;
	public final static int SENT = 4;

	public boolean consented;

	public ConsentStep(WebaApp app) {
		this.app = app;
		reset();
	}

	public void reset() {
		step = IDLE;
		consented = false;
	}

	public void start() {
		if (step != IDLE) return;

		/* Update state */
		step = PROCEED;

		/* Send the request right away when connected */
		if (app.service.eventListener.isConnectedToDevice3()) {
			sendRequest();
		}
		else {
			// While disconnected the step stays PROCEED until sendRequest is called.
			app.dispatch(new int[]{84});
		}
	}

	public void sendRequest() {
		if (step != PROCEED) return;

		/* Send consent packet */
		new Thread() {
			@Override
			public void run() {
				app.service.eventListener.sendByte((byte) 15);
				app.service.eventListener.startTimer1011();
			}
		}.start();

		/* Update state */
		step = READY;

		/* Notify UI */
		app.dispatch(new int[]{84});
	}

	public void confirm(boolean agreed) {
		if (step != READY) return;

		/* Set consent status */
		consented = agreed;

		app.service.eventListener.cancelTimer1011();

		/* Update current state */
		step = SENT;

		/* Notify UI component */
		app.dispatch(new int[]{84});
	}

	public void restart() {
		reset();
	}
}
