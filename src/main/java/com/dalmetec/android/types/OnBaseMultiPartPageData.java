/*
 * Extends page data with an ordered list of extra files that make up one page. The files travel
 * through a Parcel as absolute paths, and cleanCache deletes them together with the base file.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OnBaseMultiPartPageData extends OnBasePageData {
    private List<File> fileParts;

    public OnBaseMultiPartPageData() {
        super();
        fileParts = new ArrayList<File>();
    }

    /**
     * Reads the base fields first, then a count and that many paths, mirroring writeToParcel. The
     * two must stay in step.
     */
    private OnBaseMultiPartPageData(Parcel in) {
        super(in);

        fileParts = new ArrayList<>();
        int fileCount = in.readInt();
        for(int i=0; i<fileCount; i++)
        {
            //noinspection ConstantConditions
            fileParts.add(new File(in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(fileParts.size());
        for(File part : fileParts)
            dest.writeString(part.getAbsolutePath());
    }

    public static final Parcelable.Creator<OnBaseMultiPartPageData> CREATOR = new Parcelable.Creator<OnBaseMultiPartPageData>() {
        @Override
        public OnBaseMultiPartPageData createFromParcel(Parcel in) {
            return new OnBaseMultiPartPageData(in);
        }

        @Override
        public OnBaseMultiPartPageData[] newArray(int size) {
            return new OnBaseMultiPartPageData[size];
        }
    };

    /**
     * Returns a new array, so changing it leaves the stored parts as they are; use addPart to add
     * one.
     */
    public File[] getParts() {
        return fileParts.toArray(new File[fileParts.size()]);
    }

    public void addPart(File part) {
        fileParts.add(part);
    }

    @Override
    public void cleanCache() {
        super.cleanCache();

        // Deletes only files that exist and are writable, and ignores whether delete succeeds. The
        // list itself is kept, so getParts still returns deleted files.
        for(File file : getParts())
        {
            if(file != null)
            {
                if(file.exists() && file.canWrite())
                {
                    file.delete();
                }
            }
        }
    }
}
