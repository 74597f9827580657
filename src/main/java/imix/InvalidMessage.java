package imix;

/**
 * imix core class (written for this project): a message string that cannot be parsed.
 */
public class InvalidMessage extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidMessage(String message) {
		super(message);
	}
}
