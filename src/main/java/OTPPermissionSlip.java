import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

/**
* OTPPermissionSlip class.
*/
public class OTPPermissionSlip extends DBObject {
	/**
	 * Bit flags packed into the int that SetPermissions reads and GetPermissions writes; each flag
	 * must stay a distinct power of two.
	 */
	public static final int kCanSignInOut = 0x0001;	                // Sign in and out
	public static final int kCanViewSchedule = 0x0002;					// Can see if the user is free or busy
  public static final int kCanViewPublicEvents = 0x0004;			// Can see what the user is doing at a specific time
  public static final int kCanViewPrivateEvents = 0x0008;			// Can see the details of the user's private events
  public static final int kCanScheduleMe = 0x0010;				    // Can add events to the user's calendar
  public static final int kCanEditMyEvents = 0x0020;			    // Can edit the user's calendar
  public static final int kCanActAsProxy = 0x0040;					    // Allows you to act as a Proxy
  public static final int kCanDeleteMyEvents = 0x0080;            // Can delete the user's events
  public static final int kDontAllowConflicts = 0x0100;			    // Don't allow the user's events to overlap with this user's
  	                                              
  public static final int kCanViewContacts = 0x0200;						  // Can view the user's address book
  public static final int kCanAddContacts = 0x0400;				        // Can add entries to the user's address book
  public static final int kCanEditContacts = 0x0800;			        // Can edit entries in the user's address book
  public static final int kCanDeleteContacts = 0x1000;				    // Can delete entries from the user's address book
  public static final int kCanViewPrivateContacts = 0x2000;	      // Can view the user's private address book entries
  public static final int kCanScheduleMyAlarms = 0x4000;					// Can schedule alarms in the user's schedule.

  /**
   * This and the next flag sit above 0xFFFF, so they need more than 16 bits wherever the flags are
   * stored.
   */
  public static final int kAllowContactConflicts = 0x8000;        // Allows other users to put in contacts that overlap with this person's
  
  public static final int kCanSkipConflictCheck = 0x10000;        // Allows other users to schedule in spite of conflicts

	// All the attributes and a couple of their meanings or details (attribute: meaning/details)
	// add events:		Add events to the user's calendar
	// edit events:		Edit the user's calendar
	// signinout:		Sign in and out
	// viewprivate:		Can see the details of the user's private events
	// beproxy:			Allows you to act as a Proxy
	// viewschedule:	Can see if the user is free or busy
	// dontallowconflicts: Don't allow the user's events to overlap with this user's
	// viewcontact:		Can view the user's address book
	// addcontact:		Can add entries to the user's address book
	// editcontact:		Can edit entries in the user's address book
	// deletecontact:	Can delete entries from the user's address book
	// viewprivatecontacts:	Can view the user's private address book entries
	// addalarm:		Can add alarms to the user's schedule.
	// skipconflictcheck:	Allows you to schedule in spite of conflicts 
	// allowcontactconflicts: Allows other users to put in contacts that overlap with this person's
  
  public static int m_DefaultEveryOnePermissions = 0x4317;
  /**
   * 0x317 sets sign in/out, view schedule, view public events, view private events, delete my
   * events and don't allow conflicts; the everyone value adds 0x4000, alarms.
   */
  public static int m_DefaultGuestPermissions = 0x317;


	public boolean m_addevents;
	public boolean m_editevents;
	public boolean m_signinout;
	public boolean m_viewprivate;
	public boolean m_beproxy;
	public boolean m_viewschedule;
	public boolean m_dontallowconflicts;
	public boolean m_viewcontacts;
	public boolean m_addcontacts;
	public boolean m_editcontacts;
	public boolean m_deletecontacts;
	public boolean m_viewprivatecontacts;
	public boolean m_addalarms;
	public boolean m_canskipconflictcheck;
	public boolean m_allowcontactconflicts;

	public String m_password;

	public OTPName	m_Owner;
	public OTPName	m_User;
	private UniqueID m_uniqueID;
	private long m_lastModified;

	OTPPermissionSlip()
	{
		// Each slip is created with a fresh UniqueID and the current time as last modified.
		super(1);
		m_Owner = new OTPName();
		m_User = new OTPName();

		m_addevents = true;
		m_editevents = true;
		m_signinout = true;
		m_viewprivate = false;
		m_beproxy = false;
		m_viewschedule = true;
		m_dontallowconflicts = false;
		m_viewcontacts = true;
		m_addcontacts = true;
		m_editcontacts = false;
		m_deletecontacts = false;
		m_viewprivatecontacts = false;
		m_addalarms = true;
		m_canskipconflictcheck = true;
		m_allowcontactconflicts = true;
		m_password = new String();

		m_lastModified = new Date().getTime();
		m_uniqueID = new UniqueID();
	}

	OTPPermissionSlip(OTPName owner, OTPName user)
	{
		super(1);
		m_Owner = owner;
		m_User = user;
		m_password = "";

		// A slip a user holds on their own calendar grants every right and allows conflicts.
		if (owner.SameName(user)) {
			// Set the default permissions
			m_addevents = true;
			m_editevents = true;
			m_signinout = true;
			m_viewprivate = true;
			m_beproxy = true;
			m_viewschedule = true;
			m_dontallowconflicts = false;
			m_viewcontacts = true;
			m_addcontacts = true;
			m_editcontacts = true;
			m_deletecontacts = true;
			m_viewprivatecontacts = true;
			m_addalarms = true;
			m_canskipconflictcheck = true;
			m_allowcontactconflicts = true;
			m_password = new String();
		} else {
			// Restricted defaults for a slip granted to another user
			m_addevents = true;
			m_editevents = false;
			m_signinout = true;
			m_viewprivate = false;
			m_beproxy = false;
			m_viewschedule = true;
			m_dontallowconflicts = true;
			m_viewcontacts = true;
			m_addcontacts = false;
			m_editcontacts = false;
			m_deletecontacts = false;
			m_viewprivatecontacts = false;
			m_addalarms = true;
			m_canskipconflictcheck = false;
			m_allowcontactconflicts = false;
		}

		m_lastModified = new Date().getTime();
		m_uniqueID = new UniqueID();
	}

	boolean CanViewPrivateEvents() {
		return m_viewprivate;
	}

	boolean CanViewSchedule() {
		return m_viewschedule;
	}

	boolean CanViewPrivateContacts() {
		return m_viewprivatecontacts;
	}

	boolean CanViewContacts() {
		return m_viewcontacts;
	}

	boolean CanEditEvents()
	{
		return m_editevents;
	}

	boolean CanEditContacts()
	{
		return m_editcontacts;
	}

	boolean CanAddEvents()
	{
		return m_addevents;
	}

	boolean CanAddAlarms()
	{
		return m_addalarms;
	}

	boolean CanAddContacts()
	{
		return m_addcontacts;
	}

	boolean CanDeleteContacts() {
		return m_deletecontacts;
	}

	boolean AllowConflicts()
	{
		return !m_dontallowconflicts;
	}

	boolean CanSkipConflictCheck() 
	{
		return m_canskipconflictcheck;
	}

	boolean AllowContactConflicts() {
		return m_allowcontactconflicts;
	}

	OTPName GetSlipOwner()
	{
		return m_Owner;
	}

	OTPName GetSlipUser()
	{
		return m_User;
	}

	String GetPassword()
	{
		return m_password;
	}

	public String toString()
	{
		String result;
		result = new String(m_Owner.toString() + m_User.toString() + m_addevents + " " + m_editevents + " " + m_signinout + " " +
				    m_viewprivate + " " + m_beproxy + " " + m_viewschedule + " " + m_dontallowconflicts + " " + 
				    m_viewcontacts + " " + m_addcontacts + " " + m_editcontacts + " " + m_deletecontacts + " " +
				    m_viewprivatecontacts+ " " + m_addalarms + " " + m_canskipconflictcheck + " " + m_allowcontactconflicts + " " +
				    m_password);
		return result;
	}

	public void SetPermissions(int permissions)
	{
		m_addevents = (permissions & kCanScheduleMe) == kCanScheduleMe;
		m_editevents = (permissions & kCanEditMyEvents) == kCanEditMyEvents;
		m_signinout = (permissions & kCanSignInOut) == kCanSignInOut;
		m_viewprivate = (permissions & kCanViewPrivateEvents) == kCanViewPrivateEvents;
		m_beproxy = (permissions & kCanActAsProxy) == kCanActAsProxy;
		// Either the view-schedule or the view-public-events bit turns viewing on, and
		// GetPermissions sets both back, so the two bits are always stored together.
		m_viewschedule = (permissions & kCanViewSchedule) == kCanViewSchedule || (permissions & kCanViewPublicEvents) == kCanViewPublicEvents;
		// kCanDeleteMyEvents has no field of its own; it is dropped here and GetPermissions
		// derives it from edit rights.
		m_dontallowconflicts = (permissions & kDontAllowConflicts) == kDontAllowConflicts;
		m_viewcontacts = (permissions & kCanViewContacts) == kCanViewContacts;
		m_addcontacts = (permissions & kCanAddContacts) == kCanAddContacts;
		m_editcontacts = (permissions & kCanEditContacts) == kCanEditContacts;
		m_deletecontacts = (permissions & kCanDeleteContacts) == kCanDeleteContacts;
		m_viewprivatecontacts = (permissions & kCanViewPrivateContacts) == kCanViewPrivateContacts;
		m_addalarms = (permissions & kCanScheduleMyAlarms) == kCanScheduleMyAlarms;
		m_canskipconflictcheck = (permissions & kCanSkipConflictCheck) == kCanSkipConflictCheck;
		m_allowcontactconflicts = (permissions & kAllowContactConflicts) == kAllowContactConflicts;
		
		Date curDate = new Date();
		m_lastModified = curDate.getTime();
	}

	/**
	 * Not the exact inverse of SetPermissions: edit rights also set kCanDeleteMyEvents, and
	 * viewing sets both view bits. For example, a slip with only edit and view on gives
	 * 0x20|0x80|0x02|0x04 = 0xA6.
	 */
	public int GetPermissions()
	{
		int permflags = 0;

		if (m_addevents) permflags |= kCanScheduleMe;
		if (m_editevents) {
			permflags |= kCanEditMyEvents;
			permflags |= kCanDeleteMyEvents;
		}
		if (m_signinout) permflags |= kCanSignInOut;
		if (m_viewprivate) permflags |= kCanViewPrivateEvents;
		if (m_beproxy) permflags |= kCanActAsProxy;
		if (m_dontallowconflicts) permflags |= kDontAllowConflicts;
		if (m_viewschedule) {
			permflags |= kCanViewSchedule;
			permflags |= kCanViewPublicEvents;
		} 
		if (m_viewcontacts) permflags |= kCanViewContacts;
		if (m_addcontacts) permflags |= kCanAddContacts;
		if (m_editcontacts) permflags |= kCanEditContacts;
		if (m_deletecontacts) permflags |= kCanDeleteContacts;
		if (m_viewprivatecontacts) permflags |= kCanViewPrivateContacts;
		if (m_addalarms) permflags |= kCanScheduleMyAlarms;
		if (m_canskipconflictcheck) permflags |= kCanSkipConflictCheck;
		if (m_allowcontactconflicts) permflags |= kAllowContactConflicts;
		
		return permflags;
	}

	public int GetUniqueID() {
		return m_uniqueID.GetUniqueID();
	}

	public void SetUniqueID(int id) {
		m_uniqueID = new UniqueID(id);
	}

	public long GetLastModified() {
		return m_lastModified;
	}

	public String GetContents()
	{
		XMLString ds = new XMLString("permissionslip");
		GetSlipContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}

	public void GetSlipContents(XMLElement intoElement)
	{
		Element owner, user;

		intoElement.SetAttribute("add", m_addevents);
		intoElement.SetAttribute("edit", m_editevents);
		intoElement.SetAttribute("signinout", m_signinout);
		intoElement.SetAttribute("viewprivate", m_viewprivate);
		intoElement.SetAttribute("beproxy", m_beproxy);
		intoElement.SetAttribute("viewschedule", m_viewschedule);
		intoElement.SetAttribute("password", m_password);
		intoElement.SetAttribute("dontallowconflicts", m_dontallowconflicts);
		intoElement.SetAttribute("viewcontacts", m_viewcontacts);
		intoElement.SetAttribute("addcontacts", m_addcontacts);
		intoElement.SetAttribute("editcontacts", m_editcontacts);
		intoElement.SetAttribute("deletecontacts", m_deletecontacts);
		intoElement.SetAttribute("viewprivatecontacts", m_viewprivatecontacts);
		intoElement.SetAttribute("addalarms", m_addalarms);
		intoElement.SetAttribute("skipconflictcheck", m_canskipconflictcheck);
		intoElement.SetAttribute("allowcontactconflicts", m_allowcontactconflicts);
		intoElement.SetAttribute("id", m_uniqueID.toString());
		intoElement.SetAttribute("lastmod", m_lastModified);

		owner = intoElement.GetElement().getOwnerDocument().createElement("slipowner");
		GetSlipOwner().GetNameContents(new XMLElement(owner));
		intoElement.GetElement().appendChild(owner);

		user = intoElement.GetElement().getOwnerDocument().createElement("slipuser");
		GetSlipUser().GetNameContents(new XMLElement(user));
		intoElement.GetElement().appendChild(user);
	}

	public void SetSlipContents(XMLElement fromElement)
	{
		Element ownerElement, userElement;

		// Attribute names must match those written by GetSlipContents, or the flags silently read
		// as whatever GetAttributeAsBoolean returns for a missing attribute.
		m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
		m_addevents = fromElement.GetAttributeAsBoolean("add");
		m_editevents = fromElement.GetAttributeAsBoolean("edit");
		m_signinout = fromElement.GetAttributeAsBoolean("signinout");
		m_viewprivate = fromElement.GetAttributeAsBoolean("viewprivate");
		m_beproxy = fromElement.GetAttributeAsBoolean("beproxy");
		m_viewschedule = fromElement.GetAttributeAsBoolean("viewschedule");
		m_dontallowconflicts = fromElement.GetAttributeAsBoolean("dontallowconflicts");
		m_viewcontacts = fromElement.GetAttributeAsBoolean("viewcontacts");
		m_addcontacts = fromElement.GetAttributeAsBoolean("addcontacts");
		m_editcontacts = fromElement.GetAttributeAsBoolean("editcontacts");
		m_deletecontacts = fromElement.GetAttributeAsBoolean("deletecontacts");
		m_viewprivatecontacts = fromElement.GetAttributeAsBoolean("viewprivatecontacts");
		m_addalarms = fromElement.GetAttributeAsBoolean("addalarms");
		m_canskipconflictcheck = fromElement.GetAttributeAsBoolean("skipconflictcheck");
		m_allowcontactconflicts = fromElement.GetAttributeAsBoolean("allowcontactconflicts");
		m_password = fromElement.GetAttribute("password");
		m_lastModified = fromElement.GetAttributeAsLong("lastmod");

		// Only the first slipowner and slipuser elements are used.
		ownerElement = (Element)fromElement.GetElement().getElementsByTagName("slipowner").item(0);
		userElement = (Element)fromElement.GetElement().getElementsByTagName("slipuser").item(0);

		GetSlipOwner().SetNameContents(new XMLElement(ownerElement));
		GetSlipUser().SetNameContents(new XMLElement(userElement));
	}

	public void SetContents(ResultSet rs) throws SQLException
	{  
    // Column order is id, owner, user, permFlags, morePermFlags, password, lastMod, matching the
    // insert in CommitToDB; column 5 is skipped.
    m_uniqueID = new UniqueID(rs.getInt(1));
    String owner, user;
    int permflags;
    
    owner = OTPUtils.DecodeCharactersForSQL(rs.getString(2));
    // Names are stored as user@server and split at the first '@'; a value without one makes
    // substring throw.
    GetSlipOwner().SetUserName(owner.substring(0, owner.indexOf('@')));
    GetSlipOwner().SetServerName(owner.substring(owner.indexOf('@') + 1));
    
    user = OTPUtils.DecodeCharactersForSQL(rs.getString(3));
    GetSlipUser().SetUserName(user.substring(0, user.indexOf('@')));
    GetSlipUser().SetServerName(user.substring(user.indexOf('@') + 1));
    
    permflags = rs.getInt(4);
    // SetPermissions stamps the current time, which the next line overwrites with the stored
    // value.
    SetPermissions(permflags);
    m_password = OTPUtils.DecodeCharactersForSQL(rs.getString(6)); 
    m_lastModified = rs.getLong(7);
	}

	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
		XMLString ds;

		ds = new XMLString();
		ds.parse(newContent);
		SetSlipContents(new XMLElement(ds.GetRootElement()));
	}

	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
		message.readInt();  // kClass
		int id = message.readInt();
		SetUniqueID(id);
		GetSlipOwner().ReadAsNeoObject(message);
		GetSlipUser().ReadAsNeoObject(message);
		// Field order and the 32-character password width must match WriteAsNeoObject.
		m_password = message.readString(32);
		SetPermissions(message.readInt());
		message.readInt();  // m_morePermflags
		message.readLong(); // lastmod
		// The incoming time is read only to keep the stream in step; the slip is stamped with the
		// local time instead.
		m_lastModified = new Date().getTime();
	}
  
	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		// The stream field layout is class id, id, owner, user, password (32), flags, extra flags
		// (always 0), then last modified.
		message.writeInt(2);  // kClass for a OTPPermissionSlip
		message.writeInt(m_uniqueID.GetUniqueID());
		GetSlipOwner().WriteAsNeoObject(message);
		GetSlipUser().WriteAsNeoObject(message);
		message.writeString(m_password, 32);
		message.writeInt(GetPermissions());
		message.writeInt(0);
		// For example, 1,000,000,000,500 ms is written as 1,000,000,000 s.
		message.writeLong(GetLastModified()/1000);  // The palm expects a date in seconds since 1970, where Java works in milliseconds
	}

	public String GetPrimaryKey() {
		return m_uniqueID.toString();
	}

	public String GetTableName() {
		return GetOTPPermissionSlipTableName();
	}

	public static String GetOTPPermissionSlipTableName() {
		return "otppermissions";
	}

	public void CommitToDB() {
		String tableName;
		String ownerContent, userContent, passwordString, permFlagsString;

		tableName = GetTableName();
		// CheckInDB runs first so InDB tells whether to update an existing row or insert a new
		// one.
		if (tableName.length() > 0) {
			try {
				if (!InDB()) 
					CheckInDB();
				if (OTPLocalDB.m_dbConnection != null) {
					PreparedStatement stmt;
					ownerContent = OTPUtils.EncodeCharactersForSQL(GetSlipOwner().toString());
					userContent = OTPUtils.EncodeCharactersForSQL(GetSlipUser().toString());
					passwordString = OTPUtils.EncodeCharactersForSQL(m_password);
					// Despite its name this string holds the last-modified time, not the flags.
					permFlagsString = Long.toString(GetLastModified());
					if (InDB()) {
						stmt = OTPLocalDB.m_dbConnection.prepareStatement("update " + GetTableName() + " set permOwner = ? , permUser = ?" + 
								", permFlags = " + Integer.toString(GetPermissions()) + ", morePermFlags = 0" + 
								", password = ?, lastMod = " + 
								permFlagsString + " where id = " + GetPrimaryKey());
						stmt.setString(1, ownerContent);
						stmt.setString(2, userContent);
						stmt.setString(3, passwordString);
						stmt.executeUpdate();
					}
					else {
						// The insert lists values by position, so the table column order must
						// match the read order in SetContents.
						stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into " + GetTableName() + " values (" + GetPrimaryKey() + " , ? , ?, " + 
								Integer.toString(GetPermissions()) + ", 0, ?, " + 
								permFlagsString + ")");
						stmt.setString(1, ownerContent);
						stmt.setString(2, userContent);
						stmt.setString(3, passwordString);
						stmt.execute();
					}
					stmt.close();
					stmt = null;
					// Any failure is only printed, so the slip stays marked as not in the
					// database.
					SetInDB(true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean UserNameChanged(OTPName oldName, OTPName newName) {
		boolean slipChanged = false;
		
		if (m_Owner.SameName(oldName)) {
			// Both owner and user are checked, so a slip a user holds on their own calendar has
			// both names replaced.
			m_Owner = newName;
			slipChanged = true;
		}
		
		if (m_User.SameName(oldName)) {
			m_User = newName;
			slipChanged = true;
		}
		
		if (slipChanged) {
			m_lastModified = new Date().getTime();
		}
		
		return slipChanged;
	}
}
