/*
 * Full custom query definition, built either from a JSON description or from Base64-encoded HTML
 * form markup. The JSON constructor reads optional instructions, operator flags and a date-option
 * mode, then parses dates according to that mode and builds keyword types from a required Keywords
 * array. The HTML constructor decodes the markup as UTF-8 and, if that encoding is rejected,
 * stores a small page that reports an error instead.
 */
package com.dalmetec.android.types;

import android.util.Base64;

import com.dalmetec.android.Utility;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseCustomQueryFull extends OnBaseCustomQuery {

	/**
	 * Month/day/year then hour:minute:second; single letters also accept unpadded values such as
	 * 9:5:0.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("M/d/y H:m:s");

	private String html;

	private Date fromDate;
	private String instructions;
	private OnBaseKeywordType[] keywordTypes;
	private Date toDate;
	private boolean equalityOp;
	private boolean binaryOp;
	private String dateOptions;

	public OnBaseCustomQueryFull() {
	}

	public OnBaseCustomQueryFull(JSONObject json) throws JSONException {
		super(json);

		if (!json.isNull("Instructions"))
			setInstructions(json.getString("Instructions"));
		if (!json.isNull("EqualityOp"))
			setEqualityOp(json.getBoolean("EqualityOp"));
		if (!json.isNull("BinaryOp"))
			setBinaryOp(json.getBoolean("BinaryOp"));
		if (!json.isNull("DateOptions"))
			setDateOptions(json.getString("DateOptions"));
		// Dates are parsed only in ToFromDate mode (both ends) and SingleDate mode (FromDate
		// only); any other mode leaves both dates null.
		try {
			if ("ToFromDate".equals(dateOptions)) {
				if (!json.isNull("FromDate")) {
					// Only try to parse the date if the string isn't empty
					if (json.getString("FromDate").length() > 0) {
						Date d = dateFormat.parse(json.getString("FromDate"));
						setFromDate(d);
						Utility.writeVerbose("Parsed FromDate: %1$s", d);
					}
				}
				if (!json.isNull("ToDate")) {
					// Only try to parse the date if the string isn't empty
					if (json.getString("ToDate").length() > 0) {
						Date d = dateFormat.parse(json.getString("ToDate"));
						setToDate(d);
						Utility.writeVerbose("Parsed ToDate: %1$s", d);
					}
				}
			} else if ("SingleDate".equals(dateOptions)) {
				if (!json.isNull("FromDate")) {
					// Only try to parse the date if the string isn't empty
					if (json.getString("FromDate").length() > 0) {
						Date d = dateFormat.parse(json.getString("FromDate"));
						setFromDate(d);
						Utility.writeVerbose("Parsed FromDate: %1$s", d);
					}
				}
			}
		} catch (ParseException e) {
			// A parse failure is logged, not thrown, so the query is still built; a date parsed
			// before the failure stays set, e.g. a valid FromDate with an invalid ToDate keeps
			// fromDate.
			Utility.writeError("Failed to parse CQ Dates.", e);
		}

		// Unlike the optional fields above, Keywords is required: getJSONArray throws
		// JSONException when it is missing.
		JSONArray kwArr = json.getJSONArray("Keywords");
		OnBaseKeywordType[] kwTypes = new OnBaseKeywordType[kwArr.length()];
		for (int i = 0; i < kwTypes.length; i++) {
			kwTypes[i] = new OnBaseKeywordType(kwArr.getJSONObject(i));
		}
		setKeywordTypes(kwTypes);
	}

	public OnBaseCustomQueryFull(String html, long docTypeId, boolean useDirectLink) {
		setId(docTypeId);
		try {
			// On UnsupportedEncodingException the catch below stores a page whose script calls
			// onError when loaded.
			setFormHTML(new String(Base64.decode(html, Base64.DEFAULT), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			this.html = "<html><head><script type=\"text/javascript\">"
					+ ((useDirectLink) ? "window.location = \"obandroid://onError\";" : "OBAndroid.onError();")
					+ "</script></head></html>";
		}
	}

	public Date getFromDate() {
		return fromDate;
	}

	public String getInstructions() {
		return instructions;
	}

	public OnBaseKeywordType[] getKeywordTypes() {
		return keywordTypes;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public String getDateOptions() {
		return dateOptions;
	}

	public void setDateOptions(String dateOptions) {
		this.dateOptions = dateOptions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public void setKeywordTypes(OnBaseKeywordType[] keywordTypes) {
		this.keywordTypes = keywordTypes;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public boolean isEqualityOp() {
		return equalityOp;
	}

	public void setEqualityOp(boolean equalityOp) {
		this.equalityOp = equalityOp;
	}

	public boolean isBinaryOp() {
		return binaryOp;
	}

	public void setBinaryOp(boolean binaryOp) {
		this.binaryOp = binaryOp;
	}

	public String getFormHTML() {
		return html;
	}

	public void setFormHTML(String html) {
		this.html = html;
	}
}
