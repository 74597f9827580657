package imix.internal.connection;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * connector classes. It initializes the underline socket connection,
 * according to the settings it uses in the network option.
 * 
 */
public abstract class Connector {

	/**
	 * This is a set, so adding the same connection twice keeps one entry, based on equals and
	 * hashCode.
	 */
	protected HashSet<Connection> connections = new HashSet<Connection>();

	protected Object connectionsLock = new Object();

	protected NetworkOption networkOption;

	protected List<NetworkOption> networkOptions;

	protected ConnectionHandler messageHandler;

	public NetworkOption getNetworkOption() {
		return networkOption;
	}

	public void setNetworkOption(NetworkOption networkOption) {
		this.networkOption = networkOption;
	}

	/**
	 * new a low level socket connector
	 * 
	 * @param networkOption all the settings used to create this connector
	 * @param handler       messages received on this connector will notify to this
	 *                      handler
	 */
	public Connector(NetworkOption networkOption, ConnectionHandler handler) {
		this.networkOption = networkOption;
		this.messageHandler = handler;

		// A single option is wrapped in a one-element list, so networkOptions is never null after
		// this constructor.
		this.networkOptions = new LinkedList<NetworkOption>();
		this.networkOptions.add(networkOption);
	}

	/**
	 * new a low level socket connector
	 * 
	 * @param networkOptions all the settings used to create this connector
	 * @param handler        messages received on this connector will notify to this
	 *                       handler
	 */
	public Connector(List<NetworkOption> networkOptions, ConnectionHandler handler) {
		// The list is kept by reference, not copied. Its first element becomes the current option,
		// so an empty list throws IndexOutOfBoundsException.
		this.networkOptions = networkOptions;
		this.networkOption = networkOptions.get(0);
		this.messageHandler = handler;
	}

	/**
	 * Once an incoming connection establish from a client side, the server side
	 * socket lister will assign the connection from the connector to a specified
	 * handler which will be used in the future.
	 * 
	 * @param connection the connection that is necessary for the handler to handle
	 *                   the connection
	 * 
	 */
	public void addConnection(Connection connection) {
		synchronized (connectionsLock) {
			this.connections.add(connection);
		}
	}

	public void removeConnectin(Connection conn) {
		synchronized (connectionsLock) {
			this.connections.remove(conn);
		}
	}

	public void clearConnectionList() {
		synchronized (connectionsLock) {
			this.connections.clear();
		}
	}

	/**
	 * This simple connector method will try to establish a connection to the server
	 * socket provided by the network option.
	 */
	public abstract void start() throws NetworkOptionException;

	public abstract void stop() throws ConnectionException;

	/* Check whether the connector is an acceptor or an initiator */
	public boolean isAcceptor() {
		return this.networkOption.isAcceptor();
	}

	protected abstract void unbind();

	@Override
	public String toString() {
		// For example, an acceptor on node "N1" prints " N1, acceptor ".
		String str = " " + this.networkOption.getServiceNodeID() + ",";
		if (this.networkOption.isAcceptor()) {
			str += " acceptor ";
		} else {
			str += " initiator ";
		}
		return str;
	}
}
