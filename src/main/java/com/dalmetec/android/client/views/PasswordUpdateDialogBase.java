/*
 * Builds the AlertDialog shared by password-update dialogs from the update-password layout, with
 * update and cancel buttons. Subclasses supply submit handling, field clearing and copying of
 * fields from another dialog. The update button's handler is attached in an OnShowListener, so a
 * click runs onSubmitClicked and the dialog stays open. Cancelling clears the fields and goes
 * through dismiss(), which then notifies the listener.
 */
package com.dalmetec.android.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.dalmetec.android.SecureString;
import com.dalmetec.android.client.R;

public abstract class PasswordUpdateDialogBase
{
    protected AlertDialog _dialog;
    protected PasswordUpdateDialogListener _listener;

    protected PasswordUpdateDialogBase(PasswordUpdateDialogBase dialog, PasswordUpdateDialogListener listener, Activity activity)
    {
    	// this(...) must run first so _dialog exists before copyFieldsFromDialog, a subclass
    	// override called from within the constructor, reads the old dialog.
    	this(listener, activity);
        copyFieldsFromDialog(dialog);
    }

    protected PasswordUpdateDialogBase(PasswordUpdateDialogListener listener, Activity activity)
    {
		_listener = listener;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    	dialogBuilder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_administration_updatepassword, null));

    	// A null listener is given here; the real click handler is set in onShow below, once the
    	// button exists. That handler replaces the builder's default behaviour of dismissing the
    	// dialog on click.
    	dialogBuilder.setPositiveButton(R.string.str_mob_administrationaction_password_update, null);
        dialogBuilder.setNegativeButton(R.string.str_mob_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// cancel() fires the OnCancelListener below, so pressing Cancel also clears the
            	// fields and reports the dismissal.
            	dialog.cancel();
            }
        });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Fields are cleared before dismiss(), so typed passwords are not left in the
                // views.
                clearTextFields();
                dismiss();
            }
        });

        _dialog = dialogBuilder.create();
		_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                _dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	onSubmitClicked();
                    }
                });
            }
        });
    }

	protected abstract void onSubmitClicked();
    protected abstract void clearTextFields();
	protected abstract void copyFieldsFromDialog(PasswordUpdateDialogBase dialog);

	// Public methods

	public void show()
	{
		_dialog.show();
    }

    public void dismiss()
    {
    	_dialog.dismiss();

    	// The listener is optional; without it, dismiss() only closes the dialog.
    	if (_listener != null)
    	{
    		_listener.onDialogDismissed();
    	}
    }

    public void setSubmitButtonEnabled(boolean enabled)
    {
    	// This is intended for use after show(), since the positive button is created together
    	// with the dialog's content.
    	_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    // Interfaces

    public interface PasswordUpdateDialogListener
    {
		/**
		 * PasswordUpdateDialog always passes null for verifyPassword.
		 */
		void onUpdateSubmitted(SecureString newPassword, SecureString verifyPassword);
		void onDialogDismissed();
    }
}
