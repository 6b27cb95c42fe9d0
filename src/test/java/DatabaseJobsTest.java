/*
 * Checks two things on a trial server: the read-only view account that opens the HSQLDB file to
 * outside JDBC connections, and what the idler's Idle call clears out of the database. The second
 * test writes rows straight into the server's own connection and then reads them back.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/** External database access (the read-only view account) and the idler's database housekeeping, on a trial server. */
public class DatabaseJobsTest
{
	static OTPServer server;
	static String url;

	@BeforeClass
	public static void trial() throws Exception
	{
		server = ServerFixture.startTrial();
		// The server's HSQLDB file database under the fixture root, opened by the test's own JDBC
		// connections.
		url = "jdbc:hsqldb:file:" + new File(ServerFixture.root, "database/otpserver").getPath();
		// Waits up to about 30 seconds for the idler's first backup and does not fail if it is
		// still busy.
		for (int i = 0; i < 300 && server.IsBusy(); i++)
			Thread.sleep(100);	// the idler's first backup
	}

	@Test
	public void viewAccountGrantedOnRegistrationRemovedWhenOff() throws Exception
	{
		server.StoreWebViewerName("", "viewer", "vpw");
		server.RebuildDB();	// keeps the grants and the otpserver row's settings
		assertEquals("viewer", server.GetWebViewerUserName());
		// Connecting as view with an empty password shows the read-only account exists.
		Connection view = DriverManager.getConnection(url, "view", "");
		view.createStatement().executeQuery("select count(*) from otpusers").close();
		try
		{
			// A delete through the view account must throw SQLException; reaching fail means it
			// could write.
			view.createStatement().execute("delete from otpusers");
			fail("view may only read");
		}
		catch (SQLException e) {}
		view.close();

		server.DeactivateExternalDBAccess();
		try
		{
			DriverManager.getConnection(url, "view", "").close();
			fail("view account still there");
		}
		catch (SQLException e) {}
		// sa must still connect once the view account is removed.
		DriverManager.getConnection(url, "sa", "").close();	// the account a start falls back to
	}

	@Test
	public void idleRemovesOldMessagesAndAlarmsAndCheckpoints() throws Exception
	{
		// 86400000 ms is one day, so old is 40 days back.
		long old = System.currentTimeMillis() - 40 * 86400000L, now = System.currentTimeMillis();
		Connection db = OTPLocalDB.m_dbConnection;
		// Message 1 is written with the old time and message 2 with now; Idle must remove only
		// message 1.
		PreparedStatement msg = db.prepareStatement("insert into otpmessages values (?, ?, ?, ?, 'Ann Lee', 'hello', '(Bo)', 'text')");
		for (int id = 1; id <= 2; id++)
		{
			long created = id == 1 ? old : now;
			msg.setInt(1, id);
			msg.setLong(2, created);
			msg.setLong(3, created);
			msg.setLong(4, created);
			msg.execute();
		}
		// The single alarm carries only old times, so Idle must remove it.
		PreparedStatement alarm = db.prepareStatement("insert into otpalarms values ('a1', 1, 1, 0, 1, 'e1', 'Ann Lee', 'Ann Lee', ?, 0, 0, 1, 0, '', ?, ?)");
		alarm.setLong(1, old);
		alarm.setLong(2, old);
		alarm.setLong(3, old);
		alarm.execute();

		// The number of pieces after splitting the log on the checkpoint message must rise by one
		// once Idle logs one more checkpoint.
		int checkpoints = server.GetLogger().GetLog(8000).split("DB checkpoint complete.").length;
		server.GetDBAccess().Idle();
		assertEquals("2", column(db, "select id from otpmessages"));
		assertEquals("", column(db, "select id from otpalarms"));
		assertEquals(checkpoints + 1, server.GetLogger().GetLog(8000).split("DB checkpoint complete.").length);
	}

	static String column(Connection db, String sql) throws Exception
	{
		StringBuffer s = new StringBuffer();
		ResultSet rs = db.createStatement().executeQuery(sql);
		while (rs.next())
			s.append(s.length() > 0 ? "," : "").append(rs.getString(1));
		return s.toString();
	}
}
