package com.dalmetec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OnBaseWebViewClient extends WebViewClient
{
	private boolean _authRequested = false;
	private boolean _isOnBaseUriSupported = false;
	private Context _context;
	
	public OnBaseWebViewClient(Context context)
	{
		_context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// OnBase URIs count as supported only from broker version 8 up. A missing preference
		// counts as version 1.
		_isOnBaseUriSupported = prefs.getLong("prefBrokerVersion", 1L) >= 8L;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Reset for each page, so every new page gets one automatic credential attempt.
		_authRequested = false;
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		// A repeat challenge means the stored device credentials failed. The base behaviour then
		// takes over instead of resending them in a loop. The credentials go to the broker's host
		// alone; any other host gets the base behaviour.
		String brokerHost = Uri.parse(Utility.getBrokerServerUrl(_context)).getHost();
		if (!_authRequested && host != null && host.equalsIgnoreCase(brokerHost)) // First auth request, attempt to authenticate with device id/device token
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			handler.proceed(prefs.getString("deviceId", ""), prefs.getString("deviceToken", ""));
			_authRequested = true;
		}
		else
		{
			// Second, or more auth requests, defer to super WebViewClient to login manually
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}
	
	public boolean isOnBaseUriSupported()
	{ return _isOnBaseUriSupported; }
}
