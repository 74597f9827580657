/*
 * Publishes the engine's common parameters through the agent's MBean server. exportCommon wraps a
 * Map in an InternalAPIStat and registers it under one fixed IMIXCOMMON name. The server it uses
 * was created by the base constructor, so this works on any built agent.
 */
package imix.internal.plugin.monitor.jmxserver;

import imix.internal.plugin.monitor.InternalAPIStat;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public abstract class AIMIXMonitorAgent extends AMonitorAgent {
    private Logger logger = Logger.getLogger(AIMIXMonitorAgent.class.getName());

    /**
     * @param objDomain
     * @param configFile
     * @param needlog
     * @throws IOException
     */
    public AIMIXMonitorAgent(String objDomain, String configFile, boolean needlog) throws IOException {
        super(objDomain, configFile, needlog);
    }

    /**
     * 通用参数可抽象为 Map 来表示，这是 imix 引擎稳定而又不同的部分，方便导出变化
     * 
     * @param paraObj
     */
    public void exportCommon(Object paraObj) {
        if (paraObj == null)
            throw new IllegalArgumentException();
        ObjectName objName = null;
        try {
            // A non-Map argument is ignored without any message. A second Map fails registration
            // because the name never changes, and that JMException is only logged.
            if (paraObj instanceof Map) {
                objName = new ObjectName("IMIXCOMMON:name=" + InternalAPIStat.class.getName());
                InternalAPIStat apiCommonStat = new InternalAPIStat((Map) paraObj);
                m_mbeanSrv.registerMBean(apiCommonStat, objName);
            }
        }
        catch (JMException ex) {
            logger.warn(this, ex);
        }
    }

}
