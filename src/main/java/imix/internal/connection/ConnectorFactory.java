package imix.internal.connection;

import java.util.List;

/**
 * Interface for connector factory
 */
public interface ConnectorFactory {
	/**
	 * to get a connector for such network option
	 * 
	 * @param option         transport level settings of this connector
	 * @param messageHandler message delivery mechanism
	 * @return desired connector
	 * @throws NetworkOptionException
	 */
	Connector create(NetworkOption option, ConnectionHandler messageHandler) throws NetworkOptionException;

	/**
	 * Builds one connector over several network options; the first option in the list becomes the
	 * current one.
	 */
	Connector create(List<NetworkOption> options, ConnectionHandler messageHandler) throws NetworkOptionException;
}
