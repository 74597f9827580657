/*
 * Collects message-traffic statistics for a JMX monitor agent. handler_recvMsg and session_sendMsg
 * increment cumulative inbound and outbound counters. start exports the Application to the agent,
 * starts the agent and schedules a TimerTask every second; each run calls checkState, which turns
 * counter growth into per-second rates and copies the not-yet-acknowledged counts. InternalAPIStat
 * reads these values through the getters. setApplication and setAMonitorAgent must come before
 * start, and stop needs a prior start because it uses the future and executor that start created.
 */
package imix.internal.plugin.monitor;

import imix.Message;
import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;
import imix.internal.connection.Connection;
import imix.internal.msg.RecvMsgMapping;
import imix.internal.plugin.MessagePlugin;
import imix.internal.plugin.monitor.jmxserver.AIMIXMonitorAgent;
import imix.internal.plugin.msgmon.SendMsgMapping;
import imix.internal.session.AbstractSession;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class APIMonitorPlugin  implements MessagePlugin {
	
	public static final String NAME = "APIMonitorPlugin";
	private static IMIXLog log = SLFLogFactory.getStaticLogger(APIMonitorPlugin.NAME);
	
	AIMIXMonitorAgent monitorAgent;
	Application application;
	
	public void setAMonitorAgent(AIMIXMonitorAgent jmxAgent) {
		this.monitorAgent = jmxAgent;
	}

	public String getName() {
		
		return APIMonitorPlugin.NAME;
	}

	public void setApplication(Application application) {
		this.application = application;
		// log is static, so this replaces the logger for every instance with one from the
		// application's log factory.
		log = application.getLogFactory().getLogger(APIMonitorPlugin.NAME);
	}

	public void start() {
		Map map = new HashMap();
		map.put(Application.class, application);
		// The map is keyed by Application.class, the same key InternalAPIStat's constructor reads.
		monitorAgent.exportCommon(map);
		try {
			monitorAgent.start();
			log.info(APIMonitorPlugin.NAME + " started");
		} catch (IOException e) {
			// A failed agent start is only logged; sampling is still scheduled below.
			log.warn(e.getMessage(), e);
			log.info(APIMonitorPlugin.NAME +  " failed");
		}
		timerTask = new TimerTask();
		// The null check stops a repeated start from creating a second executor, and stop resets
		// future so a later start schedules again. With a fixed delay, each sample starts one
		// second after the previous one ends.
		if(future == null) {
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			future = scheduledExecutorService.scheduleWithFixedDelay(timerTask, 1, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Cancels without interrupting a sample already running, and shuts down this instance's
	 * executor; the next start makes a new one.
	 */
	public void stop() {
		future.cancel(false);
		future = null;
		scheduledExecutorService.shutdown();
		monitorAgent.close();
		log.info(APIMonitorPlugin.NAME + " stopped");
	}
	
	public void handler_recvMsg(String msgStr, Connection connection) {
		messageIn += 1;
	}

	public void listener_onMessage(Message message, AbstractSession session) {
		
	}
	
	public void session_processMsg(Message message, Connection connection, AbstractSession session) {
		
	}

	public void session_recvAck(String msgStr, Connection connection, AbstractSession session) {
		
	}
	
	public void session_sendMsg(String msgStr, Connection connection, AbstractSession session) {
		messageOut += 1;
	}
	
	public void sm_processMsg(Message message, Connection connection) {
		
	}

	public long getAllInMsgNum() {
		return messageIn;
	}

	public long getAllOutMsgNum() {
		return messageOut;
	}
	
	private long messageIn = 0;
	private long messageOut = 0;

	public void connection_sendAck(String msgStr, Connection connection) {
		
	}

	public void listener_porcessMessage(String stepName, Message message) {
		
	}	
	
	private ScheduledExecutorService scheduledExecutorService;
	private Future future;
	private TimerTask timerTask;
	
	/**
	 * Set at construction, so the first sample measures from when the plugin was created, not from
	 * start.
	 */
	private long lastCheckTime = System.currentTimeMillis();
	private long lastMsgInAll = 0;
	private long lastMsgOutAll = 0;
	private static long lastcheckTime = System.currentTimeMillis();
	private long msgInSpeed = 0;
	private long msgOutSpeed = 0;
	private long msgNumOfNotRecvAck = 0;
	private long msgNumOfNotSendAck = 0;
	
	public void checkState() {
		long msgInAll = getAllInMsgNum();
		long msgOutAll = getAllOutMsgNum();
		long checkTime = System.currentTimeMillis();
		// Whole seconds by integer division, so rates are truncated: 2500 ms elapsed with 30 new
		// inbound messages gives duration 2 and msgInSpeed 15.
		long duration = (checkTime - lastCheckTime) / 1000;
		msgInSpeed  = (msgInAll - lastMsgInAll) / duration;
		msgOutSpeed = (msgOutAll - lastMsgOutAll) / duration;
		//update value
		lastCheckTime = checkTime;
		lastMsgInAll = msgInAll;
		lastMsgOutAll = msgOutAll;
		// Copied from each mapping class's static getNotAckedMsgNum at every sample; between
		// samples the getters return the last copy.
		msgNumOfNotRecvAck = RecvMsgMapping.getNotAckedMsgNum();
		msgNumOfNotSendAck = SendMsgMapping.getNotAckedMsgNum();
	}

	private class TimerTask implements Runnable {
        public synchronized void run() {
        	// The catch is needed because if one run of a scheduleWithFixedDelay task throws, the
        	// executor suppresses all later runs, and sampling would stop for good.
        	try {
        		checkState();
			} catch (Exception e) {
				log.warn("Error during timer processing", e);
			}
		}
    }
	
	public long getMessageIn() {
		return messageIn;
	}

	public long getMessageOut() {
		return messageOut;
	}
	
	public long getMsgInSpeed() {
		return msgInSpeed;
	}

	public long getMsgOutSpeed() {
		return msgOutSpeed;
	}
	
	public long getMsgNumOfNotRecvAck() {
		return msgNumOfNotRecvAck;
	}

	public long getMsgNumOfNotSendAck() {
		return msgNumOfNotSendAck;
	}
}
