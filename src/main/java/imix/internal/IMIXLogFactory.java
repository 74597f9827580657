/*
 * Hands out IMIXLog instances by category name, or per session with separate switches for events,
 * incoming and outgoing messages.
 */
package imix.internal;

public interface IMIXLogFactory {

  public static final String DEMO_LOGGER = "demo";
  public static final String LISTENER_LOGGER = "listener";
	public static final String APP_LOGGER = "app";
	public static final String CONNECTION_LOGGER= "connect";
	public static final String SINGLE_SESSION_LOGGER = "session";

	
	/**
	 * Prefixes that session loggers put in front of incoming, outgoing and event lines.
	 */
	public static final String INCOMMING = ">i>  ";
	public static final String OUTGOING = "<o<  ";
	public static final String EVENT = "-e-  ";
	
	IMIXLog createSessionLogger(String id,boolean logEvents,boolean logIncomingMsgs,boolean logOutgoingMsgs);
	
	IMIXLog getLogger(String catagory);
}
