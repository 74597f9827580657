package imix.internal;

/**
 * ConnectionListener 用于底层连接的监听器
 * SessonListener 用于会话的监听器
 * OperatorListener 用于操作会话的监听器
 * 
 *
 */
public enum ListenerType {
	/**
	 * Application picks OPERATORLISTENER for an OperatorListener and SESSIONLISTENER otherwise.
	 */
	CONNECTIONLISTENER, SESSIONLISTENER, OPERATORLISTENER;
}
