/*
 * Builds the XML for the search dialog on top of the base dialog document. The action element gets
 * the start and end dates, the default selection, whether contacts are active, today's date in the
 * session time zone and the names of both custom fields. A single "list" element then collects
 * keywords, groups, the names in the session's view and other viewable users on this server. When
 * contacts are active it also gets contact owners, categories and custom fields. The label list
 * goes under the root.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FindDialogDisplayGenerator extends DialogDisplayGenerator
{
	private String m_startDate;
	private String m_endDate;
	private String m_selectDefault;
	public static final String XML_STARTDATETIME = "startdatetime";
	public static final String XML_ENDDATETIME = "enddatetime";
	public static final String XML_NOW = "now";
	public static final String XML_SELECTDEFAULT = "selectdefault";
	public static final String XML_CONTACTSACTIVE = "contactsactive";
	public static final String XML_CUSTOM1 = "custom1";
	public static final String XML_CUSTOM2 = "custom2";

	/**
	 * The date and selection strings are stored as given and later copied to attributes without
	 * parsing.
	 */
	public FindDialogDisplayGenerator(ClientSession session, 
		String startdate, String enddate, String select)
	{
		super(session);
		m_startDate = startdate;
		m_endDate = enddate;
		m_selectDefault = select;
	}

	public String GetRootName()
	{
		return "finddialog";
	}

	public String GetDisplayName()
	{
		String name =(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))).append(" Search").toString();
		return name;
	}


	public String GetAction()
	{
		return "/otweb/OTPClientFind";
	}

	/**Called to create the xml display element.
	*/
	public void CreateXML(Document xmlDoc)
	{
		// Runs first because the rest of this method appends to the document set up here.
		super.CreateXML(xmlDoc);
		Element rootE = xmlDoc.getDocumentElement();

		m_actionElement.setAttribute(XML_CONTACTSACTIVE, Boolean.toString(m_Server.ContactsActive()));
		m_actionElement.setAttribute(XML_STARTDATETIME,m_startDate);
		m_actionElement.setAttribute(XML_ENDDATETIME, m_endDate);
		m_actionElement.setAttribute(XML_SELECTDEFAULT, m_selectDefault);
		OTPCustomField field;
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1,(short) 1);
		// A custom field still named "Enter Name" counts as unset, so no attribute is written for
		// it.
		if (field != null && !field.GetName().equals("Enter Name"))
			m_actionElement.setAttribute(XML_CUSTOM1, field.GetName());
		field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2,(short) 1);
		if (field != null && !field.GetName().equals("Enter Name"))
			m_actionElement.setAttribute(XML_CUSTOM2, field.GetName());
			
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
		Date origStart = cal.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
		// Writes only the date part, in the session's time zone, taken from the current moment.
		m_actionElement.setAttribute(XML_NOW,dateFormat.format(origStart)); 

		//If there are lists
		if (m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null)
		{
			// Deep-imports the prepared lists document, because DOM nodes from another document
			// can't be appended directly.
			Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(),true);
			rootE.appendChild(n);
		}

		Element listE = xmlDoc.createElement("list");
		rootE.appendChild(listE);

		AddKeywordList(xmlDoc, listE, true);
		AddGroupList(xmlDoc,listE);

		//Add the viewed users as first group
		Vector namesShown = m_session.GetNamesInView();
		// Viewed names are listed first; a name with no matching user is skipped, and each entry's
		// value is the group name while its display is the user name.
		Enumeration ne = namesShown.elements();
		while (ne.hasMoreElements())
		{
			String username = (String)ne.nextElement();
			OTPUser user = OTPServer.GetServer().GetUser(username);
			if (user == null)
				continue;

			Element listItemE = xmlDoc.createElement("listitem");
			listItemE.setAttribute("type", "viewedname");
			listItemE.setAttribute("value", user.GetGroupName());
			listItemE.setAttribute("display", username);
			listE.appendChild(listItemE);
		}

		String loggedUser = m_session.GetUsername();
		String serverName = m_Server.GetServerName();

		try
		{
			boolean bSubscribed = true;
			boolean bResourceRelated = false;
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(bSubscribed, bResourceRelated);
			// Walks the users returned for these two flags and stops early once the server reports
			// Done.
			while (useriter.hasMoreElements() && !OTPServer.GetServer().Done())
			{
				OTPUser otpUser = (OTPUser)useriter.nextElement();
				String username = otpUser.GetUserName();
				OTPPermissionSlip sessionuserSlip = 
					OTPServer.GetServer().GetSharing(otpUser.GetName(),new OTPName(loggedUser,m_Server.GetServerName()));

				//skip users on another server
				if (serverName != null && !otpUser.GetServerName().equals(serverName))
					continue;
					
				// Leaves out users whose sharing slip for the logged-in user doesn't allow viewing
				// the schedule, and names already listed as viewed, so no name appears twice.
				if (!sessionuserSlip.CanViewSchedule())
					continue;
					
				if (namesShown.contains(username))
					continue;
					
				otpUser.GetUserName();

				Element listItemE = xmlDoc.createElement("listitem");
				// These entries come from the user iterator but are typed "resource", with the
				// group name as value.
				listItemE.setAttribute("type", "resource");
				listItemE.setAttribute("value", otpUser.GetGroupName());
				listItemE.setAttribute("display", username);
				listE.appendChild(listItemE);
			}
			useriter.close();
		}
		catch (Exception e)
		{
			// Any exception in the lookup or loop is logged and ends the user entries; entries
			// already appended stay in the list.
			OTPUtils.Log("Error getting users "+e.toString());
		}
		
		if (OTPServer.GetServer().ContactsActive())
		{
			// Each contact owner entry uses the name for both value and display.
			Enumeration vc = m_session.GetNamesInContactView().elements();
			while (vc.hasMoreElements())
			{
				String userName = (String)vc.nextElement();

				Element listItemE = xmlDoc.createElement("listitem");
				listItemE.setAttribute("type", "owner");
				listItemE.setAttribute("value", userName);
				listItemE.setAttribute("display", userName);
				listE.appendChild(listItemE);
			}
			
			//add the block names and resource names for the categories
			AddCategoryList(xmlDoc, listE);
			
			//Add the custom fields (if any)
			AddCustomFieldList(xmlDoc, listE);
		}

		// The labels are added under the root element, not inside "list".
		AddLabelList(xmlDoc,rootE,true);
	}
}
