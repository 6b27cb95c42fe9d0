/*
 * Builds the search results page from a list of matching events. Each event is expanded into its
 * occurrences within the searched date range, and each occurrence becomes its own event, up to the
 * server's maximum. The results are sorted and written as "event" elements. A parameter element
 * records the search text, whether contacts were searched, whether the limit was reached and the
 * custom field names.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FindResultsDisplayGenerator extends SessionDisplayGenerator
{
	private String m_searchtext;
	private Vector m_foundEvents;
	private DateRange m_dateRange;
	private boolean m_bContacts;
	private boolean m_bToomany;
	public static final String HTTP_SEARCH = "search";
	public static final String XML_SEARCHTEXT = "searchtext";
	public static final String XML_EVENT = "event";
	public static final String XML_CONTACT = "contact";
	public static final String XML_CONTACTS = "contacts";
	public static final String XML_TOOMANY = "toomany";
	public static final String XML_CUSTOM1 = "custom1";
	public static final String XML_CUSTOM2 = "custom2";

	/**Constructs a display generator for the display of the results of a search for all occurances.
	* @param session session the user that requested the search
	* @param findResult result of the search
	* @param searchtext string searched for
	* @param dateRange the date range searched
	* @param bContacts is this search for schedule events or contacts
	*/
	public FindResultsDisplayGenerator(ClientSession session,
		FindResult findResult, String searchtext, DateRange dateRange, boolean bContacts)
	{
		// Keeps a reference to the found list, which CreateXML reads later.
		super(session);
		m_searchtext = searchtext;
		m_foundEvents = findResult.m_foundList;
		m_dateRange = dateRange;
		m_bContacts = bContacts;
		m_bToomany = findResult.m_bLimitExceeded;
	}

	public String GetRootName()
	{
		return "findresults";
	}

	public String GetDisplayName()
	{
		String name =(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))).append(" Search Results").toString();
		return name;
	}


	public String GetAction()
	{
		return "";
	}

	/**Called to create the xml display element.
	*/
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);

		Element rootE = xmlDoc.getDocumentElement();
		Element paramsE = GetHttpParamsElement();
		Vector actualEventList = new Vector(); 
		int nCount = 0;
		// The limit counts occurrences, not events, so one repeating event can fill it alone. With
		// a limit of 0 nothing is added and the flag keeps the search's own value.
		int nLimit = OTPServer.GetServer().GetMaxFindResults();
		boolean bTooMany = m_bToomany;
		
		Enumeration fe = m_foundEvents.elements();
		// Both loops stop at the limit, or as soon as the server reports Done.
		while (fe.hasMoreElements() && nCount < nLimit && !m_Server.Done())
		{
			OTPEvent foundEvent = (OTPEvent)fe.nextElement();
			Vector foundOccurances = foundEvent.GetEventOccurances(m_dateRange); 
			Enumeration oe = foundOccurances.elements();
			while (oe.hasMoreElements() && nCount < nLimit && !m_Server.Done())
			{
				EventOccurance foundOccurance = (EventOccurance)oe.nextElement();
				OTPEvent newEvent = foundEvent.ChangeEventToOccurance(foundOccurance);
				actualEventList.add(newEvent);
				nCount++;
				
				// Reaching the limit sets the flag: with a limit of 100, the 100th occurrence
				// marks "toomany" as Yes.
				if (nCount == nLimit)
					bTooMany = true;
			}
		}
		
		Object [] eventArray = actualEventList.toArray();
		// Sorts by the events' natural ordering, so the events must be Comparable; the list is
		// then refilled in sorted order.
		Arrays.sort(eventArray);
		actualEventList.removeAllElements();
		
		for (int i = 0; i < eventArray.length; i++)
			actualEventList.add(eventArray[i]);
		
		//param about the search
		Element actionE = xmlDoc.createElement("param");
		actionE.setAttribute("name",HTTP_SEARCH);
		actionE.setAttribute("value",m_searchtext);
		actionE.setAttribute(XML_CONTACTS,m_bContacts ? "Yes" : "No");
		// Both flags are written as "Yes" or "No" strings.
		actionE.setAttribute(XML_TOOMANY,bTooMany ? "Yes" : "No");
		
		//add the custom field names
		OTPCustomField field;
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1,(short) 1);
		// A custom field named "Enter Name" counts as unset and gets no attribute.
		if (field != null && !field.GetName().equals("Enter Name"))
			actionE.setAttribute(XML_CUSTOM1, field.GetName());
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2,(short) 1);
		if (field != null && !field.GetName().equals("Enter Name"))
			actionE.setAttribute(XML_CUSTOM2, field.GetName());
		paramsE.appendChild(actionE);
				
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		// Date and time are joined by a literal 'T' and use a 12-hour clock with AM/PM, in the
		// session time zone set through the calendar.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
		dateTimeFormat.setCalendar(cal);
		
		Enumeration ee = actualEventList.elements();
		while (ee.hasMoreElements() && !m_Server.Done())
		{
			OTPEvent event = (OTPEvent)ee.nextElement();
			
			Element eventE = xmlDoc.createElement(XML_EVENT);
			event.GetEventContents(eventE, dateTimeFormat, "", true);
			rootE.appendChild(eventE);
		}
	}
}
