/*
 * Holds a queue filter's id, name and HTML flag. A filter is read from server JSON and passed
 * between components as a Parcel, whose write and read order (id, name, flag byte) must match.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseQueueFilter extends OnBaseItem implements Parcelable {
    private boolean _html;

    /**
     * Reads in the order used by writeToParcel. A flag byte of 1 means true, and any other byte
     * means false.
     */
    public OnBaseQueueFilter(Parcel in) {
        setId(in.readLong());
        setName(in.readString());
        this.setHtml(in.readByte() == 1);
    }

    public OnBaseQueueFilter(JSONObject obj) throws JSONException {
        super(obj);
        // A missing or null IsHtml keeps the flag false.
        if (!obj.isNull("IsHtml")) {
            setHtml(obj.getBoolean("IsHtml"));
        }
    }

    public static final Creator<OnBaseQueueFilter> CREATOR = new Parcelable.Creator<OnBaseQueueFilter>() {
        @Override
        public OnBaseQueueFilter createFromParcel(Parcel in) {
            return new OnBaseQueueFilter(in);
        }

        @Override
        public OnBaseQueueFilter[] newArray(int size) {
            return new OnBaseQueueFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeString(getName());
        dest.writeByte((byte) (isHtml() ? 1 : 0));
    }

    public boolean isHtml() {
        return _html;
    }

    public void setHtml(boolean isHtml) {
        this._html = isHtml;
    }
}
