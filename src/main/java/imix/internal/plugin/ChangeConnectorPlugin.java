package imix.internal.plugin;

import imix.ConfigError;
import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.cfg.NodeLocation;
import imix.internal.cfg.ServiceNode;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionException;
import imix.internal.connection.Connector;
import imix.internal.connection.NetworkOptionException;
import imix.internal.plugin.dependency.DependSessionManager;
import imix.internal.session.AbstractSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Moves the sessions of a failed service node to other nodes of the same group, rotating through
 * each group's nodes across calls.
 */
public class ChangeConnectorPlugin implements ConnectionEventPlugin {

  public AtomicBoolean enable = new AtomicBoolean(false);

  private final static String NAME = "ChangeConnectorPlugin";

  DependSessionManager dependSessionManager;

  Application application;

  IMIXLog log;

  /**
   * Milliseconds between the start of a switch and the start of the new connector; 20 * 1000 gives
   * 20 s.
   */
  long changeDuration = 20 * 1000l;
  //the serviceNode group name is the key and the start index is the value
  Map<String, Integer> groupIndex = new HashMap<String, Integer>();

  /**
   * How many nodes one session tries before it gives up.
   */
  int maxTryCount;

  public ChangeConnectorPlugin(int maxTryCount) {
    this.maxTryCount = maxTryCount;
  }

  @Override
  public String getName() {

    return NAME;
  }

  @Override
  public void setApplication(Application application) {
    this.application = application;
    this.log = application.getLogFactory().getLogger(NAME);

    if (application.getConfig() != null)
      this.log.debug("changeDuration is " + changeDuration / 1000 + " s");
  }

  @Override
  public void start() {
    this.log.debug("enabled");
    this.enable.set(true);
  }

  @Override
  public void stop() {
    this.log.debug("disabled");
    this.enable.set(false);
  }

  public void setChangeDuration(String changeDuration) {
    // The value is in seconds and stored in milliseconds, e.g. "30" gives 30000. The product is an
    // int, so inputs must stay at or below 2147483. A non-numeric string throws
    // NumberFormatException.
    this.changeDuration = Integer.parseInt(changeDuration) * 1000;
  }

  /**
   * If no session on the failed service node wants to connect, nothing is done. Otherwise every
   * session on that node is moved to another service node of the same group; when no session uses
   * the node, the connection's connector is stopped.
   */
  @Override
  public void afterConnectionFailed(Connection connection) {
    // Failures are ignored before start() and after stop().
    if (!enable.get()) {
      this.log.info("chang connector plugin is not enabled, return");
      return;
    }
    String serviceNodeID = connection.getServiceNodeID();
    ServiceNode serviceNodeToBeRemoved =
        this.application.getConfig().getServiceNode(serviceNodeID);
    log.debug("sn to be removed: " + serviceNodeToBeRemoved);
    List<AbstractSession> sessionsWithSameServiceNode =
        this.application.getSessionManager().getSessionsByServiceNodeID(serviceNodeID);
    // A null or empty list also counts as no session wanting to connect; it stops the connector below.
    boolean noSessionWantConnect = checkAnySessionWantConnect(sessionsWithSameServiceNode);
    if (noSessionWantConnect && sessionsWithSameServiceNode != null && sessionsWithSameServiceNode.size() > 0) {
      log.debug("noSessionWantConnect, return");
      return;
    }
    if (sessionsWithSameServiceNode == null || sessionsWithSameServiceNode.size() == 0) {
      log.info("no session using serviceNode(" + serviceNodeID + ")" + connection);
      Connector connector = connection.getConnector();
      if (connector != null) {
        try {
          log.debug("stop connector:" + connector);
          connection.getConnector().stop();
        } catch (ConnectionException e) {
          this.log.warn("exception happen when get connector", e);
        }
      } else
        this.log.warn("exception happen when get connector");
      return;
    }
    // for each session with this serviceNode, we should try to replace with
    // backup serviceNodes
    log.debug("the number of sessions using this serviceNode: " + sessionsWithSameServiceNode.size());
    // Each session blocks here until its new connector starts, so the loop can take up to
    // changeDuration per session.
    for (int i = 0; i < sessionsWithSameServiceNode.size(); i++) {
      // Each session's old connector is stopped and its mapping to the failed node removed before
      // a new node is attached.
      AbstractSession session = sessionsWithSameServiceNode.get(i);
      //stop current disconnected connector
      stopCurrentConnectorForSession(session);
      //need remove the wrong serviceNode mapping
      this.application.getSessionManager().removeSessionFromServiceNodeMapping(session,
          serviceNodeToBeRemoved.getServiceNodeID());
      //change to backup service node 
      changeServiceNodeForSession(session,serviceNodeToBeRemoved);
    }
  }

  /**
   * Returns true only when no session in the list wants to connect. A null or empty list returns
   * true.
   */
  private boolean checkAnySessionWantConnect(List<AbstractSession> sessionsWithSameServiceNode) {
    boolean noSessionWantConnect = true;
    if (sessionsWithSameServiceNode != null && sessionsWithSameServiceNode.size() > 0) {
      for (AbstractSession session : sessionsWithSameServiceNode) {
        if (session.isWantConnected()) {
          noSessionWantConnect = false;
          break;
        }
      }
    }
    return noSessionWantConnect;
  }

  private void stopCurrentConnectorForSession(AbstractSession session) {
    log.debug("stopCurrentConnectorForSession: " + session);
    // A failed stop is only logged, so the switch to another node still goes ahead.
    Connector connector = session.getConnector();
    try {
      connector.stop();
      log.debug("conector stopped successfully： " + connector);
    } catch (ConnectionException e) {
      log.warn("stop connection failed: " + connector, e);
    }
  }

  /**
   * Returns once a connector starts or maxTryCount nodes failed. Each NetworkOptionException moves
   * on to the next node of the group.
   */
  private void changeServiceNodeForSession(AbstractSession session, ServiceNode serviceNodeToBeRemoved) {
    log.debug("changeServiceNodeForSession: " + session);
    ServiceNode sn = null;
    for (int tryCount = 0; tryCount < maxTryCount; tryCount++) {
      sn =getNextServiceNode(serviceNodeToBeRemoved);
      try{
        usingThisServiceNode(session,sn);
        log.debug("change connector ended");
        return;
      }catch(NetworkOptionException e1){
        log.warn("conector started failed： ",e1);
        log.info("try next service nodes");
      }
    }
    log.warn("no service node started after " + maxTryCount + " tries for session: " + session);
  }
  /**
   * Round-robin index kept per group and shared by all sessions. It starts at 0 and is advanced
   * before use. For a group of 3 with no stored index this returns node 1, then 2, then 0. The
   * failed node itself is passed over while the group has another. An empty group throws
   * ArithmeticException on the modulo.
   */
  private ServiceNode getNextServiceNode(ServiceNode serviceNodeToBeRemoved){
    String groupName =serviceNodeToBeRemoved.getGroup();
    List<ServiceNode> sameGroupServiceNodes = application.getConfig().getServiceNodesByGroupID(groupName);
    Integer index = groupIndex.get(groupName);
    if(index==null)
      index =0;
    index = index+1;
    index = index%sameGroupServiceNodes.size();
    if (sameGroupServiceNodes.get(index).equals(serviceNodeToBeRemoved) && sameGroupServiceNodes.size() > 1)
      index = (index + 1) % sameGroupServiceNodes.size();
    groupIndex.put(groupName,index);
    return sameGroupServiceNodes.get(index);
  }

  /**
   * Initiator sessions get a REMOTE connector and others a LOCAL one. A ConfigError is logged and
   * raised as a NetworkOptionException, so the next node is tried. Only initiator sessions are
   * mapped to the node and get a started connector.
   */
  private void usingThisServiceNode(AbstractSession session,ServiceNode sn) throws NetworkOptionException{
    long timeTag = System.currentTimeMillis();
    String sessionType = session.getSessionInfo().getValue("ConnectionType");
    NodeLocation nodeLocation = null;
    if (sessionType.equalsIgnoreCase("initiator")) 
      nodeLocation =NodeLocation.REMOTE;
    else
      nodeLocation =NodeLocation.LOCAL;
    Connector connector = null;
    try {
      connector = this.application.getConnectorManager().getConnector(sn, nodeLocation);
    } catch (ConfigError e1) {
      this.log.warn(e1.getMessage(), e1);
      log.info("try next backup service nodes");
      throw new NetworkOptionException(sn.getServiceNodeID(), e1.getMessage());
    }
    session.setConnector(connector);
    if(session.isInitiator()){
      log.debug("using new service node :" +sn +" for session: " +session);
      this.application.getSessionManager().addSessionToServiceNodeMapping(session,sn.getServiceNodeID());
      // start the new connector no earlier than changeDuration after this attempt began
      long waitTime = timeTag + changeDuration - System.currentTimeMillis();
      // If the lookup already took longer than changeDuration, there is no wait. For example, with
      // a start at 0, a duration of 20000 and a current time of 500, the wait is 19500 ms. An
      // interrupt ends the wait, stays set on the thread, and the connector is not started.
      if (waitTime > 0) {
        try {
          log.debug("wait for " + waitTime / 1000 + " s to start new connector: "
              + connector);

          Thread.sleep(waitTime);

        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
      connector.start();
      log.debug("conector started successfully： " + connector);
    }
  }

}
