package imix;

/**
 * imix core class (written for this project): no handler for the message's type.
 */
public class UnsupportedMessageType extends Exception {

	private static final long serialVersionUID = 1L;
}
