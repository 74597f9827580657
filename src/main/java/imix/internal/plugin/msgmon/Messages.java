/*
 * Acts as the message monitor's MBean. It holds the plugin's live record map and log. printAllMsgs
 * builds a report whose lines are joined by <p> markers: throughput, the record count, then
 * records sorted by MsgRecordIDComparator. Each report line is also written to the log. Throughput
 * is measured against counters and a time held in static fields, so each call also starts the
 * window for the next one.
 */
package imix.internal.plugin.msgmon;

import imix.internal.IMIXLog;
import imix.internal.msg.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * 实例化相应的 MBean
 *
 */
public class Messages implements MessagesMBean {

    private SortedMap<String, MsgRecord> messages;

    IMIXLog log;

    private String name;

    MsgMonitorPlugin msgMonitor;

    /**
     * 
     * @param msgMonitor
     */
    public Messages(MsgMonitorPlugin msgMonitor) {
        // The map is the one the plugin keeps writing to, so each report sees records added since
        // the bean was created.
        this.messages = msgMonitor.getMessages();
        this.log = msgMonitor.getLog();
        this.name = msgMonitor.getName();
        this.msgMonitor = msgMonitor;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * @return the messages
     */
    public Map<String, MsgRecord> getMessages() {
        return messages;
    }

    private static String result = "";

    private static long lastTotalIn = 0;
    private static long lastTotalOut = 0;

    /**
     * Set when the class loads, so the first report's speed covers the time since then.
     */
    private static long lastcheckTime = System.currentTimeMillis();

    public synchronized String printAllMsgs() {
        result = "";

        // 速度
        long duration = (System.currentTimeMillis() - lastcheckTime) / 1000;
        if (duration <= 0) {
            duration = 1;
        }
        String inSpeed = (MsgMonitorPlugin.totalIn - lastTotalIn) / duration + " ";
        String inAll = MsgMonitorPlugin.totalIn + "";

        String outSpeed = (MsgMonitorPlugin.totalOut - lastTotalOut) / duration + " ";
        String outAll = MsgMonitorPlugin.totalOut + "";

        writeToResult("speed(in/out): " + inSpeed + "/" + outSpeed + "\t\t\t\t all(in/out): " + inAll + "/" + outAll);

        lastTotalIn = MsgMonitorPlugin.totalIn;
        lastTotalOut = MsgMonitorPlugin.totalOut;
        lastcheckTime = System.currentTimeMillis();

        writeToResult("current message size: " + messages.size());
        writeToResult("all messages:");
        // The values are copied into a list so they can be sorted by the comparator instead of by
        // the map's key order.
        List<MsgRecord> list = new CopyOnWriteArrayList<MsgRecord>();

        for (MsgRecord msgRecord : messages.values()) {
            list.add(msgRecord);
        }

        MsgRecordIDComparator msgRecordIDComparator = new MsgRecordIDComparator();
        Collections.sort(list, msgRecordIDComparator);

        int j = list.size();
        for (int i = 0; i < j; i++) {
            MsgRecord msgRecord = list.get(i);
            // Only records whose text is longer than 50 characters are listed; shorter ones count
            // in the size line but are not shown.
            if (msgRecord.toString().length() > 50) {
                writeToResult(list.get(i).toString());
            }
        }
        return result;
    }

    private void writeToResult(String str) {
        result += str + "<p>";
        // The report keeps the raw text, while the log receives it after removePassword.
        log.info(MessageUtil.removePassword(str));
    }

    /**
     * Logs, but does not return, the records flagged isPossError, sorted the same way as
     * printAllMsgs.
     */
    public void printErrorMsgs() {
        List<MsgRecord> list = new CopyOnWriteArrayList<MsgRecord>();

        for (MsgRecord msgRecord : messages.values()) {
            if (msgRecord.isPossError()) {
                list.add(msgRecord);
            }
        }

        log.info("current PossError message size: " + list.size());
        log.info("PossError messages:");

        MsgRecordIDComparator msgRecordIDComparator = new MsgRecordIDComparator();
        Collections.sort(list, msgRecordIDComparator);

        for (MsgRecord msgRecord : list) {
            log.info(MessageUtil.removePassword(msgRecord.toString()));
        }

    }

}
