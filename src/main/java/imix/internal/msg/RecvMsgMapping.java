/*
 * Keeps a process-wide record of received messages still awaiting acknowledgement, mapping each
 * Message object to its raw string. addMapping and removeMapping are synchronized and update a
 * separate counter alongside the map, which addMapping uses as a cap. getMsgStr and print read the
 * concurrent map without taking that lock.
 */
package imix.internal.msg;

import imix.Message;
import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecvMsgMapping {


    private static IMIXLog log = SLFLogFactory.getStaticLogger("RecvMsgMap");

    private static Map<Message, String> msgObject2Str = new ConcurrentHashMap<Message, String>();


    public static synchronized boolean addMapping(Message message, String msgstr) {
    	// The check runs before the increment, so the count can reach 501 before further adds are
    	// refused.
    	if(notAckedMsgNum>500){
    		log.warn("more than 500 messages not been acked, this message will not add");
    		log.warn("current 500 messages：");
    		log.warn(print());
    		return false;
    	}
        msgObject2Str.put(message, msgstr);
        notAckedMsgNum++;
        log.debug("addMapping: " + msgstr + " | " + notAckedMsgNum);
        return true;
    }

    public static String getMsgStr(Message message) {
        return msgObject2Str.get(message);
    }

    public static synchronized void removeMapping(Message message) {
        if (log.isDebugEnabled()) {
            log.debug("removeMapping: " + message);
        }
        msgObject2Str.remove(message);
        notAckedMsgNum--;
    }

    public static String print() {
        String str = "mapsize: " + msgObject2Str.size();
        for (String s : msgObject2Str.values()) {
            str += "\n" + s;
        }
        return str;
    }
	
	/**
	 * Changed only inside the synchronized add and remove methods. It is tracked separately from
	 * the map's size.
	 */
	private static long notAckedMsgNum=0;
	public static long getNotAckedMsgNum(){
		return notAckedMsgNum;
	}
}
