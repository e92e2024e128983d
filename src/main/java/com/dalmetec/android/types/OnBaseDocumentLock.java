/*
 * Result of a document lock request, combining the document id and requested lock types passed in
 * with the lock outcome fields read from JSON when present.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseDocumentLock extends OnBaseItem {
    private long _lockTypes;
    private boolean _lockAcquired;
    private long _lockStatus;
    private String _userWithLock;

    /**
     * The item gets an empty name and the document id as its id; each JSON field is read only when
     * jsonExists accepts it, otherwise it keeps its default of false, 0 or null.
     */
    public OnBaseDocumentLock(long docId, long lockTypes, JSONObject json) throws JSONException {
        super("", docId);
        _lockTypes = lockTypes;
        if (jsonExists(json, "LockAcquired")) {
            _lockAcquired = json.getBoolean("LockAcquired");
        }
        if (jsonExists(json, "LockStatus")) {
            _lockStatus = json.getLong("LockStatus");
        }
        if (jsonExists(json, "UserWithLock")) {
            _userWithLock = json.getString("UserWithLock");
        }
    }

    public long getLockTypes() {
        return _lockTypes;
    }

    public boolean isLockAcquired() {
        return _lockAcquired;
    }

    public long getlockStatus() {
        return _lockStatus;
    }

    public String getUserWithLock() {
        return _userWithLock;
    }

}
