/*
 * Keeps a registry of sessions keyed by session ID, which is static and so shared by every
 * instance, along with session templates in registration order, per-service-node indexes of
 * sessions and templates, and connection-to-session bindings. An incoming message first goes to
 * the plugin manager. It is then routed to a session found by its connection binding, or by
 * service node plus the message's reversed session ID, or by creating a dynamic session from a
 * matching template. Connection events bind new connections to the node's sessions or to template
 * default connections, and unbind lost ones. A single-thread scheduler started by startAllSessions
 * calls next on every session each second and force stops sessions queued through wantForceStop
 * more than ten seconds earlier; setStopAllSessions stops that scheduler once all sessions have
 * finished stopping.
 */
package imix.internal;

import imix.ConfigError;
import imix.Message;
import imix.SessionID;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.ConnectionException;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageUtil;
import imix.internal.plugin.PluginManager;
import imix.internal.plugin.filter.MessageFilterPlugin;
import imix.internal.session.AbstractSession;
import imix.internal.session.AbstractSessionFactory;
import imix.internal.session.SessionTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionManager {

    /**
     * Milliseconds a session waits in wantForceStopSessions before checkForceStopSessions calls
     * forceStop(0) on it; queued at t=1000 ms, it is stopped on the first timer tick after t=11000
     * ms, because the comparison is strict.
     */
    private static final int FORCE_STOP_TIMEOUT = 10000;
    private SessionListener sessionListener;
    protected IMIXLog log;
    private IMIXLogFactory logFactory;
    /**
     * Non-null while the timer task is scheduled; startAllSessions schedules only when this is
     * null, and stopSessionTimer clears it.
     */
    private Future sessionActiveFuture;
    /**
     * One task instance reused for every schedule, so its synchronized run method is shared across
     * restarts.
     */
    private final SessionTimerTask sessionTask;
    private PluginManager pluginManager;
    /**
     * Shared by all instances; counts stop threads started by setStopAllSessions that have not yet
     * finished, and the wait loop there spins until it returns to zero.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    /** factory class name -> factory */
    Map<String, AbstractSessionFactory> sessionFactories = new ConcurrentHashMap<String, AbstractSessionFactory>();
    /** sessionID -> session */
    protected final static Map<SessionID, AbstractSession> sessions = new ConcurrentHashMap<SessionID, AbstractSession>();
    /** sessionTemplate register order */
    List<SessionTemplate> sessionTemplates = new CopyOnWriteArrayList<SessionTemplate>();
    /** serviceNodeID-> sessions */
    private Map<String, List<AbstractSession>> serviceNode2Sessions = new ConcurrentHashMap<String, List<AbstractSession>>();
    /** serviceNodeID-> sessionTemplates */
    private Map<String, List<SessionTemplate>> serviceNode2SessionTemplates = new ConcurrentHashMap<String, List<SessionTemplate>>();
    /** connection -> bound session */
    Map<Connection, AbstractSession> connection2Session = new ConcurrentHashMap<Connection, AbstractSession>();
    /**
     * Static, so shared by all instances; created in startAllSessions and shut down and cleared in
     * stopSessionTimer.
     */
    private static ScheduledExecutorService scheduledExecutorService = null;
    /**
     * Stays null unless the plugin manager held a MessageFilterPlugin when this manager was built;
     * processMessage then passes messages to the session unfiltered.
     */
    private MessageFilterPlugin messageFilterPlugin = null;
    /**
     * Session -> time in milliseconds at which wantForceStop was called; checkForceStopSessions
     * removes entries once they are older than FORCE_STOP_TIMEOUT.
     */
    Map<AbstractSession, Long> wantForceStopSessions = new ConcurrentHashMap<AbstractSession, Long>();

    /**
     * The filter plugin is looked up once here, so one registered with the plugin manager
     * afterwards is not used; the timer task is created but not scheduled until startAllSessions.
     */
    public SessionManager(SessionListener sessionListener, IMIXLogFactory logFactory, PluginManager pluginManager) {
        this.logFactory = logFactory;
        log = logFactory.getLogger("SM");
        this.sessionListener = sessionListener;
        this.pluginManager = pluginManager;
        if (pluginManager.getPlugin(MessageFilterPlugin.NAME) != null) {
            this.messageFilterPlugin = (MessageFilterPlugin) pluginManager.getPlugin(MessageFilterPlugin.NAME);
        }
        sessionTask = new SessionTimerTask();
    }

    /**
     * find and start all sessions
     */
    public void startAllSessions() {
        // Starts only the sessions registered so far; sessions created later from templates are
        // started by createDynamicSessionFromTemplate.
        for (AbstractSession session : sessions.values()) {
            session.start();
        }
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        if (sessionActiveFuture == null) {
            // First run one second after scheduling, then one second between the end of one run
            // and the start of the next, so a slow tick delays later ones rather than overlapping
            // them.
            sessionActiveFuture = scheduledExecutorService.scheduleWithFixedDelay(sessionTask, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * stops every session in its own thread, waits until all of them are done, then stops the session timer
     */
    public void setStopAllSessions() {
        for (AbstractSession session : sessions.values()) {
            // Incremented before the thread starts so the wait loop below cannot see zero before
            // this session's stop has run.
            SessionManager.threadCounter.incrementAndGet();
            Thread t = new Thread("Stopping thread: " + session.getSessionID().toString()) {

                @Override
                public void run() {
                    session.setStop();
                    SessionManager.threadCounter.decrementAndGet();
                }
            };
            t.start();
        }
        if (log.isDebugEnabled()) {
            log.debug("waiting for join");
        }
        // Polls every 100 ms until every stop thread has decremented the counter; interrupts are
        // swallowed, so the wait continues regardless.
        while (true) {
            if (SessionManager.threadCounter.get() == 0) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("all setStop threads joined");
        }
        // The timer is stopped only after every session finished setStop, so next() ticks keep
        // running while sessions shut down.
        stopSessionTimer();
    }

    /**
     * stops all sessions, waits up to the given number of seconds for them to become not ready, then makes the
     * sessions still ready stop receiving messages.
     */
    public void forceStopAllSessions(int timeout) {
        // This also stops the session timer, so sessions are no longer ticked during the wait
        // below.
        setStopAllSessions();

        if (log.isDebugEnabled()) {
            log.debug("remaining seconds: " + timeout);
        }
        // Post-decrement: with timeout 3 the body runs three times, logging 2, 1, 0, and sleeps at
        // most 3 seconds; a timeout of 0 or less skips the wait entirely.
        while (timeout-- > 0) {
            if (log.isDebugEnabled()) {
                log.debug("remaining seconds: " + timeout);
            }
            if (!areAllSessionsNotReady()) {
                if (log.isDebugEnabled()) {
                    log.debug("still has session working");
                }
                try {
                    Thread.sleep(1000); // 1 seconds
                } catch (InterruptedException e) {
                    log.warn(e.getMessage(), e);
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("no session working");
                }
                break;
            }
        }

        // Any session still ready after the wait stops accepting messages, so processMessage
        // throws DoNotCommit for it, and is marked not ready.
        for (AbstractSession session : sessions.values()) {
            if (session.isReady()) {
                if (log.isDebugEnabled()) {
                    log.debug("session forceStop: " + session);
                }
                session.stopRecvMsg();
                session.setReady(false);
            }
        }
    }

    protected void stopSessionTimer() {
        if (log.isDebugEnabled()) {
            log.debug("stopping session timer");
        }
        if (sessionActiveFuture != null) {
            // cancel(false) lets a tick already in progress finish rather than interrupting it.
            sessionActiveFuture.cancel(false);
            sessionActiveFuture = null;
        }
        if (scheduledExecutorService != null) {
            // Clearing both fields lets a later startAllSessions create a fresh executor and
            // schedule the task again.
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }
    }

    /**
     * Resolves the session for an incoming message in three steps: the session bound to the
     * connection; otherwise, among sessions on the connection's service node whose class uses
     * templates, the one whose ID equals the message's reversed session ID; otherwise the first
     * template on that node whose class uses templates and matches that ID, from which a new
     * session is created and registered. Returns null if all three fail.
     */
    private AbstractSession getSession(Message message, Connection connection) {
        AbstractSession session = getSession(connection);
        String serviceNodeID = connection.getServiceNodeID();
        if (session == null) {
            // try sessions
            List<AbstractSession> sessionsWithSameServiceNode = serviceNode2Sessions.get(serviceNodeID);
            if (sessionsWithSameServiceNode != null) {
                log.debug("the number of sessions using this serviceNode: " + sessionsWithSameServiceNode.size());
                for (AbstractSession asession : sessionsWithSameServiceNode) {
                    String sessionClassName = asession.getSessionInfo().getValue("SessionClass");
                    // Only template-capable session classes are matched by message ID; other
                    // sessions on the node are reached only through a connection binding.
                    if (AbstractSession.useTemplate(sessionClassName)) {
                        // get sessionID
                        SessionID sessionID = MessageUtil.getReverseSessionID(message);

                        // The loop does not break, so if several sessions match, the last one in
                        // the list is used.
                        if (asession.getSessionID().equals(sessionID)) {
                            session = asession;
                        }
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("serviceNodeID of connection: " + serviceNodeID);
                }
                log.info("no session using serviceNode(" + serviceNodeID + ")" + connection);
            }
        }
        if (session == null) {
            // try sessionTemplate
            log.info("no session on this connection");

            List<SessionTemplate> sessionTemplateWithSameServiceNode = getSessionTemplates(serviceNodeID);
            if (sessionTemplateWithSameServiceNode != null) {
                // get sessionID
                SessionID sessionID;
                for (SessionTemplate sessionTemplate : sessionTemplateWithSameServiceNode) {
                    String sessionClassName = sessionTemplate.getSessionInfo().getValue("SessionClass");
                    if (AbstractSession.useTemplate(sessionClassName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("get sessionID by message for IHSession/DirectSession: " + message);
                        }
                        sessionID = MessageUtil.getReverseSessionID(message);
                        log.debug("try match sessionID: " + sessionID + " with sessionTemplate: " + sessionTemplate);
                        // A ConfigError is logged and the loop moves to the next template; break
                        // happens only after a successful creation, so the first template that
                        // both matches and builds wins.
                        if (sessionTemplate.match(sessionID)) {
                            log.info("hit sessionTemplate: " + sessionTemplate);
                            try {
                                session = createDynamicSessionFromTemplate(sessionID, sessionTemplate);
                                break;
                            } catch (ConfigError e) {
                                log.warn(e.getMessage());
                            }
                        }
                    }
                }
            } else {
                log.debug("no sessionTemplate on this serviceNode: " + serviceNodeID);
            }
        }
        return session;
    }

    /**
     * Returns a session only after addConnectionsSession bound one to this connection; null
     * otherwise.
     */
    public AbstractSession getSession(Connection connection) {
        return connection2Session.get(connection);
    }

    /**
     * Unlike lookupSession, a miss falls back to the first registered template matching the ID and
     * creates, starts and registers a dynamic session from it; returns null when no template
     * matches or creation throws ConfigError.
     */
    public AbstractSession getSession(SessionID sessionID) {
        AbstractSession session = lookupSession(sessionID);
        if (session == null) {
            if (log.isDebugEnabled()) {
                log.debug("can not getSession for sessionID in sessionslist: " + sessionID);
                log.debug("current sessions:");
            }
            for (SessionID sid : sessions.keySet()) {
                if (log.isDebugEnabled()) {
                    log.debug(" sid:" + sid.toString());
                }
            }
            log.info("try find matched template");
            SessionTemplate sessionTemplate = getMarchedSessionTemplete(sessionID);
            if (sessionTemplate != null) {
                try {
                    session = createDynamicSessionFromTemplate(sessionID, sessionTemplate);
                } catch (ConfigError e) {
                    log.warn(e.getMessage());
                }
            } else {
                log.warn("no template match: " + sessionID);
            }
        }
        return session;
    }

    public AbstractSession lookupSession(SessionID sessionID) {
        return sessions.get(sessionID);
    }

    /**
     * Scans all templates across every service node in registration order and returns the first
     * match, or null.
     */
    public SessionTemplate getMarchedSessionTemplete(SessionID sessionID) {
        SessionTemplate template;
        for (Iterator<SessionTemplate> iterator = sessionTemplates.iterator(); iterator.hasNext();) {
            template = iterator.next();
            if (log.isDebugEnabled()) {
                log.debug("match sessionID: " + sessionID + " with template: " + template);
            }
            if (template.match(sessionID)) {
                return template;
            }
        }
        return null;
    }

    /**
     * The factory class name is the trimmed SessionClass value plus "Factory", e.g.
     * "a.b.FooSession" -> "a.b.FooSessionFactory"; it is loaded by reflection once and cached in
     * sessionFactories. A load or instantiation failure becomes ConfigError. The new session is
     * registered and indexed by its service node but not started here.
     */
    @SuppressWarnings("unchecked")
    public AbstractSession createSession(SessionInfo sessionInfo) throws ConfigError {
        Class<AbstractSessionFactory> clazz;

        String sessionClassName = sessionInfo.getValue("SessionClass");
        String sessionFactoryClassName = sessionClassName.trim() + "Factory";
        AbstractSessionFactory sessionFactory = sessionFactories.get(sessionFactoryClassName);
        if (sessionFactory == null) {
            try {
                clazz = (Class<AbstractSessionFactory>) Class.forName(sessionFactoryClassName);
                sessionFactory = clazz.newInstance();
            } catch (Exception e) {
                log.warn("Cannot create the class(in sm): " + sessionFactoryClassName);
                throw new ConfigError("Cannot create find FactoryClass for: " + sessionClassName);
            }
            sessionFactories.put(sessionFactoryClassName, sessionFactory);
        }
        AbstractSession session = sessionFactory.createSession(sessionInfo, logFactory, sessionListener, this);
        log.info("createSession: " + session.getSessionID());
        // A session already in the map under the same ID is replaced.
        sessions.put(session.getSessionID(), session);
        String serviceNodeID = sessionInfo.getValue("ServiceNodeID");
        addSessionToServiceNodeMapping(session, serviceNodeID);
        return session;
    }

    /**
     * Records the node on the session and appends it to that node's list, creating the list on
     * first use; putIfAbsent followed by get makes concurrent first callers share one list. Adding
     * the same session twice puts it in the list twice.
     */
    public void addSessionToServiceNodeMapping(AbstractSession session, String serviceNodeID) {
        session.setCurrentUsingSN(serviceNodeID);
        List<AbstractSession> sessionsOnSameNode = serviceNode2Sessions.get(serviceNodeID);
        if (sessionsOnSameNode == null) {
            serviceNode2Sessions.putIfAbsent(serviceNodeID, new CopyOnWriteArrayList<AbstractSession>());
            sessionsOnSameNode = serviceNode2Sessions.get(serviceNodeID);
        }
        sessionsOnSameNode.add(session);
        log.debug("add session to serviceNodeID: " + session + "\t\tserviceNodeID:" + serviceNodeID);
    }

    /**
     * Removes one occurrence; an unknown node or an absent session is a no-op, and the node
     * recorded on the session is left as it was.
     */
    public void removeSessionFromServiceNodeMapping(AbstractSession session, String serviceNodeID) {
        List<AbstractSession> sessionsOnSameNode = serviceNode2Sessions.get(serviceNodeID);
        if (sessionsOnSameNode != null) {
            sessionsOnSameNode.remove(session);
            log.debug("remove session from serviceNodeID: " + session + "\t\tserviceNodeID:" + serviceNodeID);
        }

    }

    /**
     * Each template is kept both in global registration order, used by getMarchedSessionTemplete
     * and by lost-connection handling, and per service node, used by message routing and
     * connection binding.
     */
    public SessionTemplate createSessionTemplate(SessionInfo sessionInfo) {
        SessionTemplate sessionTemplate = new SessionTemplate(sessionInfo);
        sessionTemplates.add(sessionTemplate);

        if (log.isDebugEnabled()) {
            log.debug("template created: " + sessionTemplate);
        }

        String serviceNodeID = sessionInfo.getValue("ServiceNodeID");
        List<SessionTemplate> sessionTemplatesOnSameNode = serviceNode2SessionTemplates.get(serviceNodeID);
        if (sessionTemplatesOnSameNode == null) {
            sessionTemplatesOnSameNode = new CopyOnWriteArrayList<SessionTemplate>();
            serviceNode2SessionTemplates.put(serviceNodeID, sessionTemplatesOnSameNode);
        }
        sessionTemplatesOnSameNode.add(sessionTemplate);
        if (log.isDebugEnabled()) {
            log.debug("add session template to serviceNodeID: " + sessionTemplate + "\t\tserviceNodeID:" + serviceNodeID);
        }

        return sessionTemplate;
    }

    public AbstractSession createDynamicSessionFromTemplate(SessionID sessionID, SessionTemplate sessionTemplete)
            throws ConfigError {
        // Starts from a copy of the template's settings, then overrides the five ID fields from
        // the given ID and marks it non-template so createSession builds a concrete session.
        SessionInfo sessionInfo = sessionTemplete.getSessionInfo().clone();
        sessionInfo.add("BeginString", sessionID.getBeginString());
        sessionInfo.add("SenderCompID", sessionID.getSenderCompID());
        sessionInfo.add("TargetCompID", sessionID.getTargetCompID());
        sessionInfo.add("SenderSubID", sessionID.getSenderSubID());
        sessionInfo.add("TargetSubID", sessionID.getTargetSubID());
        sessionInfo.add("Template", "N"); // this session is not a
        // template
        AbstractSession session = createSession(sessionInfo);
        session.start();
        // Initiators are bound to the template's default connection, which is set when a
        // connection is created on a node with no sessions and cleared when that connection is
        // lost.
        if (session.isInitiator()) {
            session.bindConnection(sessionTemplete.getDefaultConnection());
        }
        log.info("new session created by template: " + session);
        return session;
    }

    /**
     * Order of steps: plugin hook, session lookup (possibly creating a dynamic session),
     * stop-receiving check, optional filter, then the session's own processing.
     */
    public void processMessage(Message message, Connection connection) throws DoNotCommit, DoNotContinue {

        pluginManager.sm_processMsg(message, connection);

        AbstractSession session = getSession(message, connection);
        if (session == null) {
            log.warn("no session for message: " + MessageUtil.removePassword(MessageUtil.brief(message)));
            // With no session the DoNotCommit carries the disconnect flag, unlike the
            // stopped-receiving case below, which throws without it.
            DoNotCommit doNotCommit = new DoNotCommit("Could not find session for this message.");
            doNotCommit.setDisconnectFlag();
            throw doNotCommit;
        }

        if (session.isStopRecvMsg()) {
            log.warn("stop recving msg: " + MessageUtil.removePassword(MessageUtil.brief(message)));
            throw new DoNotCommit("Session stop receiving Msg.");
        }

        if (messageFilterPlugin != null) {
            Message filteredMsg = (Message) messageFilterPlugin.filterRecv(message, session);
            // A null result from the filter drops the message with no exception and no session
            // processing.
            if (filteredMsg != null) {
                session.processMessage(filteredMsg, connection);
            }
        } else {
            session.processMessage(message, connection);
        }
    }

    /**
     * CREATED binds and LOST unbinds; FAILED only calls the plugin manager's static hook, and any
     * other event type is ignored.
     */
    public void processConnectionEvent(ConnectionEvent connectionEvent) {
        Connection connection = connectionEvent.getConnection();
        switch (connectionEvent.getType()) {
            case CREATED:
                bindConnectionToSessionOrSessionTemplate(connectionEvent);
                break;
            case FAILED:
                log.warn("connection: " + connection + "can not be established");
                PluginManager.afterConnectionFailed(connection);
                log.warn("connection: " + connection + "PluginManager.afterConnectionFailed END");
                break;
            case LOST:
                removeConnectionToSessionOrSessionTemplate(connectionEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Sessions on the node take precedence: each receives the event and templates are left
     * untouched. Only when the node has no sessions does the connection become the default
     * connection of every template on it; if the node has neither, the connection's connector is
     * stopped and any failure is only logged.
     */
    private void bindConnectionToSessionOrSessionTemplate(ConnectionEvent connectionEvent) {
        Connection connection = connectionEvent.getConnection();
        String serviceNodeID = connection.getServiceNodeID();
        // try sessions
        List<AbstractSession> sessionsWithSameServiceNode = serviceNode2Sessions.get(serviceNodeID);
        boolean noSessionUsingThisSN = sessionsWithSameServiceNode == null || sessionsWithSameServiceNode.size() == 0;
        if (!noSessionUsingThisSN) {
            log.debug("the number of sessions using this serviceNode: " + sessionsWithSameServiceNode.size());
            for (AbstractSession session : sessionsWithSameServiceNode) {
                session.processConnectionEvent(connectionEvent);
            }
            return;
        } else {
            log.info("no session using serviceNode(" + serviceNodeID + ")" + connection);
            log.info("try session templetes");
        }

        // try session templete
        List<SessionTemplate> sessionTemplateWithSameServiceNode = getSessionTemplates(serviceNodeID);
        boolean noSessionTemplateUsingThisSN = sessionTemplateWithSameServiceNode == null
                || sessionTemplateWithSameServiceNode.size() == 0;
        if (!noSessionTemplateUsingThisSN) {
            for (SessionTemplate sessionTemplate : sessionTemplateWithSameServiceNode) {
                sessionTemplate.setDefaultConnection(connection);
                if (log.isDebugEnabled()) {
                    log.debug("bind connection: " + connection + " to template: " + sessionTemplate);
                }
            }
        } else { // no session on sn
            log.debug("no session, no session templete using this sn");
            try {
                connection.getConnector().stop();
            } catch (ConnectionException e) {
                log.warn("exception happen when stop connector: ", e);
            }
        }
    }

    /**
     * Template defaults are cleared only when the lost connection has a bound session; a lost
     * connection with none returns early.
     */
    void removeConnectionToSessionOrSessionTemplate(ConnectionEvent connectionEvent) {
        Connection connection = connectionEvent.getConnection();
        AbstractSession session = getSession(connection);
        if (session == null) {
            log.info("no session on connection:" + connection + ", ignore remove operation.");
            return;
        }
        session.processConnectionEvent(connectionEvent);
        log.info("session " + session + " has been disconnected with connection:" + connection);

        // just try unbind the connection with template
        for (SessionTemplate sessionTemplate : sessionTemplates) {
            Connection defaultConnection = sessionTemplate.getDefaultConnection();
            // Compared by identity, not equals, so only this exact connection object is cleared.
            if (defaultConnection != null && defaultConnection == connection) {
                sessionTemplate.setDefaultConnection(null);
            }
        }
    }

    /**
     * The first binding wins: binding an already-bound connection logs the whole mapping and
     * leaves the earlier session bound. The lock serialises this check-then-put with
     * removeConnectionSession.
     */
    public void addConnectionsSession(Connection connection, AbstractSession session) {
        synchronized (connection2Session) {
            AbstractSession bindSessin = connection2Session.get(connection);
            if (bindSessin != null) {
                log.warn("connection already bind to another session: " + bindSessin);
                log.warn("current connection2Session mapping:");
                for (Connection con : connection2Session.keySet()) {
                    AbstractSession ses = connection2Session.get(con);
                    log.warn("  con: " + con + " ~~ session: " + ses);
                }

            } else {
                connection2Session.put(connection, session);
            }
        }
    }

    /**
     * A null connection is a no-op.
     */
    public void removeConnectionSession(Connection connection) {
        synchronized (connection2Session) {
            if (connection != null) {
                connection2Session.remove(connection);
                log.debug("connection2Sessions.remove(connection): " + connection);
            }
        }
    }

    /**
     * Returns true when no sessions are registered.
     */
    private boolean areAllSessionsNotReady() {
        for (Iterator<AbstractSession> iterator = sessions.values().iterator(); iterator.hasNext();) {
            AbstractSession session = iterator.next();
            if (session.isReady()) {
                return false;
            }
        }
        return true;
    }

    public boolean isNoSessionWorking() {
        return areAllSessionsNotReady();
    }

    /**
     * Each tick calls next on every registered session, then handles expired force-stop requests.
     * An exception from one session skips the remaining sessions and the force-stop check for that
     * tick, but is logged and swallowed, so the scheduler keeps rescheduling the task, which it
     * would not do for a task that threw.
     */
    private class SessionTimerTask implements Runnable {

        @Override
        public synchronized void run() {
            try {
                for (AbstractSession session : sessions.values()) {
                    session.next();
                }
                checkForceStopSessions();
            } catch (Exception e) {
                SessionManager.this.log.warn("Error during timer processing", e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Live view of the shared static map, so sessions added later appear in it.
     */
    public Collection<AbstractSession> getAllSessions() {
        return sessions.values();
    }

    /**
     * Live key set of the current bindings.
     */
    public Set<Connection> getAllConnections() {
        return connection2Session.keySet();
    }

    /**
     * Static, case-insensitive scan of the shared map; returns a new list, empty when nothing
     * matches.
     */
    public static List<AbstractSession> getSessionsByTargetCompID(String targetCompID) {
        List<AbstractSession> wantedSessions = new ArrayList<AbstractSession>();
        for (AbstractSession session : sessions.values()) {
            if (session.getSessionID().getTargetCompID().equalsIgnoreCase(targetCompID)) {
                wantedSessions.add(session);
            }
        }
        return wantedSessions;
    }

    /**
     * Static counterpart of lookupSession, with no template fallback.
     */
    public static AbstractSession getSessionBySessionID(SessionID sessionID) {
        return sessions.get(sessionID);
    }

    /**
     * Returns null, not an empty list, for a node with no templates; the list returned is the live
     * internal one.
     */
    public List<SessionTemplate> getSessionTemplates(String serviceNodeID) {
        return serviceNode2SessionTemplates.get(serviceNodeID);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public String toString() {
        return sessions.size() + " sessions:\n" + sessions.keySet().toString();
    }

    /**
     * Returns null for a node with no sessions; otherwise the live internal list.
     */
    public List<AbstractSession> getSessionsByServiceNodeID(String serviceNodeID) {
        return serviceNode2Sessions.get(serviceNodeID);
    }

    /**
     * Queuing a session again resets its timestamp, postponing its force stop by another
     * FORCE_STOP_TIMEOUT.
     */
    public void wantForceStop(AbstractSession session) {
        wantForceStopSessions.put(session, System.currentTimeMillis());
        log.debug("session add to wantForceStopSessions: " + session);
    }

    /**
     * Expired entries are collected and removed during the scan, which the concurrent map allows,
     * and forceStop is called only after it. An entry queued at 5000 ms is picked up once the
     * current time passes 15000 ms. The local list shadows the static sessions field.
     */
    public void checkForceStopSessions() {
        if (wantForceStopSessions.size() > 0) {
            List<AbstractSession> sessions = new ArrayList<AbstractSession>();
            for (Map.Entry<AbstractSession, Long> entry : wantForceStopSessions.entrySet()) {
                if (entry.getValue().longValue() + FORCE_STOP_TIMEOUT < System.currentTimeMillis()) {
                    AbstractSession session = entry.getKey();
                    sessions.add(session);
                    wantForceStopSessions.remove(session);
                    log.debug("session remove from wantForceStopSessions: " + session);
                }
            }
            for (AbstractSession session : sessions) {
                session.forceStop(0);
            }
        }
    }

}
