/*
 * Serves file pickers opened by web pages in a WebView hosted by an activity or a fragment, and
 * forwards geolocation prompts and console output. A page's file request reaches openFileChooser
 * or onShowFileChooser, which store the WebView's callback and launch a system chooser that also
 * offers a camera capture into a FileProvider URI. The host must pass its activity results to
 * onActivityResult. That method hands the chosen or captured URI to the pending callback, clears
 * it and revokes the camera grants. The pending callbacks and the camera URI are instance state
 * shared between the launch and that result.
 */
package com.dalmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class OnBaseWebChromeClient extends WebChromeClient
{
    private Context _context;
    private Activity _hostingActivity;
    private Fragment _hostingFragment;
    private PermissionRequestListener _permissionListener;

    /**
     * Single-URI callback used by the older openFileChooser entry points.
     */
    private ValueCallback<Uri> _filePathCallbackKitKat = null;
    /**
     * Array callback from onShowFileChooser; it receives a one-element array or null.
     */
    private ValueCallback<Uri[]> _filePathCallback = null;

    /**
     * Content URI the camera app writes to; kept so onActivityResult can return it when the result
     * carries no data.
     */
    private Uri _cameraContentUri;

    /**
     * Initializes an instance of {@link OnBaseWebChromeClient}.
     */
    public OnBaseWebChromeClient(Activity hostingActivity, PermissionRequestListener callback) {
        _hostingFragment = null;
        _hostingActivity = hostingActivity;
        _context = hostingActivity;
        _permissionListener = callback;
    }

    /**
     * Initializes an instance of {@link OnBaseWebChromeClient}.
     */
    public OnBaseWebChromeClient(Fragment hostingFragment, PermissionRequestListener callback) {
        _hostingActivity = null;
        _hostingFragment = hostingFragment;
        // The context is read once here, so the fragment must already be attached to an activity.
        _context = hostingFragment.getActivity();
        _permissionListener = callback;
    }

    //The undocumented magic method override
    //Eclipse will swear at you if you try to put @Override here
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The callback is stored before launching so onActivityResult can answer it later.
        _filePathCallbackKitKat = uploadMsg;
        openFileChooser();
    }

    //The undocumented magic method override
    //Eclipse will swear at you if you try to put @Override here
    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Delegates with an empty capture value, which the three-argument form does not use.
        openFileChooser(uploadMsg, acceptType, "");
    }

    //For Android 5.0+
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        _filePathCallback = filePathCallback;
        openFileChooser();
        // Returning true tells the WebView that this client will call filePathCallback itself,
        // either from onActivityResult or with null below.
        return true;
    }

    private void openFileChooser() {
        // Any openable content of any MIME type can be picked.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent fileContent = Intent.createChooser(i, null);

        // Add camera intent
        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Cleared first so a failed camera setup never leaves a URI from an earlier chooser
        // behind.
        _cameraContentUri = null;

        // Camera output goes to an internal temp file shared through FileProvider
        String imageFileName = UUID.randomUUID() + ".jpg";
        String internalTempFilePath = FileUtility.getInternalTempFilePath(_context);
        // With no temp path, the chooser opens without the camera option.
        if (internalTempFilePath != null)
        {
            try {
                File imageFile = new File(internalTempFilePath, imageFileName);
                imageFile.createNewFile();

                // getUriForFile needs a provider declared with the package name as its authority;
                // otherwise it throws.
                _cameraContentUri = FileProvider.getUriForFile(_context, _context.getPackageName(), imageFile);
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, _cameraContentUri);

                // grant every camera app access to the output URI
                List<ResolveInfo> resInfoList = _context.getPackageManager()
                        .queryIntentActivities(captureImageIntent, PackageManager.MATCH_DEFAULT_ONLY);

                // Each app that can handle the capture intent gets read and write access to the
                // output URI, since the chooser may start any of them.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    _context.grantUriPermission(packageName, _cameraContentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // The camera intent is shown next to the content pickers in the same chooser.
                fileContent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { captureImageIntent });
            } catch (IOException ex) {
                // On IOException the file picker still opens, just without the camera entry.
                Utility.writeError(ex);
            }
        }

        // Create the chooser
        if (fileContent.resolveActivity(_context.getPackageManager()) != null) {
            // The request code must match the check in onActivityResult, and the host must forward
            // its results to that method.
            if (_hostingActivity != null)
                _hostingActivity.startActivityForResult(fileContent, Utility.REQUEST_CODE_FILE_CHOOSER);
            else if (_hostingFragment != null)
                _hostingFragment.startActivityForResult(fileContent, Utility.REQUEST_CODE_FILE_CHOOSER);
        }
        else {
            AlertDialog.Builder builderNoAppAvailable = new AlertDialog.Builder(_context);
            builderNoAppAvailable.setCancelable(true);
            builderNoAppAvailable.setMessage(_context.getResources().getString(R.string.str_mob_no_apps_available));
            builderNoAppAvailable.setTitle(_context.getResources().getString(R.string.str_mob_error));
            builderNoAppAvailable.setPositiveButton(_context.getResources().getString(R.string.str_mob_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog fileTypesAvailableDialog = builderNoAppAvailable.create();
            // Touching outside does not close the dialog, but setCancelable(true) still lets the
            // back key do so.
            fileTypesAvailableDialog.setCanceledOnTouchOutside(false);
            fileTypesAvailableDialog.show();

            // The pending callback is answered with null so the page's file request ends instead
            // of staying open.
            if (_filePathCallback != null) {
                _filePathCallback.onReceiveValue(null);
                _filePathCallback = null;
            } else if (_filePathCallbackKitKat != null) {
                _filePathCallbackKitKat.onReceiveValue(null);
                _filePathCallbackKitKat = null;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri resultUri = null;

        if (requestCode == Utility.REQUEST_CODE_FILE_CHOOSER)
        {
            if (resultCode == Activity.RESULT_OK) {
                // Camera apps that write to EXTRA_OUTPUT often return no data, so a missing URI
                // falls back to the camera file. For example, a picked document yields its content
                // URI, while a photo yields _cameraContentUri. A cancel leaves resultUri null.
                if (data == null || data.getData() == null) {
                    if (_cameraContentUri != null)
                        resultUri = _cameraContentUri;
                } else
                    resultUri = data.getData();
            }

            // Each callback is answered at most once and then cleared, so a later result cannot
            // reach a finished request.
            if (_filePathCallback != null) {
                // Lollipop
                if (resultUri != null) {
                    _filePathCallback.onReceiveValue(new Uri[]{resultUri});
                } else {
                    _filePathCallback.onReceiveValue(null);
                }

                _filePathCallback = null;
            }

            if (_filePathCallbackKitKat != null) {
                // KitKat
                _filePathCallbackKitKat.onReceiveValue(resultUri);
                _filePathCallbackKitKat = null;
            }
        }

        // Runs for any request code while a camera URI is held, removing the grants given when the
        // chooser opened.
        if (_cameraContentUri != null)
            _context.revokeUriPermission(_cameraContentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void cleanup() {
        // Passes this client's context to FileUtility, which also supplies the temp path the
        // camera files are written under.
        FileUtility.cleanInternalTempFileCache(_context);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID)
    { Utility.writeVerbose("CHROME WEB CLIENT DEBUGGER: " + message + "\n\t--- Line: " + lineNumber + "\n\t--- Source: " + sourceID); }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
        // The listener decides and must call callback.invoke itself; without a listener the origin
        // is denied and the choice is not retained.
        if (_permissionListener != null) {
            _permissionListener.onGeolocationPermissionRequest(origin, callback);
        }
        else {
            // Any uncaught prompts are automatically rejected
            callback.invoke(origin, false, false);
        }
    }
}
