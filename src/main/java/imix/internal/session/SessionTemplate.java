/*
 * Holds one session configuration as a pattern and tests concrete session IDs against it. The
 * constructor copies five identifying fields of the SessionInfo into a pattern SessionID. Match
 * then requires each of the five fields to wildcard-match the candidate's, and a null on either
 * side counts as a miss after a warning. A default connection can be stored with the template and
 * read back.
 */
package imix.internal.session;

import imix.SessionID;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionTemplate {
	private Connection connection = null;
	private static final String WILDCARD = "*";
	private SessionID patternID;
	private SessionInfo sessionInfo;

	public SessionTemplate(SessionInfo sessionInfo) {

		this.sessionInfo = sessionInfo;
		patternID = new SessionID(sessionInfo.getBeginString(),
				sessionInfo.getSenderCompID(), sessionInfo.getTargetCompID(),
				sessionInfo.getSenderSubID(), sessionInfo.getTargetSubID());
	}
	
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public boolean match(SessionID sessionID) {
		if (isMatching(patternID.getBeginString(), sessionID.getBeginString())
				&& isMatching(patternID.getSenderCompID(), sessionID
						.getSenderCompID())
				&& isMatching(patternID.getTargetCompID(), sessionID
						.getTargetCompID())
				&& isMatching(patternID.getSenderSubID(), sessionID
						.getSenderSubID())
				&& isMatching(patternID.getTargetSubID(),
						sessionID.getTargetSubID())) {
			return true;
		}
		return false;

	}

	/**
	 * Delegates to StringReplace.wildMatch, so the whole value must match; pattern "*" accepts any
	 * non-null value.
	 */
	private boolean isMatching(String pattern, String value) {

		if (pattern != null && value != null) {
			return StringReplace.wildMatch(pattern, value);
		} else {// one of the two strings has a null value
			Logger logger = LoggerFactory.getLogger("SessionTemplate");
			logger.warn("Try to match pattern with NULL string. Pattern:"+pattern+" value:"+value);
			return false;
		}
	}

	public void setDefaultConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getDefaultConnection() {
		return connection;
	}
	@Override
	public String toString() {
		return "template using sessioninfo: "+sessionInfo+" connection:"+connection; 
	}
}
