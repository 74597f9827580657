package imix.internal.plugin;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.message;
import static imix.internal.Harness.pair;
import static org.junit.Assert.assertEquals;

import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.plugin.monitor.APIMonitorPlugin;
import imix.internal.plugin.monitor.jmxserver.AIMIXMonitorAgent;
import imix.internal.plugin.sessionmonitor.SessionBean;
import imix.internal.plugin.sessionmonitor.SessionMonitorPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plugins a caller adds: APIMonitorPlugin with its own agent, and SessionMonitorPlugin.
 */
public class CallerPluginsTest {

	public static class Agent extends AIMIXMonitorAgent {

		public Agent(String domain, String configFile) throws IOException {
			super(domain, configFile, false);
		}

		public void export(Object data) {
		}

		public boolean close() {
			return true;
		}

		public void notifyEvent(Object event) {
		}
	}

	static Application app;
	static SessionMonitorPlugin sessionMonitor = new SessionMonitorPlugin();
	static int rmiPort;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		System.setProperty("imix.rmi.port.span", freePort() + ",1");
		rmiPort = freePort();
		File properties = File.createTempFile("agent", ".properties");
		properties.deleteOnExit();
		Files.write(properties.toPath(), ("TestAgent.rmi.port=" + rmiPort + "\nTestAgent.html.port=" + freePort() + "\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		APIMonitorPlugin apiMonitor = new APIMonitorPlugin();
		apiMonitor.setAMonitorAgent(new Agent("TestAgent", properties.getPath()));

		Listener listener = new Listener();
		app = new Application(config(pair("IHSession", "SM", freePort(), "")), listener, logFactory());
		app.addPlugin(apiMonitor);
		app.addPlugin(sessionMonitor);
		app.start();
		listener.awaitEvent("SMC READY");
		lookup(app, "SMC", "SMS").send(message("ping"));
		lookup(app, "SMS", "SMC").send(message("pong"));
		listener.awaitReceived("SMS ping");
		listener.awaitReceived("SMC pong");
	}

	@AfterClass
	public static void stop() {
		app.stop();
	}

	@Test
	public void apiMonitorAnswersOverJmx() throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/TestAgent");
		try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName stat = new ObjectName("IMIXCOMMON:name=imix.internal.plugin.monitor.InternalAPIStat");
			assertEquals("Test", server.getAttribute(stat, "AppNodeName"));
			// two logons and one application message each way
			assertEquals(4L, server.getAttribute(stat, "MessageIn"));
			assertEquals(4L, server.getAttribute(stat, "MessageOut"));
		}
	}

	@Test
	public void sessionMonitorShowsEachServer() {
		SessionBean[] servers = sessionMonitor.getSessionStatus().getAllServers();
		assertEquals(2, servers.length);
		for (SessionBean server : servers) {
			if (server.getServerID().equals("SMC/127.0.0.1")) {
				// counted once the session is ready: the ping in, the pong out
				assertEquals(1, server.getMsgIn());
				assertEquals(1, server.getMsgOut());
				assertEquals(2, server.getSessionConnStatus());
			} else {
				assertEquals("SMS/127.0.0.1", server.getServerID());
			}
		}
	}
}
