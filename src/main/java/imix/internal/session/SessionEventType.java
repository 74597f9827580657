package imix.internal.session;

/**
 * Session events type
 */
public enum SessionEventType {
	/**
	 * OperatorListener acts on READY, NOTREADY, CONNECTIONLOST and CONNECTIONCHANGED; every other
	 * type is only logged.
	 */
	CONNECTIONLOST, // Lost connection
	CONNECTIONCHANGED, // Change connection
	READY, // After logon, mean ready
	NOTREADY, // DisConnection after logon, mean not ready
	LOGONRECEIVED, // receiving a logon message
	LOGOUTRECEIVED; // receiving a logout message
}
