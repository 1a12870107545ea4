/*
 * A CheckedTextView whose font is named by android:tag in its layout. The layout constructors
 * remove "@" from the tag, resolve it as a string resource name when one exists, and pass the
 * result to TypefaceManager, which must already hold that font.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class AimCheckedTextView extends CheckedTextView
{
	public AimCheckedTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		String customFont = null;

		customFont = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

		if (customFont != null)
		{
			customFont = customFont.replace("@", "");
			int id = context.getResources().getIdentifier(customFont, "string", context.getPackageName());
			// A zero id means no string resource by that name, so a tag such as "title.ttf" is
			// used directly as the key.
			if (id == 0)
				setTypeface(TypefaceManager.getTypeface(customFont));
			else
			{
				setTypeface(TypefaceManager.getTypeface(context.getString(id)));
			}
		}
	}

	public AimCheckedTextView(Context context, AttributeSet attrs)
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
	 * No attributes exist here, so the default font stays.
	 */
	public AimCheckedTextView(Context context)
	{
		super(context);
	}
}
