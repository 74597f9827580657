package imix.imix10;

import imix.Message;

/**
 * imix core class (written for this project): the IMIX.1.0 TestRequest message (35=1).
 */
public class TestRequest extends Message {

	public TestRequest() {
		getHeader().setString(8, "IMIX.1.0");
		getHeader().setString(35, "1");
	}
}
