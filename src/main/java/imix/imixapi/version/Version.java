/*
 * Holds the build identifier string and derives the build date as the text that follows its
 * "Build-" marker.
 */
package imix.imixapi.version;

public class Version {

	public static String VERSION = "IMIXAPI_V1.0.60.0-Build-2011_09_26";

	public static void main(String[] args) {
		System.out.println("Version:" + getVERSION());
		System.out.println("Date:" + getDATE());

	}

	/**
	 * @return the VERSION
	 */
	public static String getVERSION() {
		return VERSION;
	}

	public static String getDATE() {
		// Adds 6, the length of "Build-", so the marker itself is skipped; if the marker were
		// absent, indexOf's -1 would start the substring at index 5.
		return VERSION.substring(VERSION.indexOf("Build-") + 6);
	}
}
