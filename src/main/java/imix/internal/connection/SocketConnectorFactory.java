package imix.internal.connection;

import java.util.List;

/**
 * Makes TCP connectors; name it as a service node's NodeType.
 */
public class SocketConnectorFactory implements ConnectorFactory {

	public Connector create(NetworkOption option, ConnectionHandler messageHandler) {
		return new SocketConnector(option, messageHandler);
	}

	public Connector create(List<NetworkOption> options, ConnectionHandler messageHandler) {
		return new SocketConnector(options, messageHandler);
	}
}
