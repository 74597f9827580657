/*
 * Session in the ISSession line that, on stopping in the acceptor role, goes on to call turnOnNext
 * after the usual stop logic.
 */
package imix.internal.session;

import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

public class ADFISSession extends ISSession{

    public ADFISSession(SessionInfo sessionInfo, IMIXLog log, SessionListener sessionListener,
                        SessionManager sessionManager) {
        super(sessionInfo, log, sessionListener, sessionManager);
    }

    public void setStop() {
        super.setStop();
        // Initiator sessions stop with no further step.
        if(isAcceptor()) {
            turnOnNext();
        }
    }
}
