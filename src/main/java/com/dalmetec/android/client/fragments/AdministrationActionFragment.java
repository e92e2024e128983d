/*
 * Shows lock/unlock and password-reset actions for the account the host activity has selected, and
 * sends them to the service through runRequest. The host activity must implement
 * AdministrationActionFragmentListener, which supplies the user id, name and lock state and stores
 * the new lock state. The admin level comes from the default shared preferences and decides which
 * action panel appears. Lock toggles go through LockToggleRequestManager, which lets only one
 * request run at a time and flips the listener's lock state on success. The password dialog is
 * closed in onDetach and reopened in onAttach, so it follows the fragment to each new activity.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalmetec.android.Request;
import com.dalmetec.android.SecureString;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.views.PasswordUpdateDialog;
import com.dalmetec.android.client.views.PasswordUpdateDialogBase;
import com.dalmetec.android.services.OnBaseService;

public class AdministrationActionFragment extends ServiceFragment implements PasswordUpdateDialogBase.PasswordUpdateDialogListener
{
    private AdministrationActionFragmentListener _listener;

    private PasswordUpdateDialogBase _passwordUpdateDialog;
    private boolean _dialogShowing;

    /**
     * The value -1 means the preference has not been read yet, so it is loaded once and kept when
     * the view is recreated; a missing preference gives 0, which hides both action panels.
     */
    private long adminLevel = -1;
    private LockToggleRequestManager _lockToggleRequestManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_administration_action, container, false);

        _lockToggleRequestManager = new LockToggleRequestManager();

        if (adminLevel == -1) {
            adminLevel = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("prefAdministrationAdminLevel", 0);
        }

        final View adminElevatedPanel = rootView.findViewById(R.id.fragment_administration_action_admin_elevated);
        final View adminPasswordPanel = rootView.findViewById(R.id.fragment_administration_action_admin_password);

        // A level above 1 shows only the elevated panel, exactly 1 shows only the password panel,
        // and 0 or a negative level hides both; for example, level 2 shows the elevated panel and
        // hides the password panel.
        adminElevatedPanel.setVisibility(adminLevel > 1 ? View.VISIBLE : View.GONE);
        adminPasswordPanel.setVisibility(adminLevel == 1 ? View.VISIBLE : View.GONE);

        // Tapping the password panel sends the same lock toggle as the lock button, so both share
        // the one-request-at-a-time guard.
        adminPasswordPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                _lockToggleRequestManager.toggle();
            }
        });

        final ToggleButton lockButton = (ToggleButton) rootView.findViewById(R.id.fragment_administrationaction_lockbutton);
        // The dialog click listener is set on this button's parent, so the whole row opens the
        // password dialog.
        final View updatePasswordButton = rootView.findViewById(R.id.fragment_administration_updatepasswordbtn);
        // The update is posted because updateLockToggleButton reads getView(), which stays null
        // until onCreateView has returned.
        lockButton.post(new Runnable() {
            @Override
            public void run()
            {
                updateLockToggleButton();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                _lockToggleRequestManager.toggle();
            }
        });

        ((View) updatePasswordButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showUpdateDialog();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach()
    {
        // The dialog was built with the activity being detached, so it is closed before the
        // fragment loses that activity. Closing it reports onDialogDismissed, so the dialog and
        // the showing flag are set again for onAttach to reopen it from this one.
        if (_passwordUpdateDialog != null) {
            PasswordUpdateDialogBase dialog = _passwordUpdateDialog;
            dialog.dismiss();
            _passwordUpdateDialog = dialog;
            _dialogShowing = true;
        }
        super.onDetach();
    }

    private void showUpdateDialog()
    {
        // The dialog held at this point is passed to the new one: it is null on a first open, or
        // the dialog that onDetach dismissed when the fragment reattaches.
        _passwordUpdateDialog = new PasswordUpdateDialog(_passwordUpdateDialog, this, getActivity());
        _passwordUpdateDialog.show();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming the
            // activity, rather than failing later when a click uses _listener.
            _listener = (AdministrationActionFragmentListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString()
                    + " must implement AdministrationActionFragmentListener");
        }
        // This is true only when onDetach found an open dialog, so the dialog is rebuilt against
        // the new activity.
        if (_dialogShowing) {
            showUpdateDialog();
        }
    }

    private void updateLockToggleButton()
    {
        // The update runs on the UI thread, so request callbacks and toggle() can call it from any
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                final ToggleButton lockButton = (ToggleButton) getView().findViewById(R.id.fragment_administrationaction_lockbutton);
                lockButton.setChecked(_listener.getLockedState());
                // The button stays disabled while a lock or unlock request is outstanding.
                lockButton.setEnabled(!_lockToggleRequestManager._requestLock);
                // The password panel is enabled only while the account is locked.
                getView().findViewById(R.id.fragment_administration_action_admin_password).setEnabled(_listener.getLockedState());

                TextView passwordTarget = (TextView) getView().findViewById(R.id.fragment_administration_action_admin_password_action_target);
                TextView adminTarget = (TextView) getView().findViewById(R.id.fragment_administration_action_admin_elevated_action_target);
                // A locked account shows the unlock wording and an unlocked one shows the lock
                // wording, each filled in with the username.
                if (_listener.getLockedState()) {
                    passwordTarget.setText(getResources().getString(R.string.str_mob_administrationaction_account_target_passadmin_unlock, _listener.getUsername()));
                    adminTarget.setText(getResources().getString(R.string.str_mob_administrationaction_account_target_admin_unlock, _listener.getUsername()));
                } else {
                    passwordTarget.setText(getResources().getString(R.string.str_mob_administrationaction_account_target_passadmin_lock, _listener.getUsername()));
                    adminTarget.setText(getResources().getString(R.string.str_mob_administrationaction_account_target_admin_lock, _listener.getUsername()));
                }
            }
        });
    }

    public void refresh()
    {
        final ToggleButton lockButton = (ToggleButton) getView().findViewById(R.id.fragment_administrationaction_lockbutton);
        getView().post(new Runnable() {
            @Override
            public void run()
            {
                // On a tablet with no user selected (id -1), the view is hidden with INVISIBLE, so
                // it still keeps its layout space.
                if ((_listener.getUserID() == -1) && (_listener.isTablet())) {
                    getView().setVisibility(View.INVISIBLE);
                } else {
                    getView().setVisibility(View.VISIBLE);
                }

                updateLockToggleButton();
            }
        });

        // The manager is null until onCreateView has run. Setting the flag makes a response
        // already in flight leave the lock state alone.
        if (_lockToggleRequestManager != null) {
            _lockToggleRequestManager.refreshingPage();
        }
    }

    @Override
    public void onUpdateSubmitted(SecureString password, SecureString confirmationCode)
    {
        // The user id is read when the form is submitted, not when the dialog opens.
        runRequest(new ChangePasswordRequest(password, _listener.getUserID(), confirmationCode));
    }

    @Override
    public void onDialogDismissed()
    {
        _dialogShowing = false;
        _passwordUpdateDialog = null;
    }

    @Override
    protected void onServiceConnected()
    {

    }

    class ChangePasswordRequest extends Request
    {
        private SecureString password;
        private long id;
        private SecureString userCode;

        ChangePasswordRequest(SecureString password, long id, SecureString userCode)
        {
            this.password = password;
            this.id = id;
            this.userCode = userCode;
        }

        @Override
        protected Object run(OnBaseService service)
        {
            return service.resetPassword(this.password, this.id, this.userCode);
        }

        @Override
        protected void onResponse(Object response)
        {
            // The submit button is re-enabled after any Boolean reply. Only true shows a toast and
            // closes the dialog, so on false it stays open for another try.
            Boolean result = (Boolean) response;
            if (_passwordUpdateDialog != null) {
                _passwordUpdateDialog.setSubmitButtonEnabled(true);
                if (result.booleanValue()) {
                    // Show Success
                    Toast.makeText(getActivity(), getResources().getString(R.string.str_mob_administrationaction_password_update_successful, _listener.getUsername()), Toast.LENGTH_LONG).show();
                    _dialogShowing = false;
                    _passwordUpdateDialog.dismiss();
                }
            }
        }

        @Override
        public void onNullResponse()
        {
            // A null reply counts as a failed attempt: the button comes back and the dialog stays
            // open.
            if (_passwordUpdateDialog != null) {
                _passwordUpdateDialog.setSubmitButtonEnabled(true);
            }
        }
    }

    class UnlockRequest extends Request
    {
        private long id;

        public UnlockRequest(long i)
        {
            id = i;
        }

        @Override
        protected Object run(OnBaseService service)
        {
            return service.unlockAccount(id);
        }

        @Override
        protected void onResponse(Object response)
        {
            // After detach there is no activity, so the callback returns before it reaches the
            // manager, Toast or getResources.
            if (getActivity() == null) {
                return;
            }
            _lockToggleRequestManager.requestCompleted((Boolean) response);
            // A toast is shown only after a successful unlock at password-admin level 1.
            if (((Boolean) response).booleanValue() && adminLevel == 1) {
                Toast.makeText(getActivity(), getResources().getString(R.string.str_mob_administrationaction_account_target_passadmin_lock, _listener.getUsername()), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onNullResponse()
        {
            if (getActivity() == null) {
                return;
            }
            // A null reply counts as failure, so the lock state is left as it was and the button
            // is enabled again.
            _lockToggleRequestManager.requestCompleted(false);
        }
    }

    class LockRequest extends Request
    {
        private long id;

        public LockRequest(long i)
        {
            id = i;
        }

        @Override
        protected Object run(OnBaseService service)
        {
            return service.lockAccount(id);
        }

        @Override
        protected void onResponse(Object response)
        {
            if (getActivity() == null) {
                return;
            }
            // The Boolean result decides in requestCompleted whether the lock state flips.
            _lockToggleRequestManager.requestCompleted((Boolean) response);
        }

        @Override
        public void onNullResponse()
        {
            if (getActivity() == null) {
                return;
            }
            _lockToggleRequestManager.requestCompleted(false);
        }
    }

    /**
     * Keeps lock and unlock requests in order: one may run at a time, and a page refresh during a
     * request stops its reply from changing the lock state.
     */
    class LockToggleRequestManager
    {
        /**
         * This is true from the moment a toggle starts until its reply or null reply arrives.
         */
        private boolean _requestLock;
        /**
         * refreshingPage sets this and each new toggle clears it.
         */
        private boolean _responseLock;

        public void toggle()
        {
            // A tap while a request is in flight does nothing, so a double tap sends only one
            // request.
            if (!_requestLock) {
                _requestLock = true;
                _responseLock = false;
                updateLockToggleButton();

                // The direction comes from the current state: a locked account gets UnlockRequest
                // and an unlocked one gets LockRequest.
                if (_listener.getLockedState()) {
                    runRequest(new UnlockRequest(_listener.getUserID()));
                } else {
                    runRequest(new LockRequest(_listener.getUserID()));
                }
            }
        }

        public void requestCompleted(final boolean success)
        {
            _requestLock = false;
            // Example: the account is locked and an unlock succeeds with no refresh in between, so
            // setLockedState(false) is called. If refresh() ran meanwhile, the state stays as it
            // is and only the button is updated.
            if (success && (!_responseLock)) {
                _listener.setLockedState(!_listener.getLockedState());
            }
            updateLockToggleButton();
        }

        public void refreshingPage()
        {
            _responseLock = true;
        }
    }

    /**
     * Implemented by the host activity. In refresh(), getUserID returning -1 means no user is
     * selected.
     */
    public interface AdministrationActionFragmentListener
    {
        boolean isTablet();

        long getUserID();

        String getUsername();

        boolean getLockedState();

        void setLockedState(boolean isLocked);
    }
}
