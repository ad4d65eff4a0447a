package compat.micro.io;

import java.io.IOException;
import java.net.Socket;

/** A TCP connection to a "socket://host:port" URL. */
public class SocketConnectionImpl implements Connection
{
    private final Socket socket;

    public SocketConnectionImpl(String url) throws IOException
    {
        String address = url.substring("socket://".length());
        int colon = address.lastIndexOf(':');
        socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
