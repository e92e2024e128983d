/*
 * Reads application-wide settings from a JSON object; here that is only an optional single-byte
 * regular expression, compiled once.
 */
package com.dalmetec.android.types;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseApplicationProperties {
	private Pattern _singleByteRegex;
	
	public OnBaseApplicationProperties(JSONObject data) throws JSONException, PatternSyntaxException{
		if(data != null)		{
			if(data.has("SingleByteRegEx")){
				// A malformed pattern throws PatternSyntaxException from the constructor; if data
				// is null or the key is absent, getSingleByteRegex returns null.
				_singleByteRegex = Pattern.compile(data.getString("SingleByteRegEx"));
			}
		}
	}
	
	public Pattern getSingleByteRegex(){
		return _singleByteRegex;
	}
}
