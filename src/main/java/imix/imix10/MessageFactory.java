package imix.imix10;

import imix.Message;

/**
 * imix core class (written for this project): an empty message of the given type.
 */
public class MessageFactory {

	public Message create(String beginString, String msgType) {
		if ("A".equals(msgType)) {
			return new Logon();
		}
		if ("5".equals(msgType)) {
			return new Logout();
		}
		if ("0".equals(msgType)) {
			return new HeartBeat();
		}
		if ("1".equals(msgType)) {
			return new TestRequest();
		}
		Message message = new Message();
		message.getHeader().setString(8, beginString);
		message.getHeader().setString(35, msgType);
		return message;
	}
}
