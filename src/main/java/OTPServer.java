/*
 * Runs the server process: the constructor reads config/otpserver.props, starts the embedded
 * Jigsaw web server and attaches the admin and web client frames, opens the database and checks
 * for import files, then starts the idler and, during a live trial, the desktop and OEM listeners.
 * Each desktop connection is served by ServiceClientRequest, which admits an unknown client only
 * after an identify message and passes most requests to the OTPDBAccess in fDB. The one instance
 * is published in sServer for GetServer(), and its connected users, contact locks and settings are
 * shared across threads under this object's lock. Almost every feature switch follows IsDemo().
 */
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.auth.AuthRealm;
import org.w3c.jigsaw.auth.AuthUser;
import org.w3c.jigsaw.auth.GenericAuthFilter;
import org.w3c.jigsaw.auth.RealmsCatalog;
import org.w3c.jigsaw.daemon.ServerHandlerManager;
import org.w3c.jigsaw.frames.CgiFrame;
import org.w3c.jigsaw.frames.HTTPFrame;
import org.w3c.jigsaw.frames.RelocateFrame;
import org.w3c.jigsaw.http.httpd;
import org.w3c.jigsaw.resources.HttpDirectoryResource;
import org.w3c.tools.resources.DirectoryResource;
import org.w3c.tools.resources.FramedResource;
import org.w3c.tools.resources.ResourceContext;
import org.w3c.tools.resources.ResourceFrame;
import org.w3c.tools.resources.ResourceReference;

/**
 * The server: holds the settings, the licence state, the connected users, contact locks and
 * web client sessions, and starts Jigsaw, the database, the idler and the listeners.
 */
public class OTPServer
{
	// Desktop-client message types (request layouts in README.md)
	public static final int kIdentify = 1;
	/**
	 * Lock and unlock carry a contact id. Both go through ContactLockUnlock, and both are still
	 * served while the database is busy.
	 */
	public static final int kLockContact = 2;
	public static final int kUnlockContact = 3;
	/**
	 * Codes from 10 up are handed by Dispatch straight to the OTPDBAccess method of the same kind,
	 * which reads the rest of the request and writes the reply itself.
	 */
	public static final int kGetEventSummary = 10;
	public static final int kGetContactSummary = 11;
	public static final int kGetPermissionSummary = 12;
	public static final int kGetNotificationSummary = 13;
	public static final int kGetCustomFieldSummary = 14;
	public static final int kGetCategorySummary = 15;
	public static final int kGetLabelSummary = 16;
	public static final int kGetKeywordSummary = 17;
	public static final int kGetNamesSummary = 18;
	public static final int kGetAlarmSummary = 19;
	public static final int kCreateElement = 20;
	public static final int kCheckForConflicts = 21;
	public static final int kGetServerNameList = 22;
	public static final int kGetInOutBoardList = 23;
	public static final int kGetPermissionInfo = 24;
	public static final int kGetNotificationMsg = 25;
	public static final int kGetScheduleEvent = 26;
	public static final int kGetContact = 27;
	public static final int kGetScheduleName = 28;
	public static final int kGetCustomFieldInfo = 29;
	public static final int kGetCategoryInfo = 30;
	public static final int kGetLabelInfo = 31;
	public static final int kGetKeywordInfo = 32;
	public static final int kGetAlarm = 33;
	public static final int kSetPermissionInfo = 34;
	public static final int kSetNotificationMsg = 35;
	public static final int kSetMailAddress = 36;
	public static final int kGetMailAddress = 37;
	public static final int kSetNameStatus = 38;
	public static final int kSetScheduleEvent = 39;
	public static final int kSetContact = 40;
	public static final int kSetAlarm = 41;
	public static final int kFindOpenTime = 42;
	public static final int kFindEvents = 43;
	public static final int kDelete = 44;
	public static final int kCreateNameOnServer = 45;

	private static final String kVersion = "1.0";
	/**
	 * The trial lasts this many days from the time stored under demostart, and DemoDaysLeft counts
	 * against it.
	 */
	private static final int kDemoDays = 30;
	/**
	 * This is the cap on distinct users during the trial. UserSlotFree applies it to desktop
	 * clients and ClientSessionManager applies it to web logins; outside a trial GetMaxUsers
	 * returns 0 instead.
	 */
	private static final int kDemoUsers = 5;
	/**
	 * One day in milliseconds, 86,400,000. The long literal keeps the product out of int
	 * arithmetic.
	 */
	private static final long kDay = 24L * 60 * 60 * 1000;
	/**
	 * DropInactiveConnections marks a connected user disconnected after more than 15 minutes
	 * (900,000 ms) with no contact.
	 */
	private static final long kInactive = 15L * 60 * 1000;

	/**
	 * The constructor sets this first, so GetServer() already returns this server to any code that
	 * runs while the server is still starting.
	 */
	private static OTPServer sServer = null;
	/**
	 * This becomes true only once the constructor has finished. ServerRunning also requires that
	 * the server is not shutting down.
	 */
	private static boolean sRunning = false;

	public String fAppName;
	public String fHomepage;
	public String fSupportPh;
	/**
	 * Log and ShutDown both lock this, so log writes and the final logger sync do not interleave.
	 */
	public Object fLogLock = new Object();
	/**
	 * ShutDown calls notifyAll on this object, so threads waiting on it wake up and can see
	 * Done().
	 */
	public Object fSignal = new Object();

	/**
	 * The field is volatile because listener, idler and request threads poll Done() without
	 * holding a lock.
	 */
	private volatile boolean fDone = false;
	private boolean fHooksActive = false;
	private Date fStartTime;
	private File fRoot;
	private File fSettingsFile;
	private Properties fSettings = new Properties();
	/**
	 * PutSetting sets this flag and a successful WriteSettings clears it. ShutDown writes the file
	 * only while the flag is set.
	 */
	private boolean fSettingsDirty = false;
	private OTPLogger fLogger;
	private httpd fJigsaw;
	private OTPDBAccess fDB = new OTPDBAccess();
	private ClientSessionManager fWebClientManager;
	private OTPIdler fIdler;
	private ServerSocket fClientSocket;
	private ServerSocket fOEMSocket;
	private boolean fAcceptClients = false;
	private OTPPalmSyncListener fPalmListener;
	private static boolean sPalmFactorySet = false;
	/**
	 * Holds one entry per desktop or web client, matched by client id and IP. Entries stay after
	 * Disconnect() until ClearInactiveConnections removes them.
	 */
	private Vector fConnectedUsers = new Vector();
	/**
	 * Maps a contact id to its OTPLock. An entry exists only while some client holds the lock.
	 */
	private Hashtable fContactLocks = new Hashtable();
	/**
	 * Counter behind the "server-N" client ids that LockContact makes.
	 */
	private int fLockClient = 0;
	/**
	 * Both fields are hours of the day, 0 to 23, set in the constructor.
	 */
	private int fNextUserCountRefresh;
	private int fLastRegCheck;
	private String fAnnualCode = "";
	private String fLastBackupMsg = "";
	/**
	 * Maps a kind name, such as "events", to the Date of its last change.
	 */
	private Hashtable fChangeStamps = new Hashtable();

	public static OTPServer GetServer() { return sServer; }
	public static boolean ServerRunning() { return sRunning && sServer != null && !sServer.Done(); }

	/**
	 * The first argument is the server root directory; without one the current directory is used.
	 * The constructor does all of the start-up work.
	 */
	public static void main(String[] args) throws Exception
	{
		new OTPServer(new File(args.length > 0 ? args[0] : "."));
	}

	OTPServer(File root) throws Exception
	{
		sServer = this;
		// Made absolute so that every path built from fRoot, and the root handed to Jigsaw, does
		// not depend on the working directory.
		fRoot = root.getAbsoluteFile();
		fSettingsFile = new File(fRoot, "config/otpserver.props");
		ReadSettings();
		fAppName = GetSetting("appname", "OTPServer");
		fHomepage = GetSetting("homepage", "");
		fSupportPh = GetSetting("supportphone", "");

		// The directories the server writes into are made up front; mkdirs does nothing for a
		// directory that already exists.
		String[] dirs = { "config/stores", "config/auth", "config/indexers", "logs", "keystore", "WWW/Milum", "WWW/otweb", "Backup" };
		for (int i = 0; i < dirs.length; i++)
			new File(fRoot, dirs[i]).mkdirs();

		// Jigsaw must start before the logger, which is initialized against the running httpd. It
		// must also start before ApplyJigsawSettings puts the stored logins and CGI lines into its
		// realms and resources.
		StartJigsaw();
		OTPLogger logger = new OTPLogger();
		logger.initialize(fJigsaw, false);
		SetLogger(logger);

		OTPSQLMgr.ReadSettings(new File(fRoot, "config/jdbc.props"));
		String dbURL = GetSetting("db.url", "jdbc:hsqldb:file:database/otpserver");
		// The prefix "jdbc:hsqldb:file:" is 17 characters long. A relative file path after it is
		// resolved against the root, so the default "jdbc:hsqldb:file:database/otpserver" becomes
		// root/database/otpserver.
		if (dbURL.startsWith("jdbc:hsqldb:file:") && !new File(dbURL.substring(17)).isAbsolute())
			dbURL = "jdbc:hsqldb:file:" + new File(fRoot, dbURL.substring(17)).getPath();
		new OTPLocalDB(GetServerName(), GetSetting("db.driver", "org.hsqldb.jdbcDriver"), dbURL,
			GetSetting("db.user", "sa"), GetSetting("db.password", ""));
		File importDir = new File(fRoot, GetSetting("importdirectory", "import"));
		importDir.mkdirs();
		// CheckForImportFiles runs before the web client manager and the listeners exist, so any
		// import it does is complete before the first request arrives.
		new OTPImportDB((OTPLocalDB)fDB).CheckForImportFiles(importDir);
		fAnnualCode = fDB.GetAnnualCode();
		// This needs the database open, since it copies the stored admin and viewer logins, login
		// flags and CGI lines into Jigsaw.
		ApplyJigsawSettings();

		DisplayGenerator.Initialize(this);
		fWebClientManager = new ClientSessionManager();
		// If registering the hook fails, the error is logged and start-up goes on, and
		// ShutdownHooksActive() then reports false.
		try
		{
			Runtime.getRuntime().addShutdownHook(new OTPShutdownHook());
			fHooksActive = true;
		}
		catch (Exception e)
		{
			Log("Unable to register the shutdown hook: " + e);
		}

		// The last registration check is set to the current hour. The next user count refresh is
		// set eight hours on, wrapping past midnight, so a start at 20:15 gives 20 and 4.
		Calendar now = Calendar.getInstance();
		fLastRegCheck = now.get(Calendar.HOUR_OF_DAY);
		now.add(Calendar.HOUR_OF_DAY, 8);
		fNextUserCountRefresh = now.get(Calendar.HOUR_OF_DAY);
		fIdler = new OTPIdler(this);
		fIdler.start();
		// The desktop listeners, and the OTPPalmSyncListener when allowed, open only while
		// ServerRegistered(), which means a live trial. Otherwise no client port is opened at
		// start.
		if (ServerRegistered())
		{
			ActivateSockets();
			if (PalmSyncActive())
				ActivatePalmSync();
		}
		// The calendar CGI frame is set or removed on every start, so its state follows the
		// licence rather than what Jigsaw saved before.
		if (WebViewerActive())
			ActivateWebViewer();
		else
			DeactivateWebViewer();
		fStartTime = new Date();
		sRunning = true;
		Log(fAppName + " server " + GetServerName() + " started, version " + kVersion);
	}

	//--------------------------------------------------------------------------
	// Settings
	//--------------------------------------------------------------------------
	private void ReadSettings()
	{
		// A missing or unreadable file leaves the settings empty, so every GetSetting call falls
		// back to its default. The message goes to standard output because no logger exists yet at
		// this point.
		try
		{
			InputStream in = new FileInputStream(fSettingsFile);
			fSettings.load(in);
			in.close();
		}
		catch (IOException e)
		{
			System.out.println("Unable to read settings " + fSettingsFile + ": " + e);
		}
	}

	private String GetSetting(String key, String def)
	{
		return fSettings.getProperty(key, def);
	}

	private int GetSetting(String key, int def)
	{
		// Any value that is not a whole number falls back to def: " 8002 " gives 8002 after
		// trimming, and "abc" gives the default.
		try
		{
			return Integer.parseInt(fSettings.getProperty(key, "" + def).trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private synchronized void PutSetting(String key, Object value)
	{
		// null is stored as an empty string, because Properties cannot hold null. The change stays
		// in memory until WriteSettings runs.
		fSettings.setProperty(key, value == null ? "" : value.toString());
		fSettingsDirty = true;
	}

	public boolean SettingsDirty() { return fSettingsDirty; }

	public synchronized void WriteSettings()
	{
		// Rewrites the whole file from fSettings. If the write fails, the dirty flag stays set, so
		// ShutDown tries again.
		try
		{
			OutputStream out = new FileOutputStream(fSettingsFile);
			fSettings.store(out, "server settings");
			out.close();
			fSettingsDirty = false;
		}
		catch (IOException e)
		{
			Log("Unable to write settings: " + e);
		}
	}

	//--------------------------------------------------------------------------
	// Jigsaw
	//--------------------------------------------------------------------------
	private void StartJigsaw() throws Exception
	{
		// config/server.props must exist; if it is missing, the exception aborts the server start.
		File propsFile = new File(fRoot, "config/server.props");
		Properties props = new Properties();
		InputStream in = new FileInputStream(propsFile);
		props.load(in);
		in.close();
		// Jigsaw resolves its directories against this root property.
		props.put("org.w3c.jigsaw.root", fRoot.getPath());
		ServerHandlerManager shm = new ServerHandlerManager(new String[0], propsFile.getParentFile(), props);
		// The handler named "http-server" is the web server everything else is attached to, so
		// start-up stops if it is absent.
		fJigsaw = (httpd)shm.lookupServerHandler("http-server");
		if (fJigsaw == null)
			throw new IOException("Jigsaw did not start");

		// The indexer is registered only when absent, so an indexer already saved in Jigsaw's
		// catalog is kept across restarts.
		if (fJigsaw.getIndexersCatalog().lookup("default") == null)
			fJigsaw.getIndexersCatalog().registerResource("default", new OTPIndexer(), null);
		// Admin gets its fixed user now. WebUser is only created here; ApplyJigsawSettings gives
		// it a user from the stored viewer name.
		GetRealm("Admin", "Admin");
		GetRealm("WebUser", null);
		DirectoryResource root = (DirectoryResource)fJigsaw.getRoot();
		// Requests for /Admin are relocated to the admin page under /Milum.
		ResourceReference admin = Attach(root, "Admin", new RelocateFrame());
		SetFrameValue(admin, RelocateFrame.class, "location", "/Milum/OTPAdmin");
		// AttachFrames loads each name as a class by reflection and makes a resource of the same
		// name. A name without a matching ResourceFrame class that has a no-argument constructor
		// stops start-up with an exception.
		String[] admins = { "OTPAdmin", "OTPStatus", "OTPRegister", "OTPViewLog", "OTPUsersList", "OTPShutDown",
			"OTPListNames", "OTPAddName", "OTPEditName", "OTPDeleteName", "OTPListGroups", "OTPAddGroup", "OTPEditGroup",
			"OTPDeleteGroup", "OTPSharingPrivs", "OTPCategories", "OTPAddCategory", "OTPEditCategory", "OTPDeleteCategory",
			"OTPSetDefaultCategory", "OTPCustomFields", "OTPKeywords", "OTPAddKeyword", "OTPEditKeyword", "OTPDeleteKeyword",
			"OTPReplaceKeywords", "OTPLabels", "OTPAddLabel", "OTPEditLabel", "OTPDeleteLabel", "OTPReplaceLabels",
			"OTPDelete", "OTPDeleteContacts", "OTPImportEvents", "OTPImportContacts", "OTPAdjustTimeZones", "OTPEditPasswords",
			"OTPWebClientPrefs", "OTPWebClientContactPrefs", "OTPBackup", "OTPRebuildDB", "OTPWebSettings",
			"OTPPalmSyncSettings", "OTPSSLActivate" };
		String[] clients = { "OTPClientLogin", "OTPClientLogout", "OTPClientSchedule", "OTPClientDay", "OTPClientWeek",
			"OTPClientMonth", "OTPClientPlanner", "OTPClientNamesShown", "OTPClientNewEvent", "OTPClientEditEvent",
			"OTPClientChangeEvent", "OTPClientDeleteEvent", "OTPClientAskRecurring", "OTPClientNotification",
			"OTPClientReminder", "OTPClientFind", "OTPClientFindContacts", "OTPClientContacts", "OTPClientContactList",
			"OTPClientContactRecord", "OTPClientRetrieveContact", "OTPClientLockContact", "OTPClientSaveContact",
			"OTPClientDeleteContact", "OTPClientGetGroupList" };
		// Admin pages sit under /Milum, where SetLoginFilter can require the Admin login; web
		// client pages sit under /otweb.
		AttachFrames(root, "Milum", admins);
		AttachFrames(root, "otweb", clients);
		// Makes a request for the bare /otweb directory serve index.html.
		SetFrameValue(root.lookup("otweb"), HTTPFrame.class, "index", "index.html");
		// Saves the resource changes into Jigsaw's stores.
		fJigsaw.checkpoint();
	}

	private void AttachFrames(DirectoryResource root, String dirName, String[] classes) throws Exception
	{
		// Creates the directory resource when it is missing, then holds its lock while attaching
		// the frames. The finally block releases the lock even when a class fails to load.
		ResourceReference dirRef = root.lookup(dirName);
		if (dirRef == null)
		{
			root.registerResource(dirName, new HttpDirectoryResource(), null);
			dirRef = root.lookup(dirName);
		}
		DirectoryResource dir = (DirectoryResource)dirRef.lock();
		try
		{
			for (int i = 0; i < classes.length; i++)
				Attach(dir, classes[i], (ResourceFrame)Class.forName(classes[i]).getDeclaredConstructor().newInstance());
		}
		finally
		{
			dirRef.unlock();
		}
	}

	private ResourceReference Attach(DirectoryResource dir, String name, ResourceFrame frame) throws Exception
	{
		// A frame is added only when the resource has no frame of the same class, so repeated
		// starts reuse what Jigsaw saved instead of stacking copies.
		ResourceReference ref = dir.lookup(name);
		if (ref == null)
		{
			dir.registerResource(name, new FramedResource(), null);
			ref = dir.lookup(name);
		}
		FramedResource res = (FramedResource)ref.lock();
		try
		{
			if (res.getFrame(frame.getClass()) == null)
				res.registerFrame(frame, new Hashtable());
		}
		finally
		{
			ref.unlock();
		}
		return ref;
	}

	private void SetFrameValue(ResourceReference ref, Class frameClass, String attr, Object value) throws Exception
	{
		try
		{
			// If the resource has no frame of frameClass, getFrame gives null and this line
			// throws. The lock is still released in finally.
			ref.lock().getFrame(frameClass).setValue(attr, value);
		}
		finally
		{
			ref.unlock();
		}
	}

	/* Finds a resource under the server's root, e.g. "Milum" or "cgi-bin/Calendars/calendar.cgi",
	   creating what is missing when leaf is given (the last part is made with leaf). */
	private ResourceReference LookupResource(String path, FramedResource leaf) throws Exception
	{
		ResourceReference ref = null;
		DirectoryResource dir = (DirectoryResource)fJigsaw.getRoot();
		StringTokenizer parts = new StringTokenizer(path, "/");
		while (parts.hasMoreTokens())
		{
			String name = parts.nextToken();
			// The last part is made with leaf, and every part before it becomes a directory
			// resource.
			boolean last = !parts.hasMoreTokens();
			ref = dir.lookup(name);
			if (ref == null)
			{
				if (leaf == null)
					return null;
				// The folder is also made on disk under the parent resource's directory, so the
				// new resource has a directory to map to.
				new File(dir.getDirectory(), name).mkdirs();
				dir.registerResource(name, last ? leaf : new HttpDirectoryResource(), null);
				ref = dir.lookup(name);
			}
			// Steps into the child directory for the next part; the lock is held only while the
			// resource is fetched.
			if (!last)
			{
				try
				{
					dir = (DirectoryResource)ref.lock();
				}
				finally
				{
					ref.unlock();
				}
			}
		}
		return ref;
	}

	/**
	 * Registers the realm when it is missing and, when userName is given, a user of that name with
	 * no password set. The catalog is saved on every call. A failure is logged, and the realm
	 * reference is still returned.
	 */
	private ResourceReference GetRealm(String realmName, String userName)
	{
		RealmsCatalog catalog = fJigsaw.getRealmsCatalog();
		if (catalog.loadRealm(realmName) == null)
			catalog.registerRealm(realmName);
		ResourceReference realmRef = catalog.loadRealm(realmName);
		if (userName != null)
		{
			try
			{
				AuthRealm realm = (AuthRealm)realmRef.lock();
				if (realm.loadUser(userName) == null)
					realm.registerUser(AuthUser.makeUser(userName, new ResourceContext(fJigsaw.getDefaultContext())));
			}
			catch (Exception e)
			{
				Log("Unable to set up realm " + realmName + ": " + e);
			}
			finally
			{
				realmRef.unlock();
			}
		}
		catalog.save();
		return realmRef;
	}

	/**
	 * Renames by dropping oldName when it differs from userName, makes userName if it is missing,
	 * sets the password and saves the realm. Any exception is logged and gives false.
	 */
	private boolean SetRealmUser(String realmName, String oldName, String userName, String password)
	{
		ResourceReference realmRef = GetRealm(realmName, null);
		try
		{
			AuthRealm realm = (AuthRealm)realmRef.lock();
			if (oldName != null && !oldName.equals(userName) && realm.loadUser(oldName) != null)
				realm.unregisterUser(oldName);
			if (realm.loadUser(userName) == null)
				realm.registerUser(AuthUser.makeUser(userName, new ResourceContext(fJigsaw.getDefaultContext())));
			ResourceReference userRef = realm.loadUser(userName);
			try
			{
				// an empty password is left undefined: Jigsaw then takes any password
				((AuthUser)userRef.lock()).setPassword(password == null || password.length() == 0 ? null : password);
			}
			finally
			{
				userRef.unlock();
			}
			realm.save();
			return true;
		}
		catch (Exception e)
		{
			Log("Unable to store the password of " + userName + ": " + e);
			return false;
		}
		finally
		{
			realmRef.unlock();
		}
	}

	/**
	 * Adds a GenericAuthFilter bound to realmName when on is true and none is present, and removes
	 * it when on is false. Asking for the state already in place changes nothing, and Jigsaw is
	 * checkpointed either way.
	 */
	private boolean SetLoginFilter(String resourceName, String realmName, boolean on)
	{
		try
		{
			// LookupResource creates any missing part, so the filter can be set before the folder
			// resource exists.
			ResourceReference ref = LookupResource(resourceName, new HttpDirectoryResource());
			try
			{
				FramedResource res = (FramedResource)ref.lock();
				ResourceFrame filter = res.getFrame(GenericAuthFilter.class);
				if (on && filter == null)
				{
					Hashtable defs = new Hashtable();
					defs.put("realm", realmName);
					res.registerFrame(new GenericAuthFilter(), defs);
				}
				else if (!on && filter != null)
					res.unregisterFrame(filter);
			}
			finally
			{
				ref.unlock();
			}
			fJigsaw.checkpoint();
			return true;
		}
		catch (Exception e)
		{
			Log("Unable to change the login requirement of " + resourceName + ": " + e);
			return false;
		}
	}

	/* the admin and viewer passwords, flags and CGI lines are kept in the database;
	   they are put into the Jigsaw realms and resources at each start */
	private void ApplyJigsawSettings()
	{
		SetRealmUser("Admin", null, "Admin", fDB.GetPassword());
		SetLoginFilter("Milum", "Admin", fDB.GetLoginRequired());
		String viewer = fDB.GetViewerName();
		// A blank viewer name leaves the WebUser realm without a user.
		if (viewer != null && viewer.length() > 0)
			SetRealmUser("WebUser", null, viewer, fDB.GetViewerPassword());
		SetLoginFilter("Calendar", "WebUser", fDB.GetViewerLoginRequired());
		String cgiCommand1 = fDB.GetCGICommandline1();
		if (cgiCommand1 == null || cgiCommand1.length() == 0)
			// first start: the stand-in calendar script (README) reading the web export directory
			UpdateCalendarCGISettings(GetSetting("cgi.interpreter", "/bin/sh"),
				new File(GetSetting("cgi.commandline1", "stubs/calendar-cgi.sh")).getAbsolutePath(),
				GetWebExportSettings().GetExportDirectory());
	}

	public httpd GetJigsawServer() { return fJigsaw; }

	/**
	 * The database is written first and the realm second. The result reports only the realm step.
	 */
	public boolean StoreJigsawPasswords(String adminPw)
	{
		fDB.SetPassword(adminPw);
		return SetRealmUser("Admin", null, "Admin", adminPw);
	}

	public boolean StoreServerIsLoginRequired(boolean on)
	{
		fDB.SetLoginRequired(on);
		return SetLoginFilter("Milum", "Admin", on);
	}

	public void ActivateLoginRequirement()
	{
		StoreServerIsLoginRequired(true);
	}

	//--------------------------------------------------------------------------
	// Lifecycle, logging
	//--------------------------------------------------------------------------
	public boolean Done() { return fDone; }
	public boolean ShutdownHooksActive() { return fHooksActive; }
	public Date GetStartTime() { return fStartTime; }
	public String GetVersion() { return kVersion; }

	public void ShutDown()
	{
		// Returns at once when already shutting down, so repeated calls do nothing.
		if (fDone)
			return;
		Log("Server shutting down.");
		// The flag is set before the waiters on fSignal are woken, so any woken thread sees Done()
		// as true.
		fDone = true;
		synchronized (fSignal)
		{
			fSignal.notifyAll();
		}
		DeactivatePalmSync();
		try
		{
			// Waits up to 30 seconds for the idler, unless ShutDown is running on the idler thread
			// itself, which could not join itself.
			if (fIdler != null && fIdler != Thread.currentThread())
				fIdler.join(30 * 1000);
		}
		catch (InterruptedException e) {}
		// The database is closed here only when there is no idler or the idler is still alive
		// after the wait.
		if (fIdler == null || fIdler.isAlive())
			CloseDB();
		if (SettingsDirty())
			WriteSettings();
		synchronized (fLogLock)
		{
			if (fLogger != null)
				fLogger.sync();
		}
	}

	public void CloseDB()
	{
		fDB.CloseDB();
	}

	public void Log(String msg)
	{
		// Every log line goes through fLogLock, so ShutDown's final logger sync cannot interleave
		// with a write.
		synchronized (fLogLock)
		{
			OTPUtils.Log(msg);
		}
	}

	public OTPLogger GetLogger() { return fLogger; }
	public void SetLogger(OTPLogger logger) { fLogger = logger; }

	/**
	 * Read from the settings on each call, with default "OTServer". Users and groups are looked up
	 * and stored against this name.
	 */
	public String GetServerName() { return GetSetting("servername", "OTServer"); }

	public OTPDBAccess GetDBAccess() { return fDB; }
	public void SetDBAccess(OTPDBAccess db) { fDB = db; }
	public boolean IsBusy() { return fDB.IsBusy(); }

	public ClientSessionManager GetWebClientManager() { return fWebClientManager; }

	//--------------------------------------------------------------------------
	// Desktop sockets and connected users
	//--------------------------------------------------------------------------
	public int GetListenPort() { return GetSetting("clientport", 8002); }

	public boolean AcceptClients() { return fAcceptClients; }

	/**
	 * False before the first ActivateSockets, and after a failed open left fClientSocket null.
	 */
	public boolean IsClientPortOpen() { return fClientSocket != null && !fClientSocket.isClosed(); }

	public synchronized void ActivateSockets()
	{
		fAcceptClients = true;
		// Only listeners that are not already open are reopened, so calling this again after a
		// failed open retries that port. An oemport of 0 or less leaves the OEM listener off.
		if (!IsClientPortOpen())
			fClientSocket = OpenListener(GetListenPort(), false);
		int oemPort = GetSetting("oemport", 0);
		if (oemPort > 0 && (fOEMSocket == null || fOEMSocket.isClosed()))
			fOEMSocket = OpenListener(oemPort, true);
	}

	private ServerSocket OpenListener(int port, boolean bOEM)
	{
		try
		{
			ServerSocket sock = new ServerSocket(port, 50, InetAddress.getByName(GetSetting("bindaddress", "0.0.0.0")));
			new OTPListener(this, sock, bOEM).start();
			Log("Listening for " + (bOEM ? "OEM" : "client") + " connections on port " + port);
			return sock;
		}
		catch (IOException e)
		{
			Log("Unable to open port " + port + ": " + e);
			// The null result makes IsClientPortOpen report the port as closed.
			return null;
		}
	}

	public synchronized void DeactivateSockets()
	{
		// Clearing this flag ends each desktop request loop after its current message, and OEM
		// connections then close without an update. The listening sockets stay open here.
		fAcceptClients = false;
		// the idler closes the sockets when the trial has ended; HotSync closes with them
		if (!PalmSyncActive())
			DeactivatePalmSync();
	}

	public void ServiceClientRequest(Socket sock) throws Exception
	{
		// Serves one message per pass until shutdown, until clients are no longer accepted, until
		// the client ends the stream, or until a refusal. Each read blocks for at most five
		// minutes.
		sock.setSoTimeout(5 * 60 * 1000);
		DataInputStream in = new DataInputStream(sock.getInputStream());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
		String ip = sock.getInetAddress().getHostAddress();
		try
		{
			while (!Done() && AcceptClients())
			{
				OTPMessage msg = new OTPMessage(in, sock, false);
				String clientID = msg.GetMessageMacAddress();
				if (clientID.length() == 0)
					clientID = ip;
				msg.SetOutStream(out);
				OTPConnectedUser user = FindConnectedUser(clientID, ip);
				// A client not yet known must open with kIdentify and find a free slot. Anything
				// else gets a single 0, and the connection closes. A known client has its last
				// contact time refreshed.
				if (user == null)
				{
					if (msg.GetMessageType() != kIdentify || !UserSlotFree())
					{
						Log("Refused client " + clientID + " at " + ip);
						msg.writeInt(0);
						out.flush();
						break;
					}
					user = NoticeConnection(ip, clientID);
				}
				else
					user.Contact();
				Dispatch(msg, user, clientID, ip);
				out.flush();
			}
		}
		catch (java.io.EOFException e) {}
		finally
		{
			// The socket is closed on every exit: a refusal, end of stream, or an exception passed
			// on to the caller.
			sock.close();
		}
	}

	private void Dispatch(OTPMessage msg, OTPConnectedUser user, String clientID, String ip) throws IOException
	{
		OTPDBAccess db = GetDBAccess();
		int type = msg.GetMessageType();
		if (IsBusy() && type != kIdentify && type != kLockContact && type != kUnlockContact)
		{
			// the database is busy with a long job (backup, name change, ...): answer 0, as for an unknown type
			Log("Database busy, client message " + type + " from " + clientID + " not served");
			msg.writeInt(0);
			return;
		}
		switch (type)
		{
			case kIdentify:
				// Records the name the client identifies as. GetConnectedUserName returns this
				// name, and ClientSessionManager counts it.
				user.SetLastIdentity(msg.readString());
				msg.writeInt(1);
				break;
			case kLockContact:
			case kUnlockContact:
				LockResult result = ContactLockUnlock(msg.readString(), msg.GetMessageType() == kLockContact, clientID, ip);
				msg.writeInt(result.m_nRetCode);
				// The reply is the lock code, then the owner's name only for code 3 (held by
				// another client); otherwise it is an empty string.
				msg.writeString(result.m_nRetCode > 2 ? GetConnectedUserName(result.m_sLockOwnerID, result.m_sLockOwnerIP) : "");
				break;
			case kGetEventSummary: db.DoGetEventSummary(msg); break;
			case kGetContactSummary: db.DoGetContactSummary(msg); break;
			case kGetPermissionSummary: db.DoGetPermissionSummary(msg); break;
			case kGetNotificationSummary: db.DoGetNotificationSummary(msg); break;
			case kGetCustomFieldSummary: db.DoGetCustomFieldSummary(msg); break;
			case kGetCategorySummary: db.DoGetCategorySummary(msg); break;
			case kGetLabelSummary: db.DoGetLabelSummary(msg); break;
			case kGetKeywordSummary: db.DoGetKeywordSummary(msg); break;
			case kGetNamesSummary: db.DoGetNamesSummary(msg); break;
			case kGetAlarmSummary: db.DoGetAlarmSummary(msg); break;
			case kCreateElement: db.DoCreateElement(msg); break;
			case kCheckForConflicts: db.DoCheckForConflicts(msg); break;
			case kGetServerNameList: db.GetServerNameList(msg); break;
			case kGetInOutBoardList: db.GetInOutBoardList(msg); break;
			case kGetPermissionInfo: db.GetPermissionInfo(msg); break;
			case kGetNotificationMsg: db.GetNotificationMsg(msg); break;
			case kGetScheduleEvent: db.GetScheduleEvent(msg); break;
			case kGetContact: db.GetContact(msg); break;
			case kGetScheduleName: db.GetScheduleName(msg); break;
			case kGetCustomFieldInfo: db.GetCustomFieldInfo(msg); break;
			case kGetCategoryInfo: db.GetCategoryInfo(msg); break;
			case kGetLabelInfo: db.GetLabelInfo(msg); break;
			case kGetKeywordInfo: db.GetKeywordInfo(msg); break;
			case kGetAlarm: db.GetAlarm(msg); break;
			case kSetPermissionInfo: db.SetPermissionInfo(msg); break;
			case kSetNotificationMsg: db.SetNotificationMsg(msg); break;
			case kSetMailAddress: db.SetMailAddress(msg); break;
			case kGetMailAddress: db.GetMailAddress(msg); break;
			case kSetNameStatus: db.SetNameStatus(msg); break;
			case kSetScheduleEvent: db.SetScheduleEvent(msg); break;
			case kSetContact: db.SetContact(msg); break;
			case kSetAlarm: db.SetAlarm(msg); break;
			case kFindOpenTime: db.DoFindOpenTime(msg); break;
			case kFindEvents: db.DoFindEvents(msg); break;
			case kDelete: db.DoDelete(msg); break;
			case kCreateNameOnServer: db.DoCreateNameOnServer(msg); break;
			default:
				Log("Unknown client message type " + msg.GetMessageType() + " from " + clientID);
				msg.writeInt(0);
		}
	}

	public void ServiceOEMConnection(Socket sock)
	{
		try
		{
			// Serves a single OEM message per connection with a one-minute read timeout. While
			// clients are not accepted, the output is flushed with no reply. Failures are logged,
			// and the socket is always closed.
			sock.setSoTimeout(60 * 1000);
			OTPMessage msg = new OTPMessage(new DataInputStream(sock.getInputStream()), sock, true);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
			msg.SetOutStream(out);
			if (AcceptClients())
				GetDBAccess().DoOEMUpdate(msg);
			out.flush();
		}
		catch (Exception e)
		{
			Log("OEM connection failed: " + e);
		}
		finally
		{
			try
			{
				sock.close();
			}
			catch (IOException e) {}
		}
	}

	/* the trial's user limit: distinct connected users, desktop and web */
	public int GetMaxUsers() { return IsDemo() ? kDemoUsers : 0; }

	public synchronized boolean UserSlotFree()
	{
		// Counts only the entries that are still Connected(). With the trial cap of 5 and 5
		// connected this gives false; outside a trial the cap is 0, so no new desktop client is
		// admitted.
		int connected = 0;
		for (Enumeration e = fConnectedUsers.elements(); e.hasMoreElements(); )
			if (((OTPConnectedUser)e.nextElement()).Connected())
				connected++;
		return connected < GetMaxUsers();
	}

	private synchronized OTPConnectedUser FindConnectedUser(String clientID, String clientIP)
	{
		// The client id must match exactly. A null clientIP matches any address, and the first
		// matching entry wins.
		for (Enumeration e = fConnectedUsers.elements(); e.hasMoreElements(); )
		{
			OTPConnectedUser user = (OTPConnectedUser)e.nextElement();
			if (user.GetUserID().equals(clientID) && (clientIP == null || user.GetClientIP().equals(clientIP)))
				return user;
		}
		return null;
	}

	/**
	 * Returns the live vector; ClientSessionManager holds this server's lock while walking it.
	 */
	public Vector GetConnectedUsers() { return fConnectedUsers; }

	public synchronized OTPConnectedUser NoticeConnection(String ip, String uid)
	{
		// Reuses the entry with the same id and IP or appends a new one, then marks the contact.
		// ClientSessionManager calls this with the browser's IP and uid for each new web session.
		OTPConnectedUser user = FindConnectedUser(uid, ip);
		if (user == null)
		{
			user = new OTPConnectedUser(ip, uid);
			fConnectedUsers.addElement(user);
		}
		user.Contact();
		return user;
	}

	/* callers pass the IP either as getHostAddress() or as InetAddress.toString() ("host/1.2.3.4") */
	public String GetConnectedUserName(String clientID, String clientIP)
	{
		if (clientIP != null && clientIP.indexOf('/') >= 0)
			clientIP = clientIP.substring(clientIP.indexOf('/') + 1);
		OTPConnectedUser user = FindConnectedUser(clientID == null ? "" : clientID, clientIP);
		// The second try uses the IP as the id, which matches clients keyed by their address in
		// ServiceClientRequest because they sent no id of their own.
		if (user == null && clientIP != null)
			user = FindConnectedUser(clientIP, clientIP);
		return user == null ? "" : user.GetLastIdentity();
	}

	public synchronized void DropInactiveConnections()
	{
		// Marks stale entries disconnected but keeps them: a last contact 16 minutes ago exceeds
		// the 15-minute limit.
		long now = System.currentTimeMillis();
		for (Enumeration e = fConnectedUsers.elements(); e.hasMoreElements(); )
		{
			OTPConnectedUser user = (OTPConnectedUser)e.nextElement();
			if (now - user.GetLastContact().getTime() > kInactive)
				user.Disconnect();
		}
	}

	public synchronized void ClearInactiveConnections()
	{
		// Walks backwards, so removing an element does not shift the elements still to be visited.
		for (int i = fConnectedUsers.size() - 1; i >= 0; i--)
			if (!((OTPConnectedUser)fConnectedUsers.elementAt(i)).Connected())
				fConnectedUsers.removeElementAt(i);
	}

	public synchronized void ClearConnections()
	{
		fConnectedUsers.removeAllElements();
	}

	public void DropInactiveWebSessions()
	{
		// fWebClientManager is null until the constructor has made it.
		if (fWebClientManager != null)
			fWebClientManager.DropInactiveSessions();
	}

	public int GetNextUserCountRefresh() { return fNextUserCountRefresh; }
	public void SetNextUserCountRefresh(int hour) { fNextUserCountRefresh = hour; }

	/* 1 = the password matches (blank for a name without one), 2 = a password typed for a name that has none, 0 = refused */
	public int CheckClientLogin(String user, String password) throws TooManyClientsException
	{
		OTPUser otpUser = GetUser(user);
		if (otpUser == null || otpUser.IsGroup())
			return 0;
		// The stored password is the one in the name's permission slip to itself; a null one
		// counts as blank.
		OTPPermissionSlip slip = GetSharing(otpUser.GetName(), otpUser.GetName());
		String stored = slip.m_password == null ? "" : slip.m_password;
		if (stored.length() == 0 && password != null && password.length() > 0)
			return 2;
		// A null typed password also counts as blank: blank against blank gives 1, and "abc"
		// against "abd" gives 0.
		return stored.equals(password == null ? "" : password) ? 1 : 0;
	}

	//--------------------------------------------------------------------------
	// Contact locks
	//--------------------------------------------------------------------------
	public synchronized LockResult ContactLockUnlock(String contactID, boolean lock, String clientID, String clientIP)
	{
		LockResult result = new LockResult();
		OTPLock current = (OTPLock)fContactLocks.get(contactID);
		// Another client's lock wins over both lock and unlock requests, giving code 3 with the
		// owner's id and IP for the reply.
		if (current != null && !current.GetClientID().equals(clientID))
		{
			result.m_nRetCode = 3;
			result.m_sLockOwnerID = current.GetClientID();
			result.m_sLockOwnerIP = current.GetClientIP();
		}
		else if (lock)
		{
			// Gives code 1 for a fresh lock. When the same client locks again, code 2 is given and
			// current.Lock() is applied to the existing lock.
			if (current == null)
			{
				fContactLocks.put(contactID, new OTPLock(clientID, contactID, clientIP));
				result.m_nRetCode = 1;
			}
			else
			{
				current.Lock();
				result.m_nRetCode = 2;
			}
		}
		else
		{
			// The entry is dropped only when Unlock() returns true. The reply is 1 when this
			// client held the lock and 0 when there was none.
			if (current != null && current.Unlock())
				fContactLocks.remove(contactID);
			result.m_nRetCode = current == null ? 0 : 1;
		}
		return result;
	}

	public synchronized OTPLock LockContact(String contactID)
	{
		// Each call makes a client id unique to it ("server-1", "server-2", ...), so the result
		// can only be 1 (new lock) or 3 (held by someone else), and 3 gives null. To release, the
		// caller passes the lock's client id to UnlockContact.
		String clientID = "server-" + (++fLockClient);
		if (ContactLockUnlock(contactID, true, clientID, "127.0.0.1").m_nRetCode != 1)
			return null;
		return (OTPLock)fContactLocks.get(contactID);
	}

	public void UnlockContact(String contactID, String clientID)
	{
		// A client id that does not own the lock leaves the lock in place.
		ContactLockUnlock(contactID, false, clientID, null);
	}

	public OTPLock GetLockByContact(String contactID) { return (OTPLock)fContactLocks.get(contactID); }

	//--------------------------------------------------------------------------
	// Licence: only the serial "demo" is accepted; it starts a 30-day trial
	//--------------------------------------------------------------------------
	public String GetSerialNumber() { return GetSetting("serialnumber", ""); }

	public boolean SetSerialNumber(String serial)
	{
		// Accepts "demo" in any case and with surrounding spaces. The trial start is stored only
		// the first time, so entering the serial again does not extend the trial. The settings
		// file is written at once.
		if (serial == null || !serial.trim().equalsIgnoreCase("demo"))
			return false;
		PutSetting("serialnumber", "demo");
		if (GetSetting("demostart", "").length() == 0)
			PutSetting("demostart", "" + System.currentTimeMillis());
		WriteSettings();
		return true;
	}

	private long DemoStart()
	{
		try
		{
			// A missing or non-numeric value gives 0, which IsDemo treats as no trial.
			return Long.parseLong(GetSetting("demostart", ""));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public int DemoDaysLeft()
	{
		// Whole days left, rounded up: with 1.5 days remaining, (1.5 days + 1 day - 1 ms) / 1 day
		// gives 2. Any time at or past the end gives 0.
		long left = DemoStart() + kDemoDays * kDay - System.currentTimeMillis();
		return left <= 0 ? 0 : (int)((left + kDay - 1) / kDay);
	}

	/**
	 * Needs the demo serial, a stored start and time left. The feature switches below all return
	 * this value.
	 */
	public boolean IsDemo() { return GetSerialNumber().equals("demo") && DemoStart() > 0 && DemoDaysLeft() > 0; }
	/**
	 * True once a trial has been started but is no longer live, such as after it has run out.
	 */
	public boolean WasDemo() { return DemoStart() > 0 && !IsDemo(); }
	public boolean ServerRegistered() { return IsDemo(); }
	public int GetLastRegCheck() { return fLastRegCheck; }
	public boolean AnnualFee() { return false; }
	public boolean AnnualExpired() { return false; }
	public int AnnualDaysLeft() { return 0; }
	public String GetAnnualCode() { return fAnnualCode; }
	public void SetAnnualCode(String code) { fAnnualCode = code; }
	public boolean UpdateAnnualCode(String code) { return false; }
	public boolean OEMVersion() { return false; }
	/**
	 * True when the oemport setting is above 0.
	 */
	public boolean OEMConnection() { return GetSetting("oemport", 0) > 0; }
	public boolean WebClientActive() { return IsDemo(); }
	public boolean PalmSyncActive() { return IsDemo(); }
	public boolean ContactsActive() { return IsDemo(); }
	public boolean WebViewerActive() { return IsDemo(); }
	public boolean SSLActive() { return IsDemo(); }
	public boolean ExternalDBAccessActive() { return IsDemo(); }

	public void ActivatePalmSync()
	{
		// Does nothing while a listener already exists. The socket factory is installed through a
		// static call, so a static flag makes sure it is set only once per process. A failure is
		// logged and fPalmListener stays null, so a later call tries again.
		if (fPalmListener != null)
			return;
		try
		{
			if (!sPalmFactorySet)
			{
				com.valvonex.sync.Socket.setSocketFactory(new com.valvonex.sync.NetworkHSSocketImplFactory());
				sPalmFactorySet = true;
			}
			fPalmListener = new OTPPalmSyncListener(this, new com.valvonex.sync.ServerSocket("net"));
			fPalmListener.start();
			Log("Palm sync activated.");
		}
		catch (Exception e)
		{
			Log("Unable to activate Palm sync: " + e);
		}
	}

	public void DeactivatePalmSync()
	{
		if (fPalmListener != null)
		{
			fPalmListener.StopPalmSync();
			fPalmListener = null;
		}
	}

	/* the calendar CGI runs only while the web viewer is on; its export is gated by WebViewerActive() */
	public void ActivateWebViewer()
	{
		// Uses the CGI lines stored in the database; SetCalendarCGI creates the resource path when
		// it is missing.
		SetCalendarCGI(fDB.GetCGIInterpreter(), fDB.GetCGICommandline1(), fDB.GetCGICommandline2());
	}

	public void DeactivateWebViewer()
	{
		try
		{
			// Looks the CGI resource up without creating it and removes only its CgiFrame, so the
			// resource stays and ActivateWebViewer can set a frame again.
			ResourceReference ref = LookupResource("cgi-bin/Calendars/calendar.cgi", null);
			if (ref == null)
				return;
			try
			{
				FramedResource res = (FramedResource)ref.lock();
				ResourceFrame frame = res.getFrame(CgiFrame.class);
				if (frame != null)
					res.unregisterFrame(frame);
			}
			finally
			{
				ref.unlock();
			}
		}
		catch (Exception e)
		{
			Log("Unable to turn the web viewer off: " + e);
		}
	}
	public void ActivateExternalDBAccess() { fDB.AddAccess(); }
	public void DeactivateExternalDBAccess() { fDB.RemoveAccess(); }

	//--------------------------------------------------------------------------
	// Change stamps
	//--------------------------------------------------------------------------
	private void Changed(String kind) { fChangeStamps.put(kind, new Date()); }
	/**
	 * Each call records the current time as the last change of its kind, replacing the previous
	 * stamp.
	 */
	public void EventsChanged() { Changed("events"); }
	public void AlarmsChanged() { Changed("alarms"); }
	public void ContactsChanged() { Changed("contacts"); }
	public void NamesChanged() { Changed("names"); }
	public void NotificationsChanged() { Changed("notifications"); }
	public void PermissionsChanged() { Changed("permissions"); }
	public void CategoryChanged() { Changed("categories"); }
	public void CustomFieldChanged() { Changed("customfields"); }
	public void KeywordsChanged() { Changed("keywords"); }
	public void LabelsChanged() { Changed("labels"); }

	//--------------------------------------------------------------------------
	// Data access
	//--------------------------------------------------------------------------
	public OTPUser GetUser(String name) { return fDB.GetOTPUser(name, GetServerName()); }
	public OTPUser GetUser(String name, String server) { return fDB.GetOTPUser(name, server); }
	public OTPUser GetUserMain(String name) { return fDB.GetOTPUserMain(name, GetServerName()); }

	/**
	 * A user with no server name is looked up on this server.
	 */
	public OTPUser GetUserMain(OTPUser user)
	{
		String server = user.GetServerName();
		return fDB.GetOTPUserMain(user.GetUserName(), server == null || server.length() == 0 ? GetServerName() : server);
	}

	public OTPPermissionSlip GetSharing(OTPName owner, OTPName user) { return fDB.GetPermissionSlip(owner, user); }

	public boolean SetSharing(OTPPermissionSlip slip, boolean bPasswordOnly)
	{
		// Refused with false while the database is busy. bPasswordOnly is passed through to the
		// database.
		if (IsBusy())
			return false;
		fDB.SetPermissionSlip(slip, bPasswordOnly);
		return true;
	}

	public OTPContact GetContact(String id) { return fDB.GetContactByUniqueID(id); }

	public Vector GetContacts(String names, boolean bIncludeDeleted, boolean bForWeb) throws IOException
	{
		return fDB.GetContacts(names, bIncludeDeleted, bForWeb);
	}

	public Vector GetEvents(Date start, Date end, String names, boolean bIncludeDeleted) throws IOException
	{
		// Copies the whole iterator into memory and then closes it; a null iterator gives an empty
		// vector.
		Vector events = new Vector();
		OTPEventIterator iter = fDB.GetEvents(start, end, names, bIncludeDeleted);
		if (iter != null)
		{
			while (iter.hasMoreElements())
				events.addElement(iter.nextElement());
			iter.close();
		}
		return events;
	}

	public void GetEvents(Date start, Date end, String names, String format, DataOutputStream out) throws IOException
	{
		// Streams the events in the given format straight to out instead of building a vector.
		fDB.GetEvents(start, end, names, format, out);
	}

	public void DeleteEvent(OTPEvent event) { fDB.DeleteEvent(event); }
	public void DeleteContact(OTPContact contact) { fDB.DeleteContact(contact); }

	/* "All" stands for every name on this server */
	private String ExpandNames(String names) throws Exception
	{
		// Matched in any case: "all", with users Ann and Bob, gives Ann and Bob joined by a tab.
		// Any other value is returned unchanged.
		if (!names.equalsIgnoreCase("All"))
			return names;
		StringBuffer all = new StringBuffer();
		OTPUserIterator iter = fDB.GetOTPUserIterator(false, false);
		while (iter.hasMoreElements())
		{
			if (all.length() > 0)
				all.append('\t');
			all.append(((OTPUser)iter.nextElement()).GetUserName());
		}
		iter.close();
		return all.toString();
	}

	public int DeleteEvents(Date start, Date end, String attendees)
	{
		// Gives -1 while busy and 0 when the call fails (the failure is logged); otherwise it
		// gives the database's count.
		if (IsBusy())
			return -1;
		try
		{
			return fDB.DeleteEvents(start, end, ExpandNames(attendees));
		}
		catch (Exception e)
		{
			Log("DeleteEvents failed: " + e);
			return 0;
		}
	}

	public int DeleteContacts(Date start, Date end, String owners, String category)
	{
		// Uses the same codes as DeleteEvents; owners may also be "All".
		if (IsBusy())
			return -1;
		try
		{
			return fDB.DeleteContacts(start, end, ExpandNames(owners), category);
		}
		catch (Exception e)
		{
			Log("DeleteContacts failed: " + e);
			return 0;
		}
	}

	public OTPCategory GetCategory(OTPCategory category) { return fDB.GetOTPCategory(category); }
	public OTPCategory GetCategory(int id) { return fDB.GetOTPCategory(id); }
	public OTPCategory GetCategory(String name) { return fDB.GetOTPCategory(name); }
	public OTPKeyword GetKeyword(int id) { return fDB.GetOTPKeyword(id); }
	public OTPLabel GetLabel(int id) { return fDB.GetOTPLabel(id); }

	public int AddUserName(String name, String type, String group, String mail, String notes)
	{
		// Gives -1 while busy; otherwise it returns the database's result.
		if (IsBusy())
			return -1;
		return fDB.SetNameData(name, GetServerName(), type, group, mail, notes);
	}

	public int ChangeUserName(String oldName, String newName, String type, String group, String mail, String notes, boolean exportEvents)
	{
		if (IsBusy())
			return -1;
		return fDB.ChangeUserName(oldName, newName, GetServerName(), type, group, mail, notes, exportEvents);
	}

	public boolean DeleteUserName(String name)
	{
		if (IsBusy())
			return false;
		fDB.DeleteUserName(name, GetServerName());
		return true;
	}

	public int AddGroupName(String name, String notes)
	{
		// Codes: 1 while busy, 0 when stored, 2 when the database refuses.
		if (IsBusy())
			return 1;
		return fDB.SetGroupData(name, GetServerName(), notes) ? 0 : 2;
	}

	public int ChangeGroupName(String oldName, String newName, String notes)
	{
		if (IsBusy())
			return -1;
		return fDB.ChangeGroupName(oldName, newName, GetServerName(), notes);
	}

	public boolean DeleteGroupName(String name)
	{
		if (IsBusy())
			return false;
		fDB.DeleteGroupName(name, GetServerName());
		return true;
	}

	public boolean ChangeUserPrefs(OTPUser user) { return !IsBusy() && fDB.ChangeUserPrefs(user); }
	public void ApplyNameChange(OTPUser oldUser, OTPUser newUser) { fDB.ApplyNameChange(oldUser, newUser); }
	public void ApplyTimeZoneChange(OTPUser user, String zoneID) { fDB.ApplyTimeZoneChange(user, zoneID); }

	/**
	 * The add and change calls share the codes of AddGroupName. The boolean calls give false both
	 * while busy and when the database refuses.
	 */
	public int AddCategory(String name) { return IsBusy() ? 1 : (fDB.AddCategory(name) ? 0 : 2); }
	public int ChangeCategory(int id, String name) { return IsBusy() ? 1 : (fDB.ChangeCategory(id, name) ? 0 : 2); }
	public boolean ChangeDefaultCategory(String name) { return !IsBusy() && fDB.ChangeDefaultCategory(name); }
	public boolean DeleteCategory(int id) { return !IsBusy() && fDB.DeleteCategory(id); }
	public int AddKeyword(String name) { return IsBusy() ? 1 : (fDB.AddKeyword(name) ? 0 : 2); }
	public int ChangeKeyword(int id, String name) { return IsBusy() ? 1 : (fDB.ChangeKeyword(id, name) ? 0 : 2); }
	public boolean DeleteKeyword(int id) { return !IsBusy() && fDB.DeleteKeyword(id); }
	public int AddLabel(String name, String color) { return IsBusy() ? 1 : (fDB.AddLabel(name, color) ? 0 : 2); }
	public int ChangeLabel(int id, String name, String color) { return IsBusy() ? 1 : (fDB.ChangeLabel(id, name, color) ? 0 : 2); }
	public boolean DeleteLabel(int id) { return !IsBusy() && fDB.DeleteLabel(id); }
	public void ReplaceEventKeyword(Vector oldIDs, OTPKeyword keyword) { fDB.ReplaceEventKeyword(oldIDs, keyword); }
	public void ReplaceEventLabel(Vector oldIDs, OTPLabel label) { fDB.ReplaceEventLabel(oldIDs, label); }
	public boolean SetCustomField(int n, short type, String name) { return !IsBusy() && fDB.SetOTPCustomField(n, type, name); }

	/**
	 * Both limits default to 100 when unset or not a number.
	 */
	public int GetMaxFindResults() { return GetSetting("maxfindresults", 100); }
	public int GetMaxContactFindResults() { return GetSetting("maxcontactfindresults", 100); }
	/**
	 * Changes only the in-memory settings; WriteSettings writes the file.
	 */
	public void SetMaxContactFindResults(int max) { PutSetting("maxcontactfindresults", "" + max); }

	//--------------------------------------------------------------------------
	// <OPTION> menus
	//--------------------------------------------------------------------------
	private static void AddOption(StringBuffer menu, String name, String selected)
	{
		// The comparison with selected uses the raw name, while the option text is written through
		// EncodeForHTML.
		menu.append(name.equals(selected) ? "<OPTION SELECTED>" : "<OPTION>").append(OTPUtils.EncodeForHTML(name)).append("\n");
	}

	/* bEveryone adds the "Everyone" pseudo name, bPeopleOnly leaves out resources; exclude is not used */
	public String GetNamesMenu(String selected, boolean bEveryone, boolean b2, boolean b3, boolean b4, boolean bPeopleOnly, Vector exclude)
	{
		// Starts with "Select Name", then "Everyone" when asked, then each visible name in the
		// iterator's order. An iterator failure is logged, and the menu built so far is returned.
		StringBuffer menu = new StringBuffer();
		AddOption(menu, "Select Name", selected);
		if (bEveryone)
			AddOption(menu, "Everyone", selected);
		try
		{
			OTPUserIterator iter = fDB.GetOTPUserIterator(true, false);
			while (iter.hasMoreElements())
			{
				OTPUser user = (OTPUser)iter.nextElement();
				// bPeopleOnly keeps only users whose type is OTPUser.kPerson.
				if (user.IsVisible() && (!bPeopleOnly || user.GetUserType().equals(OTPUser.kPerson)))
					AddOption(menu, user.GetUserName(), selected);
			}
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetNamesMenu: " + e);
		}
		return menu.toString();
	}

	/* bAll starts with "All" (names list), bSelect with "Select Name" (sharing, prefs), else "None" */
	public String GetGroupsMenu(String selected, boolean bAll, boolean bSelect)
	{
		StringBuffer menu = new StringBuffer();
		// There is only one leading entry: "All" wins over "Select Name" when both flags are set.
		AddOption(menu, bAll ? "All" : (bSelect ? "Select Name" : "None"), selected);
		try
		{
			OTPGroupIterator iter = fDB.GetOTPGroupIterator(true, false);
			while (iter.hasMoreElements())
				AddOption(menu, ((OTPUser)iter.nextElement()).GetUserName(), selected);
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetGroupsMenu: " + e);
		}
		return menu.toString();
	}

	private String GetViewableMenu(String userName, Vector inView, boolean bContacts)
	{
		// Lists the visible names not already in inView that the viewer may see. When the viewer
		// name is unknown there is no slip, so every such name is listed. Nothing is preselected.
		StringBuffer menu = new StringBuffer();
		OTPUser viewer = GetUser(userName);
		try
		{
			OTPUserIterator iter = fDB.GetOTPUserIterator(true, false);
			while (iter.hasMoreElements())
			{
				OTPUser owner = (OTPUser)iter.nextElement();
				if (!owner.IsVisible() || (inView != null && inView.contains(owner.GetUserName())))
					continue;
				OTPPermissionSlip slip = viewer == null ? null : GetSharing(owner.GetName(), viewer.GetName());
				// bContacts checks the contacts view right; otherwise the schedule view right is
				// checked.
				if (slip == null || (bContacts ? slip.m_viewcontacts : slip.m_viewschedule))
					AddOption(menu, owner.GetUserName(), "");
			}
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetViewableMenu: " + e);
		}
		return menu.toString();
	}

	public String GetViewableNamesMenu(String userName, Vector inView) { return GetViewableMenu(userName, inView, false); }
	public String GetViewableContactNamesMenu(String userName, Vector inView) { return GetViewableMenu(userName, inView, true); }

	public String GetExportMenu()
	{
		StringBuffer menu = new StringBuffer();
		// "All" comes first and is preselected.
		AddOption(menu, "All", "All");
		try
		{
			OTPUserIterator iter = fDB.GetOTPUserIterator(true, false);
			while (iter.hasMoreElements())
				AddOption(menu, ((OTPUser)iter.nextElement()).GetUserName(), "All");
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetExportMenu: " + e);
		}
		return menu.toString();
	}

	/* bDefault: the default-category page ("none" clears it); else the delete page ("All") */
	public String GetCategoryMenu(boolean bDefault)
	{
		StringBuffer menu = new StringBuffer();
		AddOption(menu, bDefault ? "none" : "All", "");
		try
		{
			OTPCategoryIterator iter = fDB.GetOTPCategoryIterator(true);
			while (iter.hasMoreElements())
			{
				OTPCategory category = (OTPCategory)iter.nextElement();
				// Deleted categories are skipped. On the default page, the default category is
				// preselected by passing its own name as the selected value.
				if (!category.IsDeleted())
					AddOption(menu, category.GetName(), bDefault && category.IsDefault() ? category.GetName() : "");
			}
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetCategoryMenu: " + e);
		}
		return menu.toString();
	}

	/* the replace pages post ids; the replacement menu starts with "None" (id 0) */
	public String GetKeywordsMenu(boolean bReplacement)
	{
		StringBuffer menu = new StringBuffer(bReplacement ? "<OPTION VALUE=\"0\">None\n" : "");
		try
		{
			OTPKeywordIterator iter = fDB.GetOTPKeywordIterator(true);
			while (iter.hasMoreElements())
			{
				OTPKeyword keyword = (OTPKeyword)iter.nextElement();
				// Deleted keywords are skipped, and each option posts the keyword's id rather than
				// its name.
				if (!keyword.IsDeleted())
					menu.append("<OPTION VALUE=\"" + keyword.GetUniqueID() + "\">").append(OTPUtils.EncodeForHTML(keyword.GetName())).append("\n");
			}
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetKeywordsMenu: " + e);
		}
		return menu.toString();
	}

	public String GetLabelsMenu(boolean bReplacement)
	{
		// Same layout as GetKeywordsMenu, with label ids as the option values.
		StringBuffer menu = new StringBuffer(bReplacement ? "<OPTION VALUE=\"0\">None\n" : "");
		try
		{
			OTPLabelIterator iter = fDB.GetOTPLabelIterator(true);
			while (iter.hasMoreElements())
			{
				OTPLabel label = (OTPLabel)iter.nextElement();
				if (!label.IsDeleted())
					menu.append("<OPTION VALUE=\"" + label.GetUniqueID() + "\">").append(OTPUtils.EncodeForHTML(label.GetName())).append("\n");
			}
			iter.close();
		}
		catch (Exception e)
		{
			Log("GetLabelsMenu: " + e);
		}
		return menu.toString();
	}

	public String GetZonesMenu(String selectedZoneID)
	{
		StringBuffer menu = new StringBuffer();
		// Lists every zone ID that ICU knows and preselects the one equal to selectedZoneID.
		String[] ids = TimeZone.getAvailableIDs();
		for (int i = 0; i < ids.length; i++)
			AddOption(menu, ids[i], selectedZoneID);
		return menu.toString();
	}

	//--------------------------------------------------------------------------
	// Backup and rebuild
	//--------------------------------------------------------------------------
	public BackupSettings GetBackupSettings()
	{
		// Defaults: start hour 0, interval 24, directory root/Backup. An interval below 1 is
		// raised to 1, so a stored 0 reads as 1.
		return new BackupSettings(GetSetting("backup.starthour", 0), Math.max(1, GetSetting("backup.interval", 24)),
			GetSetting("backup.directory", GetDefaultBackupDirectory()));
	}

	public void SetBackupSettings(BackupSettings settings)
	{
		// The values stay in memory until WriteSettings runs.
		PutSetting("backup.starthour", "" + settings.GetBackupStartHour());
		PutSetting("backup.interval", "" + settings.GetBackupInterval());
		PutSetting("backup.directory", settings.GetBackupDirectory());
	}

	public String GetBackupDirectory() { return GetBackupSettings().GetBackupDirectory(); }
	public String GetDefaultBackupDirectory() { return new File(fRoot, "Backup").getPath(); }
	public void SetBackupDirectoryToDefault() { PutSetting("backup.directory", GetDefaultBackupDirectory()); }
	public String GetDefaultBackupName() { return "OTDATA.xml"; }
	/**
	 * Auto backup is on unless backup.auto is set to 0.
	 */
	public boolean DoAutoBackup() { return GetSetting("backup.auto", 1) != 0; }
	public void BackupDB(String fileName) { fDB.BackupDB(fileName); }
	/** The rebuild recreates the otpserver row; its values (licence code, logins, CGI lines) are kept. */
	public void RebuildDB()
	{
		// The values are read before the rebuild and written back after it, because the rebuild
		// recreates the row that holds them.
		String code = fDB.GetAnnualCode(), pw = fDB.GetPassword(), viewer = fDB.GetViewerName(), viewerPw = fDB.GetViewerPassword();
		String cgi = fDB.GetCGIInterpreter(), cmd1 = fDB.GetCGICommandline1(), cmd2 = fDB.GetCGICommandline2();
		boolean login = fDB.GetLoginRequired(), viewerLogin = fDB.GetViewerLoginRequired();
		fDB.RebuildDB(null);
		fDB.SetAnnualCode(code);
		fDB.SetPassword(pw);
		fDB.SetLoginRequired(login);
		fDB.SetViewerName(viewer);
		fDB.SetViewerPassword(viewerPw);
		fDB.SetViewerLoginRequired(viewerLogin);
		fDB.SetCGIInterpreter(cgi);
		fDB.SetCGICommandline1(cmd1);
		fDB.SetCGICommandline2(cmd2);
	}

	public void InitBackupInfo()
	{
		// Does nothing before the idler exists.
		if (fIdler != null)
			fIdler.InitBackupInfo();
	}

	public String GetLastBackupMsg() { return fLastBackupMsg; }
	public void SetLastBackupMsg(String msg) { fLastBackupMsg = msg; }

	//--------------------------------------------------------------------------
	// SSL, Palm, web viewer
	//--------------------------------------------------------------------------
	public SSLSettings GetSSLSettings()
	{
		// Flags are stored as 1 and 0. Any other whole number reads as true, and a non-number
		// reads as false.
		return new SSLSettings(GetSetting("ssl.keystore", 0) != 0, GetSetting("ssl.active", 0) != 0,
			GetSetting("ssl.site", ""), GetSetting("ssl.company", ""), GetSetting("ssl.org", ""),
			GetSetting("ssl.city", ""), GetSetting("ssl.state", ""), GetSetting("ssl.country", ""),
			GetSetting("ssl.password", ""));
	}

	public void SetSSLSettings(SSLSettings ssl)
	{
		PutSetting("ssl.keystore", ssl.Keystore() ? "1" : "0");
		PutSetting("ssl.active", ssl.Active() ? "1" : "0");
		PutSetting("ssl.site", ssl.GetSiteName());
		PutSetting("ssl.company", ssl.GetCompany());
		PutSetting("ssl.org", ssl.GetOrg());
		PutSetting("ssl.city", ssl.GetCity());
		PutSetting("ssl.state", ssl.GetState());
		PutSetting("ssl.country", ssl.GetCountry());
		PutSetting("ssl.password", ssl.GetPassword());
	}

	public PalmSyncSettings GetPalmSyncSettings()
	{
		// Defaults to 7 back and 30 forward.
		return new PalmSyncSettings(GetSetting("palm.syncback", 7), GetSetting("palm.syncforward", 30));
	}

	public void SetPalmSyncSettings(PalmSyncSettings settings)
	{
		PutSetting("palm.syncback", "" + settings.GetSyncBack());
		PutSetting("palm.syncforward", "" + settings.GetSyncForward());
	}

	public WebExportSettings GetWebExportSettings()
	{
		// Defaults: 1 back, 3 forward, interval 60. The export goes under WWW/cgi-bin/Calendars
		// and the button bar under WWW/Calendar, both in the root.
		return new WebExportSettings(GetSetting("webexport.back", 1), GetSetting("webexport.forward", 3),
			GetSetting("webexport.interval", 60),
			GetSetting("webexport.directory", new File(fRoot, "WWW/cgi-bin/Calendars").getPath()),
			GetSetting("webexport.buttonbardirectory", new File(fRoot, "WWW/Calendar").getPath()));
	}

	public void SetWebExportSettings(WebExportSettings settings)
	{
		PutSetting("webexport.back", "" + settings.GetExportBack());
		PutSetting("webexport.forward", "" + settings.GetExportForward());
		PutSetting("webexport.interval", "" + settings.GetExportInterval());
		PutSetting("webexport.directory", settings.GetExportDirectory());
		PutSetting("webexport.buttonbardirectory", settings.GetButtonBarDirectory());
	}

	public void ExportEventData()
	{
		// Exports each user's events for the configured window and stops early on shutdown. A
		// failure is logged and ends the run.
		WebExportSettings settings = GetWebExportSettings();
		try
		{
			OTPUserIterator iter = fDB.GetOTPUserIterator(true, false);
			while (iter.hasMoreElements() && !Done())
				((OTPUser)iter.nextElement()).ExportEventData(settings.GetExportStart(), settings.GetExportEnd());
			iter.close();
		}
		catch (Exception e)
		{
			Log("Web export failed: " + e);
		}
	}

	public File GetCalendarExportFile(String saveName)
	{
		return new File(GetWebExportSettings().GetExportDirectory(), saveName);
	}

	public void UpdateCalendarExportFiles(OTPName name)
	{
		WebExportSettings settings = GetWebExportSettings();
		OTPUser user = fDB.GetOTPUser(name);
		// Does nothing for an unknown name or while the web viewer is off.
		if (user != null && WebViewerActive())
			user.ExportEventData(settings.GetExportStart(), settings.GetExportEnd());
	}

	/* calendarbuttonbar.html: one button a name whose events are exported */
	public void WriteCalendarButtonBarPage()
	{
		StringBuffer page = new StringBuffer("<html><head><title>" + fAppName + " Calendars</title></head><body>\n");
		try
		{
			OTPUserIterator iter = fDB.GetOTPUserIterator(true, false);
			while (iter.hasMoreElements())
			{
				OTPUser user = (OTPUser)iter.nextElement();
				if (user.ExportEvents())
				{
					// Spaces become underscores, so "Ann Lee" links to calendar.cgi with the query
					// Ann_Lee after character encoding.
					String saveName = OTPUtils.ReplaceToken(user.GetUserName(), " ", "_");
					page.append("<a href=\"/cgi-bin/Calendars/calendar.cgi?").append(OTPUtils.EncodeCharacters(saveName))
						.append("\" target=\"calendar\">").append(OTPUtils.EncodeForHTML(user.GetUserName())).append("</a><br>\n");
				}
			}
			iter.close();
			page.append("</body></html>\n");
			File dir = new File(GetWebExportSettings().GetButtonBarDirectory());
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, "calendarbuttonbar.html"));
			// The page is written as ISO-8859-1 bytes and replaces any earlier file.
			out.write(page.toString().getBytes("ISO-8859-1"));
			out.close();
		}
		catch (Exception e)
		{
			Log("Unable to write the calendar button bar: " + e);
		}
	}

	public boolean UpdateCalendarCGISettings(String interpreter, String command1, String command2)
	{
		// Stores the three lines in the database first, then applies them to the CGI frame; the
		// result reports only the frame step.
		fDB.SetCGIInterpreter(interpreter);
		fDB.SetCGICommandline1(command1);
		fDB.SetCGICommandline2(command2);
		return SetCalendarCGI(interpreter, command1, command2);
	}

	/* the CgiFrame of cgi-bin/Calendars/calendar.cgi, made if missing */
	private boolean SetCalendarCGI(String interpreter, String command1, String command2)
	{
		try
		{
			ResourceReference ref = LookupResource("cgi-bin/Calendars/calendar.cgi", new FramedResource());
			try
			{
				FramedResource res = (FramedResource)ref.lock();
				CgiFrame frame = (CgiFrame)res.getFrame(CgiFrame.class);
				if (frame == null)
				{
					frame = new CgiFrame();
					res.registerFrame(frame, new Hashtable());
				}
				// An empty interpreter keeps whatever the frame already has. The command is always
				// two strings, with null turned into an empty string.
				if (interpreter != null && interpreter.length() > 0)
					frame.setValue("interpreter", interpreter);
				frame.setValue("command", new String[] { command1 == null ? "" : command1, command2 == null ? "" : command2 });
			}
			finally
			{
				ref.unlock();
			}
			fJigsaw.checkpoint();
			return true;
		}
		catch (Exception e)
		{
			Log("Unable to update the calendar CGI: " + e);
			return false;
		}
	}

	public String GetWebViewerUserName() { return fDB.GetViewerName(); }

	public boolean StoreWebViewerName(String oldName, String newName, String password)
	{
		// The old name is removed from the WebUser realm when it differs from the new name; the
		// database is written before the realm.
		fDB.SetViewerName(newName);
		fDB.SetViewerPassword(password);
		return SetRealmUser("WebUser", oldName, newName, password);
	}

	public boolean StoreWebViewerPassword(String user, String password)
	{
		fDB.SetViewerPassword(password);
		return SetRealmUser("WebUser", null, user, password);
	}

	public boolean StoreWebViewerIsLoginRequired(boolean on)
	{
		fDB.SetViewerLoginRequired(on);
		return SetLoginFilter("Calendar", "WebUser", on);
	}
}
