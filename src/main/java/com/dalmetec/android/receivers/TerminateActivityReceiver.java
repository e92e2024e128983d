/*
 * Keeps one static, process-wide list of Terminable callbacks, guarded by a lock on that list.
 * When a broadcast arrives, onTerminate is called on every registered entry in the order they were
 * added.
 */
package com.dalmetec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

public final class TerminateActivityReceiver
    extends BroadcastReceiver
{
    /**
     * Entries are shared by all receiver instances. Duplicate registrations each receive the call,
     * and unregister removes one occurrence at a time.
     */
    private static final List<Terminable> terminateList = new LinkedList<>();

    public static void register(Terminable r)
    {
        synchronized (terminateList)
        {
            terminateList.add(r);
        }
    }

    public static void unregister(Terminable r)
    {
        synchronized (terminateList)
        {
            terminateList.remove(r);
        }
    }

	@Override
	public void onReceive(Context context, Intent intent)
	{
        synchronized (terminateList)
        {
            for (Terminable t : terminateList)
            {
                // This runs inside the lock, so onTerminate must not register or unregister, or
                // the list would change while it is being iterated.
                t.onTerminate();
            }
        }
	}

    public interface Terminable
    {
        void onTerminate();
    }
}
