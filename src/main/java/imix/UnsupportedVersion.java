package imix;

/**
 * imix core class (written for this project): a message whose BeginString is not IMIX.1.0.
 */
public class UnsupportedVersion extends InvalidMessage {

	private static final long serialVersionUID = 1L;

	public UnsupportedVersion() {
		super("Unsupported version");
	}
}
