/*
 * Requests a lock on a document through the service and reports the outcome. A LockDocumentRequest
 * built by getLockDocRequest calls lockDocument with the document id and lock types in its run
 * step. Its response handlers either pass an acquired lock to the caller's callback or show an
 * error dialog on the activity held by this manager. No dialog appears when the manager was built
 * with a null activity.
 */
package com.dalmetec.android.client;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import com.dalmetec.android.Request;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseDocumentLock;

/**
 * A central class for managing document locks.
 */
public class DocLockManager
{
    /**
     * Every request created from this manager shares this activity. When it is null, both error
     * helpers return without showing anything.
     */
    private FragmentActivity activity;

    /**
     * Create an instance of DocLockManager
     *
     * @param activity
     *      Activity used to show lock error dialogs
     */
    public DocLockManager(FragmentActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Only builds the request, so calling this sends nothing.
     */
    public LockDocumentRequest getLockDocRequest(long id, long lockTypes, LockCallback callback)
    {
        return new LockDocumentRequest(id, lockTypes, callback);
    }

    public interface LockCallback
    {
        void onDocumentLocked(OnBaseDocumentLock documentLock);
    }

    /**
     * The class is not static, so its error handling reaches the enclosing manager's activity
     * through the two helper methods.
     */
    public class LockDocumentRequest extends Request
    {
        private long docId, lockTypes;
        private LockCallback callback;

        public LockDocumentRequest(long id, long lockTypes, LockCallback callback)
        {
            this.docId = id;
            this.lockTypes = lockTypes;
            this.callback = callback;
        }

        @Override
        protected void onResponse(Object result)
        {
            // A non-null result is cast to OnBaseDocumentLock. A lock that was not acquired shows
            // who holds it, and a null result falls through to the generic error.
            if (result != null)
            {
                OnBaseDocumentLock lock = (OnBaseDocumentLock) result;
                if (lock.isLockAcquired())
                {
                    // With no callback, an acquired lock is dropped silently and no dialog is
                    // shown.
                    if (callback != null)
                    {
                        callback.onDocumentLocked(lock);
                    }
                }
                else
                {
                    showErrorLockedByDifferentUserOrSession(lock);
                }
            }
            else
            {
                showErrorInvalidLock();
            }
        }

        @Override
        protected void onNullResponse()
        {
            // Both this hook and a null result in onResponse end in the same generic error dialog.
            super.onNullResponse();
            showErrorInvalidLock();
        }

        @Override
        protected Object run(OnBaseService service)
        {
            return service.lockDocument(this.docId, this.lockTypes);
        }
    }

    /**
     * Helper method that creates a simple notification of an error in locking
     * a document
     */
    private void showErrorLockedByDifferentUserOrSession(OnBaseDocumentLock documentLock)
    {
        if (activity == null)
        {
            return;
        }

        // The message template is filled with the document id as text and the name of the user
        // holding the lock.
        String message =
          activity.getString(R.string.str_mob_document_is_exclsiveview_locked,
            Long.toString(documentLock.getId()), documentLock.getUserWithLock());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.str_mob_error).setMessage(message)
                .setPositiveButton(R.string.str_mob_ok, null).create().show();
    }

    /**
     * Helper method that creates a simple notification of an error in locking
     * a document
     */
    private void showErrorInvalidLock()
    {
        if (activity == null)
        {
            return;
        }

        new AlertDialog.Builder(activity).setTitle(R.string.str_mob_error)
            .setMessage(R.string.str_mob_error_occurred)
            .setPositiveButton(R.string.str_mob_ok, null).create().show();
    }
}
