/*
 * Reads a login banner from JSON. Its start date arrives as a string of epoch seconds and is kept
 * for display as a locale-formatted date.
 */
package com.dalmetec.android.types;

import com.dalmetec.android.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseLoginBanner {
    private long _id;
    private String _name;
    private String _text;
    private String _epoch;
    private Date _startDate;

    public OnBaseLoginBanner(JSONObject json) throws JSONException {
        _id = json.getLong("Id");
        _name = json.getString("Name");
        _text = json.getString("Text");
        _epoch = json.getString("StartDate");

        if (!Utility.isNullOrEmpty(_epoch)) {
            // The seconds are scaled to milliseconds, then the device zone's offset at that
            // instant is subtracted. In a zone at UTC+2, for example, the stored Date is two hours
            // earlier than the raw epoch. A non-numeric StartDate throws NumberFormatException.
            long currentTimeOffset = TimeZone.getDefault().getOffset(Long.parseLong(_epoch) * 1000);
            _startDate = new Date((Long.parseLong(_epoch) * 1000) - currentTimeOffset);
        } else {
            _startDate = null;
        }
    }

    public long getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getText() {
        return _text;
    }

    /**
     * Uses the default locale's date style; empty when the banner has no start date.
     */
    public String getStartDate() {
        return _startDate == null ? "" : SimpleDateFormat.getDateInstance().format(_startDate);
    }
}
