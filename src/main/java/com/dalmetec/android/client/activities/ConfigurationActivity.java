package com.dalmetec.android.client.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.fragments.ConfigDeviceRegistrationFragment;
import com.dalmetec.android.client.fragments.ConfigGeneralSettingsFragment;
import com.dalmetec.android.client.fragments.ConfigSettingsListFragment;
import com.dalmetec.android.client.fragments.ConfigThirdPartyNoticesFragment;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.ConfigSettingGroup;

import java.util.ArrayList;

/**
 * The settings: a list of setting groups (general, device registration while the broker uses it,
 * third-party notices) and the selected group's fragment. Tablets show both side by side; phones
 * show the group over the list, and Back returns to the list. The extra
 * com.dalmetec.android.SETTING_GROUP names a group title to open. The result is RESULT_FIRST_USER,
 * which holds back the launcher's automatic login, while the settings do not allow a login: no
 * server address, or device registration required and not done; otherwise RESULT_OK.
 */
public class ConfigurationActivity extends ServiceFragmentActivity implements
        ConfigSettingsListFragment.ConfigSettingsListListener,
        ConfigGeneralSettingsFragment.GeneralSettingsListener,
        ConfigDeviceRegistrationFragment.DeviceRegistrationSettingsListener
{
    private ConfigSettingsListFragment _listFragment;
    private ConfigSettingGroup _generalGroup;
    private ConfigSettingGroup _registrationGroup;
    private CharSequence _label;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        _label = getTitle();

        findViewById(R.id.actionbarbutton_home).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Utility.goHome(getPackageName(), LaunchActivity.class.getName(), ConfigurationActivity.this);
            }
        });

        // Fragments restored after recreation are found by their tag, the group title.
        _generalGroup = group(R.string.str_mob_general_settings, new ConfigGeneralSettingsFragment());
        _registrationGroup = group(R.string.str_mob_device_registration, new ConfigDeviceRegistrationFragment());
        ArrayList<ConfigSettingGroup> groups = new ArrayList<ConfigSettingGroup>();
        groups.add(_generalGroup);
        if (OnBaseService.isDeviceRegistrationEnabled())
            groups.add(_registrationGroup);
        groups.add(group(R.string.str_mob_third_party_notices, new ConfigThirdPartyNoticesFragment()));

        _listFragment = (ConfigSettingsListFragment)getSupportFragmentManager().findFragmentById(R.id.config_settingslist);
        _listFragment.setFragmentList(groups);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                updateTitle();
            }
        });
        updateTitle();

        // After recreation the fragment manager has restored the shown group already.
        if (savedInstanceState == null)
        {
            String title = getIntent().getStringExtra("com.dalmetec.android.SETTING_GROUP");
            for (int i = 0; i < groups.size(); i++)
            {
                if (groups.get(i).getTitle().equals(title))
                {
                    if (Utility.isTablet(this))
                        _listFragment.selectItem(i);
                    onSettingSelected(groups.get(i));
                    return;
                }
            }
            // A tablet shows the first group, whose row the list checks.
            if (Utility.isTablet(this))
                onSettingSelected(groups.get(0));
        }
    }

    private ConfigSettingGroup group(int titleId, Fragment fragment)
    {
        String title = getString(titleId);
        Fragment restored = getSupportFragmentManager().findFragmentByTag(title);
        return new ConfigSettingGroup(title, (restored != null) ? restored : fragment);
    }

    /**
     * A phone titles the shown group with its name, and the list with the activity label.
     */
    private void updateTitle()
    {
        Fragment detail = getSupportFragmentManager().findFragmentById(R.id.config_detail);
        setTitle((detail != null && !Utility.isTablet(this)) ? detail.getTag() : _label);
    }

    @Override
    public void onSettingSelected(ConfigSettingGroup group)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.config_detail, group.getFragment(), group.getTitle());
        if (!Utility.isTablet(this))
            transaction.hide(_listFragment).addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void updateServerAddress(String serverAddressInput)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("broker", serverAddressInput).commit();

        // The service forgets the old server's address, session and registration probe.
        if (getService() != null)
        {
            getService().clearServerInfo();
            getService().setReauth(false);
            getService().clearUser();
        }
        OnBaseService.clearDeviceRegistrationStatus();
        updateRegistrationGroup();

        if (serverAddressInput.trim().length() > 0)
        {
            runRequest(new StartupInfoRequest());
            refresh();
        }
    }

    @Override
    public void updateDatasource(String datasourceInput)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("datasource", datasourceInput).commit();

        // The service caches the datasource with the address.
        if (getService() != null)
            getService().clearServerInfo();
    }

    @Override
    public void onRegistrationComplete(String resultMessage)
    {
        Toast.makeText(this, (resultMessage != null) ? resultMessage : getString(R.string.str_mob_registration_failed),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Probes the broker for device registration once it has an address and no probe result.
     */
    @Override
    protected void refresh()
    {
        if (!OnBaseService.isDeviceRegistrationChecked() && Utility.getBrokerServerUrl(this).length() > 0)
            runRequest(new RegistrationCheckRequest());
    }

    private void updateRegistrationGroup()
    {
        if (OnBaseService.isDeviceRegistrationEnabled())
            _listFragment.addSettingGroup(1, _registrationGroup);
        else
            _listFragment.removeSettingGroup(_registrationGroup);
    }

    @Override
    public void finish()
    {
        // Clearing the focus makes the settings fragment pass on an edit it still holds, so the
        // result below sees it.
        View focus = getCurrentFocus();
        if (focus != null)
            focus.clearFocus();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean noLogin = prefs.getString("broker", "").trim().length() == 0
                || (OnBaseService.isDeviceRegistrationEnabled() && !prefs.contains("deviceToken"));
        setResult(noLogin ? RESULT_FIRST_USER : RESULT_OK);
        super.finish();
    }

    /**
     * Reads whether the new server has several datasources; GetStartupInfo needs no session.
     */
    private final class StartupInfoRequest extends Request
    {
        @Override
        protected Object run(OnBaseService service)
        {
            return service.getStartupInfo();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onResponse(Object response)
        {
            boolean hasMultipleDatasources = ((Pair<Boolean, Boolean>)response).second;
            PreferenceManager.getDefaultSharedPreferences(ConfigurationActivity.this).edit()
                    .putBoolean("hasMultipleDatasources", hasMultipleDatasources).commit();

            ConfigGeneralSettingsFragment general = (ConfigGeneralSettingsFragment)_generalGroup.getFragment();
            if (general.getView() != null)
                general.setDatasourceFieldVisibility(hasMultipleDatasources);
        }

        @Override
        public boolean isSessionRequired()
        {
            return false;
        }
    }

    /**
     * The probe does network I/O, so it runs as a request; it needs no session.
     */
    private final class RegistrationCheckRequest extends Request
    {
        @Override
        protected Object run(OnBaseService service)
        {
            return service.verifyDeviceRegistrationConfig();
        }

        @Override
        protected void onResponse(Object response)
        {
            updateRegistrationGroup();
        }

        @Override
        public boolean isSessionRequired()
        {
            return false;
        }
    }
}
