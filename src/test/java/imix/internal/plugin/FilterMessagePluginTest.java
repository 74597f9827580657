/*
 * Tests the FilterMessage plugin, which loads a script from FilterPath and runs the FilterMessage
 * object the script evaluates to on messages sent and received. On send, the script appends "
 * (filtered)" to tag 58. On receive, it returns null for text starting with "drop", which drops
 * that message. A FilterPath that does not exist must leave the plugin unregistered. With the real
 * script, the "keep" and "last" messages arrive changed and the dropped one never arrives.
 */
package imix.internal.plugin;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.message;
import static imix.internal.Harness.pair;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.plugin.filter.MessageFilterPlugin;
import imix.internal.session.AbstractSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FilterMessagePluginTest {

	/**
	 * The receive check still matches "drop (filtered)", because the send side only appends to the
	 * text.
	 */
	private static final String SCRIPT = "import imix.Message;\n"
			+ "import imix.internal.plugin.FilterMessage;\n"
			+ "import imix.internal.session.AbstractSession;\n"
			+ "new FilterMessage() {\n"
			+ "  public Object filterSend(Object msg, AbstractSession session) {\n"
			+ "    Message message = (Message) msg;\n"
			+ "    if (message.isSetField(58)) message.setString(58, message.getString(58) + \" (filtered)\");\n"
			+ "    return message;\n"
			+ "  }\n"
			+ "  public Object filterRecv(Object msg, AbstractSession session) {\n"
			+ "    Message message = (Message) msg;\n"
			+ "    return message.isSetField(58) && message.getString(58).startsWith(\"drop\") ? null : msg;\n"
			+ "  }\n"
			+ "};\n";

	@Test
	public void scriptFiltersWhatIsSentAndReceived() throws Exception {
		Listener listener = new Listener();
		// Never started: the plugin is already absent right after construction.
		Application broken = new Application(config("<Plugin Name='FilterMessage' FilterPath='no/such/filter.bsh'/>\n"),
				listener, logFactory());
		assertNull(broken.getPluginsManager().getPlugin(MessageFilterPlugin.NAME));

		File script = File.createTempFile("filter", ".bsh");
		script.deleteOnExit();
		Files.write(script.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
		Application app = new Application(config(pair("IHSession", "FM", freePort(), "")
				+ "<Plugin Name='FilterMessage' FilterPath='" + script.getPath() + "'/>\n"), listener, logFactory());
		assertNotNull(app.getPluginsManager().getPlugin(MessageFilterPlugin.NAME));
		app.start();
		try {
			listener.awaitEvent("FMC READY");
			AbstractSession client = lookup(app, "FMC", "FMS");
			// send reports true even for "drop", because dropping happens on the receiving side.
			assertTrue(client.send(message("keep")));
			assertTrue(client.send(message("drop")));
			assertTrue(client.send(message("last")));
			// Messages on one session arrive in the order sent, so once "last" arrives, "drop"
			// would already have been recorded had it passed the filter.
			listener.awaitReceived("FMS last (filtered)");
			assertTrue(listener.received.contains("FMS keep (filtered)"));
			assertFalse(listener.received.contains("FMS drop (filtered)"));
		} finally {
			app.stop();
		}
	}
}
