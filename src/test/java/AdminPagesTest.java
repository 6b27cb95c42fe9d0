/*
 * Drives the admin pages through ServerFixture's get, post and request calls and checks each
 * outcome twice: in the returned HTML and directly on the shared server object from
 * AdminPageSupport. All tests share one server started in @BeforeClass and keep their data on it,
 * so each test makes names and groups with its own distinct names. Renames run as a background
 * process, so tests call finished to wait for the busy page's heading before reading the new
 * state. Busy-database cases wrap a request in whileBusy and expect busy.html back with nothing
 * stored.
 */
import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

/** The admin pages under /Milum on a trial server, posted and read as a browser does: names, groups, sharing, status, login. */
public class AdminPagesTest extends AdminPageSupport
{
	// Status page, the log, the connected-users list
	@Test
	public void statusLogAndConnectedUsers() throws Exception
	{
		addName("cu1", "Person", "None");
		addName("cu2", "Person", "None");
		// Both clients use network byte order (swap false) and each carries its own MAC string.
		DesktopClient a = new DesktopClient(ServerFixture.clientPort, "00A0C9000011", false);
		DesktopClient b = new DesktopClient(ServerFixture.clientPort, "00A0C9000012", false);
		try
		{
			// identify answers 1 when the server accepts the name, which is why both names are
			// added first.
			assertEquals(1, a.identify("cu1"));
			assertEquals(1, b.identify("cu2"));
			String status = ServerFixture.get("/Milum/OTPStatus");
			// The status page must show the trial serial "demo", the client port the clients
			// connected to, and the server version.
			assertTrue(status.contains("demo") && status.contains("" + ServerFixture.clientPort) && status.contains(server.GetVersion()));
			assertTrue(ServerFixture.get("/Milum/OTPViewLog").contains(" started, version "));
			String users = ServerFixture.get("/Milum/OTPUsersList");
			// The connected-users list shows both names as Active only while their sockets are
			// open, so it is read before the finally block closes them.
			assertTrue(users.contains("cu1") && users.contains("cu2") && users.contains("127.0.0.1") && users.contains("Active"));
		}
		finally
		{
			// Closing in finally keeps a failed assertion from leaving sockets open on the server
			// the other tests share.
			a.close();
			b.close();
		}
		// whileBusy sets the busy flag only for the request, so the page returned must be
		// busy.html unchanged.
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.get("/Milum/OTPStatus"))));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.get("/Milum/OTPUsersList"))));
	}

	// Names: list by group, add a person and a resource, edit, rename (events follow), delete
	@Test
	public void names() throws Exception
	{
		addGroup("Sales");
		String page = ServerFixture.post("/Milum/OTPAddName", form("username", "Ann  Lee", "nametype", "Person", "email", "ann@example.com",
			"group", "Sales", "notes", "desk 4", "password", "pw1"));
		// A successful add answers with a fresh form, recognized by its username field.
		assertTrue(page.contains("name=\"username\""));
		ServerFixture.post("/Milum/OTPAddName", form("username", "Room 1", "nametype", "Room", "email", "", "group", "None", "notes", "2nd floor", "password", "x"));
		ServerFixture.post("/Milum/OTPAddName", form("username", "Pat O'Neil", "nametype", "Person", "email", "", "group", "Sales", "notes", "", "password", ""));
		OTPUser ann = server.GetUser("Ann Lee");
		assertEquals("ann@example.com", ann.GetMailAddress());
		assertEquals("Sales", ann.GetGroupName());
		// The name's password is kept in the sharing slip of the name with itself.
		assertEquals("pw1", server.GetSharing(ann.GetName(), ann.GetName()).m_password);
		assertEquals("Room", server.GetUser("Room 1").GetUserType());

		assertTrue(ServerFixture.post("/Milum/OTPAddName", form("username", "Room 1", "nametype", "Room", "email", "", "group", "None", "notes", "", "password", ""))
			.contains("Name already exists"));
		// A name made only of blanks counts as empty.
		assertTrue(ServerFixture.post("/Milum/OTPAddName", form("username", "  ", "nametype", "Person", "email", "", "group", "None", "notes", "", "password", ""))
			.contains("You must enter a name"));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPAddName",
			form("username", "Bo", "nametype", "Person", "email", "", "group", "None", "notes", "", "password", "")))));
		// The add posted while busy must have stored nothing.
		assertNull(server.GetUser("Bo"));

		String all = ServerFixture.get("/Milum/OTPListNames");
		// The edit links encode spaces as '+', and with no group posted the filter shows All as
		// selected.
		assertTrue(all.contains("OTPEditName?name=Ann+Lee") && all.contains("OTPEditName?name=Room+1") && all.contains("<OPTION SELECTED>All"));
		String sales = ServerFixture.post("/Milum/OTPListNames", form("group", "Sales"));
		// Filtering by Sales lists only its members with their e-mail, so Room 1, in group None,
		// is left out.
		assertTrue(sales.contains("Ann Lee") && sales.contains("ann@example.com") && sales.contains("Pat O'Neil") && !sales.contains("Room 1"));

		page = ServerFixture.get("/Milum/OTPEditName?name=Ann+Lee");
		assertTrue(page.contains("value=\"ann@example.com\"") && page.contains("<OPTION SELECTED>Person") && page.contains("<OPTION SELECTED>Sales"));
		// orgname picks the record and username is its new name; when they are equal this is a
		// plain update, answered inline with "Name updated" and not run in the background.
		page = ServerFixture.post("/Milum/OTPEditName", form("orgname", "Ann Lee", "username", "Ann Lee", "nametype", "Person",
			"email", "ann@example.org", "group", "None", "notes", "desk 5", "password", "pw2"));
		assertTrue(page.contains("Name updated"));
		ann = server.GetUser("Ann Lee");
		assertEquals("ann@example.org", ann.GetMailAddress());
		// Moving to group None leaves the name in no group.
		assertFalse(ann.InGroup());
		assertEquals("pw2", server.GetSharing(ann.GetName(), ann.GetName()).m_password);

		// An edit that renames onto another existing name is refused.
		assertTrue(ServerFixture.post("/Milum/OTPEditName", form("orgname", "Ann Lee", "username", "Room 1", "nametype", "Person",
			"email", "", "group", "None", "notes", "", "password", "")).contains("already exists"));

		// The event is committed with both names as attendees before the rename, so the rename has
		// stored attendee lists to rewrite.
		OTPEvent ev = event("Planning", "03/02/2031 10:00", "Ann Lee", "Room 1");
		ServerFixture.post("/Milum/OTPEditName", form("orgname", "Ann Lee", "username", "Ann Smith", "nametype", "Person",
			"email", "ann@example.org", "group", "None", "notes", "desk 5", "password", "pw2"));
		// A real rename runs as a background job; finished waits for its heading on busy.html and
		// then for the server to be free.
		finished("Name change complete");
		assertNull(server.GetUser("Ann Lee"));
		assertEquals("desk 5", server.GetUser("Ann Smith").GetNotes());
		// The event is reloaded from the database by its ID, so this checks the stored attendee
		// list, not the object held in the test.
		assertTrue(names(server.GetDBAccess().GetEventByUniqueID(ev.GetEventID()).GetEventAttendees()).contains("Ann Smith"));

		// Deleting is a plain GET; the reply names the deleted entry, and the list afterwards no
		// longer has it.
		page = ServerFixture.get("/Milum/OTPDeleteName?name=Room+1");
		assertTrue(page.contains("Room 1"));
		assertFalse(ServerFixture.get("/Milum/OTPListNames").contains("Room 1"));
	}

	// Groups: list, add, edit and rename, delete
	@Test
	public void groups() throws Exception
	{
		// Posted directly rather than through addGroup so the group gets notes, which the list
		// must show.
		ServerFixture.post("/Milum/OTPAddGroup", form("username", "Support", "notes", "first line"));
		addGroup("Field");
		// gm1 is a member so the rename below can show that members follow their group's new name.
		addName("gm1", "Person", "Support");
		String list = ServerFixture.get("/Milum/OTPListGroups");
		assertTrue(list.contains("OTPEditGroup?name=Support") && list.contains("first line") && list.contains("OTPEditGroup?name=Field"));

		assertTrue(ServerFixture.post("/Milum/OTPAddGroup", form("username", "Field", "notes", "")).contains("already exists"));
		assertTrue(ServerFixture.post("/Milum/OTPAddGroup", form("username", "", "notes", "")).contains("You must enter a name"));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPAddGroup", form("username", "Late", "notes", "")))));
		assertNull(server.GetUser("Late"));

		assertTrue(ServerFixture.get("/Milum/OTPEditGroup?name=Support").contains("value=\"first line\""));
		assertTrue(ServerFixture.post("/Milum/OTPEditGroup", form("orgname", "Support", "username", "Support", "groupinfo", "second line"))
			.contains("Group updated"));
		assertEquals("second line", server.GetUser("Support").GetNotes());
		// Renaming a group onto an existing group's name is refused.
		assertTrue(ServerFixture.post("/Milum/OTPEditGroup", form("orgname", "Support", "username", "Field", "groupinfo", ""))
			.contains("already exists"));

		ServerFixture.post("/Milum/OTPEditGroup", form("orgname", "Support", "username", "Helpdesk", "groupinfo", "second line"));
		finished("Name change complete");
		assertNull(server.GetUser("Support"));
		assertTrue(server.GetUser("Helpdesk").IsGroup());
		// After the background rename finishes, the member's group name is the new one.
		assertEquals("Helpdesk", server.GetUser("gm1").GetGroupName());

		assertTrue(ServerFixture.get("/Milum/OTPDeleteGroup?name=Field").contains("Field"));
		list = ServerFixture.get("/Milum/OTPListGroups");
		assertTrue(list.contains("Helpdesk") && !list.contains("Field"));
	}

	// Sharing privileges: owner x user (name or group), saved and shown again
	@Test
	public void sharingPrivileges() throws Exception
	{
		addGroup("Ops");
		addName("sp1", "Person", "None");
		addName("sp2", "Person", "Ops");
		// AllowPriv is the owner and AssignPriv the name that gets the rights, matching
		// GetSharing(sp1, sp2) below; "Select Name" means nothing picked in that list. Checkboxes
		// not posted are saved as off, so editevents ends up false.
		String page = ServerFixture.post("/Milum/OTPSharingPrivs", form("AllowPriv", "sp1", "AllowPrivGroup", "Select Name",
			"AssignPriv", "sp2", "AssignPrivGroup", "Select Name", "viewschedulecb", "on", "addeventscb", "on", "viewcontactscb", "on"));
		assertTrue(page.contains("Sharing privileges updated."));
		OTPServer s = server;
		OTPPermissionSlip slip = s.GetSharing(s.GetUser("sp1").GetName(), s.GetUser("sp2").GetName());
		assertTrue(slip.m_viewschedule && slip.m_addevents && slip.m_viewcontacts && !slip.m_editevents);

		// Group to group: Ops is both owner and holder, and only editeventscb is posted, so
		// addevents is off in that slip.
		ServerFixture.post("/Milum/OTPSharingPrivs", form("AllowPriv", "Select Name", "AllowPrivGroup", "Ops",
			"AssignPriv", "Select Name", "AssignPrivGroup", "Ops", "editeventscb", "on"));
		slip = s.GetSharing(s.GetUser("Ops").GetName(), s.GetUser("Ops").GetName());
		assertTrue(slip.m_editevents && !slip.m_addevents);

		// Reading the page back with the same owner and holder shows the saved slip checked, and
		// shows sp2's group Ops.
		page = ServerFixture.get("/Milum/OTPSharingPrivs?name=sp1&groupname=Select+Name&perm=sp2&group=Select+Name&sel=-1");
		assertTrue(page.contains("<OPTION SELECTED>sp1") && page.contains("In Group: Ops"));
		assertTrue(page.contains("name=\"addeventscb\" CHECKED") && page.contains("name=\"viewschedulecb\" CHECKED"));
		assertFalse(page.contains("name=\"editeventscb\" CHECKED"));
		page = ServerFixture.get("/Milum/OTPSharingPrivs?name=Select+Name&groupname=Ops&perm=Select+Name&group=Ops&sel=2");
		assertTrue(page.contains("name=\"editeventscb\" CHECKED") && !page.contains("name=\"addeventscb\" CHECKED"));

		// With no owner picked in either list the page asks for a selection.
		assertTrue(ServerFixture.post("/Milum/OTPSharingPrivs", form("AllowPriv", "Select Name", "AllowPrivGroup", "Select Name",
			"AssignPriv", "sp2", "AssignPrivGroup", "Select Name")).contains("Please select a name or group"));
		assertTrue(isBusyPage(whileBusy(() -> ServerFixture.post("/Milum/OTPSharingPrivs", form("AllowPriv", "sp1", "AllowPrivGroup", "Select Name",
			"AssignPriv", "sp2", "AssignPrivGroup", "Select Name")))));
		// The busy post had no checkboxes and would have cleared every right had it saved, so
		// addevents still being set shows nothing was stored.
		assertTrue(s.GetSharing(s.GetUser("sp1").GetName(), s.GetUser("sp2").GetName()).m_addevents);
	}

	// Admin password and "login required"
	@Test
	public void adminPasswordAndLoginRequired() throws Exception
	{
		// A request with no credentials gets a 401 status, since login is required by default.
		assertTrue(ServerFixture.request("/Milum/OTPStatus", null, null).startsWith("401"));
		String page = ServerFixture.get("/Milum/OTPEditPasswords");
		assertTrue(page.contains("name=\"loginreqcb\" CHECKED"));
		// Login required with an empty admin password is refused.
		assertTrue(ServerFixture.post("/Milum/OTPEditPasswords", form("server_admin_pw", "", "loginreqcb", "on")).contains("may not leave"));
		try
		{
			page = ServerFixture.post("/Milum/OTPEditPasswords", form("server_admin_pw", "s3cret", "loginreqcb", "on"));
			assertTrue(page.contains("Server Login and Password updated."));
			assertTrue(ServerFixture.request("/Milum/OTPStatus", null, null).startsWith("401"));
			assertTrue(ServerFixture.request("/Milum/OTPStatus", null, "Admin:wrong").startsWith("401"));
			assertTrue(ServerFixture.request("/Milum/OTPStatus", null, "Admin:s3cret").startsWith("200"));
			page = ServerFixture.request("/Milum/OTPEditPasswords", null, "Admin:s3cret");
			assertTrue(page.contains("value=\"s3cret\"") && page.contains("name=\"loginreqcb\" CHECKED"));
		}
		finally
		{
			// Runs even when an assertion fails: it sets a new password and posts no loginreqcb,
			// which turns login off so later tests on the shared server need no credentials.
			page = ServerFixture.request("/Milum/OTPEditPasswords", form("server_admin_pw", "x"), "Admin:s3cret");
		}
		assertTrue(page.contains("Server Login and Password updated."));
		page = ServerFixture.request("/Milum/OTPStatus", null, null);
		// With login off, the status page is served without credentials.
		assertTrue(page.startsWith("200") && page.contains("demo"));
		assertFalse(ServerFixture.request("/Milum/OTPEditPasswords", null, null).contains("name=\"loginreqcb\" CHECKED"));
	}

	// Rules: the return codes for busy and exists that the pages branch on
	@Test
	public void busyAndExistsCodes() throws Exception
	{
		// Return codes differ by method. AddUserName gives 1 for added, 0 for exists and -1 for
		// busy. AddGroupName and AddKeyword give 0 for added, 2 for exists and 1 for busy.
		assertEquals(1, server.AddUserName("rc1", "Person", "None", "", ""));
		assertEquals(0, server.AddUserName("rc1", "Person", "None", "", ""));
		assertEquals(0, server.AddGroupName("rcg", ""));
		assertEquals(2, server.AddGroupName("rcg", ""));
		// ChangeUserName gives 0 when the new name is taken (here by group rcg) and 1 when the
		// change is made.
		assertEquals(0, server.ChangeUserName("rc1", "rcg", "Person", "None", "", "", false));
		assertEquals(1, server.ChangeUserName("rc1", "rc1", "Person", "rcg", "", "n", false));
		assertEquals(0, server.AddKeyword("rck"));
		assertEquals(2, server.AddKeyword("rck"));
		server.GetDBAccess().SetBusy(1);
		try
		{
			assertEquals(-1, server.AddUserName("rc2", "Person", "None", "", ""));
			assertEquals(1, server.AddGroupName("rcg2", ""));
			assertEquals(-1, server.ChangeUserName("rc1", "rc1", "Person", "None", "", "", false));
			assertEquals(-1, server.ChangeGroupName("rcg", "rcg", ""));
			assertEquals(1, server.AddKeyword("rck2"));
			assertEquals(1, server.AddCategory("rcc"));
			// While busy, deleting, setting sharing and deleting events all fail, by false or -1,
			// and ChangeGroupName and AddCategory give their busy codes.
			assertFalse(server.DeleteUserName("rc1"));
			assertFalse(server.SetSharing(new OTPPermissionSlip(server.GetUser("rc1").GetName(), server.GetUser("rc1").GetName()), true));
			assertEquals(-1, server.DeleteEvents(new Date(0), new Date(), "All"));
		}
		finally
		{
			server.GetDBAccess().ClearBusy();
		}
		assertNull(server.GetUser("rc2"));
		// rc1 still being visible shows the delete made while busy did nothing.
		assertTrue(server.GetUser("rc1").IsVisible());
	}

	// Rules: the group filter of the names list
	@Test
	public void namesListGroupFilter() throws Exception
	{
		addGroup("Lab");
		addName("lab1", "Person", "Lab");
		addName("lab2", "Computer", "Lab");
		addName("out1", "Person", "None");
		// The group filter works as a GET query just as it does as a posted form, and lists every
		// type of name in the group, here a Person and a Computer.
		String lab = ServerFixture.get("/Milum/OTPListNames?group=Lab");
		assertTrue(lab.contains("lab1") && lab.contains("lab2") && !lab.contains("out1") && lab.contains("<OPTION SELECTED>Lab"));
		ServerFixture.get("/Milum/OTPDeleteName?name=lab2");
		lab = ServerFixture.get("/Milum/OTPListNames?group=Lab");
		assertTrue(lab.contains("lab1") && !lab.contains("lab2"));
		// An unknown group lists no names at all.
		assertFalse(ServerFixture.get("/Milum/OTPListNames?group=NoSuchGroup").contains("OTPEditName?name="));
	}

	// Rules: sharing resolves between a name and its group
	@Test
	public void sharingResolvesThroughGroups() throws Exception
	{
		addGroup("Team");
		addName("owner1", "Person", "None");
		addName("member1", "Person", "Team");
		addName("member2", "Person", "Team");
		OTPName owner = server.GetUser("owner1").GetName(), team = server.GetUser("Team").GetName();
		OTPPermissionSlip toTeam = new OTPPermissionSlip(owner, team);
		toTeam.m_viewschedule = toTeam.m_editevents = true;
		// The slip is given to the group, not to the name.
		assertTrue(server.SetSharing(toTeam, false));
		OTPPermissionSlip viaGroup = server.GetSharing(owner, server.GetUser("member1").GetName());
		// member1 has no slip of its own, so it gets the rights given to its group.
		assertTrue(viaGroup.m_viewschedule && viaGroup.m_editevents);

		OTPPermissionSlip own = new OTPPermissionSlip(owner, server.GetUser("member2").GetName());
		own.m_viewschedule = true;
		assertTrue(server.SetSharing(own, false));
		OTPPermissionSlip direct = server.GetSharing(owner, server.GetUser("member2").GetName());
		// member2's own slip replaces the group's slip as a whole: editevents is false even though
		// the group has it.
		assertTrue(direct.m_viewschedule && !direct.m_editevents);
		addName("loner1", "Person", "None");
		// A name in no group, with no slip of its own, gets no editevents right.
		assertFalse(server.GetSharing(owner, server.GetUser("loner1").GetName()).m_editevents);
	}
}
