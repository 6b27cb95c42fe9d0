/*
 * Builds the dialog shown when a recurring event is edited. The constructor keeps the date, event
 * id and two offset strings and picks the form action from the offsets. CreateXML runs the base
 * dialog XML first and then writes all four values as attributes on the inherited action element.
 */
import org.w3c.dom.Document;

public class AskRecurDialogDisplayGenerator extends DialogDisplayGenerator
{
	public static final String	XML_EVENTID		= "eventid";
	public static final String	XML_DATE		= "date";
	public static final String	XML_STARTOFFSET	= "startoffset";
	public static final String	XML_LENGTHOFFSET= "lengthoffset";

	private String m_date;
	private String m_eventid;
	private String m_action;
	private String m_startoffset;
	private String m_lengthoffset;

	public AskRecurDialogDisplayGenerator(	ClientSession session, String date, String eventid,
													String startoffset, String lengthoffset )
	{
		super( session );

		m_date = date;
		m_eventid = eventid;
		m_startoffset = startoffset;
		m_lengthoffset = lengthoffset;

		// Both offsets must be decimal integer strings, or parseInt throws NumberFormatException.
		// If both are zero or negative, as with "0" and "-5", the edit action is chosen; a
		// positive value in either one chooses the change action.
		int soffset = Integer.parseInt(m_startoffset);
		int loffset = Integer.parseInt(m_lengthoffset);
		if (soffset <= 0 && loffset <= 0)
		{
			m_action = "/otweb/OTPClientEditEvent";
		}
		else
		{
			m_action = "/otweb/OTPClientChangeEvent";
		}
	}

	public String GetRootName()
	{
		return "askrecurdialog";
	}

	public String GetAction()
	{
		return m_action;
	}

	public String GetDisplayName()
	{
		return "Edit Recurring";
	}

	public void CreateXML( Document xmlDoc )
	{


		super.CreateXML( xmlDoc );
		xmlDoc.getDocumentElement();
		m_actionElement.setAttribute( XML_DATE, m_date );
		m_actionElement.setAttribute( XML_EVENTID, m_eventid );
		m_actionElement.setAttribute( XML_STARTOFFSET, m_startoffset );
		m_actionElement.setAttribute( XML_LENGTHOFFSET, m_lengthoffset );
}
}
