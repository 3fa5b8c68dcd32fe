// Stand-in for RongCloud IM's io.rong.imkit.util.AndroidEmoji: the kit swapped emoji characters for its own images;
// this stand-in leaves them to the system font, so the text comes back as it is.
package io.rong.imkit.util;

public class AndroidEmoji {
	public static CharSequence ensure(String input) {
		return input == null ? "" : input;
	}
}
