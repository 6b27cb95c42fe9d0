/*
 * Specializes the generic delimited-file importer for calendar events. While reading the header
 * line, the base DoImport calls FindHeader for each column to map its name to a position in a
 * fixed list of Outlook-style headers. For each data line it then calls ProcessTokenString, which
 * builds an OTPEvent from the mapped columns, fills in owner defaults and skips an event that
 * duplicates one already stored for the same attendees and time span. Otherwise it commits the
 * event and any alarm it carries. Dates are read in the time zone chosen on the form, and
 * UpdateServerCount notifies the server once at least one event has been imported.
 */
import com.ibm.icu.util.TimeZone;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

// OTPImportEventsHandler handles the file reading and
// importing for the Import Events option
//
public class OTPImportEventsHandler extends OTPImportHandler
{

	// member data
	OTPUser	m_Owner;
	/**
	 * Starts as the default zone; the constructor replaces it with the zone posted from the form.
	 */
	TimeZone importTimeZone = TimeZone.getDefault();

	// constants
	private	static	final	int	cNumEventHeaders = 15;
	/**
	 * A header's position in this list is the code handed to ImportEventData for that column;
	 * names must match exactly, case included, and cNumEventHeaders must equal the list length of
	 * 15.
	 */
	private	static	final	String[]	cOutlookEventHeaders =
		{ "Subject",					// 0
		  "Start Date",				// 1
		  "Start Time",				// 2
		  "End Date",					// 3
		  "End Time",					// 4
		  "Reminder on/off",		// 5
		  "Reminder Date",			// 6
		  "Reminder Time",			// 7
		  "Meeting Organizer",	// 8
		  "Required Attendees",	// 9
		  "Optional Attendees",	// 10
		  "Meeting Resources",	// 11
		  "Description",				// 12
		  "Location",					// 13
		  "Private" };					// 14

	// Constructor
	public OTPImportEventsHandler( OTPServer serv,
		File importFile, int nFormatType, OTPUser owner, String zonename)
	{
		super( serv, importFile, nFormatType );
		m_Owner = owner;
		importTimeZone = TimeZone.getTimeZone(zonename);
	}

	// inherited start() calls this method
	public void run()
	{
		// DoImport does the whole read-and-import loop on this thread; the argument only names the
		// file type in log messages.
		DoImport("events");
	}

	protected long	ProcessTokenString(
		Vector tokenString, int nLineCount )
	{
		long	nErrCount = 0;

		try
		{
			OTPEvent	newEvent = new OTPEvent();
			newEvent.InitID();
			int	nIndex = 0;
			String		delimiter;

			// GetTokens turns an empty field into a lone delimiter, so such tokens are skipped
			// here while nIndex still advances; for example "a,,b" gives tokens a, "," and b, so
			// field 1 stays empty and b lands in column 2.
			if ( m_nFormatType == cCommaDelimited )
			{
				delimiter = ",";
			}
			else // m_nFormatType == cTabDelimited
			{
				delimiter = "\t";
			}

			Enumeration te = tokenString.elements();

			while ( te.hasMoreElements() )
			{
				String token = (String)te.nextElement();

				//check for quotes, skip over
				token = StripQuotes( token );

				if (!token.equals(delimiter))
				{
					// Each field past the last header column is logged and counted as one error,
					// but the rest of the line is still used.
					if ( nIndex < m_HeaderIndexArray.length )
					{
						// -1 marks a header column that FindHeader did not recognize, and its
						// value is dropped.
						if ( m_HeaderIndexArray[nIndex] != -1 )
						{
							newEvent.ImportEventData(token, m_HeaderIndexArray[nIndex], importTimeZone);
						}
					}
					else
					{
						OTPUtils.Log(
						"Mismatch in number of data and header fields, too many data fields on line "+
							Integer.toString(nLineCount) +
							", skipped." );
						nErrCount++;
					}
				}
				nIndex++;
			}

			// check for duration
			//
			// nSeconds = EndTime - StartTime in millis
			// (nSeconds/1000) = nNewSeconds
			int actualTime = (int)((
					newEvent.GetEventEnd().getTime() -
					newEvent.GetEventStart().getTime() ) / 1000L);
			newEvent.SetActualTime( actualTime );

			// check for null modifiers
			if ( newEvent.GetEventCreator().GetUserName().length() == 0 )
			{
				newEvent.SetEventCreator(m_Owner);
				newEvent.SetEventModifiedBy(m_Owner);
				if ( newEvent.m_myAlarm != null )
				{
					newEvent.m_myAlarm.SetScheduledBy(m_Owner.GetUserName());
					newEvent.m_myAlarm.SetScheduledFor(m_Owner.GetUserName());
				}
				if ( !newEvent.GetEventAttendees().contains(m_Owner) )
				{
					Vector attendees = new Vector();
					attendees.add(m_Owner);
					attendees.addAll(newEvent.GetEventAttendees());
					newEvent.SetEventAttendees(attendees);
				}
			}

			// check for duplicate
			boolean bFound = false;
			// Each attendee name is prefixed with a tab, for example "\tann\tbob", and GetEvents
			// uses this list to fetch stored events in the same span for those users.
			StringBuffer userlist = new StringBuffer();
			Vector attendees = newEvent.GetEventAttendees();
			Enumeration ne = attendees.elements();
			while ( ne.hasMoreElements() )
			{
				OTPUser user = (OTPUser)ne.nextElement();
				userlist.append("\t");
				userlist.append(user.GetUserName());
			}
			String users = userlist.toString();

			OTPEventIterator events =
				OTPServer.GetServer().GetDBAccess().GetEvents(
				newEvent.GetEventStart(), newEvent.GetEventEnd(), users, false);

			// The search stops at the first stored event that SameEvent matches; a duplicate
			// returns before committing and adds no error of its own.
			while ( events.hasMoreElements() && !bFound )
			{
				OTPEvent event = (OTPEvent)events.nextElement(); 
				if ( event.SameEvent(newEvent) )
				{
					bFound = true;
				}
			}

			if (bFound)
			{
				OTPUtils.Log( "Duplicate event found on line "
					+ Integer.toString(nLineCount) + ", skipping." );
				return(nErrCount);
			}

			newEvent.CommitToDB();
			// A stored alarm whose next time has already passed is advanced by SetNextAlarmTime
			// and committed only if that call returns true; a future alarm is committed unchanged.
			if ( newEvent.m_myAlarm != null )
			{
				Date now = new Date();
				if ( newEvent.m_myAlarm.GetNextAlarmTime().before(now) )
				{
					if ( newEvent.m_myAlarm.SetNextAlarmTime(newEvent) )
					{
						newEvent.m_myAlarm.CommitToDB();
					}
				}
				else
				{
					newEvent.m_myAlarm.CommitToDB();
				}
			}
			// DoImport reads this flag to decide whether to update server counts and checkpoint
			// the database.
			m_bImportedSome = true;
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Event import failed.");
			// A failed line switches the progress page to the not-complete template and counts one
			// error; DoImport still goes on to the next line.
			OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html" );
			nErrCount++;
		}
		catch (Exception e )
		{
				OTPUtils.Log("Exception while importing -rsp: " + e);
				OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html");
				nErrCount++;
		}
		
		return( nErrCount );
	}

	protected int FindHeader( String headerName )
	{
		int i;
		int	nRet = -1;
		// Linear search over the fixed list, returning the matching position or -1.
		for ( i = 0; i < cNumEventHeaders; i++ )
		{
			if ( cOutlookEventHeaders[i].equals(headerName) )
			{
				nRet = i;
				break;
			}
		}
		return(nRet);
	}

	protected void UpdateServerCount()
	{
		m_Server.EventsChanged();
	}
}
