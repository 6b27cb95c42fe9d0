/*
 * Holds one calendar event on the server and converts it between the forms the program uses: SQL
 * rows (SetContents(ResultSet), CommitToDB, RemoveFromDB), an XML element tree (GetEventContents,
 * SetEventContents), a length-prefixed binary OTPMessage (ReadAsNeoObject, WriteAsNeoObject),
 * delimited or XML export lines, and field-by-field imported text (ImportEventData). Every path
 * reads and writes the same instance fields, so the dates, attendee and contact Vectors,
 * RecurringInfo and PalmSyncStatus list that one path fills are the ones another path emits.
 * Expanding occurrences and deciding whether the event repeats are left to the RecurringInfo in
 * m_eventRecurringInfo. Database work runs between LockEvents and UnlockEvents on the server's DB
 * access object. All child rows are keyed by the quoted ID from GetPrimaryKey, so m_eventID must
 * be set before any database call.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.valvonex.storage.RecordID;
import com.valvonex.storage.appointment.Record;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Events sort by start time through compareTo. Each constructor passes 3 to the DBObject
 * superclass, which supplies the ReadFromDB, RemoveFromDB, InDB, SetInDB and CheckInDB calls used
 * further down.
 */
public class OTPEvent extends DBObject implements Comparable
{
	/**
	 * Recurrence rule, repeat-until date, reference time zone and exception dates.
	 * SetRecurringInfo replaces it wholesale, and ChangeEventToOccurance shares the same object
	 * rather than copying it.
	 */
	private RecurringInfo	m_eventRecurringInfo;

	private Date			m_eventStart;			// The date and time the
													// event starts
	private Date			m_eventEnd;				// The date and time the
													// event ends
	private Date			m_eventCreated;			// The date the event was
													// created
	private Date			m_eventModified;		// The date and time the
													// event was last modified
	private String			m_eventName;			// The name of the meeting
	/**
	 * CommitToDB stores this in the oldkeyword column, writing "None" when it is null. SetContents
	 * reads it back from column 21. The XML path writes it without line-ending encoding and reads
	 * it the same way.
	 */
	private String			m_eventLocation;		// The name of the meeting
													// location
	private OTPKeyword		m_eventKeyword;			// The event's keyword
													// (identifies a shared
													// resource)
	private String			m_eventID;				// A unique identifier for
													// this event
	private String			m_eventAgenda;			// Agenda or other info
	private String			m_eventLink;			// A link associable with
													// the event
	private String			m_Custom1;				// 2 Custom fields that can
													// be associated with an
													// event.
	private String			m_Custom1Name;
	/**
	 * SetContents reads this from column 16 only when the database version is above 9; otherwise
	 * it keeps its previous value.
	 */
	private String			m_Custom2;
	private OTPUser			m_eventCreator;			// User that created the
													// event
	private OTPUser			m_eventModifiedBy;		// User that last modified
													// the event

	private EventLabel		m_oldEventLabel;		// The label associated
													// with this event
	private OTPLabel		m_eventLabel;			// The centralized label
													// associated with this
													// event

	private Vector			m_eventAttendees;		// The list of users that
													// are invited to the event
	private Vector			m_eventContacts;		// The list of contacts that
													// are linked to the event

    private int             m_eventRevision;        // The revision number of
                                                    // the event
    private int             m_eventVersion;         // The version of the event
    /**
     * Held in seconds. GetMessage splits it into days, hours and minutes, and the display XML
     * divides it by 60. SetEventContents(XMLElement) overwrites it with end minus start whenever
     * the two differ.
     */
    private int				m_eventActualTime;		// The actual elapsed time
	/**
	 * Takes one of kNoDTStatus, kDTLocal or kDTGMT. InitFields and ReadAsNeoObject both set
	 * kDTGMT. Only the XML path keeps whatever value it is given.
	 */
	private int				m_eventGMTContext;		// Indicates whether the
													// date times are in GMT or
													// local time
	private int				m_eventPrivate;			// Indicates whether the
													// event is private
	private boolean			m_eventDeleted;			// Marked for deletion
	/**
	 * Exported as "1" or "0" in the tab-delimited format and kept through XML. The binary message
	 * format does not carry it.
	 */
	private boolean			m_eventSignInOut;		// Flag used for tracking
													// events that enable
													// sign-ins/outs
	private short			m_eventReconciled;		// An enum kept on the
                                                    // server to track
                                                    // conflicts
	
	private Vector		 	m_palmSyncStatusList;	// A list of sync states

	/**
	 * Staging strings for ImportEventData. A date and its time arrive as separate fields in either
	 * order. Once both halves are known, the date string is replaced by "date time" and parsed
	 * into the event or reminder date.
	 */
	private String			m_startDate					= null;
	private String			m_startTime					= null;
	private String			m_endDate					= null;
	private String			m_endTime					= null;
	private String			m_reminderDate				= null;
	private String			m_reminderTime				= null;

	/**
	 * Created by ImportEventData when the reminder field is "TRUE". Later start, reminder and
	 * organizer fields then update it.
	 */
	public OTPAlarm			m_myAlarm					= null;

	/**
	 * Values stored in m_eventReconciled. Reconciled() is true only for kReconciled.
	 */
	public static final short kReconciled				= 0;
	public static final short kChanged					= 1;
	public static final short kDeleted					= 2;
	public static final short kCreated					= 3;

	/**
	 * Values for m_eventGMTContext. Only kDTGMT is assigned in this class.
	 */
	private final static int kNoDTStatus					= 0;
	private final static int kDTLocal					= 1;
	private final static int kDTGMT						= 2;

    /**
     * Fixed string widths passed to OTPMessage for the event name and location.
     */
    private final static int kEventNameLength           = 256;
    private final static int kLocationLength            = 64;
	/**
	 * Besides its name, this also caps how many characters of an imported subject are kept.
	 */
	public final static int kUniqueIDLength			= 255;
	/**
	 * Written as the first int of every binary message. ReadAsNeoObject reads that int and ignores
	 * it.
	 */
	public final static int kEventMessageVersion		= 8943;
	/**
	 * Current event format version. InitFields and SetCurrentVersion store it. ConvertDates only
	 * acts on events whose version is below 7.
	 */
	public final static int kEventVersion				= 9;

	/**
	 * Field codes for the nType argument of ImportEventData. Any other value is ignored there.
	 */
	private static final int cSubject					= 0;
	private static final int cStartDate					= 1;
	private static final int cStartTime					= 2;
	private static final int cEndDate					= 3;
	private static final int cEndTime					= 4;
	private static final int cReminder					= 5;
	private static final int cReminderDate				= 6;
	private static final int cReminderTime				= 7;
	private static final int cOrganizer					= 8;
	private static final int cReqAttendees				= 9;
	private static final int cOptAttendees				= 10;
	private static final int cResources					= 11;
	private static final int cAgenda					= 12;
	private static final int cLocation					= 13;
	private static final int cPrivate					= 14;

	/**
	 * Produces an event with InitFields defaults and no ID. InitID or SetEventID must run before
	 * database calls, because GetPrimaryKey quotes m_eventID.
	 */
	OTPEvent()
	{
		super(3);

		InitFields();
	}

	/**
	 * Each attendee entry must have the form "user@server", split at the first '@'. For example,
	 * "user1@srvA" looks up user "user1" on server "srvA". Entries that resolve to no user are
	 * dropped without logging. The start and end longs are client times, converted by
	 * OTPUtils.DateFromClientTime.
	 */
	OTPEvent(long startDate, long endDate, Vector attendeeList, RecurringInfo recurring)
	{
		super(3);

		InitFields();

		m_eventStart = OTPUtils.DateFromClientTime(startDate);
		m_eventEnd = OTPUtils.DateFromClientTime(endDate);
		m_eventRecurringInfo = recurring;
		
		// Replaces the Vector made by InitFields, so only attendees resolved from attendeeList
		// remain.
		m_eventAttendees = new Vector();

		Enumeration fe = attendeeList.elements();
		while (fe.hasMoreElements())
		{
			String testPath = (String) fe.nextElement();

			// An entry with no '@' gives -1 here, and the substring call below then throws.
			int sepIndex = testPath.indexOf("@");

			String userName = testPath.substring(0, sepIndex);
			String serverName = testPath.substring(sepIndex + 1);

			OTPUser foundUser = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(userName, serverName);
			if (foundUser != null)
			{
				m_eventAttendees.addElement(foundUser);
			}
		}
	}

	/**
	 * Builds the event from a serialized binary message. Any exception is logged and swallowed,
	 * and the boolean from ReadAsNeoObject is ignored. After a failed read, the event holds
	 * whatever fields were read before the failure, with InitFields defaults for the rest.
	 */
	OTPEvent(DataInputStream importStream)
	{
		super(3);

		InitFields();
		
		try
		{
			final OTPMessage dummyMsg = new OTPMessage(importStream, true);
			
			ReadAsNeoObject(dummyMsg);
		} 
		catch (Exception e)
		{
			OTPUtils.LogException(e);
		}
	}


	/**
	 * Resets every field to an empty default: dates set to "now", empty strings, blank OTPUser
	 * objects, empty lists, a new RecurringInfo, revision 0, reconciled kCreated and GMT context.
	 * m_eventID is not touched. The blank creator matters: SetEventContents(String, Record, long)
	 * treats an empty name and server as a new event.
	 */
	public void InitFields()
	{
		m_eventVersion = kEventVersion;
		m_eventStart = new Date();
		m_eventEnd = new Date();
		m_eventCreated = new Date();
		m_eventModified = new Date();
		m_eventName = new String();
		m_eventLocation = new String();
		m_eventKeyword = null;
		
		GUID id = null;
		
		m_eventAgenda = new String();
		m_Custom1 = new String();
		m_Custom1Name = new String();
		m_Custom2 = new String();
		m_eventLink = new String();
		m_eventCreator = new OTPUser();
		m_eventModifiedBy = new OTPUser();
		m_eventPrivate = 0;
        m_eventRevision = 0;
        m_eventReconciled = kCreated;
		m_eventActualTime = 0;
		m_eventDeleted = false;
		m_eventSignInOut = false;
		m_eventLabel = null;
		m_oldEventLabel = null;

		m_eventAttendees = new Vector();
		m_eventContacts = new Vector();
		m_eventRecurringInfo = new RecurringInfo();
		
		m_eventGMTContext = kDTGMT;
		
		m_palmSyncStatusList = new Vector();
	}

	/**
	 * Keeps generating GUIDs until GetEventByUniqueID finds no stored event with that value. Only
	 * then is the ID assigned, so a fresh event never reuses a stored event's key. The loop has no
	 * retry limit.
	 */
	public void InitID()
	{
		boolean bFound = true;
		
		GUID id = null;
		
		while (bFound)
		{
			id = new GUID();
			
			if (OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(id.GetGUID()) == null)
			{
				bFound = false;
			}
		}

		m_eventID = id.GetGUID();
	}

	/**
	 * Copies the descriptive content only. Dates, ID, location, modifier, revision, recurrence,
	 * labels-of-old-style and sync statuses are left as they were. Strings are rebuilt and the
	 * attendee and contact Vectors are new lists, so adding or removing entries does not affect
	 * the other event. The OTPUser, keyword and label objects inside them are still shared.
	 */
	public void CopyFromEvent(OTPEvent other)
	{
		m_eventName = new String(other.m_eventName);
		m_eventKeyword = other.m_eventKeyword;
		m_eventAgenda = new String(other.m_eventAgenda);
		m_Custom1 = new String(other.m_Custom1);
		m_Custom1Name = new String(other.m_Custom1Name);
		m_Custom2 = new String(other.m_Custom2);
		m_eventLink = new String(other.m_eventLink);
		m_eventCreator = other.m_eventCreator;
		m_eventPrivate = other.m_eventPrivate;
		m_eventActualTime = other.m_eventActualTime;
		m_eventLabel = other.m_eventLabel;
		m_eventAttendees = new Vector(other.m_eventAttendees);
		m_eventContacts = new Vector(other.m_eventContacts);
	}

	/**
	 * Produces a view of one occurrence: a new event whose start and end are taken from the
	 * occurrence, with everything else assigned by reference. The attendee and contact Vectors and
	 * the RecurringInfo are shared, so editing them through either event changes both. Location,
	 * old label and sync statuses are not carried over and keep the InitFields defaults.
	 */
	public OTPEvent ChangeEventToOccurance(EventOccurance occurance)
	{
		OTPEvent newEvent = new OTPEvent();

		newEvent.m_eventStart = new Date(occurance.GetStartDate().getTime());
		newEvent.m_eventEnd = new Date(occurance.GetEndDate().getTime());
		newEvent.m_eventCreated = m_eventCreated;
		newEvent.m_eventModified = m_eventModified;
		newEvent.m_eventName = m_eventName;
		newEvent.m_eventKeyword = m_eventKeyword;
		newEvent.m_eventID = m_eventID;
		newEvent.m_eventAgenda = m_eventAgenda;
		newEvent.m_Custom1 = m_Custom1;
		newEvent.m_Custom1Name = m_Custom1Name;
		newEvent.m_Custom2 = m_Custom2;
		newEvent.m_eventLink = m_eventLink;
		newEvent.m_eventCreator = m_eventCreator;
		newEvent.m_eventModifiedBy = m_eventModifiedBy;
		newEvent.m_eventPrivate = m_eventPrivate;
		newEvent.m_eventRevision = m_eventRevision;
		newEvent.m_eventReconciled = m_eventReconciled;
		newEvent.m_eventActualTime = m_eventActualTime;
		newEvent.m_eventDeleted = m_eventDeleted;
		newEvent.m_eventSignInOut = m_eventSignInOut;
		newEvent.m_eventLabel = m_eventLabel;
		newEvent.m_eventAttendees = m_eventAttendees;
		newEvent.m_eventContacts = m_eventContacts;
		newEvent.m_eventRecurringInfo = m_eventRecurringInfo;
		newEvent.m_eventGMTContext = m_eventGMTContext;

		return newEvent;
	}

	public String GetEventID()
	{
		return m_eventID;
	}
	
	public void SetEventID(String id)
	{
		m_eventID = id;
	}

	/**
	 * True only when the state is kReconciled. Any of kChanged, kDeleted or kCreated gives false.
	 */
	public boolean Reconciled()
	{
		return m_eventReconciled == kReconciled;
	}

	public void SetReconciled(short nReconciled)
	{
		m_eventReconciled = nReconciled;
	}
	
	/**
	 * For a repeating event, returns the repeat-until date rather than the end of the first
	 * occurrence. GetEventRange therefore spans the whole series.
	 */
	public Date GetEventLastTime()
	{
		Date lastEventDate = GetEventEnd();
		
		if (m_eventRecurringInfo.DoesRepeat())
		{
			lastEventDate = m_eventRecurringInfo.GetRepeatUntil();
		}
		
		return lastEventDate;
	}

	public String GetEventName()
	{
		return m_eventName;
	}

	public void SetEventName(String newName)
	{
		m_eventName = newName;
	}

	public String GetEventLocation()
	{
		return m_eventLocation;
	}

	public void ClearEventLocation()
	{
		m_eventLocation = new String();
	}

	public EventLabel GetOldEventLabel()
	{
		return m_oldEventLabel;
	}

	public void ClearOldEventLabel()
	{
		m_oldEventLabel = null;
	}

	/**
	 * Returns the literal "None" when no keyword is set. ExportEventData and GetCGIExportBodyText
	 * print that text as is.
	 */
	public String GetEventKeyword()
	{
		if (m_eventKeyword != null)
		{
			return m_eventKeyword.GetName();
		}
		else
		{
			return "None";
		}
	}

	public void SetEventKeyword(OTPKeyword keyword)
	{
		m_eventKeyword = keyword;
	}

	public void ClearKeyword()
	{
		m_eventKeyword = null;
	}

	/**
	 * Like GetEventKeyword, falls back to "None" when no centralized label is set.
	 */
	public String GetEventLabelName()
	{

		if (m_eventLabel != null)
		{
			return m_eventLabel.GetName();
		}
		else
		{
			return "None";
		}
	}

	public void SetEventLabel(OTPLabel label)
	{
		m_eventLabel = label;
	}

	public void ClearLabel()
	{
		m_eventLabel = null;
	}

	public String GetEventAgenda()
	{
		return m_eventAgenda;
	}

	public void SetEventAgenda(String newAgenda)
	{
		m_eventAgenda = newAgenda;
	}

	public String GetEventLink()
	{
		return m_eventLink;
	}

	public void SetEventLink(String newLink)
	{
		m_eventLink = newLink;
	}

	public String GetCustom1()
	{
		return m_Custom1;
	}

	public void SetCustom1(String sCustom1)
	{
		m_Custom1 = sCustom1;
	}

	public String GetCustom2()
	{
		return m_Custom2;
	}

	public void SetCustom2(String sCustom2)
	{
		m_Custom2 = sCustom2;
	}

	public int GetRevision()
	{
		return m_eventRevision;
	}

	public void SetRevision(int newRevision)
	{
		m_eventRevision = newRevision;
	}
	
	public void SetCurrentVersion()
	{
		m_eventVersion = kEventVersion;
	}

	public int GetActualTime()
	{
		return m_eventActualTime;
	}

	public void SetActualTime(int seconds)
	{
		m_eventActualTime = seconds;
	}

	/**
	 * A nonzero m_HowOften in the recurrence means the event repeats.
	 */
	public boolean DoesRepeat()
	{
		return m_eventRecurringInfo.m_HowOften != 0;
	}

	public RecurringInfo GetRecurringInfo()
	{
		return m_eventRecurringInfo;
	}

	public void SetRecurringInfo(RecurringInfo newInfo)
	{
		m_eventRecurringInfo = newInfo;
	}

	/**
	 * Appends straight to the recurrence's exception list without checking for duplicates.
	 * CommitToDB logs and skips any exception row whose insert fails.
	 */
	public void AddException(Date exceptDate)
	{
		m_eventRecurringInfo.m_exceptions.add(exceptDate);
	}

	public void RemoveException(Date exceptDate)
	{
		m_eventRecurringInfo.m_exceptions.remove(exceptDate);
	}

	public String GetRecurringInfoWithTabs()
	{
		return m_eventRecurringInfo.GetWithTabs();
	}

	public Vector GetContacts()
	{
		return m_eventContacts;
	}

	/**
	 * From the first start to GetEventLastTime, so a repeating event's range runs up to its
	 * repeat-until date.
	 */
	public DateRange GetEventRange()
	{
		return new DateRange(m_eventStart, GetEventLastTime());
	}

	/**
	 * Covers only the first occurrence. GetNextOccurance and TimesIntersect use it as the template
	 * that recurrence is applied to.
	 */
	public DateRange GetEventFirstRange()
	{
		return new DateRange(m_eventStart, m_eventEnd);
	}

	public Date GetEventStart()
	{
		return m_eventStart;
	}

	public void SetEventStart(Date newStart)
	{
		m_eventStart = newStart;
	}

	public Date GetEventEnd()
	{
		return m_eventEnd;
	}

	public void SetEventEnd(Date newEnd)
	{
		m_eventEnd = newEnd;
	}

	public OTPUser GetEventCreator()
	{
		return m_eventCreator;
	}

	public void SetEventCreator(OTPUser creator)
	{
		m_eventCreator = creator;
	}

	public OTPUser GetEventModifiedBy()
	{
		return m_eventModifiedBy;
	}

	public void SetEventModifiedBy(OTPUser modifier)
	{
		m_eventModifiedBy = modifier;
	}
	
	public void SetModifiedDate(Date modDate)
    {
        m_eventModified = modDate;
    }

	public Vector GetEventAttendees()
	{
		return m_eventAttendees;
	}

	public void SetEventAttendees( Vector attendees )
	{
		m_eventAttendees = attendees;
	}

	public boolean IsPrivate()
	{
		return m_eventPrivate != 0;
	}

	public void SetPrivate(int bPrivate)
	{
		m_eventPrivate = bPrivate;
	}

	/**
	 * Builds a plain-text notice saying that the last modifier performed the given action on this
	 * event. Lines are separated by "\r". Dates use the pattern "hh:mm a MM/dd/yyyy".
	 */
	public String GetMessage(String action, TimeZone tz)
	{
		Calendar.getInstance(tz);
		final SimpleDateFormat myFormat = new SimpleDateFormat("hh:mm a MM/dd/yyyy");
		String durString = "";
		
		// Splits the stored seconds into whole days, then hours, then minutes, dropping leftover
		// seconds. For example, 93780 s gives 1 day, 2 hours and 3 minutes, which renders as "1
		// day 2 hours and 3 minutes ".
		int nDuration = m_eventActualTime;
		final int nDays = nDuration / (60 * 60 * 24);

		if (nDays > 0)
		{
			nDuration -= nDays * (60 * 60 * 24);
		}

		final int nHours = nDuration / (60 * 60);
		if (nHours > 0)
		{
			nDuration -= nHours * (60 * 60);
		}
		final int nMinutes = nDuration / 60;

		if (nDays > 0)
		{
			durString = Integer.toString(nDays) + (nDays > 1 ? " days " : " day ");
		}
		if (nHours > 0)
		{
			// "and" goes before the hours only when days are present and there are no minutes. For
			// example, 90000 s renders as "1 day and 1 hour ".
			if ((nDays > 0) && (nMinutes == 0))
			{
				durString = durString + "and ";
			}
			durString = durString + Integer.toString(nHours) + (nHours > 1 ? " hours " : " hour ");
		}
		if (nMinutes > 0)
		{
			// Minutes take "and" whenever any larger unit was printed. A duration under a minute
			// leaves durString empty, so the text reads "continues for until ...".
			if ((nDays > 0) || (nHours > 0))
			{
				durString = durString + "and ";
			}
			durString = durString + Integer.toString(nMinutes) + (nMinutes > 1 ? " minutes " : " minute ");
		}

		// All attendee user names are joined with ", ", the modifier included.
		final StringBuffer attendeesString = new StringBuffer();
		final Enumeration ea = m_eventAttendees.elements();
		while (ea.hasMoreElements())
		{
			final OTPUser user = (OTPUser) ea.nextElement();

			if (attendeesString.length() > 0)
			{
				attendeesString.append(", ");
			}
			attendeesString.append(user.GetUserName());
		}
		
		// A missing label or keyword prints as an empty string here, unlike the "None" from
		// GetEventKeyword.
		final String label = (m_eventLabel == null ? "" : m_eventLabel.GetName());
		final String keyword = (m_eventKeyword == null ? "" : m_eventKeyword.GetName());

		final String newMessage = 	m_eventModifiedBy.GetUserName() + " has " +
								   	action + " the event \"" + 
								   	m_eventName + ".\"\r" +
								   	"\rThe event starts at " +
								   	myFormat.format(m_eventStart) +
								   	" and continues for " +
								   	durString + "until " +
								   	myFormat.format( m_eventEnd ) + ".\r\r" +
								   	"Keyword: " + keyword + "\r" +
								   	"Attendees/Resources are: " + attendeesString.toString() + "\r" +
								   	"Label: " + label + "\r\r" +
								   	"Agenda/Notes: " + m_eventAgenda + "\r\r";
		return newMessage;
	}

	/**
	 * Joins attendee user names with ", ". Anyone whose user name equals the modifier's is
	 * skipped. For example, attendees a, b, c with modifier b give "a, c".
	 */
	public String GetMessageRecipients()
	{
		final StringBuffer attendeesString = new StringBuffer();
		
		final Enumeration ea = m_eventAttendees.elements();
		while (ea.hasMoreElements())
		{
			final OTPUser user = (OTPUser) ea.nextElement();

			// Users are compared by user name only, so same-named users on different servers are
			// skipped together.
			if (!user.GetUserName().equals(m_eventModifiedBy.GetUserName()))
			{
				if (attendeesString.length() > 0)
				{
					attendeesString.append(", ");
				}
				attendeesString.append(user.GetUserName());
			}
		}
		
		return attendeesString.toString();
	}
	
	/**
	 * Asks the recurrence for the first occurrence of the first-occurrence template that falls in
	 * withinRange. Callers test the result with IsEmpty().
	 */
	EventOccurance GetNextOccurance(DateRange withinRange)
	{
		final int savedDTContext = m_eventGMTContext;
		final EventOccurance result = m_eventRecurringInfo.GetNextOccurance(GetEventFirstRange(), withinRange);
		return result;
	}

	/**
	 * Collects every occurrence that overlaps withinRange. A working copy of the range is used so
	 * the caller's range is never changed.
	 */
	Vector GetEventOccurances(DateRange withinRange)
	{
		final Vector result = new Vector();
		final DateRange temptime = new DateRange(withinRange.GetStartDate(), withinRange.GetEndDate());
		EventOccurance occurance = GetNextOccurance(temptime);
		// Stops when no occurrence is found, when the search window is used up, or when the found
		// occurrence no longer overlaps the original range. For example, a daily 09:00–10:00 event
		// searched over three days yields three occurrences, and the fourth, falling after the
		// range, ends the loop.
		while ((!occurance.IsEmpty()) && (!temptime.IsEmpty()) && (occurance.GetDateRange().TimesIntersect(withinRange)))
		{
			result.addElement(occurance);
			// Moves the window to one second past the occurrence just found, so the next search
			// cannot return it again.
			temptime.SetStartDate(new Date(occurance.GetEndDate().getTime() + 1000));

			if (!temptime.IsEmpty())
			{
				occurance = GetNextOccurance(temptime);
			}
		}
		return result;
	}

	/**
	 * Returns a new Vector of the statuses whose user name equals the given string exactly. The
	 * list is empty when none match. The status objects themselves are shared with this event.
	 */
	public Vector GetPalmSyncStatuses(String user)
	{
		final Vector statusList = new Vector();
		
        if (!m_palmSyncStatusList.isEmpty())
        {
            Enumeration e = m_palmSyncStatusList.elements();
            while (e.hasMoreElements())
            {
                PalmSyncStatus curStatus = (PalmSyncStatus) e.nextElement(); 
                
                if (curStatus.GetUserName().equals(user))
                {
                	statusList.add(curStatus);
                }
            }
            
            return statusList;
        }
        
        return statusList;
	}
	
	/**
	 * Returns the first status belonging to the user, or null if none does. A status counts as a
	 * match when SameUser agrees, or when its name matches and it has no user ID yet. In the
	 * second case the user's ID is written into it before it is returned, so a lookup can change a
	 * status.
	 */
	public PalmSyncStatus GetPalmSyncStatus(PalmSyncUser user)
	{
	    if (!m_palmSyncStatusList.isEmpty())
	    {
		    Enumeration e = m_palmSyncStatusList.elements();
		    while (e.hasMoreElements())
		    {
		        PalmSyncStatus curStatus = (PalmSyncStatus) e.nextElement();	
		        // Statuses are checked in list order. A nameless-ID match earlier in the list wins
		        // over a SameUser match later on.
		        if (curStatus.SameUser(user))
		        {
		            return curStatus;
		        }
		        else if (curStatus.GetUserName().equals(user.GetUserName()) && curStatus.GetUserID() == 0)
		        {
		            curStatus.SetUserID(user.GetUserID());
		            return curStatus;
		        }
		    }
		    
		    return null;
	    }
	    
	    return null;
	}

	public boolean HasPalmSyncStatus()
	{
	    return !m_palmSyncStatusList.isEmpty();
	}
		
	/**
	 * True unless some status was last synced after expireDate. An empty list therefore counts as
	 * expired.
	 */
	public boolean HasPalmSyncStatusExpired( Date expireDate )
	{
	    boolean bExpired = true;
		Enumeration e = m_palmSyncStatusList.elements();
		while (e.hasMoreElements())
		{
            PalmSyncStatus palmSyncStat = (PalmSyncStatus) e.nextElement();
            
            if ( palmSyncStat.GetLastSyncDate().after(expireDate) )
            {
                bExpired = false;
            }
        }
		
		return bExpired;
	}

	/**
	 * Deletes from the database, and drops from the list, every status whose last sync is before
	 * expireDate. A status synced exactly at expireDate is kept.
	 */
	public void CleanUpPalmSyncStatuses( Date expireDate )
	{
	    boolean bExpired = true;
		Enumeration e = m_palmSyncStatusList.elements();
		while (e.hasMoreElements())
		{
            PalmSyncStatus palmSyncStat = (PalmSyncStatus) e.nextElement();
            
            if ( palmSyncStat.GetLastSyncDate().before(expireDate) )
            {
                palmSyncStat.RemoveFromDB();
                m_palmSyncStatusList.remove(palmSyncStat);
            }
        }
	}

    /**
     * Marks the event changed and flags every sync status as not synced, so each device sees the
     * edit. It then re-evaluates each stored alarm for this event and returns true if any alarm
     * was deleted.
     */
    public boolean Modified()
    {
        // Done first, so the event is flagged changed even if the alarm pass below fails.
        SetReconciled(kChanged);
        
        Enumeration e = m_palmSyncStatusList.elements();
		while (e.hasMoreElements())
		{
            PalmSyncStatus palmSyncStat = (PalmSyncStatus) e.nextElement();
            
            palmSyncStat.NotSynched();
        }
        
		boolean bAlarmsRemoved = false;
		
        try
        {
    		// Alarms are loaded from the database by event ID, so m_eventID must already be the
    		// stored key. The loop also ends early once the server reports Done().
    		OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(GetEventID());
    		while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
    		{
    			OTPAlarm userAlarm = (OTPAlarm)alarmiter.nextElement();
    
    			// Only keep alarms of users that still attend the event
    			OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor());
    			// The alarm's target user must still be an attendee. Otherwise the alarm is
    			// deleted.
    			if (ContainsAttendee(scheduledFor))
    			{
    				userAlarm.SetAlarmTime(GetEventStart());
    				// Each kept alarm is reset to the current start, then asked for its next
    				// firing time. A true result means it is revised and saved; false means it has
    				// no further time and is deleted.
    				if (userAlarm.SetNextAlarmTime(this))
    				{
    					userAlarm.Revised();
    					userAlarm.CommitToDB();
    				}
    				else
    				{
    					bAlarmsRemoved = true;
    					userAlarm.RemoveFromDB();
    				}
    			}
    			else
    			{
    				bAlarmsRemoved = true;
    				userAlarm.RemoveFromDB();
    			}
    			
    			// The server is told after every alarm, whether that alarm was kept or removed.
    			OTPServer.GetServer().AlarmsChanged();
    		}
        }
        catch (Exception e1)
        {
    		// Failures are logged and swallowed. Alarms handled before the failure keep their
    		// changes, and the return value reflects only those.
    		OTPUtils.Log(new StringBuffer("Error updating alarms ").append(e1.toString()).toString());
        }
        
        return bAlarmsRemoved;
    }

    /**
     * Records a successful sync for the user and the device-side record ID. An existing status for
     * that user is updated only in memory and is saved with the event's next CommitToDB. A new
     * status is saved at once and appended to the list.
     */
    public void Synched(PalmSyncUser user, RecordID objectID)
    {
        boolean bFound = false;
        
        Enumeration e = m_palmSyncStatusList.elements();
		while (e.hasMoreElements() && !bFound)
		{
            PalmSyncStatus palmSyncStat = (PalmSyncStatus) e.nextElement();
            
            if (palmSyncStat.SameUser(user))
            {
                bFound = true;
                palmSyncStat.SetObjectID(objectID);
                palmSyncStat.Synched();
            }
        }
        
        if (!bFound)
        {
            PalmSyncStatus palmSyncStat = new PalmSyncStatus( m_eventID, user );
            palmSyncStat.SetObjectID(objectID);
            palmSyncStat.Synched();
            palmSyncStat.CommitToDB();
            m_palmSyncStatusList.add(palmSyncStat);
        }
        
        return;
    }

    /**
     * Removes the first status for the user from the list and from the database. The break right
     * after the removal stops the loop before the Enumeration is used again.
     */
    public void RemoveSyncStatus(PalmSyncUser user)
    {
        Enumeration e = m_palmSyncStatusList.elements();
		while (e.hasMoreElements())
		{
            PalmSyncStatus curStatus = (PalmSyncStatus) e.nextElement();
            
            if (curStatus.SameUser(user))
            {
                m_palmSyncStatusList.remove(curStatus);

                curStatus.RemoveFromDB();
                break;
            }
    	}
        
        return;
    }

    public void SetDeleteFlag(boolean flag)
	{
		m_eventDeleted = flag;
	}

	public boolean IsDeleted()
	{
		return m_eventDeleted;
	}
	
	/**
	 * An event is valid when its creator is present and valid and every attendee is present and
	 * valid, with at least one attendee. If the creator check fails, attendees are not examined
	 * and repair is not attempted.
	 */
	public boolean IsValid(boolean attemptRepair)
	{
		boolean eventValid = true;
		
		// Short-circuits, so a null creator never reaches IsValid().
		eventValid = eventValid && ((m_eventCreator != null) && m_eventCreator.IsValid());
		
		if (eventValid)
		{
			Enumeration ne = m_eventAttendees.elements();
			while (ne.hasMoreElements())
			{
				OTPUser attendee = (OTPUser) ne.nextElement();
				
				eventValid = eventValid && ((attendee != null) && attendee.IsValid());
				
				// With repair on, a bad attendee is removed and the flag is reset, so checking
				// continues. Without repair, the first bad attendee keeps the result false.
				if (!eventValid && attemptRepair)
				{
					m_eventAttendees.removeElement(attendee);
					eventValid = true;
				}
			}
			
			// An empty attendee list fails. With repair on, the creator becomes the only attendee,
			// so a valid creator always leaves a valid event.
			eventValid = eventValid && (m_eventAttendees.size() > 0);

			if (!eventValid && attemptRepair)
			{
				m_eventAttendees.addElement(m_eventCreator);
				eventValid = true;
			}
		}
		
		return eventValid;
	}
	
	/**
	 * Orders by start date: an earlier start gives a negative number, an equal start gives zero.
	 * The argument's class must be one that this event is an instance of; otherwise
	 * ClassCastException is thrown.
	 */
	public int compareTo(Object otherObject) throws ClassCastException
	{
	    final Class classType = otherObject.getClass();
	    if (classType.isInstance(this))
	    {
	        final OTPEvent otherEvent = (OTPEvent)otherObject;
	        
	        return m_eventStart.compareTo(otherEvent.m_eventStart);
	    }
	    else
	    {
	        throw new ClassCastException("Cannot compare an OTPEvent to a non-OTPEvent");
	    }
	}
	
    /**
     * The typed overload, with the same start-date ordering and no class check.
     */
    public int compareTo(OTPEvent otherEvent)
    {
        
        return m_eventStart.compareTo(otherEvent.m_eventStart);
    }

    /**
     * Compares stored content field by field. It does not compare the ID, created date, deleted
     * flag, sign-in/out flag or GMT context, so two copies differing only in those count as the
     * same.
     */
    public boolean SameEvent(OTPEvent otherEvent)
	{
		boolean bSame = false;

		if (m_eventStart.equals(otherEvent.m_eventStart) && m_eventEnd.equals(otherEvent.m_eventEnd)
            && m_eventName.equals(otherEvent.m_eventName) && m_eventLocation.equals(otherEvent.m_eventLocation)
			&& m_eventAgenda.equals(otherEvent.m_eventAgenda) && m_Custom1.equals(otherEvent.m_Custom1) 
			&& m_Custom1Name.equals(otherEvent.m_Custom1Name)
			&& m_eventLink.equals(otherEvent.m_eventLink) && m_Custom2.equals(otherEvent.m_Custom2)
			&& m_eventCreator.SameUser(otherEvent.m_eventCreator) && m_eventModifiedBy.SameUser(otherEvent.m_eventModifiedBy)
			&& EventLabel.Same(m_oldEventLabel, otherEvent.m_oldEventLabel) && (m_eventRevision == otherEvent.m_eventRevision)
            && (m_eventVersion == otherEvent.m_eventVersion) && (m_eventActualTime == otherEvent.m_eventActualTime)
			&& (m_eventPrivate == otherEvent.m_eventPrivate) && (m_eventReconciled == otherEvent.m_eventReconciled)
			&& m_eventRecurringInfo.SameRecurring(otherEvent.m_eventRecurringInfo)
			)
		{
			// Labels match if they are the same object (both null included) or equal. Keywords
			// match if they are the same object or SameKeyword agrees. A null on one side only
			// fails.
			boolean bKeepTesting = false;
			
			if (m_eventLabel == otherEvent.m_eventLabel)
			{
				bKeepTesting = true;
			}
			else if ((m_eventLabel != null) && (otherEvent.m_eventLabel != null))
			{
				if (m_eventLabel.equals(otherEvent.m_eventLabel))
				{
					bKeepTesting = true;
				}
			}
			
			if (bKeepTesting)
			{
				bKeepTesting = false;
				
				if (m_eventKeyword == otherEvent.m_eventKeyword)
				{
					bKeepTesting = true;
				}
				else if ((m_eventKeyword != null) && (otherEvent.m_eventKeyword != null))
				{
					if (m_eventKeyword.SameKeyword(otherEvent.m_eventKeyword))
					{
						bKeepTesting = true;
					}
				}
			}
			
			if (bKeepTesting)
			{
				// The three lists must have equal sizes and then match pairwise in order. The same
				// attendees listed in a different order count as different.
				if ((m_eventAttendees.size() == otherEvent.m_eventAttendees.size()) &&
					(m_eventContacts.size() == otherEvent.m_eventContacts.size()) &&
					(m_palmSyncStatusList.size() == otherEvent.m_palmSyncStatusList.size()))
				{
					Enumeration oae = otherEvent.m_eventAttendees.elements();
					Enumeration ae = m_eventAttendees.elements();
					
					while (ae.hasMoreElements() && bKeepTesting)
					{
						OTPUser myUser = (OTPUser) ae.nextElement();
						OTPUser otherUser = (OTPUser) oae.nextElement();
						
						if (!myUser.SameUser(otherUser))
						{
							bKeepTesting = false;
						}
					}
					
					final Enumeration oce = otherEvent.m_eventContacts.elements();
					final Enumeration ce = m_eventContacts.elements();
					
					while (ce.hasMoreElements() && bKeepTesting)
					{
						final String myContact = (String) ce.nextElement();
						final String otherContact = (String) oce.nextElement();
						
						if (!myContact.equals(otherContact))
						{
							bKeepTesting = false;
						}
					}
					
					final Enumeration ope = otherEvent.m_palmSyncStatusList.elements();
					final Enumeration pe = m_palmSyncStatusList.elements();
					
					while (pe.hasMoreElements() && bKeepTesting)
					{
						final PalmSyncStatus myPalm = (PalmSyncStatus) pe.nextElement();
						final PalmSyncStatus otherPalm = (PalmSyncStatus) ope.nextElement();
						
						if (!myPalm.SamePalmSyncStatus(otherPalm))
						{
							bKeepTesting = false;
						}
					}
					
					bSame = bKeepTesting;
				}
			}
		}
		
		return bSame;
	}
	
	/**
	 * Produces the full XML text of the event under an "event" root, using the storage form
	 * written by GetEventContents(XMLElement). toString returns the same text.
	 */
	public String GetContents()
	{
		XMLString ds = new XMLString("event");
		GetEventContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}

	/**
	 * Writes the storage form that SetEventContents(XMLElement) reads back. Free-text fields go
	 * through EncodeLineEndings and are decoded on read. The current default locale and time zone
	 * are recorded so the reader can choose its date format.
	 */
	public void GetEventContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("name", OTPUtils.EncodeLineEndings(m_eventName));
		intoElement.SetAttribute("start", m_eventStart);
		intoElement.SetAttribute("end", m_eventEnd);
		intoElement.SetAttribute("created", m_eventCreated);
		intoElement.SetAttribute("modified", m_eventModified);
		intoElement.SetAttribute("location", m_eventLocation);
		intoElement.SetAttribute("id", m_eventID);
		intoElement.SetAttribute("agenda", OTPUtils.EncodeLineEndings(m_eventAgenda));
		intoElement.SetAttribute("link", OTPUtils.EncodeLineEndings(m_eventLink));
		intoElement.SetAttribute("custom1", OTPUtils.EncodeLineEndings(m_Custom1));
		intoElement.SetAttribute("custom1name", OTPUtils.EncodeLineEndings(m_Custom1Name));
		intoElement.SetAttribute("custom2", OTPUtils.EncodeLineEndings(m_Custom2));
		intoElement.SetAttribute("revision", m_eventRevision);
        intoElement.SetAttribute("version", m_eventVersion);
        intoElement.SetAttribute("actualtime", m_eventActualTime);
		intoElement.SetAttribute("gmtcontext", m_eventGMTContext);

		intoElement.SetAttribute("private", m_eventPrivate);
		intoElement.SetAttribute("deleted", m_eventDeleted);
		intoElement.SetAttribute("signinout", m_eventSignInOut);
		intoElement.SetAttribute("reconciled", m_eventReconciled);
		// These two attributes are read back first by SetEventContents to set up date parsing for
		// every date attribute.
		intoElement.SetAttribute("locale", XMLElement.GetDefaultLocaleName());
		intoElement.SetAttribute("timezone", XMLElement.GetDefaultTimeZoneID());

		// Child elements are created from the owner document of intoElement, so they can be
		// appended to it.
		Element recurringElement = intoElement.GetElement().getOwnerDocument().createElement("recurring");
		m_eventRecurringInfo.GetRecurringContents(new XMLElement(recurringElement));
		intoElement.GetElement().appendChild(recurringElement);

		Element creatorElement = intoElement.GetElement().getOwnerDocument().createElement("creator");
		creatorElement.setAttribute("name", m_eventCreator.GetUserName());
		creatorElement.setAttribute("server", m_eventCreator.GetServerName());
		intoElement.GetElement().appendChild(creatorElement);

		Element modifierElement = intoElement.GetElement().getOwnerDocument().createElement("modifiedby");
		modifierElement.setAttribute("name", m_eventModifiedBy.GetUserName());
		modifierElement.setAttribute("server", m_eventModifiedBy.GetServerName());
		intoElement.GetElement().appendChild(modifierElement);

		// The old-style label is written as "label0", the name the reader builds as "label" + 0.
		if (m_oldEventLabel != null)
		{
			Element labelElement = intoElement.GetElement().getOwnerDocument().createElement("label0");
			m_oldEventLabel.GetLabelContents(new XMLElement(labelElement));
			intoElement.GetElement().appendChild(labelElement);
		}

		if (m_eventKeyword != null)
		{
			// Keyword and centralized label are stored as IDs only. An import then resolves them
			// against the server's own keyword and label lists.
			Element keywordElement = intoElement.GetElement().getOwnerDocument().createElement("ekeyword");
			keywordElement.setAttribute("keywordid", new Integer(m_eventKeyword.GetUniqueID()).toString());
			intoElement.GetElement().appendChild(keywordElement);
		}

		if (m_eventLabel != null)
		{
			Element labelElement = intoElement.GetElement().getOwnerDocument().createElement("elabel");
			labelElement.setAttribute("labelid", new Integer(m_eventLabel.GetUniqueID()).toString());
			intoElement.GetElement().appendChild(labelElement);
		}

		// Attendees, contacts and sync statuses become numbered siblings starting at 0
		// ("attendees0", "attendees1", ...). The reader probes indices in order and stops at the
		// first gap.
		int attendeeIndex = 0;

		Enumeration ne = m_eventAttendees.elements();
		while (ne.hasMoreElements())
		{
			OTPUser attendee = (OTPUser) ne.nextElement();

			Element owner = intoElement.GetElement().getOwnerDocument().createElement("attendees" + attendeeIndex);
			XMLElement attendeeElement = new XMLElement(owner);
			attendeeElement.SetAttribute("name", attendee.GetUserName());
			attendeeElement.SetAttribute("server", attendee.GetServerName());
			intoElement.GetElement().appendChild(owner);

			attendeeIndex++;
		}

		int contactsIndex = 0;

		Enumeration ne1 = m_eventContacts.elements();
		while (ne1.hasMoreElements())
		{
			String contact = (String) ne1.nextElement();

			Element contactElement = intoElement.GetElement().getOwnerDocument().createElement("linkedcontact" + contactsIndex);
			XMLElement linkedContactElement = new XMLElement(contactElement);
			linkedContactElement.SetAttribute("uniqueid", contact);
			intoElement.GetElement().appendChild(contactElement);

			contactsIndex++;
		}

		int palmSyncIndex = 0;
		
		Enumeration ne2 = m_palmSyncStatusList.elements();
		while (ne2.hasMoreElements())
		{
			final PalmSyncStatus status = (PalmSyncStatus)ne2.nextElement();
			
			final Element statusElement = intoElement.GetElement().getOwnerDocument().createElement("palmsyncstatus" + palmSyncIndex);
			status.GetPalmSyncStatusContents(new XMLElement(statusElement));
			intoElement.GetElement().appendChild(statusElement);
			
			palmSyncIndex++;
		}
	}

	/**
	 * Writes a display form, not the storage form. Dates use the caller's format, and the name,
	 * agenda and link can be HTML-encoded. Actual time is shown in minutes. Creator and attendee
	 * details are rendered relative to loggedUser. Contacts appear only when the server has
	 * contacts active.
	 */
	public void GetEventContents(Element intoElement, final SimpleDateFormat dateFormat, final String loggedUser, boolean bEncodeForHtml)
	{
	    if (bEncodeForHtml)
	    {
	        intoElement.setAttribute("name", OTPUtils.EncodeForHTML(m_eventName));
	    }
	    else 
	    {
	        intoElement.setAttribute("name", m_eventName);
        }
		intoElement.setAttribute("start", dateFormat.format(m_eventStart));
		intoElement.setAttribute("end", dateFormat.format(m_eventEnd));
		intoElement.setAttribute("created", dateFormat.format(m_eventCreated));
		intoElement.setAttribute("modified", dateFormat.format(m_eventModified));
		intoElement.setAttribute("id", m_eventID);
		if (bEncodeForHtml)
		{
		    intoElement.setAttribute("agenda", OTPUtils.EncodeForHTML(m_eventAgenda));
		}
		else
		{
		    intoElement.setAttribute("agenda", m_eventAgenda);
		}
		intoElement.setAttribute("custom1", m_Custom1);
		intoElement.setAttribute("custom2", m_Custom2);
        if (bEncodeForHtml)
        {
		    intoElement.setAttribute("link", OTPUtils.EncodeForHTML(m_eventLink));
        }
        else
        {
		    intoElement.setAttribute("link", m_eventLink);
        }
		intoElement.setAttribute("revision", Integer.toString(m_eventRevision));
        // Integer division drops leftover seconds. For example, 5430 s shows as 90.
        intoElement.setAttribute("actualtime", Integer.toString(m_eventActualTime / 60)); // minutes instead of seconds
		intoElement.setAttribute("private", Integer.toString(m_eventPrivate));
		
		Element recurringElement = intoElement.getOwnerDocument().createElement("recurring");
		m_eventRecurringInfo.GetRecurringContents(recurringElement,dateFormat);
		intoElement.appendChild(recurringElement);

		Element creatorElement = intoElement.getOwnerDocument().createElement("creator");
		// The modifier below gets an empty user string, while the creator and attendees get
		// loggedUser.
		m_eventCreator.GetUserContents(creatorElement,loggedUser);
		intoElement.appendChild(creatorElement);

		Element modifierElement = intoElement.getOwnerDocument().createElement("modifiedby");
		m_eventModifiedBy.GetUserContents(modifierElement,"");
		intoElement.appendChild(modifierElement);
		
		if (m_eventKeyword != null)
		{
			Element keywordElement = intoElement.getOwnerDocument().createElement("ekeyword");
			m_eventKeyword.GetKeywordContents(keywordElement);
			intoElement.appendChild(keywordElement);
		}

		if (m_eventLabel != null)
		{
			Element labelElement = intoElement.getOwnerDocument().createElement("elabel");
			m_eventLabel.GetLabelContents(labelElement);
			intoElement.appendChild(labelElement);
		}

		Enumeration ne = m_eventAttendees.elements();
		while (ne.hasMoreElements())
		{
			OTPUser attendee = (OTPUser) ne.nextElement();
			Element attendeeE = intoElement.getOwnerDocument().createElement("attendee");
			attendee.GetUserContents(attendeeE,loggedUser);
			intoElement.appendChild(attendeeE);
		}
		
		// Contact IDs that no longer resolve to a contact are skipped.
		if (OTPServer.GetServer().ContactsActive())
        {
    		int contactsIndex = 0;
    
    		Enumeration ne1 = m_eventContacts.elements();
    		while (ne1.hasMoreElements())
    		{
    			String contactID = (String) ne1.nextElement();
    			OTPContact contact = OTPServer.GetServer().GetContact(contactID);
    			if (contact != null)
    			{
    				Element contactE = intoElement.getOwnerDocument().createElement("contact");
    				contact.GetContactContents(contactE);
    				
    				// An empty loggedUser always yields "yes". Otherwise the contact creator's
    				// permission slip for that user decides. Without contact viewing the answer is
    				// "no". With contact viewing, a private contact also needs private-contact
    				// viewing. For example, viewing allowed but private viewing refused on a
    				// private contact gives "no".
    				String sMayView = "yes";
    				if (loggedUser.length() > 0)
    				{
    				    OTPPermissionSlip myslip = OTPServer.GetServer().GetSharing(contact.GetCreatedBy().GetName(), new OTPName(loggedUser,OTPServer.GetServer().GetServerName()));
    					if (myslip.CanViewContacts())
    					{
    						if (contact.IsPrivate())
    						{
    							sMayView = myslip.CanViewPrivateContacts() ? "yes" : "no";
    						}
    					}
    					else
    					{
    						sMayView = "no";
    					}
    				}
    				
    				contactE.setAttribute("mayview", sMayView);
    
    				intoElement.appendChild(contactE);
    			}
    		}
        }
	}

	/**
	 * Writes a short summary for listing events under a contact: HTML-encoded name, start and end,
	 * ID, start day, and whether the event repeats.
	 */
	public void GetEventContentsForContact(Element intoElement, final SimpleDateFormat dateTimeFormat, final SimpleDateFormat dateFormat)
	{
		intoElement.setAttribute("name", OTPUtils.EncodeForHTML(m_eventName));
		intoElement.setAttribute("start", dateTimeFormat.format(m_eventStart));
		intoElement.setAttribute("end", dateTimeFormat.format(m_eventEnd));
		intoElement.setAttribute("id", m_eventID);
		intoElement.setAttribute("date",dateFormat.format(m_eventStart));
		intoElement.setAttribute("doesrecur",Boolean.toString(m_eventRecurringInfo.DoesRepeat()));
	}
		
	/**
	 * Fills the event from one row of the events table. Column positions follow the value order of
	 * CommitToDB's insert: id 1, name 2, start through modified 3–6, agenda 7, link 8, custom1 9,
	 * revision to reconciled 10–15, custom2 16, old label 17–20, location 21, creator 29, modifier
	 * 30, keyword 31, label 32, custom1name 33. The attendee, contact and sync-status lists are
	 * then reloaded from their own tables.
	 */
	public void SetContents(ResultSet rs) throws SQLException
	{
		// The ID must be set first, because GetPrimaryKey below keys every child-table query on
		// it.
		m_eventID = rs.getString(1);
		m_eventName = OTPUtils.DecodeCharactersForSQL(rs.getString(2));
		m_eventStart = new Date(rs.getLong(3));
		m_eventEnd = new Date(rs.getLong(4));
		m_eventCreated = new Date(rs.getLong(5));
		m_eventModified = new Date(rs.getLong(6));
		m_eventAgenda = OTPUtils.DecodeCharactersForSQL(rs.getString(7));
		m_eventLink = OTPUtils.DecodeCharactersForSQL(rs.getString(8));
		m_Custom1 = OTPUtils.DecodeCharactersForSQL(rs.getString(9));
		m_eventRevision = rs.getInt(10);
		m_eventVersion = rs.getInt(11);
		m_eventActualTime = rs.getInt(12);		
		m_eventPrivate = rs.getInt(13);
		m_eventDeleted = rs.getBoolean(14);
		m_eventReconciled = rs.getShort(15);
		
		// Columns 16 and 33 are read only when the database version is above 9. Older databases
		// leave Custom2 and Custom1Name unchanged.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
        {
            m_Custom2 = OTPUtils.DecodeCharactersForSQL(rs.getString(16));
        }

		// The old label is rebuilt on every load, even when the stored name is the "None"
		// placeholder written by CommitToDB.
		final String oldlabelName = OTPUtils.DecodeCharactersForSQL(rs.getString(17));
		final int red = rs.getInt(18);
		final int green = rs.getInt(19);
		final int blue = rs.getInt(20);

		m_oldEventLabel = new EventLabel(oldlabelName, red, green, blue);
		m_eventLocation = OTPUtils.DecodeCharactersForSQL(rs.getString(21));
		
		// Columns 22–28 hold the recurrence values written by CommitToDB. They are not read here;
		// the same row is handed to the recurrence object.
		m_eventRecurringInfo.SetContents(m_eventID, rs);
		
		// Column 29 is first tried as a user unique ID. If that finds no user, it is decoded and
		// treated as a "name@..." path, and the part before '@' is looked up on this server. For
		// example, "user1@srvA" looks up "user1".
		String namePath = rs.getString(29);
		m_eventCreator = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath, false);
		if (m_eventCreator == null)
		{
			namePath = OTPUtils.DecodeCharactersForSQL(namePath);
			m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0, namePath.indexOf('@')), 
					OTPServer.GetServer().GetServerName());
		}
		
		namePath = rs.getString(30);
		m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath, false);
		if (m_eventModifiedBy == null)
		{
			namePath = OTPUtils.DecodeCharactersForSQL(namePath);
			m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0, namePath.indexOf('@')), 
					OTPServer.GetServer().GetServerName());
		}
		
		// An ID of 0 stands for "none", matching the "0" that CommitToDB writes for a missing
		// keyword or label.
		int id = rs.getInt(31);
		if (id == 0)
		{
			m_eventKeyword = null;
		}
		else
		{
			m_eventKeyword = OTPServer.GetServer().GetKeyword(id);
		}

		id = rs.getInt(32);
		if (id == 0)
		{
			m_eventLabel = null;
		}
		else
		{
			m_eventLabel = OTPServer.GetServer().GetLabel(id);
		}

		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
        {
            m_Custom1Name = OTPUtils.DecodeCharactersForSQL(rs.getString(33));
        }

		
		// The list is rebuilt from scratch. Attendee IDs that no longer resolve to a user are
		// dropped.
		m_eventAttendees = new Vector();

		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		// Each child query uses its own Statement, closed before the next one is made, on the
		// shared static connection.
		if (stmt.execute("select userid from eventattendees where eventid =  " + GetPrimaryKey()))
		{
			ResultSet rs2 = stmt.getResultSet();
			while (rs2.next())
			{
				String userpath = rs2.getString(1);

				OTPUser userToAdd = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(userpath, false);

				if (userToAdd != null)
					m_eventAttendees.add(userToAdd);
			}
		}
		stmt.close();

		// With contacts inactive, the contact list stays empty even if linked rows exist.
		m_eventContacts = new Vector();
		
		if (OTPServer.GetServer().ContactsActive())
        {
    		stmt = OTPLocalDB.m_dbConnection.createStatement();
    		if (stmt.execute("select contactid from linkedeventscontacts where eventid = " + GetPrimaryKey()))
    		{
    			ResultSet rs2 = stmt.getResultSet();
    			while (rs2.next())
    			{
    				String contactID = rs2.getString(1);
    				m_eventContacts.add(contactID);
    			}
    		}
    		stmt.close();
        }
		
		// The sync-status list is likewise empty unless the server has sync active. Each status
		// row is loaded into a PalmSyncStatus carrying this event's ID.
		m_palmSyncStatusList = new Vector();
		
		if (OTPServer.GetServer().PalmSyncActive())
        {
    		stmt = OTPLocalDB.m_dbConnection.createStatement();
    		if (stmt.execute("select * from palmsyncstatus where itemid = " + GetPrimaryKey()))
    		{
    			ResultSet rs2 = stmt.getResultSet();
    			while (rs2.next())
    			{
    				final PalmSyncStatus status = new PalmSyncStatus( m_eventID );
    				status.SetContents(rs2);
    				m_palmSyncStatusList.add(status);
    			}
    		}
    		stmt.close();
        }
    }

	/**
	 * Loads only ID, start, end, revision and recurrence. Column order must match the select in
	 * ReadSummaryFromDB.
	 */
	public void SetSummaryContents(ResultSet rs) throws SQLException
	{
		m_eventID = rs.getString(1);
		m_eventStart = new Date(rs.getLong(2));
		m_eventEnd = new Date(rs.getLong(3));
		m_eventRevision = rs.getInt(4);
		m_eventRecurringInfo.SetSummaryContents(m_eventID, rs);
	}
	

	/**
	 * Parses the XML text and fills the event from its root element. ndbVersion selects the legacy
	 * layouts handled in SetEventContents.
	 */
	public void SetContents(String newContent, boolean bImport, int ndbVersion)
	{
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetEventContents(new XMLElement(ds.GetRootElement()), bImport, ndbVersion);
	}

	/**
	 * Rebuilds the event from the storage XML. With bImport, the creator, modifier, attendees,
	 * keyword and label are resolved against this server's records. Otherwise they are rebuilt
	 * from the element contents. Lists are replaced, not merged.
	 */
	public void SetEventContents(XMLElement fromElement, boolean bImport, int ndbVersion)
	{
		final String localeName = fromElement.GetAttribute("locale");
		final String timeZoneName = fromElement.GetAttribute("timezone");
		
		// The date parser is chosen from the data version: below 3 the old format, 3 to 7
		// SetDateFormat(3,3,...), 8 and later locale and time zone only. It must be set before any
		// GetAttributeAsDate call.
		if (ndbVersion < 3)
		{
			fromElement.SetOldDateFormat(3,3,localeName,timeZoneName);
		}
		else if (ndbVersion < 8)
		{
			fromElement.SetDateFormat(3,3,localeName,timeZoneName);
		}
		else
		{
			fromElement.SetDateFormat(localeName,timeZoneName);
		}
		
		// Recurrence is parsed before the event dates, from the first "recurring" element found at
		// any depth.
		Element recurringElement = (Element) fromElement.GetElement().getElementsByTagName("recurring").item(0);
		XMLElement recurElement = new XMLElement(recurringElement);
		m_eventRecurringInfo.SetRecurringContents(recurElement,localeName,timeZoneName, ndbVersion);
		
		m_eventStart = fromElement.GetAttributeAsDate("start");
		m_eventEnd = fromElement.GetAttributeAsDate("end");
		m_eventID = fromElement.GetAttribute("id");
		m_eventName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("name"));
		m_eventCreated = fromElement.GetAttributeAsDate("created");
		m_eventModified = fromElement.GetAttributeAsDate("modified");
		m_eventAgenda = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("agenda"));
		m_eventLocation = fromElement.GetAttribute("location");
		m_eventLink = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("link"));
		m_Custom1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1"));
		m_Custom1Name = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1name"));
		m_Custom2 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom2"));
		m_eventRevision = fromElement.GetAttributeAsInteger("revision");
		m_eventVersion = fromElement.GetAttributeAsInteger("version");
		m_eventActualTime = fromElement.GetAttributeAsInteger("actualtime");
		// Actual time is always recomputed from whole-second start and end. For example, 09:00:00
		// to 10:30:00 stores 5400 whatever the attribute held.
		final int nActualTime = (int) ((m_eventEnd.getTime()/1000)-(m_eventStart.getTime()/1000));
		if (m_eventActualTime != nActualTime)
		{
			m_eventActualTime = nActualTime;
		}
		m_eventGMTContext = fromElement.GetAttributeAsInteger("gmtcontext");
		m_eventPrivate = fromElement.GetAttributeAsInteger("private");
		m_eventDeleted = fromElement.GetAttributeAsBoolean("deleted");
		m_eventSignInOut = fromElement.GetAttributeAsBoolean("signinout");
		m_eventReconciled = fromElement.GetAttributeAsShort("reconciled");

		// Before version 9, the name and server sit on a nested "name" element. From 9 on they are
		// attributes of "creator" itself.
		Element creatorElement = (Element) fromElement.GetElement().getElementsByTagName("creator").item(0);
		OTPUser evtCreator;
		if (ndbVersion < 9)
		{
			Element nameElement = (Element)creatorElement.getElementsByTagName("name").item(0);
			evtCreator = new OTPUser(nameElement.getAttribute("name"), nameElement.getAttribute("server"));
		}
		else
		{
			evtCreator = new OTPUser(creatorElement.getAttribute("name"), creatorElement.getAttribute("server"));
		}
		// On import, the server's own user is used, falling back to the parsed name and server if
		// the server has no such user.
		if (bImport)
		{
			m_eventCreator = OTPServer.GetServer().GetUser(evtCreator.GetUserName(), evtCreator.GetServerName());
			if (m_eventCreator == null)
				m_eventCreator = evtCreator;
		}
		else
		{
			evtCreator.SetUserContents(new XMLElement(creatorElement),bImport);
			m_eventCreator = evtCreator;
		}

		// A missing "modifiedby" element, or an import that cannot resolve the modifier, falls
		// back to the creator.
		Element modifierElement = (Element) fromElement.GetElement().getElementsByTagName("modifiedby").item(0);
		if (modifierElement != null)
		{
			OTPUser evtModifier;
			if (ndbVersion < 9)
			{
				Element nameElement = (Element)modifierElement.getElementsByTagName("name").item(0);
				evtModifier = new OTPUser(nameElement.getAttribute("name"), nameElement.getAttribute("server"));
			}
			else
			{
				evtModifier = new OTPUser(modifierElement.getAttribute("name"), modifierElement.getAttribute("server"));
			}
			if (bImport)
			{
				m_eventModifiedBy = OTPServer.GetServer().GetUser(evtModifier.GetUserName(), evtModifier.GetServerName());
				if (m_eventModifiedBy == null)
					m_eventModifiedBy = m_eventCreator;
			}
			else
			{
				evtModifier.SetUserContents(new XMLElement(modifierElement),bImport);
				m_eventModifiedBy = evtModifier;
			}
		}
		else
		{
			m_eventModifiedBy = m_eventCreator;
		}


		m_eventKeyword = null;
		Element keywordElement = (Element) fromElement.GetElement().getElementsByTagName("ekeyword").item(0);
		if (keywordElement != null)
		{
			OTPKeyword evtKeyword = new OTPKeyword();
			// On import, the keyword comes from the server by ID and is null when the server has
			// no keyword with that ID.
			if (bImport)
			{
				evtKeyword.SetUniqueID(new Integer(keywordElement.getAttribute("keywordid")));
				m_eventKeyword = OTPServer.GetServer().GetKeyword(evtKeyword.GetUniqueID());
			}
			else
			{
				evtKeyword.SetKeywordContents(new XMLElement(keywordElement));
				m_eventKeyword = evtKeyword;
			}
		}

		// The old label is kept only when its name is not blank after trimming.
		m_oldEventLabel = null;

		int labelIndex = 0;
		Element labelElement = (Element) fromElement.GetElement().getElementsByTagName("label" + labelIndex).item(0);
		if (labelElement != null)
		{
			EventLabel evtlabel = new EventLabel();
			evtlabel.SetLabelContents(new XMLElement(labelElement));
			if ( evtlabel.GetLabelName().trim().length() > 0 )
			{
				m_oldEventLabel = evtlabel;
			}
		}

		// The centralized label follows the same import rule as the keyword: resolved by
		// "labelid", or rebuilt from the element.
		m_eventLabel = null;
		labelElement = (Element) fromElement.GetElement().getElementsByTagName("elabel").item(0);
		if (labelElement != null)
		{
			OTPLabel label = new OTPLabel();
			if (bImport)
			{
				label.SetUniqueID(new Integer(labelElement.getAttribute("labelid")));
				m_eventLabel = OTPServer.GetServer().GetLabel(label.GetUniqueID());
			}
			else
			{
				label.SetLabelContents(new XMLElement(labelElement));
				m_eventLabel = label;
			}
		}

		// Reads "attendees0", "attendees1", ... until an index is missing, so a gap ends the list.
		m_eventAttendees = new Vector();
		int attendeeIndex = 0;
		boolean moreNames = true;
		final Vector newAttendees = new Vector();

		while (moreNames)
		{
			Element attendeeElement = (Element) fromElement.GetElement().getElementsByTagName("attendees" + attendeeIndex).item(0);
			if (attendeeElement != null)
			{
				OTPUser evtAttendee;
				if (ndbVersion < 9)
				{
					final Element nameElement = (Element)attendeeElement.getElementsByTagName("name").item(0);
					evtAttendee = new OTPUser(nameElement.getAttribute("name"), nameElement.getAttribute("server"));
				}
				else
				{
					evtAttendee = new OTPUser(attendeeElement.getAttribute("name"), attendeeElement.getAttribute("server"));
				}
				// An imported attendee the server cannot resolve is kept as the parsed name and
				// server rather than dropped.
				if (bImport)
				{
					OTPUser evtAttendeeToAdd = OTPServer.GetServer().GetUser(evtAttendee.GetUserName(), evtAttendee.GetServerName());

					if (evtAttendeeToAdd != null)
					{
						evtAttendee = evtAttendeeToAdd;
					}
				}
				else
				{
					XMLElement attendeeE = new XMLElement(attendeeElement);
					evtAttendee.SetUserContents(attendeeE,bImport);
				}
				// A one-element list is reused to call ContainsAttendees. The path comparison
				// ignores case, so a repeat of an attendee already added is skipped.
				newAttendees.removeAllElements();
				newAttendees.addElement(evtAttendee.GetPathName());
				if (!ContainsAttendees(newAttendees))
					m_eventAttendees.addElement(evtAttendee);
			}
			else
			{
				moreNames = false;
			}
			attendeeIndex++;
		}

		// Contacts are read the same way, as "linkedcontact0", "linkedcontact1", ..., stopping at
		// the first missing index.
		m_eventContacts = new Vector();
		int contactIndex = 0;
		boolean moreContacts = true;
		while (moreContacts)
		{
			Element contactElement = (Element) fromElement.GetElement().getElementsByTagName("linkedcontact" + contactIndex).item(0);
			if (contactElement != null)
			{
				String contactID = "";
				XMLElement linkedContactElement = new XMLElement(contactElement);
				contactID = linkedContactElement.GetAttribute("uniqueid");
				m_eventContacts.addElement(contactID);
			}
			else
			{
				moreContacts = false;
			}
			contactIndex++;
		}
		
		// Each sync status gets the same version-based date format as the event itself before its
		// contents are read.
		m_palmSyncStatusList = new Vector();
		int statusIndex = 0;
		boolean moreStatuses = true;
		
		while (moreStatuses)
		{
			Element statusElement = (Element) fromElement.GetElement().getElementsByTagName("palmsyncstatus" + statusIndex).item(0);
			if (statusElement != null)
			{
			    final PalmSyncStatus status = new PalmSyncStatus( m_eventID );
			    final XMLElement palmSyncElement = new XMLElement(statusElement);
			    if (ndbVersion < 3)
			    {
			    	palmSyncElement.SetOldDateFormat(3,3,localeName,timeZoneName);
			    }
			    else if (ndbVersion < 8)
			    {
			    	palmSyncElement.SetDateFormat(3,3,localeName,timeZoneName);
			    }
			    else
			    {
			    	palmSyncElement.SetDateFormat(localeName,timeZoneName);
			    }
			    status.SetPalmSyncStatusContents(palmSyncElement);
			    m_palmSyncStatusList.addElement(status);
			}
			else
			{
				moreStatuses = false;
			}
			statusIndex++;
		}
	}

	/**
	 * Reads the binary layout that WriteAsNeoObject writes, field for field and in the same order,
	 * so the two must change together. It returns false, leaving the remaining fields unread, when
	 * an attendee entry has an empty user name or when no attendee resolves on this server.
	 */
	public boolean ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// Discards the leading message-version int.
		message.readInt();
		
		m_eventVersion = message.readInt();
		// Binary data is always treated as GMT, whatever context the event had before.
		m_eventGMTContext = kDTGMT;
		
		m_eventRevision = message.readInt();

		m_eventStart = OTPUtils.DateFromClientTime(message.readLong());
		m_eventEnd = OTPUtils.DateFromClientTime(message.readLong());
		m_eventPrivate = message.readInt();
		m_eventActualTime = message.readInt();

		m_eventCreated = OTPUtils.DateFromClientTime(message.readLong());
		m_eventModified = OTPUtils.DateFromClientTime(message.readLong());

		// The name uses the fixed kEventNameLength width. The strings further down are each
		// preceded by their own length int.
		m_eventName = message.readString(kEventNameLength);

		// A boolean flags whether a keyword follows. The keyword read from the stream is replaced
		// by the server's keyword with the same unique ID, which is null if the server has none.
		boolean bKeyword = message.readBoolean();
		
		if (bKeyword)
		{
			m_eventKeyword = new OTPKeyword();
			m_eventKeyword.ReadAsNeoObject(message);
			m_eventKeyword = OTPServer.GetServer().GetKeyword(m_eventKeyword.GetUniqueID());
		}
		else
		{
			m_eventKeyword = null;
		}

		// The event ID is length-prefixed: an int count, then that many characters.
		int nLen = message.readInt();
		m_eventID = message.readString(nLen);

		// The recurrence reader returns 1 or 2 for the two exception problems logged below.
		// Reading carries on either way.
		final int nRet = m_eventRecurringInfo.ReadAsNeoObject(message);
		if (nRet == 1)
		{
			OTPUtils.Log(new StringBuffer("Duplicate recurring exception found in event").append(m_eventName).toString());
		}
		else if (nRet == 2)
		{
			OTPUtils.Log(new StringBuffer("Invalid recurring exception found in event").append(m_eventName).toString());
		}

		nLen = message.readInt();
		m_Custom1 = message.readString(nLen);
		nLen = message.readInt();
		m_Custom1Name = message.readString(nLen);
		nLen = message.readInt();
		m_Custom2 = message.readString(nLen);

		nLen = message.readInt();
		m_eventLink = message.readString(nLen);

		// Discards the reconciled short the writer sends, so m_eventReconciled keeps its current
		// value.
		message.readShort();

		boolean bLabel = message.readBoolean();

		if (bLabel)
		{
			m_eventLabel = new OTPLabel();
			m_eventLabel.ReadAsNeoObject(message);
			m_eventLabel = OTPServer.GetServer().GetLabel(m_eventLabel.GetUniqueID());
		}
		else
		{
			m_eventLabel = null;
		}

		// The agenda resets to empty, so a zero or negative length leaves no agenda.
		m_eventAgenda = new String();
		// Skips the int the writer puts before the agenda length.
		message.readInt();
 
		// The agenda is a byte count followed by raw bytes decoded with the platform charset.
		int descLength = message.readInt();
		if (descLength > 0)
		{
			byte[] descData = new byte[descLength];
			message.read(descData);
			
			// One trailing zero byte is dropped. For example, the 6 bytes "Notes" plus 0 become
			// the 5-character "Notes".
			if (descData[descLength - 1] == 0)
			{ 
				descLength--;
			}
			
			m_eventAgenda = new String(descData, 0, descLength);
		}

		// Matches the zero int that WriteAsNeoObject writes after the agenda.
		message.readInt();

		// Each attendee is a serialized user followed by a boolean that the writer fills with
		// whether the attendee has an alarm. The reader discards that boolean.
		int numAttendees = message.readInt();
		m_eventAttendees = new Vector();
		final Vector newAttendees = new Vector();

		while (numAttendees-- > 0)
		{
			OTPUser streamUser = new OTPUser();
			streamUser.ReadAsNeoObject(message);
			message.readBoolean();

			// An empty user name aborts the whole read. The post-decrement means the logged count
			// is the number of entries left after this one.
			if (streamUser.GetUserName().length() == 0)
			{
				OTPUtils.Log(new StringBuffer("Error in attendee data for event: ").append(m_eventName).append(",numAttendees: ").append(Integer.toString(numAttendees)).toString());
				return false;
			}

			// Users unknown to the server are logged and skipped. A path already in the list,
			// compared ignoring case, is not added twice.
			OTPUser clientUser = OTPServer.GetServer().GetUserMain(streamUser);
			if (clientUser != null)
			{
				newAttendees.removeAllElements();
				newAttendees.addElement(clientUser.GetPathName());
				if (!ContainsAttendees(newAttendees))
					m_eventAttendees.addElement(clientUser);
			}
			else
			{
				OTPUtils.Log(new StringBuffer("Error in attendee data for event: ").append(m_eventName).append(" attendee ").append(streamUser.GetUserName()).append("does not exist on server.").toString());
			}
		}

		// Checked only after all attendees are read: at least one must have resolved.
		if (m_eventAttendees.size() == 0)
		{
			OTPUtils.Log(new StringBuffer("Error in attendee data for event: ").append(m_eventName).append(", event has no attendees.").toString());
			return false;
		}

		// Creator and modifier are resolved through GetUserMain. The stream does not fall back
		// when they are unknown.
		OTPUser streamOwner = new OTPUser();
		streamOwner.ReadAsNeoObject(message);
		m_eventCreator = OTPServer.GetServer().GetUserMain(streamOwner);

		m_eventContacts = new Vector();

		OTPUser streamModifier = new OTPUser();
		streamModifier.ReadAsNeoObject(message);
		m_eventModifiedBy = OTPServer.GetServer().GetUserMain(streamModifier);

		// Contacts are a count followed by that many length-prefixed ID strings.
		int numContacts = message.readInt();
		while (numContacts-- > 0)
		{
			nLen = message.readInt();
			String streamContact = message.readString(nLen);
			m_eventContacts.addElement(streamContact);
		}

		return true;
	}

	/**
	 * Serializes the event in the order ReadAsNeoObject expects: version ints, revision, times as
	 * client longs, flags, name, optional keyword, ID, recurrence, custom fields, link,
	 * reconciled, optional label, agenda block, attendees with alarm flags, creator, modifier,
	 * contacts.
	 */
	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		message.writeInt(kEventMessageVersion);
		message.writeInt(m_eventVersion);

		message.writeInt(m_eventRevision);
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_eventStart));
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_eventEnd));

		message.writeInt(m_eventPrivate);
		message.writeInt(m_eventActualTime);

		message.writeLong(OTPUtils.LongClientTimeFromDate(m_eventCreated));
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_eventModified));
		// The name is written at the fixed kEventNameLength width, the same width the reader uses.
		message.writeString(m_eventName, kEventNameLength);
		if (m_eventKeyword != null)
		{
			message.writeBoolean(true);
			m_eventKeyword.WriteAsNeoObject(message);
		}
		else
		{
			message.writeBoolean(false);
		}

		// Length prefixes count String characters, while the agenda prefix below counts encoded
		// bytes.
		message.writeInt(m_eventID.length());
		message.writeString(m_eventID, m_eventID.length());

		m_eventRecurringInfo.WriteAsNeoObject(message);

		message.writeInt(m_Custom1.length());
		message.writeString(m_Custom1, m_Custom1.length());
		message.writeInt(m_Custom1Name.length());
		message.writeString(m_Custom1Name, m_Custom1Name.length());
		message.writeInt(m_Custom2.length());
		message.writeString(m_Custom2, m_Custom2.length());

		message.writeInt(m_eventLink.length());
		message.writeString(m_eventLink, m_eventLink.length());

		// The reader consumes this short without using it.
		message.writeShort(m_eventReconciled);

		if (m_eventLabel != null)
		{
			message.writeBoolean(true);
			m_eventLabel.WriteAsNeoObject(message);
		}
		else
		{
			message.writeBoolean(false);
		}

		// A chunk identifier and length precede the agenda
		message.writeInt(1413830740);
		// getBytes uses the platform default charset, so the length is a byte count. Non-ASCII
		// text can be longer in bytes than in characters.
		final byte[] agendaBytes = m_eventAgenda.getBytes();
		final int agendaLength = agendaBytes.length;
		message.writeInt(agendaLength);

		if (agendaLength > 0)
		{
			message.write(agendaBytes);
		}

		// Written after the agenda for the reader to skip.
		message.writeInt(0);

		// The count comes first and must equal the number of users written after it.
		message.writeInt(m_eventAttendees.size());
		Enumeration ne = m_eventAttendees.elements();
		while (ne.hasMoreElements())
		{
			OTPUser attendee = (OTPUser) ne.nextElement();
			attendee.WriteAsNeoObject(message);
			// One alarm lookup per attendee. The boolean sent after each user says whether that
			// user has an alarm on this event.
			OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(GetEventID(), attendee.GetUserName());
			if (userAlarm != null)
				message.writeBoolean(true);
			else
				message.writeBoolean(false);
		}

		// The creator and modifier are written directly, so both must be non-null here.
		m_eventCreator.WriteAsNeoObject(message);
		m_eventModifiedBy.WriteAsNeoObject(message);

		// Contact IDs follow as a count, then length-prefixed strings.
		message.writeInt(m_eventContacts.size());
		Enumeration ne1 = m_eventContacts.elements();
		while (ne1.hasMoreElements())
		{
			String contact = (String) ne1.nextElement();
			message.writeInt(contact.length());
			message.writeString(contact, contact.length());
		}
	}

	// Writes the event in the flat OEM layout
	public void WriteAsOEMObject(OTPMessage message) throws IOException
	{
		// Writes a flat record: length-prefixed ID and name, then start and end each as a
		// length-prefixed "MM/dd/yy" date followed by an "hh:mm a" time, then label, keyword,
		// agenda and the custom fields.
		message.writeInt(m_eventID.length());
		message.writeString(m_eventID, m_eventID.length());
		message.writeInt(m_eventName.length());
		message.writeString(m_eventName, m_eventName.length());


		// Both formatters share one default-zone Calendar, so times are written in the server's
		// local zone.
		final Calendar clientCal = Calendar.getInstance();
		final SimpleDateFormat clientDateFormat = new SimpleDateFormat("MM/dd/yy");
		clientDateFormat.setCalendar(clientCal);
		final SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
		clientTimeFormat.setCalendar(clientCal);

		String dateString = clientDateFormat.format(m_eventStart);
		String timeString = clientTimeFormat.format(m_eventStart);
		message.writeInt(dateString.length());
		message.writeString(dateString, dateString.length());
		// The time string follows the date with no length of its own.
		message.writeString(timeString, timeString.length());

		dateString = clientDateFormat.format(m_eventEnd);
		timeString = clientTimeFormat.format(m_eventEnd);
		message.writeInt(dateString.length());
		message.writeString(dateString, dateString.length());
		message.writeString(timeString, timeString.length());

		// A missing label is written as two zero ints in place of the label's own record.
		if (m_eventLabel != null)
		{
			m_eventLabel.WriteAsOEMObject(message);
		}
		else
		{
			message.writeInt(0);
			message.writeInt(0);
		}

		// A missing keyword is written as a single zero int.
		if (m_eventKeyword != null)
		{
			m_eventKeyword.WriteAsOEMObject(message);
		}
		else
		{
			message.writeInt(0);
		}

		// The agenda is length-prefixed by its byte count in the platform charset, as in the
		// binary message.
		int agendaLength = m_eventAgenda.getBytes().length;
		message.writeInt(agendaLength);

		if (agendaLength > 0)
		{
			message.write(m_eventAgenda.getBytes());
		}

		message.writeInt(m_Custom1.length());
		message.writeString(m_Custom1, m_Custom1.length());
		message.writeInt(m_Custom1Name.length());
		message.writeString(m_Custom1Name, m_Custom1Name.length());
		message.writeInt(m_Custom2.length());
		message.writeString(m_Custom2, m_Custom2.length());
	}

	/**
	 * Fills the event from a device appointment record for the named user. The record's begin and
	 * end are shifted by palmOffset milliseconds. For example, 10:00 with an offset of -3600000
	 * becomes 09:00.
	 */
	public void SetEventContents(String user, Record palmRecord, long palmOffset)
	{
		// The offset is added to the raw millisecond values before the Date objects are built.
		long newStart = palmRecord.begin.getTime();
		long newEnd = palmRecord.end.getTime();
		newStart += palmOffset;
		Date startDate = new Date(newStart);
		newEnd += palmOffset;
		Date endDate = new Date(newEnd);

		m_eventStart = startDate;
		m_eventEnd = endDate;
		m_eventName = palmRecord.description;
		// A null note leaves the existing agenda in place, while the description always replaces
		// the name.
		if (palmRecord.note != null)
		{
			m_eventAgenda = palmRecord.note;
		}

		// A creator with empty name and server means the event still has InitFields defaults, so
		// the syncing user becomes its creator. An existing event instead has its modified Date
		// set to now, in place.
		if ((m_eventCreator.GetUserName().length() == 0) && (m_eventCreator.GetServerName().length() == 0))
		{
			m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(user, OTPServer.GetServer().GetServerName());
		}
		else
		{
			m_eventModified.setTime(Calendar.getInstance().getTime().getTime());
		}

		// The syncing user always becomes the last modifier.
		m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(user, OTPServer.GetServer().GetServerName());

		// An event with no attendees gets its creator as the sole attendee, which keeps IsValid
		// from failing on an empty list.
		if (m_eventAttendees.isEmpty())
		{
			m_eventAttendees.add(m_eventCreator);
		}
		
		// The version is set to 6, and ConvertDates only adjusts events below version 7.
		m_eventVersion = 6;
		
		// Whole seconds between the already-shifted start and end.
		m_eventActualTime = (int) ((m_eventEnd.getTime() - m_eventStart.getTime()) / 1000);

		m_eventPrivate = palmRecord.isSecret() ? 1 : 0;

		// Recurrence is rebuilt from the same record, using the shifted start and offset.
		m_eventRecurringInfo.SetRecurringContents(m_eventStart, palmRecord, palmOffset);
	}
	
	/**
	 * Acts only when the recurrence's reference zone uses daylight time and its ID is among those
	 * returned by TimeZone.getAvailableIDs("US"). Each date that falls strictly inside one of four
	 * windows, bounded by the pairs of Calendar points built below, is moved back one hour in
	 * place. Returns true if any date moved, and also whenever the exception list is non-empty.
	 */
	public boolean FixDates()
	{
		boolean bRet = false;
		
		TimeZone zone = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
		
		boolean bDSTRangeChange = false;
		// Linear search through the country's zone IDs. The loop stops at the first exact ID
		// match.
		String[] zones = TimeZone.getAvailableIDs("US");
		for(int i = 0; (i < zones.length) && !bDSTRangeChange; i++)
		{
			if (zones[i].equals(zone.getID()))
			{
				bDSTRangeChange = true;
			}
		}

		if(zone.useDaylightTime() && bDSTRangeChange)
		{
			// The Calendars come from Calendar.getInstance(), so the bounds use the server's
			// default zone, not the event's reference zone.
			Calendar newDSTStart = Calendar.getInstance();
			newDSTStart.set(2007,Calendar.MARCH,11,2,0,0);
 
			Calendar oldDSTStart = Calendar.getInstance();
			oldDSTStart.set(2007,Calendar.APRIL,1,2,0,0);

			Calendar newDSTEnd = Calendar.getInstance();
			newDSTEnd.set(2007,Calendar.NOVEMBER,4,2,0,0);

			Calendar oldDSTEnd = Calendar.getInstance();
			oldDSTEnd.set(2007,Calendar.OCTOBER,28,2,0,0);

			Calendar newDSTStart08 = Calendar.getInstance();
			newDSTStart08.set(2008,Calendar.MARCH,9,2,0,0);
 
			Calendar oldDSTStart08 = Calendar.getInstance();
			oldDSTStart08.set(2008,Calendar.APRIL,6,2,0,0);

			Calendar newDSTEnd08 = Calendar.getInstance();
			newDSTEnd08.set(2008,Calendar.NOVEMBER,2,2,0,0);

			Calendar oldDSTEnd08 = Calendar.getInstance();
			oldDSTEnd08.set(2008,Calendar.OCTOBER,26,2,0,0);
			
			// after/before are strict, so a date exactly on a bound is left alone. Each window is
			// checked as an open interval.
			if (   (m_eventStart.after(newDSTStart.getTime()) && m_eventStart.before(oldDSTStart.getTime()))
			    || (m_eventStart.after(oldDSTEnd.getTime()) && m_eventStart.before(newDSTEnd.getTime()))
			    || (m_eventStart.after(newDSTStart08.getTime())&& m_eventStart.before(oldDSTStart08.getTime()))
			    || (m_eventStart.after(oldDSTEnd08.getTime()) && m_eventStart.before(newDSTEnd08.getTime()))
			)
			{
				// 3600000 ms is one hour. setTime changes the Date object itself, so any other
				// event sharing this Date (for example, one made by ChangeEventToOccurance) shifts
				// too.
				long newDate = m_eventStart.getTime();
				newDate -= 3600000L;
				m_eventStart.setTime(newDate);
				
				bRet = true;
			}

			if (   (m_eventEnd.after(newDSTStart.getTime()) && m_eventEnd.before(oldDSTStart.getTime()))
			    || (m_eventEnd.after(oldDSTEnd.getTime()) && m_eventEnd.before(newDSTEnd.getTime()))
			    || (m_eventEnd.after(newDSTStart08.getTime())&& m_eventEnd.before(oldDSTStart08.getTime()))
			    || (m_eventEnd.after(oldDSTEnd08.getTime()) && m_eventEnd.before(newDSTEnd08.getTime()))
			)
			{
				long newDate = m_eventEnd.getTime();
				newDate -= 3600000L;
				m_eventEnd.setTime(newDate);
				
				bRet = true;
			}

			if (   (m_eventCreated.after(newDSTStart.getTime()) && m_eventCreated.before(oldDSTStart.getTime()))
			    || (m_eventCreated.after(oldDSTEnd.getTime()) && m_eventCreated.before(newDSTEnd.getTime()))
			    || (m_eventCreated.after(newDSTStart08.getTime())&& m_eventCreated.before(oldDSTStart08.getTime()))
			    || (m_eventCreated.after(oldDSTEnd08.getTime()) && m_eventCreated.before(newDSTEnd08.getTime()))
			)
			{
				long newDate = m_eventCreated.getTime();
				newDate -= 3600000L;
				m_eventCreated.setTime(newDate);
				
				bRet = true;
			}

			if (   (m_eventModified.after(newDSTStart.getTime()) && m_eventModified.before(oldDSTStart.getTime()))
			    || (m_eventModified.after(oldDSTEnd.getTime()) && m_eventModified.before(newDSTEnd.getTime()))
			    || (m_eventModified.after(newDSTStart08.getTime())&& m_eventModified.before(oldDSTStart08.getTime()))
			    || (m_eventModified.after(oldDSTEnd08.getTime()) && m_eventModified.before(newDSTEnd08.getTime()))
			)
			{
				long newDate = m_eventModified.getTime();
				newDate -= 3600000L;
				m_eventModified.setTime(newDate);
				
				bRet = true;
			}

			// The repeat-until date is tested against the same four windows and shifted in place
			// like the event dates.
			if (   (m_eventRecurringInfo.m_RepeatUntil.after(newDSTStart.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(oldDSTStart.getTime()))
			    || (m_eventRecurringInfo.m_RepeatUntil.after(oldDSTEnd.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(newDSTEnd.getTime()))
			    || (m_eventRecurringInfo.m_RepeatUntil.after(newDSTStart08.getTime())&& m_eventRecurringInfo.m_RepeatUntil.before(oldDSTStart08.getTime()))
			    || (m_eventRecurringInfo.m_RepeatUntil.after(oldDSTEnd08.getTime()) && m_eventRecurringInfo.m_RepeatUntil.before(newDSTEnd08.getTime()))
			)
			{
				long newDate = m_eventRecurringInfo.m_RepeatUntil.getTime();
				newDate -= 3600000L;
				m_eventRecurringInfo.m_RepeatUntil.setTime(newDate);
				
				bRet = true;
			}

			// The exceptions are copied into a new Vector, each shifted in place when it falls in
			// a window. The new Vector then replaces the old one.
			final Vector upgradedExceptions = new Vector();
			Enumeration	re = m_eventRecurringInfo.m_exceptions.elements();
			while (re.hasMoreElements())
			{
				Date exceptDate = (Date)re.nextElement();

				if (   (exceptDate.after(newDSTStart.getTime()) && exceptDate.before(oldDSTStart.getTime()))
				    || (exceptDate.after(oldDSTEnd.getTime()) && exceptDate.before(newDSTEnd.getTime()))
				    || (exceptDate.after(newDSTStart08.getTime())&& exceptDate.before(oldDSTStart08.getTime()))
				    || (exceptDate.after(oldDSTEnd08.getTime()) && exceptDate.before(newDSTEnd08.getTime()))
				)
				{
					long newDate = exceptDate.getTime();
					newDate -= 3600000L;
					exceptDate.setTime(newDate);
				}
				
				upgradedExceptions.add(exceptDate);
				// Set for every exception, shifted or not.
				bRet = true;
			}

			m_eventRecurringInfo.m_exceptions = upgradedExceptions;
		}

		return bRet;
	}

	/**
	 * Acts once the reference zone uses daylight time and the stored version is below 7. All event
	 * dates, the repeat-until date and every exception are passed through AdjustClientDateForDST
	 * with false. m_eventVersion is left unchanged here; after SetCurrentVersion sets it to
	 * kEventVersion (9), this method no longer acts.
	 */
	public boolean ConvertDates()
	{
		boolean bRet = false;
		
		TimeZone zone = TimeZone.getTimeZone( m_eventRecurringInfo.m_refTimeZone );		
		
		if( zone.useDaylightTime() && (m_eventVersion < 7 ) )
		{
			m_eventStart = OTPUtils.AdjustClientDateForDST(m_eventStart,zone,false);
			m_eventEnd = OTPUtils.AdjustClientDateForDST(m_eventEnd,zone,false);
			m_eventCreated = OTPUtils.AdjustClientDateForDST(m_eventCreated,zone,false);
			m_eventModified = OTPUtils.AdjustClientDateForDST(m_eventModified,zone,false);
			m_eventRecurringInfo.m_RepeatUntil = OTPUtils.AdjustClientDateForDST(m_eventRecurringInfo.m_RepeatUntil,zone,false);

			final Vector upgradedExceptions = new Vector();
			Enumeration	re = m_eventRecurringInfo.m_exceptions.elements();
			while (re.hasMoreElements())
			{
				Date exceptDate = (Date)re.nextElement();
				upgradedExceptions.add(OTPUtils.AdjustClientDateForDST(exceptDate,zone,false));
			}

			// The adjusted exceptions replace the list as a new Vector, so no exception is
			// adjusted twice in one pass.
			m_eventRecurringInfo.m_exceptions = upgradedExceptions;
			
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Repairs a repeating event whose first occurrence lasts more than 24 hours (86400000 ms). The
	 * end is moved onto the start's calendar day in the reference zone, keeping the end's time of
	 * day. Returns true only when it changed the end.
	 */
	public boolean CheckDates()
    {
		boolean bRet = false;
		
		// A repeating event's single occurrence must not span more than a day
		if (   (m_eventEnd.getTime() - m_eventStart.getTime()) > 86400000L
		    && m_eventRecurringInfo.DoesRepeat())
		{
			OTPUtils.Log(new StringBuffer("Correcting a recurring event that spans more than 24 hours per occurance, ").append(m_eventName).append(" (").append(m_eventID).append(")").toString());
			
			// Calendar fields are read and set in the recurrence's reference zone, so "same day"
			// means the same day there.
			final TimeZone tz = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
			
			final Calendar startCal = Calendar.getInstance(tz);
			startCal.setTimeInMillis(m_eventStart.getTime());
			
			final Calendar endCal = Calendar.getInstance(tz);
			endCal.setTimeInMillis(m_eventEnd.getTime());
			
			// Month, day and year are copied from the start. For example, start 09:00 on day one
			// and end 17:00 two days later becomes 17:00 on day one.
			endCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
			endCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
			endCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
			
			// If the end's time of day is earlier than the start's, the end is set equal to the
			// start, leaving a zero-length occurrence. For example, start 22:00 and end 01:00 two
			// days later ends at 22:00.
			if (startCal.getTimeInMillis() > endCal.getTimeInMillis())
			{
				endCal.setTimeInMillis(startCal.getTimeInMillis());
			}
			
			m_eventEnd = endCal.getTime();
			bRet = true;
		}

		return bRet;
    }
	
	/**
	 * True if the first occurrence overlaps dtRange or, for a repeating event, if some later
	 * occurrence falls within it.
	 */
	public boolean TimesIntersect(DateRange dtRange)
	{
		boolean result = dtRange.TimesIntersect(GetEventFirstRange());
		
		// Occurrence search runs only when the first range did not already match, because of the
		// short-circuit.
		result = result || (m_eventRecurringInfo.DoesRepeat() && !GetNextOccurance(dtRange).IsEmpty());
		
		return result;
	}
	
	/**
	 * Replaces oldUser with newUser wherever the old path name appears: in attendees, as creator,
	 * as modifier, and as the user name on matching sync statuses. Path names are compared
	 * case-sensitively here. The revision goes up by one when anything changed, for example from 4
	 * to 5.
	 */
	public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser)
	{
		boolean eventChanged = false;
		
		// Change this user in the attendee list
		final String testPath = oldUser.GetPathName();
		
		Enumeration ne = m_eventAttendees.elements();
		while (ne.hasMoreElements())
		{
			OTPUser attendee = (OTPUser) ne.nextElement();
			
			// An old attendee is removed, and the new user is added only if not already present,
			// so a rename never leaves the new user listed twice.
			if (testPath.equals(attendee.GetPathName()))
			{
				m_eventAttendees.remove(attendee);
				
				if (!ContainsAttendee(newUser))
				{
					m_eventAttendees.add(newUser);
				}
				
				eventChanged = true;
			}
		}
		
		if (testPath.equals(m_eventCreator.GetPathName()))
		{
			m_eventCreator = newUser;
			eventChanged = true;
		}
		
		if (testPath.equals(m_eventModifiedBy.GetPathName()))
		{
			m_eventModifiedBy = newUser;
			eventChanged = true;
		}
		
		// Sync statuses are matched by the old plain user name, not the full path, and renamed in
		// place.
		final Vector statusList = GetPalmSyncStatuses(oldUser.GetUserName());
		
		final Enumeration e = statusList.elements();
		while (e.hasMoreElements())
		{
		    final PalmSyncStatus curStatus = (PalmSyncStatus) e.nextElement();
		    
		    curStatus.SetUserName(newUser.GetUserName());
		    eventChanged = true;
		}
		
		// One increment per call, however many places changed.
		if (eventChanged)
		{
			m_eventRevision++;
		}
		
		return eventChanged;
	}

	/**
	 * Re-expresses every stored date for a new reference time zone. Each date is converted out of
	 * the old zone with AdjustClientDateForDST(..., true), then into the new zone with false. The
	 * argument user is not consulted.
	 */
	public boolean UserTimeZoneChanged(OTPUser user, String newZone)
	{
		boolean bRet = false;
		
		final String refZone = m_eventRecurringInfo.m_refTimeZone;
		// Null-safe comparison. Nothing changes when the zone is the same, and a null old zone
		// counts as different from any non-null new one.
		if (refZone == null ? newZone != null : !refZone.equals(newZone))
		{
			final TimeZone newTimeZone = TimeZone.getTimeZone(newZone);
			final TimeZone refTimeZone = TimeZone.getTimeZone(m_eventRecurringInfo.m_refTimeZone);
			
			// All dates are converted out of the old zone before any field is overwritten. Both
			// zone objects are built before m_refTimeZone changes.
			final Date eventStart = OTPUtils.AdjustClientDateForDST(m_eventStart,refTimeZone,true);
			final Date eventEnd = OTPUtils.AdjustClientDateForDST(m_eventEnd,refTimeZone,true);
			final Date eventCreated = OTPUtils.AdjustClientDateForDST(m_eventCreated,refTimeZone,true);
			final Date eventModified = OTPUtils.AdjustClientDateForDST(m_eventModified,refTimeZone,true);
			final Date eventRepeatUntil = OTPUtils.AdjustClientDateForDST(m_eventRecurringInfo.m_RepeatUntil,refTimeZone,true);
			
			m_eventStart = OTPUtils.AdjustClientDateForDST(eventStart,newTimeZone,false);
			m_eventEnd = OTPUtils.AdjustClientDateForDST(eventEnd,newTimeZone,false);
			m_eventCreated = OTPUtils.AdjustClientDateForDST(eventCreated,newTimeZone,false);
			m_eventModified = OTPUtils.AdjustClientDateForDST(eventModified,newTimeZone,false);
			m_eventRecurringInfo.m_RepeatUntil = OTPUtils.AdjustClientDateForDST(eventRepeatUntil,newTimeZone,false);
			
			// The zone ID is stored only after the repeat-until date has been converted with the
			// old zone.
			m_eventRecurringInfo.m_refTimeZone = newZone;
			
			// Exceptions get the same two-step conversion into a new Vector, which replaces the
			// old list.
			final Vector changedExceptions = new Vector();
			Enumeration	re = m_eventRecurringInfo.m_exceptions.elements();
			while (re.hasMoreElements())
			{
				Date exceptDate = (Date)re.nextElement();
				exceptDate = OTPUtils.AdjustClientDateForDST(exceptDate,refTimeZone,true);
				changedExceptions.add(OTPUtils.AdjustClientDateForDST(exceptDate,newTimeZone,false));
			}

			m_eventRecurringInfo.m_exceptions = changedExceptions;
			
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * True if any path string in the argument matches any attendee's path name, ignoring case. An
	 * empty argument gives false. Elements must be Strings; an exception is logged and the result
	 * found so far is returned.
	 */
	public boolean ContainsAttendees( Vector attendees )
	{
	    boolean found = false;
        
        try
        {
	        Enumeration fe = attendees.elements();
	        while (fe.hasMoreElements() && !found)
	        {
	            String testPath = (String)fe.nextElement();
	            
	            Enumeration ne = m_eventAttendees.elements();
	            while (ne.hasMoreElements() && !found)
	            {
	                OTPUser attendee = (OTPUser)ne.nextElement();
	                
	                // Comparison ignores case, unlike GetAttendeesInCommon and RemoveAttendee.
	                found = testPath.equalsIgnoreCase(attendee.GetPathName());
	            }
	        }
        }
        catch (Exception e)
        {
            OTPUtils.LogException(e);
        }
        
	    return found;
	}
	
	/**
	 * Case-insensitive path match against every attendee. This overload has no exception guard.
	 */
	public boolean ContainsAttendee( String testPath )
	{
	    boolean found = false;
	    
	    Enumeration ne = m_eventAttendees.elements();
        while (ne.hasMoreElements() && !found)
        {
            OTPUser attendee = (OTPUser)ne.nextElement();
            
            found = testPath.equalsIgnoreCase(attendee.GetPathName());
        }
        
	    return found;
	}
	
	/**
	 * Matches by OTPUser.SameUser. Any exception, such as a null attendee argument, is logged and
	 * the result so far, normally false, is returned.
	 */
	public boolean ContainsAttendee( OTPUser attendee )
	{
	    boolean found = false;
	    
        try
        {
            Enumeration ne = m_eventAttendees.elements();
            while (ne.hasMoreElements() && !found)
            {
                OTPUser myattendee = (OTPUser)ne.nextElement();
                
                found = attendee.SameUser(myattendee);
            }
        }
        catch(Exception e)
        {
            OTPUtils.LogException(e);
        }
        
	    return found;
	}
	
	/**
	 * Returns the attendees whose path name exactly equals one of the given strings,
	 * case-sensitively. A path listed twice in the argument adds that attendee twice.
	 */
	public Vector GetAttendeesInCommon( Vector attendees )
	{
	    Vector found = new Vector();
        
        try
        {
	        Enumeration fe = attendees.elements();
	        while (fe.hasMoreElements())
	        {
	            String testPath = (String)fe.nextElement();
	            
	            Enumeration ne = m_eventAttendees.elements();
	            while (ne.hasMoreElements())
	            {
	                OTPUser attendee = (OTPUser)ne.nextElement();
	                
	                if (testPath.equals(attendee.GetPathName()))
	                {
	                    found.addElement(attendee);
	                }
	            }
	        }
        }
        catch (Exception e)
        {
            OTPUtils.LogException(e);
        }
        
	    return found;
	}
	
	/**
	 * Removes only the first attendee whose path matches exactly, with case. Returning right after
	 * the removal means the Enumeration is not used again after the list changed.
	 */
	public void RemoveAttendee( String testPath )
	{
	    try
	    {
		    Enumeration ne = m_eventAttendees.elements();
		    while (ne.hasMoreElements())
		    {
		        OTPUser attendee = (OTPUser)ne.nextElement();
		        
		        if (testPath.equals(attendee.GetPathName()))
		        {
		            m_eventAttendees.removeElement(attendee);
		            return;
		        }
		    }
	    }
	    catch (Exception e)
	    {
	        OTPUtils.LogException(e);
	    }
	}
	

	/**
	 * Returns the full storage XML, which ExportEventData writes for format 4.
	 */
	public String toString()
	{
	    return GetContents();
	}

	/**
	 * Attendee names are upper-cased but searchString is not, so the caller must pass it in upper
	 * case, as IncludeInFind does. The search stops at the first hit.
	 */
	public boolean SearchAttendees( String searchString )
	{
	    boolean found = false;
	    
	    Enumeration ne = m_eventAttendees.elements();
	    while (ne.hasMoreElements() && !found)
	    {
	        OTPUser attendee = (OTPUser)ne.nextElement();
	        
	        found = attendee.GetUserName().toUpperCase().indexOf(searchString) >= 0;
		}
	    
	    return found;
	}

	/**
	 * Contact IDs that no longer resolve are skipped. The same upper-case rule applies to
	 * searchString.
	 */
	public boolean SearchContacts( String searchString )
	{
	    boolean found = false;
	    
	    Enumeration ne = m_eventContacts.elements();
	    while (ne.hasMoreElements() && !found)
	    {
	        String contactID = (String)ne.nextElement();
	        
	        OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	        if (contact != null)
	        {
	            found = contact.GetName().toUpperCase().indexOf(searchString) >= 0;
	        }
		}
	    
	    return found;
	}
	
	/**
	 * Returns false at once when a private contact's creator has not granted searchName
	 * private-contact viewing, even if an earlier contact already matched. Otherwise true as soon
	 * as one contact matches searchParams.
	 */
	public boolean SearchContacts( OTPName searchName, ContactSearchParams searchParams )
	{
	    boolean found = false;
	    
	    Enumeration ne = m_eventContacts.elements();
	    while (ne.hasMoreElements() && !found)
	    {
	        String contactID = (String)ne.nextElement();
	        
	        OTPContact contact = OTPServer.GetServer().GetContact(contactID);
	        if (contact != null)
	        {
	            if (contact.IsPrivate())
	   	        {
	   	            OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(contact.GetCreatedBy().GetName(), searchName);
	   	            if (!slip.CanViewPrivateContacts())
	   	            {
	   	                return false;
	   	            }
	   	        }

	            found |= contact.IncludeInFind( searchParams );
	        }
		}
	    
	    return found;
	}
	
	/**
	 * An event is eligible only if its creator has granted searchName schedule viewing. Private
	 * events also need private-event viewing. An eligible event matches when any enabled check
	 * finds searchString, compared in upper case, as a substring. An empty search string matches
	 * any enabled field that is present, since indexOf("") is 0.
	 */
	public boolean IncludeInFind( String searchString, OTPName searchName,  boolean checkDescription,
	        boolean checkAttendees, boolean checkLocation, boolean checkAgenda, boolean checkLabel,
	        boolean checkContacts )
	{
	    boolean result = false;
	    
	    // The permission slip is looked up on every call, before any text comparison.
	    OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(m_eventCreator.GetName(), searchName);
	    if (m_eventPrivate != 0)
	    {
	        result = slip.CanViewPrivateEvents() && slip.CanViewSchedule();
	    }
	    else
	    {
	        result = slip.CanViewSchedule();
	    }
	    
	    if (result)
	    {
	        result = false;
	        // Upper-cased once here so every check, including the attendee and contact searches,
	        // compares upper case with upper case.
	        searchString = searchString.toUpperCase();
	        
		    if (checkDescription)
		    {
		        result |= m_eventName.toUpperCase().indexOf(searchString) >= 0;
		    }
	    
		    if (checkAttendees)
		    {
		        result |= SearchAttendees(searchString);
		    }
		    
		    if (checkContacts)
		    {
		        result |= SearchContacts(searchString);
		    }
		    
		    // The location check searches the keyword name, not m_eventLocation. With no keyword
		    // it adds nothing.
		    if (checkLocation)
		    {
		        if (m_eventKeyword != null)
		        {
		            result |= m_eventKeyword.GetName().toUpperCase().indexOf(searchString) >= 0;
		        }

		    }
		    
		    if (checkAgenda)
		    {
		        result |= m_eventAgenda.toUpperCase().indexOf(searchString) >= 0;
		    }
		    
		    if (checkLabel)
		    {
		        if (m_eventLabel != null)
		        {
		            result |= m_eventLabel.GetName().toUpperCase().indexOf(searchString) >= 0;
		        }
		    }
	    }
	    
	    return result;
	}

	/**
	 * Applies the same schedule and private-event permission rule. When contact checking is on,
	 * the result is whatever SearchContacts returns for the contact search parameters.
	 */
	public boolean IncludeInFind( OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactParams )
	{
		boolean bResult = false;
		
		OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(m_eventCreator.GetName(),searchName);
		if (m_eventPrivate != 0)
	    {
	        bResult = slip.CanViewPrivateEvents() && slip.CanViewSchedule();
	    }
	    else
	    {
	        bResult = slip.CanViewSchedule();
	    }
	    
	    // With checkContacts off, permission alone decides.
	    if (bResult && searchParams.checkContacts)
	    {
	        bResult = SearchContacts(searchName,contactParams);
	    }
	    
	    return bResult;
	}
	
	/**
	 * Applies one imported field, selected by a cXxx code. Date and time halves can come in either
	 * order; whichever comes second triggers parsing with the "MM/dd/yyyy hh:mm:ss a" pattern in
	 * timeZone. For the reminder, the event ID and start should already be set, because the new
	 * alarm copies them.
	 */
	public void ImportEventData(String data, int nType, TimeZone timeZone)
	{
		switch (nType)
		{
			// The subject is cut to at most kUniqueIDLength (255) characters. Shorter text is kept
			// whole.
			case cSubject:
				m_eventName = data.substring(0, Math.min(kUniqueIDLength, data.length()));
				break;

			case cStartDate:
				m_startDate = data;
				
				// The stored date string becomes "date time" once the time is known. For example,
				// date field D then time field T gives "D T".
				if (m_startTime != null)
				{
					m_startDate = m_startDate + " " + m_startTime;
					m_eventStart = ConvertDate(m_startDate, timeZone);

					if (m_myAlarm != null)
					{
						m_myAlarm.SetAlarmTime(m_eventStart);
					}
				}
				break;

			case cStartTime:
				m_startTime = data;
				
				if (m_startDate != null)
				{
					// The start is set by whichever half arrives second. An existing alarm is
					// moved to the new start.
					m_startDate = m_startDate + " " + m_startTime;
					m_eventStart = ConvertDate(m_startDate, timeZone);

					if (m_myAlarm != null)
					{
						m_myAlarm.SetAlarmTime(m_eventStart);
					}
				}
				break;

			// Each time the end is set, the repeat-until date is set to the same Date object, so
			// imported events end their recurrence at their own end.
			case cEndDate:
				m_endDate = data;

				if (m_endTime != null)
				{
					m_endDate = m_endDate + " " + m_endTime;
					m_eventEnd = ConvertDate(m_endDate, timeZone);
					m_eventRecurringInfo.m_RepeatUntil = m_eventEnd;
				}
				break;

			case cEndTime:
				m_endTime = data;
				
				if (m_endDate != null)
				{
					m_endDate = m_endDate + " " + m_endTime;
					m_eventEnd = ConvertDate(m_endDate, timeZone);
					m_eventRecurringInfo.m_RepeatUntil = m_eventEnd;
				}
				break;

			// Only "TRUE", in any case, creates an alarm. Any other value leaves m_myAlarm as it
			// was.
			case cReminder:
				if (data.toUpperCase().equals("TRUE"))
				{
					m_myAlarm = new OTPAlarm();
					Date tempDate;

					m_myAlarm.InitID();
					// The alarm is tied to the current m_eventID, so the ID has to be assigned
					// before this field arrives.
					m_myAlarm.SetScheduledForItem(m_eventID);

					// Scheduled for the creator only if one is already known. A later organizer
					// field fills this in otherwise.
					if (m_eventCreator.GetUserName().length() > 0)
					{
						m_myAlarm.SetScheduledBy(m_eventCreator.GetUserName());
						m_myAlarm.SetScheduledFor(m_eventCreator.GetUserName());
					}
					
					// If both reminder halves arrived first, the combined string in m_reminderDate
					// is parsed now.
					if (m_reminderDate != null && m_reminderTime != null)
					{
						tempDate = ConvertDate(m_reminderDate, timeZone);
						m_myAlarm.SetAlarmTime(m_eventStart);
						m_myAlarm.SetNextAlarmTime(tempDate);
						
						// Advance notice in whole minutes between reminder and start. For example,
						// start 10:00 with reminder 09:45 gives 15.
						int notice = (int)((m_eventStart.getTime() - tempDate.getTime())/1000/60);
						m_myAlarm.SetAdvanceNotice(notice);
					}
				}
				break;

			// The reminder halves follow the same either-order rule as the event dates, but only
			// update an alarm that already exists.
			case cReminderDate:
				m_reminderDate = data;

				if (m_reminderTime != null)
				{
					m_reminderDate = m_reminderDate + " " + m_reminderTime;

					if (m_myAlarm != null)
					{
						Date tempDate = ConvertDate(m_reminderDate, timeZone);
						m_myAlarm.SetAlarmTime(m_eventStart);
						m_myAlarm.SetNextAlarmTime(tempDate);
						
						int notice = (int)((m_eventStart.getTime() - tempDate.getTime())/1000/60);
						m_myAlarm.SetAdvanceNotice(notice);
					}
				}
				break;

			case cReminderTime:
				m_reminderTime = data;

				if (m_reminderDate != null)
				{
					m_reminderDate = m_reminderDate + " " + m_reminderTime;

					if (m_myAlarm != null)
					{
						Date tempDate = ConvertDate(m_reminderDate, timeZone);
						m_myAlarm.SetAlarmTime(m_eventStart);
						m_myAlarm.SetNextAlarmTime(tempDate);
						
						int notice = (int)((m_eventStart.getTime() - tempDate.getTime())/1000/60);
						m_myAlarm.SetAdvanceNotice(notice);
					}
				}
				break;

			// A known organizer becomes creator, modifier and an attendee. An unknown name changes
			// nothing.
			case cOrganizer:
				OTPUser owner;
				
				owner = OTPServer.GetServer().GetUser(data);
				
				if (owner != null)
				{
					m_eventModifiedBy = owner;
					m_eventCreator = owner;
					m_eventAttendees.add(owner);
					
					if (m_myAlarm != null)
					{
						m_myAlarm.SetScheduledBy(owner.GetUserName());
						m_myAlarm.SetScheduledFor(owner.GetUserName());
					}
				}
				break;

			// The three attendee kinds are handled alike: names separated by ';', each looked up
			// on the server, unknown names dropped.
			case cReqAttendees:
			case cOptAttendees:
			case cResources:
				final StringTokenizer tokenString = new StringTokenizer(data, ";");
				
				while (tokenString.hasMoreTokens())
				{
					String attendeeName = tokenString.nextToken();
					
					int firstParen = attendeeName.indexOf('(');
					
					// Text from '(' onward is removed together with the character just before it.
					// For example, "user1 (Room)" becomes "user1".
					if (firstParen >= 0)
					{
						attendeeName  = attendeeName.substring(0, firstParen - 1);
					}

					OTPUser attendee = OTPServer.GetServer().GetUser(attendeeName);
					
					if (attendee != null)
					{
						m_eventAttendees.add(attendee);
					}
				}

				break;

			case cAgenda:
				m_eventAgenda = data;
				break;

			// Location text selects a keyword by name. If none matches, the current keyword stays.
			case cLocation:
				OTPKeyword keyword = OTPServer.GetServer().GetDBAccess().GetOTPKeyword(data);
				
				if (keyword != null)
				{
					m_eventKeyword = keyword;
				}
				break;

			// "TRUE" in any case sets private to 1. Any other text clears it to 0.
			case cPrivate:
				if (data.toUpperCase().equals("TRUE"))
				{
					m_eventPrivate = 1;
				}
				else
				{
					m_eventPrivate = 0;
				}
				break;

			default:
				break;
		}
	}
	
	/**
	 * Parses "MM/dd/yyyy hh:mm:ss a" text in the given zone. On a parse failure it logs and
	 * returns the current time rather than throwing.
	 */
	private Date ConvertDate(String dateString, TimeZone timeZone)
	{
		final Date newDate = new Date();
		final Calendar myCal = Calendar.getInstance();
		myCal.setTimeZone(timeZone);
		
		// Attaching the zoned Calendar makes the parsed wall-clock time mean that time in
		// timeZone.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
		dateFormat.setCalendar(myCal);
		
		try
		{
			return dateFormat.parse(dateString);
		} catch (ParseException e)
		{
			OTPUtils.Log(new StringBuffer("Error in event data: invalid date format, for event ").append(m_eventName).append(", current date/time used.").toString());
			return new Date();
		}
	}
	
	/**
	 * Writes the event to outStream in one of several formats. 1 or 2 give one tab-delimited
	 * record. 3 gives one pipe-delimited line per calendar day of a non-private occurrence. 4
	 * gives the storage XML. Any other format, or a private event in format 3, writes nothing.
	 * writeBytes keeps only the low byte of each character.
	 */
	public void ExportEventData(long format, EventOccurance occurance, DataOutputStream outStream) throws IOException
	{
		if (format == 1L || format == 2L)
		{
			// Byte 9 is the tab character that separates fields.
			final int delimiter = 9;

			outStream.writeBytes(GetEventName());
			outStream.writeByte(delimiter);

			outStream.writeBytes(GetEventKeyword());
			outStream.writeByte(delimiter);

			outStream.writeBytes(GetEventID());
			outStream.writeByte(delimiter);

			Date startDate;
			Date endDate;
			// When an occurrence is given, its dates replace the first-occurrence dates.
			if (occurance != null)
			{
				startDate = occurance.GetStartDate();
				endDate = occurance.GetEndDate();
			}
			else
			{
				startDate = GetEventStart();
				endDate = GetEventEnd();
			}

			// The default SimpleDateFormat pattern of the default locale is used for every date in
			// this format.
			SimpleDateFormat theFormat = new SimpleDateFormat();
			outStream.writeBytes(theFormat.format(startDate).toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(theFormat.format(endDate).toString());
			outStream.writeByte(delimiter);

			outStream.writeBytes(new Integer(m_eventActualTime).toString());
			outStream.writeByte(delimiter);

			// Recurrence is written as "(howOften,repeatUntil,daily,monthly,weekly)", with monthly
			// before weekly, unlike the database column order.
			outStream.writeBytes("(");
			outStream.writeBytes(new Integer(m_eventRecurringInfo.m_HowOften).toString());
			outStream.writeBytes(",");
			outStream.writeBytes(theFormat.format(m_eventRecurringInfo.m_RepeatUntil).toString());
			outStream.writeBytes(",");
			outStream.writeBytes(Integer.toString(m_eventRecurringInfo.m_DailyExceptions));
			outStream.writeBytes(",");
			outStream.writeBytes(Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions));
			outStream.writeBytes(",");
			outStream.writeBytes(Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions));
			outStream.writeBytes(")");
			outStream.writeByte(delimiter);

			outStream.writeBytes(theFormat.format(m_eventCreated).toString());
			outStream.writeByte(delimiter);

			outStream.writeBytes(theFormat.format(m_eventModified).toString());
			outStream.writeByte(delimiter);

			outStream.writeBytes(Integer.toString(m_eventPrivate));
			outStream.writeByte(delimiter);

			if (m_eventSignInOut)
			{
				outStream.writeBytes("1");
			}
			else
			{
				outStream.writeBytes("0");
			}
			outStream.writeByte(delimiter);

			// The label name, "None" if absent, is followed by "(r,g,b)" only when a label is set.
			outStream.writeBytes(GetEventLabelName());
			if (m_eventLabel != null)
			{
				outStream.writeBytes("(");
				outStream.writeBytes(Integer.toString(m_eventLabel.GetRed()));
				outStream.writeBytes(",");
				outStream.writeBytes(Integer.toString(m_eventLabel.GetGreen()));
				outStream.writeBytes(",");
				outStream.writeBytes(Integer.toString(m_eventLabel.GetBlue()));
				outStream.writeBytes(")");
			}
			outStream.writeByte(delimiter);

			outStream.writeBytes(m_eventCreator.GetUserName());
			outStream.writeByte(delimiter);

			// Attendee names and, below, contact IDs are comma-joined within their fields with no
			// trailing comma.
			Enumeration ne = m_eventAttendees.elements();
			while (ne.hasMoreElements())
			{
				OTPUser attendee = (OTPUser) ne.nextElement();
				outStream.writeBytes(attendee.GetUserName());

				if (ne.hasMoreElements())
				{
					outStream.writeBytes(",");
				}
			}
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_eventAgenda);
			outStream.writeByte(delimiter);

			final Enumeration ne1 = m_eventContacts.elements();
			while (ne1.hasMoreElements())
			{
				String contact = (String) ne1.nextElement();
				outStream.writeBytes(contact);

				if (ne1.hasMoreElements())
				{
					outStream.writeBytes(",");
				}
			}
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_Custom1.toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_Custom1Name.toString());
			outStream.writeByte(delimiter);
			outStream.writeBytes(m_Custom2.toString());
			outStream.writeByte(delimiter);

			// The record ends with a carriage return (0x0d).
			outStream.writeByte(0x0d);
		}
		else if ((format == 3L) && (m_eventPrivate == 0))
		{
			// Format 3 reads the occurrence directly, so the caller must supply one here.
			final Date occurStart = occurance.GetStartDate();
			final Date occurEnd = occurance.GetEndDate();

			final Calendar calendar = Calendar.getInstance();
			final Calendar startCal = Calendar.getInstance();

			calendar.setTime(occurStart);
			// Both bounds are cut to midnight in the default zone, so every calendar day the
			// occurrence touches is visited. For example, 22:00 one day to 01:00 two days later
			// gives three lines.
			calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,0);
			
			Date date = calendar.getTime();
			long curDate = date.getTime();

			calendar.setTime(occurEnd);
			calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,0);
			
			date = calendar.getTime();
			final long endDate = date.getTime();

			startCal.setTime(occurStart);
			
			// One line per day, stepping 86400000 ms (one day) at a time.
			while (curDate <= endDate)
			{
				date.setTime(curDate);
				calendar.setTime(date);
				// The start's hour, minute and second are copied onto the day being written.
				calendar.set(Calendar.HOUR,startCal.get(Calendar.HOUR));
				calendar.set(Calendar.MINUTE,startCal.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND,startCal.get(Calendar.SECOND));
				
				outStream.writeBytes(Integer.toString(calendar.get(Calendar.DATE)));
				outStream.writeBytes("|");
				outStream.writeBytes(Integer.toString(calendar.get(Calendar.MONTH) + 1));
				outStream.writeBytes("|");
				outStream.writeBytes(Integer.toString(calendar.get(Calendar.YEAR)));
				outStream.writeBytes("|");
				outStream.writeBytes(OTPUtils.EncodeForHTML(m_eventCreator.GetUserName()));
				outStream.writeBytes("|");
				outStream.writeBytes(OTPUtils.EncodeForHTML(m_eventCreator.GetUserName()));
				outStream.writeBytes("|");

				// The "EEEE" pattern gives the full weekday name of the day.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
				outStream.writeBytes(dateFormat.format(date));
				outStream.writeBytes("|");
				outStream.writeBytes(m_eventCreator.GetMailAddress());
				outStream.writeBytes("|");
				outStream.writeBytes(OTPUtils.EncodeForHTML(GetEventName()));
				outStream.writeBytes("|");
				dateFormat = new SimpleDateFormat("h:mm a");
				outStream.writeBytes(dateFormat.format(occurStart));
				outStream.writeBytes(" - ");
				outStream.writeBytes(dateFormat.format(occurEnd));
				outStream.writeBytes("|");
				outStream.writeBytes(GetCGIExportBodyText(occurance));
				outStream.writeBytes("|");
				outStream.writeBytes(m_eventID);
				outStream.writeBytes("|");
				dateFormat = new SimpleDateFormat();
				outStream.writeBytes(dateFormat.format(calendar).toString());
				outStream.writeByte(0x0A);

				curDate += 86400000L;
			}
		}
		else if (format == 4L)
		{
			// Every event as an XML stream
			outStream.writeBytes(toString());
			// Each XML record ends with a newline byte.
			outStream.writeByte(0x0A);

		}
	}

	/**
	 * Builds the HTML body used in format 3 lines: an optional recurrence summary line, then
	 * attendees, keyword, label and agenda separated by "<BR>", with each value HTML-encoded.
	 */
	public String GetCGIExportBodyText(EventOccurance occurance)
	{
		String recurringinfo = m_eventRecurringInfo.GetSummaryText();
		// The summary gets its own "<BR>" only when non-empty, so a non-repeating event starts
		// straight with the attendees.
		if ( recurringinfo.length() > 0 )
		{
			final StringBuffer temp = new StringBuffer(recurringinfo);
			temp.append("<BR>");
			recurringinfo = temp.toString();
		}
		
		final StringBuffer attendees = new StringBuffer();
		final Enumeration ne = m_eventAttendees.elements();
		
		while (ne.hasMoreElements())
		{
			final OTPUser attendee = (OTPUser) ne.nextElement();
			attendees.append(OTPUtils.EncodeForHTML(attendee.GetUserName()));
			
			if (ne.hasMoreElements())
			{
				attendees.append(", ");
			}
		}
		
		final String result =
			recurringinfo + 
			"Attendees are: " + attendees + "<BR>" +
			"Keyword: " + OTPUtils.EncodeForHTML(GetEventKeyword()) + "<BR>" +
			"Label: " + OTPUtils.EncodeForHTML(GetEventLabelName()) + "<BR>" +
			"Agenda: " + OTPUtils.EncodeForHTML(m_eventAgenda);

		return result;
	}
	
	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String EscapeSQLQuotes(String value)
	{
		// Doubles each single quote. For example, "it's" becomes "it''s". A null value passes
		// through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns the event ID, escaped and wrapped in single quotes, ready to drop into SQL. For
	 * example, abc becomes 'abc'. It is the key in every WHERE clause and in the child-table
	 * inserts.
	 */
	public String GetPrimaryKey()
	{
		return new StringBuffer("'").append(EscapeSQLQuotes(m_eventID)).append("'").toString();
	}

	public String GetTableName()
	{
		return GetOTPEventTableName();
	}

	/**
	 * Static so callers can name the table without an instance. GetTableName delegates here.
	 */
	public static String GetOTPEventTableName()
	{
		return "otpevents";
	}
	
	/**
	 * Reads under the events lock, false here and true in RemoveFromDB and CommitToDB. The finally
	 * block releases the lock even if the superclass read throws.
	 */
	public void ReadFromDB()
	{
		try
		{
			OTPServer.GetServer().GetDBAccess().LockEvents(false);
			super.ReadFromDB();
		}
		finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}
	
	/**
	 * Loads only the summary columns through SetSummaryContents. Nothing happens when there is no
	 * connection. The in-DB flag is set only when a row is found. Exceptions are printed, and the
	 * lock is always released.
	 */
	public void ReadSummaryFromDB()
    {
        try
        {
        	OTPServer.GetServer().GetDBAccess().LockEvents(false);
        	
            if (OTPLocalDB.m_dbConnection != null)
	        {
	    		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	    		// The selected column order must match the indices read by SetSummaryContents and
	    		// the recurrence's summary loader.
	    		if (stmt.execute("select id, startDate, endDate, revision, howoften, repeatuntil, daily, weekly, monthly, frequency, reftimezone from " + GetTableName() + " where id = " + GetPrimaryKey()))
	    		{
	    			ResultSet rs = stmt.getResultSet();
	    			if (rs.next())
	    			{
	    				SetInDB(true);
	    				SetSummaryContents(rs);
	    			}
	    			rs.close();
	    		}
	    		else
	    		{
	    			OTPUtils.Log("Select statement failed");
	    		}
	    		
	    		stmt.close();
	    		stmt = null;
	        }
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
           OTPServer.GetServer().GetDBAccess().UnlockEvents();
    	}
    }
	
	/**
	 * Deletes the event's exceptions, attendees, contact links and sync statuses, then the event
	 * row through the superclass, all under the events lock with true. A failure in the child
	 * deletes is printed, and the superclass removal still runs.
	 */
	public void RemoveFromDB()
	{
		try
		{
			OTPServer.GetServer().GetDBAccess().LockEvents(true);
			
			if (OTPLocalDB.m_dbConnection != null)
	        {
	            try
	            {
		            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	                // Child rows are keyed by the quoted event ID. The sync-status table uses
	                // itemid rather than eventid.
	                stmt.executeUpdate("delete from recurexceptions where eventid = " + GetPrimaryKey());
	                stmt.executeUpdate("delete from eventattendees where eventid = " + GetPrimaryKey());
	                stmt.executeUpdate("delete from linkedeventscontacts where eventid = " + GetPrimaryKey());
	                stmt.executeUpdate("delete from palmsyncstatus where itemid = " + GetPrimaryKey());
		            stmt.close();
		            stmt = null;
	            }
	            catch (Exception ex)
	            {
		        	ex.printStackTrace();
	            }
	        }
			
			// Runs after the child cleanup and inside the same lock.
			super.RemoveFromDB();
		}
		finally
		{
			OTPServer.GetServer().GetDBAccess().UnlockEvents();
		}
	}
    
    /**
     * Saves the event row, then rewrites all of its child rows, under the events lock with true.
     * When the event is not known to be stored, CheckInDB decides first whether an update or an
     * insert is needed. Any exception is printed and swallowed. The in-DB flag is set only after
     * every step succeeds, and the lock is released in finally.
     */
    public void CommitToDB()
    {
    	final String tableName = GetTableName();
	        // Proceeds only when the table name is non-empty.
	        if (tableName.length() > 0)
	        {
				try
				{
					OTPServer.GetServer().GetDBAccess().LockEvents(true);
					
					if (!InDB())
			        {
			            CheckInDB();
			        }
	
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	
			
					final String bDeleted = m_eventDeleted ? "1" : "0";

					// A missing keyword or label is stored as 0, which SetContents maps back to
					// null.
					final String keywordID = m_eventKeyword == null ? "0" : Integer.toString(m_eventKeyword.GetUniqueID());
					final String labelID = m_eventLabel == null ? "0" : Integer.toString(m_eventLabel.GetUniqueID());
					final String nameString = OTPUtils.EncodeCharactersForSQL(m_eventName);
					
					// With no old label, the placeholder name "None" and colour 0,0,0 are stored.
					String oldlabelnameString = "None";
					int oldlabelRed = 0;
					int oldlabelGreen = 0;
					int oldlabelBlue = 0;
					
					if (m_oldEventLabel != null)
					{
						oldlabelnameString = OTPUtils.EncodeCharactersForSQL(m_oldEventLabel.GetLabelName());
						oldlabelRed = m_oldEventLabel.m_labelColorRed;
						oldlabelGreen = m_oldEventLabel.m_labelColorGreen;
						oldlabelBlue = m_oldEventLabel.m_labelColorBlue;
					}
					
					// Location goes into the oldkeyword column, which SetContents reads as column
					// 21. A null location is stored as "None".
					final String oldkeywordString = m_eventLocation == null ? "None" : OTPUtils.EncodeCharactersForSQL(m_eventLocation);
					
					Long.toString(GetEventLastTime().getTime());

					// Update and insert write the same values. The insert's value order is the
					// column order that SetContents reads by index, so adding a column means
					// changing all three together.
					if (InDB())
					{
						stmt.executeUpdate("update "+ GetOTPEventTableName() + " set " +
								"name='" + OTPUtils.EncodeCharactersForSQL(m_eventName) + "', " +
								"startDate=" + Long.toString(m_eventStart.getTime()) + ", " +
								"endDate=" + Long.toString(m_eventEnd.getTime()) + ", " +
								"createdDate=" + Long.toString(m_eventCreated.getTime()) + ", " +
								"modifiedDate=" + Long.toString(m_eventModified.getTime()) + ", " +
								"agenda='" + OTPUtils.EncodeCharactersForSQL(m_eventAgenda) + "', " +
								"link='" + OTPUtils.EncodeCharactersForSQL(m_eventLink) + "', " +
								"custom1='" + OTPUtils.EncodeCharactersForSQL(m_Custom1) + "', " +
								"revision=" + Integer.toString(m_eventRevision) + ", "+
                                "version="+Integer.toString(m_eventVersion)+", "+
                                "actualtime="+Integer.toString(m_eventActualTime)+", "+
                                "private="+Integer.toString(m_eventPrivate)+", "+
                                "deleted="+bDeleted+", "+
                                "reconciled="+Short.toString(m_eventReconciled)+", "+
                                "custom2='"+OTPUtils.EncodeCharactersForSQL(m_Custom2)+"', "+
                                "oldlabelname='"+oldlabelnameString+"', "+
                                "oldlabelRed="+Integer.toString(oldlabelRed)+", "+
                                "oldlabelGreen="+Integer.toString(oldlabelGreen)+", "+
                                "oldlabelBlue="+Integer.toString(oldlabelBlue)+", "+
								"oldkeyword='"+oldkeywordString+"', " +
								"howoften="+Short.toString(m_eventRecurringInfo.m_HowOften)+", " +
						        "repeatuntil="+Long.toString(m_eventRecurringInfo.m_RepeatUntil.getTime())+", "+
								"daily="+Integer.toString(m_eventRecurringInfo.m_DailyExceptions)+", " +
								"weekly="+Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions)+", " +
								"monthly="+Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions)+", " +
								"frequency="+Integer.toString(m_eventRecurringInfo.m_Frequency)+", " +
								"reftimezone='"+EscapeSQLQuotes(m_eventRecurringInfo.m_refTimeZone)+"', " +
								"creator="+m_eventCreator.GetPrimaryKey()+", " +
								"modifiedby="+m_eventModifiedBy.GetPrimaryKey()+", " +
								"keyword="+keywordID+", " +
								"label="+labelID+", " +
								"custom1name='"+OTPUtils.EncodeCharactersForSQL(m_Custom1Name)+"' where id=" + GetPrimaryKey());
					}
					else
					{
		                // Values are listed positionally, with no column names, so their order
		                // must match the table's column order exactly.
		                stmt.execute("insert into " + GetOTPEventTableName() + " values ("+GetPrimaryKey()+", '" + nameString + "', " +
								Long.toString(m_eventStart.getTime()) + ", " +
								Long.toString(m_eventEnd.getTime()) + ", " +
								Long.toString(m_eventCreated.getTime()) + ", " +
								Long.toString(m_eventModified.getTime()) + ", " +
								"'" + OTPUtils.EncodeCharactersForSQL(m_eventAgenda) + "', " +
								"'" + OTPUtils.EncodeCharactersForSQL(m_eventLink) + "', " +
								"'" + OTPUtils.EncodeCharactersForSQL(m_Custom1) + "', " +
								Integer.toString(m_eventRevision) + ", "+
                                Integer.toString(m_eventVersion)+", "+
                                Integer.toString(m_eventActualTime)+", "+
                                Integer.toString(m_eventPrivate)+", "+
                                bDeleted+", "+
                                Short.toString(m_eventReconciled)+", "+
                                "'"+OTPUtils.EncodeCharactersForSQL(m_Custom2)+"', "+
                                "'"+oldlabelnameString+"', "+
                                Integer.toString(oldlabelRed)+", "+
                                Integer.toString(oldlabelGreen)+", "+
                                Integer.toString(oldlabelBlue)+", "+
								"'"+oldkeywordString+"', " +
                                Short.toString(m_eventRecurringInfo.m_HowOften) + ", "+
								Long.toString(m_eventRecurringInfo.m_RepeatUntil.getTime())+ ", "+
								Integer.toString(m_eventRecurringInfo.m_DailyExceptions)+ ", "+
								Integer.toString(m_eventRecurringInfo.m_WeeklyExceptions)+ ", "+
								Integer.toString(m_eventRecurringInfo.m_MonthlyExceptions)+ ", "+
								Integer.toString(m_eventRecurringInfo.m_Frequency)+ ", "+
								"'"+EscapeSQLQuotes(m_eventRecurringInfo.m_refTimeZone)+ "', " +
								m_eventCreator.GetPrimaryKey()+ ", "+
								m_eventModifiedBy.GetPrimaryKey()+ ", "+
								keywordID+ ", "+
								labelID+ ", " +
								"'"+OTPUtils.EncodeCharactersForSQL(m_Custom1Name)+"')");
					}
					// the old rows go only once the event itself is saved, so a failed save keeps them
					stmt.execute("delete from recurexceptions where eventid = " + GetPrimaryKey());
					// The old child rows are removed and the lists below are written back in full,
					// so the database mirrors the in-memory lists rather than merging with them.
					stmt.execute("delete from eventattendees where eventid = " + GetPrimaryKey());
					stmt.execute("delete from linkedeventscontacts where eventid = " + GetPrimaryKey());
					stmt.execute("delete from palmsyncstatus where itemid = " + GetPrimaryKey());
		                        
					// Each child insert has its own try. A failing row, such as a duplicate key,
					// is logged and skipped, and the remaining rows are still written.
					Enumeration ne = m_eventRecurringInfo.m_exceptions.elements();
					while (ne.hasMoreElements())
					{
						Date recurExcept = (Date)ne.nextElement();
						try
						{
							stmt.execute("insert into recurexceptions values (" + GetPrimaryKey()+ "," + Long.toString(recurExcept.getTime())+ ")");
						}
						catch (SQLException e)
						{
							OTPUtils.Log("Duplicate recurring exception in event, removing.");
						}
					}
			
					ne = m_eventAttendees.elements();
					while (ne.hasMoreElements())
					{
						OTPUser name = (OTPUser) ne.nextElement();
						try
						{
							stmt.execute("insert into eventattendees values (" + GetPrimaryKey()+ "," + name.GetPrimaryKey()+ ")");
						}
						catch (SQLException e)
						{
							OTPUtils.Log("Duplicate attendee in event, removing.");
						}
					}
			
					ne = m_eventContacts.elements();
					while ( ne.hasMoreElements() )
					{
						String contactid = (String)ne.nextElement();
						try
						{
							stmt.execute("insert into linkedeventscontacts values (" + GetPrimaryKey()+ ",'" + EscapeSQLQuotes(contactid) + "')");
						}
						catch (SQLException e)
						{
							OTPUtils.Log("Duplicate link to contact in event, removing.");
						}
					}
					
					// Sync statuses are saved through their own CommitToDB after their old rows
					// were deleted above. Failures are logged per status.
					ne = m_palmSyncStatusList.elements();
					while (ne.hasMoreElements())
					{
						PalmSyncStatus status = (PalmSyncStatus)ne.nextElement();
						try
						{
							status.CommitToDB();
						}
						catch (Exception e)
						{
							OTPUtils.Log("Duplicate palm sync status for event, removing.");
						}
					}
			
					stmt.close();
					// Marks the event as stored, so the next CommitToDB issues an update without
					// calling CheckInDB.
					SetInDB(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				OTPServer.GetServer().GetDBAccess().UnlockEvents();
			}
        }
    }
}
