package imix;

/**
 * imix core class (written for this project): a configuration or dictionary that cannot be used.
 */
public class ConfigError extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigError(String message) {
		super(message);
	}
}
