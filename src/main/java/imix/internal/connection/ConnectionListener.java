/*
 * Receives Message objects along with their source Connection, and connection events; it also gets
 * and sets named attributes.
 */
package imix.internal.connection;

import imix.Message;

public interface ConnectionListener {
	void onMessageReceived(Message message, Connection fromConnection) throws DoNotCommit;

	void onConnectionEvent(ConnectionEvent event);

	Object getAttribute(String key);

	void setAttribute(String key, Object value);
}
