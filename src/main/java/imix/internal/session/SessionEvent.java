package imix.internal.session;

import imix.Message;
import imix.internal.connection.Connection;

/**
 * Define the message type that is between sessions and listeners 
 */
public class SessionEvent {
	private AbstractSession session;
	private SessionEventType type;
	private Message message;
	/**
	 * Stays null unless setNewConnectionID is called; only CONNECTIONCHANGED handling reads it.
	 */
	String newConnectionID;

	/**
	 * Get current AbstractSession
	 * @return current AbstractSession
	 */
	public AbstractSession getSession() {
		return session;
	}

	/**
	 * Get corresponding message
	 * @return corresponding message
	 */
	public Message getCorrespodingMessage() {
		return message;
	}

	/**
	 * Get the type of this SessionEventType, e.g. LOGONRECEIVED
	 * @return the type of SessionEventType
	 */
	public SessionEventType getType() {
		return type;
	}

	public SessionEvent(AbstractSession session, SessionEventType type,
			Message message) {
		super();
		this.session = session;
		this.type = type;
		this.message = message;
	}

	/**
	 * Set type of this SessionEventType
	 * @param type type of SessionEventType
	 */
	public void setType(SessionEventType type) {
		this.type = type;
	}

	public void setNewConnectionID(String newConnectionID) {
		this.newConnectionID = newConnectionID;
	}

	public String getNewConnectionID() {
		return newConnectionID;
	}

	/**
	 * Returns null when the session has no connection, so log output may show "null" for a lost
	 * connection.
	 */
	public String getConnectionID() {
		Connection c = session.getConnection();
		if (session.hasConnection()) {
			return c.toString();
		}
		return null;
	}
}
