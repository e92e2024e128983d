/*
 * Holds a work queue's metadata and the documents loaded from it. A queue is built from a server
 * JSON object, moved between Android components as a Parcel, or copied through clone. Of the keys
 * read here, DocCount and LifeCycleName are required and the rest are optional. writeToParcel and
 * the Parcel constructor must keep the same field order, because a Parcel is read back strictly in
 * the order it was written. The documents array is passed by reference through the setter, the
 * getter and clone, so changes to its elements show in every queue that holds it.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an OnBase work queue, caching its metadata. Also contains list of documents retrieved when browsing through the queue.
 */
public final class OnBaseQueue extends OnBaseItem implements Parcelable, Cloneable {
    /**
     * Starts at 20 and is replaced by DocCount, the copy constructor or the setter. The Parcel
     * format carries neither this field nor lifecycleName.
     */
    private int documentCount = 20;
    private String lifecycleName;
    private boolean overridePrimaryDoc = false;
    private boolean overrideRelatedDoc = false;
    /**
     * Stays null when the JSON has no Documents key. getDocumentById and writeToParcel both accept
     * null.
     */
    private OnBaseDocument[] documents;
    private long defaultFilterId;
    private boolean canGetOthersInbox = false;
    private boolean canViewUnassignedItems = false;
    private boolean exclusiveView = false;

    /**
     * Reads id, name, default filter id, document count, five flag bytes and then the documents,
     * matching the order in writeToParcel. A change to either side must be made on the other.
     */
    private OnBaseQueue(Parcel in) {
        setId(in.readLong());
        setName(in.readString());
        setDefaultFilterId(in.readLong());
        // The array is sized before the flags are read because readTypedArray fills an existing
        // array, and its length must match the count written. An empty queue comes back as a
        // zero-length array, not null.
        OnBaseDocument[] documents = new OnBaseDocument[in.readInt()];
        setOverridePrimaryDoc(in.readByte() == 1);
        setOverrideRelatedDoc(in.readByte() == 1);
        setCanGetOthersInbox(in.readByte() == 1);
        setCanViewUnassignedItems(in.readByte() == 1);
        setExclusiveView(in.readByte() == 1);
        in.readTypedArray(documents, OnBaseDocument.CREATOR);
        setDocuments(documents);
    }

    /**
     * Copies every field of source through its getters. The documents array is taken by reference,
     * so the copy and the source share the same array and elements.
     */
    private OnBaseQueue(OnBaseQueue source) {
        setId(source.getId());
        setName(source.getName());
        setDefaultFilterId(source.getDefaultFilterId());
        setLifecycleName(source.getLifecycleName());
        setDocumentCount(source.getDocumentCount());
        setOverridePrimaryDoc(source.getOverridePrimaryDoc());
        setOverrideRelatedDoc(source.getOverrideRelatedDoc());
        setDocuments(source.getDocuments());
        setCanGetOthersInbox(source.canGetOthersInbox());
        setCanViewUnassignedItems(source.canViewUnassignedItems());
        setExclusiveView(source.exclusiveView());
    }

    /**
     * getInt and getString throw JSONException when DocCount or LifeCycleName is missing. The
     * other keys are optional and leave their fields at false, 0 or null when absent.
     */
    public OnBaseQueue(JSONObject obj) throws JSONException {
        super(obj);

        setDocumentCount(obj.getInt("DocCount"));
        setLifecycleName(obj.getString("LifeCycleName"));
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // keeps the false default.
        if (!obj.isNull("OverridePrimaryDoc")) {
            setOverridePrimaryDoc(obj.getBoolean("OverridePrimaryDoc"));
        }

        if (!obj.isNull("OverrideRelatedDoc")) {
            setOverrideRelatedDoc(obj.getBoolean("OverrideRelatedDoc"));
        }

        if (jsonExists(obj, "Documents")) {
            JSONArray docs = obj.getJSONArray("Documents");
            OnBaseDocument[] documents = new OnBaseDocument[docs.length()];
            for (int i = 0; i < docs.length(); i++) {
                JSONObject docObj = docs.getJSONObject(i);
                documents[i] = new OnBaseDocument(docObj);
            }
            setDocuments(documents);
        }

        if (jsonExists(obj, "DefaultFilterId")) {
            setDefaultFilterId(obj.getLong("DefaultFilterId"));
        }
        if (jsonExists(obj, "CanGetOthersInbox")) {
            setCanGetOthersInbox(obj.getBoolean("CanGetOthersInbox"));
        }
        if (jsonExists(obj, "IsUnassignedAvailable")) {
            setCanViewUnassignedItems(obj.getBoolean("IsUnassignedAvailable"));
        }
        if (jsonExists(obj, "ExclusiveView")) {
            setExclusiveView(obj.getBoolean("ExclusiveView"));
        }
    }

    @Override
    public OnBaseQueue clone() throws CloneNotSupportedException {
        // The result of super.clone() is discarded. The returned copy comes from the copy
        // constructor, so it is a new object that holds the same documents array as the original.
        super.clone();
        return new OnBaseQueue(this);
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public OnBaseDocument[] getDocuments() {
        return documents;
    }

    /**
     * Scans in array order and returns the first document whose id matches. For ids 5, 7, 5 and a
     * search for 5, the element at index 0 is returned. Returns null when documents is null,
     * empty, or has no match.
     */
    public OnBaseDocument getDocumentById(long id) {
        if (documents != null && documents.length > 0) {
            for (OnBaseDocument doc : documents) {
                if (doc.getId() == id)
                    return doc;
            }
        }

        return null;
    }

    public String getLifecycleName() {
        return lifecycleName;
    }

    public boolean getOverridePrimaryDoc() {
        return overridePrimaryDoc;
    }

    public boolean getOverrideRelatedDoc() {
        return overrideRelatedDoc;
    }

    public void setDocumentCount(int value) {
        documentCount = value;
    }

    public void setDocuments(OnBaseDocument[] value) {
        documents = value;
    }

    public void setLifecycleName(String value) {
        lifecycleName = value;
    }

    public void setOverridePrimaryDoc(boolean value) {
        overridePrimaryDoc = value;
    }

    public void setOverrideRelatedDoc(boolean value) {
        overrideRelatedDoc = value;
    }

    public long getDefaultFilterId() {
        return defaultFilterId;
    }

    public void setDefaultFilterId(long defaultFilterId) {
        this.defaultFilterId = defaultFilterId;
    }

    public boolean canGetOthersInbox() {
        return canGetOthersInbox;
    }

    public void setCanGetOthersInbox(boolean canGetOthersInbox) {
        this.canGetOthersInbox = canGetOthersInbox;
    }

    public boolean canViewUnassignedItems() {
        return canViewUnassignedItems;
    }

    public void setCanViewUnassignedItems(boolean canViewUnassignedItems) {
        this.canViewUnassignedItems = canViewUnassignedItems;
    }

    public boolean exclusiveView() {
        return exclusiveView;
    }

    public void setExclusiveView(boolean exclusiveView) {
        this.exclusiveView = exclusiveView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.getName());
        dest.writeLong(this.getDefaultFilterId());
        // A queue parsed without "Documents" travels with an empty array.
        OnBaseDocument[] documents = this.documents == null ? new OnBaseDocument[0] : this.documents;
        dest.writeInt(documents.length);
        dest.writeByte((byte) (overridePrimaryDoc ? 1 : 0));
        dest.writeByte((byte) (overrideRelatedDoc ? 1 : 0));
        dest.writeByte((byte) (canGetOthersInbox ? 1 : 0));
        dest.writeByte((byte) (canViewUnassignedItems ? 1 : 0));
        dest.writeByte((byte) (exclusiveView ? 1 : 0));
        dest.writeTypedArray(documents, 0);
    }

    /**
     * Android finds this field by name to rebuild queues from a Parcel. It delegates to the
     * private Parcel constructor.
     */
    public static final Creator<OnBaseQueue> CREATOR = new Parcelable.Creator<OnBaseQueue>() {
        @Override
        public OnBaseQueue createFromParcel(Parcel in) {
            return new OnBaseQueue(in);
        }

        @Override
        public OnBaseQueue[] newArray(int size) {
            return new OnBaseQueue[size];
        }
    };
}
