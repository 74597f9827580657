/*
 * Factory that creates MQSession instances, each given a logger built by createSessionLogger from
 * its own session info.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

public class MQSessionFactory extends AbstractSessionFactory {

	@Override
	public AbstractSession createSession(SessionInfo sessionInfo, IMIXLogFactory logFactory, SessionListener sessionListener, SessionManager sessionManager) {
		IMIXLog log = createSessionLogger(sessionInfo, logFactory);
		return new MQSession(sessionInfo, log, sessionListener, sessionManager);
	}

}
