/*
 * Builds ADFISSession instances for the session manager, giving each a log from the inherited
 * createSessionLogger, and inherits everything else from IHSessionFactory.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

public class ADFISSessionFactory extends IHSessionFactory{
    public AbstractSession createSession(SessionInfo sessionInfo, IMIXLogFactory logFactory, SessionListener sessionListener, SessionManager sessionManager) {
        IMIXLog log = createSessionLogger(sessionInfo, logFactory);
        return new ADFISSession(sessionInfo, log, sessionListener, sessionManager);
    }
}
