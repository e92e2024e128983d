/*
 * Lets a worker thread pause and abort: checkForInterrupt yields while isPaused is true, then
 * cancels the held OkHttp call on interrupt.
 */
package com.dalmetec.android.types;

import okhttp3.Call;

public abstract class StreamController
{
	private Call _call;
	
	public Call getCall()
	{
		return _call;
	}
	public void setCall(Call call)
	{
		_call = call;
	}
	
	public void checkForInterrupt()
	{
		while (isPaused()) {
	    	Thread.yield();
	    }
	    
	    if(Thread.interrupted())
	    {
	    	if(getCall() != null)
	    	{
	    		getCall().cancel();
	    	}
	    }
	}
	
	public abstract boolean isPaused();
}
