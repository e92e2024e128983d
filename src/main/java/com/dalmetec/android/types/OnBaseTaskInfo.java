/*
 * Serializable record of a workflow task's state: its name, a numeric status, messages,
 * instructions, a form, dialog button captions, a list of workflow users and several flags. Every
 * field is set and read through a plain setter and getter. Nothing checks or links fields to each
 * other, so callers must keep related values consistent.
 */
package com.dalmetec.android.types;

import java.io.Serializable;
import java.util.List;

public class OnBaseTaskInfo implements Serializable {
    private String _taskName;
    /**
     * Compared against the STATUS_ constants below. A new instance holds 0, which matches none of
     * them.
     */
    private long _status;
    private String _message;
    private String _instructions;
    private long _suspendAction;
    private boolean _docChangedQueues;
    private String _noteText;
    private String _form;
    private String _invalidKeywordMessage;
    /**
     * The three captions and _includeCancelButton are stored independently, so setting a cancel
     * caption does not turn the cancel button on.
     */
    private String _yesButtonCaption;
    private String _noButtonCaption;
    private String _cancelButtonCaption;
    private boolean _includeCancelButton;
    /**
     * The list is stored by reference, so later changes made through the caller's reference show
     * here.
     */
    private List<OnBaseWFUser> _userList;

    private boolean _allowCancel;
    private boolean _allowContinue;
    private long _lockedDocId;
    /**
     * Set separately from _status. Setting the status to STATUS_INVALID_OWNERSHIP does not change
     * this flag, and changing this flag does not change the status.
     */
    private boolean _invalidOwnership;

    /**
     * The status codes run from 1 to 6 as int values, while _status is a long, so comparisons
     * widen the constant.
     */
    public final static int STATUS_NOT_IN_QUEUE = 1;
    public final static int STATUS_NOT_LOCKED = 2;
    public final static int STATUS_SUSPENDED = 3;
    public final static int STATUS_FINISHED = 4;
    public final static int STATUS_INVALID_KEYWORD = 5;
    public final static int STATUS_INVALID_OWNERSHIP = 6;

    public void setTaskName(String value) {
        _taskName = value;
    }

    public String getTaskName() {
        return _taskName;
    }

    public long getStatus() {
        return _status;
    }

    public void setStatus(long status) {
        _status = status;
    }

    public long getSuspendAction() {
        return _suspendAction;
    }

    public void setSuspendAction(long suspendAction) {
        _suspendAction = suspendAction;
    }

    public boolean hasDocChangedQueues() {
        return _docChangedQueues;
    }

    public void setDocChangedQueues(boolean docChangedQueues) {
        _docChangedQueues = docChangedQueues;
    }

    public String getInstructions() {
        return _instructions;
    }

    public void setInstructions(String instructions) {
        _instructions = instructions;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public String getNoteText() {
        return _noteText;
    }

    public void setNoteText(String noteText) {
        this._noteText = noteText;
    }

    public String getYesButtonCaption() {
        return _yesButtonCaption;
    }

    public void setYesButtonCaption(String yesButtonCaption) {
        this._yesButtonCaption = yesButtonCaption;
    }

    public String getNoButtonCaption() {
        return _noButtonCaption;
    }

    public void setNoButtonCaption(String noButtonCaption) {
        this._noButtonCaption = noButtonCaption;
    }

    public String getCancelButtonCaption() {
        return _cancelButtonCaption;
    }

    public void setCancelButtonCaption(String cancelButtonCaption) {
        this._cancelButtonCaption = cancelButtonCaption;
    }

    public boolean isIncludeCancelButton() {
        return _includeCancelButton;
    }

    public void setIncludeCancelButton(boolean includeCancelButton) {
        this._includeCancelButton = includeCancelButton;
    }

    public String getForm() {
        return _form;
    }

    public void setForm(String form) {
        this._form = form;
    }

    public String getInvalidKeywordMessage() {
        return _invalidKeywordMessage;
    }

    public void setInvalidKeywordMessage(String invalidKeywordMessage) {
        this._invalidKeywordMessage = invalidKeywordMessage;
    }

    public void setUserList(List<OnBaseWFUser> list) {
        this._userList = list;
    }

    public List<OnBaseWFUser> getUserList() {
        return _userList;
    }

    public void setAllowCancel(boolean allow) {
        _allowCancel = allow;
    }

    public boolean getAllowCancel() {
        return _allowCancel;
    }

    public void setAllowContinue(boolean allow) {
        _allowContinue = allow;
    }

    public boolean getAllowContinue() {
        return _allowContinue;
    }

    public void setLockedDocId(long docId) {
        _lockedDocId = docId;
    }

    public long getLockedDocId() {
        return _lockedDocId;
    }

    public boolean getInvalidOwnership() {
        return _invalidOwnership;
    }

    public void setInvalidOwnership(boolean invalid) {
        _invalidOwnership = invalid;
    }
}
