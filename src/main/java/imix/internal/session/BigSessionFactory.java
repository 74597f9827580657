/*
 * Builds BigSession instances, giving each one a logger created from its session info through the
 * shared factory helper.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

public class BigSessionFactory extends AbstractSessionFactory {
	public AbstractSession createSession(SessionInfo sessionInfo, IMIXLogFactory logFactory, SessionListener sessionListener, SessionManager sessionManager) {
		IMIXLog log = createSessionLogger(sessionInfo, logFactory);
		return new BigSession(sessionInfo, log, sessionListener, sessionManager);
	}

}
