/*
 * Provides generic holders of two, three or four values in public mutable fields, each larger
 * tuple extending the smaller, so a Quad can be passed where a Pair is expected.
 */
package com.dalmetec.android.types;

public final class Tuple
{
	public static class Pair<A, B>
	{
	    public B second;
	    public A first;
	
	    public Pair(A a, B b)
	    {
	        first = a;
	        second = b;
	    }
	}
	
	public static class Triple<A, B, C> extends Pair<A, B>
	{
	    public C third;
	
	    public Triple(A a, B b, C c)
	    {
	        super(a, b);
	
	        third = c;
	    }
	}
	
	public static class Quad<A, B, C, D> extends Triple<A, B, C>
	{
	    public D fourth;
	
	    public Quad(A a, B b, C c, D d)
	    {
	        super(a, b, c);
	
	        fourth = d;
	    }
	}
	
	private Tuple()
	{
	}
}
