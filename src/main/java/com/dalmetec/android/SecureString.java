/*
 * Holds characters in a mutable char array that can be zeroed, and can be used wherever a
 * CharSequence is expected. The set and clean methods overwrite old contents with zeros before
 * replacing them. equals matches another SecureString or a String by content.
 */
package com.dalmetec.android;

import java.io.Serializable;

public class SecureString implements Serializable, CharSequence
{
	private char[] value;
	
	public SecureString()
	{
		this.value = new char[] { };
	}
	
	public SecureString(String inString)
	{
		this.value = inString.toCharArray();
	}
	
	public SecureString(char[] value)
	{
		// Copies the array, so clearing either array later leaves the other intact.
		this.value = new char[value.length];
		System.arraycopy(value, 0, this.value, 0, value.length);
	}
	
	@Override
	public int length()
	{
		return this.value.length;
	}
	
	@Override
	public char charAt(int index) {
		if (index < 0 || index >= length()) {
            throw new StringIndexOutOfBoundsException(index);
        }
        return this.value[index];
	}
	
	@Override
	@Deprecated
	public CharSequence subSequence(int start, int end) {
		return null;
	}
	
	public void set(String obj)
	{
		this.set(obj.toCharArray());
	}
	
	public void set(SecureString obj)
	{
		this.set(obj.value);
	}
	
	public void set(char[] obj)
	{
		this.clean();
		// clean() has just set value to an empty array, so this compares against 0. A 5-character
		// input gets a fresh 5-character array; an empty one keeps the empty array.
		if (obj.length != this.value.length)
			this.value = new char[obj.length];
		System.arraycopy(obj, 0, this.value, 0, obj.length);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		char[] otherChars;
		// same instance
		if (obj == this)
			return true;
		// if a SecureString or a String
		if (obj instanceof SecureString)
			otherChars = ((SecureString)obj).value;
		else if (obj instanceof String)
			otherChars = ((String)obj).toCharArray();
		else return false; 
		
		// if it's not the same length
		if (otherChars.length != this.value.length) return false;

		// compare every character so the time taken does not reveal the first mismatch
		int equality = 0;
		for (int i = 0; i < this.value.length; i++) { equality |= this.value[i] ^ otherChars[i]; }
		return equality == 0;
	}
	
	public void clean()
	{
		SecureString.clean(this.value );
		this.value = new char[] {};
	}
	
	private static void clean(char[] value)
	{
		for (int i = 0; i < value.length; ++i)
			value[i] = 0;
	}
	
	public char[] getCharArray()
	{
		// Returns the backing array itself, so writes to it change this instance and clean()
		// zeroes it.
		return this.value;
	}
	
	@Override
	public String toString()
	{
		// Creates an immutable String copy that clean() cannot reach.
		return new String(getCharArray());
	}
}
