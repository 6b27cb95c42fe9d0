import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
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

public class OTPClientNewEvent  extends PostableFrame {

	static protected int ATTR_NAME = -1;

	static {
		Class c = null;
		Attribute a = null;
		String aN = null;
		try {
			aN = "OTPClientNewEvent";
			// If this class cannot be found by this name, the process exits instead of running
			// with the attribute unregistered.
			c = Class.forName(aN);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		aN = "name";
		// Registers a "name" string attribute for this class; its index is kept in ATTR_NAME.
		a = new StringAttribute(aN, null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	protected ClientSession		m_session = null;
	protected String			m_eventAction = "/otweb/OTPClientNewEvent";
	protected OTPEvent			m_event = null;
	protected String			m_titleString = "New Event";
	protected String			m_origStart = "";
	protected String			m_origEnd = "";
	protected String			m_browserName = "";
	protected OTPAlarm			m_alarm = new OTPAlarm();
	protected Vector			m_sendToAlarms = new Vector();
	protected boolean			m_bAlarmActive = false;
	protected String			m_errmsg = "";

	public OTPClientNewEvent() {
		// Gives the default alarm an ID so the form has one before any request sets it.
		m_alarm.InitID();
	}

	// escape text so it can be placed safely into the generated HTML
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		// Ampersands are replaced first so the entities produced by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	protected final HtmlGenerator generateForm() {
		OTPHtmlGenerator g = new OTPHtmlGenerator(m_titleString);
		
		g.emitBODYTag(false);
		try
		{
			EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session,m_eventAction,m_event, m_browserName);
			editDialogGen.SetConflicts(m_conflicts);
			editDialogGen.SetOrigStartEnd(m_origStart,m_origEnd);
			editDialogGen.SetGroupSel(m_groupName);
			editDialogGen.SetSubDialog(m_subDialog);
			editDialogGen.SetAlarm(m_alarm,m_bAlarmActive);
			editDialogGen.SetSendToAlarms(m_sendToAlarms);
			editDialogGen.SetErrMsg(m_errmsg);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			editDialogGen.CreateXML(responseXML);
			// The dialog XML is written to the same file under the server root on every call,
			// overwriting the previous one.
			File xmlFile = new File(getServer().getRootDirectory(), "WWW/otweb/xml/neweventdialog.xml");
			FileOutputStream outStream = new FileOutputStream(xmlFile);
			XMLSerializer serialOut = new XMLSerializer(outStream, new OutputFormat(responseXML,"UTF-8",true));
			serialOut.serialize(responseXML.getDocumentElement());
			outStream.close();
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(5,responseXML);
			g.append(response);
		}
		catch(IOException e)
		{
			// Any IOException lands here, including a failure to write the XML file above.
			g.append("Error, event dialog xsl file not found");
		}
		catch (ParserConfigurationException pce)		// Parser with specified options can't be built
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}
		return g;
	}
	
	protected final HtmlGenerator generateNotificationForm(OTPUserMessage message)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
		g.emitBODYTag(false);
		try
		{
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
			NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, message, "send", false);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			
			notifyDialogGen.CreateXML(responseXML);
				
			XSLTHandler myHandler = new XSLTHandler();	
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch(IOException e)
		{
			g.append("Error, notification xsl file not found");
		}
		catch (ParserConfigurationException pce)		// Parser with specified options can't be built
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}
		return g;
	}
		
	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator(m_titleString);
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}

	/**
	 * Synchronized because the m_ fields carry one request's state into generateForm; without it
	 * two requests on this frame could mix sessions, events and alarms.
	 */
	public synchronized Reply get(Request request) {
		try {
		
		m_browserName = request.getUserAgent();
		// Generate a blank event and display it
		Reply reply = createDefaultReply(request, 200);
		// Get the query string to extract session info and event data
		String encodedID = "";
		String time = "";
		String date = "";
		String incr = "";
		String user = "";
		String contact = null;
		String query = request.getQueryString();
		// Splits on both separators and reads keys and values in turn, so the pairs stay aligned
		// only while every key has a non-empty value. A missing query string ends in the 500 reply
		// below.
		StringTokenizer st = new StringTokenizer(query, "=&");
		while (st.hasMoreTokens())
		{
			String tok1 = st.nextToken();
			String tok2 = null;
			if (st.hasMoreTokens())
				tok2 = st.nextToken();
			if (tok1.equals("user"))
				user = tok2;
			if (tok1.equals("session"))
				encodedID = tok2;
			if (tok1.equals("time"))
				time = tok2;
			if (tok1.equals("date"))
				date = tok2;
			if (tok1.equals("increment"))
				incr = tok2;
			if (tok1.equals("contact"))
				contact = tok2;
		}
		user = OTPUtils.DecodeCharacters(user);
		time = OTPUtils.DecodeCharacters(time);
		date = OTPUtils.DecodeCharacters(date);
		String ID = SessionID.Decode(encodedID);
		request.getClient();
		ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
		if(curSession != null)
		{
			// Touching the session here keeps it from timing out while the user fills in the form.
			curSession.KeepActive(); // prevent session from timing out
			// look up the session user
			OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
			// generate a blank event and set the internal variables
			OTPEvent	newEvent = new OTPEvent();
			newEvent.InitID();
			newEvent.SetEventCreator(sessionUser);
			newEvent.SetEventModifiedBy(sessionUser);
			if(contact != null)
				newEvent.GetContacts().add(contact);
			Calendar clientCal = Calendar.getInstance();
			clientCal.setTimeZone(curSession.GetTimeZone());
			// Parses and prints month abbreviation, two-digit day, year, a literal T, then the
			// 12-hour time with an AM/PM marker, in the session's time zone.
			SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
			clientDateFormat.setCalendar(clientCal);
			String startDate;
			if(time.equals("now")) {
				// round the current time up to the next half hour
				SimpleDateFormat clientTimeFormat = new SimpleDateFormat("hh:mm a");
				clientTimeFormat.setCalendar(clientCal);
				int addMinute = clientCal.get(Calendar.MINUTE);
				// Rounds up to the next half hour: minute 47 gives 47 % 30 = 17, so 13 minutes are
				// added and the start lands on the hour; minute 30 gives 0 and stays put.
				addMinute = addMinute % 30;
				clientCal.add(Calendar.MINUTE,addMinute==0?0:30-addMinute);
				startDate = date + "T" + clientTimeFormat.format(clientCal.getTime());
			}
			else
			{
				startDate = date + "T" + time;
			}
			Date eventStart = clientDateFormat.parse(startDate);	// convert to date
			newEvent.SetEventStart(eventStart);
			m_origStart = startDate; // initial start string for display
			// now set the event end, based on the increment
			clientCal.setTime(newEvent.GetEventStart());
			// An empty or non-numeric increment throws here and yields the 500 reply.
			int increment = Integer.parseInt(incr);
			clientCal.add(Calendar.MINUTE,increment);
			newEvent.SetEventEnd(clientCal.getTime());
			// SetActualTime takes seconds: an increment of 30 minutes gives 1800.
			newEvent.SetActualTime(increment * 60); // convert minutes to seconds
			m_origEnd = clientDateFormat.format(clientCal.getTime()); // initial end string for display
			// set the recurring info to one year after the event end.
			clientCal.add(Calendar.YEAR,1);
			newEvent.GetRecurringInfo().m_RepeatUntil = clientCal.getTime();
			// Set the timezone
			newEvent.GetRecurringInfo().m_refTimeZone = OTPUtils.GetTimezoneID(curSession.GetTimeZone());
			// Add attendees 
			Vector attendeeList = new Vector();
			// names shown is a subset of the current view. Only the users that are shown on the screen will be added
			// If the user is all, then we will add based on the user shown and permissions
			// If a specific user is chosen, then only that user will be added. If that user
			// does not exist, an error is displayed.
			if (user.equals("all"))
			{
				// Only names in the session's current view are offered; unknown users are skipped,
				// and a user is added only if the session user may add events for them.
				Vector namesShown = curSession.GetNamesInView();
				Enumeration ne = namesShown.elements();
				while(ne.hasMoreElements())
				{
					String username = (String)ne.nextElement();
					OTPUser attendee = OTPServer.GetServer().GetUser(username);
					if (attendee == null)
						continue;
					// check to make sure that the user that is creating this event can add for this attendee
					OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(attendee.GetName(), sessionUser.GetName());
					// The slip is looked up with the attendee as owner and the session user as the
					// one being granted access.
					if (sessionuserSlip.CanAddEvents()) {
						attendeeList.add(attendee);
					}
				}
			}
			else if (!user.equals("none"))
			{
				// user will be "none" if adding outside of an agenda
				OTPUser attendee = OTPServer.GetServer().GetUser(user);
				// only add the user if it exists in the database
				if (attendee == null) {
					HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
					g.emitBODYTag(false);
					g.append("The user " + escapeHtml(user) + " does not exist in the server database.<br/>"+ 
							 " Please contact " + OTPServer.GetServer().fAppName + " technical support.");
					reply.setStream(g);
					reply.setNoCache();
					return reply;
				}
				attendeeList.add(attendee);
			}
			// Set the attendee list
			newEvent.SetEventAttendees(attendeeList);
			// now generate a form
			m_session = curSession;
			m_event = newEvent;
			// Resets all dialog state left by an earlier request before drawing a blank form.
			m_conflicts = null;
			m_subDialog = "none";
			m_groupName = "All";
			m_errmsg = "";
			m_alarm = new OTPAlarm();
			m_alarm.InitID();
			m_bAlarmActive = false;
			m_sendToAlarms = new Vector();
			// Alarms default to the session user, and only when that user is an attendee.
			if (newEvent.ContainsAttendee(sessionUser))
				m_sendToAlarms.add(sessionUser.GetUserName());
			reply.setStream(generateForm());
		}
		else {
			// session must have timed out, call a function to generate the expired page
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
			g.append(response);
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
		} catch (Exception e) {
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			// The exception text is escaped before going into the page.
			g.append(escapeHtml(e.toString()));
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}
		
		
	public synchronized Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		try {
		// order of operations
		// Parse form into an OTPEvent, as though we are to add it now.
		// Next, check for conflicting events
		// If there is a conflict, then return the form along with conflict information.
		// this will need to hang onto the new event object to pass back.
		// If no conflict, then add to the database and return the success page
		// Get session id passed through hidden form field
		String sessionID = data.getValue("sessionid");
		String ID = SessionID.Decode(sessionID);
		ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
		if(curSession != null) {
			// look up the session user
			OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
			OTPEvent newEvent = new OTPEvent();
			newEvent.InitID();
			newEvent.SetEventCreator(sessionUser);
			newEvent.SetEventModifiedBy(sessionUser);
			Calendar clientCal = Calendar.getInstance();
			clientCal.setTimeZone(curSession.GetTimeZone());
			SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
			clientDateFormat.setCalendar(clientCal);
			// get the start and end date and time
			String startDate = data.getValue("startdate");
			String endDate = data.getValue("enddate");
			String startHour = data.getValue("starthour");
			String startMinute = data.getValue("startminute");
			String startTOD = data.getValue("starttod");
			String endHour = data.getValue("endhour");
			String endMinute = data.getValue("endminute");
			String endTOD = data.getValue("endtod");
			// Builds the same shape as clientDateFormat: month, day, year, a literal T, then the
			// 12-hour time and AM/PM marker.
			String eventStartStr = new String(startDate + "T" + startHour + ":" + startMinute + " " + startTOD);
			m_origStart = eventStartStr;
			String eventEndStr = new String(endDate + "T" + endHour + ":" + endMinute + " " + endTOD);
			m_origEnd = eventEndStr;
			// Determine event start and end dates and the event length in time
			Date eventStart;
			boolean bError = false;
			try {
				eventStart = clientDateFormat.parse(eventStartStr);
			} catch (ParseException e) {
				// Falls back to the current time so the form can still be redisplayed with the
				// error message.
				eventStart = new Date();
				bError = true;
				m_errmsg = "Error in event Start Date format, please use 'Month Date, Year' format";
			}	// convert to date
			Date eventEnd;
			try {
				eventEnd = clientDateFormat.parse(eventEndStr);
			} catch (ParseException e) {
				eventEnd = new Date();
				bError = true;
				m_errmsg = "Error in event End Date format, please use 'Month Date, Year' format";
			}	// convert to date
			newEvent.SetEventStart(eventStart);
			newEvent.SetEventEnd(eventEnd);
			// Each time is cut to whole seconds before subtracting, so a 9:00 AM to 10:30 AM event
			// gives 5400.
			int actualTime = (int)(eventEnd.getTime() / 1000 -	// convert to seconds
								eventStart.getTime() / 1000);
			newEvent.SetActualTime(actualTime);
			// set the private flag
			String isPrivate = data.getValue("private");
			// A checkbox is only sent when ticked, so its presence alone marks the event private.
			int bPrivate = isPrivate == null ? 0 : 1;
			newEvent.SetPrivate(bPrivate);
			// set the name
			String name = data.getValue("description");
			newEvent.SetEventName(name);
			// set the agenda
			String agenda = data.getValue("agenda");
			newEvent.SetEventAgenda(agenda);
			// set the link
			String link = data.getValue("weblink");
			newEvent.SetEventLink(link);
			// set the keyword
			String keywordID = data.getValue("keyword");
			int keyID = Integer.parseInt(keywordID);
			OTPKeyword newKeyword = OTPServer.GetServer().GetKeyword(keyID);
			newEvent.SetEventKeyword(newKeyword);
			// set the label
			String labelID = data.getValue("label");
			int lID = Integer.parseInt(labelID);
			OTPLabel newLabel = OTPServer.GetServer().GetLabel(lID);
			newEvent.SetEventLabel(newLabel);
			// set custom1
			String custom1 = data.getValue("custom1");
			if (custom1 != null)
				newEvent.SetCustom1(custom1);
			// set custom2
			String custom2 = data.getValue("custom2");
			if (custom2 != null)
				newEvent.SetCustom2(custom2);
			// set the attendee list
			String attendees = data.getValue("attendeelist");
			// build up the list of attendees
			StringTokenizer tokenString;
			Vector attendeeList = new Vector();
			tokenString = new StringTokenizer(attendees,";", false);
			while(tokenString.hasMoreTokens()) {
				String username = tokenString.nextToken();
				OTPUser attendee = OTPServer.GetServer().GetUser(username);
				attendeeList.add(attendee);
			}
			newEvent.SetEventAttendees(attendeeList);
			// Contacts
			String contacts = data.getValue("contactlist");
			boolean bContacts = false;
			// An empty contact list skips the lookup; ids with no matching contact are dropped.
			if (contacts.length() > 0)
			{
				// add the contacts that exist to the event's contact list
				Vector contactlist = newEvent.GetContacts();
				tokenString = new StringTokenizer(contacts,";", false);
				while(tokenString.hasMoreTokens()) {
					String contactid = tokenString.nextToken();
					OTPContact contact = OTPServer.GetServer().GetContact(contactid);
					if (contact != null)
						contactlist.add(contactid);
				}
				bContacts = true;
			}
			// now handle the recurrence
			RecurringInfo newRecurInfo = new RecurringInfo();
			String recurType = data.getValue("recursel");
			// The stop-after date takes the end time of day, so the last repeat is compared in the
			// same format and zone as the event end.
			String repeatUntil = data.getValue("stopafter") + "T" + endHour + ":" + endMinute + " " + endTOD;
			String frequency = data.getValue("recurfreq");
			String daily = data.getValue("recurdaily");
			String weekly = data.getValue("recurweekly");
			String monthly = data.getValue("recurmonthly");
			newRecurInfo.m_HowOften = Short.parseShort(recurType);
			newRecurInfo.m_Frequency = Integer.parseInt(frequency);
			newRecurInfo.m_DailyExceptions = Integer.parseInt(daily);
			newRecurInfo.m_WeeklyExceptions = Integer.parseInt(weekly);
			newRecurInfo.m_MonthlyExceptions = Integer.parseInt(monthly);
			newRecurInfo.m_refTimeZone = OTPUtils.GetTimezoneID(curSession.GetTimeZone());
			try {
				newRecurInfo.m_RepeatUntil = clientDateFormat.parse(repeatUntil);
			} catch (ParseException e) {
				bError = true;
				m_errmsg = "Error in event Repeat Until format, please use 'Month Date, Year' format";
			}	// convert to date
			newEvent.SetRecurringInfo(newRecurInfo);
			// if the event is recurring, we'll need to adjust the start time to the first occurance.
			if (newEvent.GetRecurringInfo().DoesRepeat()) {
				// get the first occurance
				EventOccurance firstOccur = newEvent.GetNextOccurance(new DateRange(newEvent.GetEventStart(),newEvent.GetEventLastTime()));
				// if it does not match the event start time, set the event start time to it
				if (!firstOccur.GetStartDate().equals(newEvent.GetEventStart()))
				{
					newEvent.SetEventStart(firstOccur.GetStartDate());
					newEvent.SetEventEnd(firstOccur.GetEndDate());
				}
				// When the end already equals the last time there is only this one occurrence, so
				// HowOften is set to 0.
				if (newEvent.GetEventEnd().equals(newEvent.GetEventLastTime()))
				{
					// There are no further occurances, so make it a one-time event
					RecurringInfo eventRecurInfo = newEvent.GetRecurringInfo();
					eventRecurInfo.m_HowOften = 0;
					newEvent.SetRecurringInfo(eventRecurInfo);
				}
			}			
			// now handle the alarm information
			String hasAlarm = data.getValue("doalarm");
			boolean bCanSetAlarm = true;
			if (hasAlarm != null)
			{
				// setup the alarm object
				OTPAlarm userAlarm = new OTPAlarm();
				userAlarm.InitID();
				// calculate the advance notice minutes
				String alarmDays = data.getValue("alarmdays");
				String alarmHours = data.getValue("alarmhours");
				String alarmMinutes = data.getValue("alarmminutes");
				// Advance notice in minutes: 1 day, 2 hours and 15 minutes give 1440 + 120 + 15 =
				// 1575.
				int advanceNotice = Integer.parseInt(alarmDays) * 24 * 60 + Integer.parseInt(alarmHours) * 60 + Integer.parseInt(alarmMinutes);
				userAlarm.SetAdvanceNotice(advanceNotice);
				// Uses the start as parsed from the form, which can differ from the event start
				// after the recurrence adjustment above.
				userAlarm.SetAlarmTime(eventStart);
				userAlarm.SetScheduledBy(sessionUser.GetUserName());
				userAlarm.SetScheduledFor(sessionUser.GetUserName());
				userAlarm.SetScheduledForItem(newEvent.GetEventID());
				// A false result is what sends the user back with the "Alarm time has passed"
				// message below.
				bCanSetAlarm = userAlarm.SetNextAlarmTime(newEvent);
				// now process the list of users to send the alarm to
				String alarmTo = data.getValue("alarmtolist");
				// build up the list of users
				Vector alarmToList = new Vector();
				tokenString = new StringTokenizer(alarmTo,";", false);
				while(tokenString.hasMoreTokens()) {
					String username = tokenString.nextToken();
					alarmToList.add(username);
				}
				// Stored even when the dates are wrong, so the redisplayed form keeps the alarm
				// and its recipients.
				m_sendToAlarms = alarmToList;
				m_alarm = userAlarm;
				m_bAlarmActive = true;
			}
			else
			{
				m_bAlarmActive = false;
			}
			// check for an error with the dates
			if (bError)
			{
				m_session = curSession;
				m_event = newEvent;
				m_conflicts = null;
				m_subDialog = "none";
				m_groupName = "All";
				reply.setStream(generateForm());
			}
			else
			{
				String ignoreconflicts = data.getValue("ignoredoublebook");
				Vector conflicts = new Vector();	// if no conflicts, will return zero length vector
				// check for conflicts
				boolean bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(newEvent,true,false,conflicts);
				// Together this is true only when conflicts were found and the form did not send
				// ignoredoublebook=yes; then the form comes back with the conflict list and
				// nothing is saved.
				if (!bRet && (bRet || !ignoreconflicts.equals("yes"))) {
					// then return the form along with conflict information.
					m_session = curSession;
					m_event = newEvent;
					m_conflicts = conflicts;
					m_subDialog = "none";
					m_groupName = "All";
					m_errmsg = "";
					reply.setStream(generateForm());
				}
				else if (!m_bAlarmActive || (m_bAlarmActive && bCanSetAlarm))
				{
					// add the event to the database.
					newEvent.CommitToDB();
					OTPUtils.Log("Event created: " + newEvent.GetEventID());
					OTPServer.GetServer().EventsChanged();
					// handle the alarm commit here
					if(m_bAlarmActive)
					{
						Enumeration ae = m_sendToAlarms.elements();
						while(ae.hasMoreElements())
						{
							String user = (String)ae.nextElement();
							OTPAlarm userAlarm = new OTPAlarm();
							userAlarm.InitID();
							userAlarm.SetAdvanceNotice(m_alarm.GetAdvanceNotice());
							userAlarm.SetAlarmTime(eventStart);
							userAlarm.SetScheduledBy(sessionUser.GetUserName());
							userAlarm.SetScheduledFor(user);
							userAlarm.SetScheduledForItem(newEvent.GetEventID());
							// set the alarm time
							userAlarm.SetNextAlarmTime(m_alarm.GetNextAlarmTime());
							userAlarm.CommitToDB();
						}
						OTPUtils.Log("Alarms created. ");
						OTPServer.GetServer().AlarmsChanged();
						// Cleared so a later form on this frame does not start with these
						// recipients.
						m_sendToAlarms.removeAllElements();
					}
					// check for notification of event creation
					if(curSession.Notify() && 
						(newEvent.GetEventAttendees().size() > 1 ||
						(newEvent.GetEventAttendees().size() == 1 && !newEvent.ContainsAttendee(sessionUser))))// don't send a message if adding for self only
					{
						String recips = newEvent.GetMessageRecipients();
						String theMessage = newEvent.GetMessage("scheduled",curSession.GetTimeZone());
						OTPUserMessage newMessage = new OTPUserMessage();
						newMessage.SetSender(sessionUser.GetPathName());
						newMessage.SetRecipients(recips);
						newMessage.SetSubject(newEvent.GetEventName());
						newMessage.SetMessage(theMessage);
						m_session = curSession;
						reply.setStream(generateNotificationForm(newMessage));
					}
					else
					{
						// generate the success message page
						OTPHtmlGenerator g = new OTPHtmlGenerator("Event Created");
						File inf = new File(getServer().getRootDirectory(),"WWW/otweb/editeventsuccess.html");
						String template = OTPUtils.StringFromFile(inf);
						// The token becomes "true" or "false" depending on whether any contact ids
						// were submitted.
						template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
						g.append(template);
						reply.setStream(g);
					}
				}
				else
				{
					// the alarm time disallows the alarm (probably in the past).
					m_session = curSession;
					m_event = newEvent;
					m_conflicts = null;
					m_subDialog = "none";
					m_groupName = "All";
					m_errmsg = "Alarm time has passed, unable to set alarm for this event.";
					reply.setStream(generateForm());
				}
			}
		} else {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
			g.append(response);
			reply.setStream(g);
		}} catch (Exception e) {
			reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;	
	}
	
	protected String m_subDialog = "none";
	protected String m_groupName = "All";
	protected Vector m_conflicts = null;
}
