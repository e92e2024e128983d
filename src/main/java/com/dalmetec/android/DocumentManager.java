/*
 * Opens a document through the caller's request runner in up to two steps: it first fetches viewer
 * properties, then fetches page data unless page data was passed in. Images, media streams, and
 * HTML forms when the "eformsSupported" preference is true open in the in-app viewer activity
 * named by the caller; any other file goes to an external app through a FileProvider URI. The last
 * fetched page data and the caller-supplied page are kept in fields, so revokeRightsToDocument and
 * cleanCache can act on them later. The optional progress callback fires when a request yields a
 * null response or is cancelled.
 */
package com.dalmetec.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBasePageData;

import java.util.List;

public final class DocumentManager {
	public interface ProgressDialogShowingCallback {
		void onDialogShowing();
	}
	
	public interface RequestRunnerCallback {
		void runRequest(Request r);
	}
	private RequestRunnerCallback requestRunnerCallback;
	private ProgressDialogShowingCallback progressDialogShowingCallback;
	/**
	 * Set only while a page-data request is pending, so interruptViewDocRequestThread can stop it;
	 * response, null response and cancel all clear it.
	 */
	private Request _viewDocRequest;
	
	private Activity context;

	private OnBasePageData pd;
	private OnBasePageData pdToKeep;
	private String docName;
	
	private String viewActivityName;
	
	public DocumentManager(Activity context, String viewActivityName, RequestRunnerCallback requestRunnerCallback, ProgressDialogShowingCallback progressDialogShowingCallback) {
		this.context = context;
		this.requestRunnerCallback = requestRunnerCallback;
		this.viewActivityName = viewActivityName;
		this.progressDialogShowingCallback = progressDialogShowingCallback;
	}
 	
	public DocumentManager(Activity context, String viewActivityName, RequestRunnerCallback requestRunnerCallback) {
		this(context, viewActivityName, requestRunnerCallback, null);
	}
	
	/**
	 * The shorter overloads default to queue 0, not workflow-related, no override, an empty name
	 * and no page data.
	 */
	public void viewDocument(long documentId, String docName) {
		this.viewDocument(documentId, 0, false, false, docName);
	}
	public void viewDocument(long documentId, long queueId, boolean isWFRelated) {
		this.viewDocument(documentId, queueId, isWFRelated, false, "");
	}
	public void viewDocument(long documentId, long queueId, boolean isWFRelated, boolean overrideModify, String docName) {
		this.viewDocument(documentId, queueId, isWFRelated, overrideModify, docName, null);
	}
	
	public void viewDocument(long documentId, long queueId, boolean isWFRelated, boolean overrideModify, String docName, OnBasePageData pd) {
		this.docName = docName;
		this.pdToKeep = pd;
		
		// docName and pdToKeep live in fields read when the viewer launches, so the values from
		// the most recent call are the ones used.
		this.requestRunnerCallback.runRequest(new GetViewerPropertiesRequest(documentId, queueId, isWFRelated, overrideModify, pd));
	}
	
	private final class GetViewerPropertiesRequest extends Request {
		private long _queueId;
		private long _docId;
		private boolean _isWFRelatedDoc;
		private boolean _overrideModify;
		private OnBasePageData _pdToDisplay;
		
		public GetViewerPropertiesRequest(long docId, long queueId, boolean isWFRelatedDoc, boolean overrideModify, OnBasePageData pdToDisplay) {
			_queueId = queueId;
			_docId = docId;
			_isWFRelatedDoc = isWFRelatedDoc;
			_overrideModify = overrideModify;
			_pdToDisplay = pdToDisplay;
		}
		
		@Override
		protected void onNullResponse() {
			if (progressDialogShowingCallback != null) {
				progressDialogShowingCallback.onDialogShowing();
			}
		}

		@Override
		protected void onResponse(Object response) {
			// The returned viewer properties are not read here; this response only moves on to the
			// next step.
			if(_pdToDisplay != null) {
				//don't need to get page data, just show the document
				DocumentManager.this.internalViewDocument(_docId, _queueId, _isWFRelatedDoc, _overrideModify, _pdToDisplay); 
			}
			else {
				//make subsequent request to get page data and then open the document
				_viewDocRequest = new ViewDocumentRequest(_docId, _queueId, _isWFRelatedDoc, _overrideModify);
				requestRunnerCallback.runRequest(_viewDocRequest);
			}
		}

		@Override
		protected Object run(OnBaseService svc) {
			return svc.getViewerProperties(_docId);
		}
	}
	
	private final class ViewDocumentRequest extends Request {
		private final long docId;
		private final long queueId;
		private final boolean isWFRelatedDoc;
		private final boolean overrideModify;
		
		public ViewDocumentRequest(long docId, long queueId, boolean isWFRelatedDoc, boolean overrideModify) {
			this.docId = docId;
			this.queueId = queueId;
			this.isWFRelatedDoc = isWFRelatedDoc;
			this.overrideModify = overrideModify;
		}
		
		@Override
		protected Object run(OnBaseService svc) {
			// The third argument is 1 when the document is workflow-related or has a positive
			// queue. For example, queueId 5 with isWFRelatedDoc false gives 1L, and queueId 0 with
			// false gives 0L.
			return svc.getPageData(docId, 0, (isWFRelatedDoc || queueId > 0) ? 1L : 0L, overrideModify);
		}

		@Override
		protected void onResponse(Object response) {
			_viewDocRequest = null;
			// Stored in the field so that revokeRightsToDocument and cleanCache can act on this
			// page data later.
			pd = (OnBasePageData)response;
			
			DocumentManager.this.internalViewDocument(docId, queueId, isWFRelatedDoc, overrideModify, pd);
		}
		@Override
		protected void onNullResponse() {
			if (progressDialogShowingCallback != null) {
				progressDialogShowingCallback.onDialogShowing();
			}
			_viewDocRequest = null;
		}
		@Override
		protected void onCancel() {
			if (progressDialogShowingCallback != null) {
				progressDialogShowingCallback.onDialogShowing();
			}
			_viewDocRequest = null;
		}
		
		@Override
		protected boolean getIsCancelable() { return true; }
		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
	}
	
	private void internalViewDocument(long docId, long queueId, boolean isWFRelatedDoc, boolean overrideModify, OnBasePageData pd) {
		Intent i;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		boolean eformsSupported = prefs.getBoolean("eformsSupported", false);
		// For example, an HTML form while "eformsSupported" is false or unset takes the
		// external-app path.
		if (pd.isImage() || pd.isMediaStream() || (pd.isHtmlForm() && eformsSupported)) {

			i = new Intent();
			i.setClassName(this.context.getPackageName(), this.viewActivityName);

			i.putExtra("com.dalmetec.android.PAGEDATA", pd);

			// This is a reference check, so only the same object the caller passed to viewDocument
			// gets the page-to-keep extra.
			if(this.pdToKeep != null && this.pdToKeep == pd) {
				i.putExtra("com.dalmetec.android.PAGETOKEEP", pd.getPage());
			}
			
			i.putExtra("com.dalmetec.android.QID", queueId);
			
			i.putExtra("com.dalmetec.android.OVERRIDE_MODIFY", overrideModify);
			i.putExtra("com.dalmetec.android.ISRELATED", isWFRelatedDoc);
			i.putExtra("com.dalmetec.android.DOCID", docId);
			i.putExtra("com.dalmetec.android.NAME", this.docName);
		}
		else {
			i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			
			// The authority passed is the package name, so it must match the FileProvider
			// authority declared for this app.
			Uri u = FileProvider.getUriForFile(context, this.context.getPackageName(), pd.getFile());
			
			i.setDataAndType(u, pd.getMimeType());
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			PackageManager m = this.context.getPackageManager();
			// Only activities matching the default category are counted, since those are the ones
			// startActivityForResult can reach with this intent.
			List<ResolveInfo> similarIntents = m.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

			if (similarIntents != null && similarIntents.size() > 0) {
				//grant read access to every app that may open the file
				for (ResolveInfo r : similarIntents) {
					String packageName = r.activityInfo.packageName;
				    // Each app able to handle the intent gets read access, not only the one the
				    // user ends up choosing.
				    this.context.grantUriPermission(packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				this.context.startActivityForResult(i, Utility.REQUEST_CODE_VIEW_DOCUMENT); 
			}
			else {
				Utility.writeVerbose("No app to open data URI: " + i.getData());
				Toast.makeText(this.context, R.string.str_mob_no_app_installed, Toast.LENGTH_SHORT).show();
			}
			// Returning here keeps the in-app launch at the end from running for the external
			// path.
			return;
		}

		this.context.startActivityForResult(i, Utility.REQUEST_CODE_VIEW_DOCUMENT);
	}
	
	/**
	 * Revokes the read grant on the last fetched page data and on the caller-supplied page;
	 * neither field is cleared, so a second call revokes again.
	 */
	public void revokeRightsToDocument() {
		if(this.pd == null) { 
			// nothing to revoke
		}
		else {
			Uri u = FileProvider.getUriForFile(context, this.context.getPackageName(), pd.getFile());
			
			this.context.revokeUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		if(this.pdToKeep == null) {
			// nothing to revoke
		}
		else {
			Uri u = FileProvider.getUriForFile(context, this.context.getPackageName(), pdToKeep.getFile());
			
			this.context.revokeUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}
	
	/** Removes the cached data of the last viewed document unless it is the page to keep. **/
	public void cleanCache() {
		// Reference comparison: the page the caller asked to keep is never cleaned here.
		if(this.pd != null && this.pd != this.pdToKeep) {
			this.pd.cleanCache();
		}
	}
	
	/**
	 * Interrupts a running DocumentManager$ViewDocumentRequest.
	 */
	public void interruptViewDocRequestThread() {
		if (null != this._viewDocRequest)
			this._viewDocRequest.interruptThread();
	}
}
