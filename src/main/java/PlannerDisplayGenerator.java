/*
 * Builds the XML for a multi-day planner: per-user grids of days, and of hours when the range is
 * under 15 days, with each user's events placed in time blocks and stacked in rows that do not
 * overlap. The constructor copies the planner settings from the session. GetStart, GetEnd,
 * GetPrevious and GetNext derive the date range and the navigation dates from the requested date
 * and m_numDays. CreateXML fetches the events once for all viewable users and expands recurring
 * ones with GetEventsForPeriod. It then splits them by attendee, buckets each user's list with
 * GenerateTimeBlocks and hands each non-empty block to GenerateTable for row layout and offsets.
 * Long loops stop early once m_Server.Done() reports true.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * m_numDays must be "Full Month" or a decimal day count. Any other text makes the Integer.parseInt
 * calls below throw NumberFormatException.
 */
public class PlannerDisplayGenerator extends CalendarDisplayGenerator
{
  /**
   * Element and attribute names written into the planner XML; XML_EVENT_HIDDEN_MINUTES is set on
   * each event by GenerateTable.
   */
  public static final String XML_DOW = "dow";
  public static final String XML_DAYS = "days";
  public static final String XML_PLANNER = "planner";
  public static final String XML_GROUP = "group";
  public static final String XML_EMAIL = "email";
  public static final String XML_HOUR = "hour";
  public static final String XML_EVENT_HIDDEN_MINUTES = "hiddenminutes";

  /**
   * Planner length as text, either "Full Month" or a day count such as "7" or "45"; it drives
   * range, navigation, headers and block size.
   */
  protected String m_numDays;

  /**
   * A time window in epoch milliseconds plus the events assigned to it; GenerateTimeBlocks may
   * push m_end past the nominal window when an event runs longer.
   */
  private class TimeBlock
  {
    public long m_start;
    public long m_end;
    public Vector m_eventList;

    public TimeBlock(long start, long end)
    {
      m_start = start;
      m_end = end;
      m_eventList = new Vector();
    }
  }


  public PlannerDisplayGenerator(ClientSession session, String date, String width, String height)
  {

    super(session, date, width, height);
    m_viewName = "OTPClientPlanner";
    m_startHour = session.GetPlannerStartHour();
    m_startMinute = 0;
    m_endHour = session.GetPlannerEndHour();
    // An end hour of 0 is read as midnight ending the day, so a start hour of 8 gives an 8..24
    // display.
    if (m_endHour == 0)
      m_endHour = 24;
    m_endMinute = 0;
    m_endSecond = 0;
    m_numDays = session.GetPlannerDays();
    // Month-like lengths show whole days: hours 0..24 and a 1440-minute increment. Other lengths
    // use 60-minute blocks; GenerateTimeBlocks advances by m_increment minutes.
    if (MonthView())
    {
      m_endHour = 24;
      m_startHour = 0;
      m_increment = 24 * 60;
    } else
      m_increment = 60;

    // these variables control hiding of elements (currently from ClientSession)

    m_bShowAttendees = session.PlannerShowAttendees();
    m_bShowStartTime = session.PlannerShowStartTime();
    m_bShowEndTime = session.PlannerShowEndTime();
    m_bShowAMPM = session.PlannerShowAMPM();
    m_bShowLabel = session.PlannerShowLabel();
    m_bShowKeyword = session.PlannerShowKeyword();
    m_bShowContacts = session.PlannerShowContacts();
    m_bShowCustomFields = session.PlannerShowCustomFields();
  }

  /**
   * True only for "Full Month", "45", "60" and "90". CreateXML uses it to choose day-number cells
   * and a month element over day-of-week headers; GenerateTimeBlocks uses the separate numDays <
   * 15 test instead.
   */
  public boolean MonthView()
  {
    if (m_numDays.equals("Full Month") || m_numDays.equals("45") || m_numDays.equals("60") || m_numDays.equals("90"))
    {
      return true;
    } else
      return false;
  }



  /**
   * Returns the requested date, or today, moved back by one planner length and formatted with
   * m_dateFormat. For "7" from day 10 it gives day 3; for "Full Month" it moves one calendar
   * month.
   */
  public String GetPrevious()
  {
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());

    if (m_requestedDate != null && !m_requestedDate.equals(""))
    {
      // A ParseException is swallowed, so an unparsable requested date leaves the calendar on the
      // current time, as an empty or null one does.
      try
      {
        Date reqDate = m_dateFormat.parse(m_requestedDate);
        cal.setTime(reqDate);
      } catch (ParseException e)
      {
      }
    }

    if (m_numDays.equals("Full Month"))
    {
      cal.add(Calendar.MONTH, -1);
    } else
    {
      int numDays = Integer.parseInt(m_numDays);
      cal.add(Calendar.DATE, -numDays);
    }

    return m_dateFormat.format(cal.getTime());
  }

  /**
   * Mirror of GetPrevious moving forward. Calendar.add pins the day of month, so "Full Month" from
   * day 31 lands on the last day of a shorter next month.
   */
  public String GetNext()
  {
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
    if (m_requestedDate != null && !m_requestedDate.equals(""))
    {
      try
      {
        Date reqDate = m_dateFormat.parse(m_requestedDate);
        cal.setTime(reqDate);
      } catch (ParseException e)
      {
      }
    }

    if (m_numDays.equals("Full Month"))
    {
      cal.add(Calendar.MONTH, 1);
    } else
    {
      int numDays = Integer.parseInt(m_numDays);
      cal.add(Calendar.DATE, numDays);
    }

    return m_dateFormat.format(cal.getTime());
  }



  /**
   * First instant of the view: the requested day, or day 1 of its month for "Full Month",
   * normalised by SetStartOfDay and formatted with m_dateTimeFormat.
   */
  public String GetStart()
  {
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
    if (m_requestedDate != null && !m_requestedDate.equals(""))
    {
      try
      {
        Date reqDate = m_dateFormat.parse(m_requestedDate);
        cal.setTime(reqDate);
      } catch (ParseException e)
      {
      }
    }

    if (m_numDays.equals("Full Month"))
    {
      cal.set(Calendar.DAY_OF_MONTH, 1);
    }

    SetStartOfDay(cal);
    return m_dateTimeFormat.format(cal.getTime());
  }

  /**
   * Last instant of the view, paired with GetStart; a day count is inclusive of the first day.
   */
  public String GetEnd()
  {
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
    if (m_requestedDate != null && !m_requestedDate.equals(""))
    {
      try
      {
        Date reqDate = m_dateFormat.parse(m_requestedDate);
        cal.setTime(reqDate);
      } catch (ParseException e)
      {
      }
    }

    if (m_numDays.equals("Full Month"))
    {
      // Day 1, then day 1 of the next month, then back one day gives the month's last day; day 15
      // of a 30-day month ends on day 30.
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.DATE, -1);
    } else
    {
      // Adding numDays - 1 keeps the start day in the count: "7" starting on day 10 ends on day
      // 16.
      cal.add(Calendar.DATE, Integer.parseInt(m_numDays) - 1);
    }

    SetEndOfDay(cal);
    return m_dateTimeFormat.format(cal.getTime());
  }

  /**
   * Title text for the range that starts at cal. "Full Month" shows "MMMM yyyy" of cal as given.
   * Otherwise the end is cal plus numDays - 1. The year is shown once when both ends share it, and
   * the month once when both ends share it too, for example "March 03 - 09 2024" or "March 28 -
   * April 03 2024".
   */
  public String GetDisplayDate(Calendar cal)
  {
    String displayDate;
    Calendar startCal = Calendar.getInstance(m_session.GetTimeZone());
    startCal.setTime(cal.getTime());

    if (m_numDays.equals("Full Month"))
    {
      SimpleDateFormat startDate = new SimpleDateFormat("MMMM yyyy");
      startDate.setTimeZone(m_session.GetTimeZone());
      displayDate = startDate.format(startCal.getTime());
    } else
    {
      Calendar endCal = Calendar.getInstance(m_session.GetTimeZone());
      endCal.setTime(cal.getTime());
      int numDays = Integer.parseInt(m_numDays);
      endCal.add(Calendar.DATE, numDays - 1);


      String form1;
      String form2;
      if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR))
      {
        form1 = "MMMM dd yyyy";
        form2 = "MMMM dd yyyy";
      } else if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH))
      {
        form1 = "MMMM dd";
        form2 = "MMMM dd yyyy";
      } else
      {
        form1 = "MMMM dd";
        form2 = "dd yyyy";
      }

      SimpleDateFormat startDate = new SimpleDateFormat(form1);
      startDate.setTimeZone(m_session.GetTimeZone());
      SimpleDateFormat endDate = new SimpleDateFormat(form2);
      endDate.setTimeZone(m_session.GetTimeZone());

      displayDate = new StringBuffer(startDate.format(startCal.getTime())).append(" - ").append(endDate.format(endCal.getTime())).toString();
    }

    return displayDate;
  }

  /**
   * Text such as "7 Day/10 Hr" for hours 8..18. A Full Month view forces hours 0..24, giving "Full
   * Month/24 Hr".
   */
  public String GetTimerangeDisplay()
  {
    String displayString;
    int nHours = m_endHour - m_startHour;

    if (m_numDays.equals("Full Month"))
    {
      displayString = new StringBuffer(m_numDays).append("/").append(Integer.toString(nHours)).append(" Hr").toString();
    } else
    {
      displayString = new StringBuffer(m_numDays).append(" Day/").append(Integer.toString(nHours)).append(" Hr").toString();
    }

    return displayString;
  }



  // convert the list of events for the view into XML
  public void CreateXML(Document xmlDoc)
  {
    // Superclass output comes first; day headers are then appended to m_viewElement and the
    // per-user grids to a new planner element under the document root.
    super.CreateXML(xmlDoc);

    Element rootE = xmlDoc.getDocumentElement();

    Element plannerE = xmlDoc.createElement(XML_PLANNER);
    rootE.appendChild(plannerE);
    Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
    if (m_requestedDate != null && !m_requestedDate.equals(""))
    {
      try
      {
        Date reqDate = m_dateFormat.parse(m_requestedDate);
        cal.setTime(reqDate);
      } catch (ParseException e)
      {
      }
    }
    // The planner date is the requested date, or now when it is missing or unparsable.
    plannerE.setAttribute("date", m_dateFormat.format(cal.getTime()));

    Element dayE;
    Element dowE;
    Element monthE;
    SimpleDateFormat monthName = new SimpleDateFormat("MMMM");
    monthName.setTimeZone(m_session.GetTimeZone());
    StringBuffer monthNameString = new StringBuffer();
    int numDays;
    Date startDate;
    Date endDate;
    // Full Month walks from day 1 while the month number is unchanged, emitting one days element
    // per date and counting numDays (28 to 31).
    if (m_numDays.equals("Full Month"))
    {
      monthNameString.append(monthName.format(cal.getTime()));
      int monthNum = cal.get(Calendar.MONTH);
      numDays = 0;
      cal.set(Calendar.DAY_OF_MONTH, 1);
      SetStartOfDay(cal);
      startDate = cal.getTime();
      while (cal.get(Calendar.MONTH) == monthNum)
      {
        dayE = xmlDoc.createElement(XML_DAYS);
        dayE.setAttribute("value", Integer.toString(cal.get(Calendar.DATE)));
        dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));
        m_viewElement.appendChild(dayE);
        ++numDays;
        cal.add(Calendar.DATE, 1);
      }
      // The loop stops on day 1 of the next month, so stepping back one day gives the month's last
      // day before SetEndOfDay.
      cal.add(Calendar.DATE, -1);
      SetEndOfDay(cal);
      endDate = cal.getTime();
    } else
    {
      // The range is computed first; cal is then rewound to startDate so the header loop starts at
      // the first day.
      numDays = Integer.parseInt(m_numDays);
      SetStartOfDay(cal);
      startDate = cal.getTime();
      cal.add(Calendar.DATE, numDays - 1);
      SetEndOfDay(cal);
      endDate = cal.getTime();
      cal.setTime(startDate);
      // -1 makes the first day always add its month name. Each later change of month adds "/" and
      // the new name, so 45 days over three months gives three names.
      int prevMonth = -1;
      SimpleDateFormat dayDate = new SimpleDateFormat("EEEE dd");
      dayDate.setTimeZone(m_session.GetTimeZone());
      for (int i = 0; i < numDays; ++i)
      {
        // Month-like lengths emit day-number cells and build the month label. Other lengths emit
        // dow elements named with "EEEE dd", such as "Monday 03".
        if (MonthView())
        {
          dayE = xmlDoc.createElement(XML_DAYS);
          dayE.setAttribute("value", Integer.toString(cal.get(Calendar.DATE)));
          dayE.setAttribute("date", m_dateFormat.format(cal.getTime()));
          m_viewElement.appendChild(dayE);
          if (cal.get(Calendar.MONTH) != prevMonth)
          {
            if (prevMonth != -1)
              monthNameString.append("/");
            monthNameString.append(monthName.format(cal.getTime()));
            prevMonth = cal.get(Calendar.MONTH);
          }
        } else
        {
          dowE = xmlDoc.createElement(XML_DOW);
          dowE.setAttribute("name", dayDate.format(cal.getTime()));
          dowE.setAttribute("date", m_dateFormat.format(cal.getTime()));
          m_viewElement.appendChild(dowE);
        }

        cal.add(Calendar.DATE, 1);
      }
    }

    // Only month-like views get a month element; for Full Month it holds the single month name
    // taken before the walk.
    if (MonthView())
    {
      monthE = xmlDoc.createElement("month");
      monthE.setAttribute("name", monthNameString.toString());
      m_viewElement.appendChild(monthE);
    }

    // An IOException from user or event access is only logged, leaving the XML built so far in
    // place.
    try
    {
      String loggedUser = m_session.GetUsername();
      Vector userlist = m_session.GetNamesInView();

      int userCount = 0;
      // Hour rows per day, such as 10 for hours 8..18; it must agree with the block count in
      // GenerateTimeBlocks.
      int nNumHours = m_endHour - m_startHour;
      Date curDate = null;

      long viewStartTime = startDate.getTime();
      long viewEndTime = endDate.getTime();

      Vector usereventLists = new Vector();

      StringBuffer users = new StringBuffer();
      Vector viewableusers = new Vector();
      // loop over users in view
      for (Enumeration ue = userlist.elements(); ue.hasMoreElements() && !DisplayGenerator.m_Server.Done();)
      {
        String username = (String) ue.nextElement();

        OTPUser user = OTPServer.GetServer().GetUser(username);
        // Names without a user record are skipped.
        if (user == null)
          continue;

        // Check if the logged in user can view the schedule of other user.
        OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(user.GetName(),
            new OTPName(loggedUser, DisplayGenerator.m_Server.GetServerName()));
        // Only non-group users whose sharing slip lets the logged-in user view their schedule are
        // kept. Their names are tab-joined for the single GetEvents query below.
        if (sessionuserSlip.CanViewSchedule() && !user.IsGroup())
        {

          if (users.length() > 0)
            users.append("\t");

          users.append(username);
          viewableusers.add(username);
        }
      }



      // From here on only viewable users are iterated, in the same order used to build
      // usereventLists.
      userlist = viewableusers;

      Vector sortedEventList = new Vector();

      OTPEventIterator eventList = DisplayGenerator.m_Server.GetDBAccess().GetEvents(startDate, endDate, users.toString(), false);

      // Recurring events are expanded into per-occurrence events and the whole list is sorted
      // before it is split by user.
      sortedEventList = GetEventsForPeriod(startDate, endDate, eventList);

      for (Enumeration ue = userlist.elements(); ue.hasMoreElements() && !DisplayGenerator.m_Server.Done();)
      {
        String user = (String) ue.nextElement();

        Vector userevents = new Vector();
        // Attendees are matched as "user@server", so one event shared by several users appears in
        // each of their lists.
        String attendee = new StringBuffer(user).append("@").append(DisplayGenerator.m_Server.GetServerName()).toString();

        for (Enumeration ee = sortedEventList.elements(); ee.hasMoreElements() && !DisplayGenerator.m_Server.Done();)
        {
          OTPEvent event = (OTPEvent) ee.nextElement();

          if (event.ContainsAttendee(attendee))
          {
            userevents.add(event);
          }
        }
        // One list per user in userlist order; the paired enumerations below depend on this order.
        usereventLists.add(userevents);
      }


      Enumeration ee = usereventLists.elements();
      Enumeration ue = userlist.elements();
      while (ue.hasMoreElements() && !DisplayGenerator.m_Server.Done())
      {
        String user = (String) ue.nextElement();

        // make an element for this user
        Element userE = xmlDoc.createElement("user");
        userE.setAttribute("name", user);
        OTPUser thisUser = DisplayGenerator.m_Server.GetUser(user);
        userE.setAttribute(XML_EMAIL, thisUser.GetMailAddress());
        userE.setAttribute(XML_GROUP, thisUser.GetGroupName());
        userE.setAttribute("number", Integer.toString(userCount++));
        plannerE.appendChild(userE);

        cal.setTime(startDate);

        // the events of this user
        Vector usersevents = (Vector) ee.nextElement();

        {
          // GenerateTimeBlocks advances cal and removes assigned events from usersevents, so that
          // vector is consumed here.
          Vector timeBlocks = GenerateTimeBlocks(cal, usersevents, numDays);
          // now generate display for each user

          Enumeration tbe = timeBlocks.elements();

          // Rewinds cal because GenerateTimeBlocks left it past the end of the range.
          cal.setTime(startDate);

          Element hourE;

          int i = 0;
          int j;
          boolean bSprangForward = false;
          for (i = 0; i < numDays && !DisplayGenerator.m_Server.Done(); ++i)
          {

            curDate = cal.getTime();
            dayE = xmlDoc.createElement("day");
            dayE.setAttribute("date", m_dateFormat.format(curDate));
            dayE.setAttribute("number", Integer.toString(i));
            userE.appendChild(dayE);

            // Under 15 days each day gets one hour element per displayed hour, each taking the
            // next TimeBlock. This matches the numDays * hours blocks built by GenerateTimeBlocks;
            // longer views take one block per day and attach its table to the day.
            if (numDays < 15)
            {
              int timeCount = 0;
              for (j = 0; j < nNumHours && !DisplayGenerator.m_Server.Done(); ++j, timeCount++)
              {
                TimeBlock curTimeBlock = (TimeBlock) tbe.nextElement();

                hourE = xmlDoc.createElement(XML_HOUR);
                hourE.setAttribute("value", m_timeFormat.format(cal.getTime()));
                hourE.setAttribute("number", Integer.toString(timeCount));
                dayE.appendChild(hourE);


                if (curTimeBlock.m_eventList.size() > 0)
                {
                  GenerateTable(xmlDoc, cal.getTime(), hourE, curTimeBlock.m_eventList, viewStartTime, viewEndTime);
                }


                // step one hour, correcting for daylight saving changes
                int hourPrev1 = cal.get(Calendar.HOUR_OF_DAY);
                cal.add(Calendar.HOUR, 1);
                int hourCur1 = cal.get(Calendar.HOUR_OF_DAY);
                // If the hour of day did not change, a repeated autumn hour is skipped. If it
                // jumped by more than one, cal steps back an hour, at most once per user through
                // bSprangForward.
                if (hourPrev1 == hourCur1)
                  cal.add(Calendar.HOUR, 1);
                else if (hourCur1 - hourPrev1 > 1 && !bSprangForward)
                {
                  cal.add(Calendar.HOUR, -1);
                  bSprangForward = true;
                }

              }
              // Hour stepping is discarded and the next day is reached from the saved day start,
              // so DST corrections cannot shift day boundaries.
              cal.setTime(curDate);
            } else
            {
              TimeBlock curTimeBlock = (TimeBlock) tbe.nextElement();

              if (curTimeBlock.m_eventList.size() > 0)
              {
                GenerateTable(xmlDoc, cal.getTime(), dayE, curTimeBlock.m_eventList, viewStartTime, viewEndTime);
              }
            }

            cal.add(Calendar.DATE, 1);

          }
        }
      }
    } catch (IOException e)
    {
      OTPUtils.Log("IO Exception during event collection for web client, collection failed.");
    }
  }

  /**
   * Returns every event overlapping the range as separate items, recurring events expanded into
   * one event per occurrence, sorted by the events' natural order.
   */
  Vector GetEventsForPeriod(Date startDate, Date endDate, OTPEventIterator eventList)
  {
    // events are broken up into individual days, since there may be free time between occurrences
    Calendar calStart = Calendar.getInstance(m_session.GetTimeZone());
    Calendar calEnd = Calendar.getInstance(m_session.GetTimeZone());

    Vector actualEventList = new Vector();

    while (eventList.hasMoreElements() && !DisplayGenerator.m_Server.Done())
    {
      OTPEvent foundEvent = (OTPEvent) eventList.nextElement();

      // Events not touching the whole range are skipped before the per-day work.
      if (foundEvent.TimesIntersect(new DateRange(startDate, endDate)))
      {

        // break up event by day
        calStart.setTime(startDate);
        calEnd.setTime(startDate);
        // Day windows run from startDate to that day's end and shift by a day until a window's end
        // passes endDate.
        SetEndOfDay(calEnd);

        while (calEnd.getTimeInMillis() <= endDate.getTime())
        {
          DateRange dtRange = new DateRange(calStart.getTime(), calEnd.getTime());
          if (foundEvent.GetRecurringInfo().DoesRepeat())
          {
            // Each occurrence inside this day window becomes its own event through
            // ChangeEventToOccurance; a daily event over a 7-day view yields 7 items.
            Vector occurances = foundEvent.GetEventOccurances(dtRange);

            if (occurances.size() > 0)
            {
              Enumeration oe = occurances.elements();
              while (oe.hasMoreElements() && !DisplayGenerator.m_Server.Done())
              {
                EventOccurance evtOccur = (EventOccurance) oe.nextElement();

                OTPEvent newEvent = foundEvent.ChangeEventToOccurance(evtOccur);

                boolean bFound = false;

                // now let me check if the event already exists in the vector.
                // and if it does then do not add it to the vector.

                for (Enumeration ee = actualEventList.elements(); ee.hasMoreElements();)
                {
                  OTPEvent testEvent = (OTPEvent) ee.nextElement();

                  // An occurrence is added only if no stored event has the same id, start and end,
                  // so each distinct occurrence appears once even if several day windows report
                  // it.
                  if (testEvent.GetEventID().equals(newEvent.GetEventID()) && testEvent.GetEventStart().getTime() == newEvent.GetEventStart().getTime() && testEvent.GetEventEnd().getTime() == newEvent.GetEventEnd().getTime())
                  {
                    bFound = true;
                  }
                }

                if (!bFound)
                {
                  actualEventList.add(newEvent);
                }
              }
            }
          } else if (foundEvent.TimesIntersect(dtRange))
          {

            // A non-recurring event is added once, at the first day window it meets, and the break
            // ends its day loop.
            actualEventList.add(foundEvent);
            break;
          }

          calStart.add(Calendar.DATE, 1);
          calEnd.add(Calendar.DATE, 1);

        }

      }
    }

  Object[] eventArray = actualEventList.toArray();
  // Arrays.sort uses natural ordering, so the events must be mutually Comparable or a
  // ClassCastException is thrown.
  Arrays.sort(eventArray);

   actualEventList.removeAllElements();

  for (int i = 0; i < eventArray.length; i++)
  {
    actualEventList.add(eventArray[i]);
  }
  
  return(actualEventList);
  }



  /**
   * Cuts the range into consecutive blocks starting at cal and assigns each event to the first
   * block that accepts it. Under 15 days there are numDays * (m_endHour - m_startHour) blocks,
   * such as 70 for 7 days of 8..18; otherwise one per day. Assigned events are removed from the
   * caller's eventList, and cal is left after the last block.
   */
  Vector GenerateTimeBlocks(Calendar cal, Vector eventList, int numDays)
  {
    Vector timeBlocks = new Vector();
    long count;
    if (numDays < 15)
      count = numDays * (m_endHour - m_startHour);
    else
      count = numDays;

    Vector handledEvents = new Vector();
    boolean bStartOfDay = true;

    int hourPrev;
    int hourCur;
    boolean bSprangForward = false;

    for (int i = 0; i < count && !DisplayGenerator.m_Server.Done(); i++)
    {
      long curTime = cal.getTime().getTime();
      // Nominal block length is m_increment minutes: 60 for hourly views and 1440 for month-like
      // ones.
      TimeBlock curTimeBlock = new TimeBlock(curTime, curTime + m_increment * 60 * 1000);
      // loop over events, find correct events for this timeblock
      int nUser = 0;

      for (Enumeration ee = eventList.elements(); ee.hasMoreElements() && !DisplayGenerator.m_Server.Done();)
      {
        OTPEvent event = (OTPEvent) ee.nextElement();

        // if we are at the beginning of the day, add all events that start
        // before or during this event so that we guarantee all events
        // from the beginning of the day down can be added in the events details
        // if we are not at the beginning of the day, then only add events that start during
        // this timeblock
        if ((event.GetEventStart().getTime() >= curTimeBlock.m_start || bStartOfDay) && event.GetEventStart().getTime() < curTimeBlock.m_end)
        {
          curTimeBlock.m_eventList.add(event);
          handledEvents.add(event);

          // if an event ends past the end of this timeblock, then modify the ending
          // limit for this timeblock.
          if (event.GetEventEnd().getTime() > curTimeBlock.m_end)
          {
            // Raising m_end lets later events in the enumeration that start before this event ends
            // join the same block. With a 9-10 block and an event running to 11:30, one starting
            // at 10:45 is also taken.
            curTimeBlock.m_end = event.GetEventEnd().getTime();
          }
        }
      }
      // Removal compares by equals; it keeps assigned events out of later blocks.
      eventList.removeAll(handledEvents);
      handledEvents.removeAllElements();

      timeBlocks.add(curTimeBlock);

      if (numDays < 15)
      {
        hourPrev = cal.get(Calendar.HOUR_OF_DAY);
        cal.add(Calendar.MINUTE, m_increment);
        // DST correction is applied only on whole hours, with the same rules as the hour loop in
        // CreateXML.
        if (cal.get(Calendar.MINUTE) == 0)
        {
          hourCur = cal.get(Calendar.HOUR_OF_DAY);
          if (hourPrev == hourCur)
            cal.add(Calendar.HOUR, 1);
          else if (hourCur - hourPrev > 1 && !bSprangForward)
          {
            cal.add(Calendar.HOUR, -1);
            bSprangForward = true;
          }
        }

        long curHour = cal.get(Calendar.HOUR_OF_DAY);
        // With hours 8..18, the step after the 17:00 block reaches 18:00, so cal moves to the next
        // day's start and that block may collect earlier-starting events.
        if (curHour >= m_endHour)
        {
          bStartOfDay = true;
          SetStartOfDay(cal);
          cal.add(Calendar.DATE, 1);
        } else if (curHour == 0 && m_endHour == 24)
        {
          // already on the next day at midnight, so only move to its start hour
          bStartOfDay = true;
          SetStartOfDay(cal);
        } else
          bStartOfDay = false;

      } else
        // move to next day
        cal.add(Calendar.DATE, 1);

    }



    return (timeBlocks);
  }

  /**
   * Lays out one block's events in subrows so no two events in a row overlap, then writes row and
   * event elements under curE. Each event gets a start row, a rowspan over consecutive free rows
   * below, a display offset in minutes from time, and the minutes that fall outside the displayed
   * hours or the view.
   */
  void GenerateTable(Document xmlDoc, Date time, Element curE, Vector events, long startOfViewTime, long endOfViewTime)
  {

    // for now just display this user info in a horizontal table
    // The events in each user column should not overlap
    // if there is a conflict then additional subrows will be added

    int numEvents = events.size();
    int[] eventRowcnt = new int[numEvents];
    int[] eventStartrow = new int[numEvents];

    for (int i = 0; i < numEvents && !DisplayGenerator.m_Server.Done(); i++)
    {
      eventRowcnt[i] = 0;
      eventStartrow[i] = 0;
    }
    Vector subrowstart = new Vector();
    Vector subrowend = new Vector();

    int subrowcnt = 0;
    int eventCounter = 0;

    // put events into subrows
    Date Date;
    Date End;

    for (Enumeration ee = events.elements(); ee.hasMoreElements() && !DisplayGenerator.m_Server.Done();)
    {
      OTPEvent event = (OTPEvent) ee.nextElement();
      // Placement is greedy first-fit in list order. For A 9-10, B 9:30-11 and C 10-10:30, A and C
      // share row 0 and B opens row 1.
      if (subrowcnt == 0)
      {
        // if no subrows exist, create the first one
        eventRowcnt[eventCounter]++;
        eventStartrow[eventCounter] = subrowcnt;
        End = new Date(event.GetEventEnd().getTime());
        subrowend.add(End);
        Date = new Date(event.GetEventStart().getTime());
        subrowstart.add(Date);
        subrowcnt++;
      } else
      {

        // if it fits into a subrow, then indicated that
        boolean bFound = false;
        int subrowCounter = 0;

        for (Enumeration se = subrowend.elements(); se.hasMoreElements() && !bFound && !DisplayGenerator.m_Server.Done(); subrowCounter++)
        {
          End = (Date) se.nextElement();

          if (event.GetEventStart().getTime() >= End.getTime())
          {
            bFound = true;
            eventStartrow[eventCounter] = subrowCounter;
            eventRowcnt[eventCounter]++;
            // End is the Date stored in subrowend, so this updates the row's latest end in place;
            // subrowstart keeps the row's first start.
            End.setTime(event.GetEventEnd().getTime());
          }
        }

        // if the event does not fit in an existing table subrow, create another one
        if (!bFound)
        {
          eventStartrow[eventCounter] = subrowcnt;   // start the event at the new row
          eventRowcnt[eventCounter]++;

          End = new Date(event.GetEventEnd().getTime());
          subrowend.add(End);
          Date = new Date(event.GetEventStart().getTime());
          subrowstart.add(Date);
          subrowcnt++;  // add the spanned span to the list so subsequent events will not overlap
        }
      }
      eventCounter++;
    }

    // update rowspan counts of each event
    eventCounter = 0;
    for (Enumeration he = events.elements(); he.hasMoreElements() && !DisplayGenerator.m_Server.Done();)
    {
      OTPEvent event = (OTPEvent) he.nextElement();
      for (int curSubRow = eventStartrow[eventCounter] + 1; curSubRow < subrowcnt && !DisplayGenerator.m_Server.Done(); curSubRow++)
      {
        Date = (Date) subrowstart.elementAt(curSubRow);
        End = (Date) subrowend.elementAt(curSubRow);

        // An event's rowspan grows only while each next row's span, from first start to latest
        // end, misses it and the row directly follows its current span. An event from 7 to 8 in
        // row 0 spans row 1 when row 1 covers 9 to 10.
        if ((event.GetEventEnd().getTime() <= Date.getTime() || event.GetEventStart().getTime() >= End.getTime()) && (curSubRow - eventRowcnt[eventCounter] == eventStartrow[eventCounter]))
          eventRowcnt[eventCounter]++;
      }
      eventCounter++;
    }

    // display events and subrows


    Element eventE;
    Element rowE;
    String loggedUser = m_session.GetUsername();

    Calendar tempCal = Calendar.getInstance(m_session.GetTimeZone());

    for (int i = 0; i < subrowcnt && !DisplayGenerator.m_Server.Done(); i++)
    {

      rowE = xmlDoc.createElement("row");
      rowE.setAttribute("number", Integer.toString(i));
      curE.appendChild(rowE);

      eventCounter = 0;
      for (Enumeration ee = events.elements(); ee.hasMoreElements() && !DisplayGenerator.m_Server.Done(); eventCounter++)
      {
        OTPEvent event = (OTPEvent) ee.nextElement();
        if (eventStartrow[eventCounter] == i)
        {
          eventE = xmlDoc.createElement("event");
          event.GetEventContents(eventE, m_dateTimeFormat, loggedUser, true);
          int offset;



          // Raw minutes from the block time to the event start; an event that began earlier gets
          // offset 0.
          offset = (int) ((event.GetEventStart().getTime() - time.getTime()) / 1000 / 60);
          if (offset >= 0)
          {
            tempCal.setTime(time);
            int curHour = tempCal.get(Calendar.HOUR_OF_DAY);

            // hours outside the displayed range are not counted in the offset
            while (event.GetEventStart().getTime() > tempCal.getTime().getTime())
            {
              if (curHour >= m_endHour || curHour < m_startHour)
              {
                // Each hour stepped through outside start..end hours takes 60 minutes off. With
                // hours 8..18 and block time 17:00, an event at 9:00 next day goes from 960 to
                // 120.
                offset -= 60;
              }
              tempCal.add(Calendar.HOUR, 1);
              curHour = tempCal.get(Calendar.HOUR_OF_DAY);
            }
          } else
            offset = 0;





          eventE.setAttribute("offset", Integer.toString(offset));
          eventE.setAttribute("rowspan", Integer.toString(eventRowcnt[eventCounter]));


          int nHiddenMinutes = 0;
          Calendar curDayStartCal = Calendar.getInstance(m_session.GetTimeZone());
          Calendar curDayEndCal = Calendar.getInstance(m_session.GetTimeZone());
          // The visible span starts at m_startHour on the event's start date, or at the view start
          // for events starting at or before it.
          if (event.GetEventStart().getTime() > startOfViewTime)
          {
            curDayStartCal.setTime(event.GetEventStart());
            curDayStartCal.set(Calendar.HOUR_OF_DAY, m_startHour);
            curDayStartCal.set(Calendar.MINUTE, 0);
            curDayStartCal.set(Calendar.SECOND, 0);
            curDayStartCal.set(Calendar.MILLISECOND, 0);
          } else
          {
            curDayStartCal.setTimeInMillis(startOfViewTime);
          }
          curDayEndCal.setTime(curDayStartCal.getTime());
          curDayEndCal.set(Calendar.HOUR_OF_DAY, m_endHour);

          // minutes before the start of the displayed day are hidden
          if (curDayStartCal.getTimeInMillis() > event.GetEventStart().getTime())
            nHiddenMinutes = (int) ((curDayStartCal.getTimeInMillis() - event.GetEventStart().getTime()) / 1000 / 60);

          // add the hidden time between the end of one displayed day and the start of the next
          while (event.GetEventEnd().getTime() > curDayEndCal.getTime().getTime() && curDayEndCal.getTimeInMillis() < endOfViewTime)
          {
            curDayStartCal.add(Calendar.DATE, 1);

            // Each overnight gap between one displayed day's end and the next day's start, cut at
            // the event end, counts as hidden. Hours 8..18 and an event from 17:00 to 10:00 next
            // day give 840 minutes.
            nHiddenMinutes += (int) ((OTPUtils.Min(curDayStartCal.getTimeInMillis(), event.GetEventEnd().getTime()) - curDayEndCal.getTimeInMillis()) / 1000 / 60);
            curDayEndCal.add(Calendar.DATE, 1);
          }

          // check if event ends after view window.
          if (event.GetEventEnd().getTime() > endOfViewTime)
          {
            // Any part of the event after the view's last instant also counts as hidden minutes.
            nHiddenMinutes += (int) ((event.GetEventEnd().getTime() - endOfViewTime) / 1000 / 60);
          }

          eventE.setAttribute(XML_EVENT_HIDDEN_MINUTES, Integer.toString(nHiddenMinutes));

          rowE.appendChild(eventE);

        }
      }

    }

  }
}
