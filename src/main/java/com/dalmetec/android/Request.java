/*
 * Base unit of work: run calls the service and returns a result, onResponse or onNullResponse
 * reacts to it, and overridable getters describe cancel, progress and session needs. pause, resume
 * and interruptThread do nothing until a runner is attached through setRunnable. The defaults are
 * not cancelable, progress in the title, and a session required.
 */
package com.dalmetec.android;

import com.dalmetec.android.services.OnBaseService;

public abstract class Request
{
	private Object _result;
	private boolean _canceled;
	private RequestManager.RequestRunner _runnable;
	
	final Object getResult()
	{ return this._result; }
	final void setResult(Object result)
	{ this._result = result; }
	
	final boolean isCanceled()
	{ return this._canceled; }
	final void setCanceled(boolean canceled)
	{ this._canceled = canceled; }
	
	public final void pause()
	{ if (this._runnable != null) this._runnable.pause(); }
	public final void resume()
	{ if (this._runnable != null) this._runnable.resume(); }
	
	public final void interruptThread()
	{ if (this._runnable != null) this._runnable.interruptThread(); }

	final void setRunnable(RequestManager.RequestRunner runnable)
	{ this._runnable = runnable; }
	
	protected boolean getIsCancelable()
	{ return false; }
	
	protected void onCancel()
	{ /* Do nothing */ }
	
	protected void onNullResponse()
	{ /* Do nothing */ }
	
	protected abstract void onResponse(Object response);
	
	protected abstract Object run(OnBaseService service);
	
	protected boolean getShowProgressInTitle()
	{ return true; }
	
	/**
	 * Whether or not the request requires a session. This defaults to true.
	 */
	public boolean isSessionRequired() { return true; }
}
