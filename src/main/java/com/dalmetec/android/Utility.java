package com.dalmetec.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Provides various utility methods used throughout this project.
 */
public final class Utility {

    private static final String LOG_TAG = "OnBase for Android";
    private static final String PACKAGE_NAME = "com.dalmetec.android";
    private static final byte[] UUID = "{DEA03744-22CF-4C61-BEA9-4AF17FB9D250}".getBytes();

    private static final String PREF_EULA_ACCEPTED = "eula-accepted";
    public static final String PREF_TIMEOUT = "timeout";
    private static int applicationContextFlags = 0;

    private static int HTML_DOCUMENT_TYPE = 5;
    private static int HTML_DOCUMENT_TYPE_GROUP = 6;
    private static int HTML_KEYWORD = 7;
    private static int HTML_FOLDER_TYPE = 9;
    private static int HTML_FULL_TEXT = 11;
    
    public static final String ACTION_LOGOUT = "com.dalmetec.android.LOGOUT";
    public static final String ACTION_CONNECT = "com.dalmetec.android.CONNECT";
    public static final String ACTION_TIMEOUT = "com.dalmetec.android.TIMEOUT";
    public static final String ACTION_TIMEOUT_WARNING = "com.dalmetec.android.TIMEOUT_WARNING";
    public static final String ACTION_RESET = "com.dalmetec.android.RESET_ACTIVITIES";
    public static final String ACTION_TEST_CONNECTION = "com.dalmetec.android.TESTCONNECTION";
    public static final String ACTION_TERMINATE = "com.dalmetec.android.TERMINATE_ACTIVITIES";
    public static final String ACTION_PING = "com.dalmetec.android.PING";
    public static final String ACTION_SET_VISIBILITY = "com.dalmetec.android.SET_VISIBILITY";

    public static final String EXTRA_CONFIG_NEEDED = "com.dalmetec.android.CONFIG_NEEDED";
    public static final String EXTRA_QID = "com.dalmetec.android.QID";
    public static final String EXTRA_QUEUE = "com.dalmetec.android.QUEUE";
    public static final String EXTRA_NAME = "com.dalmetec.android.NAME";
    public static final String EXTRA_DOCID = "com.dalmetec.android.DOCID";
    public static final String EXTRA_RELATEDDOCS = "com.dalmetec.android.RELATEDDOCS";
    public static final String EXTRA_FILE_URI = "com.dalmetec.android.FILE_URI";
    public static final String EXTRA_PAGEDATA = "com.dalmetec.android.PAGEDATA";
    public static final String EXTRA_LOCKACQUIRED = "com.dalmetec.android.DOCLOCKACQUIRED";
    public static final String EXTRA_ACQUIRED_LOCKTYPE = "com.dalmetec.android.DOCLOCKTYPE";
    public static final String EXTRA_TITLE = "com.dalmetec.android.TITLE";
    public static final String EXTRA_PAGE_TO_KEEP = "com.dalmetec.android.PAGETOKEEP";
    public static final String EXTRA_LCID="com.dalmetec.android.LCID";
    public static final String EXTRA_CQTYPE="com.dalmetec.android.CQTYPE";
    public static final String EXTRA_CQID="com.dalmetec.android.CQID";
    public static final String EXTRA_MP_PENDING_ACTION="com.dalmetec.android.MP_PENDING_ACTION";
    public static final String EXTRA_ISRELATED = "com.dalmetec.android.ISRELATED";
    public static final String EXTRA_SETTING_GROUP = "com.dalmetec.android.SETTING_GROUP";
    public static final String EXTRA_TASKS_DIALOG = "tasks dialog";
    public static final String EXTRA_WF_TASK_INFO = "com.dalmetec.android.WF_TASK_INFO";
    public static final String EXTRA_RELATEDDOCS_IS_SHOWING = "related docs dialog showing";

    public static final String EXTRA_VISIBILITY = "com.dalmetec.android.VISIBILITY";

    // Administration
    public static final String EXTRA_ADMINISTRATION_ID = "com.dalmetec.android.ADMIN_ID";
    public static final String EXTRA_ADMINISTRATION_STATE = "com.dalmetec.android.ADMIN_STATE";
    public static final String EXTRA_ADMINISTRATION_USERNAME = "com.dalmetec.android.ADMIN_USERNAME";
    public static final String EXTRA_ADMINISTRATION_LOCKED = "com.dalmetec.android.ADMIN_LOCKED";

    // Override modify
    public static final String EXTRA_OVERRIDE_MODIFY = "com.dalmetec.android.OVERRIDE_MODIFY";
    public static final String EXTRA_OVERRIDE_MODIFY_PRIMARY = "com.dalmetec.android.OVERRIDE_MOD_PRIMARY";
    public static final String EXTRA_OVERRIDE_MODIFY_RELATED = "com.dalmetec.android.OVERRIDE_MOD_RELATED";

    // Preference keys
    public static final String PREF_DATASOURCE = "datasource";
    public static final String PREF_CACHEDUSERNAME = "cachedUsername";
    public static final String PREF_ISRELATEDDOCSENABLED = "isRelatedDocsEnabled";
    public static final String PREF_REMEMBERUSERNAME = "rememberUsername";
    public static final String PREF_BROKER_URL = "broker";

    public static final String PREF_LEGACY_BROKER_VERSION = "broker-version";
    public static final String PREF_BROKER_VERSION = "prefBrokerVersion";
    public static final String PREF_ADMINISTRATION_ADMINLEVEL = "prefAdministrationAdminLevel";

    public static final String PREF_EFORMS_SUPPORTED = "eformsSupported";
    public static final String PREF_UPLOAD_SUPPORTED = "uploadSupported";
    public static final String PREF_WF_AUTO_EXPAND = "wf_autoexpand";
    public static final String PREF_WF_FILTERS_SUPPORTED = "workflowFiltersSupported";
    public static final String PREF_AVAILABLE_MODULES = "prefAvailableModules";
    public static final String PREF_LEGACY_AVAILABLE_MODULES = "availableModules";
    public static final String PREF_HAS_MULTIPLE_DATASOURCES = "hasMultipleDatasources";
    public static final String PREF_IS_INSTITUTIONAL_DATABASE = "isInstitutionalDatabase";

    public static final String PREF_DEV_REG_DEVICE_TOKEN = "deviceToken";
    public static final String PREF_DEV_REG_DEVICE_ID = "deviceId";

    public static final String BRAND_DIRECTOR = "director";

    public static final int REQUEST_CODE_VIEW_DOCUMENT = 0;
    public static final int REQUEST_CODE_WF_FORM_VIEWER = 1;
    public static final int REQUEST_CODE_FILE_CHOOSER = 2;
    public static final int REQUEST_CODE_IMAGE_CHOOSER = 3;
    public static final int REQUEST_CODE_TAKE_PHOTO = 4;

    public static final String BROKER_INFO = "com.dalmetec.android.BROKER_INFO";
    public static final String CONNECTED = "connected";

    public static final String APP_TYPE_DEFAULT = "default";
    public static final String APP_TYPE_TABLET = "tablet";
    public static final String APP_TYPE_PHONE = "phone";

    public static final String EXTRA_RESET = "com.dalmetec.android.RESET";
    public static final String EXTRA_CLEAR_USERNAME = "com.dalmetec.android.CLEAR_USERNAME";
    private static DisplayMetrics displayMetrics;

    // Workflow forms intent extras
    public static final String EXTRA_WF_FORM_DATA = "com.dalmetec.android.WF_FORM_DATA";
    public static final String EXTRA_WF_ALLOW_CANCEL = "com.dalmetec.android.WF_ALLOW_CANCEL";
    public static final String EXTRA_WF_ALLOW_CONTINUE = "com.dalmetec.android.WF_ALLOW_CONTINUE";
    public static final String EXTRA_WF_LOCKED_DOCID = "com.dalmetec.android.WF_LOCKED_DOCID";

    public static final DateFormat INVARIANT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    public static final String AMAZON_ACTION_LOGIN = "com.amazon.raft.LOGIN";
    public static final String AMAZON_EXTRA_LOGIN_STATE = "com.amazon.raft.STATE";
    public static final String AMAZON_STATE_LOGGED_OUT  = "LOGGED_OUT";

    public static final String NOTIFICATION_CHANNEL_ID  = "defaultNotifications";
    public static final int NOTIFICATION_TIMEOUT_WARNING  = 1;

    private Utility() {}

    /**
     * For legibility and safety of typing
     * @param firstChoice the object we test for non-nullity and give back
     * @param secondChoice what we give back if firstChoice is null and secondChoice isn't
     * @param thirdChoice what we give back if both other choices are null
     * @return the first non-null of the three choices, or null if all are null
     */
    public static <T> T coalesce(T firstChoice, T secondChoice, T thirdChoice)
    {
        return firstChoice == null ? coalesce (secondChoice, thirdChoice) : firstChoice;
    }

    /**
     * For legibility and safety of typing
     * @param firstChoice the object we test for null
     * @param secondChoice what we give back if firstChoice is null
     * @return firstChoice if it isn't null, secondChoice otherwise
     */
    public static <T> T coalesce(T firstChoice, T secondChoice)
    {
        return firstChoice == null ? secondChoice : firstChoice;
    }

    public static int desaturateColor(final int sourceColor){
        float[] tmpHSV = new float[3];
        Color.colorToHSV(sourceColor,tmpHSV);

        if(tmpHSV[1] > 0.2f){
            tmpHSV[1] = 0.2f;
        }

        return Color.HSVToColor(tmpHSV);
    }

    public static Drawable filterIcon(Drawable oldIcon, int filterColor){
        oldIcon.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_IN));
        return oldIcon;
    }

    /**
     * Checks for null reference and for zero length
     * @param value the reference we want to check the validity of
     * @return true if value == null || value.length() == 0; false otherwise
     */
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * Checks for null reference and for zero length
     * @param values the references we want to check the validity of
     * @return true if any one of values is null or has zero length; false otherwise
     */
    public static boolean isNullOrEmpty(String ... values)
    {
        for (String value : values)
        {
            if (Utility.isNullOrEmpty(value))
                return true;
        }
        return false;
    }

    /**
     * Checks for null reference and for zero length
     * @param values the references we want to check the validity of
     * @return true if any one of values is null or has zero length; false otherwise
     */
    public static boolean isNullOrEmpty(SecureString... values)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == null || values[i].length() == 0)
                return true;
        }
        return false;
    }

    /**
     * Writes a string only if in debug mode. Describes code location of call.
     *
     * @param message
     *            - String to output
     */
    public static void writeError(String message)
    {
        String processedMessage = String.format("%1$s\n%2$s", getCallingInfo(), message);
        if (Utility.isInDebugMode())
            Log.e(Utility.LOG_TAG, processedMessage);
    }

    /**
     * Writes a string only if in debug mode. Describes code location of call.
     *
     * @param format
     *            - String to output
     * @param err
     *            - Exception
     */
    public static void writeError(String format, Throwable err)
    {
        String processedMessage = String.format("%1$s\n%2$s\n%3$s", getCallingInfo(), format, err.getMessage());
        if (Utility.isInDebugMode())
            Log.e(Utility.LOG_TAG, processedMessage, err);
    }

    /**
     * Writes a string only if in debug mode. Describes code location of call.
     *
     * @param err
     *            - Exception
     */
    public static void writeError(Throwable err)
    {
        String processedMessage = String.format("%1$s\n%2$s", getCallingInfo(), err.getMessage());
        if (Utility.isInDebugMode())
            Log.e(Utility.LOG_TAG, processedMessage, err);
    }

    /**
     * Writes a string only if in debug mode.
     *
     * @param message
     *            - String to output
     */
    public static void writeVerbose(String message)
    {
        if (Utility.isInDebugMode())
            Log.v(Utility.LOG_TAG, message);
    }

    /**
     * Writes a formatted string only if in debug mode.
     *
     * @param format
     *            - String format
     * @param args
     *            - Objects to delimit in verbose message
     */
    public static void writeVerbose(String format, Object... args)
    {
        if (Utility.isInDebugMode())
            Utility.writeVerbose(String.format(format, args));
    }

    /**
     * Gets calling information for enhanced exception messages
     * @return string of calling details
     */
    private static String getCallingInfo()
    {
        // get the stack frame
        StackTraceElement[] frame = new Throwable().fillInStackTrace().getStackTrace();
        return "Location:" + frame[2].getClassName() + "." + frame[2].getMethodName() + " ln:" + frame[2].getLineNumber() + "\n";
    }

    /**
     * Gets the number of pixels for a corresponding number of points
     *
     * @param desiredPoints
     * @param context
     * @return The number of pixels.
     */
    public static float getPixels(int desiredPoints, Context context)
    {
        return getPixels(desiredPoints, context, true);
    }

    /**
     * Gets the number of pixels for a corresponding number of points
     * @param desiredPoints
     * @param context
     * @param scaleSmallScreens whether or not to scale screens that are 600 dp by 80%
     * @return The number of pixels.
     */
    public static float getPixels(int desiredPoints, Context context, boolean scaleSmallScreens)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        if (scaleSmallScreens && context.getResources().getDimension(R.dimen.screensize) == 600) {
            desiredPoints = (int) (((double) desiredPoints) * 0.8);
        }
        return desiredPoints * scale;
    }

    /**
     * Displays a tooltip positioned under the first menu item
     * @param message
     * @param context
     * @return true
     */
    public static boolean showTooltip(String message, Context context)
    {
        return showTooltip(message, context, 0);
    }

    /**
     * Displays a tooltips positioned under a menu item
     * @param message
     * @param context
     * @param index
     * @return true
     */
    public static boolean showTooltip(String message, Context context, int index)
    {
        if (displayMetrics == null && context instanceof Activity) {
            displayMetrics = new DisplayMetrics();
            ((Activity) context)
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
        }

        int iconDimens = 48, padding = (int) context.getResources().getDimension(R.dimen.actionbarbuttonpaddinghorizontal);
        int imageDiv = 54;

        if (displayMetrics != null && displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            imageDiv += 4;
        }

        int yOffset = (int) getPixels(iconDimens, context, false) +
                ((int) getPixels((int) context.getResources().getDimension(R.dimen.actionbarbuttonpaddingvertical), context, false) * 2);
        int xOffset = imageDiv + (int) getPixels(padding, context, false) * 2;
        xOffset *= index;
        xOffset += ((int) getPixels(padding, context, false) + 30);
        xOffset = (int) getPixels(xOffset, context, false);
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.RIGHT, xOffset, yOffset);
        toast.show();

        return true;
    }



    /**
     * Return to home screen preserving all activities
     *
     * @param packageName
     *            - Package name to return home to
     * @param className
     *            - Class name to return home to
     * @param context
     *            - Requesting context
     */
    public static void goHome(String packageName, String className, Context context)
    {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        return;
    }

    /**
     * Checks SharedPreferences to see if the EULA has been accepted
     *
     * @param context
     * @return whether the EULA has been accepted
     */
    public static boolean isEulaAccepted(Context context)
    {
        if (context.getResources().getString(R.string.appname).compareToIgnoreCase("nautilus")==0)
            return true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(Utility.PREF_EULA_ACCEPTED, false);
    }

    /**
     * Sets SharedPreferences to mark the EULA has been accepted
     *
     * @param context
     */
    public static void acceptEula(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(Utility.PREF_EULA_ACCEPTED, true);
        preferencesEditor.commit();
    }

    /**
     * Updates the server URL to the new if passed via intent.
     *
     * @param callingActivity
     * @return whether or not the URL has been updated
     */
    public static boolean updateBrokerServerUrl(final Context callingActivity, final Intent importantIntent)
    {
        writeVerbose("intent has brokerURL: " + importantIntent.hasExtra("brokerURL") + "\n");

        if (importantIntent.hasExtra("brokerURL"))
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(callingActivity);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            String url = importantIntent.getExtras().getString("brokerURL");

            String oldUrl = preferences.getString(Utility.PREF_BROKER_URL, "");

            if (!oldUrl.equals(url))
            {
                preferencesEditor.putString(Utility.PREF_BROKER_URL, url);

                preferencesEditor.commit();
                return true;
            }
        }

        return false;
    }

    /**
     * Retrieves the broker server URL from the SharedPreferences for the
     * application. Automatically appends trailing slash for passing to HNBase
     *
     * @param context
     *
     * @return the broker server URL, or an empty string if none is set
     */
    public static String getBrokerServerUrl(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String brokerUrl = preferences.getString(Utility.PREF_BROKER_URL, "").trim();
        if (brokerUrl.length() != 0)
        {
            // Make sure url always has an ending '/'
            char[] chars = brokerUrl.toCharArray();
            if (chars[brokerUrl.length() - 1] != '/')
            {
                brokerUrl += "/";
            }
            // Add https:// by default if the user does not mention it
            if (!brokerUrl.startsWith("http://") && !brokerUrl.startsWith("https://"))
            {
                brokerUrl = "https://" + brokerUrl;
            }
        }

        return brokerUrl;
    }

    /**
     *
     * @param context current activity context
     * @return true if the top activity belongs to another app, false otherwise
     */
    public static boolean isAppGoingToBackground(Context context)
    {
        boolean isAppGoingToBackground = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if(!taskInfo.isEmpty())
        {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if(!topActivity.getPackageName().equals(context.getPackageName()))
                isAppGoingToBackground = true;
        }
        return isAppGoingToBackground;
    }

    public static boolean isTablet(Context context)
    {
        String appType = context.getString(R.string.app_type);
        return appType.equals(APP_TYPE_TABLET);
    }

    public static boolean isHTMLCustomQueryType(long qType)
    {
        return qType == HTML_DOCUMENT_TYPE || qType == HTML_DOCUMENT_TYPE_GROUP || qType == HTML_FOLDER_TYPE || qType == HTML_FULL_TEXT || qType == HTML_KEYWORD;
    }

    /**
     * This may optionally be used before leaving a form activity.  Calls up a yes/no prompt
     * if the form has been edited.  Runs the given action if no is selected or the form is unmodified.
     * @param view The active WebView, so we can get the javascript result
     * @param activity The activity we're in
     * @param actionIfYes A runnable that does what we need
     */
    public static void performFormModifyCheck(WebView view, final Activity activity, final Runnable actionIfYes)
    {

        view.evaluateJavascript("checkIfFieldModified()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String modified) {
                if (Boolean.valueOf(modified) == true) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.str_mob_alertunsavemessage);
                    builder.setTitle(R.string.str_mob_confirm);
                    builder.setPositiveButton(R.string.str_mob_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlgYes, int sel1) {
                                    // cancels alert window
                                }
                            });
                    builder.setNegativeButton(R.string.str_mob_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlgNo, int sel2) {
                                    actionIfYes.run();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    actionIfYes.run();
                }
            }
        });
    }

    /**
     * Determine if the application is running in a debuggable build environment
     *
     * @return whether or not debug mode is true
     */
    private static boolean isInDebugMode()
    {
        return (Utility.applicationContextFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void setApplicationFlags(int flags)
    {
        applicationContextFlags = flags;
    }

    public static int getLargestDisplaySize(Context context) {
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            Point displaySize = new Point();
            display.getSize(displaySize);

            // Twice the larger of the display's width and height
            return Math.max(displaySize.x * 2, displaySize.y * 2);
        }
        return -1;
    }

    /**
     * Duplicates and sends an intent to all subscribed receivers that target only that specific receiver.
     * @param context The context to send the intent from
     * @param intent The intent to send
     */
    public static void sendExplicitBroadcastIntents(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receiverResolveInfoList = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiverResolveInfo: receiverResolveInfoList) {
            Intent copiedIntent = new Intent(intent);
            copiedIntent.setComponent(new ComponentName(receiverResolveInfo.activityInfo.applicationInfo.packageName, receiverResolveInfo.activityInfo.name));
            context.sendBroadcast(copiedIntent);
        }
    }
}
