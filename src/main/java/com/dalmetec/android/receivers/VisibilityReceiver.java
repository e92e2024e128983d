/*
 * Keeps a static, process-wide list of Disappearing callbacks under a lock on that list. Each
 * broadcast passes its visibility flag to every registered entry in registration order.
 */
package com.dalmetec.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

public class VisibilityReceiver
	extends BroadcastReceiver {

	private static final List<Disappearing> disappearing = new LinkedList<>();

	public static void register(Disappearing thing)
	{
		synchronized (disappearing)
		{
			disappearing.add(thing);
		}
	}

	public static void unregister(Disappearing thing)
	{
		synchronized (disappearing)
		{
			disappearing.remove(thing);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (disappearing)
		{
			for (Disappearing thing : disappearing)
			{
				// The flag is read from the "com.dalmetec.android.VISIBILITY" extra with a default
				// of true, so a broadcast without that extra makes every entry visible.
				thing.setViewVisibility(intent.getBooleanExtra("com.dalmetec.android.VISIBILITY", true));
			}
		}
	}

	public interface Disappearing
	{
		void setViewVisibility(boolean visible);
	}
}
