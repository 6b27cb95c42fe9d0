/*
 * Builds the common XML for calendar views, with every date format and calendar set to the
 * session's time zone. CreateXML writes request parameters to the params element: the requested
 * date with its navigation hooks, the view size, the first alarm due before the next refresh and
 * any pending message. It then writes a view element holding display flags, the visible hour
 * range, the logged-in user and each shown name with sharing permissions. GetEventsForDay expands
 * events into sorted occurrences for a span, and GenerateTable lays those occurrences out side by
 * side in columns. Loops stop early once the server reports Done.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalendarDisplayGenerator extends SessionDisplayGenerator
{
	public static final String	FULL_DATE_PATTERN		= "EEEE, MMMM dd, yyyy";
	/**
	 * Also sets how far ahead CreateXML looks for a due alarm, so an alarm is found before the
	 * page next refreshes.
	 */
	public static final int kRefreshRate = 10;			// In minutes

	public static final String	HTTP_DATE				= "date";
	public static final String	HTTP_VIEW				= "view";
	public static final String	HTTP_ALARM				= "alarm";
	public static final String	HTTP_MESSAGE				= "message";
	public static final String	XML_DATE				= "date";
	public static final String	XML_PREV				= "prev";
	public static final String	XML_NEXT				= "next";
	public static final String	XML_DISPLAY				= "display";
	public static final String	XML_WIDTH				= "width";
	public static final String	XML_HEIGHT				= "height";
	public static final String	XML_NOW					= "now";
	public static final String	XML_TIMERANGE			= "timerange";
	public static final String	XML_NAMESSHOWN			= "namesshown";
	public static final String	XML_LOGGEDUSER			= "loggeduser";
	public static final String	XML_USER				= "user";
	public static final String	XML_ADDEVENT			= "addevent";
	public static final String	XML_EDITEVENT			= "editevent";
	public static final String	XML_VIEWPRIVATE			= "viewprivate";
	public static final String	XML_START				= "start";
	public static final String	XML_END					= "end";
	public static final String	XML_INCREMENT			= "increment";
	public static final String	XML_GIF					= "gif";
	public static final String	XML_SHOW_ATTENDEES		= "showattendees";
	public static final String	XML_SHOW_START_TIME		= "showstarttime";
	public static final String	XML_SHOW_END_TIME		= "showendtime";
	public static final String	XML_SHOW_AMPM			= "showampm";
	public static final String	XML_SHOW_LABEL			= "showlabel";
	public static final String	XML_SHOW_KEYWORD		= "showkeyword";
	public static final String	XML_SHOW_CONTACTS		= "showcontacts";
	public static final String	XML_SHOW_CUSTOM_FIELDS	= "showcustomfields";
	public static final String	XML_ALARMDUE			= "alarmdue";
	public static final String	XML_EVENT_TABLE			= "event-table";
	public static final String	XML_EVENT				= "event";
	public static final String	XML_ROW					= "row";
	public static final String	XML_COLUMN				= "column";
	public static final String	XML_TIME				= "time";
	public static final String	XML_NUMBER				= "number";
	public static final String	XML_EVENT_ROWSPAN		= "rowspan";
	public static final String	XML_EVENT_COLSPAN		= "colspan";
	public static final String	XML_EVENT_OFFSET		= "offset";
	public static final String	XML_EVENT_ALARM			= "alarm";
	public static final String	XML_DAY					= "day";
	public static final String	XML_WEEK				= "week";
	public static final String	XML_MONTH				= "month";
	public static final String	XML_YEAR				= "year";
	public static final String	XML_DAY_NUM				= "num";

	/**
	 * Stays null until CreateXML creates the "view" element under the root and stores it here.
	 */
	protected Element m_viewElement = null;

	/**
	 * CreateXML parses this with m_dateFormat ("MMM dd, yyyy"). If it does not parse, the month,
	 * year and display text fall back to the current moment.
	 */
	public String m_requestedDate = null;
	protected String             	m_viewName = "";
	protected String             	m_width = "800";
	protected String             	m_height = "600";
	/**
	 * The defaults make a full-day window from 00:00:00 to 23:59:59, which SetStartOfDay and
	 * SetEndOfDay apply to a calendar.
	 */
	protected int              		m_startHour = 0;
	protected int              		m_startMinute = 0;
	protected int              		m_startSecond = 0;
	protected int              		m_endHour = 23;
	protected int              		m_endMinute = 59;
	protected int              		m_endSecond = 59;
	protected int              		m_increment = 30;				// Increment in minutes
	
	/**
	 * These flags start false. CreateXML writes each one as "true" or "false" on the view element.
	 */
	protected boolean				m_bShowAttendees;
	protected boolean				m_bShowStartTime;
	protected boolean				m_bShowEndTime;
	protected boolean				m_bShowAMPM;
	protected boolean				m_bShowLabel;
	protected boolean				m_bShowKeyword;
	protected boolean				m_bShowContacts;
	protected boolean				m_bShowCustomFields;

	protected SimpleDateFormat		m_dateFormat = null;
	protected SimpleDateFormat		m_fullDateFormat = null;
	protected SimpleDateFormat		m_timeFormat = null;
	protected SimpleDateFormat		m_dateTimeFormat = null;

	public CalendarDisplayGenerator(	ClientSession session, String date,
												String width, String height )
	{
		super( session );
		
		m_requestedDate = date;
		m_width = width;
		m_height = height;
		
		Calendar 				cal;
		// One Calendar in the session's time zone is given to all four formats, so they parse and
		// format in the user's zone rather than the server's.
		cal = Calendar.getInstance( m_session.GetTimeZone() );

		m_dateFormat = new SimpleDateFormat( "MMM dd, yyyy" );
		m_dateFormat.setCalendar( cal );

		m_fullDateFormat = new SimpleDateFormat( FULL_DATE_PATTERN );
		m_fullDateFormat.setCalendar( cal );

		m_timeFormat = new SimpleDateFormat( "hh:mm a" );
		m_timeFormat.setCalendar( cal );

		// The quoted 'T' is a literal separator. GenerateTable passes this format when it writes
		// each event's contents.
		m_dateTimeFormat = new SimpleDateFormat( "MMM dd, yyyy'T'hh:mm a" );
		m_dateTimeFormat.setCalendar( cal );
	}

	public String GetRootName()
	{
		return "calview";
	}

	/**
	 * These navigation hooks fill the prev, next, start and end attributes of the date param; all
	 * four return an empty string here.
	 */
	public String GetPrevious()
	{
		return "";
	}

	public String GetNext()
	{
		return "";
	}

	public String GetStart()
	{
		return "";
	}

	public String GetEnd()
	{
		return "";
	}

	public String GetDisplayDate( Calendar cal )
	{
		return m_fullDateFormat.format( cal.getTime() );
	}

	public String GetTimerangeDisplay()
	{
		return "Time";
	}

	public void CreateXML( Document xmlDoc )
	{
		// The base generator runs first, and its params element and document root are then
		// extended.
		super.CreateXML( xmlDoc );
		Element paramsE = GetHttpParamsElement();

		Element                 paramE = xmlDoc.createElement( "param" );

		paramE.setAttribute( "name", HTTP_DATE );
		paramE.setAttribute( "value", m_requestedDate );
		paramE.setAttribute( "prev", GetPrevious() );
		paramE.setAttribute( "next", GetNext() );
		paramE.setAttribute( "start", GetStart() );
		paramE.setAttribute( "end", GetEnd() );

		Calendar		cal = Calendar.getInstance( m_session.GetTimeZone() );

		try
		{
			// A failed parse is ignored, so cal keeps the current time and the month, year and
			// display attributes describe today.
			Date	reqDate = m_dateFormat.parse( m_requestedDate );
			cal.setTime( reqDate );
		}
		catch( ParseException e )
		{
		}

		// Calendar.MONTH counts from zero, so January is written as "0" and December as "11".
		paramE.setAttribute( "month", Integer.toString( cal.get( Calendar.MONTH ) ) );
		paramE.setAttribute( "year", Integer.toString( cal.get( Calendar.YEAR ) ) );
		String displayDate = GetDisplayDate( cal );
		paramE.setAttribute( XML_DISPLAY, displayDate);
		paramsE.appendChild( paramE );

		paramE = xmlDoc.createElement( "param" );
		paramE.setAttribute( "name", HTTP_VIEW );
		paramE.setAttribute( "value", m_viewName );
		paramE.setAttribute( "width", m_width );
		paramE.setAttribute( "height", m_height );
		paramsE.appendChild( paramE );

		// A new calendar set to now is used for the "now" element, then for the alarm window, and
		// last for the time range.
		cal = Calendar.getInstance( m_session.GetTimeZone() );
		Element rootE = xmlDoc.getDocumentElement();

		Element nowE = xmlDoc.createElement( XML_NOW );
		nowE.setAttribute( XML_DATE, m_dateFormat.format( cal.getTime() ) );
		rootE.appendChild( nowE );

		String  alarmID = "";
		String  alarmDue = "";

		// Check if there are any alarms due from right now until the next refresh
		Date from = cal.getTime();
		// The search window runs from now to now plus kRefreshRate minutes; a now of 09:00 checks
		// 09:00 to 09:10.
		cal.add( Calendar.MINUTE, kRefreshRate );
		Date to = cal.getTime();

		DateRange range = new DateRange( from, to );
		OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue( range, m_session.GetUsername() );

		if( dueAlarm != null )
		{
			alarmID = dueAlarm.GetUniqueID();
			// The due time is written as epoch milliseconds. When no alarm is due, both the alarm
			// id and the due time stay empty.
			alarmDue = Long.toString( dueAlarm.GetNextAlarmTime().getTime() );
		}

		paramE = xmlDoc.createElement( "param" );
		paramE.setAttribute( "name", HTTP_ALARM );
		paramE.setAttribute( "value", alarmID );
		paramE.setAttribute( XML_ALARMDUE, alarmDue );
		paramsE.appendChild( paramE );

		// Check if there is a pending notification message
		String  messageID = "";
		// Only the next notification's id is sent, and the value stays empty when none is pending.
		OTPUserMessage message = OTPServer.GetServer().GetDBAccess().GetNextNotification( m_session.GetUsername() );

		if( message != null )
		{
			messageID = Integer.toString( message.GetUniqueID() );
		}

		paramE = xmlDoc.createElement( "param" );
		paramE.setAttribute( "name", HTTP_MESSAGE );
		paramE.setAttribute( "value", messageID );
		paramsE.appendChild( paramE );

		m_viewElement = xmlDoc.createElement( "view" );
		rootE.appendChild( m_viewElement );
		
		m_viewElement.setAttribute( XML_SHOW_ATTENDEES, Boolean.toString( m_bShowAttendees ) );
		m_viewElement.setAttribute( XML_SHOW_START_TIME, Boolean.toString( m_bShowStartTime ) );
		m_viewElement.setAttribute( XML_SHOW_END_TIME, Boolean.toString( m_bShowEndTime ) );
		m_viewElement.setAttribute( XML_SHOW_AMPM, Boolean.toString( m_bShowAMPM ) );
		m_viewElement.setAttribute( XML_SHOW_LABEL, Boolean.toString( m_bShowLabel ) );
		m_viewElement.setAttribute( XML_SHOW_KEYWORD, Boolean.toString( m_bShowKeyword ) );
		m_viewElement.setAttribute( XML_SHOW_CONTACTS, Boolean.toString( m_bShowContacts ) );
		m_viewElement.setAttribute( XML_SHOW_CUSTOM_FIELDS, Boolean.toString( m_bShowCustomFields ) );
		
		Element timerangeE = xmlDoc.createElement( XML_TIMERANGE );
		// Only the time fields are set, so the date stays at now plus the refresh window and the
		// hour read back is m_startHour.
		SetStartOfDay( cal );
		timerangeE.setAttribute( XML_START, Integer.toString( cal.get( Calendar.HOUR_OF_DAY ) ) );
		SetEndOfDay( cal );
		int endHour = cal.get( Calendar.HOUR_OF_DAY );
		String endHourString;
		// An end hour of 0 is written as "24", so the range ends at the close of the day rather
		// than at its start; the default m_endHour of 23 is written as "23".
		if( endHour == 0 )
		{
			endHourString = "24";
		}
		else
		{
			endHourString = Integer.toString( endHour );
		}
		timerangeE.setAttribute( XML_END, endHourString );
		timerangeE.setAttribute( XML_INCREMENT, Long.toString( m_increment ) );
		timerangeE.setAttribute( XML_DISPLAY, GetTimerangeDisplay() );
		m_viewElement.appendChild( timerangeE );

		String sessionUsername = m_session.GetUsername();
		String serverName = OTPServer.GetServer().GetServerName();
		Element loggeduserE = xmlDoc.createElement( XML_LOGGEDUSER );
		// This slip pairs the session user with themselves and decides whether they may view their
		// own schedule and add events to it.
		OTPPermissionSlip sessionownerSlip = OTPServer.GetServer().GetSharing( 	new OTPName( sessionUsername, serverName ),
														 							new OTPName( sessionUsername, serverName ) );
		loggeduserE.setAttribute( "name", sessionUsername );
		loggeduserE.setAttribute( XML_GIF, GetUserGIF( sessionUsername ) );
		// new Boolean(...).toString() gives the literal "true" or "false" that the other boolean
		// attributes use.
		loggeduserE.setAttribute( "view", new Boolean( sessionownerSlip.CanViewSchedule() ).toString() );
		loggeduserE.setAttribute( XML_ADDEVENT, new Boolean( sessionownerSlip.CanAddEvents() ).toString() );
		m_viewElement.appendChild( loggeduserE );

		Element namesshownE = xmlDoc.createElement( XML_NAMESSHOWN );
		m_viewElement.appendChild( namesshownE );
		// The view list holds usernames as Strings, in the order they are written out.
		Vector namesShown = m_session.GetNamesInView();
		Enumeration ne = namesShown.elements();
		while( ne.hasMoreElements() == true )
		{
			String username = (String) ne.nextElement();
			OTPUser user = OTPServer.GetServer().GetUser( username );
			// Groups in the view list, and names that no longer resolve to a user, are left out.
			if( user != null && user.IsGroup() == false )
			{
				// Each shown user's view and add-event flags come from the sharing slip between
				// that user's name and the session user.
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( 	user.GetName(),
																		   							new OTPName( sessionUsername, serverName ) );
				Element userE = xmlDoc.createElement( XML_USER );
				userE.setAttribute( "name", username );
				userE.setAttribute( XML_GIF, GetUserGIF( username ) );
				userE.setAttribute( "view", new Boolean( sessionuserSlip.CanViewSchedule() ).toString() );
				userE.setAttribute( XML_ADDEVENT, new Boolean( sessionuserSlip.CanAddEvents() ).toString() );
				namesshownE.appendChild( userE );
			}
		}
	}

	String GetUserGIF( String username )
	{
		// The username must resolve to a user, because the overload calls GetUserType on the
		// lookup result without a check.
		OTPUser user = m_Server.GetUser( username );
		return GetUserGIF( user );
	}

	String GetUserGIF( OTPUser user )
	{
		// The user type is matched exactly, with case, to an icon file name. Types not listed fall
		// through to name.gif, the same icon as "Person".
		String type = user.GetUserType();

		if( type.equals( "Person" ) )
		{
			return "name.gif";
		}
		else if( type.equals( "Book" ) )
		{
			return "book.gif";
		}
		else if( type.equals( "Building" ) )
		{
			return "building.gif";
		}
		else if( type.equals( "Campus" ) )
		{
			return "campus.gif";
		}
		else if( type.equals( "Car" ) )
		{
			return "car.gif";
		}
		else if( type.equals( "Computer" ) )
		{
			return "computer.gif";
		}
		else if( type.equals( "Conference Room" ) )
		{
			return "confroom.gif";
		}
		else if( type.equals( "Cord/Cable" ) )
		{
			return "car.gif";
		}
		else if( type.equals( "Facility" ) )
		{
			return "facility.gif";
		}
		else if( type.equals( "Folder" ) )
		{
			return "folder.gif";
		}
		else if( type.equals( "Generic" ) )
		{
			return "generic.gif";
		}
		else if( type.equals( "Grounds" ) )
		{
			return "grounds.gif";
		}
		else if( type.equals( "Group" ) )
		{
			return "group.gif";
		}
		else if( type.equals( "Headphone" ) )
		{
			return "headphone.gif";
		}
		else if( type.equals( "Key" ) )
		{
			return "key.gif";
		}
		else if( type.equals( "Lighting Kit" ) )
		{
			return "lightingkit.gif";
		}
		else if( type.equals( "Microphone" ) )
		{
			return "mic.gif";
		}
		else if( type.equals( "Modem" ) )
		{
			return "modem.gif";
		}
		else if( type.equals( "Monitor" ) )
		{
			return "monitor.gif";
		}
		else if( type.equals( "Overhead Projector" ) )
		{
			return "overhead.gif";
		}
		else if( type.equals( "Portable" ) )
		{
			return "portable.gif";
		}
		else if( type.equals( "Projector" ) )
		{
			return "projector.gif";
		}
		else if( type.equals( "Room" ) )
		{
			return "room.gif";
		}
		else if( type.equals( "School" ) )
		{
			return "school.gif";
		}
		else if( type.equals( "Software" ) )
		{
			return "software.gif";
		}
		else if( type.equals( "Sports Facility" ) )
		{
			return "sports.gif";
		}
		else if( type.equals( "Studio" ) )
		{
			return "studio.gif";
		}
		else if( type.equals( "Tape Deck" ) )
		{
			return "tapedeck.gif";
		}
		else if( type.equals( "Telephone" ) )
		{
			return "phone.gif";
		}
		else if( type.equals( "Television" ) )
		{
			return "television.gif";
		}
		else if( type.equals( "Tripod" ) )
		{
			return "tripod.gif";
		}
		else if( type.equals( "Van" ) )
		{
			return "van.gif";
		}
		else if( type.equals( "VCR" ) )
		{
			return "vcr.gif";
		}
		else if( type.equals( "Video" ) )
		{
			return "video.gif";
		}
		else if( type.equals( "Video Camera" ) )
		{
			return "videocamera.gif";
		}
		else
		{
			return "name.gif";
		}
	}

	/**
	 * Returns one event copy per occurrence of each event that falls between startDate and
	 * endDate, sorted in OTPEvent's natural order. The enumeration is used up. If the server
	 * reports Done partway through, only the occurrences gathered so far are sorted and returned.
	 */
	Vector GetEventsForDay( Date startDate, Date endDate, Enumeration eventList )
	{
		DateRange dtRange = new DateRange( startDate, endDate );
		Vector actualEventList = new Vector();

		Enumeration    			ee = eventList;
		while( ee.hasMoreElements() == true && m_Server.Done() == false )
		{
			OTPEvent foundEvent =  ((OTPEvent)ee.nextElement());
			// TimesIntersect is a quick overlap test; GetEventOccurances then lists each
			// occurrence in range, so a recurring event can add several entries.
			if( foundEvent.TimesIntersect( dtRange ) == true )
			{
				Vector occurances = foundEvent.GetEventOccurances( dtRange );
				if( occurances.size() > 0 )
				{
					Enumeration oe = occurances.elements();
					while( oe.hasMoreElements() == true )
					{
						EventOccurance evtOccur = (EventOccurance) oe.nextElement();
						OTPEvent newEvent = foundEvent.ChangeEventToOccurance( evtOccur );
						actualEventList.add( newEvent );
					}
				}
			}
		}

		// Arrays.sort on Object[] needs OTPEvent to be Comparable. The sorted array is then copied
		// back into the same Vector.
		Object[] eventArray = actualEventList.toArray();
		Arrays.sort( eventArray );

		actualEventList.removeAllElements();
		actualEventList.addAll( Arrays.asList(eventArray) );

		return actualEventList;
	}

	/**
	 * Lays out events, expected in start order, in three passes. First, each event goes into the
	 * first column whose latest end is at or before its start, or else opens a new column. Next,
	 * each event widens to the right over neighbouring columns it does not overlap. Last, one
	 * column element per column gets its events, each with an offset, colspan and alarm flag. For
	 * A 9:00-10:00, B 9:00-9:30 and D 11:00-12:00: A and D share column 0, B takes column 1, and D
	 * spans both columns.
	 */
	void GenerateTable( Document xmlDoc, Date time, Element ownerE, Vector events, String usernames, String viewOwner )
	{
		int numEvents = events.size();
		int[]							eventColcnt = new int[numEvents];
		int[]							eventStartcol = new int[numEvents];

		int i = 0;
		for( i = 0; i < numEvents && m_Server.Done() == false; i++ )
		{
			eventColcnt[i] = 0;
			eventStartcol[i] = 0;
		}

		// These lists are indexed by column. subcolstart keeps the start of the first event placed
		// in a column, and subcolend keeps the end of the latest one.
		Vector					subcolend = new Vector();
		Vector					subcolstart = new Vector();
		int						subcolcnt = 0;

		int eventCounter = 0;
		Enumeration             		ee = events.elements();
		while( ee.hasMoreElements() && m_Server.Done() == false )
		{
			OTPEvent				event = (OTPEvent) ee.nextElement();
			if( subcolcnt == 0 )
			{
				eventColcnt[eventCounter]++;
				eventStartcol[eventCounter] = subcolcnt;
				Date					endDate = new Date( event.GetEventEnd().getTime() );
				subcolend.add( endDate );
				Date					startDate = new Date( event.GetEventStart().getTime() );
				subcolstart.add( startDate );
				subcolcnt++;
			}
			else
			{
				boolean					bFound = false;
				int						subcolCounter = 0;
				Enumeration             se = subcolend.elements();
				while( se.hasMoreElements() && bFound == false && m_Server.Done() == false )
				{
					Date					endDate = (Date) se.nextElement();
					// The comparison uses >=, so touching events share a column: one ending at
					// 10:00 and one starting at 10:00 go in the same column.
					if( event.GetEventStart().getTime() >= endDate.getTime() )
					{
						bFound = true;
						eventStartcol[eventCounter] = subcolCounter;
						eventColcnt[eventCounter]++;
						// This changes the Date stored in subcolend in place, so the column's end
						// moves to this event's end while its recorded start stays the same.
						endDate.setTime( event.GetEventEnd().getTime() );
					}
					subcolCounter++;
				}
				if( bFound == false )
				{
					eventStartcol[eventCounter] = subcolcnt;
					eventColcnt[eventCounter]++;
					Date endDate = new Date( event.GetEventEnd().getTime() );
					subcolend.add( endDate );
					Date startDate = new Date( event.GetEventStart().getTime() );
					subcolstart.add( startDate );
					subcolcnt++;
				}
			}
			eventCounter++;
		}

		eventCounter = 0;
		Enumeration             		he = events.elements();
		while( he.hasMoreElements() && m_Server.Done() == false )
		{
			OTPEvent				event = (OTPEvent) he.nextElement();
			// Every event now has a count of 1. Only columns to the right of its start column are
			// checked for widening.
			for( int curSubCol = eventStartcol[eventCounter] + 1;
					curSubCol < subcolcnt && m_Server.Done() == false; curSubCol++ )
			{
				Date startDate = (Date) subcolstart.elementAt( curSubCol );
				Date endDate = (Date) subcolend.elementAt( curSubCol );
				// A column counts as free only if the event ends before that column's first start
				// or begins after its latest end. Gaps inside the column's span still count as
				// overlap.
				if( event.GetEventEnd().getTime() <= startDate.getTime() ||
						event.GetEventStart().getTime() >= endDate.getTime() )
				{
					// The event widens only while columns stay adjacent: with start s and count c,
					// only column s+c can be added. The first overlapping column therefore ends
					// the growth; for start 0, a free column 1 gives count 2, column 2 overlaps,
					// and a free column 3 is skipped because 3-2 is not 0.
					if( ( curSubCol - eventColcnt[eventCounter] ) == eventStartcol[eventCounter] )
					{
						eventColcnt[eventCounter]++;
					}
				}
			}
			eventCounter++;
		}

		Element tableE = xmlDoc.createElement( XML_EVENT_TABLE );
		ownerE.appendChild( tableE );

		for( i = 0; i < subcolcnt && m_Server.Done() == false; i++ )
		{
			Element columnE = xmlDoc.createElement( XML_COLUMN );
			columnE.setAttribute( XML_NUMBER, Integer.toString( i ) );
			tableE.appendChild( columnE );
			eventCounter = 0;
			Enumeration ee1 = events.elements();
			while( ee1.hasMoreElements() && m_Server.Done() == false )
			{
				OTPEvent				event = (OTPEvent) ee1.nextElement();
				if( eventStartcol[eventCounter] == i )
				{
					Element eventE = xmlDoc.createElement( XML_EVENT );
					event.GetEventContents( eventE, m_dateTimeFormat, viewOwner, true );
					// Offset of the event start from the table start, in minutes
					int offset = (int) ( ( event.GetEventStart().getTime() - time.getTime() ) / 1000 / 60 );
					eventE.setAttribute( XML_EVENT_OFFSET, Integer.toString( offset ) );
					eventE.setAttribute( XML_EVENT_COLSPAN, Integer.toString( eventColcnt[eventCounter] ) );
					// See if there was an alarm for one of the displayed names
					StringTokenizer st = new StringTokenizer( usernames, "\t" );
					boolean bHasAlarm = false;
					while( st.hasMoreTokens() )
					{
						OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess()
															.GetAlarmForUser( event.GetEventID(), st.nextToken() );
						if( userAlarm != null && userAlarm.GetScheduledFor().equals( viewOwner ) == true &&
								userAlarm.GetNextAlarmTime().compareTo( event.GetEventStart() ) <= 0 )
						{
							bHasAlarm = true;
							break;
						}
					}

					if( bHasAlarm == true )
					{
						eventE.setAttribute( XML_EVENT_ALARM, "yes" );
					}
					else
					{
						eventE.setAttribute( XML_EVENT_ALARM, "no" );
					}
					columnE.appendChild( eventE );
				}
				eventCounter++;
			}
		}
	}

	public void SetStartOfDay( Calendar cal )
	{
		// The calendar is changed in place, and only the time of day moves while the date stays.
		// The end-of-week and start-of-week helpers rely on this.
		cal.set( Calendar.HOUR_OF_DAY, m_startHour );
		cal.set( Calendar.MINUTE, m_startMinute );
		cal.set( Calendar.SECOND, m_startSecond );
		cal.set( Calendar.MILLISECOND, 0 );
	}

	public void SetEndOfDay( Calendar cal )
	{
		cal.set( Calendar.HOUR_OF_DAY, m_endHour );
		cal.set( Calendar.MINUTE, m_endMinute );
		cal.set( Calendar.SECOND, m_endSecond );
		cal.set( Calendar.MILLISECOND, 0 );
	}

	public void SetStartOfWeek( Calendar cal, int weekStartDay )
	{
		// weekStartDay uses Calendar's DAY_OF_WEEK numbering, with Sunday 1 through Saturday 7.
		// The calendar goes back 0 to 6 days; Wednesday (4) with a Monday (2) start goes back 2
		// days, and Sunday (1) goes back 6 days to the Monday before.
		int rolls = cal.get( Calendar.DAY_OF_WEEK ) - weekStartDay;
		if( rolls < 0 )
		{
			rolls += 7;
		}
		for( int i = 0; i < rolls; i++ )
		{
			SetPreviousDay( cal );
		}
		SetStartOfDay( cal );
	}

	public void SetEndOfWeek( Calendar cal, int weekEndDay )
	{
		// Goes forward 0 to 6 days to reach weekEndDay itself; e.g. Thursday (5) with a Saturday
		// (7) end goes 2 days to Saturday.
		int rolls = weekEndDay - cal.get( Calendar.DAY_OF_WEEK );
		if( rolls < 0 )
		{
			rolls += 7;
		}
		for( int i = 0; i < rolls; i++ )
		{
			SetNextDay( cal );
		}
		// The date reached is then set to the end-of-day time, 23:59:59 by default.
		SetEndOfDay( cal );
	}

	public static void SetPreviousDay( Calendar cal )
	{
		// Calendar.add carries the change across month and year boundaries, so going back a day
		// from the 1st of a month reaches the last day of the month before.
		cal.add( Calendar.DATE, -1 );
	}

	public static void SetNextDay( Calendar cal )
	{
		cal.add( Calendar.DATE, 1 );
	}

	public static void SetPreviousWeek( Calendar cal )
	{
		cal.add( Calendar.DATE, -7 );
	}

	public static void SetNextWeek( Calendar cal )
	{
		cal.add( Calendar.DATE, 7 );
	}

	public static void SetPreviousMonth( Calendar cal )
	{
		// Adding months keeps the day of the month where it can and pins it to the month's last
		// day where it cannot, so the 31st minus one month in a 30-day month lands on the 30th.
		cal.add( Calendar.MONTH, -1 );
	}

	public static void SetNextMonth( Calendar cal )
	{
		cal.add( Calendar.MONTH, 1 );
	}
}
