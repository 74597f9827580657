/*
 * Checked exception that carries a message and the Connection it concerns, which getConnection
 * returns.
 */
package imix.internal.connection;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	private Connection connection;

	public Connection getConnection() {
		return connection;
	}

	public ConnectionException(Connection connection, String message) {
		super(message);
		this.connection = connection;
	}

}
