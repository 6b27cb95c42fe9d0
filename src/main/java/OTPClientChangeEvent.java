/*
 * Applies a drag, resize or attendee move of an event in the web client. get reads the session,
 * the event id, the occurrence date, minute offsets for start and length, a day offset, an old and
 * new user, and a recurrence scope ("one", "future" or "all"). For scopes other than all, the
 * clicked occurrence is rebuilt as a separate event, and the original series gets either an
 * exception or a shorter repeat range. After a conflict check, both events are committed and a
 * notification or success page is shown. If conflicts remain, the edit dialog is shown again with
 * them. get and the form builders pass data through instance fields, so get is synchronized.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientChangeEvent extends PostableFrame
{

    /**
     * Registry index of the "name" attribute, assigned by the static initializer.
     */
    protected static int    ATTR_NAME         = -1;
    protected String        m_date            = null;
    protected ClientSession m_session         = null;
    /**
     * Form action path handed to the dialog generator.
     */
    protected String        m_eventAction     = "/otweb/OTPClientEditEvent";
    protected String        m_access          = "Edit";
    /**
     * m_event, m_conflicts, m_origStart, m_origEnd and the alarm fields are filled by get just
     * before generateForm reads them, and they persist on this frame between requests.
     */
    protected OTPEvent      m_event           = null;
    protected String        m_recurcode       = "";
    protected Vector        m_conflicts       = null;
    protected String        m_origStart       = "";
    protected String        m_origEnd         = "";
    protected String        m_browserName     = "";
    protected OTPAlarm      m_alarm           = null;
    /**
     * Users whose alarms on the event are scheduled for the session user go in m_sendToAlarms. All
     * others go in m_existingAlarms. get clears both before refilling them.
     */
    protected Vector        m_sendToAlarms    = new Vector();
    protected Vector        m_existingAlarms  = new Vector();
    protected boolean       m_bAlarmActive    = false;

    /**
     * Registers the "name" string attribute for this class with Jigsaw. If the class cannot be
     * loaded, the process exits.
     */
    static
    {
        Class c = null;
        Attribute a = null;

        try
        {
            c = Class.forName("OTPClientChangeEvent");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }

        /* name */
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Builds the edit dialog for the pending change, including its access mode, scope, conflicts,
     * pre-drag times and alarms. Unlike the notification form, it calls the Transform overload
     * that takes an int selector and the document rather than a stylesheet file.
     */
    protected final HtmlGenerator generateForm()
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Event");
        g.emitBODYTag(false);

        try
        {
            EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session, m_eventAction, m_event, m_browserName);
            editDialogGen.SetAccess(m_access);
            editDialogGen.SetRecur(m_recurcode);
            editDialogGen.SetDrag("true");
            editDialogGen.SetConflicts(m_conflicts);
            editDialogGen.SetOrigStartEnd(m_origStart, m_origEnd);
            editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
            editDialogGen.SetSendToAlarms(m_sendToAlarms);
            editDialogGen.SetExistingAlarms(m_existingAlarms);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            editDialogGen.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();

            String response = myHandler.Transform(5, responseXML);
            g.append(response);
        }
        catch (IOException e)
        {
            g.append("Error, xsl file not found");
        }
        catch (ParserConfigurationException pce)
        {
            g.append(new StringBuffer("Error, cannot configure document parser - ").append (pce.toString()).toString());
        }

        return g;
    }

    /**
     * Builds a notification dialog in "send" mode, prefilled with the message describing the
     * change.
     */
    protected final HtmlGenerator generateNotificationForm(OTPUserMessage message)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator(
                new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))
                .append(" Notification")
                .toString());
        g.emitBODYTag(false);

        try
        {
            File xslFile = new File(getServer().getRootDirectory(),"WWW/otweb/notification.xsl");

            NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session,
                                                                                message,
                                                                                "send",
                                                                                false);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            notifyDialogGen.CreateXML(responseXML);

            // The generated XML is also written to xml/notification.xml under the server root,
            // replacing the previous content on each call, before the transform runs.
            File xmlFile = new File(getServer().getRootDirectory(),"WWW/otweb/xml/notification.xml");

            // A failure writing this file is caught by the IOException handler below, so the page
            // shows the xsl-not-found text and no transform runs.
            FileOutputStream outStream = new FileOutputStream(xmlFile);
            OutputFormat xmlFormat = new OutputFormat(responseXML,"UTF-8",true);
            XMLSerializer serialOut = new XMLSerializer(outStream,xmlFormat);
            serialOut.serialize(responseXML.getDocumentElement());
            outStream.close();

            XSLTHandler myHandler = new XSLTHandler();

            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        }
        catch (IOException e)
        {
            g.append("Error, notification xsl file not found");
        }
        catch (ParserConfigurationException pce)
        {
            g.append(new StringBuffer("Error, cannot configure document parser - ").append (pce.toString()).toString());
        }

        return g;
    }

    /**
     * Synchronized because the parsed values reach generateForm and generateNotificationForm
     * through instance fields shared across requests.
     */
    public synchronized Reply get(Request request)
    {
        try
        {

            // Stored for the dialog generator, which receives the browser name.
            m_browserName = request.getUserAgent();

            Reply reply = createDefaultReply(request, 200);

            // Parse the query string.
            String query = ((Request) request).getQueryString();
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            // Missing parameters come back as null. dayoffset, startoffset, lengthoffset and
            // recurcode are later compared with equals, so a missing one ends in the 500 reply
            // once its comparison runs.
            String encodedID = data.getValue("session");
            String eventid = data.getValue("id");
            m_date = data.getValue("date");
            String startoffset = data.getValue("startoffset");
            String lengthoffset = data.getValue("lengthoffset");
            String dayoffset = data.getValue("dayoffset");
            String olduser = data.getValue("olduser");
            String newuser = data.getValue("newuser");
            m_recurcode = data.getValue("recurcode");

            String ID = SessionID.Decode(encodedID);

            request.getClient();
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            if (curSession != null)
            {
                curSession.KeepActive();
                OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
                // The event is fetched twice. changedEvent receives the edits, while originalEvent
                // is the one later given an exception or a shorter repeat range and committed
                // alongside it.
                OTPEvent originalEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
                OTPEvent changedEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
                // A missing or deleted event only produces a notice page and nothing is written.
                if (changedEvent == null || changedEvent.IsDeleted())
                {
                    OTPHtmlGenerator g = new OTPHtmlGenerator("Event Not Found");
                    g.append("Event does not exist on server, please close this dialog and refresh your view.");
                    reply.setStream(g);
                }
                else
                {
                    // Every date read and formatted below uses the session's time zone.
                    // m_origStart and m_origEnd use a "MMM dd, yyyy'T'hh:mm a" pattern.
                    Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
                    SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
                    clientDateTimeFormat.setCalendar(clientCal);

                    // The change is applied directly when there is no day shift, the event does
                    // not repeat, or the scope is neither all nor future. A day shift of a
                    // repeating series with scope all or future instead reopens the edit dialog
                    // with the event unchanged.
                    if (dayoffset.equals("0") || !changedEvent.GetRecurringInfo().DoesRepeat() ||
                            !(m_recurcode.equals("all") || m_recurcode.equals("future")))
                    {
                        // Defaults to the current time. It is replaced by the occurrence start
                        // only when the scope is not all, and it is used as the exception date
                        // when the scope is one.
                        Date exceptStart = new Date();

                        // For any scope other than all, start and end are rebuilt on the clicked
                        // occurrence date. m_date is parsed as midnight in the client zone, then
                        // the series start's hour and minute are added. For example, 00:00 plus a
                        // series start of 09:15 gives 09:15 on that date.
                        if (!m_recurcode.equals("all"))
                        {
                            SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                            clientDateFormat.setCalendar(clientCal);
                            Date occurDate = clientDateFormat.parse(m_date);
                            clientCal.setTime(occurDate);

                            Date start = changedEvent.GetEventStart();
                            Date end = changedEvent.GetEventEnd();

                            Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
                            otherClientCal.setTime(start);

                            // Adding hours and minutes to midnight yields the wall-clock time of
                            // the series start on the occurrence date.
                            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
                            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));

                            changedEvent.SetEventStart(clientCal.getTime());

                            // Captured before any offsets apply, so it marks the occurrence as it
                            // was before the drag.
                            exceptStart.setTime(clientCal.getTimeInMillis());

                            // The pre-drag times are kept so the dialog can show them if conflicts
                            // stop the change.
                            m_origStart = clientDateTimeFormat.format(clientCal.getTime());

                            // The end is rebuilt the same way from the occurrence date and the
                            // series end's hour and minute.
                            clientCal.setTime(occurDate);
                            otherClientCal.setTime(end);

                            clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
                            clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));

                            changedEvent.SetEventEnd(clientCal.getTime());

                            m_origEnd = clientDateTimeFormat.format(clientCal.getTime());

                            // For "one", the copy becomes a single non-repeating event with no
                            // exceptions. For other scopes it keeps its recurrence starting from
                            // the new date.
                            if (m_recurcode.equals("one"))
                            {
                                changedEvent.GetRecurringInfo().m_HowOften = 0;  //turn off recurring
                                changedEvent.GetRecurringInfo().m_exceptions.removeAllElements(); //turn off recurring
                            }
                        }
                        else
                        {
                            // For "all", the series' own start and end are the pre-drag times.
                            m_origStart = clientDateTimeFormat.format(changedEvent.GetEventStart());
                            m_origEnd = clientDateTimeFormat.format(changedEvent.GetEventEnd());
                        }

                        Calendar clientCalStart = Calendar.getInstance(curSession.GetTimeZone());
                        clientCalStart.setTime(changedEvent.GetEventStart());

                        Calendar clientCalEnd = Calendar.getInstance(curSession.GetTimeZone());
                        clientCalEnd.setTime(changedEvent.GetEventEnd());

                        // The start offset moves both ends by the same number of minutes, keeping
                        // the length. For example, 30 turns 10:00–11:00 into 10:30–11:30.
                        if (!startoffset.equals("0"))
                        {
                            clientCalStart.add(Calendar.MINUTE, Integer.parseInt(startoffset));
                            clientCalEnd.add(Calendar.MINUTE, Integer.parseInt(startoffset));
                            changedEvent.SetEventStart(clientCalStart.getTime());
                            changedEvent.SetEventEnd(clientCalEnd.getTime());
                        }

                        // The length offset moves only the end, and it builds on any start offset
                        // already applied. For example, 15 turns 10:30–11:30 into 10:30–11:45.
                        if (!lengthoffset.equals("0"))
                        {
                            clientCalEnd.add(Calendar.MINUTE, Integer.parseInt(lengthoffset));
                            changedEvent.SetEventEnd(clientCalEnd.getTime());
                        }

                        // The day offset shifts both ends by whole calendar days in the client
                        // zone, after the minute offsets.
                        if (!dayoffset.equals("0"))
                        {
                            int dayoff = Integer.parseInt(dayoffset);

                            clientCalStart.add(Calendar.DATE, dayoff);
                            clientCalEnd.add(Calendar.DATE, dayoff);

                            changedEvent.SetEventStart(clientCalStart.getTime());
                            changedEvent.SetEventEnd(clientCalEnd.getTime());
                        }

                        // Duration in whole seconds. For example, 10:30–11:45 gives 4500.
                        int newDuration = (int) ((changedEvent.GetEventEnd().getTime() - changedEvent.GetEventStart().getTime()) / 1000);
                        changedEvent.SetActualTime(newDuration);

                        // Attendees are swapped only when both users are given and differ. The old
                        // user is removed by path name and the new one is appended unless already
                        // present. An unknown name skips that half of the swap.
                        if (olduser != null && newuser != null && !olduser.equals(newuser))
                        {
                            OTPUser oldUser = OTPServer.GetServer().GetUser(olduser);
                            if (oldUser != null)
                                changedEvent.RemoveAttendee(oldUser.GetPathName());

                            OTPUser newUser = OTPServer.GetServer().GetUser(newuser);
                            if (newUser != null && !changedEvent.ContainsAttendee(newUser))
                                changedEvent.GetEventAttendees().addElement(newUser);
                        }

                        // For scopes other than all, the edited copy gets a fresh ID and its
                        // in-database flag is cleared, leaving originalEvent to carry the old ID.
                        if (!m_recurcode.equals("all"))
                        {
                            changedEvent.InitID();
                            changedEvent.SetInDB(false);
                        }

                        // Drop exceptions lying more than a day outside the event's span
                        Enumeration ee = changedEvent.GetRecurringInfo().m_exceptions.elements();
                        while (ee.hasMoreElements())
                        {
                            Date exceptDate = (Date) ee.nextElement();
                            // 86400000 ms is 24 hours. The window runs from a day before the new
                            // start to a day after GetEventLastTime.
                            if (exceptDate.getTime() < changedEvent.GetEventStart().getTime() - 86400000L ||
                                    exceptDate.getTime() > changedEvent.GetEventLastTime().getTime() + 86400000L)
                            {
                                changedEvent.RemoveException(exceptDate);
                            }
                        }

                        // Both alarm lists are cleared here because they are fields that keep
                        // their contents from earlier requests.
                        m_sendToAlarms.removeAllElements();
                        m_existingAlarms.removeAllElements();
                        // The session user's alarm is shown as active if one exists. Otherwise a
                        // new alarm with a fresh ID is shown as inactive.
                        m_alarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), sessionUser.GetUserName());
                        if (m_alarm != null)
                            m_bAlarmActive = true;
                        else
                        {
                            m_bAlarmActive = false;
                            m_alarm = new OTPAlarm();
                            m_alarm.InitID();
                        }
                        OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(changedEvent.GetEventID());
                        // Loops over every alarm on the event, stopping early once the server
                        // reports Done.
                        while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done())
                        {
                            OTPAlarm otherUserAlarm = (OTPAlarm) alarmiter.nextElement();
                            if (otherUserAlarm.GetScheduledFor().equals(sessionUser.GetUserName()))
                                m_sendToAlarms.add(otherUserAlarm.GetScheduledFor());
                            else
                                m_existingAlarms.add(otherUserAlarm.GetScheduledFor());
                        }

                        Vector conflicts = new Vector();
                        // CheckForConflicts fills the conflicts vector. When the occurrence has
                        // been split off, conflicts with the original event are discarded, since
                        // that event is about to get an exception or a shorter range. The loop
                        // walks a clone so that removing from conflicts does not disturb the
                        // enumeration.
                        boolean bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(changedEvent, true, false, conflicts);
                        if (!bRet && !m_recurcode.equals("all"))
                        {
                            Enumeration ce = ((Vector) conflicts.clone()).elements();
                            while (ce.hasMoreElements())
                            {
                                EventConflict conflict = (EventConflict) ce.nextElement();
                                if (conflict.GetEvent().GetEventID().equals(originalEvent.GetEventID()))
                                {
                                    conflicts.remove(conflict);
                                }
                            }
                        }

                        // Only a conflict-free change is committed. Otherwise the dialog is shown
                        // again with the conflicts.
                        if (conflicts.isEmpty())
                        {
                            Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
                            if (!m_recurcode.equals("all"))
                            {
                                // For scopes other than one and all, the original series is set to
                                // repeat until one day before the new copy's end. For example, a
                                // copy ending on day D leaves the series ending on day D−1.
                                // Exceptions more than a day past the shortened series' last time
                                // are then removed.
                                if (!m_recurcode.equals("one"))
                                {
                                    Calendar newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
                                    newRepeatUntilCal.setTime(changedEvent.GetEventEnd());
                                    newRepeatUntilCal.add(Calendar.DATE, -1);

                                    originalEvent.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();

                                    ee = originalEvent.GetRecurringInfo().m_exceptions.elements();
                                    while (ee.hasMoreElements())
                                    {
                                        Date exceptDate = (Date) ee.nextElement();
                                        if (exceptDate.getTime() > originalEvent.GetEventLastTime().getTime()+86400000L)
                                        {
                                            originalEvent.RemoveException(exceptDate);
                                        }
                                    }
                                }
                                else
                                    originalEvent.AddException(exceptStart);   //delete the occurrence

                                // The original is committed with a bumped revision and
                                // modification stamp before the changed event.
                                originalEvent.SetRevision(originalEvent.GetRevision() + 1);
                                originalEvent.Modified();
                                originalEvent.SetEventModifiedBy(sessionUser);
                                originalEvent.SetModifiedDate(curCal.getTime());
                                originalEvent.CommitToDB();
                            }

                            // Both events share the same modification timestamp, taken from
                            // curCal.
                            changedEvent.SetRevision(changedEvent.GetRevision() + 1);
                            changedEvent.Modified();
                            changedEvent.SetEventModifiedBy(sessionUser);
                            changedEvent.SetModifiedDate(curCal.getTime());
                            changedEvent.CommitToDB();
                            OTPUtils.Log(new StringBuffer("Event edited: ").append(changedEvent.GetEventID()).append(" by ").append(sessionUser.GetUserName()).append(" at ").append(curSession.GetIPAddress()).toString());
                            // After logging the edit, the server is told that events changed.
                            OTPServer.GetServer().EventsChanged();

                            // Notification is offered only if the session has it enabled and
                            // someone other than the session user attends: more than one attendee,
                            // or exactly one who is not the user.
                            if (curSession.Notify() && (changedEvent.GetEventAttendees().size() > 1 ||
                                    (changedEvent.GetEventAttendees().size() == 1 && !changedEvent.ContainsAttendee(sessionUser))))
                            {
                                String recips = changedEvent.GetMessageRecipients();
                                String theMessage = changedEvent.GetMessage("changed", curSession.GetTimeZone());
                                OTPUserMessage newMessage = new OTPUserMessage();
                                newMessage.SetSender(sessionUser.GetPathName());
                                newMessage.SetRecipients(recips);
                                newMessage.SetSubject(changedEvent.GetEventName());
                                newMessage.SetMessage(theMessage);
                                m_session = curSession;
                                reply.setStream(generateNotificationForm(newMessage));
                            }
                            else
                            {
                                OTPHtmlGenerator g = new OTPHtmlGenerator("Event Edited");
                                // Without notification, the success page comes from a template
                                // file under the server root.
                                File inf = new File(getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
                                String template = OTPUtils.StringFromFile(inf);
                                g.append(template);
                                reply.setStream(g);
                            }
                        }
                        else
                        {
                            // The original ID is restored so the dialog edits the existing event,
                            // shown with the proposed times and the conflict list.
                            changedEvent.SetEventID(eventid);
                            m_event = changedEvent;
                            m_conflicts = conflicts;
                            m_session = curSession;
                            reply.setStream(generateForm());
                        }
                    }
                    else
                    {
                        // The day-shifted series is shown unchanged in the dialog with no
                        // conflicts, and nothing is committed.
                        m_event = changedEvent;
                        m_origStart = clientDateTimeFormat.format(m_event.GetEventStart());
                        m_origEnd = clientDateTimeFormat.format(m_event.GetEventEnd());
                        m_conflicts = new Vector();
                        m_session = curSession;
                        reply.setStream(generateForm());
                    }
                }
            }
            else
            {
                // An unknown or expired session gets the session-expired page.
                HtmlGenerator g = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))
                .append(" Error")
                .toString());
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }


            reply.setNoCache();
            return reply;
        }
        catch (Exception e)
        {
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(
                    new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))
                    .append(" Error")
                    .toString());
            g.emitBODYTag(false);
            // The exception text is escaped before it is placed in the page.
            g.appendAndEscape(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * POST handler. It returns an empty page regardless of the posted data.
     */
    public Reply handle(Request request, URLDecoder data)
    {
        // Posting is not supported: an empty page is returned

        Reply reply = createDefaultReply(request,200);
        HtmlGenerator g = new HtmlGenerator("OTP Web Client");
        g.emitBODYTag(false);
        reply.setStream(g);
        reply.setNoCache();
        return reply;
    }
}
