package com.dalmetec.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Set;

/**
 * Classifies a URL from a web page. For any other scheme both flags stay false, and the method
 * name and params stay null.
 */
public class OnBaseURI
{
	private String _methodName;
	private HashMap<String, String> _queryStringParams;
	private boolean _isOnBaseURL = false;
	private boolean _isMobilePopURL = false;
	
	public OnBaseURI(String onbaseURI)
	{
		if (onbaseURI.startsWith("obandroid://")) // indicates that onbase should handle this request
		{
			_isOnBaseURL = true;
			String uriBody = onbaseURI.substring(12);
			
			if (uriBody.indexOf('?') < 0)
				_methodName = uriBody;
			else
			{
				_methodName = uriBody.substring(0, uriBody.indexOf('?'));
				Uri parsedUri = Uri.parse(onbaseURI);
				Set<String> queryStringParamNames = parsedUri.getQueryParameterNames();
				
				_queryStringParams = new HashMap<String, String>();
				
				for (String paramName : queryStringParamNames)
					_queryStringParams.put(paramName.toLowerCase(), parsedUri.getQueryParameter(paramName));
			}
		}
		else if (onbaseURI.startsWith("onbasemobile://") ||
                 onbaseURI.startsWith("agilemobile://") ||
                 onbaseURI.startsWith("directormobile://") ||
                 onbaseURI.startsWith("nautilusmobile://") ||
                 onbaseURI.startsWith("pentaecm://"))
		{
			// The web page opened a window directly referring to a URL, do not intercept this
			_isMobilePopURL = true;
		}
	}
	
	public String getMethodName()
	{ return _methodName; }
	
	// returns null if parameter does not exist
	public String getParam(String parameterName)
	{ 
		// The map is only created when the URL has a query string.
		if (_queryStringParams != null)
			return _queryStringParams.get(parameterName.toLowerCase());
		else
			return null;
	}
	
	// "obandroid://" - request handled natively
	public boolean isOnBaseURL()
	{ return _isOnBaseURL; }
	
	// "onbasemobile://" and similar -- new window to OnBase Mobile prepared URL
	public boolean isMobilePopURL()
	{ return _isMobilePopURL; }
}
