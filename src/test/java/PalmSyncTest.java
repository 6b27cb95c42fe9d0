/*
 * Runs full HotSync rounds between a Handheld object and a server that is started once for the
 * class, then checks datebook and address records on both sides. The class setup waits for the
 * fixed HotSync port, starts a trial server through ServerFixture and adds five person names over
 * the admin form, one for each test that syncs. Each test seeds server records through the static
 * helpers and handheld records through Handheld.add, then calls sync. It then compares maps keyed
 * by event name, contact name or last name, built by events, contacts, palmEvents and
 * palmContacts. Each map builder asserts that no key occurs twice, so a sync that duplicates a
 * record fails the test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valvonex.storage.appointment.repeat;

import palm.Handheld;

/**
 * Palm HotSync: the stand-in handheld (stubs/palm) syncs over network HotSync with the server
 * started in this JVM, registered with the trial. Each test uses its own HotSync user.
 */
public class PalmSyncTest
{
	/**
	 * Set once in the class setup and read by every test and helper, so the helpers work only
	 * after start has run.
	 */
	static OTPServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		// the HotSync port is fixed: wait while another program on this machine holds it
		for (int i = 0; i < 1200 && !portFree(); i++)
			Thread.sleep(100);
		// After at most 1200 waits of 100 ms, two minutes in all, the server starts whether or not
		// the port came free; startTrial then enters the demo serial on the registration page.
		server = ServerFixture.startTrial();
		// Each name gets password pw and no group. A new sync test needs its own name here,
		// because records of one HotSync user would otherwise leak into another test's maps.
		for (String name : new String[] { "alice", "bob", "carol", "dave", "erin" })
			ServerFixture.post("/Milum/OTPAddName", "username=" + name + "&nametype=Person&email=&group=None&notes=&password=pw");
	}

	/** Datebook both ways: new, private and weekly events, within the window; then changes and deletes both ways. */
	@Test
	public void datebookBothWays() throws Exception
	{
		serverEvent("alice", "Staff meeting", 1, false, false);
		serverEvent("alice", "Review", 2, true, false);
		serverEvent("alice", "Jour fixe", 3, false, true);
		// Sixty days ahead lies past the window that the settings test resets to (7 days back, 30
		// forward), so this event must stay off the handheld.
		serverEvent("alice", "Far ahead", 60, false, false);
		Handheld h = new Handheld("alice");
		Handheld.Rec dentist = h.add(h.datebook(), palmEvent("Dentist", 1, false, repeat.None));
		Handheld.Rec lunch = h.add(h.datebook(), palmEvent("Secret lunch", 2, true, repeat.None));
		h.add(h.datebook(), palmEvent("Gym", 3, false, repeat.Weekly));
		// Forty days back is past the backward window, so the server never receives this record,
		// but the handheld keeps it.
		h.add(h.datebook(), palmEvent("Long ago", -40, false, repeat.None));

		// Every test that syncs normally expects 0 here; after the run the handheld records 1 as
		// its last sync PC, the value the later tests change to stand for another PC.
		assertEquals(0, h.sync());
		assertEquals(1, h.lastSyncPC);
		Map<String, OTPEvent> onServer = events("alice");
		assertEquals(set("Staff meeting", "Review", "Jour fixe", "Far ahead", "Dentist", "Secret lunch", "Gym"), onServer.keySet());
		// Privacy and weekly repeats map in both directions: the handheld's secret record becomes
		// a private server event, the server's private event a secret handheld record, and each
		// weekly repeat reappears in the other side's form.
		assertTrue(onServer.get("Secret lunch").IsPrivate());
		assertEquals(RecurringInfo.kEveryWeek, onServer.get("Gym").GetRecurringInfo().m_HowOften);
		Map<String, com.valvonex.storage.appointment.Record> onPalm = palmEvents(h);
		assertEquals(set("Dentist", "Secret lunch", "Gym", "Long ago", "Staff meeting", "Review", "Jour fixe"), onPalm.keySet());
		assertTrue(onPalm.get("Review").isSecret());
		assertSame(repeat.Weekly, onPalm.get("Jour fixe").repeatType);

		// Second round: one change and one delete on each side. The handheld edits and deletes
		// through Handheld, and the server renames an event and deletes another through OTPServer.
		com.valvonex.storage.appointment.Record changed = h.event(dentist);
		changed.description = "Dentist at 11";
		h.change(dentist, changed);
		h.delete(lunch);
		OTPEvent meeting = onServer.get("Staff meeting");
		meeting.SetEventName("Staff meeting moved");
		meeting.Modified();
		meeting.CommitToDB();
		server.DeleteEvent(onServer.get("Jour fixe"));

		assertEquals(0, h.sync());
		assertEquals(set("Staff meeting moved", "Review", "Far ahead", "Dentist at 11", "Gym"), events("alice").keySet());
		// Four events now match on both sides; the event far ahead stays only on the server and
		// the old one only on the handheld, because both lie outside the window.
		assertEquals(set("Dentist at 11", "Gym", "Long ago", "Staff meeting moved", "Review"), palmEvents(h).keySet());
		assertEquals(5, h.datebook().recs.size());
	}

	/**
	 * Address book both ways, categories and custom-field labels matched by name; a contact deleted on the
	 * handheld goes from the server; a contact locked elsewhere is left alone.
	 */
	@Test
	public void addressBookBothWays() throws Exception
	{
		server.AddCategory("Business");
		int business = server.GetCategory("Business").GetUniqueID();
		// Server custom field 3 and the handheld's first custom field, entry 14, both carry the
		// label Birthday, and the sync pairs the two fields by that label.
		server.SetCustomField(3, OTPCustomField.kContactCustomField, "Birthday");
		serverContact("bob", "Bob", "Jones", server.GetCategory(business), "June 2");
		serverContact("bob", "Carl", "King", null, "");
		Handheld h = new Handheld("bob");
		com.valvonex.storage.address.AppBlock ab = h.addressInfo();
		ab.label[14] = "Birthday";				// the handheld's first custom field; "Business" is its category 1
		h.setAddressInfo(ab);
		h.add(h.address(), palmContact("Smith", "Ann", 1, "May 1"));

		assertEquals(0, h.sync());
		// The handheld contact arrives with its birthday in server field 3 and in the Business
		// category, which its contents XML shows as an incategory element with that category's id.
		OTPContact smith = contacts("bob").get("Ann Smith");
		assertEquals("May 1", smith.GetCustomField(3));
		assertTrue(smith.GetContents().contains("<incategory id=\"" + business + "\""));
		Map<String, Handheld.Rec> onPalm = palmContacts(h);
		assertEquals(set("Smith", "Jones", "King"), onPalm.keySet());
		// The reverse direction: the server contact in Business lands in handheld category 1, with
		// its birthday in entry 14.
		assertEquals(1, onPalm.get("Jones").cat);
		assertEquals("June 2", h.contact(onPalm.get("Jones")).entry[14]);

		// The lock is taken through the server before the handheld edits. It must be released
		// after the sync so the later server reads see the contact.
		OTPLock lock = server.LockContact(contacts("bob").get("Carl King").GetID());
		// Entry 2 is set to the company name for both contacts, the locked one and the free one,
		// so the run has to tell them apart.
		for (String last : new String[] { "King", "Smith" })
		{
			com.valvonex.storage.address.Record r = h.contact(onPalm.get(last));
			r.entry[2] = "Acme";
			h.change(onPalm.get(last), r);
		}
		h.delete(onPalm.get("Jones"));
		assertEquals(3, h.sync());				// the locked contact counts as an error
		server.UnlockContact(lock.GetObjectID(), lock.GetClientID());
		// The handheld's delete removed its contact from the server, and the free contact took the
		// new company. The locked contact kept its empty company, so the sync left it alone.
		assertEquals(set("Ann Smith", "Carl King"), contacts("bob").keySet());
		assertEquals("Acme", contacts("bob").get("Ann Smith").GetCompanyName());
		assertEquals("", contacts("bob").get("Carl King").GetCompanyName());
		assertEquals(3, h.address().recs.size());
	}

	/** The settings page changes the window, and the next sync follows it. */
	@Test
	public void settingsPageSetsTheWindow() throws Exception
	{
		// Sixty days ahead is outside the default forward window, so the first sync brings nothing
		// to the handheld.
		serverEvent("carol", "Conference", 60, false, false);
		Handheld h = new Handheld("carol");
		assertEquals(0, h.sync());
		assertTrue(palmEvents(h).isEmpty());
		try
		{
			// The form widens the window to 2 days back and 90 forward; the reply page and a fresh
			// GET both show the stored values.
			String page = ServerFixture.post("/Milum/OTPPalmSyncSettings", "palmSyncBack=2&palmSyncForward=90");
			assertTrue(page.contains("Settings updated.") && page.contains("value=\"90\""));
			assertTrue(ServerFixture.get("/Milum/OTPPalmSyncSettings").contains("name=\"palmSyncBack\" value=\"2\""));
			assertEquals(0, h.sync());
			assertEquals(set("Conference"), palmEvents(h).keySet());
		}
		finally
		{
			// Restores the window the other tests assume, since JUnit gives no order in which the
			// tests run.
			ServerFixture.post("/Milum/OTPPalmSyncSettings", "palmSyncBack=7&palmSyncForward=30");
		}
	}

	/** A HotSync user name that is not a server name is refused: cancelled, nothing taken or given. */
	@Test
	public void unknownUserIsRefused() throws Exception
	{
		// This name was never added on the server, unlike the five names in the class setup.
		Handheld h = new Handheld("mallory");
		h.add(h.datebook(), palmEvent("Intrusion", 1, false, repeat.None));
		assertEquals(2, h.sync());
		// lastSyncPC stays 0, so the handheld was not stamped. Its one record stays local, and no
		// server user of that name is created.
		assertEquals(0, h.lastSyncPC);
		assertEquals(1, h.datebook().recs.size());
		assertTrue(server.GetDBAccess().GetOTPUserMain("mallory", server.GetServerName()) == null);
	}

	/**
	 * First sync of a handheld last synced elsewhere: its unchanged records come in too, archived ones
	 * and the server's old category 15 do not, and a second sync duplicates nothing.
	 */
	@Test
	public void firstSyncMergesOnce() throws Exception
	{
		serverEvent("dave", "Server side", 1, false, false);
		Handheld h = new Handheld("dave");
		// Any value other than the server's marks the handheld as last synced with another PC.
		// That makes the first sync take its unchanged records too.
		h.lastSyncPC = 7;
		// Attribute 0 leaves the record unflagged, so only the first-sync rule brings it to the
		// server.
		h.add(h.datebook(), palmEvent("Clean", 1, false, repeat.None)).attr = 0;
		h.add(h.datebook(), palmEvent("Archived", 2, false, repeat.None)).attr = Handheld.kDeleted | Handheld.kArchived;
		// Records in category 15 neither reach the server nor survive on the handheld, as the two
		// maps after the sync show.
		h.add(h.datebook(), palmEvent("Old copy", 3, false, repeat.None)).cat = 15;

		assertEquals(0, h.sync());
		assertEquals(set("Server side", "Clean"), events("dave").keySet());
		assertEquals(set("Server side", "Clean"), palmEvents(h).keySet());
		// A repeat run must add nothing: two events on the server and two records on the handheld,
		// with no duplicate names.
		assertEquals(0, h.sync());
		assertEquals(2, events("dave").size());
		assertEquals(2, h.datebook().recs.size());
	}

	/** An unchanged record whose content differs counts only when the handheld last synced with another PC. */
	@Test
	public void lastSyncedElsewhereHandheldWins() throws Exception
	{
		Handheld h = new Handheld("erin");
		Handheld.Rec rec = h.add(h.datebook(), palmEvent("Plan", 1, false, repeat.None));
		assertEquals(0, h.sync());
		com.valvonex.storage.appointment.Record r = h.event(rec);
		r.description = "Plan from the other PC";
		rec.data = r.pack();					// changed without the modified flag, as after a sync elsewhere

		// lastSyncPC still holds the server's own value from the previous run, so the unflagged
		// content change is ignored.
		assertEquals(0, h.sync());
		assertEquals(set("Plan"), events("erin").keySet());
		// A different last PC makes the sync compare content, and the handheld's version replaces
		// the server's.
		h.lastSyncPC = 2;
		assertEquals(0, h.sync());
		assertEquals(set("Plan from the other PC"), events("erin").keySet());
	}

	//--------------------------------------------------------------------------
	static boolean portFree()
	{
		try
		{
			// Binding and closing a socket on the HotSync port is the test; an IOException means
			// another program holds the port.
			new java.net.ServerSocket(Handheld.kPort).close();
			return true;
		}
		catch (java.io.IOException e)
		{
			return false;
		}
	}

	/**
	 * Today at hour:00:00.000 in local time, moved by days; for example, at(-400, 0) is midnight
	 * 400 days ago. The fields are set before the add, so the shift keeps the hour.
	 */
	static Date at(int days, int hour)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	static com.valvonex.storage.appointment.Record palmEvent(String text, int days, boolean secret, repeat kind)
	{
		com.valvonex.storage.appointment.Record r = new com.valvonex.storage.appointment.Record();
		r.description = text;
		r.begin = at(days, 10);
		r.end = at(days, 11);
		r.setSecret(secret);
		r.repeatType = kind;
		// repeatWeekdays is indexed by Date.getDay, 0 for Sunday to 6 for Saturday, so the weekly
		// record repeats on its own weekday.
		if (kind == repeat.Weekly)
			r.repeatWeekdays[r.begin.getDay()] = true;
		return r;
	}

	static com.valvonex.storage.address.Record palmContact(String last, String first, int category, String custom1)
	{
		com.valvonex.storage.address.Record r = new com.valvonex.storage.address.Record();
		r.entry[0] = last;
		r.entry[1] = first;
		r.entry[14] = custom1;
		r.setCategory(category);
		return r;
	}

	/**
	 * Server events run from 14:00 to 15:00 and handheld events from 10:00 to 11:00 on the given
	 * day, so each test's events come out as separate records.
	 */
	static void serverEvent(String user, String name, int days, boolean isPrivate, boolean weekly)
	{
		OTPEvent e = new OTPEvent();
		e.InitID();
		e.SetEventName(name);
		e.SetEventStart(at(days, 14));
		e.SetEventEnd(at(days, 15));
		OTPUser u = server.GetUserMain(user);
		e.SetEventCreator(u);
		e.SetEventModifiedBy(u);
		e.SetEventAttendees(new Vector(Arrays.asList(u)));
		e.SetPrivate(isPrivate ? 1 : 0);
		if (weekly)
		{
			RecurringInfo ri = new RecurringInfo();
			ri.m_HowOften = RecurringInfo.kEveryWeek;
			ri.m_Frequency = 1;
			// Bit n of the mask stands for weekday n as getDay counts it; a Wednesday start (3)
			// gives 8. The repeat ends 90 days after the start.
			ri.m_DailyExceptions = 1 << e.GetEventStart().getDay();
			ri.m_RepeatUntil = at(days + 90, 15);
			e.SetRecurringInfo(ri);
		}
		e.CommitToDB();
	}

	static void serverContact(String user, String first, String last, OTPCategory category, String custom3)
	{
		OTPContact c = new OTPContact();
		c.InitID();
		c.SetCreatedBy(server.GetUserMain(user));
		c.SetName("", first, "", last);
		c.SetCategory(category);
		// The third of the ten custom values is field 3, the one the address test labels Birthday.
		c.SetCustom("", "", custom3, "", "", "", "", "", "", "");
		c.CommitToDB();
	}

	static Map<String, OTPEvent> events(String user) throws Exception
	{
		Map<String, OTPEvent> m = new TreeMap<String, OTPEvent>();
		// The ±400-day range covers every event the tests create, including the old and far-ahead
		// ones.
		for (Object o : server.GetEvents(at(-400, 0), at(400, 0), user, false))
			assertNull("duplicate", m.put(((OTPEvent)o).GetEventName(), (OTPEvent)o));
		return m;
	}

	static Map<String, OTPContact> contacts(String user) throws Exception
	{
		Map<String, OTPContact> m = new TreeMap<String, OTPContact>();
		for (Object o : server.GetContacts(user, false, false))
			assertNull("duplicate", m.put(((OTPContact)o).GetName(), (OTPContact)o));
		return m;
	}

	static Map<String, com.valvonex.storage.appointment.Record> palmEvents(Handheld h)
	{
		Map<String, com.valvonex.storage.appointment.Record> m = new TreeMap<String, com.valvonex.storage.appointment.Record>();
		for (Handheld.Rec r : h.datebook().recs)
			assertNull("duplicate", m.put(h.event(r).description, h.event(r)));
		return m;
	}

	static Map<String, Handheld.Rec> palmContacts(Handheld h)
	{
		Map<String, Handheld.Rec> m = new TreeMap<String, Handheld.Rec>();
		for (Handheld.Rec r : h.address().recs)
			assertNull("duplicate", m.put(h.contact(r).entry[0], r));
		return m;
	}

	static Set<String> set(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}
}
