package imix.internal.connection;

/**
 * States a low-level connection reports to its monitor. Listeners react to these values.
 */
public enum ConnectionEventType {
	/**
	 * When creating a new low level connection, it should set up a mapping
	 * holder and setting the status to created. When FIXService has finished to
	 * initialize the mapping holder properly, the event will be published to
	 * the user.
	 */
	CREATED,
	/**
	 * When some I/O exception occur, the low level connection will not known
	 * whether it has been decided to reconnect to some other remote services or
	 * not, So the monitor will only get the failed event of a connection and
	 * then derive other statues to it.
	 */
	FAILED,
	/**
	 * When the low level connection lost its connecting, the monitor will also
	 * publish such event to the user.
	 */
	LOST;
}
