/*
 * Makes an identifier string from a java.rmi.server.UID, followed by a colon and the first four
 * bytes of the local host address in hex. When the local host can't be resolved, the UID alone is
 * used.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;

public class GUID
{
	private String m_uniqueID;

	GUID()
	{
		UID uid = new UID();
		try
		{
			InetAddress localAddress = InetAddress.getLocalHost();
			byte [] netAddress = localAddress.getAddress();
			// Each byte is sign-extended and the bytes are not separated: 10 gives "a" but -64
			// gives "ffffffc0", so the suffix length varies.
			String netString = (new StringBuffer(":"))
				.append(Integer.toHexString(netAddress[0]))
				.append(Integer.toHexString(netAddress[1]))
				.append(Integer.toHexString(netAddress[2]))
				.append(Integer.toHexString(netAddress[3])).toString();
			
			m_uniqueID = (new StringBuffer(uid.toString()))
				.append(netString).toString();
		}
		catch (UnknownHostException e)
		{
			m_uniqueID = uid.toString();
		}
		
	}
	
	
	public String GetGUID()
	{
		return m_uniqueID;
	}
}
