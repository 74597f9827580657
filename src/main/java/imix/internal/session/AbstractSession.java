/*
 * Base class for sessions that bind one session identity to one network connection, track a ready
 * flag, and route sends, receives, acks and state events through a plugin manager and a listener.
 * start() marks the session as wanting a connection and, for an initiator, starts the connector;
 * setStop(), forceStop() and ImmediateStop() undo this. setReady() is the one place that flips the
 * ready flag and fires READY or NOTREADY, and going not ready disconnects and unbinds the
 * connection. processMessage() binds an acceptor to the first connection that delivers a message
 * and rejects messages from any other connection; callListenerMsg() then passes messages to the
 * listener only while ready. State changes take sessionLock, while getConnect(), hasConnection()
 * and disconnectConnection() read the connection under connectionLock.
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
import imix.internal.connection.Connector;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.connection.NetworkOptionException;
import imix.internal.msg.MessageFilter;
import imix.internal.msg.MessageUtil;
import imix.internal.plugin.NotContinueProcess;
import imix.internal.plugin.PluginManager;
import imix.internal.plugin.filter.MessageFilterPlugin;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSession {
	private static final int RESTART_INTERVAL = 100;
	/**
	 * Substrings matched against a session class name by useTemplate, isQFJSession and
	 * isForwardSession.
	 */
	private static final String QFJ_SESSION = "QFJSession";
	private static final String IH_SESSION = "IHSession";
	private static final String IS_SESSION = "ISSession";
	private static final String DIRECT_SESSION = "DirectSession";
	private static final String BIG_SESSION = "BIGSession";
	private static final String MQ_SESSION = "MQSession";
	private static final String FORWARD_SESSION = "ForwardSession";

	private SessionManager sessionManager;
	private PluginManager pluginManager;
	protected IMIXLog log;
	protected SessionInfo sessionInfo;
	protected SessionID sessionID;
	protected Connection connection;
	/**
	 * Guards the connection reads in getConnect, hasConnection and disconnectConnection;
	 * bindConnection and restoreToInitState write the field without it.
	 */
	private Object connectionLock = new Object();

	private Connector connector;
	private SessionListener sessionListener;

	/**
	 * Assigned only inside setReady, under sessionLock.
	 */
	private boolean ready = false;

	/**
	 * The Logon or Logout last received from the peer; READY and NOTREADY events carry it.
	 */
	protected Message correspondingMessage;

	/**
	 * Serializes start, setStop, setReady, processMessage and the receive-flag toggles.
	 */
	protected Object sessionLock = new Object();

	public static final int DEFAULT_SEND_TIMEOUT = 30;

	/**
	 * True from start() until a plugin veto, a connector failure, setStop or any setReady call
	 * clears it; while true, repeated start calls are ignored.
	 */
	private AtomicBoolean inStartingProcess = new AtomicBoolean(false);
	private volatile long lastStartTime = 0;

	/**
	 * Unlike getConnection, this read goes through connectionLock.
	 */
	public Connection getConnect() {
		synchronized (connectionLock) {
			return this.connection;
		}
	}

	/**
	 * sessionManager must be non-null because its plugin manager is fetched here; if no filter
	 * plugin is registered, messageFilterPlugin stays null and both filter methods return their
	 * input unchanged.
	 */
	protected AbstractSession(SessionInfo sessionInfo, IMIXLog log,
			SessionListener sessionListener, SessionManager sessionManager) {
		this.log = log;
		this.sessionInfo = sessionInfo;
		this.sessionID = sessionInfo.getSessionID();
		this.sessionManager = sessionManager;
		this.sessionListener = sessionListener;

		pluginManager = sessionManager.getPluginManager();
		if (pluginManager.getPlugin(MessageFilterPlugin.NAME) != null) {
			messageFilterPlugin = (MessageFilterPlugin) pluginManager
					.getPlugin(MessageFilterPlugin.NAME);
		}
		messageFilter = new MessageFilter(sessionInfo, log);
	}

	/**
	 * Leaves every field unset, including log, pluginManager and messageFilter.
	 */
	protected AbstractSession() {
	}

	public boolean accept() {
		return false;
	}

	public boolean reject() {
		return false;
	}

	public abstract boolean send(Message message);

	public abstract boolean send(Message message, boolean shareChannel,
			boolean tryResend);

	/**
	 * Any Throwable from the plugin is logged and the unfiltered object is returned, so a failing
	 * send filter never blocks the send; filterMessageRecv has no such catch and lets plugin
	 * exceptions propagate.
	 */
	public Object filterMessageSend(Object msgObj) {
		try {
			if (this.messageFilterPlugin == null)
				return msgObj;
			return this.messageFilterPlugin.filterSend(msgObj, this);
		} catch (Throwable t) {
			this.log.error("Filter message send error:", t);
		}
		return msgObj;
	}

	public Object filterMessageRecv(Object msgObj) {
		if (this.messageFilterPlugin != null)
			return this.messageFilterPlugin.filterRecv(msgObj, this);
		return msgObj;
	}

	/**
	 * Empty hooks: start calls turnOnNext, and setStop calls next and then turnOffNext.
	 */
	public void next() throws IOException {
	}

	public void turnOffNext() {
	}

	public void turnOnNext() {
	}

	public void start() {
		synchronized (sessionLock) {
			// A second start while ready, or while a start is still pending, does nothing.
			if (isReady()) {
				log.warn("start session when session is ready, ignore this start");
				return;
			}
			if (inStartingProcess.get()) {
				log.debug("still in starting process, ignore this start");
				return;
			}

			log.onEvent("setStart session!");
			// The flag is raised before the plugins run, so a plugin veto must lower it again
			// before returning.
			beginStartingProcess();
			try {
				pluginManager.beforeSessionStart(this);
			} catch (NotContinueProcess e1) {
				endStartingProcess();
				log.debug("session not start caused by plugins");
				return;
			}
			// wantConnected is set before the connector starts, so a later setReadyFalse only
			// drops the old connection and leaves the connector running to reconnect.
			wantConnected();
			startRecvMsg();
			turnOnNext();

			// An acceptor opens nothing here; it waits until processMessage binds the first
			// connection that delivers a message.
			if (isInitiator()) {
				log.info("session started as initiator: " + this.getSessionID());
				try {
					connector.start();
					if (log.isDebugEnabled()) {
						log.debug("conector started successfully： " + connector);
					}
				} catch (NetworkOptionException e) {
					// Clearing the flag lets a later start retry; wantConnected stays true.
					endStartingProcess();
					log.warn("conector started failed： " + connector
							+ " with error: " + e.getMessage());
				}
			} else {
				log.info("session started as acceptor: " + this.getSessionID());
			}
		}
	}

	boolean hasConnection() {
		synchronized (connectionLock) {
			return connection != null;
		}
	}

	/**
	 * A failed disconnect is only logged, and the connection field is not cleared here;
	 * removeConnectionWhenSessionNotReady and restoreToInitState do that.
	 */
	void disconnectConnection() {
		synchronized (connectionLock) {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (ConnectionException e) {
					log.info("disConnect Session:" + this + e.toString());
				}
			}
		}
	}

	private void endStartingProcess() {
		if (inStartingProcess.get()) {
			inStartingProcess.set(false);
			log.onEvent("starting process ended!");
		}
	}

	private void beginStartingProcess() {
		inStartingProcess.set(true);
	}

	/**
	 * wantConnected is cleared first, so any later setReadyFalse stops the initiator's connector
	 * instead of keeping it for reconnection. While a connection is still bound, ready is left as
	 * it is; ready drops once that connection is torn down.
	 */
	public void setStop() {
		synchronized (sessionLock) {
			endStartingProcess();
			log.onEvent("setStop session");
			wantDisconnected();
			try {
				next();
			} catch (IOException e) {
				log.warn("Error during stoppting processing", e);
			}

			turnOffNext();
			if (!hasConnection()) {
				if (isInitiator()) {
					try {
						log.debug("no connection on this session, stop initiator connector");
						connector.stop();
					} catch (ConnectionException e) {
						log.warn("stop connector exception, ", e);
					}
				}
				setReady(false);
			}
		}
	}

	/**
	 * Polls once per second for up to timeout seconds; a timeout of 3 allows at most three sleeps.
	 * A timeout of zero or less skips waiting, and an interrupt ends the wait and stays set on the
	 * thread. If the session is still ready afterwards, receiving is stopped and ready is forced
	 * false.
	 */
	public void forceStop(int timeout) {
		log.debug("force stop this session");
		setStop();
		while (timeout > 0) {
			timeout--;
			if (!isReady()) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.warn(e.getMessage(), e);
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Reached when ready did not drop in time or no wait was allowed; setReady(false) still
		// runs setReadyFalse, so a bound connection is disconnected and NOTREADY is fired.
		if (isReady()) {
			stopRecvMsg();
			setReady(false);
		}
	}

	/**
	 * Plugin hooks run in order: sendMsg and onMessageSent before the write, onMessageSent_Success
	 * only when send returns true, and recvAck afterwards whatever the result. A
	 * ConnectionException yields false, and with no connection the message is logged with its
	 * password removed.
	 */
	protected boolean sendRaw(String msgStr, String sessionID) {
		Connection con = getConnect();
		if (con != null) {
			try {
				pluginManager.session_sendMsg(msgStr, con, this);
				pluginManager.session_onMessageSent(this);
				boolean result = con.send(msgStr, sessionID,
						DEFAULT_SEND_TIMEOUT);
				if (result) {
					pluginManager.session_onMessageSent_Success(this);
				}
				pluginManager.session_recvAck(msgStr, con, this);
				return result;
			} catch (ConnectionException e) {
				log.warn(e.getMessage(), e);
				return false;
			}
		} else {
			log.warn("no connection for message: "
					+ MessageUtil.removePassword(msgStr));
			return false;
		}
	}

	private MessageFilter messageFilter;
	private MessageFilterPlugin messageFilterPlugin = null;

	protected boolean sendRawWithTypeCheck(String msgStr, String sessionID,
			String messageType) {
		// A message removed by the filter reports true, so callers treat it as sent although
		// nothing reaches the connection.
		if (this.messageFilter.filterOut(msgStr)) {
			return true;
		}
		boolean isNeedSetTimeout = false;
		// Only types "A" and "5" are sent with DEFAULT_SEND_TIMEOUT; any other type, e.g. "D",
		// goes through the two-argument send with no timeout. messageType must be non-null.
		if ((messageType.equals("A")) || (messageType.equals("5"))) {
			isNeedSetTimeout = true;
		}
		Connection con = getConnect();
		if (con != null) {
			try {
				pluginManager.session_sendMsg(msgStr, con, this);
				pluginManager.session_onMessageSent(this);

				boolean result = false;
				if (isNeedSetTimeout) {
					result = con.send(msgStr, sessionID, DEFAULT_SEND_TIMEOUT);
				} else {
					log.debug("try send message with no timeout: " + msgStr);
					result = con.send(msgStr, sessionID);
				}
				if (result) {
					pluginManager.session_onMessageSent_Success(this);
				}
				pluginManager.session_recvAck(msgStr, con, this);
				return result;
			} catch (ConnectionException e) {
				log.warn(e.getMessage(), e);
				return false;
			}
		} else {
			log.warn("no connection for message: "
					+ MessageUtil.removePassword(msgStr));
			return false;
		}
	}

	/**
	 * 核心就是保证isReady的状态, 和当前session的connection必须是相同的状态
	 */
	public void setReady(boolean ready) {
		synchronized (sessionLock) {
			boolean oldState = isReady();
			log.debug("state: " + oldState + " -> " + ready);

			// Events fire only on a real transition; a repeated setReady(true) fires nothing.
			if (ready != oldState) {
				// ready is set before beforeSessionReady runs, so plugins already see the session
				// as ready.
				this.ready = ready;
				if (ready) {
					try {
						pluginManager.beforeSessionReady(this);
					} catch (NotContinueProcess e) {
						// A plugin veto rolls ready back to false without firing any event or
						// afterSessionStateChanged.
						this.ready = false;
						this.endStartingProcess();
						log.info("dependent on other sessions, set ready true canceled");
						return;
					}
					SessionEvent sessionEvent = new SessionEvent(this,
							SessionEventType.READY, correspondingMessage);
					this.callListenerEvent(sessionEvent);
					log.onEvent("become 【READY】 on connection: " + connection);
				} else {
					// The connection is torn down before NOTREADY is delivered, so the listener
					// sees a session with no bound connection.
					this.setReadyFalse();

					SessionEvent sessionEvent = new SessionEvent(this,
							SessionEventType.NOTREADY, correspondingMessage);
					this.callListenerEvent(sessionEvent);
					log.onEvent("become 【NOT READY】 on connection: " + connection);
				}
				pluginManager.afterSessionStateChanged(this);
			} else {
				log.debug("ready state no change, still be: " + ready);

				// A false-to-false call with a connection still bound tears it down anyway,
				// keeping not-ready aligned with having no connection.
				if (!isReady()) {
					if (this.hasConnection()) {
						this.setReadyFalse();
					} else {
						log.debug("false->false when connection is null, ignore");
					}
				}
			}
			// Every path except the plugin veto reaches this, so any setReady call ends a pending
			// start.
			this.endStartingProcess();
		}
	}

	/**
	 * An acceptor disconnects and unbinds in disconnectConnectionByAcceptor. An initiator that no
	 * longer wants a connection stops its connector; one that still does only disconnects, so the
	 * connector can build a new link. Either way the initiator's reference is cleared afterwards.
	 */
	protected void setReadyFalse() {
		if (hasConnection()) {
			disconnectConnectionByAcceptor();
			if (isInitiator()) {
				log.debug("initiator's connecton will be disconnected by connector later, isWantConnected "
						+ isWantConnected());
				if (!isWantConnected()) {
					try {
						log.debug("stopping connector... " + connector);
						connector.stop(); // 并且他在这里要断开连接。
						log.debug("connector stop successfully: " + connector);
					} catch (ConnectionException e) {
						log.warn("connector stop failed: " + connector
								+ " with error: " + e.getMessage());

					}
				} else {
					// 该session依然需要下次构建连接，但是这里需要把原来的连接去除
					disconnectConnection();
				}
				removeConnectionWhenSessionNotReady();
			}
		} else {
			log.debug("session has not bind to any connection");
		}

	}

	protected void disconnectConnectionByAcceptor() {
		if (this.isAcceptor() && hasConnection()) {
			disconnectConnection();
			log.debug("acceptor's connecton is disconnected");
			removeConnectionWhenSessionNotReady();
		}
	}

	/**
	 * Only logs in this class; removeConnectionOnConnectionLost calls it while the session is
	 * still ready.
	 */
	protected void updateReadyState() {
		log.debug("updateReadyState");
	}

	public void processMessage(Message message, Connection connection)
			throws DoNotCommit, DoNotContinue {
		synchronized (sessionLock) {

			// This plugin hook runs before the connection check, so it also sees messages that are
			// then rejected.
			pluginManager.session_processMsg(message, connection, this);

			log.debug("processMessage: " + message + " from:" + connection);
			log.onIncoming(message.toString());

			/*
			 * 1. session的connection为空时，acceptor把session和这个connection绑定起来
			 * 2. session的connection不为空，并且来的connection不是该session的connection，
			 * 那么这个消息就不处理。
			 */
			if (getConnection() == null) {
				// An initiator with no bound connection only logs, and the method returns
				// normally, so processing of that message continues.
				if (isAcceptor()) {
					// server第一次处理
					log.debug("acceptor recv msg, but session's connection is null, bind connection later");
					// 把该连接绑定给session
					bindConnection(connection);
				} else {
					// initiator 当前的连接已经断开
					log.warn("initiator recv msg, but session's connection is null, ignore");
				}
			} else {
				// 断开的连接的消息不继续处理。
				if (connection != getConnection()) {
					log.warn("message come from a faulty connection. ignore!");
					log.warn(" comming connection:" + connection
							+ " original connection:" + getConnection()
							+ "  message: "
							+ MessageUtil.removePassword(message.toString()));
					try {
						log.debug("disconnect connection: " + connection);
						// The foreign connection is closed before DoNotContinue stops processing
						// of its message; the session's own connection is left bound.
						connection.disconnect();
					} catch (ConnectionException e) {
						log.warn(
								"exception happen when disconnect connection:",
								e);
					}
					// 不能继续
					throw new DoNotContinue(
							"message from different connection");
				}
			}
		}
	}

	protected void callListenerMsg(Message message) throws DoNotCommit {

		// A message removed by filterIn returns quietly, with no DoNotCommit, so it counts as
		// handled.
		if (this.messageFilter.filterIn(message)) {
			return;
		}
		// 根据session 状态判断能否处理此消息
		if (isReady()) {
			pluginManager.listener_onMessage(message, this);

			pluginManager.session_onMessageReceived(this);

			try {
				sessionListener.onMessageReceived(message, this);
			} catch (Exception exceptionFromOutsideAPI) {
				// 业务方抛出的DoNotCommit继续向上抛出，其他异常只记录日志
				if (exceptionFromOutsideAPI instanceof DoNotCommit)
					throw (DoNotCommit) exceptionFromOutsideAPI;

				// Exceptions other than DoNotCommit are logged and swallowed, and
				// session_onMessageReceived_Success still runs afterwards.
				log.error("exceptionFromOutsideAPI: ", exceptionFromOutsideAPI);
				log.error("Message has been ignored:" + message);
			}

			// succeed
			pluginManager.session_onMessageReceived_Success(this);
		} else {
			log.warn("get message when session is not ready: "
					+ MessageUtil.removePassword(message.toString()));

			// Received while not ready, the message gets DoNotCommit, and no plugin or listener
			// hook sees it.
			throw new DoNotCommit("session is not ready: " + this);
		}
	}

	public void processConnectionEvent(ConnectionEvent connectionEvent) {

	}

	/**
	 * If the listener throws, session_onSessionEvent_Success is skipped and the exception reaches
	 * the caller, including setReady.
	 */
	public void callListenerEvent(SessionEvent sessionEvent) {

		pluginManager.listener_onEvent(sessionEvent);

		pluginManager.session_onSessionEvent(sessionEvent);
		sessionListener.onSessionEvent(sessionEvent);

		pluginManager.session_onSessionEvent_Success(sessionEvent);
	}

	/**
	 * 将这个session与接收到消息的connection绑定起来。
	 */
	public void bindConnection(Connection connection) {
		// Written without connectionLock; registering with the session manager records this
		// session against the connection.
		this.connection = connection;
		log.onEvent("bind connection: " + connection + " to session " + this);
		sessionManager.addConnectionsSession(connection, this);

		pluginManager.afterBindConnection(this);
	}

	/**
	 * The connection is unregistered and the reference cleared without disconnecting it.
	 * updateReadyState only logs in this class, so ready is left unchanged here.
	 */
	public void removeConnectionOnConnectionLost() {
		log.onEvent("remove connection: " + connection + " from session "
				+ this + " on ConnectionLost");
		sessionManager.removeConnectionSession(connection);
		restoreToInitState();
		if (isReady()) {
			log.debug("updateReadyState when remove connection");
			log.debug("set session's connection as null when connection lost");
			updateReadyState();
		}
	}

	protected void removeConnectionWhenSessionNotReady() {
		if (hasConnection()) {
			log.onEvent("remove connection: " + connection + " from session "
					+ this + " on SessionNotReady");
			sessionManager.removeConnectionSession(connection);
		} else {
			log.debug("session has no connection");
		}
		restoreToInitState();
	}

	/**
	 * Only drops the reference; it never disconnects the connection.
	 */
	protected void restoreToInitState() {
		if (connection != null) {
			connection = null;
			log.debug("set session's connection as null");
		}
	}

	/**
	 * 指使用session的connection去ack
	 * 
	 * @see doNotAck
	 */
	public boolean ack(Message message) {
		Connection con = getConnect();
		if (con != null) {
			if (con.ack(message)) {
				log.info("<oa< "
						+ MessageUtil.removePassword(message.toString()));
				return true;
			} else {
				log.warn("<oa< [failed]: "
						+ MessageUtil.removePassword(message.toString()));
			}
		} else {
			log.warn("no connection for ack");
		}
		return false;
	}

	public boolean doNotAck(Message message) {

		Connection con = getConnect();
		if (con != null) {
			if (con.doNotAck(message)) {
				log.onEvent("doNotAck: " + message);
				return true;
			} else {
				log.warn("doNotAck failed: "
						+ MessageUtil.removePassword(message.toString()));
			}
		} else {
			log.warn("no connection for doNotAck");
		}
		return false;
	}

	/**
	 * Written under sessionLock but read by isStopRecvMsg without it.
	 */
	private boolean stopRecvMsg = false;

	public boolean isStopRecvMsg() {
		return stopRecvMsg;
	}

	public void stopRecvMsg() {
		synchronized (sessionLock) {
			log.debug("stopRecvMsg");
			this.stopRecvMsg = true;
		}
	}

	public void startRecvMsg() {
		synchronized (sessionLock) {
			log.debug("startRecvMsg");
			this.stopRecvMsg = false;
		}
	}

	public void setConnector(Connector connector) {
		log.debug("set connector: " + connector);
		this.connector = connector;
	}

	/**
	 * Read in setReadyFalse to choose between stopping an initiator's connector and leaving it to
	 * reconnect.
	 */
	private boolean wantConnected = false;

	public boolean isWantConnected() {
		return wantConnected;
	}

	protected void wantConnected() {
		if (!this.wantConnected) {
			log.debug("become wantConnected");
			this.wantConnected = true;
		}
	}

	protected void wantDisconnected() {
		if (this.wantConnected) {
			log.debug("become wantDisconnected");
			this.wantConnected = false;
		}
	}

	private boolean lastMsgSent = false;
	private String currentUsingSN;

	public void setLastMsgSent(boolean result) {
		lastMsgSent = result;
	}

	/**
	 * Admin messages never need a possible resend; for any other message, including one whose
	 * admin check throws FieldNotFound, the answer is true exactly when the last recorded send
	 * failed.
	 */
	public boolean isPossResendNeeded(Message message) {
		try {
			if (MessageUtil.isAdminMessage(message)) {
				return false;
			}
		} catch (FieldNotFound e) {
			log.warn(e.getMessage());
		}
		return !lastMsgSent;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isInitiator() {
		// Any ConnectionType other than "initiator", in any case, makes the session an acceptor.
		if (sessionInfo.getValue("ConnectionType").equalsIgnoreCase("initiator")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAcceptor() {
		return !isInitiator();
	}

	public IMIXLog getLogger() {
		return log;
	}

	public SessionID getSessionID() {
		return sessionID;
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * The order is swapped on the acceptor side so both ends build the same string: an initiator
	 * with sender A/1 and target B/2 gives "A1B2", and the acceptor, whose sender is B/2 and
	 * target A/1, also gives "A1B2".
	 */
	protected String getUnifiedSessionID() {
		if (isInitiator()) {
			return sessionID.getSenderCompID() + sessionID.getSenderSubID()
					+ sessionID.getTargetCompID() + sessionID.getTargetSubID();
		} else {
			return sessionID.getTargetCompID() + sessionID.getTargetSubID()
					+ sessionID.getSenderCompID() + sessionID.getSenderSubID();
		}
	}

	@Override
	public String toString() {
		return "[SID:" + getSessionID() + "][UID:" + getUnifiedSessionID()
				+ "][C:" + connection + "]";
	}

	public Connector getConnector() {
		return connector;
	}

	/**
	 * Plain substring test on the class name: "x.ForwardSession" gives true, "x.QFJSession" gives
	 * false.
	 */
	public static boolean useTemplate(String classnm) {
		if (classnm.contains(IH_SESSION))
			return true;
		if (classnm.contains(IS_SESSION))
			return true;
		if (classnm.contains(DIRECT_SESSION))
			return true;
		if (classnm.contains(FORWARD_SESSION))
			return true;
		return false;
	}

	public static boolean isQFJSession(String sessionClassName) {
		return sessionClassName.contains(QFJ_SESSION);
	}

	public static boolean isForwardSession(String sessionClassName) {
		return sessionClassName.contains(FORWARD_SESSION);
	}

	public void setCurrentUsingSN(String serviceNodeID) {
		this.currentUsingSN = serviceNodeID;
	}

	public String getCurrentUsingSN() {
		return currentUsingSN;
	}

	/**
	 * Unlike setStop, which stops the connector only when no connection is bound and the session
	 * is an initiator, this stops any non-null connector after setStop.
	 */
	public void ImmediateStop() {
		log.debug("Immediately stop this session");
		this.setStop();

		if (connector != null) {
			log.debug("stop connector");
			try {
				connector.stop();
			} catch (ConnectionException e) {
				log.warn("exception happend when inmediate stop session: ", e);
			}
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

}
