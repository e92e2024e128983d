/*
 * Long codes for a user's answer, numbered 1 to 3: yes/save, no, cancel.
 */
package com.dalmetec.android.enumerations;

public class WorkflowUserResponse
{
    public static final long YES_SAVE = 1;
    public static final long NO = 2;
    public static final long CANCEL = 3;
}
