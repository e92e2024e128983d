/*
 * Holds a request, its Future and a RequestManager in plain fields, with a getter and setter for
 * each and no logic of its own.
 */
package com.dalmetec.android.client.fragments;

import androidx.fragment.app.Fragment;

import com.dalmetec.android.Request;
import com.dalmetec.android.RequestManager;

import java.util.concurrent.Future;

public class ServiceDataFragment extends Fragment{
	
	/**
	 * Set and read by whatever runs the request, so that callers can reach it through this
	 * fragment.
	 */
	private Future<?> _futureRequest;
	private Request _request;
	private RequestManager _requestManager;
	
	public Future<?> getFutureRequest() {
		return _futureRequest;
	}
	public void setFutureRequest(Future<?> futureRequest) {
		_futureRequest = futureRequest;
	}
	public Request getRequest() {
		return _request;
	}
	public void setRequest(Request _request) {
		this._request = _request;
	}
	public RequestManager getRequestManager() {
		return _requestManager;
	}
	public void setRequestManager(RequestManager _requestManager) {
		this._requestManager = _requestManager;
	}
}
