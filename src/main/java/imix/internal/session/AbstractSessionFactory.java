/*
 * Subclasses create concrete sessions, and the shared helper builds each session's logger from
 * settings read from its SessionInfo.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

public abstract class AbstractSessionFactory {
	public abstract AbstractSession createSession(SessionInfo sessionInfo,
			IMIXLogFactory logFactory, SessionListener sessionListener,
			SessionManager sessionManager);

	/**
	 * Returns null when logFactory is null. Each logging switch is on only for "y" in any case;
	 * when UsingSingleSessionLog is true, every session shares one logger name, otherwise the name
	 * is sender and target joined by a dash, e.g. "S1-T1".
	 */
	protected IMIXLog createSessionLogger(SessionInfo sessionInfo,
			IMIXLogFactory logFactory) {

		if (logFactory == null) {
			System.out.println("logFactory is null");
			return null;
		}
		boolean usingSingleSessionLog = Boolean.parseBoolean(sessionInfo
				.getValue("UsingSingleSessionLog"));

		String senderCompID = sessionInfo.getSenderCompID();
		String targetCompID = sessionInfo.getTargetCompID();

		boolean logEvents = sessionInfo.getValue("LogEvents").equalsIgnoreCase(
				"y");
		boolean logIncomingMsgs = sessionInfo.getValue("LogIncomingMsgs")
				.equalsIgnoreCase("y");

		boolean logOutgoingMsgs = sessionInfo.getValue("LogOutgoingMsgs")
				.equalsIgnoreCase("y");

		// log名称
		String loggerName = null;
		if (usingSingleSessionLog) {
			loggerName = IMIXLogFactory.SINGLE_SESSION_LOGGER;
		} else {
			loggerName = senderCompID + "-" + targetCompID;
		}

		return logFactory.createSessionLogger(loggerName, logEvents,
				logIncomingMsgs, logOutgoingMsgs);
	}

}
