/*
 * Supplies a per-language typeface loaded from assets on first use and cached in a static map, and
 * applies it across a view tree. Only Japanese has an entry; any other language gets
 * Typeface.DEFAULT.
 */
package com.dalmetec.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetec.android.types.Tuple;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public final class FontUtility {
	private static Map<String, Tuple.Pair<String, Typeface>> localeFontMap;
	static {
		FontUtility.localeFontMap = new Hashtable<String, Tuple.Pair<String, Typeface>>();
		// The typeface starts as null and is filled in the first time getSpecialFont runs under
		// this language.
		FontUtility.localeFontMap.put(Locale.JAPANESE.getLanguage(), new Tuple.Pair<String, Typeface>("fonts/MotoyaLCedar.otf", null));
	}
	
	private FontUtility() { 
	}
	
	public static Typeface getSpecialFont(Context ctx) {
		Typeface specialFont = Typeface.DEFAULT;
		
		// The lookup uses only the language code, so for example every Japanese locale variant
		// finds the "ja" entry.
		String curLocale = Locale.getDefault().getLanguage();
		Tuple.Pair<String, Typeface> mapping = FontUtility.localeFontMap.get(curLocale);
		if(null != mapping) {
			String s = mapping.first;
			specialFont = mapping.second;
			
			if(null == specialFont) {
				specialFont = Typeface.createFromAsset(ctx.getAssets(), s);
				mapping.second = specialFont; //so we don't keep reloading it.
			}
		}
		
		return specialFont;
	}
	
	/**
	 * Walks the tree depth-first and sets the current language's typeface on each TextView it
	 * reaches; views that are neither groups nor TextViews are left alone.
	 */
	public static void setFont(Typeface f, View v) {
		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			int childCount = vg.getChildCount();
			for(int i = 0; i < childCount; ++i) {
				//recurse into the child views
				setFont(f, vg.getChildAt(i));
			}
		}
		else if(v instanceof TextView) {
			((TextView)v).setTypeface(getSpecialFont(v.getContext()));
		}
	}

}
