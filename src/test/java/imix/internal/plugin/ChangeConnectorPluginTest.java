/*
 * Checks that the ChangeConnector plugin moves an initiator from a node it cannot use to the next
 * node of its group. CCC is configured on DEAD, whose port has no listener, and BAD names a
 * NodeType class that does not exist. LIVE shares its port with the acceptor node SERVER in group
 * G2. With ChangeDuration 1 and MaxTryCount 3, the client must end READY with LIVE as its current
 * node within the 60 s timeout.
 */
package imix.internal.plugin;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.node;
import static imix.internal.Harness.session;
import static org.junit.Assert.assertEquals;

import imix.internal.Application;
import imix.internal.Harness.Listener;

import org.junit.Test;

public class ChangeConnectorPluginTest {

	@Test(timeout = 60000)
	public void initiatorMovesToTheNextNodeOfItsGroup() throws Exception {
		// LIVE and SERVER share this port, so only dialing LIVE reaches the acceptor.
		int live = freePort();
		Listener listener = new Listener();
		Application app = new Application(config(node("DEAD", freePort(), "Group='G1'")
				+ node("BAD", freePort(), "Group='G1' NodeType='no.such.Factory'") + node("LIVE", live, "Group='G1'")
				+ node("SERVER", live, "Group='G2'")
				+ session("IHSession", "SERVER", "acceptor", "CCS", "CCC", "")
				+ session("IHSession", "DEAD", "initiator", "CCC", "CCS", "")
				+ "<Plugin Name='ChangeConnector' ChangeDuration='1' MaxTryCount='3'/>\n"), listener, logFactory());
		app.start();
		try {
			listener.awaitEvent("CCC READY");
			assertEquals("LIVE", lookup(app, "CCC", "CCS").getCurrentUsingSN());
		} finally {
			app.stop();
		}
	}
}
