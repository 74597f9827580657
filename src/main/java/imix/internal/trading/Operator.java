package imix.internal.trading;

import imix.Message;
import imix.SessionID;
import imix.internal.session.AbstractSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Operator is a virtual model of an operator which is a trader. Operator
 * might login or logout from a server via an entry point decided by sessionID.
 * Each operator is identified by its senderSubID and senderCompID, so the
 * {@link java.util.Map} operators uses them as unique key to lookup
 * an Operator
 */
public final class Operator {
	/**
	 * logoutOperators and unregisterOperators call this listener, so it must be assigned before
	 * either of them runs.
	 */
	static OperatorListener operatorListener;
    
	private String username = null;
	private String password = null;
	//company id for operator, when it login
	private String companyID = null;
	//sub-company id for operator, when it login
	private String subCompID = null;
	private boolean isLogon = false;
	//Coming from which sessionID
	private SessionID sessionID = null;
	//Coming from which session
	private AbstractSession session = null;

	/**
	 * The key is subCompID and companyID joined with no separator, so "AB"+"C" and "A"+"BC" both
	 * give the key "ABC".
	 */
	private static Map<String, Operator> operators = new ConcurrentHashMap<String, Operator>();

	/**
	 * Own private construction
	 * 
	 * @param username
	 * @param password
	 * @param subCompID
	 * @param companyID
	 * @param session
	 *            corresponding trading session
	 */
	private Operator(String username, String password, String subCompID,
			String companyID, AbstractSession session) {
		// session must be non-null because its SessionID is read here. Registering under an
		// existing key replaces the earlier Operator.
		this.username = username;
		this.password = password;
		this.session = session;
		this.sessionID = session.getSessionID();
		this.subCompID = subCompID;
		this.companyID = companyID;
		isLogon = false;
		operators.put(subCompID + companyID, this);

	}

	/**
	 * Get the Operator either by lookup from the registry or construct a new one
	 * 
	 * @param username
	 * @param password
	 * @param subCompID
	 * @param companyID
	 * @param session
	 *            corresponding trading session
	 */
	public static synchronized Operator getOperator(String username, String password,
			String subCompID, String companyID, AbstractSession session) {

		// An operator that is already registered is returned unchanged. The username, password and
		// session passed in are then ignored.
		Operator operator = Operator.lookupOperator(subCompID + companyID);
		if (operator == null) {
			operator = new Operator(username, password, subCompID,
					companyID, session);
		}
		return operator;
	}

	/**
	 * Lookup operator from the registry by a subCompID + companyID
	 * 
	 * @param subCompIDandCompID
	 *            subCompID+companyID
	 */
	public static Operator lookupOperator(String subCompIDandCompID) {
		return operators.get(subCompIDandCompID);
	}

	public static Collection<Operator> getOperators() {

		return operators.values();
	}

	/**
	 * Logout operators
	 * 
	 * @param sessionID
	 *            corresponding sessionID
	 */
	public static void logoutOperators(SessionID sessionID) {

		// Locking the map serializes only these two methods with each other. The map's own put and
		// remove calls do not take this lock.
		synchronized (operators) {
			for (Iterator<Operator> i = getOperators().iterator(); i.hasNext();) {
				Operator operator = i.next();
				// The listener is notified before the flag is cleared, so it still sees the
				// operator as logged on.
				if (operator.getSessionID().equals(sessionID)) {
					operatorListener.onOperatorLogoutReceived(operator);
					operator.setLogout();
				}
			}
		}
	}

	/**
	 * Unregister Operator from the registry by remove a Operator related to one
	 * given sessionID
	 * 
	 * @param sessionID
	 *            corresponding sessionID
	 * 
	 */
	public static void unregisterOperators(SessionID sessionID) {
		synchronized (operators) {
			for (Iterator<Operator> i = getOperators().iterator(); i.hasNext();) {
				Operator operator = i.next();
				if (operator.getSessionID().equals(sessionID)) {
					operatorListener.onOperatorLogoutReceived(operator);
					operator.setLogout();
					// ConcurrentHashMap allows removal while its values are being iterated,
					// without throwing ConcurrentModificationException.
					unregisterOperator(operator.getSubCompID()
							+ operator.getCompanyID());
				}
			}
		}
	}

	/**
	 * Remove a Operator given ID from the registry
	 * 
	 * @param ID
	 *            id of a Operator
	 * @return true for success and false for unsuccess
	 */
	public static boolean unregisterOperator(String ID) {
		// Returns true only if this call removed an entry; an unknown ID returns false.
		boolean isSuccess = false;
		if (operators.containsKey(ID)) {
			if (operators.remove(ID) != null) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * Remove all Operator from the registry
	 */
	public static void unregisterAllOperators() {
		// Clears the registry without any listener callbacks and without clearing each operator's
		// logon flag.
		operators.clear();
	}

	/**
	 * Send message upper layer
	 * 
	 * @param msg
	 *            A message will be sent to remote site
	 * @return true for success and false for unsuccess
	 */
	public boolean send(Message msg) {
		// Sends nothing and returns false while the operator is not logged on.
		if (isLogon) {
			return session.send(msg);
		}
		return false;
	}

	/**
	 * Judge whether operator coming from same session by different sessionID
	 * 
	 * @param sessionID
	 * @return true is same, false is not same
	 */
	public boolean isSameSessionID(SessionID sessionID) {
		return this.sessionID.equals(sessionID);
	}

	/**
	 * Set corresponding operator login completely
	 */
	public void setLogon() {
		isLogon = true;
	}

	/**
	 * Set corresponding operator logout completely
	 */
	public void setLogout() {
		isLogon = false;
	}

	/**
	 * Get corresponding Operator's companyID
	 * 
	 * @return companyID
	 */
	public String getCompanyID() {
		return companyID;
	}

	/**
	 * Set corresponding Operator's companyID
	 * 
	 * @param companyID
	 */
	private void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	/**
	 * Get corresponding Operator's password
	 * 
	 * @return password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set corresponding Operator's password
	 * 
	 * @param password
	 */
	@SuppressWarnings("unused")
	private void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Get corresponding Operator's subCompID
	 * 
	 * @return subCompID
	 */
	public String getSubCompID() {
		return subCompID;
	}

	/**
	 * Set corresponding Operator's subCompID
	 * 
	 * @param subCompID
	 */
	private void setSubCompID(String subCompID) {
		this.subCompID = subCompID;
	}

	/**
	 * Get corresponding Operator's userName
	 * 
	 * @return username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Set corresponding Operator's userName
	 * 
	 * @param username
	 */
	@SuppressWarnings("unused")
	private void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Judge whether the Operator is login
	 * 
	 * @return isLogon
	 */
	public boolean isLogon() {
		return isLogon;
	}

	/**
	 * Get corresponding Operator's sessionID
	 * 
	 * @return sessionID
	 */
	public SessionID getSessionID() {
		return sessionID;
	}

	@Override
	public String toString() {
		return "[userName:" + username + " subCompID:" + subCompID + "]";
	}
}
