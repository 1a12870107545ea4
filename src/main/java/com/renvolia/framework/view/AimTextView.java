/*
 * A TextView whose font is chosen through android:tag in the layout. The layout constructors strip
 * "@" from the tag and resolve a string resource of that name if present, else use the tag. The
 * resulting key must match a file name already added to TypefaceManager.
 */
package com.renvolia.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AimTextView extends TextView
{
	public AimTextView(Context context, AttributeSet attrs, int defStyle)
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

	public AimTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		String customFont = null;

		customFont = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");

		if (customFont != null)
		{
			customFont = customFont.replace("@", "");
			int id = context.getResources().getIdentifier(customFont, "string", context.getPackageName());
			// An unregistered key makes getTypeface return null, which is what reaches
			// setTypeface.
			if (id == 0)
				setTypeface(TypefaceManager.getTypeface(customFont));
			else
			{
				setTypeface(TypefaceManager.getTypeface(context.getString(id)));
			}
		}

	}

	/**
	 * Created in code there is no tag, so no custom font is set.
	 */
	public AimTextView(Context context)
	{
		super(context);
	}
}
