/*
 * Holds long codes naming kinds of suspended task; the codes are distinct but neither contiguous
 * nor declared in numeric order.
 */
package com.dalmetec.android.types;

public class SuspendedTaskType
{
	public static final long DISPLAY_FORM = 0x1;
	public static final long QUESTION = 0x2;
	
	public static final long MESSAGE = 0x6;
	public static final long DISPLAY_FORM_FOR_INPUT = 0x7;
	public static final long SELECT_USER = 0x9;
	public static final long CREATE_NOTE = 0x15;
	public static final long PASSWORD = 0x14;
	public static final long CREATE_EFORM = 0x19;
	public static final long DISPLAY_UNITY_FORM = 0x1e;
}
