/*
 * Builds a JMX monitoring agent from a properties file. The constructor loads the file and may
 * configure log4j. It then creates an MBean server named after the domain, registers the MBeans
 * the file lists, and prepares an RMI connector and an HTML adaptor when their ports are set.
 * Every property key starts with the domain, as in <domain>.rmi.port. Connectors are built and
 * registered in the constructor but only listen after start(). Subclasses supply export, close and
 * notifyEvent. getMBean and both invoke methods reach beans through the same <domain>:name=<class>
 * names that init registers.
 */
package imix.internal.plugin.monitor.jmxserver;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import imix.internal.rmi.rmifactory.ImixRmiSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.util.Collections;
import java.util.Properties;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 
 * <li>利用 MBean（Managed Bean）服务实现的监控 Agent，用于对 iMIX 引擎运行时的动态监控（Monitoring）
 * <li>此类负责 MBean 的初始化及远端（Remote）RMI 连接器、本地 HTML 页面适配器（HtmlAdaptor）的初始化
 * <li>以方便远端使用 Web 页面或其它方式（比如 jconsole）接入导出的 MBean 资源
 * 
 */
public abstract class AMonitorAgent {
	private static Logger logger = Logger.getLogger("AMonitorAgent");

	/**
	 * Set only by initRMIConnector. It stays null when there is no positive RMI port or no
	 * password file, and start() checks for that.
	 */
	protected JMXConnectorServer m_RmiConnServer = null;

	protected HtmlAdaptorServer m_HtmlAdaptor = null;

	private String m_objDomain = null;

	/**
	 * Read from <domain>.rmi.port; -1, zero or any negative value means no RMI connector is
	 * prepared.
	 */
	private int m_RmiPort = -1;

	private int m_HtmlPort = -1;

	/**
	 * Becomes MONITOR_STATUS_OPEN at the end of the constructor even when neither connector could
	 * be opened.
	 */
	private int m_srvStatus = MONITOR_STATUS_CLOSE;

	private Properties m_prop = new Properties();

	protected MBeanServer m_mbeanSrv = null;

	public final static int MONITOR_STATUS_CLOSE = 0;

	public final static int MONITOR_STATUS_OPEN = 2;

	/**
	 * 通过传送的参数启动 Monitor 服务，包括配置文件路径及名称、是否按配置加载 log4j 等
	 * 
	 * @param objDomain
	 * @param configFile
	 * @param needlog
	 * @throws IOException
	 */
	public AMonitorAgent(String objDomain, String configFile, boolean needlog) throws IOException {
		// The domain must be non-blank because it becomes the MBean server's default domain and
		// the prefix of every property key and object name.
		if (objDomain == null || "".equals(objDomain.trim()) || configFile == null)
			throw new IllegalArgumentException();
		File file = new File(configFile);
		if (!file.exists()) {
			throw new IllegalArgumentException("Config file: " + configFile
					+ " is not exist!");
		}
		try {
			// The stream is closed before log4j is configured from a path found in the same
			// properties.
			try (FileInputStream in = new FileInputStream(file)) {
				m_prop.load(in);
			}
			if (needlog) {
				String userDir = System.getProperty("user.dir");
				// The property is appended to the working directory with no separator in between.
				// For example, user.dir /opt/app and /conf/log4j.properties give
				// /opt/app/conf/log4j.properties.
				PropertyConfigurator.configure(userDir + m_prop.getProperty("log4j.configfile.path"));
			}
		} catch (IOException ex) {
			logger.error(this, ex);
			// Rethrowing means no agent is built when the file cannot be read.
			throw ex;
		}

		m_objDomain = objDomain;
		// A missing key falls back to -1. A non-numeric value throws NumberFormatException out of
		// the constructor.
		m_RmiPort = Integer.parseInt(m_prop.getProperty(m_objDomain + ".rmi.port", "-1"));
		m_HtmlPort = Integer.parseInt(m_prop.getProperty(m_objDomain + ".html.port", "-1"));
		m_mbeanSrv = MBeanServerFactory.createMBeanServer(objDomain);

		// init runs before the connectors are prepared, so the beans from the file are registered
		// first. An override of init in a subclass runs here, before that subclass's own field
		// initializers.
		this.init();
		if (m_RmiPort > 0)
			this.initRMIConnector(m_RmiPort);
		if (m_HtmlPort > 0)
			this.initHTMLAdapter(m_HtmlPort);
		this.m_srvStatus = AMonitorAgent.MONITOR_STATUS_OPEN;
	}

	/**
	 * 导出内部使用的数据
	 * 
	 * @param data
	 */
	public abstract void export(Object data);

	/**
	 * 释放此 Agent 使用的资源
	 * 
	 * @return
	 */
	public abstract boolean close();

	/**
	 * 用来发送通知之用
	 * 
	 * @param event
	 */
	public abstract void notifyEvent(Object event);

	/**
	 * 设置 RMI Socket 工厂，并将配置文件中列出的 MBean 注册到 MBean Server
	 */
	public void init() {
		try {
			// The socket factory is set for the whole JVM. setSocketFactory throws an IOException
			// when a factory is already set, for example by a second agent, and that is only
			// logged.
			RMISocketFactory.setSocketFactory(new ImixRmiSocketFactory());
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
		ObjectName objName = null;
		String nameStr = ":name=";
		String key = m_objDomain + ".mbean.";
		String beanName = null;
		int mbeanIndex = 0;
		Class klass = null;
		// Beans are read from <domain>.mbean.0, .1 and so on, and the loop stops at the first
		// missing index. For example, with only mbean.0 and mbean.2 set, mbean.2 is never read.
		// Each failing bean is logged and the loop moves on.
		while ((beanName = m_prop.getProperty(key + mbeanIndex++)) != null) {
			try {
				klass = Class.forName(beanName);
				// The name has the form <domain>:name=<full class name>, which getMBean and invoke
				// rebuild from the class name. newInstance needs a public no-argument constructor.
				objName = new ObjectName(m_objDomain + nameStr + beanName);
				// 通过读取配置文件，发现要注册到 MBeanServer 中的 MBean 对象
				m_mbeanSrv.registerMBean(klass.newInstance(), objName);
				logger.info(beanName + " registed!");
			} catch (JMException ex) {
				logger.warn(this, ex);
			} catch (ClassNotFoundException ex) {
				logger.warn(this, ex);
			} catch (IllegalAccessException ex) {
				logger.warn(this, ex);
			} catch (InstantiationException ex) {
				logger.warn(this, ex);
			}
		}
	}

	/**
	 * Starts only what the constructor managed to create. If the RMI connector's start throws, the
	 * HTML adaptor is not started.
	 */
	public void start() throws IOException {
		if (m_RmiConnServer != null) {
			m_RmiConnServer.start();
			logger.info("RMI Server Connector created! jmx url:" + m_RmiConnServer.getAddress());
		}
		if (m_HtmlAdaptor != null) {
			m_HtmlAdaptor.start();
			logger.info("Html server adaptor started!");
		}
	}

	/**
	 * The page asks for the user and password set as &lt;domain&gt;.html.user and
	 * &lt;domain&gt;.html.password; without them no adaptor is opened.
	 */
	protected void initHTMLAdapter(int htmlPort) {
		String user = m_prop.getProperty(m_objDomain + ".html.user");
		String password = m_prop.getProperty(m_objDomain + ".html.password");
		if (user == null || password == null) {
			logger.error("No " + m_objDomain + ".html.user and .html.password set, HTML adaptor not opened");
			return;
		}
		// The field is set before registration, so it stays non-null and start() still starts it
		// even when registration below fails.
		m_HtmlAdaptor = new HtmlAdaptorServer();
		ObjectName adapterName = null;
		try {
			m_HtmlAdaptor.addUserAuthenticationInfo(new AuthInfo(user, password));
			m_HtmlAdaptor.setPort(htmlPort);
			String objName = m_objDomain + ":name=" + "HtmlAdaptor";
			adapterName = new ObjectName(objName);
			m_mbeanSrv.registerMBean(m_HtmlAdaptor, adapterName);
			logger.info("HTML Server adaptor created! jmx url:" + m_HtmlAdaptor.getHost() + " ObjectName=" + objName);
		} catch (JMException ex) {
			logger.error("Regist MBean failed!");
			logger.error(this, ex);
		}
	}

	/**
	 * Clients log on with a user and password of the file named by &lt;domain&gt;.rmi.password.file;
	 * without it no connector is opened.
	 */
	protected void initRMIConnector(int rmiPort) throws IOException {
		String passwordFile = m_prop.getProperty(m_objDomain + ".rmi.password.file");
		if (passwordFile == null) {
			logger.error("No " + m_objDomain + ".rmi.password.file set, RMI connector not opened");
			return;
		}
		ObjectName connectorName = null;
		try {
			// Creates an RMI registry on this port inside this JVM. A RemoteException, for example
			// when the port is taken, is an IOException and escapes through the constructor.
			LocateRegistry.createRegistry(rmiPort);
			String jmxRmiUrl = "service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/" + m_objDomain;
			m_RmiConnServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxRmiUrl),
					Collections.singletonMap("jmx.remote.x.password.file", passwordFile), null);
			String objName = m_objDomain + ":name=" + "RMIConnector";
			connectorName = new ObjectName(objName);
			m_mbeanSrv.registerMBean(m_RmiConnServer, connectorName);
			logger.info("RMI server connector initialized! RMI JMXServiceURL: " + jmxRmiUrl
					+ " port:" + rmiPort + " ObjectName: " + objName);
		} catch (JMException ex) {
			logger.error("Regist MBean failed!");
			logger.error(this, ex);
		}
	}

	/**
	 * 按 MBean 注册时使用的名称（即配置文件中的类名）获取其代理对象
	 * The proxy implements the bean's standard MBean interface, its class name followed by "MBean".
	 * 
	 * @param beanClassName
	 * @return
	 */
	public Object getMBean(String beanClassName) {
		try {
			ObjectName objName = new ObjectName(m_objDomain + ":name=" + beanClassName);
			// Class.forName looks for <class>MBean, so the bean's interface must be on the class
			// path. The proxy is built without checking that the bean is registered, so a missing
			// bean only fails when a proxy method is called. The final true makes the proxy a
			// NotificationBroadcaster.
			return MBeanServerInvocationHandler.newProxyInstance(m_mbeanSrv, objName,
					Class.forName(beanClassName + "MBean"), true);
		} catch (MalformedObjectNameException ex) {
			logger.warn(AMonitorAgent.class, ex);
		} catch (ClassNotFoundException ex) {
			logger.warn(AMonitorAgent.class, ex);
		}
		// Reached only when the name is malformed or the interface class cannot be loaded.
		return null;
	}

	public Object invoke(String beanClassName, String operationName, Object[] params) throws IOException, JMException {
		ObjectName objName = new ObjectName(m_objDomain + ":name=" + beanClassName);
		// Unlike getMBean, a malformed name or an unregistered bean reaches the caller as a
		// JMException instead of a null result.
		return m_mbeanSrv.invoke(objName, operationName, params, null);
	}

	/**
	 * Use this overload to pick among overloaded operations; signature holds the parameter class
	 * names in order.
	 */
	public Object invoke(String beanClassName, String operationName, Object[] params,
			String[] signature) throws IOException, JMException {
		ObjectName objName = new ObjectName(m_objDomain + ":name=" + beanClassName);
		return m_mbeanSrv.invoke(objName, operationName, params, signature);
	}
}
