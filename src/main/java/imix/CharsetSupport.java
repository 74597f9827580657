package imix;

/**
 * imix core class (written for this project): the charset name messages are encoded in, from
 * QuickFIX/J.
 */
public class CharsetSupport {

	public static String getCharset() {
		return org.quickfixj.CharsetSupport.getCharset();
	}
}
