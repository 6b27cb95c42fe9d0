import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// The class will generate the XML document for the reminder dialog
public class ReminderDialogDisplayGenerator extends DialogDisplayGenerator
{
    public static final String XML_EVENT = "event";
    public static final String XML_ALARM = "alarm";
    public static final String XML_DUE = "due";
        public static final String XML_PAST = "past";
        public static final String XML_DAYS = "days";
        public static final String XML_HOURS = "hours";
        public static final String XML_MINUTES = "minutes";

    OTPAlarm m_theAlarm;
    protected SimpleDateFormat m_dateTimeFormat = null;

    // The date/time formatter uses the client's timezone so the dialog
    // shows the dates and times as the client sees them.
    public ReminderDialogDisplayGenerator(ClientSession session, OTPAlarm forAlarm) {
        super(session);

        m_theAlarm = forAlarm;

	    // 'T' is a literal letter; hh is the 12-hour clock, read together with a for AM or PM.
	    m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
        Calendar clientCal = Calendar.getInstance(m_session.GetTimeZone());
        m_dateTimeFormat.setCalendar(clientCal);
    }

    public String GetRootName() { return "reminder"; }

    public String GetDisplayName()
    {
        String name = "Reminder"; // fix-me: localization
        return name;
    }
    public String GetAction() {return "/otweb/OTPClientReminder";}
	/**
	 * Builds the reminder in this order: base content, the optional list of lists, the event, then
	 * the alarm holding its due time.
	 */
	public void CreateXML(Document xmlDoc)
	{
        // build the basic stuff
	    super.CreateXML(xmlDoc);
        Element rootE = xmlDoc.getDocumentElement();

        // insert the list of lists
        if (m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null)
        {
            Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(), true);
            rootE.appendChild(n);
        }

        // add the alarm info
        Element alarmE = xmlDoc.createElement(XML_ALARM);
        m_theAlarm.GetAlarmContents(alarmE, m_dateTimeFormat);

        // get the event that has this alarm
        OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(m_theAlarm.GetScheduledForItem());
        // if this event is a repeating event, then we need to change the
        // event to reflect the occurance info
        if (theEvent.GetRecurringInfo().DoesRepeat())
        {
            // this event repeats, so we need to get the specific occurance
            // for the database item we have
            EventOccurance evtOccur = new EventOccurance();
            // The occurrence starts at the alarm time and ends GetActualTime minutes later,
            // counted in the client's time zone.
            evtOccur.SetStartDate(m_theAlarm.GetAlarmTime());
            // Calculate the end date from the start date and the duration of the event
            Calendar myCal = Calendar.getInstance(m_session.GetTimeZone());
            myCal.setTime(m_theAlarm.GetAlarmTime());
            myCal.add(Calendar.MINUTE, theEvent.GetActualTime());
            evtOccur.SetEndDate(myCal.getTime());

            // make the repeating item represent the occurance we have
            theEvent = theEvent.ChangeEventToOccurance(evtOccur);
        }

        // add the event info to the xml tree
        Element eventE = xmlDoc.createElement(XML_EVENT);
        theEvent.GetEventContents(eventE, m_dateTimeFormat, "", false);
        rootE.appendChild(eventE);

        // add the time it is due
        Date curTime = new Date();
        // Negative when the event start is already past; the sign is flipped below and the past
        // flag set.
        long whenDue = (theEvent.GetEventStart().getTime() - curTime.getTime());
        Element dueE = xmlDoc.createElement(XML_DUE);
        if (whenDue < 0)
        {
            // the event is already overdue :P
            dueE.setAttribute(XML_PAST, "yes");
            // convert it to positive time
            whenDue = -whenDue;
        }
        else
        {
            dueE.setAttribute(XML_PAST, "no");
        }

        // get days
        int days = (int)(whenDue / 1000 / 60 / 60 / 24);
        // get hours
        int hours = (int)((whenDue - (days * 1000L * 60 * 60 * 24)) / 1000 / 60 / 60);
        // get minutes
        int minutes = (int)((whenDue - (days * 1000L * 60 * 60 * 24) - (hours * 1000L * 60 * 60)) / 1000 / 60);

        dueE.setAttribute(XML_DAYS, Integer.toString(days));
        dueE.setAttribute(XML_HOURS, Integer.toString(hours));
        dueE.setAttribute(XML_MINUTES, Integer.toString(minutes));

        alarmE.appendChild(dueE);
        rootE.appendChild(alarmE);

    }
}
