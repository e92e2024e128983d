/*
 * Describes one page of a document by local file and URL, with content flags, mime type and page
 * position, and passes it between Android components as a Parcelable. The protected Parcel
 * constructor reads fields in the exact order writeToParcel writes them. Subclasses such as
 * OnBaseMultiPartPageData append their own fields after these. cleanCache removes the local file
 * from disk.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class OnBasePageData implements Parcelable {

    private File file;
    private String fileUrl;

    private boolean isImage;
    private boolean isHtmlForm;
    private boolean isMediaStream;

    private String mimeType;
    private int page;
    private int pageCount;

    public OnBasePageData() {
        super();
    }

    protected OnBasePageData(Parcel in) {
        setPageCount(in.readInt());
        setPage(in.readInt());
        setMimeType(in.readString());
        // Each flag travels as a byte: 1 for true, 0 for false.
        setImage(in.readByte() == 1);
        setHtmlForm(in.readByte() == 1);
        setMediaStream(in.readByte() == 1);
        setFileUrl(in.readString());
        String filePath = in.readString();
        // A null path, written when there is no file, comes back as a null File.
        setFile(filePath != null ? new File(filePath) : null);
    }



    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isImage() {
        return isImage;
    }

    public boolean isHtmlForm() {
        return isHtmlForm;
    }

    public boolean isMediaStream() {
        return isMediaStream;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setImage(boolean isImage) {
        this.isImage = isImage;
    }

    public void setHtmlForm(boolean isHtmlForm) {
        this.isHtmlForm = isHtmlForm;
    }

    public void setMediaStream(boolean isMediaStream) {
        this.isMediaStream = isMediaStream;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getPageCount());
        dest.writeInt(getPage());
        dest.writeString(getMimeType());
        dest.writeByte((byte)(isImage() ? 1 : 0));
        dest.writeByte((byte)(isHtmlForm() ? 1 : 0));
        dest.writeByte((byte)(isMediaStream() ? 1 : 0));
        // A null fileUrl is written as an empty string, so after a round trip getFileUrl returns
        // "" rather than null.
        dest.writeString(getFileUrl() != null ? getFileUrl() : "");
        dest.writeString(file != null ? file.getAbsolutePath() : null);
    }

    public static final Parcelable.Creator<OnBasePageData> CREATOR = new Parcelable.Creator<OnBasePageData>() {
        @Override
        public OnBasePageData createFromParcel(Parcel in) {
            return new OnBasePageData(in);
        }

        @Override
        public OnBasePageData[] newArray(int size) {
            return new OnBasePageData[size];
        }
    };

    /**
     * Deletes the file only if it exists and is writable, and ignores the result of delete. The
     * field still points at the path afterward.
     */
    public void cleanCache() {
        if(file != null)
        {
            if(file.exists() && file.canWrite())
            {
                file.delete();
            }
        }
    }

}
