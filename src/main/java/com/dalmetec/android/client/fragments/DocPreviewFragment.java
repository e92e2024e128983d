/*
 * Shows one downloaded document page in a WebView, or an icon for files it cannot render, and
 * downloads it again on demand. The host activity must implement DocPreviewListener, which
 * supplies the document id, queue id and related flag for refresh() and handles the button click.
 * refresh() starts a LoadDocumentRequest. Its onResponse stores the result in pageData and calls
 * showDocument(), while onCancel and onNullResponse only hide the progress bar. pageData and
 * _isProgressVisible outlive view recreation so onCreateView can redraw the last state, and
 * OnBaseMobilePopManager.lock is set while an HTML form is shown and reset in onDestroy.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalmetec.android.Request;
import com.dalmetec.android.Utility;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.client.types.OnBaseOLEDocument;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBasePageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DocPreviewFragment extends ServiceFragment implements View.OnClickListener {
    /**
     * @return An OnBasePageData representing the viewed document,
     * null if no document has been loaded yet.
     */
    public OnBasePageData getLoadedPage() {
        // Stays null until a LoadDocumentRequest response arrives while the fragment is attached;
        // responses after detachment are dropped.
        return pageData;
    }

    private ProgressBar progressBar;
    private WebView viewer;
    private Button viewerButton;
    private ImageView oleIcon;
    private DocPreviewListener fragmentListener;
    /**
     * Last state passed to setProgressBarVisibility, kept so a rebuilt view starts with the same
     * progress visibility.
     */
    private boolean _isProgressVisible;
    /**
     * Pending download, set back to null on response, cancel or null result; onDestroy interrupts
     * it only if it is still set.
     */
    private Request _loadDocRequest;
    private OnBasePageData pageData;

    @Override
    protected void onServiceConnected() {
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_docpreview, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.fragment_docpreview_progress);
        viewer = (WebView) v.findViewById(R.id.fragment_docpreview_viewer);
        viewerButton = (Button) v.findViewById(R.id.fragment_docpreview_button);
        oleIcon = (ImageView) v.findViewById(R.id.fragment_docpreview_oleicon);
        WebSettings opt = viewer.getSettings();
        // File access is needed for the file URI that showDocument loads for images, and
        // JavaScript is available to HTML form markup loaded into the same viewer.
        opt.setJavaScriptEnabled(true);
        opt.setUseWideViewPort(true);
        opt.setLoadWithOverviewMode(true);
        opt.setAllowFileAccess(true);
        disableZoomControls(opt);
        // When the view is rebuilt after a document was already loaded, it is redrawn from
        // pageData instead of being downloaded again.
        if (pageData != null)
            showDocument();
        // Restores the remembered progress state rather than the layout's default.
        progressBar.setVisibility(_isProgressVisible ? View.VISIBLE : View.GONE);
        viewerButton.setOnClickListener(this);
        return v;
    }

    private void disableZoomControls(WebSettings opt) {
        opt.setDisplayZoomControls(false);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any activity that does not implement DocPreviewListener fails here with a
            // ClassCastException that names the activity.
            fragmentListener = (DocPreviewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DocPreviewListener");
        }
    }

    /**
     * clear Cache
     */
    public void clearCache() {
        if (pageData != null)
            pageData.cleanCache();
    }

    public void onDestroy() {
        // Clear the Mobile Popover Lock
        OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_NONE;
        // Drops the cached page data and interrupts a download still in flight before the fragment
        // goes away; the lock reset above also covers a form still on screen.
        clearCache();
        if (_loadDocRequest != null) {
            _loadDocRequest.interruptThread();
        }
        super.onDestroy();
    }

    /**
     * Invoke to asynchronously re-download the currently
     * displayed document from the server. Also causes the
     * document preview fragment to switch to display the
     * new document.
     */
    public void refresh() {
        // Dereferences progressBar, so this must run after onCreateView; refresh always passes
        // false for overrideModify.
        setProgressBarVisibility(true);
        _loadDocRequest = new LoadDocumentRequest(
                fragmentListener.getDocId()
                , fragmentListener.getQueueId()
                , fragmentListener.getIsRelated()
                , false);
        runRequest(_loadDocRequest);
    }

    /**
     * Sets the progress bar visibility, saving the last set state
     * for the benefit of onCreateView.
     */
    private void setProgressBarVisibility(boolean isVisible) {
        _isProgressVisible = isVisible;
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // The viewer button does no loading of its own; the host activity decides what
        // loadDocument does.
        fragmentListener.loadDocument();
    }

    private void showDocument() {
        if (pageData != null) {
            // HTML forms render only when the eformsSupported preference is true, otherwise they
            // fall through to the icon branch below.
            boolean eformsSupported = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("eformsSupported", false);
            File f = pageData.getFile();
            // With a null or missing file nothing is drawn and the viewer keeps its previous
            // content.
            if (f != null && f.exists()) {
                if (pageData.isImage()) {
                    viewer.loadUrl(Uri.fromFile(pageData.getFile()).toString());
                } else if (pageData.isHtmlForm() && eformsSupported) {
                    // eForms Support
                    // Get the html file and load it into the webview
                    try {
                        // Reads the whole file into memory in chunks of up to 1024 characters,
                        // e.g. a 2500-character form takes reads of 1024, 1024 and 452 before read
                        // returns -1.
                        BufferedReader reader = new BufferedReader(new FileReader(pageData.getFile()));
                        char[] buffer = new char[1024];
                        StringBuilder output = new StringBuilder();
                        int numChars;
                        while ((numChars = reader.read(buffer)) != -1) {
                            output.append(buffer, 0, numChars);
                        }
                        reader.close();

                        // With the broker server URL as base, relative links in the form markup
                        // resolve against that server.
                        String baseUrl = Utility.getBrokerServerUrl(getActivity());
                        viewer.loadDataWithBaseURL(baseUrl, output.toString(), null, "UTF-8", null);

                        // Set the Mobile Popover Lock
                        OnBaseMobilePopManager.lock = OnBaseMobilePopManager.MobilePopLock.MOBILE_POP_LOCK_FORM;
                    } catch (IOException e) {
                        // On a read failure the error is logged, nothing is loaded and the form
                        // lock stays unchanged.
                        Utility.writeError(e);
                    }
                } else {
                    // Non-image files, and HTML forms when the preference is off, show an icon
                    // chosen by MIME type instead of content.
                    String mime = pageData.getMimeType();
                    OnBaseOLEDocument.setImage(oleIcon, mime);
                    oleIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public interface DocPreviewListener {
        long getDocId();

        long getQueueId();

        boolean getIsRelated();

        void loadDocument();
    }

    private final class LoadDocumentRequest extends
            Request {
        private final long docId;
        private final long queueId;
        private final boolean isWFRelatedDoc;
        private final boolean overrideModify;

        public LoadDocumentRequest(long docId, long queueId,
                                   boolean isWFRelatedDoc, boolean overrideModify) {
            this.docId = docId;
            this.queueId = queueId;
            this.isWFRelatedDoc = isWFRelatedDoc;
            this.overrideModify = overrideModify;
        }

        protected boolean getIsCancelable() {
            return true;
        }

        protected boolean getShowProgressInTitle() {
            return true;
        }

        protected void onResponse(Object response) {
            // Cleared first so onDestroy does not interrupt a request that has already finished.
            _loadDocRequest = null;
            // Make sure we arent destroyed.
            if (getActivity() == null) return;
            // Reached only while attached; the response is cast to OnBasePageData before being
            // shown.
            pageData = (OnBasePageData) response;
            setProgressBarVisibility(false);
            showDocument();
        }

        protected void onCancel() {
            _loadDocRequest = null;
            setProgressBarVisibility(false);
        }

        protected void onNullResponse() {
            // A null result hides the progress bar but keeps whatever pageData was already loaded.
            _loadDocRequest = null;
            setProgressBarVisibility(false);
        }

        protected Object run(OnBaseService service) {

            long workFlow;
            // workFlow is 1 when the document is related or a positive queue id is given, else 0:
            // queueId 5 unrelated gives 1, queueId 0 related gives 1, queueId 0 unrelated gives 0.
            if (!isWFRelatedDoc && this.queueId > 0) {
                workFlow = 1;
            } else {
                workFlow = isWFRelatedDoc ? 1 : 0;
            }
            return service.getPageData(docId, 0,
                    workFlow,
                    overrideModify, true
                    , true);
        }
    }
}
