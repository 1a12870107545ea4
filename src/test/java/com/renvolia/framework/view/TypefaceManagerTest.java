/*
 * Checks that TypefaceManager.addTypeface registers nothing for a font file it cannot load. It
 * also checks that each Aim text widget built from an AttributeSet uses the font named in
 * android:tag. An untagged widget keeps the typeface from its style, while one tagged with the
 * missing file ends with a null typeface.
 */
package com.renvolia.framework.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypefaceManagerTest {

	@Test
	public void missingFontFallsBackToTheDefaultAndNoTagKeepsTheStyleFont() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TypefaceManager.addTypeface(app, "Missing.ttf");
		assertNull(TypefaceManager.getTypeface("Missing.ttf"));
		AttributeSet tagged = Robolectric.buildAttributeSet().addAttribute(android.R.attr.tag, "Missing.ttf").build();
		AttributeSet untagged = Robolectric.buildAttributeSet().build();
		// All five widget classes are built by reflection through their (Context, AttributeSet)
		// constructor, the one layout inflation calls.
		for (Class<?> widget : new Class<?>[] { AimTextView.class, AimButton.class, AimCheckedTextView.class, AimEditText.class, AimRadioButton.class }) {
			TextView plain = (TextView) widget.getConstructor(Context.class, AttributeSet.class).newInstance(app, untagged);
			TextView missing = (TextView) widget.getConstructor(Context.class, AttributeSet.class).newInstance(app, tagged);
			// Without a tag, the widget's typeface is left as the style set it, which is non-null.
			assertNotNull(plain.getTypeface());
			// null is the platform's default font
			assertNull(missing.getTypeface());
		}
	}
}
