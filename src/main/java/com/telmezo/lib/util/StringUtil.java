/*
 * True for null and for a string of length zero.
 */
package com.telmezo.lib.util;

/** String helpers. */
public class StringUtil {
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
