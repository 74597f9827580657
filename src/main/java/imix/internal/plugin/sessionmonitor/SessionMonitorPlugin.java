/*
 * Session plugin that feeds a SessionStatus with per-server counts and times. setApplication
 * creates the SessionStatus, and it must run before any callback, because every handler uses it.
 * Received and sent success callbacks increment counters. A READY event registers the server under
 * an id built from its remote address and marks it connected. A NOTREADY event records the
 * disconnect time and marks it disconnected.
 */
package imix.internal.plugin.sessionmonitor;

import imix.internal.Application;
import imix.internal.plugin.SessionPlugin;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;
import imix.internal.session.SessionEventType;

public class SessionMonitorPlugin implements SessionPlugin {
  public static final String PLUGIN_NAME = "SessionMonitorPlugin";
  private SessionStatus sessionStatus = null;

  public SessionMonitorPlugin() {
  }

  public SessionStatus getSessionStatus() {
    return this.sessionStatus;
  }

  public String getName() {
    return PLUGIN_NAME;
  }

  public void setApplication(Application application) {
    sessionStatus = new SessionStatus();
  }

  public void start() {
  }

  public void stop() {
  }

    public void session_onMessageReceived(AbstractSession session) {

    String serverId=sessionStatus.getServerID(session);

    // only refresh the receive time once per second
    long currentTime = System.currentTimeMillis();
    // Example: if the last stored time is 5000 and now is 5600, nothing changes; at 6000 the value
    // becomes 6000.
    if ((currentTime - sessionStatus.getRecentlyMsgRcvTime(serverId)) >= 1000) {
      sessionStatus.setRecentlyMsgRcvTime(serverId, currentTime);
    }
  }

  public void session_onMessageReceived_Success(AbstractSession session) {

    String serverId=sessionStatus.getServerID(session);
    sessionStatus.addMessageIn(serverId);
  }

  public void session_onMessageSent(AbstractSession session) {
  }

  public void session_onMessageSent_Success(AbstractSession session) {
    String serverId=sessionStatus.getServerID(session);

    sessionStatus.addMessageOut(serverId);
  }

  public void session_onSessionEvent(SessionEvent sessionEvent) {
  }

  public void session_onSessionEvent_Success(SessionEvent sessionEvent) {
    AbstractSession session = sessionEvent.getSession();

    SessionEventType type = sessionEvent.getType();
    switch (type) {
      case READY: {
        long currentTime = System.currentTimeMillis();
        // Registering first makes the getServerID call below return the address-based id instead
        // of the "/Unknown" fallback.
        sessionStatus.setNewServer(session.getSessionID(),session.getConnection().getRemoteAddress());

        String serverId=sessionStatus.getServerID(session);

        sessionStatus.setConnectTime(serverId, currentTime);
        // 2 = connected
        sessionStatus.setConnectionStatus(serverId, 2);

        // Starts the receive time at connect, so the once-per-second check measures from here.
        sessionStatus.setRecentlyMsgRcvTime(serverId,currentTime);

        break;
      }
      case NOTREADY:
     {
        String serverId=sessionStatus.getServerID(session);
        // Uses whatever id is cached for the session, which may be the "/Unknown" one if READY
        // never ran.
        sessionStatus.setDisConnecTime(serverId, System.currentTimeMillis());
        // 1 = disconnected
        sessionStatus.setConnectionStatus(serverId, 1);

        break;
      }
      default:
        break;
    }
  }

}
