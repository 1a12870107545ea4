package com.renvolia.framework.utils;

/**
 * A dotted version number ("1.10.2"), ordered part by part, so "1.10" is after "1.9".
 * Missing parts count as 0, and a part that is not a number counts by its leading digits.
 */
public class Version implements Comparable<Version> {

	private final int[] parts;

	public Version(String version) {
		// Null gives no parts, which compares equal to "0" and to "0.0".
		String[] texts = version == null ? new String[0] : version.trim().split("\\.");
		parts = new int[texts.length];
		for (int i = 0; i < texts.length; i++) {
			// Keeps only the leading digits: "2b" is 2, and "rc1" is 0.
			String digits = texts[i].replaceAll("^(\\d*).*$", "$1");
			parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < length; i++) {
			// A missing part counts as 0, so "1.0" equals "1".
			int mine = i < parts.length ? parts[i] : 0;
			int theirs = i < other.parts.length ? other.parts[i] : 0;
			if (mine != theirs) {
				return mine < theirs ? -1 : 1;
			}
		}
		return 0;
	}
}
