/*
 * Runs the MsgMonitor plugin on pair MM with its HTML adaptor on a free port, and reads its report
 * through the platform MBean server as imix:name=MsgMonitor. After six application messages, the
 * report must contain "all(in/out): 6/8", and the adaptor's page must mention MsgMonitor. The test
 * then feeds the plugin's hooks directly to show that it holds no more than 1000 records and that
 * the newest ones appear in the report. Finally a second agent is started on the same port, which
 * must not throw.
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
import static org.junit.Assert.assertTrue;

import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.plugin.msgmon.MsgMonitorAgent;
import imix.internal.plugin.msgmon.MsgMonitorPlugin;
import imix.internal.session.AbstractSession;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;

import org.junit.Test;

public class MsgMonitorPluginTest {

	@Test
	public void mbeanReportsTheTrafficAndTheAdaptorServesItsPage() throws Exception {
		int htmlPort = freePort();
		Listener listener = new Listener();
		Application app = new Application(config(pair("IHSession", "MM", freePort(), "")
				+ "<Plugin Name='MsgMonitor' Port='" + htmlPort + "'/>\n"), listener, logFactory());
		app.start();
		try {
			listener.awaitEvent("MMC READY");
			AbstractSession client = lookup(app, "MMC", "MMS");
			for (int i = 1; i <= 6; i++) {
				assertTrue(client.send(message("m" + i)));
			}
			listener.awaitReceived("MMS m6");
			assertTrue(printAllMsgs().contains("all(in/out): 6/8"));

			// A one-element array lets the lambda hand the page back, since captured locals must
			// be effectively final.
			String[] page = new String[1];
			await("the adaptor's page", () -> {
				try {
					HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + htmlPort + "/").openConnection();
					try (InputStream in = http.getInputStream()) {
						page[0] = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
					}
					// Any failure while the adaptor is not up yet returns false, so await tries
					// again.
					return http.getResponseCode() == 200;
				} catch (Exception notYet) {
					return false;
				}
			});
			assertTrue(page[0].contains("MsgMonitor"));

			MsgMonitorPlugin plugin = (MsgMonitorPlugin) app.getPluginsManager().getPlugin(MsgMonitorPlugin.NAME);
			plugin.sm_processMsg(message("never read"), null);
			// 0 to 1000 inclusive is 1001 records, one more than the 1000 the plugin keeps.
			for (int i = 0; i <= 1000; i++) {
				plugin.handler_recvMsg("record " + i, null);
			}
			assertEquals(1000, plugin.getMessages().size());
			for (int i = 1; i <= 3; i++) {
				// session_sendMsg takes the message in string form, unlike sm_processMsg above.
				plugin.session_sendMsg(message("the last records, " + i).toString(), null, null);
			}
			String report = printAllMsgs();
			for (int i = 1; i <= 3; i++) {
				assertTrue(report, report.contains("Text=the last records, " + i));
			}
			// a second agent on the port finds the adaptor's name taken
			new MsgMonitorAgent(String.valueOf(htmlPort)).start();
		} finally {
			app.stop();
		}
	}

	static String printAllMsgs() throws Exception {
		// printAllMsgs takes no arguments, so the parameter and signature arrays are null; the
		// result is the report string.
		return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("imix:name=MsgMonitor"),
				"printAllMsgs", null, null);
	}
}
