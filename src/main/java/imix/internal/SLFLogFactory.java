/*
 * Configures log4j from a properties file and hands out SLFLog instances, reusing one cached
 * instance each for the demo, app and connection categories and for the shared session logger.
 */
package imix.internal;

import org.apache.log4j.PropertyConfigurator;

public class SLFLogFactory implements IMIXLogFactory {
	
	public SLFLogFactory(String propertiesFilePath) {
        super();
		// Field initializers run before this body, so the four cached loggers are created before
		// PropertyConfigurator.configure is called.
		PropertyConfigurator.configure(propertiesFilePath);
    }
	
	private SLFLog demoLogger = new SLFLog(DEMO_LOGGER);
	private SLFLog appLogger = new SLFLog(APP_LOGGER);
	private SLFLog connectionLogger = new SLFLog(CONNECTION_LOGGER);
	private SLFLog allSessionLogger = new SLFLog(SINGLE_SESSION_LOGGER);
		
	
	public IMIXLog createSessionLogger(String sessionID,boolean logEvents,boolean logIncomingMsgs,boolean logOutgoingMsgs) {
		// The "session" id returns the shared logger, whose flags are all false, and the flags
		// passed in are ignored; every other id gets a new logger on each call.
		if(sessionID.equalsIgnoreCase(SINGLE_SESSION_LOGGER)){
			return allSessionLogger;
		}
		
		return new SLFLog(sessionID,logEvents,logIncomingMsgs,logOutgoingMsgs);
	}

	public IMIXLog getLogger(String catagory) {
		
		if (catagory.equalsIgnoreCase(DEMO_LOGGER)){
			return demoLogger;
		}else if (catagory.equalsIgnoreCase(APP_LOGGER)){
			return appLogger;
		}else if (catagory.equalsIgnoreCase(CONNECTION_LOGGER)){
			return connectionLogger;
		}else{
			return new SLFLog(catagory);
		}
	}

	public static IMIXLog getStaticLogger(String catagory){
		return new SLFLog(catagory);
	}

	}
