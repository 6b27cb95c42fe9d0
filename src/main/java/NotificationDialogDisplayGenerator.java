/*
 * Builds the notification dialog's XML. After the base dialog document is built, it adds type and
 * contacts attributes to the action element, then appends a message element that the
 * OTPUserMessage fills in. Message times use the month/day/year pattern with a 12-hour clock and
 * AM/PM marker.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NotificationDialogDisplayGenerator extends DialogDisplayGenerator 
{
	public static final String XML_MESSAGE = "message"; //$NON-NLS-1$
	public static final String XML_CONTACTS = "contacts"; //$NON-NLS-1$

	public static final String MY_DATE_TIME_PATTERN = "MM/dd/yyyy hh:mm a"; //$NON-NLS-1$
	protected SimpleDateFormat m_dateTimeFormat = null;

	protected OTPUserMessage m_message;
	protected String m_type;
	protected boolean m_bContacts;
	

	public NotificationDialogDisplayGenerator(ClientSession session, OTPUserMessage message, String type, boolean bContacts)
	{
		super(session);
		m_message = message;
		m_type = type;
		m_bContacts = bContacts;
		m_dateTimeFormat = new SimpleDateFormat(MY_DATE_TIME_PATTERN);

// Binding the formatter to this calendar makes message times render in the session's time zone.
Calendar clientCal = Calendar.getInstance( m_session.GetTimeZone() );
   		m_dateTimeFormat.setCalendar(clientCal);
	}
	
    public String GetRootName()
	{
		return "notification"; //$NON-NLS-1$
	}
	
	public String GetDisplayName()
	{
		String name = "Notification"; //$NON-NLS-1$
		return name;
	}
	
	public String GetAction()
	{
		return "/otweb/OTPClientNotification"; //$NON-NLS-1$
	}

	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);

		Element rootE = xmlDoc.getDocumentElement();

		// set additional attributes on the action
		m_actionElement.setAttribute("type", m_type); //$NON-NLS-1$
		// The contacts flag is written as "true" or "false"; m_actionElement is used after the
		// base CreateXML has run.
		m_actionElement.setAttribute(XML_CONTACTS, Boolean.toString(m_bContacts));

		Element messageE = xmlDoc.createElement(XML_MESSAGE);
		m_message.GetMessageContents(messageE, m_dateTimeFormat);
		rootE.appendChild(messageE);
        }
}
