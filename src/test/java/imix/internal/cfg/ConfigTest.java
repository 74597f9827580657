/*
 * Checks that Config reads nodes, groups, sessions, relation keys and plugins from text built by
 * Harness, and that an unreadable file is a ConfigError. It also checks that an Application built
 * from a bad config throws a RuntimeException caused by a ConfigError with an exact message.
 */
package imix.internal.cfg;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.node;
import static imix.internal.Harness.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import imix.ConfigError;
import imix.SessionID;
import imix.internal.Application;
import imix.internal.Harness.Listener;

import java.util.Arrays;

import org.junit.Test;

public class ConfigTest {

	@Test
	public void readsNodesSessionsPluginsAndRelations() throws Exception {
		// Ports 1 to 3 are never opened; the config is only parsed.
		Config config = config(node("A", 1, "Group='G1'") + node("B", 2, "Group='G2'") + node("C", 3, "Group='G1'")
				+ session("IHSession", "A", "initiator", "S", "T",
						"DependOnSessions='IMIX.1.0,A,B;IMIX.1.0,*,*' Relation='or' HungupDependency='IMIX.1.0,X,Y,xs,ys'")
				+ session("IHSession", "B", "acceptor", "T", "S", "DependOnSession='IMIX.1.0,S,T'")
				+ "<Plugin Name='MsgMonitor' Port='8082'/>\n");
		assertEquals("Test", config.getServiceID());
		assertEquals(3, config.getServiceNode("C").getPort());
		// Group G1 in config order: A then C, without B.
		assertEquals(Arrays.asList(config.getServiceNode("A"), config.getServiceNode("C")),
				config.getServiceNodesByGroupID("G1"));

		SessionInfo initiator = config.getSessionInfoList().get(0);
		assertEquals(new SessionID("IMIX.1.0", "S", "T", null, null), initiator.getSessionID());
		// Both keys come from one DependOnSessions value; the '*' key lands in the templated list.
		assertEquals(Arrays.asList(new SessionID("IMIX.1.0", "A", "B", null, null)), initiator.getDependSessionIDs());
		assertEquals(Arrays.asList(new SessionID("IMIX.1.0", "*", "*", null, null)), initiator.getTemplatedSessionIDs());
		assertFalse(initiator.isAndRelationOfDependSessions());
		// The clone keeps the OR relation.
		assertFalse(initiator.clone().isAndRelationOfDependSessions());
		// A five-part key keeps its sub IDs.
		assertEquals(Arrays.asList(new SessionID("IMIX.1.0", "X", "Y", "xs", "ys")), initiator.getHangupSessionIDs());

		SessionInfo acceptor = config.getSessionInfoList().get(1);
		assertEquals(Arrays.asList(new SessionID("IMIX.1.0", "S", "T", null, null)), acceptor.getDependSessionIDs());
		// The singular DependOnSession key is read as well, and with no Relation the sessions are
		// ANDed.
		assertTrue(acceptor.isAndRelationOfDependSessions());

		assertEquals("MsgMonitor", config.getPluginInfoList().get(0).getName());
		// Plugin attributes other than Name are kept as strings.
		assertEquals("8082", config.getPluginInfoList().get(0).getValue("Port"));
	}

	@Test(expected = ConfigError.class)
	public void fileThatCannotBeReadIsAConfigError() throws Exception {
		new Config("no/such/config.xml");
	}

	@Test
	public void applicationRefusesWrongConnectionTypeSessionClassAndNodeType() throws Exception {
		// One port serves all three configs, since no Application here is started.
		int port = freePort();
		assertConfigError("sessionType config error: with value: sideways",
				node("A", port, "") + session("IHSession", "A", "sideways", "S", "T", ""));
		assertConfigError("Cannot create find FactoryClass for: imix.internal.session.NoSuchSession",
				node("A", port, "") + session("NoSuchSession", "A", "acceptor", "S", "T", ""));
		assertConfigError("Cannot create find FactoryClass for: no.such.Factory",
				node("A", port, "NodeType='no.such.Factory'") + session("IHSession", "A", "acceptor", "S", "T", ""));
	}

	private static void assertConfigError(String text, String body) throws Exception {
		try {
			new Application(config(body), new Listener(), logFactory());
			// fail throws an AssertionError, not a RuntimeException, so it passes the catch and
			// fails the test.
			fail("no ConfigError for " + body);
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof ConfigError);
			assertEquals(text, e.getCause().getMessage());
		}
	}
}
