/*
 * Exposes an EditText as a string value: getValue equals getText, which never returns null and
 * gives an empty string for blank input; writes go through OnBaseMaskFilter.setTextSafe.
 */
package com.dalmetec.android.valueproviders;

import android.widget.EditText;

import com.dalmetec.android.Utility;
import com.dalmetec.android.types.OnBaseMaskFilter;

public final class StringValueProvider implements ValueProvider {

    private EditText text;

    public StringValueProvider(EditText edit) {
        this.text = edit;
    }

    public Object getValue()
    {
    	return getText();
    }

	@Override
	public String getText() {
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
