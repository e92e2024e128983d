/*
 * Fills in the password dialog with a new-password field and a verify field. On submit it rejects
 * empty or unequal entries with a toast, and otherwise sends the new password to the listener as a
 * SecureString. When built from an earlier dialog, the typed text is copied into SecureString
 * caches during construction. show() then writes that text into the new fields and cleans the
 * caches.
 */
package com.dalmetec.android.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmetec.android.SecureString;
import com.dalmetec.android.client.R;

public class PasswordUpdateDialog
    extends PasswordUpdateDialogBase
{
    /**
     * These fields are filled by copyFieldsFromDialog while the superclass constructor runs,
     * before this class's field initializers. Giving either field an initializer such as "= null"
     * would wipe the copied values. Each is null when nothing is waiting to be restored.
     */
    private SecureString _pendingPassword;
    private SecureString _pendingVerifyPassword;

    public PasswordUpdateDialog(PasswordUpdateDialogListener listener, Activity activity)
    {
	    super(listener, activity);
    }

	/**
	 * The base constructor builds the new AlertDialog first and then calls
	 * copyFieldsFromDialog(dialog), which reads the old dialog's fields into the pending caches.
	 */
	public PasswordUpdateDialog(PasswordUpdateDialogBase dialog, PasswordUpdateDialogListener listener, Activity activity)
    {
    	super(dialog, listener, activity);
    }

	@Override
	protected void onSubmitClicked()
	{
		EditText newPassword = (EditText) _dialog.findViewById(R.id.new_password_field);
		EditText verifyPassword = (EditText) _dialog.findViewById(R.id.verify_password_field);

		// Check if values are empty
        if (newPassword.getText().length() == 0 || verifyPassword.getText().length() == 0)
        {
            // The empty check runs first, so two blank fields show the empty message instead of
            // passing the equality test below.
            Toast.makeText(_dialog.getContext(), R.string.str_mob_administrationaction_password_empty, Toast.LENGTH_SHORT).show();
        }

        // Check if values are mismatched
		else if (!newPassword.getText().toString().equals(verifyPassword.getText().toString()))
		{
			// The two entries are compared as plain Strings, so case and whitespace differences
			// count as a mismatch.
			Toast.makeText(_dialog.getContext(), R.string.STR_MOB_PASSWORDCONFIRMATIONFAILED, Toast.LENGTH_SHORT).show();
		}

        // Send password
		else
		{
			// Only the new password is sent and the verify argument is null, because both entries
			// are already known to be equal here.
			_listener.onUpdateSubmitted(new SecureString(newPassword.getText().toString()), null);
			clearTextFields();

			// Disable the submit button until the parent re-enables it
			this._dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	@Override
	protected void clearTextFields()
	{
		EditText newPassword = (EditText) _dialog.findViewById(R.id.new_password_field);
		EditText verifyPassword = (EditText) _dialog.findViewById(R.id.verify_password_field);

		newPassword.setText("");
		verifyPassword.setText("");
	}

	@Override
	protected void copyFieldsFromDialog(PasswordUpdateDialogBase dialog)
	{
		if (dialog != null)
		{
			// The text is read from the other dialog's AlertDialog, not from this one's, because
			// the new dialog has not been shown yet.
			EditText newPassword = (EditText) dialog._dialog.findViewById(R.id.new_password_field);
			EditText verifyPassword = (EditText) dialog._dialog.findViewById(R.id.verify_password_field);

			_pendingPassword = new SecureString(newPassword.getText().toString());
			_pendingVerifyPassword = new SecureString(verifyPassword.getText().toString());
		}
	}

	@Override
	public void show()
    {
		// The fields are looked up only after super.show(), once the AlertDialog has installed its
		// content view.
		super.show();

		// Restore cached values
		if (_pendingPassword != null)
		{
			EditText newPassword = (EditText) _dialog.findViewById(R.id.new_password_field);

			newPassword.setText(_pendingPassword);

			// The cache is cleaned and nulled after it is copied into the field, so a later show()
			// does not restore the same text again.
			_pendingPassword.clean();
			_pendingPassword = null;
		}

		if (_pendingVerifyPassword != null)
		{
			EditText verifyPassword = (EditText) _dialog.findViewById(R.id.verify_password_field);

			verifyPassword.setText(_pendingVerifyPassword);

			_pendingVerifyPassword.clean();
			_pendingVerifyPassword = null;
		}
    }
}
