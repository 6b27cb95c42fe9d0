import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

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
	 * Returns true only when every statement succeeded; a failure partway through leaves the
	 * earlier statements applied.
	 */
	public boolean AddAccess()
	{
		boolean bRet = false;
		try {
			Statement st = m_dbConnection.createStatement();
			st.execute("ALTER USER sa SET PASSWORD \"SA_PASSWORD_PLACEHOLDER\"");
			// The "view" account gets SELECT only, on the listed tables.
			st.execute("CREATE USER view PASSWORD \"\"");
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
}
