package imix;

/**
 * imix core class (written for this project): a field asked for is not set.
 */
public class FieldNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	public int field;

	public FieldNotFound(int field) {
		super("Field not found: " + field);
		this.field = field;
	}
}
