/*
 * Parses an XML file with DOM and walks every element below the root in document order. It sorts
 * ServiceNode, Session and Plugin elements into three collections by tag name and ignores any
 * other tag. Each element's attributes become its key/value pairs through copyAttributes. Sessions
 * then have their dependency, relation and hangup keys parsed into SessionIDs by addRelations and
 * toSessionIDs, and the getters hand back these collections after construction.
 */
package imix.internal.cfg;

import imix.ConfigError;
import imix.SessionID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The configuration read from an XML file. Each ServiceNode, Session and Plugin element keeps its
 * attributes as its key/value pairs:
 * 
 * <pre>
 * &lt;IMIXConfig ServiceID="Demo"&gt;
 *   &lt;ServiceNode ServiceNodeID="A" NodeType="imix.internal.connection.SocketConnectorFactory" Group="G1" Ip="127.0.0.1" Port="19876"/&gt;
 *   &lt;Session SessionClass="imix.internal.session.IHSession" ServiceNodeID="A" ConnectionType="acceptor" Template="N" .../&gt;
 *   &lt;Plugin Name="Dependency"/&gt;
 * &lt;/IMIXConfig&gt;
 * </pre>
 * 
 * Session relations (DependOnSessions, DependOnSession, Relation, HungupDependency) are read from
 * the session's own keys; a session key is "BeginString,SenderCompID,TargetCompID[,SenderSubID,
 * TargetSubID]", several of them separated by ';'.
 */
public class Config {

	private final String serviceID;

	private final Map<String, ServiceNode> serviceNodes = new LinkedHashMap<String, ServiceNode>();

	private final LinkedList<SessionInfo> sessionInfoList = new LinkedList<SessionInfo>();

	private final List<PluginInfo> pluginInfoList = new ArrayList<PluginInfo>();

	public Config(String xmlFile) throws ConfigError {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile))
					.getDocumentElement();
		} catch (Exception e) {
			throw new ConfigError("cannot read config " + xmlFile + ": " + e.getMessage());
		}
		// An absent ServiceID attribute yields the empty string, as DOM getAttribute does.
		serviceID = root.getAttribute("ServiceID");
		// Matches elements at any depth, so a nested ServiceNode is picked up too.
		NodeList elements = root.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.getTagName().equals("ServiceNode")) {
				ServiceNode serviceNode = new ServiceNode();
				copyAttributes(element, serviceNode::addValue);
				// Keyed by ServiceNodeID in insertion order; a repeated ID replaces the earlier
				// node but keeps the first one's position.
				serviceNodes.put(serviceNode.getServiceNodeID(), serviceNode);
			} else if (element.getTagName().equals("Session")) {
				SessionInfo sessionInfo = new SessionInfo();
				copyAttributes(element, sessionInfo::add);
				// Must come after copyAttributes, because the relations are read back from the
				// keys just copied.
				addRelations(sessionInfo);
				sessionInfoList.add(sessionInfo);
			} else if (element.getTagName().equals("Plugin")) {
				PluginInfo pluginInfo = new PluginInfo();
				copyAttributes(element, pluginInfo::add);
				pluginInfoList.add(pluginInfo);
			}
		}
	}

	private static void copyAttributes(Element element, BiConsumer<String, String> target) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			target.accept(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
	}

	/**
	 * A depended-on key with '*' in it is a templated dependency, any other a plain one.
	 */
	private static void addRelations(SessionInfo sessionInfo) {
		for (String key : new String[] { SessionInfo.DEPEND_ON_SESSIONS, SessionInfo.DEPEND_ON_SESSION }) {
			for (SessionID sessionID : toSessionIDs(sessionInfo.getValue(key))) {
				// Tests the printed SessionID: 'IMIX.1.0,*,*' goes to the templated list,
				// 'IMIX.1.0,A,B' to the plain one.
				if (sessionID.toString().contains("*")) {
					sessionInfo.addTemplatedDependSessionID(sessionID);
				} else {
					sessionInfo.addDependSessionID(sessionID);
				}
			}
		}
		// AND unless Relation matches the OR value ignoring case; a missing Relation gives null,
		// which never matches, so it is AND.
		sessionInfo.setAndRelationOfDependSessions(
				!SessionInfo.RELATION_OR.equalsIgnoreCase(sessionInfo.getValue(SessionInfo.RELATION)));
		for (SessionID sessionID : toSessionIDs(sessionInfo.getValue(SessionInfo.HANGUP_DEPENDENCY))) {
			sessionInfo.addHangupSessionID(sessionID);
		}
	}

	private static List<SessionID> toSessionIDs(String keys) {
		List<SessionID> sessionIDs = new ArrayList<SessionID>();
		// No attribute means no IDs; blank entries between ';' are skipped too.
		if (keys != null) {
			for (String key : keys.split(";")) {
				if (key.trim().length() > 0) {
					// Commas with spaces around them split the key, and padding to five fills
					// absent sub IDs with null: ' IMIX.1.0, A ,B' becomes IMIX.1.0, A, B, null,
					// null. Parts past the fifth are dropped.
					String[] parts = Arrays.copyOf(key.trim().split("\\s*,\\s*"), 5);
					sessionIDs.add(new SessionID(parts[0], parts[1], parts[2], parts[3], parts[4]));
				}
			}
		}
		return sessionIDs;
	}

	public String getServiceID() {
		return serviceID;
	}

	/**
	 * Null for an unknown ID.
	 */
	public ServiceNode getServiceNode(String serviceNodeID) {
		return serviceNodes.get(serviceNodeID);
	}

	/**
	 * The nodes of the group, in config order.
	 */
	public List<ServiceNode> getServiceNodesByGroupID(String group) {
		List<ServiceNode> nodes = new ArrayList<ServiceNode>();
		for (ServiceNode serviceNode : serviceNodes.values()) {
			if (serviceNode.getGroup().equals(group)) {
				nodes.add(serviceNode);
			}
		}
		return nodes;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public LinkedList<SessionInfo> getSessionInfoList() {
		return sessionInfoList;
	}

	public List<PluginInfo> getPluginInfoList() {
		return pluginInfoList;
	}
}
