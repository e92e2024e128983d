/*
 * Shared static counters and fixed notification IDs for document uploads. Dynamic IDs come from
 * getNotificationId and stay above the fixed ones.
 */
package com.dalmetec.android;

public class OnBaseUploadNotificationInfo
{
	public final static int successfulNotificationId = 0;
    public final static int unsucessfulNotificationId = 1;
    public final static int inProgressUploadNotificationId = 2;
    public static int inProgressNotificationCount = 0;
    public static String inProgressUploadDocTypeName = null;
    public static int successfulNotificationCount = 0;
    public static int unsucessfulNotificationCount = 0;

    public static synchronized int getNotificationId() {
        // The counter is incremented before the offset is added, so the first call returns 3 and
        // the next 4. Being synchronized, no two callers get the same value.
        return ++inProgressNotificationCount + inProgressUploadNotificationId;
    }
}
