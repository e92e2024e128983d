package com.dalmetec.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dalmetec.android.FontUtility;

/**
 * A custom view that mimics the EditText but will use the special font from FontUtility
 * 
 */
public class FontFixEditText extends EditText
{
   /**
    * Constructors don't chain, so each sets the special font itself.
    */
   public FontFixEditText( Context context, AttributeSet attrs, int defStyle )
   {
      super( context, attrs, defStyle );
      // Set after super applies the XML attributes, so this replaces any typeface they named.
      setTypeface( FontUtility.getSpecialFont( context ) );
   }

   public FontFixEditText( Context context, AttributeSet attrs )
   {
      super( context, attrs );
      setTypeface( FontUtility.getSpecialFont( context ) );
   }

   public FontFixEditText( Context context )
   {
      super( context );
      setTypeface( FontUtility.getSpecialFont( context ) );
   }
}
