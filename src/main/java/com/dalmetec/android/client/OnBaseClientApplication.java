package com.dalmetec.android.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.dalmetec.android.OnBaseApplication;
import com.dalmetec.android.Utility;

/**
 * Custom subclass of the {@link android.app.Application} class that
 * can be used to store global resources.
 */
public final class OnBaseClientApplication extends OnBaseApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set the application build flags to communicate with
        // the Utility library.
        Utility.setApplicationFlags(getApplicationInfo().flags);
        // Runs at every start. Creating a channel with an existing id does not duplicate it.
        createNotificationChannel();
    }

    private void createNotificationChannel()
    {
        final String channelId = "defaultNotifications";
        final CharSequence channelName = getString(R.string.str_mob_all_notifications);
        // The description reuses the channel name string.
        final String channelDesc = getString(R.string.str_mob_all_notifications);
        final int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
        channel.setDescription(channelDesc);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}
