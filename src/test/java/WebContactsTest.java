/*
 * Drives the web client's contacts pages over HTTP against one server started for the whole class.
 * Each test logs a user in, saves contacts, then runs the page and script requests and checks the
 * HTML or XML replies. Where a reply alone proves little, the test also reads the shared `server`
 * object directly, for example GetContact and GetLockByContact. This catches a save, lock or
 * delete that answers correctly but leaves the wrong state behind.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contacts pages of the web client and the contact searches, as the pages and their scripts send them. */
public class WebContactsTest extends WebBrowser
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Every test in the class runs against this one server, so contacts saved in one test stay
		// for the others; each test asserts only on names it creates itself.
		server = startWithNames();
	}

	/**
	 * Posts form to the servlet under /otweb/ named by frame and returns what web gives back.
	 */
	static String post(String frame, String form) throws Exception
	{
		return web("/otweb/" + frame, form);
	}

	@Test
	public void listOpenLockEditSaveCreateAndDeleteContacts() throws Exception
	{
		String s = login("alice");
		// An empty id asks for a new contact, and the other arguments are field name/value pairs;
		// the same call with an existing id, as further down, updates that contact.
		String lee = contactId(saveContact(s, "", "firstname", "Ann", "lastname", "Lee", "company", "Lee & Co", "email", "ann@example.org"));
		contactId(saveContact(s, "", "firstname", "Max", "lastname", "Moss", "business", "555-0101"));

		// The frames page for an 800x600 window; link then picks the contact list URL out of it.
		String frames = web("/otweb/OTPClientContacts?session=" + s + "&width=800&height=600&go=get", null);
		assertTrue(frames.contains("contactbar.html"));
		String list = web(link(frames, "OTPClientContactList"), null);
		// The "&" in the company comes back escaped as &amp; in the HTML list.
		assertTrue(list, list.contains("Lee, Ann") && list.contains("Lee &amp; Co") && list.contains("Moss, Max") && list.contains("555-0101"));

		String record = web(link(list, "id=" + lee), null);
		assertTrue(record.contains("name=\"session\" value=\"" + s + "\""));
		String xml = post("OTPClientRetrieveContact", "session=" + s + "&id=" + enc(lee));
		assertTrue(xml, xml.contains("lastname=\"Lee\"") && xml.contains("email=\"ann@example.org\""));
		// Because the leading .* is greedy and (?s) lets it span lines, the whole reply is
		// replaced by the digits of the last revision attribute.
		String revision = xml.replaceAll("(?s).*revision=\"(\\d+)\".*", "$1");

		// A successful lock answers with true in the locked element, and the server then holds a
		// lock for the contact.
		assertTrue(post("OTPClientLockContact", "session=" + s + "&id=" + enc(lee) + "&lock=true&revision=" + revision).contains(">true</locked>"));
		assertNotNull(server.GetLockByContact(lee));
		// Saving under the locked contact's id both renames it and releases the lock, which the
		// next two asserts check.
		saveContact(s, lee, "firstname", "Ann", "lastname", "Lee-Park", "email", "ann@example.org");
		assertEquals("Ann Lee-Park", server.GetContact(lee).GetName());
		assertNull(server.GetLockByContact(lee));

		// request returns the status code first, so the first four characters are "200" and a
		// newline.
		assertEquals("200\n", ServerFixture.request("/otweb/OTPClientDeleteContact", "session=" + s + "&id=" + enc(lee), null).substring(0, 4));
		assertNull(server.GetContact(lee));
		// A second delete of the same id finds nothing and answers 404.
		assertTrue(ServerFixture.request("/otweb/OTPClientDeleteContact", "session=" + s + "&id=" + enc(lee), null).startsWith("404"));
		assertFalse(web(link(frames, "OTPClientContactList"), null).contains("Lee"));
	}

	@Test
	public void aLockedContactStaysWithTheBrowserThatLockedIt() throws Exception
	{
		String s = login("bob");
		// A second login of the same user from another uid gives a separate session; the regex
		// keeps the 13-digit session number from the reply.
		String other = submit(web("/otweb/OTPClientLogin", null), "login", "bob", "password", "pw-bob", "uid", "bob-laptop")
			.replaceAll("(?s).*session=(\\d{13}).*", "$1");
		String id = contactId(saveContact(s, "", "lastname", "Shared"));
		// Shared lock arguments; a new contact's revision is taken to be 1.
		String lock = "&id=" + enc(id) + "&lock=true&revision=1";

		assertTrue(post("OTPClientLockContact", "session=" + s + lock).contains(">true</locked>"));
		// The other session of the same user is refused, and the reply names the holder in its
		// user attribute.
		assertTrue(post("OTPClientLockContact", "session=" + other + lock).contains("user=\"bob\">false</locked>"));
		// While locked, a delete from the other session is rejected with 405 and the contact
		// stays.
		assertTrue(ServerFixture.request("/otweb/OTPClientDeleteContact", "session=" + other + "&id=" + enc(id), null).startsWith("405"));
		assertNotNull(server.GetContact(id));

		// Only after the locking session unlocks can the other session take the lock.
		post("OTPClientLockContact", "session=" + s + "&id=" + enc(id) + "&lock=false&revision=1");
		assertNull(server.GetLockByContact(id));
		assertTrue(post("OTPClientLockContact", "session=" + other + lock).contains(">true</locked>"));
	}

	@Test
	public void findContactsInTheFullDialogAndByQuickSearch() throws Exception
	{
		String s = login("carol");
		contactId(saveContact(s, "", "firstname", "Ida", "lastname", "Quinn", "home", "555-0199", "date", "Mar 05, 2025"));
		contactId(saveContact(s, "", "firstname", "Ole", "lastname", "Quist", "home", "555-0200"));
		contactId(saveContact(s, "", "firstname", "Tom", "lastname", "Ray"));

		String dialog = web("/otweb/OTPClientFind?session=" + s + "&defaultto=2", null);
		// These codes match both names starting with "Qu" but not Ray.
		String done = submit(dialog, "findselect", "2", "searchforcontacts", "Qu", "searchin", "1", "compare", "3");
		assertTrue(done.contains("Contacts found."));
		// The dialog only reports success; the matches are read from the list page with go=next.
		String found = web("/otweb/OTPClientContactList?session=" + s + "&go=next&start=0", null);
		assertTrue(found, found.contains("Quinn, Ida") && found.contains("Quist, Ole") && !found.contains("Ray"));

		String list = web("/otweb/OTPClientContactList?session=" + s + "&go=get&start=0", null);
		String xml = submit(list, "searchfor", "Quinn", "searchin", "1", "compare", "1");
		// compare=1 with the full last name matches Ida Quinn only.
		assertTrue(xml, xml.contains("name=\"Ida Quinn\"") && !xml.contains("Quist"));
		// A search with no match returns no contact element at all.
		assertFalse(submit(list, "searchfor", "Nobody").contains("<contact"));
		String quick = "session=" + s + "&category=0&searchfor=";
		xml = post("OTPClientFindContacts", quick + "555-0200&searchin=17&compare=0");
		assertTrue(xml, xml.contains("Quist") && !xml.contains("Quinn"));
		// The date is sent URL-encoded as 03/05/2025, although it was saved as "Mar 05, 2025", and
		// still finds Quinn.
		xml = post("OTPClientFindContacts", quick + "03%2F05%2F2025&searchin=22&compare=0");
		assertTrue(xml, xml.contains("Quinn") && !xml.contains("Quist"));
	}

	@Test
	public void groupListsForThePickers() throws Exception
	{
		String s = login("alice");
		String sales = web("/otweb/OTPClientGetGroupList?session=" + s + "&name=Sales&type=event", null);
		// The Sales list holds bob, also as a "bob:Sales|" entry, and leaves carol out; the All
		// list below holds both.
		assertTrue(sales, sales.contains("name=\"bob\"") && sales.contains("bob:Sales|") && !sales.contains("carol"));
		String all = web("/otweb/OTPClientGetGroupList?session=" + s + "&name=All&type=event", null);
		assertTrue(all, all.contains("name=\"bob\"") && all.contains("name=\"carol\""));
	}
}
