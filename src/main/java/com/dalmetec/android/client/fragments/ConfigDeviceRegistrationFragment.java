/*
 * A form fragment that sends a device registration request with a first name, last name, username
 * and email. It binds to OnBaseDeviceRegistrationService in onAttach and unbinds in onDetach. The
 * register button shows a progress dialog and starts RegistrationAsyncTask, which calls the bound
 * service in the background. When the task finishes, it dismisses the dialog, hands the result
 * string to the host activity, and shows the already-registered label on success. A stored
 * "deviceToken" preference also shows that label. A dialog open at detach is shown again on the
 * next attach if the request has not finished by then.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.services.OnBaseDeviceRegistrationService;

public class ConfigDeviceRegistrationFragment extends Fragment {
    // Used for communication between the user interface and the calling activity
    private DeviceRegistrationSettingsListener _listener;

    private ProgressDialog _progressDialog;
    /**
     * Set when the dialog was showing at detach, so the next attach shows a new dialog for the new
     * activity, unless the registration has ended by then.
     */
    private boolean _showProgressDialog = false;
    /**
     * Set by the connection while an activity is attached; null before binding completes and after
     * a disconnect. The task reads it on a background thread.
     */
    private OnBaseDeviceRegistrationService _service;
    private ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // A connection that arrives after detach is ignored, so _service stays null.
            if (getActivity() != null) {
                _service = ((OnBaseDeviceRegistrationService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _service = null;
        }
    };

    public interface DeviceRegistrationSettingsListener {
        void onRegistrationComplete(String resultMessage);
    }

    private void bindService() {
        Intent intent = new Intent();
        intent.setClassName(getActivity().getPackageName(), OnBaseDeviceRegistrationService.class.getName());
        // Binding goes through the application context, and onDetach unbinds through the same
        // context.
        getActivity().getApplicationContext().bindService(intent, _connection, Context.BIND_AUTO_CREATE);
    }

    private void showProgressDialog() {
        // The dialog belongs to the current activity, and each call replaces the stored reference.
        _progressDialog = new ProgressDialog(getActivity());
        _progressDialog.setMessage(getString(R.string.str_mob_pleasewait));
        _progressDialog.setIndeterminate(true);
        _progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config_device_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText firstNameField = (EditText) view.findViewById(R.id.first_name);
        final EditText lastNameField = (EditText) view.findViewById(R.id.last_name);
        final EditText usernameField = (EditText) view.findViewById(R.id.username);
        final EditText emailField = (EditText) view.findViewById(R.id.email);
        Button button = (Button) view.findViewById(R.id.register_button);

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgressDialog();
                    // The fields are passed in a fixed order and count: first name, last name,
                    // username, email. doInBackground depends on both.
                    new RegistrationAsyncTask().execute(firstNameField, lastNameField, usernameField, emailField);
                }
            });
        }

        // The header is shown only on tablets.
        if (Utility.isTablet(getActivity()))
            view.findViewById(R.id.header).setVisibility(View.VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The key's presence alone shows the label, whatever value it holds.
        if (prefs.contains("deviceToken")) {
            view.findViewById(R.id.already_registered).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The service is bound before the host is checked, so a failed cast still leaves a binding
        // in place.
        bindService();
        try {
            _listener = (DeviceRegistrationSettingsListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement DeviceRegistrationSettingsListener");
        }

        if (_showProgressDialog) {
            _showProgressDialog = false;
            showProgressDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getApplicationContext().unbindService(_connection);

        // A dialog is tied to the window of the activity it was made for. It is dismissed here,
        // and the flag has onAttach build a new one.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
            _showProgressDialog = true;
        }
    }

    private class RegistrationAsyncTask extends AsyncTask<EditText, Void, String> {
        @Override
        protected String doInBackground(EditText... params) {
            String response = null;
            // Any other number of fields skips the request, and the task returns null.
            if (params.length == 4) {
                EditText firstNameField = params[0];
                EditText lastNameField = params[1];
                EditText usernameField = params[2];
                EditText emailField = params[3];

                // A missing field gives a null value, which is passed to the service unchanged.
                String firstName = (firstNameField != null ? firstNameField.getText().toString() : null);
                String lastName = (lastNameField != null ? lastNameField.getText().toString() : null);
                String username = (usernameField != null ? usernameField.getText().toString() : null);
                String email = (emailField != null ? emailField.getText().toString() : null);
                // This requires the service connection to have completed before the task runs.
                response = _service.sendRegistrationRequest(firstName, lastName, username, email);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses the most recently created dialog, since showProgressDialog replaces the
            // reference each time. The request is over, so no dialog is shown again on reattach.
            _progressDialog.dismiss();
            _showProgressDialog = false;

            if (_listener != null)
                _listener.onRegistrationComplete(result);

            // Success is detected only by matching the localized completion string. Null or any
            // other text leaves the label hidden. Without a view there is no label; a later view
            // shows it from the stored device token.
            if (getView() != null && result != null && result.equals(getString(R.string.str_mob_registration_complete)))
                getView().findViewById(R.id.already_registered).setVisibility(View.VISIBLE);
        }
    }
}
