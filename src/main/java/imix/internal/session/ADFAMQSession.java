/*
 * Session that sends messages as raw strings over a single bound connection and passes each
 * processed incoming message to the session listener. Being ready depends only on whether a
 * connection is bound: updateReadyState recomputes it after binding, and setStop clears it.
 * CREATED events bind the first connected connection and drop any different one that arrives
 * later; LOST events remove the current connection.
 */
package imix.internal.session;

import imix.FieldNotFound;
import imix.Message;
import imix.SessionID;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.ConnectionException;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;
import imix.internal.msg.MessageUtil;

public class ADFAMQSession extends AbstractSession{

    public ADFAMQSession(SessionInfo sessionInfo, IMIXLog log,
                         SessionListener sessionListener,
                         SessionManager sessionManager) {
        super(sessionInfo, log, sessionListener, sessionManager);
    }

    public boolean send(Message message) {
        return send(message, false, false);
    }

    public boolean send(Message message, boolean iniHeader, boolean updateSendingTime) {
        // The PossResend flag is set before the message is turned into a string, so it is part of
        // what is logged and sent.
        if (isPossResendNeeded(message)) {
            MessageUtil.setPossResend(message);
        }
        
        SessionID clientSessionID = null;
		try {
			clientSessionID = MessageUtil.getSessionID(message);
		} catch (FieldNotFound e) {
			log.warn(e.getMessage());
		}

        // Readiness comes from updateReadyState and setStop below, so an unbound or stopped
        // session falls straight to the failure path.
        if (isReady() ) {  
            final String msgStr = message.toString();
            log.onOutgoing(msgStr);

            String messageType = null;
            try {
                // tag 35 is MsgType
                messageType = message.getHeader().getString(35);
            } catch (FieldNotFound e) {
                log.error("no message type ", e);
            }

            // The raw string goes out with the client session ID and the message type. Only on
            // success is the last send marked true and the text logged with its password removed.
            if (sendRawWithTypeCheck(msgStr, clientSessionID.toString(), messageType)) {
                setLastMsgSent(true);
                log.info(">ia> "+MessageUtil.removePassword(msgStr));
                return true;
            } else {
            	if(log.isDebugEnabled()) {
            		log.debug("return with no ack received.");
                    log.debug("connection send message failed");
            	}
            }
        } else {
            log.warn("Session is not ready");
        }

        // Both the not-ready case and a failed raw send end here, so the last send is recorded as
        // failed.
        setLastMsgSent(false);
        return false;
    }

    public void setStop() {
        super.setStop();
        // Ready is cleared after the superclass stops, so later sends are refused even while a
        // connection is still bound.
        setReady(false);
    }

    protected void updateReadyState() {
        super.updateReadyState();
        // This replaces whatever the superclass computed: a bound connection alone makes the
        // session ready.
        if (this.connection == null) {
            setReady(false);
        } else {
            setReady(true);
        }
    }

    @Override
    public void processMessage(Message message, Connection connection) throws DoNotCommit, DoNotContinue {
        super.processMessage(message, connection);
        // The listener hears of the message only after the superclass has processed it; if that
        // step throws DoNotCommit or DoNotContinue, the listener is not called.
        callListenerMsg(message);
    }

    public void processConnectionEvent(ConnectionEvent connectionEvent) {
        Connection connection = connectionEvent.getConnection();

        // Event types other than CREATED and LOST are ignored.
        switch(connectionEvent.getType()){
            case CREATED:
                onConnectionCreated(connection);
                break;
            case LOST:
                onConnectionLost();
                break;
        }
    }

    /**
     * Returns true when this connection is, or already was, the bound one. It returns false when
     * the connection is not connected, in which case plugins are told of the session state, or
     * when a different connection is already bound.
     */
    public boolean onConnectionCreated(Connection connection) {
        if (getConnection() == null) {
            if (!connection.isConnected()) {
                getPluginManager().afterSessionStateChanged(this);
                return false;
            }
            this.bindConnection(connection);
            return true;
        } else if (getConnection() != connection) {
            log.warn("Not bind! "+
                    "still using original connection: "+getConnection()+
                    " coming  connection: "+connection);
            log.info("disconnect coming connection: "+connection);

            try {
                connection.disconnect();
                log.info("coming connection disconnected");
            } catch (ConnectionException e) {
                log.warn("disconnect coming connection", e);
            }

            return false;
        }else{
            return true;
        }
    }

    public void onConnectionLost() {
        removeConnectionOnConnectionLost();
    }

    public void bindConnection(Connection connection) {
        super.bindConnection(connection);
        log.debug("updateReadyState when bindConnection");
        // Called after the superclass binds, so the session becomes ready only once the connection
        // is in place.
        updateReadyState();
    }
}
