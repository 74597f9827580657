/*
 * Keeps per-server monitoring data in concurrent maps keyed by a server id string. The id is built
 * as TargetCompID, then ":"+TargetSubID when the sub id is non-empty, then "/" plus the remote
 * host. It is cached per SessionID in a static map, so setNewServer and getServerID agree.
 * getAllServers joins the maps into SessionBean snapshots, and each getter returns a default when
 * a key is absent.
 */
package imix.internal.plugin.sessionmonitor;

import imix.SessionID;
import imix.internal.session.AbstractSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionStatus {

  //SessionStatus will maintain all the semantic elements of hashmap for different session by using serverID as keys

  Map<String, Long> connectTimeMap = new ConcurrentHashMap<String, Long>();
  Map<String, Long> disConnecTimeMap = new ConcurrentHashMap<String, Long>();
  Map<String, Integer> connectionStatusMap = new ConcurrentHashMap<String, Integer>();
  Map<String, Long> recentlyMsgRcvTimeMap = new ConcurrentHashMap<String, Long>();
  Map<String, Long> messageInMap = new ConcurrentHashMap<String, Long>();
  Map<String, Long> messageOutMap = new ConcurrentHashMap<String, Long>();
  Map<String, String> sessionIDsMap = new ConcurrentHashMap<String, String>();
  /**
   * Static, so every SessionStatus instance and the static getServerID share the same cache.
   */
  static Map<SessionID, String> sessionIDAndIPMap = new ConcurrentHashMap<SessionID, String>();


  /**
   * Returns the cached id if there is one. Otherwise it caches a fallback, so later setNewServer
   * calls overwrite it, but data already counted under the fallback stays under that key.
   */
  public static String getServerID(AbstractSession session){
    SessionID sessionID= session.getSessionID();
    String serverId;
    if (sessionIDAndIPMap.containsKey(sessionID)){
       serverId= sessionIDAndIPMap.get(sessionID);
    }else{
      String serverSubId = sessionID.getTargetSubID();
      // Example: comp "A" with an empty sub id gives "A/Unknown"; sub id "S" gives "A:S/Unknown".
      serverId = sessionID.getTargetCompID() + (serverSubId.equals("") ? "" : (":" + serverSubId)) + "/" + "Unknown";
      sessionIDAndIPMap.put(sessionID,serverId);
    }
    return serverId;
  }

  /**
   * Lists only servers registered through setNewServer; fallback ids that only ever got counters
   * are not included.
   */
  public String[] getAllServerIDs() {
    String[] serverIDs = new String[sessionIDsMap.keySet().size()];
    return sessionIDsMap.keySet().toArray(serverIDs);
  }

  public void setNewServer(SessionID sessionID, String remoteAddress) {
    // ip[0] is the text before the first colon, so "h:9000" gives host "h".
    String ip[]= remoteAddress.split(":");
    String  serverSubId = sessionID.getTargetSubID();
    String serverId = sessionID.getTargetCompID() + (serverSubId.equals("") ? "" : (":" + serverSubId)) + "/" + ip[0];
    this.sessionIDAndIPMap.put(sessionID,serverId);
    sessionIDsMap.put(serverId, remoteAddress);
  }

  /**
   * Each field is read from its own map, so under concurrent updates a bean can mix values taken
   * at slightly different moments.
   */
  public SessionBean[] getAllServers() {
    List<SessionBean> sessionBeanList = new java.util.ArrayList<SessionBean>();
    for (String serverId : sessionIDsMap.keySet()) {
      sessionBeanList.add(new SessionBean(serverId, sessionIDsMap.get(serverId),
      getMessageIn(serverId), getMessageOut(serverId),
      getConnectTime(serverId), getDisConnecTime(serverId),
      getConnectionStatus(serverId), getRecentlyMsgRcvTime(serverId)));
    }
    SessionBean[] beans = new SessionBean[sessionBeanList.size()];
    sessionBeanList.toArray(beans);
    return beans;
  }

  public long getConnectTime(String serverId) {
    Long connectTime = connectTimeMap.get(serverId);
    if (connectTime != null) {
      return connectTime;
    }
    return 0;
  }

  public void setConnectTime(String serverId, long connectedTime) {
    connectTimeMap.put(serverId, connectedTime);
  }

  /**
   * Servers with no recorded status are reported as 1, the value the plugin uses for disconnected.
   */
  public  int getConnectionStatus(String serverId) {

    Integer connectionStatus = connectionStatusMap.get(serverId);
    if (connectionStatus != null) {
      return connectionStatus;
    }
    // unknown servers count as disconnected
    return 1;

  }

  public  void setConnectionStatus(String serverId, int connectionStatus) {
    connectionStatusMap.put(serverId, connectionStatus);
  }


  public long getDisConnecTime(String serverId) {
    Long disConnecTime = disConnecTimeMap.get(serverId);
    if (disConnecTime != null) {
      return disConnecTime;
    }
    return 0;
  }

  public void setDisConnecTime(String serverId, long disconnectedTime) {
    disConnecTimeMap.put(serverId, disconnectedTime);
  }

  public long getRecentlyMsgRcvTime(String serverId) {

    Long recentlyMsgRcvTime = recentlyMsgRcvTimeMap.get(serverId);
    if (recentlyMsgRcvTime != null) {
      return recentlyMsgRcvTime;
    }

    return 0;
  }

   public  void setRecentlyMsgRcvTime(String serverId, long recentlyMsgRcvTime) {
    recentlyMsgRcvTimeMap.put(serverId, recentlyMsgRcvTime);
  }

  public  long getMessageIn(String serverId) {
    Long messageIn = messageInMap.get(serverId);
    if (messageIn != null) {
      return messageIn;
    }
    return 0;
  }

  public  void setMessageIn(String serverId, long messageIn) {
    messageInMap.put(serverId, messageIn);
  }

   /**
    * Starts a missing counter at 1; otherwise it stores the previous value plus one.
    */
   public  void addMessageIn(String serverId) {

    Long messageIn = messageInMap.get(serverId);
    if (messageIn != null) {
      messageIn++;
    }else{
      messageIn=1l;
    }
    messageInMap.put(serverId, messageIn);

  }

  public  long getMessageOut(String serverId) {

    Long messageOut = messageOutMap.get(serverId);
    if (messageOut != null) {
      return messageOut;
    }

    return 0;
  }

   public  void setMessageOut(String serverId, long messageOut) {
    messageOutMap.put(serverId, messageOut);
  }

   public  void addMessageOut(String serverId) {
    Long messageOut = messageOutMap.get(serverId);
     if (messageOut != null) {
      messageOut++;
    }else{
      messageOut=1l;

     }
    messageOutMap.put(serverId, messageOut);

  }

  public void sessionStatusChange(SessionBean sessionInfo){

  }

}
