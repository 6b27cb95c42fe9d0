/*
 * Turns a LockResult into XML. The root element, named by GetRootName, holds the text "true" when
 * the return code is 1 or 2 and "false" otherwise. On a refused lock the root also gets a "user"
 * attribute naming the current holder. The constructor prepares date and date-time formatters on a
 * calendar set to the session's time zone.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class LockGenerator
{
	public static final String DATE_PATTERN = "MMM dd, yyyy"; //$NON-NLS-1$
	public static final String DATE_TIME_PATTERN = "MMM dd, yyyy'T'hh:mm a"; //$NON-NLS-1$
	
	protected ClientSession	m_session;
	protected LockResult		m_lockResult;
	protected SimpleDateFormat m_dateFormat = null;
	protected SimpleDateFormat m_dateTimeFormat = null;
    
    
	public LockGenerator(ClientSession session, LockResult lockResult)
	{
		m_session = session;
		m_lockResult = lockResult;
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );

		m_dateFormat = new SimpleDateFormat(DATE_PATTERN);
		m_dateFormat.setCalendar(cal);

		m_dateTimeFormat = new SimpleDateFormat(DATE_TIME_PATTERN);						
		m_dateTimeFormat.setCalendar(cal);
	}
	
    public String GetRootName()
	{
		return "locked"; //$NON-NLS-1$
	}

	public void CreateXML(Document xmlDoc)
	{		
		// The root is appended straight to the document, so the document must not already have a
		// document element; DOM rejects a second one.
		Element	rootE = xmlDoc.createElement(GetRootName());
		xmlDoc.appendChild(rootE);	
		Text lockedText;
		// return codes 1 and 2 mean the lock was obtained
		if ( (m_lockResult.m_nRetCode == 1) || 
			 (m_lockResult.m_nRetCode == 2) )
		{
			lockedText = xmlDoc.createTextNode("true");

		}
		else
		{
			lockedText = xmlDoc.createTextNode("false");

			// The holder's display name is looked up from both the owner ID and the owner IP
			// stored in the lock result.
			String ownerName = OTPServer.GetServer().GetConnectedUserName(m_lockResult.m_sLockOwnerID, m_lockResult.m_sLockOwnerIP);
			if ( ownerName.length() != 0 )
			{
				rootE.setAttribute("user", ownerName);
			}
			else // if no owner name just put the IP of the lock owner
			{
				rootE.setAttribute("user", m_lockResult.m_sLockOwnerIP);				
			}
		}

		
		rootE.appendChild(lockedText);

	}

	

}
