package imix.internal.plugin;

import imix.Message;
import imix.internal.connection.Connection;
import imix.internal.session.AbstractSession;

/**
 * Message hooks. The prefix names the caller: [session_] session, [connection_] connection layer,
 * [handler_] connection layer receive handler, [sm_] SessionManager, [listener_] listener.
 **/
public interface MessagePlugin extends Plugin {

  public void session_sendMsg(String schemeOfMessage, Connection connection, AbstractSession session);

  /**
   * Dispatched from a static PluginManager method, like listener_porcessMessage, so
   * connection-layer code can reach it without a manager instance.
   */
  public void connection_sendAck(String schemeOfMessage, Connection connection);

  public void session_recvAck(String schemeOfMessage, Connection connection, AbstractSession session);

  public void handler_recvMsg(String schemeOfMessage, Connection connection);

  public void sm_processMsg(Message message, Connection connection);

  public void session_processMsg(Message message, Connection connection, AbstractSession session);

  public void listener_onMessage(Message message, AbstractSession session);

  public void listener_porcessMessage(String stepName, imix.Message message);

}
