/*
 * Supplies a fixed three-tab model: titles for 0, 1 and every other index, no icons, an identity
 * index mapping and a stored current index. selectNext and selectPrevious only notify listeners,
 * with the values 1 and 2, and leave currentIndex unchanged; only setCurrentIndex writes it.
 */
package com.bravolix.hub.views;

import android.graphics.Bitmap;

import com.bravolix.hub.util.ListenerRegistry;

import java.util.Iterator;

public class TabModel {
	protected int currentIndex = 0;
	protected TabListenerList listeners = new TabListenerList();
	
	public int getTabCount() {
		return 3;
	}
	
	public String getTabTitle(int tab) {
		switch (tab) {
			case 0:
				return "Tab 1";
			case 1:
				return "Tab 2";
			default:
				return "Tab 3";
		}
	}

	public Bitmap getTabIcon(int tab) {
		return null;
	}

	/**
	 * Out-of-range indices give Integer.MAX_VALUE instead of a tab: with three tabs, currentIndex
	 * 3 or -1 yields Integer.MAX_VALUE, while 2 yields mapIndex(2).
	 */
	public int getSelectedIndex() {
		return currentIndex >= 0 && currentIndex < getTabCount() ?
				mapIndex(currentIndex) :
				Integer.MAX_VALUE;
	}
	
	public int mapIndex(int tab) {
		return tab;
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public interface TabListener {
		void onTabChanged(int current);
	}
	
	public class TabListenerList extends ListenerRegistry<TabListener> {
		protected void dispatchTabChanged(int current) {
			synchronized (listeners) {
				for (Iterator<TabListener> it = listeners.iterator(); it.hasNext();) {
					TabListener listener = it.next();
					listener.onTabChanged(current);
				}
			}
		}
	}

	public void selectNext() {
		notifyListeners(1);
	}

	public void selectPrevious() {
		notifyListeners(2);
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public void notifyListeners(int index) {
        listeners.dispatchTabChanged(index);
	}
}
