/*
 * Adds the client session to the XML a display generator builds. After the base class fills the
 * document, it appends one param element to the HTTP parameters element. That element carries the
 * encoded session ID, a PDA flag and the UID.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionDisplayGenerator extends DisplayGenerator
{
	/**
	 * Shared date formats for subclasses; the quoted 'T' is a literal letter between the date and
	 * the time.
	 */
	public static final String DATE_PATTERN = "MMM dd, yyyy";
	public static final String DATE_TIME_PATTERN = "MMM dd, yyyy'T'hh:mm a";
	public static final String TIME_PATTERN = "hh:mm a";
    public static final String HTTP_SESSION = "session";
    public static final String XML_VIEW = "view";
    public static final String XML_PDA = "pda";
    public static final String XML_UID = "uid";


    protected ClientSession m_session = null;

    public SessionDisplayGenerator(ClientSession session) {
        m_session = session;
    }

	public void CreateXML(Document xmlDoc)
	{
        // build the basic stuff
		super.CreateXML(xmlDoc);

        xmlDoc.getDocumentElement();
        // With no session, the document keeps only the base content and gets no session param.
        if (m_session == null) return;
        Element paramE = xmlDoc.createElement("param");
        paramE.setAttribute("name", HTTP_SESSION);
        paramE.setAttribute("value", m_session.GetEncodedIDString());
        // add whether the client is a PDA
        paramE.setAttribute("pda", Boolean.toString(m_session.IsPDA()));
        // add the UID that was passed if we have one
        paramE.setAttribute("uid", m_session.GetUID());
        // m_httpParamsElement is inherited, so the param goes there and not under the root
        // element.
        m_httpParamsElement.appendChild(paramE);
   }
}
