package oracle.ifs.protocols.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Socket helpers shared by the protocol servers.
 */
public class SocketUtilities
{
  /**
   * Connects to the server socket's own port and closes the connection again, so that a thread
   * blocked in its accept() returns. A socket bound to all addresses is reached over loopback.
   */
  public static void pingServerSocket(ServerSocket serverSocket) throws IOException
  {
    InetAddress address = serverSocket.getInetAddress();
    if (address.isAnyLocalAddress())
      address = InetAddress.getLoopbackAddress();

    Socket socket = new Socket(address, serverSocket.getLocalPort());
    socket.close();
  }
}
