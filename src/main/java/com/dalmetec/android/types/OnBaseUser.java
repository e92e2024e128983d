package com.dalmetec.android.types;

/**
 * A class that represents an OnBase user account.
 */
public class OnBaseUser extends OnBaseItem implements Comparable<OnBaseUser> {
    /**
     * Keeps its own id, which getId returns instead of any id held by OnBaseItem.
     */
    private long _id;
    private String _username;
    private String _realname;
    private boolean _isLocked;

    private UserLockedStatusChangedMonitor _monitor;

    /**
     * An interface to implement to receive callbacks when a user has been updated.
     */
    public interface UserLockedStatusChangedMonitor {
        /**
         * Callback called when a user has been updated.
         * @param user User associated with the update.
         */
        void lockUpdated(OnBaseUser user);
    }

    /**
     * Constructs a OnBaseUser object.
     * @param id User's id.
     * @param realname User's real name.
     * @param username User's username.
     * @param isLocked Whether the user account is locked.
     */
    public OnBaseUser(long id, String realname, String username, boolean isLocked) {
        this._id = id;
        this._realname = realname;
        this._username = username;
        this._isLocked = isLocked;
    }

    @Override
    public long getId() {
        return _id;
    }

    public String getUsername() {
        return _username;
    }

    public String getRealname() {
        return _realname;
    }

    public boolean isLocked() {
        return _isLocked;
    }

    /**
     * The monitor is called on every call, even when the value does not change.
     */
    public void setLocked(boolean isLocked) {
        this._isLocked = isLocked;
        if (_monitor != null) {
            _monitor.lockUpdated(this);
        }
    }

    /**
     * Holds one monitor. Registering another replaces the first.
     */
    public void registerLockMonitor(UserLockedStatusChangedMonitor monitor) {
        _monitor = monitor;
    }

    public void unregisterLockMonitor() {
        _monitor = null;
    }

    public String toString() {
        return _username + " \"" + _realname + "\"";
    }

    /**
     * Locked users sort before unlocked ones. Users with the same lock state sort by username,
     * case-sensitively via String.compareTo.
     */
    @Override
    public int compareTo(OnBaseUser another) {
        if (this.isLocked() == another.isLocked()) {
            return this.getUsername().compareTo(another.getUsername());
        } else if (this.isLocked()) {
            return -1;
        }

        return 1;
    }
}
