/*
 * Hands out accepted connections with the same read timeout and linger setting that
 * ImixRmiSocketFactory gives client sockets, so reads on the server side of RMI also stop after
 * DEFAULT_TIMEOUT_MSEC. The constructors pass straight to ServerSocket.
 */
package imix.internal.rmi.rmifactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ImixServerSocket extends ServerSocket {
    @Override
    public Socket accept() throws IOException
    {
        Socket socket = super.accept();
        // The timeout is set on each accepted socket, not on the listening one, so accept itself
        // can still wait without limit.
        socket.setSoTimeout(ImixRmiSocketFactory.DEFAULT_TIMEOUT_MSEC);
        socket.setSoLinger(false, 0);
        return socket;
    }

    public ImixServerSocket(int port, int backlog, InetAddress bindAddr)
                    throws IOException
    {
        super(port, backlog, bindAddr);
    }

    public ImixServerSocket(int port, int backlog) throws IOException
    {
        super(port, backlog);
    }

    public ImixServerSocket(int port) throws IOException
    {
        super(port);
    }

    public ImixServerSocket() throws IOException
    {
    }
}
