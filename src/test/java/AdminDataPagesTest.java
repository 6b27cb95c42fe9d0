/*
 * Drives the admin pages under /Milum over HTTP through ServerFixture and checks each result
 * twice: in the HTML the page returns, and in the server's stored data read back through server or
 * GetDBAccess. Most steps post a form, match text in the reply, then load the changed object.
 * Several steps run a post inside whileBusy, expect isBusyPage to accept the reply, and then check
 * that nothing was stored. Long jobs such as replacing, importing and changing time zones are
 * followed by finished with their completion message before their results are read. The helpers
 * below read events and contacts back and write input files.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/** The admin pages for categories, keywords, labels, deleting, importing, time zones and web-client preferences. */
public class AdminDataPagesTest extends AdminPageSupport
{
	/**
	 * Both dates are parsed as MM/dd/yyyy in the JVM's default time zone. The range and name are
	 * passed to GetEvents with the last argument false.
	 */
	static Vector events(String name, String from, String to) throws Exception
	{
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		return server.GetEvents(df.parse(from), df.parse(to), name, false);
	}

	/**
	 * Keeps the order GetEvents returns, so assertions such as "[A3]" or "[Kickoff, Review]"
	 * depend on that order.
	 */
	static Vector eventNames(String name, String from, String to) throws Exception
	{
		Vector names = new Vector();
		for (Enumeration e = events(name, from, to).elements(); e.hasMoreElements(); )
			names.add(((OTPEvent)e.nextElement()).GetEventName());
		return names;
	}

	/**
	 * Sorts the names so that comparisons do not depend on storage order; for example, Dana White
	 * sorts before Eli Brown.
	 */
	static Vector contactNames(String owner) throws Exception
	{
		Vector names = new Vector();
		for (Enumeration e = server.GetContacts(owner, false, false).elements(); e.hasMoreElements(); )
			names.add(((OTPContact)e.nextElement()).GetName());
		Collections.sort(names);
		return names;
	}

	/**
	 * Writes the text as ISO-8859-1 bytes under ServerFixture.root, replacing any file of that
	 * name. The returned path is posted as the importfile field, so the server reads the file from
	 * its own disk.
	 */
	static File file(String name, String text) throws Exception
	{
		File f = new File(ServerFixture.root, name);
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f;
	}

	// Contact categories: list, add, rename, delete, the default; custom fields renamed
	@Test
	public void contactCategoriesAndCustomFields() throws Exception
	{
		ServerFixture.post("/Milum/OTPAddCategory", form("name", "Clients"));
		ServerFixture.post("/Milum/OTPAddCategory", form("name", "Vendors"));
		int vendors = server.GetCategory("Vendors").GetUniqueID();
		String list = ServerFixture.get("/Milum/OTPCategories");
		// The closing quote after the id keeps an id such as 12 from matching a link to 123.
		assertTrue(list.contains("Clients") && list.contains("OTPEditCategory?id=" + vendors + "\""));
		assertTrue(ServerFixture.post("/Milum/OTPAddCategory", form("name", "Clients")).contains("Category already exists"));
		assertTrue(ServerFixture.post("/Milum/OTPAddCategory", form("name", " ")).contains("You must enter a name"));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPAddCategory", form("name", "Late")))));
		// A null result shows that the add rejected with the busy page stored nothing.
		assertNull(server.GetCategory("Late"));

		assertTrue(ServerFixture.get("/Milum/OTPEditCategory?id=" + vendors).contains("value=\"Vendors\""));
		assertTrue(ServerFixture.post("/Milum/OTPEditCategory", form("id", "" + vendors, "name", "Suppliers")).contains("Category updated."));
		assertEquals("Suppliers", server.GetCategory(vendors).GetName());
		assertTrue(ServerFixture.post("/Milum/OTPEditCategory", form("id", "" + vendors, "name", "Clients")).contains("already exists"));

		ServerFixture.post("/Milum/OTPSetDefaultCategory", form("category", "Clients"));
		assertTrue(server.GetCategory("Clients").IsDefault());
		assertTrue(ServerFixture.get("/Milum/OTPSetDefaultCategory").contains("<OPTION SELECTED>Clients"));
		assertTrue(ServerFixture.get("/Milum/OTPCategories").contains("<B>Clients</B>"));

		assertTrue(ServerFixture.get("/Milum/OTPDeleteCategory?id=" + vendors).contains("Suppliers"));
		assertTrue(server.GetCategory(vendors).IsDeleted());
		assertFalse(ServerFixture.get("/Milum/OTPCategories").contains("Suppliers"));

		// All ten fields are sent. Per the assertion on Field 3, an empty field is stored under
		// its default name.
		String fields = form("customfield1", "Birthday", "customfield2", "Spouse", "customfield3", "", "customfield4", "", "customfield5", "",
			"customfield6", "", "customfield7", "", "customfield8", "", "customfield9", "", "customfield10", "");
		assertTrue(ServerFixture.post("/Milum/OTPCustomFields", fields).contains("Custom Fields updated."));
		assertEquals("Spouse", server.GetDBAccess().GetOTPCustomField(2, OTPCustomField.kContactCustomField).GetName());
		assertEquals("Field 3", server.GetDBAccess().GetOTPCustomField(3, OTPCustomField.kContactCustomField).GetName());
		assertTrue(ServerFixture.get("/Milum/OTPCustomFields").contains("value=\"Birthday\""));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPCustomFields", fields.replace("Birthday", "Anniversary")))));
		// The post rejected as busy left the first field as Birthday.
		assertEquals("Birthday", server.GetDBAccess().GetOTPCustomField(1, OTPCustomField.kContactCustomField).GetName());
	}

	// Event keywords and labels: list, add, edit, delete, replace one by another across events
	@Test
	public void keywordsAndLabels() throws Exception
	{
		addName("kw1", "Person", "None");
		for (String k : new String[] { "Travel", "Training", "Misc" })
			ServerFixture.post("/Milum/OTPAddKeyword", form("keywordname", k));
		// The colour is sent in upper case. The label list shows it as #ff0000, and GetColorString
		// returns lower case, as in ff8000.
		ServerFixture.post("/Milum/OTPAddLabel", form("labelname", "Urgent", "colorvalue", "FF0000"));
		ServerFixture.post("/Milum/OTPAddLabel", form("labelname", "Later", "colorvalue", "00FF00"));
		OTPDBAccess db = server.GetDBAccess();
		int travel = db.GetOTPKeyword("Travel").GetUniqueID(), training = db.GetOTPKeyword("Training").GetUniqueID();
		int urgent = db.GetOTPLabel("Urgent").GetUniqueID(), later = db.GetOTPLabel("Later").GetUniqueID();
		assertTrue(ServerFixture.get("/Milum/OTPKeywords").contains("OTPEditKeyword?id=" + training + "\""));
		String labels = ServerFixture.get("/Milum/OTPLabels");
		assertTrue(labels.contains("Urgent") && labels.contains("#ff0000") && labels.contains("OTPEditLabel?id=" + later + "\""));
		assertTrue(ServerFixture.post("/Milum/OTPAddKeyword", form("keywordname", "Travel")).contains("Keyword already exists"));
		assertTrue(ServerFixture.post("/Milum/OTPAddLabel", form("labelname", "", "colorvalue", "000000")).contains("You must enter a name"));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPAddKeyword", form("keywordname", "Late")))));
		assertNull(db.GetOTPKeyword("Late"));

		assertTrue(ServerFixture.post("/Milum/OTPEditKeyword", form("id", "" + training, "keywordname", "Course")).contains("Keyword updated."));
		assertEquals("Course", server.GetKeyword(training).GetName());
		assertTrue(ServerFixture.post("/Milum/OTPEditKeyword", form("id", "" + training, "keywordname", "Travel")).contains("already exists"));
		assertTrue(ServerFixture.get("/Milum/OTPEditLabel?id=" + urgent).contains("value=\"ff0000\""));
		assertTrue(ServerFixture.post("/Milum/OTPEditLabel", form("id", "" + urgent, "labelname", "Urgent", "colorvalue", "FF8000"))
			.contains("Label updated."));
		assertEquals("ff8000", server.GetLabel(urgent).GetColorString());

		OTPEvent a = event("Trip", "02/03/2031 09:00", "kw1"), b = event("Class", "02/04/2031 09:00", "kw1");
		a.SetEventKeyword(db.GetOTPKeyword("Travel"));
		a.SetEventLabel(db.GetOTPLabel("Later"));
		a.CommitToDB();
		b.SetEventKeyword(db.GetOTPKeyword("Misc"));
		b.CommitToDB();
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPReplaceKeywords", form("newid", "" + training, "idlist", "" + travel)))));
		// The replacement rejected as busy deleted nothing, so Travel still exists.
		assertFalse(db.GetOTPKeyword(travel).IsDeleted());

		assertTrue(ServerFixture.get("/Milum/OTPReplaceKeywords").contains("<OPTION VALUE=\"" + travel + "\">Travel"));
		int misc = db.GetOTPKeyword("Misc").GetUniqueID();
		// idlist is comma-separated. Travel and Misc are both replaced by the keyword renamed to
		// Course earlier, so events a and b both end up with Course.
		ServerFixture.post("/Milum/OTPReplaceKeywords", form("newid", "" + training, "idlist", travel + "," + misc));
		finished("Keyword replacement complete");
		assertEquals("Course", db.GetEventByUniqueID(a.GetEventID()).GetEventKeyword());
		assertEquals("Course", db.GetEventByUniqueID(b.GetEventID()).GetEventKeyword());
		assertTrue(db.GetOTPKeyword(travel).IsDeleted());
		assertFalse(ServerFixture.get("/Milum/OTPKeywords").contains("Travel"));

		ServerFixture.post("/Milum/OTPReplaceLabels", form("newid", "" + urgent, "idlist", "" + later));
		finished("Label replacement complete");
		assertEquals("Urgent", db.GetEventByUniqueID(a.GetEventID()).GetEventLabelName());
		assertTrue(db.GetOTPLabel(later).IsDeleted());

		assertTrue(ServerFixture.get("/Milum/OTPDeleteKeyword?id=" + training).contains("Course"));
		assertTrue(ServerFixture.get("/Milum/OTPDeleteLabel?id=" + urgent).contains("Urgent"));
		assertFalse(ServerFixture.get("/Milum/OTPKeywords").contains("Course"));
		assertFalse(ServerFixture.get("/Milum/OTPLabels").contains("Urgent"));
	}

	// Delete events in a date range for one name or all; delete contacts by owner, category and date range
	@Test
	public void deleteEventsAndContacts() throws Exception
	{
		addName("del1", "Person", "None");
		addName("del2", "Person", "None");
		event("A1", "04/01/2031 10:00", "del1");
		event("A2", "04/02/2031 10:00", "del1");
		event("B1", "04/01/2031 11:00", "del2");
		event("A3", "05/01/2031 10:00", "del1");
		// Only A1 and A2 fall in this range for del1. A3 is in May, and B1 belongs to del2.
		String range = form("fromDate", "4/1/2031", "toDate", "4/30/2031", "attendees", "del1");
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPDelete", range))));
		// The delete rejected as busy left all three del1 events.
		assertEquals(3, eventNames("del1", "01/01/2031", "12/31/2031").size());
		assertTrue(ServerFixture.get("/Milum/OTPDelete").contains("<OPTION>del2"));
		// The real delete removes A1 and A2. del2's B1 is untouched, because attendees names del1
		// only.
		assertTrue(ServerFixture.post("/Milum/OTPDelete", range).contains("events"));
		assertEquals("[A3]", eventNames("del1", "01/01/2031", "12/31/2031").toString());
		assertEquals("[B1]", eventNames("del2", "01/01/2031", "12/31/2031").toString());
		// "All" as the attendee clears the May range for every name, which removes A3.
		ServerFixture.post("/Milum/OTPDelete", form("fromDate", "5/1/2031", "toDate", "5/31/2031", "attendees", "All"));
		assertEquals(0, eventNames("del1", "01/01/2031", "12/31/2031").size());

		server.AddCategory("DelCat");
		contact("Cy", "One", "del1", "DelCat");
		contact("Cy", "Two", "del1", null);
		contact("Di", "Three", "del2", "DelCat");
		assertTrue(ServerFixture.get("/Milum/OTPDeleteContacts").contains("<OPTION>DelCat"));
		// Owner and category filter together. Cy One (del1, DelCat) is deleted, Cy Two has no
		// category, and Di Three belongs to del2.
		assertTrue(ServerFixture.post("/Milum/OTPDeleteContacts", form("fromDate", "", "toDate", "", "owners", "del1", "categories", "DelCat"))
			.contains("contacts"));
		assertEquals("[Cy Two]", contactNames("del1").toString());
		assertEquals("[Di Three]", contactNames("del2").toString());
		assertTrue(ServerFixture.post("/Milum/OTPDeleteContacts", form("fromDate", "xx", "toDate", "", "owners", "All", "categories", "All"))
			.contains("Error in date format"));
		// The next three posts show that the range is matched against a date that contacts created
		// in this run fall on: a range in the year 20 removes nothing, starting tomorrow removes
		// nothing, and today to today removes del2's contact.
		ServerFixture.post("/Milum/OTPDeleteContacts", form("fromDate", "01/01/20", "toDate", "01/02/20", "owners", "del1", "categories", "All"));
		assertEquals("[Cy Two]", contactNames("del1").toString());
		// 86400000 ms is 24 hours, giving tomorrow's date as MM/dd/yy. toDate is left empty.
		String tomorrow = new SimpleDateFormat("MM/dd/yy").format(new Date(System.currentTimeMillis() + 86400000L));
		ServerFixture.post("/Milum/OTPDeleteContacts", form("fromDate", tomorrow, "toDate", "", "owners", "del1", "categories", "All"));
		assertEquals("[Cy Two]", contactNames("del1").toString());
		String today = new SimpleDateFormat("MM/dd/yy").format(new Date());
		ServerFixture.post("/Milum/OTPDeleteContacts", form("fromDate", today, "toDate", today, "owners", "del2", "categories", "All"));
		assertEquals(0, contactNames("del2").size());
	}

	// Import events and contacts from CSV or tab-delimited files; then move a name's events to another time zone
	@Test
	public void importAndTimeZone() throws Exception
	{
		addName("imp1", "Person", "None");
		addName("imp2", "Person", "None");
		server.AddCategory("ImpCat");
		// One subject is quoted and one is not. Times are 12-hour with seconds, and lines end in
		// CRLF.
		File events = file("events.csv", "Subject,Start Date,Start Time,End Date,End Time\r\n"
			+ "\"Kickoff\",06/02/2031,09:00:00 AM,06/02/2031,10:00:00 AM\r\nReview,06/03/2031,02:00:00 PM,06/03/2031,03:00:00 PM\r\n");
		// The .gone suffix gives a path with no file behind it.
		assertTrue(ServerFixture.post("/Milum/OTPImportEvents", form("owner", "imp1", "importfile", events.getPath() + ".gone", "SelectedZone", "UTC"))
			.contains("Selected file does not exist."));
		// "Select Name" is the unselected placeholder and is refused as an owner.
		assertTrue(ServerFixture.post("/Milum/OTPImportEvents", form("owner", "Select Name", "importfile", events.getPath(), "SelectedZone", "UTC"))
			.contains("Please select an owner name."));
		assertTrue(ServerFixture.get("/Milum/OTPImportEvents?owner=imp1").contains("<OPTION SELECTED>imp1"));
		// The times in the file are read in America/New_York, as the check of Kickoff's start
		// against 09:00 New York time shows.
		ServerFixture.post("/Milum/OTPImportEvents", form("owner", "imp1", "importfile", events.getPath(), "SelectedZone", "America/New_York"));
		finished("Import complete");
		ServerFixture.post("/Milum/OTPImportEvents", form("owner", "imp1", "importfile", events.getPath(), "SelectedZone", "America/New_York"));
		finished("Import complete");	// the same file again adds no event
		assertEquals("[Kickoff, Review]", eventNames("imp1", "06/01/2031", "06/30/2031").toString());
		// firstElement is Kickoff only because GetEvents returns the events in that order.
		OTPEvent kickoff = (OTPEvent)events("imp1", "06/01/2031", "06/30/2031").firstElement();
		SimpleDateFormat ny = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		ny.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		assertEquals(ny.parse("06/02/2031 09:00"), kickoff.GetEventStart());

		// Tab-delimited. Eli's category is empty and still imports, per the check on the names
		// below.
		File contacts = file("contacts.txt", "First Name\tLast Name\tCategories\r\nDana\tWhite\tImpCat\r\nEli\tBrown\t\r\n");
		ServerFixture.post("/Milum/OTPImportContacts", form("owner", "imp1", "importfile", contacts.getPath()));
		finished("Import complete");
		assertEquals("[Dana White, Eli Brown]", contactNames("imp1").toString());
		// The .doc extension is refused before any import.
		assertTrue(ServerFixture.post("/Milum/OTPImportContacts", form("owner", "imp1", "importfile", file("c.doc", "x").getPath()))
			.contains("Unsupported file type."));

		OTPEvent other = event("Other", "06/02/2031 09:00", "imp2");
		// Only imp1 is listed. imp2's event is checked afterwards to make sure it kept its zone.
		ServerFixture.post("/Milum/OTPAdjustTimeZones", form("UsersList", "imp1", "SelectedZone", "Asia/Tokyo"));
		finished("Time zone change complete");
		// Every imp1 event in June now carries Asia/Tokyo as its reference zone.
		for (Enumeration e = events("imp1", "06/01/2031", "06/30/2031").elements(); e.hasMoreElements(); )
			assertEquals("Asia/Tokyo", ((OTPEvent)e.nextElement()).GetRecurringInfo().m_refTimeZone);
		assertEquals(other.GetRecurringInfo().m_refTimeZone, server.GetDBAccess().GetEventByUniqueID(other.GetEventID()).GetRecurringInfo().m_refTimeZone);
	}

	// Web-client default preferences per name or group, and contact preferences, saved and shown again
	@Test
	public void webClientPreferences() throws Exception
	{
		addGroup("PrefG");
		addName("pg1", "Person", "PrefG");
		addName("pg2", "Person", "PrefG");
		addName("pv1", "Person", "None");
		// Ticked checkboxes are sent as "on" and unticked ones are left out. Because
		// dailykeywordscb is missing, ShowKeyword is false below.
		String prefs = form("view", "daily", "defaultview", "Weekly", "notificationscb", "on",
			"dailystarthour", "7", "dailystarttod", "AM", "dailyendhour", "6", "dailyendtod", "PM", "dailyincrement", "15", "dailystartcb", "on",
			"weeklystarthour", "8", "weeklystarttod", "AM", "weeklyendhour", "5", "weeklyendtod", "PM", "weeklyincrement", "30", "weeklykeywordscb", "on",
			"monthlykeywordscb", "on", "plannerstarthour", "9", "plannerstarttod", "AM", "plannerendhour", "4", "plannerendtod", "PM", "numdays", "7",
			"plannerkeywordscb", "on");
		// AssignPrefs names a single user, and chosennames is a semicolon-separated list of the
		// names shown in that user's view.
		String page = ServerFixture.post("/Milum/OTPWebClientPrefs", prefs + "&" + form("AssignPrefs", "pv1", "AssignPrefsGroup", "Select Name",
			"chosennames", "pv1;pg1"));
		assertTrue(page.contains("User preferences updated."));
		OTPUser pv1 = server.GetUser("pv1");
		assertTrue(pv1.Notify() && pv1.WeekShowKeyword() && pv1.PlannerShowKeyword() && !pv1.ShowKeyword());
		// 7 AM is stored as minutes past midnight: 7 * 60 = 420.
		assertEquals(7 * 60, pv1.GetViewStart());
		assertEquals("Weekly", pv1.GetDefaultView());
		// TreeSet sorts the names, so the check does not depend on the order GetNamesInView
		// returns.
		assertEquals("[pg1, pv1]", new TreeSet(pv1.GetNamesInView()).toString());
		page = ServerFixture.get("/Milum/OTPWebClientPrefs?name=pv1&group=Select+Name&sel=-1");
		assertTrue(page.contains("name=\"weeklykeywordscb\" CHECKED") && page.contains("name=\"monthlykeywordscb\" CHECKED")
			&& page.contains("name=\"plannerkeywordscb\" CHECKED") && !page.contains("name=\"dailykeywordscb\" CHECKED"));
		assertTrue(page.contains("<OPTION SELECTED>Weekly") && page.contains("<OPTION>pg1</OPTION>"));

		// With AssignPrefs left at "Select Name", the group PrefG receives the prefs. pg2 becomes
		// Monthly, while pv1, outside the group, stays Weekly.
		ServerFixture.post("/Milum/OTPWebClientPrefs", prefs.replace("Weekly", "Monthly") + "&"
			+ form("AssignPrefs", "Select Name", "AssignPrefsGroup", "PrefG", "chosennames", "pg1;pg2"));
		assertEquals("Monthly", server.GetUser("pg2").GetDefaultView());
		assertEquals("Weekly", server.GetUser("pv1").GetDefaultView());
		// An empty chosennames is refused.
		assertTrue(ServerFixture.post("/Milum/OTPWebClientPrefs", prefs + "&" + form("AssignPrefs", "pv1", "AssignPrefsGroup", "Select Name",
			"chosennames", "")).contains("You must select at least one name to view"));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPWebClientPrefs", prefs.replace("Weekly", "Daily") + "&"
			+ form("AssignPrefs", "pv1", "AssignPrefsGroup", "Select Name", "chosennames", "pv1")))));
		// The post rejected as busy kept Weekly rather than Daily.
		assertEquals("Weekly", server.GetUser("pv1").GetDefaultView());

		// maxcontactfind is a server-wide value read back from server, while namesfor picks the
		// user whose contact view gets chosennames.
		page = ServerFixture.post("/Milum/OTPWebClientContactPrefs", form("maxcontactfind", "50", "namesfor", "pv1", "chosennames", "pv1;pg2"));
		assertTrue(page.contains("Web client contact settings updated."));
		assertEquals(50, server.GetMaxContactFindResults());
		assertEquals("[pg2, pv1]", new TreeSet(server.GetUser("pv1").GetNamesInContactView()).toString());
		page = ServerFixture.get("/Milum/OTPWebClientContactPrefs?name=pv1");
		assertTrue(page.contains("value=\"50\"") && page.contains("<OPTION>pg2</OPTION>") && page.contains("<OPTION SELECTED>pv1"));
		// 900 is outside 1 to 500, so it is refused and the stored 50 remains.
		assertTrue(ServerFixture.post("/Milum/OTPWebClientContactPrefs", form("maxcontactfind", "900", "namesfor", "pv1", "chosennames", "pv1"))
			.contains("between 1 and 500"));
		assertEquals(50, server.GetMaxContactFindResults());
	}
}
