/*
 * Document list entry that adds a queue id, a sort value and a visited flag to OnBaseItem, and
 * implements Parcelable so it can move between Android components. It is built from JSON, or
 * rebuilt from a parcel through CREATOR, which calls the private parcel constructor.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseDocument extends OnBaseItem implements Parcelable {
    private long _queueId;
    private boolean _isVisited;
    private String _sortValue;

    public OnBaseDocument(JSONObject json) throws JSONException {
        super(json);
        // If either present field has the wrong JSON type, both fields are reset to 0 and null
        // instead of propagating the exception.
        try {
            if(json.has("QId"))
                setQueueId(json.getLong("QId"));
            if(json.has("SortValue"))
                setSortValue(json.getString("SortValue"));
        } catch(JSONException e) {
            setQueueId(0);
            setSortValue(null);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, queue id, sort value; the visited
     * flag is not parcelled, so it comes back false.
     */
    private OnBaseDocument(Parcel in) {
        setId(in.readLong());
        setName(in.readString());
        setQueueId(in.readLong());
        setSortValue(in.readString());
    }

    public long getQueueId() {
        return _queueId;
    }

    public void setQueueId(long queueId) {
        this._queueId = queueId;
    }

    public void setIsVisited(boolean visited) {
        this._isVisited = visited;
    }

    public boolean getIsVisited() {
        return _isVisited;
    }

    public String getSortValue() {
        return _sortValue;
    }

    public void setSortValue(String value) {
        this._sortValue = value;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be read at the same position in the parcel constructor.
     */
    public void writeToParcel(Parcel out, int flag) {
        out.writeLong(getId());
        out.writeString(getName());
        out.writeLong(getQueueId());
        out.writeString(getSortValue());
    }

    public static final Parcelable.Creator<OnBaseDocument> CREATOR
        = new Parcelable.Creator<OnBaseDocument>() {
    	public OnBaseDocument createFromParcel(Parcel in) {
        	return new OnBaseDocument(in);
        }

        public OnBaseDocument[] newArray(int size) {
            return new OnBaseDocument[size];
        }
    };
}
