/*
 * Builds the XML for the login page. The base class's CreateXML runs first. This class then
 * appends six param elements, each a name/value pair, to the params element obtained from
 * GetHttpParamsElement. They carry the login count, the last user name, the error and info
 * messages, and the allow-login and PDA flags.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginDisplayGenerator extends DisplayGenerator
{
	// HTTP Params
	public static final String HTTP_LOGINCOUNT = "logincount"; //$NON-NLS-1$
	public static final String HTTP_LASTUSERNAME = "lastname"; //$NON-NLS-1$
	public static final String HTTP_ERROR_MESSAGE = "errmessage"; //$NON-NLS-1$
	public static final String HTTP_MESSAGE = "message"; //$NON-NLS-1$
	public static final String HTTP_ALLOWLOGIN = "allowlogin"; //$NON-NLS-1$
	public static final String HTTP_PDA = "pda"; //$NON-NLS-1$

    /**
     * Public, so a caller can change these between construction and CreateXML, and the new values
     * are what get written.
     */
    public int m_loginCount = 0;
    public String m_lastUsername = ""; //$NON-NLS-1$

	private String m_errmsg = ""; //$NON-NLS-1$
	private String m_msg = ""; //$NON-NLS-1$
	private boolean m_bAllowLogins = false;
	private boolean m_bPDA = false;

	
	public LoginDisplayGenerator(int loginCount, String lastUsername, String errmsg, String msg, boolean bAllowLogins, boolean bPDA)
	{
		m_loginCount = loginCount;
		m_lastUsername = lastUsername;
		m_errmsg = errmsg;
		m_msg = msg;
		m_bAllowLogins = bAllowLogins;
		m_bPDA = bPDA;
	}
	
    public String GetRootName()
	{
		return "login"; //$NON-NLS-1$
	}

	public void CreateXML(Document xmlDoc)
	{
		// The base document has to be built before the params element it exposes is fetched and
		// filled below.
		super.CreateXML(xmlDoc);
	
		Element paramsE = GetHttpParamsElement();
		Element paramE;

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_LOGINCOUNT); //$NON-NLS-1$
		// The count is written in decimal, e.g. 3 becomes "3".
		paramE.setAttribute("value", Integer.toString(m_loginCount)); //$NON-NLS-1$
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_LASTUSERNAME); //$NON-NLS-1$
		paramE.setAttribute("value", m_lastUsername); //$NON-NLS-1$
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_ERROR_MESSAGE); //$NON-NLS-1$
		paramE.setAttribute("value", m_errmsg); //$NON-NLS-1$
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_MESSAGE); //$NON-NLS-1$
		paramE.setAttribute("value", m_msg); //$NON-NLS-1$
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_ALLOWLOGIN); //$NON-NLS-1$
		// Booleans go out as the lowercase strings "true" and "false", the same way for both
		// flags.
		paramE.setAttribute("value", (m_bAllowLogins)?"true":"false"); //$NON-NLS-1$ //$NON-NLS-2$
		paramsE.appendChild(paramE);

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_PDA); //$NON-NLS-1$
		paramE.setAttribute("value", (m_bPDA)?"true":"false"); //$NON-NLS-1$ //$NON-NLS-2$
		paramsE.appendChild(paramE);

	}

}
