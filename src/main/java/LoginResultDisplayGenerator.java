import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LoginResultDisplayGenerator extends SessionDisplayGenerator
{
	// HTTP Params
	public static final String HTTP_RESULT = "result"; //$NON-NLS-1$
	public static final String HTTP_VIEW = "view"; //$NON-NLS-1$

	private String m_result = ""; //$NON-NLS-1$
	private String m_view = "Daily"; //$NON-NLS-1$
	
	/**
	 * bLoginoutOK chooses "Successful" or "Unsuccessful" for the result param.
	 */
	public LoginResultDisplayGenerator(ClientSession session, boolean bLoginoutOK)
	{
		super(session);
		if ( bLoginoutOK )
		{
			m_result = "Successful"; //$NON-NLS-1$
		}
		else
		{
			m_result = "Unsuccessful"; //$NON-NLS-1$
		}
		// A refused login has no session and keeps the "Daily" field initializer.
		if ( session != null )
			m_view = session.GetDefaultView();

	}
	
    public String GetRootName()
	{
		return "loginresult"; //$NON-NLS-1$
	}

	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
	
		Element paramE;

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_RESULT); //$NON-NLS-1$
		paramE.setAttribute("value", m_result); //$NON-NLS-1$
		// Appended after super.CreateXML has run, into the shared HTTP params element.
		m_httpParamsElement.appendChild(paramE);

		paramE = xmlDoc.createElement("param"); //$NON-NLS-1$
		paramE.setAttribute("name", HTTP_VIEW); //$NON-NLS-1$
		paramE.setAttribute("value", m_view); //$NON-NLS-1$
		m_httpParamsElement.appendChild(paramE);

	}

}
