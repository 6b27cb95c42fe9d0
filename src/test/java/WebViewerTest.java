/*
 * Runs the server as its own process and follows one event from a CSV import to the calendar page.
 * Settings and the exporting name are saved first. The process is then restarted, because the
 * export is checked only after a fresh start. Last come requests to /Calendar with and without
 * basic credentials, and to the calendar CGI. The finally block stops whichever process is
 * current.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Web viewer: the settings page, the idler's export to calendar.events, /Calendar with its login, the calendar CGI (stubs/calendar-cgi.sh). */
public class WebViewerTest
{
	@Test
	public void settingsExportButtonBarAndCalendarCGI() throws Exception
	{
		Process p = ServerFixture.startProcess();
		try
		{
			ServerFixture.post("/Milum/OTPRegister", "serial_number=demo&forceregister=yes");
			ServerFixture.post("/Milum/OTPAddName", "username=Ann+Lee&nametype=Person&email=ann%40example.com&group=None&notes=n&password=pw1");
			File csv = new File(ServerFixture.root, "events.csv");
			// Two days ahead (2 × 86400000 ms) in MM/dd/yyyy form, which falls inside the
			// one-month-back, three-months-forward export window set below.
			String day = new java.text.SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
			Files.write(csv.toPath(), ("Subject,Start Date,Start Time,End Date,End Time\r\n"
				+ "\"Team meeting\"," + day + ",10:00:00 AM," + day + ",11:00:00 AM\r\n").getBytes());
			BackupRestoreTest.waitIdle();
			// The default time zone is used so the 10:00 AM start stays 10:00 AM in the export.
			ServerFixture.post("/Milum/OTPImportEvents", "owner=Ann+Lee&SelectedZone=" + java.util.TimeZone.getDefault().getID() + "&importfile=" + URLEncoder.encode(csv.getPath(), "UTF-8"));
			// The import runs in the background; busy.html is polled until it reports completion.
			BackupRestoreTest.waitFor(() -> ServerFixture.get("/Milum/busy.html").contains("Import complete"));

			// the CGI settings stored at first start: the stand-in calendar reading the export directory
			String page = ServerFixture.get("/Milum/OTPWebSettings");
			File calendars = new File(ServerFixture.root, "WWW/cgi-bin/Calendars");
			assertEquals("/bin/sh", value(page, "cgiinterpreter"));
			assertEquals(new File("stubs/calendar-cgi.sh").getAbsolutePath(), value(page, "cgicommandline1"));
			assertEquals(calendars.getPath(), value(page, "cgicommandline2"));
			// Posts the CGI command lines back unchanged, adds the viewer login, and turns on
			// loginreqcb, which makes /Calendar answer 401 without credentials.
			page = ServerFixture.post("/Milum/OTPWebSettings", "exportback=1+month&exportforward=3+months&exportInterval=1+Hr."
				+ "&webviewer_name=viewer&webviewer_pw=vpw&loginreqcb=on&cgiinterpreter=%2Fbin%2Fsh"
				+ "&cgicommandline1=" + URLEncoder.encode(value(page, "cgicommandline1"), "UTF-8")
				+ "&cgicommandline2=" + URLEncoder.encode(calendars.getPath(), "UTF-8"));
			assertTrue(page.contains("Settings updated.") && page.contains("<OPTION SELECTED>1 Hr.") && value(page, "webviewer_name").equals("viewer"));
			// Re-saves Ann Lee with webscbscb on; the export checked after the restart is read
			// under Ann_Lee.
			ServerFixture.post("/Milum/OTPEditName", "orgname=Ann+Lee&username=Ann+Lee&nametype=Person&email=ann%40example.com"
				+ "&group=None&notes=n&password=pw1&webscbscb=on");

			// after a restart the idler exports the events of each exporting name
			p.destroy();
			p.waitFor(60, TimeUnit.SECONDS);
			File events = new File(calendars, "Ann_Lee/calendar.events");
			// Removing any earlier export makes the wait below see only a file written after this
			// restart.
			events.delete();
			p = ServerFixture.startProcess();
			BackupRestoreTest.waitFor(() -> events.exists() && BackupRestoreTest.read(events).contains("|Team meeting|10:00 AM - 11:00 AM|"));

			assertTrue(ServerFixture.request("/Calendar/calendarbuttonbar.html", null, null).startsWith("401"));
			String bar = ServerFixture.request("/Calendar/calendarbuttonbar.html", null, "viewer:vpw");
			// The space in "Ann Lee" becomes an underscore in the CGI link.
			assertTrue(bar.startsWith("200") && bar.contains("href=\"/cgi-bin/Calendars/calendar.cgi?Ann_Lee\""));
			String calendar = ServerFixture.request("/cgi-bin/Calendars/calendar.cgi?Ann_Lee", null, null);
			assertTrue(calendar.startsWith("200") && calendar.contains("<td>10:00 AM - 11:00 AM</td><td>Team meeting</td>"));
		}
		finally
		{
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Finds the first tag whose name attribute is followed directly by a value attribute, fails
	 * with the field name if none matches, and returns the value text.
	 */
	static String value(String page, String field)
	{
		Matcher m = Pattern.compile("name=\"" + field + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(field, m.find());
		return m.group(1);
	}
}
