/*
 * Serves a web dialog for viewing or editing a stored event and its alarms, and saves the edits
 * the dialog posts back. get() decodes the query, finds the client session and the event, and
 * chooses edit or view mode from the owner's sharing privileges. It also gathers alarm state and
 * renders the dialog through generateForm(). handle() applies the posted fields to a fresh copy of
 * the event, may split a repeating series, checks for conflicts, commits events and alarms, and
 * replies with a notification dialog or a success page. Both handlers pass dialog state to
 * generateForm() through the shared m_ fields, so they are synchronized and must set those fields
 * before rendering.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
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
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientEditEvent extends PostableFrame {

	/**
	 * Holds the index AttributeRegistry returns for the "name" attribute; it stays -1 only if the
	 * static block never reaches registration.
	 */
	protected static int ATTR_NAME = -1;

	static {
		Class c = null;
		Attribute a = null;

		try {
			// The class is looked up by its unqualified name, so it must live in the default
			// package; if the lookup fails, the whole JVM exits at the next lines.
			c = Class.forName("OTPClientEditEvent");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		// register the name attribute

		a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	/**
	 * These fields carry dialog state from get() or handle() into generateForm() within one
	 * synchronized call; values left over from an earlier request stay unless the handler
	 * overwrites them.
	 */
	protected ClientSession m_session = null;
	protected String m_eventAction = "/otweb/OTPClientEditEvent";
	protected String m_access = "Edit";
	protected OTPEvent m_event = null;
	protected String m_titleString = "Edit Event";
	protected Vector m_conflicts = null;
	/**
	 * The handlers test this value against "all" (whole series) and "one" (a single occurrence);
	 * any other value is treated as this occurrence and the ones that follow.
	 */
	protected String m_recurcode = "All";
	/**
	 * m_origStart and m_origEnd use the "MMM dd, yyyy'T'hh:mm a" pattern in the session's time
	 * zone; handle() parses the posted values back with the same pattern, so both sides must keep
	 * it.
	 */
	protected String m_origStart = "";
	protected String m_origEnd = "";
	protected String m_subDialog = "none";
	protected String m_browserName = "";
	protected String m_groupName = "All";
	protected OTPAlarm m_alarm = null;
	/**
	 * Usernames whose alarms are edited together with the session user's alarm; handle() replaces
	 * this vector, and get() empties it before refilling it.
	 */
	protected Vector m_sendToAlarms = new Vector();
	/**
	 * Usernames holding alarms on the event for someone other than the session user, shown
	 * separately in the dialog.
	 */
	protected Vector m_existingAlarms = new Vector();
	/**
	 * True when the session user already has an alarm (get) or the posted form asked for one
	 * (handle).
	 */
	protected boolean m_bAlarmActive = false;
	protected String m_errmsg = "";

	/**
	 * Copies every dialog field into an EventDialogDisplayGenerator, builds a new DOM from it and
	 * runs it through XSLTHandler, appending the resulting HTML. Errors are written into the page
	 * as text and are not thrown, so callers always get a page back.
	 */
	protected final HtmlGenerator generateForm() {

		OTPHtmlGenerator g = new OTPHtmlGenerator(m_titleString);
		g.emitBODYTag(false);

		try {
			EventDialogDisplayGenerator editDialogGen = new EventDialogDisplayGenerator(m_session, m_eventAction, m_event, m_browserName);

			editDialogGen.SetAccess(m_access);
			editDialogGen.SetConflicts(m_conflicts);
			editDialogGen.SetRecur(m_recurcode);
			editDialogGen.SetOrigStartEnd(m_origStart, m_origEnd);
			editDialogGen.SetGroupSel(m_groupName);
			editDialogGen.SetSubDialog(m_subDialog);
			editDialogGen.SetAlarm(m_alarm, m_bAlarmActive);
			editDialogGen.SetSendToAlarms(m_sendToAlarms);
			editDialogGen.SetExistingAlarms(m_existingAlarms);
			editDialogGen.SetErrMsg(m_errmsg);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			editDialogGen.CreateXML(responseXML);

			XSLTHandler myHandler = new XSLTHandler();
			// Transforms by the handler's numeric selector 5 rather than by an explicit stylesheet
			// file, unlike generateNotificationForm().
			String response = myHandler.Transform(5, responseXML);
			g.append(response);

		}
		catch (IOException e) {
			g.append("Error, event dialog xsl file not found");
		}
		catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());
		}

		return g;
	}

	/**
	 * Builds the notification dialog for a message. The XML is written to a file under the server
	 * root and also transformed in memory with notification.xsl; only the in-memory result goes
	 * into the reply.
	 */
	protected final HtmlGenerator generateNotificationForm(OTPUserMessage message) {

		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
		g.emitBODYTag(false);

		try {
			File xslFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/notification.xsl");

			//first do recipient dialog
			NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, message, "send", false);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			notifyDialogGen.CreateXML(responseXML);

			File xmlFile = new File(this.getServer().getRootDirectory(), "WWW/otweb/xml/notification.xml");
			// The file path is fixed, so each call overwrites the previous notification.xml.
			FileOutputStream outStream = new FileOutputStream(xmlFile);
			XMLSerializer serialOut = new XMLSerializer(outStream, new OutputFormat(responseXML, "UTF-8", true));
			serialOut.serialize(responseXML.getDocumentElement());
			outStream.close();

			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch (IOException e) {
			g.append("Error, notification xsl file not found");
		}
		catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());
		}

		return g;

	}

	/**
	 * Replaces the five HTML-special characters with entities and leaves other characters as they
	 * are. String.valueOf makes a null argument print as "null". Example: a<b & "c" becomes a&lt;b
	 * &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		String text = String.valueOf(s);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps msg in a page titled with m_titleString; msg is appended as given, so callers pass
	 * ready-made markup.
	 */
	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator(m_titleString);
		g.emitBODYTag(false);

		g.append(msg);
		return g;
	}

	/**
	 * Opens the dialog for the event named by the query's "id". Decode and read errors become 400
	 * replies through HTTPException, and any other exception becomes a 500 page that shows the
	 * escaped exception text.
	 */
	public synchronized Reply get(Request request) throws ProtocolException {
		try {
			m_browserName = request.getUserAgent();

			Reply reply = createDefaultReply(request, 200);
			String query = request.getQueryString();
			// A request with no query string fails in the StringBufferInputStream constructor and
			// ends in the general catch, producing the 500 page.
			InputStream in = new StringBufferInputStream(query);
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();

			String encodedID = data.getValue("session");
			String eventID = data.getValue("id");
			String date = data.getValue("date");
			m_recurcode = data.getValue("recurcode");
			data.getValue("startoffset");
			data.getValue("lengthoffset");
			m_subDialog = data.getValue("subdialog");

			// A session that is missing or has expired skips all event handling and gets the
			// expired-session page.
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

			if (curSession != null) {
				curSession.KeepActive();
				m_event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);

				if (m_event != null) {

					boolean bAlarm = true;

					OTPUser eventOwner = m_event.GetEventCreator();
					String sessionUser = curSession.GetUsername();

					// The event owner's sharing slip for the session user decides edit versus view
					// mode.
					OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), new OTPName(sessionUser, ""));

					if (privs.CanEditEvents()) {
						m_titleString = "Edit Event";
						m_access = "Edit";

						// Every format built on clientCal reads and writes text in the session's
						// time zone, so the times shown match the client's clock.
						Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
						SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
						clientDateTimeFormat.setCalendar(clientCal);

						// For a repeating event edited per occurrence, the dialog moves to the
						// clicked occurrence. The "date" value is parsed to local midnight of that
						// day, and the stored start's local hour and minute are added. Example: a
						// series stored as 09:30 to 10:45 opens as 09:30 to 10:45 on the chosen
						// day.
						if (m_event.GetRecurringInfo().DoesRepeat() && m_recurcode.equals("all") == false) {

							SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
							clientDateFormat.setCalendar(clientCal);
							Date occurDate = clientDateFormat.parse(date);
							clientCal.setTime(occurDate);
							Date start = m_event.GetEventStart();
							Date end = m_event.GetEventEnd();
							Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
							clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
							clientDateFormat.setCalendar(clientCal);

							otherClientCal.setTime(start);
							// Adding works because clientCal was just set to midnight, so the
							// result is that day plus the stored time of day.
							clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));

							m_event.SetEventStart(clientCal.getTime());

							// This text goes back to the client as "origstart"; handle() uses it
							// to match the occurrence in conflict results and to except that
							// occurrence from the original series.
							m_origStart = clientDateTimeFormat.format(clientCal.getTime());

							clientCal.setTime(occurDate);
							otherClientCal.setTime(end);
							clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));

							m_event.SetEventEnd(clientCal.getTime());

							m_origEnd = clientDateTimeFormat.format(clientCal.getTime());

							// For a single occurrence, the in-memory copy loses its repeat setting
							// and exceptions, so the dialog edits only that occurrence.
							if (m_recurcode.equals("one")) {
								m_event.GetRecurringInfo().m_HowOften = 0;
								m_event.GetRecurringInfo().m_exceptions.removeAllElements();
							}
						} else {
							// A non-repeating event, or a whole-series edit, keeps the stored
							// start and end.
							m_origStart = clientDateTimeFormat.format(m_event.GetEventStart());
							m_origEnd = clientDateTimeFormat.format(m_event.GetEventEnd());
						}
					} else {
						// View mode shows alarm controls only to attendees; for anyone else bAlarm
						// becomes false and the alarm sections are skipped.
						m_titleString = "View Event";
						m_access = "View";
						m_alarm = null;
						OTPUser loggedUser = new OTPUser(sessionUser, OTPServer.GetServer().GetServerName());

						if (m_event.ContainsAttendee(loggedUser)) {
							bAlarm = true;
						} else {
							bAlarm = false;
						}
					}

					// Both vectors are fields reused across requests, so they are cleared first;
					// without this, names from earlier requests would pile up.
					if (bAlarm) {
						m_sendToAlarms.removeAllElements();
						m_existingAlarms.removeAllElements();

						m_alarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(m_event.GetEventID(), sessionUser);

						// With no stored alarm for this user, a new one with a fresh ID is shown
						// as inactive, and the user is preselected as a recipient if they attend.
						if (m_alarm == null) {
							m_alarm = new OTPAlarm();
							m_alarm.InitID();
							m_bAlarmActive = false;

							OTPUser loggedUser = new OTPUser(sessionUser, OTPServer.GetServer().GetServerName());

							if (m_event.ContainsAttendee(loggedUser)) {
								m_sendToAlarms.add(sessionUser);
							}
						} else {
							m_bAlarmActive = true;
						}

						OTPAlarm otherUserAlarm;
						OTPAlarmIterator alarmiter = OTPServer.GetServer().GetDBAccess().GetOTPAlarmIterator(m_event.GetEventID());

						// Each alarm on the event is sorted by who it is scheduled for: the
						// session user's alarms go to the send-to list and the rest to the
						// existing list. The loop stops early once the server reports Done().
						while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done()) {
							otherUserAlarm = (OTPAlarm) alarmiter.nextElement();

							if (otherUserAlarm.GetScheduledFor().equals(sessionUser)) {
								m_sendToAlarms.add(otherUserAlarm.GetScheduledFor());
							} else {
								m_existingAlarms.add(otherUserAlarm.GetScheduledFor());
							}
						}
					} else if (m_subDialog.equals("alarm")) {
						// A viewer who does not attend cannot open the alarm sub-dialog, so the
						// request falls back to "none".
						m_subDialog = "none";
					}

					// Per-request dialog fields are reset here because generateForm() reads them
					// directly.
					m_session = curSession;
					m_conflicts = null;
					m_groupName = "All";
					m_errmsg = "";

					reply.setStream(generateForm());
				}
				else {
					HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
					g.emitBODYTag(false);
					g.append("Event " + escapeHtml(eventID) + " not found on server, unable to edit event.");
					reply.setStream(g);
				}
			}
			else {
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}

			// Every reply from this handler, including error pages, is marked no-cache.
			reply.setNoCache();
			return reply;
		}
		catch (URLDecoderException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);
		}
		catch (IOException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);
		}
		catch (ParseException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to parse form data.");
			throw new HTTPException(error);
		}
		catch (Exception e) {
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

	/**
	 * Saves a posted dialog. The event is loaded twice under the same ID: originalEvent stays as
	 * the reference for privileges, exceptions, contacts, attendees and series splitting, and
	 * changedEvent takes the edits.
	 */
	public synchronized Reply handle(Request request, URLDecoder data) {

		Reply reply = createDefaultReply(request, 200);
		String eventID = data.getValue("eventid");

		OTPEvent originalEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);
		OTPEvent changedEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);

		// A missing or deleted event gets a short message page, and no other form fields are read.
		if (changedEvent == null || (changedEvent.IsDeleted() == true)) {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Event Not Found");
			g.append("Event does not exist on server, please close this dialog and refresh your view.");
			reply.setStream(g);
		} else {
			try {
				String sessionID = data.getValue("sessionid");

				String ID = SessionID.Decode(sessionID);
				ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

				if (curSession != null) {

					OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());


					// Create a calendar to get information about the client machine
					Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
					SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
					clientDateFormat.setCalendar(clientCal);

					OTPUser eventOwner = originalEvent.GetEventCreator();
					// Users with edit rights take the full edit path; everyone else can only
					// change their alarms, in the branch further below.
					OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(), sessionUser.GetName());

					if (privs.CanEditEvents()) {
						m_origStart = data.getValue("origstart");
						m_origEnd = data.getValue("origend");

						// These must parse with the dialog's pattern; a failure throws
						// ParseException and gives a 500 page.
						Date origStart = clientDateFormat.parse(m_origStart);
						Date origEnd = clientDateFormat.parse(m_origEnd);

						String startDate = data.getValue("startdate");
						String endDate = data.getValue("enddate");
						String startHour = data.getValue("starthour");
						String startMinute = data.getValue("startminute");
						String startTOD = data.getValue("starttod");
						String endHour = data.getValue("endhour");
						String endMinute = data.getValue("endminute");
						String endTOD = data.getValue("endtod");
						// Rebuilds the shared pattern from the dialog's pieces. Example: hour
						// "09", minute "30", tod "AM" give "<startdate>T09:30 AM".
						String eventStartStr = startDate + "T" + startHour + ":" + startMinute + " " + startTOD;
						String eventEndStr = endDate + "T" + endHour + ":" + endMinute + " " + endTOD;

						boolean bError = false;

						// Defaults to the current time so later steps still run. A parse failure
						// only records m_errmsg and bError; when several fields fail, the last
						// message wins.
						Date eventStart = new Date();

						try {
							eventStart = clientDateFormat.parse(eventStartStr);
						}
						catch (ParseException e) {
							m_errmsg = "Error in event Start Date format, please use 'Month Date, Year' format";
							bError = true;
						}

						Date eventEnd = new Date();

						try {
							eventEnd = clientDateFormat.parse(eventEndStr);
						}
						catch (ParseException e) {
							m_errmsg = "Error in event End Date format, please use 'Month Date, Year' format";
							bError = true;
						}

						changedEvent.SetEventStart(eventStart);
						changedEvent.SetEventEnd(eventEnd);

						// Duration in whole seconds. Example: 09:00 to 10:30 gives 5400.
						int actualTime = (int) ((eventEnd.getTime() / 1000) - (eventStart.getTime() / 1000));
						changedEvent.SetActualTime(actualTime);

						String isPrivate = data.getValue("private");
						// A checkbox is sent only when ticked, so its presence alone means
						// private.
						int bPrivate = isPrivate == null ? 0 : 1;
						changedEvent.SetPrivate(bPrivate);

						String name = data.getValue("description");
						changedEvent.SetEventName(name);

						String agenda = data.getValue("agenda");
						changedEvent.SetEventAgenda(agenda);

						String link = data.getValue("weblink");
						changedEvent.SetEventLink(link);

						String keywordID = data.getValue("keyword");
						// A non-numeric keyword or label ID throws NumberFormatException, which
						// the general catch turns into a 500 page.
						int keyID = Integer.parseInt(keywordID);
						OTPKeyword newKeyword = OTPServer.GetServer().GetKeyword(keyID);
						changedEvent.SetEventKeyword(newKeyword);

						String labelID = data.getValue("label");
						int lID = Integer.parseInt(labelID);
						OTPLabel newLabel = OTPServer.GetServer().GetLabel(lID);
						changedEvent.SetEventLabel(newLabel);

						String custom1 = data.getValue("custom1");
						// Custom fields are updated only when the form sends them and are
						// otherwise kept.
						if (custom1 != null)
							changedEvent.SetCustom1(custom1);

						String custom2 = data.getValue("custom2");
						if (custom2 != null)
							changedEvent.SetCustom2(custom2);

						// Usernames are separated by ";", and StringTokenizer skips empty tokens:
						// "a;;b" yields a and b.
						String attendees = data.getValue("attendeelist");
						Vector attendeeList = new Vector();
						StringTokenizer tokenString = new StringTokenizer(attendees, ";", false);

						while (tokenString.hasMoreTokens()) {
							String username = tokenString.nextToken();
							OTPUser attendee = OTPServer.GetServer().GetUser(username);
							attendeeList.add(attendee);
						}

						changedEvent.SetEventAttendees(attendeeList);

						String contacts = data.getValue("contactlist");
						boolean bContacts = false;
						// The contact list is rebuilt from the posted IDs, keeping only IDs that
						// GetContact resolves. bContacts records whether the event has or had
						// contacts and fills the success page's |[contactschgd]| token.
						Vector contactlist = changedEvent.GetContacts();
						contactlist.clear();

						if (contacts.length() > 0) {
							tokenString = new StringTokenizer(contacts, ";", false);

							while (tokenString.hasMoreTokens()) {
								String contactid = tokenString.nextToken();
								OTPContact contact = OTPServer.GetServer().GetContact(contactid);

								if (contact != null) {
									contactlist.add(contactid);
								}
							}

							bContacts = true;
						} else if (originalEvent.GetContacts().size() > 0) {
							bContacts = true;
						}

						String recurcode = data.getValue("recurcode");

						// When not editing the whole series, changedEvent gets a new ID and counts
						// as not stored, so committing it creates a separate event. The original
						// series is trimmed or excepted later.
						if (recurcode.equals("all") == false) {
							changedEvent.InitID();
							changedEvent.SetInDB(false);
						}

						// The repeat rule is rebuilt entirely from the form; only the reference
						// time zone and nearby exceptions come from the original.
						RecurringInfo newRecurInfo = new RecurringInfo();

						String recurType = data.getValue("recursel");
						// The stop date uses the end time so the string fits the same date-time
						// pattern.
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
						newRecurInfo.m_refTimeZone = originalEvent.GetRecurringInfo().m_refTimeZone;

						Enumeration ee = originalEvent.GetRecurringInfo().m_exceptions.elements();

						while (ee.hasMoreElements()) {
							Date exceptDate = (Date) ee.nextElement();

							// Only exceptions within one day (86400000 ms) of the changed event's
							// span are kept. Example: a span covering days 10 through 20 keeps
							// exceptions from day 9 through day 21.
							if ((exceptDate.getTime() >= (changedEvent.GetEventStart().getTime() - 86400000L)) && (exceptDate.getTime() <= (changedEvent.GetEventLastTime().getTime() + 86400000L))) {
								newRecurInfo.m_exceptions.add(exceptDate);
							}
						}

						try {
							newRecurInfo.m_RepeatUntil = clientDateFormat.parse(repeatUntil);
						}
						catch (ParseException e) {
							m_errmsg = "Error in event Repeat Until format, please use 'Month Date, Year' format";
							bError = true;
						}

						changedEvent.SetRecurringInfo(newRecurInfo);

						// If the first real occurrence in range is not the entered start, start
						// and end move to it. If the event's end equals its last time, only one
						// occurrence exists and the repeat is cleared.
						if (changedEvent.GetRecurringInfo().DoesRepeat()) {
							DateRange minMaxDate = new DateRange(changedEvent.GetEventStart(), changedEvent.GetEventLastTime());
							EventOccurance firstOccur = changedEvent.GetNextOccurance(minMaxDate);

							if (firstOccur.GetStartDate().equals(changedEvent.GetEventStart()) == false) {
								changedEvent.SetEventStart(firstOccur.GetStartDate());
								changedEvent.SetEventEnd(firstOccur.GetEndDate());
							}

							if (changedEvent.GetEventEnd().equals(changedEvent.GetEventLastTime()) == true) {
								RecurringInfo eventRecurInfo = changedEvent.GetRecurringInfo();
								eventRecurInfo.m_HowOften = 0;
								changedEvent.SetRecurringInfo(eventRecurInfo);
							}
						}

						String alarmID = data.getValue("alarmid");
						OTPAlarm changedAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
						String hasAlarm = data.getValue("doalarm");
						boolean bInvalidSendToSelection = false;
						boolean bCanSetAlarm = true;

						if (hasAlarm != null) {
							if (changedAlarm == null) {
								changedAlarm = new OTPAlarm();
								changedAlarm.InitID();
							}

							String alarmDays = data.getValue("alarmdays");
							String alarmHours = data.getValue("alarmhours");
							String alarmMinutes = data.getValue("alarmminutes");

							// Advance notice is counted in minutes. Example: 1 day, 2 hours and 15
							// minutes give 1440 + 120 + 15 = 1575.
							int advanceNotice = (Integer.parseInt(alarmDays) * 1440) + (Integer.parseInt(alarmHours) * 60) + Integer.parseInt(alarmMinutes);
							changedAlarm.SetAdvanceNotice(advanceNotice);

							changedAlarm.SetAlarmTime(eventStart);
							// A false result means the alarm cannot be scheduled; the save is then
							// refused below with an "Alarm time has passed" message.
							bCanSetAlarm = changedAlarm.SetNextAlarmTime(changedEvent);

							String alarmTo = data.getValue("alarmtolist");
							Vector alarmToList = new Vector();
							tokenString = new StringTokenizer(alarmTo, ";", false);

							// A recipient whose existing alarm for this event is scheduled for
							// someone other than the session user is left out of the list.
							while (tokenString.hasMoreTokens()) {
								String username = tokenString.nextToken();
								OTPAlarm tempAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), username);

								if (tempAlarm != null && tempAlarm.GetScheduledFor().equals(sessionUser.GetUserName()) == false) {
									bInvalidSendToSelection = true;
								} else {
									alarmToList.add(username);
								}
							}

							m_sendToAlarms = alarmToList;
							m_alarm = changedAlarm;
							m_bAlarmActive = true;
						} else {
							m_bAlarmActive = false;
						}

						// Any date format error redisplays the dialog with the entered values and
						// m_errmsg, and nothing is saved.
						if (bError) {
							m_session = curSession;
							m_event = changedEvent;
							m_conflicts = null;
							m_subDialog = "none";
							m_groupName = "All";
							reply.setStream(generateForm());
						} else {

							//check for conflicts for all users
							Vector conflicts = new Vector();

							boolean bRet = OTPServer.GetServer().GetDBAccess().CheckForConflicts(changedEvent, true, false, conflicts);

							// When only part of a series is edited, conflicts with the original
							// event are filtered. Conflicts with other events are always kept. For
							// "one", a self-conflict is kept only if it is not the occurrence
							// being replaced (origStart/origEnd); for following-occurrence edits,
							// every self-conflict is dropped.
							if (bRet == false && recurcode.equals("all") == false) {
								//figure out if conflict is just with exception
								Vector realConflicts = new Vector();
								Enumeration ce = conflicts.elements();

								while (ce.hasMoreElements()) {
									EventConflict conflict = (EventConflict) ce.nextElement();

									if (conflict.GetEvent().GetEventID().equals(originalEvent.GetEventID()) == true) {
										if (recurcode.equals("one") == true) {
											if (origStart.getTime() != conflict.GetOccurance().GetStartDate().getTime() || origEnd.getTime() != conflict.GetOccurance().GetEndDate().getTime()) {

												realConflicts.addElement(conflict);
											}
										}
									}
									else {
										realConflicts.addElement(conflict);
									}
								}

								conflicts.removeAllElements();
								conflicts.addAll(realConflicts);
							}

							String ignoreconflicts = data.getValue("ignoredoublebook");

							// Conflicts block the save unless "ignoredoublebook" is "yes"; that
							// value is read only when conflicts exist.
							if (conflicts.isEmpty() == false && ignoreconflicts.equals("yes") == false) {
								//put up previous screen
								changedEvent.SetEventID(eventID);
								m_event = changedEvent;
								m_conflicts = conflicts;
								m_session = curSession;
								m_subDialog = "none";
								m_groupName = "All";
								m_errmsg = "";
								reply.setStream(generateForm());
							}
							else {
								// The save goes ahead when no alarm is requested, or when the
								// requested alarm can still fire.
								if ((m_bAlarmActive && bCanSetAlarm) || !m_bAlarmActive) {
									Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());

									// Partial edits also change the original series. For
									// following-occurrence edits, the series ends the day before
									// the new event's end, and exceptions more than a day past its
									// new last time are removed. For "one", the replaced
									// occurrence becomes an exception.
									if (recurcode.equals("all") == false) {
										if (recurcode.equals("one") == false) {

											Calendar newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
											newRepeatUntilCal.setTime(changedEvent.GetEventEnd());
											newRepeatUntilCal.add(Calendar.DATE, -1);
											originalEvent.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();

											Enumeration ee1 = originalEvent.GetRecurringInfo().m_exceptions.elements();

											while (ee1.hasMoreElements()) {
												Date exceptDate = (Date) ee1.nextElement();

												if (exceptDate.getTime() > (originalEvent.GetEventLastTime().getTime() + 86400000L)) {
													originalEvent.RemoveException(exceptDate);
												}
											}
										} else {
											originalEvent.AddException(origStart);
										}

										originalEvent.SetRevision(originalEvent.GetRevision() + 1);
										originalEvent.Modified();
										originalEvent.SetEventModifiedBy(sessionUser);
										originalEvent.SetModifiedDate(curCal.getTime());
										originalEvent.CommitToDB();

									}

									// For a partial edit, this stores the new event under the ID
									// set by InitID; otherwise it updates the original record.
									changedEvent.SetRevision(changedEvent.GetRevision() + 1);
									changedEvent.Modified();
									changedEvent.SetEventModifiedBy(sessionUser);
									changedEvent.SetModifiedDate(curCal.getTime());
									changedEvent.CommitToDB();

									OTPUtils.Log("Event edited: " + changedEvent.GetEventID() + " by " + sessionUser.GetUserName() + " at " + curSession.GetIPAddress());

									// Each chosen user's alarm is created or revised with the same
									// advance notice and event start. The session user's own alarm
									// is removed if they are not in the list.
									if (m_bAlarmActive == true) {
										Enumeration ae = m_sendToAlarms.elements();

										while (ae.hasMoreElements()) {
											String user = (String)ae.nextElement();
											OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), user);

											if (userAlarm == null) {
												userAlarm = new OTPAlarm();
												userAlarm.InitID();
												userAlarm.SetScheduledBy(sessionUser.GetUserName());
												userAlarm.SetScheduledFor(user);
												userAlarm.SetScheduledForItem(changedEvent.GetEventID());
											} else {
												userAlarm.Revised();
											}

											userAlarm.SetAdvanceNotice(changedAlarm.GetAdvanceNotice());
											userAlarm.SetAlarmTime(eventStart);
											userAlarm.SetNextAlarmTime(changedEvent);
											userAlarm.CommitToDB();
										}

										if (m_sendToAlarms.contains(sessionUser.GetUserName()) == false) {
											if (changedAlarm != null) {
												changedAlarm.RemoveFromDB();
											}
										}

										OTPServer.GetServer().AlarmsChanged();
										OTPUtils.Log("Alarms updated. ");
									} else if (changedAlarm != null && recurcode.equals("all") == true) {
										changedAlarm.RemoveFromDB();
										OTPServer.GetServer().AlarmsChanged();
										OTPUtils.Log("Alarm deleted. ");
									}

									// Attendees dropped from the event lose their alarms on it.
									Vector oldAttendees = originalEvent.GetEventAttendees();
									Enumeration oe = oldAttendees.elements();

									while (oe.hasMoreElements()) {
										OTPUser oldAttendee = (OTPUser)oe.nextElement();

										if (changedEvent.ContainsAttendee(oldAttendee) == false) {
											OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), oldAttendee.GetUserName());

											if (userAlarm != null) {
												userAlarm.RemoveFromDB();
												OTPServer.GetServer().AlarmsChanged();
											}
										}
									}

									OTPServer.GetServer().EventsChanged();

									// A notification dialog appears only if the session asks for
									// notices and someone other than the session user attends.
									// Example: attendees {session user} go to the success page;
									// {session user, one other} open the notification.
									if (curSession.Notify() && ((changedEvent.GetEventAttendees().size() > 1) || (changedEvent.GetEventAttendees().size() == 1 && changedEvent.ContainsAttendee(sessionUser) == false))) {
										String recips = changedEvent.GetMessageRecipients();
										String theMessage = changedEvent.GetMessage("changed", curSession.GetTimeZone());

										OTPUserMessage newMessage = new OTPUserMessage();
										newMessage.SetSender(sessionUser.GetPathName());
										newMessage.SetRecipients(recips);
										newMessage.SetSubject(changedEvent.GetEventName());
										newMessage.SetMessage(theMessage);

										m_session = curSession;
										reply.setStream(generateNotificationForm(newMessage));
									} else {
										OTPHtmlGenerator g = new OTPHtmlGenerator("Event Created");
										File inf = new File(this.getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
										String template = OTPUtils.StringFromFile(inf);
										template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
										g.append(template);

										reply.setStream(g);
									}
								}
								else {
									m_session = curSession;
									m_event = changedEvent;
									m_conflicts = null;
									m_subDialog = "none";
									m_groupName = "All";
									m_errmsg = "Alarm time has passed, unable to set alarm for this event.";
									reply.setStream(generateForm());
								}
							}
						}
					}
					else {
						// Users without edit rights can only manage alarms. An alarm found by the
						// posted ID is replaced with the session user's own alarm for this event,
						// which may be null.
						String alarmID = data.getValue("alarmid");
						OTPAlarm changedAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
						String hasAlarm = data.getValue("doalarm");
						boolean bCanSetAlarm = true;

						if (changedAlarm != null) {
							changedAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), sessionUser.GetUserName());
						}

						if (hasAlarm != null) {
							if (changedAlarm == null) {
								changedAlarm = new OTPAlarm();
								changedAlarm.InitID();
							}

							String alarmDays = data.getValue("alarmdays");
							String alarmHours = data.getValue("alarmhours");
							String alarmMinutes = data.getValue("alarmminutes");

							int advanceNotice = (Integer.parseInt(alarmDays) * 1440) + (Integer.parseInt(alarmHours) * 60) + Integer.parseInt(alarmMinutes);
							changedAlarm.SetAdvanceNotice(advanceNotice);

							// The next alarm time is computed against the event as stored, since
							// this branch applies no field changes.
							bCanSetAlarm = changedAlarm.SetNextAlarmTime(changedEvent);

							if (bCanSetAlarm) {
								String alarmTo = data.getValue("alarmtolist");
								Vector alarmToList = new Vector();
								StringTokenizer tokenString = new StringTokenizer(alarmTo, ";", false);

								while (tokenString.hasMoreTokens()) {
									String username = tokenString.nextToken();
									OTPAlarm tempAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), username);
									// This keeps users with no alarm yet or whose alarm is
									// scheduled for the session user; every other name is dropped
									// silently.
									if (tempAlarm == null || tempAlarm.GetScheduledFor().equals(sessionUser.GetUserName()) == true) {
										alarmToList.add(username);
									}
								}

								Enumeration ae = alarmToList.elements();

								while (ae.hasMoreElements()) {
									String user = (String)ae.nextElement();
									OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(changedEvent.GetEventID(), user);

									if (userAlarm == null) {
										userAlarm = new OTPAlarm();
										userAlarm.InitID();
										userAlarm.SetScheduledBy(sessionUser.GetUserName());
										userAlarm.SetScheduledFor(user);
										userAlarm.SetScheduledForItem(changedEvent.GetEventID());
									} else {
										userAlarm.Revised();
									}

									userAlarm.SetAdvanceNotice(changedAlarm.GetAdvanceNotice());
									userAlarm.SetAlarmTime(changedEvent.GetEventStart());
									// Every user's next alarm time is copied from changedAlarm
									// rather than computed again for each user.
									userAlarm.SetNextAlarmTime(changedAlarm.GetNextAlarmTime());
									userAlarm.CommitToDB();
								}

								// The revision is raised even though no event fields changed.
								changedEvent.SetRevision(changedEvent.GetRevision() + 1);
								changedEvent.CommitToDB();
								OTPServer.GetServer().EventsChanged();
								OTPServer.GetServer().AlarmsChanged();
							}
						} else if (changedAlarm != null) {
							// Unticking the alarm removes the session user's existing alarm.
							changedAlarm.RemoveFromDB();

							changedEvent.SetRevision(changedEvent.GetRevision() + 1);
							changedEvent.CommitToDB();
							OTPServer.GetServer().EventsChanged();
							OTPServer.GetServer().AlarmsChanged();
						}

						// On success the plain success template is shown; otherwise the dialog
						// reopens on the alarm sub-dialog with the error.
						if (bCanSetAlarm) {
							if (changedAlarm != null) {
								OTPUtils.Log("Alarm edited: " + changedAlarm.GetContents());
							}

							OTPHtmlGenerator g = new OTPHtmlGenerator("Alarm Changed");
							File inf = new File(this.getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
							String template = OTPUtils.StringFromFile(inf);
							g.append(template);
							reply.setStream(g);
						} else {
							m_session = curSession;
							m_event = changedEvent;
							m_conflicts = null;
							m_subDialog = "alarm";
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
				}

			} catch (ParseException pe) {
				reply = createDefaultReply(request, 500);
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				g.append(escapeHtml(pe.toString()));
				reply.setStream(g);
			} catch (Exception e) {
				reply = createDefaultReply(request, 500);
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				g.append(escapeHtml(e.toString()));
				reply.setStream(g);
			}

		}

		reply.setNoCache();
		return reply;
	}

}
