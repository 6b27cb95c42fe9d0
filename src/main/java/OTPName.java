import java.io.IOException;

import org.w3c.dom.Element;

/**
 * An OTPName object contains a user name and the name of the Neo server
 * where that user belongs.
 */
public class OTPName
{
    /**
     * Widths of the fixed name and server fields in the binary form; ReadAsNeoObject and
     * WriteAsNeoObject use the same 64 and 32.
     */
    static final int    kUserNameSize = 64;
	static final int    kServerNameSize = 32;
	public String			m_name;
	public String    		m_server;
   
	/**
	 * Create a empty user name.
	 */
	OTPName()
	{
		m_name = "";
		m_server = "";
	};

	/**
	 * Creates a user name with the specified name and server name
	 * to construct the user's name in the format "name@server"
	 */
	OTPName(String name, String server)
    {
		// Both arguments must be non-null. An empty server is filled with the local server's name.
		m_name = name.trim();
		m_server = server.trim();
        CheckServerName();
	};
   
	/**
	 * Creates a user name with the specified name and server 
	 * parsed out of the XML string "nameData"
	 */
	OTPName(String nameData)
	{
		SetNameContents( nameData );
	};
   
	/**
	 * Returns this user name as a string in the form "user@server".
	 */
	public String toString()
	{
		// For name "jo" and server "neo1", this gives "jo@neo1".
		String  name = new String(m_name + "@" + m_server);
		return name;
	};
   
	/**
	 * Returns this user's name part.
	 */
	public String GetUserName() { return m_name; };
   
	/**
	 * Returns this user's server part.
	 */
	public String GetServerName() { return m_server; };
   
	/**
	 * Sets the name part of this user's name.
	 */
	public void SetUserName(String name) { m_name = new String(name); };
   
	/**
	 * Sets the server part of this user's name.
	 */
	public void SetServerName(String server) { m_server = new String(server); };
   
	/**
	 * Return true if this user name is the same as the given one.
	 */
	public boolean SameName( OTPName asThisName )
	{
		// Exact, case-sensitive comparison of both parts.
		return m_name.equals(asThisName.GetUserName()) && m_server.equals(asThisName.GetServerName());
	};
   
	/**
	 * Return true if this user tag is valid.
	 */
	boolean IsValid()
	{
		return (m_name.length() > 0 && m_server.length() > 0);
	};
   
	/**
	 * Returns this user name as XML string.
	 */
	public String GetNameContents()
	{
		XMLString ds = new XMLString("name");
		GetNameContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
   
	/**
	 * Copies themembers ofthis user name to an XML element.
	 */
	public void GetNameContents( XMLElement intoElement)
	{
		intoElement.SetAttribute("name", m_name);
		intoElement.SetAttribute("server", m_server);
	}
   
	/**
	 * Copies themembers ofthis user name to an XML element.
	 */
	public void  GetNameContents( Element intoElement)
	{
		intoElement.setAttribute("name", m_name);
		intoElement.setAttribute("server", m_server);
	};
   
	/**
	 * Sets the contents of this user name from an XML string.
	 */
	public void SetNameContents(String newContent)
	{
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetNameContents( new XMLElement(ds.GetRootElement()) );
	};
   
	/**
	 * Sets the contents of this user name from an XML element.
	 */
	public void SetNameContents(XMLElement fromElement)
	{
		// Both attributes are trimmed, matching the two-argument constructor.
		m_name = (fromElement.GetAttribute("name")).trim();
		m_server = (fromElement.GetAttribute("server")).trim();
		CheckServerName();
	};
   
	/**
	 * Unpacks the contents of this user name from an OTPMessage,
	 * using a binary representation instead of XML.
	 */
	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// Unlike the XML path, the binary fields are not trimmed.
		SetUserName( message.readString(64) );
		SetServerName( message.readString(32) );
		CheckServerName();
	};
   
	/**
	 * Packs themembers ofthis user name into an OTPMessage,
	 * using a binary representation instead of XML.
	 */
	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		message.writeString(GetUserName(), 64);
		message.writeString(GetServerName(), 32);
	};
   
	/**
	 * ensure that the name has a the server portion.
	 */
	public void CheckServerName()
	{
		// Relies on OTPServer.GetServer() returning the running server.
		if (m_server.length() == 0)
		{
			OTPServer server = OTPServer.GetServer();
			m_server = server.GetServerName();
		}
	}

}
