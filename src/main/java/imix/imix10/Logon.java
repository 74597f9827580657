package imix.imix10;

import imix.Message;

/**
 * imix core class (written for this project): the IMIX.1.0 Logon message (35=A).
 */
public class Logon extends Message {

	public Logon() {
		getHeader().setString(8, "IMIX.1.0");
		getHeader().setString(35, "A");
	}
}
