/*
 * Checked exception with only a serial version ID and the default constructor.
 */
package imix.internal.connection;

public class NoConnectionAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

}
