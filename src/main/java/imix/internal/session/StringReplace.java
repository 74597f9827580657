/*
 * Matches strings against wildcard patterns by rewriting them into Java regular expressions.
 */
package imix.internal.session;

import java.util.regex.Pattern;

class StringReplace {
	// Replaces every occurrence of old in str with neo
	private static String replaceString(String old, String neo, String str) {
		if (str == null || str.length() == 0)
			return str;
		int oldSize = old.length();
		int neoSize = neo.length();
		StringBuffer sb = new StringBuffer(str);
		int begin = 0;
		int idx = sb.indexOf(old, begin);
		// Searching resumes after the inserted text, so a replacement that contains the old
		// string, as "\." does for ".", is not rewritten again.
		while (idx != -1) {
			sb.delete(idx, idx + oldSize);
			sb.insert(idx, neo);
			begin = idx + neoSize;
			if (begin < sb.length()) {
				idx = sb.indexOf(old, begin);
			} else {
				idx = -1;
			}
		}
		return sb.toString();
	}

	/**
	 * Dots are escaped before "*" becomes ".*", so the inserted dot stays a wildcard: "FIX.4.*"
	 * becomes "FIX\.4\..*". "?" becomes ".?", matching zero or one character.
	 */
	private static String toJavaPattern(String str) {
		str = replaceString("(", "\\(", str);
		str = replaceString(")", "\\)", str);
		str = replaceString(".", "\\.", str);
		str = replaceString("*", ".*", str);
		str = replaceString("?", ".?", str);
		return str;
	}

	static boolean wildMatch(String pattern, String str) {
		pattern = toJavaPattern(pattern);
		return Pattern.matches(pattern, str);
	}
}
