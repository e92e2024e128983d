/*
 * Lists the form templates the service returns, downloading them each time the service connects or
 * refresh() is called. A tap on a row hands its OnBaseForm to the host activity, which must
 * implement NewFormListListener. Each NewFormsRequest response fills or updates the list adapter.
 * It then checks the activity intent for a pending-action flag. If that flag and a form id are set
 * in OnBaseMobilePopManager, it auto-selects the matching form or shows an error dialog.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.Request;
import com.dalmetec.android.client.OnBaseMobilePopManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseForm;

public class NewFormListFragment extends ServiceListFragment {
    private NewFormListAdapter _adp;
    private NewFormListListener _listener;

    @Override
    protected void onServiceConnected() {
        // Every service connection triggers a fresh download of the form list.
        refresh();
    }

    public void refresh() {
        runRequest(new NewFormsRequest());
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Object obj = list.getItemAtPosition(position);
        // Only items whose class is exactly OnBaseForm are passed on; anything else at that
        // position is ignored.
        if (obj.getClass() == OnBaseForm.class) {
            OnBaseForm form = (OnBaseForm) obj;
            _listener.onNewformSelect(form);
        }
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // The host activity must implement NewFormListListener or attaching fails with a
            // ClassCastException.
            _listener = (NewFormListListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement NewformSelectListener");
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.str_mob_no_newforms);
    }

    /**
     * Callback listener for events triggered by events
     * occurring in the new form list.
     */
    public interface NewFormListListener {
        void onNewFormsRequestCancel();

        void onNewformSelect(OnBaseForm form);
    }

    private final class NewFormListAdapter extends BaseAdapter {
        OnBaseForm[] _newForms;

        public NewFormListAdapter(OnBaseForm[] newForms) {
            _newForms = newForms;
        }

        @Override
        public int getCount() {
            return _newForms.length;
        }

        @Override
        public Object getItem(int position) {
            return _newForms[position];
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the forms' document type ids, not positions.
            return _newForms[position].getDocTypeId();
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            RelativeLayout v;
            // A recycled row is reused as-is with only its text replaced, which relies on every
            // row coming from listitem_expandable_child.
            if (convertView != null) {
                v = (RelativeLayout) convertView;
            } else {
                LayoutInflater inf = getActivity().getLayoutInflater();
                v = (RelativeLayout) inf.inflate(R.layout.listitem_expandable_child, null);
            }
            TextView tv = (TextView) v.findViewById(R.id.listitem_expandable_child_text);
            tv.setText(_newForms[position].getName());
            return v;
        }
    }

    private final class NewFormsRequest extends Request {
        /**
         * Evaluated when the request is built: the first load, before any adapter exists, shows no
         * title progress, while later refreshes do.
         */
        private boolean _showProgressInTitle = _adp != null;

        public NewFormsRequest() {
        }

        protected boolean getIsCancelable() {
            return true;
        }

        protected boolean getShowProgressInTitle() {
            return _showProgressInTitle;
        }

        protected void onCancel() {
            // Forward the cancel to the listener.
            _listener.onNewFormsRequestCancel();
        }

        protected void onResponse(Object response) {
            // Make sure we aren't destroyed.
            if (getActivity() == null) return;

            OnBaseForm[] forms = (OnBaseForm[]) response;
            // The first response creates and attaches the adapter; later ones swap its array and
            // notify, keeping the same adapter.
            if (_adp == null) {
                _adp = new NewFormListAdapter(forms);
                setListAdapter(_adp);
            } else {
                _adp._newForms = forms;
                _adp.notifyDataSetChanged();
            }

            // Check if there is a Mobile Popover performing a New Form action
            if (NewFormListFragment.this.getActivity().getIntent().getBooleanExtra("com.dalmetec.android.MP_PENDING_ACTION", false)) {
                // The flag is cleared before matching so the pending action is handled once, even
                // if the list is refreshed again.
                NewFormListFragment.this.getActivity().getIntent().putExtra("com.dalmetec.android.MP_PENDING_ACTION", false);

                // Search for the new form specified by the mobile popover
                if (OnBaseMobilePopManager.hasFormId()) {
                    // Both id and type are consumed here, so a failed match is not retried on a
                    // later response.
                    long formId = OnBaseMobilePopManager.getAndClearFormId();
                    OnBaseMobilePopManager.NewFormType formType = OnBaseMobilePopManager.getAndClearNewFormType();
                    boolean found = false;
                    for (OnBaseForm f : forms) {
                        // An eForm type matches on document type id and a Unity type on form
                        // template id; the first match is selected and the search stops, while any
                        // other type matches nothing and ends in the error dialog.
                        if ((formType == OnBaseMobilePopManager.NewFormType.NEW_FORM_TYPE_EFORM && f.getDocTypeId() == formId) || (formType == OnBaseMobilePopManager.NewFormType.NEW_FORM_TYPE_UNITY && f.getFormTemplateId() == formId)) {
                            _listener.onNewformSelect(f);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // The requested form is not in the list, so display an error
                        String message = String.format(getResources().getString(R.string.str_mob_mobilepop_newform_noform), getResources().getString(R.string.appname));
                        new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.str_mob_error).setMessage(message)
                            .setPositiveButton(R.string.str_mob_ok, null).create().show();
                    }
                }
            }
        }

        protected Object run(OnBaseService service) {
            // The result is cast to an OnBaseForm array in onResponse.
            return service.getNewFormTemplateList();
        }
    }
}
