/*
 * Lets the notes grid adapter report its rebuilt note array.
 */
package com.dalmetec.android.client.fragments;

import com.dalmetec.android.types.OnBaseNote;

interface NotesGridListener {
	public void onNotesChanged(OnBaseNote[] newNotes);
}
