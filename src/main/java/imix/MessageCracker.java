package imix;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * imix core class (written for this project): hands a message to the subclass's public
 * onMessage(X) whose parameter type is the message's class.
 */
public class MessageCracker {

	protected void crack(Message message) throws UnsupportedMessageType, FieldNotFound, IncorrectTagValue {
		Method handler;
		try {
			handler = getClass().getMethod("onMessage", message.getClass());
			handler.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new UnsupportedMessageType();
		}
		try {
			handler.invoke(this, message);
		} catch (IllegalAccessException e) {
			throw new UnsupportedMessageType();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof UnsupportedMessageType) {
				throw (UnsupportedMessageType) cause;
			}
			if (cause instanceof FieldNotFound) {
				throw (FieldNotFound) cause;
			}
			if (cause instanceof IncorrectTagValue) {
				throw (IncorrectTagValue) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
