/*
 * Shows and edits general connection settings: a server address, an optional datasource field and
 * a workflow auto-expand checkbox. Initial values come from the default shared preferences under
 * "broker", "datasource" and "wf_autoexpand". Edited server address and datasource text goes back
 * to the host activity through GeneralSettingsListener, while the checkbox writes its own
 * preference directly. Text is reported on focus change, on an editor action and again in onPause,
 * and onResume reloads the server address from preferences.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalmetec.android.client.R;

public class ConfigGeneralSettingsFragment extends Fragment
{
    /**
     * Implemented by the host activity; the fragment passes the raw field text and never writes
     * these two preferences itself.
     */
    public interface GeneralSettingsListener {
        void updateServerAddress(String serverAddressInput);
        void updateDatasource(String datasourceInput);
    }

    private Context context;
    private GeneralSettingsListener _listener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        this.context = activity;

        try {
            // The cast failure is rethrown with a message naming the missing interface, so a host
            // without it fails at attach time rather than at the first edit.
            _listener = (GeneralSettingsListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement GeneralSettingsListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.context = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_config_general_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	final EditText brokerEdit = (EditText)view.findViewById(R.id.server_address);
    // Must run before the focus check below, which reads the text this fills in from the "broker"
    // preference.
    setServerAddressText(view);

    // If a server address is already set, focus the dummy focus field instead
    View dummyFocus = view.findViewById(R.id.dummyFocus);
    if(brokerEdit.getText().length() > 0) {
        if(dummyFocus != null) {
            dummyFocus.requestFocus();
        }
    } else {
        brokerEdit.requestFocus();
    }

    // Fires on both gaining and losing focus; updateServerAddress drops calls where the text still
    // matches the stored value.
    brokerEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // server address may have changed
            updateServerAddress();
        }
    });
    
    brokerEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // server address may have changed
            updateServerAddress();
            // Returning true marks every editor action as handled, so the keyboard's default
            // handling for that action is not run.
            return true;
        }
    });

    // The datasource row is shown only when this flag is stored as true; with no stored value it
    // stays hidden.
    final boolean hasMultipleDatasources = prefs.getBoolean("hasMultipleDatasources", false);
    final TextView datasourceLabel = (TextView)view.findViewById(R.id.datasource_label);
    final EditText datasourceEdit = (EditText)view.findViewById(R.id.datasource);
    if(hasMultipleDatasources) {
        datasourceLabel.setVisibility(View.VISIBLE);
        datasourceEdit.setVisibility(View.VISIBLE);
    } else {
        datasourceLabel.setVisibility(View.GONE);
        datasourceEdit.setVisibility(View.GONE);
    }

    // The field is filled even when hidden, so onPause still reports the stored text when the row
    // is not shown.
    datasourceEdit.setText(prefs.getString("datasource", ""));

    datasourceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // datasource may have changed
            updateDatasource();
        }
    });

    datasourceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // datasource may have changed
            updateDatasource();
            return true;
        }
    });
    
    CheckBox expandQueuesCheck = (CheckBox)view.findViewById(R.id.workflow_autoexpand_queues);
    if (expandQueuesCheck != null) {
    	// default to WF auto-expand
    	expandQueuesCheck.setChecked(prefs.getBoolean("wf_autoexpand", true));
    	expandQueuesCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// commit() writes synchronously, so the value is stored before the callback
				// returns; this setting never goes through the listener.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("wf_autoexpand", isChecked).commit();
			}
    	});
    }
    }

    
    /**
     * Replaces whatever is typed with the "broker" preference; used at view creation and on every
     * resume.
     */
    private void setServerAddressText(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final EditText brokerEdit = (EditText)view.findViewById(R.id.server_address);
        brokerEdit.setText(prefs.getString("broker", ""));
    }

    /**
     * Finds the field through getView(), so a view must exist; it reports only when the field text
     * differs from the stored "broker" value. Example: stored "host:1" and typed "host:2" calls
     * the listener with "host:2", while stored "" and an empty field calls nothing.
     */
    private void updateServerAddress(){
        EditText brokerEdit = (EditText)getView().findViewById(R.id.server_address);

        if (_listener != null && brokerEdit != null && brokerEdit.getText() != null) {
            // Do not update the preferences if not needed
            if(!PreferenceManager.getDefaultSharedPreferences(context).getString("broker", "")
                    .equals(brokerEdit.getText().toString()))
            {
                _listener.updateServerAddress(brokerEdit.getText().toString());
            }
        }
    }

    /*
     * Given a boolean, show or hide the datasource fields in this class.
     * The datasource text is cleared either way.
     */
    public void setDatasourceFieldVisibility(boolean visible) {
        final TextView datasourceLabel = (TextView)getView().findViewById(R.id.datasource_label);
        final EditText datasourceEdit = (EditText)getView().findViewById(R.id.datasource);
        datasourceEdit.setText("");

        if(visible) {
            datasourceLabel.setVisibility(View.VISIBLE);
            datasourceEdit.setVisibility(View.VISIBLE);
        } else {
            datasourceLabel.setVisibility(View.GONE);
            datasourceEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the text whenever the listener and field exist, with no comparison against the
     * stored "datasource" value, unlike the server address.
     */
    private void updateDatasource(){
        EditText datasourceEdit = (EditText)getView().findViewById(R.id.datasource);

        if (_listener != null && datasourceEdit != null && datasourceEdit.getText() != null)
            _listener.updateDatasource(datasourceEdit.getText().toString());
    }

    /**
     * Reports both fields before the fragment leaves the foreground, so text typed without a focus
     * change or editor action still reaches the host.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateServerAddress();
        updateDatasource();
    }

    /**
     * Replaces the field text with the "broker" preference as it stands when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        setServerAddressText(getView());
    }

    @Override
    public void onDestroyView()
    {
      super.onDestroyView();
    }
}
