/*
 * Session without a logon handshake: it is ready exactly while a connection is bound, and keeps
 * that connection alive with heartbeat and test request messages. processMessage passes each
 * incoming message to next(Message), which answers heartbeats and test requests itself, hands
 * other types to the listener and records the receive time. The periodic next() compares the
 * receive and send timestamps with the HeartBeat interval to decide whether to send a test
 * request, a heartbeat or nothing.
 */
package imix.internal.session;

import imix.FieldNotFound;
import imix.Message;
import imix.SystemTime;
import imix.imix10.HeartBeat;
import imix.imix10.TestRequest;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MQSession extends AbstractSession {

	/**
	 * Millisecond timestamps start at construction, so the first timing checks measure from
	 * session creation.
	 */
	private AtomicLong lastReceivedTime = new AtomicLong(SystemTime.currentTimeMillis());

	private AtomicLong lastSentTime = new AtomicLong(SystemTime.currentTimeMillis());

	/**
	 * Seconds, from the HeartBeat setting; 0 turns heartbeats off. A missing or non-numeric
	 * setting makes Long.valueOf throw at construction.
	 */
	private final long heartBeatInterval;

	/**
	 * Test requests sent since the last received message.
	 */
	private AtomicInteger testRequestCounter = new AtomicInteger(0);

	public MQSession(SessionInfo sessionInfo, IMIXLog log, SessionListener sessionListener, SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
		this.heartBeatInterval = Long.valueOf(sessionInfo.getValue("HeartBeat"));
	}

	@Override
	public boolean send(Message message) {
		return send(message, false, true);
	}

	@Override
	public boolean send(Message message, boolean iniHeader, boolean updateSendingTime) {
		if (isPossResendNeeded(message)) {
			MessageUtil.setPossResend(message);
		}
		Message.Header header = message.getHeader();
		if (updateSendingTime) {
			MessageUtil.insertSendingTime(header);
		}
		String msgStr = message.toString();
		if (isReady()) {

			log.onOutgoing(msgStr);
			String messageType = null;
			try {
				messageType = message.getHeader().getString(35);
			}
			catch (FieldNotFound e) {
				log.error("no message type ", e);
			}
			if (sendRawWithTypeCheck(msgStr, getUnifiedSessionID(), messageType)) {
				setLastMsgSent(true);
				lastSentTime.set(SystemTime.currentTimeMillis());
				log.info(">ia>" + MessageUtil.removePassword(msgStr));
				return true;
			}
			else if (log.isDebugEnabled()) {
				log.debug("return with no ack received.");
				log.debug("connection send message failed");
			}
		}
		else {
			log.warn("Session is not ready");
		}
		setLastMsgSent(false);
		return false;
	}

	@Override
	public void setStop() {
		super.setStop();
		setReady(false);
	}
	
	/**
	 * the session is ready exactly while a connection is bound.
	 */
	@Override
	protected void updateReadyState() {
		super.updateReadyState();		
		if(connection == null) {
			setReady(false);
		}else{
			setReady(true);
		}
	}

	@Override
	public void setReady(boolean ready) {
		super.setReady(ready);
	}

	@Override
	public void next() {
		if (connection == null) {
			return;
		}
		if (heartBeatInterval == 0) {
			return;
		}
		// Once 2.4 * HeartBtInt has been exceeded since receiving last
		// message, neither test requests nor heartbeats are sent.
		if (isTimedOut()) {
			return;
		}
		// Only if 1.5 * HeartBtInt (scaled by the test requests already sent)
		// has been exceeded since receiving last message
		// must a test request be sent.
		if (isTestRequestNeeded()) {
			testRequestCounter.addAndGet(1);
			generateTestRequest("TEST");
			log.onEvent("Sent test request TEST");
		}
		else if (isHeartBeatNeeded()) {
			generateHeartbeat();
		}
	}

	/**
	 * Sets SenderCompID (49) and TargetCompID (56) from the session ID, and the sub IDs (50, 57)
	 * only when non-empty. send adds no header here, so this is where these fields are set.
	 */
	private void insertHeader(Message.Header header) {

		header.setString(49, sessionID.getSenderCompID());
		header.setString(56, sessionID.getTargetCompID());

		if (!"".equals(sessionID.getSenderSubID())) {
			header.setString(50, sessionID.getSenderSubID());
		}
		if (!"".equals(sessionID.getTargetSubID())) {
			header.setString(57, sessionID.getTargetSubID());
		}
	}

	private void generateHeartbeat() {
		Message heartbeat = new HeartBeat();
		insertHeader(heartbeat.getHeader());
		send(heartbeat);
	}

	private void generateTestRequest(String id) {
		Message testRequest = new TestRequest();
		insertHeader(testRequest.getHeader());
		// TestReqID (112), which the peer's heartbeat echoes back.
		testRequest.setString(112, id);
		send(testRequest);
	}

	/**
	 * Heartbeats (type 0) are only acked, and test requests (type 1) are answered by
	 * nextTestRequest; every other type goes to the listener. A BeginString mismatch is logged,
	 * but processing continues.
	 */
	public void next(Message message) throws DoNotCommit {
		try {
			String msgType = message.getHeader().getString(35);

			String beginString = message.getHeader().getString(8);
			if (!beginString.equals(sessionID.getBeginString())) {
				log.error("Unsupported version");
			}

			if (msgType.equals("0")) {
				ack(message);
			}
			else if (msgType.equals("1")) {
				nextTestRequest(message);
			}
			else {
				callListenerMsg(message);
			}
			// a message was received, so the session is alive.
			testRequestCounter.set(0);
			lastReceivedTime.set(SystemTime.currentTimeMillis());
		}
		catch (FieldNotFound e) {
			log.error("Cannot find the field: " + e.field, e);
		}
	}

	private boolean isTimedOut() {
		long millisSinceLastReceivedTime = SystemTime.currentTimeMillis() - lastReceivedTime.get();
		if (millisSinceLastReceivedTime >= 2.4 * heartBeatInterval * 1000) {
			return true;
		}
		return false;
	}

	private boolean isTestRequestNeeded() {
		long millisSinceLastReceivedTime = SystemTime.currentTimeMillis() - lastReceivedTime.get();
		if (millisSinceLastReceivedTime >= 1.5 * (testRequestCounter.get() + 1) * heartBeatInterval * 1000) {
			return true;
		}
		return false;
	}

	private boolean isHeartBeatNeeded() {
		long millisSinceLastSentTime = SystemTime.currentTimeMillis() - lastSentTime.get();
		if (millisSinceLastSentTime >= heartBeatInterval * 1000) {
			return true;
		}
		return false;
	}

	/**
	 * Addresses the reply back: the incoming sender becomes the outgoing target and vice versa. A
	 * field absent on the incoming message stays unset on the reply.
	 */
	private void exchangeCompId(Message inMessage, Message outMessage) {
		if (inMessage.getHeader().isSetField(49)) {
			try {
				outMessage.getHeader().setString(56, inMessage.getHeader().getString(49));
			}
			catch (FieldNotFound found) {
				// Ignoring intentionally.
			}
		}
		if (inMessage.getHeader().isSetField(56)) {
			try {
				outMessage.getHeader().setString(49, inMessage.getHeader().getString(56));
			}
			catch (FieldNotFound found) {
				// Ignoring intentionally.
			}
		}
	}

	/**
	 * Replies with a heartbeat that carries the same TestReqID when one is present, then acks the
	 * request.
	 */
	private void nextTestRequest(Message testRequest) throws FieldNotFound {
		Message heartbeat = new HeartBeat();
		exchangeCompId(testRequest, heartbeat);
		if (testRequest.isSetField(112)) {
			heartbeat.setString(112, testRequest.getString(112));
		}
		send(heartbeat);
		ack(testRequest);
	}

	@Override
	public void processMessage(Message message, Connection connection) throws DoNotCommit, DoNotContinue {
		super.processMessage(message, connection);
		this.next(message);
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

	@Override
	public void bindConnection(Connection connection) {
		super.bindConnection(connection);
		log.debug("updateReadyState when onconnect");
		updateReadyState();
	}

	/**
	 * Binds and returns true only when no connection is held. The same or a different connection
	 * returns false, and a different one is not stopped, unlike in IHSession.
	 */
	public boolean onConnectionCreated(Connection connection) {

		if (this.getConnection() == null) {
			this.bindConnection(connection);
			return true;
		}
		else if (this.getConnection() != connection) {
			log.warn("Not bind！ original connection: " + this.getConnection() + " coming  connection: " + connection);
			return false;
		}
		return false;
	}

	public void onConnectionLost() {
		removeConnectionOnConnectionLost();
	}

}
