/*
 * Checks that the ConverterToSimpleMessage attribute on a harness listener makes received messages
 * arrive as SimpleMessage instances. The test starts one session pair, whose ends it looks up as
 * SIC and SIS, and waits for SIC to be ready. It then sends one message from SIC to SIS and
 * inspects the first message captured by the overridden callback.
 */
package imix.internal.connection;

import static imix.internal.Harness.config;
import static imix.internal.Harness.freePort;
import static imix.internal.Harness.logFactory;
import static imix.internal.Harness.lookup;
import static imix.internal.Harness.message;
import static imix.internal.Harness.pair;
import static org.junit.Assert.assertTrue;

import imix.Message;
import imix.SimpleMessage;
import imix.internal.Application;
import imix.internal.Harness.Listener;
import imix.internal.session.AbstractSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class SimpleMessageConversionTest {

	@Test
	public void listenerAttributeMakesReceivedMessagesSimple() throws Exception {
		// A copy-on-write list lets the callback add messages while the test thread reads them,
		// even if the callback runs on another thread.
		List<Message> messages = new CopyOnWriteArrayList<Message>();
		Listener listener = new Listener() {
			@Override
			public void onMessageReceived(Message message, AbstractSession session) {
				messages.add(message);
				// Passes the message on to the harness listener too, so awaitReceived below can
				// still see it.
				super.onMessageReceived(message, session);
			}
		};
		// The attribute is set before the Application is created and started, so it is in place
		// for the first message received.
		listener.setAttribute("ConverterToSimpleMessage", Boolean.TRUE);
		Application app = new Application(config(pair("IHSession", "SI", freePort(), "")), listener, logFactory());
		app.start();
		try {
			listener.awaitEvent("SIC READY");
			lookup(app, "SIC", "SIS").send(message("simple"));
			listener.awaitReceived("SIS simple");
			assertTrue(messages.get(0) instanceof SimpleMessage);
		} finally {
			app.stop();
		}
	}
}
