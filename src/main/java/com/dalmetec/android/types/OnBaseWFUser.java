package com.dalmetec.android.types;

public class OnBaseWFUser {
    private Long _Id;
    private String _username;

    public OnBaseWFUser(Long Id, String username) {
        _Id = Id;
        _username = username;
    }

    public OnBaseWFUser(String username) {
        _username = username;
    }

    /**
     * Returns the Long id when one was given, otherwise the username. The one-argument constructor
     * leaves the id null, so such a user always yields its username.
     */
    public Object getUser() {
        if (_Id != null) {
            return _Id;
        }

        return _username;
    }

    public String getUsername() {
        return _username;
    }
}
