package imix;

/**
 * imix core class (written for this project): the key of a session. A null part counts as "";
 * QuickFIX/J's SessionID does the comparing and printing.
 */
public class SessionID {

	private final quickfix.SessionID id;

	public SessionID(String beginString, String senderCompID, String targetCompID, String senderSubID,
			String targetSubID) {
		id = new quickfix.SessionID(beginString, senderCompID, senderSubID, null, targetCompID, targetSubID, null,
				null);
	}

	public String getBeginString() {
		return id.getBeginString();
	}

	public String getSenderCompID() {
		return id.getSenderCompID();
	}

	public String getTargetCompID() {
		return id.getTargetCompID();
	}

	public String getSenderSubID() {
		return id.getSenderSubID();
	}

	public String getTargetSubID() {
		return id.getTargetSubID();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SessionID && id.equals(((SessionID) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
