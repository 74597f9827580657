package imix.internal.trading;

import imix.FieldNotFound;
import imix.IncorrectDataFormat;
import imix.IncorrectTagValue;
import imix.Message;
import imix.SessionID;
import imix.UnsupportedMessageType;
import imix.imix10.Logout;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.msg.MessageUtil;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;
import imix.internal.session.SessionEventType;

/**
 * OperatorListener implement SessionListener. It reacts for
 * on Operator logon/logout, processing operator fromApp message and application
 * events.
 */
public abstract class OperatorListener extends SessionListener {
	
	public OperatorListener(IMIXLog log) {
		super(log);
		Operator.operatorListener = this;
	}
	
	// define logon target reason codes for Logout
	public static final int LOGGED_IN = 1;
	public static final int NOT_LOGGED_IN = 2;
	public static final int USER_NOT_RECOGNISED = 3;
	public static final int PASSWORD_INCORRECT = 4;
	public static final int PASSWORD_CHANGED = 5;
	public static final int OTHER = 6;
	public static final int USER_BAD_COMPID = 7;
	public static final int USER_BAD_SUBCOMPID = 8;

	/**
	 * Implementation of Listener.onMessage()
	 */
	@Override
	public final void onMessageReceived(Message msg, AbstractSession session) {

		// The password is removed from the message text before it is logged.
		log.info("TradingListener.onMessage( " + MessageUtil.removePassword(MessageUtil.brief(msg)) 
				+ "  ,  " + session.getSessionID());

		SessionID sessionID = session.getSessionID();
		Operator operator = null;

		try {
			// Tags 50 and 49 are SenderSubID and SenderCompID. The key is subID followed by
			// compID, the same order Operator uses. If either tag is missing, the message is
			// logged and dropped.
			String senderSubID = msg.getHeader().getString(50);
			String senderCompID = msg.getHeader().getString(49);
			//lookup operator by senderSubID+senderCompID
			operator = Operator.lookupOperator(senderSubID + senderCompID);
			if (operator == null) {
				log.warn("No operator for message "
						+ MessageUtil.removePassword(msg.toString()));
				return;
			}
		} catch (FieldNotFound ex) {
			log.warn(ex.getMessage(), ex);
			return;
		}
		// Only messages of a logged-on operator arriving on the session it logged on through reach
		// fromApp. Any other message is logged and dropped.
		try {
			//judge whether msg comes from session which login before.
			if (operator.isLogon() && operator.isSameSessionID(sessionID))
				fromApp(msg, operator);
			else
				log.warn("message come from a different IoSession!");
		} catch (FieldNotFound ex) {
			log.warn(ex.getMessage(), ex);
		} catch (IncorrectDataFormat ex) {
			log.warn(ex.getMessage(), ex);
		} catch (IncorrectTagValue ex) {
			log.warn(ex.getMessage(), ex);
		} catch (UnsupportedMessageType ex) {
			log.warn(ex.getMessage(), ex);
		}

	}

	/**
	 * Implementation of Listener.onEvent()
	 */
	@Override
	public void onSessionEvent(SessionEvent event) {

		SessionEventType type = event.getType();
		AbstractSession session = event.getSession();
		log.info("SessionEvent: " + event.getSession().getSessionID() + "="
				+ type);
		// A READY event carries the logon message and a NOTREADY event carries the logout message.
		if (type == SessionEventType.READY) {
			Message msg = event.getCorrespodingMessage();
			log.info("  Logon/Logout( "
					+ MessageUtil.removePassword(msg.toString()));
			try {
				//process for Logon operators
				doOperatorLogon(msg, session);
			} catch (FieldNotFound ex) {
				log.warn(ex.getMessage(), ex);
			}
		} else if (type == SessionEventType.NOTREADY) {
			Message msg = event.getCorrespodingMessage();
			log.info("  Logon/Logout( "
					+ MessageUtil.removePassword(msg.toString()));
			try {
			    //process for Logout operators
				doOperatorLogout(msg, session);
			} catch (FieldNotFound ex) {
				log.warn(ex.getMessage(), ex);
			}
		} else if (type == SessionEventType.CONNECTIONLOST) {
			log.info("  ConnectionLost: " + event.getConnectionID());
			// The operators are marked logged out but stay registered, so they can log on again on
			// this session.
			Operator.logoutOperators(session.getSessionID());
		} else if (type == SessionEventType.CONNECTIONCHANGED) {
			log.info("  ConnectionChanged: " + event.getConnectionID() + "->"
					+ event.getNewConnectionID());
		} else {
			log.info("TradingListener.onEvent( " + event + "  ,  "
					+ session.getSessionID());
		}

	}

	/**
	 * Handle logon message
	 * @param msg messsage which need to handle
	 * @param session  AbstractSession shall handle the message
	 * @throws FieldNotFound
	 */
	private void doOperatorLogon(Message msg, AbstractSession session)
			throws FieldNotFound {
		Operator operator = null;
		SessionID sessionID = session.getSessionID();
		String username = null;
		String password = null;
		String senderSubID = null;
		String senderCompID = null;
		// Tag 553 is required, and a missing tag ends the logon through FieldNotFound. Tag 554 is
		// optional, so validateOperator may receive a null password.
		username = msg.getString(553);
		if (msg.isSetField(554)) {
			password = msg.getString(554);
		}
		if (msg.getHeader().isSetField(50)) {
			senderSubID = msg.getHeader().getString(50);
		}
		if (msg.getHeader().isSetField(49)) {
			senderCompID = msg.getHeader().getString(49);
		}
		// Without both IDs no registry key can be built, so the logon is dropped and no response
		// is sent.
		if (senderSubID == null || senderCompID == null)
			return;

		// An operator that is already registered keeps the credentials from its first logon, but
		// validation below uses this message's values.
		operator = Operator.getOperator(username, password, senderSubID,
				senderCompID, session);

		// This callback runs before validation, and it also runs for repeated logons.
		onOperatorLogonReceived(operator);

		if (operator.isLogon()) {
		    //this opeator already log on
			if (!sessionID.equals(operator.getSessionID())) {
				log.warn("MultiLogon in different session " + operator);
				Operator.unregisterOperator(senderSubID + senderCompID);
				onOperatorLogonRejctSent(operator);
			}
		} else {// not logon
				// validate the operator
			int returnCode = validateOperator(username, password,
							senderSubID, senderCompID);
			Message responce;
	      // logon pass validate
			if (returnCode == LOGGED_IN) {
				operator.setLogon();
				if (msg.isSetField(554)) {
                   // remove password field
					msg.removeField(554);
				}
				responce = msg;
				onOperatorLogonSent(operator);
			} else {// validation fail
				// Removing the operator means the next attempt builds a new Operator with that
				// attempt's credentials.
				Operator.unregisterOperator(senderSubID + senderCompID);
		        // login reject,send Logout message
				Message logoutMsg = new Logout();
				// Tag 58 carries the reason code as a decimal string, e.g. PASSWORD_INCORRECT
				// becomes "4".
				logoutMsg.setString(58, String.valueOf(returnCode));
				responce = logoutMsg;
				onOperatorLogonRejctSent(operator);
			}
			session.send(responce);
			log.onEvent("Responding to logon request");
		}
	}

	private void doOperatorLogout(Message msg, AbstractSession session)
			throws FieldNotFound {
		Operator operator = null;
		SessionID sessionID = session.getSessionID();
		String senderSubID = null;
		String senderCompID = null;

		if (msg.getHeader().isSetField(50)) {
			senderSubID = msg.getHeader().getString(50);
		}
		if (msg.getHeader().isSetField(49)) {
			senderCompID = msg.getHeader().getString(49);
		}
		if (senderSubID == null || senderCompID == null)
			return;
		operator = Operator.lookupOperator(senderSubID + senderCompID);
        // Operator already removed
		if (operator == null) {
			return;
		}
		// A session cannot log out an operator that logged on through another session.
		if (!operator.isSameSessionID(sessionID)) {
			log.warn("Logout for operator of a different session " + operator);
			return;
		}
		onOperatorLogoutReceived(operator);
		operator.setLogout();

		// The operator is removed before the sequence number is checked, so a logout with sequence
		// 0 still unregisters it.
		Operator.unregisterOperator(operator.getSubCompID()
				+ operator.getCompanyID());
		// Tag 34 is MsgSeqNum. A logout with 0 gets no reply and no onOperatorLogoutSent. A
		// message without tag 34 is answered as usual.
		if (msg.getHeader().isSetField(34)) {
			int lastSendSeqNum = msg.getHeader().getInt(34);
			if (lastSendSeqNum == 0) {
				if (log.isDebugEnabled()) {
					log.debug("get logout with seqNum = 0");
				}
				return;
			}
		}
		Message responce = new Logout();
		// The reply reports NOT_LOGGED_IN, sent as "2" in tag 58.
		responce.setString(58, String.valueOf(NOT_LOGGED_IN));
		session.send(responce);
		onOperatorLogoutSent(operator);
	}

	/**
	 * consult whether the user can login server and return a reason code
	 * 
	 * @param username
	 *            operator's userName
	 * @param password
	 *            operator's password
	 * @param subCompID
	 *            operator's subCompID
	 * @param companyID
	 *            operator's companyID
	 */
	public abstract int validateOperator(String username, String password,
			String subCompID, String companyID);

	/**
	 * Response incoming message
	 * @param msg incoming message
	 * @param operator who send the message
	 */
	public abstract void fromApp(final Message msg,
			final Operator operator) throws FieldNotFound, IncorrectDataFormat,
			IncorrectTagValue, UnsupportedMessageType;

	/**
	 * Response incoming operator logon message
	 * @param operator who send the message
	 */
	public abstract void onOperatorLogonReceived(Operator operator);
	/**
	 * Response incoming operator logout message
	 * @param operator who send the message
	 */
	public abstract void onOperatorLogoutReceived(Operator operator);

	/**
	 * Send operator logon message
	 * @param operator who will send message
	 */
	public abstract void onOperatorLogonSent(Operator operator);

	/**
	 * Reject operator logon
	 */
	public abstract void onOperatorLogonRejctSent(Operator operator);

	/**
	 * Send operator logout message
	 * @param operator who will send message
	 */
	public abstract void onOperatorLogoutSent(Operator operator);
}
