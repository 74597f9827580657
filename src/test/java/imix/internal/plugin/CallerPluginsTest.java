/*
 * Starts one application per class with two plugins: an APIMonitorPlugin driven by a test agent,
 * and a SessionMonitorPlugin. Before any test runs, one message goes each way on pair SM. The
 * tests then check from outside that the agent's JMX connector over RMI needs the credentials from
 * its password file, that its HTML adaptor asks for Basic authentication, and that the plugins'
 * counters match the traffic. The agent reads a temporary properties file whose keys start with
 * its domain name. Because setup runs once, every test shares app, agent and sessionMonitor, and
 * some tests add more agents and plugins to the running application.
 */
package imix.internal.plugin;

import static imix.internal.Harness.await;
import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.message;
import static imix.internal.Harness.pair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.plugin.monitor.APIMonitorPlugin;
import imix.internal.plugin.monitor.jmxserver.AIMIXMonitorAgent;
import imix.internal.plugin.sessionmonitor.SessionBean;
import imix.internal.plugin.sessionmonitor.SessionMonitorPlugin;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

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

	/**
	 * Keeps the base agent's construction from its properties file, while export and notifyEvent
	 * do nothing and close always reports true.
	 */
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

	/**
	 * The interface name is the class name plus "MBean", which standard JMX introspection needs to
	 * register Probe as a standard MBean.
	 */
	public interface ProbeMBean {
		String getState();
	}

	/**
	 * A bean the agent registers from its properties.
	 */
	public static class Probe implements ProbeMBean {
		public String getState() {
			return "probed";
		}
	}

	/**
	 * Static because JUnit's BeforeClass and AfterClass methods are static and set up state shared
	 * by all tests.
	 */
	static Application app;
	static SessionMonitorPlugin sessionMonitor = new SessionMonitorPlugin();
	static Agent agent;
	static int rmiPort;
	static int htmlPort;

	@BeforeClass
	public static void start() throws Exception {
		// Makes the RMI stubs advertise the loopback address, so clients connect over 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Gives the RMI socket factory one free port, in the same "start,count" form the factory
		// test in MonitorHelpersTest uses.
		System.setProperty("imix.rmi.port.span", freePort() + ",1");
		rmiPort = freePort();
		htmlPort = freePort();
		// One user and password pair; the HTML adaptor is given the same pair below.
		File passwords = temporary("monitor watch\n");
		// Every key is prefixed with the domain "TestAgent", and mbean.0 names Probe as a bean for
		// the agent to register.
		agent = new Agent("TestAgent", temporary("TestAgent.rmi.port=" + rmiPort + "\nTestAgent.html.port=" + htmlPort
				+ "\nTestAgent.rmi.password.file=" + passwords.getPath().replace('\\', '/')
				+ "\nTestAgent.html.user=monitor\nTestAgent.html.password=watch\nTestAgent.mbean.0=" + Probe.class.getName()
				+ "\n").getPath());
		APIMonitorPlugin apiMonitor = new APIMonitorPlugin();
		apiMonitor.setAMonitorAgent(agent);

		Listener listener = new Listener();
		app = new Application(config(pair("IHSession", "SM", freePort(), "")), listener, logFactory());
		app.addPlugin(apiMonitor);
		app.addPlugin(sessionMonitor);
		app.start();
		// The client must be ready before the sends below.
		listener.awaitEvent("SMC READY");
		lookup(app, "SMC", "SMS").send(message("ping"));
		lookup(app, "SMS", "SMC").send(message("pong"));
		// Waits for both deliveries, so the counters are settled before any test reads them.
		listener.awaitReceived("SMS ping");
		listener.awaitReceived("SMC pong");
	}

	@AfterClass
	public static void stop() {
		app.stop();
	}

	/**
	 * The file is deleted when the JVM exits; each call gives a new, uniquely named file.
	 */
	static File temporary(String text) throws IOException {
		File file = File.createTempFile("agent", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	@Test
	public void apiMonitorAnswersOverJmxToItsUsersOnly() throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/TestAgent");
		try {
			// Connecting without credentials must fail with SecurityException.
			JMXConnectorFactory.connect(url).close();
			fail("connected without a password");
		} catch (SecurityException expected) {
		}
		try (JMXConnector connector = JMXConnectorFactory.connect(url,
				Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "monitor", "watch" }))) {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			ObjectName stat = new ObjectName("IMIXCOMMON:name=imix.internal.plugin.monitor.InternalAPIStat");
			assertEquals("Test", server.getAttribute(stat, "AppNodeName"));
			// two logons and one application message each way
			assertEquals(4L, server.getAttribute(stat, "MessageIn"));
			assertEquals(4L, server.getAttribute(stat, "MessageOut"));
		}
	}

	@Test
	public void htmlAdaptorAsksForItsUser() throws Exception {
		String url = "http://127.0.0.1:" + htmlPort + "/";
		// Retries until the adaptor answers 401 to a request without a user; status returns -1
		// while nothing listens yet.
		await("the adaptor", () -> status(url, null) == 401);
		assertEquals(200, status(url, "monitor:watch"));
	}

	/**
	 * Returns the HTTP status code, or -1 when the connection fails. A non-null user such as
	 * "monitor:watch" is sent Base64-encoded as Basic authorization.
	 */
	static int status(String url, String user) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			// The timeout keeps a stalled server from blocking the await loop forever.
			http.setReadTimeout(5000);
			if (user != null) {
				http.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.ISO_8859_1)));
			}
			return http.getResponseCode();
		} catch (IOException notYet) {
			return -1;
		}
	}

	@Test
	public void getMBeanProxiesTheBeanOfItsOwnAgent() throws Exception {
		// A second agent with an empty configuration exists first, yet getMBean on TestAgent must
		// still give back its own Probe, which answers "probed".
		new Agent("OtherAgent", temporary("").getPath());
		assertEquals("probed", ((ProbeMBean) agent.getMBean(Probe.class.getName())).getState());
	}

	@Test
	public void aPluginStartsAfterAnotherStopped() throws Exception {
		// Two plugins start and stop in turn; the test passes if the second start works after the
		// first stop without throwing.
		for (String domain : new String[] { "FirstAgent", "SecondAgent" }) {
			APIMonitorPlugin plugin = new APIMonitorPlugin();
			plugin.setApplication(app);
			plugin.setAMonitorAgent(new Agent(domain, temporary("").getPath()));
			plugin.start();
			plugin.stop();
		}
	}

	@Test
	public void sessionMonitorShowsEachServer() {
		// The two ends of pair SM, identified by comp id and host.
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
