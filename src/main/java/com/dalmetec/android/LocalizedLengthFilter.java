package com.dalmetec.android;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Limits the length of text entries by an estimated byte count:
 * each character matching the pattern counts as one byte, every
 * other character counts as two bytes.
 * 
 * This is used with an EditText box, e.g.:
 *        this.control.setFilters(new InputFilter[] { new LocalizedLengthFilter(length, pattern) });
 * 
 *
 */
public class LocalizedLengthFilter implements InputFilter {
	private int _maxBytes;
	private Pattern _regex;

	public LocalizedLengthFilter(int maxBytes, Pattern regex) {
		this._maxBytes = maxBytes;
		this._regex = regex;
	}
	
	/**
	 * Returning null accepts the edit unchanged, per InputFilter. A null pattern turns the limit
	 * off.
	 */
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (this._regex == null) return null;
		
		
		
		int dstPreCount = 0;
		// Counts only the text that stays after the edit: everything before dstart and after dend,
		// so the text being replaced is not counted. Example: with a limit of 10 and "abcd" kept
		// at 4 bytes, inserting two characters that do not match the pattern adds 4, giving 8,
		// which is allowed.
		String allPrevs = dest.subSequence(0, dstart).toString();
		allPrevs = allPrevs.concat(dest.subSequence(dend, dest.length()).toString());
		for(int q = 0; q < allPrevs.length(); ++q) {
			if(this._regex.matcher(allPrevs.subSequence(q, q + 1)).matches()) {
				++dstPreCount;
			}
			else {
				dstPreCount += 2;
			}
		}
		
		String newBits = source.subSequence(start, end).toString();
		int newByteCount = 0;
		for(int i = 0; i < newBits.length(); ++i) {
			if(this._regex.matcher(newBits.subSequence(i, i + 1)).matches()) {
				++newByteCount;
			}
			else {
				newByteCount += 2;
			}
			// Checked after each character, so truncation starts at the first character that
			// pushes the total past the limit.
			if(dstPreCount + newByteCount > this._maxBytes) {
				//We've exceeded the limit.  Cut it off!
				return source.subSequence(start, start + i);
			}
		}
		
		//It passes! Allow it all through!
		return null;
	}
}
