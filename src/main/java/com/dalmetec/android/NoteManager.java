package com.dalmetec.android;

import android.content.Context;
import android.widget.Toast;

import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.types.OnBaseNote;
import com.dalmetec.android.types.OnBaseNoteType;
import com.dalmetec.android.types.Tuple;

/**
 * Base class for note handling. Subclasses supply the dialogs. This class builds each request and
 * hands it to the Callback, which runs it and gets the results.
 */
public abstract class NoteManager
{
	/**
	 * Used for the toasts in the request responses. Null when the no-argument constructor was
	 * used.
	 */
	protected Context context;
    private Callback callback;

    /**
     * Callback interface for note results
     */
	public interface Callback
	{
        /**
         * Called when a new note has been created and should be added to the UI.
         */
        void noteCreated(OnBaseNote note);

        /**
         * Called when a note has been deleted and should be removed from the UI.
         */
        void noteDeleted(long id);

        /**
         * Called when a note has been edited.
         */
        void noteEdited(long id, String text);

		void refresh();

        /**
         * Called to run the specified {@link Request}.
         */
		void runRequest(Request request);
	}

	/**
	 * Initializes an instance of {@link NoteManager}.
	 */
	public NoteManager() { }

	/**
	 * Initializes an instance of {@link NoteManager}.
	 */
	public NoteManager(Context context, Callback callback)
	{
		this.context = context;
		this.callback = callback;
	}

    /**
     * Creates a {@see ShowNoteTypesRequest} to show the user a list of note types
     * available for the current {@see OnBaseDoc}.
     */
	public void addNote(long docId)
	{
		// Note types are fetched first. The create dialog follows from showNoteTypesSelection once
		// they arrive.
		callback.runRequest(new ShowNoteTypesRequest(docId));
	}

    /**
     * Creates a {@see DeleteNoteRequest} to delete the specified {@see OnBaseNote}.
     */
	public void deleteNote(long docId, OnBaseNote note)
	{
		// Only the note's id goes into the request, so the request does not hold the note object.
		callback.runRequest(new DeleteNoteRequest(docId, note.getId()));
	}

    /**
     * Handles displaying the user a list of available note types for the current
     * {@see OnBaseDoc}.
     */
	protected abstract void showNoteTypesSelection(long docId, OnBaseNoteType[] noteTypes);

    /**
     * Handles editing an existing {@see OnBaseNote}.
     */
	public abstract void editNote(long docId, OnBaseNote selectedNote);

    /**
     * Handles creating a note with the specified {@see OnBaseNoteType}.
     */
	protected abstract void showCreateNoteDialog(long docId, OnBaseNoteType selectedNoteType);

    /**
     * Provides the implementation of creating a new note within OnBase, then updating the 
     * UI with the newly created {@see OnBaseNote}.
     */
	protected void runCreateNoteRequest(long docId, OnBaseNoteType noteType, String text)
	{
		callback.runRequest(new CreateNoteRequest(docId, noteType, text));
	}
    
    /**
     * Provides the implementation for editing the specified {@see OnBaseNote}, then updating
     * the UI with updated results from the {@see OnBaseService}.
     */
    protected void runEditNoteRequest(long docId, long noteId, String text)
    {
        callback.runRequest(new EditNoteRequest(docId, noteId, text));
    }

    /**
     * {@see Request} to create a new note for the specified {@see OnBaseDoc}.
     */
	private final class CreateNoteRequest extends Request
	{
        private final long docId;
        private final OnBaseNoteType noteType;
        private final String content;

        /**
         * Initializes an instance of {@link CreateNoteRequest}.
         */
		public CreateNoteRequest(long docId, OnBaseNoteType noteType, String content)
		{
            this.docId = docId;
            this.noteType = noteType;
            this.content = content;
		}

		@Override
		protected void onResponse(Object response)
		{
            // A null response means the note was not added. The UI is told only on success.
            OnBaseNote newNote = (OnBaseNote) response;
            if (newNote != null) {
                Toast.makeText(context, R.string.str_mob_note_added, Toast.LENGTH_SHORT).show();
                callback.noteCreated(newNote);
            }
            else
                Toast.makeText(context, R.string.str_mob_note_not_added, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onNullResponse()
		{ onResponse(null); }

		@Override
		protected Object run(OnBaseService service)
		{
			// The color sent comes from the chosen note type, not from the caller.
			return service.addNote(this.docId, this.noteType.getId(), this.content, this.noteType.getColor());
		}
		
		@Override
		protected boolean getIsCancelable() {
			// Only creation can be cancelled. The other note requests keep the base default, which
			// is not cancelable.
			return true;
		}

		@Override
		protected boolean getShowProgressInTitle() {
			// Note requests do not show progress in the title. Only the note-type lookup keeps the
			// base default of true.
			return false;
		}
	}

    /**
     * {@see Request} to delete an existing {@see OnBaseNote}.
     */
	private final class DeleteNoteRequest extends Request
	{
        private final long docId;
        private final long noteId;

		/**
         * Initializes an instance of {@see DeleteNoteRequest}.
         * @param docId the ID of the document containing the note to delete.
		 * @param noteId the ID of the note to delete.
		 */
		public DeleteNoteRequest(long docId, long noteId)
		{
            this.docId = docId;
            this.noteId = noteId;
		}

		@Override
		protected void onResponse(Object response)
		{
            Long id = (Long)response;
            // The service returns the deleted note's id, and zero or less counts as failure.
            // noteDeleted gets the returned id, not noteId.
            if (id > 0) {
                Toast.makeText(context, R.string.str_mob_note_deleted, Toast.LENGTH_SHORT).show();
                callback.noteDeleted(id);
            }
            else
                Toast.makeText(context, R.string.str_mob_note_not_deleted, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object run(OnBaseService service)
		{
			return service.deleteNote(this.docId, this.noteId);
		}

		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
	}
	
	/**
	 * {@see Request} to edit an existing {@see OnBaseNote}.
	 */
	private final class EditNoteRequest extends Request
	{
        private final long docId;
        private final long noteId;
        private final String content;
        
        /**
         * Initializes an instance of {@see EditNoteRequest} with the given {@see OnBaseNote}.
         */
        public EditNoteRequest(long docId, long noteId, String content)
        {
            this.docId = docId;
            this.noteId = noteId;
            this.content = content;
        }
        
		@SuppressWarnings("unchecked")
		@Override
		protected void onResponse(Object response)
		{
            if (response != null) {
            	// The response pairs the edited note's id with its text. An id of zero or less
            	// means the edit was not saved.
            	Tuple.Pair<Long, String> parsedResults = (Tuple.Pair<Long, String>) response;
                if (parsedResults.first > 0) {
                    Toast.makeText(context, R.string.str_mob_edited_note_saved, Toast.LENGTH_SHORT).show();
                    // The UI gets the id and text from the response, not the values this request
                    // sent.
                    callback.noteEdited(parsedResults.first, parsedResults.second);
                }
                else
                    Toast.makeText(context, R.string.str_mob_edited_note_not_saved, Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(context, R.string.str_mob_edited_note_not_saved, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object run(OnBaseService service)
		{
			return service.editNote(docId, noteId, content);
		}

		@Override
		protected boolean getShowProgressInTitle() {
			return false;
		}
	}

	/**
	 * Provides a {@see Request} to get a list of available note types for the specified
	 * {@see OnBaseDoc}.
	 */
	protected final class ShowNoteTypesRequest extends Request
	{
		private final long docId;

		/**
		 * Initializes an instance of {@see ShowNoteTypesRequest}.
		 */
		public ShowNoteTypesRequest(long docId)
		{
            this.docId = docId;
		}

		@Override
		protected void onResponse(Object response)
		{
			// docId is carried through so the selection dialog knows which document the new note
			// belongs to.
			OnBaseNoteType[] noteTypes = (OnBaseNoteType[])response;
            showNoteTypesSelection(this.docId, noteTypes);
		}

		@Override
		protected Object run(OnBaseService service)
		{
			return service.getNoteTypes();
		}
	}
}
