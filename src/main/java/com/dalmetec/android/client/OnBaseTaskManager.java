/*
 * Turns a suspended workflow task's info into the matching UI: dialogs for password, prompt,
 * create-note and select-user actions, or the form viewer activity for form actions, with each
 * answer sent back through callback.runRequest. processSuspendedTask dispatches on the suspend
 * action code and sets OnBaseMobilePopManager.lock to the task lock before showing anything;
 * decodeTaskInfo sets it back to none before delegating to the superclass. The dialog being shown
 * is kept in taskDialog. saveTaskDialogData copies the typed password or note text and its
 * selection into fields, which the next password or note dialog restores and then clears. Cancel
 * listeners skip the cancel request once while _configChange is set and clear the flag instead.
 */
package com.dalmetec.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetec.android.LocalizedLengthFilter;
import com.dalmetec.android.TaskManager;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.activities.WorkflowFormViewerActivity;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseTask;
import com.dalmetec.android.types.OnBaseTaskInfo;
import com.dalmetec.android.types.OnBaseWFUser;

import java.util.List;

/**
 * This class is used to handle different types of tasks that may come up in a suspended WF process.
 * Also contains the methods necessary to fill out a task dialog and contain the interface to the
 * task dialog.
 */
final public class OnBaseTaskManager extends TaskManager
{
    public OnBaseTaskManager(Context context, Callback callback) {
        super(context, callback);
    }

    /**
     * This method stores the data in a task dialog in member variables of this class
     */
    public void saveTaskDialogData(){

        // 20: password task, 21: create note task
        if(taskDialog != null && _taskInfo != null &&
                (_taskInfo.getSuspendAction() == 20L ||
                 _taskInfo.getSuspendAction() == 21L))
        {
            // Both views are looked up because the current dialog holds only one of the two
            // layouts; the missing view comes back null and its block is skipped.
            EditText passwordText = (EditText) taskDialog.findViewById(R.id.dialog_password_text);
            EditText noteText = (EditText) taskDialog.findViewById(R.id.dialog_createnote_etxtContent);

            if(passwordText != null) {
                _password.set(passwordText.getText().toString());

                // The selection is saved only for non-empty text; an empty field leaves the
                // earlier selection values in place. _selectionStart and _selectionEnd are shared
                // by the password and note paths.
                if(!Utility.isNullOrEmpty(_password)){
                    _selectionStart = passwordText.getSelectionStart();
                    _selectionEnd = passwordText.getSelectionEnd();
                }
            }

            if(noteText != null) {
                _noteText = noteText.getText().toString();

                if(!Utility.isNullOrEmpty(_noteText)){
                    _selectionStart = noteText.getSelectionStart();
                    _selectionEnd = noteText.getSelectionEnd();
                }
            }
        }
    }
    @Override
    public void processSuspendedTask(OnBaseTaskInfo info) {
        // A null info is ignored. Codes: 20 password, 6 and 2 prompts, 21 create note, 1, 7 and 25
        // form, 30 form with the extra flags, 9 select user. Every known code sets the task lock
        // before showing its UI, while an unknown code only shows a toast and leaves the lock as
        // it was.
        if (info != null) {
            if (info.getSuspendAction() == 20L) {
                OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK;
                showPasswordTaskDialog(info);
            } else if (info.getSuspendAction() == 6L
                    || info.getSuspendAction() == 2L){
                OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK;
                showPromptUserTaskDialog(info);
            } else if (info.getSuspendAction() == 21L){
                OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK;
                showCreateNoteTaskDialog(info);
            } else if (info.getSuspendAction() == 1L
                    ||info.getSuspendAction() == 7L
                    ||info.getSuspendAction() == 25L) {
                OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK;
                showFormActivity(info);
            } else if (info.getSuspendAction() == 30L) {
                OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK;
                showUnityFormActivity(info);
            } else if (info.getSuspendAction() == 9L) {
                OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_TASK;
                showSelectUserTaskDialog(info);
            } else {
                //Unknown suspend action, show notice that we couldn't handle the action
                Toast.makeText(context, R.string.str_mob_task_not_executed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPasswordTaskDialog(final OnBaseTaskInfo info) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View passwordDialog = inflater.inflate(R.layout.dialog_password, null);
        final TextView msg = (TextView) passwordDialog.findViewById(R.id.dialog_password_instructions);

        msg.setText(info.getInstructions());

        final EditText password = (EditText) passwordDialog.findViewById(R.id.dialog_password_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(passwordDialog);
        builder.setTitle(R.string.str_mob_confirmpassword);
        msg.setTextColor(Color.BLACK);
        builder.setPositiveButton(R.string.str_mob_ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK sends the typed password as it stands, including an empty string.
                callback.runRequest(new ContinuePasswordTaskRequest(password.getText().toString()));
            }
        });

        builder.setCancelable(true);

        builder.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The Cancel button at 441 calls dialog.cancel, so both it and a back press end up
                // here. cancelTask runs unless _configChange is set; in that case the flag is
                // cleared, so exactly one cancel is skipped.
                if(!_configChange) {
                    cancelTask();
                } else {
                    _configChange = false;
                }
            }
        });

        builder.setNegativeButton(R.string.str_mob_cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        taskDialog = builder.create();
        // The soft input state is set to visible so the keyboard opens with the dialog.
        taskDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The dialog is shown unless the context is an Activity that is finishing; a non-Activity
        // context shows it too.
        if (!(context instanceof Activity) ||
            (context instanceof Activity && !((Activity)context).isFinishing())) {
            taskDialog.show();
        }

        if (!Utility.isNullOrEmpty(_password)) {
            // The saved password is restored only after the dialog is shown, and the selection is
            // clamped to the text. For example, a saved start of -1 becomes 0, and an end of 12 on
            // a 10-character text becomes 10.
            password.setText(_password);
            // Clamp the saved selection to the bounds of the text.
            password.setSelection(Math.min(Math.max(_selectionStart, 0), password.length()),
                                  Math.min(Math.max(_selectionEnd,   0), password.length()));
        }

        // The saved password and selection are cleared after every show, whether or not they were
        // restored, so a save is used at most once.
        _password.clean();
        _selectionStart = _selectionEnd = 0;
    }

    private void showPromptUserTaskDialog(final OnBaseTaskInfo info){
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View promptUserTaskDialog = inflater.inflate(R.layout.dialog_prompt_user_task, null);
        final TextView message = (TextView) promptUserTaskDialog.findViewById(R.id.dialog_prompt_user_message);

        // Scrolling lets a long message be read. At 470, "<br>" tags in the message become line
        // breaks because the TextView shows plain text.
        message.setMovementMethod(new ScrollingMovementMethod());
        String instructions = info.getMessage().replace("<br>", "\n");
        message.setText(instructions);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(promptUserTaskDialog);

        message.setTextColor(Color.BLACK);
        // 6: prompt user, 2: yes/no prompt; answers are 1 (yes), 2 (no), 3 (cancel)
        if(info.getSuspendAction() == 6L)
        {
            builder.setPositiveButton(R.string.str_mob_ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.runRequest(new ContinuePromptUserTaskRequest(1));
                }
            });

            builder.setCancelable(true);
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(!_configChange) {
                        callback.runRequest(new ContinuePromptUserTaskRequest(3));
                    }else {
                        _configChange = false;
                    }
                }
            });
        } else if (info.getSuspendAction() == 2L){
            // For code 2, the button captions come from the task info: yes sends 1 and no (the
            // neutral button) sends 2.
            builder.setPositiveButton(info.getYesButtonCaption(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.runRequest(new ContinuePromptUserTaskRequest(1));
                }
            });
            builder.setNeutralButton(info.getNoButtonCaption(), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.runRequest(new ContinuePromptUserTaskRequest(2));
                }
            });

            // The cancel button calls dialog.cancel, which runs the listener and sends
            // CancelRequest rather than answer 3. Without the cancel button, the dialog cannot be
            // dismissed by a back press.
            if (info.isIncludeCancelButton()) {
                builder.setCancelable(true);

                builder.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(!_configChange) {
                            callback.runRequest(new CancelRequest());
                        } else {
                            _configChange = false;
                        }
                    }
                });

                builder.setNegativeButton(info.getCancelButtonCaption(), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            } else {
                builder.setCancelable(false);
            }
        }

        taskDialog = builder.create();
        if (!(context instanceof Activity) ||
            (context instanceof Activity && !((Activity)context).isFinishing())) {
            taskDialog.show();
        }
    }

    private void showSelectUserTaskDialog(final OnBaseTaskInfo info) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View selectUserTaskDialog = inflater.inflate(R.layout.dialog_selectusertask, null);
        final TextView msg = (TextView) selectUserTaskDialog.findViewById(R.id.dialog_selectuserinstructions);

        msg.setText(info.getInstructions());
        msg.setTextColor(Color.BLACK);

        // The users array follows userList index for index, so the clicked item maps back to its
        // entry.
        final List<OnBaseWFUser> userList = info.getUserList();
        CharSequence[] users = new CharSequence[userList.size()];

        for (int u = 0; u < userList.size(); u++) {
            users[u] = userList.get(u).getUsername();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(selectUserTaskDialog);
        builder.setItems(users, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The request carries the entry's getUser value as a string, not the username
                // shown in the list.
                String user = userList.get(item).getUser().toString();
                callback.runRequest(new ContinueSelectUserTaskRequest(user));
            }

        });

        builder.setCancelable(true);

        builder.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(!_configChange) {
                    // A cancel outside a configuration change cancels the whole task, the same as
                    // the password dialog.
                    cancelTask();
                } else {
                    _configChange = false;
                }
            }
        });

        taskDialog = builder.create();
        if (!(context instanceof Activity) ||
            (context instanceof Activity && !((Activity)context).isFinishing())) {
            taskDialog.show();
        }
    }

    private void showCreateNoteTaskDialog(final OnBaseTaskInfo info) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View createNoteTaskDialog = inflater.inflate(R.layout.dialog_create_note_task, null);

        final EditText noteText = (EditText) createNoteTaskDialog.findViewById(R.id.dialog_createnote_etxtContent);
        noteText.setText(info.getNoteText());
        noteText.requestFocus();
        // These are the same two length filters that the note manager uses, with the single-byte
        // pattern taken from OnBaseService.
        noteText.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(OnBaseNoteManager.MAX_NOTE_LENGTH),
                new LocalizedLengthFilter(OnBaseNoteManager.MAX_NOTE_LENGTH, OnBaseService.getSingleByteRegex())
            });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(info.getInstructions());
        builder.setView(createNoteTaskDialog);
        builder.setPositiveButton(R.string.str_mob_ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.runRequest(new ContinueCreateNoteTaskRequest(noteText.getText().toString()));
            }
        });

        // With the dialog not cancelable, the listener below only resets _configChange.
        builder.setCancelable(false);

        builder.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (_configChange) {
                    /* The task dialog should never actually be cancelable.
                     * Resetting the _configChange here in event something changed it. */
                    _configChange = false;
                }
            }
        });

        taskDialog = builder.create();
        taskDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (!(context instanceof Activity) ||
            (context instanceof Activity && !((Activity)context).isFinishing())) {
            taskDialog.show();
        }
        // The saved note text replaces the task's text when it is not null, even if it is empty.
        // The selection is clamped the same way as the password's.
        if (_noteText != null) {
            noteText.setText(_noteText);
            noteText.setSelection(Math.min(Math.max(_selectionStart, 0), noteText.length()),
                                  Math.min(Math.max(_selectionEnd,   0), noteText.length()));
        }
        // The saved note text and selection are cleared after each show, so they are applied at
        // most once.
        _noteText = null;
        _selectionStart = _selectionEnd = 0;

    }

    @Override
    public void showTaskTypesDialog(final long docId, final long queueId, final OnBaseTask[] types) {
        // The names follow types index for index. A click sends ExecuteTaskRequest with the
        // clicked type's id and name.
        CharSequence[] taskTypes = new CharSequence[types.length];

        for(int t = 0; t < types.length; ++t)
            taskTypes[t] = types[t].getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(taskTypes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                long taskId = types[item].getId();
                String taskName = types[item].getName();
                callback.runRequest(new ExecuteTaskRequest(docId, queueId, taskId, taskName));
            }
        });

        builder.setTitle(R.string.str_mob_execute_task);
        // No cancel listener is set, so dismissing this list sends no request.
        taskDialog = builder.create();
        if (!(context instanceof Activity) ||
            (context instanceof Activity && !((Activity)context).isFinishing())) {
            taskDialog.show();
        }
    }

    /**
     * Precondition: context is an Activity; the cast throws otherwise. The form's result returns
     * to that activity with request code REQUEST_CODE_WF_FORM_VIEWER.
     */
    private void showFormActivity(OnBaseTaskInfo info) {
        Intent intent = new Intent();
        intent.setClass(context, WorkflowFormViewerActivity.class);
        // The form data and the task name are passed as intent extras for
        // WorkflowFormViewerActivity.
        intent.putExtra("com.dalmetec.android.WF_FORM_DATA", info.getForm());
        intent.putExtra("com.dalmetec.android.TITLE", info.getTaskName());

        ((Activity)context).startActivityForResult(intent, Utility.REQUEST_CODE_WF_FORM_VIEWER);
    }

    /**
     * This works like showFormActivity and adds the allow-cancel, allow-continue and locked
     * document id values as extras. The context must again be an Activity for the cast.
     */
    private void showUnityFormActivity(OnBaseTaskInfo info) {
        Intent intent = new Intent();
        intent.setClass(context, WorkflowFormViewerActivity.class);
        intent.putExtra("com.dalmetec.android.WF_FORM_DATA", info.getForm());
        intent.putExtra("com.dalmetec.android.TITLE", info.getTaskName());

        // save values to pass on unity api
        intent.putExtra("com.dalmetec.android.WF_ALLOW_CANCEL",
                        info.getAllowCancel());
        intent.putExtra("com.dalmetec.android.WF_ALLOW_CONTINUE",
                        info.getAllowContinue());
        intent.putExtra("com.dalmetec.android.WF_LOCKED_DOCID",
                        info.getLockedDocId());

        ((Activity)context).startActivityForResult(intent, Utility.REQUEST_CODE_WF_FORM_VIEWER);
    }

    @Override
    protected void decodeTaskInfo(OnBaseTaskInfo info, boolean isAutomation) {
        // The lock set by processSuspendedTask is released before the superclass decodes the info.
        OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
        super.decodeTaskInfo(info, isAutomation);
    }

}
