/*
 * Builds the XML for a one-day calendar view. The requested date is parsed in the session's time
 * zone, and the user list is reduced to non-group users whose schedule the logged-in user may
 * view. Events for those users come from one database query and are split into per-user lists by
 * attendee. GenerateTimeBlocks turns them into one block per view increment. CreateXML then walks
 * the blocks again with a calendar, writing a time element per row, a user element per user and an
 * event table via GenerateTable. Both walks step through daylight-saving changes the same way, and
 * every loop stops early once the server reports Done.
 */
import com.ibm.icu.util.Calendar;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DayDisplayGenerator extends CalendarDisplayGenerator
{
    /**
     * Attribute names for the per-view display options.
     */
    public static final String XML_SHOW_ATTENDEES     = "showattendees";
    public static final String XML_SHOW_START_TIME    = "showstarttime";
    public static final String XML_SHOW_END_TIME      = "showendtime";
    public static final String XML_SHOW_AMPM          = "showampm";
    public static final String XML_SHOW_LABEL         = "showlabel";
    public static final String XML_SHOW_KEYWORD       = "showkeyword";

    /**
     * One row of the day grid, with times in epoch milliseconds. m_end can be stretched to the end
     * of an event that starts in the block, and m_userInfoList holds one UserInfo per user, in
     * user-list order.
     */
    private class TimeBlock
    {
        public long         m_start;
        public long         m_end;
        public Vector       m_userInfoList;
        
        public TimeBlock(long start, long end)
        {
            m_start = start;
            m_end = end;
            m_userInfoList = new Vector();
        }
    }
    
    /**
     * Events that start in one block for one user.
     */
    private class UserInfo
    {
        public String       m_username;
        public Vector       m_eventList;
        
        public UserInfo(String name)
        {
            m_username = name;
            m_eventList = new Vector();
        }
    }
    
    public DayDisplayGenerator( ClientSession session, String date, String width, String height )
    {
        super( session, date, width, height );
        
        m_viewName = "OTPClientDay";
        m_startHour = session.GetViewStartHour();
        m_startMinute = session.GetViewStartMinute();
        m_endHour = session.GetViewEndHour();
        m_endMinute = session.GetViewEndMinute();
        // Mapping end hour 0 to 24 keeps the row count positive: a view from 8:00 to midnight
        // gives (24*60 - 480) / 30 = 32 rows with a 30-minute increment.
        if(m_endHour == 0)
        {
            m_endHour = 24; // a view ending at midnight ends at hour 24
            m_endMinute = 0;
        }
        m_endSecond = 0;
        
        // Row length in minutes; it is used with Calendar.MINUTE and as minutes * 60 * 1000 for
        // block bounds.
        m_increment = session.GetViewIncrement();

        m_bShowAttendees = session.ShowAttendees();
        m_bShowStartTime = session.ShowStartTime();
        m_bShowEndTime = session.ShowEndTime();
        m_bShowAMPM = session.ShowAMPM();
        m_bShowLabel = session.ShowLabel();
        m_bShowKeyword = session.ShowKeyword();
        m_bShowContacts = session.ShowContacts();
        m_bShowCustomFields = session.ShowCustomFields();
    }

    /**
     * A missing or unparsable requested date falls back to the current time in the session zone,
     * then the superclass's SetPreviousDay moves the calendar before it is formatted.
     */
    public String GetPrevious()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( (m_requestedDate != null) && !m_requestedDate.equals("") )
        {
            try
            {
                Date reqDate = m_dateFormat.parse( m_requestedDate );
                cal.setTime( reqDate );
            }
            catch( ParseException ex )
            {
            }
        }
        
        SetPreviousDay( cal );
        return m_dateFormat.format( cal.getTime() );
    }
    
    /**
     * Same parsing and fallback as GetPrevious, moving forward one day instead.
     */
    public String GetNext()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( (m_requestedDate != null) && !m_requestedDate.equals("") )
        {
            try
            {
                Date reqDate = m_dateFormat.parse( m_requestedDate );
                cal.setTime( reqDate );
            }
            catch( ParseException ex )
            {
            }
        }
        
        SetNextDay( cal );
        return m_dateFormat.format( cal.getTime() );
    }
    
    /**
     * Uses the date-time format instead of the date-only format, since the result is the start
     * instant of the requested day.
     */
    public String GetStart()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( (m_requestedDate != null) && !m_requestedDate.equals("") )
        {
            try
            {
                Date reqDate = m_dateFormat.parse( m_requestedDate );
                cal.setTime( reqDate );
            }
            catch( ParseException ex )
            {
            }
        }
        
        SetStartOfDay( cal );
        return m_dateTimeFormat.format( cal.getTime() );
    }
    
    public String GetEnd()
    {
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( (m_requestedDate != null) && !m_requestedDate.equals("") )
        {
            try
            {
                Date reqDate = m_dateFormat.parse( m_requestedDate );
                cal.setTime( reqDate );
            }
            catch( ParseException ex )
            {
            }
        }

        SetEndOfDay( cal );
        return m_dateTimeFormat.format( cal.getTime() );
    }
    
    /**
     * Adds a day element under the root the superclass built, then fills it with the time rows.
     */
    public void CreateXML( Document xmlDoc )
    {
        super.CreateXML( xmlDoc );
        
        Element rootE = xmlDoc.getDocumentElement();
        
        Element dayE = xmlDoc.createElement( "day" );
        rootE.appendChild( dayE );
        
        Calendar cal = Calendar.getInstance( m_session.GetTimeZone() );
        if ( (m_requestedDate != null) && !m_requestedDate.equals("") )
        {
            try
            {
                Date reqDate = m_dateFormat.parse( m_requestedDate );
                cal.setTime( reqDate );
            }
            catch( ParseException ex )
            {
            }
        }
        
        // Kept because the calendar is moved to the day's end and must be reset to this instant
        // before the start is computed.
        Date origStart = cal.getTime();
        dayE.setAttribute( "date", m_dateFormat.format( origStart ) );

        String loggedUser = m_session.GetUsername();
        Vector userlist = m_session.GetNamesInView();

        try
        {
            // The end is taken first and the calendar is then reset to origStart, so both bounds
            // come from the same requested date.
            SetEndOfDay( cal );
            
            Date endDate = cal.getTime();
            cal.setTime( origStart );
            SetStartOfDay( cal );
            Date startDate = cal.getTime();
            
            Vector usereventLists = new Vector();

            // Get events for all users at once.
          StringBuffer users= new StringBuffer();

          // Users are gathered both as a tab-separated string for the single event query and as a
          // list that later loops index in the same order.
          Vector viewableusers = new Vector();
          Enumeration ue = userlist.elements();

           while( ue.hasMoreElements() && !m_Server.Done() ) 
           {
             String username = (String)ue.nextElement();

             // Ok, see if I can view this persons perm slip
              OTPUser user = OTPServer.GetServer().GetUser( username );
              // Names with no user record are skipped.
              if ( user == null )
                 continue;
              // The sharing slip for this user's schedule as seen by the logged-in user; groups
              // are left out even when viewable.
              OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( user.GetName(), new OTPName(loggedUser, m_Server.GetServerName())   );          

              if ( sessionuserSlip.CanViewSchedule() && !(user.IsGroup()) )
              {

                 if(users.length()> 0)
                    users.append("\t");
                    
                 users.append(username);
                 viewableusers.add(username);
              }
           } 

           // Now that I have perms for viewable users, just send that list
           userlist = viewableusers;

         // From here on, userlist holds only the viewable users. The day's bounds and the combined
         // user string go into one query, and GetEventsForDay narrows the result to the day.
         OTPEventIterator eventList = m_Server.GetDBAccess().GetEvents( startDate, endDate, users.toString(), false);
          Vector sortedEventList = GetEventsForDay( startDate, endDate, eventList );

         ue = userlist.elements();
         while( ue.hasMoreElements() && !m_Server.Done() )
         {
           String user = (String)ue.nextElement();
              Vector userevents = new Vector();

                  // Events list attendees as "name@server", so the match string is built in that
                  // form.
                  String attendee = new StringBuffer( String.valueOf( user ) ).append("@").append( m_Server.GetServerName() ).toString();

                  // keep only the events this user attends
                  Enumeration ee = sortedEventList.elements();
                  while (ee.hasMoreElements() && !m_Server.Done() ) 
                  {
                     OTPEvent event = (OTPEvent)ee.nextElement();
                     if ( event.ContainsAttendee( attendee ) )
                     {
                        userevents.add( event );
                     }
                  }
               
              // Entry i holds the events for user i in userlist; GenerateTimeBlocks relies on this
              // pairing.
              usereventLists.add( userevents );
         }
            
            // GenerateTimeBlocks advances the calendar, so the next lines rewind it to the day's
            // start to label the rows.
            Vector timeBlocks = GenerateTimeBlocks( cal, userlist, usereventLists );

            cal.setTime( origStart );
            SetStartOfDay( cal );
            int rownumber = 0;
            // tempHour is -1 when the row label is not overridden; after a spring-forward jump it
            // holds the skipped hour so that row is labelled with it.
            int tempHour = -1;

            Enumeration tbe = timeBlocks.elements();
            while ( tbe.hasMoreElements() && !m_Server.Done() )
            {
                TimeBlock curTimeBlock = (TimeBlock)tbe.nextElement();

                Element timeE = xmlDoc.createElement( "time" );

                String timeString;
                // Rows on the hour show "9 AM" style labels, with Calendar.HOUR value 0 shown as
                // 12; other rows show minutes only, for example ":30", and minute 5 becomes ":05".
                if ( cal.get( Calendar.MINUTE ) == 0 )
                {
                    int hour = cal.get( Calendar.HOUR );
                    if( hour == 0 )
                        hour = 12;
                    if( tempHour != -1 )
                        hour = tempHour;
                    timeString = new StringBuffer( Integer.toString( hour ) ).append(" ").append( cal.get( Calendar.AM_PM ) == 0 ? "AM" : "PM" ).toString();
                }
                else
                {
                    int minute = cal.get( Calendar.MINUTE );
                    timeString = new StringBuffer( ":" ).append(  minute == 5 ? "0" : "" ).append( Integer.toString( minute ) ).toString();
                }

                timeE.setAttribute( "display", timeString );
                timeE.setAttribute( "value", m_timeFormat.format( cal.getTime() ) );
                timeE.setAttribute( "row", Integer.toString( rownumber ) );
                dayE.appendChild( timeE );

                int userCount = 0;

                Enumeration ue2 = curTimeBlock.m_userInfoList.elements();
                while ( ue2.hasMoreElements() && !m_Server.Done() )
                {
                    UserInfo curUserInfo = (UserInfo)ue2.nextElement();

                    Element userE = xmlDoc.createElement( "user" );
                    userE.setAttribute( "name", curUserInfo.m_username );
                    userE.setAttribute( "number", Integer.toString( userCount ) );
                    timeE.appendChild( userE );

                    if ( curUserInfo.m_eventList.size() > 0 )
                    {
                        // Only users with events in this block get an event table.
                        GenerateTable( xmlDoc, cal.getTime(), userE, curUserInfo.m_eventList, curUserInfo.m_username, loggedUser );
                    }

                    userCount++;
                }

                // Daylight-saving handling. If the hour is unchanged when minutes roll to 0 (fall
                // back, 1:30 + 30 minutes back to 1:00), the repeated hour is skipped. If the hour
                // jumps by more than one (1:30 to 3:00), the calendar steps back an hour and
                // tempHour becomes hourPrev + 1 = 2. GenerateTimeBlocks applies the same steps, so
                // row times stay in step.
                int hourPrev = cal.get( Calendar.HOUR_OF_DAY );
                cal.add( Calendar.MINUTE, m_increment );
                int hourCur = cal.get( Calendar.HOUR_OF_DAY );
                if ( cal.get( Calendar.MINUTE ) == 0 )
                {
                    if( hourPrev == hourCur )
                    {
                        cal.add( Calendar.HOUR, 1 );
                    }
                    else
                    {
                        // DST check
                        if ( (hourCur - hourPrev > 1) && (tempHour == -1) )
                        {
                            cal.add( Calendar.HOUR, -1 );
                            tempHour = hourPrev + 1;
                        }
                        else
                        {
                            // A normal one-hour step clears the label override.
                            tempHour = -1;
                        } 
                    }
                }

                rownumber++;
            }
        }
        catch (IOException e)
        {
            OTPUtils.Log("IO Exception during event collection for web client, collection failed.");
        }
    }

    /**
     * Fills one TimeBlock per row, starting at the calendar's time. For each user it takes the
     * events that start inside the block; the first block also takes events that started earlier.
     * Matched events are removed from that user's list in usereventLists, so each event lands in
     * exactly one block and the caller's lists end up consumed.
     */
    Vector GenerateTimeBlocks ( Calendar cal, Vector userlist, Vector usereventLists )
    {
        Vector timeBlocks = new Vector();

        // Whole rows between view start and end: 8:00 to 17:00 with 30-minute steps gives (1020 -
        // 480) / 30 = 18, and integer division drops any partial row.
        long count = ((m_endHour * 60 + m_endMinute) - (m_startHour * 60 + m_startMinute)) / m_increment;
        Vector handledEvents = new Vector();

        boolean bStartOfDay = true;
        boolean bSprangForward = false;

        for ( int i = 0; i < count && !m_Server.Done(); i++ )
        {
            long curTime = cal.getTime().getTime();
            TimeBlock curTimeBlock = new TimeBlock( curTime, curTime + m_increment*60*1000 );

            int nUser = 0;
            
            Enumeration ue = userlist.elements();

            while ( ue.hasMoreElements() && !m_Server.Done() )
            {
                String user = (String)ue.nextElement();

                UserInfo curUserInfo = new UserInfo( user );
                
                // Relies on usereventLists following userlist order.
                Vector eventlist = (Vector)usereventLists.elementAt( nUser );
                
                Enumeration ee = eventlist.elements();
                while (ee.hasMoreElements() && !m_Server.Done()) 
                {
                    OTPEvent event = (OTPEvent)ee.nextElement();

                    // Skips events that start before this block (except on the first row) or at or
                    // after its end.
                    if ( (event.GetEventStart().getTime() < curTimeBlock.m_start && !bStartOfDay) || event.GetEventStart().getTime() >= curTimeBlock.m_end )
                    {
                        continue;
                    }
                    
                    curUserInfo.m_eventList.add( event );
                    handledEvents.add( event );
                    
                    if( event.GetEventEnd().getTime() > curTimeBlock.m_end )
                    {
                        // Minutes from block start to event end, rounded up to whole rows and
                        // capped at count. An event that starts 600 seconds into a 30-minute block
                        // and runs 3000 seconds gives (600 + 3000) / 60 = 60 minutes, which is
                        // exactly 2 rows.
                        long rowspan = (((event.GetEventStart().getTime() - curTimeBlock.m_start ) / 1000) + event.GetActualTime()) / 60;
                    
                        if( (rowspan % m_increment) > 0 )
                            rowspan = (rowspan / m_increment) + 1;
                        else
                            rowspan = rowspan / m_increment;
                        
                        if( rowspan > count )
                            rowspan = count;
                        
                        // Stretching the block end lets events that start in the stretched range
                        // count for later users in the same row.
                        curTimeBlock.m_end = event.GetEventEnd().getTime();
                    }
                }
                
                curTimeBlock.m_userInfoList.add( curUserInfo );
                // removeAll matches by equals, removing every handled event from this user's list
                // before handledEvents is cleared for the next user.
                eventlist.removeAll( handledEvents );
                handledEvents.removeAllElements();
                nUser++;
            }
            
            timeBlocks.add( curTimeBlock );

            // Same daylight-saving stepping as CreateXML, but the spring-forward correction runs
            // at most once per day, guarded by bSprangForward.
            int hourPrev = cal.get( Calendar.HOUR_OF_DAY );
            cal.add( Calendar.MINUTE, m_increment );
            int hourCur = cal.get( Calendar.HOUR_OF_DAY );
            if ( cal.get( Calendar.MINUTE ) == 0 )
            {
                // If we have fall back, we add 1 here
                // If we are spring forward, I add here and deal with it next IF
                if( hourPrev == hourCur )
                {
                    cal.add( Calendar.HOUR, 1 );
                }
                else    
                {
                    if ( (hourCur - hourPrev > 1) && bSprangForward == false )
                    {
                        cal.add( Calendar.HOUR, -1 );
                      bSprangForward = true;
                    }
                }
            }

            // After the first row, events that began before a block's start are no longer caught.
            bStartOfDay = false;
        }
        
        return timeBlocks;
    }
}
