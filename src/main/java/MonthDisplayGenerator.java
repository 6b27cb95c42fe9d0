/*
 * Builds the month view. It produces the navigation dates for the previous and next month and for
 * the first and last day shown, and the XML grid of weeks and days with each day's events. Every
 * method starts from a calendar in the session's time zone, set to the requested date, or left at
 * now when that date is null, empty or unparsable. The grid runs from the week start holding the
 * 1st to the week end holding the month's last day, with Sunday as the week start. Events for all
 * viewable non-group users are fetched once for the whole span, then split per day.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonthDisplayGenerator extends CalendarDisplayGenerator
{
	public static final String MONTH_DATE_PATTERN = "MMMM yyyy"; //$NON-NLS-1$

	public MonthDisplayGenerator(ClientSession session, String date, String width, String height)
	{
		super(session, date, width, height);
		m_viewName = "OTPClientMonth";	//$NON-NLS-1$
		// Replaces the inherited full-date format with month and year only, on a calendar in the
		// session's time zone.
		m_fullDateFormat = new SimpleDateFormat(MONTH_DATE_PATTERN);
		Calendar clientCal = Calendar.getInstance( m_session.GetTimeZone() );
		m_fullDateFormat.setCalendar(clientCal);
		m_bShowAttendees = session.MonthShowAttendees();		
		m_bShowStartTime = session.MonthShowStartTime();	
		m_bShowEndTime = session.MonthShowEndTime();		
		m_bShowAMPM = session.MonthShowAMPM();		
		m_bShowLabel = session.MonthShowLabel();		
		m_bShowKeyword = session.MonthShowKeyword();
		m_bShowContacts = session.MonthShowContacts();
		m_bShowCustomFields = session.MonthShowCustomFields();		
	}
	
	//	overridden to set the requested date to the previous month	
	public String GetPrevious()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		// A parse failure is swallowed and cal stays at the current time, so a bad date navigates
		// from today; the same pattern repeats in the methods below.
		if (( m_requestedDate != null ) && ( !m_requestedDate.equals("") ) )
    	{
	    	try
	    	{
            	Date reqDate = m_dateFormat.parse(m_requestedDate);
            	cal.setTime(reqDate);
	    	}
        	catch (ParseException e)
    		{
     		}
    	}
		
		SetPreviousMonth(cal);
		return m_dateFormat.format(cal.getTime());		 
	}
	
	//	overridden to set the requested date to the next month	
	public String GetNext()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if (( m_requestedDate != null ) && ( !m_requestedDate.equals("") ) )
    	{
	    	try
	    	{
            	Date reqDate = m_dateFormat.parse(m_requestedDate);
            	cal.setTime(reqDate);
	    	}
        	catch (ParseException e)
    		{
     		}
    	}
		
		SetNextMonth(cal);
		return m_dateFormat.format(cal.getTime());		 
	}	

	public String GetStart()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if (( m_requestedDate != null ) && ( !m_requestedDate.equals("") ) )
    	{
	    	try
	    	{
            	Date reqDate = m_dateFormat.parse(m_requestedDate);
            	cal.setTime(reqDate);
	    	}
        	catch (ParseException e)
    		{
     		}
    	}
		
		// Unlike GetPrevious and GetNext, the grid bounds are formatted with the date-time pattern
		// rather than the date pattern.
		SetStartOfMonth(cal, Calendar.SUNDAY);
		return m_dateTimeFormat.format(cal.getTime());		 
	}
	
	public String GetEnd()
	{
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		if (( m_requestedDate != null ) && ( !m_requestedDate.equals("") ) )
    	{
	    	try
	    	{
            	Date reqDate = m_dateFormat.parse(m_requestedDate);
            	cal.setTime(reqDate);
	    	}
        	catch (ParseException e)
    		{
     		}
    	}
		
		SetEndOfMonth(cal, Calendar.SUNDAY);
		return m_dateTimeFormat.format(cal.getTime());		 
	}	

	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);

		Element rootE = xmlDoc.getDocumentElement();

		Element monthE = xmlDoc.createElement("month"); //$NON-NLS-1$
		rootE.appendChild(monthE);
	
		Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
		
		if (( m_requestedDate != null ) && ( !m_requestedDate.equals("") ) )
    	{
	    	try
	    	{
            	Date reqDate = m_dateFormat.parse(m_requestedDate);
            	cal.setTime(reqDate);
	    	}
        	catch (ParseException e)
    		{
     		}
    	}
		
		// saveDate keeps the requested day because SetEndOfMonth moves cal; cal is reset to it
		// before moving back to the grid start.
		Date saveDate = cal.getTime();
		monthE.setAttribute( "date", m_dateFormat.format( saveDate ) ); //$NON-NLS-1$	

	    SetEndOfMonth(cal, Calendar.SUNDAY);
		Date endDate = cal.getTime();
		// endDate and endOfMonth start equal, but endDate is reused below as each day's end, while
		// endOfMonth stays fixed as the loop bound.
		Date endOfMonth = cal.getTime();

		cal.setTime(saveDate);
		SetStartOfMonth(cal, Calendar.SUNDAY);
		Date startDate = cal.getTime();
			
		try
		{
			// calculate the names to get events for
			String loggedUser = m_session.GetUsername();
			// Builds a tab-prefixed list, e.g. names a and b give "\ta\tb". Names unknown to the
			// server, groups, and users whose sharing denies viewing are left out.
			StringBuffer userlist = new StringBuffer();
			Vector namesShown = m_session.GetNamesInView();
			Enumeration ne = namesShown.elements();
			
			while ( ne.hasMoreElements() )
			{
				String username = (String)ne.nextElement();
				OTPUser user = OTPServer.GetServer().GetUser(username);
				if ( user == null )
				{
					continue;
				}
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
				if ( sessionuserSlip.CanViewSchedule() && !user.IsGroup() )
				{
					userlist.append("\t"); //$NON-NLS-1$
					userlist.append(username);
				}
			}
			String users = userlist.toString();

			// One fetch covers the whole grid; the per-day loop below only filters this vector.
			Vector events = m_Server.GetEvents(startDate, endDate, users, false);
			
			// daynum counts grid cells from 1, not days of the month, e.g. when the 1st falls on a
			// Wednesday it gets num 4.
			int daynum = 1;
			// The bound is tested only between weeks, so every week written holds all seven days.
			while ( !cal.getTime().after(endOfMonth) )
			{
				// create week element
				Element weekE = xmlDoc.createElement("week"); //$NON-NLS-1$
				monthE.appendChild(weekE);
				weekE.setAttribute("date", m_dateFormat.format(cal.getTime())); //$NON-NLS-1$
				
				for ( int d=0; d<7; d++ )			
				{			
					Element dayE = xmlDoc.createElement("day"); //$NON-NLS-1$
					weekE.appendChild(dayE);
					dayE.setAttribute("date", m_dateFormat.format(cal.getTime())); //$NON-NLS-1$
					dayE.setAttribute("num", String.valueOf(daynum)); //$NON-NLS-1$
										
					// cal moves to the day's end so endDate bounds this day; SetStartOfDay and
					// SetNextDay then bring it to the next day's start, which becomes startDate.
					SetEndOfDay(cal);
					endDate = cal.getTime();

					// Retrieve the events for this day
					Enumeration eventList = events.elements();
					Vector actualEventList = GetEventsForDay(startDate, endDate, eventList);
					
					Enumeration se = actualEventList.elements();
			
					// Once the server reports it is done, the remaining events for the day are not
					// added.
					while ( se.hasMoreElements() && !m_Server.Done() )
					{
						OTPEvent foundEvent = (OTPEvent)se.nextElement();
						Element eventE = xmlDoc.createElement("event"); //$NON-NLS-1$
						foundEvent.GetEventContents(eventE, m_dateTimeFormat, loggedUser, true);
						dayE.appendChild(eventE);
					}

					SetStartOfDay(cal);
					SetNextDay(cal);
					startDate = cal.getTime();				
					
					daynum++;
				}			
			}
		}
		catch (IOException e)
		{
			// Weeks and days built before the failure stay in the month element.
			OTPUtils.Log("IO Exception during event collection for web client, collection failed.");
		}						
	}
	
	public void SetStartOfMonth(Calendar cal, int weekStartDay)
	{
		// Steps back one day DATE-1 times to reach the 1st, e.g. on the 17th it steps back 16
		// days.
		int rolls = cal.get(Calendar.DATE);

		for (int i = 0; i < rolls-1; i++)
		{
			SetPreviousDay(cal);
		}
		
		SetStartOfWeek(cal, weekStartDay);
	}

	public void SetEndOfMonth(Calendar cal, int weekStartDay)
	{
		int month = cal.get(Calendar.MONTH);

		// Advances at least once and then until the month changes, e.g. from the 10th of a 28-day
		// month it stops on the 1st of the next month.
		do
		{
			SetNextDay(cal);
		} while(cal.get(Calendar.MONTH) == month);
			
		// Stepping back lands on the month's last day. The week end day follows from weekStartDay:
		// SUNDAY (1) gives (1+5)%7+1 = 7, SATURDAY, and MONDAY (2) gives 1, SUNDAY.
		SetPreviousDay(cal);
		
		// The grid ends on the last day of the week, the day before weekStartDay.
		SetEndOfWeek(cal, (weekStartDay + 5) % 7 + 1);
	}

}
