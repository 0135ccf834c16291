/*
 * Holds listeners without duplicates, as judged by equals, and locks the list itself around every
 * change; subclasses that walk listeners should take the same lock.
 */
package com.bravolix.hub.util;

import java.util.ArrayList;

public class ListenerRegistry<TEventListener extends Object>
{
    public void addListener(TEventListener listener)
    {
        synchronized (this.listeners)
        {
            if (!listeners.contains(listener))  listeners.add(listener);
        }
    }

    public void removeListener(TEventListener listener)
    {
        synchronized (this.listeners)
        {
            listeners.remove(listener);
        }
    }

    protected final ArrayList<TEventListener> listeners;

    public ListenerRegistry()
    {
        listeners = new ArrayList<>();
    }
}
