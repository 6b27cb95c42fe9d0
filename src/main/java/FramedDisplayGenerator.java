/*
 * Fills the page parameters for a framed view: the view and main view with their size, the title
 * bar page, the date to open at and a contact command. Schedule main views use the configured
 * title bar, and every other main view gets the contact bar. The date is the requested one when it
 * parses, otherwise today in the session time zone.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**DisplayGenerator for a framed view. This passes the
information about the view to show to the browser.
*/
public class FramedDisplayGenerator extends SessionDisplayGenerator
{
	public static final String HTTP_VIEW = "view";
	public static final String HTTP_TITLEBAR = "titlebar";
	public static final String HTTP_DATE = "date";
	public static final String HTTP_CONTACT = "contact";
	public static final String XML_MAINVIEW = "mainview";
	public static final String XML_WIDTH = "width";
	public static final String XML_HEIGHT = "height";
	public static final String XML_COMMAND = "command";
	
	private String m_mainView = "";
	private String m_width = "";
	private String m_height = "";
	private String m_viewName = "";
	private String m_requestedDate = "";
	private String m_command = "";
	/**
	 * Default title bar for schedule views until SetTitleBar replaces it.
	 */
	private String m_titleBar = "schedulebar.html";
	private SimpleDateFormat m_dateFormat = null;
	
	public FramedDisplayGenerator(ClientSession session, String name, String mainView, String width, String height)
	{
		super(session);
		m_viewName = name;
		m_mainView = mainView;
		m_width = width;
		m_height = height;
		// Requested dates are parsed, and the output date formatted, with this pattern in the
		// session's time zone.
		m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		Calendar clientCal = Calendar.getInstance(m_session.GetTimeZone());
		m_dateFormat.setCalendar(clientCal);
	}

	public String GetRootName()
	{
		return "frame";
	}
	
	public void SetRequestedDate(String date)
	{
		m_requestedDate = date;
	}
	
	public void SetTitleBar(String titleBar)
	{
		m_titleBar = titleBar;
	}

	public void SetCommand(String command)
	{
		m_command = command;
	}

	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		xmlDoc.getDocumentElement();
		Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name",HTTP_VIEW);
		paramE.setAttribute("value",m_viewName);
		paramE.setAttribute(XML_MAINVIEW,m_mainView);
		paramE.setAttribute(XML_WIDTH,m_width);
		paramE.setAttribute(XML_HEIGHT,m_height);
		m_httpParamsElement.appendChild(paramE);
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name",HTTP_TITLEBAR);
		String titlebar;
		// Only these four names count as schedule views, matched exactly and case-sensitively.
		if (m_mainView.equals("OTPClientDay")
				|| m_mainView.equals("OTPClientWeek")
				|| m_mainView.equals("OTPClientMonth")
				|| m_mainView.equals("OTPClientPlanner") )
		{
			//schedule views
			titlebar = m_titleBar;
		}
		else
		{
			titlebar = "contactbar.html";
		}
		paramE.setAttribute("value",titlebar);
		m_httpParamsElement.appendChild(paramE);
	
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_DATE);

		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		// A null or empty request, or one that fails to parse, leaves the calendar at the current
		// time, so the page opens on today.
		if (m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try 
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch (ParseException e)
			{}
		}
		
		// Formats through the same pattern, so the value always has the "MMM dd, yyyy" form
		// whether it came from the request or from today.
		paramE.setAttribute("value", m_dateFormat.format(cal.getTime()));

		m_httpParamsElement.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name", HTTP_CONTACT);
		// The command goes in its own attribute; this param has no value attribute.
		paramE.setAttribute(XML_COMMAND, m_command);
		m_httpParamsElement.appendChild(paramE);
	}
	
}
