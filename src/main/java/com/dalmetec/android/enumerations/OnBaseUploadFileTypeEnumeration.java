/*
 * These are the numeric upload file-type ids returned by FileExtensions.getUploadFileTypeId. An
 * unmatched or null extension gets UNDEFINED_FILE_TYPE_ID (0).
 */
package com.dalmetec.android.enumerations;

public class OnBaseUploadFileTypeEnumeration
{
    public static final long UNDEFINED_FILE_TYPE_ID = 0;
    public static final long IMAGE_FILE_TYPE_ID = 2;
    public static final long DOC_FILE_TYPE_ID = 12;
    public static final long XLSX_FILE_TYPE_ID = 13;
    public static final long PPT_FILE_TYPE_ID = 14;
    public static final long PDF_FILE_TYPE_ID = 16;
}
