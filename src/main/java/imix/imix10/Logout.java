package imix.imix10;

import imix.Message;

/**
 * imix core class (written for this project): the IMIX.1.0 Logout message (35=5).
 */
public class Logout extends Message {

	public Logout() {
		getHeader().setString(8, "IMIX.1.0");
		getHeader().setString(35, "5");
	}
}
