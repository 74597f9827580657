/*
 * Management interface for InternalAPIStat; under the standard MBean naming rule each getter here
 * becomes a read-only JMX attribute, such as MessageIn or MsgInSpeed.
 */
package imix.internal.plugin.monitor;

import imix.internal.connection.Connection;
import imix.internal.session.AbstractSession;

import java.util.List;

public interface InternalAPIStatMBean {
    String getAppNodeName();
    Long   getAppUpTime();
    Long   getMessageIn();
    Long   getMessageOut();
    long getMsgInSpeed();
    long getMsgOutSpeed();
    long getMsgNumOfNotSendAck();
    long getMsgNumOfNotRecvAck();
    
    List<Connection>  getConnectionStatues();   
    List<AbstractSession>  getSessionStatues();   
}
