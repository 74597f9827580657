/*
 * Base class for application listeners. It receives raw messages and connection events from the
 * connection layer and forwards them to the SessionManager, which Application installs right after
 * creating that manager. Subclasses implement the per-session callbacks onSessionEvent and
 * onMessageReceived(Message, AbstractSession). A static attribute map is shared by every instance.
 */
package imix.internal;

import imix.Message;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.ConnectionListener;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageCracker;
import imix.internal.session.AbstractSession;
import imix.internal.session.SessionEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * imix的应用监听器，实现类需要实现onMessageReceived()onSessionEvent()
 */
public abstract class SessionListener extends MessageCracker implements ConnectionListener {
	/**
	 * Null until Application calls setSessionManager; both forwarding methods below dereference
	 * it.
	 */
	protected SessionManager sessionManager;

	protected IMIXLog log;
	
	public SessionListener(IMIXLog log) {
		this.log = log;
	}

	/**
	 * 定制的事件可以在此处回调。
	 * 
	 * @param event 会话的事件
	 */
	public abstract void onSessionEvent(SessionEvent event);
	
	/**
	 * 收到新消息之后的回调方法
	 * 
	 * @param message 消息
	 * @param session 对应的会话句柄
	 * @throws DoNotCommit异常
	 * 		当发生该异常时，消息的序列号会回退。
	 */
	public abstract void onMessageReceived(Message message, AbstractSession session) throws DoNotCommit;

	
	/**
	 * 收到新消息之后的回调方法，交给sessionManager按连接处理该消息
	 * 
	 * @param message 消息
	 * @param connection 对应的连接句柄
	 * @throws DoNotCommit异常
	 * 		当发生该异常时，消息的序列号会回退。
	 */
	public void onMessageReceived(Message message, Connection connection) throws DoNotCommit {

	  if(log.isDebugEnabled()){
	    log.debug("Message:" + message + " on connection " + connection);
	  }
		
		// DoNotContinue from processing is logged as a warning and swallowed, while DoNotCommit
		// passes on to the caller.
		try {
		  sessionManager.processMessage(message, connection);
		} catch (DoNotContinue e) {
		    log.warn(e.getMessage(), e);
		}
  }

	/**
	 * 收到连接事件之后的回调方法。
	 * @param connectionEvent 连接事件
	 */
	public void onConnectionEvent(ConnectionEvent connectionEvent) {
	  
	  log.debug("Event:" + connectionEvent.getType() +  " on connection " + connectionEvent.getConnection());

	  sessionManager.processConnectionEvent(connectionEvent);
	  
  }
	
	/**
	 * 内部方法，使得Listener也有一份sessionManager
	 * @param sessionManager
	 */
	void setSessionManager(SessionManager sessionManager){
		this.sessionManager = sessionManager;
	}
	
	/**
	 * 所有监听器共享的属性表
	 */
	private static Map<String,Object>  listenerAttribute = new ConcurrentHashMap<String,Object>();
	

	/**
	 * ConcurrentHashMap rejects null keys and values, so a null key here, or a null value in
	 * setAttribute, throws NullPointerException; an absent key returns null.
	 */
	public Object getAttribute(String key) {
		return listenerAttribute.get(key);
	}

	public void setAttribute(String key, Object value) {
		listenerAttribute.put(key,value);
	}
}
