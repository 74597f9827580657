/*
 * Fans framework callbacks out to registered plugins according to the hook interfaces each one
 * implements. addPlugin gives a plugin the application, then files it in every matching list and
 * in the list of all plugins; the single MessageFilterPlugin is held apart and used by onRecv and
 * onSent. The lists, the filter, the enable flag and the log are static, so every PluginManager
 * instance shares them and the static hooks can be called without an instance. Dispatch runs
 * plugins in registration order and stops at the first exception a plugin throws.
 */
package imix.internal.plugin;

import imix.Message;
import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.connection.Connection;
import imix.internal.plugin.filter.MessageFilterPlugin;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PluginManager {

  Application application;

  /**
   * Every added plugin, in order; the dispatch methods test its size, not the size of the list
   * they iterate.
   */
  static List<Plugin> pluginList = new CopyOnWriteArrayList<Plugin>();

  /**
   * Copy-on-write lists let dispatch iterate a snapshot, so a plugin added during a callback is
   * first seen on the next call.
   */
  static List<MessagePlugin> msgPluginList = new CopyOnWriteArrayList<MessagePlugin>();

  static List<EventPlugin> eventPluginList = new CopyOnWriteArrayList<EventPlugin>();

  static List<ConnectionEventPlugin> connectionEventPluginList =
      new CopyOnWriteArrayList<ConnectionEventPlugin>();

  static List<SessionPlugin> sessionPluginList = new CopyOnWriteArrayList<SessionPlugin>();

  /**
   * Only one filter is kept; adding a second MessageFilterPlugin replaces the first.
   */
  static MessageFilterPlugin messageFilterPlugin = null;

  /**
   * Gates only afterConnectionFailed; the other dispatch methods run whether or not start was
   * called.
   */
  static AtomicBoolean enable = new AtomicBoolean(false);

  static IMIXLog log;

  /**
   * Each construction replaces the shared static log.
   */
  public PluginManager(Application application) {
    this.application = application;
    log = application.getLogFactory().getLogger("PluginManager");
  }

  public void addPlugin(Plugin plugin) {
    // setApplication runs before the plugin is listed, so a plugin can fetch its logger there
    // before any dispatch from this class reaches it.
    plugin.setApplication(application);
    // The checks are independent: a plugin implementing several hook interfaces joins each
    // matching list.
    if (plugin instanceof MessagePlugin) {
      msgPluginList.add((MessagePlugin) plugin);
    }

    if (plugin instanceof EventPlugin) {
      eventPluginList.add((EventPlugin) plugin);
    }

    if (plugin instanceof SessionPlugin) {
      sessionPluginList.add((SessionPlugin) plugin);
    }

    if (plugin instanceof ConnectionEventPlugin) {
      connectionEventPluginList.add((ConnectionEventPlugin) plugin);
    }
    
    if (plugin instanceof MessageFilterPlugin) {
      messageFilterPlugin = (MessageFilterPlugin) plugin;
    }

    // Adding the same plugin twice lists it twice, and it then gets each callback twice.
    pluginList.add(plugin);
    log.info(plugin.getName() + " added");
  }

  public Plugin getPlugin(String pluginName) {
    // Returns the first plugin with that name, or null when none matches; names are compared
    // case-sensitively.
    for (Plugin plugin : pluginList) {
      if (plugin.getName().equals(pluginName))
        return plugin;
    }
    return null;
  }

  public void start() {
    // enable is set before the loop, so a connection failure reported while plugins are still
    // starting is already dispatched.
    synchronized (enable) {
      enable.set(true);
      log.debug("starting all plugins");
      for (Plugin plugin : pluginList) {
        plugin.start();
      }
    }

  }

  public void stop() {
    // Clearing enable first keeps new connection failures from being dispatched while plugins are
    // being stopped.
    enable.set(false);
    log.debug("stopping all plugins");
    for (Plugin plugin : pluginList) {
      plugin.stop();
    }
    // Fresh lists replace the old ones, so plugins must be added again before the next start;
    // messageFilterPlugin is not reset here.
    pluginList = new CopyOnWriteArrayList<Plugin>();
    msgPluginList = new CopyOnWriteArrayList<MessagePlugin>();
    eventPluginList = new CopyOnWriteArrayList<EventPlugin>();
    connectionEventPluginList = new CopyOnWriteArrayList<ConnectionEventPlugin>();
    sessionPluginList = new CopyOnWriteArrayList<SessionPlugin>();
    log.info("plugin list removed");
  }

  /**
   * Each hook below forwards its arguments unchanged to every plugin in the matching list, in
   * registration order; an exception from one plugin skips the rest.
   */
  public void session_sendMsg(String schemeOfMessage, Connection connection, AbstractSession session) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.session_sendMsg(schemeOfMessage, connection, session);
      }
    }
  }

  /**
   * Static, so it can be called without a PluginManager instance and reads the shared lists.
   */
  public static void connection_sendAck(String schemeOfMessage, Connection connection) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.connection_sendAck(schemeOfMessage, connection);
      }
    }
  }

  public void session_recvAck(String schemeOfMessage, Connection connection, AbstractSession session) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.session_recvAck(schemeOfMessage, connection, session);
      }
    }
  }

  public void handler_recvMsg(String schemeOfMessage, Connection connection) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.handler_recvMsg(schemeOfMessage, connection);
      }
    }
  }

  public void sm_processMsg(Message message, Connection connection) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.sm_processMsg(message, connection);
      }
    }
  }

  public void session_processMsg(Message message, Connection connection, AbstractSession session) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.session_processMsg(message, connection, session);
      }
    }
  }

  public void listener_onMessage(Message message, AbstractSession session) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.listener_onMessage(message, session);
      }
    }
  }

  public static void listener_porcessMessage(String stepName, Message message) {
    if (pluginList.size() > 0) {
      for (MessagePlugin plugin : msgPluginList) {
        plugin.listener_porcessMessage(stepName, message);
      }
    }
  }

  /**
   * A NotContinueProcess from any plugin propagates to the caller, and the remaining plugins are
   * not asked.
   */
  public void beforeSessionStart(AbstractSession session) throws NotContinueProcess {
    if (pluginList.size() > 0) {
      for (EventPlugin plugin : eventPluginList) {
        plugin.beforeSessionStart(session);
      }
    }
  }

  public void beforeSessionReady(AbstractSession session) throws NotContinueProcess {
    if (pluginList.size() > 0) {
      for (EventPlugin plugin : eventPluginList) {
        plugin.beforeSessionReady(session);
      }
    }
  }

  public void afterSessionStateChanged(AbstractSession session) {
    if (pluginList.size() > 0) {
      for (EventPlugin plugin : eventPluginList) {
        plugin.afterSessionStateChanged(session);
      }
    }
  }

  public void afterBindConnection(AbstractSession session) {
    if (pluginList.size() > 0) {
      for (EventPlugin plugin : eventPluginList) {
        plugin.afterBindConnection(session);
      }
    }
  }

  public void listener_onEvent(SessionEvent sessionEvent) {
    if (pluginList.size() > 0) {
      for (EventPlugin plugin : eventPluginList) {
        plugin.listener_onEvent(sessionEvent);
      }
    }
  }

  /**
   * The SessionPlugin hooks follow the same pattern over sessionPluginList.
   */
  public void session_onMessageReceived(AbstractSession session) {
    if (pluginList.size() > 0) {
      for (SessionPlugin plugin : sessionPluginList) {
        plugin.session_onMessageReceived(session);
      }
    }
  }

  public void session_onMessageReceived_Success(AbstractSession session) {
    if (pluginList.size() > 0) {
      for (SessionPlugin plugin : sessionPluginList) {
        plugin.session_onMessageReceived_Success(session);
      }
    }
  }

  public void session_onMessageSent(AbstractSession session) {
    if (pluginList.size() > 0) {
      for (SessionPlugin plugin : sessionPluginList) {
        plugin.session_onMessageSent(session);
      }
    }
  }

  public void session_onMessageSent_Success(AbstractSession session) {
    if (pluginList.size() > 0) {
      for (SessionPlugin plugin : sessionPluginList) {
        plugin.session_onMessageSent_Success(session);
      }
    }
  }

  public void session_onSessionEvent(SessionEvent event) {
    if (pluginList.size() > 0) {
      for (SessionPlugin plugin : sessionPluginList) {
        plugin.session_onSessionEvent(event);
      }
    }
  }

  public void session_onSessionEvent_Success(SessionEvent event) {
    if (pluginList.size() > 0) {
      for (SessionPlugin plugin : sessionPluginList) {
        plugin.session_onSessionEvent_Success(event);
      }
    }
  }

  /**
   * Unlike the other hooks it checks enable, so failures before start or after stop reach no
   * plugin; it also tests the size of the connection event list itself.
   */
  public static void afterConnectionFailed(Connection connection) {
    log.debug("afterConnectionFailed");
    if (!enable.get()) {
      log.info("not enabled, return");
      return;
    }
    if (connectionEventPluginList.size() > 0) {
      for (ConnectionEventPlugin plugin : connectionEventPluginList) {
        log.debug("plugin's afterConnectionFailed" + plugin);
        plugin.afterConnectionFailed(connection);
      }
    }

  }
  
  /**
   * Returns the message unchanged when there is no filter; otherwise it returns whatever
   * filterRecv returns, which may be a different object.
   */
  public Object onRecv(Object message,AbstractSession session){
    Object result = message;
    if(messageFilterPlugin!=null)
      result = messageFilterPlugin.filterRecv(message, session) ;
    return result;
  }
  /**
   * Works like onRecv for the send direction, through filterSend.
   */
  public Object onSent(Object message,AbstractSession session){
    Object result = message;
    if(messageFilterPlugin!=null)
      result =  messageFilterPlugin.filterSend(message, session) ;
    return  result;
  }

}
