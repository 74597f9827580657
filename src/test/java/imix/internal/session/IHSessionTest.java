package imix.internal.session;

import static imix.internal.Harness.await;
import static imix.internal.Harness.capture;
import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.message;
import static imix.internal.Harness.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import imix.internal.Application;
import imix.internal.IMIXLogFactory;
import imix.internal.Harness.Listener;
import imix.internal.plugin.EventPlugin;
import imix.internal.plugin.NotContinueProcess;

import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * IHSession pairs over 127.0.0.1: accepted and rejected logons, messages both ways, the
 * FilterIn/FilterOut rules, the traffic log lines, a plugin's veto of READY, a forced stop and the
 * logouts of Application.stop(), last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IHSessionTest {

	static Listener listener = new Listener();
	static Application app;
	static StringWriter logged = capture("IHC-IHS");
	static StringWriter notLogged = capture("NLC-NLS");
	static StringWriter rejectedLog = capture("RJC-RJS");
	static Veto veto = new Veto();

	/**
	 * Vetoes the first READY of the session VTS and counts the starts it lets through.
	 */
	static class Veto implements EventPlugin {
		volatile boolean vetoed;
		final AtomicInteger starts = new AtomicInteger();

		public String getName() {
			return "Veto";
		}

		public void setApplication(Application application) {
		}

		public void start() {
		}

		public void stop() {
		}

		public void beforeSessionStart(AbstractSession session) {
			if (session.getSessionID().getSenderCompID().equals("VTS")) {
				starts.incrementAndGet();
			}
		}

		public void beforeSessionReady(AbstractSession session) throws NotContinueProcess {
			if (session.getSessionID().getSenderCompID().equals("VTS") && !vetoed) {
				vetoed = true;
				throw new NotContinueProcess();
			}
		}

		public void afterSessionStateChanged(AbstractSession session) {
		}

		public void afterBindConnection(AbstractSession session) {
		}

		public void listener_onEvent(SessionEvent event) {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		listener.reject.add("RJS");
		app = new Application(config(pair("IHSession", "IH", freePort(), "") + pair("IHSession", "RJ", freePort(), "")
				+ pair("IHSession", "FL", freePort(), "FilterOut='58*secret' FilterIn='58*blocked'")
				+ pair("IHSession", "NL", freePort(), "LogEvents='N' LogIncomingMsgs='N' LogOutgoingMsgs='N'")
				+ pair("IHSession", "VT", freePort(), "") + pair("IHSession", "FS", freePort(), "")),
				listener, logFactory());
		app.addPlugin(veto);
		app.start();
	}

	@Test
	public void a_acceptedLogonMakesBothReadyAndMessagesFlowBothWays() throws Exception {
		listener.awaitEvent("IHS LOGONRECEIVED");
		listener.awaitEvent("IHS READY");
		listener.awaitEvent("IHC READY");
		assertTrue(lookup(app, "IHC", "IHS").send(message("ping")));
		listener.awaitReceived("IHS ping");
		assertTrue(lookup(app, "IHS", "IHC").send(message("pong")));
		listener.awaitReceived("IHC pong");
	}

	@Test
	public void b_rejectedLogonIsAnsweredWithLogout() throws Exception {
		listener.awaitEvent("RJS LOGONRECEIVED");
		await("the logout", () -> rejectedLog.toString().matches("(?s).*>i>[^\n]*\u000135=5\u0001.*"));
		assertFalse(listener.events.contains("RJC READY"));
		assertFalse(listener.events.contains("RJS READY"));
	}

	@Test
	public void c_filteredMessagesAreNotWrittenOrNotHandedOn() throws Exception {
		listener.awaitEvent("FLC READY");
		AbstractSession client = lookup(app, "FLC", "FLS");
		assertTrue(client.send(message("a secret")));
		assertTrue(client.send(message("blocked")));
		assertTrue(client.send(message("plain")));
		listener.awaitReceived("FLS plain");
		assertFalse(listener.received.contains("FLS a secret"));
		assertFalse(listener.received.contains("FLS blocked"));
	}

	@Test
	public void d_sessionLogFlagsDecideTrafficAndEventLines() throws Exception {
		listener.awaitEvent("NLC READY");
		listener.awaitEvent("IHC READY");
		assertTrue(logged.toString().contains(IMIXLogFactory.INCOMMING));
		assertTrue(logged.toString().contains(IMIXLogFactory.OUTGOING));
		assertTrue(logged.toString().contains(IMIXLogFactory.EVENT));
		assertFalse(notLogged.toString().contains(IMIXLogFactory.INCOMMING));
		assertFalse(notLogged.toString().contains(IMIXLogFactory.OUTGOING));
		assertFalse(notLogged.toString().contains(IMIXLogFactory.EVENT));
	}

	@Test
	public void d1_vetoedReadyLeavesTheSessionNotReadyAndStartable() throws Exception {
		await("the veto", () -> veto.vetoed);
		AbstractSession server = lookup(app, "VTS", "VTC");
		await("the server not ready", () -> !server.isReady());
		int starts = veto.starts.get();
		server.start();
		assertEquals(starts + 1, veto.starts.get());
	}

	@Test
	public void d2_forceStopWaitsForItsTimeout() throws Exception {
		listener.awaitEvent("FSS READY");
		app.getSessionManager().wantForceStop(lookup(app, "FSS", "FSC"));
		Thread.sleep(3000);
		assertFalse(listener.events.contains("FSS NOTREADY"));
		listener.awaitEvent("FSS NOTREADY");
	}

	@Test
	public void e_stopExchangesLogouts() throws Exception {
		listener.awaitEvent("IHC READY");
		app.stop();
		assertTrue(listener.events.contains("IHS NOTREADY"));
		assertTrue(listener.events.contains("IHC NOTREADY"));
		assertTrue(logged.toString().matches("(?s).*<o<[^\n]*\u000135=5\u0001.*"));
		assertTrue(logged.toString().matches("(?s).*>i>[^\n]*\u000135=5\u0001.*"));
	}
}
