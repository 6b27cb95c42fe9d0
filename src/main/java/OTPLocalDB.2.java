import com.ibm.icu.text.SimpleDateFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{
	private int m_nDBVersion;

	public static Connection m_dbConnection = null;

	/**
	 * Rebuilds the database by loading an XML export into freshly created tables. Any exception
	 * leaves the "not complete" page, and the finally block always clears the busy state.
	 */
	public void RebuildDB(File fromFile)
	{
		SetBusy(2);
		OTPUtils.UpdateBusyReply("WWW/Milum/rebuildprocess.html");
		Log("Begin rebuilding DB");
		try
		{
			File inf;
			// With no source file, the current database is first exported to
			// WWW/Milum/OTPRebuild.xml, and that file is then imported back. A caller-supplied
			// file skips the export.
			if (fromFile == null)
			{
				File eventdir = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), "WWW/Milum");
				eventdir.mkdirs();
	
				inf = new File(eventdir, "OTPRebuild.xml");
				FileOutputStream infs = new FileOutputStream(inf);
				DataOutputStream dos = new DataOutputStream(infs);
	
				OTPExportDB exportdb = new OTPExportDB(this);
				exportdb.SetDBVersion(m_nDBVersion);
				// Below version 8 the only extra step here is the log line; the export is given
				// m_nDBVersion so it knows which stored format it is reading.
				if (m_nDBVersion < 8)
				{
					Log("Database contains older format, upgrading to new format");
				}
				exportdb.ExportToXML(dos, null, null);
				
				infs.close();
			}
			else
			{
				inf = fromFile;
			}
			
			// If the server is shutting down, the tables are left untouched and the exported file
			// stays on disk. The busy page then reports the rebuild as not complete.
			if (!OTPServer.GetServer().Done())
			{
				// The tables are recreated only after the export file is fully written, so the
				// current rows are already saved in the XML before CreateTables(true) runs.
				CreateTables(true);
		
				FileInputStream fis = new FileInputStream(inf);
				DataInputStream dis = new DataInputStream(fis);
		
				OTPImportDB importdb = new OTPImportDB(this);
				importdb.ImportFromXML(dis);
				
				fis.close();
	
				Log("DB Rebuild complete.");
				CheckpointDB();
				OTPUtils.UpdateBusyReply("WWW/Milum/rebuildcomplete.html");
			}
			else
			{
				OTPUtils.UpdateBusyReply("WWW/Milum/rebuildnotcomplete.html");
			}
		}
		catch (Exception e)
		{
			OTPUtils.Log("Error exporting database: " + e);
			OTPUtils.UpdateBusyReply("WWW/Milum/rebuildnotcomplete.html");
		}
		finally
		{
			ClearBusy();
		}
	}

	public void BackupDB(String backupPath)
	{
		boolean bUseDefault = false;
		SetBusy(3);
		OTPUtils.UpdateBusyReply("WWW/Milum/backupprocess.html");
		
		Log("Begin backing up DB to " + backupPath);
		File eventdir = new File(GetServer().GetBackupDirectory());

		try
		{
			// test backup directory
			bUseDefault = !OTPUtils.TestWriteDir(eventdir);
			// If the configured backup directory cannot be written, the backup goes to the default
			// directory, and the server setting is switched to the default for later backups too.
			if (bUseDefault)
			{
				// use default
				Log("Unable to access file in supplied backup directory, backing up to default.");
				eventdir = new File(GetServer().GetDefaultBackupDirectory());
				eventdir.mkdirs();

				OTPServer.GetServer().SetBackupDirectoryToDefault();
			}

			// backupPath is a file name resolved inside the chosen directory, not a full path.
			File inf = new File(eventdir, backupPath);

			FileOutputStream infs = new FileOutputStream(inf);
			DataOutputStream dos = new DataOutputStream(infs);

			OTPExportDB exportdb = new OTPExportDB(this);
			exportdb.SetDBVersion(m_nDBVersion);
			exportdb.ExportToXML(dos, null, null);
			
			infs.close();

			Log("DB Backup complete.");
			
			OTPUtils.UpdateBusyReply("WWW/Milum/backupcomplete.html");
			
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			Date now = new Date();
			
			OTPServer.GetServer().SetLastBackupMsg(dateFormat.format(now)+" saved as file \"" + backupPath + "\" was successful.");
		}
		catch (Exception ioe)
		{
			Log("Error backing up database: "+ioe);
			
			OTPUtils.UpdateBusyReply("WWW/Milum/backupnotcomplete.html");

			SimpleDateFormat dateFormat = new SimpleDateFormat();
			Date now = new Date();
				
			// The stored message contains HTML markup, so it is meant to be shown on a web page.
			OTPServer.GetServer().SetLastBackupMsg(dateFormat.format(now) + " saved as file \"" + backupPath + "\" <span class=\"alertfonts\">failed</span>.");
		}
		finally
		{
			ClearBusy();
		}
	}
	
	public void  Idle()
	{
		// Housekeeping runs only while no rebuild or backup holds the busy state. Deleted items
		// are cleaned up only when Palm sync is active.
		if (!IsBusy())
		{
			CleanUpMessages();
			CleanUpAlarms();
			if (GetServer().PalmSyncActive()) CleanUpDeletedItems();
			CheckpointDB();
		}
	}

	/*

	Server Info Methods

	*/
	public String GetAnnualCode()
	{
		// Every server-info getter reads the single otpserver row with id 0. With no row, no
		// connection or any exception, it returns its default ("" or false). A stored SQL NULL
		// comes back as whatever getString returns for it.
		String code = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select code from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					code = rs.getString(1);
				}
			}
			else
			{
				Log("Get annual code statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return code;
	}
	
	public String GetPassword()
	{
		String pw = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select adminpw from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					pw = rs.getString(1);
				}
			}
			else
			{
				Log("Get password statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return pw;
	}
	
	public boolean GetLoginRequired()
	{
		boolean bLoginReq = false;
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select adminloginreq from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					bLoginReq = rs.getBoolean(1);
				}
			}
			else
			{
				Log("Get login required statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bLoginReq;
	}
	
	public String GetViewerName()
	{
		String name = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select viewername from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					name = rs.getString(1);
				}
			}
			else
			{
				Log("Get viewer name statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return name;
	}
	
	public String GetViewerPassword()
	{
		String pw = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select viewerpw from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					pw = rs.getString(1);
				}
			}
			else
			{
				Log("Get viewer password statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return pw;
	}
	
	public boolean GetViewerLoginRequired()
	{
		boolean bLoginReq = false;
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select viewerloginreq from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					bLoginReq = rs.getBoolean(1);
				}
			}
			else
			{
				Log("Get viewer login required statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bLoginReq;
	}
	
	public String GetCGIInterpreter()
	{
		String name = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select cgiinterpreter from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					name = rs.getString(1);
				}
			}
			else
			{
				Log("Get interpreter statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return name;
	}
	
	public String GetCGICommandline1()
	{
		String name = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select cgicmdline1 from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					name = rs.getString(1);
				}
			}
			else
			{
				Log("Get command line 1 statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return name;
	}
	
	public String GetCGICommandline2()
	{
		String name = "";
		
		try
		{
			Statement stmt = this.m_dbConnection.createStatement();
			if (stmt.execute("select cgicmdline2 from otpserver where id = 0"))
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					name = rs.getString(1);
				}
			}
			else
			{
				Log("Get command line 2 statement failed");
			}
			stmt.close();
			stmt = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return name;
	}
	
	public void SetAnnualCode(String code)
	{
		try
		{
			boolean bInDB = false;
			
			// The setters silently do nothing when there is no connection, and they update only
			// the row with id 0. If that row is missing, nothing is written.
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set code = ? where id = 0");
				stmt.setString(1, code);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetPassword(String pw)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set adminpw = ? where id = 0");
				stmt.setString(1, pw);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetLoginRequired(boolean bLoginReq)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The boolean is concatenated as the literal true or false in the SQL text.
				stmt.executeUpdate("update otpserver set adminloginreq = " +
									bLoginReq + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetViewerName(String name)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set viewername = ? where id = 0");
				stmt.setString(1, name);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetViewerPassword(String pw)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set viewerpw = ? where id = 0");
				stmt.setString(1, pw);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetViewerLoginRequired(boolean bLoginReq)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set viewerloginreq = " +
									bLoginReq + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetCGIInterpreter(String name)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgiinterpreter = ? where id = 0");
				stmt.setString(1, name);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetCGICommandline1(String name)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgicommandline1 = ? where id = 0");
				stmt.setString(1, name);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetCGICommandline2(String name)
	{
		try
		{
			boolean bInDB = false;
			
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgicommandline2 = ? where id = 0");
				stmt.setString(1, name);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void DoGetEventSummary(OTPMessage message) throws IOException
	{
		Log("Getting event summary.");
		DebugTimer dt = new DebugTimer("Event Summary");
		
		String nameString;
		String requestedNames;
		String otpServerName = GetServer().GetServerName();
		
		OTPMessage messageBuffer;
		ByteArrayOutputStream byteStream;
		
		long version;
		long startDateTime;
		long endDateTime;
		
		Vector theNameList;

		int numNames;
		int nn;
		int partCount;
		int eventsFound;

		version = message.readInt();
		startDateTime = message.readLong();
		endDateTime = message.readLong();

		requestedNames = new String();
		theNameList = new Vector();
		// Each requested name is qualified with this server, so "bob" becomes "bob@" plus the
		// server name. The loop stops early on shutdown.
		for (numNames = message.readInt(), nn = numNames; nn-- > 0 && !GetServer().Done();)
		{
			nameString = message.readString();
			nameString += '@';
			nameString += otpServerName;
			theNameList.addElement(nameString);
			requestedNames += nameString;
			requestedNames += '\t';
		}

		if (!GetServer().Done())
		{
			// Entries go into a separate byte buffer so the total count can be written ahead of
			// them. The reply is one part, then the count, then id/revision pairs.
			messageBuffer = new OTPMessage(message);
			
			byteStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteStream);
			messageBuffer.SetOutStream(dos);
			
			eventsFound = 0;

			DateRange dtRange = new DateRange(
											OTPUtils.DateFromClientTime(startDateTime),
											OTPUtils.DateFromClientTime(endDateTime));
			try
			{
				OTPEvent event;
				EventInfo eventInfo;
				OTPEventIterator e = new OTPEventIterator(this, dtRange, theNameList, false);
				while (e.hasMoreElements() && !GetServer().Done())
				{
					eventInfo = e.nextEventInfo();
					// Recurring entries (m_howoften != 0) are reloaded and kept only if one of
					// their times falls inside the requested range. Other entries are sent
					// straight from the iterator.
					if (eventInfo.m_howoften != 0)
					{
						event = new OTPEvent();
						event.SetEventID(eventInfo.m_id);
						event.ReadSummaryFromDB();
						if (event.InDB() && event.TimesIntersect(dtRange))
						{
							eventsFound++;
							messageBuffer.writeString(event.GetEventID());
							messageBuffer.writeInt(event.GetRevision());
						}
					}
					else
					{
						eventsFound++;
						messageBuffer.writeString(eventInfo.m_id);
						messageBuffer.writeInt(eventInfo.m_revision);
					}
				}
			}
			catch (Exception e)
			{
				OTPUtils.Log("Error gathering event summary: " + e);
			}
			
			// During shutdown nothing is written, so the client never gets a count without its
			// entries. An exception while gathering still sends whatever was buffered before it.
			if (!GetServer().Done())
			{
				partCount = 1;
				message.writeInt(partCount);
				partCount = eventsFound;
				message.writeInt(partCount);
				message.write(byteStream.toByteArray());
			}
		}

		dt.ReportTime();
	}

	public void DoGetContactSummary(OTPMessage message) throws IOException
	{
		Log("Getting contact summary.");
		DebugTimer dt = new DebugTimer("Contact Summary");
		
		String nameString;
		String otpServerName;
		
		OTPMessage messageBuffer;
		ByteArrayOutputStream byteStream;
		
		long version;
		
		Vector theNameList;

		int numNames;
		int nn;
		int partCount;
		int contactsFound;

		otpServerName = GetServer().GetServerName();
		
		version = message.readInt();
		
		theNameList = new Vector();
		for (numNames = message.readInt(), nn = numNames; nn-- > 0 && !GetServer().Done();)
		{
			nameString = message.readString();
			nameString += '@';
			nameString += otpServerName;
			
			theNameList.addElement(nameString);
			// Each name is followed by an int that is read only to keep the stream in step. Its
			// value is discarded.
			message.readInt();
		}

		if (!GetServer().Done())
		{
			messageBuffer = new OTPMessage(message);
			byteStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteStream);
			messageBuffer.SetOutStream(dos);
			
			contactsFound = 0;

			OTPContactSummaryIterator ci = new OTPContactSummaryIterator(this, theNameList);
			
			dt.ReportTime();
			while (ci.hasMoreElements() && !GetServer().Done())
			{
				ContactSummary contact = (ContactSummary) ci.nextElement();
				messageBuffer.writeString(contact.m_id);
				messageBuffer.writeInt(contact.m_revision);
				contactsFound++;
			}
			
			if (!GetServer().Done())
			{
				partCount = 1;
				message.writeInt(partCount);
				partCount = contactsFound;
				message.writeInt(partCount);
				message.write(byteStream.toByteArray());
			}
		}
		
		dt.ReportTime();
	}

	public void DoGetPermissionSummary(OTPMessage message) throws IOException
	{
		Log("Getting permission summary");
		DebugTimer dt = new DebugTimer("Permission Summary");

		// The leading int (version) is read and ignored. The user name follows as a length and
		// then that many characters.
		message.readInt();
		
		int summaryCount = 0;
		String username;
		int nSize = message.readInt();
		username = message.readString(nSize);
		
		// This 3 is written before any permission data and before the shutdown check, so during
		// shutdown the reply holds only this value.
		message.writeInt(3);
			
		OTPMessage messageBuffer = new OTPMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		messageBuffer.SetOutStream(dos);
		
		OTPUser forName = GetOTPUserMain(username, GetServer().GetServerName());
		// For an unknown user, the reply still carries a count of zero.
		if (forName != null)
		{
			OTPName groupName = null;
			if (forName.InGroup())
			{
				groupName = forName.GetGroup();
			}
			
			PermissionSummary testSlip;
			OTPPermissionSlipSummaryIterator slipiter =
							   new OTPPermissionSlipSummaryIterator(this, forName.GetName(), groupName);
			 
			while  (slipiter.hasMoreElements() && !GetServer().Done())
			{
				testSlip = (PermissionSummary) slipiter.nextElement();
				messageBuffer.writeInt(testSlip.m_id);
				// For example, a lastmod of 1700000000123 ms is sent as 1700000000 s. Integer
				// division drops the leftover milliseconds.
				messageBuffer.writeLong(testSlip.m_lastmod/1000); // make it seconds, not
																// milliseconds (like Java
																// uses)
				++summaryCount;
			}
			
			slipiter.close();
		}
		
		if (!GetServer().Done())
		{
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
		dt.ReportTime();
	}

	public void DoGetCustomFieldSummary(OTPMessage message) throws IOException
	{
		Log("Getting custom field summary");

		message.readInt();

		long afterTime = message.readLong();
		// The client sends seconds while revisions are compared in milliseconds. For example, 1000
		// s becomes 1000000 ms, and a revision equal to that value is still included.
		afterTime *= 1000;		// seconds to milliseconds

		int summaryCount = 0;
		
		message.writeInt(1);
		
		// The server's current time is sent in seconds, the same unit the client uses for its
		// "after" time.
		Long serverTime = new Long( (new Date().getTime())/1000);
		message.writeLong(serverTime);
		
		OTPMessage messageBuffer = new OTPMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		messageBuffer.SetOutStream(dos);
		
		try
		{
			OTPCustomField testField;
			OTPCustomFieldIterator fielditer = new OTPCustomFieldIterator(this, false);
			while (fielditer.hasMoreElements() && !GetServer().Done())
			{
				testField = (OTPCustomField) fielditer.nextElement();
				if (testField != null && testField.GetRevision() >= afterTime)
				{
					messageBuffer.writeInt(testField.GetFieldNumber());
					messageBuffer.writeShort(testField.GetFieldType());
					++summaryCount;
				}
			}
			fielditer.close();
		}
		catch (Exception e)
		{
			OTPUtils.Log("Error gathering custom field summary: " + e);
		}
		
		if (!GetServer().Done())
		{
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

	public void DoGetCategorySummary(OTPMessage message) throws IOException
	{
		Log("Getting category summary");
		
		message.readInt();
		
		long afterTime = message.readLong();
		// Same unit conversion as the custom field summary. The comparison below includes
		// revisions equal to the cutoff.
		afterTime *= 1000;				// seconds to milliseconds
		
		int summaryCount = 0;
		
		message.writeInt(1);
		
		Long serverTime = new Long( (new Date().getTime())/1000);
		message.writeLong(serverTime);
		
		OTPMessage messageBuffer = new OTPMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		messageBuffer.SetOutStream(dos);
		
		try
		{
			OTPCategory testCat;
			OTPCategoryIterator catiter = new OTPCategoryIterator(this, false, false);
			while (catiter.hasMoreElements() && !GetServer().Done())
			{
				testCat = (OTPCategory) catiter.nextElement();
				if (testCat != null && testCat.GetRevision() >= afterTime)
				{
					messageBuffer.writeInt(testCat.GetUniqueID());
					++summaryCount;
				}
			}
			catiter.close();
		}
		catch (Exception e)
		{
			OTPUtils.Log("Error gathering category summary: " + e);
		}
		
		if (!GetServer().Done())
		{
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}

	public void DoGetLabelSummary(OTPMessage message) throws IOException
	{
		Log("Getting label summary");
		
		message.readInt();
		
		long afterTime = message.readLong();
		// Same unit conversion as the custom field summary. The comparison below includes
		// revisions equal to the cutoff.
		afterTime *= 1000;				// seconds to milliseconds

		int summaryCount = 0;
		
		message.writeInt(1);
		
		Long serverTime = new Long( (new Date().getTime())/1000);
		message.writeLong(serverTime);

		OTPMessage messageBuffer = new OTPMessage(message);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteStream);
		messageBuffer.SetOutStream(dos);
		
		try
		{
			OTPLabel testLabel;
			OTPLabelIterator labeliter = new OTPLabelIterator(this, false, false);
			while (labeliter.hasMoreElements() && !GetServer().Done())
			{
				testLabel = (OTPLabel) labeliter.nextElement();
				if (testLabel != null && testLabel.GetRevision() >= afterTime)
				{
					messageBuffer.writeInt(testLabel.GetUniqueID());
					++summaryCount;
				}
			}
			labeliter.close();
		}
		catch (Exception e)
		{
			OTPUtils.Log("Error gathering label summary: " + e);
		}
		
		if (!GetServer().Done())
		{
			message.writeInt(summaryCount);
			message.write(byteStream.toByteArray());
		}
	}
}
