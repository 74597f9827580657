/*
 * Runs a logon/logout handshake session on top of AbstractSession, tracking four flags for logon
 * and logout sent and received. Incoming logon and logout messages go from processMessage to
 * recvLogon and recvLogout, while other messages pass the receive filter and go to the listener;
 * outgoing messages go through send. An initiator sends its logon from the periodic next() call,
 * while an acceptor reports a received logon as an event and answers through accept or reject.
 * Each flag change feeds updateReadyState, which makes the session ready only between a completed
 * logon exchange and any logout.
 */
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
import imix.internal.connection.ConnectionException;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageUtil;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IHSession extends AbstractSession {

	/**
	 * The four flags are written under logonLogoutStateLock; updateReadyState expects them in
	 * matching sent/received pairs.
	 */
	protected boolean logonSent = false;

	protected boolean logonReceived = false;

	protected boolean logoutSent = false;

	protected boolean logoutReceived = false;

	/**
	 * Guards skipNext; next, turnOffNext and turnOnNext take it only with tryLock, so a call that
	 * finds it held returns without doing its work.
	 */
	protected Lock nextLock = new ReentrantLock();

	/**
	 * While true, next() returns at once, so no logon or logout is sent from the periodic call.
	 */
	boolean skipNext = false;

	/**
	 * Monitor for the four flags; recvLogon and recvLogout take it while processMessage already
	 * holds sessionLock.
	 */
	protected Object logonLogoutStateLock = new Object();

	public IHSession(SessionInfo sessionInfo, IMIXLog log, SessionListener sessionListener, SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
	}

	@Override
	public boolean accept() {
		boolean isSend = false;
		if (!logonSent) {
			isSend = sendLogon();
			if (!isSend) {
				log.debug("send logon failed, restore to init state");
				disconnectConnectionByAcceptor();
				restoreToInitState();
			}
			else {
				turnOnNext();
			}
		}
		else {
			log.debug("logon already been sent, this accept do nothing");
		}
		return isSend;
	}

	@Override
	public boolean reject() {
		boolean isSend = false;
		if (!logoutSent) {
			isSend = sendLogout();
		}
		else {
			log.debug("logout already been sent, this reject do nothing");
		}
		disconnectConnectionByAcceptor();
		restoreToInitState();
		return isSend;
	}

	@Override
	public boolean send(Message message) {
		return send(message, true, true);
	}

	@Override
	public boolean send(Message message, boolean iniHeader, boolean updateSendingTime) {
		// A message removed by the send filter counts as sent and returns true.
		Message filteredMsg = (Message) filterMessageSend(message);
		if (filteredMsg == null) {
			return true;
		}
		if (isPossResendNeeded(filteredMsg)) {
			MessageUtil.setPossResend(filteredMsg);
		}
		boolean isAdmin = false;
		try {
			isAdmin = MessageUtil.isAdminMessage(filteredMsg);
		}
		catch (FieldNotFound e) {
			log.warn(e.getMessage());
		}
		// Admin messages such as logon and logout may go out before the session is ready, which
		// the handshake needs because ready depends on them; other messages need ready.
		if (isReady() || isAdmin) {
			if (iniHeader) {
				MessageUtil.addHeader(filteredMsg, sessionID);
			}
			if (updateSendingTime) {
				MessageUtil.insertSendingTime(filteredMsg.getHeader());
			}
			String msgStr = filteredMsg.toString();
			log.onOutgoing(msgStr);
			String messageType = null;
			try {
				messageType = filteredMsg.getHeader().getString(35);
			}
			catch (FieldNotFound e) {
				log.error("no message type ", e);
			}
			if (sendRawWithTypeCheck(msgStr, sessionID.toString(), messageType)) {
				setLastMsgSent(true);
				log.info(">ia> " + MessageUtil.removePassword(msgStr));
				return true;
			}
			else {
				log.debug("return with no ack received." + "connection send message failed: " + connection);
			}
		}
		else {
			log.warn("message is not admin or session is not ready: " + MessageUtil.removePassword(filteredMsg.toString()));
		}
		setLastMsgSent(false);
		return false;
	}

	@Override
	public void next() throws IOException {
		// tryLock, not lock: an overlapping call is skipped rather than queued.
		if (nextLock.tryLock()) {
			try {
				if (skipNext) {
					log.debug("next skipped");
					return;
				}

				if (connection == null) {
					return;
				}

				// Acceptors never send a logon here; their logon goes out through accept. A
				// session no longer wanted connected sends its logout once, and only while ready.
				if (isWantConnected()) {
					if (isInitiator() && !logonSent) {
						sendLogon();
					}
				}
				else {
					if (isReady() && !logoutSent) {
						sendLogout();
					}
				}
			}
			finally {
				nextLock.unlock();
			}
		}
	}

	@Override
	public void turnOffNext() {
		// If next() holds the lock at that moment, skipNext is left unchanged.
		if (nextLock.tryLock()) {
			try {
				log.debug("turnOffNext");
				skipNext = true;
			}
			finally {
				nextLock.unlock();
			}
		}
	}

	@Override
	public void turnOnNext() {
		if (nextLock.tryLock()) {
			try {
				log.debug("turnOnNext");
				skipNext = false;
			}
			finally {
				nextLock.unlock();
			}
		}
	}

	/**
	 * Sets the ready state from the connection and the logon/logout flags:
	 * ready only after logon was both sent and received and no logout
	 * has been exchanged.
	 */
	@Override
	protected void updateReadyState() {
		super.updateReadyState();
		log.debug("state on updateReadyState: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived + " connection: " + connection);
		// A mismatched pair is only logged; evaluation goes on.
		if (logonSent != logonReceived || logoutSent != logoutReceived) {
			log.error("illegal state of session: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived + " connection: " + connection);
		}

		if (connection == null) {
			log.debug("connection is null, set ready false when updateReadyState");
			setReady(false);
			return;
		}

		// Example: logonSent and logonReceived true with no logout gives ready. With the logout
		// sent but not yet received, neither branch runs and ready keeps its value until the reply
		// arrives.
		if (!logoutSent && !logoutReceived) {
			log.debug("updating logon state");
			if (logonSent && logonReceived) {
				setReady(true);
			}
			else {
				setReady(false);
			}
		}
		else if (logoutSent && logoutReceived) {
			log.debug("updating logout state");
			setReady(false);
		}
	}

	/**
	 * dispatch messages by type: logon and logout messages are handled here,
	 * all others pass the receive filter and go to the listener.
	 */
	@Override
	public void processMessage(Message message, Connection connection) throws DoNotCommit, DoNotContinue {

		synchronized (sessionLock) {
			super.processMessage(message, connection);

			String messageType = null;
			try {
				messageType = message.getHeader().getString(35);
			}
			catch (FieldNotFound e) {
				// A message without MsgType (tag 35) is logged and dropped.
				log.warn(e.getLocalizedMessage(), e);
				return;
			}

			// if message is logon or logout, preproces it and return
			if (messageType.equals("A")) {
				recvLogon(message);
			}
			else if (messageType.equals("5")) {
				recvLogout(message);
			}
			else {
				Message filteredMsg = (Message) filterMessageRecv(message);
				// A null from the receive filter drops the message without calling the listener.
				if (filteredMsg == null) {
					return;
				}
				callListenerMsg(filteredMsg);
			}
		}
	}

	@Override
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

	/**
	 * An initiator keeps the first connection it sees and returns true for it, also on a repeat. A
	 * different connection has its connector stopped and false is returned. An acceptor binds
	 * nothing here and returns false.
	 */
	public boolean onConnectionCreated(Connection connection) {
		log.debug("state onConnectionCreated: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived);
		// A null connection clears the handshake flags before the binding logic runs.
		if (connection == null) {
			resetLogonLogoutState();
		}

		if (isInitiator()) {
			if (this.getConnection() == null) {
				this.bindConnection(connection);
				log.debug("initiator session bind connection");
				return true;
			}
			else if (this.getConnection() != connection) {
				log.warn("Not bind! original connection: " + this.getConnection() + " coming  connection: " + connection);
				log.info("disconnect coming connection's connectior");
				try {
					connection.getConnector().stop();
					log.debug("stop this connector:" + connection.getConnector());
				}
				catch (ConnectionException e) {
					log.warn("disconnect coming connection", e);
				}
				return false;
			}
			return true;
		}
		else {
			log.debug("acceptor session will bind connection when first msg received");
			return false;
		}
	}

	public void onConnectionLost() {
		log.debug("state onConnectionLost: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived);
		removeConnectionOnConnectionLost();
	}

	@Override
	protected void restoreToInitState() {
		super.restoreToInitState();
		log.debug("IHSession restore to init state");
		resetLogonLogoutState();
	}

	private void resetLogonLogoutState() {
		synchronized (logonLogoutStateLock) {
			logonSent = false;
			logonReceived = false;
			logoutSent = false;
			logoutReceived = false;
		}
	}

	/**
	 * Sends a Logon only if none was sent and the session is not ready. logonSent is set only when
	 * the send succeeds, so next() can retry after a failure. For an acceptor this logon replies
	 * to one already received, so the ready state is recomputed here; an initiator waits for
	 * recvLogon.
	 */
	protected boolean sendLogon() {
		log.debug("state before sendLogon: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived);
		synchronized (logonLogoutStateLock) {
			boolean isSend = false;
			if (!logonSent && !isReady()) {
				log.debug("sending logon");
				isSend = send(new Logon());
				if (isSend) {
					logonSent = true;
					wantConnected();
					log.debug("logon sent, and wantConnected");
				}
				else {
					log.warn("logon send failed");
				}
			}
			if (isAcceptor()) {
				log.debug("updateReadyState after sending logon");
				updateReadyState();
			}
			return isSend;
		}
	}

	/**
	 * Stores the logon as correspondingMessage and acks it. For an initiator this completes the
	 * exchange (logonSent plus logonReceived gives ready); an acceptor instead raises
	 * LOGONRECEIVED so the listener can call accept or reject.
	 */
	protected void recvLogon(Message message) {

		log.debug("state before recvLogon: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived);
		synchronized (logonLogoutStateLock) {
			correspondingMessage = message;
			logonReceived = true;
			log.debug("IHSession recv logon, ack this logon");
			ack(message);

			if (isInitiator()) {
				log.debug("updateReadyState after recving logon");
				updateReadyState();
			}
			else {
				SessionEvent sessionEvent = new SessionEvent(this, SessionEventType.LOGONRECEIVED, message);
				super.callListenerEvent(sessionEvent);
			}
		}
	}

	/**
	 * If this side has not sent its logout, it replies with one, and sendLogout then recomputes
	 * ready. Otherwise the exchange is complete and ready is recomputed here.
	 */
	protected void recvLogout(Message message) {

		log.debug("state before recvLogout: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived);
		synchronized (logonLogoutStateLock) {
			correspondingMessage = message;
			logoutReceived = true;
			log.debug("IHSession recv logout, ack this logout");
			ack(message);

			// Initiator whose logon was answered by a logout: the missing flags are filled in so
			// all four are true. updateReadyState then takes the logout branch and sets ready
			// false.
			if (isInitiator() && logonSent && !logonReceived && !logoutSent) {
				log.debug("send logon, but recv logout, updateReadyState later");
				logonReceived = true;
				logoutSent = true;
				this.wantDisconnected();
			}

			if (logoutSent) {
				log.debug("updateReadyState after recving logout");
				updateReadyState();
			}
			else {
				sendLogout();
			}
		}
	}

	/**
	 * logoutSent is set even when the send fails, so no further logout is attempted, and the
	 * session is marked as wanting disconnection. The return value still reports the actual send
	 * result.
	 */
	protected boolean sendLogout() {
		log.debug("state before sendLogout: " + logonSent + "|" + logonReceived + "|" + logoutSent + "|" + logoutReceived);
		synchronized (logonLogoutStateLock) {
			boolean isSend = false;
			if (!logoutSent) {
				isSend = send(new Logout());
				if (!isSend) {
					log.debug("logout send failed");
				}
				logoutSent = true;
				this.wantDisconnected();
				log.onEvent("logout send,and wantDisconnected");

				if (logoutReceived) {
					log.debug("updateReadyState after sending logout");
					updateReadyState();
				}
			}
			return isSend;
		}
	}

	@Override
	public String toString() {
		return super.toString() + '[' + "S:" + isReady() + ']';
	}
}
