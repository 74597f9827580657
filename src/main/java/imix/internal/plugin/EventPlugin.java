/*
 * Session lifecycle hooks a plugin receives; PluginManager lets NotContinueProcess from either
 * before-hook escape, so later plugins in its list are skipped.
 */
package imix.internal.plugin;

import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;

public interface EventPlugin extends Plugin {

  public void beforeSessionStart(AbstractSession session) throws NotContinueProcess;

  public void beforeSessionReady(AbstractSession session) throws NotContinueProcess;

  public void afterSessionStateChanged(AbstractSession session);

  public void afterBindConnection(AbstractSession session);

  public void listener_onEvent(SessionEvent event);
}
