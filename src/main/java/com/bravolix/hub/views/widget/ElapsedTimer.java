/*
 * Shows how long a Stopwatch has run as whole seconds and as formatted text, polling every 100 ms
 * through a Handler while the clock runs. Each refresh runs computeElapsed, then setSeconds, then
 * the onTextChanged and onTick hooks that subclasses override.
 */
package com.bravolix.hub.views.widget;

import android.os.Handler;

import com.bravolix.hub.app.Stopwatch;
import com.bravolix.hub.util.MiscUtils;

public class ElapsedTimer {

	public int decimals;

	public Stopwatch clock;
	public long elapsedMillis;
	public long seconds;
	public String text;

	private Handler handler;
	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			tick();
		}
	};

	public ElapsedTimer(int decimals) {
		this.decimals = decimals;
		clock = new Stopwatch();
		// A Handler built with no argument binds to the constructing thread's Looper, so ticks run
		// on that thread.
		handler = new Handler();
		seconds = 0;
		elapsedMillis = 0;
		text = formatSeconds(seconds);
	};

	public void onTick() {
	};

	public boolean isRunning() {
		return clock.running;
	}

	public long shiftBy(long diffMillis) {
		long shifted = clock.elapsedSince(diffMillis);
		tick();
		return shifted;
	}

	protected long computeElapsed() {
		// A stopped clock uses startTime in place of now. For example, 5300 minus an elapsed of
		// 2000 gives 3.3 s: seconds becomes 3, and the text keeps the fraction to the set
		// decimals.
		long now = (clock.running) ? MiscUtils.nowMillis() : clock.startTime;
		setSeconds((double)(now - clock.elapsed) / 1000);
		return now;
	}

	public void seek(long offset) {
		clock.setOffset(offset);
		computeElapsed();
	}

	protected void setSeconds(double newSeconds) {
		seconds = (int)Math.floor(newSeconds);
		text = formatSeconds(newSeconds);
		onTextChanged(text);
		onTick();
	}

	public String formatSeconds(double value) {
		return MiscUtils.formatDuration(value, (byte)decimals, (byte)2);
	}

	public void onTextChanged(String text) {
	}

	// updates the display and polls again every 100 ms while the clock runs
	private long tick() {
		elapsedMillis = computeElapsed();
		if (clock.running) {
			handler.removeCallbacks(tickRunnable); // one chain of ticks, however often setClock/shiftBy call tick
			handler.postDelayed(tickRunnable, 100);
		}
		return elapsedMillis;
	}

	public void restart(long offset) {
		handler.removeCallbacks(tickRunnable);
		clock.start();
		seek(offset);
		tick();
	}

	public void setClock(Stopwatch newClock) {
		clock.copyFrom(newClock);
		// A stopped or paused clock stops polling and shows its value once; a running clock
		// restarts the tick chain.
		if (!clock.running || clock.paused) {
			handler.removeCallbacks(tickRunnable);
			double diff = (double)(clock.startTime - clock.elapsed) / 1000;
			setSeconds(diff);
		} else {
			if (clock.running) {
				tick();
			}
		}
	}

}
