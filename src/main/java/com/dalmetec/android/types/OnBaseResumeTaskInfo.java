/*
 * Plain holder for the values that go with resuming a task: a numeric user response, a password,
 * note text and a user string. Each value is stored and returned as given, with no checks.
 */
package com.dalmetec.android.types;

public class OnBaseResumeTaskInfo {
    private long _userResponse;
    private String _password;
    private String _noteText;
    private String _user;

    public long getUserResponse() {
        return _userResponse;
    }

    public void setUserResponse(long userResponse) {
        this._userResponse = userResponse;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public String getNoteText() {
        return _noteText;
    }

    public void setNoteText(String noteText) {
        this._noteText = noteText;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String user) {
        this._user = user;
    }
}
