import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.valvonex.storage.RecordID;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

// Local database access object
/**
 * An OTPDBAccess that keeps its records in a database reached through jdbc.
 * Changes to records are committed back to the database.
 */
/**
 * This class interfaces to the personal database, allowing access to the
 * personal database.  It also provides implementation of some of the
 * OTPServer functions.
 */
public class OTPLocalDB extends OTPDBAccess
{
	private OTPName m_EveryOneUser = null;
	private OTPName m_GuestUser = null;
	
	private int m_nDBVersion;
	
	/**
	 * m_busy and m_whyBusy are read and written only through the synchronized methods below, so
	 * callers always see the pair change together.
	 */
	private boolean m_busy = false;
	/**
	 * Holds one of the database state codes (kNothing to kUpgrade); 0 means kNothing.
	 */
	private int m_whyBusy = 0;
	
	/**
	 * Static, so every instance shares one connection, and cleanup on any instance leaves it null
	 * for all of them.
	 */
	/**
	 * A single static connection is shared by every instance and used by the name lookups below;
	 * those lookups fail while it is still null.
	 */
	// Database connection
	public static Connection m_dbConnection = null;
	private boolean m_bHSQL = true;
	
	private RWLock m_AlarmLock;
	private RWLock m_EventLock;
	private RWLock m_ContactLock;
	private RWLock m_UserLock;
	/**
	 * Class identifiers for the stored record types.
	 */
	public final static int 		kUserNameClassID = 0;
	public final static int			kPermissionSlipClassID = 1;
	public final static int			kUserMessageClassID = 2;
	public final static int			kEventClassID = 3;
	public final static int			kContactClassID = 4;
	public final static int			kCategoryClassID = 5;
	public final static int			kCustomFieldClassID = 6;
	public final static int			kKeywordClassID = 7;
	public final static int			kLabelClassID = 8;
	public final static int			kAlarmClassID = 9;
	/**
	 * Database state codes passed to SetBusy and returned by WhyBusy.
	 */
	public final static int			kNothing = 0;				// Database state types
	public final static int			kImport = 1;
	public final static int			kRebuild = 2;
	public final static int			kBackup = 3;
	public final static int			kNameChange = 4;
	public final static int			kCategoryDelete = 5;
	public final static int			kTimeZoneChange = 6;
	public final static int			kKeywordDelete = 7;
	public final static int			kLabelDelete = 8;
	public final static int			kKeywordReplace = 9;
	public final static int			kLabelReplace = 10;
	public final static int			kUpgrade = 11;
	/**
	 * Day selection codes, 0 through 9.
	 */
	private final static int		kAllDays = 0;				// Day selection types
	private final static int		kWeekdays = 1;
	private final static int		kWeekends = 2;
	private final static int		kSunday = 3;
	private final static int		kMonday = 4;
	private final static int		kTuesday = 5;
	private final static int		kWednesday = 6;
	private final static int		kThursday = 7;
	private final static int		kFriday = 8;
	private final static int		kSaturday = 9;
	
    public synchronized boolean IsBusy()
    {
    	return (m_busy);
    }

	public synchronized int WhyBusy()
	{
		return(m_whyBusy);
	}
	
    public synchronized void SetBusy(int doingWhat)
    {
    	m_busy = true;
	    m_whyBusy = doingWhat;
    }
    
    public synchronized void ClearBusy()
    {
    	m_busy = false;
	    m_whyBusy = 0;
    }
    
    public boolean IsHSQL()
    {
    	return(m_bHSQL);
    }
       
	/**
	 * Each Lock call must be paired with the matching Unlock call on the same lock; true takes the
	 * write lock, false the read lock.
	 */
	public void LockAlarms(boolean bWrite)
	{
		if (bWrite)
			m_AlarmLock.lockWrite();
		else
			m_AlarmLock.lockRead();
	}
	
	public void UnlockAlarms()
	{
		m_AlarmLock.unlock();
	}
	
	public void LockEvents(boolean bWrite)
	{
		if (bWrite)
			m_EventLock.lockWrite();
		else
			m_EventLock.lockRead();
	}
	
	public void UnlockEvents()
	{
		m_EventLock.unlock();
	}
	
	public void LockContacts(boolean bWrite)
	{
		if (bWrite)
			m_ContactLock.lockWrite();
		else
			m_ContactLock.lockRead();
	}
	
	public void UnlockContacts()
	{
		m_ContactLock.unlock();
	}
	
	public void LockUsers(boolean bWrite)
	{
		if (bWrite)
			m_UserLock.lockWrite();
		else
			m_UserLock.lockRead();
	}
	
	public void UnlockUsers()
	{
		m_UserLock.unlock();
	}
	
	public OTPServer GetServer()
	{
		return(OTPServer.GetServer());
	}
	
	private void Log(String logstr)
	{
		OTPUtils.Log(logstr);
	}
	
    public OTPLocalDB(String servername, String jdbcDriver, String dburl, String dbbusername, String dbpassword)
    {
		// The date format is set process-wide, before any table is read or written.
		XMLElement.SetDefaultDateFormat(2, 3,
				Locale.getDefault(), "GMT");
    	m_AlarmLock = new RWLock();
    	m_EventLock = new RWLock();
    	m_ContactLock = new RWLock();
    	m_UserLock = new RWLock();
    	
		// Registers this instance with the server before the connection exists, so the server can
		// already reach this object while the tables are still being built.
		GetServer().SetDBAccess(this);

    	// Starting schema version; SetVersion can replace it later.
    	m_nDBVersion = 10;
    	m_EveryOneUser = new OTPName("Everyone", servername);
    	m_GuestUser = new OTPName("Guest", servername);
    	// Any driver class name without "hsqldb" in it is treated as a non-HSQL database, and
    	// HSQL-only commands are skipped for it.
    	if (jdbcDriver.indexOf("hsqldb") == -1) {
    		m_bHSQL = false;
    	}
    	/***
     	* Now we can create our db connection and make sure all of our tables are created.
     */
    	CreateConnection(jdbcDriver, dburl, dbbusername, dbpassword);
    	CreateTables(false);
    }
    
    public void SetVersion(int nDBVersion)
    {
    	m_nDBVersion = nDBVersion;
    }
    
    public int GetVersion()
    {
    	return(m_nDBVersion);
    }

    /***
     * Creates the connection to the database.
     */
    private void CreateConnection(String jdbcDriver, String dburl, String dbbusername, String dbpassword)
    {
    	Log("About to create database connection...");
		try
		{
			// Loads and instantiates the driver class so that DriverManager can find it for this
			// URL.
			Class.forName(jdbcDriver).newInstance();

			m_dbConnection =
				DriverManager.getConnection(dburl, dbbusername, dbpassword);
		}
		catch (SQLException sqle) {
			// Fall back to the default account
			try {
				m_dbConnection = DriverManager.getConnection(dburl, "sa", "");
			} catch (Exception ex)
			{
				Log("Exception connecting to DB driver");
				ex.printStackTrace();
			}
		} catch (Exception ex)
		{
			Log("Exception connecting to DB driver");
			ex.printStackTrace();
		}
		Log("... Create database connection completed successfully.");
	}

	/**
	 * Passing true drops every table and then recreates them all empty.
	 */
	public void DropDB()
	{
		CreateTables(true);
	}
	
    /***
     * Adds the default tables to our db ("meta data").
     *
     */
    private void CreateTables(boolean droptables)
    {
    	Log("About to CreateTables...");
    	boolean bNewTables = true;
		try
		{
			// Every table below is created in its own try block on this one statement, so a table
			// that already exists only logs a message and the remaining tables are still
			// attempted; this is what lets the same method run safely on every start.
			Statement stmt = m_dbConnection.createStatement();
			
			// The drops run in sequence on the same statement with no guard of their own, so the
			// first drop that fails jumps straight to the outer catch, skipping the rest of the
			// drops and all the creates, and then closes the connection.
			if (droptables) {
				stmt.execute("drop table otpserver");
				stmt.execute("drop table otpusers");
				stmt.execute("drop table otppermissions");
				stmt.execute("drop table otpmessages");
				stmt.execute("drop table otpevents");
				stmt.execute("drop table otpcontacts");
				stmt.execute("drop table otpcategories");
				stmt.execute("drop table otpcustomfields");
				stmt.execute("drop table otpkeywords");
				stmt.execute("drop table otplabels");
				stmt.execute("drop table otpalarms");
				stmt.execute("drop table usersingroup");
				stmt.execute("drop table usersinview");
				stmt.execute("drop table usersincontactview");
				stmt.execute("drop table recurexceptions");
				stmt.execute("drop table eventattendees");
				stmt.execute("drop table linkedeventscontacts");
				stmt.execute("drop table palmsyncstatus");
				stmt.execute("drop table alarmemailinfo");
				stmt.execute("drop table userwebclientsettings");
			}
				
				
				// The "set ignorecase" and the SET/CHECKPOINT commands further down are
				// HSQLDB-specific, so they run only when the driver name contains "hsqldb".
				if (m_bHSQL) {
					stmt.execute("set ignorecase true");			
				}

				String bigTextType = OTPSQLMgr.BigTextType;
				String longType = OTPSQLMgr.LongType;
				String tableType = OTPSQLMgr.TableType;			

				// Create the server record
				try {
				// The insert sits in the same try as the create, so the single server row with id
				// 0 is only added when the table is new; a second run cannot fail on a duplicate
				// key.
				stmt.execute("create table otpserver (id int PRIMARY KEY, code varchar(12), adminpw varchar(255), adminloginreq tinyint, viewername varchar(255), viewerpw varchar(255), viewerloginreq tinyint, cgiinterpreter varchar(1024), cgicmdline1 varchar(1024), cgicmdline2 varchar(1024))");
				stmt.execute("insert into otpserver values (0, '', '', 1, '', '', 1, '', '', '')");
				} catch (Exception ex) {
					Log("otpserver already in database");
				}
				// Create all of the other tables
				try {
				// Indexes share the try with their table, so they are built only when the table
				// itself was just created.
				stmt.execute(new StringBuffer("create table otpusers(id varchar(128) PRIMARY KEY, name varchar(64), serverName varchar(32), mailAddress varchar(255), notes varchar(255), userType varchar(100), visible tinyint, exportEvents tinyint, revision ").append(longType).append(", groupName varchar(128))").toString());
				stmt.execute("create index usersvisible_index on otpusers (visible)");
				stmt.execute("create index userstype_index on otpusers (userType)");
				} catch (Exception ex) {
					Log("otpusers already in database");
					// Only the otpusers step decides whether the schema counts as new; if it fails
					// here, AddAccess is not run later even when other tables were just created.
					bNewTables = false;
				}
				try {
				stmt.execute(new StringBuffer("create ").append(tableType).append(" table userwebclientsettings (id varchar(128) PRIMARY KEY, viewStartTime int, viewEndTime int, ")
						.append("viewIncrement int, weekviewStartTime int, weekviewEndTime int, weekviewIncrement int, plannerStartTime int, plannerEndTime int, plannerDays varchar(10), ")
						.append("showAttendees tinyint, showStartTime tinyint, showEndTime tinyint, showLabel tinyint, showKeyword tinyint, showAMPM tinyint, showContacts tinyint, showCustomFields tinyint, ")
						.append("showWeekends tinyint, weekshowAttendees tinyint, weekshowStartTime tinyint, weekshowEndTime tinyint, weekshowLabel tinyint, weekshowKeyword tinyint, weekshowAMPM tinyint, weekshowContacts tinyint, weekshowCustomFields tinyint, ")
						.append("monthshowAttendees tinyint, monthshowStartTime tinyint, monthshowEndTime tinyint, monthshowLabel tinyint, monthshowKeyword tinyint, monthshowAMPM tinyint, monthshowContacts tinyint, monthshowCustomFields tinyint, ")
						.append("plannershowAttendees tinyint, plannershowStartTime tinyint, plannershowEndTime tinyint, plannershowLabel tinyint, plannershowKeyword tinyint, plannershowAMPM tinyint, plannershowContacts tinyint, plannershowCustomFields tinyint, ")
						.append("notifications tinyint, defaultView varchar(30))").toString());
				} catch (Exception ex) {
					Log("userwebclientsettings already in database");
				}
				try {
				stmt.execute(new StringBuffer("create ").append(tableType).append(" table usersingroup (groupid varchar(128), userid varchar(128), primary key (groupid, userid))").toString());
				} catch (Exception ex) {
					Log("usersingroup already in database");
				}
				try {
				stmt.execute(new StringBuffer("create ").append(tableType).append(" table usersinview (userid varchar(128), viewedName varchar(64), nameIndex int, primary key (userid, viewedName))").toString());
				} catch (Exception ex) {
					Log("usersinview already in database");
				}
				try {
				stmt.execute(new StringBuffer("create ").append(tableType).append(" table usersincontactview (userid varchar(128), viewedName varchar(64), primary key (userid, viewedName))").toString());
				} catch (Exception ex) {
					Log("usersincontactview already in database");
				}
				try {
				stmt.execute(new StringBuffer("create table otppermissions(id int PRIMARY KEY, permOwner varchar(128), permUser varchar(128), permFlags int, morePermFlags int , password varchar(32), lastMod ").append(longType).append(")").toString());
				stmt.execute("create index permissionsOwner_index on otppermissions (permOwner)");
				stmt.execute("create index permissionsUser_index on otppermissions (permUser)");
				stmt.execute("create index permissionslastMod_index on otppermissions (lastMod)");
				} catch (Exception ex) {
					Log("otppermissions already in database");
				}
				try {
				stmt.execute(new StringBuffer("create ").append(tableType).append(" table otpmessages(id int PRIMARY KEY, created ").append(longType).append(", modified ").append(longType).append(", received ").append(longType).append(", sender varchar(255), subject varchar(32), recipients ").append(bigTextType).append(", message ").append(bigTextType).append(")").toString());
				} catch (Exception ex) {
					Log("otpmessages already in database");
				}
				try {
				stmt.execute(new StringBuffer("create table otpkeywords(id int PRIMARY KEY, keywordName varchar(255), revision ").append(longType).append(", deleted tinyint)").toString());
				} catch (Exception ex) {
					Log("otpkeywords already in database");
				}
				try {
				stmt.execute(new StringBuffer("create table otplabels(id int PRIMARY KEY, labelName varchar(255), colorRed int, colorGreen int, colorBlue int, revision ").append(longType).append(", deleted tinyint, editable tinyint)").toString());
				} catch (Exception ex) {
					Log("otplabels already in database");
				}
				try {
				stmt.execute(new StringBuffer("create ").append(tableType).append(" table otpevents(id varchar(255) PRIMARY KEY, name varchar(255), startDate ").append(longType).append(", endDate ").append(longType).append(", createdDate ").append(longType).append(", modifiedDate ").append(longType).append(", agenda ").append(bigTextType).append(", link varchar(255), custom1 varchar(255), revision int, version int, actualtime int, private int,")
						.append(" deleted tinyint, reconciled int, custom2 varchar(255),  oldlabelname varchar(255), oldlabelRed int, oldlabelGreen int, oldlabelBlue int, oldkeyword varchar(255), howoften int, repeatuntil ").append(longType).append(", daily int, weekly int, monthly int, frequency int, reftimezone varchar(255), creator varchar(255), modifiedby varchar(255), keyword int, label int,  custom1name varchar(15))").toString());
				stmt.execute("create index eventstart_index on otpevents (startDate)");
				stmt.execute("create index eventend_index on otpevents (endDate)");
				stmt.execute("create index eventhowoften_index on otpevents (howOften)");
				stmt.execute("create index eventrepeatuntil_index on otpevents (repeatUntil)");
				stmt.execute("create index eventkeyword_index on otpevents (keyword)");
				stmt.execute("create index eventlabel_index on otpevents (label)");
				} catch (Exception ex) {
					Log("otpevents already in database");
				}
				try {
					stmt.execute(new StringBuffer("create ").append(tableType).append(" table recurexceptions(eventid varchar(255), exceptDate ").append(longType).append(", primary key (eventid, exceptDate))").toString());
					stmt.execute("create index recurexceptions_eventid_index on recurexceptions (eventid)");
				} catch (Exception ex) {
					Log("recurexceptions already in database");
				}
				try {
					stmt.execute(new StringBuffer("create ").append(tableType).append(" table eventattendees(eventid varchar(255), userid varchar(128), primary key (eventid, userid))").toString());
					stmt.execute("create index eventattendees_eventid_index on eventattendees (eventid)");
					stmt.execute("create index eventattendees_userid_index on eventattendees (userid)");
				} catch (Exception ex) {
					Log("eventattendees already in database");
				}
				try {
					stmt.execute(new StringBuffer("create ").append(tableType).append(" table linkedeventscontacts(eventid varchar(255), contactid varchar(255), primary key (eventid, contactid))").toString());
					stmt.execute("create index linkedeventscontacts_eventid_index on linkedeventscontacts (eventid)");
					stmt.execute("create index linkedeventscontacts_contactid_index on linkedeventscontacts (contactid)");
				} catch (Exception ex) {
					Log("linkedeventscontacts already in database");
				}
				try {
					stmt.execute(new StringBuffer("create ").append(tableType).append(" table palmsyncstatus(id varchar(128) PRIMARY KEY, itemid varchar(255), username varchar(255), userid int, syncstatus int, lastsyncdate ").append(longType).append(", idnumber int)").toString());
					stmt.execute("create index palmsyncstatus_itemid_index on palmsyncstatus (itemid)");
					stmt.execute("create index palmsyncstatus_username_index on palmsyncstatus (username)");
					stmt.execute("create index palmsyncstatus_userid_index on palmsyncstatus (userid)");
					stmt.execute("create index palmsyncstatus_idnumber_index on palmsyncstatus (idnumber)");
				} catch (Exception ex) {
					Log("palmsyncstatus already in database");
				}
				try {
					stmt.execute(new StringBuffer("create table otpcategories(id int PRIMARY KEY, catName varchar(25), revision ").append(longType).append(", defaultCat tinyint, deleted tinyint)").toString());
				} catch (Exception ex) {
					Log("otpcategories already in database");
				}
				try {
					stmt.execute(new StringBuffer("create ").append(tableType).append(" table otpcontacts(id varchar(255) PRIMARY KEY, revision int, version int, firstName varchar(100), ")
							.append("middleinitial varchar(2), lastName varchar(100), salutation varchar(10), title varchar(255), ")
							.append("company varchar(255), address1 varchar(255), address2 varchar(255), city varchar(100), state varchar(32), zipcode varchar(32), ")
							.append("country varchar(100), firstNamealt varchar(100), middleinitialalt varchar(2), lastNamealt varchar(100), salutationalt varchar(10), titlealt varchar(255), ")
							.append("companyalt varchar(255), address1alt varchar(255), address2alt varchar(255), cityalt varchar(100), ")
							.append("statealt varchar(32), zipcodealt varchar(32), countryalt varchar(100), businessPh varchar(20), homePh varchar(20), mobilePh varchar(20), ")
							.append("fax varchar(20), email varchar(255), status varchar(255), category int, dateInfo ").append(longType).append(", notes ").append(bigTextType).append(", private tinyint, web varchar(255), info varchar(255), number varchar(21), custom1 varchar(255), custom2 varchar(255), ")
							.append("custom3 varchar(255), custom4 varchar(255), custom5 varchar(255), custom6 varchar(255), ")
							.append("custom7 varchar(255), custom8 varchar(255), custom9 ").append(bigTextType).append(", custom10 ").append(bigTextType).append(", createDate ")
							.append(longType).append(", lastMod ").append(longType)
							.append(", contactOwner varchar(128), reconciled smallint, deleted tinyint)").toString());
					stmt.execute("create index contactcategory_index on otpcontacts (category)");
					stmt.execute("create index contactowner_index on otpcontacts (contactOwner)");
					stmt.execute("create index contactcreatedate_index on otpcontacts (createDate)");
					stmt.execute("create index contactlastmod_index on otpcontacts (lastMod)");
				} catch (Exception ex) {
					Log("otpcontacts already in database");
				}
				try {
					stmt.execute(new StringBuffer("create table otpcustomfields(id int, revision ").append(longType).append(", name varchar(15), type smallint, primary key (id, type))").toString());
				} catch (Exception ex) {
					Log("otpcustomfields already in database");
				}
				try {
					stmt.execute(new StringBuffer("create ").append(tableType).append(" table otpalarms(id varchar(255) PRIMARY KEY, revision int,version int")
							.append(", reconciled smallint, alarmedItemType smallint, alarmedItemID varchar(255), alarmCreator varchar(128), ")
							.append("alarmFor varchar(128), createdOn ").append(longType).append(", advanceNotice int, soundAlarm tinyint, displayAlarm tinyint, sendEmailAlarm tinyint, soundToPlay varchar(255), alarmTime ")
							.append(longType).append(", nextAlarmTime ").append(longType).append(")").toString());
				} catch (Exception ex) {
					Log("otpalarms already in database");
				}
				try {
					stmt.execute("create table alarmemailinfo(alarmid varchar(255), addressee varchar(255), type smallint, primary key (alarmid, addressee))");
				} catch (Exception ex) {
					Log("alarmemailinfo already in database");
				}
				if (m_bHSQL)
				{
					try {
						stmt.execute("SET LOGSIZE 50");
						stmt.execute("SET PROPERTY \"hsqldb.cache_size_scale\" 10");
						// The viewer account is set up only on a fresh schema while external
						// access is on; the checkpoint afterwards makes these settings and the new
						// tables durable.
						if (bNewTables && OTPServer.GetServer().ExternalDBAccessActive())
							AddAccess();
						stmt.execute("CHECKPOINT");
					} catch (Exception ex) {
						Log("Unable to set database cache or logfile size.");
					}
				}
		} catch (Exception ex)
		{
			Log("Exception adding DB content");
			ex.printStackTrace();
			// Any failure outside the per-table blocks closes the shared connection and sets it to
			// null.
			cleanup();
		}
    	Log("... CreateTables completed.");
    }
    
    /**
     * Safe to call more than once: a null connection is skipped, and errors from close are
     * swallowed so the field is always reset to null.
     */
    private void cleanup()
    {
    	try {
    		if(m_dbConnection != null)
    		{
    			m_dbConnection.close();
    			m_dbConnection = null;
				System.gc();
	    	}
    	} catch(Exception ex) {

    	}
    	m_dbConnection = null;
    }

    /**
     * Sends SHUTDOWN before closing; the connection is released in finally even if the command
     * fails.
     */
    public void CloseDB()
    {
		try {
			Statement st = m_dbConnection.createStatement();
			st.execute("SHUTDOWN");
		} catch (SQLException sqle) {
			Log("Error closing database, shutdown command failed.");
		}
		finally
		{
			cleanup();
		}
		Log("DB closed.");
    }
    
	/**
	 * Returns true only when every grant succeeded; a failure partway through leaves the
	 * earlier statements applied. An existing "view" account (its grants go with dropped tables) is kept.
	 */
	public boolean AddAccess()
	{
		boolean bRet = false;
		try {
			Statement st = m_dbConnection.createStatement();
			st.execute("ALTER USER sa SET PASSWORD \"SA_PASSWORD_PLACEHOLDER\"");
			// The "view" account gets SELECT only, on the listed tables.
			try {
				st.execute("CREATE USER view PASSWORD \"\"");
			} catch (SQLException exists) {
			}
			st.execute("GRANT SELECT ON otpusers TO view");
			st.execute("GRANT SELECT ON otpevents TO view");
			st.execute("GRANT SELECT ON otpcontacts TO view");
			st.execute("GRANT SELECT ON otpcategories TO view");
			st.execute("GRANT SELECT ON otpcustomfields TO view");
			st.execute("GRANT SELECT ON otplabels TO view");
			st.execute("GRANT SELECT ON otpkeywords TO view");
			st.execute("GRANT SELECT ON linkedeventscontacts TO view");
			st.execute("GRANT SELECT ON recurexceptions TO view");
			st.execute("GRANT SELECT ON eventattendees TO view");
			Log("DB access changed.");
			bRet = true;
		} catch (SQLException sqle) {
			Log("Error during add database access: " + sqle.toString());
		}
		return bRet;
	}
	
	/**
	 * Returns true only when both statements succeed.
	 */
	public boolean RemoveAccess()
	{
		boolean bRet = false;
		try {
			Statement st = m_dbConnection.createStatement();
			st.execute("ALTER USER sa SET PASSWORD \"\"");
			st.execute("DROP USER view");
			Log("DB access changed.");
			bRet = true;
		} catch (SQLException sqle) {
			Log("Error during remove database access, command failed.");
		}
		return bRet;
	}
	
	/**
	 * Checkpoint forces the current database state to be written out; a failure is only logged.
	 */
	public void CheckpointDB()
	{
		try {
			Statement st = m_dbConnection.createStatement();
			st.execute("CHECKPOINT");
		} catch (SQLException sqle) {
			Log("Error during database checkpoint, command failed.");
		}
		Log("DB checkpoint complete.");
	}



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
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgicmdline1 = ? where id = 0");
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
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set cgicmdline2 = ? where id = 0");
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

    public void DoGetKeywordSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting keyword summary");

        message.readInt();                                  // version
        long afterTime = message.readLong() * 1000;         // after time
        int summaryCount = 0;

        message.writeInt(1);                                // error
        Long serverTime = new Long((new Date()).getTime() / 1000);
        message.writeLong(serverTime.longValue());          // server revision
 
        // copy kw iterator output to a buffer to ensure message length defined
        OTPMessage messageBuffer = new OTPMessage(message);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream(new DataOutputStream(byteStream));

        try {

            OTPKeywordIterator keyiter = new OTPKeywordIterator(this, false, false);
            while (keyiter.hasMoreElements() && GetServer().Done() == false)
            {
                OTPKeyword testKey = (OTPKeyword)keyiter.nextElement();
                if (testKey != null && testKey.GetRevision() >= afterTime) {
                    messageBuffer.writeInt(testKey.GetUniqueID());
                    summaryCount++;
                }
            }
            keyiter.close();
        }
        catch(Exception e) {
            OTPUtils.Log("Error gathering keyword summary: " + e);
        }

        // copy buffered output back to real output
        if (GetServer().Done() == false) {
            message.writeInt(summaryCount);
            message.write(byteStream.toByteArray());
        }
    }

    public void DoGetAlarmSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting alarm summary");
        int summaryCount = 0;

        message.readInt();                                  // version
        String userName = message.readString();

        if (GetServer().Done() == false) {

            OTPUser user =
                GetOTPUserMain(userName, OTPServer.GetServer().GetServerName());

            // copy alarm iterator output to a buffer to ensure message length defined
            OTPMessage messageBuffer = new OTPMessage(message);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            messageBuffer.SetOutStream(new DataOutputStream(byteStream));

            // write out summaries
            if (user != null)
            {
                OTPAlarmSummaryIterator e = new OTPAlarmSummaryIterator(this, user);
                while (e.hasMoreElements() && GetServer().Done() == false)
                {
                    AlarmSummary alarm = (AlarmSummary)e.nextElement();
                    messageBuffer.writeInt(alarm.m_id.length());    // unique id
                    messageBuffer.writeString(alarm.m_id, alarm.m_id.length());
                    messageBuffer.writeInt((int)alarm.m_revision);    // alarm time
                    summaryCount++;
                }
                e.close();
            }

            // copy buffered output back to real output
            if (GetServer().Done() == false) {
                message.writeInt(summaryCount);
                message.write(byteStream.toByteArray());
            }
        }
    }

	
    public void DoGetNamesSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting names summary");
        message.readInt();              // version
        long afterTime =
            message.readInt() * 1000L;        // after time

        message.writeInt(1);                                // error
        Long serverTime = new Long((new Date()).getTime() / 1000);
        message.writeInt(serverTime.intValue());            // server revision

        // copy name iterator output to a buffer to ensure message length defined
        OTPMessage messageBuffer = new OTPMessage(message);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream(new DataOutputStream(byteStream));

        int summaryCount = 0;

        try {
            OTPUserIterator nameiter =
                new OTPUserIterator(this, false, false, true, false);

            while (nameiter.hasMoreElements() && GetServer().Done() == false)
            {
                OTPUser testName = (OTPUser)nameiter.nextElement();
                if (testName != null && testName.GetRevision() >= afterTime) {
                    messageBuffer.writeString(testName.GetUserName());
                    summaryCount++;
                }
            }
            nameiter.close();
        }
        catch(Exception e) {
            OTPUtils.Log("Error gathering message summary: " + e);
        }

        // copy buffered output back to real output
        if (GetServer().Done() == false) {
            message.writeInt(summaryCount);
            message.write(byteStream.toByteArray());
        }
    }

    public void DoCheckForConflicts(OTPMessage message)
      throws IOException
    {
        Log("Checking for conflicts");

        int version = message.readInt();           // version
        OTPEvent newEvent = new OTPEvent();
        newEvent.ReadAsNeoObject(message);

        Vector conflicts = new Vector();
        if (CheckForConflicts(newEvent, true, false, conflicts) == true) {
            message.writeInt(1);                    // error
            message.writeInt(0);                    // num conflicts
            message.writeInt(0);                    // num open times
        }
        else {
            if (GetServer().Done() == false) {
                // There is a conflict! Tell the user.
                Log("Conflicts found!");

                String myServerName = OTPServer.GetServer().GetServerName();
                message.writeInt(1);                    // error
                message.writeInt(-1);
                message.writeInt(conflicts.size());

                for (Enumeration ec = conflicts.elements(); ec.hasMoreElements() && GetServer().Done() == false;)
                {
                    EventConflict conflict = (EventConflict)ec.nextElement();
                    EventOccurance occurance = conflict.GetOccurance();
                    message.writeInt(conflict.GetEvent().GetEventID().length());    // event uniqueid
                    message.writeString(conflict.GetEvent().GetEventID(), conflict.GetEvent().GetEventID().length());
                    message.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetStartDate()));
                    message.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetEndDate()));

                    Vector namesInConflict = conflict.GetNamesInConflict();
                    if (namesInConflict != null) {
                        message.writeInt(namesInConflict.size());

                        for (Enumeration nc = namesInConflict.elements(); nc.hasMoreElements() && GetServer().Done() == false;)
                        {
                            // Use just names for users on the same server.
                            // Use paths for users and groups from other servers.
                            OTPUser name = (OTPUser)nc.nextElement();
                            if (myServerName.equals(name.GetServerName()) == true)
                                message.writeString(name.GetUserName());
                            else
                                message.writeString(name.GetPathName());

                            if (version > 2)
                                message.writeInt(name.GetUserTypeClientAsInt());
                        }
                    }
                    else {
                        // otherwise it's a contact
                        message.writeInt(0);
                        String contactName = conflict.GetContactInConflict().GetName();
                        if (contactName.length() == 0)
                            contactName = conflict.GetContactInConflict().GetCompanyName();

                        message.writeString(contactName);
                        message.writeString(conflict.GetContactInConflict().GetCreatedBy().GetUserName());
                        message.writeInt(conflict.GetContactInConflict().GetCreatedBy().GetUserTypeClientAsInt());
                    }
                }
            }
        }
    }

    public void DoCreateElement(OTPMessage message)
      throws IOException
    {
        int result = 0;
        int summaryCount = 0;

        int version = message.readInt();
        int error = 0;
        int whichType = message.readInt();
        if (whichType == 1399354996)                // event
        {
            OTPEvent newEvent = new OTPEvent();
            if (newEvent.ReadAsNeoObject(message) == true) {
              OTPEvent existingEvent =
                    GetEventByUniqueID(newEvent.GetEventID());
                if (existingEvent == null) {
                    newEvent.SetReconciled((short)3);
                    newEvent.CommitToDB();
                    Log("Event created: " + newEvent.GetEventID());
                }
                else {
                    Log("Event : " + newEvent.GetEventID() +
                        " not created because it already exists.");

                    if (version > 1)
                        error = 2000;   // Error id for event already exists
                }
                GetServer().EventsChanged();   // force update of open handles
            }
            else {
                Log("Event : " + newEvent.GetContents() +
                    " not created due to error in event data.");
                message.DumpMsg();

                if (version > 1)
                    error = 3000;       // Error id for unknown event error
            }
        }
        else if (whichType == 1316244807) {         // user message
            OTPUserMessage newMessage = new OTPUserMessage();
            newMessage.ReadAsNeoObject(message);
            newMessage.CommitToDB();

            Log("Message created for: " + newMessage.GetRecipients() +
                " from: " + newMessage.GetSender());
            GetServer().NotificationsChanged();    // force update of open handles
        }
        else if (whichType == 1668572020) {         // contact
            OTPContact newContact = new OTPContact();
            if (newContact.ReadAsNeoObject(message) == true) {
              OTPContact existingContact =
                    GetContactByUniqueID(newContact.GetID());
                if (existingContact == null) {
                    newContact.CommitToDB();
                    Log("Contact created: " + newContact.GetID());
                    GetServer().ContactsChanged(); // force update of open handles
                }
                else {
                    Log("Contact : " + newContact.GetContents() +
                        " not created because it already exists.");
                    error = 1000;       // Error id for contact already exists
                }
            }
            else {
                Log("Contact : " + newContact.GetContents() +
                    " not created due to error in contact data.");
                message.DumpMsg();
                error = 2000;       // Error id for unknown contact error
            }
        }
        else if (whichType == 1634497133)           // alarm
        {
            OTPAlarm newAlarm = new OTPAlarm();
            if (newAlarm.ReadAsNeoObject(message) == true) {
               OTPAlarm existingAlarm =
                    GetAlarmByUniqueID(newAlarm.GetUniqueID());
                if (existingAlarm == null) {
                    // Check to ensure another alarm for this user on this item doesn't exist.
                    // If so, don't create it.
                    existingAlarm =
                        GetAlarmForUser(
                            newAlarm.GetScheduledForItem(),
                            newAlarm.GetScheduledFor());
                    if (existingAlarm == null) {
                        newAlarm.CommitToDB();
                        Log("Alarm created: " + newAlarm.GetUniqueID());
                        GetServer().AlarmsChanged(); // force update of open handles

                        if (newAlarm.GetItemType() == 1) {    // alarm for an event
                            // Update the revision of the event to force the client
                            // To re-download the event and notice the alarm change.
                            OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(newAlarm.GetScheduledForItem());
                            if (theEvent != null) {
                                theEvent.SetRevision(theEvent.GetRevision() + 1);
                                theEvent.CommitToDB();
                                OTPServer.GetServer().EventsChanged();
                            }
                        }
                    }
                    else {
                        Log("Alarm : " + newAlarm.GetUniqueID() +
                            " not created because it already exists for this user.");

                        error = 1000;
                    }
                }
                else {
                    Log("Alarm : " + newAlarm.GetUniqueID() +
                        " not created because it already exists for this id.");

                    error = 2000;
                }
            }
                else {
                    Log("Alarm : " + newAlarm.GetUniqueID() +
                        " not created due to error in alarm data.");
                    message.DumpMsg();
                    error = 3000;       // Error id for unknown alarm error
                }
        }

        message.writeInt(1);                    // error
        message.writeInt(error);
    }

    public void DoGetNotificationSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting notification summary");
        int summaryCount = 0;

        message.readInt();              // version
        Vector peopleList = new Vector();

        message.readInt();                  // activeIndex
        int numNames = message.readInt();   // # names to check
        int nn = numNames;
        while (nn-- > 0 && GetServer().Done() == false) {

            int stringlength = message.readInt();

            byte[] myStr = new byte[stringlength-1];
            message.readByte();
            message.read(myStr);
            peopleList.addElement(new String(myStr));
        }
        if (GetServer().Done() == false) {

            // copy recipient check iterator output to a buffer to ensure message length defined
            OTPMessage messageBuffer = new OTPMessage(message);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            messageBuffer.SetOutStream(new DataOutputStream(byteStream));

            OTPUserMessage noteMsg = null;
            try {
                OTPUserMessageIterator e = GetOTPUserMessageIterator();
                while (e.hasMoreElements() && GetServer().Done() == false)
                {
                    noteMsg = (OTPUserMessage)e.nextElement();

                    boolean msgChanged = false;
                    long numStrings = numNames;
                    String recipients = new String(noteMsg.GetRecipients());
                    for (Enumeration ne = peopleList.elements(); ne.hasMoreElements() && GetServer().Done() == false;)
                    {
                        String searchName = (String)ne.nextElement();
                        String searchStr =
                            new String("(" + searchName + ")");
                        int searchStart = recipients.indexOf(searchStr);
                        if (searchStart >= 0) {
                            // Make sure next char is a comma or end of string
                            // This is to ensure this search string is for the full
                            // active user name and not just for a substring

                            int lc = searchStart + searchStr.length();
                            if ((lc >= recipients.length() ||
                                recipients.charAt(lc) == ',') &&
                                (searchStart == 0 ||
                                recipients.charAt(searchStart-1) == ','))
                            {
                                // found active name found notification
                                messageBuffer.writeInt(noteMsg.GetUniqueID());
                                summaryCount++;

                                msgChanged = true;

                                recipients =
                                    OTPUtils.ReplaceToken(
                                        recipients,
                                        searchStr,
                                        new String("[" + searchName+ "]"));

                                Log("Found message in summary: " + searchStr + noteMsg.GetUniqueID());
                            }
                        }
                    }

                    if (msgChanged == true) {
                        noteMsg.SetRecipients(recipients);
                        noteMsg.CommitToDB();
                    }
                }
                e.close();
            }
            catch (Exception e) {
                Log("Error getting message summary " + e.toString());
            }

            // copy buffered output back to real output
            if (GetServer().Done() == false) {
                message.writeInt(1);        // error
                message.writeInt(summaryCount);
                message.write(byteStream.toByteArray());
            }
        }
    }

    public void DoCreateNameOnServer(OTPMessage message)
      throws IOException
    {
        Log("Creating a new name.");
        GetServer().NamesChanged();     // all clients are made out of date
    }

    public void DoDelete(OTPMessage message)
      throws IOException
    {
        String ipAddress =
            message.GetSocket().getInetAddress().toString();

        String userName =
            OTPServer.GetServer().GetConnectedUserName(
                message.GetMessageMacAddress(), ipAddress);

        int version = message.readInt();
        int whichType = message.readInt();

        message.writeInt(1);        // error 1 for success

        String uniqueID = null;
        if (whichType == 1399354996)                // event
        {
            uniqueID = message.readString();    // delete by unique ID
            OTPEvent existingEvent = GetEventByUniqueID(uniqueID);
            if (existingEvent != null) {
               Log("User " + userName + " at " + ipAddress + " deleting an event: " + existingEvent.GetContents());
               DeleteEvent(existingEvent);
            }
            else
                Log("Event " + uniqueID + " not found, cannot delete.");

            message.writeInt(0);    // no error on 0!
        }
        else if (whichType == 1668572020)           // contact
        {
            uniqueID = message.readString();    // delete by unique ID
            Log("Deleting a contact: " + uniqueID);

            OTPLock lock = OTPServer.GetServer().GetLockByContact(uniqueID);
            if (lock != null) {
                String clientID = message.GetMessageMacAddress();
                if (clientID.length() == 0)
                    clientID = message.GetSocket().getInetAddress().getHostAddress();

                if (lock.GetClientID().equals(clientID) == true)
                {
                    OTPContact existingContact =
                        GetContactByUniqueID(uniqueID);
                    if (existingContact != null) {
                        Log("User " + userName + " at " + ipAddress + " deleting a contact: " + existingContact.GetContents());
                        DeleteContact(existingContact);
                    }
                    else
                        Log("Contact " + uniqueID + " not found, cannot delete.");
                    message.writeInt(0);    // no error on 0
                }
                else{
                    Log("Delete contact failed, contact not locked by " + message.GetSocket().getInetAddress().getHostAddress());
                    message.writeInt(1);
                }
            }
            else{
                Log("Delete contact failed, contact not locked by " + message.GetSocket().getInetAddress().getHostAddress());
                message.writeInt(1);
            }
        }
        else if (whichType == 1634497133)           // alarm
        {
            uniqueID = message.readString();    // delete by unique ID
            OTPAlarm existingAlarm = GetAlarmByUniqueID(uniqueID);
            if (existingAlarm != null) {
               Log("User " + userName + " at " + ipAddress + " deleting an alarm: " + existingAlarm.GetContents());

               // Update the revision of the event to force the client
               // To re-download the event and notice the alarm change.
               if (existingAlarm.GetItemType() == 1) {    // alarm for an event
                   OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(existingAlarm.GetScheduledForItem());
                   if (theEvent != null) {
                       theEvent.SetRevision(theEvent.GetRevision() + 1);
                       theEvent.CommitToDB();
                   }
               }

               existingAlarm.RemoveFromDB();
            }
            else
                Log("Alarm " + uniqueID + " not found, cannot delete.");

            message.writeInt(0);    // no error on 0!
        }

        GetServer().AlarmsChanged();
        GetServer().EventsChanged();
        GetServer().ContactsChanged();
        GetServer().PermissionsChanged();
        GetServer().NamesChanged();
        GetServer().NotificationsChanged();
    }

    public void DoFindOpenTime(OTPMessage message)
      throws IOException
    {
        Log("Find Open Time received from " +
            message.GetSocket().getInetAddress().getHostAddress());

        int version = message.readInt();
        FindOpenTimeRequest request = new FindOpenTimeRequest(message, version);
        String serverName = GetServer().GetServerName();

        Log("FindOpenTimeRequest is " + request.toString());

        Vector nameList = new Vector();     // List of users to use to find open time.

        int numNames = message.readInt();   // # names to check
        int nn = numNames;
        while (nn-- > 0 && GetServer().Done() == false) {
            String nameString = message.readString();
            long itemType = message.readInt();
            long isGuest = message.readInt();

            nameList.addElement(nameString + "@" + serverName);
        }
        if (GetServer().Done() == false) {

            message.writeInt(1);                    // error (actually success as 1 == success)

            DateRange result = new DateRange();
            if (request.IsValidRequest() == true) {

                RecurringInfo recurringInfo = request.GetRecurringInfo();
                if (recurringInfo.DoesRepeat() == true) {
                    long startingTime = request.GetStartingTime();

                    DateRange eventRange =
                        new DateRange(
                            OTPUtils.DateFromClientTime(startingTime),
                            OTPUtils.DateFromClientTime(startingTime + request.GetSecsNeeded()));

                    DateRange withinRange = 
                        new DateRange(
                            OTPUtils.DateFromClientTime(startingTime),
                            OTPUtils.DateFromClientTime(request.GetEndingTime()));

                    // Only the first occurance within the time window is searched
                    boolean keepCheckingRecurring = true;
                    EventOccurance recurringOccurance = recurringInfo.GetNextOccurance(eventRange, withinRange);
                    while (recurringOccurance.IsEmpty() == false &&
                        keepCheckingRecurring == true){

                        // Find next open time within event.
                        request.RestartFromOccurance(recurringOccurance);
                        DateRange foundRange = NextAvailableTime(request, nameList);
                        keepCheckingRecurring = false;
                        result = foundRange;
                    }
                } else {
                    result = NextAvailableTime(request, nameList);
                }

                message.writeLong(OTPUtils.LongClientTimeFromDate(result.GetStartDate()));
                message.writeLong(OTPUtils.LongClientTimeFromDate(result.GetEndDate()));
            } else {
                message.writeLong(0);   // Error request
                message.writeLong(0);
            }
        }
    }

    public void DoFindEvents(OTPMessage message)
      throws IOException
    {
        Log("Find events msg received from " +
            message.GetSocket().getInetAddress().getHostAddress());

        long version = message.readInt();
        EventSearchParams eventParams = new EventSearchParams();
        ContactSearchParams contactParams = new ContactSearchParams();
        String serverName = GetServer().GetServerName();

        // Event data
        eventParams.searchString = message.readString();
        eventParams.checkDescription = message.readBoolean();
        eventParams.checkAgenda = message.readBoolean();
        eventParams.checkCustomFields = message.readBoolean();
        eventParams.labelID = message.readInt();
        eventParams.keywordID = message.readInt();
        long startTime = message.readLong();
        long endTime = message.readLong();
        eventParams.dateRange =
            new DateRange(OTPUtils.DateFromClientTime(startTime),
                OTPUtils.DateFromClientTime(endTime));

        String identUserName = message.readString();
        int numNames = message.readInt();   // # names to check
        int nn = numNames;
        eventParams.attendeeList = new Vector();
        while (nn-- > 0 && GetServer().Done() == false) {
            String nameString = message.readString();
            nameString = nameString + "@" + serverName;
            eventParams.attendeeList.addElement(nameString);
        }

        // Contact data
        eventParams.checkContacts = message.readBoolean();
        if (eventParams.checkContacts == true) {
            contactParams.fieldNum = message.readInt();
            contactParams.compareIndex = message.readInt();
            contactParams.searchString = message.readString();
            contactParams.searchDate = OTPUtils.DateFromClientTime(message.readLong());
            contactParams.searchDate2 = OTPUtils.DateFromClientTime(message.readLong());
            contactParams.categoryID = message.readInt();

            numNames = message.readInt();
            contactParams.ownerList = new Vector();
            while (numNames-- > 0 && GetServer().Done() == false) {
                String nameString = message.readString();
                nameString = nameString + "@" + serverName;
                contactParams.ownerList.addElement(nameString);
            }
        }
        // Find events and report results
        if (GetServer().Done() == false) {

            // copy iterator output to a buffer to ensure message length defined
            OTPMessage messageBuffer = new OTPMessage(message);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            messageBuffer.SetOutStream(new DataOutputStream(byteStream));

            OTPName searchName =
                new OTPName(identUserName, serverName);

            FindResult findResult =
                FindEvents(searchName, eventParams, contactParams);

            // Limit find results
            int nCount = 0; // Number found so far
            int nLimit = OTPServer.GetServer().GetMaxFindResults();
            boolean bLimitExceeded = findResult.m_bLimitExceeded;            

            for (Enumeration e = findResult.m_foundList.elements();
                e.hasMoreElements() && nCount < nLimit && GetServer().Done() == false;)
            {
                OTPEvent foundEvent = (OTPEvent)e.nextElement();

                Vector foundOccurances =
                    foundEvent.GetEventOccurances(eventParams.dateRange);
            
                for (Enumeration oe = foundOccurances.elements();
                    oe.hasMoreElements() && nCount < nLimit && GetServer().Done() == false;)
                {
                    EventOccurance foundOccurance = (EventOccurance)oe.nextElement();
                    messageBuffer.writeString(foundEvent.GetEventName()); // item name
                    messageBuffer.writeString(foundEvent.GetEventID()); // item id
                    messageBuffer.writeLong(
                        OTPUtils.LongClientTimeFromDate(foundOccurance.GetStartDate()));

                    nCount++;
                    if (nCount == nLimit)
                        bLimitExceeded = true;
                }            
            }

            if (GetServer().Done() == false) {
                message.writeInt(1);        // error 1 for success
                message.writeInt(nCount);
                message.writeBoolean(bLimitExceeded);
                message.write(byteStream.toByteArray());
            }
        }
    }


	public void GetNotificationMsg( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get notification msg received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		// acknowledge call from client
		messageObject.writeInt( 1 );

		// read in id of message to return
		int msgID = messageObject.readInt();

		OTPUserMessage theMessage = GetUserMessageByUniqueID( msgID );
		if ( theMessage != null ) {
			// found the message build its neo chunk
			theMessage.WriteAsNeoObject( messageObject );
		}
	}

	public void GetPermissionInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting permission info" );
		
		long summaryCount = 0;
		DebugTimer dt = new DebugTimer( "Permission Info" );
		
		long whichType = messageObject.readInt();
		
		OTPPermissionSlip theSlip = null;

		if ( whichType == 1 ) { // get by users
			String ownerName = messageObject.readString();
			String userName = messageObject.readString();
			String serverName = GetServer().GetServerName();
			theSlip = GetPermissionSlip( new OTPName( ownerName, serverName ), new OTPName( userName, serverName ) );
		}
		else if ( whichType == 2 ) {
			theSlip = GetPermissionSlip(messageObject.readInt() );
		}
		else if ( whichType == 3 ) {
			messageObject.writeInt( 1 );
			long numslips = messageObject.readInt();
			StringBuffer slipList = new StringBuffer();
			while ( numslips-- > 0 ) {
				if ( slipList.length() > 0 ) {
					slipList.append( "," );
				}
				slipList.append( messageObject.readInt() );
			}
			try {
				String statementString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where id in (" + slipList.toString() + ")";
				Statement stmt = m_dbConnection.createStatement();

				if ( stmt.execute( statementString ) ) {
					ResultSet rs = stmt.getResultSet();
					while ( rs.next() && !GetServer().Done() ) {
						OTPPermissionSlip testSlip = new OTPPermissionSlip();
						testSlip.SetContents( rs );

						testSlip.WriteAsNeoObject( messageObject );
					}
				}
				stmt.close();
				stmt = null;
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
			}

			theSlip = null;
		}

		if ( theSlip != null ) {
			messageObject.writeInt( 1 );

			theSlip.WriteAsNeoObject( messageObject );
		}


		dt.ReportTime();
		Log( "Get permission info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		return;
	}

	public void GetCustomFieldInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting custom field info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPCustomField theField = null;

		if ( whichType == 1 ) {
			theField = GetOTPCustomField( messageObject.readInt(), messageObject.readShort() );
			messageObject.writeInt( 1 );
			theField.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) {
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theField = GetOTPCustomField( messageObject.readInt(), messageObject.readShort());
				theField.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get custom field info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

	}

	public void GetCategoryInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting category info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPCategory theCat = null;

		if ( whichType == 1 ) {
			theCat = GetOTPCategory( messageObject.readInt() );
			messageObject.writeInt( 1 );
			theCat.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) { // get several by id
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theCat = GetOTPCategory( messageObject.readInt() );
				theCat.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get category info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );
	}

	public void GetLabelInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting label info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPLabel theLabel = null;

		if ( whichType == 1 ) {
			theLabel = GetOTPLabel( messageObject.readInt() );
			messageObject.writeInt( 1 );
			theLabel.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) { // get several by id
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theLabel = GetOTPLabel( messageObject.readInt() );
				theLabel.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get label info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );
	}

	public void GetKeywordInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting keyword info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPKeyword theKey = null;


		if ( whichType == 1 ) {
			theKey = GetOTPKeyword( messageObject.readInt() );
			messageObject.writeInt( 1 );
			theKey.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) {
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theKey = GetOTPKeyword( messageObject.readInt() );
				theKey.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get keyword info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );
	}

	public void GetScheduleName( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get schedule name received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		String userName = messageObject.readString();
		String serverName = GetServer().GetServerName();


		messageObject.writeInt( 1 );

		OTPUser foundUser = GetOTPUserMain( userName, serverName );
		if ( foundUser != null ) {
			foundUser.WriteAsNeoObject( messageObject );
		}

		return;
	}

	public void GetScheduleEvent( OTPMessage messageObject )
		throws IOException
	{
		String eventID = messageObject.readString();
		DebugTimer dt = new DebugTimer( "GetScheduleEvent " + eventID );

		messageObject.writeInt( 1 );

		try {
			OTPEvent event = GetEventByUniqueID( eventID );
			if ( event != null ) {
				messageObject.writeInt( event.GetRevision() );
				event.WriteAsNeoObject( messageObject );
			}
		}
		catch ( Exception e ) {
			Log( "Exception in GetScheduleEvent" + e + " from: " + messageObject.GetSocket().getInetAddress().getHostAddress() );
		}

		dt.ReportTime();
	}

	public void GetContact( OTPMessage messageObject )
		throws IOException
	{
		String contactID = messageObject.readString();
		DebugTimer dt = new DebugTimer( "GetContact " + contactID );

		messageObject.writeInt( 1 );

		try {
			OTPContact contact = GetContactByUniqueID( contactID );
			if ( contact != null ) {
				messageObject.writeInt( contact.GetRevision() );
				contact.WriteAsNeoObject( messageObject );
			}
		}
		catch ( Exception e ) {
			Log( "Exception in GetContact" + e + " from: " + messageObject.GetSocket().getInetAddress().getHostAddress() );
		}

		dt.ReportTime();
	}

	public void GetAlarm( OTPMessage messageObject )
		throws IOException
	{
		DebugTimer dt = new DebugTimer( "GetAlarm" );
		String alarmID = messageObject.readString();

		messageObject.writeInt( 1 );

		try {
			OTPAlarm alarm = GetAlarmByUniqueID( alarmID );
			if ( alarm != null ) {
				messageObject.writeInt( alarm.GetRevision() );
				alarm.WriteAsNeoObject( messageObject );
			}
		}
		catch ( Exception e ) {
			Log( "Exception in GetAlarm" + e + " from: " + messageObject.GetSocket().getInetAddress().getHostAddress() );
		}

		dt.ReportTime();
	}

	public void SetPermissionInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set permission slip received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		OTPPermissionSlip changedSlip = new OTPPermissionSlip();
		changedSlip.ReadAsNeoObject( messageObject );

		SetPermissionSlip( changedSlip, true );

		messageObject.writeInt( 1 );
	}

	public void SetNotificationMsg( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set notification msg received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		GetServer().NotificationsChanged();
	}

	public void SetMailAddress( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set mail address received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1 );
		messageObject.writeInt( 0 );

		String userName = messageObject.readString();
		String newAddress = messageObject.readNeoBlob();

		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser( userName, serverName );
		if ( user != null ) {
			user.SetMailAddress( newAddress );
			user.CommitToDB();
		}

		GetServer().NamesChanged();
	}

	public void GetMailAddress( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get mail address received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		System.out.println( "GetMailAddress not implemented yet!" );
	}

	public void SetNameStatus( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set name status received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1 );
		messageObject.writeInt( 0 );

		String userName = messageObject.readString();

		// the remaining status fields are read but not used
		messageObject.readInt();

		messageObject.readString();
		messageObject.readString();
		messageObject.readString();

		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser( userName, serverName );
		if ( user != null ) {
			user.CommitToDB();
		}

		GetServer().NamesChanged();
	}

	public void SetScheduleEvent( OTPMessage messageObject )
		throws IOException
	{
		String eventID = messageObject.readString();
		String ipAddress = messageObject.GetSocket().getInetAddress().toString();
		String userName = OTPServer.GetServer().GetConnectedUserName( messageObject.GetMessageMacAddress(), ipAddress );

		Log( "Event edited: " + eventID + " by " + userName + " at " + ipAddress );

		messageObject.writeInt( 3 );

		OTPEvent event = GetEventByUniqueID( eventID ); // get event out of database.

		if ( event != null ) {
			messageObject.writeInt( 0 );

			int savedRevision = event.GetRevision();

			if ( event.ReadAsNeoObject( messageObject ) ) {
				savedRevision++;
				event.SetRevision( savedRevision );

				boolean bAlarmsRemoved = event.Modified();

				event.CommitToDB();

				messageObject.writeInt( savedRevision );

				messageObject.writeBoolean( bAlarmsRemoved );

				if ( bAlarmsRemoved ) {
					// collect the names of the users the event's alarms are scheduled for,
					// then send the count followed by the collected names
					OTPMessage messageBuffer = new OTPMessage(messageObject);
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					messageBuffer.SetOutStream( new DataOutputStream( byteStream ) );

					int nCount = 0;
					try {
						OTPAlarmIterator alarmiter = GetOTPAlarmIterator( event.GetEventID() );
						while ( alarmiter.hasMoreElements() && !OTPServer.GetServer().Done() ) {
							OTPAlarm userAlarm = (OTPAlarm)alarmiter.nextElement();
							OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor() );

							messageBuffer.writeInt( scheduledFor.GetUserName().length() );
							messageBuffer.writeString( scheduledFor.GetUserName() );
							nCount++;
						}
					}
					catch ( Exception e ) {
						Log( "Error updating alarm for event edit " + e );
					}
					messageObject.writeInt( nCount );						// number of user names that follow
					if ( nCount > 0 ) {
						messageObject.write( byteStream.toByteArray() );
					}
				}
			}
			else {
				Log( "Error in event data, event not added to database. " );

				messageObject.writeInt( 1 );
			}
		}
		else { // event not found in the database
			messageObject.writeInt( 1 );
		}

		GetServer().EventsChanged();
	}

	public void SetContact( OTPMessage messageObject )
		throws IOException
	{
		String contactID = messageObject.readString();
		String ipAddress = messageObject.GetSocket().getInetAddress().toString();
		String userName = OTPServer.GetServer().GetConnectedUserName( messageObject.GetMessageMacAddress(), ipAddress );

		Log( "Contact edited: " + contactID + " by " + userName + " at " + ipAddress );

		messageObject.writeInt( 1 );

		OTPLock lock = OTPServer.GetServer().GetLockByContact( contactID );

		if ( lock != null ) {
			// fall back to the client's IP address when no machine address was sent
			String clientID = messageObject.GetMessageMacAddress();
			if ( clientID.length() == 0 ) {
				clientID = messageObject.GetSocket().getInetAddress().getHostAddress();
			}

			if ( lock.GetClientID().equals( clientID )) {
				OTPContact contact = GetContactByUniqueID( contactID ); // get contact out of database.

				if ( contact != null ) {
					messageObject.writeInt( 0 );

					int savedRevision = contact.GetRevision();

					contact.ReadAsNeoObject( messageObject );

					savedRevision++;
					contact.SetRevision( savedRevision );

					contact.Modified();
					contact.CommitToDB();

					messageObject.writeInt( savedRevision );
				}
				else { // contact not found in the database
					Log( "Set contact failed, contact does not exist on server" );
					messageObject.writeInt( 1 );
				}
			}
			else { // not owned by requesting guy
				Log( "Set contact failed, contact not locked by " + messageObject.GetSocket().getInetAddress().getHostAddress() );
				messageObject.writeInt( 2 );
			}
		}
		else { // no lock held for this contact
			Log( "Set contact failed, contact not locked by " + messageObject.GetSocket().getInetAddress().getHostAddress() );
			messageObject.writeInt( 2 );
		}

		GetServer().ContactsChanged();
	}

	public void SetAlarm( OTPMessage messageObject )
		throws IOException
	{
		String alarmID = messageObject.readString();

		Log( "Set alarm " + alarmID + " received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1 );

		OTPAlarm alarm = GetAlarmByUniqueID( alarmID ); // get alarm out of database.

		if ( alarm != null ) {
			messageObject.writeInt( 0 );
			int savedRevision = alarm.GetRevision();

			alarm.ReadAsNeoObject( messageObject );

			savedRevision++;
			alarm.SetRevision( savedRevision );
			alarm.CommitToDB();

			messageObject.writeInt( savedRevision );
		}
		else { // alarm went away on the server
			Log( "Set alarm failed, alarm does not exist on server" );
			messageObject.writeInt( 1 );
		}

		GetServer().AlarmsChanged();
	}

	public void GetServerNameList( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get name list received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1);

		int numNames = 0;

		String serverName = GetServer().GetServerName();

		String selectStatement = "select count(*) from " + OTPUser.GetOTPUserTableName() + " where visible = 1 and serverName = '" + serverName + "'";

		try {
			Statement statement = m_dbConnection.createStatement();
			if ( statement.execute( selectStatement )) {
				ResultSet rs = statement.getResultSet();
				if ( rs.next() ) {
					numNames = rs.getInt( 1 );
				}
			}
			else {
				numNames = 0;
			}
		}
		catch ( Exception e ) {
			numNames = 0;
		}

		if ( !GetServer().Done() ) {
			OTPMessage messageBuffer = new OTPMessage(messageObject);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			messageBuffer.SetOutStream( new DataOutputStream( byteStream ) );

			// Each user entry carries three properties:
			// ) user name
			// ) user messaging address
			// ) user type

			messageBuffer.writeInt( 0 );
			messageBuffer.writeInt( 0 );

			messageBuffer.writeInt( 24 ); // neo obj size (just header)
			messageBuffer.writeInt( 0x6c697374 ); // 'list'
			messageBuffer.writeInt( numNames ); // number of names in the list
			messageBuffer.writeInt( 0 );
			try {
				OTPUserIterator e = new OTPUserIterator( this );
				while ( e.hasMoreElements() && !GetServer().Done() ) {
					OTPUser user = (OTPUser)e.nextElement();

					String userName = user.GetUserName();
					String mailAddress = user.GetMailAddress();
					String userType = user.GetUserTypeClient();

					messageBuffer.writeInt( 0x7265636f ); // 'reco'

					int userNameLength = userName.getBytes().length;
					int userNamePad = userNameLength % 2;
					userNameLength += userNamePad;

					int mailAddressLength = mailAddress.getBytes().length;
					int mailAddressPad = mailAddressLength % 2;
					mailAddressLength += mailAddressPad;

					int dataSize = 48 + userNameLength + mailAddressLength;

					messageBuffer.writeInt( 48 + userNameLength + mailAddressLength ); // size of remaining values

					messageBuffer.writeInt( 3 ); // number of properties in the entry
					messageBuffer.writeInt( 0 );

					messageBuffer.writeInt( 0x706e616d ); // 'pnam' - user name
					messageBuffer.writeInt( 0x54455854 ); // 'TEXT'

					messageBuffer.writeInt( userName.getBytes().length ); // value
					messageBuffer.write( userName.getBytes() );
					if ( userNamePad > 0 ) {
						messageBuffer.writeByte( (byte)0 );
					}

					messageBuffer.writeInt( 0x49746d74 ); // user type
					messageBuffer.writeInt( 0x656e756d ); // 'enum'

					messageBuffer.writeInt( userType.length() ); // value
					messageBuffer.write( userType.getBytes() );

					messageBuffer.writeInt( 0x4d61694c ); // 'MaiL' - mail address
					messageBuffer.writeInt( 0x54455854 ); // 'TEXT'

					messageBuffer.writeInt( mailAddress.getBytes().length ); // value
					messageBuffer.write( mailAddress.getBytes() );
					if ( mailAddressPad > 0 ) {
						messageBuffer.writeByte( (byte)0 );
					}


				}
				e.close();
			}
			catch ( Exception e ) {
				OTPUtils.Log( "Error gathering names summary: " + e );
			}

			if ( !GetServer().Done() ) { // check for abort *again* incase the gather process aborted (possibly we got a bad result from that function)
				messageObject.writeInt( 0x6c697374 ); // send the encoded objects
				messageObject.writeInt( byteStream.size() );
				messageObject.write( byteStream.toByteArray() );
			}
		}
	}

	public void GetInOutBoardList( OTPMessage messageObject )
		throws IOException
	{
		try {
			messageObject.writeInt( 1 );

			// in/out board list is always empty:
			messageObject.writeInt( 0x6e756c6c ); // 'null' chunk id

			messageObject.writeInt( 0 );
		}
		catch ( IOException ioe ) {
			throw ioe;
		}
	}

	public void DoOEMUpdate( OTPMessage messageObject )
		throws IOException
	{
		OTPMessage messageBuffer = new OTPMessage(messageObject);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		messageBuffer.SetOutStream( new DataOutputStream( byteStream ) );

		int eventsFound = 0;

		try {
			OTPEventIterator events = new OTPEventIterator( this, false, true );
			while ( events.hasMoreElements() ) {
				// lock the event database:
				LockEvents( true );
				OTPEvent event;
				try {
				event = (OTPEvent)events.nextElement();

				// reset the reconciled flag and save the event:
				event.SetReconciled( (short)0 );
				event.CommitToDB();
				}
				finally {
				// unlock the event database
				UnlockEvents();
				}

				// write deleted flag and event:
  			  if (event.GetCustom1().length() > 0)
	   		  {
					short deleteFlag = (short)( event.IsDeleted() ? 1 : 0 );
					messageBuffer.writeShort( deleteFlag );

					event.WriteAsOEMObject( messageBuffer );
					eventsFound++;
				} 
   		}
		}
		catch ( Exception e ) {
			OTPUtils.Log( "Error gathering events update: " + e );
		}

		messageObject.writeInt( eventsFound );
		messageObject.write( byteStream.toByteArray() );
	}

	public Vector GetContacts( String usernames, boolean bIncludeDeleted, boolean bForWeb )
		throws IOException
	{
		String serverName = GetServer().GetServerName();
		
		Vector nameList = new Vector();
		StringTokenizer st = new StringTokenizer( usernames, "\t" );
		while ( st.hasMoreTokens() ) {
			nameList.addElement( new String( st.nextToken() + "@" + serverName ) );
		}
		
		Vector result = new Vector();
		
		try {
			if ( bForWeb ) {
				OTPContactIterator ci = GetOTPContactIterator( nameList );
				while ( ci.hasMoreElements() && !GetServer().Done() ) {
					IDNameElement contactInfo = ci.nextIDNameElement();
					result.addElement( contactInfo );
				}
			}
			else {
				OTPContactIterator ci = GetOTPContactIterator( nameList, 0, bIncludeDeleted );

				while ( ci.hasMoreElements() && !GetServer().Done() ) {
					OTPContact contact = (OTPContact) ci.nextElement();
					result.addElement( contact );
				}
			}
		}
		catch ( Exception e ) {
			Log( "Error getting contacts " + e.toString() );
		}

		return result;
	}

	public OTPUserMessage GetUserMessageByUniqueID( int id )
	{
		OTPUserMessage result = null;
		
		OTPUserMessage message = new OTPUserMessage();
		message.SetUniqueID( id );
		message.ReadFromDB();

		if (message.InDB()) {
			result = message;
		}

		return result; 
	}

	public OTPUser GetUserByUniqueID(String userid, boolean bFull)
	{
		OTPUser result = null;

		try {
			LockUsers(false);

			String selectStatement = 
				"select * from " + OTPUser.GetOTPUserTableName() + 
				" where id = ?";

			PreparedStatement stmt = m_dbConnection.prepareStatement(selectStatement);
			stmt.setString(1, userid);
				
			if (stmt.execute())
			{
				ResultSet rs = stmt.getResultSet();

				if (rs.next()) {
					result = new OTPUser();
					if (bFull) {
						result.SetContents(rs);
					}
					else {
						result.SetMainContents(rs);
					}
				}
			}
		}	
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			UnlockUsers();
		}							 

		return result;
	}


	
	public OTPEvent GetEventByUniqueID(String id)
	{
		OTPEvent result = null;
		DebugTimer dt = new DebugTimer("Get Event by uniqueid ");
		OTPEvent event = new OTPEvent();
		event.SetEventID(id);
		event.ReadFromDB();
		if (event.InDB())
			result = event;
		dt.ReportTime();
		return result;
	}
	
	public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id)
	{
		OTPEvent result = null;
		DebugTimer dt = new DebugTimer("Get Event by palm id ");
		
		try
		{
			StringBuffer selectStatement = new StringBuffer();
			selectStatement.append("select ev.* " +
					"from palmsyncstatus ps " +
					"inner join " + OTPEvent.GetOTPEventTableName() + " ev on ev.id = ps.itemid " +
					"where (ps.username = ?");
			// User id and record number are ints, so appending them to the text cannot break the
			// SQL; only the user name is bound.
			selectStatement.append(" and ps.userid = ");
			selectStatement.append(Integer.toString(user.GetUserID()));
			selectStatement.append(" and ps.idnumber = ");
			selectStatement.append(Integer.toString(id.getID()));
			selectStatement.append(")");
			PreparedStatement stmt = m_dbConnection.prepareStatement(selectStatement.toString());
			stmt.setString(1, user.GetUserName());
			if (stmt.execute())
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					OTPEvent event = new OTPEvent();
					event.SetContents(rs);
					result = event;
				}
			}
			else
				Log("Select statement failed");
		}
		catch (Exception ex)
		{ex.printStackTrace();}
		
		dt.ReportTime();
		return result;
	}
	
	public OTPContact GetContactByUniqueID(String id)
	{
		OTPContact result = null;
		OTPContact contact = new OTPContact();
		contact.SetID(id);
		contact.ReadFromDB();
		if (contact.InDB())
			result = contact;
		return result;
	}
	
	public OTPAlarm GetAlarmByUniqueID(String id)
	{
		OTPAlarm result = null;
		
		OTPAlarm alarm = new OTPAlarm();
		
		alarm.SetUniqueID(id);
		alarm.ReadFromDB();
		if (alarm.InDB())
			result = alarm;
		
		return result;
	}
	
	public OTPAlarm GetAlarmForUser(String itemID, String user)
	{
		OTPAlarm result = null;
		try
		{
			// Read lock for the alarm query; the finally block always releases it, even when the
			// query throws.
			LockAlarms(false);
			PreparedStatement stmt = m_dbConnection.prepareStatement(new StringBuffer("select * from ").append(OTPAlarm.GetOTPAlarmTableName()).append(" where alarmedItemID = ? and alarmFor = ?").toString());
			stmt.setString(1, String.valueOf(itemID));
			stmt.setString(2, String.valueOf(user));
			if (stmt.execute())
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					OTPAlarm alarm = new OTPAlarm();
					alarm.SetContents(rs);
					result = alarm;
				}
			}
			else
				Log("Select statement failed");
			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			UnlockAlarms();
		}

		return result;
	}
	
	/**
	 * Returns false and fills conflicts when any occurrence of forEvent overlaps an event of an
	 * attendee who may not double-book, or an event linked to one of its contacts. It also returns
	 * false if the server stops partway through, even with no conflicts.
	 */
	public boolean CheckForConflicts(OTPEvent forEvent, boolean checkPermissions, boolean bScheduleAnyway, Vector conflicts)
	{
		boolean result = true;
		boolean doCheck = true;
		Vector dontAllowConflicts = new Vector();
		
		Enumeration ne = forEvent.GetEventAttendees().elements();
		while (ne.hasMoreElements() && !GetServer().Done())
		{
			OTPUser attendee = (OTPUser) ne.nextElement();
			OTPPermissionSlip slip = GetPermissionSlip(attendee.GetName(),
											forEvent.GetEventModifiedBy().GetName());
			// An attendee is checked when permissions are ignored, when the slip forbids
			// conflicts, or when conflicts are allowed but the check cannot be skipped and the
			// caller is not scheduling anyway.
			if (!checkPermissions ||
				!slip.AllowConflicts() ||
				(slip.AllowConflicts() && !slip.CanSkipConflictCheck() && !bScheduleAnyway))
			{
				dontAllowConflicts.addElement(attendee.GetPathName());
			}
				
		}
		doCheck = dontAllowConflicts.size() > 0;
		
		DebugTimer ctTimer = new DebugTimer("Conflict Check");
		DateRange rangeToCheck = forEvent.GetEventRange();
		// Trims one unit from the range so back-to-back events are not conflicts.
		rangeToCheck.ShrinkRange(1);	// Shrink the range so events that only
										// touch at the edges don't count
		
		Vector occurances = forEvent.GetEventOccurances(rangeToCheck);
		
		// Get the events we have to consider
		Vector eventsToCheck = new Vector();
		// With no attendees to check, eventsToCheck stays empty, but linked-contact conflicts
		// below are still checked.
		if (doCheck && !GetServer().Done())
		{
			try
			{
				OTPEventIterator e = GetOTPEventIterator(rangeToCheck, dontAllowConflicts, false);
				while (e.hasMoreElements() && !GetServer().Done())
				{
					OTPEvent event = (OTPEvent) e.nextElement();
					// We also need to get rid of the event we're checking for
					if (event.GetEventID().equals(forEvent.GetEventID()))
						continue;
	
					if (event.DoesRepeat())
					{
						// If it's an event that repeats only keep it around if there
						// is actually an occurance in our range to check
						if (event.TimesIntersect(rangeToCheck))
							eventsToCheck.add(event);
					}
					else
						eventsToCheck.add(event);
				}
			}
			catch (Exception e)
			{
				Log("Error gathering events for double-book check "+e.toString());
			}	
		}

		Enumeration oe = occurances.elements();
		while (oe.hasMoreElements() && !GetServer().Done())
		{
			EventOccurance occurance = (EventOccurance) oe.nextElement();
			Enumeration ee = eventsToCheck.elements();
			while (ee.hasMoreElements() && !GetServer().Done())
			{
				OTPEvent event = (OTPEvent) ee.nextElement();
				 if (event.TimesIntersect(occurance.GetDateRange()))
				 {
				 	Vector namesInCommon = event.GetAttendeesInCommon(dontAllowConflicts);
				 	Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
				 	Enumeration co = conflictingOccurances.elements();
				 	while (co.hasMoreElements() && !GetServer().Done())
				 	{
				 		result = false;
				 		EventOccurance conflictingOccurance = (EventOccurance) co.nextElement();
				 		EventConflict conflict = new EventConflict(conflictingOccurance,
				 											namesInCommon, event);
				 		conflicts.addElement(conflict);
				 	}
				 }
			}

			Enumeration ce = forEvent.GetContacts().elements();
			while (ce.hasMoreElements() && !GetServer().Done())
			{
				String contactID = (String) ce.nextElement();
				OTPContact contact = GetContactByUniqueID(contactID);
				if (contact != null)
				{
					// Get the events linked to this contact
					Enumeration linkedIDs = contact.GetLinkedEvents().elements();
					while (linkedIDs.hasMoreElements() && !GetServer().Done())
					{
						String eventID = (String) linkedIDs.nextElement();
						// don't bother with the event we're trying to schedule, if it's 
						// already linked to this contact
						if (eventID.equals(forEvent.GetEventID()))
							continue;
						OTPEvent event = this.GetEventByUniqueID(eventID);
						if (event != null)
						{
							if (event.TimesIntersect(occurance.GetDateRange()))
							{
								String contactName = contact.GetName();
								// Contacts with no personal name are reported under their company
								// name.
								if (contactName.length() == 0)
									contactName = contact.GetCompanyName();
								Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
							 	Enumeration co = conflictingOccurances.elements();
							 	while (co.hasMoreElements() && !GetServer().Done())
							 	{
							 		result = false;
							 		EventOccurance conflictingOccurance = (EventOccurance) co.nextElement();
									EventConflict conflict = new EventConflict(conflictingOccurance,
							 											contact, event);
									
							 		conflicts.addElement(conflict);
							 	}
							}
						}
					}
				}
			}
		}
		ctTimer.ReportTime();
		if (GetServer().Done())
			return false;

		return result;
	}
	
	/**
	 * Fills foundOccurance with the earliest occurrence starting in [afterTime, endTime) among
	 * events of nameList and returns its event, or null with foundOccurance left at endTime.
	 */
	OTPEvent GetFirstEventAfterTime(long afterTime, long endTime,
			Vector nameList, EventOccurance foundOccurance)
	{
		
		OTPEvent resultEvent = null;
		
		// Start the found occurance at the end of the search range; any
		// occurance that starts earlier replaces it.
		Date endDT = OTPUtils.DateFromClientTime(endTime);
		// Seeding with endTime means only occurrences that start before the range end can win the
		// before() test.
		foundOccurance.SetStartDate(endDT);
		foundOccurance.SetEndDate(endDT);
		
		DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(afterTime),
										  OTPUtils.DateFromClientTime(endTime));
	
		try
		{
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
			while (e.hasMoreElements() && !GetServer().Done())
			{
				OTPEvent foundEvent = (OTPEvent) e.nextElement();
				
				// Repeating events are returned by their whole span, so ones with no occurrence in
				// this range are dropped.
				if (foundEvent.DoesRepeat() && !foundEvent.TimesIntersect(dtRange))
					continue;
				
				EventOccurance occurance = foundEvent.GetNextOccurance(dtRange);
				if (!occurance.IsEmpty())
				{
					if (occurance.GetStartDate().before(foundOccurance.GetStartDate()))
					{
						resultEvent = foundEvent;
						foundOccurance.SetOccurance(occurance);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log("Error gathering events "+e.toString());
		}
		return resultEvent;
	}
	
	DateRange NextAvailableTime(FindOpenTimeRequest request, Vector nameList)
	{
		DateRange result = new DateRange();
		
		long foundStart = 0;
		long foundEnd = 0;
		
		EventOccurance occurance = new EventOccurance();
		
		long startingTime = request.GetStartingTime();
		
		boolean checkForTimes = true;
		
		RecurringInfo recurringInfo = request.GetRecurringInfo();
		
		long gapTime = 0;
		
		startingTime = request.GetStartingTime();
		TimeZone clientZone = TimeZone.getTimeZone(recurringInfo.m_refTimeZone);
		
		long localTime = OTPUtils.GMTToLocal(startingTime, clientZone);

		long notBefore = request.GetNotBefore();
		long notAfter = request.GetNotAfter();
		
		int dayFilter = request.GetDayFilter();
		
		boolean stillLooking = true;
		while (stillLooking && !GetServer().Done())
		{
			// localTime is local seconds, so localTime % 86400 is seconds since local midnight;
			// notBefore and notAfter are compared as seconds into the day. Example: 9:30 is 34200,
			// and with notBefore 28800 (8:00) it stays put.
			long dayStart = localTime % 86400;
			if (dayStart < notBefore)
				localTime = localTime - dayStart + notBefore;
			// Past the end of the work day, jump to notBefore on the following day. With notAfter
			// 61200 and dayStart 62000, localTime moves to midnight plus 86400 plus notBefore.
			if (dayStart >= notAfter)
				localTime = localTime - dayStart + notBefore + 86400;
			
			OTPEvent event = null;
			
			// The search always restarts from localTime, converted back to GMT, up to the
			// request's ending time; occurance is reused and reset by the callee on each pass.
			event = GetFirstEventAfterTime(OTPUtils.LocalToGMT(localTime, clientZone),
								request.GetEndingTime(), nameList, occurance);

			// Pulls the occurrence end in by one second so that stepping to occurEnd + 1 lands
			// right at the original end and a free slot starting there is not treated as
			// overlapping.
			occurance.ReduceEndTime(1);		// Just to be sure we don't intersect
			
			
			if (event != null)
			{
				long occurStart = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(occurance.GetStartDate()), clientZone);
				long occurEnd = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(occurance.GetEndDate()), clientZone);
				
				// First see if the time between the requested time and the next occurance
				// is big enough.
				gapTime = occurStart - localTime;
				// The + 1 lets a gap exactly one second short of GetSecsNeeded pass, pairing with
				// the one second trimmed from the end above. occurStart must also be strictly
				// after localTime, so an occurrence already under way never counts as a gap.
				if (occurStart > localTime && gapTime + 1 >= request.GetSecsNeeded())
				{
					// done
					foundStart = localTime;
					foundEnd = foundStart + request.GetSecsNeeded();
					stillLooking = false;
				}
				else
				{
					// The next occurance isn't far enough away, check for the next occur.
					localTime = occurEnd + 1;	// step past the occurance
					
					// Make sure we don't go past the end of the search range
					stillLooking = (localTime < OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone));
				}
			}
			else
			{
				// No occurances, we're done
				foundStart = localTime;
				foundEnd = foundStart + request.GetSecsNeeded();
				
				// With no more events the slot is free, but it must still end by the request's
				// ending time; zero start and end mean nothing was found.
				if (foundEnd > OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone))
				{
					foundStart = 0;
					foundEnd = 0;
				}
				stillLooking = false;
			}
			
			// foundStart != foundEnd is the "something found" test used throughout; a zero-length
			// result skips every later check.
			if (!stillLooking && foundStart != foundEnd && dayFilter != 0)
			{
				// Check if we are in the day of the week
				if (!GetServer().Done())
				{
					DateTimeRec foundStartDate = new DateTimeRec(foundStart, clientZone);
					DateTimeRec foundEndDate = new DateTimeRec(foundEnd, clientZone);
					// GetDOW() + 2 gives the numbers dayFilter is compared with. Filter 1 rejects
					// a slot whose start or end number is 3 or 9, filter 2 rejects one where
					// either end is not 3 or 9, and any other nonzero filter needs both ends to
					// equal it.
					long nStartDayNum = foundStartDate.GetDOW() + 2;
					long nEndDayNum = foundEndDate.GetDOW() + 2;
					
					if ((dayFilter == 1 &&
						 (nStartDayNum == 3 || nStartDayNum == 9 ||
						  nEndDayNum == 3 || nEndDayNum == 9))
						||
						(dayFilter == 2 &&
						 ((nStartDayNum != 3 && nStartDayNum != 9) ||
						   (nEndDayNum != 3 && nEndDayNum != 9)))
						||
						((dayFilter != 2 && dayFilter != 1) &&
						 (nStartDayNum != dayFilter || nEndDayNum != dayFilter)))
					{
						// Reset our start time to the beginning of the next day
						localTime = foundEnd - foundEnd % 86400 + notBefore + 86400;
						stillLooking = true;
					}
				}
			}
			
			// Check if we overlap the work day
			if (!stillLooking && foundStart != foundEnd)
			{
				if (!GetServer().Done())
				{
					// A slot may fit the gap yet cross the work-day edges; both edges are checked
					// and the later assignment wins when both hit.
					long foundDayStart = foundStart % 86400;
					long foundDayEnd = foundEnd % 86400;

					if (foundDayStart < notBefore)
					{
						localTime = foundStart - foundDayStart + notBefore;
						stillLooking = true;
					}
					if (foundDayEnd > notAfter)
					{
						localTime = foundEnd - foundDayEnd;
						localTime += notBefore;
						localTime += 86400;
						stillLooking = true;
					}
				}
			}
			
			if (!stillLooking && recurringInfo.DoesRepeat() && !GetServer().Done())
			{
				// Now check whether the recurring time range would conflict
				Vector conflicts = new Vector();
				OTPEvent newEvent = new OTPEvent(OTPUtils.LocalToGMT(foundStart, clientZone),
												OTPUtils.LocalToGMT(foundEnd, clientZone),
												nameList, request.GetRecurringInfo());
				// For a repeating request the one slot found must also be free on every
				// recurrence; permissions are not checked and scheduling anyway is not allowed
				// here.
				boolean bResult = CheckForConflicts(newEvent, false, false, conflicts);
				if (!bResult)
				{
					foundStart = 0;
					foundEnd = 0;
					// We have a conflict, all we can do here is advance the current time
					// past the conflict. We don't want to automatically use a conflicting
					// occurance, but we can get the amount of "good" space between
					// the start of the found occurance and now and add that to now as
					// our new starting point.
					EventConflict conflict = (EventConflict) conflicts.firstElement();
					
					
					EventOccurance conflictingOccurance = conflict.GetOccurance();
					conflictingOccurance.ReduceEndTime(1);
					long occurStart = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(conflictingOccurance.GetStartDate()),
							clientZone);
					long occurEnd = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(conflictingOccurance.GetEndDate()),
							clientZone);
							
					// The conflict can be any day, we're looking for a given time
					// so shift the start to the current day
					occurStart = (localTime - localTime % 86400) + (occurStart % 86400);
					occurEnd = (localTime - localTime % 86400) + (occurEnd % 86400);
					
					// If the shifted end is not after the start, the conflict crosses midnight and
					// this day-based shift cannot place it.
					if (occurEnd > occurStart)
					{
						DateRange occurRange = new DateRange (OTPUtils.DateFromClientTime(occurStart),
															  OTPUtils.DateFromClientTime(occurEnd));
		
						gapTime = occurStart - localTime;
										
						if (occurStart > localTime && gapTime + 1 >= request.GetSecsNeeded())
						{
							// done
							foundStart = localTime;
							foundEnd = foundStart + request.GetSecsNeeded();
							stillLooking = false;
						}
						else
						{
							// The next occurance isn't far enough away, check for the next occur.
							localTime = occurEnd + 1;	// step past the occurance
							
							// Make sure we don't go past the end of the search range
							stillLooking = (localTime < OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone));
						}
						
						// Check again if we overlap the work day
						if (!stillLooking && foundStart != foundEnd)
						{
							long foundDayStart = foundStart % 86400;
							long foundDayEnd = foundEnd % 86400;
							if (foundDayStart < notBefore)
							{
								localTime = foundStart - foundDayStart + notBefore;
								stillLooking = true;
							}
							if (foundDayEnd > notAfter)
							{
								localTime = foundEnd - foundDayEnd;
								localTime += notBefore;
								localTime += 86400;
								stillLooking = true;
							}
						}
					}
					else
					{
						// The shifted conflict wraps past midnight, give up
						foundStart = 0;
						foundEnd = 0;
						stillLooking = false;
					
					}
						
				}
			}
		}

		// Final guard: no slot is returned that ends after the request's ending time, whichever
		// branch produced it.
		if (foundEnd > OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone))
		{
			foundStart = 0;
			foundEnd = 0;
		}
		
		// A failed search yields a range from local time 0 converted to GMT at both ends, an empty
		// range callers can test for.
		result = new DateRange(OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(foundStart, clientZone)),
							   OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(foundEnd, clientZone)));
		return result;
	}
	
	public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactSearchParams)
	{
		FindResult result = new FindResult();
		result.m_foundList = new Vector();
		result.m_bLimitExceeded = false;
		StringBuffer queryString = new StringBuffer();
		Vector queryParams = new Vector();
		queryString.append("select distinct ev.id from otpevents ev inner join ");
		// For HSQL the attendee filter is a distinct subquery joined in; otherwise the join is
		// plain and the filter is added near the end. Either way the parameters must be added in
		// the same order as their "?" markers.
		if (m_bHSQL)
		{
			queryString.append("(select distinct eventid from eventattendees where (userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{
				String name = (String) fe.nextElement();
				queryString.append("?");
				queryParams.addElement(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append("))) ea on ev.id = ea.eventid");
		}
		else
			queryString.append("eventattendees ea on ev.id = ea.eventid");
		if (m_bHSQL && searchParams.checkContacts)
		{
			queryString.append(" inner join linkedeventscontacts le on ev.id = le.eventid");
		}
		
		String rngStart = Long.toString(searchParams.dateRange.GetStartDate().getTime());
		String rngEnd = Long.toString(searchParams.dateRange.GetEndDate().getTime());
		
		// Non-repeating events must end after the range start; repeating ones are matched by
		// repeatuntil and are narrowed again after loading.
		queryString.append(new StringBuffer(" where (ev.startDate < ").append(rngEnd).append(" and ((ev.howoften = 0 ").append("and ev.endDate > ").append(rngStart).append(") or (ev.howoften <> 0 and ev.repeatuntil > ").append(rngStart).append("))").toString());
		
		if (searchParams.searchString.length() > 0)
		{
			String searchPattern = "%" + searchParams.searchString + "%";
			if (searchParams.checkDescription)
			{
				// Set up subquery that searches the description
				queryString.append(" and (ev.name like ?");
				queryParams.addElement(searchPattern);
				// if we are also apparently searching the agenda, look for it there, too
				if (searchParams.checkAgenda)
				{
					queryString.append(" or ev.agenda like ?");
					queryParams.addElement(searchPattern);
				}
				// same thing for custom fields
				if (searchParams.checkCustomFields)
				{
					queryString.append(" or ev.custom1 like ? or ev.custom2 like ?");
					queryParams.addElement(searchPattern);
					queryParams.addElement(searchPattern);
				}
				queryString.append(")");
			}
			else
			{
				if (searchParams.checkAgenda)
				{
					// Set up subquery that searches the agenda
					queryString.append(" and (ev.agenda like ?");
					queryParams.addElement(searchPattern);
					// same thing for custom fields
					if (searchParams.checkCustomFields)
					{
						queryString.append(" or ev.custom1 like ? or ev.custom2 like ?");
						queryParams.addElement(searchPattern);
						queryParams.addElement(searchPattern);
					}
					queryString.append(")");
				}
				else
				{
					if (searchParams.checkCustomFields)
					{
						queryString.append(" and (ev.custom1 like ? or ev.custom2 like ?)");
						queryParams.addElement(searchPattern);
						queryParams.addElement(searchPattern);
					}
				}
			}
		}
		
		// We might be filtering on label
		if (searchParams.labelID != 1)
		{
			queryString.append(new StringBuffer(" and (ev.label = ").append(Integer.toString(searchParams.labelID)).append(")").toString());
		}
		// Or keyword
		if (searchParams.keywordID != 1)
		{
			queryString.append(new StringBuffer(" and (ev.keyword = ").append(Integer.toString(searchParams.keywordID)).append(")").toString());
		}
		// we don't want to match deleted events
		queryString.append(" and (ev.deleted = 0)");
		
		// If we're not hsql, try to put the attendee list in the main query
		if (!m_bHSQL)
		{
			queryString.append(" and ea.userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{
				String name = (String) fe.nextElement();
				queryString.append("?");
				queryParams.addElement(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append(")");
		}
		// Closes the parenthesis opened after "where".
		queryString.append(")");
		String selectStatement = queryString.toString();

		try
		{
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			for (int i = 0; i < queryParams.size(); i++)
				statement.setString(i + 1, (String) queryParams.elementAt(i));
			if (statement.execute())
			{
				ResultSet resultset = statement.getResultSet();
				int nCount = 0;
				int nMax = OTPServer.GetServer().GetMaxFindResults();
				while (resultset.next())
				{
					OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
					event.ReadFromDB();
					if (event.InDB())
					{
						if (!event.DoesRepeat() || event.TimesIntersect(searchParams.dateRange))
						{
							if (event.IncludeInFind(searchName, searchParams, contactSearchParams))
							{
								// Only matches that pass every filter are counted. Reaching nMax +
								// 1 stops the search and returns the first nMax with the limit
								// flag set.
								if (++nCount > nMax)
								{
									result.m_bLimitExceeded = true;
									return result;
								}
								result.m_foundList.add(event);
								Log("Found event: "+event.GetEventName());
							}
						}
					}
				}
			}
		}
		catch (SQLException se)
		{
			OTPUtils.Log("SQLException while getting events from database: "+se.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}


    public FindResult FindContacts(OTPName loggedInUser, ContactSearchParams searchParams, boolean bLimit) {
        FindResult result = new FindResult();
        result.m_foundList = new Vector();
        result.m_bLimitExceeded = false;
        StringBuffer queryString = new StringBuffer();
        queryString.append(new StringBuffer("select id, lastName, firstName, private from ").append(OTPContact.GetOTPContactTableName()).append(" where (contactOwner in (").toString());
        // Add Owner List
        for(Enumeration fe = searchParams.ownerList.elements(); fe.hasMoreElements();) {
            String name = (String)fe.nextElement();
            queryString.append(new StringBuffer("'").append(OTPUtils.EncodeCharactersForSQL(name.toUpperCase())).append("'").toString());
            if (fe.hasMoreElements())
                queryString.append(", ");
        }
        queryString.append(")");
        // Add specific field comparison
        if (searchParams.searchString.length() > 0) {
            queryString.append(" and (");
            String compareString = "";
            String compareString2 = "";
            if (searchParams.fieldNum == 22) {
                // date compare
                switch (searchParams.compareIndex) {
                case 0: // is
                    compareString = " = ";
                    break;
                case 1: // is after
                    compareString = " > ";
                    break;
                case 2: // is before
                    compareString = " < ";
                    break;
                case 3: // is on or after
                    compareString = " >= ";
                    break;
                case 4: // is on or before
                    compareString = " <= ";
                    break;
                case 5: // is between
                    compareString = " >= ";
                    compareString2 = " <= ";
                }
                queryString.append(new StringBuffer("dateInfo ").append(compareString).append(Long.toString(searchParams.searchDate.getTime())).toString());
                if (searchParams.compareIndex == 5)
                    queryString.append(new StringBuffer(" and dateInfo ").append(compareString2).append(Long.toString(searchParams.searchDate2.getTime())).toString());
            } else if (searchParams.fieldNum == 26) {
                switch (searchParams.compareIndex) {
                case 0: // is
                    compareString = " = ";
                    String numberValue;
                    try {
                        numberValue = Long.toString(Long.parseLong(searchParams.searchString));
                    } catch (NumberFormatException nfe) {
                        numberValue = new StringBuffer("'").append(OTPUtils.EncodeCharactersForSQL(searchParams.searchString)).append("'").toString();
                    }
                    queryString.append(new StringBuffer("number ").append(compareString).append(numberValue).toString());
                    break;
                case 1: // is greater than
                case 2: // is less than
                case 3: // is greater than or equal to
                case 4: // is less than or equal to
                case 5: // is between
                    queryString.append("number != ''");
                    break;
                    }
            } else {
                String searchString = "";
                String encodedSearch = OTPUtils.EncodeCharactersForSQL(searchParams.searchString);
                // contains \ is \ is not \ starts with \ ends with
                switch (searchParams.compareIndex) {
                case 0:
                    searchString = new StringBuffer(" like '%").append(encodedSearch).append("%'").toString();
                    break;
                case 1:
                    searchString = new StringBuffer(" = '").append(encodedSearch).append("'").toString();
                    break;
                case 2:
                    searchString = new StringBuffer(" != '").append(encodedSearch).append("'").toString();
                    break;
                case 3:
                    searchString = new StringBuffer(" like '").append(encodedSearch).append("%'").toString();
                    break;
                case 4:
                    searchString = new StringBuffer(" like '%").append(encodedSearch).append("'").toString();
                }
                switch (searchParams.fieldNum) {
                case 0:
                    queryString.append(new StringBuffer("firstName").append(searchString).append(" or lastName").append(searchString).toString());
                    break;
                case 1:
                    queryString.append(new StringBuffer("lastName").append(searchString).toString());
                    break;
                case 2:
                    queryString.append(new StringBuffer("firstName").append(searchString).toString());
                    break;
                case 3:
                    queryString.append(new StringBuffer("firstName").append(searchString).append(" or middleinitial").append(searchString).append(" or lastName").append(searchString).toString());
                    break;
                case 4:
                    queryString.append(new StringBuffer("title").append(searchString).toString());
                    break;
                case 5:
                    queryString.append(new StringBuffer("company").append(searchString).toString());
                    break;
                case 6:
                    queryString.append(new StringBuffer("address1").append(searchString).append(" or address2").append(searchString).toString());
                    break;
                case 7:
                    queryString.append(new StringBuffer("city").append(searchString).toString());
                    break;
                case 8:
                    queryString.append(new StringBuffer("state").append(searchString).toString());
                    break;
                case 9:
                    queryString.append(new StringBuffer("country").append(searchString).toString());
                    break;
                case 10:
                    queryString.append(new StringBuffer("zipcode").append(searchString).toString());
                    break;
                case 11:
                    queryString.append(new StringBuffer("address1alt").append(searchString).append(" or address2alt").append(searchString).toString());
                    break;
                case 12:
                    queryString.append(new StringBuffer("cityalt").append(searchString).toString());
                    break;
                case 13:
                    queryString.append(new StringBuffer("statealt").append(searchString).toString());
                    break;
                case 14:
                    queryString.append(new StringBuffer("countryalt").append(searchString).toString());
                    break;
                case 15:
                    queryString.append(new StringBuffer("zipcodealt").append(searchString).toString());
                    break;
                case 16:
                    queryString.append(new StringBuffer("businessPh").append(searchString).toString());
                    break;
                case 17:
                    queryString.append(new StringBuffer("homePh").append(searchString).toString());
                    break;
                case 18:
                    queryString.append(new StringBuffer("fax").append(searchString).toString());
                    break;
                case 19:
                    queryString.append(new StringBuffer("mobilePh").append(searchString).toString());
                    break;
                case 20:
                    queryString.append(new StringBuffer("email").append(searchString).toString());
                    break;
                case 21:
                    queryString.append(new StringBuffer("status").append(searchString).toString());
                    break;
                case 23:
                    queryString.append(new StringBuffer("notes").append(searchString).toString());
                    break;
                case 24:
                    queryString.append(new StringBuffer("web").append(searchString).toString());
                    break;
                case 25:
                    queryString.append(new StringBuffer("info").append(searchString).toString());
                    break;
                case 27:
                    queryString.append(new StringBuffer("custom1").append(searchString).toString());
                    break;
                case 28:
                    queryString.append(new StringBuffer("custom2").append(searchString).toString());
                    break;
                case 29:
                    queryString.append(new StringBuffer("custom3").append(searchString).toString());
                    break;
                case 30:
                    queryString.append(new StringBuffer("custom4").append(searchString).toString());
                    break;
                case 31:
                    queryString.append(new StringBuffer("custom5").append(searchString).toString());
                    break;
                case 32:
                    queryString.append(new StringBuffer("custom6").append(searchString).toString());
                    break;
                case 33:
                    queryString.append(new StringBuffer("custom7").append(searchString).toString());
                    break;
                case 34:
                    queryString.append(new StringBuffer("custom8").append(searchString).toString());
                    break;
                case 35:
                    queryString.append(new StringBuffer("custom9").append(searchString).toString());
                    break;
                case 36:
                    queryString.append(new StringBuffer("custom10").append(searchString).toString());
                    break;
                }
            }
            queryString.append(")");
        }
        if (searchParams.categoryID != 0)
            queryString.append(new StringBuffer(" and (category = ").append(Integer.toString(searchParams.categoryID)).append(")").toString());
        if (searchParams.createdDateCompare != 0) {
            queryString.append(" and (createDate");
            switch (searchParams.createdDateCompare) {
            case 1:
                queryString.append(" = ");
                break;
            case 2:
                queryString.append(" > ");
                break;
            case 3:
                queryString.append(" < ");
                break;
            case 4:
                queryString.append(" <= ");
                break;
            case 5:
                queryString.append(" >= ");
                break;
            }
            queryString.append(new StringBuffer(String.valueOf(Long.toString(searchParams.createdOn.getTime()))).append(")").toString());
        }
        if (searchParams.modifiedDateCompare != 0) {
            queryString.append(" and (lastMod ");
            switch (searchParams.modifiedDateCompare) {
            case 1:
                queryString.append(" = ");
                break;
            case 2:
                queryString.append(" > ");
                break;
            case 3:
                queryString.append(" < ");
                break;
            case 4:
                queryString.append(" <= ");
                break;
            case 5:
                queryString.append(" >= ");
                break;
            }
            queryString.append(new StringBuffer(String.valueOf(Long.toString(searchParams.modifiedOn.getTime()))).append(")").toString());
        }
        queryString.append(")");
        String selectStatement = queryString.toString();
        try {
            Statement statement = m_dbConnection.createStatement();
            if (statement.execute(selectStatement)) {
                ResultSet resultset = statement.getResultSet();
                int nCount = 0;
                int nMax = OTPServer.GetServer().GetMaxContactFindResults();
                while (resultset.next()) {
                    nCount++;
                    if (bLimit && nCount > nMax) {
                        result.m_bLimitExceeded = true;
                        return result;
                    }
                    IDNameElement contact = new IDNameElement();
                    contact.m_id = resultset.getString(1);
                    contact.m_Lastname = resultset.getString(2);
                    contact.m_Firstname = resultset.getString(3);
                    // Private contacts are only listed if the creator allows it
                    boolean bOK = true;                    
					if (resultset.getBoolean(4)) {
						OTPContact theContact = GetContactByUniqueID(contact.m_id);
						OTPPermissionSlip slip = GetPermissionSlip(theContact.GetCreatedBy().GetName(), loggedInUser);
                        if (!slip.CanViewPrivateContacts())
							bOK = false;
                    }
                    if (bOK) {
                        if (searchParams.fieldNum == 26 && searchParams.compareIndex > 0) {
                            OTPContact theContact = GetContactByUniqueID(contact.m_id);
                            int num, num2 = 0;
                            int myNum = 0;
                            String numString = theContact.GetNumber();
                            try {
                                myNum = Integer.parseInt(numString);
                            } catch (NumberFormatException e) {
                                // Skip any characters that are not numbers
                                StringBuffer tempString = new StringBuffer();
                                for (int i = 0; i < numString.length(); i++)
                                    if (Character.isDigit(numString.charAt(i)))
                                        tempString.append(numString.charAt(i));
                                if (tempString.length() > 0)
                                    try {
                                        myNum = Integer.parseInt(tempString.toString());
                                    } catch (NumberFormatException e2) {
                                        bOK = false;
                                    }
                                else
                                    bOK = false;
                            }
                            if (bOK) {
                                int pos = searchParams.searchString.indexOf("..");
                                try {
                                    if (pos > -1) {
                                        String string1 = searchParams.searchString.substring(0, pos);
                                        String string2 = searchParams.searchString.substring(pos + 2, searchParams.searchString.length());
                                        num = Integer.parseInt(string1);
                                        num2 = Integer.parseInt(string2);
                                    } else
                                        num = Integer.parseInt(searchParams.searchString);
                                } catch (NumberFormatException e2) {
                                    continue;
                                }
                                switch (searchParams.compareIndex) {
                                case 1: // is more than
                                    bOK = myNum > num;
                                    break;
                                case 2: // is less than
                                    bOK = myNum < num;
                                    break;
                                case 3: // is greater than or equal to
                                    bOK = myNum >= num;
                                    break;
                                case 4: // is less than or equal to
                                    bOK = myNum <= num;
                                    break;
                                case 5: // is between
                                    bOK = myNum >= num && myNum <= num2;
                                    break;
                                }
                            }
                        }
                        if (bOK) {
                            result.m_foundList.add(contact);
                            Log(new StringBuffer("Found contact: ").append(contact.m_Firstname).append(" ").append(contact.m_Lastname).toString());
                        }
                    }
                }
            }
        } catch(SQLException se) {
            OTPUtils.Log(new StringBuffer("SQLException while getting contacts from database: ").append(se.toString()).toString());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
	}
    
    
    //-------------------------------------------------------------------------- 
    //  OTPPermissionSlip Section 
    //-------------------------------------------------------------------------- 
    public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName user)
    {
        OTPPermissionSlip result = null;
        try {
            Statement stmt = m_dbConnection.createStatement();
            String ownerContent = OTPUtils.EncodeCharactersForSQL(owner.toString());
            String userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
            String statementString = new StringBuffer("select * from ").append(OTPPermissionSlip.GetOTPPermissionSlipTableName()).append(" where permOwner = '").append(ownerContent).append("' and permUser = '").append(userContent).append("'").toString();
            if(stmt.execute(statementString)) {
                ResultSet rs = stmt.getResultSet();
                if(rs.next()) {
                    OTPPermissionSlip testSlip = new OTPPermissionSlip();
                    testSlip.SetContents(rs);
                    result = testSlip;
                }
            } else {
                Log("Select statement failed");
            }
            stmt.close();
            stmt = null;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }    
    
    
    
    public OTPPermissionSlip GetPermissionSlip(int uniqueID)
    {
        OTPPermissionSlip result = null;
        OTPPermissionSlip slip = new OTPPermissionSlip();
        slip.SetUniqueID(uniqueID);
        slip.ReadFromDB();
        if(slip.InDB()) {
            result = slip;
        }
        return result;
    }
    
    
    
    
    // This function returns the most relevant permissions the owner has for a user
    public OTPPermissionSlip GetPermissionSlip(OTPName ownername, OTPName username)
    {
        OTPPermissionSlip result = null;
        result = FindPermissionSlip(ownername, username);
        System.out.println(new StringBuffer("GetPermissionSlip for ").append(ownername).append("|").append(username).toString());
        if(result == null) {
            result = new OTPPermissionSlip(ownername, username);
            OTPPermissionSlip foundSlip = null;
            if(ownername.GetServerName().equals(username.GetServerName())) {
                OTPUser user = GetOTPUserMain(username.GetUserName(), username.GetServerName());
                OTPUser owner = GetOTPUserMain(ownername.GetUserName(), ownername.GetServerName());
                if(ownername.SameName(username) == false) {
                    if(user != null && user.InGroup()) {
                        foundSlip = FindPermissionSlip(ownername, user.GetGroup());
                    }
                    if(foundSlip == null) {
                        if(owner != null && owner.InGroup()) {
                            foundSlip = FindPermissionSlip(owner.GetGroup(), username);
                        }
                        if(foundSlip == null && user != null && user.InGroup() && owner != null && owner.InGroup()) {
                            foundSlip = FindPermissionSlip(owner.GetGroup(), user.GetGroup());
                        }
                        if(foundSlip == null) {
                            foundSlip = FindPermissionSlip(ownername, m_EveryOneUser);
                            if(foundSlip == null) {
                                if(owner != null && owner.InGroup()) {
                                    foundSlip = FindPermissionSlip(owner.GetGroup(), m_EveryOneUser);
                                }
                                if(foundSlip == null) {
                                    foundSlip = FindPermissionSlip(m_EveryOneUser, username);
                                    if(foundSlip == null) {
                                        if(user != null && user.InGroup()) {
                                            foundSlip = FindPermissionSlip(m_EveryOneUser, user.GetGroup());
                                        }
                                        if(foundSlip == null) {
                                            foundSlip = FindPermissionSlip(m_EveryOneUser, m_EveryOneUser);
                                        }
                                        if(foundSlip == null) {
                                            foundSlip = new OTPPermissionSlip(m_EveryOneUser, m_EveryOneUser);
                                            foundSlip.SetPermissions(OTPPermissionSlip.m_DefaultEveryOnePermissions);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    result.SetPermissions(foundSlip.GetPermissions());
                } else if(user != null && user.IsGroup()) {
                    foundSlip = FindPermissionSlip(m_EveryOneUser, m_EveryOneUser);
                    if(foundSlip != null) {
                        result.SetPermissions(foundSlip.GetPermissions());
                    } else {
                        result.SetPermissions(OTPPermissionSlip.m_DefaultEveryOnePermissions);
                    }
                }
            } else {
                result.SetPermissions(OTPPermissionSlip.m_DefaultGuestPermissions);
            }
        }
        return result;
    }        
    
    
    //----- export functions -----
    
    public void GetEvents(Date startdate, Date enddate, String attendees, String format, DataOutputStream outStream) throws IOException
    {
        int evtformat = 1;
        if (format.equals("Comma Delimited")) {
            evtformat = 2;
        }
        if (format.equals("CGI Export")) {
            evtformat = 3;
        }
        String serverName = GetServer().GetServerName();
        Vector nameList = new Vector();
        StringTokenizer st = new StringTokenizer(attendees, "\t");
        while (st.hasMoreTokens()) {
            nameList.addElement(new String(new StringBuffer(String.valueOf(st.nextToken())).append("@").append(serverName).toString()));
        }
        DateRange dtRange = new DateRange(startdate, enddate);
        try {
            OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
            while (e.hasMoreElements() && !GetServer().Done()) {
                OTPEvent foundEvent = (OTPEvent) e.nextElement();
                if (!foundEvent.DoesRepeat() || foundEvent.TimesIntersect(dtRange)) {
                    Vector occurances = foundEvent.GetEventOccurances(dtRange);
                    for (Enumeration oe = occurances.elements(); oe.hasMoreElements(); foundEvent.ExportEventData(evtformat, (EventOccurance) oe.nextElement(), outStream)) ;
                }
            }
        }
        catch (Exception e) {
            Log(new StringBuffer("Error getting events ").append(e.toString()).toString());
        }
    }
    
    public OTPEventIterator GetEvents(Date startdate, Date enddate, String attendees, boolean bIncludeDeleted) throws IOException {
        String serverName = GetServer().GetServerName();
        Vector nameList = new Vector();
        OTPEventIterator ei =null;
        StringTokenizer st = new StringTokenizer(attendees, "\t");
        while (st.hasMoreTokens()) {
            nameList.addElement(new String(new StringBuffer(String.valueOf(st.nextToken())).append("@").append(serverName).toString()));
        }
        DateRange dtRange = new DateRange(startdate, enddate);
        try {
            ei = GetOTPEventIterator(dtRange, nameList, bIncludeDeleted);
            return ei;
        } catch (Exception e) {
            Log(new StringBuffer("Error getting events ").append(e.toString()).toString());
        }
        return ei;
    }
    
    
    public void DeleteEvent(OTPEvent event)
    {
        // Delete all of the alarms for this event
        try 
        {
          OTPAlarmIterator alarmiter = GetOTPAlarmIterator  (event.GetEventID());
          while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done()) 
          {  
            OTPAlarm otherUserAlarm = (OTPAlarm) alarmiter.nextElement();
            otherUserAlarm.RemoveFromDB();
          }
        }
        catch (Exception e) 
        {
          Log(new StringBuffer("Error getting alarms for deleted event ")
                .append(e.toString()).toString());
        }
        
        // Events with a Palm sync status or an OEM link are only flagged as deleted;
        // all others are removed from the database.
        if(event.HasPalmSyncStatus())
        {
            event.SetDeleteFlag(true);
            event.Modified();
            event.SetReconciled((short) 2);
            event.CommitToDB();
        }  
        else if (OTPServer.GetServer().OEMConnection() && event.GetCustom1().length() > 0)
        {
            event.SetDeleteFlag(true);
            event.SetReconciled((short) 2);
            event.CommitToDB();
        }  
        else
            event.RemoveFromDB();
    }
    
    public void DeleteContact(OTPContact contact)
    {
        // Contacts with a Palm sync status are only flagged as deleted;
        // all others are removed from the database.
        if(contact.HasPalmSyncStatus())
        {
            contact.SetDeleteFlag(true);
            contact.Modified();
            contact.CommitToDB();
        }  
        else
            contact.RemoveFromDB();
    } 



	///////////////////////////////////////
    // Public methods
    ///////////////////////////////////////
	public OTPAlarm GetAlarmDue(DateRange dtRange, String username)
		{	OTPAlarm     alarmDue = null;

			try
				{	Log( "GetAlarmDue for:  " + username + " " + dtRange.toString());

					// Times are embedded as epoch milliseconds, so nextAlarmTime must be stored in
					// the same unit.
					String rngStart = Long.toString(dtRange.GetStartDate().getTime());
					String rngEnd = Long.toString(dtRange.GetEndDate().getTime());

					// Condition one: The alarm has a "next" time between rngStart and rngEnd
					// Condition two: The alarm has a "next" time older than rngStart
					String selectStatement =
								(new StringBuffer("select id from ")).append(OTPAlarm.GetOTPAlarmTableName())
										.append(" where ((nextAlarmTime between ").append(rngStart)
										.append(" and ").append(rngEnd).append(") or (nextAlarmTime < ")
										.append(rngStart).append(")) and (alarmFor = ?)").toString();

					// Only the user name is a bound parameter; the range bounds are numeric
					// strings built above.
					PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
					statement.setString(1, username);

					if  (statement.execute())
						{	ResultSet     rs = statement.getResultSet();

							// Scans every matching row and keeps the one with the earliest next
							// alarm time; on equal times the first row read wins.
							while (rs.next())
								{	OTPAlarm  alarm = new OTPAlarm();

									alarm.SetUniqueID(rs.getString(1));
									alarm.ReadFromDB();
									// Rows that fail to load are skipped, so an id with no
									// readable alarm never becomes the result.
									if  (alarm.InDB())
										if  (alarmDue == null)
											alarmDue = alarm;
										else
											if  (alarmDue.GetNextAlarmTime().getTime() > alarm.GetNextAlarmTime().getTime())
												alarmDue = alarm;
									}
						}
				}
			catch ( Exception e )
				{	Log( "Exception in GetAlarmDue" + e );
				}

			if  (alarmDue != null)
				Log( "Alarm found." );
			else
				Log( "No alarms found." );

			return alarmDue;
		}

	/**
	 * Returns at most one message per call and marks it as delivered for this user, so repeated
	 * calls walk through the pending messages one at a time.
	 */
	public OTPUserMessage GetNextNotification(String username)
		{	OTPUserMessage     nextMessage = null;
			boolean            msgFound = false;

			// The recipient token has the form "(user@server)", for example "(ann@host1)" for user
			// "ann" on server "host1".
			String searchStr = new String( "(" + username + '@' + OTPServer.GetServer().GetServerName() + ")" );

			try
				{	OTPUserMessageIterator e = GetOTPUserMessageIterator(searchStr);

					// Stops at the first match, or early when the server reports it is done.
					while (e.hasMoreElements() && !msgFound && !GetServer().Done())
						{	OTPUserMessage noteMsg = (OTPUserMessage) e.nextElement();

							// Replace this recipient's token with a bracketed one.
							String recipients = new String(noteMsg.GetRecipients());

							int searchStart = recipients.indexOf(searchStr);
							// A raw substring hit is not enough: the token must be a whole
							// comma-separated entry, so "(ann@host1)" does not match inside
							// "(joann@host1)".
							if  (searchStart >= 0)
								{	int lc = searchStart + searchStr.length();
									if  (((lc >= recipients.length()) ||
														(recipients.charAt(lc) == ',')) &&
														((searchStart == 0) ||
														(recipients.charAt(searchStart - 1) == ',')))
										{	msgFound = true;
											// Replacing "(user@server)" with "[user]" stops this
											// message from matching the search token again on
											// later calls.
											recipients = OTPUtils.ReplaceToken(recipients, searchStr, new String("[" + username + "]"));
											nextMessage = noteMsg;
											Log( "Found message : " + searchStr + noteMsg.GetUniqueID() );
										}
								}
							// The recipient list is written back only when this user's token was
							// found and replaced.
							if  (msgFound)
								{	noteMsg.SetRecipients(recipients);
									noteMsg.CommitToDB();
									}
							}
						}
				catch (Exception e)
					{	Log( "Error getting notifications " + e.toString() );
					}

			return nextMessage;
		}

	/**
	 * Hides the user instead of deleting the record, detaches it from its group, drops its lists
	 * and removes every permission slip granted to it.
	 */
	public void DeleteUserName(String userName,String serverName)
		{	OTPUser aUser = GetOTPUser(userName,serverName);
			aUser.SetVisible(false);

			// The group is looked up before the group name is cleared below, since that lookup
			// depends on the name.
			if  (aUser.InGroup())
				{	OTPUser oldGroup = GetOTPUser(aUser.GetGroupName(),aUser.GetGroup().GetServerName());
					if  (oldGroup != null)
						{	oldGroup.RemoveFromGroup(aUser);
							oldGroup.Revised();
							oldGroup.CommitToDB();
						}
				}

			aUser.SetGroupName(null);
			aUser.RemoveListsFromDB();
			aUser.CommitToDB();

			// Slip removal failures are printed but do not undo the hiding and ungrouping already
			// committed.
			try
				{	String selectStatement =
								(new StringBuffer("select * from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
										.append(" where permUser = ?").toString();

					PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
					statement.setString(1, userName);

					if  (statement.execute())
						{	ResultSet rs = statement.getResultSet();

							while (rs.next())
								{	OTPPermissionSlip nextSlip = new OTPPermissionSlip();

									// Each slip is loaded from the current row so its own removal
									// logic runs rather than a bulk delete.
									nextSlip.SetContents(rs);
									nextSlip.RemoveFromDB();
								}
						}

					statement.close();
				}
			catch ( Exception e )
				{	e.printStackTrace();
				}

			// Notifies the server once, after all database changes.
			GetServer().NamesChanged();
		}

	// Change a user's name, data and group.
	// Return values:
	//  0 .. nothing changed
	//  1 .. updated
	//  2 .. completed
	//  3 .. error
	public int ChangeUserName(String currname,String name,String servername,String userType,
                                   String userGroup,String userMail,String userNotes,boolean exportEvents)
		{	int nRet = 0;

			// Names are compared ignoring case, so a case-only change takes the update path below,
			// not the rename path.
			if  (!currname.equalsIgnoreCase(name))
				{	// Name is changing
					OTPUser currentUser = GetOTPUser(currname,servername);

					if  (currentUser != null)
						{	OTPUser newUser =  GetOTPUser(name,servername);

							// A hidden user of the target name is revived and reused; a visible
							// one blocks the rename, leaving newUser null and the result 0.
							if  (newUser == null)
								newUser = CreateOTPUser(name,servername);
							else
								if  (!newUser.IsVisible())
									{	newUser.SetVisible(true);
										newUser.Revised();
										}
								else
								newUser = null;

							if  (newUser != null)
								{	newUser.SetUserData(name,servername,userType,userMail,userNotes);

									// "None" means no group; group data is left untouched in that
									// case on this path.
									if  (!userGroup.equals("None"))
										{	OTPUser group = GetOTPUser(userGroup,servername);

											if  (group != null)
												{	newUser.SetGroupName(group.GetName());

													// Slips are cleared only when the group actually
													// changes.
													if  (!userGroup.equals(currentUser.GetGroupName()))
														{	group.AddToGroup(newUser);

                                                                OTPUser oldGroup = GetOTPUser(currentUser.GetGroup());
                                                                if  (oldGroup != null)
                                                                    {	oldGroup.RemoveFromGroup(currentUser);
                                                                        oldGroup.Revised();
                                                                        oldGroup.CommitToDB();
                                                                    }

															group.Revised();
															group.CommitToDB();

							    				// Remove all slips from changed user.
														// Don't touch the user's own slips.
														try {	String ownerContent = currentUser.GetPathName();

																// Both deletes skip rows where owner equals user, so
																// a user's own slips survive a group change.
																String deleteStatement =
																			(new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
																					.append(" where permOwner = ?")
																					.append(" and permOwner != permUser").toString();

                                                                PreparedStatement statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                statement.setString(1, ownerContent);

                                                                statement.execute();
                                                                statement.close();
	
																// Remove all slips to changed user.
																// Don't touch the user's own slips.
																deleteStatement =
																			(new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
																					.append(" where permUser = ?")
																					.append(" and permOwner != permUser").toString();

																statement = m_dbConnection.prepareStatement(deleteStatement);
																statement.setString(1, ownerContent);
																statement.execute();
																statement.close();
															} catch (Exception e) {
																// Slip cleanup failures are logged but the rename
																// still completes and returns 2.
																Log("Exception during user changes: " + e.toString());
																Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
															}
														}
													}
												}

										newUser.SetExportEvents(exportEvents);

										// Preferences are copied from the old record so the
										// renamed user keeps its settings.
										newUser.CopyUserPrefs(currentUser);
										newUser.CommitToDB();
										// The old record is left in place here.
										nRet = 2;
										}
								}
					}
				else
					{	// Name is NOT changing, just updating data and group
						// Same name, so only data and group membership are updated on the existing
						// record.
						OTPUser user = GetOTPUser(currname,servername);

						if  (user != null)
							{	user.SetUserData(name,servername,userType,userMail,userNotes);

								// Group may have changed
								if  (!userGroup.equals("None"))
									{	OTPUser newGroup = GetOTPUser(userGroup,servername);

										// An unknown group name leaves membership unchanged.
										if  (newGroup != null)
											{	if  (user.InGroup())
													{	if  (!user.GetGroup().SameName(newGroup.GetName()))
															{	newGroup.AddToGroup(user);

																// Remove our self from our old group
																OTPUser oldGroup = GetOTPUser(user.GetGroup());

																if  (oldGroup != null)
																	{	oldGroup.RemoveFromGroup(user);
																		oldGroup.Revised();
																		oldGroup.CommitToDB();
																		}

                                                                // The group name is set only after the old group has
                                                                // been found through the current name.
                                                                user.SetGroupName(newGroup.GetName());
															newGroup.Revised();
															newGroup.CommitToDB();

											    			// Remove all slips from changed user.
                                                                                                        // Don't touch the user's own slips.
                                                                                                        try {	String ownerContent = user.GetPathName();

                                                                                                                        // Same slip cleanup as in the rename path: other
                                                                                                                        // people's slips to and from this user are dropped,
                                                                                                                        // its own kept.
                                                                                                                        String deleteStatement =
                                                                                                                                                (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                                .append(" where permOwner = ?")
                                                                                                                                                                .append(" and permOwner != permUser").toString();

                                                                                                                        PreparedStatement statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                        statement.setString(1, ownerContent);

                                                                                                                        statement.execute();
                                                                                                                        statement.close();

                                                                                                                        // 	Remove all slips to changed user.
                                                                                                                        //Don't touch the user's own slips.
                                                                                                                        deleteStatement =
                                                                                                                                                (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                                .append(" where permUser = ?")
                                                                                                                                                                .append(" and permOwner != permUser").toString();

                                                                                                                        statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                        statement.setString(1, ownerContent);
                                                                                                                        statement.execute();
                                                                                                                        statement.close();
                                                                                                                } catch (Exception e) {
                                                                                                                        Log("Exception during user changes: " + e.toString());
                                                                                                                        Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                                                                                                                }
																			}
														}
													else
														{	newGroup.AddToGroup(user);
                                                            // A user with no group only joins the new one, with
                                                            // the same slip cleanup.
                                                            user.SetGroupName(newGroup.GetName());
															newGroup.Revised();
															newGroup.CommitToDB();

											    	// Remove all slips from changed user.
                                                                                                // Don't touch the user's own slips.
                                                                                                try {	String ownerContent = user.GetPathName();

                                                                                                                String deleteStatement =
                                                                                                                                        (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                        .append(" where permOwner = ?")
                                                                                                                                                        .append(" and permOwner != permUser").toString();

                                                                                                                PreparedStatement statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                statement.setString(1, ownerContent);

                                                                                                                statement.execute();
                                                                                                                statement.close();

                                                                                                                // 	Remove all slips to changed user.
                                                                                                                //Don't touch the user's own slips.
                                                                                                                deleteStatement =
                                                                                                                                        (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                        .append(" where permUser = ?")
                                                                                                                                                        .append(" and permOwner != permUser").toString();

                                                                                                                statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                statement.setString(1, ownerContent);
                                                                                                                statement.execute();
                                                                                                                statement.close();
                                                                                                        } catch (Exception e) {
                                                                                                                Log("Exception during user changes: " + e.toString());
                                                                                                                Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                                                                                                        }
														}
                                        }
                                }
								else 
									if  (user.InGroup())
										{	// stop belonging to the old group
											OTPUser oldGroup = GetOTPUser(user.GetGroupName(),user.GetGroup().GetServerName());

											if  (oldGroup != null)
												{	oldGroup.RemoveFromGroup(user);
													oldGroup.Revised();
													oldGroup.CommitToDB();
													}

                                        user.SetGroupName(null);
										}

								user.SetExportEvents(exportEvents);

								user.Revised();
								user.CommitToDB();
								GetServer().NamesChanged();

								// Only a zero result becomes 1; this path never sets any other
								// value first.
								if  (nRet == 0)
									nRet = 1;       // return "UPDATED"
								}
							else
								nRet = 3;
							}

			return nRet;
		}

	// Create a new user/group name.
	// Returns 0 if a visible user with this name already exists, 1 otherwise.
	public int SetNameData(String name,String servername,String userType,String userGroup,String userMail,String userNotes)
		{	int    nRet = 1;
			OTPUser user = GetOTPUser(name,servername);

			// A hidden user of this name is revived rather than duplicated.
			if  (user == null)
				user = CreateOTPUser(name,servername);
			else
				if  (!user.IsVisible())
					{	user.SetVisible(true);
						user.Revised();
						}
				else
				nRet = 0;

			if  (nRet == 1)
				{	user.SetUserData(name,servername,userType,userMail,userNotes);

					// Unlike the change methods, "None" here explicitly clears the group name.
					if  (!userGroup.equals("None"))
						{	OTPUser group = GetOTPUser(userGroup,servername);

							if  (group != null)
								{	group.AddToGroup(user);
                                    user.SetGroupName(group.GetName());
									group.Revised();
									group.CommitToDB();
								}
						}
					else
						user.SetGroupName(null);

					user.CommitToDB();
					GetServer().NamesChanged();
					}

			return nRet;
			}

	/**
	 * Applies the changed user's preferences to itself, to each member when it is a group, and to
	 * every user when it is the everyone user. Returns true on every path.
	 */
	public boolean ChangeUserPrefs(OTPUser changedUser)
		{	if  (changedUser.IsGroup())
			{
				// update all of the sub users of the group
				Enumeration ge = changedUser.GetGroupList().elements();
				// Members receive the group's notification and all view preferences in full.
				while (ge.hasMoreElements())
					{	OTPUser groupUser = (OTPUser)ge.nextElement();

						groupUser.SetNotifications(changedUser.Notify());

						groupUser.SetViewPrefs(changedUser.GetViewStart(),changedUser.GetViewEnd(),
								changedUser.GetViewIncrement(),
								changedUser.ShowStartTime(),changedUser.ShowEndTime(),
								changedUser.ShowAttendees(),changedUser.ShowLabel(),
								changedUser.ShowKeyword(),changedUser.ShowAMPM(),
								changedUser.ShowContacts(),changedUser.ShowCustomFields());

						groupUser.SetWeekViewPrefs(changedUser.GetWeekViewStart(),
								changedUser.GetWeekViewEnd(),changedUser.GetWeekViewIncrement(),
								changedUser.ShowWeekends(),changedUser.WeekShowStartTime(),
								changedUser.WeekShowEndTime(),changedUser.WeekShowAttendees(),
								changedUser.WeekShowLabel(),changedUser.WeekShowKeyword(),
								changedUser.WeekShowAMPM(),changedUser.WeekShowContacts(),
								changedUser.WeekShowCustomFields());

						groupUser.SetMonthViewPrefs(changedUser.MonthShowStartTime(),
								changedUser.MonthShowEndTime(),
								changedUser.MonthShowAttendees(),
								changedUser.MonthShowLabel(),changedUser.MonthShowKeyword(),
								changedUser.MonthShowAMPM(),changedUser.MonthShowContacts(),
								changedUser.MonthShowCustomFields());

						groupUser.SetPlannerPrefs(changedUser.GetPlannerStart(),
								changedUser.GetPlannerEnd(),changedUser.GetPlannerDays(),
								changedUser.PlannerShowStartTime(),
								changedUser.PlannerShowEndTime(),
								changedUser.PlannerShowAttendees(),
								changedUser.PlannerShowLabel(),changedUser.PlannerShowKeyword(),
								changedUser.PlannerShowAMPM(),changedUser.PlannerShowContacts(),
								changedUser.PlannerShowCustomFields());

						groupUser.SetDefaultView(changedUser.GetDefaultView());

							{
							Vector nameslist = groupUser.GetNamesInView();
							nameslist.removeAllElements();
							nameslist.addAll(changedUser.GetNamesInView());
							// A member's view list is never left empty; it falls back to the
							// member's own name.
							if  (nameslist.size() == 0) // don't allow an empty view!
								nameslist.add(groupUser.GetUserName());
						}

						groupUser.Revised();      // push to database
						groupUser.CommitToDB();
						}   // of "while moreelements"
					}

			// The everyone user pushes its settings to all users instead of only committing its
			// own record.
			if  (changedUser.GetName().SameName(m_EveryOneUser))
				try
					{	OTPUserIterator ue = GetOTPAllUserIterator(false,true);

						while (ue.hasMoreElements())
							{	OTPUser	user = (OTPUser) ue.nextElement();

								if  (user != null)
									{	user.SetNotifications(changedUser.Notify());

										user.SetViewPrefs(changedUser.GetViewStart(),
												changedUser.GetViewEnd(),
												changedUser.GetViewIncrement(),
												changedUser.ShowStartTime(),
												changedUser.ShowEndTime(),
												changedUser.ShowAttendees(),changedUser.ShowLabel(),
												changedUser.ShowKeyword(),changedUser.ShowAMPM(),
												changedUser.ShowContacts(),
												changedUser.ShowCustomFields());

										user.SetWeekViewPrefs(changedUser.GetWeekViewStart(),
												changedUser.GetWeekViewEnd(),
												changedUser.GetWeekViewIncrement(),
												changedUser.ShowWeekends(),
												changedUser.WeekShowStartTime(),
												changedUser.WeekShowEndTime(),
												changedUser.WeekShowAttendees(),
												changedUser.WeekShowLabel(),
												changedUser.WeekShowKeyword(),
												changedUser.WeekShowAMPM(),
												changedUser.WeekShowContacts(),
												changedUser.WeekShowCustomFields());

										user.SetMonthViewPrefs(changedUser.MonthShowStartTime(),
												changedUser.MonthShowEndTime(),
												changedUser.MonthShowAttendees(),
												changedUser.MonthShowLabel(),
												changedUser.MonthShowKeyword(),
												changedUser.MonthShowAMPM(),
												changedUser.MonthShowContacts(),
												changedUser.MonthShowCustomFields());

										user.SetPlannerPrefs(changedUser.GetPlannerStart(),
												changedUser.GetPlannerEnd(),
												changedUser.GetPlannerDays(),
												changedUser.PlannerShowStartTime(),
												changedUser.PlannerShowEndTime(),
												changedUser.PlannerShowAttendees(),
												changedUser.PlannerShowLabel(),
												changedUser.PlannerShowKeyword(),
												changedUser.PlannerShowAMPM(),
												changedUser.PlannerShowContacts(),
												changedUser.PlannerShowCustomFields());

										user.SetDefaultView(changedUser.GetDefaultView());

										Vector nameslist = user.GetNamesInView();
										nameslist.removeAllElements();
										nameslist.addAll(changedUser.GetNamesInView());
										// Each user always keeps itself in its own view list.
										if  (!nameslist.contains(user.GetUserName()))
											nameslist.add(user.GetUserName());

										user.Revised();
										user.CommitToDB();
                                        }
								}

						// The iterator is closed only on success; an exception skips the close and
						// falls through to the final return.
						ue.close();
						return true;
					}
				catch (Exception e)
					{	Log( "Error changing users " + e.toString() );
					}
			else
				{	changedUser.Revised();
					changedUser.CommitToDB();
					return true;
					}

			return true;
    	}

    ///////////////////////////////////////
    // Name data methods
    ///////////////////////////////////////
	// Hide the group, remove its lists from the database and clear its members.
	public void DeleteGroupName(String userName,String serverName)
		{	OTPUser aUser = GetOTPUser(userName,serverName);
			aUser.SetVisible(false);
			aUser.CommitToDB();
			aUser.RemoveListsFromDB();
			aUser.ClearGroup();
			GetServer().NamesChanged();
			}

	// Rename or update a group.
	// Returns 1 if updated, 2 if created under the new name, 3 if not found, 0 otherwise.
 	public int ChangeGroupName(String currname,String name,String servername,String userNotes)
		{	int nRet = 0;

			// Compared case-sensitively, unlike user renames, so a case-only change takes the
			// rename path.
			if  (!currname.equals(name))
				{	OTPUser currentUser = GetOTPUser(currname,servername);

					if  (currentUser != null)
						{	OTPUser newUser =  GetOTPUser(name,servername);

							// If a record with the new name already exists the result stays 0 and
							// nothing is written.
							if  (newUser == null)
								{	newUser = CreateOTPUser(name,servername);
									newUser.SetUserData(name,servername,"Group","",userNotes);
									// The new group takes over the member list of the current
									// group; the current record is left in place.
									newUser.SetGroupList(currentUser.GetGroupList());

									newUser.CommitToDB();
									nRet = 2;
									}
							}
					}
				else
					{	OTPUser user = GetOTPUser(currname,servername);

						if  (user != null)
							{	user.SetUserData(name,servername,"Group","",userNotes);
								user.Revised();
								user.CommitToDB();
								GetServer().NamesChanged();
								nRet = 1;
								}
							else
							nRet = 3;
							}

			return nRet;
    		}

	// Create a new group name.
	// Returns false if a visible user with this name already exists.
	public boolean SetGroupData(String name,String servername,String userNotes)
		{	boolean bAdded = true;

			OTPUser user = GetOTPUser(name,servername);
			if  (user == null)
				user = CreateOTPUser(name,servername);
			else
				if  (user.IsVisible() == false)
					{	user.SetVisible(true);
						user.Revised();
						}
				else
				bAdded = false;

			if  (bAdded)
				{	user.SetUserData(name,servername,"Group","",userNotes);
					// New groups start with empty view and contact view lists.
					user.SetNamesInView(new Vector<>());
					user.SetNamesInContactView(new Vector<>());
					user.CommitToDB();
					GetServer().NamesChanged();
					}

			return bAdded;
			}

	/**
	 * Rewrites every event, contact, user and permission slip that refers to the old name, then
	 * removes the old record when the name really changed.
	 */
	public void ApplyNameChange(OTPUser oldName,OTPUser newName)
		{	SetBusy(4);   // name change process
			OTPUtils.UpdateBusyReply("WWW/Milum/namechangeprocess.html");

			boolean bErrors = false;

			// Each phase has its own try block so a failure in one does not stop the others; any
			// failure only switches the final reply page.
			try
				{	OTPEventIterator ee = new OTPEventIterator(this,oldName,false);

					while (ee.hasMoreElements())
						{	OTPEvent event = (OTPEvent) ee.nextElement();

							// Only records whose name actually changed are committed.
							if  (event != null)
								if  (event.UserNameChanged(oldName,newName))
									// This is a new user name substitution
									event.CommitToDB();
								}

					ee.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in events: " + ex);
				bErrors = true;
				}

			// Contacts are selected by their owner path name, so only contacts owned by the old
			// user are scanned.
			Vector owners = new Vector<String>();
			owners.add(oldName.GetPathName());
			try
				{	OTPContactIterator ce = new OTPContactIterator(this,owners,0,false);

					while (ce.hasMoreElements())
						{	OTPContact contact = (OTPContact) ce.nextElement();

							if  (contact != null)
								if  (contact.UserNameChanged(oldName,newName))
									// Commit contact to the database
									contact.CommitToDB();
								}

					ce.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in contacts: " + ex);
				bErrors = true;
				}

			try
				{	OTPUserIterator ue = GetOTPAllUserIterator(false,true);
				
					while (ue.hasMoreElements())
						{	OTPUser	user = (OTPUser) ue.nextElement();

							// Substitute new user name
							if  (user != null)
								if  (user.UserNameChanged(oldName,newName))
									// Commit new user name to the database
									user.CommitToDB();
								}

					ue.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in users: " + ex);
				bErrors = true;
				}

			try
				{	OTPPermissionSlipIterator es = GetOTPPermissionSlipIterator();

					while (es.hasMoreElements())
						{	OTPPermissionSlip slip = (OTPPermissionSlip) es.nextElement();

							if  (slip != null)
								if  (slip.UserNameChanged(oldName.GetName(),newName.GetName()))
									// Commit slip to the database
									slip.CommitToDB();
								}

					es.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in permissions: " + ex);
				bErrors = true;
				}

			// A case-only rename keeps the same record, so removing it would delete the renamed
			// user.
			if  (!oldName.GetUserName().equalsIgnoreCase(newName.GetUserName()))
				oldName.RemoveFromDB();

			GetServer().NamesChanged();

			GetServer().Log("Completed changing " + oldName.GetUserName() + " to " + newName.GetUserName());

			// The reply page reports whether any phase failed.
			if  (bErrors)
				OTPUtils.UpdateBusyReply("WWW/Milum/namechangenotcomplete.html");
			else
				OTPUtils.UpdateBusyReply("WWW/Milum/namechangecomplete.html");

			ClearBusy();
			}


    
	/**
	 * Change the users time zone to a new zone.  Updates any event and contact
	 * times that are in the given time zone.  
	 * 
	 * @param name Current user
	 * @param newZone User's new time zone
	 */
  public void ApplyTimeZoneChange(OTPUser name, String newZone)
  {
		// Set the busy state before any work so callers see the change as in progress; ClearBusy
		// at the end releases it on every path, since both passes catch their own exceptions.
		SetBusy(6);
    
    GetServer().Log("Changing " + name.GetUserName() + " to " + newZone + " time zone.");
        
    OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangeprocess.html");
    
    // Set by either pass on failure. The contacts pass still runs after the events pass fails, so
    // one bad record does not stop the rest of the change.
    boolean   bErrors = false;
    
    try
      { OTPEvent        event;
      // Walks the events for this user. Each event decides in UserTimeZoneChanged whether its
      // times were in the affected zone.
      OTPEventIterator  ee = new OTPEventIterator(this,name,true);
      
      while (ee.hasMoreElements())
        { event = (OTPEvent)ee.nextElement();
        
          // Only events that report a change get marked modified, have their revision bumped and
          // are written back. Unaffected events keep their revision, so a change that touches
          // nothing leaves the database as it was.
          if (event != null && event.UserTimeZoneChanged(name,newZone) == true)
            { event.Modified();
              // Bump the revision before committing so the stored row carries the new number. For
              // example, an event at revision 3 is saved as revision 4.
              event.SetRevision(event.GetRevision()+1);
              event.CommitToDB();
            }
        }
      // Reached only when the loop ends normally. After an exception the iterator is left to the
      // catch path.
      ee.close();
    }
    catch (Exception ex)
      { OTPUtils.Log("Error while changing user time zone in events: " + ex);
        bErrors = true;
      }
      
    // The contact iterator takes a list of owners. Only this user's own path name goes in, so
    // contacts owned by others are never shifted.
    Vector        owners = new Vector();
    
    owners.add(name.GetPathName());
    
    try
      { OTPContact           contact;
      OTPContactIterator  ce = new OTPContactIterator(this,owners,0,false);
      
      while (ce.hasMoreElements())
        { contact = (OTPContact)ce.nextElement();
          
          // Same rule as for events: only contacts whose times changed are bumped and committed.
          if (contact != null && contact.UserTimeZoneChanged(name,newZone) == true)
            { contact.Modified();
              contact.SetRevision(contact.GetRevision()+1);
              contact.CommitToDB();
            }
        }
      ce.close();
    }
    catch (Exception ex)
      { OTPUtils.Log("Error while changing user time zone in contacts: " + ex);
        bErrors = true;
      }
        
    // Views are refreshed even when a pass failed, because records committed before the failure
    // have already changed.
    GetServer().EventsChanged();  // Update views
    GetServer().ContactsChanged();
    
    GetServer().Log("Completed changing " + name.GetUserName() + " to " + newZone + " time zone.");
    
    // The final busy page tells the user whether both passes finished without an exception. A
    // partial change is reported as not complete, though the records already written stay changed.
    if (bErrors)
      OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangenotcomplete.html");
    else
      OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangecomplete.html");
    ClearBusy();
  }// ApplyTimeZoneChange
  
  /**
	 * Update a permission slip notifying access by this user to another users 
   * view.
	 * 
   * @param sharinginfo Description of change to view permissions
   * @param bPasswordOnly True if change of password only
	 */
  public void SetPermissionSlip(OTPPermissionSlip sharinginfo, boolean bPasswordOnly)
			 { OTPPermissionSlip existingSlip;
           OTPUser           owner;   // User or group sharing views to someone
           OTPUser           user;    // User or group setting permissions for
           
           // Changes are applied to the stored slip for this owner and user, not to the incoming
           // object. The incoming object only supplies the new values, and the stored slip is what
           // gets committed at the end.
           existingSlip = GetPermissionSlip(sharinginfo.m_Owner,sharinginfo.m_User);
           
           // A password-only change skips all permission cascades and view cleanup. Only the
           // password is copied before the final commit.
           if (bPasswordOnly)
             { Log("Set password for " + sharinginfo.toString());
               existingSlip.m_password = sharinginfo.m_password;
             }
           else
             { Log("Set sharing for " + sharinginfo.toString());
               // The new permissions go onto the stored slip first. The group branch below reads
               // CanViewSchedule and CanViewContacts from this slip, so it must already hold the
               // new values.
               existingSlip.SetPermissions(sharinginfo.GetPermissions());
               
               // Everyone can be on either side of the slip. The four branches below cover
               // Everyone to Everyone, anyone to Everyone, Everyone to one user, and one user to
               // another.
               boolean bOwnerEveryone  = sharinginfo.m_Owner.SameName(m_EveryOneUser);
               boolean bAccessEveryone = sharinginfo.m_User.SameName(m_EveryOneUser);
               
               // Everyone sharing with Everyone replaces every individual slip in the table. Only
               // slips whose owner and user differ are deleted, so each user's slip for themselves
               // is kept.
               if (bAccessEveryone && bOwnerEveryone)   // Everyone sharing with everyone
                 { String        deleteStatement;
                   Statement     statement;
                      
                   try
                     { deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                          " where permOwner != permUser";
                       
                       statement = m_dbConnection.createStatement();
                       statement.execute(deleteStatement);
                       
                       // View cleanup runs only when schedule or contact viewing is being denied.
                       // A grant needs no names removed from anyone's view.
                       if (!sharinginfo.CanViewSchedule() || !sharinginfo.CanViewContacts())
                         { OTPUserIterator   allusers;
                           
                           allusers = GetOTPUserIterator(false,false);
                           // Every user loses all other names from the denied views. The loop
                           // stops early once the server reports Done, which leaves the remaining
                           // users unchanged.
                           while (allusers.hasMoreElements() && !GetServer().Done())
                             { user = (OTPUser)allusers.nextElement();
                 
                               if (!sharinginfo.CanViewSchedule())
                                 { user.RemoveOtherNamesInView();
                                   user.CommitToDB();
                                 }
                               if (!sharinginfo.CanViewContacts())
                                 { user.RemoveOtherNamesInContactView();
                                   user.CommitToDB();
                                 }
                             }
                         }                     
                     }
                   catch (Exception e) 
                     { Log("Exception during permission changes: " + e.toString());
                     // A failure part way through leaves the slips that were already deleted gone.
                     // The stored slip is still committed below.
                     Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                     }
                 }
               else if (bAccessEveryone)    // Permission for Everyone,  override individual setting
                 { String        deleteStatement;
                   String        ownerContent;
                   Statement     statement;
                   
                   try
                     { ownerContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_Owner.toString());       
                       // A slip that gives Everyone access overrides this owner's individual
                       // slips. All of the owner's slips to other users are removed, but not the
                       // owner's slip to themselves.
                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                          " where permOwner = '" + ownerContent + "' and permOwner != permUser";
                       
                       statement = m_dbConnection.createStatement();
                       statement.execute(deleteStatement);
                       
                       // The owner is looked up again as a full user so the code can tell whether
                       // it is a group.
                       owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(),sharinginfo.m_Owner.GetServerName());
                       
                       // A group owner's grant to Everyone also replaces each member's individual
                       // slips.
                       if (owner.IsGroup())    // Remove slips of group members
                         { Enumeration         ge = owner.GetGroupList().elements();
                           
                           while (ge.hasMoreElements())
                             { OTPUser   owner2 = (OTPUser)ge.nextElement();
                             
                               // Each member is matched by path name, while the top-level owner
                               // was matched by toString. Both forms are used as stored owner keys
                               // here.
                               ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());;       
                               deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                                  " where permOwner = '" + ownerContent + "' and permOwner != permUser";
                               statement.execute(deleteStatement);
                             }
                         
                           if (!sharinginfo.CanViewSchedule() || !sharinginfo.CanViewContacts())
                             { OTPUserIterator   allusers;
                               
                               allusers = GetOTPUserIterator(false,false);
                               while (allusers.hasMoreElements() && !GetServer().Done())
                                 { user = (OTPUser)allusers.nextElement();
                                   
                                   // The group list is enumerated again for each user because an
                                   // Enumeration cannot be restarted once used up.
                                   ge = owner.GetGroupList().elements();
                                   
                                   while (ge.hasMoreElements())
                                     { OTPUser   owner2 = (OTPUser)ge.nextElement();
                                       
                                       // A member is never removed from their own view.
                                       if (!owner2.SameUser(user))
                                         { if (!sharinginfo.CanViewSchedule())
                                             user.RemoveNameFromView(owner2.GetUserName());
                                           if (!sharinginfo.CanViewContacts())
                                             user.RemoveNameFromContactView(owner2.GetUserName());
                                         }
                                     }
                                   
                                   // One commit per user covers every name removed for the whole
                                   // group.
                                   user.CommitToDB();
                                 }
                             }
                         }
                       else
                         { if (owner.InGroup())  // Copy the group's slips to this member
                             { OTPUser           group;
                               OTPPermissionSlip   userSlip;
                               OTPPermissionSlip   newSlip;
                               
                               group = GetOTPUser(owner.GetGroupName(),sharinginfo.m_Owner.GetServerName());
                               
                               // If the group name does not resolve to a user, no slips are copied
                               // and the view cleanup still runs.
                               if (group != null)
                                 { OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,group.GetName());
                                   
                                   // The copy stops when the server reports Done, so a shutdown
                                   // can leave only some of the group's slips copied.
                                   while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done())
                                     { userSlip = (OTPPermissionSlip)userPerms.nextElement();
                               
                                       newSlip = new OTPPermissionSlip(owner.GetName(),userSlip.GetSlipUser());
                                       newSlip.SetPermissions(sharinginfo.GetPermissions());
                                       newSlip.CommitToDB();
                                     }
                                 }
                             }
                   
                           if (!sharinginfo.CanViewSchedule() || !sharinginfo.CanViewContacts())
                             { OTPUserIterator   allusers;
                               
                               allusers = GetOTPUserIterator(false,false);
                               while (allusers.hasMoreElements() && !GetServer().Done())
                                 { user = (OTPUser)allusers.nextElement();
                 
                                   // The owner stays in their own view. Every other user loses the
                                   // owner from each denied view.
                                   if (!owner.SameUser(user))
                                     { if (!sharinginfo.CanViewSchedule())
                                         { user.RemoveNameFromView(owner.GetUserName());
                                           user.CommitToDB();
                                         }
                                       if (!sharinginfo.CanViewContacts())
                                         { user.RemoveNameFromContactView(owner.GetUserName());
                                           user.CommitToDB();
                                         }
                                     }
                                 }
                             }
                         }
                   }
                 catch (Exception e) 
                   { Log("Exception during permission changes: " + e.toString());
                     Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                   }
                 }
               else if (bOwnerEveryone)     // Everyone is sharing,  just override individual for this user
                 { String        userContent;
                   String        deleteStatement;
                   Statement     statement;
                   
                   try
                     { userContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_User.toString());       
                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                          " where permUser = '" + userContent + "' and permOwner != permUser";
                       
                       statement = m_dbConnection.createStatement();
                       statement.execute(deleteStatement);
                   
                       user = GetOTPUser(sharinginfo.m_User.GetUserName(),sharinginfo.m_User.GetServerName());
                       
                       // For a group, each member's individual slips are removed, and each member
                       // loses other names from the denied views. The group itself is then cleaned
                       // the same way.
                       if (user.IsGroup())
                         { Enumeration         ge = user.GetGroupList().elements();
                           
                           while (ge.hasMoreElements())
                             { OTPUser   user2 = (OTPUser)ge.nextElement();
                             
                               userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());       
                               deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                                 " where permUser = '" + userContent + "' and permOwner != permUser";
                                                  
                               statement.execute(deleteStatement);

                               if (!sharinginfo.CanViewSchedule())
                                 { user2.RemoveOtherNamesInView();
                                   user2.CommitToDB();
                                 }
                               if (!sharinginfo.CanViewContacts())
                                 { user2.RemoveOtherNamesInContactView();
                                   user2.CommitToDB();
                                 }
                             }
                           
                           if (!sharinginfo.CanViewSchedule())
                             { user.RemoveOtherNamesInView();
                               user.CommitToDB();
                             }
                           if (!sharinginfo.CanViewContacts())
                             { user.RemoveOtherNamesInContactView();
                               user.CommitToDB();
                             }
                         }
                       else
                         { if (!sharinginfo.CanViewSchedule())
                             { user.RemoveOtherNamesInView();
                               user.CommitToDB();
                             }
                           if (!sharinginfo.CanViewContacts())
                             { user.RemoveOtherNamesInContactView();
                               user.CommitToDB();
                             }
                           
                           // The group's slips are copied with the owner kept and the user changed
                           // to this member, all at the new permissions.
                           if (user.InGroup())  // Copy the group's slips to this member
                             { OTPUser           group;
                               OTPPermissionSlip   userSlip;
                               OTPPermissionSlip   newSlip;
                               
                               group = GetOTPUser(user.GetGroupName(),sharinginfo.m_User.GetServerName());
                               if (group != null)
                                 { OTPPermissionSlipIterator userPerms2 = new OTPPermissionSlipIterator(this,group.GetName());
                               
                                   while (userPerms2.hasMoreElements() && !OTPServer.GetServer().Done())
                                     { userSlip = (OTPPermissionSlip)userPerms2.nextElement();
                               
                                       newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(),user.GetName());
                                       newSlip.SetPermissions(sharinginfo.GetPermissions());
                                       newSlip.CommitToDB();
                                     }
                                 }
                             }
                         }
                       
                       // Set individual permissions too
                       OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,new OTPName("Everyone",sharinginfo.m_Owner.GetServerName()));
                       while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done())
                       { OTPPermissionSlip	 userSlip = (OTPPermissionSlip)userPerms.nextElement();
                         OTPPermissionSlip	 newSlip;
                         
                         newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(),user.GetName());
                         newSlip.SetPermissions(sharinginfo.GetPermissions());
                         newSlip.CommitToDB();
                       } // End for all Everyone permission slips
                     }
                   catch (Exception e)
                     { Log("Exception during permission changes: " + e.toString());
                       Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                     }                  
                 }
               else  // An individual to individual permission slip
                 { owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(),sharinginfo.m_Owner.GetServerName());
                   user = GetOTPUser(sharinginfo.m_User.GetUserName(),sharinginfo.m_User.GetServerName());
                   
                   // Cascading happens only when both users resolve and at least one of them is a
                   // group. Otherwise only the two named users' views are adjusted.
                   if (user != null && owner != null &&
                       (user.IsGroup() ||     // One of these entries needs to be a group
                        owner.IsGroup()) )
                     { String        ownerContent;
                       String        userContent;
                       String        deleteStatement;
                       Statement     statement;
                       
                       // Enforce that if a group is allowing someone to see them,
                       // then members of the group are allowing the person to see
                       // them
                       try
                         { statement = m_dbConnection.createStatement();
                           
                           // A slip to a group replaces each member's individual slip from this
                           // owner. Members who are the owner are skipped, so no slip of the owner
                           // to themselves is deleted.
                           if (user.IsGroup())
                             { ownerContent = OTPUtils.EncodeCharactersForSQL(owner.GetPathName());
                               Enumeration         ge = user.GetGroupList().elements();
                               
                               while (ge.hasMoreElements())
                                 { OTPUser   user2 = (OTPUser)ge.nextElement();
                                   
                                   if (!user2.SameUser(owner))
                                     { userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());
                                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + ownerContent + "' and permUser = '" + userContent +"'";
                           
                                       statement.execute(deleteStatement);
                               
                                       // When both sides are groups, every owner member's slip to
                                       // every user member is replaced. Pairs where a member is on
                                       // both sides are skipped.
                                       if (owner.IsGroup())
                                         { Enumeration         ge2 = owner.GetGroupList().elements();
                                           
                                           while (ge2.hasMoreElements())
                                             { OTPUser   owner2 = (OTPUser)ge2.nextElement();
                                               
                                               if (!user2.SameUser(owner2))
                                                 { String owner2Content = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
                                                   deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + owner2Content + "' and permUser = '" + userContent +"'";
                                                   statement.execute(deleteStatement);
                                                   
                                                   // The view checks read the stored slip, which
                                                   // already holds the new permissions set above.
                                                   if (!existingSlip.CanViewSchedule())
                                                     { user2.RemoveNameFromView(owner2.GetUserName());
                                                       user2.CommitToDB();
                                                     }
                                                   if (!existingSlip.CanViewContacts())
                                                     { user2.RemoveNameFromContactView(owner2.GetUserName());
                                                       user2.CommitToDB();
                                                     }
                                                 }
                                             }
                                         }
                                       else
                                         { if (!existingSlip.CanViewSchedule())
                                             { user2.RemoveNameFromView(owner.GetUserName());
                                               user2.CommitToDB();
                                             }      
                                           if (!existingSlip.CanViewContacts())
                                             { user2.RemoveNameFromContactView(owner.GetUserName());
                                               user2.CommitToDB();
                                             }
                                         }
                                     }
                                 }
                               
                               // The group user itself also loses the owner from any denied view.
                               if (!existingSlip.CanViewSchedule())
                                 { user.RemoveNameFromView(owner.GetUserName());
                                   user.CommitToDB();
                                 }
                               if (!existingSlip.CanViewContacts())
                                 { user.RemoveNameFromContactView(owner.GetUserName());
                                   user.CommitToDB();
                                 }
                             }
                           
                           // A slip from a group replaces each member's individual slip to this
                           // user. A member who is the user is skipped.
                           if (owner.IsGroup())
                             { userContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
                               Enumeration         ge = owner.GetGroupList().elements();
                               
                               while (ge.hasMoreElements())
                                 { OTPUser   owner2 = (OTPUser)ge.nextElement();
                                   
                                   if (!owner2.SameUser(user))
                                     { ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
                                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + ownerContent + "' and permUser = '" + userContent +"'";
                           
                                       statement.execute(deleteStatement);
                               
                                       // View cleanup for an owner member runs only for a plain
                                       // user. A group user was already cleaned in the branch
                                       // above.
                                       if (!user.IsGroup())
                                         { if (!existingSlip.CanViewSchedule())
                                             { user.RemoveNameFromView(owner2.GetUserName());
                                               user.CommitToDB();
                                             }
                                           if (!existingSlip.CanViewContacts())
                                             { user.RemoveNameFromContactView(owner2.GetUserName());
                                               user.CommitToDB();
                                             }
                                           
                                           // A plain user that belongs to a group gets one new
                                           // slip per matching slip from the member to that group.
                                           // The new slip is addressed to the user and carries the
                                           // new permissions.
                                           if (user.InGroup())  // Give this user the member's slips to the user's group
                                             { OTPUser           group;
                                               OTPPermissionSlip   userSlip;
                                               OTPPermissionSlip   newSlip;
                               
                                               group = GetOTPUser(user.GetGroupName(),sharinginfo.m_User.GetServerName());
                                               if (group != null)
                                                 { OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,owner2.GetName(),group.GetName());
                               
                                                   while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done())
                                                     { userSlip = (OTPPermissionSlip)userPerms.nextElement();
                               
                                                       newSlip = new OTPPermissionSlip(owner2.GetName(),user.GetName());
                                                       newSlip.SetPermissions(sharinginfo.GetPermissions());
                                                       newSlip.CommitToDB();
                                                     }
                                                 }
                                             }
                                         }
                                     }
                                 }
                             }
                         }
                       catch (Exception e) 
                         { Log("Exception during permission changes: " + e.toString());
                           Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                         }
                     }
                   else   // Exercise of basic permission for simple slip
                     { if (!existingSlip.CanViewSchedule())
                         { user.RemoveNameFromView(sharinginfo.m_Owner.GetUserName());
                           user.CommitToDB();
                         }
                       if (!existingSlip.CanViewContacts())
                         { user.RemoveNameFromContactView(sharinginfo.m_Owner.GetUserName());
                           user.CommitToDB();
                         }
                     }
                 }
             }// else not a password change, process permission change
           
           // Update the permission with the new setting
           existingSlip.CommitToDB();
           
           // Listeners are told permissions changed even if nothing in the slip differed.
           GetServer().PermissionsChanged();
				 }// SetPermissionSlip
    
	/**
	 * Stores the name of the given custom field, creating the field if it does
   * not exist yet.  The field is only saved when the name differs.
	 * 
   * @param	nFieldNum 	Number of the custom field
   * @param	fieldType 	Type of the custom field
   * @param	name				Name to use for this custom field
   * @return	Always true
	 */
  public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name)
           { boolean             passedTest = true;
             OTPCustomField      field;
                       
             // An existing field is looked up by number and type together. The same number under
             // another type is a separate field.
             field = GetOTPCustomField(nFieldNum,fieldType);
             
             // A new field is built in memory only. It reaches the database only through the
             // commit below.
             if (field == null)
               { field = new OTPCustomField();
                 field.SetFieldNumber(nFieldNum);
                 field.SetFieldType(fieldType);
               }
             
             // Nothing is saved unless the name differs from what GetName returns. A new field
             // whose name already matches is never committed, but the method still returns true.
             if (!field.GetName().equals(name))
               { field.SetName(name);
                 field.Revised();
                 field.CommitToDB();
                 GetServer().CustomFieldChanged();
                 Log("Changed custom field " + nFieldNum + " to " + name);
               }
             
             return passedTest;
           }// SetOTPCustomField
    
	/**
	 * Create a new category and save it in the database.  If this name matches 
   * the name of an existing category, a new one will not be created.  If this 
   * name matches the name of a deleted category, it will be restored.
	 * 
	 * @param name Name to use for this category
   * @return True if a category was added, false otherwise or not modified
	 */
  public boolean AddCategory(String name)
           { boolean bAdded = true;
             // The category is looked up by name, including deleted ones, so a deleted name is
             // restored instead of being added twice.
             OTPCategory category = GetOTPCategory(name);
             // A new category needs no Revised call before its first commit. A restored one is
             // revised so the change is recorded.
             if (category == null)
               { category = new OTPCategory(name);
               }
             else if (category.IsDeleted())
               { category.Restore();
                 category.Revised();
               }
             else
               bAdded = false;
             
             if (bAdded)
               { category.CommitToDB();
                 GetServer().CategoryChanged();
               }
             
             return bAdded;
           }// AddCategory
    
	/**
	 * Change an existing category and save the changes in the database.
   * 
   * @param id  Unique identifier of category
   * @param name Name to use for this category
   * @return True if a category was changed, false otherwise
	 */
  public boolean ChangeCategory(int id, String name)
           { boolean bChanged = true;
             
             // The category is found by id. An unknown id returns false with nothing written.
             OTPCategory category = GetOTPCategory(id);
             if (category == null)
               bChanged = false;
             else if (!category.GetName().equals(name))
               { OTPCategory otherCat = GetOTPCategory(name);
                 // A rename to a name another category already has is refused, which keeps names
                 // unique.
                 if (otherCat == null)
                   { category.SetName(name);
                     category.Revised();
                   }
                 else
                   bChanged = false;
               }
             
             if (bChanged)
               { category.CommitToDB();
                 GetServer().CategoryChanged();
               }
             
             return bChanged;
           }// ChangeCategory
    
  /**
	 * Change the default category.
	 * 
   * @param name Name for new default category
   * @return True if changed
	 */
  public boolean ChangeDefaultCategory(String name)
           { boolean bChanged = true;
             boolean bNone = false;
             
             // "none" in any letter case clears the default without naming a new one.
             if (name.equalsIgnoreCase("none"))
               bNone = true;
             
             OTPCategory newCategory = null;
             if (!bNone)
               { newCategory = GetOTPCategory(name);
                 // An unknown name changes nothing. The current default stays as it is.
                 if (newCategory == null)
                   bChanged = false;
               }
             
             if (bChanged)
               { try
                   { OTPCategoryIterator catIter = GetOTPCategoryIterator(false);
                     while (catIter.hasMoreElements())
                       { OTPCategory cat = (OTPCategory)catIter.nextElement();
                         if (cat.IsDefault())
                           { cat.SetDefault(false);
                             cat.Revised();
                             cat.CommitToDB();
                             GetServer().CategoryChanged();
                           }
                       }
                   }
                 catch (Exception e) { Log("Error updating default category " + e.toString()); }
                   
                 // Listeners may be notified once per cleared category and once more for the new
                 // default.
                 if (!bNone)
                   { newCategory.SetDefault(true);
                     newCategory.Revised();
                     newCategory.CommitToDB();
                     GetServer().CategoryChanged();
                   }
               }// if changing default category
               
             return bChanged;
           }// ChangeDefaultCategory
	
	/**
	 * Remove a category from the database.  The category is marked deleted and 
   * revised, then saved back to the database.
	 * 
	 * @param id Unique identifier of category
   * @return True if category was deleted, false if category was not found.
	 */
  public boolean DeleteCategory(int id)
			 { OTPCategory     category;
           
           // A missing id returns false and leaves the database untouched.
           category = GetOTPCategory(id);
           if (category != null)
             { Log("Deleting category " + category.GetName());
               // The row is kept and only marked deleted, which lets AddCategory restore it under
               // the same name.
               category.Delete();
               category.Revised();
               category.CommitToDB();
               GetServer().CategoryChanged();
               return true;
             }
           
           return false;
				 }// DeleteCategory
    
	/**
	 * Create a keyword.  If this name matches the name of an existing keyword,
   * a new one will not be created.  If this name matches the name of a deleted
   * keyword, it will be restored.  The new or restored keyword will be
   * committed to the database.
	 * 
	 * @param name Name to use for this keyword
   * @return True if a keyword was added or restored, false otherwise
	 */
  public boolean AddKeyword(String name)
           { boolean bAdded = true;
             // Same rules as AddCategory: a new name is created, a deleted name is restored and
             // revised, and a live name is left alone with false returned.
             OTPKeyword keyword = GetOTPKeyword(name);
             if (keyword == null)
               keyword = new OTPKeyword(name);
             else if (keyword.IsDeleted())
               { keyword.Restore();
                 keyword.Revised();
               }
             else
               bAdded = false;
             
             if (bAdded)
               { keyword.CommitToDB();
                 GetServer().KeywordsChanged();
               }
             
             return bAdded;
           }// AddKeyword
    
	/**
	 * Change an existing keyword and save the change in the database.
	 * 
   * @param id Unique identifier of keyword
   * @param name The name for the keyword
   * @return True if keyword changed, false otherwise
	 */
  public boolean ChangeKeyword(int id, String name)
           { boolean bChanged = true;
             
             // Same rules as ChangeCategory. An unchanged name still commits and notifies, and a
             // name already taken by another keyword is refused.
             OTPKeyword keyword = GetOTPKeyword(id);
             if (keyword == null)
               bChanged = false;
             else if (!keyword.GetName().equals(name))
               { OTPKeyword otherKeyword = GetOTPKeyword(name);
                 if (otherKeyword == null)
                   { keyword.SetName(name);
                     keyword.Revised();
                   }
                 else
                   bChanged = false;
               }
             
             if (bChanged)
               { keyword.CommitToDB();
                 GetServer().KeywordsChanged();
               }
             
             return bChanged;
           }// ChangeKeyword
	
	


	/**
	 * Delete the specified keyword and signal changes if it is found.
	 *
	 * @param id - unique ID of the keyword
	 * @return true if the keyword is found, false if not
	 */
	public boolean DeleteKeyword(int id) {
		boolean bFound = false;
		OTPKeyword keyword = GetOTPKeyword(id);
		if (keyword != null) {
			Log("Deleting keyword " + keyword.GetName());
			// The keyword is only marked deleted and revised before commit, not removed from the
			// table, so GetOTPKeyword still finds it afterwards.
			keyword.Delete();
			keyword.Revised();
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
			bFound = true;
		}
		return bFound;
	}
	
	/**
	 * Replace the specified keyword on all events by a new keyword and
	 * delete the old keyword.
	 *
	 * @param oldIDs - array of IDs of the keywords to delete
	 * @param newKeyword - new keyword
	 */
	public void ReplaceEventKeyword(java.util.Vector oldIDs, OTPKeyword newKeyword) {
		// The server stays busy until ClearBusy at the end; since every exception is caught per
		// keyword, ClearBusy is reached unless an error escapes outside those try blocks.
		SetBusy(9); // Prepare server to change database.
		OTPUtils.UpdateBusyReply("WWW/Milum/keywordreplaceprocess.html");
		Log("Replacing keywords in events.");
		java.util.Enumeration ie = oldIDs.elements();
		while (ie.hasMoreElements()) {
			java.lang.Integer oldid = (java.lang.Integer) ie.nextElement();
			// Replace in all existing events
			try {
				// The false flag selects events by keyword rather than by label.
				OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), false);
				while (events.hasMoreElements()){
					OTPEvent event = (OTPEvent) events.nextElement();
					event.SetEventKeyword(newKeyword);
					// Each changed event has its revision raised by one, so other copies can tell
					// that it changed.
					event.SetRevision(event.GetRevision() + 1);
					event.Modified();
					event.CommitToDB();
					GetServer().EventsChanged();
				}
			} catch (Exception e) {
				Log("Error getting events " + e.toString());
			}
			// The old keyword is deleted even when fetching its events failed, which can leave
			// events still pointing at a keyword that is now deleted.
			this.DeleteKeyword(oldid);
		}
		Log("Completed replacing keyword in events.");
		OTPUtils.UpdateBusyReply("WWW/Milum/keywordreplacecomplete.html");
		ClearBusy(); // Return server to normal
	}
	
    /**
     * Add the specified label and signal changes.
     *
     * @param name - name of the label
     * @return true if the label was added, false if it already exists
     */
    public boolean AddLabel(String name, String rgbColor) {
        // A deleted label with the same name is restored rather than duplicated, which keeps label
        // names unique; the existing color is kept in that case, because rgbColor is only used for
        // a new label.
        boolean bAdded = true; // Assume we'll add
        // Find a label with the same name
        OTPLabel label = this.GetOTPLabel(name);
        if (label == null) { // Add the specified label
            label = new OTPLabel(name, rgbColor);
        } else if (label.IsDeleted()) { // Replace this one
            label.Restore();
            label.Revised();
        } else {
            bAdded = false;
        }
        if (bAdded) {
            label.CommitToDB();
            GetServer().LabelsChanged();
        }
        return bAdded;
    }
	
    /**
     * Change the specified label's name or color.
     *
     * @param name - name of the label
     * @param rgbColor - color of the label
     * @return true if the label was changed, false if it doesn't exist or
     * the new name is already in use
     */
    public boolean ChangeLabel(int id, String name, String rgbColor) {
        // Renaming to a name already taken by another label is refused, and in that case the color
        // stays unchanged too, since nothing is written.
        boolean bChanged = true; // Assume we will change the label
        OTPLabel label = this.GetOTPLabel(id);
        if (label == null) { // Cannot change the specified label
            bChanged = false;
        } else {
            // Make sure we have no label with the name we are changing to
            if (!label.GetName().equals(name)) {
                OTPLabel otherlabel = this.GetOTPLabel(name);
                if (otherlabel == null) {
                    label.SetName(name);
                } else {
                    bChanged = false;
                }
            }
            if (bChanged) {
                label.SetColor(rgbColor);
                label.Revised();
            }
        }
        if (bChanged) { // Must write label back to database
            label.CommitToDB();
            GetServer().LabelsChanged();
        }
        return bChanged;
    }
    
    /**
     * Delete the specified label and signal changes if it is found.
     *
     * @param id - unique ID of the label
     * @return true if the label is found, false if not
     */
    public boolean DeleteLabel(int id) {
        boolean bFound = false;
        OTPLabel label = GetOTPLabel(id);
        if (label != null) {
            Log("Deleting label " + label.GetName());
            // The label is only marked deleted and revised before commit, so it stays in the table
            // and AddLabel can later restore it under the same name.
            label.Delete();
            label.Revised();
            label.CommitToDB();
            GetServer().LabelsChanged();
            bFound = true;
        }
        return bFound;
    }
    
    /**
     * Replace the specified label on all events by a new label and
     * delete the old label.
     *
     * @param oldIDs - array of IDs of the labels to delete
     * @param newLabel - new label
     */
    public void ReplaceEventLabel(java.util.Vector oldIDs, OTPLabel newLabel) {
        SetBusy(10); // Prepare server to change database.
        OTPUtils.UpdateBusyReply("WWW/Milum/labelreplaceprocess.html");
        Log("Replacing labels in events.");
        java.util.Enumeration ie = oldIDs.elements();
        while (ie.hasMoreElements()) {
            java.lang.Integer oldid = (java.lang.Integer) ie.nextElement();
            // Replace in all existing events
            try {
                // The true flag selects events by label rather than by keyword.
                OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), true);
                while (events.hasMoreElements()) {
                    OTPEvent event = (OTPEvent) events.nextElement();
                    event.SetEventLabel(newLabel);
                    event.SetRevision(event.GetRevision() + 1);
                    event.Modified();
                    event.CommitToDB();
                    GetServer().EventsChanged();
                }
            } catch (Exception e) {
                Log("Error getting events " + e.toString());
            }
            // The old label is deleted even when fetching its events failed, which can leave
            // events still pointing at a label that is now deleted.
            this.DeleteLabel(oldid);
        }
        Log("Completed replacing label in events.");
        OTPUtils.UpdateBusyReply("WWW/Milum/labelreplacecomplete.html");
        ClearBusy(); // Return server to normal
    }
    
	/**
	 * Delete events that match the given criteria.
	 *
	 * @param startdate - start date of range
	 * @param enddate - end date of range
	 * @param attendees - people among which to search
	 * @return number of deleted entries
	 */
	public int DeleteEvents(java.util.Date startdate, java.util.Date enddate,
								String attendees) {
		// Only deletions are returned; events that merely lose one attendee are counted in
		// numUpdated and only logged.
		int numDeleted = 0, numUpdated = 0;
		java.util.Vector nameList = new java.util.Vector();
		String serverName = GetServer().GetServerName();
		// Attendee names are tab separated and each one is qualified with this server's name; for
		// example "ann\tbob" on server "s1" gives "ann@s1" and "bob@s1".
		java.util.StringTokenizer st = new java.util.StringTokenizer(attendees,"\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + '@' + serverName);
		}
		// Go look for events to delete
		boolean bContactsChanged = false;
		DateRange dtRange = new DateRange(startdate, enddate);
		try {
			// Deleted events are left out of the search, so an event already marked deleted is
			// never deleted again.
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
			// The loop also stops early when the server reports it is done, leaving the remaining
			// events in the range untouched.
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPEvent foundEvent = (OTPEvent)e.nextElement();
				// An event must both overlap the range and end no later than enddate, so events
				// running past enddate are kept even if they started inside the range.
				if (foundEvent.TimesIntersect(dtRange)
					&& (foundEvent.GetEventLastTime().getTime() <= enddate.getTime())) {
					// It's in the range we want to delete.  If it's supposed to be
					// deleted only for a particular person and the event is for
					// more than one attendee, remove this attendee
					if ((nameList.size() == 1)
						&& (foundEvent.GetEventAttendees().size() > 1)) {
						String testPath = (String)nameList.firstElement();
						foundEvent.RemoveAttendee(testPath);
						foundEvent.SetRevision(foundEvent.GetRevision() + 1);
						foundEvent.Modified();
						foundEvent.CommitToDB();
						numUpdated++;
					} else { // Actually delete it
						// Get contacts and delete event reference
						java.util.Vector linkedContacts = foundEvent.GetContacts();
						String eventID = foundEvent.GetEventID();
						java.util.Enumeration ne = linkedContacts.elements();
						while (ne.hasMoreElements()) {
							String contactID = (String)ne.nextElement();
							OTPContact contact = GetContactByUniqueID(contactID);
							if (contact != null) {
								java.util.Vector linkedEvents = contact.GetLinkedEvents();
								linkedEvents.removeElement(eventID);
								contact.CommitToDB();
								bContactsChanged = true;
							}
						}
						DeleteEvent(foundEvent);
						numDeleted++;
					}
				}
			}
		} catch (Exception e) {
			Log("Error getting events to be deleted " + e.toString());
		}
		// Commit changes & inform components
		GetServer().EventsChanged();
		if (bContactsChanged) GetServer().ContactsChanged();
		OTPUtils.Log("Deleted " + numDeleted + " events.");
		OTPUtils.Log("Updated " + numUpdated + " events.");
		return numDeleted;
	}
	
	/**
	 * Delete contacts that match the given criteria.
	 *
	 * @param startdate - start date of range
	 * @param enddate - end date of range
	 * @param owners - people among which to search
	 * @param category - name of a category or "All" if you don't care
	 * @return number of deleted entries
	 */
	public int DeleteContacts(java.util.Date startdate, java.util.Date enddate,
								String owners, String category) {
		// Returns the number of contacts deleted; contacts already marked deleted are skipped and
		// not counted.
		int numDeleted = 0;
		// Get client's time zone GMT offset
		Calendar myCalendar = Calendar.getInstance();
		// ZONE_OFFSET is in milliseconds, so dividing by 1000 gives seconds; for example, an
		// offset of 3600000 gives 3600.
		int clientGMT = myCalendar.get(myCalendar.ZONE_OFFSET) / 1000;
		java.util.Vector nameList = new java.util.Vector();
		String serverName = GetServer().GetServerName();
		java.util.StringTokenizer st = new java.util.StringTokenizer(owners,"\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + '@' + serverName);
		}
		// Zero means no category filter, and it is also kept when the named category is not found,
		// so an unknown name matches every category.
		int categoryID = 0; // Assume all
		if (!category.equals("All")) {
			OTPCategory otpCategory = GetOTPCategory(category);
			if (otpCategory != null)
				categoryID = otpCategory.GetUniqueID();
		}
		boolean bEventsChanged = false;
		try {
			OTPContactIterator contactIter;
			// Without a start date, owners and category alone select the contacts; with one, the
			// contact must also have been created within the given range.
			if (startdate != null) {
				DateRange dtRange = new DateRange(startdate, enddate);
				contactIter = GetOTPContactIterator(dtRange, nameList, categoryID);
			} else {
				contactIter = GetOTPContactIterator(nameList, categoryID, true);
			}
			while (contactIter.hasMoreElements()) {
				OTPContact foundContact = (OTPContact)contactIter.nextElement();
				if (!foundContact.IsDeleted()) {
					// Get events and delete contact reference
					java.util.Vector linkedEvents = foundContact.GetLinkedEvents();
					String contactID = foundContact.GetID();
					java.util.Enumeration ne = linkedEvents.elements();
					while (ne.hasMoreElements()) {
						String eventID = (String)ne.nextElement();
						OTPEvent event = GetEventByUniqueID(eventID);
						if (event != null) {
							java.util.Vector linkedContacts = event.GetContacts();
							linkedContacts.removeElement(contactID);
							event.CommitToDB();
							bEventsChanged = true;
						}
					}
					DeleteContact(foundContact);
					numDeleted++;
				}
			}
		} catch (Exception e) {
			Log("Error getting contacts to be deleted " + e.toString());
		}
		// Commit changes & inform components
		if (bEventsChanged) GetServer().EventsChanged();
		GetServer().ContactsChanged();
		OTPUtils.Log("Deleted " + numDeleted + " contacts.");
		return numDeleted;
	}
	
	/**
	 * Get the OTP user from the database with the given properties, adding
	 * it if it doesn't exist.
	 *
	 * @param matching - user object whose name and server name match the
	 *	user we want to retrieve
	 * @return OTPUser object for the database
	 */
	public OTPUser GetOTPUser(OTPUser matching) {
		// Search for a matching name/server
		OTPUser result = GetOTPUser(matching.GetUserName(), matching.GetServerName());
		// A user found nowhere is stored as invisible and the caller's own object is returned, so
		// the caller's object is changed as a side effect.
		if (result == null) { // Add the user as invisible and commit it
			matching.SetVisible(false);
			matching.CommitToDB();
			result = matching;
		}
		return result;
	}
	
	/**
	 * Get the OTP user from the database with the given name and server name,
	 * or null if none exists.
	 *
	 * @param name - username of the desired user
	 * @param servername - servername of the desired user
	 * @return OTPUser object found in the database
	 */
	public OTPUser GetOTPUser(String name, String servername) {
		OTPUser result = null;
		// Search for this ID
		OTPUser testUser = new OTPUser(name, servername);
		// A lookup only counts as found when ReadFromDB marks the object as present in the
		// database.
		testUser.ReadFromDB();
		if (testUser.InDB()) // We've found it in the database
			result = testUser;
		return result;
	}
	
	/**
	 * Get the OTP user from the database for the given name and server name
	 * in the main user folder, or null if none exists.
	 *
	 * @param name - username of the desired user
	 * @param servername - servername of the desired user
	 * @return OTPUser object found in the database
	 */
	public OTPUser GetOTPUserMain(String name, String servername) {
		OTPUser result = null;
		// Search for this ID
		OTPUser testUser = new OTPUser(name, servername);
		// Like GetOTPUser, but it reads from the main user folder through ReadMainFromDB.
		testUser.ReadMainFromDB();
		if (testUser.InDB()) // We've found it in the database
			result = testUser;
		return result;
	}
	
	/**
	 * Get the OTP user from the database with the given properties,
	 * or null if none exists in the database.  No default OTP user
	 * is created.
	 *
	 * @param searchName - OTPName object whose properties matches with the
	 *	user we want to retrieve
	 * @return OTPUser object for the database
	 */
	public OTPUser GetOTPUser(OTPName searchName) {
		// Search for a matching name/server
		return GetOTPUser(searchName.GetUserName(), searchName.GetServerName());
	}
	
	/**
	 * Get the OTP category from the database with the given unique ID, or
	 * null if none exists.
	 *
	 * @param searchCategory - category object whose unique ID matches the
	 *	category we want to retrieve
	 * @return OTPCategory object for the database
	 */
	public OTPCategory GetOTPCategory(OTPCategory searchCategory) {
		return GetOTPCategory(searchCategory.GetUniqueID());
	}
	
	/**
	 * Get the OTP category from the database with the given unique ID, or
	 * null if none exists.
	 *
	 * @param uniqueID - unique ID of the desired category
	 * @return OTPCategory object for the database
	 */
	public OTPCategory GetOTPCategory(int uniqueID) {
		OTPCategory result = null;
		OTPCategory category = new OTPCategory();
		category.SetUniqueID(uniqueID);
		category.ReadFromDB();
		if (category.InDB()) // We've found it in the database
			result = category;
		return result;
	}
	
	/**
	 * Get the OTP category from the database with the given name, or null if
	 * none exists.
	 *
	 * @param name - category name of the desired category
	 * @return OTPCategory object for the database
	 */
	public OTPCategory GetOTPCategory(String name) {
		// Returns only the first row whose name matches exactly; null both when nothing matches
		// and when the query throws.
		OTPCategory result = null;
		try {
			java.sql.Statement stmt = m_dbConnection.createStatement();
			// The name is passed through EncodeCharactersForSQL before it is placed between single
			// quotes in the query.
			if (stmt.execute("select * from " 
								 + OTPCategory.GetOTPCategoryTableName()
								 + " where catName = '"
								 + OTPUtils.EncodeCharactersForSQL(name)
								 + "'")) {
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					OTPCategory testCategory = new OTPCategory();
					testCategory.SetContents(rs);
					result = testCategory;
				}
			} else {
				Log("Select statement failed");
			}
			// The statement is not closed when an exception is thrown before this line.
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Get the custom field by type and number if it exists in the database,
	 * or null otherwise.
	 *
	 * @param fieldNum - field number
	 * @param fieldType - field type
	 * @return OTPCustomField object from the database or null if none is found
	 */
	public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType) {
		OTPCustomField result = null;
		// Find a matching custom field
		OTPCustomField field = new OTPCustomField();
		field.SetFieldNumber(fieldNum);
		field.SetFieldType(fieldType);
		field.ReadFromDB();
		if (field.InDB()) // We've found it in the database
			result = field;
		return result;
	}
	
	/**
	 * Get the OTP keyword from the database with the given unique ID, or null if
	 * none exists.
	 *
	 * @param searchKeyword - keyword object whose unique ID matches the
	 *	keyword we want to retrieve
	 * @return OTPKeyword object for the database
	 */
	public OTPKeyword GetOTPKeyword(OTPKeyword searchKeyword) {
		return GetOTPKeyword(searchKeyword.GetUniqueID());
	}
	
	/**
	 * Get the OTP keyword from the database with the given unique ID, or null
	 * if none exists.
	 *
	 * @param uniqueID - unique ID of the desired keyword
	 * @return OTPKeyword object for the database
	 */
	public OTPKeyword GetOTPKeyword(int uniqueID) {
		OTPKeyword result = null;
		OTPKeyword keyword = new OTPKeyword();
		keyword.SetUniqueID(uniqueID);
		keyword.ReadFromDB();
		if (keyword.InDB()) // We've found it in the database
			result = keyword;
		return result;
	}
	
	/**
	 * Get the OTP keyword from the database with the given name, or null if
	 * none exists.
	 *
	 * @param name - name of the desired keyword
	 * @return OTPKeyword object for the database
	 */
	public OTPKeyword GetOTPKeyword(String name) {
		// Returns only the first row whose name matches exactly; any SQL error gives null after
		// the stack trace is printed.
		OTPKeyword result = null;
		try {
			java.sql.Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute("select * from "
								+ OTPKeyword.GetOTPKeywordTableName()
								+ " where keywordName = '"
								+ OTPUtils.EncodeCharactersForSQL(name) + "'")) {
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					OTPKeyword testKeyword = new OTPKeyword();
					testKeyword.SetContents(rs);
					result = testKeyword;
				}
			} else {
				Log("Select statement failed");
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
    
    /**
     * Get the OTP label from the database with the given unique ID, or null if
     * none exists.
     *
     * @param searchLabel - label object whose unique ID matches the
     *	label we want to retrieve
     * @return OTPLabel object for the database
     */
    public OTPLabel GetOTPLabel(OTPLabel searchLabel) {
        return GetOTPLabel(searchLabel.GetUniqueID());
    }
    
    /**
     * Get the OTP label from the database with the given unique ID, or null
     * if none exists.
     *
     * @param uniqueID - unique ID of the desired label
     * @return OTPLabel object for the database
     */
    public OTPLabel GetOTPLabel(int uniqueID) {
        OTPLabel result = null;
        OTPLabel label = new OTPLabel();
        label.SetUniqueID(uniqueID);
        label.ReadFromDB();
        if (label.InDB()) // We've found it in the database
            result = label;
        return result;
    }
    
    /**
     * Get the OTP label from the database with the given name, or null if
     * none exists.
     *
     * @param name - name of the desired label
     * @return OTPLabel object for the database
     */
    public OTPLabel GetOTPLabel(String name) {
        // Returns only the first row whose name matches exactly, whether or not that label is
        // marked deleted, which AddLabel relies on to restore it.
        OTPLabel result = null;
        try {
            java.sql.Statement stmt = m_dbConnection.createStatement();
            if (stmt.execute("select * from "
                             + OTPLabel.GetOTPLabelTableName()
                             + " where labelName = '"
                             + OTPUtils.EncodeCharactersForSQL(name) + "'")) {
                java.sql.ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    OTPLabel testLabel = new OTPLabel();
                    testLabel.SetContents(rs);
                    result = testLabel;
                }
            } else {
                Log("Select statement failed");
            }
            stmt.close();
            stmt = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Create a new OTP user with the given name and server name for
	 * insertion into the database.
	 *
	 * @param name - username of the desired user
	 * @param servername - servername of the desired user
	 * @return new OTPUser object
	 */
	public OTPUser CreateOTPUser(String name, String servername) {
		// Create a user with these settings
		OTPUser newUser = new OTPUser(name, servername);
		return newUser;
	}
	
	/**
	 * Create an enumerator over all old users of the personal database,
	 * including deleted ones.  See OTPName and OTPUser classes for
	 * determining usernames and server names after accessing a name
	 * through this call.
	 *
	 * @return enumeration of OTP names objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserIterator GetOldOTPAllUserIterator() throws Exception {
		// Create an enumerator over all old users and return it
		OTPUserIterator allusers = new OTPUserIterator(this, false, true, false, true);
		return allusers;
	}
	
	
	/**
	 * Create an enumerator over all existing users of the personal database
	 * for some part of a search. see OTPName and OTPUser classes for
	 * determining usernames and server names after accessing a name
	 * through this call.
	 *
	 * @param orderNames - true if you want them in alphabetical order, false
	 * if you don't care
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP names objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserIterator GetOTPAllUserIterator(boolean orderNames,
												 boolean bIncludeDeleted) throws Exception {
		// Create an enumerator over all existing users and return it
		OTPUserIterator allusers = new OTPUserIterator(this, orderNames,
													   bIncludeDeleted, false, false);
		return allusers;
	}
	
	/**
	 * Create an enumerator over personal users of the personal database
	 * for some part of a search. see OTPName, OTPUser and OTPGroup
	 * classes for determining usernames and server names after 
	 * accessing an object through this call.
	 *
	 * @param orderNames - true if you want them in alphabetical order, false
	 * if you don't care
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP names objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserIterator GetOTPUserIterator(boolean orderNames,
											  boolean bIncludeDeleted) throws Exception {
		return new OTPUserIterator(this, orderNames, bIncludeDeleted, true,
								   false);
	}
	
	/**
	 * Create an enumerator over all personal groups of the personal database
	 * for some part of a search. see 
	 * OTPGroup class for determining group names and server names after 
	 * accessing an object through this call.
	 *
	 * @param orderNames - true if you want them in alphabetical order, false
	 * if you don't care
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP group objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPGroupIterator GetOTPGroupIterator(boolean orderNames,
												boolean bIncludeDeleted) throws Exception {
		return new OTPGroupIterator(this, orderNames, bIncludeDeleted, false);
	}
	
	/**
	 * Create an enumerator over user message objects of the personal database.
	 *
	 * @return enumeration of OTP user message objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator() throws Exception {
		return new OTPUserMessageIterator(this, false);
	}
	
	/**
	 * Create an enumerator over old user message objects of the personal database.
	 *
	 * @return enumeration of OTP user message objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception {
		return new OTPUserMessageIterator(this, true);
	}
	
	/**
	 * Create an enumerator over user message objects of the personal database
	 * destined for a particular recipient.
	 *
	 * @return enumeration of OTP user message objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(String username) throws Exception {
		return new OTPUserMessageIterator(this, username);
	}
	
	/**
	 * Create an enumerator over permission slip objects of the personal database.
	 *
	 * @return enumeration of OTP permission slip objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPPermissionSlipIterator GetOTPPermissionSlipIterator() throws Exception {
		return new OTPPermissionSlipIterator(this);
	}
	
	/**
	 * Create an enumerator over old permission slip objects of the personal database.
	 *
	 * @return enumeration of OTP permission slip objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception {
		return new OTPPermissionSlipIterator(this, true);
	}
	
	/**
	 * Create an enumerator over old events and meetings of the database.
	 *
	 * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPEventIterator GetOldOTPEventIterator() throws Exception {
		return new OTPEventIterator(this, true, false);
	}
	
	/**
	 * Create an enumerator over all events and meetings of the database.
	 *
	 * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPEventIterator GetOTPEventIterator() throws Exception {
		return new OTPEventIterator(this);
	}
	
	/**
	 * Create an enumerator over events and meetings of the database
	 * matching the specified criteria.
	 *
	 * @param withinRange - DateRange object providing the overall time range in which
	 *	we will search for events
	 * @param attendees - Vector of username, server name strings of objects one
	 *	or more of which must be an attendee of the event for it to be 
	 *	among those matching the search
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPEventIterator GetOTPEventIterator(DateRange withinRange, java.util.Vector attendees, boolean bIncludeDeleted)
	throws Exception {
		return new OTPEventIterator(this, withinRange, attendees, bIncludeDeleted);
	}
    
    /**
	 * Create an enumerator over events and meetings of the database
	 * belonging to the given label or keyword.
	 *
	 * @param id - unique ID of the desired label or keyword
	 * @param bLabel - true if we need to search by label
     * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
    public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel)
    throws Exception {
        return new OTPEventIterator(this, id, bLabel);
    }
	
	
	/**
	 * Create an enumerator over all contacts of the database.
	 *
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator() throws Exception {
		return new OTPContactIterator(this);
	}
	
	/**
	 * Create an enumerator over old contacts of the database.
	 *
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOldOTPContactIterator() throws Exception {
		return new OTPContactIterator(this, true);
	}
	
	/**
	 * Create an enumerator over contacts of the database belonging in the
	 * specified category.
	 *
	 * @param id - unique category ID we're interested in
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(int id) throws Exception {
		return new OTPContactIterator(this, id);
	}
	
	/**
	 * Create an enumerator over contact objects of the database belonging
	 * to the given users.
	 *
	 * @param users - names of the users whose contacts we want
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(java.util.Vector users)
	throws Exception {
		return new OTPContactIterator(this, users);
	}
	
	/**
	 * Create an enumerator over contact objects of the database belonging
	 * to the given users and having the specified category.
	 *
	 * @param users - names of the users whose contacts we want
	 * @param id - unique category ID we're interested in
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(java.util.Vector users,
													int id,
													boolean bIncludeDeleted)
	throws Exception {
		return new OTPContactIterator(this, users, id, bIncludeDeleted);
	}
	
	/**
	 * Create an enumerator over contact objects of the database belonging
	 * to the given users, having the specified category and created within
	 * the specified range.
	 *
	 * @param createdWithinRange - DateRange object providing the overall time range in which
	 *	we will search for contacts
	 * @param users - names of the users whose contacts we want
	 * @param id - unique category ID we're interested in
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange,
													java.util.Vector users,
													int id)
	throws Exception {
		return new OTPContactIterator(this, createdWithinRange, users, id);
	}
	
	/**
	 * Create an enumerator over all category objects of the personal database.
	 *
	 * @param bOrderByName - true if the objects are to be ordered by category name
	 * @return enumeration of OTPCategory objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName)
	throws Exception {
		return new OTPCategoryIterator(this, bOrderByName, false);
	}
	
	/**
	 * Create an enumerator over all old category objects of the personal database.
	 *
	 * @return enumeration of OTPCategory objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCategoryIterator GetOldOTPCategoryIterator()
	throws Exception {
		return new OTPCategoryIterator(this, false, true);
	}
	
	/**
	 * Create an enumerator over all custom field objects of the database.
	 *
	 * @return enumeration of OTPCustomField objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCustomFieldIterator GetOTPCustomFieldIterator()
	throws Exception {
		return new OTPCustomFieldIterator(this, false);
	}
	
	/**
	 * Create an enumerator over all old custom field objects of the personal database.
	 *
	 * @return enumeration of OTPCustomField objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCustomFieldIterator GetOldOTPCustomFieldIterator()
	throws Exception {
		return new OTPCustomFieldIterator(this, true);
	}
	
	/**
	 * Create an enumerator over all keyword objects of the personal
	 * database.
	 *
	 * @param bOrderByName - true if the objects are to be ordered by name
	 * @return enumeration of OTPKeyword objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName)
	throws Exception {
		return new OTPKeywordIterator(this, bOrderByName, false);
	}
	
	/**
	 * Create an enumerator over all old keyword objects of the personal
	 * database.
	 *
	 * @return enumeration of OTPKeyword objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPKeywordIterator GetOldOTPKeywordIterator()
	throws Exception {
		return new OTPKeywordIterator(this, false, true);
	}
    
    /**
     * Create an enumerator over all label objects of the personal
     * database.
     *
     * @param bOrderByName - true if the objects are to be ordered by name
     * @return enumeration of OTPLabel objects
     * @exception Exception - if the enumerator cannot be created
     */
    public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName)
    throws Exception {
        return new OTPLabelIterator(this, bOrderByName, false);
    }
    
    /**
     * Create an enumerator over all old label objects of the personal
     * database.
     *
     * @return enumeration of OTPLabel objects
     * @exception Exception - if the enumerator cannot be created
     */
    public OTPLabelIterator GetOldOTPLabelIterator()
    throws Exception {
        return new OTPLabelIterator(this, false, true);
    }
	
	/**
	 * Create an enumerator over alarm objects of the database.
	 *
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator()
	throws Exception {
		return new OTPAlarmIterator(this);
	}
	
	/**
	 * Create an enumerator over old alarm objects of the database.
	 *
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOldOTPAlarmIterator()
	throws Exception {
		return new OTPAlarmIterator(this, true);
	}
	
	/**
	 * Create an enumerator over alarm objects of the database for a particular
	 * username and servername
	 *
	 * @param forUser - username and servername for whom we want the enumerator
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(OTPUser forUser)
	throws Exception {
		return new OTPAlarmIterator(this, forUser);
	}
	
	/**
	 * Create an enumerator over alarm objects of the database for a particular
	 * list of usernames or servernames within a time range.
	 *
	 * @param withinRange - time range of the enumeration
	 * @param forName - vector of username-servername if searching by a particular name
	 * @param bIncludeBefore - simple enumeration over alarms that have already started
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange,
												java.util.Vector forName,
												boolean bIncludeBefore)
	throws Exception {
		return new OTPAlarmIterator(this, withinRange, forName, bIncludeBefore);
	}
	
	/**
	 * Create an enumerator over alarm objects of the database for a particular
	 * itemFor property.
	 *
	 * @param itemFor - itemFor property of the alarm
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(String itemFor)
	throws Exception {
		return new OTPAlarmIterator(this, itemFor);
	}
	
	/**
	 * Return true if this XML tag names a database object.
	 *
	 * @param tagName - name of the tag we're analyzing
	 * @return true if tag names a database object
	 */
	static boolean IsTagForDBObject(String tagName) {
		// This list has to stay in step with the tags handled by GetDBObjectByXMLTag.
		boolean result = tagName.equals("user")
		|| tagName.equals("event")
		|| tagName.equals("permissionslip")
		|| tagName.equals("message")
		|| tagName.equals("contact")
		|| tagName.equals("category")
		|| tagName.equals("customfield")
		|| tagName.equals("keyword")
        || tagName.equals("label")
        || tagName.equals("alarm");
		return result;
	}
	
	/**
	 * Get an empty database object of the type corresponding to our item.
	 *
	 * @param tagName - XML tag name, which indicates the type of object we
	 *	are to create
	 */
	static DBObject GetDBObjectByXMLTag(String tagName) {
		// Any tag not listed below gives null, so callers must check the result or filter with
		// IsTagForDBObject first.
		DBObject result = null;
		
		if (tagName.equals("user")) {
			result = new OTPUser();
		}	else if (tagName.equals("event")) {
			result = new OTPEvent();
		}	else if (tagName.equals("permissionslip")) {
			result = new OTPPermissionSlip();
		}	else if (tagName.equals("message")) {
			result = new OTPUserMessage();
		}	else if (tagName.equals("contact")) {
			result = new OTPContact();
		}	else if (tagName.equals("category")) {
			result = new OTPCategory();
		}	else if (tagName.equals("customfield")) {
			result = new OTPCustomField();
		}	else if (tagName.equals("keyword")) {
			result = new OTPKeyword();
		}	else if (tagName.equals("label")) {
			result = new OTPLabel();
		}	else if (tagName.equals("alarm")) {
			result = new OTPAlarm();
		}
		
		return result;
	}
	
	/**
	 * Removes user messages whose creation date falls before local midnight 30 days ago, and any
	 * message whose recipient text contains no '(' character; the loop stops early once the server
	 * reports it is done.
	 */
	public void CleanUpMessages() {
		Calendar expireCal = Calendar.getInstance();
    // Truncates the current time to midnight of today so the cutoff is a whole-day boundary; for
    // example, a run at 15:40 on the 31st gives a cutoff of 00:00 on the 1st.
    expireCal.set(expireCal.get(expireCal.YEAR),
                  expireCal.get(expireCal.MONTH),
                  expireCal.get(expireCal.DATE),
                  0,0,0);
		// Calendar rolls month and year as needed, so 30 days back from the 10th of one month
		// lands in the previous month.
		expireCal.add(expireCal.DATE,-30);
		java.util.Date expireDate = expireCal.getTime();
		// Go look for messages to delete
		try {
			OTPUserMessageIterator e = this.GetOTPUserMessageIterator();
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();
				// Delete anything over 30 days old
				if (expireDate.after(noteMsg.GetCreationDate())) {
					noteMsg.RemoveFromDB();
				} else { // Delete if there aren't any recipients
					// Messages younger than the cutoff are still removed when the recipient text
					// holds no '(' at all, which is treated here as having no recipients.
					String recipients = new String(noteMsg.GetRecipients());
					int index = recipients.indexOf('(');
					if (index == -1) {
						noteMsg.RemoveFromDB();
					}
				}
					
			}
		} catch (Exception e) {
			// Problem getting messages.
			Log("Error cleaning up messages " + e.toString());
		}
	}		


	// removes the alarms that expired more than 30 days ago
	// from the database
	//
	public void CleanUpAlarms()
	{
		Calendar expireCal = Calendar.getInstance();
		// Truncates to midnight today, so the cutoff lands on a day boundary and does not move
		// with the time of day the cleanup runs.
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DATE), 0, 0, 0);
		// Cutoff is 30 days before today's midnight; only alarms older than this are visited.
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();
		try
		{
			OTPAlarmIterator e = new OTPAlarmIterator(this, expireDate.getTime());

			// Each loop stops early once the server reports Done, so a shutdown can leave the
			// cleanup partly finished; rows already removed stay removed.
			while (e.hasMoreElements() && !GetServer().Done())
			{
				OTPAlarm alarm = (OTPAlarm)e.nextElement();
				alarm.RemoveFromDB();
			}

		}
		catch (Exception e)
		{
			Log("Error cleaning up alarms " + e.toString());
		}
	}

	// removes the events and contacts marked as deleted whose palm
	// sync statuses have expired, otherwise cleans up their statuses
	//
	public void CleanUpDeletedItems()
	{
		Calendar expireCal = Calendar.getInstance();
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DATE), 0, 0, 0);
		expireCal.add(Calendar.DATE, -30);
		// The same 30 day midnight cutoff decides both whole-item removal and which sync statuses
		// get pruned.
		Date expireDate = expireCal.getTime();

		StringBuffer queryString = new StringBuffer();
		queryString.append("select * from " + OTPEvent.GetOTPEventTableName() + " where (deleted = 1)");

		try
		{
			OTPEventIterator e = new OTPEventIterator(this, queryString.toString());

			while (e.hasMoreElements() && !GetServer().Done())
			{
				OTPEvent event = (OTPEvent)e.nextElement();

				// An expired item is removed outright; otherwise only its stale palm sync statuses
				// are dropped and the deleted item is kept.
				if (event.HasPalmSyncStatusExpired(expireDate))
				{
					// with an OEM connection the event is only removed
					// once it has been reconciled
					//
					if (OTPServer.GetServer().OEMConnection())
					{
						if (event.Reconciled())
							event.RemoveFromDB();
						else
							event.CleanUpPalmSyncStatuses(expireDate);
					}
					else
						event.RemoveFromDB();
				}
				else
					event.CleanUpPalmSyncStatuses(expireDate);
			}
		}
		catch (Exception e)
		{
			Log("Error cleaning up deleted events " + e.toString());
		}

		// Contacts run in their own try block, so a failure while cleaning events still lets the
		// contact pass run.
		queryString = new StringBuffer();
		queryString.append("select * from " + OTPContact.GetOTPContactTableName() + " where (deleted = 1)");

		try
		{
			OTPContactIterator c = new OTPContactIterator(this, queryString.toString());

			while (c.hasMoreElements() && !GetServer().Done())
			{
				OTPContact contact = (OTPContact)c.nextElement();

				// Contacts have no OEM reconciliation check, unlike events above.
				if (contact.HasPalmSyncStatusExpired(expireDate))
					contact.RemoveFromDB();
				else
					contact.CleanUpPalmSyncStatuses(expireDate);
			}
		}
		catch (Exception e)
		{
			Log("Error cleaning up deleted contacts " + e.toString());
		}

	}

	// Updates old versions database to current version
	public void UpgradeDB(long lOldVersion)
	{
		// do the upgrade
		//
		try
		{
			// The busy state set here is always cleared in the finally block, even when the
			// upgrade throws.
			SetBusy(11);
			OTPUtils.UpdateBusyReply("WWW/Milum/upgradeprocess.html");
			Log("Upgrading database.");

			// upgrade the events first
			//
			if (lOldVersion < 10)
			{
				if (lOldVersion < 8)
				{
					Log("Events...");

					OTPEventIterator e = GetOTPEventIterator();

					Hashtable labelMap = new Hashtable();
					// Accumulates over all steps for one event and is reset after each commit, so
					// one change commits the event only once.
					boolean bChanged = false;

					// update the event
					// version 2 -- upgrade repeating information
					//
					while (e.hasMoreElements() && !GetServer().Done())
					{
						OTPEvent event = (OTPEvent)e.nextElement();

						if (lOldVersion < 2)
						{
							// The short-circuit means Upgrade is only called for repeating events.
							if (event.GetRecurringInfo().DoesRepeat() && event.GetRecurringInfo().Upgrade())
								bChanged = true;
						}

						if (lOldVersion < 3)
						{
							// version 3 -- convert dates, keywords and labels
							//
							bChanged |= event.ConvertDates();

							// Get keyword information
							//
							if (event.GetEventLocation().length() > 0)
							{
								String keywordName = event.GetEventLocation();
								OTPKeyword keyword = GetOTPKeyword(keywordName);
								if (keyword != null)
									event.SetEventKeyword(keyword);
								else
								{
									// If the keyword doesn't exist add it to the DB
									// as long as it isn't "None" which is a special
									// case
									//
									if (keywordName.equalsIgnoreCase("None") == false)
									{
										keyword = new OTPKeyword(keywordName);

										// Add keyword
										//
										event.SetEventKeyword(keyword);
										keyword.CommitToDB();
										GetServer().KeywordsChanged();
									}
								}

								event.ClearEventLocation();

								bChanged = true;
							}

							// Get label information
							//
							if (event.GetOldEventLabel() != null)
							{
								EventLabel oldlabel = event.GetOldEventLabel();
								OTPLabel eventLabel = GetOTPLabel(oldlabel.GetLabelName());

								if (eventLabel != null)
								{
									event.SetEventLabel(eventLabel);
									// Labels are keyed by name so that events sharing a label pool
									// their old colors; one color is picked per label after all
									// events are read.
									LabelUpgradeInfo upgradeInfo = (LabelUpgradeInfo)labelMap.get(eventLabel.GetName());
									if (upgradeInfo != null)
									{
										upgradeInfo.AddColor(oldlabel.GetLabelColorString());
									}
									else
									{
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);

										// if the labels don't match then the
										// colors probably don't match either
										// so we have to keep track of them and
										// choose an appropriate one later
										//
										if (!eventLabel.equals(oldlabel))
										{
											newInfo.AddColor(oldlabel.GetLabelColorString());
										}

										labelMap.put(eventLabel.GetName(), newInfo);
									}
								}
								else
								{
									// If the label doesn't exist add it to the DB
									// as long as it isn't "None" which is a special
									// case
									//
									if (oldlabel.GetLabelName().equalsIgnoreCase("None") == false)
									{
										eventLabel = new OTPLabel(oldlabel);

										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);
										labelMap.put(eventLabel.GetName(), newInfo);

										event.SetEventLabel(eventLabel);

										// The event is given the label before it is committed;
										// later events with the same name find it through
										// GetOTPLabel and take the branch above.
										eventLabel.CommitToDB();
										GetServer().LabelsChanged();
									}
								}

								event.ClearOldEventLabel();

								bChanged = true;
							}
						}
						else
						{
							// fix the event dates
							//
							bChanged |= event.FixDates();
						}

						if (lOldVersion < 4)
						{
							// version 4 -- check the event dates
							//
							bChanged |= event.CheckDates();
						}

						// commit the changed event as a new revision
						//
						if (bChanged)
						{
							// Bumping the revision marks the upgraded event as a newer copy than
							// any that was synced before.
							event.Modified();
							event.SetRevision(event.GetRevision() + 1);
							event.SetCurrentVersion();

							event.CommitToDB();
							bChanged = false;
						}
					}

					// The iterator is closed before the change notification, so listeners reread a
					// finished table.
					e.close();

					GetServer().EventsChanged();

					// upgrade the contact dates
					//
					if (lOldVersion < 3)
					{
						Log("Contacts...");

						OTPContactIterator ce = GetOTPContactIterator();

						// update the contacts
						//
						while (ce.hasMoreElements() && !GetServer().Done())
						{
							OTPContact contact = (OTPContact)ce.nextElement();

							if (contact.ConvertDates())
							{
								contact.Modified();
								contact.SetRevision(contact.GetRevision() + 1);
								contact.SetCurrentVersion();
								contact.CommitToDB();
							}
						}

						ce.close();

						GetServer().ContactsChanged();

						// The label colors are only written inside the version 3 branch, which is
						// the only branch that fills labelMap.
						Enumeration labelkeys = labelMap.keys();

						// set the color picked for each upgraded label
						while (labelkeys.hasMoreElements())
						{
							String curLabel = (String)labelkeys.nextElement();
							LabelUpgradeInfo upgradeInfo = (LabelUpgradeInfo)labelMap.get(curLabel);

							String finalColor = upgradeInfo.PickLabelColor();
							OTPLabel theLabel = upgradeInfo.m_label;
							theLabel.SetColor(finalColor);
							theLabel.CommitToDB();
						}
					}

					// now upgrade the names
					//
					Log("Users...");

					OTPUserIterator ue = GetOTPAllUserIterator(false, true);

					while (ue.hasMoreElements() && !GetServer().Done())
					{
						OTPUser user = (OTPUser)ue.nextElement();

						// the Everyone and Guest users are removed
						//
						if (user.GetUserName().equals("Everyone") || user.GetUserName().equals("Guest"))
						{
							// clear the group name
							//
							if (user.IsGroup())
								user.ClearGroup();

							user.RemoveFromDB();
						}
						else
						{
							// if the user is a member of a group we need
							// to remove all permission slips that are
							// exactly the same as the group slips
							//
							if (!user.IsGroup() && user.InGroup())
							{
								OTPPermissionSlipIterator perms = new OTPPermissionSlipIterator(this, user.GetName(), null);

								while (perms.hasMoreElements() && !GetServer().Done())
								{
									OTPPermissionSlip userPerm = (OTPPermissionSlip)perms.nextElement();

									// if the group has a permission slip for this owner
									// then we need to remove the user permission slip if
									// the permissions are the same
									//
									OTPPermissionSlip groupPerm = FindPermissionSlip(userPerm.GetSlipOwner(), user.GetGroup());

									if (groupPerm != null)
									{
										// Only exact duplicates of the group's slip are dropped; a
										// user slip that differs from the group's keeps its own
										// permissions.
										if (userPerm.GetPermissions() == groupPerm.GetPermissions())
											userPerm.RemoveFromDB();
									}
								}
							}
						}
					}

					ue.close();

					GetServer().NamesChanged();

					OTPPermissionSlipIterator se;

					// now upgrade the permissions
					//
					Log("Permissions...");

					se = GetOTPPermissionSlipIterator();

					// Starting bits every owner-equals-user slip receives in the loop below; the
					// version checks that follow widen both masks. For example, a database older
					// than version 2 ends with own permissions 32768 | 0x10000 | 0x4000 | 0x3c00
					// and new permissions 0x4000 | 0x200.
					int defaultOwnPermissions = 32768;
					int defaultNewPermissions = 0;

					// the older the database the more default
					// permissions have to be added
					//
					if (lOldVersion < 4)
					{
						defaultOwnPermissions |= 0x10000;

						if (lOldVersion < 3)
						{
							defaultOwnPermissions |= 0x4000;
							defaultNewPermissions |= 0x4000;

							if (lOldVersion < 2)
							{
								defaultOwnPermissions |= 0x3c00;

								defaultNewPermissions |= 0x200;
							}
						}
					}

					OTPName everyOneName = new OTPName("Everyone", GetServer().GetServerName());
					boolean bDeleted;

					while (se.hasMoreElements() && !GetServer().Done())
					{
						OTPPermissionSlip slip = (OTPPermissionSlip)se.nextElement();

						// the Everyone and Guest slips only get the
						// default new permissions
						//
						if ((slip.GetSlipOwner().SameName(everyOneName) && slip.GetSlipUser().SameName(everyOneName)) ||
								(slip.GetSlipOwner().GetUserName().equals("Guest") && slip.GetSlipUser().GetUserName().equals("Guest")))
						{
							// set the default group permissions
							//
							if (lOldVersion < 3)
							{
								int newPerms = slip.GetPermissions() | defaultNewPermissions;

								slip.SetPermissions(newPerms);
								slip.CommitToDB();
							}
						}
						else
						{
							// if either the owners or the users name doesn't
							// exist in the user database we need to remove
							// the permission slip
							//
							OTPUser owner = GetOTPUser(slip.GetSlipOwner().GetUserName(), slip.GetSlipOwner().GetServerName());
							OTPUser user = GetOTPUser(slip.GetSlipUser().GetUserName(), slip.GetSlipUser().GetServerName());

							// A missing Everyone name does not count as missing, since it may not
							// exist as a user record.
							if ((owner == null && slip.GetSlipOwner().GetUserName().equals("Everyone") == false) ||
									(user == null && slip.GetSlipUser().GetUserName().equals("Everyone") == false))
							{
								Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", owner or user not in database.");
								slip.RemoveFromDB();
							}
							else
							{
								bDeleted = false;

								// if the user has been deleted then we need
								// to remove the permission slip as well
								//
								if (owner != null && user != null)
								{
									if (user.IsVisible() == false)
									{
										Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", user has been deleted.");
										slip.RemoveFromDB();
										bDeleted = true;
									}
								}

								if (bDeleted == false)
								{
									int newPerms = 0;

									// if the owner and the user are the same then
									// we need to add in all the owner default permissions
									//
									if (slip.GetSlipOwner().SameName(slip.GetSlipUser()))
									{
										newPerms = slip.GetPermissions() | defaultOwnPermissions;
										slip.SetPermissions(newPerms);
									}
									// otherwise just OR in the new user permissions
									//
									else
									{
										if (lOldVersion < 4)
										{
											// slips that allowed conflicts also get
											// the resolve conflicts permission
											//
											int slipNewPermissions = defaultNewPermissions;
											// Before version 4, slips that allowed conflicts also
											// get 0x10000, the same bit owners gain at that
											// version.
											if (slip.AllowConflicts())
												slipNewPermissions |= 0x10000;

											newPerms = slip.GetPermissions() | slipNewPermissions;
											slip.SetPermissions(newPerms);
										}
									}

									// Committed even when no bits changed, so every surviving slip
									// is rewritten.
									slip.CommitToDB();
								}
							}
						}
					}

					se.close();

					GetServer().PermissionsChanged();
				}

				// now recommit all the custom fields
				//
				Log("Custom Fields...");

				// Custom fields are recommitted for any version below 10, including versions 8 and
				// 9, which skip all the steps above.
				OTPCustomFieldIterator se = GetOTPCustomFieldIterator();

				while (se.hasMoreElements() && !GetServer().Done())
				{
					OTPCustomField field = (OTPCustomField)se.nextElement();

					field.CommitToDB();
				}

				GetServer().CustomFieldChanged();

				// Runs only after all upgrade steps, so a checkpoint never records a half-upgraded
				// database unless a Done stop cut the loops short.
				CheckpointDB();
			}

			Log("Database upgrade complete.");
			OTPUtils.UpdateBusyReply("WWW/Milum/upgradecomplete.html");
		}
		catch (Exception e)
		{
			Log("Exception in UpgradeDB " + e);
			// Any exception stops the remaining steps, and records already committed stay as they
			// are.
			OTPUtils.UpdateBusyReply("WWW/Milum/upgradenotcomplete.html");
		}
		finally
		{
			ClearBusy();
		}

	}

	/**
	 * Returns false when the imported object must be skipped. The checks are independent, so an
	 * object matching more than one type gets every matching check.
	 */
	public boolean CheckImportObject(DBObject object)
	{
		boolean bAddToDB = true;

		OTPPermissionSlip testSlip = new OTPPermissionSlip();
		OTPLabel testLabel = new OTPLabel();
		OTPKeyword testKeyword = new OTPKeyword();
		OTPCategory testCategory = new OTPCategory();
		OTPUser testUser = new OTPUser();

		OTPEvent testEvent = new OTPEvent();

		Class classType = testEvent.getClass();

		// Check event for valid start and end dates
		//
		if (classType.isInstance(object) == true)
		{
			testEvent = (OTPEvent)object;

			// Events whose end is not after their start are rejected, and that includes
			// zero-length events.
			if (testEvent.GetEventStart().getTime() > testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is greater than end time.");
			}
			else if (testEvent.GetEventStart().getTime() == testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is exactly equal to end time (zero length event).");
			}
		}

		// Check for duplicate permission slips
		//
		classType = testSlip.getClass();
		if (classType.isInstance(object) == true)
		{
			testSlip = (OTPPermissionSlip)object;

			try
			{
				// Only slips for the same owner and user pair count as duplicates.
				OTPPermissionSlipIterator slips = new OTPPermissionSlipIterator(this, testSlip.GetSlipOwner(), testSlip.GetSlipUser());

				OTPPermissionSlip currentSlip;

				while (slips.hasMoreElements() && !GetServer().Done())
				{
					currentSlip = (OTPPermissionSlip)slips.nextElement();

					// If the current slip is older than the test slip delete
					// the current slip
					//
					if (currentSlip.GetLastModified() < testSlip.GetLastModified())
					{
						Log("Removing duplicate permission slip: " + currentSlip.toString());
						currentSlip.RemoveFromDB();
					}
					else
					{
						// Otherwise don't add this slip
						//
						bAddToDB = false;
						Log("Ignoring duplicate permission slip: " + testSlip.toString());
					}
				}
			}
			catch (Exception e)
			{
				// After an error, the flag keeps whatever the loop had set, so the slip may still
				// be added.
				Log("Error checking for duplicate permissions " + e.toString());
			}
		}

		// Check for blank label
		//
		classType = testLabel.getClass();
		if (classType.isInstance(object) == true)
		{
			testLabel = (OTPLabel)object;

			// Names made only of whitespace count as blank.
			if (testLabel.GetName().trim().length() == 0)
			{
				Log("Ignoring blank label");
				bAddToDB = false;
			}
		}

		// Check for blank keyword
		//
		classType = testKeyword.getClass();
		if (classType.isInstance(object) == true)
		{
			testKeyword = (OTPKeyword)object;

			if (testKeyword.GetName().trim().length() == 0)
			{
				Log("Ignoring blank keyword");
				bAddToDB = false;
			}
		}

		// Check for blank category
		//
		classType = testCategory.getClass();
		if (classType.isInstance(object) == true)
		{
			testCategory = (OTPCategory)object;

			if (testCategory.GetName().trim().length() == 0)
			{
				Log("Ignoring blank category");
				bAddToDB = false;
			}
		}

		// Check for blank user
		//
		classType = testUser.getClass();
		if (classType.isInstance(object) == true)
		{
			testUser = (OTPUser)object;

			if (testUser.GetUserName().trim().length() == 0)
			{
				Log("Ignoring blank " + (testUser.IsGroup() ? "group" : "user"));
				bAddToDB = false;
			}
		}

		return bAddToDB;
	}

}
