/*
 * Document type item that adds a group id plus optional autofill keyset and primary keyword type
 * ids read from JSON.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseDocType extends OnBaseItem {
    private long groupId;
    private long autofillSetId;
    private long primaryKeywordTypeId;

    public OnBaseDocType(JSONObject json) throws JSONException{
        super(json);
        // GroupId is required and throws JSONException if absent, while optLong makes KeysetId and
        // PrimaryKeywordTypeId default to 0.
        groupId = json.getLong("GroupId");
        autofillSetId = json.optLong("KeysetId");
        primaryKeywordTypeId = json.optLong("PrimaryKeywordTypeId");
    }

    public long getGroupId() {
        return groupId;
    }

    public long getAutofillSetId() {
        return autofillSetId;
    }

    public long getPrimaryKeywordTypeId() {
        return primaryKeywordTypeId;
    }
}
