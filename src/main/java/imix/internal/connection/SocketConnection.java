/*
 * Frames the bytes of one TCP socket into messages and feeds each to the connector's handler, on
 * the thread that calls read(). That thread ends by closing the socket, leaving the connector and
 * raising LOST at most once. Sends lock the output stream so that whole messages go out one after
 * another. A failed dial builds a connection with a null socket only to report the failure, and
 * that connection never counts as connected.
 */
package imix.internal.connection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One TCP connection of a SocketConnector. Each message read off the socket (from 8= up to the
 * SOH after 10=nnn) goes to the connector's handler. A connection that failed to connect has no
 * socket.
 */
public class SocketConnection extends Connection {

	private final SocketConnector connector;

	private final Socket socket;

	private final String remoteAddress;

	private final String encoding;

	private final AtomicBoolean lost = new AtomicBoolean(false);

	SocketConnection(SocketConnector connector, Socket socket) {
		super(connector.getNetworkOption().getServiceNodeID(), connector.getNetworkOption().isDoDataValidation());
		this.connector = connector;
		this.socket = socket;
		this.encoding = connector.getEncoding();
		if (socket == null) {
			remoteAddress = connector.getNetworkOption().getHost() + ":" + connector.getNetworkOption().getPort();
		} else {
			remoteAddress = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		}
	}

	/**
	 * Raises CREATED, then hands each message read to the handler until the socket ends, and raises
	 * LOST.
	 */
	void read() {
		connector.messageHandler.onEvent(new ConnectionEvent(this, ConnectionEventType.CREATED));
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String message;
			// Null means end of stream; the bytes of an unfinished message are dropped.
			while ((message = readMessage(in)) != null) {
				try {
					connector.messageHandler.messageReceived(message, this);
				} catch (DoNotCommit e) {
					// A DoNotCommit without the disconnect flag skips that message, and reading
					// goes on.
					if (e.isNeedDisconnect()) {
						break;
					}
				}
			}
		} catch (IOException e) {
			log.debug("connection " + this + " ended: " + e.getMessage());
		}
		disconnect();
		connector.removeConnectin(this);
		// The flag keeps LOST to one event per connection.
		if (lost.compareAndSet(false, true)) {
			connector.messageHandler.onEvent(new ConnectionEvent(this, ConnectionEventType.LOST));
		}
	}

	private String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// fieldLength counts the bytes of the current field; checkSum holds while those bytes so
		// far spell the start of '10='.
		int fieldLength = 0;
		boolean checkSum = false;
		int b;
		while ((b = in.read()) != -1) {
			buffer.write(b);
			if (b == '\001') {
				if (checkSum) {
					return buffer.toString(encoding);
				}
				fieldLength = 0;
			} else {
				if (fieldLength < 3) {
					// Trace: '10=123' gives true, true, true, so its SOH ends the message; '100=x'
					// fails on its third byte, '0' against '=', and reading goes on.
					checkSum = (fieldLength == 0 || checkSum) && b == "10=".charAt(fieldLength);
				}
				fieldLength++;
			}
		}
		return null;
	}

	@Override
	public boolean send(String message, String user) throws ConnectionException {
		// Checked first, so a connection without a socket throws instead of touching it.
		if (!isConnected()) {
			throw new ConnectionException(this, "not connected");
		}
		try {
			OutputStream out = socket.getOutputStream();
			synchronized (out) {
				out.write(message.getBytes(encoding));
				out.flush();
			}
			return true;
		} catch (IOException e) {
			throw new ConnectionException(this, e.getMessage());
		}
	}

	@Override
	public boolean send(String message, String user, int redoTime) throws ConnectionException {
		// redoTime has no use on a socket.
		return send(message, user);
	}

	@Override
	public void disconnect() {
		if (socket != null) {
			try {
				// Closing also makes a read blocked in read() fail, which ends that loop.
				socket.close();
			} catch (IOException e) {
				log.warn("closing " + this + ": " + e.getMessage());
			}
		}
	}

	/**
	 * A socket has nothing to acknowledge.
	 */
	@Override
	public boolean ack(String msgUuid, int redoTime) {
		return true;
	}

	/**
	 * A message read off a socket cannot be handed back.
	 */
	@Override
	public boolean doNotAck(String msgUuid, int redoTime) {
		return false;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public Connector getConnector() {
		return connector;
	}

	@Override
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}
}
