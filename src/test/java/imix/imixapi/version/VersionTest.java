/*
 * Checks the text Version.getDATE returns against one fixed expected string.
 */
package imix.imixapi.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

	@Test
	public void dateIsTheTextAfterBuild() {
		assertEquals("2011_09_26", Version.getDATE());
	}
}
