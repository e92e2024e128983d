/*
 * Lock types are distinct single bits (1, 2, 4 up to 0x40), so several can be combined with | and
 * tested with &.
 */
package com.dalmetec.android.enumerations;

public class OBDocumentLockTypes
{
    public static final long Checkout = 0x00000001;
    public static final long Workflow = 0x00000002;
    public static final long Reindex = 0x00000004;
    public static final long ExclusiveView = 0x00000008;
    public static final long AutoFeed = 0x00000010;
    public static final long Keywords = 0x00000020;
    public static final long RecordsManagementOnly = 0x00000040;
}
