/*
 * Holds, for one document id, a note object, its note type, a text content string and a pair of
 * cursor positions. Each value is set and read back through plain accessors with no checks, so
 * unset numbers read as 0 and unset objects as null.
 */
package com.dalmetec.android.client;

import com.dalmetec.android.types.OnBaseNote;
import com.dalmetec.android.types.OnBaseNoteType;

/**
 * A class for holding a note (text) cache.
 *
 */
public class CachedNote
{
    private long _docId;
    /**
     * Both positions are stored exactly as passed, and nothing here checks their range or that
     * start does not exceed end.
     */
    private int _cursorStart, _cursorEnd;
    private OnBaseNote _cachedNote;
    private OnBaseNoteType _cachedNoteType;
    /**
     * The text is kept apart from the note object, so setting one never changes the other, and the
     * two can disagree.
     */
    private String _cachedNoteContent;

    public OnBaseNoteType getCachedNoteType()
    {
        return _cachedNoteType;
    }

    public void setCachedNoteType(OnBaseNoteType cachedNoteType)
    {
        this._cachedNoteType = cachedNoteType;
    }

    public void setDocId(long docId)
    {
        _docId = docId;
    }

    public long getDocId()
    {
        return _docId;
    }

    public void setCursorStart(int cursorStart)
    {
        this._cursorStart = cursorStart;
    }

    public int getCursorStart()
    {
        return _cursorStart;
    }

    public void setCursorEnd(int cursorEnd)
    {
        this._cursorEnd = cursorEnd;
    }

    public int getCursorEnd()
    {
        return _cursorEnd;
    }

    public void setCachedNote(OnBaseNote cachedNote)
    {
        this._cachedNote = cachedNote;
    }

    public OnBaseNote getCachedNote()
    {
        return _cachedNote;
    }

    public void setCachedNoteContent(String cachedNoteContent)
    {
        this._cachedNoteContent = cachedNoteContent;
    }

    public String getCachedNoteContent()
    {
        return _cachedNoteContent;
    }
}
