package imix.imix10;

import imix.Message;

/**
 * imix core class (written for this project): the IMIX.1.0 Heartbeat message (35=0).
 */
public class HeartBeat extends Message {

	public HeartBeat() {
		getHeader().setString(8, "IMIX.1.0");
		getHeader().setString(35, "0");
	}
}
