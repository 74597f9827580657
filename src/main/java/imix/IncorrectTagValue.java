package imix;

/**
 * imix core class (written for this project): a tag or its value is not allowed by the dictionary.
 */
public class IncorrectTagValue extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectTagValue(String message) {
		super(message);
	}
}
