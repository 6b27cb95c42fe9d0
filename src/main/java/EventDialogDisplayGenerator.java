/*
 * Renders the add, edit or view event dialog as XML. Setters called before CreateXML choose
 * access, recurrence scope, drag flag, original times, sub-dialog, selected group, alarm state,
 * conflicts and error text. CreateXML then adds these to the base action param and appends the
 * lists file, keyword, group and label lists, a user pick list filtered by sharing permissions,
 * the event itself, an optional alarm block and one conflict element per EventConflict. All times
 * are formatted in the session's time zone.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
      Generate XML for dialogs concerned with adding/editing/viewing events
*/

public class EventDialogDisplayGenerator extends DialogDisplayGenerator
{
    /**
     * Name of the param carrying the browser name given to the constructor.
     */
    public static final String HTTP_BROWSER = "browser";
    public static final String XML_ACCESS = "access";
    public static final String XML_USERS = "users";
    public static final String XML_USER = "user";
    
    public static final String XML_GROUP = "group";

    public static final String XML_EMAIL = "email";

    public static final String XML_RECURCODE = "recurcode";
    public static final String XML_DRAG = "drag";
    public static final String XML_EVENT = "event";
    public static final String XML_CONFLICT = "conflict";
    public static final String XML_CONFLICT_NAME = "conflictname";
    public static final String XML_START = "start";
    public static final String XML_END = "end";
    public static final String XML_ORIGSTART = "origstart";
    public static final String XML_ORIGEND = "origend";
    public static final String XML_DAYSTART = "daystart";
    public static final String XML_DAYEND = "dayend";
    public static final String XML_SUBDIALOG = "subdialog";
    public static final String XML_GROUPNAME = "groupname";

    public static final String XML_ALARM = "alarm";
    public static final String XML_ACTIVE = "active";
    public static final String XML_ALARM_TO = "alarmto";
    public static final String XML_ALARM_AVAIL = "alarmavail";
    public static final String XML_MYALARM = "myalarm";
    public static final String XML_SETALARM = "setalarm";
    public static final String XML_ALLOWCONFLICTS = "conflictsok";

    public static final String XML_ERRMSG = "errmsg";
    public static final String XML_CONTACTSACTIVE = "contactsactive";
    public static final String XML_CUSTOM1 = "custom1";
    public static final String XML_CUSTOM2 = "custom2";

    /**
     * Month/day/two-digit year, a literal T, then 12-hour time with an AM/PM marker; used only for
     * conflict start and end.
     */
    public static final String CONFLICT_DATE_TIME_PATTERN = "MM/dd/yy'T'hh:mm a";

    private String m_eventAction;
    private OTPEvent m_event;
    // access granted for the purposes of this creation
    private String m_access = "Edit";
    private String m_recurcode = "all";
    private String m_drag = "false";
    /**
     * When null, CreateXML writes no conflict elements.
     */
    private Vector m_conflicts = null;

    private String m_origStart = "";
    private String m_origEnd = "";
    private String m_subDialog = "none";

    private String m_browserName;

    // which group is selected for the user select list
    private String m_selectedGroup = "All";

    // alarms for this dialog
    private OTPAlarm m_myAlarm = null;

    /**
     * Written as "yes" or "no" on the alarm element, and used only when m_myAlarm is set.
     */
    private boolean m_bAlarmActive = true;
    /**
     * Usernames compared against GetUserName; each is written as an alarmto with myalarm "yes" and
     * is excluded from the available list.
     */
    private Vector m_sendToAlarms = new Vector();
    /**
     * Usernames written as alarmto with myalarm "no"; they are also excluded from the available
     * list.
     */
    private Vector m_otherAlarms = new Vector();

    private String m_errMsg = "";

    protected SimpleDateFormat m_dateTimeFormat = null;
    protected SimpleDateFormat m_conflictDateTimeFormat = null;

    public EventDialogDisplayGenerator(ClientSession session,String eventAction,
                                       OTPEvent event,String browserName)
    {
        super(session);
        m_eventAction = eventAction;
        m_event = event;
        m_browserName = browserName;

        // Abbreviated month, day, four-digit year, a literal T and 12-hour time; used for the
        // event and alarm contents.
        m_dateTimeFormat =
            new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
        m_conflictDateTimeFormat =
            new SimpleDateFormat(CONFLICT_DATE_TIME_PATTERN);

        // Both formats get a calendar in the session's time zone, so every time in the XML is
        // client-local.
        Calendar clientCal = Calendar.getInstance(m_session.GetTimeZone());
        m_dateTimeFormat.setCalendar(clientCal);
        m_conflictDateTimeFormat.setCalendar(clientCal);
    }

    public void SetAccess(String access)
    {
        m_access = access;
    }

    public void SetRecur(String recurcode)
    {
        m_recurcode = recurcode;
    }

    public void SetDrag(String drag)
    {
        m_drag = drag;
    }

    public void SetConflicts(Vector conflictlist)
    {
        m_conflicts = conflictlist;
    }

    public void SetOrigStartEnd(String origStart,String origEnd)
    {
        m_origStart = origStart;
        m_origEnd = origEnd;
    }

    public void SetSubDialog(String subDialog)
    {
        m_subDialog = subDialog;
    }

    public void SetGroupSel(String groupName) {
        m_selectedGroup = groupName;
    }

    public void SetAlarm(OTPAlarm myAlarm,boolean bActive) {
        m_myAlarm = myAlarm;
        m_bAlarmActive = bActive;
    }

    public void SetSendToAlarms(Vector users) {
        m_sendToAlarms = users;
    }

    public void SetExistingAlarms(Vector users) {
        m_otherAlarms = users;
    }

    public void SetErrMsg(String msg) {
        m_errMsg = msg;
    }

    public String GetRootName()
    {
        return "eventdialog";
    }

    /**
     * The action path alone marks a new event; otherwise access decides, and any value other than
     * "View" reads "Edit Event". The base CreateXML calls this, so SetAccess must come before
     * CreateXML.
     */
    public String GetDisplayName()
    {
        String name;
        if (m_eventAction.equals("/otweb/OTPClientNewEvent"))
            name = "New Event";
        else if (m_access.equals("View"))
            name = "View Event";
        else
            name = "Edit Event";
        return name;
    }

    public String GetAction()
    {
        return m_eventAction;
    }

    /**
     * Order matters here: super.CreateXML creates the root, the params and m_actionElement that
     * every later step uses, and children are appended to the root in the order they are built.
     */
    public void CreateXML(Document xmlDoc)
    {
        super.CreateXML(xmlDoc);

        Element rootE = xmlDoc.getDocumentElement();
        Element paramsE = GetHttpParamsElement();

        Element browserElement = xmlDoc.createElement(XML_PARAM);
        browserElement.setAttribute(XML_NAME,HTTP_BROWSER);
        browserElement.setAttribute(XML_VALUE,m_browserName);
        paramsE.appendChild(browserElement);

        // Dialog state travels as extra attributes on the action param rather than as separate
        // params.
        m_actionElement.setAttribute(XML_ACCESS,m_access);
        m_actionElement.setAttribute(XML_RECURCODE,m_recurcode);
        m_actionElement.setAttribute(XML_DRAG,m_drag);

        m_actionElement.setAttribute(XML_ORIGSTART,m_origStart);
        m_actionElement.setAttribute(XML_ORIGEND,m_origEnd);
        // Day start and end are the session's view settings, written as integers.
        m_actionElement.setAttribute(XML_DAYSTART,Integer.toString(m_session.GetViewStart()));
        m_actionElement.setAttribute(XML_DAYEND,Integer.toString(m_session.GetViewEnd()));
        m_actionElement.setAttribute(XML_SUBDIALOG,m_subDialog);
        m_actionElement.setAttribute(XML_GROUPNAME,m_selectedGroup);
        m_actionElement.setAttribute(XML_ERRMSG,m_errMsg);
        m_actionElement.setAttribute(XML_CONTACTSACTIVE,
                                     Boolean.toString(m_Server.ContactsActive()));


        // if custom fields 1 and 2 have been named, they show up in the
        // dialog.

        OTPCustomField field =
            OTPServer.GetServer().GetDBAccess().
            GetOTPCustomField(1,(short) 1);

        // A field is shown only when it exists and has been renamed from the default "Enter Name";
        // otherwise the attribute is omitted. The short argument here is 1, while
        // AddCustomFieldList passes 0.
        if (field != null && !field.GetName().equals("Enter Name")) {
            m_actionElement.setAttribute(XML_CUSTOM1,field.GetName());
        }

        field =
            OTPServer.GetServer().GetDBAccess().
            GetOTPCustomField(2,(short) 1);

        if (field != null && !field.GetName().equals("Enter Name")) {
            m_actionElement.setAttribute(XML_CUSTOM2,field.GetName());
        }

        // A deep import copies the shared lists document into this one, so the static original is
        // left untouched; the step is skipped when Initialize did not load it.
        if (m_listsXMLDoc != null && m_listsXMLDoc.getDocumentElement() != null)
        {
            Node n = xmlDoc.importNode(m_listsXMLDoc.getDocumentElement(),true);
            rootE.appendChild(n);
        }

        // One list element holds keywords and groups, and later categories and custom fields;
        // labels go into their own labellist under the root.
        Element listE = xmlDoc.createElement(XML_LIST);
        rootE.appendChild(listE);
        AddKeywordList(xmlDoc,listE,false);
        AddGroupList(xmlDoc,listE);
        AddLabelList(xmlDoc,rootE,false);

        Element usersE = xmlDoc.createElement(XML_USERS);
        rootE.appendChild(usersE);

        String loggedUser = m_session.GetUsername();

        // A null server name means the user list is not filtered by server.
        String serverName = m_Server.GetServerName();

        // fill in user select 
        try
        {
            OTPUserIterator useriter =
                m_Server.GetDBAccess().GetOTPUserIterator(true,false);

            while (useriter.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                OTPUser otpUser = (OTPUser)useriter.nextElement();

                // Looks up each candidate's sharing toward the logged-in user, qualified by this
                // server's name.
                OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(),
                                                                                     new OTPName(loggedUser,
                                                                                                 m_Server.    
                                                                                                 GetServerName()));

                // A user is listed only when every condition holds: same server (or none set), the
                // slip allows adding events, the user is not already an attendee, and the user's
                // group matches the selection or "All" is selected. For example, with "Sales"
                // selected, a permitted non-attendee in "Support" is left out.
                if ((serverName == null || otpUser.GetServerName().equals(serverName)) &&
                    sessionuserSlip.CanAddEvents() && !m_event.ContainsAttendee(otpUser) &&
                    (m_selectedGroup.equals("All") || 
                     m_selectedGroup.equals(otpUser.GetGroupName()))) {
                        
                    String userName = otpUser.GetUserName();
                    String groupName = otpUser.GetGroupName();

                    Element listItemE = xmlDoc.createElement(XML_USER);
                    listItemE.setAttribute(XML_NAME,userName);
                    listItemE.setAttribute(XML_GROUP,groupName);
                    // Tells the client whether the logged-in user may also set alarms for this
                    // user.
                    listItemE.setAttribute(XML_SETALARM,
                                           Boolean.toString(sessionuserSlip.CanAddAlarms()));
                    usersE.appendChild(listItemE);
                }
            }
            useriter.close();
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting users for event dialog "+e.toString());
        }

        // Category and custom field lists are added only when contacts are active.
        if (OTPServer.GetServer().ContactsActive()) {
            AddCategoryList(xmlDoc,listE);
            AddCustomFieldList(xmlDoc,listE);
        }

        Element eventE = xmlDoc.createElement(XML_EVENT);
        // Fills the event element using the client-zone date format and the logged-in user's name.
        m_event.GetEventContents(eventE,m_dateTimeFormat,loggedUser,false);
        rootE.appendChild(eventE);

        // The alarm block is written only after SetAlarm has supplied a non-null alarm, and it is
        // nested inside the event element.
        if (m_myAlarm != null) {
            Element alarmE = xmlDoc.createElement(XML_ALARM);
            alarmE.setAttribute(XML_ACTIVE,m_bAlarmActive?"yes":"no");

            m_myAlarm.GetAlarmContents(alarmE,m_dateTimeFormat);

            // the available people to choose is limited to attendees this
            // user may add alarms for and who have no alarm listed yet.

            Vector eventAttendees = m_event.GetEventAttendees();

            Enumeration ae = eventAttendees.elements();

            while (ae.hasMoreElements() &&
                   !OTPServer.GetServer().Done()) {
                OTPUser attendee = (OTPUser)ae.nextElement();
                String username = attendee.GetUserName();

                OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(attendee.GetName(),
                                                                                     new OTPName(loggedUser,
                                                                                                 m_Server.    
                                                                                                 GetServerName()));
                // For example, attendees a, b and c, with a in m_sendToAlarms and b in
                // m_otherAlarms, yield only c as alarmavail, and only if the logged-in user may
                // add alarms for c.
                if (!m_sendToAlarms.contains(username) &&
                    !m_otherAlarms.contains(username) &&
                    sessionuserSlip.CanAddAlarms()) {

                    Element alarmAttendeeE =
                        xmlDoc.createElement(XML_ALARM_AVAIL);
                    alarmAttendeeE.setAttribute(XML_NAME,username);
                    alarmE.appendChild(alarmAttendeeE);
                }
            }

            // Each entry from SetSendToAlarms becomes an alarmto with myalarm "yes"; the next loop
            // does the same for SetExistingAlarms with "no".
            Enumeration ue = m_sendToAlarms.elements();
            while (ue.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                String myUser = (String)ue.nextElement();
                Element alarmToE =
                    xmlDoc.createElement(XML_ALARM_TO);
                alarmToE.setAttribute(XML_NAME,myUser);
                alarmToE.setAttribute(XML_MYALARM,"yes");
                alarmE.appendChild(alarmToE);
            }

            Enumeration ue1 = m_otherAlarms.elements();
            while (ue1.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                String otherUser = (String)ue1.nextElement();
                Element alarmToE =
                    xmlDoc.createElement(XML_ALARM_TO);
                alarmToE.setAttribute(XML_NAME,otherUser);
                alarmToE.setAttribute(XML_MYALARM,"no");

                alarmE.appendChild(alarmToE);
            }

            eventE.appendChild(alarmE);
        }

        // Each conflict becomes a conflict element under the root, with start and end in the
        // conflict format and one or more conflictname children.
        if (m_conflicts != null)
        {
            Enumeration e = m_conflicts.elements();
            while (e.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                EventConflict conflict =
                    (EventConflict)e.nextElement();
                Element conflictE =
                    xmlDoc.createElement(XML_CONFLICT);
                conflictE.setAttribute(XML_START,
                                       m_conflictDateTimeFormat.format(conflict.GetOccurance().GetStartDate()));
                conflictE.setAttribute(XML_END,
                                       m_conflictDateTimeFormat.format(conflict.GetOccurance().GetEndDate()));

                // we can be conflicting with people, or contacts

                Vector namesInConflict = conflict.GetNamesInConflict();
                // A null names vector marks a contact conflict, matching the EventConflict
                // constructor that set the contact.
                if (namesInConflict != null) {
                    Enumeration nc = namesInConflict.elements();
                    while (nc.hasMoreElements() && !OTPServer.GetServer().Done())
                    {
                        OTPUser name = (OTPUser)nc.nextElement();
                        Element conflictNameE = xmlDoc.createElement(XML_CONFLICT_NAME);
                        conflictNameE.setAttribute(XML_VALUE,name.GetUserName());
                         // conflictsok tells whether this person's sharing toward the logged-in
                         // user allows conflicts.
                         OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(name.GetName(),
                                                                                              new OTPName(loggedUser,
                                                                                                          m_Server.    
                                                                                                          GetServerName()));
                        conflictNameE.setAttribute(XML_ALLOWCONFLICTS,
                                                   Boolean.toString(sessionuserSlip.AllowConflicts()));
                        conflictE.appendChild(conflictNameE);
                    }
                }
                else {
                    OTPContact contact = conflict.GetContactInConflict();
                    String contactName = contact.GetName();
                    // A contact with an empty personal name falls back to its company name.
                    if (contactName.length() == 0) {
                        contactName = contact.GetCompanyName();
                    }
                    Element conflictNameE = xmlDoc.createElement(XML_CONFLICT_NAME);
                    conflictNameE.setAttribute(XML_VALUE,contactName);
                    // For a contact, the permission comes from the user who created it, and
                    // AllowContactConflicts is checked instead of AllowConflicts.
                    OTPPermissionSlip sessionuserSlip =
                        OTPServer.GetServer().GetSharing(contact.GetCreatedBy().GetName(),
                                                         new OTPName(loggedUser,
                                                                     m_Server.GetServerName()));
                    conflictNameE.setAttribute(XML_ALLOWCONFLICTS,
                                               Boolean.toString(sessionuserSlip.AllowContactConflicts()));
                        conflictE.appendChild(conflictNameE);
                }
                rootE.appendChild(conflictE);
            }
        }
    }
}
