package com.dalmetec.android.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document type group of the GetDocTypeGroups reply, which nests each group's document types:
 * {"Groups":[{"Id":..,"Name":..,"DocTypes":[{"Id":..,"Name":..,"GroupId":..}, ...]}, ...]}.
 * Each document type is read by OnBaseDocType, so it carries its "GroupId".
 */
public class OnBaseDocTypeGroup extends OnBaseItem {
    private List<OnBaseDocType> _docTypes;

    /**
     * "DocTypes" is required. Document types keep the order of the JSON array.
     */
    public OnBaseDocTypeGroup(JSONObject json) throws JSONException {
        super(json);

        JSONArray docTypes = json.getJSONArray("DocTypes");
        _docTypes = new ArrayList<OnBaseDocType>(docTypes.length());
        for (int i = 0; i < docTypes.length(); ++i) {
            _docTypes.add(new OnBaseDocType(docTypes.getJSONObject(i)));
        }
    }

    /**
     * "Groups" is required. Groups keep the order of the JSON array.
     */
    public static List<OnBaseDocTypeGroup> getDocTypeGroups(JSONObject json) throws JSONException {
        JSONArray groups = json.getJSONArray("Groups");
        List<OnBaseDocTypeGroup> list = new ArrayList<OnBaseDocTypeGroup>(groups.length());

        for (int i = 0; i < groups.length(); ++i) {
            list.add(new OnBaseDocTypeGroup(groups.getJSONObject(i)));
        }

        return list;
    }

    public List<OnBaseDocType> getDocTypes() {
        return _docTypes;
    }
}
