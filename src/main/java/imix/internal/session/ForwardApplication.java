/*
 * Sets up forward mode. prepareSessions walks the configured session list and keeps only forward
 * session classes. For each one, it creates a connector on the session's service node and,
 * depending on the listener type, either a session template or a session attached to that
 * connector. start then starts the acceptor connectors and after them all sessions.
 */
package imix.internal.session;

import imix.ConfigError;
import imix.internal.Application;
import imix.internal.IMIXLogFactory;
import imix.internal.ListenerType;
import imix.internal.SessionListener;
import imix.internal.cfg.Config;
import imix.internal.cfg.NodeLocation;
import imix.internal.cfg.ServiceNode;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connector;

/**
 *
 * ForwardApplication class is used to create application instance in forward mode.
 * It creates connectors and sessions for the forward sessions defined 
 * in the configuration.  
 * 
 */
public class ForwardApplication extends Application {

	@Override
	protected void prepareSessions() throws ConfigError {
		log.debug("...reading cfg xml object");

		for (SessionInfo sessionInfo : config.getSessionInfoList()) {
			// Sessions whose SessionClass is not a forward class are skipped entirely, and no
			// connector is created for them.
			if (!AbstractSession.isForwardSession(sessionInfo.getValue("SessionClass"))) {
				continue; // only forward sessions are handled here
			}

			String serviceNodeID = sessionInfo.getValue("ServiceNodeID");
			ServiceNode serviceNode = config.getServiceNode(serviceNodeID);
			log.debug("sessionInfo:" + sessionInfo + " serviceNode:" + serviceNode);

			NodeLocation nodeLocation = null;

			String sessionType = sessionInfo.getValue("ConnectionType");
			// Matching ignores case: initiator maps to REMOTE and acceptor to LOCAL, and any other
			// value stops preparation with a ConfigError.
			if (sessionType.equalsIgnoreCase("initiator")) {
				nodeLocation = NodeLocation.REMOTE;
			} else if (sessionType.equalsIgnoreCase("acceptor")) {
				nodeLocation = NodeLocation.LOCAL;
			} else { // not initiator and not acceptor ?
				throw new ConfigError("sessionType config error: with value: " + sessionType);
			}

			// The connector is created before the listener type is checked, so it exists even when
			// no session is built for it.
			Connector connector = connectorManager.createConnector(serviceNode, nodeLocation);

			// With any other listener type, neither a template nor a session is created.
			if (listenerType == ListenerType.SESSIONLISTENER || listenerType == ListenerType.OPERATORLISTENER) {
				String isTemplate = sessionInfo.getValue("Template");
				
				// A Template value of "y" in any case makes a template, and no connector is
				// attached to it here.
				if(isTemplate.equalsIgnoreCase("y")){
					sessionManager.createSessionTemplate(sessionInfo);
				}else{
					AbstractSession session = sessionManager.createSession(sessionInfo);
					session.setConnector(connector);					
				}
			}
		}
		log.debug("...finish reading cfg xml object");
	}

	public ForwardApplication(Config config, SessionListener sessionListener, IMIXLogFactory logFactory) {
		super(config, sessionListener, logFactory);
	}

	public void start() throws ConfigError {
		// Acceptor connectors are started before the sessions are.
		connectorManager.startAcceptorConnectors();
		sessionManager.startAllSessions();
		log.info("Forward Application started");
	}	
}
