/*
 * Models a lifecycle with its queues and moves it between Android components as a Parcelable. The
 * JSON constructor requires a Queues array and builds one OnBaseQueue per entry, in order. The
 * Parcel constructor rebuilds id, name and queues in exactly the order writeToParcel writes them,
 * so the two must change together.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseLifecycle extends OnBaseItem implements Parcelable {
    private OnBaseQueue[] queues;

    /**
     * Convert a JSON object to an OnBaseLifecycle object
     * @param json JSON data defining a lifecycle
     * @throws JSONException
     */
    public OnBaseLifecycle(JSONObject json) throws JSONException {
        super(json);

        JSONArray queuesJSONArray = json.getJSONArray("Queues");
        OnBaseQueue[] newQueuesArray = new OnBaseQueue[queuesJSONArray.length()];

        for(int i = 0; i < queuesJSONArray.length(); ++i) {
            JSONObject queueObject = queuesJSONArray.getJSONObject(i);
            OnBaseQueue newQueue = new OnBaseQueue(queueObject);
            newQueuesArray[i] = newQueue;
        }

        setQueues(newQueuesArray);
    }

    private OnBaseLifecycle(Parcel source) {
        setId(source.readLong());
        setName(source.readString());
        OnBaseQueue[] queuesArr = source.createTypedArray(OnBaseQueue.CREATOR);
        setQueues(queuesArr);
    }

    /**
     * Placeholder lifecycle with id 0 and the given name. Its queues stay null, so callers of
     * getQueues must handle null.
     */
    public OnBaseLifecycle(String defaultLifecycle)
    {
        setId(0);
        setName(defaultLifecycle);
    }

    public OnBaseQueue[] getQueues() {
        return queues;
    }

    public void setQueues(OnBaseQueue[] queues) {
        this.queues = queues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeLong(getId());
        destination.writeString(getName());
        // Queues go last and are read back with OnBaseQueue.CREATOR. A null array, as in the
        // placeholder lifecycle, is recorded as null and comes back null.
        destination.writeTypedArray(this.queues, 0);
    }

    public static final Parcelable.Creator<OnBaseLifecycle> CREATOR = new Parcelable.Creator<OnBaseLifecycle>() {
        @Override
        public OnBaseLifecycle createFromParcel(Parcel source) {
            return new OnBaseLifecycle(source);
        }

        @Override
        public OnBaseLifecycle[] newArray(int i) {
            return new OnBaseLifecycle[i];
        }
    };
}
