/*
 * Builds an IMIX application from a Config. The constructor picks the listener kind and creates
 * the plugin, connector and session managers, which all share one PluginManager. It then installs
 * the plugins named in the config and turns each session entry into a connector plus a session or
 * session template. start() and stop() afterwards drive those managers in a fixed order. The
 * session listener reaches the session manager through the setter called in the constructor, and
 * configuration errors during construction surface as RuntimeException.
 */
package imix.internal;

import bsh.Interpreter;

import imix.ConfigError;
import imix.imixapi.version.Version;
import imix.internal.cfg.Config;
import imix.internal.cfg.NodeLocation;
import imix.internal.cfg.PluginInfo;
import imix.internal.cfg.ServiceNode;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connector;
import imix.internal.connection.ConnectorManager;
import imix.internal.plugin.ChangeConnectorPlugin;
import imix.internal.plugin.FilterMessage;
import imix.internal.plugin.Plugin;
import imix.internal.plugin.PluginManager;
import imix.internal.plugin.dependency.SessionDependency;
import imix.internal.plugin.filter.MessageFilterPlugin;
import imix.internal.plugin.msgmon.MsgMonitorPlugin;
import imix.internal.session.AbstractSession;
import imix.internal.trading.OperatorListener;

/**
 * 应用对象，定义了应用的处理框架。
 * 负责根据配置创建插件、连接器和会话，并管理其启动与停止。
 */
public class Application {

	protected SessionManager sessionManager;

	protected ConnectorManager connectorManager;
	
	protected PluginManager pluginManager;
	
	protected Config config;
	
	protected IMIXLogFactory logFactory;

	protected IMIXLog log;
	
	protected ListenerType listenerType;

	/**
	 * @param config
	 * @param sessionListener
	 * 		安装用户期望的消息处理的监听器
	 * @param logFactory 
	 */
	public Application(Config config, SessionListener sessionListener, IMIXLogFactory logFactory) {
		// Only these two kinds are ever set here, and prepareSessions accepts both when it creates
		// sessions.
		if (sessionListener instanceof OperatorListener){
			listenerType = ListenerType.OPERATORLISTENER;
		}else{
			listenerType = ListenerType.SESSIONLISTENER;
		}
		this.logFactory = logFactory;
		
		log = logFactory.getLogger(IMIXLogFactory.APP_LOGGER);
	  
	  log.info("IMIX Application is starting with version: " + Version.getVERSION());
		
	  // The PluginManager is created first because both managers below take it in their
	  // constructors.
	  pluginManager = new PluginManager(this);

		this.config = config;
		
		
		connectorManager = new ConnectorManager(sessionListener,logFactory,pluginManager);
		
		sessionManager = new SessionManager(sessionListener,logFactory,pluginManager);
		
		// Must happen before prepareSessions or start, because SessionListener forwards every
		// message and connection event to this manager.
		sessionListener.setSessionManager(sessionManager);
		
		//add plugins
		//这里必须在创建所有会话前添加pugins到会话中。
		addPlugins(config);
		
		// ConfigError is checked, so it is wrapped to keep the constructor free of a throws
		// clause; a bad ConnectionType aborts construction.
		try {
			prepareSessions();
		} catch (ConfigError e) {
			throw new RuntimeException(e);
		}
		
                
	}

	private void addPlugins(Config config)
	{
		// Entries whose names match none of the four keywords are skipped without any log line.
		for(PluginInfo pluginInfo : config.getPluginInfoList())
		{
			String name = pluginInfo.getName();
			// Names are matched by case-insensitive substring in this order, so the first match
			// wins: a name such as "DepMsgMonitor" yields only a SessionDependency.
			if (name.toUpperCase().contains("DEP"))
			{
				SessionDependency sessionDependency = new SessionDependency();
				pluginManager.addPlugin(sessionDependency);
			}
			else if (name.toUpperCase().contains("MSGMONITOR"))
			{
				String port = pluginInfo.getValue("Port");
				MsgMonitorPlugin messageMonitor = new MsgMonitorPlugin(port);
				pluginManager.addPlugin(messageMonitor);
			}
			else if (name.toUpperCase().contains("CHANGECONNECTOR"))
			{
				String maxTryCountStr = pluginInfo.getValue("MaxTryCount");
				// MaxTryCount defaults to 1 when absent; a non-numeric value throws
				// NumberFormatException out of the constructor.
				int maxTryCountInt = 1 ;
				if (maxTryCountStr != null){
					maxTryCountInt = Integer.parseInt(maxTryCountStr);
				}
				ChangeConnectorPlugin changeConnectorPlugin = new ChangeConnectorPlugin(maxTryCountInt);
				changeConnectorPlugin.setChangeDuration(pluginInfo.getValue("ChangeDuration"));
				pluginManager.addPlugin(changeConnectorPlugin);
			}
			else if (name.toUpperCase().contains("FILTERMESSAGE"))
			{
				String bshPath = pluginInfo.getValue("FilterPath");
				MessageFilterPlugin msgFltPlugin = new MessageFilterPlugin();
				Interpreter i = new Interpreter();
				Object obj = null;
				try{
				 // The BeanShell script at FilterPath is evaluated, and the value it produces
				 // becomes obj.
				 obj = i.source(bshPath);
				}catch( Exception e){
					log.error("build message filter plugin failed!",e);
					// A script that fails to load adds no plugin; the entries after it are still
					// read.
					continue;
				}
				// A script that yields null or any object that is not a FilterMessage is logged,
				// and no filter plugin is added for it.
				if (obj instanceof FilterMessage){
					FilterMessage filter = (FilterMessage)obj;
					msgFltPlugin.setFilterMessage(filter);
					pluginManager.addPlugin(msgFltPlugin);
				}else{
					log.error("bean shell return wrong object:" + obj);
				}
			}
		}
	}
	
	/**
	 * 启动插件、接受连接的连接器以及所有会话。
	 */
	public void start() throws ConfigError{
	  // Startup order is plugins, then acceptor connectors, then all sessions; stop() also shuts
	  // plugins first, then refuses new connections before forcing sessions down and closing
	  // connectors.
	  pluginManager.start();
	  connectorManager.startAcceptorConnectors();
	  sessionManager.startAllSessions();	
    log.info("IMIX Application started");
		
	}
	
	/**
	 * 停止插件，停止接受新连接，强制停止所有会话并关闭连接器。
	 */
	public void stop(){
    pluginManager.stop();
    connectorManager.stopAccepetNewConnection();
	  sessionManager.forceStopAllSessions(10);
	  connectorManager.stopConnectors();
    log.info("IMIX Application stopped");
	
	}
  
  
  protected void prepareSessions() throws ConfigError {
      log.debug("...reading cfg xml object");
      
      for (SessionInfo sessionInfo : config.getSessionInfoList()) {
  			// QFJ and forward session entries are skipped, so no connector or session is created
  			// for them here.
  			if (AbstractSession.isQFJSession(sessionInfo.getValue("SessionClass")))
  						
  				continue;
			if (AbstractSession.isForwardSession(sessionInfo.getValue("SessionClass")))
			      
				continue;
			
			String serviceNodeID = sessionInfo.getValue("ServiceNodeID");
			ServiceNode serviceNode = config.getServiceNode(serviceNodeID);
			
			log.debug("sessionInfo:" + sessionInfo + " serviceNode:" + serviceNode);
			
			// ConnectionType must be initiator (peer is REMOTE) or acceptor (LOCAL),
			// case-insensitively; any other value throws ConfigError, and a missing one throws
			// NullPointerException here.
			String sessionType = sessionInfo.getValue("ConnectionType");
			NodeLocation nodeLocation = null;
			if(sessionType.equalsIgnoreCase("initiator")){
				nodeLocation = NodeLocation.REMOTE;
			}else if(sessionType.equalsIgnoreCase("acceptor")){
				nodeLocation = NodeLocation.LOCAL;
			}else{
				throw new ConfigError("sessionType config error: with value: " + sessionType);
			}
			
			// The connector is created before the template check, so a template entry also gets a
			// connector that no session is attached to here.
			Connector connector = connectorManager.createConnector(serviceNode,nodeLocation);
			
			//create session with listener
			if(listenerType == ListenerType.SESSIONLISTENER || listenerType == ListenerType.OPERATORLISTENER){
			  // Template must be present; "y" in any case registers a template instead of a
			  // session and skips attaching the connector.
			  if (sessionInfo.getValue("Template").equalsIgnoreCase("y")) {
				  sessionManager.createSessionTemplate(sessionInfo);
				  continue;
			  }
			  	
			  AbstractSession session = sessionManager.createSession(sessionInfo);
			  //connect
			  session.setConnector(connector);
			}
		}
      log.debug("...finish reading cfg xml object");
  }
	
	/**
	 * @return the sessionManager
	 */
	public SessionManager getSessionManager() {
		return sessionManager;
	}
	
	/**
	 * 使用外部传入的logFactory，而不是自己初始化一个
	 * @return
	 */
  public IMIXLogFactory getLogFactory() {
    return logFactory;
  }

  /**
	 * log factory 获得指定catagory的logger
	 * @param catagory
	 * @return
	 */
	public IMIXLog getLogger(String catagory) {
		// Each call goes to the factory, which may hand back a shared or a new logger depending on
		// the category.
		return logFactory.getLogger(catagory);
	}
	
	/**
	 * @return the config
	 */
	public Config getConfig() {
		return config;
	}
	
	/**
	 * 增加插件
	 */
	public void addPlugin(Plugin plugin){
		pluginManager.addPlugin(plugin);
	}
	
	/**
	 * @return the pluginManager
	 */
	public PluginManager getPluginsManager(){
		return pluginManager;
	}
	
	/**
	 * @return the connectorManager
	 */
	public ConnectorManager getConnectorManager() {
		return connectorManager;
	}

}
