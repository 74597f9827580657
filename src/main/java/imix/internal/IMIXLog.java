/*
 * Logging contract used across the framework: hooks for session events and incoming or outgoing
 * message text, plus levelled debug, info, warn and error output with level checks.
 */
package imix.internal;

public interface IMIXLog {
	
  public  void onIncoming(String message);

  public  void onOutgoing(String message);

  public  void onEvent(String text);

  void debug(String text);
  
  void debug(String text, Throwable e);
  
  void info(String text);
  
  void error(String text);
  
  void error(String text, Throwable e);
  
  void warn(String text);
  
  void warn(String text, Throwable e);
  
  boolean isDebugEnabled();
  
  boolean isInfoEnabled();
  
  boolean isWarnEnabled();
  
  boolean isErrorEnabled();
}
