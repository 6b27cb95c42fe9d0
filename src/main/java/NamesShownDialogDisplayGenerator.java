/*
 * Builds the Names Shown dialog as XML in three parts. First comes a list of groups to choose
 * from, then the names currently in view, then the users who could still be added. The group list
 * starts with an "All" entry, then adds each group on this server, marking the one equal to the
 * selected group. The viewed names come from the vector passed to the constructor, or from the
 * session when that is null; only visible users on this server are listed. Candidate users are
 * those on this server whom the logged-in user may view, not already in view, and in the selected
 * group unless "All" is chosen.
 */
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NamesShownDialogDisplayGenerator extends DialogDisplayGenerator
{
	public static final String XML_LIST = "list"; //$NON-NLS-1$
	public static final String XML_LISTITEM = "listitem"; //$NON-NLS-1$

	public static final String XML_TYPE = "type"; //$NON-NLS-1$
	public static final String XML_SELECTED = "selected"; //$NON-NLS-1$

	public static final String XML_USERS = "users"; //$NON-NLS-1$
	public static final String XML_USER = "user"; //$NON-NLS-1$

	public static final String XML_GROUP = "group"; //$NON-NLS-1$
	public static final String XML_VIEWEDNAMES = "viewednames"; //$NON-NLS-1$

	/**
	 * "All" turns off group filtering in the candidate user list.
	 */
	private String m_selectedGroup = "All";  //$NON-NLS-1$
	private Vector m_selectedNames = null;

	public NamesShownDialogDisplayGenerator(ClientSession session, String selectedGroup, Vector selectedNames)
	{
		super(session);
		m_selectedGroup = selectedGroup;
		m_selectedNames = selectedNames;
	}
	
    public String GetRootName()
	{
		return "namesshowndialog"; //$NON-NLS-1$
	}

	public String GetDisplayName()
	{
		String name = "Names Shown"; //$NON-NLS-1$
		return name;
	}
	
	public String GetAction()
	{
		return "/otweb/OTPClientNamesShown"; //$NON-NLS-1$
	}

	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);

		Element rootE = xmlDoc.getDocumentElement();
		Element listE = xmlDoc.createElement(XML_LIST);
		rootE.appendChild(listE);
        
		String serverName = m_Server.GetServerName();
        
		// Add an entry for All groups
		Element listItemE = xmlDoc.createElement(XML_LISTITEM);
		listItemE.setAttribute(XML_TYPE, "group"); //$NON-NLS-1$
		// The "All" item gets no selected attribute, unlike the group items added below.
		listItemE.setAttribute("value", "All"); //$NON-NLS-1$ //$NON-NLS-2$
		listItemE.setAttribute("display", "All"); //$NON-NLS-1$ //$NON-NLS-2$
		listE.appendChild(listItemE);

		try
		{
			OTPGroupIterator groupiter = m_Server.GetDBAccess().GetOTPGroupIterator( true, false );

			// Iteration stops early once the server reports it is done.
			while (groupiter.hasMoreElements() && !OTPServer.GetServer().Done())
			{
				OTPUser otpUser = (OTPUser) groupiter.nextElement();
                
				// A null server name disables the filter, so groups from every server are listed.
				if ( serverName == null || otpUser.GetServerName().equals(serverName) )
				{
					String groupName = otpUser.GetUserName();
                
					listItemE = xmlDoc.createElement(XML_LISTITEM);
					listItemE.setAttribute(XML_TYPE, "group"); //$NON-NLS-1$
					listItemE.setAttribute("value", groupName); //$NON-NLS-1$
					listItemE.setAttribute("display", groupName); //$NON-NLS-1$
					// Selection is an exact, case-sensitive match of the group name against the
					// selected group.
					listItemE.setAttribute(XML_SELECTED, (groupName.equals(m_selectedGroup)?"yes":"no")); //$NON-NLS-1$ //$NON-NLS-2$
					listE.appendChild(listItemE);
				}
			}
			groupiter.close();
				
		}
	   	 catch (Exception e)
		{
			// Groups appended before the failure stay in the list, and building carries on with
			// the viewed names.
			OTPUtils.Log("Error getting group names " + e.toString() ); //$NON-NLS-1$
		}
				
		Element namesE = xmlDoc.createElement(XML_VIEWEDNAMES);
		rootE.appendChild(namesE);


		// Add each of the names in view
		Vector namesShown;
		// Names passed to the constructor take priority; the session's names in view are used only
		// when none were passed.
		if(m_selectedNames != null)
			namesShown = m_selectedNames; 
		else
			namesShown = m_session.GetNamesInView();

		Enumeration ne = namesShown.elements();
		while (ne.hasMoreElements())
		{
			String name = (String)ne.nextElement();
            
			OTPUser otpUser = OTPServer.GetServer().GetUser(name);
			// Names unknown to the server, hidden users and users from another server are skipped;
			// each listed user carries its own group name.
			if ( otpUser != null && otpUser.IsVisible() && ( serverName == null || otpUser.GetServerName().equals(serverName) ) )
			{
				String groupName = otpUser.GetGroupName();
                
				listItemE = xmlDoc.createElement(XML_USER);
				listItemE.setAttribute("name", name); //$NON-NLS-1$
				listItemE.setAttribute(XML_GROUP, groupName);
				namesE.appendChild(listItemE);			
			}
		}

		Element usersE = xmlDoc.createElement(XML_USERS);
		rootE.appendChild(usersE);
		String loggedUser = m_session.GetUsername();

		try
		{
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator( true, false );

			while (useriter.hasMoreElements() && !OTPServer.GetServer().Done())
			{
				OTPUser otpUser = (OTPUser) useriter.nextElement();
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
                
				// The contains check compares user names against the names in view, so a user
				// already shown is not offered again. The group test compares with the literal
				// "All" first.
				if (( serverName == null || otpUser.GetServerName().equals(serverName) ) &&
					sessionuserSlip.CanViewSchedule() &&
					( namesShown.contains(otpUser.GetUserName()) == false ) &&
					( ( m_selectedGroup.equals("All") ) || ( m_selectedGroup.equals(otpUser.GetGroupName()) ) ) ) //$NON-NLS-1$
				{
					String   userName = otpUser.GetUserName();
					String groupName = otpUser.GetGroupName();
                
					listItemE = xmlDoc.createElement(XML_USER);
					listItemE.setAttribute("name", userName); //$NON-NLS-1$
					listItemE.setAttribute(XML_GROUP, groupName);
					usersE.appendChild(listItemE);	
				}
			}				
			useriter.close();
		}
   	 	catch (Exception e)
		{
			// Users appended before the failure stay in the users element.
			OTPUtils.Log("Error getting user names " + e.toString() ); //$NON-NLS-1$
		}
				
	}
}
