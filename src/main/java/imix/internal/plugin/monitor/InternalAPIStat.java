/*
 * Read-only management bean that answers monitoring queries from the Application and the
 * registered APIMonitorPlugin. The constructor takes a map holding the Application under the key
 * Application.class and looks the plugin up by its NAME. The plugin must therefore already be
 * registered, or every traffic getter fails on a null reference.
 */
package imix.internal.plugin.monitor;

import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;
import imix.internal.connection.Connection;
import imix.internal.session.AbstractSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternalAPIStat implements InternalAPIStatMBean {

	private Map map= null;
	
	Application application;
	APIMonitorPlugin apiMonitor;
	
	/**
	 * A millisecond timestamp taken at construction, not an elapsed time.
	 */
	private long upTime = System.currentTimeMillis();
		
	private static IMIXLog log = SLFLogFactory.getStaticLogger("InternalAPIStat");
	
	public InternalAPIStat(Map paraMap ) {
		
		if(paraMap==null){
			throw new IllegalArgumentException();
		}
		this.map      = paraMap;
		application = (Application)map.get(Application.class);
		apiMonitor = (APIMonitorPlugin) application.getPluginsManager().getPlugin(APIMonitorPlugin.NAME);
	}

	public String getAppNodeName() {		
		return application.getConfig().getServiceID();
	}	
	
	public Long getAppUpTime() {
		return upTime;
	}
	
	public Long getMessageIn() {		
		return apiMonitor.getAllInMsgNum();
	}
	
	public Long getMessageOut() {
		return apiMonitor.getAllOutMsgNum();
	}

	public long getMsgInSpeed() {
		return apiMonitor.getMsgInSpeed();
	}
	
	public long getMsgOutSpeed() {		
		return apiMonitor.getMsgOutSpeed();
	}

	public long getMsgNumOfNotRecvAck() {
		return apiMonitor.getMsgNumOfNotRecvAck();
	}

	public long getMsgNumOfNotSendAck() {
		return apiMonitor.getMsgNumOfNotSendAck();
	}

	/**
	 * Returns a new list copied from the session manager's collection, so callers get a snapshot
	 * they can change without affecting the collection the manager returned.
	 */
	public List<Connection> getConnectionStatues() {
		return new ArrayList<Connection>(application.getSessionManager().getAllConnections());
	}
		
	public List<AbstractSession> getSessionStatues() {
		return new ArrayList<AbstractSession>(application.getSessionManager().getAllSessions());
	}

	
}
