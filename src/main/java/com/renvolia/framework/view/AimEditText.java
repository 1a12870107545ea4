/*
 * An EditText whose font comes from the android:tag attribute. Each layout constructor strips "@",
 * prefers the text of a same-named string resource, and falls back to the tag itself. It then
 * looks that key up in TypefaceManager's cache.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AimEditText extends EditText
{
	public AimEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		String customFont = null;

		// The namespace is the standard Android one, so this reads android:tag as raw text; with
		// no tag the font is left alone.
		customFont = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

		if (customFont != null)
		{
			customFont = customFont.replace("@", "");
			int id = context.getResources().getIdentifier(customFont, "string", context.getPackageName());
			if (id == 0)
				setTypeface(TypefaceManager.getTypeface(customFont));
			else
			{
				setTypeface(TypefaceManager.getTypeface(context.getString(id)));
			}
		}
	}

	public AimEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		String customFont = null;

		customFont = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

		if (customFont != null)
		{
			customFont = customFont.replace("@", "");
			int id = context.getResources().getIdentifier(customFont, "string", context.getPackageName());
			if (id == 0)
				setTypeface(TypefaceManager.getTypeface(customFont));
			else
			{
				setTypeface(TypefaceManager.getTypeface(context.getString(id)));
			}
		}

	}

	/**
	 * Code-built instances get no custom font.
	 */
	public AimEditText(Context context)
	{
		super(context);
	}

}
