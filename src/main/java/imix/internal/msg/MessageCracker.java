/*
 * Gives callers a public entry point that passes a message straight to the inherited crack method.
 */
package imix.internal.msg;

import imix.FieldNotFound;
import imix.IncorrectTagValue;
import imix.Message;
import imix.UnsupportedMessageType;

public class MessageCracker extends imix.MessageCracker {
	public void messageCrack(Message message) throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
		crack(message);
	}
}
