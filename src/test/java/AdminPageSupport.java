import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;

/** What the admin page tests share: a trial server, form posts, the busy page, and names, groups and events to work on. */
public abstract class AdminPageSupport
{
	static OTPServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = ServerFixture.startTrial();
		idle();
	}

	/** Waits until the server is not busy (the idler makes its first backup right after the start). */
	static void idle() throws Exception
	{
		// Polls at most 600 times, 100 ms apart (about a minute), and then the assert fails the
		// test if the server is still busy.
		for (int i = 0; i < 600 && server.IsBusy(); i++)
			Thread.sleep(100);
		assertFalse(server.IsBusy());
	}

	/** Polls busy.html, as the process pages do, until it shows this heading and the server is free. */
	static void finished(String heading) throws Exception
	{
		// The loop ends only when busy.html shows the heading and the server is free at the same
		// time. Seeing the heading alone is not enough.
		for (int i = 0; i < 600 && !(ServerFixture.get("/Milum/busy.html").contains(heading) && !server.IsBusy()); i++)
			Thread.sleep(100);
		assertTrue(ServerFixture.get("/Milum/busy.html").contains(heading));
		idle();
	}

	/**
	 * Takes alternating names and values, so an odd count throws. Values are encoded as
	 * ISO-8859-1, so form("a", "x y", "b", "") gives "a=x+y&b=".
	 */
	static String form(String... kv) throws Exception
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < kv.length; i += 2)
			s.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "ISO-8859-1"));
		return s.toString();
	}

	/** The page served while the database is busy is busy.html as it stands. */
	static boolean isBusyPage(String page) throws Exception
	{
		// Only the end of the reply is compared with the file, so whatever comes before the page
		// in the reply does not matter.
		return page.endsWith(new String(Files.readAllBytes(new File(ServerFixture.root, "WWW/Milum/busy.html").toPath()), "ISO-8859-1"));
	}

	/** Runs a page request while the database is busy. */
	static String whileBusy(Callable<String> request) throws Exception
	{
		// ClearBusy is in finally so a failing request cannot leave the database busy for the
		// tests that follow.
		server.GetDBAccess().SetBusy(1);
		try
		{
			return request.call();
		}
		finally
		{
			server.GetDBAccess().ClearBusy();
		}
	}

	static void addName(String name, String type, String group) throws Exception
	{
		ServerFixture.post("/Milum/OTPAddName", form("username", name, "nametype", type, "email", "", "group", group, "notes", "", "password", ""));
		assertNotNull(server.GetUser(name));
	}

	static void addGroup(String name) throws Exception
	{
		ServerFixture.post("/Milum/OTPAddGroup", form("username", name, "notes", ""));
		assertTrue(server.GetUser(name).IsGroup());
	}

	static OTPEvent event(String name, String when, String... attendees) throws Exception
	{
		OTPEvent ev = new OTPEvent();
		ev.InitID();
		ev.SetEventName(name);
		Date start = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(when);
		ev.SetEventStart(start);
		// Every event lasts one hour (3600000 ms).
		ev.SetEventEnd(new Date(start.getTime() + 3600000));
		Vector att = new Vector();
		for (String a : attendees)
			att.add(server.GetUserMain(a));
		ev.SetEventAttendees(att);
		// The first attendee becomes creator and modifier, so at least one attendee must be given.
		ev.SetEventCreator(server.GetUserMain(attendees[0]));
		ev.SetEventModifiedBy(server.GetUserMain(attendees[0]));
		ev.CommitToDB();
		return ev;
	}

	static OTPContact contact(String first, String last, String owner, String category)
	{
		OTPContact c = new OTPContact();
		c.InitID();
		c.SetName("", first, "", last);
		c.SetCreatedBy(server.GetUserMain(owner));
		if (category != null)
			c.SetCategory(server.GetCategory(category));
		c.CommitToDB();
		return c;
	}

	static Vector names(Vector users)
	{
		Vector names = new Vector();
		for (Enumeration e = users.elements(); e.hasMoreElements(); )
			names.add(((OTPUser)e.nextElement()).GetUserName());
		return names;
	}
}
