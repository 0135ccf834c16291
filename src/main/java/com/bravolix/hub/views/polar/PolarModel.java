/*
 * Base data source for the polar chart, whose point accessors here all return zero.
 * computeMaxValue scans every value through those accessors into maxValue. The notify methods push
 * a change kind to every registered listener.
 */
package com.bravolix.hub.views.polar;

import android.content.Context;

import com.bravolix.hub.util.ListenerRegistry;

import java.util.Iterator;

public class PolarModel
{
	/**
	 * Floor for computeMaxValue and the value resetMaxValue restores; it is static, so changing it
	 * affects every model created or recomputed afterwards.
	 */
	public static int defaultMax = 500; 
	
	public static final int DATA_CHANGED = 1,
							DATA_UPDATED = 2;

    public class ListenerList extends ListenerRegistry<ModelListener> {
		/**
		 * Delivers kind to each registered listener synchronously on the calling thread while
		 * holding the list's lock.
		 */
		protected void dispatchChange(int kind) {
			synchronized (listeners) {
				Iterator<ModelListener> iter = listeners.iterator();
				while (iter.hasNext()) {
					ModelListener modelListener = iter.next();
					modelListener.onChanged(kind);
				}
			}
		}
	}
	
	protected ListenerList listeners;
	public int maxValue;

    public interface ModelListener {
		public void onChanged(int kind);
	}

    public PolarModel() {
		super();
		resetMaxValue();
		listeners = new ListenerList();
	}

	public float getValue(int series, int point) {
		return 0;
	}
	
	public int getSeriesCount() {
		return 0;
	}
	
	public int getPointCount(int series) {
		return 0;
	}
	
	public void configureSeries(int series, PolarStyle style, Context context) {}

	public int getSeriesPointCount(int series) {
		return 0;
	}
	
	/**
	 * The result never drops below defaultMax: with 500 as default and 612.3 as the largest value,
	 * maxValue becomes 613; with all values under 500 it stays 500.
	 */
	public void computeMaxValue() {
		int x = getSeriesCount();
		float k, maxval = defaultMax;
		for (int i = 0; i < x; i++) {
			int n = getPointCount(i);
			for (int j = 0; j < n; j++) {
				k = getValue(i, j);
				if (maxval < k) maxval = k;
			}
		}
		maxValue = (int) Math.ceil(maxval);
	}
	
	public void resetMaxValue() {
		maxValue = defaultMax; 
	}
	
	public void notifyListeners(int kind) {
		listeners.dispatchChange(kind);
	}
	
	public void notifyDataSetChanged() {
		notifyListeners(DATA_CHANGED);
	}
	
	public void notifyDataUpdated() {
		notifyListeners(DATA_UPDATED);
	}
}
