/*
 * Adapts an SLF4J logger named by the category to IMIXLog. Level methods pass straight through,
 * while the event and message hooks log at info level with a direction prefix only when their flag
 * is on.
 */
package imix.internal;

import imix.internal.msg.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLFLog implements IMIXLog
{
	private String category;
	private final Logger log;
	
	/**
	 * These flags stay false when the one-argument constructor is used, so such a logger drops all
	 * events and messages.
	 */
	boolean logEvents;
  boolean logIncomingMsgs;
  boolean logOutgoingMsgs;
	
	public SLFLog(String category,boolean logEvents,boolean logIncomingMsgs,boolean logOutgoingMsgs)
	{
		this(category);
		this.logEvents = logEvents;
		this.logIncomingMsgs = logIncomingMsgs;
		this.logOutgoingMsgs = logOutgoingMsgs;
	}
	
	public SLFLog(String category) {
		this.category = category;
		
		log = LoggerFactory.getLogger(this.category);
	}
	

	
  public void onEvent(String text)
  {
  	if(logEvents){
  		info(IMIXLogFactory.EVENT + text);
  	}
  }

  public  void onIncoming(String message)
  {
  	if(logIncomingMsgs){
  		// Incoming and outgoing text is passed through MessageUtil.removePassword before it is
  		// written.
  		info(IMIXLogFactory.INCOMMING + MessageUtil.removePassword(message));
  	}
  }

  public  void onOutgoing(String message)
  {
  	if(logOutgoingMsgs){
  		info(IMIXLogFactory.OUTGOING + MessageUtil.removePassword(message));
  	}
  }

	public void debug(String text)
	{
		log.debug(text);
	}
	
	public void debug(String text, Throwable e)
	{
		log.debug(text, e);
	}
	
	public void error(String text)
	{
		log.error(text);
	}
	
	public void error(String text, Throwable e)
	{
		log.error(text, e);
	}
	
	public void warn(String text)
	{
		log.warn(text);
	}
	
	public void warn(String text, Throwable e)
	{
		log.warn(text, e);
	}
	
	public void info(String text)
	{
		log.info(text);
	}

	public boolean isDebugEnabled()
	{
		return log.isDebugEnabled();
	}
	
	public boolean isErrorEnabled()
	{
		return log.isErrorEnabled();
	}
	
	public boolean isInfoEnabled()
	{
		return log.isInfoEnabled();
	}
	
	public boolean isWarnEnabled()
	{
		return log.isWarnEnabled();
	}
}
