/*
 * Tracks each message through the engine's send and receive stages as a MsgRecord with times.
 * Records are keyed by the message's string form in a concurrent sorted map. session_sendMsg
 * creates records for sent messages and handler_recvMsg for received ones. The other hooks look a
 * record up through SendMsgMapping or RecvMsgMapping and only add a time, warning when none is
 * found. setApplication must run before start or stop because it creates the log and the agent
 * that exports this plugin over JMX.
 */
package imix.internal.plugin.msgmon;

import imix.Message;
import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.connection.Connection;
import imix.internal.msg.MessageUtil;
import imix.internal.msg.RecvMsgMapping;
import imix.internal.plugin.MessagePlugin;
import imix.internal.session.AbstractSession;

import java.util.SortedMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MsgMonitorPlugin implements MessagePlugin {

    /**
     * Created in setApplication and null until then.
     */
    private MsgMonitorAgent msgMonitorAgent;

    public final static String NAME = "MsgMonitor";

    Application application;
    IMIXLog log;

    /**
     * The HTML adaptor's port as text, parsed by MsgMonitorAgent.
     */
    String port;

    /**
     * 实时记录所有 Message 的产生到处理的中间状态的时间
     */
    private SortedMap<String, MsgRecord> messages;

    /**
     * At most this many records are kept; the oldest is dropped first.
     */
    private static final int MAX_RECORDS = 1000;

    /**
     * The keys of the records in the order they were put.
     */
    private final BlockingQueue<String> recordKeys = new LinkedBlockingQueue<String>();

    /**
     * 已收到和已发送的 Message 总数
     */
    public static long totalIn = 0;

    /**
     * Static, so the counts add up over every plugin instance in the JVM. session_sendMsg and
     * listener_onMessage increment them, and printAllMsgs reads them.
     */
    public static long totalOut = 0;

    public MsgMonitorPlugin() {
        // Without an argument the adaptor uses port 8082.
        this("8082");
    }

    public MsgMonitorPlugin(String port) {
        this.port = port;
        // The map keeps keys in string order, not in the order they arrive; recordKeys keeps that
        // arrival order for eviction.
        messages = new ConcurrentSkipListMap<String, MsgRecord>();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void setApplication(Application application) {
        this.application = application;
        this.log = application.getLogFactory().getLogger(NAME);
        // The log is set first because the Messages bean that export creates copies it through
        // getLog().
        msgMonitorAgent = new MsgMonitorAgent(port);
        msgMonitorAgent.export(this);
    }

    @Override
    public void start() {
        // Throws NullPointerException if setApplication has not run, since the agent is created
        // there.
        msgMonitorAgent.start();
        log.info("MsgMonitorPlugin started, with msgMonitorAgent started at port:" + port);
    }

    @Override
    public void stop() {
        msgMonitorAgent.stop();
        log.info("MsgMonitorPlugin stopped");
    }

    /**
     * 在 Session 发送 Message 之前记录这个 Message 的字符串形式
     * 
     * @param msgStr
     *            原始 Message
     * @param connection
     * @param session
     */
    @Override
    public void session_sendMsg(String msgStr, Connection connection, AbstractSession session) {
        totalOut++;

        // The record is stored under the key SendMsgMapping gives for msgStr. session_recvAck
        // looks up the same key and then removes the mapping.
        SendMsgMapping.addMapping(msgStr, msgStr);
        MsgRecord msgRecord = new MsgRecord();
        msgRecord.setSendMsgTime();
        msgRecord.setMessage(msgStr);
        putRecord(SendMsgMapping.getMsgStr(msgStr), msgRecord);
        if (log.isDebugEnabled()) {
            log.debug("session_sendMsg: " + MessageUtil.removePassword(msgStr) + " | " + connection + " | " + session);
        }
    }

    /**
     * 在将 Message 发送给对手方之前记录时间
     * 
     * @param message
     * @param connection
     */
    @Override
    public void connection_sendAck(String message, Connection connection) {
        // Looks up the raw string without any mapping, so a record is found only when message
        // equals its stored key.
        MsgRecord msgRecord = messages.get(message);
        if (msgRecord == null) {
            log.warn("connection_sendAck error, can not get message: " + MessageUtil.removePassword(message) + " | " + connection);
        } else {
            msgRecord.setSendAckTime();
            if (log.isDebugEnabled()) {
                log.debug("connection_sendAck: " + MessageUtil.removePassword(message) + " | " + connection);
            }
        }
    }

    /**
     * 将从对手方收到的 Message 映射回本方 Message 记录后记录时间
     * 
     * @param msgStr
     * @param connection
     * @param session
     */
    @Override
    public void session_recvAck(String msgStr, Connection connection, AbstractSession session) {
        // The key is resolved before the mapping for msgStr is removed below. The removal happens
        // whether or not a record is found.
        String msg = SendMsgMapping.getMsgStr(msgStr);
        MsgRecord msgRecord = messages.get(msg);

        SendMsgMapping.removeMapping(msgStr);

        if (msgRecord == null) {
            log.warn("session_recvAck error, can not get message: " + MessageUtil.removePassword(msgStr) + " | " + connection);
        } else {
            msgRecord.setRecvAckTime();
            if (log.isDebugEnabled()) {
                log.debug("session_recvAck: " + MessageUtil.removePassword(msgStr) + " | " + connection);
            }
        }
    }

    /**
     * Handler 收到 Message 字符串后记录时间
     * 
     * @param message
     * @param connection
     */
    @Override
    public void handler_recvMsg(String message, Connection connection) {
        MsgRecord msgRecord = new MsgRecord();
        msgRecord.setHdlRecvMsgTime();

        // A receive always starts a fresh record. If the same text is already a key, the old
        // record is replaced and its place in the eviction order is kept.
        putRecord(message, msgRecord);

        if (log.isDebugEnabled()) {
            log.debug("handler_recvMsg: " + MessageUtil.removePassword(message) + " | " + connection);
        }
    }

    /**
     * 在 SM 处理之前记录时间
     * 
     * @param message
     * @param connection
     *            可能为 null
     */
    @Override
    public void sm_processMsg(Message message, Connection connection) {
        String msg = RecvMsgMapping.getMsgStr(message);
        // Unlike the later hooks, a missing string form does not return early here; it falls
        // through to the same warning.
        MsgRecord msgRecord = msg == null ? null : messages.get(msg);
        if (msgRecord == null) {
            log.warn("sm_processMsg error, can not get message: " + MessageUtil.removePassword(message.toString()) + " | " + connection);
        } else {
            msgRecord.setMessage(message);
            msgRecord.setSmRecvTime();
            if (log.isDebugEnabled()) {
                log.debug("sm_processMsg: " + MessageUtil.removePassword(message.toString()) + " | " + connection);
            }
        }
    }

    /**
     * 在 Session 处理之前记录时间
     * 
     * @param message
     * @param connection
     * @param session
     */
    @Override
    public void session_processMsg(Message message, Connection connection, AbstractSession session) {
        String msg = RecvMsgMapping.getMsgStr(message);
        if (msg == null) {
            log.warn("can not find message's string form in RecvMsgMapping in session_processMsg: " + MessageUtil.removePassword(message.toString()));
            return;
        }
        MsgRecord msgRecord = messages.get(msg);

        if (msgRecord == null) {
            log.warn("session_processMsg error, can not get message: " + MessageUtil.removePassword(message.toString()) + " | " + connection);
        } else {
            msgRecord.setSessionRecvTime();
            if (log.isDebugEnabled()) {
                log.debug("session_processMsg: " + MessageUtil.removePassword(message.toString()) + " | " + connection);
            }
        }
    }

    /**
     * 在 Listener 收到 Message 后记录时间
     * 
     * @param message
     * @param session
     */
    @Override
    public void listener_onMessage(Message message, AbstractSession session) {
        // Counted before the lookup, so messages with no record still add to totalIn.
        totalIn++;
        String msg = RecvMsgMapping.getMsgStr(message);
        if (msg == null) {
            log.warn("can not find message's string form in RecvMsgMapping in listener_onMessage: " + MessageUtil.removePassword(message.toString()));
            return;
        }
        
        MsgRecord msgRecord = messages.get(msg);
        if (msgRecord == null) {
            log.warn("listener_onMessage error, can not get message: " + MessageUtil.removePassword(message.toString()) + " | " + session);
        } else {
            msgRecord.setListenerRecvTime();
            if (log.isDebugEnabled()) {
                log.debug("listener_onMessage: " + MessageUtil.removePassword(message.toString()) + " | " + session);
            }
        }
    }

    /**
     * 在 Listener 处理每一步都记录时间
     * 
     * @param stepName
     * @param message
     */
    @Override
    public void listener_porcessMessage(String stepName, Message message) {
        String msg = RecvMsgMapping.getMsgStr(message);
        if (msg == null) {
            log.warn("can not find message's string form in RecvMsgMapping in listener_porcessMessage with step: " + stepName + " "
                    + MessageUtil.removePassword(message.toString()));
            return;
        }
        MsgRecord msgRecord = messages.get(msg);
        if (msgRecord == null) {
            log.warn("listener_porcessMessage error, can not get message: " + MessageUtil.removePassword(message.toString()) + " | " + stepName);
        } else {
            msgRecord.setListenerProcessTime(stepName);
            if (log.isDebugEnabled()) {
                log.debug("listener_porcessMessage: " + MessageUtil.removePassword(message.toString()) + " | " + stepName);
            }
        }
    }

    /**
     * The key joins recordKeys only when it is new, so replacing a record does not move it in the
     * eviction order. The oldest keys are then dropped until at most MAX_RECORDS remain. For
     * example, with 1000 keys held, a new 1001st key raises the count to 1001, and the first key
     * put is removed from both the queue and the map.
     */
    private void putRecord(String key, MsgRecord msgRecord) {
        if (messages.put(key, msgRecord) == null) {
            recordKeys.add(key);
        }
        while (recordKeys.size() > MAX_RECORDS) {
            messages.remove(recordKeys.poll());
        }
    }

    /**
     * @return the log
     */
    public IMIXLog getLog() {
        return log;
    }

    /**
     * @return the messages
     */
    public SortedMap<String, MsgRecord> getMessages() {
        // Returns the live map, not a copy; Messages reads and reports it directly.
        return messages;
    }

    /**
     * @return the msgMonitorAgent
     */
    public MsgMonitorAgent getMsgMonitorAgent() {
        return msgMonitorAgent;
    }

    /**
     * @return the port
     */
    public String getPort() {
        return port;
    }

}
