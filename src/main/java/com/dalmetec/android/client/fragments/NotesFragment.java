/*
 * Lists a document's notes in a grid, with a trailing add-note tile when the user may create
 * notes, and lets notes be added, edited and deleted. The host activity must implement
 * NotesFragmentListener, which supplies the document id, queue id and related flag. refresh runs
 * RefreshRequest, whose response chains NoteTypeRequest, and only then does setupGrid build the
 * adapter and toggle the grid against the error text. Edits go through OnBaseNoteManager, whose
 * callbacks patch FancyNotesGridAdapter, which reports its new array back through onNotesChanged.
 * An open create or edit dialog is cached on pause and reopened on resume.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetec.android.NoteManager;
import com.dalmetec.android.Request;
import com.dalmetec.android.client.CachedNote;
import com.dalmetec.android.client.OnBaseNoteManager;
import com.dalmetec.android.client.R;
import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseNote;
import com.dalmetec.android.types.OnBaseNoteType;

public class NotesFragment extends ServiceFragment implements NotesGridListener
{
	public interface NotesFragmentListener 
	{
		public long getDocId();
		public long getQueueId();
		public boolean getIsRelated();
	}
	
	private NotesFragmentListener _fragmentListener;
	private View _tabHeader;
	/**
	 * Kept in step with the adapter through onNotesChanged, so that onResume can rebuild the grid.
	 */
	private OnBaseNote[] _notes;
	/**
	 * The most recent note types, reused by onResume when it rebuilds the grid.
	 */
	private OnBaseNoteType[] _lastNoteTypes;
	private FancyNotesGridAdapter _noteAdapter;
	private GridView _grid;
	private OnBaseNoteManager _noteManager;
	/**
	 * Holds the text of a create or edit dialog dismissed in onPause until onResume reopens it.
	 */
	private CachedNote _cachedNote;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_notes, container, false);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try {
			_fragmentListener = (NotesFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NotesFragmentListener");
		}
		
		// The note callbacks patch _noteAdapter directly, so they assume setupGrid has already
		// built it; refresh is left empty here.
		_noteManager = new OnBaseNoteManager(getActivity(), OnBaseService.getSingleByteRegex(), new NoteManager.Callback() {
			@Override
			public void runRequest(final Request request)
            {
				NotesFragment.this.runRequest(request);
			}

			@Override
			public void refresh()
			{
			}

			@Override
			public void noteCreated(final OnBaseNote note)
			{
				_noteAdapter.addNote(note);
			}

			@Override
			public void noteDeleted(final long noteId)
			{
				_noteAdapter.removeNote(noteId);
			}

			@Override
			public void noteEdited(final long noteId, final String newText)
			{
				_noteAdapter.updateNote(noteId, newText);
			}
		});
	}

	public void deleteCachedNote() {
		_cachedNote = null;
	}
	
	public String getCachedNoteContent() {
		if (_cachedNote != null) {
			return _cachedNote.getCachedNoteContent();
		}
		else {
			return null;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// After a pause the grid is rebuilt from the stored notes and last note types without a
		// new request.
		if (_notes != null) {
			setupGrid(_lastNoteTypes);
		}
		if (getCachedNoteContent() != null) {
			// The cached dialog is shown once and the cache is then cleared, so a later resume
			// does not show it again.
			_noteManager.showCachedNoteDialog(_cachedNote);
			deleteCachedNote();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Whichever dialog is open is captured before it is dismissed, so its typed text survives
		// the pause.
		if(_noteManager.isCreateNoteDialogShowing()){
			_cachedNote = _noteManager.createCacheNote();
			_noteManager.dismissAndCancelCreateNoteDialog();
			
		}
		if(_noteManager.isEditNoteDialogShowing()){
			_cachedNote = _noteManager.createCacheNote();
			_noteManager.dismissAndCancelEditNoteDialog();
		}
	}
	
	public void refresh()
	{
		runRequest(new RefreshRequest());
	}
	
	public View getTabHeader() {
		return _tabHeader;
	}

	public void setTabHeader(View tabHeader) {
		_tabHeader = tabHeader;
	}

	@Override
	protected void onServiceConnected()
	{}

	@Override
	public void onNotesChanged(OnBaseNote[] newNotes) {
		_notes = newNotes;
	}
	
	private final class RefreshRequest extends Request {
		@Override
		protected Object run(OnBaseService service) {
			long docId = _fragmentListener.getDocId();
			long queueId = _fragmentListener.getQueueId();
			// Related documents and documents opened from a queue use flag 1
			long workFlow = _fragmentListener.getIsRelated() ? 1 : 0;
			// For example, a document that is not related but was opened from queue 12 still gets
			// flag 1, while one with queue 0 gets 0.
			if (workFlow == 0 && queueId > 0) {
				workFlow = 1;
			}
			return service.getNotes(docId, workFlow);
		}
		@Override
		protected void onResponse(Object response) {
			if (getActivity() == null) {
				return;
			}
			_notes = (OnBaseNote[]) response;
			// The note types are fetched only after the notes arrive, because setupGrid needs
			// both.
			runRequest(new NoteTypeRequest());
		}
		
		@Override
		protected void onNullResponse() {
			View view = getView();
			if (view != null) {
				TextView error = (TextView) view.findViewById(R.id.fragment_notes_error);
				if (error != null) {
					error.setVisibility(View.VISIBLE);
					error.setText(getString(R.string.str_mob_error_occurred));
				}
				GridView grid = (GridView) view.findViewById(R.id.fragment_notes_grid);
				if (grid != null) {
					grid.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private final class NoteTypeRequest extends Request {
		@Override
		protected Object run(OnBaseService service) {
			return service.getNoteTypes();
		}
	
		@Override
		protected void onResponse(Object response) {
			if (getActivity() == null) {
				return;
			}
			_lastNoteTypes = ((OnBaseNoteType [])response);
			setupGrid(_lastNoteTypes);
		}
		
		@Override
		protected void onNullResponse() {
			// With no note types the adapter gets no create rights, so no add-note tile is shown.
			setupGrid(null);
		}
	}
	
	private void setupGrid(OnBaseNoteType[] noteTypes) {
		// Create rights are fixed when the adapter is built, so a reused adapter keeps the note
		// types it was first given; it is rebuilt only when missing or empty.
		if ((_noteAdapter == null) || (_noteAdapter.getNotes().length == 0)) {
			_noteAdapter = new FancyNotesGridAdapter(_notes, noteTypes, this);
		}
		else {
			_noteAdapter.setNotes(_notes);
			_noteAdapter.notifyDataSetChanged();
		}
		_grid = (GridView) getView().findViewById(R.id.fragment_notes_grid);
		_grid.setAdapter(_noteAdapter);
		TextView error = (TextView) getView().findViewById(R.id.fragment_notes_error);
		boolean hasDocNotes = _noteAdapter.getNotes().length > 0;
		boolean hasNoteTypes = (noteTypes != null && noteTypes.length > 0);
		// The no-notes text appears only when there are no notes and no note types; with note
		// types alone the grid still shows the add-note tile.
		if (hasDocNotes || hasNoteTypes) {
			error.setVisibility(View.GONE);
			_grid.setVisibility(View.VISIBLE);
		}
		else {
			error.setVisibility(View.VISIBLE);
			error.setText(getString(R.string.str_mob_no_notes));
			_grid.setVisibility(View.GONE);
		}
	}
	
	private class FancyNotesGridAdapter extends BaseAdapter {
		private OnBaseNote[] _notes;
		/**
		 * True when at least one note type was given, which adds the add-note tile.
		 */
		private boolean _hasCreateNoteRights;
		private NotesGridListener _listener;

		private FancyNotesGridAdapter(OnBaseNote[] notes, OnBaseNoteType[] noteTypes, NotesGridListener listener) {
			_notes = notes;
			_listener = listener;
			_hasCreateNoteRights = noteTypes != null ? noteTypes.length > 0 : false;
		}
		
		@Override
		public int getCount() {
			// With create rights the count gains one tile: 3 notes give a count of 4, and position
			// 3 is the add-note tile.
			return (_hasCreateNoteRights) ? _notes.length+1 : _notes.length;
		}

		@Override
		public Object getItem(final int position) {
			// Any position past the last note returns null, which getView renders as the add-note
			// tile.
			if (position < _notes.length)
				return _notes[position];
			else 
				return null;
		}
		
		public OnBaseNote[] getNotes() {
			return _notes;
		}
		
		public void setNotes(final OnBaseNote[] notes) {
			_notes = notes;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}
		
		public void addNote(final OnBaseNote note) {
			if (note == null) {
				return;
			}
			
			// The new note is appended after a copy of the existing notes, so it is shown last.
			OnBaseNote[] newNotesList = new OnBaseNote[_notes.length + 1];
			
			for (int i = 0; i < _notes.length; i++) {
				newNotesList[i] = _notes[i];
			}
			
			newNotesList[newNotesList.length-1] = note;
			_notes = newNotesList;
			
			_listener.onNotesChanged(newNotesList);
			this.notifyDataSetChanged();
		}
		
		public void removeNote(final long id) {
			if (id <= 0) {
				return;
			}
			
			// The id is expected to match a note: the first match is skipped and later notes shift
			// left by one, so ids 5, 7, 9 with id 7 give 5, 9.
			OnBaseNote[] newNotesList = new OnBaseNote[_notes.length - 1];
			boolean foundIt = false;
			
			for (int i = 0; i < _notes.length; i++) {
				int x = (foundIt) ? i - 1 : i;
				
				if (!foundIt && _notes[i].getId() == id) {
					foundIt = true;
					continue;
				}
				
				newNotesList[x] = _notes[i];
			}
			
			_notes = newNotesList;
			
			_listener.onNotesChanged(newNotesList);
			this.notifyDataSetChanged();
		}
		
		public void updateNote(final long noteId, final String newText) {
			// Only the first note with a matching id is changed, in place, so the array itself is
			// not replaced and onNotesChanged is not called.
			for (final OnBaseNote n : _notes) {
				if (n.getId() == noteId) {
					n.setContent(newText);
					break;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view;
			final OnBaseNote note = (OnBaseNote) this.getItem(position);
			if (note != null) {
				view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_fancynote, null);
				view.setClickable(true);
				view.findViewById(R.id.listitem_fancynote_colorcanvas).setBackgroundColor(note.getNoteColor());
				((TextView) view.findViewById(R.id.listitem_fancynote_title)).setText(note.getName());
				((TextView) view.findViewById(R.id.listitem_fancynote_body)).setText(note.getContent());
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final long docId = _fragmentListener.getDocId();
						_noteManager.editNote(docId, note);
					}
				});
				// The position tag is what onCreateContextMenu reads back to find the note.
				view.setTag(Integer.valueOf(position));
				registerForContextMenu(view);
			}
			else {
				// The add-note tile takes no context menu and starts a new note for the current
				// document.
				view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.listitem_addnote, null);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final long docId = _fragmentListener.getDocId();
						_noteManager.addNote(docId);
					}
				});
			}
			
			return view;
		}
	}
	
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.context_note, menu);
		final int position = ((Integer) view.getTag()).intValue();
		// The delete item is hidden and disabled for notes the user cannot delete.
		if (!_noteAdapter.getNotes()[position].getCanDelete()) {
			MenuItem item = menu.findItem(R.id.context_note_delete);
			if (item != null) {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
        for (int x = 0; x < menu.size(); x++) {
        	// Each menu item gets a listener bound to this note's position.
        	menu.getItem(x).setOnMenuItemClickListener(new NoteContextMenuClickListener(position));
        }    
    }

   	private final class NoteContextMenuClickListener implements MenuItem.OnMenuItemClickListener {
   		private final int _position;

    	private NoteContextMenuClickListener(final int position) {
    		_position = position;
    	}

		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			boolean handled = false;
			
			switch (item.getItemId()) {
				case R.id.context_note_delete:
					// Permission is checked again at click time before the delete is passed to the
					// note manager.
					if (_noteAdapter.getNotes()[_position].getCanDelete()) {
						final long docId = _fragmentListener.getDocId();
						_noteManager.deleteNote(docId, _noteAdapter.getNotes()[_position]);
						handled = true;
					}
					break;
				default:
					break;
			}
			
			// Only a delete that was carried out reports the click as handled.
			return handled;
		}
		
	}
}
