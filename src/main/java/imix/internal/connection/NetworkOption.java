/*
 * Holds one endpoint of a service node: host, port, acceptor flag and a string map of further
 * settings copied in from configuration. getValue is the strict accessor and throws
 * NetworkOptionException when a key is absent. The reconnect and validation helpers read the map
 * directly and fall back to defaults.
 */
package imix.internal.connection;

import java.util.HashMap;
import java.util.Map;

public class NetworkOption {

	/**
	 * Keys used in the settings map; this class itself reads only DoReconnect, ReconnectInterval
	 * and DoDataValidation.
	 */
	public static final String SERVICE_NODE_ID = "ServiceNodeID";

	public static final String MQ_CHANNEL = "MqChannel";

	public static final String MQ_QMANAGER = "MqQueueManager";
	
	public static final String MQ_TOQUEUE = "ToQueue";

	public static final String MQ_FROMQUEUE = "FromQueue";

	public static final String MQ_USERNAME = "Username";

	public static final String MQ_PASSWORD = "Password";

	public static final String RMI_RESPONSETIMEOUT = "ResponseTimeOut";

	public static final String RMI_HEARTBEAT = "HeartBeat";

	public static final String DO_RECONNECT = "DoReconnect";

	public static final String RECONNECT_INTERVAL = "ReconnectInterval";

	public static final String ENCODEING = "Encoding";

	public static final String HOST = "IP";

	public static final String PORT = "Port";
	
	public static final String DO_DATA_VALIDITION = "DoDataValidation";

	private final boolean isAcceptor;

	private final String serviceNodeID;

	private String host;

	private int port;

	/**
	 * Filled through setValue; a repeated key keeps the last value.
	 */
	private Map<String, String> nodeMap = new HashMap<String, String>();

	public NetworkOption(String serviceNodeID, boolean isAcceptor, String host, int port) {

		this.isAcceptor = isAcceptor;
		this.serviceNodeID = serviceNodeID;
		this.host = host;
		this.port = port;

	}

	/**
	 * A missing key is an error here and never yields null.
	 */
	public String getValue(String key) throws NetworkOptionException {
		String value = this.nodeMap.get(key);
		if (value == null) {
			throw new NetworkOptionException(this.serviceNodeID, "Cannot find the value to the key: " + key + ". ServiceNodeID: "
					+ this.serviceNodeID);
		}
		return value;
	}

	public void setValue(String key, String value) {

		this.nodeMap.put(key, value);
	}

	public String getHost() {

		return this.host;
	}

	public int getPort() {

		return this.port;
	}

	public String getServiceNodeID() {

		return this.serviceNodeID;
	}

	public boolean isAcceptor() {

		return this.isAcceptor;
	}

	/**
	 * Unset means reconnect. When set, only "y" in any case enables it, so "yes" or "true" disable
	 * it.
	 */
	public boolean isNeedReconnect() {

		if (nodeMap.get(DO_RECONNECT) == null)
			return true;
		
		return nodeMap.get(DO_RECONNECT).equalsIgnoreCase("y");
	}

	/**
	 * Defaults to 5 when unset; a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public int getReconnectInterval() {
		String reconnectInteval = nodeMap.get(RECONNECT_INTERVAL);
		if (reconnectInteval == null)
			return 5;
		return Integer.parseInt(reconnectInteval);
	}
	
	/**
	 * True only for "y" in any case; a missing key, "n" or any other text gives false.
	 */
	public boolean isDoDataValidation() {
		try {
			String doDataValidation = getValue(DO_DATA_VALIDITION);
			if (doDataValidation.equalsIgnoreCase("y")) {
				return true;
			}
			else if (doDataValidation.equalsIgnoreCase("n")) {
				return false;
			}
			else {
				return false;
			}

		} catch (NetworkOptionException e) {
			return false;
		}
	}
}
