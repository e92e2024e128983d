package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an OnBase workflow task, caching its metadata.
 */

public class OnBaseTask extends OnBaseItem {
    /**
     * Constructs an OnBaseTask object.
     *
     * @param obj JSONObject containing OnBaseTask metadata.
     * @throws JSONException Thrown when a field cannot be retrieved from the JSONObject.
     */
    public OnBaseTask(JSONObject obj) throws JSONException {
        // Adds no fields of its own. All metadata parsing, and its exceptions, come from
        // OnBaseItem.
        super(obj);
    }
}
