/*
 * Module flags are single bits, so a set of modules fits in one int; NONE is 0, and UPLOAD is 1 <<
 * 8 (256), leaving 1 << 7 unused.
 */
package com.dalmetec.android.enumerations;

public class OBModule
{
    public static final int NONE = 0;
    public static final int WORKFLOW = 1 << 0;
    public static final int CUSTOM_QUERIES = 1 << 1;
    public static final int WF_RELATED_DOCS = 1 << 2;
    public static final int BAM = 1 << 3;
    public static final int EFORMS = 1 << 4;
    public static final int WF_FILTERS = 1 << 5;
    public static final int NEW_FORM = 1 << 6;
    public static final int UPLOAD = 1 << 8;
}
