/*
 * Reads a note type from JSON: OnBaseItem takes the shared fields, DisplayColor is parsed into an
 * ARGB int, and Text becomes the default note text. An unrecognized color string makes parseColor
 * throw.
 */
package com.dalmetec.android.types;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseNoteType extends OnBaseItem {
    private int color;
    private String defaultText;



    public OnBaseNoteType(JSONObject json) throws JSONException {
        super(json);

        setColor(Color.parseColor(json.getString("DisplayColor")));
        setDefaultText(json.getString("Text"));
    }



    public int getColor() {
        return this.color;
    }

    public String getDefaultText() {
        return this.defaultText;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }
}
