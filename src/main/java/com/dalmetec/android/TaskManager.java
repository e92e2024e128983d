/*
 * Runs workflow task actions on a document: each public action wraps a Request, hands it to
 * Callback.runRequest, and the request's run method calls OnBaseService while its onResponse feeds
 * the result back here. A fetched task type list is stored in _taskTypes and passed to the
 * abstract showTaskTypesDialog. Execute and resume requests return an OnBaseTaskInfo that
 * decodeTaskInfo routes by status: suspended tasks go to the subclass's processSuspendedTask,
 * error statuses show a modal dialog whose OK button notifies the callback, and a finished task
 * shows a toast and calls onTaskFinished. Resume requests carry only the user response and its
 * data, no document, queue or task id.
 */
package com.dalmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseResumeTaskInfo;
import com.dalmetec.android.types.OnBaseTask;
import com.dalmetec.android.types.OnBaseTaskInfo;

/**
 * This abstract class handles different task related requests. It is meant to be 
 * used as a template. Each platform need to override the abstract methods to handle 
 * user interaction.
 *
 */
public abstract class TaskManager {
    /**
     * User response codes sent with OnBaseResumeTaskInfo. CancelRequest sends CANCEL (3), and the
     * other resume requests send TRUE (1).
     */
    public final static int TRUE = 1, FALSE = 2, CANCEL = 3;

    /**
     * Receives every request through runRequest, as well as the outcome notifications sent from
     * decodeTaskInfo and the error dialogs.
     */
    protected Callback callback;
    protected Context context;

    /**
     * Holds the last non-null task info given to decodeTaskInfo; it stays null until the first one
     * arrives.
     */
    protected OnBaseTaskInfo _taskInfo;
    /**
     * Filled by ShowTasksRequest responses or setTaskTypes.
     */
    protected OnBaseTask[] _taskTypes;
    /**
     * Created in the constructor, so getPassword never returns null; setPassword and clearPassword
     * change this same object in place.
     */
    protected SecureString _password;
    protected String _noteText;

    /**
     * The selection bounds and note text are only stored and returned here; nothing in this class
     * reads them.
     */
    protected int _selectionStart;
    protected int _selectionEnd;
    /**
     * Set to true by cancelTaskDialog and never reset in this class.
     */
    protected boolean _configChange = false;

    /**
     * Assigned only by subclasses; showErrorDialog builds its own dialog and does not store it
     * here.
     */
    protected AlertDialog taskDialog;

    public TaskManager(final Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        _password = new SecureString();
    }

    /**
     * Sets the flag first, then cancels the dialog; with no dialog assigned only the flag changes.
     */
    public void cancelTaskDialog() {
        _configChange = true;
        if (taskDialog != null) {
            taskDialog.cancel();
        }
    }

    public interface Callback {
        void onTaskFinished(OnBaseTaskInfo taskInfo);
        void onInvalidKeyword();
        void onDocNotLocked(OnBaseTaskInfo taskInfo);
        void onDocNotInQueue(OnBaseTaskInfo taskInfo);
        void onInvalidOwnership(OnBaseTaskInfo taskInfo);
        void runRequest(Request request);
    }

    public OnBaseTaskInfo getTaskInfo() {
        return _taskInfo;
    }

    public OnBaseTask[] getTaskTypes() {
        return _taskTypes;
    }

    public void setTaskTypes(OnBaseTask[] taskTypes) {
        _taskTypes = taskTypes;
    }

    /**
     * Returns false when no dialog has been assigned yet.
     */
    public boolean isDialogShowing() {
        if ((taskDialog != null) && taskDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    public SecureString getPassword() {
        return _password;
    }

    /**
     * Writes into the existing SecureString instead of replacing it, so a reference returned
     * earlier by getPassword sees the new value.
     */
    public void setPassword(final String password) {
        _password.set(password);
    }

    public void clearPassword() {
        _password.clean();
    }

    public String getNoteText() {
        return _noteText;
    }

    public void setNoteText(final String text) {
        _noteText = text;
    }

    public int getSelectionStart() {
        return _selectionStart;
    }

    public void setSelectionStart(final int selectionStart) {
        _selectionStart = selectionStart;
    }

    public int getSelectionEnd() {
        return _selectionEnd;
    }

    public void setSelectionEnd(final int selectionEnd) {
        _selectionEnd = selectionEnd;
    }

    /**
     * Passes canceling as false, so a finished status here produces the toast and onTaskFinished.
     */
    public void decodeTaskInfo(final OnBaseTaskInfo taskInfo) {
        decodeTaskInfo(taskInfo, false);
    }

    /**
     * parse the task info and perform the next proper action
     *
     * @param taskInfo
     * @param canceling true if we canceled the task
     */
    protected void decodeTaskInfo(final OnBaseTaskInfo taskInfo, boolean canceling) {
        // A null result is ignored entirely and leaves _taskInfo unchanged.
        if (taskInfo != null) {
            _taskInfo = taskInfo;

            // 3: suspended, 2: not lockable, 1: not in queue, 5: invalid keyword, 6: ownership error, 4: executed
            if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_SUSPENDED) {
                // The subclass decides how to handle a suspended task; the branches below handle
                // the remaining statuses in this class.
                processSuspendedTask(taskInfo);
            } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_NOT_LOCKED) {
                showErrorDialog(context.getString(R.string.str_mob_doc_not_lockable), taskInfo);
            } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_NOT_IN_QUEUE) {
                showErrorDialog(context.getString(R.string.str_mob_nodocumentinqueue), taskInfo);
            } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_INVALID_KEYWORD) {
                // Unlike the other errors, this message comes from the server's task info rather
                // than from a string resource.
                showErrorDialog(taskInfo.getInvalidKeywordMessage(), taskInfo);
            } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_INVALID_OWNERSHIP) {
                showErrorDialog(context.getString(R.string.str_mob_wf_ownership_error), taskInfo);
            } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_FINISHED && !canceling) {
                // Reached only for a finished status when not canceling, so a finished result from
                // CancelRequest is stored but shows nothing. Any status not checked above is also
                // only stored.
                Toast.makeText(context, R.string.str_mob_task_executed, Toast.LENGTH_SHORT).show();
                callback.onTaskFinished(taskInfo);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the OK button is the only way to close it and trigger the
     * matching callback.
     */
    private void showErrorDialog(final String message, final OnBaseTaskInfo taskInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setPositiveButton(
                R.string.str_mob_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The status is read again when OK is clicked, and each error status maps
                        // to exactly one callback method.
                        if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_INVALID_KEYWORD) {
                            callback.onInvalidKeyword();
                        } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_NOT_LOCKED) {
                            callback.onDocNotLocked(taskInfo);
                        } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_NOT_IN_QUEUE) {
                            callback.onDocNotInQueue(taskInfo);
                        } else if (taskInfo.getStatus() == OnBaseTaskInfo.STATUS_INVALID_OWNERSHIP) {
                            callback.onInvalidOwnership(taskInfo);
                        }
                    }
                });

        // Avoid showing the dialog if the activity has finished
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            // A non-Activity context skips the finishing check and the dialog is shown. For a
            // finishing Activity, nothing is shown and no callback ever fires.
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Requests the list of task types associated with the specified document in the specified queue
     *
     * @param docId
     * @param queueId
     */
    public void requestTaskList(long docId, long queueId) {
        // The response opens the task types dialog through the subclass, with these same ids.
        callback.runRequest(new ShowTasksRequest(docId, queueId));
    }

    public void cancelTask() {
        // Sends CANCEL as the user response. The result goes through decodeTaskInfo with canceling
        // set, which suppresses the finished toast.
        callback.runRequest(new CancelRequest());
    }

    public void abortTask(long lockedDocId) {
        // The result of the abort call is discarded, so no dialog or callback follows.
        callback.runRequest(new AbortRequest(lockedDocId));
    }

    /* Abstract methods */
    public abstract void processSuspendedTask(OnBaseTaskInfo taskInfo);

    /**
     * Receives the same array that was just stored in _taskTypes.
     */
    public abstract void showTaskTypesDialog(long docId, long queueId, OnBaseTask[] tt);

    /**
     * request for the list of task types, shown in the task types dialog
     *
     */
    private final class ShowTasksRequest extends Request {
        /**
         * Kept only so that onResponse can pass the ids on to showTaskTypesDialog.
         */
        private final long docId;
        private final long queueId;

        public ShowTasksRequest(long docId, long queueId) {
            this.docId = docId;
            this.queueId = queueId;
        }

        @Override
        protected void onResponse(Object result) {
            // Expects the service result to be an OnBaseTask[]; any other type throws a
            // ClassCastException here.
            _taskTypes = (OnBaseTask[]) result;
            showTaskTypesDialog(docId, queueId, _taskTypes);
        }

        @Override
        protected Object run(OnBaseService service) {
            // The service takes the queue id first and then the document id, the reverse of this
            // class's constructor order.
            return service.getTasks(queueId, docId);
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }
    }

    /**
     * execute the document task with provided id
     *
     */
    public final class ExecuteTaskRequest extends Request {
        private final long _docId;
        private final long _queueId;
        private final long _taskId;
        private final String _taskName;

        /**
         * The constructor takes the document id first, but the service call below takes the queue
         * id first, then the document id, then the task id.
         */
        public ExecuteTaskRequest(long docId, long queueId, long taskId, String taskName) {
            _taskId = taskId;
            _queueId = queueId;
            _docId = docId;
            _taskName = taskName;
        }

        @Override
        protected void onResponse(Object result) {
            final OnBaseTaskInfo taskInfo = (OnBaseTaskInfo) result;
            // The task name is attached before decoding, so it is present in _taskInfo and in any
            // error or finish callback. Resume requests do not set it.
            taskInfo.setTaskName(_taskName);
            decodeTaskInfo(taskInfo);
        }

        @Override
        protected Object run(OnBaseService service) {
            return service.executeTask(_queueId, _docId, _taskId);
        }
    }

    /**
     * convenience method for executing select user task
     *
     */
    public final class ContinueSelectUserTaskRequest extends Request {
        /**
         * The chosen user name, sent together with a TRUE response.
         */
        String _user;

        public ContinueSelectUserTaskRequest(final String userName) {
            _user = userName;
        }

        @Override
        protected void onResponse(Object result) {
            decodeTaskInfo((OnBaseTaskInfo) result);
        }

        @Override
        protected Object run(OnBaseService service) {
            OnBaseResumeTaskInfo tr = new OnBaseResumeTaskInfo();
            // Selecting a user always counts as a positive response; cancelling goes through
            // CancelRequest instead.
            tr.setUserResponse(TRUE);
            tr.setUser(_user);
            return service.resumeTask(tr);
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }
    }

    /**
     * convenience method for executing notes type task
     *
     */
    public final class ContinueCreateNoteTaskRequest extends Request {
        /**
         * Note text sent with a TRUE response; the subclass supplies it, for example from
         * getNoteText.
         */
        String text;

        public ContinueCreateNoteTaskRequest(String noteText) {
            text = noteText;
        }

        @Override
        protected void onResponse(Object result) {
            decodeTaskInfo((OnBaseTaskInfo) result);
        }

        @Override
        protected Object run(OnBaseService service) {
            OnBaseResumeTaskInfo tr = new OnBaseResumeTaskInfo();
            tr.setUserResponse(TRUE);
            tr.setNoteText(text);
            return service.resumeTask(tr);
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }
    }

    /**
     * convenience method for prompt task
     *
     */
    public final class ContinuePromptUserTaskRequest extends Request {
        /**
         * Sent unchanged, so the caller chooses TRUE, FALSE or CANCEL. Passing CANCEL here still
         * decodes the result as not canceling.
         */
        int userResponse;

        public ContinuePromptUserTaskRequest(int response) {
            userResponse = response;
        }

        @Override
        protected void onResponse(Object result) {
            decodeTaskInfo((OnBaseTaskInfo) result);
        }

        @Override
        protected Object run(OnBaseService service) {
            OnBaseResumeTaskInfo tr = new OnBaseResumeTaskInfo();
            tr.setUserResponse(userResponse);
            return service.resumeTask(tr);
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }
    }

    /**
     * convenience call for password protected tasks
     *
     */
    public final class ContinuePasswordTaskRequest extends Request {
        /**
         * The plain password string sent with a TRUE response; it is separate from the manager's
         * SecureString.
         */
        private final String password;

        public ContinuePasswordTaskRequest(final String password) {
            this.password = password;
        }

        @Override
        protected void onResponse(Object result) {
            decodeTaskInfo((OnBaseTaskInfo) result);
        }

        @Override
        protected Object run(OnBaseService service) {
            OnBaseResumeTaskInfo tr = new OnBaseResumeTaskInfo();
            tr.setUserResponse(TRUE);
            tr.setPassword(password);
            return service.resumeTask(tr);
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }
    }

    /**
     * Convenience call for canceling a document task
     *
     */
    public final class CancelRequest extends Request {
        @Override
        protected void onResponse(Object result) {
            // Passes canceling as true, so a FINISHED result skips the toast and onTaskFinished,
            // while error statuses still show their dialogs.
            decodeTaskInfo((OnBaseTaskInfo) result, true);
        }

        @Override
        protected Object run(OnBaseService service) {
            OnBaseResumeTaskInfo tr = new OnBaseResumeTaskInfo();
            tr.setUserResponse(CANCEL);
            return service.resumeTask(tr);
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }
    }

    /**
     * convenience method for aborting a task and unlocking the document
     *
     */
    protected final class AbortRequest extends Request {

        /**
         * The id of the locked document passed to the service's abortTask.
         */
        private long _lockedDocId;

        protected AbortRequest(final long lockedDocId) {
            _lockedDocId = lockedDocId;
        }

        @Override
        protected Object run(OnBaseService service) {
            service.abortTask(_lockedDocId);
            // The return value is null because there is no result to decode.
            return null;
        }

        @Override
        protected boolean getShowProgressInTitle() {
            return false;
        }

        /**
         * Does nothing, so aborting updates neither _taskInfo nor the UI.
         */
        @Override
        protected void onResponse(Object result) {}
    }
}
