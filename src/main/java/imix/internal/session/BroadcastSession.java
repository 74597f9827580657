/*
 * Implements a receive-only session: both send overloads return false without writing anything,
 * and readiness depends only on whether a connection is bound. Inbound messages pass through the
 * base processMessage and then next(Message), which checks the BeginString against the session id
 * before handing the message to the listener. Connection events bind the first connection through
 * bindConnection, which refreshes the ready state, and a lost connection is removed.
 */
package imix.internal.session;

import imix.FieldNotFound;
import imix.Message;
import imix.internal.IMIXLog;
import imix.internal.SessionListener;
import imix.internal.SessionManager;
import imix.internal.cfg.SessionInfo;
import imix.internal.connection.Connection;
import imix.internal.connection.ConnectionEvent;
import imix.internal.connection.DoNotCommit;
import imix.internal.connection.DoNotContinue;

public class BroadcastSession extends AbstractSession {

	public BroadcastSession(SessionInfo sessionInfo, IMIXLog log, SessionListener sessionListener,
			SessionManager sessionManager) {
		super(sessionInfo, log, sessionListener, sessionManager);
	}

	@Override
	public boolean send(Message message) {
		// Nothing is ever written; callers always get false.
		return false;
	}

	@Override
	public boolean send(Message message, boolean iniHeader, boolean updateSendingTime) {
		return false;
	}
	
	/**
	 * set the sessionready to be false
	 */
	public void setStop() {
		super.setStop();
		setReady(false);
	}

	protected void updateReadyState() {
		super.updateReadyState();
		if(connection == null) {
			setReady(false); // this session is not ready until a connection is bound
		} else {
			setReady(true);
		}
	}	
	
	@Override
	public void setReady(boolean ready) {
		super.setReady(ready);
	}

	@Override
	public void next() {
	}
	
	public void next(Message message) throws DoNotCommit{
		try {
			// 8 = BeginString
			String beginString = message.getHeader().getString(8);
			// A version mismatch is only logged, and the message is still delivered to the
			// listener.
			if (!beginString.equals(sessionID.getBeginString())) {
				log.error("Unsupported version");
			}
			
			callListenerMsg(message);
		} catch (FieldNotFound e) {
			// If the header has no BeginString, the error is logged and the listener is not
			// called.
			log.error(new StringBuilder("Cannot find the field: ").append(e.field).toString(), e);
		}
	}
	
	@Override
	public void processMessage(Message message, Connection connection) throws DoNotCommit, DoNotContinue {
		super.processMessage(message, connection);
		next(message);
	}

	@Override
	public void processConnectionEvent(ConnectionEvent connectionEvent) {
		Connection connection = connectionEvent.getConnection();
		switch (connectionEvent.getType()) {
		case CREATED:
			onConnectionCreated(connection);
			break;
		case LOST:
			onConnectionLost();
			break;
		default:
			break;
		}
	}

	public boolean onConnectionCreated(Connection connection) {
		// The first connection is bound, and the method returns true.
		if (getConnection() == null) {
			bindConnection(connection);

			return true;
		}

		// Another connection is only logged and is left open, not disconnected.
		if (getConnection() != connection) {
			log.warn("Not bind！ original connection: " + getConnection()
					+ " coming  connection: " + connection);
			return false;
		}
		// The already bound connection arriving again also returns false.
		return false;
	}

	public void onConnectionLost() {
		removeConnectionOnConnectionLost();
	}

	public void bindConnection(Connection connection) {
		super.bindConnection(connection);
		log.debug("updateReadyState when onconnect");
		// This runs after the base binding so that the connection field is set before the ready
		// state is recomputed.
		updateReadyState();		
	}
}
