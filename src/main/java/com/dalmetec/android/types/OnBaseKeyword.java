/*
 * Keyword value tied to a keyword type, with the inherited id holding the type and the name
 * holding the keyword name.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseKeyword extends OnBaseItem {
	private String value;

	public OnBaseKeyword(JSONObject json) throws JSONException {
		super(json);
		setValue(json.getString("Value"));
	}

	public OnBaseKeyword(long keyType, String keyName, String keyValue) {
		super(keyName, keyType);
		setValue(keyValue);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// The value is cut to its first 25 characters plus "...", so a 30-character value shows 25
		// characters and the ellipsis.
		String name = this.getName(), val = this.getValue();
		// Limit the value to about 25 chars
		val = (val.length() > 25) ? val.substring(0, 25) + "..." : val;
		return name + ":\n" + val;
	}
}
