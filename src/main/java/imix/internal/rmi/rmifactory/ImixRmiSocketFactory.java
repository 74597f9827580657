/*
 * Supplies sockets for Java RMI so that server sockets asked for on any free port land in a
 * configurable port range and every socket gets a fixed timeout. The constructor reads the range
 * once from the system property "imix.rmi.port.span". createServerSocket then tries each port in
 * that range in turn. Client sockets from createSocket and server sockets built as
 * ImixServerSocket all use DEFAULT_TIMEOUT_MSEC for reads.
 */
package imix.internal.rmi.rmifactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.rmi.server.RMISocketFactory;

import org.apache.log4j.Logger;

public class ImixRmiSocketFactory extends RMISocketFactory {
    private Logger logger = Logger.getLogger(ImixRmiSocketFactory.class.getName());
    
    public static int DEFAULT_TIMEOUT_MSEC = 5000;
    
    private int m_beginPort = 50000;
    private int m_span = 100;
    
    public ImixRmiSocketFactory() {
    	String portCfg = System.getProperty("imix.rmi.port.span");
    	if (portCfg != null && !"".equals(portCfg.trim())) {
    		// The value is "begin,span" with optional spaces around the comma; "40000, 20" gives
    		// ports 40000 to 40019. Any other number of parts keeps the defaults, and a
    		// non-numeric part makes parseInt throw.
    		String[] ports = portCfg.split("[\\s]*,[\\s]*");
    		if(ports.length == 2) {
    			m_beginPort = Integer.parseInt(ports[0].trim());
    			m_span = Integer.parseInt(ports[1].trim());
    		}
    	}
    }
    
    public ServerSocket createServerSocket(int port) throws IOException {
    	
    	logger.info("RMI port begin: " + m_beginPort + " span: " + m_span);
    	
        // Port 0 is RMI's request for any free port, so only then is the range scanned, from
        // lowest to highest.
        if (port == 0) {
        	for(int i=0; i<m_span; i++) {
        		try {
        			return new ImixServerSocket(m_beginPort+i);
        		} catch(IOException ex) {
        			logger.info("Port: " + (m_beginPort+i) + " is occupied, try next one!");
        		}
        	}
        }  
        // Reached for an explicit port, or when every port in the range failed to bind; with port
        // 0 the system then picks the port.
        return new ImixServerSocket(port);

    }

    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket();
        SocketAddress remoteAddr = new InetSocketAddress(host, port);
        // The same 5000 ms limit applies to each blocking read here and to the connect below.
        socket.setSoTimeout(DEFAULT_TIMEOUT_MSEC);
        socket.setSoLinger(false, 0);
        socket.connect(remoteAddr, DEFAULT_TIMEOUT_MSEC);
        return socket;
    }
}
