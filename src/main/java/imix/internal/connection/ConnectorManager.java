/*
 * Builds and tracks network connectors for configured service nodes. A node's type string names a
 * ConnectorFactory class, which is loaded by reflection once and then cached. getOptions expands
 * the node's settings into one or more NetworkOptions, and the factory turns them into a Connector
 * that shares the single MessageAndEventHandler made in the constructor. Connectors are stored by
 * service node ID, so getConnector returns the stored one and creates one only when none exists.
 * The start and stop methods walk that map, and the acceptor-only variants act only on connectors
 * whose isAcceptor is true.
 */
package imix.internal.connection;

import imix.ConfigError;
import imix.internal.IMIXLog;
import imix.internal.IMIXLogFactory;
import imix.internal.cfg.NodeLocation;
import imix.internal.cfg.ServiceNode;
import imix.internal.plugin.PluginManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectorManager {

    private IMIXLog log;

    private IMIXLogFactory logFactory;

    private MessageAndEventHandler messageAndEventHandler;

    /**
     * Keyed by service node ID; a later createConnector for the same ID replaces the earlier
     * entry.
     */
    Map<String, Connector> connectors = new HashMap<String, Connector>();

    /**
     * Factory instances keyed by fully qualified class name, filled lazily by getConnectorFactory
     * so each class is instantiated at most once per manager.
     */
    Map<String, ConnectorFactory> connectorFactories = new HashMap<String, ConnectorFactory>();

    /**
     * Every connector created by this manager receives the same handler, which forwards received
     * messages and connection events to connectionListener.
     */
    public ConnectorManager(ConnectionListener connectionListener, IMIXLogFactory logFactory, PluginManager pluginManager) {
        this.logFactory = logFactory;
        this.log = logFactory.getLogger(IMIXLogFactory.CONNECTION_LOGGER);
        this.messageAndEventHandler = new MessageAndEventHandler(connectionListener, log, pluginManager);
    }

    /**
     * Always creates a new connector and registers it under the node ID. A node that expands to
     * exactly one option uses the factory's single-option create, and two or more options use the
     * list overload. A NetworkOptionException from the factory is rethrown as a ConfigError
     * carrying its message.
     */
    public Connector createConnector(ServiceNode sNode, NodeLocation srcLocation) throws ConfigError {

        String connectorFactoryClassName = sNode.getNodeType();
        ConnectorFactory connectorFactory = getConnectorFactory(connectorFactoryClassName);

        List<NetworkOption> networkOptions = generateNetworkOption(sNode, srcLocation);
        Connector connector = null;
        try {
            if (networkOptions.size() == 1) {
                connector = connectorFactory.create(networkOptions.get(0), this.messageAndEventHandler);
            }
            else {
                connector = connectorFactory.create(networkOptions, this.messageAndEventHandler);
            }
        } catch (NetworkOptionException e) {
            this.log.warn("Cannot create the connector");
            throw new ConfigError(e.getMessage());
        }
        this.connectors.put(sNode.getServiceNodeID(), connector);
        return connector;
    }

    /**
     * Returns the cached factory, or loads the class by name and calls its no-argument
     * constructor. Any failure, such as an unknown class, a constructor that throws, or a class
     * that is not a ConnectorFactory, becomes a ConfigError and nothing is cached.
     */
    private ConnectorFactory getConnectorFactory(String connectorFactoryClassName) throws ConfigError {

        ConnectorFactory factory = this.connectorFactories.get(connectorFactoryClassName);
        if (factory == null) {
            try {
            	Class cls = Class.forName(connectorFactoryClassName);
                factory = (ConnectorFactory) cls.newInstance();
            } catch (Exception e) {
                this.log.warn("Cannot create the class(in cm): " + connectorFactoryClassName);
                throw new ConfigError("Cannot create find FactoryClass for: " + connectorFactoryClassName);
            }
            this.connectorFactories.put(connectorFactoryClassName, factory);
        }
        return factory;
    }

    /**
     * A NetworkOptionException from one connector is logged and the loop goes on with the rest, so
     * this method never throws it; non-acceptor connectors are left alone.
     */
    public void startAcceptorConnectors() {

        this.log.debug("starting acceptor connectors");
        Iterator<Connector> connectorIterator = this.connectors.values().iterator();
        while (connectorIterator.hasNext()) {
            Connector con = connectorIterator.next();
            if (con.isAcceptor()) {
                try {
                    con.start();
                    this.log.debug("conector started successfully： " + con);
                } catch (NetworkOptionException e) {
                    this.log.warn("conector started failed： " + con + " with error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A ConnectionException is logged per connector instead of ending the loop.
     */
    public void stopAccepotrConnectors() {
        Iterator<Connector> connectorIterator = this.connectors.values().iterator();
        while (connectorIterator.hasNext()) {
            Connector con = connectorIterator.next();
            if (con.isAcceptor()) {
                try {
                    con.stop();
                    if (this.log.isDebugEnabled()) {
                        this.log.debug("conector stopped successfully： " + con);
                    }
                } catch (ConnectionException e) {
                    this.log.warn("conector stopped failed： " + con + " with error: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Like stopAccepotrConnectors but covers every registered connector; the map is not cleared,
     * so getConnector keeps returning the stopped instances.
     */
    public void stopConnectors() {
        Iterator<Connector> connectorIterator = this.connectors.values().iterator();
        while (connectorIterator.hasNext()) {
            Connector con = connectorIterator.next();
            try {
            	con.stop();
                if (this.log.isDebugEnabled()) {
                    this.log.debug("conector stopped successfully： " + con);
                }
            } catch (ConnectionException e) {
                this.log.warn("conector stopped failed： " + con + " with error: " + e.getMessage());
            }
        }
    }

    /**
     * Calls unbind, not stop, on each acceptor; the connectors stay in the map.
     */
    public void stopAccepetNewConnection() {
        Iterator<Connector> connectorIterator = this.connectors.values().iterator();
        while (connectorIterator.hasNext()) {
            Connector con = connectorIterator.next();
            if (con.isAcceptor()) {
                con.unbind();
            }
        }
    }

    public IMIXLog getLog() {
        return this.log;
    }

    /**
     * Instance entry point used by createConnector; delegates to the static getOptions.
     */
    public List<NetworkOption> generateNetworkOption(ServiceNode serviceNode, NodeLocation srcLocation) {

        return getOptions(serviceNode, srcLocation);
    }

    /**
     * True when an "ip1" setting exists, which means getOptions will return at least two options.
     */
    public static boolean hasMoreNetworkOptions(ServiceNode serviceNode) {

        if (serviceNode.getValue("ip1") != null) {
            return true;
        }

        return false;
    }

    /**
     * Options are acceptors only when the node is LOCAL. Every option gets the node's settings
     * except keys that start with "ip" or "port". Example: keys ip, port, ip1=hostB, port1=9001
     * and DoReconnect=n give two options: the first built from getIp/getPort, the second
     * hostB:9001, and both carry DoReconnect=n.
     */
    public static List<NetworkOption> getOptions(ServiceNode serviceNode, NodeLocation srcLocation) {

        String serviceNodeID = serviceNode.getServiceNodeID();
        boolean acceptor = srcLocation.equals(NodeLocation.LOCAL);
        List<NetworkOption> options = new LinkedList<NetworkOption>();

        String IP = "ip";
        String PORT = "port";
        String address = null;
        int port = 0;

        // first one
        NetworkOption option = new NetworkOption(serviceNodeID, acceptor, serviceNode.getIp(), serviceNode.getPort());
        HashMap<String, String> keyToValue = serviceNode.getKeyToValue();
        Set<String> keys = keyToValue.keySet();
        Iterator<String> keyIterator = keys.iterator();

        while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			if( !(key.startsWith(IP)) && !(key.startsWith(PORT)) ) {
				option.setValue(key, serviceNode.getValue(key) );
			}
		}
        
        options.add(option);

        // further options are configured as ip1/port1, ip2/port2, ...
        int i = 1;
        // Scanning stops at the first missing ipN, so with ip1 and ip3 but no ip2, ip3 is never
        // read; a missing or non-numeric portN makes parseInt throw NumberFormatException.
        while (serviceNode.getValue(IP + i) != null) {
            address = serviceNode.getValue(IP + i);
            port = Integer.parseInt(serviceNode.getValue(PORT + i));
            option = new NetworkOption(serviceNodeID, acceptor, address, port);
            
            Iterator<String> nodeKeyIterator = keys.iterator();

            while (nodeKeyIterator.hasNext()) {
    			String key = nodeKeyIterator.next();
    			if( !(key.startsWith(IP)) && !(key.startsWith(PORT)) ) {
    				option.setValue(key, serviceNode.getValue(key) );
    			}
    		}
            
            options.add(option);

            i++;
        }

        return options;
    }

    /**
     * Lookup uses the service node ID alone; srcLocation matters only when a new connector is
     * created, so a later call with a different location gets the existing connector.
     */
    public Connector getConnector(ServiceNode sNode, NodeLocation srcLocation) throws ConfigError {

        Connector con = this.connectors.get(sNode.getServiceNodeID());
        if (con == null) {
            this.log.debug("can not find existing connector for sn, create new one: " + sNode);
            con = createConnector(sNode, srcLocation);
        }
        return con;
    }
}
