package imix;

/**
 * imix core class (written for this project): a field value has the wrong format.
 */
public class IncorrectDataFormat extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectDataFormat(String message) {
		super(message);
	}
}
