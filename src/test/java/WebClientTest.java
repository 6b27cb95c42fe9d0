/*
 * Runs a trial server's web client the way a browser does, using the WebBrowser helpers to log in,
 * fetch pages, submit forms and follow links. Setup starts a server with its named users and adds
 * the keyword and label that later forms choose by their option values. Each test logs in, drives
 * pages (day, week, month and planner views, event dialogs, notices, reminders, find), then checks
 * page text and, through the server's database, the stored events and alarms. The server is
 * shared, so events made in one test stay for the others, and each test places its events on its
 * own days.
 */
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web client under /otweb on a trial server, driven as a browser drives it: pages are fetched,
 * their forms are sent with the fields they carry and their links are followed. The tests log in as
 * the same five people only, the trial's limit, so that a sixth is refused whatever the order.
 */
public class WebClientTest extends WebBrowser
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		server = startWithNames();
		// Both adds answer 0 on this fresh server.
		assertEquals(0, server.AddKeyword("Travel"));
		assertEquals(0, server.AddLabel("Urgent", "FF0000"));
	}

	@Test
	public void logInRefusalsAndLogOut() throws Exception
	{
		String s = login("alice");
		// The session string login returns decodes to a live session owned by alice.
		assertEquals("alice", server.GetWebClientManager().GetSession(SessionID.Decode(s)).GetUsername());

		String form = web("/otweb/OTPClientLogin", null);
		String page = submit(form, "login", "bob", "password", "wrong");
		// The form counts failed tries in a logincount field that is carried into the next
		// submission.
		assertTrue(page.contains("Login unsuccessful") && page.contains("name=\"logincount\" value=\"1\""));
		// After three wrong passwords the answer is Login failed and no session link is given.
		page = submit(submit(page, "login", "bob", "password", "wrong"), "login", "bob", "password", "wrong");
		assertTrue(page, page.contains("Login failed") && !page.contains("session="));
		// A user with no password set is refused any non-empty password.
		assertTrue(submit(form, "login", "dave", "password", "x").contains("dave does not have a password"));
		page = submit(form, "login", "dave", "password", "");	// past the password check (the trial's users may be taken)
		assertTrue(page.contains("OTPClientSchedule") || page.contains("user count exceeded"));

		// With the sockets off, the login page shows no form and even the right password gives no
		// schedule; reactivating in finally keeps the later tests working.
		server.DeactivateSockets();
		try
		{
			assertFalse(web("/otweb/OTPClientLogin", null).contains("<form"));
			assertFalse(submit(form, "login", "bob", "password", "pw-bob").contains("OTPClientSchedule"));
		}
		finally
		{
			server.ActivateSockets();
		}

		// Logging out removes the session, and a view that names it is told the session has
		// expired.
		assertTrue(web("/otweb/OTPClientLogout?session=" + s, null).contains("You are logged out"));
		assertNull(server.GetWebClientManager().GetSession(SessionID.Decode(s)));
		assertTrue(view("OTPClientDay", s, "").contains("Your session has expired"));
	}

	@Test
	public void theTrialLetsFiveUsersIn() throws Exception
	{
		for (String name : new String[] { "alice", "bob", "carol", "erin", "frank" })
			login(name);
		// The five names above fill the trial, so a sixth person is refused.
		String refused = submit(web("/otweb/OTPClientLogin", null), "login", "gina", "password", "pw-gina", "uid", "uid-gina");
		assertTrue(refused.contains("user count exceeded") && !refused.contains("OTPClientSchedule"));
		// A person already counted can still log in again.
		login("alice");
	}

	@Test
	public void sessionExpiresUnlessKeptActive() throws Exception
	{
		String s = login("carol");
		ClientSession session = server.GetWebClientManager().GetSession(SessionID.Decode(s));
		Date before = session.GetExpireDate();
		// The short sleep lets the renewed expiry be strictly later than the one read before the
		// view.
		Thread.sleep(20);
		assertTrue(view("OTPClientWeek", s, day(0)).contains("<table"));
		assertTrue(session.GetExpireDate().after(before));

		// With a negative expiry renewed through KeepActive, the next view reports expiry and the
		// session is removed.
		session.SetSessionExpires(-1);
		session.KeepActive();
		assertTrue(view("OTPClientMonth", s, day(0)).contains("Your session has expired"));
		assertNull(server.GetWebClientManager().GetSession(SessionID.Decode(s)));
	}

	@Test
	public void scheduleViewsMoveByPeriodAndShowTheNamesChosenByGroup() throws Exception
	{
		String s = login("alice");
		String date = day(3);
		newEvent(s, date, "09:00 AM", "alice", "description", "Standup");
		// Review is only on bob's schedule, so alice's views show Standup alone until bob's name
		// is added below.
		newEvent(s, date, "11:00 AM", "alice", "description", "Review", "attendeelist", "bob;");

		String frames = web("/otweb/OTPClientSchedule?session=" + s + "&view=Daily&width=800&height=600&date=" + enc(date), null);
		// bob logs in with a Tokyo time zone; his schedule bar names Japan and alice's does not.
		String tokyo = web(link(submit(web("/otweb/OTPClientLogin", null), "login", "bob", "password", "pw-bob", "uid", "uid-bob", "timezone", "Asia/Tokyo"), "OTPClientSchedule"), null);
		assertTrue(web("/otweb/" + link(tokyo, "schedulebar"), null).contains("Japan"));
		assertFalse(web("/otweb/" + link(frames, "schedulebar"), null).contains("Japan"));
		String dayPage = web(link(frames, "/otweb/OTPClientDay?"), null);
		assertTrue(dayPage.contains("Standup") && !dayPage.contains("Review"));
		assertTrue(dayPage.contains(new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(DAY.parse(date))));
		// The forward link moves the day view by one day, to day(4), and the back link returns.
		String next = web(move(dayPage, "&gt;&gt;"), null);
		assertTrue(next.contains(new SimpleDateFormat("EEEE, MMMM dd, yyyy").format(DAY.parse(day(4)))) && !next.contains("Standup"));
		assertTrue(web(move(next, "&lt;&lt;"), null).contains("Standup"));

		for (String frame : new String[] { "OTPClientWeek", "OTPClientMonth", "OTPClientPlanner" })
		{
			String page = view(frame, s, date);
			assertTrue(frame, page.contains("Standup") && !page.contains("Review"));
			// Two periods forward leaves the week, month or planner range holding Standup, and two
			// back brings it into view again.
			String later = web(move(web(move(page, "&gt;&gt;"), null), "&gt;&gt;"), null);
			assertFalse(frame, later.contains("Standup"));
			assertTrue(frame, web(move(web(move(later, "&lt;&lt;"), null), "&lt;&lt;"), null).contains("Standup"));
		}
		assertTrue(web(link(view("OTPClientPlanner", s, date), "numdays=Month"), null).contains("Standup"));
		// The month view opened mid-month still shows an event early in the following month.
		newEvent(s, "Feb 03, 2027", "09:00 AM", "alice", "description", "Groundwork");
		assertTrue(view("OTPClientMonth", s, "Jan 15, 2027").contains("Groundwork"));

		String names = web("/otweb/OTPClientNamesShown?session=" + s, null);
		// Picking the Sales group lists bob with his group and leaves carol out; no choice is
		// saved yet.
		String sales = submit(names, "group", option(names, "group", "Sales"), "finalchoice", "no");
		assertTrue(sales.contains("bob (Sales)") && !sales.contains("carol"));
		// Saving alice and bob as the names shown adds bob's column, so Review now appears on the
		// day view.
		assertTrue(submit(sales, "nameslist", "alice;bob;", "finalchoice", "yes").contains("Names updated."));
		dayPage = view("OTPClientDay", s, date);
		assertTrue(dayPage.contains("<th>bob</th>") && dayPage.contains("Review") && dayPage.contains("Standup"));
	}

	@Test
	public void newEventWithAttendeesContactKeywordLabelAlarmAndRepeat() throws Exception
	{
		String s = login("alice");
		String date = day(7);
		String contact = contactId(saveContact(s, "", "firstname", "Ann", "lastname", "Lee"));
		// The day view's slot link opens a new event dialog for 10:00 AM in 30-minute steps.
		String dialog = web(link(view("OTPClientDay", s, date), "time=10:00+AM&increment=30&user=alice"), null);
		String saved = submit(dialog, "description", "Kickoff", "endhour", "11", "endminute", "00", "attendeelist", "alice;bob;",
			"contactlist", contact + ";", "keyword", option(dialog, "keyword", "Travel"), "label", option(dialog, "label", "Urgent"),
			"recursel", "1", "recurfreq", "1", "recurdaily", "127", "stopafter", day(11), "doalarm", "on", "alarmminutes", "15", "alarmtolist", "alice;bob;");
		assertTrue(saved, saved.contains("Saved."));
		OTPEvent e = event(date, "bob", "Kickoff");
		assertEquals(2, e.GetEventAttendees().size());
		assertEquals("Travel", e.GetEventKeyword());
		assertEquals("Urgent", e.GetEventLabelName());
		assertEquals(contact, e.GetContacts().get(0));
		// The series repeats daily from day(7) and stops after day(11), so five occurrences fall
		// in the range up to day(14).
		assertEquals(5, e.GetEventOccurances(new DateRange(DAY.parse(date), DAY.parse(day(14)))).size());
		// Each person on the alarm list gets an alarm; bob's carries the 15 minutes.
		assertEquals(15, server.GetDBAccess().GetAlarmForUser(e.GetEventID(), "bob").GetAdvanceNotice());

		// At 10:30 the new event overlaps bob's 10:00 to 11:00 occurrence, so nothing is saved
		// until the conflict is waved through.
		String clash = newEvent(s, day(8), "10:30 AM", "alice", "description", "Clash", "attendeelist", "bob;");
		assertTrue(clash, clash.contains("Conflict") && clash.contains("bob"));
		assertNull(event(day(8), "bob", "Clash"));
		assertTrue(submit(clash, "ignoredoublebook", "yes").contains("Saved."));
		assertNotNull(event(day(8), "bob", "Clash"));

		// An end date that cannot be parsed is reported and no event is stored.
		String typo = newEvent(s, date, "01:00 PM", "alice", "description", "Typo", "enddate", "13/40/2026");
		assertTrue(typo.contains("Error in event End Date format"));
		assertNull(event(date, "alice", "Typo"));
	}

	@Test
	public void openEditDragAndDeleteAnEvent() throws Exception
	{
		String s = login("alice");
		String date = day(5);
		newEvent(s, date, "02:00 PM", "alice", "description", "Budget", "weblink", "https://example.org/?a=1&b=2",
			"attendeelist", "alice;bob;", "doalarm", "on", "alarmminutes", "15", "alarmtolist", "alice;");
		String dialog = web(link(view("OTPClientDay", s, date), "OTPClientEditEvent"), null);
		assertTrue(dialog.contains("Edit Event") && dialog.contains("value=\"Budget\""));
		// The end moves to 4:00 PM, so the event lasts 120 minutes from its 2:00 PM start.
		assertTrue(submit(dialog, "description", "Budget 2027", "endhour", "04", "endminute", "00").contains("Saved."));
		OTPEvent e = event(date, "alice", "Budget 2027");
		assertEquals(1, events(date, "alice").size());
		assertEquals(120 * 60000L, e.GetEventEnd().getTime() - e.GetEventStart().getTime());
		// The link is stored with its query string intact.
		assertEquals("https://example.org/?a=1&b=2", e.GetEventLink());

		String id = e.GetEventID();
		long start = e.GetEventStart().getTime(), end = e.GetEventEnd().getTime();
		// Dropping on the 3:00 PM slot moves start and end by the same hour.
		assertTrue(drop(view("OTPClientDay", s, date), "data-id=\"" + id + "\"", "data-time=\"03:00 PM\"").contains("Saved."));
		assertEquals(start + 3600000L, server.GetDBAccess().GetEventByUniqueID(id).GetEventStart().getTime());
		assertEquals(end + 3600000L, server.GetDBAccess().GetEventByUniqueID(id).GetEventEnd().getTime());
		// Dropping on another day in the planner keeps the time of day and changes only the date.
		assertTrue(drop(view("OTPClientPlanner", s, date), "data-id=\"" + id + "\"", "data-date=\"" + day(6) + "\"").contains("Saved."));
		assertEquals(0, events(date, "alice").size());
		assertEquals(day(6) + " 03:00 PM", new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(event(day(6), "alice", "Budget 2027").GetEventStart()));
		newEvent(s, day(6), "05:30 PM", "alice", "description", "Tea", "attendeelist", "bob;");
		// Moving the event to 4:00 PM makes it overlap bob's Tea from 5:30 PM, so a conflict page
		// is shown.
		String clash = drop(view("OTPClientDay", s, day(6)), "data-id=\"" + id + "\"", "data-time=\"04:00 PM\"");
		assertTrue(clash, clash.contains("Conflict") && clash.contains("name=\"alarmtolist\" value=\"alice;\""));	// not one per earlier drag

		dialog = web(link(view("OTPClientDay", s, day(6)), "OTPClientEditEvent"), null);
		assertTrue(web(link(dialog, "OTPClientDeleteEvent"), null).contains("Deleted."));
		assertEquals(0, events(day(6), "alice").size());
	}

	@Test
	public void repeatingEventAsksWhichOccurrencesToChangeOrDelete() throws Exception
	{
		String s = login("bob");
		newEvent(s, day(20), "08:00 AM", "bob", "description", "Daily", "recursel", "1", "recurfreq", "1", "recurdaily", "127", "stopafter", day(25));
		OTPEvent series = event(day(20), "bob", "Daily");
		DateRange range = new DateRange(DAY.parse(day(19)), DAY.parse(day(27)));
		// A daily series from day(20) to day(25) gives six occurrences in the range from day(19)
		// to day(27).
		assertEquals(6, series.GetEventOccurances(range).size());

		String dialog = submit(web(link(view("OTPClientDay", s, day(21)), "OTPClientAskRecurring"), null), "recurcode", "one");
		assertTrue(dialog, dialog.contains("value=\"" + day(21) + "T08:00 AM\""));
		// Changing one occurrence detaches it as its own event, leaving five in the series.
		assertTrue(submit(dialog, "description", "Daily moved", "starthour", "09", "endhour", "09", "endminute", "30").contains("Saved."));
		assertNotNull(event(day(21), "bob", "Daily moved"));
		assertEquals(5, server.GetDBAccess().GetEventByUniqueID(series.GetEventID()).GetEventOccurances(range).size());

		dialog = submit(web(link(view("OTPClientDay", s, day(22)), "OTPClientAskRecurring"), null), "recurcode", "one");
		assertTrue(web(link(dialog, "OTPClientDeleteEvent"), null).contains("Deleted."));
		assertEquals(4, server.GetDBAccess().GetEventByUniqueID(series.GetEventID()).GetEventOccurances(range).size());

		// Deleting future occurrences from day(24) removes day(24) and day(25), leaving day(20)
		// and day(23).
		dialog = submit(web(link(view("OTPClientDay", s, day(24)), "OTPClientAskRecurring"), null), "recurcode", "future");
		assertTrue(web(link(dialog, "OTPClientDeleteEvent"), null).contains("Deleted."));
		assertEquals(2, server.GetDBAccess().GetEventByUniqueID(series.GetEventID()).GetEventOccurances(range).size());

		dialog = submit(web(link(view("OTPClientDay", s, day(23)), "OTPClientAskRecurring"), null), "recurcode", "all");
		assertTrue(web(link(dialog, "OTPClientDeleteEvent"), null).contains("Deleted."));
		// Deleting all removes the series but not the occurrence already detached from it.
		assertNull(event(day(20), "bob", "Daily"));
		assertNotNull(event(day(21), "bob", "Daily moved"));
	}

	@Test
	public void changeNoticeIsReadRepliedToAndDismissed() throws Exception
	{
		OTPUser carol = server.GetUser("carol");
		// Notifications must be on in carol's saved preferences for her edits to produce a notice
		// page.
		carol.SetNotifications(true);
		assertTrue(server.ChangeUserPrefs(carol));
		String c = login("carol");
		String notice = newEvent(c, day(9), "03:00 PM", "carol", "description", "Lunch", "attendeelist", "carol;erin;");
		// The notice page names erin, the attendee to be told; edits true sends it.
		assertTrue(notice, notice.contains("value=\"erin\""));
		assertTrue(submit(notice, "edits", "true").contains("Saved."));
		String dialog = web(link(view("OTPClientDay", c, day(9)), "OTPClientEditEvent"), null);
		assertTrue(submit(submit(dialog, "description", "Lunch at noon"), "edits", "false").contains("Saved."));

		String e = login("erin");
		// The day view's script yields erin's pending message id; carol's session cannot open that
		// message.
		String erinsMessage = script(view("OTPClientDay", e, day(0)), "M");
		assertFalse(web("/otweb/OTPClientNotification?session=" + c + "&messageid=" + erinsMessage, null).contains("Lunch"));
		String note = web("/otweb/OTPClientNotification?session=" + e + "&messageid=" + erinsMessage, null);
		assertTrue(note, note.contains("Lunch") && note.contains("carol@"));
		// erin's reply leaves her no pending messages and reaches carol as a Re: notice.
		assertTrue(submit(note, "message", "I will come", "edits", "true").contains("No more messages."));
		assertEquals("", script(view("OTPClientDay", e, day(0)), "M"));

		String reply = web("/otweb/OTPClientNotification?session=" + c + "&messageid=" + script(view("OTPClientDay", c, day(0)), "M"), null);
		assertTrue(reply, reply.contains("Re: Lunch") && reply.contains("I will come"));
		assertTrue(submit(reply, "edits", "false").contains("No more messages."));
	}

	@Test
	public void dueAlarmShowsAndIsSnoozedThenDismissed() throws Exception
	{
		String s = login("frank");
		Calendar c = Calendar.getInstance();
		// The event starts 12 minutes from now and lasts 30 minutes; each time is split into date,
		// hour, minute and AM/PM fields.
		c.add(Calendar.MINUTE, 12);
		String[] start = new SimpleDateFormat("MMM dd, yyyy|hh|mm|a").format(c.getTime()).split("\\|");
		c.add(Calendar.MINUTE, 30);
		String[] end = new SimpleDateFormat("MMM dd, yyyy|hh|mm|a").format(c.getTime()).split("\\|");
		String late = newEvent(s, day(0), "08:00 AM", "frank", "description", "Call", "startdate", start[0], "starthour", start[1],
			"startminute", start[2], "starttod", start[3], "enddate", end[0], "endhour", end[1], "endminute", end[2], "endtod", end[3],
			"doalarm", "on", "alarmminutes", "20", "alarmtolist", "frank;");
		// A 20-minute alarm would fall 8 minutes in the past, so the event is not saved; 5 minutes
		// is accepted.
		assertTrue(late.contains("Alarm time has passed"));
		assertNull(event(start[0], "frank", "Call"));
		assertTrue(submit(late, "alarmminutes", "5").contains("Saved."));

		String alarmId = script(view("OTPClientDay", s, day(0)), "A");
		String other = login("erin");
		// Another person's session can neither see nor dismiss frank's alarm.
		assertFalse(web("/otweb/OTPClientReminder?session=" + other + "&alarmid=" + enc(alarmId), null).contains("Call"));
		web("/otweb/OTPClientReminder", "sessionid=" + other + "&alarmid=" + enc(alarmId) + "&Choice=Dismiss");
		assertNotNull(server.GetDBAccess().GetAlarmByUniqueID(alarmId));
		String reminder = web("/otweb/OTPClientReminder?session=" + s + "&alarmid=" + enc(alarmId), null);
		assertTrue(reminder, reminder.contains("Call") && reminder.contains("Starts in"));
		assertTrue(submit(reminder, "alarmminutes", "30", "Choice", "Snooze").contains("next alarm"));
		long next = server.GetDBAccess().GetAlarmByUniqueID(alarmId).GetNextAlarmTime().getTime();
		// Snoozing for 30 minutes puts the next alarm more than 25 minutes ahead, and the day view
		// stops listing it.
		assertTrue(next > System.currentTimeMillis() + 25 * 60000L);
		assertEquals("", script(view("OTPClientDay", s, day(0)), "A"));

		assertTrue(submit(reminder, "Choice", "Dismiss").contains("next alarm"));
		// Dismissing deletes the alarm, so a later snooze finds no reminder.
		assertNull(server.GetDBAccess().GetAlarmByUniqueID(alarmId));
		assertTrue(submit(reminder, "Choice", "Snooze").contains("This reminder no longer exists."));
	}

	@Test
	public void findEventsByTextDatesLabelAndKeyword() throws Exception
	{
		String s = login("bob");
		String dialog = web("/otweb/OTPClientFind?session=" + s + "&defaultto=1", null);
		// The keyword and label values come from the find dialog's own options, and the new events
		// reuse them.
		String travel = option(dialog, "keyword", "Travel"), urgent = option(dialog, "label", "Urgent");
		newEvent(s, day(30), "09:00 AM", "bob", "description", "Offsite Berlin", "keyword", travel);
		newEvent(s, day(31), "09:00 AM", "bob", "description", "Offsite Paris", "label", urgent);
		newEvent(s, day(40), "09:00 AM", "bob", "description", "Offsite Rome");

		// The date range ends at day(35), which leaves out the event on day(40) even though its
		// text matches.
		String found = submit(dialog, "searchfor", "Offsite", "startdate", day(29), "enddate", day(35));
		assertTrue(found, found.contains("Offsite Berlin") && found.contains("Offsite Paris") && !found.contains("Rome"));
		found = submit(dialog, "startdate", day(29), "enddate", day(45), "label", urgent);
		assertTrue(found, found.contains("Offsite Paris") && !found.contains("Berlin") && !found.contains("Rome"));
		found = submit(dialog, "startdate", day(29), "enddate", day(45), "keyword", travel);
		assertTrue(found, found.contains("Offsite Berlin") && !found.contains("Paris") && !found.contains("Rome"));
		// A result links to the edit dialog of the event it found.
		assertTrue(web(link(found, "OTPClientEditEvent"), null).contains("value=\"Offsite Berlin\""));
	}
}
