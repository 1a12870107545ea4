/*
 * A RadioButton that applies a cached font named in its android:tag attribute. The layout
 * constructors turn the tag into a lookup key, either a string resource's text or the tag minus
 * "@", and fetch the typeface from TypefaceManager.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class AimRadioButton extends RadioButton
{
	public AimRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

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
				// The resource's text, not its name, becomes the key, so one string can point many
				// views at the same font file.
				setTypeface(TypefaceManager.getTypeface(context.getString(id)));
			}
		}
	}

	public AimRadioButton(Context context, AttributeSet attrs)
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
	 * With no attributes there is no tag to read, so the default font stays.
	 */
	public AimRadioButton(Context context)
	{
		super(context);
	}
}
