/*
 * Shows the note create and edit dialogs and the note-type picker for a document, and can rebuild
 * an open dialog from a saved copy of its text and selection. showNoteTypesSelection lists the
 * types, and picking one opens showCreateNoteDialog, whose OK hands the text to
 * runCreateNoteRequest. editNote fills the same layout from an existing note and calls
 * runEditNoteRequest only when the text changed. Both dialogs record the document id and the note
 * or note type in fields; createCacheNote reads those fields together with the live text and
 * cursor, and showCachedNoteDialog reopens the matching dialog from that copy.
 */
package com.dalmetec.android.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.LocalizedLengthFilter;
import com.dalmetec.android.NoteManager;
import com.dalmetec.android.types.OnBaseNote;
import com.dalmetec.android.types.OnBaseNoteType;

import java.util.regex.Pattern;

/**
 * This class contains the methods used to create and edit notes.
 */
final public class OnBaseNoteManager extends NoteManager
{
    /**
     * The pattern is kept for the LocalizedLengthFilter attached to the text field of both the
     * create and the edit dialog.
     */
    public OnBaseNoteManager(Context context, Pattern singleByteRegex, Callback callback) {
        super(context, callback);
        _singleByteRegex = singleByteRegex;
    }
    @Override
    protected void showCreateNoteDialog(final long docId, final OnBaseNoteType noteType) {
        // Each call builds a new Dialog and replaces the reference in _createNoteDialog. The
        // content view is set before the findViewById lookups below so that they can find the
        // layout's views.
        _createNoteDialog = new Dialog(context, R.style.notedialog);
        _createNoteDialog.setContentView(R.layout.dialog_editnote);
        _createNoteDialog.show();

        RelativeLayout noteInfoPanel = (RelativeLayout) _createNoteDialog.findViewById(R.id.dialog_editnote_background);
        noteInfoPanel.setBackgroundDrawable(new ColorDrawable(noteType.getColor()));

        final EditText content = (EditText) _createNoteDialog.findViewById(R.id.dialog_editnote_etxtContent);
        // The note type's default text is only a starting value; showCachedNoteDialog overwrites
        // it with the saved text.
        content.setText(noteType.getDefaultText());
        // Cap the length of the text by the character length limit, and further limit
        // the length of the text depending on how many byte each character uses.
        content.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(MAX_NOTE_LENGTH),
            new LocalizedLengthFilter(MAX_NOTE_LENGTH, _singleByteRegex)
        });

        final TextView createBy = (TextView)_createNoteDialog.findViewById(R.id.dialog_editnote_tvCreateBy);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The author shown is the cached user name from the default preferences, falling back to
        // the string resource when none was stored.
        String username = sharedPrefs.getString("cachedUsername", context.getString(R.string.str_mob_username));
        createBy.setText(username);

        TextView createDate = (TextView)_createNoteDialog.findViewById(R.id.dialog_editnote_tvCreateDate);
        // The create dialog shows no creation date, so the date row is hidden.
        createDate.setVisibility(View.GONE);

        TextView noteTitle = (TextView)_createNoteDialog.findViewById(R.id.dialog_editnote_tvNoteTitle);
        noteTitle.setText(noteType.getName());

        Button okButton = (Button) _createNoteDialog.findViewById(R.id.dialog_editnote_btnOK);
        Button cancelButton = (Button) _createNoteDialog.findViewById(R.id.dialog_editnote_btnCancel);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The text is read when OK is pressed and sent even if it still equals the default
                // text, since no comparison is made here. The request is started before the dialog
                // is dismissed.
                String modifiedText = content.getText().toString();
                runCreateNoteRequest(docId, noteType, modifiedText);
                _createNoteDialog.dismiss();
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _createNoteDialog.dismiss();
            }
        });

        // These fields are what createCacheNote copies into the cached note. _note is not changed
        // here, so it may still hold the note from an earlier edit.
        _noteType = noteType;
        _docId = docId;
    }
    /**
     * Precondition: the create dialog has been shown, or the null field throws. Nulling it makes
     * isCreateNoteDialogShowing return false afterwards.
     */
    public void dismissAndCancelCreateNoteDialog () {
        _createNoteDialog.dismiss();
        _createNoteDialog = null;
    }
    /**
     * Precondition: editNote has run. Nulling the field makes isEditNoteDialogShowing return false
     * afterwards.
     */
    public void dismissAndCancelEditNoteDialog () {
        _editNoteDialog.dismiss();
        _editNoteDialog = null;
    }
    /**
     * A null cachedNote does nothing. The dialog is rebuilt first, then its default or original
     * text is replaced with the saved text and the selection recorded by createCacheNote.
     */
    public void showCachedNoteDialog(CachedNote cachedNote) {
        if (cachedNote != null) {
            EditText et = null;
            // If the note being edited was newly created. Then there is no saved instance of it
            // in the cached note OnBaseNote variable.
            if (cachedNote.getCachedNote() == null) {
                this.showCreateNoteDialog(cachedNote.getDocId(), cachedNote.getCachedNoteType());
                et = (EditText) _createNoteDialog.findViewById(R.id.dialog_editnote_etxtContent);
            } else {
                this.editNote(cachedNote.getDocId(), cachedNote.getCachedNote());
                et = (EditText) _editNoteDialog.findViewById(R.id.dialog_editnote_etxtContent);
            }
            et.setText(cachedNote.getCachedNoteContent());
            et.setCursorVisible(true);
            et.requestFocus();
            et.setSelection(cachedNote.getCursorStart(), cachedNote.getCursorEnd());
        }
    }
    /**
     * This method is used to hold a copy of the state of a note that is
     * currently being edited or created so that in the event of orientation
     * change, the state of the note does not get lost.
     *
     * @return CachedNote a copy of the note being edited or created
     *
     */
    public CachedNote createCacheNote() {
        // Precondition: at least one dialog exists. When the create dialog is not showing, the
        // edit dialog is read, so calling this with neither dialog throws.
        CachedNote cachedNote = new CachedNote();

        EditText et = null;
        if(isCreateNoteDialogShowing()) {
            et = (EditText) _createNoteDialog.findViewById(R.id.dialog_editnote_etxtContent);
        } else {
            et = (EditText) _editNoteDialog.findViewById(R.id.dialog_editnote_etxtContent);
        }

        cachedNote.setCursorStart(et.getSelectionStart());
        cachedNote.setCursorEnd(et.getSelectionEnd());
        cachedNote.setCachedNoteType(_noteType);
        cachedNote.setDocId(_docId);
        cachedNote.setCachedNoteContent(et.getText().toString());


        // The note is attached only for the edit dialog. showCachedNoteDialog uses this to choose
        // its path: a create session yields a null note and reopens the create dialog for
        // _noteType.
        if(isEditNoteDialogShowing()){
            cachedNote.setCachedNote(_note);
        }

        return cachedNote;
    }
    public boolean isCreateNoteDialogShowing(){
        // This returns false both after dismissAndCancelCreateNoteDialog, where the field is null,
        // and after an OK or Cancel dismissal, where the dialog still exists but is not showing.
        return _createNoteDialog != null && _createNoteDialog.isShowing();
    }
    public boolean isEditNoteDialogShowing(){
        return _editNoteDialog != null && _editNoteDialog.isShowing();
    }
    @Override
    public void editNote(final long docId, final OnBaseNote note) {
        // The edit dialog uses the same layout and filters as the create dialog. The resize input
        // mode makes the window shrink to make room for the soft keyboard.
        _editNoteDialog = new Dialog(context, R.style.notedialog);
        _editNoteDialog.setContentView(R.layout.dialog_editnote);
        _editNoteDialog.show();

        _editNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RelativeLayout noteInfoPanel = (RelativeLayout) _editNoteDialog.findViewById(R.id.dialog_editnote_background);
        noteInfoPanel.setBackgroundDrawable(new ColorDrawable(note.getNoteColor()));

        final EditText content = (EditText) _editNoteDialog.findViewById(R.id.dialog_editnote_etxtContent);
        content.setText(note.getContent());
        // Cap the length of the text by the character length limit, and further limit
        // the length of the text depending on how many byte each character uses.
        content.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(MAX_NOTE_LENGTH),
            new LocalizedLengthFilter(MAX_NOTE_LENGTH, _singleByteRegex)
        });

        TextView createBy = (TextView)_editNoteDialog.findViewById(R.id.dialog_editnote_tvCreateBy);
        createBy.setText(note.getCreatedBy());

        TextView createDate = (TextView)_editNoteDialog.findViewById(R.id.dialog_editnote_tvCreateDate);
        createDate.setText(note.getDisplayCreatedDate());

        TextView noteTitle = (TextView)_editNoteDialog.findViewById(R.id.dialog_editnote_tvNoteTitle);
        noteTitle.setText(note.getName());

        Button okButton = (Button) _editNoteDialog.findViewById(R.id.dialog_editnote_btnOK);
        Button cancelButton = (Button) _editNoteDialog.findViewById(R.id.dialog_editnote_btnCancel);

        // The original text is captured for the OK handler. For example, pressing OK without
        // changes only dismisses the dialog, and no edit request is sent.
        final String originalText = note.getContent();

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String modifiedText = content.getText().toString();
                if (!modifiedText.equals(originalText)) {
                    runEditNoteRequest(docId, note.getId(), modifiedText);
                }
                _editNoteDialog.dismiss();
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _editNoteDialog.dismiss();
            }
        });

        // For a read-only note, the Cancel button is hidden and the field cannot be edited. OK
        // still closes the dialog, and because the text cannot differ, no request is sent.
        if (!note.getCanEdit()) {
            cancelButton.setVisibility(View.GONE);
            content.setEnabled(false);
            content.setFocusable(false);
        }

        _note = note;
        _docId = docId;
    }

    @Override
    protected void showNoteTypesSelection(final long docId, final OnBaseNoteType[] types) {
        // The note types are shown as a ListView inside an AlertDialog, and the adapter keeps the
        // same order as the types array.
        ListView listView = new ListView(context);
        listView.setAdapter(new NoteTypeListAdapter(types));
        // Use a transparent cache color hint for the list.
        listView.setCacheColorHint(Color.TRANSPARENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(listView);

        builder.setTitle(R.string.str_mob_selectnotetype);
        builder.setCancelable(true);
        // Create and show the dialog.
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                    int position, long id) {
                // The picker is closed before the create dialog opens. The clicked position
                // indexes types directly, which works because the adapter lists them in array
                // order.
                dialog.cancel();
                OnBaseNoteManager.this.showCreateNoteDialog(docId, types[position]);
            }

        });

        dialog.show();
        // The soft input mode is set only after the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private Dialog _createNoteDialog;
    private Dialog _editNoteDialog;
    /**
     * This holds the document id of whichever dialog opened most recently; both dialogs write it.
     */
    private long _docId;
    private OnBaseNote _note;
    private OnBaseNoteType _noteType;
    /**
     * This is the pattern given to LocalizedLengthFilter for both note dialogs.
     */
    private Pattern _singleByteRegex;

    // The max number of characters that the note can contain.
    public final static int MAX_NOTE_LENGTH = 250;
    /**
     * This class populates the note type list of the create note dialog
     */
    final private class NoteTypeListAdapter extends BaseAdapter {
        /**
         * The layout inflater is fetched once per adapter from the enclosing manager's context.
         */
        public NoteTypeListAdapter(OnBaseNoteType[] types) {
            this.types = types;
            infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return types.length;
        }

        @Override
        public Object getItem(int position) {
            return types[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is the note type's own id rather than its position.
            return types[position].getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row with no parent and does not use convertView. The row's
            // colour swatch and name come from the type at that position.
            LinearLayout ll = (LinearLayout) infl.inflate(R.layout.listitem_notetype, null);
            RelativeLayout color = (RelativeLayout) ll.findViewById(R.id.listitem_notetype_colorcanvas);
            TextView name = (TextView) ll.findViewById(R.id.listitem_notetype_name);
            color.setBackgroundColor(types[position].getColor());
            name.setText(types[position].getName());
            return ll;
        }

        private LayoutInflater infl;
        private OnBaseNoteType[] types;
    }
}
