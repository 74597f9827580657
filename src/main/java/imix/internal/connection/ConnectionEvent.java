package imix.internal.connection;

/**
 * When a low level connection gets some changes of its different statuses, it
 * will publish any related events to its monitor object. Such information will
 * be notified by the monitor places to FIX service core only when the mapping
 * holders related to it has been prepared.
 * 
 */
public class ConnectionEvent {

	Connection connection;
	ConnectionEventType type;

	public ConnectionEvent(Connection connection, ConnectionEventType eventType) {
		this.connection = connection;
		this.type = eventType;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public ConnectionEventType getType() {
		return type;
	}

	/**
	 * Replaces the event type in place. Every holder of this event sees the change.
	 */
	public void setStatue(ConnectionEventType type) {
		this.type = type;
	}

}
