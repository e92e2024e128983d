/*
 * Describes one display column: heading, width, display and sort order, type, attribute and
 * keyword type id. A column is either built empty and filled through the setters, or read from a
 * JSON object whose keys are all optional.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseWFDisplayColumn {
    public final static int ATTRIBUTE = 0;
    public final static int KEYWORD_TYPE_ID = 1;
    public final static int KEYWORD_TYPE_NAME = 2;

    private long _keywordTypeId;
    private String _heading;
    private long _width;
    private long _displayOrder;
    private long _sortOrder;
    private long _type;
    private long _attribute;

    /**
     * Leaves every numeric field at 0 and the heading null until the setters fill them.
     */
    public OnBaseWFDisplayColumn() { }

    /**
     * Each key is read only when it is present and not JSON null; otherwise the field keeps 0 or
     * null. getLong also accepts a numeric string, so a Width of "120" becomes 120, while a
     * non-numeric value throws JSONException.
     */
    public OnBaseWFDisplayColumn(JSONObject obj) throws JSONException {
        if (!obj.isNull("KeywordTypeID")) {
            _keywordTypeId = obj.getLong("KeywordTypeID");
        }

        if (!obj.isNull("Heading")) {
            _heading = obj.getString("Heading");
        }

        if (!obj.isNull("Width")) {
            _width = obj.getLong("Width");
        }

        if (!obj.isNull("DisplayOrder")) {
            _displayOrder = obj.getLong("DisplayOrder");
        }

        if (!obj.isNull("SortOrder")) {
            _sortOrder = obj.getLong("SortOrder");
        }

        if (!obj.isNull("Type")) {
            _type = obj.getLong("Type");
        }

        if (!obj.isNull("Attribute")) {
            _attribute = obj.getLong("Attribute");
        }
    }

    public long getKeywordTypeId() {
        return _keywordTypeId;
    }

    public void setKeywordTypeId(long keywordTypeId) {
        _keywordTypeId = keywordTypeId;
    }

    public String getHeading() {
        return _heading;
    }

    public void setHeading(String heading) {
        _heading = heading;
    }

    public long getWidth() {
        return _width;
    }

    public void setWidth(long width) {
        _width = width;
    }

    public long getDisplayOrder() {
        return _displayOrder;
    }

    public void setDisplayOrder(long displayOrder) {
        _displayOrder = displayOrder;
    }

    public long getSortOrder() {
        return _sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        _sortOrder = sortOrder;
    }

    public long getType() {
        return _type;
    }

    public void setType(long type) {
        _type = type;
    }

    public long getAttribute() {
        return _attribute;
    }

    public void setAttribute(long attribute) {
        _attribute = attribute;
    }
}
