/*
 * Holds one session's settings as string pairs keyed by the constants below, along with lists of
 * related sessions: those it depends on, templated dependencies, the SessionInfos that depend on
 * it, and hang-up sessions. A flag that defaults to true records the relation among its
 * dependencies. getSessionID builds a new SessionID on each call from the begin string and the
 * sender and target comp and sub IDs. The map is read and written under a private lock, and the
 * lists are copy-on-write, so they can be iterated while other threads add to them. clone builds a
 * new instance holding the same settings and the same referenced objects.
 */
package imix.internal.cfg;

import imix.SessionID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <pre>
 * Record the session and session template.
 * Session definition will be shown as follows:
 *         &quot;BeginString=FIX.4.4,SenderCompID=CLIENT1,TargetCompID=EXEC,SenderSubID=FIXBOX,
 * 			TargetSubID=L01, StartTime=00:00:00, EndTime=00:00:00, TimeZone=GMT+08:00, HeartBeatInterval=30,
 * 			RefreshOnLogon=Y, Market=ALL, UseDataDictionary=Y, DataDictionary=FIX44.xml, 
 * 			ConnectionType=acceptor, SocketAcceptPort=9876, SocketConnectHost=127.0.0.1, SocketConnectPort=7080&quot;
 * </pre>
 * 
 * BeginString, SenderCompID, SenderSubID, Session key marker.
 * SessionClass, Session implement class for expansibility. 
 *
 * SessionTemplate: <br>
 * A SessionTemplate can be used as a definition of a series of session with the same properties. <br>
 * For example: <br>
 * Template=SS<br>
 * FeedCode=600061<br>
 * ConnectionType=acceptor<br>
 * BeginString=FIX.4.4<br>
 * Market=NE<br>
 * SenderCompID=SS_%FeedCode%<br>
 * SenderSubID=<br>
 * TargetCompID=600%3d(%FeedCode%+1)%<br>
 * TargetSubID=<br>
 */
public class SessionInfo implements Cloneable {
	public static final String TEMPLATE = "Template";

	public static final String BEGIN_STRING = "BeginString";
	public static final String CHANGE_CONNECTION_WHEN_FAILED = "ChangeConnectionWhenFailed";
	public static final String CHECK_LATENCY = "CheckLatency";
	public static final String END_DAY = "EndDay";
	public static final String END_TIME = "EndTime";
	public static final String HEART_BEAT = "HeartBeat";
	public static final String LOG_EVENTS = "LogEvents";
	public static final String LOG_INCOMING_MSGS = "LogIncomingMsgs";
	public static final String LOG_OUTGOING_MSGS = "LogOutgoingMsgs";
	public static final String LOGOUT_TIMEOUT = "LogoutTimeout";
	public static final String MARKET = "Market";
	public static final String REFRESH_ON_LOGON = "RefreshOnLogon";
	public static final String SENDER_COMP_ID = "SenderCompID";
	public static final String SENDER_SUB_ID = "SenderSubID";
	public static final String SESSION = "Session";
	public static final String SESSION_CLASS = "SessionClass";
	public static final String SLF4J_LOG_EVENTS = "SLF4JLogEvents";
	public static final String SLF4J_LOG_HEART_BEATS = "SLF4JLLogHeartbeats";
	public static final String SLF4J_LOG_INCOMING_MSGS = "SLF4JLogIncomingMsgs";
	public static final String SLF4J_LOG_OUTGOING_MSGS = "SLF4JLogOutgoingMsgs";
	public static final String SLF4J_LOG_PROPERTIES_FILE_PATH = "SLF4JLogPropertiesFilePath";
	public static final String START_DAY = "StartDay";
	public static final String START_TIME = "StartTime";
	public static final String TARGET_COMP_ID = "TargetCompID";
	public static final String TARGET_SUB_ID = "TargetSubID";
	public static final String TIME_ZONE = "TimeZone";
	// Network configuration
	public static final String CONNECTION_TYPE = "ConnectionType";
	public static final String USE_DATA_DICTIONARY = "UseDataDictionary";
	public static final String USING_SINGLE_SESSION_LOG = "UsingSingleSessionLog";
	public static final String SERVICE_NODE_ID = "ServiceNodeID";
	public static final String SOCKET_ACCEPTOR_HOST = "SocketAcceptHost";
	public static final String SOCKET_ACCEPTOR_PORT = "SocketAcceptPort";
	public static final String SOCKET_CONNECTOR_HOST = "SocketConnectHost";
	public static final String SOCKET_CONNECTOR_PORT = "SocketConnectPort";
	public static final String SEND_TO = "SendTo";
	public static final String COPY_TO = "CopyTo";
	/** keep in mind that relation only authorized in depends on one session or more*/
	public static final String DEPEND_ON_SESSIONS = "DependOnSessions";
	public static final String DEPEND_ON_SESSION = "DependOnSession";
	public static final String HANGUP_DEPENDENCY = "HungupDependency";
	public static final String RELATION = "Relation";
	public static final String RELATION_AND = "and";
	public static final String RELATION_OR = "or";
	public static final String ROUTING_TAG = "RoutingTag";
	public static final String KEEP_MSG_HEADER = "KeepMsgHeader";
	public static final String FILTER_IN = "FilterIn";
	public static final String FILTER_OUT = "FilterOut";
	public static final String FORWARD_ADDR = "Forward";

	/** key = setting name, value = setting value */
	private HashMap<String, String> sessionKeyToValue = new HashMap<String, String>();

	/**
	 * Defaults to true, is changed only through setAndRelationOfDependSessions, and is carried
	 * over by clone.
	 */
	private boolean isAndRelationOfDependSessions = true;

	/**
	 * list of SessionIDs
	 */
	private List<SessionID> dependSessionIDList = new CopyOnWriteArrayList<SessionID>();

	/**
	 * Filled only by addTemplatedDependSessionID and read through getTemplatedSessionIDs; clone
	 * does not copy it, so it starts empty in a copy.
	 */
	private List<SessionID> templatedDependSessionIDList = new CopyOnWriteArrayList<SessionID>();

	/**
	 * Holds SessionInfo objects rather than IDs; a clone refers to the same objects, not copies of
	 * them.
	 */
	private List<SessionInfo> beDependedSessionInfoList = new CopyOnWriteArrayList<SessionInfo>();

	private List<SessionID> beBackupSessionIDList = new CopyOnWriteArrayList<SessionID>();

	private List<SessionID> backupSessionIDList = new CopyOnWriteArrayList<SessionID>();

	/**
	 * Filled by addHangupSessionID and copied entry by entry in clone.
	 */
	private List<SessionID> hangupSessionIDList = new CopyOnWriteArrayList<SessionID>();

	/**
	 * Guards the settings map in add and getValue, and every list add made by the adder methods
	 * below.
	 */
	private Object synObj = new Object();

	/**
	 * A later call with the same key replaces the earlier value.
	 */
	public void add(String key, String value) {
		synchronized (this.synObj) {
			this.sessionKeyToValue.put(key, value);
		}
	}

	public String getBeginString() {
		return getValue(SessionInfo.BEGIN_STRING);
	}

	public String getSenderCompID() {
		return getValue(SessionInfo.SENDER_COMP_ID);
	}

	public String getSenderSubID() {
		return getValue(SessionInfo.SENDER_SUB_ID);
	}

	public String getTargetCompID() {
		return getValue(SessionInfo.TARGET_COMP_ID);
	}

	public String getTargetSubID() {
		return getValue(SessionInfo.TARGET_SUB_ID);
	}

	/**
	 * Returns null when the key was never added.
	 */
	public String getValue(String key) {
		synchronized (this.synObj) {
			return this.sessionKeyToValue.get(key);
		}
	}

	/**
	 * Returns the backing map itself without taking the lock, so any edits made through it change
	 * this session's settings.
	 */
	public HashMap<String, String> getSessionKeyToValue() {
		return this.sessionKeyToValue;
	}

	/**
	 * Removing a key that is absent does nothing.
	 */
	void remove(String key) {
		if (this.sessionKeyToValue.containsKey(key)) {
			this.sessionKeyToValue.remove(key);
		}
	}

	/**
	 * Returns the live list, so later additions show up to callers that already hold it.
	 */
	public List<SessionID> getDependSessionIDs() {
		return dependSessionIDList;
	}

	public List<SessionID> getHangupSessionIDs() {
		return this.hangupSessionIDList;
	}

	public List<SessionID> getTemplatedSessionIDs() {
		return this.templatedDependSessionIDList;
	}

	/**
	 * Duplicates are not rejected: adding the same SessionID twice leaves two entries.
	 */
	public void addDependSessionID(SessionID dependSessionID) {
		synchronized (synObj) {
			this.dependSessionIDList.add(dependSessionID);
		}
	}

	public void addTemplatedDependSessionID(SessionID templatedSessionID) {
		synchronized (synObj) {
			this.templatedDependSessionIDList.add(templatedSessionID);
		}
	}

	public void addBedependSessionInfo(SessionInfo sessionInfo) {
		synchronized (synObj) {
			this.beDependedSessionInfoList.add(sessionInfo);
		}
	}

	public void addHangupSessionID(SessionID sessionID) {
		synchronized (synObj) {
			this.hangupSessionIDList.add(sessionID);
		}
	}

	/**
	 * A new SessionID is built on every call; any of the five keys that was never set is passed in
	 * as null.
	 */
	public SessionID getSessionID() {
		return new SessionID(getBeginString(), getSenderCompID(), getTargetCompID(),
				getSenderSubID(), getTargetSubID());
	}

	@Override
	public SessionInfo clone() {
		// The copy is filled through add and the adder methods, so each value goes into the new
		// object under its own lock.
		SessionInfo newSession = new SessionInfo();
		// Strings are immutable, so sharing the value strings between the two maps is enough to
		// copy the settings.
		for (String key : this.sessionKeyToValue.keySet()) {
			String value = this.sessionKeyToValue.get(key);
			newSession.add(key, value);
		}
		for (SessionID key : this.dependSessionIDList) {
			newSession.addDependSessionID(key);
		}
		for (SessionID key : this.hangupSessionIDList) {
			newSession.addHangupSessionID(key);
		}
		// Only the references are copied: both instances point to the same depending SessionInfo
		// objects.
		for (SessionInfo sessionInfo : beDependedSessionInfoList) {
			newSession.addBedependSessionInfo(sessionInfo);
		}
		newSession.setAndRelationOfDependSessions(this.isAndRelationOfDependSessions);
		return newSession;
	}

	@Override
	public String toString() {
		// Prints the same text as the SessionID built from the five key fields.
		return getSessionID().toString();
	}

	/**
	 * Writes every setting to standard output as "key = value", one per line, in key order.
	 */
	public void printDetail() {
		ArrayList<String> list = new ArrayList<String>();
		for (String key : this.sessionKeyToValue.keySet()) {
			list.add(key);
		}
		// Sorting makes the output order stable no matter how the HashMap orders its keys; for
		// example, BeginString prints before TargetCompID.
		Collections.sort(list);
		for (String key : list) {
			System.out.println(key + " = " + this.sessionKeyToValue.get(key));
		}
	}

	public boolean isAndRelationOfDependSessions() {
		return this.isAndRelationOfDependSessions;
	}

	/**
	 * @param isAndRelationOfDependSessions the isAndRelationOfDependSessions to set
	 */
	public void setAndRelationOfDependSessions(boolean isAndRelationOfDependSessions) {
		this.isAndRelationOfDependSessions = isAndRelationOfDependSessions;
	}

	public List<SessionInfo> getBeDependedSessionInfoList() {
		return beDependedSessionInfoList;
	}

	/**
	 * Reads the ServiceNodeID setting and returns null when it was never added.
	 */
	public String getServiceNodeID() {
		return this.getValue(SERVICE_NODE_ID);
	}
}
