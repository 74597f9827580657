/*
 * Exercises SocketConnector directly with a handler that records the type of each event, in order,
 * in a thread-safe list. An acceptor on a port already bound must throw NetworkOptionException
 * from start. An initiator with DO_RECONNECT set to "N" reports FAILED while nothing listens, and
 * connects (CREATED) only when start is called again after a server opens. Stopping it then
 * reports LOST.
 */
package imix.internal.connection;

import static imix.internal.Harness.await;
import static imix.internal.Harness.freePort;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class SocketConnectorTest {

	static class Events implements ConnectionHandler {
		final List<ConnectionEventType> types = new CopyOnWriteArrayList<ConnectionEventType>();

		public void messageReceived(String msgStr, Connection connection) {
		}

		public void onEvent(ConnectionEvent connectionEvent) {
			types.add(connectionEvent.getType());
		}
	}

	@Test(expected = NetworkOptionException.class)
	public void acceptorOnATakenPortDoesNotStart() throws Exception {
		// Port 0 lets the system pick a free port, and the socket keeps it bound through the try
		// block, so the acceptor's bind must fail.
		try (ServerSocket taken = new ServerSocket(0)) {
			new SocketConnector(new NetworkOption("N", true, "127.0.0.1", taken.getLocalPort()), new Events()).start();
		}
	}

	@Test
	public void initiatorWithoutReconnectDialsAgainOnlyWhenStartedAgain() throws Exception {
		int port = freePort();
		NetworkOption option = new NetworkOption("N", false, "127.0.0.1", port);
		option.setValue(NetworkOption.DO_RECONNECT, "N");
		Events events = new Events();
		SocketConnector connector = new SocketConnector(option, events);
		connector.start();
		await("the failed dial", () -> events.types.contains(ConnectionEventType.FAILED));
		// The server opens on the port the first dial failed on, and only the second start reaches
		// it.
		try (ServerSocket server = new ServerSocket(port)) {
			connector.start();
			await("the connection", () -> events.types.contains(ConnectionEventType.CREATED));
			connector.stop();
			await("the lost connection", () -> events.types.contains(ConnectionEventType.LOST));
		}
	}
}
