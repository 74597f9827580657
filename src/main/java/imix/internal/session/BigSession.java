/*
 * Implements a session with no logon handshake: it counts as ready as soon as a connection is
 * bound, and it stays bound to the first connection it gets. Connection events from
 * processConnectionEvent go to onConnectionCreated, which binds through bindConnection and then
 * updateReadyState, or to onConnectionLost. Outbound messages go through send, which needs the
 * ready state and routes each message by the session id read from that message's header rather
 * than by this session's own id. Inbound messages go through the base processing first and then to
 * the listener.
 */
package imix.internal.session;

import imix.FieldNotFound;
import imix.Message;
import imix.SessionID;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.ConnectionException;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageUtil;

/**
 *
 * Session without handshake. It is ready as soon as a connection is bound,
 * and keeps the first bound connection, disconnecting any other one that comes in.
 *
 */
public class BigSession extends AbstractSession {

	public BigSession(SessionInfo sessionInfo, IMIXLog log,
			SessionListener sessionListener, SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
	}

	public boolean send(Message message) {
		return send(message, false, false);
	}

	/**
	 * 
	 * Sends the message using the session id taken from the message itself.
	 * A message will also be marked as possible resend if needed.
	 * 
	 */
	public boolean send(Message message, boolean iniHeader, boolean updateSendingTime) {
		// The flag is set before the message is turned into a string below, so the text that is
		// sent carries it.
		if (isPossResendNeeded(message)) {
			MessageUtil.setPossResend(message);
		}
		
		SessionID clientSessionID = null;
		try{
			// The routing id comes from the message's own header, not from this session's
			// sessionID.
			clientSessionID = MessageUtil.getSessionID(message);
		}catch (FieldNotFound e) {
			log.warn(e.getMessage());
		}
		
		if(isReady()){
			String msgStr = message.toString();
			log.onOutgoing(msgStr);
			String messageType = null;
			try {
				// 35 = MsgType
				messageType = message.getHeader().getString(35);
			} catch (FieldNotFound e) {
				log.error("no message type ", e);
			}
			
			// The last-sent flag is set to true only here; every other path falls through to
			// record false.
			if(sendRawWithTypeCheck(msgStr, clientSessionID.toString(), messageType)){
				setLastMsgSent(true);

				// The password is stripped from the text before it is logged.
				log.info(new StringBuilder(">ia> ").append(MessageUtil.removePassword(msgStr)).toString());
				return true;
			}else {
				if (log.isDebugEnabled()) {
					log.debug("return with no ack received.");
					log.debug("connection send message failed");
				}
			}
		}else{
			log.warn("Session is not ready");
		}

		// Reached when the session is not ready or when the raw send fails.
		setLastMsgSent(false);
		return false;		
	}
	
	/**
	 * set the sessionready to be false
	 */
	public void setStop() {
		super.setStop();
		// Stopping always clears the ready flag, whatever the base class leaves it as.
		setReady(false);
	}

	protected void updateReadyState() {
		super.updateReadyState();
		// Readiness depends only on whether a connection is bound, because there is no logon state
		// to check.
		if(connection == null) {
			setReady(false); // this session is not ready until a connection is bound
		} else {
			setReady(true);
		}
	}
	
	public void processMessage(Message message, Connection connection)
			throws DoNotCommit, DoNotContinue {
		// If the base processing throws DoNotCommit or DoNotContinue, the listener is never
		// called.
		super.processMessage(message, connection);
		
		callListenerMsg(message);
	}

	public void processConnectionEvent(ConnectionEvent connectionEvent) {
		Connection connection = connectionEvent.getConnection();
		// Event types other than CREATED and LOST are ignored.
		switch (connectionEvent.getType()) {
		case CREATED:
			onConnectionCreated(connection);
			break;
		case LOST:
			onConnectionLost();
			break;
		default:
			break;
		}
	}

	public boolean onConnectionCreated(Connection connection) {
		// The first connection to arrive is bound, and the method returns true.
		if (getConnection() == null) {
			bindConnection(connection);

			return true;
		}

		// A different connection is refused and disconnected; if the disconnect fails, the failure
		// is only logged and false is still returned.
		if (getConnection() != connection) {
			log.warn("Not bind! still using original connection: "
					+ getConnection() + " coming  connection: " + connection);

			log.info("disconnect coming connection: " + connection);
			try {
				connection.disconnect();
				log.info("coming connection disconnected");
			} catch (ConnectionException e) {
				log.warn("disconnect coming connection", e);
			}
			return false;
		}
		// The same connection arriving again leaves everything unchanged and returns true.
		return true;
	}

	public void onConnectionLost() {
		removeConnectionOnConnectionLost();
	}

	public void bindConnection(Connection connection) {
		super.bindConnection(connection);
		log.debug("updateReadyState when bindConnection");
		// This runs after the base binding so that the connection field is set and the session
		// becomes ready.
		updateReadyState();
	}
}
