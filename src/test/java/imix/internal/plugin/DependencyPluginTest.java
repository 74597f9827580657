/*
 * Runs the Dependency plugin over several pairs. D2 depends on D1; D4 depends on D1 or on a D9
 * session that is never configured, with Relation 'or'; D1 names D3 in HungupDependency. D5
 * depends on any session whose sender is DTS, which is made from an acceptor template accepting
 * targets matching DT*. The test checks that dependents become ready only after D1, that stopping
 * D1 takes D2, D3 and D4 down, and that stopping the template-made session takes D5 down.
 */
package imix.internal.plugin;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.node;
import static imix.internal.Harness.pair;
import static imix.internal.Harness.session;
import static org.junit.Assert.assertTrue;

import imix.internal.Application;
import imix.internal.Harness.Listener;

import org.junit.Test;

public class DependencyPluginTest {

	@Test
	public void dependentSessionsFollowTheSessionsTheyDependOn() throws Exception {
		Listener listener = new Listener();
		// One port for the template acceptor node and the initiator node, so DTI dials DTA.
		int templatePort = freePort();
		Application app = new Application(config(pair("IHSession", "D1", freePort(), "HungupDependency='IMIX.1.0,D3C,D3S'")
				+ pair("IHSession", "D2", freePort(), "DependOnSessions='IMIX.1.0,D1C,D1S'")
				+ pair("IHSession", "D3", freePort(), "")
				+ pair("IHSession", "D4", freePort(), "DependOnSessions='IMIX.1.0,D1C,D1S;IMIX.1.0,D9C,D9S' Relation='or'")
				+ node("DTA", templatePort, "") + node("DTI", templatePort, "")
				+ session("IHSession", "DTA", "acceptor", "DTS", "DT*", "Template='Y'")
				+ session("IHSession", "DTI", "initiator", "DTC", "DTS", "")
				+ pair("IHSession", "D5", freePort(), "DependOnSessions='IMIX.1.0,DTS,*'")
				+ "<Plugin Name='Dependency'/>\n"), listener, logFactory());
		app.start();
		try {
			listener.awaitEvent("D2C READY");
			listener.awaitEvent("D3C READY");
			listener.awaitEvent("D4C READY");
			// The order of events in the listener's list shows that D2 and D4 waited for D1.
			assertTrue(listener.events.indexOf("D1C READY") < listener.events.indexOf("D2C READY"));
			assertTrue(listener.events.indexOf("D1C READY") < listener.events.indexOf("D4C READY"));

			// Stops the acceptor end of D1; the client end then reports NOTREADY.
			lookup(app, "D1S", "D1C").setStop();
			listener.awaitEvent("D1C NOTREADY");
			listener.awaitEvent("D2C NOTREADY");
			// D3 has no dependency of its own; it goes down because D1 names it in
			// HungupDependency.
			listener.awaitEvent("D3C NOTREADY");
			// D9 never exists, so the 'or' cannot be met once D1 is down.
			listener.awaitEvent("D4C NOTREADY");

			// a session made from a template going down stops the sessions depending on it
			listener.awaitEvent("D5C READY");
			lookup(app, "DTS", "DTC").setStop();
			listener.awaitEvent("D5C NOTREADY");
		} finally {
			app.stop();
		}
	}
}
