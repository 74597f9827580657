/*
 * Sets up an HTML adaptor for a port in the JVM's platform MBean server and registers a Messages
 * bean for a plugin there. start and stop act only on the adaptor. Errors are printed and
 * swallowed, so a failed setup leaves the adaptor null and start and stop do nothing.
 */
package imix.internal.plugin.msgmon;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 
 * 初始化相应的 AdapterServer
 *
 */
public class MsgMonitorAgent {

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    HtmlAdaptorServer adapter;

    public MsgMonitorAgent(String port) {
        try {
            ObjectName adapterName = new ObjectName("imix:name=htmladapter,port=" + port);

            // When an adaptor for this port is already registered, for example by another plugin,
            // this instance keeps no adaptor, and its start and stop do nothing.
            if (server.isRegistered(adapterName)) {
                System.out.println("imix:name=htmladapter isRegistered! ");
            } else {

                // A non-numeric port throws NumberFormatException, which the catch below prints.
                adapter = new HtmlAdaptorServer(Integer.parseInt(port));
                server.registerMBean(adapter, adapterName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void export(MsgMonitorPlugin msgMonitor) {
        MessagesMBean msgMonitorMBean = new Messages(msgMonitor);
        try {
            // The name comes from the plugin's name, so exporting a second plugin with the same
            // name fails registration and is only printed.
            ObjectName objectName = new ObjectName("imix:name=" + msgMonitorMBean.getName());
            server.registerMBean(msgMonitorMBean, objectName);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the constructor could not make the adapter.
     */
    public void start() {
        if (adapter != null) {
            adapter.start();
        }
    }

    public void stop() {
        if (adapter != null) {
            adapter.stop();
        }
    }

}
