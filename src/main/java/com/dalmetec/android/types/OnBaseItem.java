package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the server's named items: an id and a name, read from "Id" (required) and "Name".
 * It keeps Object's equals and hashCode, so lists of items compare by identity.
 */
public class OnBaseItem {
    private long _id;
    private String _name;

    public OnBaseItem() {
    }

    public OnBaseItem(String name, long id) {
        _name = name;
        _id = id;
    }

    public OnBaseItem(JSONObject json) throws JSONException {
        _id = json.getLong("Id");
        _name = json.isNull("Name") ? null : json.getString("Name");
    }

    /**
     * False for an absent key and for JSON null, so a getter guarded by it does not throw.
     */
    protected static boolean jsonExists(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }
}
