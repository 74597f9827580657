/*
 * Holds a static, concurrently readable map from a message key to its string form. addMapping
 * stores an entry, removeMapping drops it, and getNotAckedMsgNum reports how many entries remain.
 */
package imix.internal.plugin.msgmon;

import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SendMsgMapping {
  private static IMIXLog log=SLFLogFactory.getStaticLogger("SendMsgMap");
  private static Map<String, String> msgObject2Str = new ConcurrentHashMap<String, String>();
  public  static void addMapping(String message, String msgstr){
    if ( log.isDebugEnabled() ){
      log.debug("addMapping: "+msgstr);
    }
    msgObject2Str.put(message,msgstr);
    // print() builds its full string even when debug logging is off, because the argument is
    // evaluated before log.debug is called.
    log.debug(print());
  }
  public  static String getMsgStr(String message){
    return msgObject2Str.get(message);
  }
  public  static void removeMapping(String message){
    if ( log.isDebugEnabled() ){
      log.debug("removeMapping: "+message);
    }

    msgObject2Str.remove(message);
    log.debug(print());
  }
  public static String print(){
    String str="mapsize: "+msgObject2Str.size();
    Iterator<String> iterator = msgObject2Str.values().iterator();
    while(iterator.hasNext()){
      String s = iterator.next();
      str +="\n"+s;
    }
    return str;
  }
  public static long getNotAckedMsgNum(){
    return msgObject2Str.size();
  }
}
