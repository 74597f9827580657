/*
 * Builds ADFAMQSession instances for the session manager, each with a log made from the session's
 * configuration by the inherited createSessionLogger.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

public class ADFAMQSessionFactory extends AbstractSessionFactory{
   public AbstractSession createSession(SessionInfo sessionInfo, IMIXLogFactory logFactory,
                              SessionListener sessionListener,
                              SessionManager sessionManager) {
        IMIXLog log = createSessionLogger(sessionInfo, logFactory);
        return new ADFAMQSession(sessionInfo, log, sessionListener, sessionManager);
    }
}
