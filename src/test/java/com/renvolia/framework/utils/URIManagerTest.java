/*
 * Maps link strings to Intents through URIManager.actionURI. Plain view schemes give ACTION_VIEW
 * with the link as data. sms gives a view intent with the number as an extra and the SMS MIME
 * type. mailto gives an HTML send intent with address, subject and text. A string without a scheme
 * gives null.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URIManagerTest {

	@Test
	public void viewLinksOpenTheirUri() {
		for (String link : new String[] { "http://news.example/page", "tel:0123456789", "geo:51.5,0.1" }) {
			// Subject and body are passed as null for these schemes.
			Intent intent = URIManager.actionURI(link, null, null);
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(link), intent.getData());
		}
	}

	@Test
	public void smsCarriesTheAddress() {
		Intent intent = URIManager.actionURI("sms:0123456789", null, null);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The number after "sms:" goes into the address extra rather than the data URI.
		assertEquals("0123456789", intent.getStringExtra("address"));
		assertEquals("vnd.android-dir/mms-sms", intent.getType());
	}

	@Test
	public void mailtoSendsToTheAddressWithSubjectAndBody() {
		Intent intent = URIManager.actionURI("mailto:studio@radio.example", "Hello", "<b>Hi</b> there");
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/html", intent.getType());
		assertArrayEquals(new String[] { "studio@radio.example" }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is read as HTML, so the tags are dropped and only "Hi there" is left as the
		// text.
		assertEquals("Hi there", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void noSchemeGivesNoIntent() {
		assertNull(URIManager.actionURI("just-text", null, null));
	}
}
