package imix.internal.session;

import imix.FieldNotFound;
import imix.Message;
import imix.imix10.Logon;
import imix.imix10.Logout;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageUtil;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * Extended session instance which has handshake process.
 * The handshake logic includes sending logon logout, session state
 * judging, session state exception processing, and so on
 * 
 *
 */
public class DirectSession extends AbstractSession {
	/**
	 * Handshake flags. The session is ready only when logon has been both sent and received and no
	 * logout has been sent or received. All four flags reset once both logouts are seen or the
	 * connection is lost.
	 */
	private boolean logonSent = false;
	private boolean logonReceived = false;
	private boolean logoutSent = false;
	private boolean logoutReceived = false;

	/**
	 * next() takes this with tryLock, so an overlapping call skips its turn instead of blocking.
	 */
	protected Lock nextLock = new ReentrantLock();
	protected Object logonLogoutStateLock = new Object();
	
	public DirectSession(SessionInfo sessionInfo, IMIXLog log,
			SessionListener sessionListener, SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
	}

	/**
	 * accept function, sends logon unless it has already been sent
	 */
	public boolean accept() {
		boolean isSend = false;
		if (!logonSent) {
			isSend = sendLogon();
		} else {
			log.debug("logon already been sent, this accept do nothing");
		}
		return isSend;
	}

	/**
	 * reject function, sends logout unless it has already been sent
	 */
	public boolean reject() {
		boolean isSend = false;
		if (!logoutSent) {
			isSend = sendLogout();
		} else {
			log.debug("logout already been sent, this accept do nothing");
		}
		return isSend;
	}

	public boolean send(Message message) {
		return send(message, false, false);
	}

	/**
	 * 
	 * The message will not write to connection if the session is not
	 * ready (non logon) and the message is a non admin message.
	 * Otherwise the message will write into the connection right away
	 * 
	 */
	public boolean send(Message message, boolean iniHeader, boolean updateSendingTime) {
		if (isPossResendNeeded(message)) {
			MessageUtil.setPossResend(message);
		}

		boolean isAdmin = false;
		try{
			isAdmin = MessageUtil.isAdminMessage(message);
		}catch (FieldNotFound e) {
			log.warn(e.getMessage());
		}

		// Admin messages may go out before the session is ready; otherwise logon could never be
		// written and the handshake would never start.
		if(isReady() || isAdmin){
			String msgStr = message.toString();
			log.onOutgoing(msgStr);
			
			String messageType = null;
			try {
				// 35 = MsgType
				messageType = message.getHeader().getString(35);
			} catch (FieldNotFound e) {
				log.error("no message type ", e);
			}
			if(sendRawWithTypeCheck(msgStr, sessionID.toString(), messageType)){
				setLastMsgSent(true);
				
				log.info(new StringBuilder(">ia> ").append(MessageUtil.removePassword(msgStr)).toString());
				return true;
			}else {
				if (log.isDebugEnabled()) {
					log.debug("return with no ack received.");
					log.debug("connection send message failed");
				}
			}
		}else{
			log.warn(new StringBuilder("message is not admin or session is not ready: ").append(MessageUtil.removePassword(message.toString())).toString());
		}
		
		setLastMsgSent(false);
		return false;
	}

	public void next() throws IOException {
		if (nextLock.tryLock()) {
			try {
				if (connection == null) {
					return;
				}
				if(isWantConnected()){
					if (isInitiator()) {
						if (!logonSent) {
							sendLogon();
						}
					}
				}else{
					// Logout is only sent from a ready session; a session that is still
					// handshaking is left as it is.
					if(isReady() && !logoutSent){
						sendLogout();
					} 
				}
			} finally {
				nextLock.unlock();
			}
		}
	}

	protected void updateReadyState() {
		super.updateReadyState();
		if(connection == null) {
			setReady(false); // this session is not ready until a connection is bound
		} else if (!logoutSent && !logoutReceived) {
			if (log.isDebugEnabled()) { 
				log.debug("updating logon state"); 
			}
			if (logonSent && logonReceived) {
				setReady(true);
			} else {
				setReady(false);
			}		
		} else if (logoutSent && logoutReceived) {
			if (log.isDebugEnabled()) { 
				log.debug("updating logout state"); 
			}
			setReady(false);
			logonSent = false;
			logonReceived = false;
			logoutSent = false;
			logoutReceived = false;
		}
	}	
	
	/**
	 * 
	 * Handles logon and logout messages; any other message
	 * is passed to the listener.
	 * 
	 */
	public void processMessage(Message message, Connection connection)
			throws DoNotCommit, DoNotContinue {
		// Holding sessionLock keeps message handling for this session serial.
		synchronized (sessionLock) {
			super.processMessage(message, connection);
			
			String messageType = null;
			try {
				// 35 = MsgType
				messageType = message.getHeader().getString(35);
			} catch (FieldNotFound e) {
				log.warn(e.getLocalizedMessage(), e);
				// A message without MsgType is dropped without reaching the listener.
				return;
			}

			// "A" = Logon, "5" = Logout
			if (messageType.equals("A")) {
				recvLogon(message);
			} else if (messageType.equals("5")) {
				recvLogout(message);
			} else {
				callListenerMsg(message);
			}
		}
	}

	public void processConnectionEvent(ConnectionEvent connectionEvent) {
		Connection connection = connectionEvent.getConnection();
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
		if(isInitiator()){
			if(getConnection() == null){
				bindConnection(connection);
				if(log.isDebugEnabled()){
					log.debug("initiator session bind connection");
				}

				return true;
			}else{
				log.warn("Not bind! original connection: " + getConnection() + " coming  connection: " + connection);

				return false;
			}
		}else{
			if(log.isDebugEnabled()){
				log.debug("acceptor session will bind connection when first msg received");
			}
			
			// the acceptor Session will bind conn when first msg received
			return false;
		}
	}

	public void onConnectionLost() {
		if(log.isDebugEnabled()){
			log.debug("current session state: "+logonSent+"|"+logonReceived+"|"+logoutSent+"|"+logoutReceived);
		}
		
		removeConnectionOnConnectionLost();

        // Cleared so that the next connection starts the handshake from scratch.
        logonSent = false;
        logonReceived = false;
        logoutSent = false;
        logoutReceived = false;      
	}

    // handshake
	private boolean sendLogon() {
		synchronized (logonLogoutStateLock) {
			boolean isSend = false;
			
			// The isReady check prevents a second logon on a session that is already ready.
			if (!logonSent && !isReady()) {
				log.debug("sending logon");
				Logon logon = new Logon();
				MessageUtil.addHeader(logon, sessionID);
				MessageUtil.insertSendingTime(logon.getHeader());

				// This goes through send() above, so it is written before the session is ready
				// only if MessageUtil treats it as an admin message.
				isSend = send(logon);

				if (isSend) {
					logonSent = true;
					wantConnected();
					log.debug("logon send, and set wantConnected");
				} else {
					log.warn("logon send failed");
				}
			}
			
			// from the ready state described in updateReadyState, we 
			// know the session will not be ready until the logon received.
			// while in the acceptor state, the logon has sent yet until 
			// this time, so being ready of the acceptor is defined 
			// temporarily here. to keep the general effect of updateReadyState
			// function, we re-use the key code instead of redemonstrate another
			// similar logic. 
			if(isAcceptor()){
				if(log.isDebugEnabled()){
					log.debug("updateReadyState after sending logon");
				}
				updateReadyState();
			}

			return isSend;
		}
	}

	private void recvLogon(Message message) {
		synchronized (logonLogoutStateLock) {
			correspondingMessage = message;
			logonReceived = true;

			ack(message);
			
			if (isInitiator()) { // in initiator side, after receiving the acceptor's logon msg, then show it already logged on
				if (log.isDebugEnabled()) { 
					log.debug("updateReadyState after recving logon");
				}
				updateReadyState();
			} else {
				// On the acceptor side the listener decides. accept() then sends the logon, and
				// sendLogon recomputes the ready state.
				SessionEvent sessionEvent = new SessionEvent(this, SessionEventType.LOGONRECEIVED,message);
				super.callListenerEvent(sessionEvent);
			}
		}
	}

	private void recvLogout(Message message) {
		synchronized (logonLogoutStateLock) {
			correspondingMessage = message;
		    // Set before any reply, so that sendLogout sees logoutReceived and completes the reset
		    // through updateReadyState.
		    logoutReceived = true;
		    
            ack(message);

            if(logoutSent){
				if (log.isDebugEnabled()) { 
					log.debug("updateReadyState after recving logout"); 
				}
			    updateReadyState();
			}else{
				// This replies with our own logout; sendLogout then resets the state because the
				// peer's logout is already recorded.
				sendLogout();
			}
		}
	}

	private boolean sendLogout() {
		synchronized (logonLogoutStateLock) {
			boolean isSend = false;
			if (!logoutSent) { 
				Logout logout = new Logout();
				MessageUtil.addHeader(logout, sessionID);
				MessageUtil.insertSendingTime(logout.getHeader());
				isSend = send(logout);
				if (isSend) {
					logoutSent = true;
					wantDisconnected();
					log.onEvent("logout send,and set wantDisconnected");
				}

				if (logoutReceived) { // logout received before sent
					if (log.isDebugEnabled()) { 
						log.debug("updateReadyState after sending logout"); 
					}
					updateReadyState();
				}
			}
			return isSend;
		}
	}

	public String toString() {
		// Appends the ready flag, for example "[S:true]".
		return super.toString() + "[S:" + isReady() + "]";
	}
}
