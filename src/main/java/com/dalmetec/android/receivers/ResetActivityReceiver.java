/*
 * Keeps one static, process-wide list of Resettable callbacks. register and unregister change it
 * under a lock on that list. Each received broadcast calls onReset on every entry, in registration
 * order.
 */
package com.dalmetec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

/**
 * Notifies every registered Resettable (via local callback) when a reset broadcast is received.
 */
public final class ResetActivityReceiver
        extends BroadcastReceiver
{
    /**
     * The list is static, so every receiver instance shares it. Duplicates are kept, so
     * registering twice means two onReset calls, and one unregister removes only the first copy.
     */
    private static final List<Resettable> resets = new LinkedList<>();

    public static void register(Resettable r)
    {
        synchronized (resets)
        {
            resets.add(r);
        }
    }

    public static void unregister(Resettable r)
    {
        synchronized (resets)
        {
            resets.remove(r);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        synchronized (resets)
        {
            for (Resettable reset : resets)
            {
                // Callbacks run while the lock is held, on the thread that delivers the broadcast.
                // An onReset that registers or unregisters would change the list during this loop,
                // so callbacks must not do that.
                reset.onReset();
            }
        }
    }

    public interface Resettable
    {
        void onReset();
    }
}
