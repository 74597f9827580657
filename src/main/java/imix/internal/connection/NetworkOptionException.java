/*
 * Checked exception for a missing network setting that also records the service node ID it
 * concerns.
 */
package imix.internal.connection;

public class NetworkOptionException extends java.lang.Exception {

	private static final long serialVersionUID = 1L;

	public String getServiceNodeID() {
		return serviceNodeID;
	}

	String serviceNodeID;

	public NetworkOptionException(String serviceNodeID, String message) {
		super(message);
		this.serviceNodeID = serviceNodeID;
	}

}
