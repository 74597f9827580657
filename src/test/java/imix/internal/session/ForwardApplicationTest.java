/*
 * Checks that only ForwardApplication creates ForwardSession pairs from a config. A plain
 * Application built from the same config has no sessions, while ForwardApplication brings both FWS
 * and FWC to READY. ForwardSession.getForwardSession("FWC") returns the session whose sender comp
 * id is FWS.
 */
package imix.internal.session;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.cfg.Config;

import org.junit.Test;

public class ForwardApplicationTest {

	@Test
	public void forwardSessionsRunOnlyInAForwardApplication() throws Exception {
		Config config = config(pair("ForwardSession", "FW", freePort(), ""));
		Listener listener = new Listener();
		// The plain application is never started; only its session manager's list is checked.
		assertTrue(new Application(config, listener, logFactory()).getSessionManager().getAllSessions().isEmpty());

		ForwardApplication app = new ForwardApplication(config, listener, logFactory());
		app.start();
		try {
			listener.awaitEvent("FWS READY");
			listener.awaitEvent("FWC READY");
			assertEquals("FWS", ForwardSession.getForwardSession("FWC").getSessionID().getSenderCompID());
			assertTrue(ForwardSession.getForwardSession("FWS").isReady());
		} finally {
			app.stop();
		}
	}
}
