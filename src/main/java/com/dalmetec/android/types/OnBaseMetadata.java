/*
 * Immutable holder for a document's file metadata read from JSON. FileExtension, FileTypeID,
 * MimeType and PageCount are all required, and a missing key makes the constructor throw
 * JSONException.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseMetadata {
    private final String extension;
    private final long   fileTypeId;
    private final String mimeType;
    private final long   pageCount;



    public OnBaseMetadata(JSONObject json) throws JSONException {
        this.extension = json.getString("FileExtension");
        this.fileTypeId = json.getLong("FileTypeID");
        this.mimeType = json.getString("MimeType");
        this.pageCount = json.getLong("PageCount");
    }



    public String getExtension() {
        return extension;
    }

    public long getFileTypeId() {
        return fileTypeId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getPageCount() {
        return pageCount;
    }
}
