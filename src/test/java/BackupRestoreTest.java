import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Backup now and by the idler, the backup schedule, rebuild, restore from the import folder at start, clean close by the JVM hook. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackupRestoreTest
{
	static Process p;
	static File backup;

	@BeforeClass
	public static void trialWithData() throws Exception
	{
		p = ServerFixture.startProcess();
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes the array; for a Wednesday, 4 - 1
		// = 3 gives "Wed".
		String dow = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" }[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		// the idler backs up at start: the start hour (12 AM) has passed and there is no backup of today
		waitFor(() -> new File(ServerFixture.root, "Backup/OTDATA" + dow + ".xml").exists());
		ServerFixture.post("/Milum/OTPRegister", "serial_number=demo&forceregister=yes");
		ServerFixture.post("/Milum/OTPAddName", "username=Ann+Lee&nametype=Person&email=ann%40example.com&group=None&notes=n&password=pw1");
		File csv = new File(ServerFixture.root, "events.csv");
		Files.write(csv.toPath(), ("Subject,Start Date,Start Time,End Date,End Time\r\n"
			+ "\"Team meeting\",03/02/2031,10:00:00 AM,03/02/2031,11:00:00 AM\r\n").getBytes());
		// The import is posted only once the server is idle.
		waitIdle();
		ServerFixture.post("/Milum/OTPImportEvents", "owner=Ann+Lee&SelectedZone=UTC&importfile=" + URLEncoder.encode(csv.getPath(), "UTF-8"));
		waitFor(() -> ServerFixture.get("/Milum/busy.html").contains("Import complete"));
		backup = new File(ServerFixture.root, "Backup/OTDATA.xml");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		p.destroy();
		p.waitFor(30, TimeUnit.SECONDS);
	}

	@Test
	public void a_backupNowShowsBusyPageAndLastBackup() throws Exception
	{
		// The reply to a backup post is the busy page with "Backup in progress"; the status page
		// then reports the finished backup.
		assertTrue(backupNow().contains("Backup in progress"));
		assertTrue(ServerFixture.get("/Milum/OTPStatus").contains("saved as file \"OTDATA.xml\" was successful"));
		assertTrue(read(backup).contains("Team meeting"));
	}

	@Test
	public void b_unwritableBackupDirectoryFallsBackToDefault() throws Exception
	{
		File dir = Files.createTempDirectory("otpbackup").toFile();
		assertTrue(ServerFixture.post("/Milum/OTPBackup", "doBackup=no&frequency=24&starttime=12+AM&backupdir="
			+ URLEncoder.encode(dir.getPath(), "UTF-8")).contains("Backup settings updated."));
		waitIdle();	// the idler may back up into the new directory at once
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
		// The temp directory is gone, so the next backup must land in the default Backup directory
		// again, and the settings page must show that directory.
		backup.delete();
		backupNow();
		assertTrue(backup.exists());
		assertTrue(ServerFixture.get("/Milum/OTPBackup").contains("value=\"" + backup.getParent() + "\""));
	}

	@Test
	public void c_nextBackupIsTheFirstIntervalStepAfterNow() throws Exception
	{
		Calendar next = Calendar.getInstance();
		int hour = next.get(Calendar.HOUR_OF_DAY);
		assumeTrue(hour <= 17);	// the start hour must be later today
		// start at hour+6 every 4 hours: the next backup is at hour+2, between start times, so to the A/B file
		String start = ((hour + 6) % 12 == 0 ? 12 : (hour + 6) % 12) + (hour + 6 < 12 ? " AM" : " PM");
		ServerFixture.post("/Milum/OTPBackup", "doBackup=no&frequency=4&backupdir=" + URLEncoder.encode(backup.getParent(), "UTF-8")
			+ "&starttime=" + URLEncoder.encode(start, "UTF-8"));
		next.set(Calendar.HOUR_OF_DAY, hour + 2);
		next.set(Calendar.MINUTE, 0);
		// The text is cut two characters after its last colon, so only the part up to the minutes
		// is compared with the log line.
		String when = new com.ibm.icu.text.SimpleDateFormat().format(next.getTime());
		assertTrue(ServerFixture.get("/Milum/OTPViewLog").contains("Next backup to: OTDATABackupA.xml at: " + when.substring(0, when.lastIndexOf(':') + 3)));
	}

	@Test
	public void d_rebuildKeepsTheData() throws Exception
	{
		backupNow();
		String before = read(backup);
		waitIdle();
		assertTrue(ServerFixture.post("/Milum/OTPRebuildDB", "rebuild=yes").contains("Rebuild in progress"));
		waitFor(() -> ServerFixture.get("/Milum/busy.html").contains("Rebuild complete"));
		backupNow();
		// Data masks each user element's attributes, so only the rest of the backup must match
		// after the rebuild.
		assertEquals(Data(before), Data(read(backup)));
	}

	@Test
	public void e_hookClosesDatabaseAndImportFolderRestoresBackupAtStart() throws Exception
	{
		backupNow();
		String before = read(backup);
		p.destroy();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// After the hook-driven close, the properties file says modified=no.
		assertTrue(read(new File(ServerFixture.root, "database/otpserver.properties")).contains("modified=no"));

		// The database files are removed so the new start can only get its data from the copied
		// backup in the import folder.
		for (File f : new File(ServerFixture.root, "database").listFiles())
			f.delete();
		Files.copy(backup.toPath(), new File(ServerFixture.root, "import/OTDATA.xml").toPath());
		p = ServerFixture.startProcess();
		// The start renames the imported file to .done and serves the restored names.
		assertTrue(new File(ServerFixture.root, "import/OTDATA.xml.done").exists());
		assertTrue(ServerFixture.get("/Milum/OTPListNames").contains("Ann Lee"));
		backupNow();
		assertEquals(Data(before), Data(read(backup)));
	}

	/* the users' own settings are compared by RebuildDBTest; here the rest of the data */
	static String Data(String xml)
	{
		// Replaces every user start tag, with all its attributes, by a bare <user>.
		return xml.replaceAll("<user [^>]*>", "<user>");
	}

	static String backupNow() throws Exception
	{
		waitIdle();
		String reply = ServerFixture.post("/Milum/OTPBackup", "doBackup=yes");
		waitFor(() -> ServerFixture.get("/Milum/busy.html").contains("Backup complete"));
		return reply;
	}

	static void waitIdle() throws Exception
	{
		// The server is treated as idle when the backup page offers Back Up Now.
		waitFor(() -> ServerFixture.get("/Milum/OTPBackup").contains("Back Up Now"));
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		// 300 polls 100 ms apart give about 30 seconds, and the final assert fails the test if the
		// condition still does not hold.
		for (int i = 0; i < 300 && !done.call(); i++)
			Thread.sleep(100);
		assertTrue(done.call());
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
