package com.dalmetec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalmetec.android.FontUtility;

/**
 * A custom view that mimics the TextView but will use the special font from FontUtility
 * 
 */
public class FontFixTextView extends TextView
{
   /**
    * Each constructor sets the font itself, since none calls another.
    */
   public FontFixTextView( Context context, AttributeSet attrs, int defStyle )
   {
      super( context, attrs, defStyle );
      // Comes after super reads the layout attributes, so any XML typeface is overridden.
      setTypeface( FontUtility.getSpecialFont( context ) );
   }

   public FontFixTextView( Context context, AttributeSet attrs )
   {
      super( context, attrs );
      setTypeface( FontUtility.getSpecialFont( context ) );
   }

   public FontFixTextView( Context context )
   {
      super( context );
      setTypeface( FontUtility.getSpecialFont( context ) );
   }
}
