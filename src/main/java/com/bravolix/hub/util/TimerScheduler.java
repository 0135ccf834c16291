package com.bravolix.hub.util;

import java.util.Iterator;

/**
 * Keeps at most one task per timer id. Every schedule call cancels the task already under that id
 * before it registers and starts the new one.
 */
public class TimerScheduler
{
    public interface Listener
    {
        /**
         * Called by a repeating task.
         * @param timerId timer id
         */
        void onFinished(int timerId);

        /**
         * Called by a repeating task with a count.
         * @param timerId timer id
         */
        void onTick(int timerId, int remaining);

        /**
         * Called when a one-shot task elapses.
         * @param timerId timer id
         */
        void onCancelled(int timerId);
    }

    /**
     * All registered or running tasks.
     */
    protected KeyedItemList<Integer, PeriodicWorker> tasks
        = new KeyedItemList<Integer, PeriodicWorker>();

    /**
     * Class with event dispatch to all listeners.
     */
    public EventDispatcher listeners = new EventDispatcher();

    /**
     * Schedules a repeating callback with a count of -1.
     * @param timerId ID for timer, scheduling the same ID again replaces the timer
     * @param seconds timer duration
     */
    public void schedule( final int timerId, final long seconds )
    {
        // Delegates with a count of -1, so the same replace-by-id rule applies as for
        // scheduleRepeating.
        scheduleRepeating( timerId, seconds, -1 );
    }

    /**
     * Schedules a repeating callback
     * @param timerId ID for timer, scheduling the same ID again replaces the timer
     * @param seconds timer duration
     * @param count repeat count, -1 when called from schedule()
     */
    public void scheduleRepeating( final int timerId, final long seconds, final int count )
    {
        // Cancel first so a task already registered under this id is stopped and removed before
        // the replacement is added.
        cancel( timerId );
        RepeatingTask w = new RepeatingTask( timerId, seconds, count );
        tasks.addIfAbsent( w );
        // Started only after it is registered, so a cancel for this id issued from then on finds
        // and stops it.
        w.start();
    }

    /**
     * Cancels a single instance callback or a series of repeating callback
     * @param timerId ID for timer specified in schedule..() methods
     * @return true if there was a timer registered
     */
    public boolean cancel( final int timerId )
    {
        boolean cancelled = false;
        // Returns false and does nothing when no task is registered under the id.
        PeriodicWorker worker = tasks.getByKey( timerId );
        if (worker != null)
        {
            // Stopped before removal, so the worker cannot fire once it is out of the list.
            worker.requestStop();
            tasks.remove( worker );
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * Schedules a single instance callback, does not repeat.
     * @param timerId ID for timer, scheduling the same ID again replaces the timer
     * @param seconds timer duration
     */
    public void scheduleOnce( final int timerId, final long seconds )
    {
        cancel( timerId );
        OneShotTask w = new OneShotTask( timerId, seconds );
        tasks.addIfAbsent( w );
        w.start();
    }

    /**
     * When this task elapses, listeners are told through onCancelled, not onFinished.
     */
    class OneShotTask extends PeriodicWorker
    {
        public OneShotTask( int timerId, long millis )
        {
            super( timerId, millis );
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.bravolix.hub.util.PeriodicWorker#onElapsed()
         */
        @Override
        public void onElapsed()
        {
            TimerScheduler.this.listeners.notifyCancelled( id );
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.bravolix.hub.util.PeriodicWorker#markFinished()
         */
        @Override
        public synchronized void markFinished()
        {
            super.markFinished();
        }
    }

    /**
     * Callback mapping: onRepeat reaches listeners as onTick with the remaining count, and this
     * task's onTick reaches them as onFinished.
     */
    class RepeatingTask extends PeriodicWorker
    {
        public RepeatingTask( int timerId, long millis, int repeatCount )
        {
            super( timerId, millis, repeatCount );
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.bravolix.hub.util.PeriodicWorker#onRepeat(int)
         */
        @Override
        public void onRepeat( int remaining )
        {
            TimerScheduler.this.listeners.notifyTick( id, remaining );
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.bravolix.hub.util.PeriodicWorker#onTick()
         */
        @Override
        public void onTick()
        {
            TimerScheduler.this.listeners.notifyFinished( id );
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.bravolix.hub.util.PeriodicWorker#markFinished()
         */
        @Override
        public synchronized void markFinished()
        {
            super.markFinished();
        }
    }

    /**
     * Registry for Listener, events are dispatched to all Listeners registered
     */
    public class EventDispatcher extends ListenerRegistry<Listener>
    {
        protected void notifyFinished(int timerId)
        {
            // The lock is held for the whole loop, so every listener callback runs while the
            // registry is locked.
            synchronized (listeners) {
                Iterator<Listener> it = listeners.iterator();
                while (it.hasNext()) {
                    Listener l = it.next();
                    l.onFinished( timerId );
                }
            }
        }
                
        protected void notifyTick(int timerId, int remaining)
        {
            synchronized (listeners) {
                Iterator<Listener> it = listeners.iterator();
                while (it.hasNext()) {
                    Listener l = it.next();
                    l.onTick( timerId, remaining );
                }
            }
        }
        
        protected void notifyCancelled(int timerId)
        {
            synchronized (listeners) {
                Iterator<Listener> it = listeners.iterator();
                while (it.hasNext()) {
                    Listener l = it.next();
                    l.onCancelled( timerId );
                }
            }
        }
    }
}
