/*
 * Shared constants for the monitor: MBean domain and JMX connector names, numeric message-type
 * codes, session attribute keys, connection and application status codes, notification types, and
 * client-viewer icon and resource paths. Two helpers map a domain to its ObjectName prefix and an
 * application status code to a display label.
 */
package imix.internal.plugin.monitor.common;

public class ConstantDefine {
    //windows 4 WMI execute home
    public static final String WIN_WMIC_HOME = new StringBuilder(String.valueOf(System.getenv("windir"))).append("/system32/wbem/").toString();
    //in CSTP,InHub,ExHub,Machine Agent. 
    public final static String OBJ_DOMAIN_CSTP = "CstpAgent";
    public final static String OBJ_DOMAIN_INHUB = "InHubAgent";
    public final static String OBJ_DOMAIN_EXHUB = "ExHubAgent";
    public final static String OBJ_DOMAIN_MACHINE = "MachineAgent";
    public final static String OBJ_DOMAIN_IMIXCOMMON = "IMIXCOMMON";
    //for jmx connector.
    public final static String OBJ_NAME_RMICONN = "RMIConnector";
    public final static String OBJ_NAME_HTMLADPT="HtmlAdaptor";
    /**
     * Start of a JMX service URL for an RMI connector looked up through an RMI registry.
     */
    public final static String JMX_CONN_URL_PREFIX = "service:jmx:rmi:///jndi/rmi://";
    /**
     * Joined after a domain, it forms an ObjectName prefix such as "CstpAgent:name=", the form
     * getObjectNamePrefix returns.
     */
    public final static String OBJ_NAME_KEY_NAME = ":name=";
    //for message constant type.
    public static final int MSG_CUP_USAGE_RATE = 10000;
    public static final int MSG_MEMORY_USAGE = 10001;
    public static final int MSG_PHYDISK_USAGE = 10002;
    public static final int MSG_CSTP_APP_STAT = 10003;
    public static final int MSG_CSTP_EXHUB_STAT = 10004;
    public static final int MSG_CSTP_MQ_STAT = 10005;
    public static final int MSG_CSTP_USER_STAT = 10006;
    public static final int MSG_INHUB_APP_STAT = 10007;
    public static final int MSG_INHUB_MQ_STAT = 10008;
    public static final int MSG_INHUB_FS_STAT = 10009;
    public static final int MSG_EXHUB_APP_STAT = 10010;
    public static final int MSG_EXHUB_CSTP_STAT = 100011;
    public static final int MSG_EXHUB_FS_STAT = 10012;
    public static final int MSG_EXHUB_AGENT_STAT = 10013;
    
    public static final int MSG_MDC_CLOSE = 20000;
    public static final int MSG_CLIENT_LOGIN = 20001;
    public static final int MSG_HS_SERVER_REPLY = 20002;
    public static final int MSG_HS_CLIENT_REQ = 20003;
    
    public static final String HANDLER_LIST="";
    public static final String HAND_SHAKING_CLIENT_MSG="HOW ARE YOU";
    public static final String HAND_SHAKING_SERVER_MSG="FINE";
    
    public static final String SESSION_RECONNECT_ATTRIBUTE = "RECONNECT";
    public static final String SESSION_CONNECT_CLOSE = "CLOSE";
    public static final String SESSION_ID = "SESSIONID";
    //connection status.
    public static final int CONN_STATUS_CLOSE = 0;
    public static final int CONN_STATUS_PENDING = 1;
    public static final int CONN_STATUS_OPEN = 2;
    
    public static final int APP_STATUS_INACTIVE = 0;
    public static final int APP_STATUS_DISCONNECT = 1;
    public static final int APP_STATUS_ACTIVE = 2;
    
    //notification type.
    public static final String NT_CSTP_USER = "JMX.MONITOR.CSTP.USERSTATUS";
    public static final String NT_CSTP_APPSTATUS = "JMX.MONITOR.CSTP.CSTPAPPSTATUS";
    public static final String NT_EXHUB_AGENT = "JMX.MONITOR.EXTERNAL_HUB.AGENTSTATUS";
    public static final String NT_EXHUB_APPSTATUS = "JMX.MONITOR.EXTERNAL_HUB.EXHUBAPPSTATUS";
    public static final String NT_INHUB_APPSTATUS = "JMX.MONITOR.INTERNAL_HUB.INHUBAPPSTATUS";
    //combobox for client viewer.
    public static final int STATUS_DEACTIVE = 0;
    public static final int STATUS_ACTIVE = 2;
    //for client viewer tree node name
    public static final String TREE_ROOT_OBJ = "TREE ROOT";
    /**
     * Resource paths that begin with a slash, so they are resolved from the classpath root.
     */
    public static final String ICON_TREE_ROOT = "/com/tc/monitor/client/resource/icon/tree_root.gif";
    public static final String ICON_TREE_HOST_ACTIVE = "/com/tc/monitor/client/resource/icon/server_colour.gif";
    public static final String ICON_TREE_HOST_DEACTIVE = "/com/tc/monitor/client/resource/icon/server_black.gif";
    public static final String ICON_TREE_APP_ACTIVE = "/com/tc/monitor/client/resource/icon/app_colour.gif";
    public static final String ICON_TREE_APP_DEACTIVE = "/com/tc/monitor/client/resource/icon/app_black.gif";
    
    /**
     * Base name that MonitorResBundle.getBundle passes to ResourceBundle.getBundle.
     */
    public static final String RES_DEFAULT_BASE = "com.tc.monitor.client.resource.clientviewconf";

    public static final String DATE_PATTERN = "yyyy.MM.dd','HH:mm:ss";
    public static final String HOST_APP_NAME_JOINER = ":";
    
    public static final String DATE_NOT_AVALABLE = "N/A";
    
    /**
     * Compares by calling equals on the constant, so a null domain returns null instead of
     * throwing. OBJ_DOMAIN_IMIXCOMMON and unknown domains also return null. For example,
     * "InHubAgent" gives "InHubAgent:name=".
     */
    public static String getObjectNamePrefix(String agentDomain) {
        if (OBJ_DOMAIN_CSTP.equals(agentDomain)) {
            return "CstpAgent:name=";
        } else if (OBJ_DOMAIN_INHUB.equals(agentDomain)) {
            return "InHubAgent:name=";
        } else if (OBJ_DOMAIN_EXHUB.equals(agentDomain)) {
            return "ExHubAgent:name=";
        } else if (OBJ_DOMAIN_MACHINE.equals(agentDomain)) {
            return "MachineAgent:name=";
        }
        return null;
    }
    
    /**
     * Any code other than 0, 1 or 2 returns an empty string; 1 gives "Disconnect".
     */
    public static String getAPPStatString(int status) {
        switch(status) {
            case APP_STATUS_INACTIVE:return "Inactive";
            case APP_STATUS_DISCONNECT:return "Disconnect";
            case APP_STATUS_ACTIVE:return "Active";
            default:return "";
        }
    }
    
}
