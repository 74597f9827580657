/*
 * Builds XML config text with node, session and pair, and writes it into a temporary file that
 * Config parses. It also gives the tests that run such configs a free port, polling waits, session
 * lookup, test messages and log capture. Listener records what the engine reports, so tests can
 * wait on exact strings through await.
 */
package imix.internal;

import static org.junit.Assert.fail;

import imix.Message;
import imix.SessionID;
import imix.imix10.MessageFactory;
import imix.internal.cfg.Config;
import imix.internal.msg.MessageUtil;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;
import imix.internal.session.SessionEventType;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Test helpers: configs on free local ports, a recording listener, waiting and log capture.
 */
public class Harness {

	/**
	 * Port 0 lets the OS choose; the socket is closed before the number is returned.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * NodeType and Group are added only when extra does not name them, since an attribute written
	 * twice makes the XML ill-formed; ReconnectInterval is fixed at one.
	 */
	public static String node(String id, int port, String extra) {
		return "<ServiceNode ServiceNodeID='" + id + "' Ip='127.0.0.1' Port='" + port + "' ReconnectInterval='1' "
				+ (extra.contains("NodeType=") ? "" : "NodeType='imix.internal.connection.SocketConnectorFactory' ")
				+ (extra.contains("Group=") ? "" : "Group='G' ") + extra + "/>\n";
	}

	/**
	 * Any 'Log' in extra, even inside another attribute name, drops all three logging defaults.
	 */
	public static String session(String kind, String node, String type, String sender, String target, String extra) {
		return "<Session SessionClass='imix.internal.session." + kind + "' ServiceNodeID='" + node + "' ConnectionType='"
				+ type + "' BeginString='IMIX.1.0' SenderCompID='" + sender + "' TargetCompID='" + target + "' "
				+ (extra.contains("Template=") ? "" : "Template='N' ")
				+ (extra.contains("Log") ? "" : "LogEvents='Y' LogIncomingMsgs='Y' LogOutgoingMsgs='Y' ") + extra + "/>\n";
	}

	/**
	 * An acceptor on its own node and an initiator dialling it, of one session class.
	 */
	public static String pair(String kind, String name, int port, String extra) {
		// pair(kind, 'P', port, '') gives nodes PA and PI on one port, and sessions PS to PC and
		// PC to PS, each the other's counterparty.
		return node(name + "A", port, "") + node(name + "I", port, "")
				+ session(kind, name + "A", "acceptor", name + "S", name + "C", extra)
				+ session(kind, name + "I", "initiator", name + "C", name + "S", extra);
	}

	public static Config config(String body) throws Exception {
		File file = File.createTempFile("imix", ".xml");
		file.deleteOnExit();
		// ServiceID 'Test' is what ConfigTest expects from getServiceID.
		Files.write(file.toPath(), ("<IMIXConfig ServiceID='Test'>\n" + body + "</IMIXConfig>\n").getBytes(StandardCharsets.UTF_8));
		return new Config(file.getPath());
	}

	public static IMIXLogFactory logFactory() {
		return new SLFLogFactory("src/test/resources/log4j.properties");
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails the test after 20 seconds; a condition that is already true
		// returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	public static AbstractSession lookup(Application app, String sender, String target) {
		// No sub IDs, which matches sessions written by session(), since SessionID counts null as
		// empty.
		return app.getSessionManager().lookupSession(new SessionID("IMIX.1.0", sender, target, null, null));
	}

	public static Message message(String text) {
		// Type 'B' has no class of its own, so the factory returns a plain Message with 8 and 35
		// set; the text goes in tag 58, which Listener records.
		Message message = new MessageFactory().create("IMIX.1.0", "B");
		message.setString(58, text);
		return message;
	}

	/**
	 * Collects what the logger writes at INFO and above.
	 */
	public static StringWriter capture(String loggerName) {
		StringWriter out = new StringWriter();
		Logger logger = Logger.getLogger(loggerName);
		logger.setLevel(Level.INFO);
		// Without this, the captured lines would also reach the parent loggers' appenders.
		logger.setAdditivity(false);
		logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return out;
	}

	/**
	 * Records "SenderCompID TYPE" for each event and "SenderCompID text" for each message, and
	 * accepts each logon but for the sessions in reject.
	 */
	public static class Listener extends SessionListener {
		/**
		 * Copy-on-write, since callbacks fill these on engine threads while the test thread reads
		 * them.
		 */
		public final List<String> events = new CopyOnWriteArrayList<String>();
		public final List<String> received = new CopyOnWriteArrayList<String>();
		public final Set<String> reject = new CopyOnWriteArraySet<String>();

		public Listener() {
			super(SLFLogFactory.getStaticLogger("listener"));
		}

		@Override
		public void onSessionEvent(SessionEvent event) {
			// In a pair, acceptor lines start with the name plus S, and initiator lines with the
			// name plus C.
			String sender = event.getSession().getSessionID().getSenderCompID();
			events.add(sender + " " + event.getType());
			if (event.getType() == SessionEventType.LOGONRECEIVED) {
				if (reject.contains(sender)) {
					event.getSession().reject();
				} else {
					event.getSession().accept();
				}
			}
		}

		@Override
		public void onMessageReceived(Message message, AbstractSession session) {
			// A message without tag 58 records the sender and a space, with nothing after.
			received.add(session.getSessionID().getSenderCompID() + " " + MessageUtil.getFieldOrDefault(message, 58, ""));
		}

		public void awaitEvent(String event) throws InterruptedException {
			await(event, () -> events.contains(event));
		}

		public void awaitReceived(String message) throws InterruptedException {
			await(message, () -> received.contains(message));
		}
	}
}
