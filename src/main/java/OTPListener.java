/*
 * Accepts connections on a server socket until fServer reports Done. The half-second accept
 * timeout lets the loop recheck Done. Each accepted socket has TCP_NODELAY turned on. It is then
 * served on this thread by the OEM handler, or by a new OTPServerRequest thread. When Done, the
 * listening socket is closed.
 */
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class OTPListener extends Thread {

	OTPServer	fServer = null;
	ServerSocket fAcceptSocket = null;
	boolean		m_bOEM = false;

	public OTPListener(OTPServer serv, ServerSocket sock, boolean bOEM) {
		fServer = serv;
		fAcceptSocket = sock;
		m_bOEM = bOEM;
	}

	public void run() {
	    Socket sock = null;

	    // Accept requests
	    try {
			fAcceptSocket.setSoTimeout(500);	// half-second on listening socket

			while (! fServer.Done()) {
				try {
					sock = fAcceptSocket.accept();
				} catch (SocketException sx) {
					sock = null;
					OTPUtils.Log(sx.toString());
				} catch (InterruptedIOException iox) {
					// The timeout ends up here; with sock null, the loop only rechecks Done.
					sock = null;
				}

				if (sock != null) {
					try {
						sock.setTcpNoDelay(true);
					} catch (SocketException sx) {
						OTPUtils.Log(sx.toString());
						try {
							sock.close();
						} catch (IOException cx) {
						}
						// If TCP_NODELAY cannot be set, the connection is closed and never served.
						continue;
					}
		    		if (m_bOEM) {
						fServer.ServiceOEMConnection(sock);
					} else {
			    		OTPServerRequest otpReq = new OTPServerRequest(fServer, sock);
						otpReq.start();
					}
				}
			}
		} catch (IOException iox) {
			OTPUtils.Log("Accept failure on port " 
				+ fAcceptSocket.getLocalPort() +" "+iox);
			// Any other accept-side IOException ends the process with status 10.
			System.exit(10);
		}
		OTPUtils.Log("Closing accept socket...");
		try {
			fAcceptSocket.close();
			fAcceptSocket = null;
		} catch (IOException x) {
			OTPUtils.Log("[cleanup]: IOException while closing server socket.");
		}

	}

}
