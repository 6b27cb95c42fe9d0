/*
 * Checks that RebuildDB restores the same content. A group, a user in it, a keyword and an event
 * linking them are added through the server, and the users, groups and events are dumped to text.
 * Then the rebuild runs, and the second dump must equal the first exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/** Rebuild: the database is exported to XML (OTPExportDB), the tables are recreated and the file is imported back. */
public class RebuildDBTest
{
	@Test
	public void rebuildGivesBackUsersGroupsAndEvents() throws Exception
	{
		OTPServer server = ServerFixture.start();
		OTPLocalDB db = (OTPLocalDB)server.GetDBAccess();
		for (int i = 0; i < 600 && server.IsBusy(); i++)
			Thread.sleep(100);	// the idler may be making its first backup
		assertEquals(0, server.AddGroupName("Sales", "sales team"));
		// The notes hold an ampersand and angle brackets, so the XML export and import must escape
		// and restore them for the dumps to match.
		assertEquals(1, server.AddUserName("alice", "Person", "Sales", "alice@example.com", "a & b <c>"));
		assertEquals(0, server.AddKeyword("Office"));
		OTPEvent ev = new OTPEvent();
		ev.InitID();
		ev.SetEventName("Planning");
		// Integer division truncates to a whole hour counted from the epoch, then adds 24 hours;
		// for example, 10:37 today gives 10:00 tomorrow in any whole-hour time zone.
		long start = (System.currentTimeMillis() / 3600000 + 24) * 3600000;
		ev.SetEventStart(new Date(start));
		ev.SetEventEnd(new Date(start + 3600000));
		ev.SetActualTime(3600);
		Vector att = new Vector();
		att.add(server.GetUserMain("alice"));
		ev.SetEventAttendees(att);
		ev.SetEventCreator(server.GetUserMain("alice"));
		ev.SetEventModifiedBy(server.GetUserMain("alice"));
		ev.SetEventKeyword(db.GetOTPKeyword("Office"));
		ev.CommitToDB();

		String before = Dump(db);
		// Makes sure the dump really holds the event, its keyword and the group, so that two equal
		// empty dumps cannot pass.
		assertTrue(before.contains("Planning") && before.contains("keywordid") && before.contains("group:Sales"));
		server.RebuildDB();
		assertEquals(before, Dump(db));
	}

	/**
	 * Lists every user's contents, each group's name and each event's contents, a line each, in
	 * iterator order, so the comparison also covers order.
	 */
	private static String Dump(OTPLocalDB db) throws Exception
	{
		StringBuffer s = new StringBuffer();
		for (Enumeration e = db.GetOTPAllUserIterator(true, true); e.hasMoreElements(); )
			s.append(((OTPUser)e.nextElement()).GetContents()).append('\n');
		for (Enumeration e = db.GetOTPGroupIterator(true, false); e.hasMoreElements(); )
			s.append("group:").append(((OTPUser)e.nextElement()).GetUserName()).append('\n');
		for (Enumeration e = db.GetOTPEventIterator(); e.hasMoreElements(); )
			s.append(((OTPEvent)e.nextElement()).GetContents()).append('\n');
		return s.toString();
	}
}
