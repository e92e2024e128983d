/*
 * Custom query item that adds a numeric type from the JSON Type field to what OnBaseItem parses.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseCustomQuery extends OnBaseItem {

	/**
	 * -1 means no type was given, from the no-arg constructor or a missing or null Type.
	 */
	private long type = -1;

	public OnBaseCustomQuery() {
	}

	public OnBaseCustomQuery(JSONObject json) throws JSONException {
		super(json);
		if (!json.isNull("Type")) {
			setType(json.getLong("Type"));
		}
	}

	public void setType(long type) {
		this.type = type;
	}

	public long getType() {
		return type;
	}
}
