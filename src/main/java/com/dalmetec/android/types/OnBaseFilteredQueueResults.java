package com.dalmetec.android.types;

/**
 * Holder for filtered queue results: the matching documents, the display columns for them, and
 * whether further documents exist beyond those returned.
 */
public class OnBaseFilteredQueueResults {
	/**
	 * Stays false until setAdditionalDocs is called.
	 */
	private boolean _additionalDocs;
	private OnBaseDocument[] _documents;
	private OnBaseWFDisplayColumn[] _displayColumns;

	public OnBaseDocument[] getDocuments() {
		return _documents;
	}

	public void setDocuments(OnBaseDocument[] docs) {
		_documents = docs;
	}

	public OnBaseWFDisplayColumn[] getDisplayColumns() {
		return _displayColumns;
	}

	public void setDisplayColumns(OnBaseWFDisplayColumn[] dispCols) {
		_displayColumns = dispCols;
	}

	public boolean hasAdditionalDocs() {
		return _additionalDocs;
	}

	public void setAdditionalDocs(boolean additionalDocs) {
		_additionalDocs = additionalDocs;
	}

}
