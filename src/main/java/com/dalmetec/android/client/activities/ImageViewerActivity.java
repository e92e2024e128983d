/*
 * Shows one document's pages in a single WebView and loads each page in one of three ways: a media
 * stream opens from its file URL, an HTML form is read from disk and loaded against the broker
 * server URL, and any other page opens as a plain file URL. Pages are cached by zero-based index.
 * showPage serves a cached page whose file still exists; otherwise it runs a GetPageRequest, whose
 * response fills the cache and calls showPage again. Forms also get JavaScript, a URL handler, a
 * progress-tracking chrome client and a modify check on leaving. onCreate seeds the cache from
 * intent extras, and onDestroy cleans cached pages and resets the MobilePop lock.
 */
package com.dalmetec.android.client.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalmetec.android.OnBaseURI;
import com.dalmetec.android.OnBaseWebChromeClient;
import com.dalmetec.android.OnBaseWebViewClient;
import com.dalmetec.android.PermissionRequestListener;
import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBasePageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Map;

/**
 * Implements PermissionRequestListener so the chrome client can route web-page geolocation
 * requests here, where they are tied to the Android location permission.
 */
public final class ImageViewerActivity extends ServiceActivity
    implements PermissionRequestListener
{
    /**
     * Created only on the form path of onCreate and null otherwise, which is why onActivityResult
     * and onDestroy check it before use.
     */
    private OnBaseWebChromeClient _webChromeClient;
    /**
     * Holds the GetPageRequest in flight. The request clears it on response, cancel or null
     * response, and onDestroy interrupts it unless instance state was saved.
     */
    private Request _pageRequest;
    private WebView _viewer;
    /**
     * Fixed from the starting page in onCreate. It decides whether home and back run the form
     * modify check and whether landscape goes fullscreen.
     */
    private boolean _isHtml = false;
    /**
     * The first 100% progress sets this flag, and every later 100% sets formHasBeenReloaded. Back
     * navigation reads the second flag to ask the caller to refresh keywords.
     */
    private boolean firstLoadComplete = false;
    private boolean formHasBeenReloaded = false;
    /**
     * Zero-based page index. The counter and the log show it plus one.
     */
    private int _currentPage;
    private int _maxPages;
    /**
     * Page index whose cached file onDestroy does not clean. The default of -1 matches no page, so
     * by default every cached page is cleaned.
     */
    private int _pageToKeep;
    /**
     * Maps a zero-based page index to its page data. It is seeded with the starting page and
     * filled by GetPageRequest responses.
     */
    private Hashtable<Integer, OnBasePageData> _cache;
    /**
     * Set once onSaveInstanceState runs, so that onDestroy leaves a pending page request running.
     */
    private boolean _isInstanceStateSaved = false;

    /**
     * The geolocation callback and origin wait here while the system permission dialog is open.
     * onRequestPermissionsResult answers them and then clears them.
     */
    private GeolocationPermissions.Callback _geolocationPermissionCallback = null;
    private String _geolocationOrigin = null;
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageviewer);

        this._pageToKeep = this.getIntent().getIntExtra("com.dalmetec.android.PAGETOKEEP", -1);

        final OnBasePageData startingpageData = this.getIntent().getParcelableExtra("com.dalmetec.android.PAGEDATA");
        // The starting page decides the mode for the whole activity. A page that is both a media
        // stream and a form takes the media branch below, so it gets no form URL handling.
        this._isHtml = startingpageData.isHtmlForm();

        this._viewer = (WebView)this.findViewById(R.id.activity_imageviewer_webview);
        WebSettings settings = this._viewer.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);

        if (startingpageData.isMediaStream())
        {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }
        else if (this._isHtml)
        {
            // Marks a form as open for the MobilePop manager. onDestroy resets the lock to NONE.
            OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_FORM;
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setSaveFormData(false);

            OnBaseWebViewClient webViewClient = new OnBaseWebViewClient(this)
            {
                public boolean shouldOverrideUrlLoading(WebView view, final String url)
                {
                    OnBaseURI obUrl = new OnBaseURI(url);

                    // check for OnBase web control docid links
                    if (this.isOnBaseUriSupported() && obUrl.isOnBaseURL())
                    {
                        if (obUrl.getMethodName().compareToIgnoreCase("displayDocument") == 0)
                        {
                            // Long.parseLong throws NumberFormatException when the docid parameter
                            // is absent or not numeric.
                            long docID = Long.parseLong(obUrl.getParam("docid"));
                            String docName = obUrl.getParam("docname");

                            // Takes the same path as a script call through the OBAndroid bridge:
                            // it opens DocInfoSwipeActivity for the document.
                            new OnBaseJavaScriptInterface().displayDocument(docID, docName);
                        }

                        return true;
                    } // end docdisplay link check

                    // MobilePop URLs are handed to the system as an ACTION_VIEW intent and never
                    // load in the viewer.
                    if (obUrl.isMobilePopURL())
                    {
                        if (ImageViewerActivity.this._isHtml)
                        {
                            // The intent is wrapped in a Runnable that is passed to the modify
                            // check, so it fires only through that check.
                            Utility.performFormModifyCheck(ImageViewerActivity.this._viewer, ImageViewerActivity.this, new Runnable()
                            {
                                public void run()
                                {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                    ImageViewerActivity.this.startActivity(i);
                                }
                            });
                        }
                        else
                        {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            ImageViewerActivity.this.startActivity(i);
                        }

                        return true;
                    } // end MobilePop url check

                    // Let the WebView load the url.
                    return false;
                }
            };

            this._viewer.setWebViewClient(webViewClient);

            if (this._webChromeClient == null)
            {
                this._webChromeClient = new OnBaseWebChromeClient(this, this) {
                    public void onProgressChanged(WebView view, int newProgress)
                    {
                        // Example: the form first finishes loading and sets firstLoadComplete. A
                        // submit that reloads the page then reaches 100 again and sets
                        // formHasBeenReloaded, so leaving later returns RESULT_OK with
                        // refreshKeywords.
                        if ((!ImageViewerActivity.this.firstLoadComplete) && (newProgress == 100))
                        {
                            ImageViewerActivity.this.firstLoadComplete = true;
                        }
                        else if ((ImageViewerActivity.this.firstLoadComplete) && (newProgress == 100))
                        {
                            ImageViewerActivity.this.formHasBeenReloaded = true;
                        }
                        // The views are looked up on every progress callback, not cached.
                        ProgressBar progressBar = (ProgressBar)ImageViewerActivity.this.findViewById(R.id.titlebar_progress);
                        ImageButton imgBtnRefresh = (ImageButton)ImageViewerActivity.this.findViewById(R.id.actionbarbutton_refresh);
                        // Refresh stays disabled while loading.
                        if (newProgress != 100)
                        {
                            progressBar.setVisibility(View.VISIBLE);
                            imgBtnRefresh.setVisibility(View.VISIBLE);
                            imgBtnRefresh.setEnabled(false);
                        }
                        else
                        {
                            // When loading finishes, the refresh button is hidden and is not
                            // re-enabled.
                            progressBar.setVisibility(View.GONE);
                            imgBtnRefresh.setVisibility(View.GONE);
                        }
                    }

                };
            }
            this._viewer.setWebChromeClient(this._webChromeClient);

            // The OBAndroid script bridge is added only when OnBase URIs are not supported. In
            // both cases document links end in displayDocument.
            if (!webViewClient.isOnBaseUriSupported())
            {
                this._viewer.addJavascriptInterface(new OnBaseJavaScriptInterface(), "OBAndroid");
            }

        }
        else
        {
            // Plain image pages run no script. The transparent background lets the activity's
            // layout show around the page.
            settings.setJavaScriptEnabled(false);
            this._viewer.setBackgroundColor(Color.TRANSPARENT);
        }

        // Pinch zoom stays on while the on-screen zoom buttons are hidden through
        // disableZoomControls.
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        disableZoomControls(settings);

        // The cache is seeded with the starting page, so the first showPage for that index needs
        // no server request while its file exists.
        this._cache = new Hashtable<>();
        this._currentPage = startingpageData.getPage();
        this._maxPages = startingpageData.getPageCount();

        this._cache.put(Integer.valueOf(startingpageData.getPage()), startingpageData);

        ImageButton btnHomeButton = (ImageButton)findViewById(R.id.actionbarbutton_home);
        btnHomeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (ImageViewerActivity.this._isHtml)
                {
                    Utility.performFormModifyCheck(ImageViewerActivity.this._viewer, ImageViewerActivity.this, new Runnable()
                    {
                        public void run()
                        {
                            // Service cleanup for this document is queued before navigating home.
                            ImageViewerActivity.this.runRequest(new ImageViewerActivity.CleanupRequest());
                            Utility.goHome(
                                    ImageViewerActivity.this.getPackageName(),
                                    LaunchActivity.class.getName(),
                                    ImageViewerActivity.this);
                        }
                    });
                }
                else
                {
                    Utility.goHome(
                            ImageViewerActivity.this.getPackageName(),
                            LaunchActivity.class.getName(),
                            ImageViewerActivity.this);
                }
            }
        });
    }

    /**
     * Results from any launched activity are forwarded to the chrome client, including request
     * code 0 from displayDocument. super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (this._webChromeClient != null) {
            this._webChromeClient.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void disableZoomControls(WebSettings settings)
    {
        settings.setDisplayZoomControls(false);
    }

    /**
     * Forms run the modify check before confirmBackWithoutSavingFormChanges. Other pages go back
     * directly.
     */
    public void onBackPressed()
    {
        if (this._isHtml)
        {
            Utility.performFormModifyCheck(this._viewer, this, new Runnable()
            {
                public void run()
                {
                    ImageViewerActivity.this.confirmBackWithoutSavingFormChanges();
                }
            });
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Runs only after the modify check passes. A reloaded form sets RESULT_OK with action
     * refreshKeywords so the caller can refresh.
     */
    public void confirmBackWithoutSavingFormChanges()
    {
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing would not reach the caller.
        runRequest(new CleanupRequest());
        if (this.formHasBeenReloaded)
        {
            Utility.writeVerbose("Need to refresh keywords");
            setResult(RESULT_OK, new Intent().setAction("refreshKeywords"));
        }
        super.onBackPressed();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the width and height comparison that decides fullscreen.
        updateTitleBarVisibility();
    }

    public void onPause()
    {
        super.onPause();
        // Only when the app is going to the background while the service holds its lock does it
        // record this viewer class and schedule a timeout notification. onResume cancels the
        // notification.
        if (Utility.isAppGoingToBackground(this))
        {
            OnBaseService service = getService();
            if (service.isLockAcquired())
            {
                service.setFormViewerActivity(getClass());
                service.scheduleTimeoutNotification();
            }
        }
    }

    public void onResume()
    {
        // The notification is cancelled before super.onResume. If the service needs
        // authentication, the inherited refreshOnResume flag is cleared and the viewer finishes.
        OnBaseService service = getService();
        if (service != null)
        {
            service.cancelTimeoutNotification();
            if (service.needsAuth())
            {
                this.refreshOnResume = false;
                finish();
            }
        }
        super.onResume();
    }

    private void updateTitleBarVisibility()
    {
        try
        {
            // A display wider than it is high counts as landscape.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            View titlebar = findViewById(R.id.titlebar);
            // Landscape non-form pages go fullscreen. Single-page
            // documents also lose the title bar. Portrait or forms always restore both.
            if ((display.getWidth() > display.getHeight()) && (!this._isHtml))
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                if ((this._maxPages <= 1) && (!this._isHtml)) {
                    titlebar.setVisibility(View.GONE);
                }
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                titlebar.setVisibility(View.VISIBLE);
            }
        }
        catch (NullPointerException e)
        {
            // A null display or title bar view ends the method quietly. A fullscreen flag already
            // set stays set.
            return;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No items are inflated here. It returns true so that the menu is shown.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Next, previous and go to page go through the same bounds-checked methods as the
        // title-bar buttons, and every item is reported as handled.
        if (item.getItemId() == R.id.options_imageviewer_next) {
            next();
        } else if (item.getItemId() == R.id.options_imageviewer_previous) {
            previous();
        } else if (item.getItemId() == R.id.options_imageviewer_goto) {
            go();
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    protected void refresh()
    {
        // Re-shows the current page, from the cache when its file still exists and otherwise
        // through a new page request.
        showPage(this._currentPage);
    }

    private void setupPageCounter()
    {
        // A single-page document shows only its name from the NAME extra. With several pages the
        // subtitle reads, for example, "3 / 10" when _currentPage is 2 and _maxPages is 10.
        if (this._maxPages <= 1)
        {
            TextView txtvTitle = (TextView)findViewById(R.id.titlebar_txtvTitle);
            txtvTitle.setEllipsize(TextUtils.TruncateAt.END);
            txtvTitle.setText(getIntent().getStringExtra("com.dalmetec.android.NAME"));
        }
        else
        {
            TextView txtvSubTitle = (TextView)findViewById(R.id.titlebar_txtvSubTitle);
            txtvSubTitle.setVisibility(View.VISIBLE);
            txtvSubTitle.setText(String.valueOf(this._currentPage + 1) + " / " + String.valueOf(this._maxPages));
            final ImageButton imgBtnPreviousPage = (ImageButton)findViewById(R.id.actionbarbutton_prevpage);
            final ImageButton imgBtnGoToPage = (ImageButton)findViewById(R.id.actionbarbutton_gotopage);
            final ImageButton imgBtnNextPage = (ImageButton)findViewById(R.id.actionbarbutton_nextpage);
            imgBtnPreviousPage.setVisibility(View.VISIBLE);
            imgBtnGoToPage.setVisibility(View.VISIBLE);
            imgBtnNextPage.setVisibility(View.VISIBLE);
            // Previous is disabled on page 0 and next on the last page, _maxPages - 1. The
            // listeners are attached again on each call, which replaces the old ones.
            imgBtnPreviousPage.setEnabled(this._currentPage > 0);
            imgBtnNextPage.setEnabled(this._currentPage < this._maxPages - 1);
            imgBtnPreviousPage.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    previous();
                }
            });
            imgBtnPreviousPage.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    return Utility.showTooltip(ImageViewerActivity.this.getString(R.string.str_mob_previouspage), ImageViewerActivity.this, 2);
                }
            });
            imgBtnGoToPage.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    go();
                }
            });
            imgBtnGoToPage.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    return Utility.showTooltip(ImageViewerActivity.this.getString(R.string.str_mob_gotopage), ImageViewerActivity.this, 1);
                }
            });
            imgBtnNextPage.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    next();
                }
            });
            imgBtnNextPage.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    return Utility.showTooltip(ImageViewerActivity.this.getString(R.string.str_mob_nextpage), ImageViewerActivity.this);
                }
            });
        }
        // Runs after every page change, so a single-page landscape document hides its title bar
        // each time.
        updateTitleBarVisibility();
    }

    private void go()
    {
        // Builds the go to page dialog. Both the OK button and any editor action on the field
        // submit the text through handlePageInput.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.str_mob_enterpagenumber));

        LayoutInflater inflater = getLayoutInflater();
        View dialogview = inflater.inflate(R.layout.dialog_goto, null);
        final EditText etxtPage = (EditText)dialogview.findViewById(R.id.dialog_gotopage_etxtPage);

        alert.setView(dialogview);

        alert.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                ImageViewerActivity.this.handlePageInput(etxtPage);
            }
        });
        alert.setNegativeButton(R.string.str_mob_cancel, null);
        final AlertDialog dlg = alert.create();
        // The keyboard opens with the dialog.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        etxtPage.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Every editor action submits and dismisses, and returning true consumes the
                // event.
                ImageViewerActivity.this.handlePageInput(etxtPage);

                dlg.dismiss();

                return true;
            }
        });
        dlg.show();
    }

    private void next()
    {
        // Does nothing on the last page. previous does nothing on page 0.
        if (this._currentPage < this._maxPages - 1) {
            showPage(this._currentPage + 1);
        }
    }

    private void previous()
    {
        if (this._currentPage > 0) {
            showPage(this._currentPage - 1);
        }
    }

    private void showPage(int page)
    {
        // A cache hit whose file no longer exists falls through to a new request, and its response
        // replaces the entry.
        if (this._cache.containsKey(Integer.valueOf(page)))
        {
            OnBasePageData pageData = this._cache.get(Integer.valueOf(page));
            File pageFile = pageData.getFile();
            if (pageFile.exists())
            {
                // Logs the page number plus one, such as "Page 3 of 10" for index 2.
                Utility.writeVerbose("Page %1$s of %2$s", new Object[] { Integer.valueOf(page + 1), Integer.valueOf(this._maxPages) });

                if (pageData.isMediaStream())
                {
                    this._viewer.loadUrl(pageData.getFileUrl());
                }
                else if (pageData.isHtmlForm())
                {
                    try
                    {
                        // Reads the whole form into memory in 1024-character chunks.
                        BufferedReader br = new BufferedReader(new FileReader(pageFile));

                        char[] buffer = new char[1024];

                        StringBuilder sb = new StringBuilder();
                        int read;
                        while ((read = br.read(buffer)) != -1)
                        {
                            sb.append(buffer, 0, read);
                        }
                        br.close();

                        // The broker server URL is the base, so relative links in the form resolve
                        // against it. A null MIME type makes the WebView treat the data as
                        // text/html.
                        this._viewer.loadDataWithBaseURL(Utility.getBrokerServerUrl(this), sb.toString(), null, "UTF-8", null);
                    }
                    catch (Exception e)
                    {
                        // On a read error the exception is only logged. The code below still
                        // updates the current page and the counter.
                        Utility.writeError(e);
                    }

                }
                else
                {
                    // Loading from a file URL relies on setAllowFileAccess(true) from onCreate.
                    this._viewer.loadUrl(Uri.fromFile(pageFile).toString());
                }

                // On a cache hit the index changes only here. The request path changes it when the
                // response calls showPage again.
                this._currentPage = page;

                setupPageCounter();

                return;
            }

        }

        // Replaces the stored reference without interrupting any earlier request.
        this._pageRequest = new GetPageRequest(page);

        runRequest(this._pageRequest);
    }

    private void handlePageInput(EditText etxtPage)
    {
        // The input is one-based. With 10 pages, "3" shows index 2, while "0" or "11" shows the
        // invalid-page toast.
        String text = etxtPage.getText().toString();
        try
        {
            int number = Integer.parseInt(text);
            if ((number > 0) && (number <= this._maxPages))
            {
                showPage(number - 1);
            }
            else
            {
                Toast.makeText(this, R.string.str_mob_invalidpagenumber, Toast.LENGTH_LONG).show();
            }
        }
        catch (NumberFormatException ne)
        {
            // Input that is not a number, including empty text, is only logged, with no toast.
            Utility.writeError("Goto dialog allowed non-numbers. Why?", ne);
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // After this, onDestroy will not interrupt a pending page request.
        this._isInstanceStateSaved = true;
    }

    public void onDestroy()
    {
        super.onDestroy();

        // The lock is reset even for pages that never set it.
        OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
        // Cached files are cleaned for every page except _pageToKeep. With the default of -1,
        // every page is cleaned.
        for (Map.Entry<Integer, OnBasePageData> entry : this._cache.entrySet())
        {
            if (entry.getValue().getPage() != this._pageToKeep) {
                entry.getValue().cleanCache();
            }
        }
        if (this._webChromeClient != null) {
            this._webChromeClient.cleanup();
        }
        if ((this._pageRequest != null) && (!this._isInstanceStateSaved)) {
            this._pageRequest.interruptThread();
        }
    }

    /**
     * When location is already granted, the page is answered at once. Otherwise the callback is
     * stored, and a second request before the result replaces it.
     */
    @Override
    public void onGeolocationPermissionRequest(final String origin, final GeolocationPermissions.Callback callback) {
        // The grant is not retained (last argument false), so later requests ask again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            this._geolocationPermissionCallback = callback;
            this._geolocationOrigin = origin;
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only LOCATION_PERMISSION_REQUEST is handled. An empty grantResults array leaves the
        // stored callback unanswered and in place.
        switch(requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                if (grantResults.length > 0) {
                    if ((this._geolocationPermissionCallback != null) && (this._geolocationOrigin != null)) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            this._geolocationPermissionCallback.invoke(_geolocationOrigin, true, false);
                        } else {
                            this._geolocationPermissionCallback.invoke(_geolocationOrigin, false, false);
                        }
                        // Clearing both fields means a stored callback is invoked at most once.
                        this._geolocationOrigin = null;
                        this._geolocationPermissionCallback = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    public class OnBaseJavaScriptInterface
    {
        public OnBaseJavaScriptInterface() {}

        @JavascriptInterface
        public void displayDocument(long docid, String docName)
        {
            Intent i = new Intent();
            i.setClassName(ImageViewerActivity.this.getPackageName(), DocInfoSwipeActivity.class.getName());
            i.putExtra("com.dalmetec.android.DOCID", docid);
            i.putExtra("com.dalmetec.android.NAME", docName);

            // Request code 0 arrives in onActivityResult, which forwards it to the chrome client.
            ImageViewerActivity.this.startActivityForResult(i, 0);
        }
    }

    /**
     * Asks the service to clean up the document in the DOCID extra, which defaults to 0. The
     * response is ignored, and no title progress is shown.
     */
    private final class CleanupRequest
        extends Request
    {
        protected CleanupRequest() {}

        protected Object run(OnBaseService service)
        {
            service.cleanup(ImageViewerActivity.this.getIntent().getLongExtra("com.dalmetec.android.DOCID", 0L));

            return null;
        }

        protected void onResponse(Object response) {}

        protected boolean getShowProgressInTitle()
        {
            return false;
        }
    }

    /**
     * Fetches one page from the service and stores the result in the cache under the page index
     * that the returned data reports.
     */
    private final class GetPageRequest
        extends Request
    {
        private final int page;

        public GetPageRequest (int page)
        {
            this.page = page;
        }

        protected void onResponse(Object response)
        {
            ImageViewerActivity.this._pageRequest = null;

            OnBasePageData pageData = (OnBasePageData)response;

            ImageViewerActivity.this._cache.put(Integer.valueOf(pageData.getPage()), pageData);

            // Shows this.page from the cache that was just filled, and showPage then updates the
            // counter.
            ImageViewerActivity.this.showPage(this.page);
        }

        protected void onCancel()
        {
            ImageViewerActivity.this._pageRequest = null;
        }

        protected void onNullResponse()
        {
            ImageViewerActivity.this._pageRequest = null;
        }

        protected Object run(OnBaseService service)
        {
            long docID = ImageViewerActivity.this.getIntent().getLongExtra("com.dalmetec.android.DOCID", 0L);
            long qid = ImageViewerActivity.this.getIntent().getLongExtra("com.dalmetec.android.QID", 0L);
            // pageqid is 1 when the document is related or QID is above 0, and 0 otherwise. For
            // example, QID 0 on an unrelated document gives 0.
            long pageqid = (ImageViewerActivity.this.getIntent().getBooleanExtra("com.dalmetec.android.ISRELATED", false)) || (qid > 0L) ? 1L : 0L;
            // The OVERRIDE_MODIFY extra becomes the checkout argument of getPageData.
            boolean checkout = ImageViewerActivity.this.getIntent().getBooleanExtra("com.dalmetec.android.OVERRIDE_MODIFY", false);

            return service.getPageData(docID, this.page, pageqid, checkout);
        }

        protected boolean getShowProgressInTitle()
        {
            return false;
        }
    }
}
