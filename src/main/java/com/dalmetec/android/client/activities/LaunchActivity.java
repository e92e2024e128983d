/*
 * Shows a grid of this app's own module activities, filtered by a bitmask of the modules the user
 * may use, and handles login, logout, EULA acceptance, device-registration prompts and shortcut
 * creation around that grid. refresh takes the mask from shared preferences or fetches it with
 * LoadModuleRequest. That request's response saves the mask, rebuilds the grid through setupGrid
 * and opens any module the user tapped before logging in. ModuleGridAdapter queries the package
 * manager and uses the mask and group metadata to choose the cells. A pending mobile pop action,
 * marked by an intent extra together with OnBaseMobilePopManager's static state, runs once the
 * service no longer needs authentication.
 */
package com.dalmetec.android.client.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetec.android.DisappearingAlertDialog;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.OnBaseMobilePopManager.MobilePopAction;
import com.dalmetec.android.client.OnBaseMobilePopManager.MobilePopLock;
import com.dalmetec.android.client.R;
import com.dalmetec.android.receivers.ResetActivityReceiver;
import com.dalmetec.android.receivers.VisibilityReceiver;
import com.dalmetec.android.services.OnBaseService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Main activity for launching module activities.
 */
public class LaunchActivity extends ServiceActivity
{
   /**
    * Request code used both by the registration prompt and by the configuration grid cell, so
    * onActivityResult handles both returns the same way.
    */
   private static final int CONFIG_REQUEST = 0;

   /**
    * Bitmask of granted modules. A cell or mobile pop action is allowed only when every bit it
    * requires is set here.
    */
   private long availableModules;
   /**
    * True while the activity was started with ACTION_CREATE_SHORTCUT. A grid tap then returns a
    * shortcut instead of launching the module.
    */
   private boolean shortcutMode = false;
   /**
    * When true, refresh skips the stored-module and server steps entirely. It is set while the
    * EULA is pending and when configuration returns RESULT_FIRST_USER.
    */
   private boolean suppressLogin = false;
   /**
    * Module the user tapped while logged out. LoadModuleRequest.onResponse starts it after login
    * and clears it.
    */
   private Intent loginNavigationIntent = null;

   private static final float DIALOG_PADDING_DP = 16;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_launcher);

      // Registration order matters: this unregisters before any EULA dialog is shown.
      ResetActivityReceiver.unregister(this);

      // The EULA task sets suppressLogin in onPreExecute, so refresh will not start a login until
      // the user accepts.
      if (!Utility.isEulaAccepted(this))
         new ReadEulaTask().execute();

      // Unregister the visibility receiver
      VisibilityReceiver.unregister(this);
   }

   @Override
   protected void refresh()
   {
      // Reset the mask before rebuilding, so the first grid shows only cells whose activity has no
      // meta-data at all, or group containers, until the real mask is known.
      availableModules = 0;
      setupGrid();
      updateLastLoginTime();

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      // The branches run in priority order: stored modules, then the one-time registration check,
      // then the registration prompt, and last a server request.
      if (prefs.contains("broker") && !suppressLogin)
      {
         // Use the available modules stored in preferences, if any
         if (loadAvailableModules())
            return;

         // If it hasn't been checked yet, verify that the config doesn't have invalid reg settings
         if (!OnBaseService.isDeviceRegistrationChecked())
            new CheckDeviceRegistrationConfig().execute();
         // If reg is enabled and we're not registered yet, prompt the user
         else if (OnBaseService.isDeviceRegistrationEnabled() && !prefs.contains("deviceToken"))
         {
            DisappearingAlertDialog alert = new DisappearingAlertDialog(this);
            alert.setMessage(getString(R.string.str_mob_registration_required));
            alert.setIcon(0);
            alert.setTitle(R.string.str_mob_device_registration);
            alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.str_mob_yes), new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Take the user to the settings page
                        Intent i = new Intent();
                        // Opens configuration directly on the registration group; its result feeds
                        // onActivityResult through CONFIG_REQUEST.
                        i.setClassName(getPackageName(), ConfigurationActivity.class.getName());
                        i.putExtra("com.dalmetec.android.SETTING_GROUP", getString(R.string.str_mob_device_registration));
                        startActivityForResult(i, CONFIG_REQUEST);
                        dialog.dismiss();
                     }
                  });

            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.str_mob_no), new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        dialog.cancel();
                     }
                  });
            alert.show();
         }
         // Otherwise load the available modules from the server unless a password change is needed
         else if (!getService().needsPasswordChange())
            runRequest(new LoadModuleRequest());
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // Suppress login when the configuration activity returns RESULT_FIRST_USER
      if (requestCode == CONFIG_REQUEST)
         suppressLogin = resultCode == RESULT_FIRST_USER;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      setupActionBar();
      updateLastLoginTime();

      // Reset the mobile pop lock
      OnBaseMobilePopManager.lock = MobilePopLock.MOBILE_POP_LOCK_NONE;

      // When the session needs authentication, open password dialogs are closed and cached data
      // dropped so nothing from the old session stays visible.
      if (getService() != null && getService().needsAuth())
      {
         forceClosePasswordChangeDialog();
         getService().clearCache();
      }

      if (getIntent().hasExtra("com.dalmetec.android.BROKER_INFO"))
      {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         String brokerInfo = getIntent().getExtras().getString("com.dalmetec.android.BROKER_INFO");
         // Only a broker value that differs from the stored one triggers the reset below, so
         // redelivering the same extra does nothing.
         if (brokerInfo != null && !brokerInfo.equals(prefs.getString("broker", "")))
         {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("broker", brokerInfo);
            editor.commit();

            // User and server info are cleared before the disconnect, which is sent for the
            // current session id with the TIMEOUT reason.
            if (getService() != null)
            {
               getService().setReauth(false);
               getService().clearUser();
               getService().clearServerInfo();
               getService().runDisconnect(getService().getSessionId(), "com.dalmetec.android.TIMEOUT");
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.options_launcher, menu);
      return false;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Login
      if (item.getItemId() == R.id.options_launcher_login)
      {
         getService().clearCache();
         getService().forceAuth();
         runRequest(new LoadModuleRequest());
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Login is offered only when a broker is configured and the service currently needs
      // authentication.
      menu.findItem(R.id.options_launcher_login).setEnabled(getService().needsAuth() && prefs.contains("broker"));
      return true;
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      checkShortcutMode(intent);
      // setIntent must come before the checks below, because setupGrid and performMobilePopAction
      // read getIntent rather than this parameter.
      setIntent(intent);

      //If mobile pop action, check if logged in - if not, launch login prompt
      if (intent.getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false) && OnBaseMobilePopManager.mobilePopAction != MobilePopAction.MOBILE_POP_ACTION_NONE)
      {
         if (getService() != null && !getService().needsAuth())
         {
            // The flag is cleared before the action runs. Otherwise performMobilePopAction's own
            // setupGrid call would see it still true and start the action again.
            intent.putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
            performMobilePopAction();
         }
         else
            promptForLogin();
      }
   }

   /**
    * Updates the last log-in message text view.
    */
   private void updateLastLoginTime()
   {
      TextView textView = (TextView)findViewById(R.id.text_view_last_login);

      // The view is null-checked rather than assumed present in the current layout.
      if (textView != null)
      {
         if (getService() != null && !Utility.isNullOrEmpty(getService().getLastLoginTime()))
            textView.setText(getString(R.string.str_mob_last_login, getService().getLastLoginTime()));
         else
            textView.setText(null);
      }
   }

   /**
    * Attempts to load the list of modules available to this user from shared preferences.
    *
    * @return True if available modules were loaded from shared preferences.
    */
   private boolean loadAvailableModules()
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      // The long key is preferred; it holds the mask LoadModuleRequest saves after each successful
      // fetch.
      if (prefs.contains("prefAvailableModules"))
      {
         availableModules = prefs.getLong("prefAvailableModules", 0);
         setupGrid();

         return true;
      }
      else if (prefs.contains("availableModules"))
      {
         // Migrate the old int packed available modules
         availableModules = prefs.getInt("availableModules", 0);
         setupGrid();

         SharedPreferences.Editor editor = prefs.edit();
         editor.putLong("prefAvailableModules", availableModules);
         editor.remove("availableModules");
         editor.commit();

         return true;
      }

      return false;
   }

   /**
    * Checks the execution mode for this activity.
    *
    * @param intent The Intent to check
    */
   private void checkShortcutMode(Intent intent)
   {
      // If the intent action was "create shortcut", then set the title bar text appropriately
      shortcutMode = Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction());
      // Both views are dereferenced without null checks, so the activity_launcher layout must
      // contain them.
      TextView tv = (TextView)findViewById(R.id.titlebar_txtvTitle);
      ImageView iv = (ImageView)findViewById(R.id.titlebar_logo);

      if (shortcutMode)
      {
         tv.setText(R.string.str_mob_shortcut_selector);
      }
      else
      {
         // Outside shortcut mode the text title is hidden in favour of the logo.
         tv.setVisibility(View.GONE);
         iv.setVisibility(View.VISIBLE);

         setupActionBar();
      }

      ImageButton loginButton = (ImageButton)findViewById(R.id.actionbarbutton_login);
      ImageButton logoutButton = (ImageButton)findViewById(R.id.actionbarbutton_logout);

      loginButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // A manual login must not reopen a module tapped earlier, so the pending navigation
               // is dropped.
               loginNavigationIntent = null;
               promptForLogin();
            }
         });

      loginButton.setOnLongClickListener(new View.OnLongClickListener()
         {
            @Override
            public boolean onLongClick(View v)
            {
               return Utility.showTooltip(getString(R.string.str_mob_log_in), LaunchActivity.this);
            }
         });

      logoutButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               // Perform a disconnect with the server
               runRequest(new DisconnectRequest(getService().getSessionId()));

               // Disconnect locally
               getService().forceAuth();
               getService().clearCache();
               setupActionBar();

               Intent intent = new Intent();
               intent.setAction("com.dalmetec.android.RESET_ACTIVITIES");
               // Other activities of the app receive the reset broadcast, so screens from the
               // ended session are closed.
               Utility.sendExplicitBroadcastIntents(LaunchActivity.this, intent);

               // Tell the last-known user that they have been logged out
               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
               // The fallback is the generic username string, so the plain logged-out message is
               // used only when an empty name is stored.
               String user = prefs.getString("cachedUsername", getString(R.string.str_mob_username));
               if (user != null && !user.equals(""))
                  Toast.makeText(LaunchActivity.this, String.format(getString(R.string.str_mob_hasloggedout), user), Toast.LENGTH_LONG).show();
               else
                  Toast.makeText(LaunchActivity.this, getString(R.string.str_mob_logged_out), Toast.LENGTH_LONG).show();
            }
         });

      logoutButton.setOnLongClickListener(new View.OnLongClickListener()
      {
         @Override
         public boolean onLongClick(View v)
         {
            return Utility.showTooltip(getString(R.string.str_mob_logout), LaunchActivity.this);
         }
      });
   }

   private void promptForLogin()
   {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Trimming means a broker of only spaces counts as not configured.
      String broker = prefs.getString("broker", "").trim();

      // If the server location is configured, prompt the user for their credentials
      if (broker.length() > 0)
      {
         // Same forceAuth-then-LoadModuleRequest pair as the login menu item; its response stores
         // the mask and opens loginNavigationIntent if set.
         getService().forceAuth();
         runRequest(new LoadModuleRequest());
      }
      // Otherwise suggest that they go to the settings page to configure the server connection
      else
         Toast.makeText(this, R.string.str_mob_need_configuration_toast, Toast.LENGTH_LONG).show();
   }

   /**
    * Creates a shortcut for the specified launch intent and finishes this activity.
    *
    * @param intent Intent to launch
    * @param iconResId Resource id for icon
    * @param name Shortcut name
    */
   private void createShortcut(Intent intent, int iconResId, String name)
   {
      // The result intent carries the module launch intent as an extra
      Intent i = new Intent(Intent.ACTION_MAIN);
      // The launcher gets the module intent built in setupGrid, which already carries ACTION_MAIN
      // and FLAG_ACTIVITY_NEW_TASK.
      i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

      // Configure the name and icon for the shortcut
      i.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
      Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(LaunchActivity.this, iconResId);
      i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, res);

      // Indicate the result and finish this activity
      setResult(RESULT_OK, i);
      // Finishing hands the RESULT_OK intent back to the activity that asked for the shortcut.
      finish();
   }

   /**
    * Initializes the grid of module icons.
    */
   private void setupGrid()
   {
      // Re-inflating the layout drops old views and listeners, so the title bar and buttons are
      // set up again by checkShortcutMode.
      setContentView(R.layout.activity_launcher);
      checkShortcutMode(getIntent());

      GridView view = (GridView)findViewById(R.id.activity_launcher_grid);
      // A new adapter re-reads the package manager against the current availableModules each time
      // the grid is rebuilt.
      final ModuleGridAdapter adapter = new ModuleGridAdapter();
      view.setAdapter(adapter);
      view.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
               ActivityInfo info = (ActivityInfo)adapter.getItem(position);
               String name = getString(info.labelRes);

               Intent intent = new Intent();
               intent.setAction(Intent.ACTION_MAIN);
               intent.setClassName(info.packageName, info.name);
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

               // Shortcut mode is checked first, so in that mode even the last cell becomes a
               // shortcut instead of opening configuration.
               if (shortcutMode)
               {
                  createShortcut(intent, info.icon, name);
               }
               // The last item in the grid is a "meta" item for user configuration
               else if (position == adapter.getCount() - 1)
               {
                  // Open the configuration activity for a result
                  intent.setAction(null);
                  // Clearing FLAG_ACTIVITY_NEW_TASK keeps configuration in this task; Android
                  // returns an immediate cancel result for activities started for result in a new
                  // task.
                  intent.setFlags(0);
                  LaunchActivity.this.startActivityForResult(intent, CONFIG_REQUEST);
               }
               // Log in first if the service needs authentication
               else if (getService() == null || getService().needsAuth())
               {
                  // The intent is kept so LoadModuleRequest.onResponse can open this module once
                  // login succeeds.
                  loginNavigationIntent = intent;
                  promptForLogin();
               }
               // Otherwise continue to the activity
               else
                  startActivity(intent);

               // Move focus to the title bar logo
               LaunchActivity.this.findViewById(R.id.titlebar_logo).requestFocus();
            }
         });

      //If mobile pop action, check if logged in - if not, launch login prompt
      if (getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false) && OnBaseMobilePopManager.mobilePopAction != MobilePopAction.MOBILE_POP_ACTION_NONE)
      {
         if (getService() != null && !getService().needsAuth())
         {
            getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
            performMobilePopAction();
         }
         else
            promptForLogin();
      }
   }

   private void setupActionBar()
   {

      ImageButton login = (ImageButton)findViewById(R.id.actionbarbutton_login);
      ImageButton logout = (ImageButton)findViewById(R.id.actionbarbutton_logout);
      // A pending password change counts as logged out, so the login button stays visible until it
      // is done.
      if (getService() == null || getService().needsAuthOrPasswordChange())
      {
         login.setVisibility(View.VISIBLE);
         logout.setVisibility(View.GONE);
      }
      else
      {
         login.setVisibility(View.GONE);
         logout.setVisibility(View.VISIBLE);
      }

      ImageButton homeButton = (ImageButton)findViewById(R.id.actionbarbutton_home);
      homeButton.setVisibility(View.GONE);

      findViewById(R.id.actionbarrefreshcontainer).setVisibility(View.GONE);
   }

   private class ModuleGridAdapter extends BaseAdapter
   {
      /**
       * Cells in display order, built once in the constructor. getCount, getItem and getView index
       * into it directly.
       */
      private ActivityInfo[] modules;

      private ModuleGridAdapter()
      {
         // Find all the activities exported from this application that don't have the launcher category
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_MAIN);
         // The package filter restricts results to this application's activities.
         intent.setPackage(getPackageName());

         // GET_RESOLVED_FILTER is passed so the filter of each result can be checked below
         List<ResolveInfo> availableActivities = getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);

         // Sort activities based on available modules and group view icons based on module library permissions
         // This is done by checking for metadata tags on each activity
         ArrayList<ActivityInfo> temp = new ArrayList<ActivityInfo>();

         // groupedActivities maps a group number to the child activities that list that group.
         // groupTableCellToContainer maps the same number to its container cell.
         HashMap<Integer, ArrayList<ActivityInfo>> groupedActivities = new HashMap<Integer, ArrayList<ActivityInfo>>();
         HashMap<Integer, ActivityInfo> groupTableCellToContainer = new HashMap<Integer, ActivityInfo>();

         for (ResolveInfo info : availableActivities)
         {
            // Launcher-category activities such as this one are left out; every other ACTION_MAIN
            // activity of the package is a candidate cell.
            if (!info.filter.hasCategory(Intent.CATEGORY_LAUNCHER))
            {
               Utility.writeVerbose("Found module activity: " + info.activityInfo.name);

               try
               {
                  // A second lookup with GET_META_DATA is needed because the resolved ActivityInfo
                  // was queried without meta-data.
                  ActivityInfo meta = getPackageManager().getActivityInfo(new ComponentName(LaunchActivity.this, info.activityInfo.name), PackageManager.GET_META_DATA);

                  if (meta.metaData != null)
                  {
                     if (meta.metaData.containsKey("module"))
                     {
                        // The int meta-data value is widened to long before the subset test below.
                        long reqdModule = meta.metaData.getInt("module");

                        // Only add activities the user has access to
                        if ((availableModules & reqdModule) == reqdModule)
                        {
                           String group = meta.metaData.getString("group");
                           if (group != null)
                           {
                              // The group value must be a decimal integer string; Integer.parseInt
                              // throws NumberFormatException otherwise, which the catch below does
                              // not handle.
                              Integer key = Integer.parseInt(group);
                              if (!groupedActivities.containsKey(key))
                                 groupedActivities.put(key, new ArrayList<ActivityInfo>());
                              // Grouped children are never added to temp directly; they reach the
                              // grid only through the single-child replacement below.
                              groupedActivities.get(key).add(info.activityInfo);
                           }
                           else
                              temp.add(info.activityInfo);
                        }
                     }

                     // If this value is found, it indicates that this activity is the parent group container for
                     // other grouped activities
                     String groupContainer = meta.metaData.getString("groupContainer");
                     // This check is outside the module test, so a container is added whatever its
                     // own module value.
                     if (groupContainer != null)
                     {
                        temp.add(info.activityInfo);

                        // Save which container is associated with this table cell group
                        groupTableCellToContainer.put(Integer.parseInt(groupContainer), info.activityInfo);
                     }
                  }
                  else
                  {
                     // An activity with no meta-data has no module requirement and is always
                     // shown.
                     temp.add(info.activityInfo);
                  }
               }
               catch (PackageManager.NameNotFoundException nnfe)
               {
                  Utility.writeError(nnfe);
               }
            }
         }

         // Remove group containers without children and replace containers that have a single child
         for (Integer key : groupTableCellToContainer.keySet())
         {
            // Determine which table cells do not contain a group
            if (!groupedActivities.containsKey(key) || (groupedActivities.containsKey(key) && groupedActivities.get(key).size() <= 0))
            {
               temp.remove(groupTableCellToContainer.get(key));
            }
            else if (groupedActivities.containsKey(key) && groupedActivities.get(key).size() == 1)
            {
               // Determine if the container has 1 app in it. If there is a single
               // child, we will assign the single child to the parent container
               ActivityInfo firstChild = groupedActivities.get(key).get(0);
               ActivityInfo container = groupTableCellToContainer.get(key);

               // Change container to properly display proper icon/label and open the correct child app
               container.name = firstChild.name;
               container.labelRes = firstChild.labelRes;
               container.packageName = firstChild.packageName;
            }
         }

         Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
         choosePictureIntent.setType("image/*");
         // resolveActivity returns null when no installed app handles the intent.
         ComponentName cameraActivity = takePictureIntent.resolveActivity(getPackageManager());
         ComponentName pickerActivity = choosePictureIntent.resolveActivity(getPackageManager());

         // With neither a camera nor an image picker on the device, the first cell whose class
         // name contains "Upload" is removed.
         if(cameraActivity == null && pickerActivity == null)
         {
            for(ActivityInfo activityInfo : temp)
            {
               if(activityInfo.name.contains("Upload"))
               {
                  temp.remove(activityInfo);
                  // The break is required: removing from an ArrayList inside a for-each and then
                  // continuing would throw ConcurrentModificationException.
                  break;
               }
            }
            modules = temp.toArray(new ActivityInfo[0]);
         }
         else
         {
            modules = temp.toArray(new ActivityInfo[0]);
         }
      }

      @Override
      public int getCount()
      {
         return modules.length;
      }

      @Override
      public Object getItem(int position)
      {
         return modules[position];
      }

      @Override
      public long getItemId(int position)
      {
         // Positions double as ids because modules is fixed for the adapter's lifetime.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         ActivityInfo info = modules[position];
         LinearLayout view = null;

         // Recycled cells are reused and only their icon and label are replaced.
         if (convertView == null)
            view = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_launcher_griditem, null);
         else
            view = (LinearLayout)convertView;

         ((ImageView)view.findViewById(R.id.activity_launcher_griditem_image)).setImageResource(info.icon);
         ((TextView)view.findViewById(R.id.activity_launcher_griditem_text)).setText(getString(info.labelRes));

         return view;
      }
   }

   /**
    * Request to get available modules from the server.
    */
   private final class LoadModuleRequest extends Request
   {
      @Override
      protected Object run(OnBaseService service)
      {
         // The service call runs in run, while onResponse below updates the grid and views.
         Long available = service.getAvailableModules();

         if (available != null)
         {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this);
            SharedPreferences.Editor edit = prefs.edit();
            // Saving the mask lets a later refresh load it through loadAvailableModules instead of
            // asking the server again.
            edit.putLong("prefAvailableModules", available);
            edit.commit();
            return available;
         }

         return null;
      }

      @Override
      protected void onResponse(Object response)
      {
         // Rebuilding the grid with the new mask also re-runs the pending mobile pop check in
         // setupGrid.
         availableModules = (Long)response;
         setupGrid();
         setupActionBar();

         if (loginNavigationIntent != null)
         {
            // Started after the grid rebuild, so returning from the module shows the logged-in
            // grid.
            startActivity(loginNavigationIntent);
            loginNavigationIntent = null;
         }

         // Update the last log in time and display it to the user via a toast
         updateLastLoginTime();
         if (getService() != null && !Utility.isNullOrEmpty(getService().getLastLoginTime()))
            Toast.makeText(LaunchActivity.this, getString(R.string.str_mob_last_login, getService().getLastLoginTime()), Toast.LENGTH_LONG).show();
      }

      @Override
      protected void onNullResponse()
      {
         //If mobile pop action, clear state.
         OnBaseMobilePopManager.clearMobilePopAction();
      }

      @Override
      protected boolean getShowProgressInTitle()
      {
         return false;
      }
   }

   /**
    * Request to disconnect from the server.
    */
   private final class DisconnectRequest extends Request
   {
      private String _sessionId;

      protected DisconnectRequest(String sessionId)
      {
         _sessionId = sessionId;
      }

      @Override
      protected void onResponse(Object response)
      {
         // The response is cast to Boolean, so run must return a non-null Boolean whenever
         // onResponse is called.
         if ((Boolean)response)
            Utility.writeVerbose("Disconnect succeeded.");
         else
            Utility.writeVerbose("Disconnect failed.");
      }

      @Override
      protected void onNullResponse()
      {
         Utility.writeVerbose("Disconnect failed to communicate.");
      }

      @Override
      protected Object run(OnBaseService service)
      {
         return service.disconnect(_sessionId);
      }

      @Override
      protected boolean getShowProgressInTitle()
      {
         return true;
      }
   }

   /**
    * Reads the EULA text from the raw eula resource.
    */
   private final class ReadEulaTask extends AsyncTask<Void, Void, String>
   {
      ProgressDialog dlg;

      @Override
      protected String doInBackground(Void... params)
      {
         InputStream in = getResources().openRawResource(R.raw.eula);
         // Lines are read as UTF-8, and each gets a trailing newline because nextLine strips it.
         Scanner input = new Scanner(in, "UTF-8");

         try
         {
            StringBuilder str = new StringBuilder();

            while (input.hasNextLine())
               str.append(input.nextLine() + "\n");

            return str.toString();
         }
         finally
         {
            // Closing the Scanner in finally also closes the raw resource stream, even if reading
            // throws.
            input.close();
         }
      }

      @Override
      protected void onPostExecute(String result)
      {
         AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
         builder.setTitle(R.string.str_mob_eula);
         builder.setPositiveButton(R.string.str_mob_accept, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Acceptance is recorded before any login, so onCreate skips this task on later
                  // launches.
                  Utility.acceptEula(LaunchActivity.this);

                  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this);
                  String broker = prefs.getString("broker", "");

                  // No login is started here without a broker; suppressLogin then stays true until
                  // a configuration result clears it.
                  if (!Utility.isNullOrEmpty(broker))
                  {
                     promptForLogin();
                     suppressLogin = false;
                  }
               }
            });
         builder.setNegativeButton(R.string.str_mob_decline, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  eulaCanceled();
               }
            });
         // Dismissing with Back counts as declining, so the activity cannot be used without
         // accepting.
         builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  eulaCanceled();
               }
            });
         builder.setMessage(result);

         AlertDialog dialog = builder.create();
         dialog.show();

         // The loading dialog is dismissed only after the EULA dialog is shown, so the user is
         // never left without a dialog.
         dlg.dismiss();
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();

         // Don't allow the login window to show until they've responded to the EULA dialog
         suppressLogin = true;

         dlg = new ProgressDialog(LaunchActivity.this);
         dlg.setIndeterminate(true);
         // Non-cancelable, so the user cannot skip the loading step before the EULA appears.
         dlg.setCancelable(false);
         dlg.setMessage(getString(R.string.str_mob_loading));
         dlg.show();
      }

      private void eulaCanceled()
      {
         Toast.makeText(LaunchActivity.this, R.string.str_mob_must_accept_toast, Toast.LENGTH_LONG).show();
         // Declining closes the launcher, since no module may be reached without acceptance.
         finish();
      }
   }

   private class CheckDeviceRegistrationConfig extends AsyncTask<Void, Void, Boolean>
   {
      ProgressDialog dlg;

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();

         dlg = new ProgressDialog(LaunchActivity.this);
         dlg.setIndeterminate(true);
         dlg.setCancelable(false);
         dlg.setMessage(getString(R.string.str_mob_loading));
         dlg.show();
      }

      @Override
      protected Boolean doInBackground(Void... params)
      {
         // Runs off the main thread; its Boolean result is not used, and onPostExecute only runs
         // refresh again.
         return getService().verifyDeviceRegistrationConfig();
      }

      @Override
      protected void onPostExecute(Boolean result)
      {
         super.onPostExecute(result);
         dlg.dismiss();
         // refresh re-runs the registration branches after the check, so the registration prompt
         // or module request can now follow.
         refresh();
      }
   }

   /**
    * Perform MobilePop checks
    */
   private void performMobilePopAction()
   {
      // Reloads the stored mask and rebuilds the grid; getIntent's flag was cleared beforehand, so
      // this does not start the action again.
      loadAvailableModules();

      if(OnBaseMobilePopManager.mobilePopAction == MobilePopAction.MOBILE_POP_ACTION_VIEW)
      {
         if(!getService().isMobilePopViewActionSupported())
         {
            String str = String.format(getResources().getString(R.string.str_mob_mobilepop_invalidaction), getResources().getString(R.string.appname), getResources().getString(R.string.appname));
            new AlertDialog.Builder(this).setTitle(R.string.str_mob_error).setMessage(str).setPositiveButton(R.string.str_mob_ok, null).create().show();
         }
         else
            startActivityForMobilePop(DocInfoSwipeActivity.class.getName());
      }
      else if(OnBaseMobilePopManager.mobilePopAction == MobilePopAction.MOBILE_POP_ACTION_UPLOAD)
      {
         // Upload needs bit 0x100 in the mask, new form needs 0x40 and workflow needs 1. A missing
         // bit shows an error instead of launching.
         if((availableModules & 0x100L) != 0x100L)
            showNoModuleError(getResources().getString(R.string.str_mob_upload));
         else
            startActivityForMobilePop(UploadSourceSelectionActivity.class.getName());
      }
      else if(OnBaseMobilePopManager.mobilePopAction == MobilePopAction.MOBILE_POP_ACTION_NEWFORM)
      {
         if((availableModules & 0x40L) != 0x40L)
            showNoModuleError(getResources().getString(R.string.str_mob_newform));
         else
            startActivityForMobilePop(NewFormsMainActivity.class.getName());
      }
      else if(OnBaseMobilePopManager.mobilePopAction == MobilePopAction.MOBILE_POP_ACTION_WORKFLOW)
      {
         if((availableModules & 1L) != 1L)
            showNoModuleError(getResources().getString(R.string.str_mob_workflow));
         else
            startActivityForMobilePop(WorkflowActivity.class.getName());
      }

      // Clear the pending mobile pop action flag
      getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);
   }

   private void showNoModuleError(String module)
   {
      // The application name is passed twice because the format string takes it as two arguments
      // after the module name.
      String str = String.format(getResources().getString(R.string.str_mob_mobilepop_nomodule), module, getResources().getString(R.string.appname), getResources().getString(R.string.appname));
      new AlertDialog.Builder(LaunchActivity.this).setTitle(R.string.str_mob_error).setMessage(str).setPositiveButton(R.string.str_mob_ok, null).create().show();
   }

   /**
    * Launch appropriate activity and original intent
    */
   private void startActivityForMobilePop(String classname)
   {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_MAIN);
      intent.setClassName(getPackageName(), classname);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The launched activity gets the pending flag, so it receives the mobile pop action that is
      // still held in OnBaseMobilePopManager.
      intent.putExtra("com.dalmetec.android.MP_PENDING_ACTION", true);
      startActivity(intent);
   }
}
