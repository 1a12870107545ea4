/*
 * Checks Version ordering and that Utils.Md5 gives fixed lowercase hex digests.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class VersionAndMd5Test {

	private static int compare(String a, String b) {
		return new Version(a).compareTo(new Version(b));
	}

	@Test
	public void versionsCompareByNumberPartByPart() {
		// Parts compare as numbers, not strings: 10 is greater than 9, so 1.10 sorts after 1.9.
		assertTrue(compare("1.10", "1.9") > 0);
		assertTrue(compare("1.9", "1.10") < 0);
		assertTrue(compare("2.0", "1.99.99") > 0);
		assertTrue(compare("1.2.3", "1.2.4") < 0);
		assertEquals(0, compare("1.2", "1.2.0.0"));
		assertEquals(0, compare("3", "3.0"));
	}

	@Test
	public void md5IsLowerHexFitForACacheFileName() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.Md5(""));
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", Utils.Md5("363"));
		assertEquals("0f94632289e1c00c18fb444a588d5872", Utils.Md5("http://radio.example/feed.xml"));
		// Only lowercase hex digits appear, so the digest passes through a URI path unchanged, as
		// a cache file name would.
		assertEquals("0f94632289e1c00c18fb444a588d5872", URI.create(Utils.Md5("http://radio.example/feed.xml")).getPath());
	}
}
