/*
 * Reads an EditText as a Float: getValue returns null for empty input, and logs and returns null
 * for text that does not parse; setText writes through OnBaseMaskFilter.setTextSafe.
 */
package com.dalmetec.android.valueproviders;

import android.widget.EditText;

import com.dalmetec.android.Utility;
import com.dalmetec.android.types.OnBaseMaskFilter;

public final class FloatValueProvider implements ValueProvider {

    private EditText text;

    public FloatValueProvider(EditText edit) {
        this.text = edit;
    }

    @Override
    public Object getValue() {
        Object val = null;
        String stringVal = text.getText().toString();
        if (!Utility.isNullOrEmpty(stringVal)) {
            try {
                val = Float.parseFloat(stringVal);
            } catch (NumberFormatException e) {
            	Utility.writeError(e);
            }
        }
        return val;
    }
    
	@Override
	public String getText() {
		// Returns the raw field text without checking it is a number, or an empty string when
		// blank.
		if (!Utility.isNullOrEmpty(text.getText().toString())) {
			return text.getText().toString();
		} else {
			return "";
		}
	}
	
	@Override
	public void setText(String string) {
		OnBaseMaskFilter.setTextSafe(text, string);
	}

}
