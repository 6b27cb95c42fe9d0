/*
 * Holds one scheduled alarm tied to an event, contact or to-do item, and converts it between the
 * in-memory fields and three stored forms: an XML element, a row in the alarm table with child
 * rows in alarmemailinfo, and a binary client message. Each reader must consume fields in the
 * order its writer produces them. SetAlarmContents mirrors GetAlarmContents,
 * SetContents(ResultSet) reads columns in the order CommitToDB inserts them, and ReadAsNeoObject
 * consumes exactly what WriteAsNeoObject writes. SetNextAlarmTime walks an event's occurrences to
 * find the next firing time, counting back by the advance notice. ReadFromDB, RemoveFromDB and
 * CommitToDB each run between LockAlarms and UnlockAlarms, with the unlock in a finally block.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Overrides the DBObject hooks GetPrimaryKey, GetTableName, ReadFromDB, RemoveFromDB and
 * CommitToDB; the read and remove overrides call the superclass while holding the alarm lock.
 */
public class OTPAlarm extends DBObject
{
    /**
     * Values for m_associatedType, naming the kind of item the alarm belongs to; InitFields starts
     * new alarms at kAlarmForEvent.
     */
    public static final short kAlarmForNone = 0;
    public static final short kAlarmForEvent = 1;
    public static final short kAlarmForContact = 2;
    public static final short kAlarmForToDo = 3;
    /**
     * Values for AlarmEmailInfo.m_type; only kSendToResource entries count in AlarmIsForMe, and
     * SetScheduledFor adds one of that type.
     */
    public static final short kSendToResource = 1;
    public static final short kSendToContact = 2;
    /**
     * Written as the first int of every binary message; ReadAsNeoObject reads that int and
     * discards it.
     */
    public static final int kAlarmMessageVersion = 2;
    /**
     * Default for m_Version, and the value WriteAsNeoObject writes as the second int in place of
     * m_Version.
     */
    public static final int kAlarmVersion = 1;
    private int m_Revision;
    private int m_Version;
    private String m_uniqueID;
    private short m_reconciled;
    private short m_associatedType;
    private String m_associatedItemUID;
    private String m_scheduledBy;
    private String m_scheduledFor;
    private Date m_scheduledOn;
    /**
     * Minutes before the occurrence start at which the alarm fires; the binary message carries
     * this value in seconds.
     */
    private int m_advanceNotice;
    private boolean m_bSoundAlarm;
    private boolean m_bDisplayAlarm;
    private boolean m_bSendEmailAlarm;
    private String m_SoundToPlay;
    /**
     * AlarmEmailInfo entries, stored as alarmemailinfo rows keyed by the alarm id and as nested
     * emailalarmto elements in XML.
     */
    private Vector m_sendAlarmList;
    /**
     * Start of the occurrence being alarmed; m_nextAlarmTime is the firing time, which
     * SetNextAlarmTime sets to this start minus the advance notice.
     */
    private Date m_alarmTime;
    private Date m_nextAlarmTime;
    // the m_reconciled field uses the following values
    private static final short kReconciled = 0;
    private static final short kChangedLocally = 1;
    private static final short kDeletedLocally = 2;
    private static final short kCreatedLocally = 3;
    private static final short kDeletedWhileReconciling = 4;
    private static final short kWaitingToBeDeleted = 5;
    
    OTPAlarm()
    {
        // Runs the DBObject constructor, then resets every field to its default.
        super(9);
        InitFields();
    }
    
    /**
     * Leaves m_uniqueID null, so InitID, SetUniqueID or one of the readers must supply an id
     * before IsValid, GetPrimaryKey or the writers use it.
     */
    public void InitFields()
    {
        // private fields
        m_Revision = 0;
        m_Version = kAlarmVersion;
        m_uniqueID = null;
        m_reconciled = kReconciled;
        m_associatedType = kAlarmForEvent;
        m_associatedItemUID = new String();
        m_scheduledBy = new String();
        m_scheduledFor = new String();
        m_scheduledOn = new Date();
        m_advanceNotice = 0;
        m_alarmTime = new Date();
        m_nextAlarmTime = new Date();
        m_bDisplayAlarm = true;
        m_bSendEmailAlarm = false;
        m_bSoundAlarm = false;
        m_SoundToPlay = new String();
        m_sendAlarmList = new Vector();
    }
    
    /**
     * Draws fresh GUIDs until the alarm store has no alarm with that id, so the id was unused when
     * it was checked; each pass of the loop costs one database lookup.
     */
    public void InitID()
    {
        GUID id = null;
        boolean bFound = true;
        while (bFound)
        {
            id = new GUID();
            if (OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(id.GetGUID()) == null)
            {
                bFound = false;
            }
        }
        m_uniqueID = id.GetGUID();
    }
    
    public boolean IsValid()
    {
        // Requires m_uniqueID to be non-null; an empty id counts as invalid.
        return (m_uniqueID.length() > 0);
    }
    
    public int GetRevision()
    {
        return m_Revision;
    }
    
    public void SetRevision(int revision)
    {
        m_Revision = revision;
    }
    
    /**
     * Raises the revision by one; CommitToDB stores the new value and every serialized form
     * carries it.
     */
    public void Revised()
    {
        m_Revision++;
    }
    
    public String GetUniqueID()
    {
        return m_uniqueID;
    }
    
    public void SetUniqueID(String id)
    {
        m_uniqueID = id;
    }
    
    public String GetScheduledBy()
    {
        return m_scheduledBy;
    }
    
    public void SetScheduledBy(String user)
    {
        m_scheduledBy = user;
    }
    
    public String GetScheduledFor()
    {
        return m_scheduledFor;
    }
    
    /**
     * Besides recording the recipient, appends a kSendToResource entry for that user, which is the
     * entry AlarmIsForMe looks for. Each call appends one more entry, and CommitToDB logs and
     * skips any recipient row whose insert fails.
     */
    public void SetScheduledFor(String user)
    {
        m_scheduledFor = user;
        AlarmEmailInfo sendToMe = new AlarmEmailInfo(user, kSendToResource);
        m_sendAlarmList.add(sendToMe);
    }
    
    public String GetScheduledForItem()
    {
        return m_associatedItemUID;
    }
    
    public void SetScheduledForItem(String itemID)
    {
        m_associatedItemUID = itemID;
    }
    
    public int GetItemType()
    {
        return m_associatedType;
    }
    
    /**
     * Takes one of the kAlarmFor values; the value is stored without a range check.
     */
    public void SetItemType(short type)
    {
        m_associatedType = type;
    }
    
    public Date GetScheduledOn()
    {
        return m_scheduledOn;
    }
    
    public void SetScheduledOn(Date createDate)
    {
        m_scheduledOn = createDate;
    }
    
    public boolean DisplayAlarm()
    {
        return m_bDisplayAlarm;
    }
    
    public Date GetNextAlarmTime()
    {
        return m_nextAlarmTime;
    }
    
    public void SetNextAlarmTime(Date nextTime)
    {
        m_nextAlarmTime = nextTime;
    }
    
    public int GetAdvanceNotice()
    {
        return m_advanceNotice;
    }
    
    public void SetAdvanceNotice(int advance)
    {
        m_advanceNotice = advance;
    }
    
    public Date GetAlarmTime()
    {
        return m_alarmTime;
    }
    
    public void SetAlarmTime(Date alarmTime)
    {
        m_alarmTime = alarmTime;
    }
    
    /**
     * An empty send list means the alarm counts as for the scheduled-for user. Otherwise it counts
     * only if some entry has type kSendToResource and an addressee exactly equal to
     * m_scheduledFor, compared case-sensitively. A kSendToContact entry for the same user does not
     * count.
     */
    public boolean AlarmIsForMe()
    {
        boolean bForMe = true;
        if (m_sendAlarmList.size() > 0)
        {
            bForMe = false;
            Enumeration e = m_sendAlarmList.elements();
            while (e.hasMoreElements())
            {
                AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
                if ((emailInfo.m_type == kSendToResource) && (emailInfo.m_addressee.equals(m_scheduledFor)))
                {
                    bForMe = true;
                    break;
                }
            }
        }
        return bForMe;
    }
    
    /**
     * Returns false and leaves both times unchanged when event is null. Otherwise it searches
     * occurrences from now up to the event's last time for the first one whose start minus
     * m_advanceNotice minutes is still in the future. For example, with 15 minutes of notice at
     * 09:50, a 10:00 occurrence gives 09:45, which has passed, so the search moves on; a 10:00
     * occurrence the next day gives 09:45 that day, stored in m_nextAlarmTime, with 10:00 in
     * m_alarmTime.
     */
    public boolean SetNextAlarmTime(OTPEvent event)
    {
        boolean bSuccessful = false;
        Date curTime = new Date();
        if (event != null)
        {
            Calendar cal = Calendar.getInstance();
            DateRange startRange = new DateRange(curTime, event.GetEventLastTime());
            EventOccurance nextOccur = event.GetNextOccurance(startRange);
            // Stops at the first usable occurrence, or when GetNextOccurance returns an empty
            // occurrence.
            while (!nextOccur.IsEmpty() && (!bSuccessful))
            {
                Date occurStart = nextOccur.GetStartDate();
                cal.setTime(occurStart);
                cal.add(Calendar.MINUTE, -m_advanceNotice);
                if (cal.getTime().after(curTime))
                {
                    m_nextAlarmTime = cal.getTime();
                    m_alarmTime = occurStart;
                    bSuccessful = true;
                }
                // now, get the next one not included in this range
                cal.setTime(nextOccur.GetEndDate());
                // Starting the next search one second after this occurrence ends keeps
                // GetNextOccurance from returning the same occurrence again, which would loop
                // forever.
                cal.add(Calendar.SECOND, 1);
                startRange.SetStartDate(cal.getTime());
                nextOccur = event.GetNextOccurance(startRange);
            }
            // With no future occurrence left, the next alarm time is pinned to now and m_alarmTime
            // keeps its old value; the false return reports this to the caller.
            if (!bSuccessful)
            {
                // the alarm has timed out
                m_nextAlarmTime = curTime;
            }
        }
        return bSuccessful;
    }
    
    /**
     * Returns false only when m_nextAlarmTime is later than the end of the range; a time inside
     * the range, or at or before its start, gives true. For a range of 10:00 to 11:00, a next
     * alarm at 10:30 or at 09:00 gives true, and one at 11:30 gives false.
     */
    public boolean TimesIntersect(DateRange dtRange)
    {
        if (m_nextAlarmTime.getTime() > dtRange.GetStartDate().getTime())
        {
            if ((dtRange.GetStartDate().getTime() > m_nextAlarmTime.getTime()) || 
                (m_nextAlarmTime.getTime() > dtRange.GetEndDate().getTime()))
            {
                return false;
            }
        }
        return true;
    }
    
    public String GetContents()
    {
        // Builds a document whose root element is named alarm and fills it through
        // GetAlarmContents; toString returns this same XML.
        XMLString ds = new XMLString("alarm");
        GetAlarmContents(new XMLElement(ds.GetRootElement()));
        return ds.toString();
    }
    
    public void GetAlarmContents(XMLElement intoElement)
    {
        // These attribute names are the ones SetAlarmContents reads back, so renaming one on only
        // one side loses that field.
        intoElement.SetAttribute("revision", m_Revision);
        intoElement.SetAttribute("version", m_Version);
        intoElement.SetAttribute("alarmid", m_uniqueID);
        intoElement.SetAttribute("reconciled", m_reconciled);
        intoElement.SetAttribute("itemtype", m_associatedType);
        intoElement.SetAttribute("itemid", m_associatedItemUID);
        intoElement.SetAttribute("scheduledby", m_scheduledBy);
        intoElement.SetAttribute("scheduledfor", m_scheduledFor);        
        intoElement.SetAttribute("scheduledon", m_scheduledOn);
        intoElement.SetAttribute("advancenotice", m_advanceNotice);//minutes prior to event
        intoElement.SetAttribute("origalarm", m_alarmTime);
        intoElement.SetAttribute("nextalarm", m_nextAlarmTime);
        intoElement.SetAttribute("displayalarm", m_bDisplayAlarm);
        intoElement.SetAttribute("sendemailalarm", m_bSendEmailAlarm);
        intoElement.SetAttribute("soundalarm", m_bSoundAlarm);
        intoElement.SetAttribute("soundtoplay", m_SoundToPlay);
        // This server's locale and time zone are stored so that SetAlarmContents can parse the
        // date attributes with the writer's format.
        intoElement.SetAttribute("locale", XMLElement.GetDefaultLocaleName());
        intoElement.SetAttribute("timezone", XMLElement.GetDefaultTimeZoneID());
        
        Enumeration e = m_sendAlarmList.elements();
        while (e.hasMoreElements())
        {
            AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
            // Each recipient becomes its own emailalarmto child, created from the owning document,
            // which getElementsByTagName finds when the XML is read back.
            Element addressee = intoElement.GetElement().getOwnerDocument().createElement("emailalarmto");
            emailInfo.GetContents(new XMLElement(addressee));
            intoElement.GetElement().appendChild(addressee);
        }
    }
    
    /**
     * Produces a display element instead of the round-trip form: only the id, the occurrence
     * start, the advance notice split into parts, the creator and the creation date. Dates are
     * formatted with the caller's dateFormat.
     */
    public void GetAlarmContents(Element intoElement, SimpleDateFormat dateFormat)
    {
        intoElement.setAttribute("id", m_uniqueID);
        intoElement.setAttribute("startbefore", dateFormat.format(m_alarmTime));
        // split the advance notice (in minutes) into days, hours and minutes
        int nDays = m_advanceNotice/1440;
        // For 1505 minutes, dividing by 1440 gives 1 day, the remaining 65 minutes give 1 hour,
        // and 5 minutes are left over.
        int nHours = (m_advanceNotice - (nDays * 1440))/60;
        int nMinutes = m_advanceNotice - (nDays * 1440) - (nHours * 60);
        intoElement.setAttribute("days", Integer.toString(nDays));
        intoElement.setAttribute("hours", Integer.toString(nHours));
        String minutesString;
        // Single-digit minutes get a leading zero, so 5 becomes "05"; days and hours are written
        // without padding.
        if (nMinutes < 10)
        {
            StringBuffer strBuf = new StringBuffer("0");
            strBuf.append(Integer.toString(nMinutes));
            minutesString = strBuf.toString();
        }
        else
        {
            minutesString = Integer.toString(nMinutes);
        }
        intoElement.setAttribute("minutes", minutesString);
        intoElement.setAttribute("scheduledby", m_scheduledBy);
        intoElement.setAttribute("scheduledon", dateFormat.format(m_scheduledOn));
    }
    
    /**
     * Parses the XML string and loads the fields from its root element; ndbVersion decides how the
     * date attributes are parsed.
     */
    public void SetContents(String newContent, boolean bImport, int ndbVersion)
    {
        XMLString ds = new XMLString();
        ds.parse(newContent);
        
        SetAlarmContents(new XMLElement(ds.GetRootElement()), ndbVersion);
    }
    
    public void SetAlarmContents(XMLElement fromElement, int ndbVersion)
    {
        String localeName = fromElement.GetAttribute("locale");
        String timeZoneName = fromElement.GetAttribute("timezone");
        // The database version picks the date parser: below 3 the old format, below 8 the form
        // that takes numeric arguments, and from 8 on the locale and time zone alone. For example,
        // version 5 takes the middle branch.
        if (ndbVersion < 3)
        {
            fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
        }
        else if (ndbVersion < 8)
        {
            fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
        }
        else
        {
            fromElement.SetDateFormat(localeName, timeZoneName);
        }
        // Fields are read only after the date format is set above, because the scheduledon,
        // origalarm and nextalarm attributes are parsed through it.
        m_Revision = fromElement.GetAttributeAsInteger("revision");
        m_Version = fromElement.GetAttributeAsInteger("version");
        m_uniqueID = fromElement.GetAttribute("alarmid");
        m_reconciled = fromElement.GetAttributeAsShort("reconciled");
        m_associatedItemUID = fromElement.GetAttribute("itemid");
        m_associatedType = fromElement.GetAttributeAsShort("itemtype");
        m_scheduledBy = fromElement.GetAttribute("scheduledby");
        m_scheduledFor = fromElement.GetAttribute("scheduledfor");
        m_scheduledOn = fromElement.GetAttributeAsDate("scheduledon");
        m_advanceNotice = fromElement.GetAttributeAsInteger("advancenotice");
        m_alarmTime = fromElement.GetAttributeAsDate("origalarm");
        m_nextAlarmTime = fromElement.GetAttributeAsDate("nextalarm");
        m_bSoundAlarm = fromElement.GetAttributeAsBoolean("soundalarm");
        m_bDisplayAlarm = fromElement.GetAttributeAsBoolean("displayalarm");
        m_bSendEmailAlarm = fromElement.GetAttributeAsBoolean("sendemailalarm");
        m_SoundToPlay = fromElement.GetAttribute("soundtoplay");
        
        // get the email people
        NodeList nodes = fromElement.GetElement().getElementsByTagName("emailalarmto");
        // The list is replaced, not merged, so recipients held before the call are dropped;
        // getElementsByTagName searches all descendants, not only direct children.
        m_sendAlarmList = new Vector();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element addresseeElement = (Element) nodes.item(i);
            AlarmEmailInfo addressee = new AlarmEmailInfo();
            addressee.SetContents(new XMLElement(addresseeElement));
            m_sendAlarmList.add(addressee);
        }
    }
    
    /**
     * Column positions match the value order CommitToDB uses for its insert, from the id at 1 to
     * the next alarm time at 16. Dates are epoch milliseconds, and text columns written with
     * EncodeCharactersForSQL are read back through DecodeCharactersForSQL.
     */
    public void SetContents(ResultSet rs) throws SQLException
    {   
        m_uniqueID = rs.getString(1);
        m_Revision = rs.getInt(2);
        m_Version = rs.getInt(3);
        m_reconciled = rs.getShort(4);
        m_associatedType = rs.getShort(5);
        m_associatedItemUID = rs.getString(6);
        m_scheduledBy = OTPUtils.DecodeCharactersForSQL(rs.getString(7));
        m_scheduledFor = OTPUtils.DecodeCharactersForSQL(rs.getString(8));
        m_scheduledOn = new Date(rs.getLong(9));
        m_advanceNotice = rs.getInt(10);
        m_bSoundAlarm = rs.getBoolean(11);
        m_bDisplayAlarm = rs.getBoolean(12);
        m_bSendEmailAlarm = rs.getBoolean(13);
        m_SoundToPlay = OTPUtils.DecodeCharactersForSQL(rs.getString(14));
        m_alarmTime = new Date(rs.getLong(15));
        m_nextAlarmTime = new Date(rs.getLong(16));
        
        // Recipients come from a second query keyed on GetPrimaryKey, so m_uniqueID from column 1
        // must already be set, as it is above.
        m_sendAlarmList = new Vector();
        // get the email people
        
        Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
        try
        {
            StringBuffer selectString = new StringBuffer("select * from alarmemailinfo");
            selectString.append(" where alarmid = ");
            selectString.append(GetPrimaryKey());
            // execute returns true only when the statement yields a result set.
            if (stmt.execute(selectString.toString()))
            {
                ResultSet rs2 = stmt.getResultSet();
                while (rs2.next())
                {
                    AlarmEmailInfo info = new AlarmEmailInfo();
                    info.SetContents(rs2);
                    m_sendAlarmList.add(info);
                }
            } 
        }
        finally
        {
            // Closing in finally keeps a failed query or row read from leaving the statement open;
            // the caller still owns rs.
            stmt.close();
        }
    } 
    
    public String toString()
    {
        return GetContents();
    }
    
    /**
     * Reads fields in exactly the order WriteAsNeoObject writes them, with each string sent as an
     * int length followed by that many characters. The leading message version is read and
     * dropped, and the method returns true, with read failures surfacing as IOException.
     */
    public boolean ReadAsNeoObject(OTPMessage message) throws IOException
    {
        message.readInt();
        m_Version = message.readInt();
        m_Revision = message.readInt();
        
        long nTimeMillis = message.readLong();
        // Client times are converted through OTPUtils here and in WriteAsNeoObject.
        m_nextAlarmTime = OTPUtils.DateFromClientTime(nTimeMillis);
        nTimeMillis = message.readLong();
        m_alarmTime = OTPUtils.DateFromClientTime(nTimeMillis);
        m_bSoundAlarm = message.readBoolean();
        m_bDisplayAlarm = message.readBoolean();
        m_bSendEmailAlarm = message.readBoolean();
        
        int nLen = message.readInt();
        m_SoundToPlay = message.readString(nLen);
        // Integer division drops any leftover seconds, so 930 seconds becomes 15 minutes.
        m_advanceNotice = message.readInt() / 60;   // was converted to seconds on delivery
        
        // alarm id
        nLen = message.readInt();
        m_uniqueID = message.readString(nLen);
        
        m_associatedType = message.readShort();
        
        // alarm for id
        nLen = message.readInt();
        m_associatedItemUID = message.readString(nLen);
        
        int nCount = message.readInt();
        m_sendAlarmList = new Vector();
        // nCount comes from the message; each entry is a length-prefixed addressee followed by its
        // short type.
        for (int i = 0; i < nCount; i++)
        {
            nLen = message.readInt();
            String addressee = message.readString(nLen);
            short type = message.readShort();
            AlarmEmailInfo emailInfo = new AlarmEmailInfo(addressee, type);
            m_sendAlarmList.add(emailInfo);
        }
        
        nTimeMillis = message.readLong();
        m_scheduledOn = OTPUtils.DateFromClientTime(nTimeMillis);
        
        // creator and owner info - client pumps this out
        OTPUser streamOwner = new OTPUser();
        // Full user records are streamed, but only the user names are kept for scheduledBy and
        // scheduledFor.
        streamOwner.ReadAsNeoObject(message);
        m_scheduledBy = streamOwner.GetUserName();
        
        streamOwner = new OTPUser();
        streamOwner.ReadAsNeoObject(message);
        m_scheduledFor = streamOwner.GetUserName();
        
        m_reconciled = message.readShort();
        
        // reserve space - 8 ints (32 bytes)
        int expansionLongs = 8;
        // Reading the reserved trailer leaves the stream positioned after this alarm for whatever
        // follows.
        while (expansionLongs-- > 0)
        {
            message.readInt();
        }
        return true;
    }
    
    /**
     * Writes the class version constants instead of m_Version, then each field in the order
     * ReadAsNeoObject expects.
     */
    public void WriteAsNeoObject(OTPMessage message) throws IOException
    {
        message.writeInt(kAlarmMessageVersion);
        message.writeInt(kAlarmVersion);
        message.writeInt(m_Revision);
        
        message.writeLong(OTPUtils.LongClientTimeFromDate(m_nextAlarmTime));
        message.writeLong(OTPUtils.LongClientTimeFromDate(m_alarmTime));
        message.writeBoolean(m_bSoundAlarm);
        message.writeBoolean(m_bDisplayAlarm);
        message.writeBoolean(m_bSendEmailAlarm);
        
        // Each string goes out as its length followed by writeString with the same count; an empty
        // string sends a length of zero.
        message.writeInt(m_SoundToPlay.length());
        message.writeString(m_SoundToPlay, m_SoundToPlay.length());
        // For example, 15 minutes goes out as 900.
        message.writeInt(m_advanceNotice * 60);   // to seconds
        
        // alarm id
        message.writeInt(m_uniqueID.length());
        message.writeString(m_uniqueID, m_uniqueID.length());
        
        // alarm type
        message.writeShort(m_associatedType);
        
        // associated item id
        message.writeInt(m_associatedItemUID.length());
        message.writeString(m_associatedItemUID, m_associatedItemUID.length());
        
        // send list
        message.writeInt(m_sendAlarmList.size());
        // The count is written first so the reader knows how many addressee and type pairs follow.
        Enumeration e = m_sendAlarmList.elements();
        while (e.hasMoreElements())
        {
            AlarmEmailInfo emailInfo = (AlarmEmailInfo) e.nextElement();
            message.writeInt(emailInfo.m_addressee.length());
            message.writeString(emailInfo.m_addressee, emailInfo.m_addressee.length());
            message.writeShort(emailInfo.m_type);
        }
        
        message.writeLong(OTPUtils.LongClientTimeFromDate(m_scheduledOn));
        // creator info - client pumps this out
        OTPUser scheduledBy = OTPServer.GetServer().GetUserMain(m_scheduledBy);
        scheduledBy.WriteAsNeoObject(message);
        OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(m_scheduledFor);
        scheduledFor.WriteAsNeoObject(message);
        // also the reconcile information
        message.writeShort(m_reconciled);
        
        // Eight zero ints fill the trailer that ReadAsNeoObject skips.
        int expansionLongs = 8;
        while (expansionLongs-- > 0)
        {
            message.writeInt(0);
        }
    }
    
    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String EscapeQuotes(String value)
    {
        // For example, it's becomes it''s, and a null value stays null.
        return (value == null) ? null : value.replace("'", "''");
    }
    
    /* implement superclass DBObject methods */
    public String GetPrimaryKey()
    {
        // Returns the id as a quoted SQL literal, so ab'c becomes 'ab''c'. It is used in where
        // clauses for both the alarm table and alarmemailinfo, and as the first value of each
        // insert.
        StringBuffer strBuffer = new StringBuffer("'");
        strBuffer.append(EscapeQuotes(m_uniqueID));
        strBuffer.append("'");
        return strBuffer.toString();
    }

    public String GetTableName()
    {
        return GetOTPAlarmTableName();
    }
    
    /**
     * Passes false to LockAlarms, where the write paths pass true; the finally block releases the
     * lock even if the superclass read throws.
     */
    public void ReadFromDB()
    {
        try
        {
            // lock the alarms for reading from the db
            OTPServer.GetServer().GetDBAccess().LockAlarms(false);
            super.ReadFromDB();
        }
        finally
        {
            OTPServer.GetServer().GetDBAccess().UnlockAlarms();
        }
    } 
    
    public void RemoveFromDB()
    {
        try
        {
            // Recipient rows are deleted first, then super.RemoveFromDB removes the alarm row, all
            // under one lock.
            OTPServer.GetServer().GetDBAccess().LockAlarms(true);
            
            // Without a local connection the child delete is skipped and only the superclass
            // removal runs; if the child delete fails, the error is printed and removal still goes
            // ahead.
            if (OTPLocalDB.m_dbConnection != null)
            {
                try
                {
                    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                    StringBuffer sqlStr = new StringBuffer("delete from alarmemailinfo");
                    sqlStr.append(" where alarmid = ");
                    sqlStr.append(GetPrimaryKey());
                    stmt.executeUpdate(sqlStr.toString());
                    stmt.close();
                    stmt = null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            super.RemoveFromDB();
        }
        finally
        {
            OTPServer.GetServer().GetDBAccess().UnlockAlarms();
        }
    }
    
    public void CommitToDB()
    {
        String tableName = GetTableName();
        // An empty table name makes the commit do nothing.
        if (tableName.length() > 0)
        {
            try
            {
                OTPServer.GetServer().GetDBAccess().LockAlarms(true);
                
                // InDB is tested again after CheckInDB to choose between update and insert.
                if (!InDB()) 
                {
                    CheckInDB();
                }
                // Dates are stored as epoch milliseconds and booleans as 1 or 0, matching what
                // SetContents(ResultSet) reads with getLong and getBoolean.
                String scehduledOnTimeString = Long.toString(m_scheduledOn.getTime());
                String alarmTimeString = Long.toString(GetAlarmTime().getTime());
                String nextAlarmTimeString = Long.toString(GetNextAlarmTime().getTime());
                String ownernameContent = OTPUtils.EncodeCharactersForSQL(GetScheduledBy());
                String usernameContent = OTPUtils.EncodeCharactersForSQL(GetScheduledFor());
                String soundToPlay = OTPUtils.EncodeCharactersForSQL(m_SoundToPlay);
                String bSoundAlarmString = m_bSoundAlarm ? "1" : "0";
                String bDisplayAlarmString = m_bDisplayAlarm ? "1" : "0";
                String bSendAlarmString = m_bSendEmailAlarm ? "1" : "0";
                StringBuffer sqlCommand;
                
                Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                
                // The trailing numbers in the comments below are the column positions that
                // SetContents(ResultSet) reads.
                if (InDB()) 
                {
                    sqlCommand = new StringBuffer("update ");
                    sqlCommand.append(GetTableName());
                    sqlCommand.append(" set revision = "); 
                    sqlCommand.append(Integer.toString(m_Revision)); 
                    sqlCommand.append(", version = "); 
                    sqlCommand.append(Integer.toString(m_Version));
                    sqlCommand.append(", reconciled = ");
                    sqlCommand.append(Short.toString(m_reconciled));
                    sqlCommand.append(", ");  // 4
                    sqlCommand.append("alarmedItemType = ");
                    sqlCommand.append(Short.toString(m_associatedType));
                    sqlCommand.append(", ");  
                    sqlCommand.append("alarmedItemID = '");
                    sqlCommand.append(EscapeQuotes(m_associatedItemUID));
                    sqlCommand.append("', "); // 6
                    sqlCommand.append("alarmCreator = '");
                    sqlCommand.append(ownernameContent);
                    sqlCommand.append("', "); // 7
                    sqlCommand.append("alarmFor = '"); //8
                    sqlCommand.append(usernameContent);
                    sqlCommand.append("', ");
                    sqlCommand.append("createdOn = ");
                    sqlCommand.append(scehduledOnTimeString);// 9
                    sqlCommand.append(", ");
                    sqlCommand.append("advanceNotice = ");
                    sqlCommand.append(Integer.toString(m_advanceNotice)); // 10
                    sqlCommand.append(", ");
                    sqlCommand.append("soundAlarm = ");
                    sqlCommand.append(bSoundAlarmString);// 11
                    sqlCommand.append(", ");
                    sqlCommand.append("displayAlarm = ");
                    sqlCommand.append(bDisplayAlarmString);// 12
                    sqlCommand.append(", ");
                    sqlCommand.append("sendEmailAlarm = ");
                    sqlCommand.append(bSendAlarmString);// 13
                    sqlCommand.append(", ");
                    sqlCommand.append("soundToPlay = '");
                    sqlCommand.append(soundToPlay);
                    sqlCommand.append("', ");// 14
                    sqlCommand.append("alarmTime = ");
                    sqlCommand.append(alarmTimeString);
                    sqlCommand.append(", ");// 15
                    sqlCommand.append("nextAlarmTime = ");
                    sqlCommand.append(nextAlarmTimeString); // 16
                    sqlCommand.append(" where id = ");
                    sqlCommand.append(GetPrimaryKey()); // 17
                    stmt.executeUpdate(sqlCommand.toString());
                } 
                else 
                {
                    // Values are positional with no column list, so their order must match the
                    // table's column order, which is also the order SetContents(ResultSet) reads.
                    sqlCommand = new StringBuffer("insert into ");
                    sqlCommand.append(GetTableName());
                    sqlCommand.append(" values (");
                    sqlCommand.append(GetPrimaryKey()); // 1
                    sqlCommand.append(", ");
                    sqlCommand.append(Integer.toString(m_Revision));
                    sqlCommand.append(", ");  // 2
                    sqlCommand.append(Integer.toString(m_Version));
                    sqlCommand.append(", ");  // 3
                    sqlCommand.append(Integer.toString(m_reconciled));
                    sqlCommand.append(", ");  // 4
                    sqlCommand.append(Integer.toString(m_associatedType));
                    sqlCommand.append(", ");  // 5
                    sqlCommand.append("'");
                    sqlCommand.append(EscapeQuotes(m_associatedItemUID));
                    sqlCommand.append("', "); // 6
                    sqlCommand.append("'");
                    sqlCommand.append(ownernameContent);
                    sqlCommand.append("' , "); // 7
                    sqlCommand.append("'");
                    sqlCommand.append(usernameContent);
                    sqlCommand.append("', "); //8
                    sqlCommand.append(scehduledOnTimeString);// 9
                    sqlCommand.append(", ");
                    sqlCommand.append(Integer.toString(m_advanceNotice)); // 10
                    sqlCommand.append(", ");
                    sqlCommand.append(bSoundAlarmString);// 11
                    sqlCommand.append(", ");
                    sqlCommand.append(bDisplayAlarmString);// 12
                    sqlCommand.append(", ");
                    sqlCommand.append(bSendAlarmString);// 13
                    sqlCommand.append(", ");
                    sqlCommand.append("'");
                    sqlCommand.append(soundToPlay);
                    sqlCommand.append("', ");// 14
                    sqlCommand.append(alarmTimeString);
                    sqlCommand.append(", ");// 15
                    sqlCommand.append(nextAlarmTimeString); // 16
                    sqlCommand.append(")");
                    stmt.execute(sqlCommand.toString());
                }
                
                // then delete all the existing email info for this alarm, once the alarm itself is saved
                sqlCommand = new StringBuffer("delete from alarmemailinfo");
                sqlCommand.append(" where alarmid = ");
                sqlCommand.append(GetPrimaryKey());
                stmt.execute(sqlCommand.toString());
                
                // Insert all the email info back in
                Enumeration ne = m_sendAlarmList.elements();
                while (ne.hasMoreElements())
                {
                    AlarmEmailInfo info = (AlarmEmailInfo) ne.nextElement();
                    // Each insert can fail on its own; a failing row, such as a repeated
                    // addressee, is logged and skipped while the remaining rows are still written.
                    try
                    {
                        sqlCommand = new StringBuffer("insert into alarmemailinfo");
                        sqlCommand.append(" values (");
                        sqlCommand.append(GetPrimaryKey());
                        sqlCommand.append(", '");
                        sqlCommand.append(OTPUtils.EncodeCharactersForSQL(info.m_addressee));
                        sqlCommand.append("', ");
                        sqlCommand.append(Short.toString(info.m_type));
                        sqlCommand.append(")");
                        stmt.execute(sqlCommand.toString());
                    }
                    catch (SQLException e)
                    {
                        OTPUtils.Log("Duplicate email alarm, removing");
                    }
                }
                stmt.close();
                stmt = null;
                // Reached only when every statement above succeeded; on any other exception the
                // stack trace is printed, the flag stays as it was, and the finally block still
                // releases the lock.
                SetInDB(true);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                OTPServer.GetServer().GetDBAccess().UnlockAlarms();
            }
        }
    }
    
    /**
     * Static, so the table name is available without an instance; GetTableName returns the same
     * value.
     */
    public static String GetOTPAlarmTableName()
    {
        return "otpalarms";
    }
}
