/*
 * Holds one service node's settings as string key/value pairs in a single map, guarded by a
 * private lock. The typed getters and setters for group, IP, port, node type and ID only pass
 * fixed key constants to getValue or addValue. The public constructor fills in defaults: empty
 * strings, port "0", encoding "UTF-8" and data validation "N". The port is kept as text and parsed
 * each time it is read.
 */
package imix.internal.cfg;

import java.util.HashMap;

public class ServiceNode {
	public static final String SERVICE_NODE_ID = "ServiceNodeID";
	public static final String NODE_TYPE = "NodeType";
	public static final String GROUP = "Group";
	public static final String IP = "Ip";
	public static final String PORT = "Port";
	public static final String DO_RECONNECT = "DoReconnect";
	public static final String RECONNECT_INTERVAL = "ReconnectInterval";

	public static final String MQ_CHANNEL = "MqChannel";
	public static final String MQ_QMANAGER = "MqQueueManager";
	public static final String MQ_TOQUEUE = "ToQueue";
	public static final String MQ_FROMQUEUE = "FromQueue";
	public static final String MQ_USERNAME = "Username";
	public static final String MQ_PASSWORD = "Password";

	public static final String RMI_RESPONSETIMEOUT = "ResponseTimeOut";
	public static final String RMI_HEARTBEAT = "Heartbeat";

	public static final String ENCODEING = "Encoding";
	public static final String DO_DATA_VALIDITION = "DoDataValidation";

	/**
	 * Every setting lives here under the key constants above, and typed accessors reach it only
	 * through getValue and addValue.
	 */
	private HashMap<String, String> keyToValue = new HashMap<String, String>();

	/**
	 * Lock for the reads and writes made by getValue, addValue and getKeyToValue.
	 */
	private Object synObject = new Object();

	/**
	 * With these defaults, getPort returns 0 and isDoDataValidation returns false until the values
	 * are set.
	 */
	public ServiceNode() {
		this("", "", "", "", 0);
	}

	private ServiceNode(String serviceNodeID, String nodeType, String group, String ip, int port) {
		addValue(SERVICE_NODE_ID, serviceNodeID);
		addValue(NODE_TYPE, nodeType);
		addValue(IP, ip);
		// The port is stored as a decimal string, so 0 becomes "0", and getPort parses it back.
		addValue(PORT, "" + port);
		addValue(GROUP, group);
		addValue(ENCODEING, "UTF-8");
		addValue(DO_DATA_VALIDITION, "N");
	}

	public String getGroup() {
		return getValue(GROUP);
	}

	public void setGroup(String group) {
		addValue(GROUP, group);
	}

	public String getIp() {
		return getValue(IP);
	}

	public void setIp(String ip) {
		addValue(IP, ip);
	}

	public String getNodeType() {
		return getValue(NODE_TYPE);
	}

	public void setNodeType(String nodeType) {
		addValue(NODE_TYPE, nodeType);
	}

	/**
	 * The result stays 0 when PORT is missing or is not a number, for example "abc", because any
	 * parse exception is caught.
	 */
	public int getPort() {
		int port = 0;
		try {
			port = Integer.parseInt(getValue(PORT));
		} catch (Exception e) {

		}
		return port;
	}

	public void setPort(int port) {
		addValue(PORT, "" + port);
	}

	public String getServiceNodeID() {
		return getValue(SERVICE_NODE_ID);
	}

	public void setServiceNodeID(String serviceNodeID) {
		addValue(SERVICE_NODE_ID, serviceNodeID);
	}

	public String getValue(String key) {
		synchronized (synObject) {
			return keyToValue.get(key);
		}
	}

	public void addValue(String key, String value) {
		synchronized (synObject) {
			keyToValue.put(key, value);
		}
	}

	/**
	 * Returns the backing map itself, not a copy, so changes made through it show up in this node.
	 */
	public HashMap<String, String> getKeyToValue() {
		synchronized (synObject) {
			return keyToValue;
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// The port comes from getPort, so an unparsable stored port prints as 0.
		b.append("Group: ").append(getGroup()).append(" - ").append(" ServiceNodeID:").append(getServiceNodeID())
				.append(" [").append(getIp()).append(":").append(getPort()).append("] ");
		return b.toString();
	}

	/**
	 * The match ignores case, so "y" or "Y" gives true; "n", "N" and any other text give false.
	 */
	public boolean isDoDataValidation() {
		String doDataValidation = this.getValue(DO_DATA_VALIDITION);
		if (doDataValidation.equalsIgnoreCase("y")) {
			return true;
		}
		if (doDataValidation.equalsIgnoreCase("n")) {
			return false;
		}
		return false;
	}
}
