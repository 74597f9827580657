/*
 * Extends IHSession and registers each new instance in two static maps, one keyed by session id
 * and one by target comp id, so that getForwardSession can find a session from a comp id.
 */
package imix.internal.session;

import imix.SessionID;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;

import java.util.HashMap;

public class ForwardSession extends IHSession {
	private static HashMap<SessionID, ForwardSession> sessions = new HashMap<SessionID, ForwardSession>();
	private static HashMap<String, ForwardSession> sessionBook = new HashMap<String, ForwardSession>();

	public ForwardSession(SessionInfo sessionInfo, IMIXLog log, SessionListener sessionListener, SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
		// Registration happens in the constructor, so a later session with the same id or target
		// comp id replaces the earlier entry.
		sessions.put(sessionID, this);
		sessionBook.put(sessionID.getTargetCompID(),this);
		log.info("session book: "+sessionID.getTargetCompID() +" --> "+this);
	}
	
	public static ForwardSession getForwardSession(String compID){
		// Returns null when no session has been registered for that comp id.
		return sessionBook.get(compID);
	}
}
