/*
 * Turns raw message strings from a connection into Message objects for the ConnectionListener, and
 * passes connection events straight through. Plugins see the raw string first. Parsing validates
 * data when the connection asks for it; otherwise it does a full or a simple conversion, chosen by
 * the listener's ConverterToSimpleMessage attribute. Strings that fail to parse or fail in
 * processing are acknowledged as raw strings. Delivered messages are recorded in RecvMsgMapping so
 * that auto-ack connections can acknowledge them after delivery.
 */
package imix.internal.connection;

import imix.Message;
import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;
import imix.internal.msg.MessageConverter;
import imix.internal.msg.MessageUtil;
import imix.internal.msg.RecvMsgMapping;
import imix.internal.plugin.PluginManager;

public class MessageAndEventHandler implements ConnectionHandler {

    private ConnectionListener connectionListener;

    private PluginManager pluginManager;
    
    private final boolean converterToSimpleMessage;

    private IMIXLog log;

    public MessageAndEventHandler(ConnectionListener connectionListener, IMIXLog log, PluginManager pluginManager) {

        this.connectionListener = connectionListener;
        this.log = SLFLogFactory.getStaticLogger("MsgEventHandler");
        this.pluginManager = pluginManager;
        
        // When present, the attribute must be a Boolean or the cast throws ClassCastException;
        // when absent, full conversion is used.
        Object obj = connectionListener.getAttribute("ConverterToSimpleMessage");
        if ( obj != null ) {
        	this.converterToSimpleMessage = (Boolean)obj;
        }
        else {
        	this.converterToSimpleMessage = false;
        }
    }

    /**
     * A DoNotCommit, whether thrown by conversion or by the listener, removes the mapping and is
     * rethrown with no ack of any kind. Any other exception is logged and the raw string is acked.
     */
    public void messageReceived(String msg, Connection connection) throws DoNotCommit {

    	pluginManager.handler_recvMsg(msg, connection);
    	
        Message message = null;
        
        log.debug("msg str from:" + connection + " | " + (msg == null ? null : MessageUtil.removePassword(msg)));
        
        boolean isDoNotCommit=false;
        try {
        	// Data validation takes precedence over the simple-message setting.
        	if ( connection.doDataValidation() ) {
        		message = MessageConverter.stringToMessage(msg, false, true );
        	}
        	else if ( !this.converterToSimpleMessage ) {
        		message = MessageConverter.stringToMessage(msg, false, false );
        	}
        	else {
        		message = MessageConverter.stringToSimpleMessage(msg, false );
        	}
        	
            // A null parse result is acked as a raw string; since message stays null, the finally
            // block adds no second ack.
            if (message == null) {

                log.warn("message parse error, get null object from string");
                sendAck(msg, connection);
            }
            else {
                // drop tag 97 from the header when it is set to false
                if (message.getHeader().isSetField(97)) {

                    if (!message.getHeader().getBoolean(97)) {
                        message.getHeader().removeField(97);
                    }
                }

                // The mapping is recorded before the listener runs because the catch and finally
                // blocks check it to decide whether to clean up or to ack.
                RecvMsgMapping.addMapping(message, msg);
                this.connectionListener.onMessageReceived(message, connection);
            }
        }  catch (Exception e) {
        	if (message != null && RecvMsgMapping.getMsgStr(message) != null) {
        		log.info( "get exception, remove message from RecvMsgMapping" );
        		RecvMsgMapping.removeMapping(message);
        	}

        	isDoNotCommit = e instanceof DoNotCommit;
        	if ( isDoNotCommit ) {
        		throw (DoNotCommit) e;
        	}

        	log.warn(e.getMessage(), e);
        	sendAck(msg, connection);
        	return ;
		}  finally {
            // Auto-ack runs only when delivery did not end in DoNotCommit and RecvMsgMapping still
            // returns a string for the message.
            if (connection.isAutoAck() && !(isDoNotCommit)) {
            	if (message != null && RecvMsgMapping.getMsgStr(message) != null) {
                	log.info( "<oa< (auto), remove message from RecvMsgMapping" );
                	connection.ack(message);
            	}
            }
        }
        

    }

    public void onEvent(ConnectionEvent connectionEvent) {

        this.connectionListener.onConnectionEvent(connectionEvent);
    }
    
    /**
     * Acks by raw string and logs the outcome with any password removed; a false return is only
     * logged.
     */
    private void sendAck(String message, Connection connection ) {
    	
    	if ( connection.ack(message) ) {
    		log.info("<oa< " + MessageUtil.removePassword(message) );
    	}
    	else {
    		log.warn("<oa< failed " + MessageUtil.removePassword(message) );
    	}
    }

}
