package imix.internal.connection;

import imix.Message;
import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;
import imix.internal.msg.RecvMsgMapping;
import imix.internal.plugin.PluginManager;

/**
 * This class is a super type of different kinds of connection to different
 * kinds of vendors, For example, MQ connection, RMI connection and FIX
 * connection.
 * 
 */
public abstract class Connection {
	protected static IMIXLog log = SLFLogFactory.getStaticLogger("Connection");

	protected final String serviceNodeID;

	protected ConnectionHandler messageHandler;

	private final boolean doDataValidation;

	/**
	 * 
	 * @param serviceNodeID
	 *            connection's ID
	 */
	public Connection(String serviceNodeID) {
		// Data validation is off unless the two-argument constructor is used.
		this(serviceNodeID, false);
	}

	public Connection(String serviceNodeID, boolean doDataValidation) {
		this.serviceNodeID = serviceNodeID;
		this.doDataValidation = doDataValidation;
	}

	public abstract boolean send(String message, String user) throws ConnectionException;

	public abstract boolean send(String message, String user, int redoTime) throws ConnectionException;

	public abstract void disconnect() throws ConnectionException;

	public abstract boolean ack(String msgUuid, int redoTime);

	public abstract boolean doNotAck(String msgUuid, int redoTime);

	/**
	 * The mapping is removed in finally, so it is dropped even if the acknowledgement fails or
	 * throws. When no message string is found, the message is treated as already acknowledged and
	 * true is returned.
	 */
	public boolean ack(Message message) {
		try {
			String msgstr = RecvMsgMapping.getMsgStr(message);
			if (msgstr != null) {
				if (!ack(msgstr)) {
					return false;
				}
			} else {
				log.debug("msgstr is null, maybe ack more than once. current map: "
						+ RecvMsgMapping.print());
			}
		} finally {
			RecvMsgMapping.removeMapping(message);
		}
		return true;
	}

	/**
	 * Unlike ack, this leaves the mapping in place. If no message string is found, it returns
	 * false.
	 */
	public boolean doNotAck(Message message) {
		String msgstr = RecvMsgMapping.getMsgStr(message);
		if (msgstr != null) {
			return this.doNotAck(msgstr, 1);
		} else {
			log.warn("msgstr is null, maybe ack more than once. current map: "
					+ RecvMsgMapping.print());
			return false;
		}
	}

	/**
	 * Plugins are notified before the acknowledgement is sent. The ack uses a redo time of 1.
	 */
	public boolean ack(String msgstr) {
		PluginManager.connection_sendAck(msgstr, this);
		return this.ack(msgstr, 1);
	}

	/**
	 * 
	 * @return the service node ID which is configured in IMIXConfig
	 */
	public String getServiceNodeID() {
		return this.serviceNodeID;
	}

	public abstract String getRemoteAddress();

	@Override
	public String toString() {
		// Calls the abstract getRemoteAddress, so a subclass must be able to answer it whenever
		// the object is printed.
		return super.toString() + "<" + this.serviceNodeID + ">, remote:" + getRemoteAddress() + ". ";
	}

	public boolean doDataValidation() {
		return this.doDataValidation;
	}

	/**
	 * By default, all connection are auto acknowledgement.
	 * 
	 * @return true if the connection use auto acknowledgement
	 */
	public boolean isAutoAck() {
		return true;
	}

	public Connector getConnector() {
		// Returns null unless a subclass ties the connection to a connector.
		return null;
	}

	public boolean isConnected() {
		// The default is false; subclasses report their real state.
		return false;
	}
}
