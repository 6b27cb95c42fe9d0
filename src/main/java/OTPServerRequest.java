/*
 * Runs as a thread that passes one accepted socket to the server's ServiceClientRequest; any
 * exception it throws is dropped.
 */
import java.net.Socket;

public class OTPServerRequest extends Thread 
{
	OTPServer fServer;
	Socket fSocket;
	public OTPServerRequest(OTPServer serv,Socket sock)
	{
		fServer = serv;
		fSocket = sock;
	}
	public void run()
	{
		Socket clientSocket = fSocket;
		try 
		{
			fServer.ServiceClientRequest(clientSocket);
		}
		catch (Exception ex)
		{
		}
	}
}
