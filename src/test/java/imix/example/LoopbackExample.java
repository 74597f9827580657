package imix.example;

import imix.Message;
import imix.imix10.MessageFactory;
import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.SLFLogFactory;
import imix.internal.SessionListener;
import imix.internal.cfg.Config;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;
import imix.internal.session.SessionEventType;

/**
 * The library's example: starts an Application from the config file given (example/loopback.xml
 * by default) with a small listener that accepts each logon, sends one message when an initiator
 * session becomes ready and prints what it receives and each event; stops after a few seconds.
 */
public class LoopbackExample {

	public static void main(String[] args) throws Exception {
		IMIXLogFactory logFactory = new SLFLogFactory("example/log4j.properties");
		Config config = new Config(args.length > 0 ? args[0] : "example/loopback.xml");
		Application app = new Application(config, new PrintingListener(logFactory.getLogger(IMIXLogFactory.DEMO_LOGGER)),
				logFactory);
		app.start();
		Thread.sleep(5000);
		app.stop();
	}

	static class PrintingListener extends SessionListener {

		PrintingListener(IMIXLog log) {
			super(log);
		}

		@Override
		public void onSessionEvent(SessionEvent event) {
			AbstractSession session = event.getSession();
			System.out.println(session.getSessionID() + " " + event.getType());
			if (event.getType() == SessionEventType.LOGONRECEIVED) {
				session.accept();
			} else if (event.getType() == SessionEventType.READY && session.isInitiator()) {
				Message message = new MessageFactory().create("IMIX.1.0", "B");
				message.setString(58, "hello from " + session.getSessionID().getSenderCompID());
				session.send(message);
			}
		}

		@Override
		public void onMessageReceived(Message message, AbstractSession session) {
			System.out.println(session.getSessionID() + " received " + message.toString().replace('\001', '|'));
		}
	}
}
