package imix.internal.session;

import static imix.internal.Harness.await;
import static imix.internal.Harness.capture;
import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.message;
import static imix.internal.Harness.node;
import static imix.internal.Harness.pair;
import static imix.internal.Harness.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imix.Message;
import imix.SessionID;
import imix.imix10.Logon;
import imix.imix10.TestRequest;
import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.msg.MessageUtil;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The other session classes, templates and data validation, each on its own pair of nodes of one
 * Application over 127.0.0.1.
 */
public class SessionKindsTest {

	static Listener listener = new Listener();
	static Application app;
	static StringWriter mqClientLog = capture("MQC-MQS");
	static StringWriter mqServerLog = capture("MQS-MQC");
	static StringWriter validatingLog = capture("VLS-VLC");
	static int validatingPort;
	static int secondAddressPort;

	@BeforeClass
	public static void start() throws Exception {
		int broadcastPort = freePort();
		int templatePort = freePort();
		secondAddressPort = freePort();
		validatingPort = freePort();
		app = new Application(config(pair("DirectSession", "DS", freePort(), "") + pair("ADFISSession", "AI", freePort(), "")
				+ pair("BigSession", "BG", freePort(), "") + pair("ADFAMQSession", "AM", freePort(), "")
				+ pair("MQSession", "MQ", freePort(), "HeartBeat='1'")
				+ pair("ISSession", "IS", freePort(), "RestartInterval='1'")
				+ node("BCA", broadcastPort, "") + node("BCI", broadcastPort, "")
				+ session("BigSession", "BCA", "acceptor", "BCS", "BCC", "")
				+ session("BroadcastSession", "BCI", "initiator", "BCC", "BCS", "")
				+ node("TPA", templatePort, "") + node("TPI", templatePort, "")
				+ session("IHSession", "TPA", "acceptor", "TPL", "CL*", "Template='Y'")
				+ session("IHSession", "TPA", "acceptor", "TPL", "Q?", "Template='Y'")
				+ session("IHSession", "TPI", "initiator", "CLIENT7", "TPL", "")
				+ node("RTA", secondAddressPort, "")
				+ node("RTI", freePort(), "ip1='127.0.0.1' port1='" + secondAddressPort + "'")
				+ session("BigSession", "RTA", "acceptor", "RTS", "RTC", "")
				+ session("BigSession", "RTI", "initiator", "RTC", "RTS", "")
				+ node("VLA", validatingPort, "DoDataValidation='Y'")
				+ session("IHSession", "VLA", "acceptor", "VLS", "VLC", "")), listener, logFactory());
		app.start();
	}

	@AfterClass
	public static void stop() {
		app.stop();
	}

	/**
	 * A message addressed from the given session, for the session classes that send it as it is.
	 */
	static Message addressed(String text, AbstractSession from) {
		Message message = message(text);
		MessageUtil.addHeader(message, from.getSessionID());
		return message;
	}

	/**
	 * Waits until both sessions are ready, then sends the text from one to the other.
	 */
	static void readyThenSend(String from, String to, String text) throws Exception {
		listener.awaitEvent(from + " READY");
		listener.awaitEvent(to + " READY");
		AbstractSession sender = lookup(app, from, to);
		assertTrue(sender.send(addressed(text, sender)));
		listener.awaitReceived(to + " " + text);
	}

	@Test
	public void directSessionHandshakesAndSends() throws Exception {
		readyThenSend("DSC", "DSS", "direct");
	}

	@Test
	public void adfisSessionHandshakesAndSends() throws Exception {
		readyThenSend("AIC", "AIS", "adfis");
	}

	@Test
	public void bigSessionIsReadyOnConnectAndSends() throws Exception {
		readyThenSend("BGS", "BGC", "big");
	}

	@Test
	public void adfamqSessionIsReadyOnConnectAndSends() throws Exception {
		readyThenSend("AMC", "AMS", "adfamq");
	}

	@Test
	public void broadcastSessionOnlyReceives() throws Exception {
		readyThenSend("BCS", "BCC", "news");
		AbstractSession broadcast = lookup(app, "BCC", "BCS");
		assertFalse(broadcast.send(addressed("back", broadcast)));
	}

	@Test
	public void mqSessionSendsHeartbeatsAndAnswersTestRequests() throws Exception {
		listener.awaitEvent("MQC READY");
		await("heartbeats both ways", () -> mqClientLog.toString().matches("(?s).*>i>[^\n]*\u000135=0\u0001.*")
				&& mqServerLog.toString().matches("(?s).*>i>[^\n]*\u000135=0\u0001.*"));
		TestRequest testRequest = new TestRequest();
		testRequest.getHeader().setString(49, "MQC");
		testRequest.getHeader().setString(56, "MQS");
		testRequest.setString(112, "T1");
		assertTrue(lookup(app, "MQC", "MQS").send(testRequest));
		await("the heartbeat answering T1",
				() -> mqClientLog.toString().matches("(?s).*>i>[^\n]*\u000135=0\u0001[^\n]*\u0001112=T1\u0001.*"));
	}

	@Test
	public void isSessionLogsOnAgainAfterALogout() throws Exception {
		listener.awaitEvent("ISC READY");
		lookup(app, "ISS", "ISC").setStop();
		listener.awaitEvent("ISC NOTREADY");
		await("the second logon", () -> listener.events.stream().filter("ISC READY"::equals).count() == 2);
	}

	@Test
	public void templateMakesSessionsForMatchingIDs() throws Exception {
		listener.awaitEvent("TPL READY");
		listener.awaitEvent("CLIENT7 READY");
		assertTrue(lookup(app, "TPL", "CLIENT7").isReady());
		assertNotNull(app.getSessionManager().getSession(new SessionID("IMIX.1.0", "TPL", "CLX", null, null)));
		assertNull(app.getSessionManager().getSession(new SessionID("IMIX.1.0", "TPL", "ZZ", null, null)));
		assertNotNull(app.getSessionManager().getSession(new SessionID("IMIX.1.0", "TPL", "Q1", null, null)));
		assertNull(app.getSessionManager().getSession(new SessionID("IMIX.1.0", "TPL", "Q12", null, null)));
	}

	@Test
	public void initiatorMovesToTheNextAddressWhenItCannotConnect() throws Exception {
		listener.awaitEvent("RTC READY");
		assertTrue(lookup(app, "RTC", "RTS").getConnection().getRemoteAddress().endsWith(":" + secondAddressPort));
	}

	@Test
	public void messageForNoSessionDropsTheConnection() throws Exception {
		Logon logon = new Logon();
		logon.getHeader().setString(49, "NOBODY");
		logon.getHeader().setString(56, "VLS");
		try (Socket socket = new Socket("127.0.0.1", validatingPort)) {
			socket.setSoTimeout(20000);
			socket.getOutputStream().write(logon.toString().getBytes("UTF-8"));
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	@Test
	public void dataValidationDropsALogonWithAnUndefinedTag() throws Exception {
		Logon logon = new Logon();
		logon.getHeader().setString(49, "VLC");
		logon.getHeader().setString(56, "VLS");
		try (Socket socket = new Socket("127.0.0.1", validatingPort)) {
			OutputStream out = socket.getOutputStream();
			logon.setString(9999, "undefined");
			out.write(logon.toString().getBytes("UTF-8"));
			logon.removeField(9999);
			out.write(logon.toString().getBytes("UTF-8"));
			listener.awaitEvent("VLS READY");
		}
		assertFalse(validatingLog.toString().contains("9999=undefined"));
		assertEquals(1, listener.events.stream().filter("VLS LOGONRECEIVED"::equals).count());
	}
}
