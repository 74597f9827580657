package imix.internal.connection;

/**
 * application will communicate with different kinds of low level message service
 * vendors through this interface. The messageReceived and onEvent methods will
 * be triggered by the low level message connection and wrap it through a more
 * concrete type of message object. therefore, it should have properly initial
 * the connection object with which this messageHandler bind to.
 * 
 */
public interface ConnectionHandler {

	/**
	 * a callback mechanism. When a connection receives any message from the
	 * other side. It will trigger the messageReceived method of the
	 * corresponding message handler.
	 * 
	 * @param msgStr
	 *            the received message
	 * @param connection
	 *            the connection the message was received on
	 */
	void messageReceived(String msgStr, Connection connection)
			throws DoNotCommit;

	/**
	 * FIXService will publish a connection event to this method.
	 * 
	 * @param connectionEvent
	 *            describe a change of the connection
	 */
	void onEvent(ConnectionEvent connectionEvent);
}
