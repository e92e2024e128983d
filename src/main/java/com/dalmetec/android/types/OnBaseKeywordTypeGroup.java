/*
 * Parses a keyword group from JSON: its numeric type plus its keyword list, built by
 * OnBaseKeywordType.getKeywordTypes. getKeywordTypeGroups reads the Groups array of a response and
 * builds one group per entry, keeping the array order.
 */
package com.dalmetec.android.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseKeywordTypeGroup extends OnBaseItem {
    private List<OnBaseKeywordType> _keywordTypes;
    private long _type;

    public OnBaseKeywordTypeGroup(JSONObject json) throws JSONException {
        super(json);

        // Type and Keywords are required. getLong and getJSONArray throw JSONException when either
        // is missing, unlike the lenient opt reads inside each keyword.
        setType(json.getLong("Type"));
        _keywordTypes = OnBaseKeywordType.getKeywordTypes(json.getJSONArray("Keywords"));
    }

    public static List<OnBaseKeywordTypeGroup> getKeywordTypeGroups(JSONObject json) throws JSONException {
        JSONArray groups = json.getJSONArray("Groups");
        List<OnBaseKeywordTypeGroup> list = new ArrayList<OnBaseKeywordTypeGroup>(groups.length());

        for (int i = 0; i < groups.length(); ++i) {
            JSONObject obj = groups.getJSONObject(i);
            list.add(new OnBaseKeywordTypeGroup(obj));
        }

        return list;
    }

    public List<OnBaseKeywordType> getKeywordTypes() {
        return _keywordTypes;
    }

    public long getType() {
        return _type;
    }

    public void setType(long type) {
        _type = type;
    }
}
