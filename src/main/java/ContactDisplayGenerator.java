/*
 * Base generator for contact pages. It adds a parameter naming the logged-in user to the session
 * display output. It also supplies date and date-time formats that CreateContactXML hands to a
 * contact when writing it as a contact element under the document root.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactDisplayGenerator extends SessionDisplayGenerator {
	public static final String XML_CONTACT = "contact";
	public static final String HTTP_LOGGEDUSER = "loggeduser";
	protected SimpleDateFormat m_dateFormat = null;
	protected SimpleDateFormat m_dateTimeFormat = null;

	public ContactDisplayGenerator(ClientSession session) {
		super( session );
		
		// One Calendar in the session's time zone is shared by both formats, so every formatted
		// contact date follows the client's zone.
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		m_dateFormat.setCalendar(cal);
		m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
		m_dateTimeFormat.setCalendar(cal);
	}

	public void CreateXML(Document xmlDoc) {
		super.CreateXML( xmlDoc );

		Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_LOGGEDUSER);
		paramE.setAttribute("value", m_session.GetUsername());
		m_httpParamsElement.appendChild(paramE);
	}

	public void CreateContactXML(Document xmlDoc, OTPContact contact) {
		Element rootE = xmlDoc.getDocumentElement();
		
		String sessionUsername = m_session.GetUsername();
		Element contactE = xmlDoc.createElement(XML_CONTACT);
		contact.GetContactContents(contactE, m_dateTimeFormat, m_dateFormat, sessionUsername);
		rootE.appendChild(contactE);
	}

}
