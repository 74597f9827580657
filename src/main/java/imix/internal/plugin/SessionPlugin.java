package imix.internal.plugin;

import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;

/**
 * session_onMessageReceived: invoked when message received <br>
 * session_onMessageReceived_Success: invoked when message received successfully
 * session_onMessageSent: invoked when message sent
 * session_onMessageSent_Success: invoked when message sent successfully
 * session_onSessionEvent: invoked on a session event
 * session_onSessionEvent_Success: invoked when a session event was handled successfully
 */

public interface SessionPlugin extends Plugin {
  /**
   * Called on every registered SessionPlugin in registration order. An exception from one plugin
   * skips the rest.
   */
  public void session_onMessageReceived(AbstractSession session);

  public void session_onMessageReceived_Success(AbstractSession session);

  public void session_onMessageSent(AbstractSession session);

  public void session_onMessageSent_Success(AbstractSession session);

  public void session_onSessionEvent(SessionEvent sessionEvent);

  public void session_onSessionEvent_Success(SessionEvent sessionEvent);
}
