package imix.internal.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP connector. An acceptor listens on its option's port and makes a connection of each socket
 * it accepts. An initiator dials its current option in the background; a failed dial raises
 * FAILED and moves on to the next option, and while reconnecting is wanted a failed or lost
 * connection is dialled again after the reconnect interval, until stop().
 */
public class SocketConnector extends Connector {

	private ServerSocket serverSocket;

	/**
	 * The thread that accepts or dials for this connector; it ends once it is no longer this one.
	 */
	private volatile Thread worker;

	public SocketConnector(NetworkOption networkOption, ConnectionHandler handler) {
		super(networkOption, handler);
	}

	public SocketConnector(List<NetworkOption> networkOptions, ConnectionHandler handler) {
		super(networkOptions, handler);
	}

	@Override
	public synchronized void start() throws NetworkOptionException {
		if (worker != null) {
			return;
		}
		if (isAcceptor()) {
			try {
				String host = networkOption.getHost();
				serverSocket = new ServerSocket(networkOption.getPort(), 50,
						host == null || host.isEmpty() ? null : InetAddress.getByName(host));
			} catch (IOException e) {
				throw new NetworkOptionException(networkOption.getServiceNodeID(), "cannot listen on port "
						+ networkOption.getPort() + ": " + e.getMessage());
			}
			worker = new Thread(this::accept, "acceptor " + networkOption.getServiceNodeID());
		} else {
			worker = new Thread(this::dial, "initiator " + networkOption.getServiceNodeID());
		}
		worker.setDaemon(true);
		worker.start();
	}

	private void accept() {
		ServerSocket listening = serverSocket;
		try {
			while (worker == Thread.currentThread()) {
				SocketConnection connection = new SocketConnection(this, listening.accept());
				addConnection(connection);
				Thread reader = new Thread(connection::read, "connection " + connection.getRemoteAddress());
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// the server socket was closed by unbind() or stop()
		}
	}

	private void dial() {
		while (worker == Thread.currentThread()) {
			NetworkOption option = networkOption;
			Socket socket = null;
			try {
				socket = new Socket(option.getHost(), option.getPort());
			} catch (IOException e) {
				messageHandler.onEvent(new ConnectionEvent(new SocketConnection(this, null),
						ConnectionEventType.FAILED));
				networkOption = networkOptions.get((networkOptions.indexOf(option) + 1) % networkOptions.size());
			}
			if (socket != null) {
				SocketConnection connection = new SocketConnection(this, socket);
				addConnection(connection);
				connection.read();
			}
			if (!networkOption.isNeedReconnect()) {
				break;
			}
			try {
				Thread.sleep(networkOption.getReconnectInterval() * 1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
		// without reconnecting, a later start() dials again
		if (worker == Thread.currentThread()) {
			worker = null;
		}
	}

	/**
	 * The name of the charset messages are written in; UTF-8 unless the node sets Encoding.
	 */
	String getEncoding() {
		try {
			return networkOption.getValue(NetworkOption.ENCODEING);
		} catch (NetworkOptionException e) {
			return "UTF-8";
		}
	}

	/**
	 * Stops accepting new connections; open ones stay.
	 */
	@Override
	protected synchronized void unbind() {
		worker = null;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Connection.log.warn("closing server socket: " + e.getMessage());
			}
		}
	}

	@Override
	public void stop() throws ConnectionException {
		unbind();
		List<Connection> open;
		synchronized (connectionsLock) {
			open = new ArrayList<Connection>(connections);
		}
		for (Connection connection : open) {
			connection.disconnect();
		}
	}
}
