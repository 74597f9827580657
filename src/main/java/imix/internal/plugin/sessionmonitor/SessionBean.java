/*
 * Serializable snapshot of one server's monitoring figures, built by SessionStatus.getAllServers
 * through the full constructor. It holds the server id, the remote address, counts of messages
 * received and sent, connect and disconnect times, connection status, and the last receive time.
 * Times are milliseconds from System.currentTimeMillis as recorded by SessionMonitorPlugin, and an
 * unset time reads as 0.
 */
package imix.internal.plugin.sessionmonitor;

import java.io.Serializable;

public class SessionBean implements Serializable {
  private static final long serialVersionUID = 0L;
  private String m_ServerID;
  private String m_RemoteAddress;
  /**
   * Counters start at 0, and the no-argument constructor leaves them there.
   */
  private long m_msgIn = 0;
  private long m_msgOut = 0;
  private long m_SessionConnectTime;
  private long m_SessionDisconnectTime;
  /**
   * The plugin writes 2 for connected and 1 for disconnected; SessionStatus also reports 1 for
   * servers it has no status for.
   */
  private int m_connStatus;
  /**
   * Refreshed by the plugin at most once per second, so it can lag the true last receive by up to
   * that long.
   */
  private long m_recentlyMsgRcvTime;

  public SessionBean() {
    super();
  }

  public SessionBean(String serverID, String remoteAddress, long msgIn, long msgOut, long sessionConnectTime, long sessionDisconnectTime, int connStatus, long recentlyMsgRcvTime) {
    m_ServerID = serverID;
    m_RemoteAddress = remoteAddress;
    m_msgIn = msgIn;
    m_msgOut = msgOut;
    m_SessionConnectTime = sessionConnectTime;
    m_SessionDisconnectTime = sessionDisconnectTime;
    m_connStatus = connStatus;
    m_recentlyMsgRcvTime = recentlyMsgRcvTime;
  }

  public String getServerID() {
    return m_ServerID;
  }

  public void setServerID(String serverID) {
    this.m_ServerID = serverID;
  }

  public String getRemoteAddress() {
    return m_RemoteAddress;
  }

  public void setRemoteAddress(String remoteAddress) {
    this.m_RemoteAddress = remoteAddress;
  }

  public long getMsgIn() {
    return m_msgIn;
  }

  public void setMsgIn(long msgIn) {
    this.m_msgIn = msgIn;
  }

  public long getMsgOut() {
    return m_msgOut;
  }

  public void setMsgOut(long msgOut) {
    this.m_msgOut = msgOut;
  }

  public long getSessionConnTime() {
    return m_SessionConnectTime;
  }

  public void setSessionConnTime(long sessionConnTime) {
    this.m_SessionConnectTime = sessionConnTime;
  }

  public long getSessionDisconnTime() {
    return m_SessionDisconnectTime;
  }

  public void setSessionDisconnTime(long sessionDisconnTime) {
    this.m_SessionDisconnectTime = sessionDisconnTime;
  }

  public int getSessionConnStatus() {
    return m_connStatus;
  }

  public void setSessionConnStatus(int connStatus) {
    this.m_connStatus = connStatus;
  }

  public long getRecentlyMsgRcvTime() {
    return m_recentlyMsgRcvTime;
  }

  public void setRecentlyMsgRcvTime(long time) {
    m_recentlyMsgRcvTime = time;
  }
}
