/*
 * Caches typefaces loaded from the app's assets/fonts folder in a static map keyed by bare file
 * name, for the Aim views to look up.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceManager 
{
	public static HashMap<String,Typeface> typefaces = new HashMap<String, Typeface>();
	
	public static void addTypeface(Context context, String typefaceFileName)
	{
		try
        {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceFileName);
            // Load failures are swallowed, so a missing file leaves no entry and later lookups
            // return null.
            if (typeface != null)
            	typefaces.put(typefaceFileName, typeface);
        } catch (Exception e)
        {
        }
	}
	
	public static Typeface getTypeface(String typefaceFileName)
	{
		return typefaces.get(typefaceFileName);
	}
}
