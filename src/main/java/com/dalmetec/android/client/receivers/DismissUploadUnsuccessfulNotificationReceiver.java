package com.dalmetec.android.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmetec.android.OnBaseUploadNotificationInfo;

/**
 * Broadcast receiver class to receive the broadcast that a dismissal of the Upload Unsuccessful notification
 */
public class DismissUploadUnsuccessfulNotificationReceiver extends BroadcastReceiver {

    /** 
     * Receives the broadcast about the dismissed notification.
     * 
     * @param context - The Context in which the receiver is running.
     * @param intent - The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Indicate that the listener received the broadcast about the unsuccessful notification being dismissed
        // and reset the counter to zero
        OnBaseUploadNotificationInfo.unsucessfulNotificationCount = 0;

        // Only the static counter is reset. The context and intent are not read, so any broadcast
        // reaching this receiver clears the count whatever its extras.
        return;
    } // end of method onReceive
} // end of class DismissUploadUnsuccessfulNotificationReceiver
