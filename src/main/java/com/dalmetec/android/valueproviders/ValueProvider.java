/*
 * Common contract for reading a typed value and exchanging its text form.
 */
package com.dalmetec.android.valueproviders;

public interface ValueProvider {

	public Object getValue();
	
	public String getText();
	
	public void setText(String string);
}
