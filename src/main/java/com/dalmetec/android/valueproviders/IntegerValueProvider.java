/*
 * Reads an EditText as an Integer: getValue returns null for empty input, and logs and returns
 * null for unparseable text; setText writes through OnBaseMaskFilter.setTextSafe.
 */
package com.dalmetec.android.valueproviders;

import android.widget.EditText;

import com.dalmetec.android.Utility;
import com.dalmetec.android.types.OnBaseMaskFilter;

public final class IntegerValueProvider implements ValueProvider {

    private EditText text;

    public IntegerValueProvider(EditText edit) {
        this.text = edit;
    }

    @Override
    public Object getValue() {
        Object val = null;
        String stringVal = text.getText().toString();
        if (!Utility.isNullOrEmpty(stringVal)) {
            try {
                // Integer.parseInt rejects decimals and out-of-range values, so "1.5" or
                // "2147483648" both end as null here.
                val = Integer.parseInt(stringVal);
            } catch (NumberFormatException e) {
            	Utility.writeError(e);
            }
        }
        return val;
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
