/*
 * Overrides setReadyFalse. When ready drops with both logout flags set, a separate thread waits
 * the configured interval and then calls start() on an initiator session.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

/**
 * IHSession that, as initiator, restarts itself after a completed logout
 * exchange. The delay is taken from the "RestartInterval" setting in
 * seconds, 3 seconds by default.
 */
public class ISSession extends IHSession {

	/**
	 * Milliseconds. The field is static, so the value from the most recent constructor that finds
	 * the setting holds for all instances. Example: RestartInterval "5" gives 5000.
	 */
	private static int restartInterval = 3000;

	public ISSession(SessionInfo sessionInfo, IMIXLog log, SessionListener sessionListener, SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
		String restartIntervalStr = getSessionInfo().getValue("RestartInterval");
		if (restartIntervalStr == null) {
			log.info("RestartInterval is not setted in sessionInfo, use default 3 seconds");
		}
		else restartInterval = Integer.parseInt(restartIntervalStr) * 1000;
	}

	@Override
	protected void setReadyFalse() {

		final AbstractSession session = this;
		// Read before super.setReadyFalse() runs, so the decision uses the flags as they were on
		// entry. When ready drops with either logout flag unset, no restart happens.
		final boolean needReLogon = logoutSent && logoutReceived;

		log.debug("ISSession setReadyFalse: " + logoutSent + " " + logoutReceived);
		super.setReadyFalse();

		if (!needReLogon) return;

		Thread relogonThread = new Thread() {
			@Override
			public void run() {
				this.setName("ISSessionRelogonThread");
				// only an initiator restarts the session
				if (session.isInitiator()) {

					log.debug("ISSession will restart after " + restartInterval + " s");
					try {
						Thread.sleep(restartInterval);
					}
					catch (InterruptedException e) {
						// An interrupted sleep is logged, and the session is still started.
						log.warn("sleep before restart session", e);
					}
					session.start();
				}
			}
		};

		relogonThread.start();
	}

}
