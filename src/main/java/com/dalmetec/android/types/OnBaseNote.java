/*
 * Represents a document note read from JSON: its permissions, author, display date text and an
 * ARGB color. Both constructors set the id and name themselves, from Id and Title, rather than
 * passing the JSON to OnBaseItem. They differ only in where the color comes from.
 */
package com.dalmetec.android.types;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseNote extends OnBaseItem {
    private boolean canDelete;
    private boolean canEdit;
    private String content;
    private String createdBy;
    private String displayCreatedDate;
    private int noteColor;



    public OnBaseNote(JSONObject json) throws JSONException {
        setId(json.getLong("Id"));
        setName(json.getString("Title"));
        setContent(json.getString("Text"));
        setCanDelete(json.getBoolean("CanDelete"));
        // The JSON key CanModify feeds canEdit.
        setCanEdit(json.getBoolean("CanModify"));
        setCreatedBy(json.getString("CreatedBy"));
        setDisplayCreatedDate(json.getString("CreatedTime"));
        // Color.parseColor throws IllegalArgumentException when DisplayColor is not a color string
        // it recognizes.
        setNoteColor(Color.parseColor(json.getString("DisplayColor")));
    }

    /**
     * Takes the color from the caller, so DisplayColor is not read and may be absent. Every other
     * key is required and throws JSONException if missing.
     */
    public OnBaseNote(JSONObject json, int noteColor) throws JSONException {
        setId(json.getLong("Id"));
        setName(json.getString("Title"));
        setContent(json.getString("Text"));
        setCanDelete(json.getBoolean("CanDelete"));
        setCanEdit(json.getBoolean("CanModify"));
        setCreatedBy(json.getString("CreatedBy"));
        setDisplayCreatedDate(json.getString("CreatedTime"));
        setNoteColor(noteColor);
    }



    public boolean getCanDelete() {
        return canDelete;
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getDisplayCreatedDate() {
        return displayCreatedDate;
    }

    public int getNoteColor() {
        return noteColor;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setDisplayCreatedDate(String displayCreatedDate) {
        this.displayCreatedDate = displayCreatedDate;
    }

    public void setNoteColor(int noteColor) {
        this.noteColor = noteColor;
    }



    @Override
    public String toString() {
        // Gives the title and the text on separate lines, e.g. a note titled Reminder prints as
        // Reminder: followed by its text on the next line.
        return getName() + ":\n" + getContent();
    }
}
