/*
 * Keyword record item holding the keywords parsed from its JSON Keywords array, one OnBaseKeyword
 * per element, in array order.
 */
package com.dalmetec.android.types;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseKeywordRecord extends OnBaseItem {

    private OnBaseKeyword[] keywords;

    public OnBaseKeywordRecord(JSONObject json) throws JSONException {
        super(json);

        // Keywords is required; a missing array, a non-object element, or an element without Value
        // makes the constructor throw JSONException.
        JSONArray kwArr = json.getJSONArray("Keywords");
        OnBaseKeyword[] kwRecords = new OnBaseKeyword[kwArr.length()];
        for (int i = 0; i < kwArr.length(); i++) {
            JSONObject kwObj = kwArr.getJSONObject(i);
            kwRecords[i] = new OnBaseKeyword(kwObj);
        }
        setKeywords(kwRecords);
    }

    public OnBaseKeyword[] getKeywords() {
        return keywords;
    }

    public void setKeywords(OnBaseKeyword[] keywords) {
        this.keywords = keywords;
    }
}
