/*
 * A Button that takes its font from the android:tag attribute in the layout. Both layout
 * constructors strip any "@" from the tag, look for a string resource of that name, and use its
 * text, or else the tag itself, as the key into TypefaceManager. Fonts must be registered there
 * before the layout is inflated.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AimButton extends Button
{
	public AimButton(Context context, AttributeSet attrs, int defStyle)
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
				setTypeface(TypefaceManager.getTypeface(context.getString(id)));
			}
		}
	}

	public AimButton(Context context, AttributeSet attrs)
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
	 * Built from code there are no attributes, so no custom font is applied.
	 */
	public AimButton(Context context)
	{
		super(context);
	}
}
