import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WeekDisplayGenerator extends CalendarDisplayGenerator
{
	/**
	 * One row of the grid. It holds its offset index, its span in minutes, and one DayInfo per
	 * shown day.
	 */
	private class TimeBlock
	{
		public TimeBlock(int offsetMinute, int increment)
		{
			m_offsetMinute = offsetMinute;
			m_span = increment;
			m_dayInfoList = new Vector();
		}
		public long m_offsetMinute;
		public long m_span;
		public Vector m_dayInfoList;
	}

	/**
	 * The formatted date of a day and the events that start in one time block of it.
	 */
	private class DayInfo
	{
		public DayInfo(String date)
		{
			m_date = date;
			m_eventList = new Vector();
		}
		public String m_date;
		public Vector m_eventList;
	}

	public static final String XML_DOW = "dow";
	protected int m_nNumDays;

	public WeekDisplayGenerator(ClientSession session, String date, String width, String height)
	{
		super(session, date, width, height);
		
		m_viewName = "OTPClientWeek";
		m_startHour = session.GetWeekViewStartHour();
		m_startMinute = session.GetWeekViewStartMinute();
		m_endHour = session.GetWeekViewEndHour();
		m_endMinute = session.GetWeekViewEndMinute();
		
		// An end hour of 0 is taken to mean midnight at the end of the day.
		if(m_endHour == 0)
		{
			m_endHour = 24;
			m_endMinute = 0;
		}
		
		m_endSecond = 0;
		
		m_increment = session.GetWeekViewIncrement();
		if (session.ShowWeekends())
			m_nNumDays = 7;
		else
			m_nNumDays = 5;
		
		m_bShowAttendees = session.WeekShowAttendees();
		m_bShowStartTime = session.WeekShowStartTime();
		m_bShowEndTime = session.WeekShowEndTime();
		m_bShowAMPM = session.WeekShowAMPM();
		m_bShowLabel = session.WeekShowLabel();
		m_bShowKeyword = session.WeekShowKeyword();
		m_bShowContacts = session.WeekShowContacts();
		m_bShowCustomFields = session.WeekShowCustomFields();
	}

	// get the dateString for the previous view period
	public String GetPrevious()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		// If the requested date is empty or cannot be parsed, the current date is used.
		if (m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}

		SetPreviousWeek(cal);
		return m_dateFormat.format(cal.getTime());
	}

	// get the dateString for the next view period
	public String GetNext()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}

		SetNextWeek(cal);
		return m_dateFormat.format(cal.getTime());
	}

	// get the dateString for the start of the current view period
	public String GetStart()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}
		if (m_nNumDays > 5)
			SetStartOfWeek(cal,Calendar.SUNDAY);
		else
			SetStartOfWeek(cal,Calendar.MONDAY);
		SetStartOfDay(cal);
		return m_dateTimeFormat.format(cal.getTime());
	}

	// get the dateString for the end of the current view period
	public String GetEnd()
	{
		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}
		if (m_nNumDays > 5)
			SetStartOfWeek(cal,Calendar.SUNDAY);
		else
			SetStartOfWeek(cal,Calendar.MONDAY);

		// The end is the last of the m_nNumDays days from the week start. For example, a Monday start
		// with 5 days gives the end of Friday.
		cal.add(Calendar.DATE, m_nNumDays - 1);
		SetEndOfDay(cal);
		return m_dateTimeFormat.format(cal.getTime());
	}

	// return a string containing the display date for the
	// view period, this will be in a language appropriate form
	public String GetDisplayDate(Calendar cal)
	{
		Calendar startWeekCal = Calendar.getInstance(m_session.GetTimeZone());
		startWeekCal.setTime(cal.getTime());
		Calendar endWeekCal = Calendar.getInstance(m_session.GetTimeZone());
		endWeekCal.setTime(cal.getTime());
		
		if (m_nNumDays > 5)
			SetStartOfWeek(startWeekCal,Calendar.SUNDAY);
		else
			SetStartOfWeek(startWeekCal,Calendar.MONDAY);
		endWeekCal.setTime(startWeekCal.getTime());
		endWeekCal.add(Calendar.DATE, m_nNumDays - 1);
		String form1;
		String form2;
		// The year is printed once unless the week spans two years, and the month once unless it
		// spans two months. For example, "March 28 - April 03 2024".
		if (startWeekCal.get(Calendar.YEAR) != endWeekCal.get(Calendar.YEAR))
		{
			form1 = "MMMM dd yyyy";
			form2 = "MMMM dd yyyy";
		}
		else if (startWeekCal.get(Calendar.MONTH) != endWeekCal.get(Calendar.MONTH))
		{
			form1 = "MMMM dd";
			form2 = "MMMM dd yyyy";
		}
		else
		{
			form1 = "MMMM dd";
			form2 = "dd yyyy";
		}
		
		SimpleDateFormat startDate = new SimpleDateFormat(form1);
		startDate.setTimeZone(m_session.GetTimeZone());
		SimpleDateFormat endDate = new SimpleDateFormat(form2); 
		
		endDate.setTimeZone(m_session.GetTimeZone());
		String displayDate = new StringBuffer(startDate.format(startWeekCal.getTime())).append(" - ").append(endDate.format(endWeekCal.getTime())).toString();
		
		return displayDate;
	}

	// generate the XML for the view and add it to the document that was passed in
	public void CreateXML(Document xmlDoc)
	{
		// The base class must run first, because it sets up the root element and m_viewElement
		// used below.
		super.CreateXML(xmlDoc);

		// get the root element of our XML
		Element rootE = xmlDoc.getDocumentElement();
		
		// create a <week> element and add it to the root element
		Element weekE = xmlDoc.createElement("week");
		rootE.appendChild(weekE);

		Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

		if (m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try
			{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}
			catch(ParseException e)
			{
			}
		}

		// add the date attribute to the <week> element
		weekE.setAttribute("date", m_dateFormat.format(cal.getTime()));
		
		// A 7 day week starts on Sunday and a 5 day week starts on Monday. The same rule is used
		// in GetStart, GetEnd and GetDisplayDate, so the range shown matches the events fetched.
		if (m_nNumDays > 5)
			SetStartOfWeek(cal,Calendar.SUNDAY);
		else
			SetStartOfWeek(cal,Calendar.MONDAY);
		
		Date origStartDate = cal.getTime();
		
		SimpleDateFormat dayDate = new SimpleDateFormat("EEEE dd");
		dayDate.setTimeZone(m_session.GetTimeZone());
		for(int i = 0; i < m_nNumDays; ++i)
		{
			// create a <dow> element for each day shown
			Element dowE = xmlDoc.createElement(XML_DOW);
			
			dowE.setAttribute("name", dayDate.format(cal.getTime()));
			dowE.setAttribute("date", m_dateFormat.format(cal.getTime()));

			m_viewElement.appendChild(dowE);
			cal.add(Calendar.DATE, 1);
		}
		String loggedUser = m_session.GetUsername();
		StringBuffer userlist = new StringBuffer();
		
		// generate a username list to use in the GetEvents call
		Vector namesShown = m_session.GetNamesInView();
		Enumeration ne = namesShown.elements();
		while (ne.hasMoreElements())
		{
			String username = (String)ne.nextElement();

			OTPUser user = OTPServer.GetServer().GetUser(username);
			if (user == null)
				continue;
			OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(), new OTPName(loggedUser, DisplayGenerator.m_Server.GetServerName()));
			// Users the logged in user may not view, and groups, are left out of the tab separated
			// list given to GetEvents.
			if (!sessionuserSlip.CanViewSchedule() || user.IsGroup())
				continue;

			userlist.append("\t");
			userlist.append(username);
		}
		String users = userlist.toString();
		
		try
		{
			cal.setTime(origStartDate);
			Date startDate = cal.getTime();
			if (m_nNumDays > 5)
				SetEndOfWeek(cal,Calendar.SATURDAY);
			else
				SetEndOfWeek(cal,Calendar.FRIDAY);
			Date endDate = cal.getTime();
			
			// get all the events for the view period
			Vector events = m_Server.GetEvents(startDate, endDate, users, false);
			
			// create a vector of vectors. Each index (day) in the vector will contain
			// a vector that contains a list of the events that occur on that day
			cal.setTime(origStartDate);
			SetEndOfDay(cal);
			endDate = cal.getTime();
			cal.setTime(startDate);
			
			// list of per-day event lists
			Vector dayeventLists = new Vector();
			// Each day's window runs from the start of that day to its end. The first window uses
			// origStartDate with its time of day cut to the end of the same day.
			for(int i = 0; i < m_nNumDays && !m_Server.Done(); ++i)
			{
				Enumeration eventList = events.elements();
				// only pick out events that are in the vector "events" that happen on
				// the day of interest
				Vector sortedEventList = GetEventsForDay(startDate, endDate, eventList);
				dayeventLists.add(sortedEventList);
				SetNextDay(cal);
				startDate = cal.getTime();
				SetEndOfDay(cal);
				endDate = cal.getTime();
				cal.setTime(startDate);
			}
			// finished putting events into proper arrays
			
			// reset cal to the start of the week
			cal.setTime(origStartDate);

			Vector timeBlocks = GenerateTimeBlocks(cal, dayeventLists);

			int rownumber = 0;
			int tempHour = -1;
			Calendar dayCal = Calendar.getInstance(m_session.GetTimeZone());
			
			boolean bSprangForward = false;

			Enumeration tbe = timeBlocks.elements();
			while(tbe.hasMoreElements() && !m_Server.Done())
			{
				TimeBlock curTimeBlock = (TimeBlock)tbe.nextElement();

				// create a <time> element for this row
				// and add it to the <week> element
				Element timeE = xmlDoc.createElement("time");

				// if no minute specified show just hour with AM or PM
				String timeString;
				if (cal.get(Calendar.MINUTE) == 0)
				{
					int hour = cal.get(Calendar.HOUR);
					// On the 12 hour clock, HOUR gives 0 for 12 o'clock, so it is shown as 12.
					if (hour == 0)
						hour = 12;
					if (tempHour != -1)
						hour = tempHour;
					
					timeString = new StringBuffer(Integer.toString(hour)).append(" ").append((cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM")).toString();
				}
				else //otherwise show minutes
				{
					int minute = cal.get(Calendar.MINUTE);
					// Only a minute value of 5 gets a leading zero. Other single digit minutes are
					// shown as they stand.
					timeString = new StringBuffer(":").append((minute == 5) ? "0" : "").append(Integer.toString(minute)).toString();
				}
				timeE.setAttribute("display", timeString);
				timeE.setAttribute("value", m_timeFormat.format(cal.getTime()));
				timeE.setAttribute("row", Integer.toString(rownumber));

				weekE.appendChild(timeE);
				
				int dayCount = 0;
				dayCal.setTime(cal.getTime());

				Enumeration ue = curTimeBlock.m_dayInfoList.elements();
				while(ue.hasMoreElements() && !m_Server.Done())
				{
					DayInfo curDayInfo = (DayInfo)ue.nextElement();
					
					// create <day> elements, the number and the date are for the client
					// these are NOT used to fill in the table cells with data
					Element dayE = xmlDoc.createElement("day");
					dayE.setAttribute("date", curDayInfo.m_date);
					dayE.setAttribute("number", Integer.toString(dayCount));
					
					// append the <day> element to the current <time> element
					timeE.appendChild(dayE);
						
					if(curDayInfo.m_eventList.size() > 0)
					{
						// populate the table with the appropriate values
						GenerateTable(xmlDoc, dayCal.getTime(), dayE, curDayInfo.m_eventList, users, loggedUser);
					}
					SetNextDay(dayCal);
					++dayCount;
					
					// After a forward clock jump, the second column's calendar is pushed one hour
					// on so its cell time matches the shifted row.
					if(dayCount == 1 && bSprangForward)
						dayCal.add(Calendar.HOUR,1);

				}

				int hourPrev = cal.get(Calendar.HOUR_OF_DAY);
				cal.add(Calendar.MINUTE, (int)m_increment);
				int hourCur = cal.get(Calendar.HOUR_OF_DAY);
				// This mirrors the clock change handling in GenerateTimeBlocks so the row labels
				// follow the same times as the blocks. tempHour keeps the label on the expected
				// hour after a jump.
				if (cal.get(Calendar.MINUTE) == 0)
				{
					if(hourPrev == hourCur)
						cal.add(Calendar.HOUR, 1);
					else if(hourCur - hourPrev > 1 && !bSprangForward)
					{
						cal.add(Calendar.HOUR, -1);
						tempHour = hourPrev + 1;
						bSprangForward = true;
					}
					else
					{
						tempHour = -1;
						bSprangForward = false;
					}
				}

				//increment time for rows
				++rownumber;
			}
		}
		catch(IOException e)
		{
			// couldn't get events
			OTPUtils.Log("IO Exception during event collection for web client, collection failed.");
		}
	}
	
	Vector GenerateTimeBlocks(Calendar cal, Vector dayeventLists)
	{
		Calendar dayCal = Calendar.getInstance(m_session.GetTimeZone());
		Calendar minuteCal = Calendar.getInstance(m_session.GetTimeZone());
		
		Vector timeBlocks = new Vector();
		
		dayCal.setTime(cal.getTime());
		minuteCal.setTime(cal.getTime());
		
		// Number of rows between the view start and end, truncated. For example, 8:00 to 17:30
		// with a 30 minute increment gives (1050 - 480) / 30 = 19 rows. An end hour of 0 was
		// already turned into 24 by the constructor, so midnight counts as the end of the day.
		long count = ((m_endHour * 60 + m_endMinute) - (m_startHour * 60 + m_startMinute)) / m_increment;
		
		for(int i = 0; i < count && !m_Server.Done(); ++i)
		{
			TimeBlock curTimeBlock = new TimeBlock(i, m_increment);
			timeBlocks.add(curTimeBlock);
		}
		
		Vector handledEvents = new Vector();
		
		boolean bStartOfDay = true;
		boolean bSprangForward = false;
		
		Date startTime = (Date)dayCal.getTime();
		for(int i = 0; i < m_nNumDays && !m_Server.Done(); ++i)
		{
			Vector eventlist = (Vector)dayeventLists.elementAt(i);
			Enumeration te = timeBlocks.elements();
			while(te.hasMoreElements() && !m_Server.Done())
			{
				TimeBlock curTimeBlock = (TimeBlock)te.nextElement();
				long startMinute = startTime.getTime();
				
				DayInfo curDayInfo = new DayInfo(m_dateFormat.format(dayCal.getTime()));
				Enumeration ee = eventlist.elements();
				while(ee.hasMoreElements() && !m_Server.Done())
				{
					OTPEvent event = (OTPEvent)ee.nextElement();
					long endMinute = startMinute + (curTimeBlock.m_span * 60 * 1000);
					// Events starting before the block are only taken in the first block of a day,
					// which catches events that began before the view start. Later blocks only
					// take events starting inside their own span.
					if(!(event.GetEventStart().getTime() < startMinute && !bStartOfDay))
					{
						if(event.GetEventStart().getTime() < endMinute)
						{
							curDayInfo.m_eventList.add(event);
							handledEvents.add(event);
							
							if(event.GetEventEnd().getTime() > endMinute)
							{
								// A long event stretches this block's span to the event's end, in
								// minutes from the block start. The span is shared by every day,
								// so the next day's blocks use the stretched span too.
								curTimeBlock.m_span = ((event.GetEventEnd().getTime() - startMinute) / 1000) / 60;
							}
						}
					}
				}
				curTimeBlock.m_dayInfoList.add(curDayInfo);
				// Events already placed are removed from the day's list, so an event lands in only
				// one block. The per-day vectors passed in are changed in place.
				eventlist.removeAll(handledEvents);
				handledEvents.removeAllElements();
				
				int hourPrev = minuteCal.get(Calendar.HOUR_OF_DAY);
				minuteCal.add(Calendar.MINUTE, (int)m_increment);
				int hourCur = minuteCal.get(Calendar.HOUR_OF_DAY);
				// Only on the hour is a clock change checked for. If the hour did not move, a
				// repeated hour is skipped ahead. If it jumped by more than one, the extra hour is
				// undone once per day set.
				if(minuteCal.get(Calendar.MINUTE) == 0)
				{
					if(hourPrev == hourCur)
						minuteCal.add(Calendar.HOUR, 1);
					else if(hourCur - hourPrev > 1 && !bSprangForward)
					{
						minuteCal.add(Calendar.HOUR, -1);
						bSprangForward = true;
					}
				}
				startTime = minuteCal.getTime();
				
				bStartOfDay = false;
			}
			SetNextDay(dayCal);
			bStartOfDay = true;
			// Each day restarts at the same clock time taken from dayCal, so the rows line up
			// across days.
			startTime = dayCal.getTime();
			minuteCal.setTime(dayCal.getTime());
		}
		
		return timeBlocks;
	}
}
