/*
 * Runs a trial server end to end over its desktop-client port and its OEM port, sending requests
 * as a desktop client would and reading each reply field by field in the order the server writes
 * it. A class-level setup prepares the server root, writes a free OEM port into the properties,
 * starts the trial, adds three users and identifies two clients. The server, both clients and t0
 * are static and shared, so items created by one test stay in the database while the others run.
 * Helpers build events and contacts, send create requests and parse id lists, and several checks
 * read the server's database directly.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop-client protocol through the real client and OEM ports, as a desktop client speaks it. */
public class DesktopProtocolTest
{
	/**
	 * Item type codes sent with create and delete requests; the values are fixed by the wire
	 * protocol.
	 */
	static final int kEvent = 1399354996, kContact = 1668572020, kAlarm = 1634497133, kNote = 1316244807;
	/**
	 * Started once in startServer and shared by every test, so users, items and locks persist
	 * between tests.
	 */
	static OTPServer server;
	/**
	 * Picked at setup before the server starts; oem() and the OEM test connect to it.
	 */
	static int oemPort;
	static DesktopClient alice, bob;	// two desktop machines; the trial's other three slots are left free
	/**
	 * Whole hours since the epoch plus 48, converted back to seconds: a run at 10:25 gives 10:00
	 * two days later, so test events never fall in the past.
	 */
	static long t0 = (System.currentTimeMillis() / 3600000 + 48) * 3600;	// client time (seconds), on the hour

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The properties edit below needs the prepared root, and the server reads the port only
		// when it starts, so these three steps must stay in this order.
		ServerFixture.prepareRoot();
		oemPort = ServerFixture.freePort();
		ServerFixture.edit("config/otpserver.props", "oemport", "" + oemPort);
		server = ServerFixture.startTrial();
		for (String name : new String[] { "alice", "bob", "carol" })
			assertEquals(1, server.AddUserName(name, "Person", "None", "", ""));
		alice = client("00A0C9000001", "alice");
		bob = client("00A0C9000002", "bob");
	}

	static DesktopClient client(String mac, String name) throws Exception
	{
		// The third argument is false for the normal client; the byte-swapped test passes true.
		DesktopClient c = new DesktopClient(ServerFixture.clientPort, mac, false);
		// identify answers 1 when the server accepts the machine; the refused sixth client gets 0.
		assertEquals(1, c.identify(name));
		return c;
	}

	/**
	 * Start is in client seconds and becomes a Date in milliseconds; every event lasts exactly one
	 * hour. The first attendee becomes creator and modifier, so at least one attendee is required
	 * or attendees[0] throws.
	 */
	static OTPEvent event(String name, long start, String... attendees)
	{
		OTPEvent ev = new OTPEvent();
		ev.InitID();
		ev.SetEventName(name);
		ev.SetEventStart(new Date(start * 1000));
		ev.SetEventEnd(new Date((start + 3600) * 1000));
		Vector att = new Vector();
		for (String a : attendees)
			att.add(server.GetUserMain(a));
		ev.SetEventAttendees(att);
		ev.SetEventCreator(server.GetUserMain(attendees[0]));
		ev.SetEventModifiedBy(server.GetUserMain(attendees[0]));
		return ev;
	}

	static void create(DesktopClient c, int type, Object item) throws Exception
	{
		// The leading 2 comes before the type code and the item. A successful create answers 1
		// then 0.
		OTPMessage r = c.request(OTPServer.kCreateElement, 2, type, item);
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
	}

	/** Reads a reply list of (s id, i revision) pairs after i 1 and the count. */
	static Vector ids(OTPMessage r) throws Exception
	{
		// An empty list, or a non-positive count, leaves the loop unentered and returns an empty
		// Vector; each revision is read only to step past it.
		assertEquals(1, r.readInt());
		Vector ids = new Vector();
		for (int n = r.readInt(); n > 0; n--)
		{
			ids.add(r.readString());
			r.readInt();
		}
		return ids;
	}

	@Test
	public void identifyShowsOnConnectedUsersPageAndTheSixthClientIsRefused() throws Exception
	{
		// The connected-users page must show both identified names, the loopback address and an
		// Active state.
		String page = ServerFixture.get("/Milum/OTPUsersList");
		assertTrue(page.contains(">alice<") && page.contains(">bob<") && page.contains("127.0.0.1") && page.contains("Active"));

		DesktopClient again = client("00A0C9000001", "alice");	// a known machine comes back on a new connection
		again.close();
		// Counts the slots in use now, so the loop below fills exactly up to the trial limit of
		// five, whatever earlier tests left connected.
		int connected = 0;
		for (Object u : server.GetConnectedUsers())
			connected += ((OTPConnectedUser)u).Connected() ? 1 : 0;
		for (int i = connected; i < 5; i++)	// the first filler sends no MAC (version 1) and is known by its IP
			client(i == connected ? null : "00A0C90001" + i + "0", i == connected ? "<b>carol</b>" : "carol").close();
		page = ServerFixture.get("/Milum/OTPUsersList");
		assertTrue(page.contains("&lt;b&gt;carol") && !page.contains("<b>carol"));
		// All five slots are taken, so this machine is refused with 0 and the server then drops
		// the socket, which read() reports as -1.
		DesktopClient sixth = new DesktopClient(ServerFixture.clientPort, "00A0C9000099", false);
		assertEquals(0, sixth.identify("carol"));
		assertEquals(-1, sixth.sock.getInputStream().read());	// and the connection is closed
	}

	@Test
	public void eventCreateReadChangeDeleteSummaryAndConflicts() throws Exception
	{
		// Planning runs from t0 to t0+3600 for alice and bob; Review from t0+1800 to t0+5400 for
		// bob only, so the two overlap.
		OTPEvent ev = event("Planning", t0, "alice", "bob");
		// The non-ASCII agenda checks that text keeps its characters through the wire encoding and
		// back.
		ev.SetEventAgenda("Caf\u00e9 menu");
		OTPEvent other = event("Review", t0 + 1800, "bob");
		create(alice, kEvent, ev);
		create(alice, kEvent, other);

		// The summary window is t0-3600 to t0+7200, followed by the count of names and the names;
		// both events fall inside it.
		Vector found = ids(alice.request(OTPServer.kGetEventSummary, 1, t0 - 3600, t0 + 7200, 2, "alice", "bob"));
		assertTrue(found.contains(ev.GetEventID()) && found.contains(other.GetEventID()));
		// carol attends neither event, so her summary over the same window omits Planning.
		assertFalse(ids(alice.request(OTPServer.kGetEventSummary, 1, t0 - 3600, t0 + 7200, 1, "carol")).contains(ev.GetEventID()));

		// The reply is 1, the revision, then the serialized event.
		OTPMessage r = alice.request(OTPServer.kGetScheduleEvent, ev.GetEventID());
		assertEquals(1, r.readInt());
		int rev = r.readInt();
		OTPEvent back = new OTPEvent();
		assertTrue(back.ReadAsNeoObject(r));
		assertEquals("Planning", back.GetEventName());
		assertEquals("Caf\u00e9 menu", back.GetEventAgenda());
		assertEquals(2, back.GetEventAttendees().size());

		back.SetEventName("Planning moved");
		// A change answers 3 and 0, then the revision raised by exactly one, then a flag that is
		// read only to step past it.
		r = alice.request(OTPServer.kSetScheduleEvent, ev.GetEventID(), back);
		assertEquals(3, r.readInt());
		assertEquals(0, r.readInt());
		assertEquals(rev + 1, r.readInt());
		r.readBoolean();
		assertEquals("Planning moved", server.GetDBAccess().GetEventByUniqueID(ev.GetEventID()).GetEventName());

		// Lunch from t0+900 to t0+4500 overlaps Planning (ends t0+3600) and Review (starts
		// t0+1800). The reply is 1, -1 and two conflicts, each with a length-prefixed id, two
		// longs, a one-name list naming bob, and an int.
		r = bob.request(OTPServer.kCheckForConflicts, 3, event("Lunch", t0 + 900, "alice", "bob"));
		assertEquals(1, r.readInt());
		assertEquals(-1, r.readInt());
		assertEquals(2, r.readInt());
		for (int i = 0; i < 2; i++)
		{
			assertTrue(found.contains(r.readString(r.readInt())));
			r.readLong();
			r.readLong();
			assertEquals(1, r.readInt());
			assertEquals("bob", r.readString());
			r.readInt();
		}
		// Lunch from t0+7200 to t0+10800 starts after Review ends at t0+5400, so no conflict is
		// reported.
		r = bob.request(OTPServer.kCheckForConflicts, 3, event("Lunch", t0 + 7200, "alice", "bob"));
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		assertEquals(0, r.readInt());

		// After the delete, alice's summary over the same window no longer lists Planning.
		r = alice.request(OTPServer.kDelete, 2, kEvent, ev.GetEventID());
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		assertFalse(ids(alice.request(OTPServer.kGetEventSummary, 1, t0 - 3600, t0 + 7200, 1, "alice")).contains(ev.GetEventID()));
	}

	/**
	 * Builds an unsaved contact with a fresh id and surname Smith, created by the given user.
	 */
	static OTPContact contact(String first, String company, String owner)
	{
		OTPContact c = new OTPContact();
		c.InitID();
		c.SetName("", first, "", "Smith");
		c.SetCompanyName(company);
		c.SetCreatedBy(server.GetUserMain(owner));
		return c;
	}

	/** Locks (or unlocks) a contact; returns the answer code, and checks the holder's name on a refusal. */
	static int lock(DesktopClient c, int type, String id, String holder) throws Exception
	{
		OTPMessage r = c.request(type, id);
		int code = r.readInt();
		assertEquals(code > 2 ? holder : "", r.readString());
		return code;
	}

	@Test
	public void contactsLockCreateChangeReadDeleteAndSummary() throws Exception
	{
		OTPContact dana = contact("Dana", "Acme", "alice"), eric = contact("Eric", "Bolt", "alice");
		create(alice, kContact, dana);
		create(alice, kContact, eric);
		// The arguments before the name are a leading 1 and a count of names; the 0 follows the
		// single name.
		Vector found = ids(alice.request(OTPServer.kGetContactSummary, 1, 1, "alice", 0));
		assertTrue(found.contains(dana.GetID()) && found.contains(eric.GetID()));

		String id = dana.GetID();
		assertEquals(1, lock(alice, OTPServer.kLockContact, id, ""));
		// alice holds the lock, so bob is refused with 3 and told who holds it.
		assertEquals(3, lock(bob, OTPServer.kLockContact, id, "alice"));
		dana.SetCompanyName("Acme Ltd");
		// bob changes the contact without holding its lock and is answered 2.
		OTPMessage r = bob.request(OTPServer.kSetContact, id, dana);
		assertEquals(1, r.readInt());
		assertEquals(2, r.readInt());	// locked by another client
		r = alice.request(OTPServer.kSetContact, id, dana);
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		int rev = r.readInt();

		// Reading needs no lock: bob sees alice's saved change and the revision her change
		// returned.
		r = bob.request(OTPServer.kGetContact, id);
		assertEquals(1, r.readInt());
		assertEquals(rev, r.readInt());
		OTPContact back = new OTPContact();
		back.ReadAsNeoObject(r);
		assertEquals("Acme Ltd", back.GetCompanyName());

		// bob's delete answers 1 rather than 0 while alice holds the lock; alice's own delete
		// answers 0.
		r = bob.request(OTPServer.kDelete, 2, kContact, id);
		assertEquals(1, r.readInt());
		assertEquals(1, r.readInt());
		r = alice.request(OTPServer.kDelete, 2, kContact, id);
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		// Unlocking still answers 1 after the contact is deleted.
		assertEquals(1, lock(alice, OTPServer.kUnlockContact, id, ""));
		found = ids(alice.request(OTPServer.kGetContactSummary, 1, 1, "alice", 0));
		assertTrue(!found.contains(id) && found.contains(eric.GetID()));
	}

	@Test
	public void contactLocksBelongToTheClientThatTookThem() throws Exception
	{
		OTPContact fay = contact("Fay", "Coil", "bob");
		create(bob, kContact, fay);
		String id = fay.GetID();
		OTPMessage r = bob.request(OTPServer.kSetContact, id, fay);
		assertEquals(1, r.readInt());
		// A change is refused with 2 even by the creator when nobody has locked the contact.
		assertEquals(2, r.readInt());	// not locked at all
		assertEquals(1, lock(bob, OTPServer.kLockContact, id, ""));
		// The second lock request from the same client answers 2. The server counts it, so bob
		// needs two unlocks before alice can lock.
		assertEquals(2, lock(bob, OTPServer.kLockContact, id, ""));	// held already
		// Only the holder can unlock; alice's unlock is refused with 3 and names bob.
		assertEquals(3, lock(alice, OTPServer.kUnlockContact, id, "bob"));
		assertEquals(3, lock(alice, OTPServer.kLockContact, id, "bob"));
		assertEquals(1, lock(bob, OTPServer.kUnlockContact, id, ""));
		assertEquals(3, lock(alice, OTPServer.kLockContact, id, "bob"));	// still held once
		assertEquals(1, lock(bob, OTPServer.kUnlockContact, id, ""));
		assertEquals(1, lock(alice, OTPServer.kLockContact, id, ""));
		r = alice.request(OTPServer.kDelete, 2, kContact, id);
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
	}

	@Test
	public void alarmsNotificationsAndPermissionSlips() throws Exception
	{
		// One day after t0 keeps this event clear of the events in the other tests.
		OTPEvent ev = event("Standup", t0 + 86400, "alice", "bob");
		create(alice, kEvent, ev);
		OTPAlarm alarm = new OTPAlarm(), other = new OTPAlarm();
		alarm.InitID();
		alarm.SetScheduledForItem(ev.GetEventID());
		alarm.SetScheduledBy("bob");
		alarm.SetScheduledFor("bob");
		create(bob, kAlarm, alarm);
		other.InitID();
		other.SetScheduledForItem(ev.GetEventID());
		other.SetScheduledBy("alice");
		other.SetScheduledFor("alice");
		create(alice, kAlarm, other);
		// bob's alarm summary must put his own alarm first, not the alarm alice scheduled for
		// herself.
		OTPMessage r = bob.request(OTPServer.kGetAlarmSummary, 1, "bob");
		assertEquals(1, r.readInt());
		assertEquals(alarm.GetUniqueID(), r.readString(r.readInt()));
		int rev = r.readInt();
		r = bob.request(OTPServer.kGetAlarm, alarm.GetUniqueID());
		assertEquals(1, r.readInt());
		r.readInt();
		OTPAlarm back = new OTPAlarm();
		back.ReadAsNeoObject(r);
		assertEquals(ev.GetEventID(), back.GetScheduledForItem());
		// The changed copy is sent back and the stored alarm is read from the database to prove
		// that the new advance notice was saved.
		back.SetAdvanceNotice(15);
		r = bob.request(OTPServer.kSetAlarm, alarm.GetUniqueID(), back);
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		r.readInt();
		assertEquals(15, server.GetDBAccess().GetAlarmByUniqueID(alarm.GetUniqueID()).GetAdvanceNotice());

		OTPUserMessage note = new OTPUserMessage();
		note.SetSender("alice");
		note.SetSubject("Lunch");
		// Parentheses around a recipient mark a message that person has not read; the check below
		// expects bob's entry to become bracketed once he reads it.
		note.SetRecipients("(bob),(carol)");
		note.SetMessage("At noon?");
		// The same message object is created twice, so bob's summary below counts two
		// notifications.
		create(alice, kNote, note);
		create(alice, kNote, note);
		Object[] forBob = { 1, 0, 1, 4, "bob" };	// version, active name, one name as (i length+1, s name)
		r = bob.request(OTPServer.kGetNotificationSummary, forBob);
		assertEquals(1, r.readInt());
		assertEquals(2, r.readInt());
		// The first notification's id is kept for the fetch; the int after it is skipped.
		int noteID = r.readInt();
		r.readInt();
		r = bob.request(OTPServer.kGetNotificationMsg, noteID);
		assertEquals(1, r.readInt());
		OTPUserMessage got = new OTPUserMessage();
		got.ReadAsNeoObject(r);
		assertEquals("Lunch", got.GetSubject());
		assertEquals("[bob],(carol)", got.GetRecipients());	// marked as read by bob
		r = bob.request(OTPServer.kGetNotificationSummary, forBob);
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());	// both now read by bob

		// The slip names alice in both positions; setting it must also change the password the
		// server accepts at login.
		OTPName name = new OTPName("alice", server.GetServerName());
		OTPPermissionSlip slip = new OTPPermissionSlip(name, name);
		slip.m_password = "secret";
		assertEquals(1, alice.request(OTPServer.kSetPermissionInfo, slip).readInt());
		assertEquals(1, server.CheckClientLogin("alice", "secret"));
		// 5 is the byte length of the name bytes that follow.
		r = alice.request(OTPServer.kGetPermissionSummary, 1, 5, "alice".getBytes());
		// The reply is 3, a count of 1, the slip id and a long; only the id is used.
		assertEquals(3, r.readInt());
		assertEquals(1, r.readInt());
		int slipID = r.readInt();
		r.readLong();
		r = alice.request(OTPServer.kGetPermissionInfo, 2, slipID);
		assertEquals(1, r.readInt());
		OTPPermissionSlip gotSlip = new OTPPermissionSlip();
		gotSlip.ReadAsNeoObject(r);
		assertEquals("secret", gotSlip.m_password);
	}

	/** Reads a summary of ids (after i 1 and the server time), then asks for all of them by id (which 2) and returns their names. */
	static Vector listed(int summary, int info, Class kind, boolean fields) throws Exception
	{
		// Asks with a leading 1 and time 0; the reply is 1, the server time, a count and the ids.
		OTPMessage r = alice.request(summary, 1, 0L);
		assertEquals(1, r.readInt());
		r.readLong();
		int n = r.readInt();
		Vector req = new Vector();
		// The info request repeats every id under a leading 2. Custom fields also echo the short
		// that follows each id in the summary.
		req.add(2);
		req.add(n);
		for (int i = 0; i < n; i++)
		{
			req.add(r.readInt());
			if (fields)
				req.add(r.readShort());
		}
		r = alice.request(info, req.toArray());
		assertEquals(1, r.readInt());
		Vector names = new Vector();
		for (int i = 0; i < n; i++)
		{
			// Reflection needs a no-arg constructor, ReadAsNeoObject(OTPMessage) and GetName on
			// each kind; the n objects are read back in reply order.
			Object item = kind.getDeclaredConstructor().newInstance();
			kind.getMethod("ReadAsNeoObject", OTPMessage.class).invoke(item, r);
			names.add(kind.getMethod("GetName").invoke(item));
		}
		return names;
	}

	@Test
	public void categoriesCustomFieldsKeywordsLabelsAndNames() throws Exception
	{
		// The items are added on the server directly, so the client lists must reflect server-side
		// changes.
		server.AddCategory("Clients");
		server.AddCategory("Vendors");
		server.AddKeyword("Review");
		server.AddKeyword("Budget");
		server.AddLabel("Urgent", "FF0000");
		server.AddLabel("Later", "00FF00");
		// The first argument is the custom field's slot, here 1 and 2.
		server.SetCustomField(1, OTPCustomField.kContactCustomField, "Birthday");
		server.SetCustomField(2, OTPCustomField.kContactCustomField, "Spouse");
		assertTrue(listed(OTPServer.kGetCategorySummary, OTPServer.kGetCategoryInfo, OTPCategory.class, false).containsAll(java.util.Arrays.asList("Clients", "Vendors")));
		assertTrue(listed(OTPServer.kGetKeywordSummary, OTPServer.kGetKeywordInfo, OTPKeyword.class, false).containsAll(java.util.Arrays.asList("Review", "Budget")));
		assertTrue(listed(OTPServer.kGetLabelSummary, OTPServer.kGetLabelInfo, OTPLabel.class, false).containsAll(java.util.Arrays.asList("Urgent", "Later")));
		assertTrue(listed(OTPServer.kGetCustomFieldSummary, OTPServer.kGetCustomFieldInfo, OTPCustomField.class, true).containsAll(java.util.Arrays.asList("Birthday", "Spouse")));

		// The reply is 1, an int skipped here, a count and then the names.
		OTPMessage r = alice.request(OTPServer.kGetNamesSummary, 1, 0);
		assertEquals(1, r.readInt());
		r.readInt();
		Vector names = new Vector();
		for (int n = r.readInt(); n > 0; n--)
			names.add(r.readString());
		assertTrue(names.containsAll(java.util.Arrays.asList("alice", "bob", "carol")));
		// Fetching one name returns the full user record, deserialized here.
		r = alice.request(OTPServer.kGetScheduleName, "carol");
		assertEquals(1, r.readInt());
		OTPUser carol = new OTPUser();
		carol.ReadAsNeoObject(r);
		assertEquals("carol", carol.GetUserName());
	}

	@Test
	public void findEventsAndOpenTimeForSeveralNames() throws Exception
	{
		// Three days after t0 keeps these events apart from those in other tests.
		long day = t0 + 3 * 86400;
		// alice is busy from day to day+3600 and from day+7200 to day+10800; bob from day+7200 to
		// day+10800 and from day+18000 to day+21600.
		create(alice, kEvent, event("Budget draft", day, "alice"));
		create(alice, kEvent, event("Budget final", day + 7200, "alice", "bob"));
		create(alice, kEvent, event("Team lunch", day + 5 * 3600, "bob"));
		OTPMessage r = alice.request(OTPServer.kFindEvents, 1, "Budget", true, false, false, 1, 1, day - 3600, day + 86400, "alice", 2, "alice", "bob", false);
		// The reply is 1, the hit count, a flag, then per hit its name, a second string and a
		// long.
		assertEquals(1, r.readInt());
		assertEquals(2, r.readInt());
		assertFalse(r.readBoolean());
		Vector found = new Vector();
		for (int i = 0; i < 2; i++)
		{
			found.add(r.readString());
			r.readString();
			r.readLong();
		}
		assertTrue(found.containsAll(java.util.Arrays.asList("Budget draft", "Budget final")));

		// two hours for alice and bob, any time of day: the first gap is after "Budget final", before "Team lunch"
		r = alice.request(OTPServer.kFindOpenTime, 1, 7200, day, day + 86400, 0, 86400, 2, "alice", 0, 0, "bob", 0, 0);
		assertEquals(1, r.readInt());
		// The free hour from day+3600 to day+7200 is too short, so the first two-hour gap for both
		// runs from day+10800 to day+18000.
		assertEquals(day + 3 * 3600, r.readLong());
		assertEquals(day + 5 * 3600, r.readLong());
	}

	@Test
	public void mailAddressStatusServerNameListAndInOutBoard() throws Exception
	{
		// 17 is the byte length of the address bytes that follow.
		OTPMessage r = alice.request(OTPServer.kSetMailAddress, "carol", 17, "carol@example.org".getBytes());
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());
		assertEquals("carol@example.org", server.GetUser("carol").GetMailAddress());
		r = alice.request(OTPServer.kSetNameStatus, "carol", 1, "Out", "Back at 3", "");
		assertEquals(1, r.readInt());
		assertEquals(0, r.readInt());

		// The reply is 1, a list tag, then a length-prefixed chunk decoded as ISO-8859-1, which
		// must hold every user and carol's new address.
		r = alice.request(OTPServer.kGetServerNameList);
		assertEquals(1, r.readInt());
		assertEquals(0x6c697374, r.readInt());	// 'list'
		byte[] chunk = new byte[r.readInt()];
		r.read(chunk);
		String list = new String(chunk, "ISO-8859-1");
		assertTrue(list.contains("alice") && list.contains("bob") && list.contains("carol@example.org"));

		r = alice.request(OTPServer.kGetInOutBoardList);
		assertEquals(1, r.readInt());
		assertEquals(0x6e756c6c, r.readInt());	// 'null'
		// The board has no entries here, so the tag is followed by a zero length.
		assertEquals(0, r.readInt());
	}

	/** Sends an OEM update request (version, body size 0, type, version) and returns the reply stream. */
	static DataInputStream oem() throws Exception
	{
		Socket s = new Socket("127.0.0.1", oemPort);
		// The five-second timeout makes a missing reply fail the test instead of blocking it.
		s.setSoTimeout(5000);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		// The request is four ints; every field is written in Java's big-endian order.
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(1);
		out.writeInt(1);
		return new DataInputStream(s.getInputStream());
	}

	@Test
	public void oemUpdateSendsChangedLinkedEventsOnce() throws Exception
	{
		OTPEvent linked = event("Site visit", t0 + 4 * 86400, "alice");
		// Only this event carries a Custom1 value, and the OEM reply below must report exactly
		// this event.
		linked.SetCustom1("CRM-17");
		create(alice, kEvent, linked);
		Socket cut = new Socket("127.0.0.1", oemPort);	// a request cut short must not stop the server
		// The header announces 9 body bytes but none follow before the socket closes.
		cut.getOutputStream().write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 9 });
		cut.close();
		DataInputStream in = oem();
		// One changed event, a zero deleted flag, then its id as a length-prefixed byte string.
		assertEquals(1, in.readInt());
		assertEquals(0, in.readShort());	// not deleted
		byte[] id = new byte[in.readInt()];
		in.readFully(id);
		assertEquals(linked.GetEventID(), new String(id));
		assertEquals(0, oem().readInt());	// reconciled now
	}

	@Test
	public void byteSwappedClientIsAnsweredSwapped() throws Exception
	{
		// The true flag asks for the swapped byte order; the same MAC as alice's machine is
		// accepted again.
		DesktopClient pc = new DesktopClient(ServerFixture.clientPort, "00A0C9000001", true);
		assertEquals(1, pc.identify("alice"));
		OTPEvent ev = event("Swapped", t0 + 5 * 86400, "alice", "bob");
		create(pc, kEvent, ev);
		OTPMessage r = pc.request(OTPServer.kGetScheduleEvent, ev.GetEventID());
		assertEquals(1, r.readInt());
		r.readInt();
		OTPEvent back = new OTPEvent();
		assertTrue(back.ReadAsNeoObject(r));
		assertEquals("Swapped", back.GetEventName());
		// The start time survives the swapped round trip, so longs are swapped as well as ints.
		assertEquals(ev.GetEventStart(), back.GetEventStart());
		r = pc.request(OTPServer.kGetServerNameList);	// the inner list follows the client's order too
		assertEquals(1, r.readInt());
		assertEquals(0x6c697374, r.readInt());
		// An int and a long are skipped; then 24 and the list tag must read correctly in the
		// client's order.
		r.readInt();
		r.readLong();
		assertEquals(24, r.readInt());
		assertEquals(0x6c697374, r.readInt());
		pc.close();
	}

	@Test
	public void malformedShortOrUnidentifiedMessagesCloseOnlyTheirConnection() throws Exception
	{
		DesktopClient c = new DesktopClient(ServerFixture.clientPort, "00A0C9000001", false);
		c.start(OTPServer.kGetScheduleEvent);	// no body: the handler reads past its end
		c.send();
		// The server closes this connection, which read() reports as -1.
		assertEquals(-1, c.sock.getInputStream().read());
		c = new DesktopClient(ServerFixture.clientPort, "00A0C9000001", false);
		// The header carries type 2 followed by a size of -5.
		c.sock.getOutputStream().write(new byte[] { 0, 0, 0, 2, -1, -1, -1, -5 });	// a negative size
		assertEquals(-1, c.sock.getInputStream().read());
		c = new DesktopClient(ServerFixture.clientPort, "00A0C9000077", false);	// an unknown machine that does not identify
		// An unidentified unknown machine is answered 0 and then disconnected.
		assertEquals(0, c.request(OTPServer.kGetInOutBoardList).readInt());
		assertEquals(-1, c.sock.getInputStream().read());

		assertEquals(0, alice.request(999).readInt());	// an unknown type is answered 0, and the connection goes on
		// alice's connection still serves a normal request after the unknown type.
		OTPMessage r = alice.request(OTPServer.kGetInOutBoardList);
		assertEquals(1, r.readInt());
		r.readInt();
		r.readInt();
	}

	@Test
	public void busyDatabaseServesNoRequestUntilItIsFree() throws Exception
	{
		DesktopClient c = new DesktopClient(ServerFixture.clientPort, "00A0C9000002", false);
		// While the database is marked busy for a backup, requests that need it are answered 0.
		server.GetDBAccess().SetBusy(OTPLocalDB.kBackup);
		try
		{
			assertEquals(0, c.request(OTPServer.kGetInOutBoardList).readInt());
			assertEquals(1, lock(c, OTPServer.kLockContact, "c-busy", ""));	// locks are the server's own
		}
		finally
		{
			// Clearing in finally keeps a failed assertion from leaving the database busy for the
			// other tests.
			server.GetDBAccess().ClearBusy();
		}
		// Once cleared, the same connection is served normally again.
		OTPMessage r = c.request(OTPServer.kGetInOutBoardList);
		assertEquals(1, r.readInt());
		assertEquals(0x6e756c6c, r.readInt());
		c.close();
	}
}
