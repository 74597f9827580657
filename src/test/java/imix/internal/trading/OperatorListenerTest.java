package imix.internal.trading;

import static imix.internal.Harness.await;
import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.node;
import static imix.internal.Harness.session;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imix.Message;
import imix.SessionID;
import imix.imix10.Logon;
import imix.imix10.Logout;
import imix.imix10.MessageFactory;
import imix.internal.Application;
import imix.internal.SLFLogFactory;
import imix.internal.session.SessionEvent;
import imix.internal.session.SessionEventType;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Operators logging on and off through an IHSession acceptor, from a plain socket client whose
 * messages carry Username, Password and SenderSubID.
 */
public class OperatorListenerTest {

	/**
	 * Takes the password "secret" and records each call as "call subCompID".
	 */
	static class Traders extends OperatorListener {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		Traders() {
			super(SLFLogFactory.getStaticLogger("traders"));
		}

		@Override
		public void onSessionEvent(SessionEvent event) {
			super.onSessionEvent(event);
			if (event.getType() == SessionEventType.LOGONRECEIVED) {
				event.getSession().accept();
			}
		}

		public int validateOperator(String username, String password, String subCompID, String companyID) {
			calls.add("validate " + username + "/" + password + "/" + subCompID + "/" + companyID);
			return "secret".equals(password) ? LOGGED_IN : PASSWORD_INCORRECT;
		}

		public void fromApp(Message msg, Operator operator) {
			calls.add("fromApp " + operator.getSubCompID() + " " + msg.getHeader().isSetField(35));
		}

		public void onOperatorLogonReceived(Operator operator) {
			calls.add("logonReceived " + operator.getSubCompID());
		}

		public void onOperatorLogoutReceived(Operator operator) {
			calls.add("logoutReceived " + operator.getSubCompID());
		}

		public void onOperatorLogonSent(Operator operator) {
			calls.add("logonSent " + operator.getSubCompID());
		}

		public void onOperatorLogonRejctSent(Operator operator) {
			calls.add("logonRejectSent " + operator.getSubCompID());
		}

		public void onOperatorLogoutSent(Operator operator) {
			calls.add("logoutSent " + operator.getSubCompID());
		}

		void awaitCall(String call) throws InterruptedException {
			await(call, () -> calls.contains(call));
		}
	}

	static Traders traders = new Traders();
	static Application app;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		port = freePort();
		String sessions = "";
		for (String desk : new String[] { "good", "bad", "other", "lost", "idle" }) {
			sessions += session("IHSession", "OP", "acceptor", "OPS", "OPC", "TargetSubID='" + desk + "'");
		}
		sessions += session("IHSession", "OP", "acceptor", "OPS2", "OPC", "TargetSubID='lost'");
		app = new Application(config(node("OP", port, "") + sessions), traders, logFactory());
		app.start();
	}

	@AfterClass
	public static void stop() {
		app.stop();
	}

	static Message from(Message message, String desk) {
		message.getHeader().setString(49, "OPC");
		message.getHeader().setString(56, "OPS");
		message.getHeader().setString(50, desk);
		return message;
	}

	static Message logon(String desk, String password) {
		return logon(desk, password, "OPS");
	}

	static Message logon(String desk, String password, String server) {
		Message logon = from(new Logon(), desk);
		logon.getHeader().setString(56, server);
		logon.setString(553, "trader");
		logon.setString(554, password);
		return logon;
	}

	static void write(Socket socket, Message message) throws IOException {
		socket.getOutputStream().write(message.toString().getBytes("UTF-8"));
	}

	static String read(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		StringBuilder message = new StringBuilder();
		while (!message.toString().matches("(?s).*\u000110=\\d+\u0001")) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("closed after " + message);
			}
			message.append((char) b);
		}
		return message.toString();
	}

	@Test
	public void rightPasswordLogsTheOperatorOnUntilItsLogout() throws Exception {
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(20000);
			write(client, logon("good", "secret"));
			assertTrue(read(client).contains("\u000135=A\u0001"));
			traders.awaitCall("logonSent good");
			assertTrue(traders.calls.contains("validate trader/secret/good/OPC"));
			assertTrue(Operator.lookupOperator("goodOPC").isLogon());

			write(client, from(new MessageFactory().create("IMIX.1.0", "B"), "good"));
			traders.awaitCall("fromApp good true");

			write(client, from(new Logout(), "good"));
			traders.awaitCall("logoutReceived good");
			assertNull(Operator.lookupOperator("goodOPC"));
		}
	}

	@Test
	public void wrongPasswordIsAnsweredWithLogoutCarryingTheCode() throws Exception {
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(20000);
			write(client, logon("bad", "guess"));
			assertTrue(read(client).contains("\u000135=A\u0001"));
			String logout = read(client);
			assertTrue(logout, logout.contains("\u000135=5\u0001") && logout.contains("\u000158=4\u0001"));
			traders.awaitCall("logonRejectSent bad");
			assertNull(Operator.lookupOperator("badOPC"));
		}
	}

	@Test
	public void unregisterOperatorsLogsOutTheSessionsOperators() throws Exception {
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(20000);
			write(client, logon("other", "secret"));
			traders.awaitCall("logonSent other");
			Operator.unregisterOperators(new SessionID("IMIX.1.0", "OPS", "OPC", null, "other"));
			assertTrue(traders.calls.contains("logoutReceived other"));
			assertNull(Operator.lookupOperator("otherOPC"));
		}
	}

	@Test
	public void loggedOutOperatorIsValidatedAgainAndItsMessagesAreDropped() throws Exception {
		try (Socket first = new Socket("127.0.0.1", port); Socket idle = new Socket("127.0.0.1", port);
				Socket second = new Socket("127.0.0.1", port)) {
			idle.setSoTimeout(20000);
			write(idle, logon("idle", "secret"));
			traders.awaitCall("logonSent idle");
			Operator.logoutOperators(new SessionID("IMIX.1.0", "OPS", "OPC", null, "idle"));
			write(idle, from(new MessageFactory().create("IMIX.1.0", "B"), "idle"));
			write(idle, from(new Logout(), "idle"));
			await("the second logout", () -> traders.calls.stream().filter("logoutReceived idle"::equals).count() == 2);
			assertFalse(traders.calls.contains("fromApp idle true"));

			first.setSoTimeout(20000);
			write(first, logon("lost", "secret"));
			traders.awaitCall("logonSent lost");
			Operator.logoutOperators(new SessionID("IMIX.1.0", "OPS", "OPC", null, "lost"));
			second.setSoTimeout(20000);
			write(second, logon("lost", "guess", "OPS2"));
			traders.awaitCall("logonRejectSent lost");
			assertTrue(traders.calls.contains("validate trader/guess/lost/OPC"));
			assertNull(Operator.lookupOperator("lostOPC"));
		}
	}
}
