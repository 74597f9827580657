/*
 * Message filter contract; PluginManager.onSent and onRecv pass on whatever these return in place
 * of the message.
 */
package imix.internal.plugin;

import imix.internal.session.AbstractSession;

public interface FilterMessage {
  // both return the filtered message
  abstract public Object filterSend(Object msg, AbstractSession session);

  abstract public Object filterRecv(Object msg, AbstractSession session);
}
