/*
 * Holds one calendar record, which can be a person or a resource such as a room or a piece of
 * equipment. It carries identity fields (name, mail, notes, type, visibility, export flag and a
 * revision timestamp), group links, and display preferences for the day, week, month and planner
 * views. It also keeps two ordered lists of viewed user names. The record can be filled from a
 * binary import stream, an XML string, database rows in the current or old layout, or a client
 * message. It is written back out as XML, a client message or database rows. Every database read
 * and write runs under the server's users lock, which is released in a finally block.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

// The class OTPUser implements a user record within the server.			

public class OTPUser extends DBObject {

	/**
	 * Identity of the record. The upper-cased "user@server" form of this name is the database
	 * primary key, and SameUser compares records through it.
	 */
	private OTPName m_Name;						// name for this user
	private String fMailAddress;					// users email address
	/**
	 * Free-text notes. They are stored in the "notes" XML attribute and in database column 5.
	 */
	private String fNotes;
	/**
	 * Holds one of the k* display strings below and defaults to kPerson. IsGroup compares it
	 * exactly, and GetUserTypeClient maps it to a four-character client code.
	 */
	private String fUserType;
	/**
	 * UpdateViewedNamesList drops a hidden user from other users' view lists. The import stream
	 * and the database store this flag as "1" or 1.
	 */
	private boolean fIsVisible;						// indicates if object is visible
	/**
	 * Gates ExportEventData: when false, no export file is written.
	 */
	private boolean fExportEvents;
	/**
	 * Milliseconds from Date.getTime. It is restamped by Revised, by UserNameChanged when
	 * something changed, and by ReadAsNeoObject. WriteAsNeoObject sends it divided by 1000.
	 */
	private long m_Revision;
	/**
	 * A null value means the record is in no group, and GetGroupName then reports "All". Only the
	 * user name of the group is persisted, and readers rebuild it with a server name.
	 */
	private OTPName m_groupName;					// name of group this user is a member of
	/**
	 * Elements are OTPUser objects, not strings. AddToGroup keeps at most one entry per user name,
	 * compared without regard to case.
	 */
	private Vector m_namesInGroup;				// names in group
    /**
     * Minutes since midnight, because the hour getters divide by 60 and the minute getters take
     * the remainder. The default of 480 is 8:00 AM.
     */
    private int m_viewStartTime;			// open time for view
    /**
     * Minutes since midnight. The default of 1200 is 20:00, which the getters report as 8 PM.
     */
    private int m_viewEndTime;
    /**
     * Stored and exchanged exactly as given. No getter in this class divides or converts it. The
     * default is 30.
     */
    private int m_viewIncrement;
    /**
     * Day-view display flags. They are set together through SetViewPrefs and persisted as the
     * "show*" XML attributes and as settings columns 11 to 18.
     */
    private boolean m_bShowAttendees;
    private boolean m_bShowStartTime;
    private boolean m_bShowEndTime;
    private boolean m_bShowLabel;
    private boolean m_bShowKeyword;
    private boolean m_bShowAMPM;
    private boolean m_bShowContacts;
    private boolean m_bShowCustomFields;

    /**
     * Week view uses the same minutes-since-midnight convention and the same defaults as the day
     * view.
     */
    private int m_weekViewStartTime;			// open time for view
    private int m_weekViewEndTime;
    private int m_weekViewIncrement;
    /**
     * Week-view flag, persisted as settings column 19 and as the "showweekends" attribute. The
     * old-format loader reads it from main-row column 18.
     */
    private boolean m_bShowWeekends;
    private boolean m_bWeekShowAttendees;
    private boolean m_bWeekShowStartTime;
    private boolean m_bWeekShowEndTime;
    private boolean m_bWeekShowLabel;
    private boolean m_bWeekShowKeyword;
    private boolean m_bWeekShowAMPM;
    private boolean m_bWeekShowContacts;
    private boolean m_bWeekShowCustomFields;
    
    /**
     * Month-view flags. The month view has no start, end or increment values, only these switches.
     */
    private boolean m_bMonthShowAttendees;
    private boolean m_bMonthShowStartTime;
    private boolean m_bMonthShowEndTime;
    private boolean m_bMonthShowLabel;
    private boolean m_bMonthShowKeyword;
    private boolean m_bMonthShowAMPM;
    private boolean m_bMonthShowContacts;
    private boolean m_bMonthShowCustomFields;

    /**
     * Unlike the day and week views, planner times are whole hours. GetPlannerStartHour uses the
     * value without dividing by 60, so 8 means 8 AM and 17 means 5 PM.
     */
    private int m_plannerStartTime;
    private int m_plannerEndTime;
    /**
     * Kept as a string and handed out unchanged. The default is "5".
     */
    private String m_plannerDays;
    private boolean m_bPlannerShowAttendees;
    private boolean m_bPlannerShowStartTime;
    private boolean m_bPlannerShowEndTime;
    private boolean m_bPlannerShowLabel;
    private boolean m_bPlannerShowKeyword;
    private boolean m_bPlannerShowAMPM;
    private boolean m_bPlannerShowContacts;
    private boolean m_bPlannerShowCustomFields;
    /**
     * User name strings in display order. CommitToDB numbers them from 1 into usersinview so they
     * load back in the same order.
     */
    private Vector m_namesInView;
    /**
     * Same shape as m_namesInView, stored in usersincontactview without any ordering column.
     */
    private Vector m_namesInContactView;
    private boolean m_bNotifications;
    /**
     * A view name string. Every constructor defaults it to "Daily".
     */
    private String m_defaultView;

	// -----------------------------------------------------------------------
	// define the supported calendar types

	public static final String kPerson = "Person";
	/**
	 * Each display name is paired with a four-character client code. GetUserTypeClientAsInt reads
	 * exactly four bytes, so shorter codes are padded with a trailing space, as in "Car ", "Key "
	 * and "Van ".
	 */
	public static final String kenumPersonType = "Pers";
	
	public static final String kBook = "Book";
	public static final String kenumBookType = "Book";
	
	public static final String kBuilding = "Building";
	public static final String kenumBuildingType = "Bldg";
	
	public static final String kCampus = "Campus";
	public static final String kenumCampusType = "Camp";
	
	public static final String kCar = "Car";
	/**
	 * The trailing space keeps the code four characters long for GetUserTypeClientAsInt.
	 */
	public static final String kenumCarType = "Car ";
	
	public static final String kComputer = "Computer";
	public static final String kenumComputerType = "Comp";
	
	/**
	 * Display names may contain spaces or a slash. They are compared and stored exactly as written
	 * here.
	 */
	public static final String kConferenceRoom = "Conference Room";
	public static final String kenumConferenceRoomType = "Conf";
	
	public static final String kCordCable = "Cord/Cable";
	public static final String kenumCordCableType = "Corb";
	
	public static final String kFacility = "Facility";
	public static final String kenumFacilityType = "Flty";
	
	public static final String kFolder = "Folder";
	public static final String kenumFolderType = "Fold";
	
	public static final String kGeneric = "Generic";
	public static final String kenumGenericType = "Genr";
	
	public static final String kGrounds = "Grounds";
	public static final String kenumGroundsType = "Gnds";
	
	/**
	 * IsGroup compares fUserType against this string. ReadAsNeoObject assigns it when a message
	 * carries group members.
	 */
	public static final String kGroup = "Group";
	public static final String kenumGroupType = "Grup";
	
	public static final String kHeadphone = "Headphone";
	public static final String kenumHeadphoneType = "Hdph";
	
	public static final String kKey = "Key";
	public static final String kenumKeyType = "Key ";
	
	public static final String kLightingKit = "Lighting Kit";
	public static final String kenumLightingKitType = "Ligk";
	
	public static final String kMicrophone = "Microphone";
	public static final String kenumMicrophoneType = "Micp";
	
	public static final String kModem = "Modem";
	public static final String kenumModemType = "Modm";
	
	public static final String kMonitor = "Monitor";
	public static final String kenumMonitorType = "Moni";
	
	public static final String kOverhead = "Overhead Projector";
	public static final String kenumOverheadType = "Ovhp";
	
	public static final String kPortable = "Portable";
	public static final String kenumPortableType = "Powb";
	
	public static final String kProjector = "Projector";
	public static final String kenumProjectorType = "Prrr";
	
	public static final String kRoom = "Room";
	public static final String kenumRoomType = "Room";
	
	public static final String kSchool = "School";
	public static final String kenumSchoolType = "Schl";
	
	public static final String kSoftware = "Software";
	public static final String kenumSoftwareType = "Soft";
	
	public static final String kSportsFacility = "Sports Facility";
	public static final String kenumSportsFacilityType = "Sprt";
	
	public static final String kStudio = "Studio";
	public static final String kenumStudioType = "Stud";
	
	public static final String kTapeDeck = "Tape Deck";
	public static final String kenumTapeDeckType = "Tapd";
	
	public static final String kTelephone = "Telephone";
	public static final String kenumTelephoneType = "Teph";
	
	public static final String kTelevision = "Television";
	public static final String kenumTelevisionType = "Telv";
	
	public static final String kTripod = "Tripod";
	public static final String kenumTripodType = "Trip";
	
	public static final String kVan = "Van";
	public static final String kenumVanType = "Van ";
	
	public static final String kVCR = "VCR";
	public static final String kenumVCRType = "Vcrr";
	
	public static final String kVideo = "Video";
	public static final String kenumVideoType = "Vido";
	
	public static final String kVideoCamera = "Video Camera";
	public static final String kenumVideoCameraType = "Vdcm";

	// -----------------------------------------------------------------------
	// Object construction.

	OTPUser() {
		// Builds a record with an empty name and default preferences. The loaders that run
		// afterwards replace the identity fields, and may replace the view lists as well.
		super(0);
        m_Name = new OTPName();
		fMailAddress = "";
		fNotes = "";
		fUserType = OTPUser.kPerson;
		fIsVisible = true;
		fExportEvents = false;
		// Revision starts as the creation time in milliseconds.
		m_Revision = new Date().getTime();
		m_groupName = null;
		m_namesInGroup = new Vector();
		// Worked values: 480 / 60 = 8 gives an 8:00 AM start, and 1200 / 60 = 20 gives an 8 PM
		// end.
		m_viewStartTime = 480;
        m_viewEndTime = 1200;
        m_viewIncrement = 30;
        m_bShowAttendees = true;
        m_bShowStartTime = true;
        m_bShowEndTime = true;
        m_bShowLabel = false;
        m_bShowKeyword = false;
        m_bShowAMPM = true;
        m_bShowContacts = false;
        m_bShowCustomFields = false;
        
        m_weekViewStartTime = 480;
        m_weekViewEndTime = 1200;
        m_weekViewIncrement = 30;
        m_bShowWeekends = false;
        m_bWeekShowAttendees = true;
        m_bWeekShowStartTime = true;
        m_bWeekShowEndTime = true;
        m_bWeekShowLabel = false;
        m_bWeekShowKeyword = false;
        m_bWeekShowAMPM = true;
        m_bWeekShowContacts = false;
        m_bWeekShowCustomFields = false;
        
        m_bMonthShowAttendees = false;
        m_bMonthShowStartTime = true;
        m_bMonthShowEndTime = true;
        m_bMonthShowLabel = false;
        m_bMonthShowKeyword = false;
        m_bMonthShowAMPM = false;
        m_bMonthShowContacts = false;
        m_bMonthShowCustomFields = false;
        
        // Planner bounds are in hours, so 8 to 17 spans 8 AM to 5 PM.
        m_plannerStartTime = 8;
        m_plannerEndTime = 17;
        m_plannerDays = "5";			// default is work week
        m_bPlannerShowAttendees = false;
        m_bPlannerShowStartTime = false;
        m_bPlannerShowEndTime = false;
        m_bPlannerShowLabel = false;
        m_bPlannerShowKeyword = false;
        m_bPlannerShowAMPM = false;
        m_bPlannerShowContacts = false;
        m_bPlannerShowCustomFields = false;
        
        m_namesInView = new Vector();
        // Seeds both view lists with the user's own name, taken from the empty OTPName created
        // above. RemoveOtherNamesInView restores this single-entry state later.
        m_namesInView.add(GetUserName());
        m_namesInContactView = new Vector();
        m_namesInContactView.add(GetUserName());
        
        m_bNotifications = false;
        m_defaultView = "Daily";
	};

	/**
	 * Same defaults as the empty constructor, except that the name is built from the given user
	 * and server names.
	 */
	OTPUser(String userName, String serverName) {
		super(0);
		// The name is set before the view lists are seeded, so the own-name entries added below
		// carry the real user name.
		m_Name = new OTPName(userName, serverName);
		fMailAddress = "";
		fNotes = "";
		fUserType = OTPUser.kPerson;
		fIsVisible = true;
		fExportEvents = false;
		m_Revision = new Date().getTime();
		m_groupName = null;
		m_namesInGroup = new Vector();
		m_viewStartTime = 480;
        m_viewEndTime = 1200;
        m_viewIncrement = 30;
        m_bShowAttendees = true;
        m_bShowStartTime = true;
        m_bShowEndTime = true;
        m_bShowLabel = false;
        m_bShowKeyword = false;
        m_bShowAMPM = true;
        m_bShowContacts = false;
        m_bShowCustomFields = false;
        
        m_weekViewStartTime = 480;
        m_weekViewEndTime = 1200;
        m_weekViewIncrement = 30;
        m_bShowWeekends = false;
        m_bWeekShowAttendees = true;
        m_bWeekShowStartTime = true;
        m_bWeekShowEndTime = true;
        m_bWeekShowLabel = false;
        m_bWeekShowKeyword = false;
        m_bWeekShowAMPM = true;
        m_bWeekShowContacts = false;
        m_bWeekShowCustomFields = false;
        
        m_bMonthShowAttendees = false;
        m_bMonthShowStartTime = true;
        m_bMonthShowEndTime = true;
        m_bMonthShowLabel = false;
        m_bMonthShowKeyword = false;
        m_bMonthShowAMPM = false;
        m_bMonthShowContacts = false;
        m_bMonthShowCustomFields = false;
        
        m_plannerStartTime = 8;
        m_plannerEndTime = 17;
        m_plannerDays = "5";			// default is work week
        m_bPlannerShowAttendees = false;
        m_bPlannerShowStartTime = false;
        m_bPlannerShowEndTime = false;
        m_bPlannerShowLabel = false;
        m_bPlannerShowKeyword = false;
        m_bPlannerShowAMPM = false;
        m_bPlannerShowContacts = false;
        m_bPlannerShowCustomFields = false;
        
        m_namesInView = new Vector();
        m_namesInView.add(GetUserName());
        m_namesInContactView = new Vector();
        m_namesInContactView.add(GetUserName());
        
        m_bNotifications = false;
        m_defaultView = "Daily";
	}

	/**
	 * Starts from the same defaults, then overwrites them with one record read from a binary
	 * import stream.
	 */
	OTPUser(DataInputStream importStream) {
		super(0);
		m_Name = new OTPName();
		fMailAddress = "";
		fNotes = "";
		fUserType = OTPUser.kPerson;
		fIsVisible = true;
		fExportEvents = false;
		m_Revision = new Date().getTime();
		m_groupName = null;
		m_namesInGroup = new Vector();
		m_viewStartTime = 480;
        m_viewEndTime = 1200;
        m_viewIncrement = 30;
        m_bShowAttendees = true;
        m_bShowStartTime = true;
        m_bShowEndTime = true;
        m_bShowLabel = false;
        m_bShowKeyword = false;
        m_bShowAMPM = true;
        m_bShowContacts = false;
        m_bShowCustomFields = false;
        
        m_weekViewStartTime = 480;
        m_weekViewEndTime = 1200;
        m_weekViewIncrement = 30;
        m_bShowWeekends = false;
        m_bWeekShowAttendees = true;
        m_bWeekShowStartTime = true;
        m_bWeekShowEndTime = true;
        m_bWeekShowLabel = false;
        m_bWeekShowKeyword = false;
        m_bWeekShowAMPM = true;
        m_bWeekShowContacts = false;
        m_bWeekShowCustomFields = false;
        
        m_bMonthShowAttendees = false;
        m_bMonthShowStartTime = true;
        m_bMonthShowEndTime = true;
        m_bMonthShowLabel = false;
        m_bMonthShowKeyword = false;
        m_bMonthShowAMPM = false;
        m_bMonthShowContacts = false;
        m_bMonthShowCustomFields = false;
        
        m_plannerStartTime = 8;
        m_plannerEndTime = 17;
        m_plannerDays = "5";			// default is work week
        m_bPlannerShowAttendees = false;
        m_bPlannerShowStartTime = false;
        m_bPlannerShowEndTime = false;
        m_bPlannerShowLabel = false;
        m_bPlannerShowKeyword = false;
        m_bPlannerShowAMPM = false;
        m_bPlannerShowContacts = false;
        m_bPlannerShowCustomFields = false;
        
        m_namesInView = new Vector();
        // This seeding runs before the stream is read, so the name used comes from the empty
        // OTPName set at the top, not from the imported record.
        m_namesInView.add(GetUserName());
        m_namesInContactView = new Vector();
        m_namesInContactView.add(GetUserName());
        
        m_bNotifications = false;
        m_defaultView = "Daily";
        
		// Stream layout read in order: an int, a 64-byte user name, a 32-byte server name, an
		// item-type int, one byte, a length-prefixed mail address, a length-prefixed extra-info
		// string, and 8 trailing bytes. Each int passes through OTPUtils.swapint.
		try {
		    // The leading int is read only to advance the stream. Its value is discarded.
		    OTPUtils.swapint(importStream.readInt());
			String userName = OTPUtils.readStringFromStream(importStream, 64);
			String serverName = OTPUtils.readStringFromStream(importStream, 32);
			m_Name = new OTPName(userName, serverName);

			// The switch has only a default branch, so every item-type value follows the same
			// parsing path.
			int itemType = OTPUtils.swapint(importStream.readInt());
			switch (itemType) {
			default: {
				// Provisional type. The "type" key read from the extra info below replaces it.
				fUserType = OTPUser.kPerson;
				importStream.readByte();
				int mailAddressLength = OTPUtils.swapint(importStream.readInt());
				fMailAddress = OTPUtils.readStringFromStream(importStream, mailAddressLength);
				// Addresses whose declared length is below 3 are cleared. For example, a length of
				// 2 leaves fMailAddress as "".
				if (mailAddressLength < 3) {
					fMailAddress = "";
				}
				int extraInfoLength = OTPUtils.swapint(importStream.readInt());
				String extraInfo = OTPUtils.readStringFromStream(importStream, extraInfoLength);
				// The extra-info text is parsed by DataString and queried by key. A flag becomes
				// true only when its value equals "1" exactly, so "true" or "yes" read as false.
				DataString userData = new DataString(extraInfo);
				fExportEvents = userData.GetData("export_events").equals("1");
				fUserType = userData.GetData("type");
				fNotes = userData.GetData("notes");
				fIsVisible = userData.GetData("visible").equals("1");
				// Skips the record's last 8 bytes so the stream is positioned at the next record.
				importStream.skipBytes(8);
				break;
			}
		}
		} catch (Exception e) {System.out.println(e);}
	}

    /**
     * Validity is decided entirely by the name object.
     */
    public boolean IsValid() {
        return m_Name.IsValid();
    }
    
	/**
	 * Compares names through OTPName.SameName. IsNameInGroup and RemoveFromGroup use it, while
	 * AddToGroup uses its own case-insensitive user-name comparison instead.
	 */
	boolean SameUser(OTPUser asThisUser) {
		return m_Name.SameName(asThisUser.GetName());
	}

	// -----------------------------------------------------------------------
	// set data

	void SetUserData(String name, String servername, String userType, String userMail, String userNotes) {
        
        // Mutates the existing OTPName in place, so any caller holding the object from GetName
        // sees the new values. The revision is not touched.
        m_Name.SetUserName(name);
        m_Name.SetServerName(servername);
		fUserType = userType;
		fMailAddress = userMail;
		fNotes = userNotes;
	}

	void SetExportEvents(boolean doexport) {
		fExportEvents = doexport;
	}
	
	/**
	 * Parameter order differs from field order, with start and end flags before attendees. Callers
	 * must pass arguments in this signature's order.
	 */
	void SetViewPrefs(int start, int end, int increment, 
					  boolean bShowStartTime, boolean bShowEndTime, 
					  boolean bShowAttendees, boolean bShowLabel, 
					  boolean bShowKeyword, boolean bShowAMPM, 
					  boolean bShowContacts, boolean bShowCustomFields) {
        m_viewStartTime = start;
        m_viewEndTime = end;
        m_viewIncrement = increment;
        m_bShowStartTime = bShowStartTime;
        m_bShowEndTime = bShowEndTime;
        m_bShowAttendees = bShowAttendees;
        m_bShowLabel = bShowLabel;
        m_bShowKeyword = bShowKeyword;
        m_bShowAMPM = bShowAMPM;
        m_bShowContacts = bShowContacts;
        m_bShowCustomFields = bShowCustomFields;
	}
	
	int GetViewStart() {
		return m_viewStartTime;
	}
	
	/**
	 * Converts the stored minutes to a 12-hour clock hour. Examples: 480 gives 8; 1200 gives 20
	 * and then 8; 0 gives 12; 720 gives 12, which stays 12 because only hours above 12 are
	 * reduced.
	 */
	int GetViewStartHour() {
		int hour = m_viewStartTime / 60;
		
		if (hour > 12) 
			hour -= 12;
		else if (hour == 0) 
			hour = 12;
		
		return hour;
	}
	
	/**
	 * Remainder after whole hours. For example, 510 minutes gives 30.
	 */
	int GetViewStartMinute() {
		int minute = m_viewStartTime % 60;
		return minute;
	}
	
	/**
	 * Hours 12 through 23 are PM and 0 through 11 are AM. For example, 720 gives hour 12 and PM,
	 * while 690 gives hour 11 and AM.
	 */
	String GetViewStartTOD() {
		int hour = m_viewStartTime / 60;
		String tod;
		
		if (hour > 11) 
			tod = "PM";
		else 
			tod = "AM";
		
		return tod;
	}
	
	int GetViewEnd() {
		return m_viewEndTime;
	}
	
	/**
	 * Same 12-hour conversion as the start time. The default 1200 reports as hour 8 with "PM" from
	 * GetViewEndTOD.
	 */
	int GetViewEndHour() {
		int hour = m_viewEndTime / 60;
		
		if (hour > 12) 
			hour -= 12;
		else if (hour == 0) 
			hour = 12;
		
		return hour;
	}
	
	int GetViewEndMinute() {
		int minute = m_viewEndTime % 60;
		return minute;
	}
	
	String GetViewEndTOD() {
		int hour = m_viewEndTime / 60;
		String tod;
		
		if (hour > 11) 
			tod = "PM";
		else 
			tod = "AM";
		
		return tod;
	}
	
	int GetViewIncrement() {
		return m_viewIncrement;
	}
	
	boolean ShowAttendees() {
	    return m_bShowAttendees;
	}
	
	boolean ShowStartTime() {
	    return m_bShowStartTime;
	}
	
	boolean ShowEndTime() {
	    return m_bShowEndTime;
	}
	
	boolean ShowLabel() {
	    return m_bShowLabel;
	}
	
	boolean ShowKeyword() {
	    return m_bShowKeyword;
	}
	
	boolean ShowAMPM() {
	    return m_bShowAMPM;
	}
	
	boolean ShowContacts() {
	    return m_bShowContacts;
	}

	boolean ShowCustomFields() {
	    return m_bShowCustomFields;
	}
	 
	/**
	 * The fourth argument is the weekend switch, and the rest follow the same order as
	 * SetViewPrefs.
	 */
	void SetWeekViewPrefs(int start, int end, int increment, boolean bShowWeekends,
						  boolean bShowStartTime, boolean bShowEndTime, 
						  boolean bShowAttendees, boolean bShowLabel, 
						  boolean bShowKeyword, boolean bShowAMPM,
						  boolean bShowContacts, boolean bShowCustomFields) {
        m_weekViewStartTime = start;
        m_weekViewEndTime = end;
        m_weekViewIncrement = increment;
        m_bShowWeekends = bShowWeekends;
        m_bWeekShowStartTime = bShowStartTime;
        m_bWeekShowEndTime = bShowEndTime;
        m_bWeekShowAttendees = bShowAttendees;
        m_bWeekShowLabel = bShowLabel;
        m_bWeekShowKeyword = bShowKeyword;
        m_bWeekShowAMPM = bShowAMPM;
        m_bWeekShowContacts = bShowContacts;
        m_bWeekShowCustomFields = bShowCustomFields;
	}
	
	int GetWeekViewStart() {
		return m_weekViewStartTime;
	}
	
	/**
	 * Same minute-to-12-hour conversion as GetViewStartHour, applied to the week-view start.
	 */
	int GetWeekViewStartHour() {
		int hour = m_weekViewStartTime / 60;
		
		if (hour > 12) 
			hour -= 12;
		else if (hour == 0) 
			hour = 12;
		
		return hour;
	}
	
	int GetWeekViewStartMinute() {
		int minute = m_weekViewStartTime % 60;
		return minute;
	}
	
	/**
	 * For example, a week start of 480 gives hour 8 and "AM".
	 */
	String GetWeekViewStartTOD() {
		int hour = m_weekViewStartTime / 60;
		String tod;
		
		if (hour > 11) 
			tod = "PM";
		else 
			tod = "AM";
		
		return tod;
	}
	
	int GetWeekViewEnd() {
		return m_weekViewEndTime;
	}
	
	/**
	 * For example, the default end of 1200 gives hour 20 and then 8, paired with "PM" from
	 * GetWeekViewEndTOD.
	 */
	int GetWeekViewEndHour() {
		int hour = m_weekViewEndTime / 60;
		
		if (hour > 12) 
			hour -= 12;
		else if (hour == 0) 
			hour = 12;
		
		return hour;
	}
	
	int GetWeekViewEndMinute() {
		int minute = m_weekViewEndTime % 60;
		return minute;
	}
	
	String GetWeekViewEndTOD() {
		int hour = m_weekViewEndTime / 60;
		String tod;
		
		if (hour > 11) 
			tod = "PM";
		else 
			tod = "AM";
		
		return tod;
	}
	
	int GetWeekViewIncrement() {
		return m_weekViewIncrement;
	}
	
	boolean ShowWeekends() {
	    return m_bShowWeekends;
	}
	
	boolean WeekShowAttendees() {
	    return m_bWeekShowAttendees;
	}
	
	boolean WeekShowStartTime() {
	    return m_bWeekShowStartTime;
	}
	
	boolean WeekShowEndTime() {
	    return m_bWeekShowEndTime;
	}
	
	boolean WeekShowLabel() {
	    return m_bWeekShowLabel;
	}
	
	boolean WeekShowKeyword() {
	    return m_bWeekShowKeyword;
	}
	
	boolean WeekShowAMPM() {
	    return m_bWeekShowAMPM;
	}

	boolean WeekShowContacts() {
	    return m_bWeekShowContacts;
	}
	
	boolean WeekShowCustomFields() {
	    return m_bWeekShowCustomFields;
	}
	
	/**
	 * The month view carries only display flags, so there are no time arguments.
	 */
	void SetMonthViewPrefs(boolean bShowStartTime, boolean bShowEndTime, 
						   boolean bShowAttendees, boolean bShowLabel, 
						   boolean bShowKeyword, boolean bShowAMPM,
						   boolean bShowContacts, boolean bShowCustomFields) {
        m_bMonthShowStartTime = bShowStartTime;
        m_bMonthShowEndTime = bShowEndTime;
        m_bMonthShowAttendees = bShowAttendees;
        m_bMonthShowLabel = bShowLabel;
        m_bMonthShowKeyword = bShowKeyword;
        m_bMonthShowAMPM = bShowAMPM;
        m_bMonthShowContacts = bShowContacts;
        m_bMonthShowCustomFields = bShowCustomFields;
	}
	
	boolean MonthShowAttendees() {
	    return m_bMonthShowAttendees;
	}
	
	boolean MonthShowStartTime() {
	    return m_bMonthShowStartTime;
	}
	
	boolean MonthShowEndTime() {
	    return m_bMonthShowEndTime;
	}
	
	boolean MonthShowLabel() {
	    return m_bMonthShowLabel;
	}
	
	boolean MonthShowKeyword() {
	    return m_bMonthShowKeyword;
	}
	
	boolean MonthShowAMPM() {
	    return m_bMonthShowAMPM;
	}

	boolean MonthShowContacts() {
	    return m_bMonthShowContacts;
	}
	
	boolean MonthShowCustomFields() {
	    return m_bMonthShowCustomFields;
	}
	
	/**
	 * Start and end here are whole hours, not minutes, and days is stored as given.
	 */
	void SetPlannerPrefs(int start, int end, String days, 
					     boolean bShowStartTime, boolean bShowEndTime,
					     boolean bShowAttendees, boolean bShowLabel, 
					     boolean bShowKeyword, boolean bShowAMPM,
					     boolean bShowContacts, boolean bShowCustomFields) {
        m_plannerStartTime = start;
        m_plannerEndTime = end;
        m_plannerDays = days;
        m_bPlannerShowStartTime = bShowStartTime;
        m_bPlannerShowEndTime = bShowEndTime;
        m_bPlannerShowAttendees = bShowAttendees;
        m_bPlannerShowLabel = bShowLabel;
        m_bPlannerShowKeyword = bShowKeyword;
        m_bPlannerShowAMPM = bShowAMPM;
        m_bPlannerShowContacts = bShowContacts;
        m_bPlannerShowCustomFields = bShowCustomFields;
	}
	
	boolean PlannerShowAttendees() {
	    return m_bPlannerShowAttendees;
	}
	
	boolean PlannerShowStartTime() {
	    return m_bPlannerShowStartTime;
	}
	
	boolean PlannerShowEndTime() {
	    return m_bPlannerShowEndTime;
	}
	
	boolean PlannerShowLabel() {
	    return m_bPlannerShowLabel;
	}
	
	boolean PlannerShowKeyword() {
	    return m_bPlannerShowKeyword;
	}
	
	boolean PlannerShowAMPM() {
	    return m_bPlannerShowAMPM;
	}

	boolean PlannerShowContacts() {
	    return m_bPlannerShowContacts;
	}
	
	boolean PlannerShowCustomFields() {
	    return m_bPlannerShowCustomFields;
	}
	
	int GetPlannerStart() {
		return m_plannerStartTime;
	}
	
	/**
	 * No division by 60, because planner values are already hours. For example, 8 gives 8, 17
	 * gives 5, and 0 gives 12.
	 */
	int GetPlannerStartHour() {
		int hour = m_plannerStartTime;
		
		if (hour > 12) 
			hour -= 12;
		else if (hour == 0) 
			hour = 12;
		
		return hour;
	}
	
	/**
	 * For example, 17 gives PM, 12 gives PM, and 11 gives AM.
	 */
	String GetPlannerStartTOD() {
		int hour = m_plannerStartTime;
		String tod;
		
		if (hour > 11) 
			tod = "PM";
		else 
			tod = "AM";
		
		return tod;
	}
	
	int GetPlannerEnd() {
		return m_plannerEndTime;
	}
	
	int GetPlannerEndHour() {
		int hour = m_plannerEndTime;
		
		if (hour > 12) 
			hour -= 12;
		else if (hour == 0) 
			hour = 12;
		
		return hour;
	}
	
	String GetPlannerEndTOD() {
		int hour = m_plannerEndTime;
		String tod;
		
		if (hour > 11) 
			tod = "PM";
		else 
			tod = "AM";
		
		return tod;
	}
	
	String GetPlannerDays() {
		return m_plannerDays;
	}
	
    void SetNotifications(boolean bNotify) {
        m_bNotifications = bNotify;
    }
    
    boolean Notify() {
    	return m_bNotifications;
    }
    
    void SetDefaultView(String defaultView) {
        m_defaultView = defaultView;
    }
    
    String GetDefaultView() {
    	return m_defaultView;
    }
    
    /**
     * Clears and refills the existing vector instead of replacing it, so a vector obtained earlier
     * from GetNamesInView sees the new contents. Duplicates in namesList are kept.
     */
    void SetNamesInView(Vector namesList) {
    	m_namesInView.removeAllElements();
    	m_namesInView.addAll(namesList);
    }
    
    /**
     * Returns the live vector, not a copy. Changes made by the caller alter this record's list.
     */
    Vector GetNamesInView() {
    	return m_namesInView;
    }
    
    /**
     * Removes only the first equal entry and does nothing when the name is absent. For example,
     * [a, b, a] with "a" removed becomes [b, a].
     */
    void RemoveNameFromView(String name) {
    	if (m_namesInView.contains(name)) {
    		int nIndex = m_namesInView.indexOf(name);
    		m_namesInView.remove(nIndex);
    	}
	}
    
    /**
     * Leaves just the user's own current name in the list.
     */
    void RemoveOtherNamesInView() {
    	m_namesInView.removeAllElements();
    	m_namesInView.add(m_Name.GetUserName());
	}
    
    /**
     * Same replace-in-place behavior as SetNamesInView, applied to the contact list.
     */
    void SetNamesInContactView(Vector namesList) {
    	m_namesInContactView.removeAllElements();
    	m_namesInContactView.addAll(namesList);
    }
    
    Vector GetNamesInContactView() {
    	return m_namesInContactView;
    }

    /**
     * Removes only the first equal entry and does nothing when the name is absent.
     */
    void RemoveNameFromContactView(String name) {
    	if (m_namesInContactView.contains(name)) {
    		int nIndex = m_namesInContactView.indexOf(name);
    		m_namesInContactView.remove(nIndex);
    	}
	}
    
    /**
     * Resets the contact list to the user's own current name only.
     */
    void RemoveOtherNamesInContactView() {
    	m_namesInContactView.removeAllElements();
    	m_namesInContactView.add(m_Name.GetUserName());
	}
    
	/**
	 * Group membership is decided only by whether a group name is set, not by any lookup of the
	 * group's member list.
	 */
	public boolean InGroup() {
		return (m_groupName != null);
	}
	
	public OTPName GetGroup() {
		return m_groupName;
	}
	
	/**
	 * Returns "All" for records in no group.
	 */
	public String GetGroupName() {
		if (m_groupName != null) {
			return m_groupName.GetUserName();
		}
		
		return "All";
	}
	
	public void SetGroupName(OTPName name) {
		m_groupName = name;
	}
	
	/**
	 * Exact, case-sensitive match against "Group", so a type of "group" does not count.
	 */
	public boolean IsGroup() {
		return fUserType.equals(OTPUser.kGroup);
	}
	
	/**
	 * Live vector of OTPUser members. Changes made through it affect this group directly.
	 */
	public Vector GetGroupList() {
		return m_namesInGroup;
	}
	
	/**
	 * Clears the members, then adds each element of otherList through AddToGroup, so duplicate
	 * names collapse to the last one. Every element must be an OTPUser, or the cast throws.
	 */
	public void SetGroupList(Vector otherList) {
	    m_namesInGroup.removeAllElements();
	    java.util.Enumeration ge = otherList.elements();
	    while (ge.hasMoreElements()) {
	        OTPUser user = (OTPUser)ge.nextElement();
	        AddToGroup(user);
	    }
	}
	
	/**
	 * Finds an existing member with the same user name, ignoring case, and removes it. The new
	 * entry is then appended at the end. For example, [ann, Bob] plus BOB becomes [ann, BOB].
	 */
	void AddToGroup(OTPUser newUser) {
		boolean bFound = false;
		OTPUser user = null;
		
		java.util.Enumeration ge = m_namesInGroup.elements();
		while (ge.hasMoreElements()) {
			user = (OTPUser)ge.nextElement();
			if (user.GetUserName().equalsIgnoreCase(newUser.GetUserName())) {
				bFound = true;
				break;
			}
		}

		// The removal happens after the enumeration loop has ended, so the vector is not changed
		// while it is being walked.
		if (bFound)
			m_namesInGroup.removeElement(user);

		m_namesInGroup.addElement(newUser);
	}
	
	/**
	 * Matches through SameUser, which is OTPName.SameName, not the case-insensitive comparison
	 * that AddToGroup uses.
	 */
	boolean IsNameInGroup(OTPUser otherUser) {
	    boolean bAlreadyThere = false;
	    java.util.Enumeration ge = m_namesInGroup.elements();
	    while (ge.hasMoreElements()) {
	        OTPUser user = (OTPUser)ge.nextElement();
	        if (user.SameUser(otherUser)) {
	            bAlreadyThere = true;
	            break;
	        }
	    }
	    return bAlreadyThere;
	}
	
	/**
	 * Removes the first member matching SameUser, by index. The loop breaks right after the
	 * removal, so the enumeration is never advanced over the changed vector.
	 */
	void RemoveFromGroup(OTPUser oldUser) {
		int nIndex = 0;
		
		java.util.Enumeration ge = m_namesInGroup.elements();
		while (ge.hasMoreElements()) {
			OTPUser user = (OTPUser)ge.nextElement();
			if (user.SameUser(oldUser)) {
				m_namesInGroup.remove(nIndex);
				break;
			}
			
			nIndex++;
		}
	}
	
	/**
	 * Detaches every member by clearing its group name and committing each member to the database.
	 * It then empties this group's list. The group's own row is not committed here. Returns true
	 * when there was at least one member.
	 */
	boolean ClearGroup() {
	    boolean bThereWereNames = false;
	    java.util.Enumeration ne = m_namesInGroup.elements();
	    while (ne.hasMoreElements()) {
	        OTPUser user = (OTPUser)ne.nextElement();
	        user.SetGroupName(null);
	        user.CommitToDB();
	        bThereWereNames = true;
	    }
	    m_namesInGroup.removeAllElements();
	    return bThereWereNames;
	}
	
	// -----------------------------------------------------------------------
	// get data
	
	OTPName GetName() {
		// Returns the live name object, so changes made through it alter this record's identity
		// and primary key.
		return m_Name;
	}

	String GetUserName() {
		return m_Name.GetUserName();
	}

	String GetServerName() {
		return m_Name.GetServerName();
	}

	/**
	 * Builds "user@server". For example, user "desk" on server "hq" gives "desk@hq", and
	 * GetPrimaryKey upper-cases that.
	 */
	String GetPathName() {
		return new StringBuffer(String.valueOf(m_Name.GetUserName())).append("@").append(m_Name.GetServerName()).toString();
	}

	String GetMailAddress() {
		return fMailAddress;
	}

	void SetMailAddress(String newAddress) {
		fMailAddress = newAddress;
	}

	String GetNotes() {
		return fNotes;
	}

	String GetUserType() {
		return fUserType;
	}

	/**
	 * Checks each known display name in turn with a case-sensitive equals. Any type not listed,
	 * including an empty one, falls back to the generic code.
	 */
	String GetUserTypeClient() {
		if (fUserType.equals(OTPUser.kBook)) {
			return OTPUser.kenumBookType;
		}
		if (fUserType.equals(OTPUser.kBuilding)) {
			return OTPUser.kenumBuildingType;
		}
		if (fUserType.equals(OTPUser.kCampus)) {
			return OTPUser.kenumCampusType;
		}
		if (fUserType.equals(OTPUser.kCar)) {
			return OTPUser.kenumCarType;
		}
		if (fUserType.equals(OTPUser.kComputer)) {
			return OTPUser.kenumComputerType;
		}
		if (fUserType.equals(OTPUser.kConferenceRoom)) {
			return OTPUser.kenumConferenceRoomType;
		}
		if (fUserType.equals(OTPUser.kCordCable)) {
			return OTPUser.kenumCordCableType;
		}
		if (fUserType.equals(OTPUser.kFacility)) {
			return OTPUser.kenumFacilityType;
		}
		if (fUserType.equals(OTPUser.kFolder)) {
			return OTPUser.kenumFolderType;
		}
		if (fUserType.equals(OTPUser.kGeneric)) {
			return OTPUser.kenumGenericType;
		}
		if (fUserType.equals(OTPUser.kGrounds)) {
			return OTPUser.kenumGroundsType;
		}
		if (fUserType.equals(OTPUser.kGroup)) {
			return OTPUser.kenumGroupType;
		}
		if (fUserType.equals(OTPUser.kHeadphone)) {
			return OTPUser.kenumHeadphoneType;
		}
		if (fUserType.equals(OTPUser.kKey)) {
			return OTPUser.kenumKeyType;
		}
		if (fUserType.equals(OTPUser.kLightingKit)) {
			return OTPUser.kenumLightingKitType;
		}
		if (fUserType.equals(OTPUser.kMicrophone)) {
			return OTPUser.kenumMicrophoneType;
		}
		if (fUserType.equals(OTPUser.kModem)) {
			return OTPUser.kenumModemType;
		}
		if (fUserType.equals(OTPUser.kMonitor)) {
			return OTPUser.kenumMonitorType;
		}
		if (fUserType.equals(OTPUser.kOverhead)) {
			return OTPUser.kenumOverheadType;
		}
		if (fUserType.equals(OTPUser.kPerson)) {
			return OTPUser.kenumPersonType;
		}
		if (fUserType.equals(OTPUser.kPortable)) {
			return OTPUser.kenumPortableType;
		}
		if (fUserType.equals(OTPUser.kProjector)) {
			return OTPUser.kenumProjectorType;
		}
		if (fUserType.equals(OTPUser.kRoom)) {
			return OTPUser.kenumRoomType;
		}
		if (fUserType.equals(OTPUser.kSchool)) {
			return OTPUser.kenumSchoolType;
		}
		if (fUserType.equals(OTPUser.kSoftware)) {
			return OTPUser.kenumSoftwareType;
		}
		if (fUserType.equals(OTPUser.kSportsFacility)) {
			return OTPUser.kenumSportsFacilityType;
		}
		if (fUserType.equals(OTPUser.kStudio)) {
			return OTPUser.kenumStudioType;
		}
		if (fUserType.equals(OTPUser.kTapeDeck)) {
			return OTPUser.kenumTapeDeckType;
		}
		if (fUserType.equals(OTPUser.kTelephone)) {
			return OTPUser.kenumTelephoneType;
		}
		if (fUserType.equals(OTPUser.kTelevision)) {
			return OTPUser.kenumTelevisionType;
		}
		if (fUserType.equals(OTPUser.kTripod)) {
			return OTPUser.kenumTripodType;
		}
		if (fUserType.equals(OTPUser.kVan)) {
			return OTPUser.kenumVanType;
		}
		if (fUserType.equals(OTPUser.kVCR)) {
			return OTPUser.kenumVCRType;
		}
		if (fUserType.equals(OTPUser.kVideo)) {
			return OTPUser.kenumVideoType;
		}
		if (fUserType.equals(OTPUser.kVideoCamera)) {
			return OTPUser.kenumVideoCameraType;
		}
		
		return OTPUser.kenumGenericType;
	}

	/**
	 * Packs the four code characters big-endian into one int, with the first character in the high
	 * byte. For example, "Room" gives 0x52 << 24, plus 0x6F << 16, plus 0x6F << 8, plus 0x6D,
	 * which is 0x526F6F6D. All the codes are ASCII, so each byte adds as a positive value.
	 */
	int GetUserTypeClientAsInt() {
		String userTypeClient = GetUserTypeClient();
		// getBytes uses the platform's default charset. Every code is exactly four ASCII
		// characters, so index 3 exists.
		byte[] typeBytes = userTypeClient.getBytes();
		int nUserType = typeBytes[0] << 24;
		nUserType += (typeBytes[1] << 16);
		nUserType += (typeBytes[2] << 8);
		nUserType += typeBytes[3];
		return nUserType;
	}
	
	public void SetVisible(boolean visible) {
		fIsVisible = visible;
	}
	 
	public boolean IsVisible() {
		return fIsVisible;
	}
	
	/**
	 * Stamps the current time in milliseconds as the new revision.
	 */
	public void Revised() {
		m_Revision = new Date().getTime();
	}
	
	public long GetRevision() {
	    return m_Revision;
	}

	public boolean ExportEvents() {
		return fExportEvents;
	}
	
	/**
	 * Updates references after oldUser is renamed to newUser. A group swaps the member entry. A
	 * member of a group whose group was renamed points at the new name. In both view lists, the
	 * first entry equal to the old user name is removed and the new name appended. Returns whether
	 * anything changed.
	 */
	public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser) {
		boolean userChanged = false;

		if (IsGroup()) {
			if (IsNameInGroup(oldUser)) {
				m_namesInGroup.removeElement(oldUser);
				// AddToGroup appends newUser at the end, so the renamed member moves to the last
				// position.
				AddToGroup(newUser);
				userChanged = true;
			}
		}
		else if (InGroup()) {
		    // Compares the full group name with the old user's name, server part included, through
		    // OTPName.SameName.
		    if (m_groupName.SameName(oldUser.GetName())) {
                m_groupName = newUser.GetName();
                userChanged = true;
            }
		}
		
		int nIndex = 0;
		java.util.Enumeration ne = m_namesInView.elements();
		while (ne.hasMoreElements()) {
		    // Only the first matching entry is renamed. The new name goes to the end, so [old, b]
		    // becomes [b, new].
		    String user = (String)ne.nextElement();
		    if (user.equals(oldUser.GetUserName())) {
		        m_namesInView.remove(nIndex);
		        m_namesInView.add(newUser.GetUserName());
		        userChanged = true;
		        break;
		    }
		    nIndex++;
		}
		
		nIndex = 0;
		java.util.Enumeration ne1 = m_namesInContactView.elements();
		while (ne1.hasMoreElements()) {
		    String user = (String)ne1.nextElement();
		    if (user.equals(oldUser.GetUserName())) {
		        m_namesInContactView.remove(nIndex);
		        m_namesInContactView.add(newUser.GetUserName());
		        userChanged = true;
		        break;
		    }
		    nIndex++;
		}
		
		// The revision moves only when this record actually changed.
		if (userChanged)
			m_Revision = new Date().getTime();

		return userChanged;
	}
	
	/**
	 * Prunes both view lists of names the server cannot resolve or whose record is hidden. For
	 * example, [me, gone, hidden, x] becomes [me, x], provided me and x resolve to visible
	 * records.
	 */
	public void UpdateViewedNamesList() {
		
		// walk by index so that a removal does not skip the following name
		int nIndex = 0;
		while (nIndex < m_namesInView.size()) {
		    String viewedName = (String)m_namesInView.elementAt(nIndex);
		    
		    // Looks up by bare user name through the server.
		    OTPUser viewedUser = OTPServer.GetServer().GetUser(viewedName);
		    if (viewedUser == null) {
		    	m_namesInView.remove(nIndex);
		    } else if (!viewedUser.IsVisible()) {
		    	m_namesInView.remove(nIndex);
		    } else {
		    	nIndex++;
		    }
		}
		
		nIndex = 0;
		while (nIndex < m_namesInContactView.size()) {
		    String viewedName = (String)m_namesInContactView.elementAt(nIndex);
		    
		    OTPUser viewedUser = OTPServer.GetServer().GetUser(viewedName);
		    if (viewedUser == null) {
		    	m_namesInContactView.remove(nIndex);
		    } else if (!viewedUser.IsVisible()) {
		    	m_namesInContactView.remove(nIndex);
		    } else {
		    	nIndex++;
		    }
		}
	}
	
	/**
	 * Copies every view preference, the notification flag and the default view from otherUser.
	 * Name, mail, type, group and revision are left alone. In the copied name lists, otherUser's
	 * own name is translated to this user's name: another user "a" with [a, b] gives this user "c"
	 * the list [c, b].
	 */
	public void CopyUserPrefs(OTPUser otherUser) {
        m_viewStartTime = otherUser.m_viewStartTime;
        m_viewEndTime = otherUser.m_viewEndTime;
        m_viewIncrement = otherUser.m_viewIncrement;
        m_bShowAttendees = otherUser.m_bShowAttendees;
        m_bShowStartTime = otherUser.m_bShowStartTime;
        m_bShowEndTime = otherUser.m_bShowEndTime;
        m_bShowLabel = otherUser.m_bShowLabel;
        m_bShowKeyword = otherUser.m_bShowKeyword;
        m_bShowAMPM = otherUser.m_bShowAMPM;
        m_bShowContacts = otherUser.m_bShowContacts;
        m_bShowCustomFields = otherUser.m_bShowCustomFields;
        
        m_weekViewStartTime = otherUser.m_weekViewStartTime;
        m_weekViewEndTime = otherUser.m_weekViewEndTime;
        m_weekViewIncrement = otherUser.m_weekViewIncrement;
        m_bShowWeekends = otherUser.m_bShowWeekends;
        m_bWeekShowAttendees = otherUser.m_bWeekShowAttendees;
        m_bWeekShowStartTime = otherUser.m_bWeekShowStartTime;
        m_bWeekShowEndTime = otherUser.m_bWeekShowEndTime;
        m_bWeekShowLabel = otherUser.m_bWeekShowLabel;
        m_bWeekShowKeyword = otherUser.m_bWeekShowKeyword;
        m_bWeekShowAMPM = otherUser.m_bWeekShowAMPM;
        m_bWeekShowContacts = otherUser.m_bWeekShowContacts;
        m_bWeekShowCustomFields = otherUser.m_bWeekShowCustomFields;
        
        m_bMonthShowAttendees = otherUser.m_bMonthShowAttendees;
        m_bMonthShowStartTime = otherUser.m_bMonthShowStartTime;
        m_bMonthShowEndTime = otherUser.m_bMonthShowEndTime;
        m_bMonthShowLabel = otherUser.m_bMonthShowLabel;
        m_bMonthShowKeyword = otherUser.m_bMonthShowKeyword;
        m_bMonthShowAMPM = otherUser.m_bMonthShowAMPM;
        m_bMonthShowContacts = otherUser.m_bMonthShowContacts;
        m_bMonthShowCustomFields = otherUser.m_bMonthShowCustomFields;
        
        m_plannerStartTime = otherUser.m_plannerStartTime;
        m_plannerEndTime = otherUser.m_plannerEndTime;
        m_plannerDays = otherUser.m_plannerDays;
        m_bPlannerShowAttendees = otherUser.m_bPlannerShowAttendees;
        m_bPlannerShowStartTime = otherUser.m_bPlannerShowStartTime;
        m_bPlannerShowEndTime = otherUser.m_bPlannerShowEndTime;
        m_bPlannerShowLabel = otherUser.m_bPlannerShowLabel;
        m_bPlannerShowKeyword = otherUser.m_bPlannerShowKeyword;
        m_bPlannerShowAMPM = otherUser.m_bPlannerShowAMPM;
        m_bPlannerShowContacts = otherUser.m_bPlannerShowContacts;
        m_bPlannerShowCustomFields = otherUser.m_bPlannerShowCustomFields;
        
        m_bNotifications = otherUser.m_bNotifications;
        m_defaultView = otherUser.m_defaultView;
        
    	// Cleared first, so the copied view list replaces this user's previous one.
    	m_namesInView.removeAllElements();
    	java.util.Enumeration ne = otherUser.m_namesInView.elements();
    	while (ne.hasMoreElements()) {
    	    String othername = (String)ne.nextElement();
    	    
    	    if (othername.equals(otherUser.GetUserName()))
    	    	m_namesInView.add(this.GetUserName());
    	    else
    	    	m_namesInView.add(othername);
    	}
    	
    	java.util.Enumeration ne1 = otherUser.m_namesInContactView.elements();
    	while (ne1.hasMoreElements()) {
    	    String othername = (String)ne1.nextElement();
    	    
    	    if (othername.equals(otherUser.GetUserName()))
    	    	m_namesInContactView.add(this.GetUserName());
    	    else
    	    	m_namesInContactView.add(othername);
    	}
	}
	
	/**
	 * Serializes the record as an XML document with root element "user" and returns the text.
	 */
	public String GetContents() {
		XMLString ds = new XMLString("user");
		GetUserContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}

	/**
	 * Writes the name as a child element "name" and the scalar fields as attributes. Group members
	 * follow as nested elements "groupmember0", "groupmember1" and so on, each written recursively
	 * with its own attributes and view-name children. View names become "viewname0"… and contact
	 * names "contactviewname0"…, each with a "name" attribute.
	 */
	public void GetUserContents(XMLElement intoElement) {
		// The "name" child is appended before any member element. SetUserContents relies on this
		// when it takes the first "name" element in document order.
		org.w3c.dom.Element owner = intoElement.GetElement().getOwnerDocument().createElement("name");
		m_Name.GetNameContents(new XMLElement(owner));
		intoElement.GetElement().appendChild(owner);
		
		intoElement.SetAttribute("mail", fMailAddress);
		intoElement.SetAttribute("notes", fNotes);
		intoElement.SetAttribute("type", fUserType);
		intoElement.SetAttribute("visible", fIsVisible);
		intoElement.SetAttribute("export", fExportEvents);
		intoElement.SetAttribute("revision", m_Revision);
		
		if (m_groupName != null) {
		    // Only the group's user name is written. Readers rebuild the group name with a server
		    // name.
		    intoElement.SetAttribute("group", m_groupName.GetUserName());
		}
		
		int groupIndex = 0;
		java.util.Enumeration ne = m_namesInGroup.elements();
		while (ne.hasMoreElements()) {
			OTPUser groupName = (OTPUser)ne.nextElement();
			// Tags are numbered from 0 without gaps, because SetUserContents reads successive
			// indexes and stops at the first one missing.
			owner = intoElement.GetElement().getOwnerDocument().createElement("groupmember" + groupIndex);
			groupName.GetUserContents(new XMLElement(owner));
			intoElement.GetElement().appendChild(owner);
			groupIndex++;
		}
		
        intoElement.SetAttribute("viewStart", m_viewStartTime);
        intoElement.SetAttribute("viewEnd", m_viewEndTime);
        intoElement.SetAttribute("viewIncrement", m_viewIncrement);
        intoElement.SetAttribute("showattendees", m_bShowAttendees);
        intoElement.SetAttribute("showstarttime", m_bShowStartTime);
        intoElement.SetAttribute("showendtime", m_bShowEndTime);
        intoElement.SetAttribute("showlabel", m_bShowLabel);
        intoElement.SetAttribute("showkeyword", m_bShowKeyword);
        intoElement.SetAttribute("showampm", m_bShowAMPM);
        intoElement.SetAttribute("showcontacts", m_bShowContacts);
        intoElement.SetAttribute("showcustomfields", m_bShowCustomFields);
        
        intoElement.SetAttribute("weekViewStart", m_weekViewStartTime);
        intoElement.SetAttribute("weekViewEnd", m_weekViewEndTime);
        intoElement.SetAttribute("weekViewIncrement", m_weekViewIncrement);
        intoElement.SetAttribute("showweekends", m_bShowWeekends);
        intoElement.SetAttribute("weekshowattendees", m_bWeekShowAttendees);
        intoElement.SetAttribute("weekshowstarttime", m_bWeekShowStartTime);
        intoElement.SetAttribute("weekshowendtime", m_bWeekShowEndTime);
        intoElement.SetAttribute("weekshowlabel", m_bWeekShowLabel);
        intoElement.SetAttribute("weekshowkeyword", m_bWeekShowKeyword);
        intoElement.SetAttribute("weekshowampm", m_bWeekShowAMPM);
        intoElement.SetAttribute("weekshowcontacts", m_bWeekShowContacts);
        intoElement.SetAttribute("weekshowcustomfields", m_bWeekShowCustomFields);
        
        intoElement.SetAttribute("monthshowattendees", m_bMonthShowAttendees);
        intoElement.SetAttribute("monthshowstarttime", m_bMonthShowStartTime);
        intoElement.SetAttribute("monthshowendtime", m_bMonthShowEndTime);
        intoElement.SetAttribute("monthshowlabel", m_bMonthShowLabel);
        intoElement.SetAttribute("monthshowkeyword", m_bMonthShowKeyword);
        intoElement.SetAttribute("monthshowampm", m_bMonthShowAMPM);
        intoElement.SetAttribute("monthshowcontacts", m_bMonthShowContacts);
        intoElement.SetAttribute("monthshowcustomfields", m_bMonthShowCustomFields);
        
        intoElement.SetAttribute("plannerStart", m_plannerStartTime);
        intoElement.SetAttribute("plannerEnd", m_plannerEndTime);
        intoElement.SetAttribute("plannerDays", m_plannerDays);
        intoElement.SetAttribute("plannershowattendees", m_bPlannerShowAttendees);
        intoElement.SetAttribute("plannershowstarttime", m_bPlannerShowStartTime);
        intoElement.SetAttribute("plannershowendtime", m_bPlannerShowEndTime);
        intoElement.SetAttribute("plannershowlabel", m_bPlannerShowLabel);
        intoElement.SetAttribute("plannershowkeyword", m_bPlannerShowKeyword);
        intoElement.SetAttribute("plannershowampm", m_bPlannerShowAMPM);
        intoElement.SetAttribute("plannershowcontacts", m_bPlannerShowContacts);
        intoElement.SetAttribute("plannershowcustomfields", m_bPlannerShowCustomFields);
        
        intoElement.SetAttribute("defaultView", m_defaultView);
        intoElement.SetAttribute("notifications", m_bNotifications);
        
        int nameIndex = 0;
        java.util.Enumeration ne1 = m_namesInView.elements();
        while (ne1.hasMoreElements()) {
            String username = (String)ne1.nextElement();
            owner = intoElement.GetElement().getOwnerDocument().createElement("viewname" + nameIndex);
            XMLElement nameElement = new XMLElement(owner);
            nameElement.SetAttribute("name", username);
            intoElement.GetElement().appendChild(owner);
            nameIndex++;
        }
        
        nameIndex = 0;
        java.util.Enumeration ne2 = m_namesInContactView.elements();
        while (ne2.hasMoreElements()) {
            String username = (String)ne2.nextElement();
            owner = intoElement.GetElement().getOwnerDocument().createElement("contactviewname" + nameIndex);
            XMLElement nameElement = new XMLElement(owner);
            nameElement.SetAttribute("name", username);
            intoElement.GetElement().appendChild(owner);
            nameIndex++;
        }
	}

	/**
	 * Writes a shorter form for a client: name, mail, optional group and, when loggedUser is
	 * non-empty, three permission flags. An empty loggedUser produces no permission attributes.
	 */
	public void GetUserContents(org.w3c.dom.Element intoElement, String loggedUser) {
		org.w3c.dom.Element owner = intoElement.getOwnerDocument().createElement("name");
		m_Name.GetNameContents(owner);
		intoElement.appendChild(owner);

		intoElement.setAttribute("mail", fMailAddress);
		if (m_groupName != null) {
			intoElement.setAttribute("group", m_groupName.GetUserName());
		}

		if (loggedUser.length() > 0) {
			// Asks the server for the sharing slip between this record's name and the logged-in
			// user's name on the local server. The flags are written as "true" or "false".
			OTPPermissionSlip myslip = 	OTPServer.GetServer().GetSharing(m_Name, new OTPName(loggedUser, OTPServer.GetServer().GetServerName()));
			intoElement.setAttribute("setalarm", Boolean.toString(myslip.CanAddAlarms()));
			intoElement.setAttribute("editevent", Boolean.toString(myslip.CanEditEvents()));
			intoElement.setAttribute("viewprivate", Boolean.toString(myslip.CanViewPrivateEvents()));
		}
	}
	
	/**
	 * Parses the XML text and hands the root element to SetUserContents.
	 */
	public void SetContents(String newContent, boolean bImport, int nVersion) {
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetUserContents(new XMLElement(ds.GetRootElement()), bImport);
	}
	
	public void SetUserContents(XMLElement fromElement, boolean bImport) {
		m_Name = new OTPName(); // start with a fresh one to start receiving things
		
		// Takes the first "name" element anywhere below the root. This is the record's own name
		// because GetUserContents appends it before any nested member element.
		org.w3c.dom.Element nameElement = (org.w3c.dom.Element)fromElement.GetElement().getElementsByTagName("name").item(0);
		m_Name.SetNameContents(new XMLElement(nameElement));

		fMailAddress = fromElement.GetAttribute("mail");
		fNotes = fromElement.GetAttribute("notes");
		fUserType = fromElement.GetAttribute("type");
		fIsVisible = fromElement.GetAttributeAsBoolean("visible");
		fExportEvents = fromElement.GetAttributeAsBoolean("export");
		m_Revision = fromElement.GetAttributeAsLong("revision");
		// An empty group attribute leaves the group name untouched. Otherwise the group is rebuilt
		// on this record's server, since the XML stores only the user name.
		String groupName = fromElement.GetAttribute("group");
		if (groupName.length() > 0) {
		    m_groupName = new OTPName(groupName, m_Name.GetServerName());
		}
		
		// Rebuilds members from groupmember0 upward, stopping at the first index with no element.
		// Each member is parsed recursively into a fresh OTPUser.
		m_namesInGroup = new Vector(); 
		int groupIndex = 0;		
		boolean moreUsers = true;
		while (moreUsers) {
		    org.w3c.dom.Element groupNameElement = (org.w3c.dom.Element)fromElement.GetElement().getElementsByTagName("groupmember" + groupIndex).item(0);
			if (groupNameElement == null) {
			    moreUsers = false;
			} else {
		        OTPUser user = new OTPUser();
		        user.SetUserContents(new XMLElement(groupNameElement), bImport);
		        
		        OTPUser userToAdd = user;
		        // On import, an existing server record with the same user and server name is
		        // preferred. If none exists, the parsed member is committed to the database first
		        // and then used. Without import, the parsed copy is added as it is.
		        if (bImport) {
		            userToAdd = OTPServer.GetServer().GetUser(user.GetUserName(), user.GetServerName());
		            if (userToAdd == null) {
		                user.CommitToDB();
		                userToAdd = user;
		            }
				}
		        AddToGroup(userToAdd);
			}		
			groupIndex++;
		}
		
		m_viewStartTime = fromElement.GetAttributeAsInteger("viewStart");
		m_viewEndTime = fromElement.GetAttributeAsInteger("viewEnd");
		m_viewIncrement = fromElement.GetAttributeAsInteger("viewIncrement");
		m_bShowAttendees = fromElement.GetAttributeAsBoolean("showattendees");
		m_bShowStartTime = fromElement.GetAttributeAsBoolean("showstarttime");
		m_bShowEndTime = fromElement.GetAttributeAsBoolean("showendtime");
		m_bShowLabel = fromElement.GetAttributeAsBoolean("showlabel");
		m_bShowKeyword = fromElement.GetAttributeAsBoolean("showkeyword");
		m_bShowAMPM = fromElement.GetAttributeAsBoolean("showampm");
		m_bShowContacts = fromElement.GetAttributeAsBoolean("showcontacts");
		m_bShowCustomFields = fromElement.GetAttributeAsBoolean("showcustomfields");
		
		m_weekViewStartTime = fromElement.GetAttributeAsInteger("weekViewStart");
		m_weekViewEndTime = fromElement.GetAttributeAsInteger("weekViewEnd");
		m_weekViewIncrement = fromElement.GetAttributeAsInteger("weekViewIncrement");
		m_bWeekShowAttendees = fromElement.GetAttributeAsBoolean("weekshowattendees");
		m_bWeekShowStartTime = fromElement.GetAttributeAsBoolean("weekshowstarttime");
		m_bWeekShowEndTime = fromElement.GetAttributeAsBoolean("weekshowendtime");
		m_bWeekShowLabel = fromElement.GetAttributeAsBoolean("weekshowlabel");
		m_bWeekShowKeyword = fromElement.GetAttributeAsBoolean("weekshowkeyword");
		m_bWeekShowAMPM = fromElement.GetAttributeAsBoolean("weekshowampm");
		m_bWeekShowContacts = fromElement.GetAttributeAsBoolean("weekshowcontacts");
		m_bWeekShowCustomFields = fromElement.GetAttributeAsBoolean("weekshowcustomfields");
		m_bShowWeekends = fromElement.GetAttributeAsBoolean("showweekends");
		
		m_bMonthShowAttendees = fromElement.GetAttributeAsBoolean("monthshowattendees");
		m_bMonthShowStartTime = fromElement.GetAttributeAsBoolean("monthshowstarttime");
		m_bMonthShowEndTime = fromElement.GetAttributeAsBoolean("monthshowendtime");
		m_bMonthShowLabel = fromElement.GetAttributeAsBoolean("monthshowlabel");
		m_bMonthShowKeyword = fromElement.GetAttributeAsBoolean("monthshowkeyword");
		m_bMonthShowAMPM = fromElement.GetAttributeAsBoolean("monthshowampm");
		m_bMonthShowContacts = fromElement.GetAttributeAsBoolean("monthshowcontacts");
		m_bMonthShowCustomFields = fromElement.GetAttributeAsBoolean("monthshowcustomfields");
		
		m_plannerStartTime = fromElement.GetAttributeAsInteger("plannerStart");
		m_plannerEndTime = fromElement.GetAttributeAsInteger("plannerEnd");
		m_plannerDays = fromElement.GetAttribute("plannerDays");
		
		// A "showtimes" attribute marks the older layout, where one flag covered both planner
		// start and end times and the planner attendees flag came from the day-view
		// "showattendees". For example, showtimes="true" sets both time flags true.
		if (fromElement.GetAttribute("showtimes").length() > 0) {
		    m_bPlannerShowAttendees = fromElement.GetAttributeAsBoolean("showattendees");
		    m_bPlannerShowStartTime = fromElement.GetAttributeAsBoolean("showtimes");
		    m_bPlannerShowEndTime = m_bPlannerShowStartTime;
		} else {
		    m_bPlannerShowAttendees = fromElement.GetAttributeAsBoolean("plannershowattendees");
		    m_bPlannerShowStartTime = fromElement.GetAttributeAsBoolean("plannershowstarttime");
		    m_bPlannerShowEndTime = fromElement.GetAttributeAsBoolean("plannershowendtime");
		}
		
		m_bPlannerShowLabel = fromElement.GetAttributeAsBoolean("plannershowlabel");
		m_bPlannerShowKeyword = fromElement.GetAttributeAsBoolean("plannershowkeyword");
		m_bPlannerShowAMPM = fromElement.GetAttributeAsBoolean("plannershowampm");
		m_bPlannerShowContacts = fromElement.GetAttributeAsBoolean("plannershowcontacts");
		m_bPlannerShowCustomFields = fromElement.GetAttributeAsBoolean("plannershowcustomfields");
		
    	m_defaultView = fromElement.GetAttribute("defaultView");
    	m_bNotifications = fromElement.GetAttributeAsBoolean("notifications");
    	
    	// For each index, only an element whose parent is this element counts. Nested group
    	// members carry their own viewnameN children, which getElementsByTagName would otherwise
    	// also return. Empty and duplicate names are skipped, and the loop stops at the first
    	// index with no direct child.
    	m_namesInView = new Vector();
		int nameIndex = 0;		
		moreUsers = true;
		while (moreUsers) {
			org.w3c.dom.NodeList nodes = fromElement.GetElement().getElementsByTagName("viewname" + nameIndex);
			
			nameElement = null;
			for (int i = 0; i < nodes.getLength(); i++) {
				org.w3c.dom.Element testElement = (org.w3c.dom.Element)nodes.item(i);
				if(testElement.getParentNode().isSameNode(fromElement.GetElement())) {
					nameElement = testElement;
					break;
				}
			}
			
		    if (nameElement == null) {
		        moreUsers = false;
		    } else {
		        String username = nameElement.getAttribute("name");
		        if (username.length() > 0 && !m_namesInView.contains(username))
		            m_namesInView.addElement(username);
			}
			nameIndex++;
		}
		
		// Same direct-child scan as the view list, for contactviewnameN elements.
		nameIndex = 0;
		moreUsers = true;
		m_namesInContactView = new Vector();
		while (moreUsers) {
			org.w3c.dom.NodeList nodes = fromElement.GetElement().getElementsByTagName("contactviewname" + nameIndex);
			
			nameElement = null;
			for (int i = 0; i < nodes.getLength(); i++) {
				org.w3c.dom.Element testElement = (org.w3c.dom.Element)nodes.item(i);
				if(testElement.getParentNode().isSameNode(fromElement.GetElement())) {
					nameElement = testElement;
					break;
				}
			}
			
		    if (nameElement == null) {
		        moreUsers = false;
		    } else {
		        String username = nameElement.getAttribute("name");
		        if (username.length() > 0 && !m_namesInContactView.contains(username))
		            m_namesInContactView.addElement(username);
			}
			nameIndex++;
		}
	}
	
    /**
     * Loads the core columns 2 to 10 of an otpusers row, plus group members. Display preferences
     * and view lists are not read. Strings pass through DecodeCharactersForSQL, which pairs with
     * the EncodeCharactersForSQL applied in CommitToDB.
     */
    public void SetMainContents(ResultSet rs) throws SQLException {
		m_Name.SetUserName(OTPUtils.DecodeCharactersForSQL(rs.getString(2)));
		m_Name.SetServerName(OTPUtils.DecodeCharactersForSQL(rs.getString(3)));
		
		fMailAddress = OTPUtils.DecodeCharactersForSQL(rs.getString(4));
		fNotes = OTPUtils.DecodeCharactersForSQL(rs.getString(5));
		fUserType = OTPUtils.DecodeCharactersForSQL(rs.getString(6));
		fIsVisible = rs.getBoolean(7);
		fExportEvents = rs.getBoolean(8);
		m_Revision = rs.getLong(9);
		String groupName = OTPUtils.DecodeCharactersForSQL(rs.getString(10));
		// An empty group column means no group. Otherwise the name is placed on the local server.
		if (groupName.length() > 0) {
		    m_groupName = new OTPName(groupName, OTPServer.GetServer().GetServerName());
		} else {
		    m_groupName = null;
		}
		
		m_namesInGroup = new Vector();
		// Only group records load members. Each member row is read with SetMainContents, so
		// members that are themselves groups load their members too.
		if (IsGroup()) {
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			if (stmt.execute("select userid from usersingroup where groupid = " + GetPrimaryKey())) {
			  ResultSet rs2 = stmt.getResultSet();
			  while (rs2.next()) {
				String userpath = rs2.getString(1);
				
				OTPUser userToAdd = null;
			    // One prepared statement per member, bound to the member id taken from
			    // usersingroup.
			    PreparedStatement stmt2 = OTPLocalDB.m_dbConnection.prepareStatement("select * from " + GetOTPUserTableName() + " where id = ?");
			    stmt2.setString(1, userpath);
				if (stmt2.execute()) {
				  ResultSet rs3 = stmt2.getResultSet();
				  if (rs3.next()) {
				    userToAdd = new OTPUser();
					userToAdd.SetMainContents(rs3);
			      }
			    }
			    stmt2.close();
				
			    if (userToAdd != null) {
			    	m_namesInGroup.add(userToAdd);
			    }
			  }
			}
			stmt.close();
		}
	}
    
	/**
	 * Loads the same core columns as SetMainContents but resolves members through the database
	 * access layer. Preferences and view lists are read only when the web client is active.
	 * Otherwise this object keeps the values it already had.
	 */
	public void SetContents(ResultSet rs) throws SQLException {
		m_Name.SetUserName(OTPUtils.DecodeCharactersForSQL(rs.getString(2)));
		m_Name.SetServerName(OTPUtils.DecodeCharactersForSQL(rs.getString(3)));
		
		fMailAddress = OTPUtils.DecodeCharactersForSQL(rs.getString(4));
		fNotes = OTPUtils.DecodeCharactersForSQL(rs.getString(5));
		fUserType = OTPUtils.DecodeCharactersForSQL(rs.getString(6));
		fIsVisible = rs.getBoolean(7);
		fExportEvents = rs.getBoolean(8);
		m_Revision = rs.getLong(9);
		String groupName = OTPUtils.DecodeCharactersForSQL(rs.getString(10));
		if (groupName.length() > 0) {
		    m_groupName = new OTPName(groupName, OTPServer.GetServer().GetServerName());
		} else {
		    m_groupName = null;
		}
		
		m_namesInGroup = new Vector();
		if (IsGroup()) {
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			if (stmt.execute("select userid from usersingroup where groupid = " + GetPrimaryKey())) {
			  ResultSet rs2 = stmt.getResultSet();
			  while (rs2.next()) {
				String userpath = rs2.getString(1);
				
				OTPUser userToAdd = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(userpath, true);
			    if (userToAdd != null) {
			    	m_namesInGroup.add(userToAdd);
			    }
			  }
			}
			stmt.close();
		}
		
        if (OTPServer.GetServer().WebClientActive()) {
            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
    		if (stmt.execute("select * from userwebclientsettings where id = " + GetPrimaryKey())) {
    		    ResultSet rs2 = stmt.getResultSet();
    		    if (rs2.next()) {
    		        // Settings columns 2 to 45 follow the same order as the insert into
    		        // userwebclientsettings in CommitToDB, with the id first. Changing one order
    		        // without the other shifts every field.
    		        m_viewStartTime = rs2.getInt(2);
    		        m_viewEndTime = rs2.getInt(3);
    		        m_viewIncrement = rs2.getInt(4);
    		        m_weekViewStartTime = rs2.getInt(5);
    		        m_weekViewEndTime = rs2.getInt(6);
    		        m_weekViewIncrement = rs2.getInt(7);
    		        m_plannerStartTime = rs2.getInt(8);
    		        m_plannerEndTime = rs2.getInt(9);
    		        m_plannerDays = OTPUtils.DecodeCharactersForSQL(rs2.getString(10));
    		        m_bShowAttendees = rs2.getBoolean(11);
    		        m_bShowStartTime = rs2.getBoolean(12);
    		        m_bShowEndTime = rs2.getBoolean(13);
    		        m_bShowLabel = rs2.getBoolean(14);
    		        m_bShowKeyword = rs2.getBoolean(15);
    		        m_bShowAMPM = rs2.getBoolean(16);
    		        m_bShowContacts = rs2.getBoolean(17);
    		        m_bShowCustomFields = rs2.getBoolean(18);
    		        m_bShowWeekends = rs2.getBoolean(19);
    		        m_bWeekShowAttendees = rs2.getBoolean(20);
    		        m_bWeekShowStartTime = rs2.getBoolean(21);
    		        m_bWeekShowEndTime = rs2.getBoolean(22);
    		        m_bWeekShowLabel = rs2.getBoolean(23);
    		        m_bWeekShowKeyword = rs2.getBoolean(24);
    		        m_bWeekShowAMPM = rs2.getBoolean(25);
    		        m_bWeekShowContacts = rs2.getBoolean(26);
    		        m_bWeekShowCustomFields = rs2.getBoolean(27);
    		        m_bMonthShowAttendees = rs2.getBoolean(28);
    		        m_bMonthShowStartTime = rs2.getBoolean(29);
    		        m_bMonthShowEndTime = rs2.getBoolean(30);
    		        m_bMonthShowLabel = rs2.getBoolean(31);
    		        m_bMonthShowKeyword = rs2.getBoolean(32);
    		        m_bMonthShowAMPM = rs2.getBoolean(33);
    		        m_bMonthShowContacts = rs2.getBoolean(34);
    		        m_bMonthShowCustomFields = rs2.getBoolean(35);
    		        m_bPlannerShowAttendees = rs2.getBoolean(36);
    		        m_bPlannerShowStartTime = rs2.getBoolean(37);
    		        m_bPlannerShowEndTime = rs2.getBoolean(38);
    		        m_bPlannerShowLabel = rs2.getBoolean(39);
    		        m_bPlannerShowKeyword = rs2.getBoolean(40);
    		        m_bPlannerShowAMPM = rs2.getBoolean(41);
    		        m_bPlannerShowContacts = rs2.getBoolean(42);
    		        m_bPlannerShowCustomFields = rs2.getBoolean(43);
    		        m_bNotifications = rs2.getBoolean(44);
    		        m_defaultView = OTPUtils.DecodeCharactersForSQL(rs2.getString(45));
    		    }
        	}
    		stmt.close();
    		
        	m_namesInView = new Vector();
    		stmt = OTPLocalDB.m_dbConnection.createStatement();
    		// Ordered by the 1-based nameIndex that CommitToDB writes, so the list comes back in
    		// saved order.
    		if (stmt.execute("select viewedName, nameIndex from usersinview where userid = " + GetPrimaryKey() + " order by nameIndex")) {
    		    ResultSet rs2 = stmt.getResultSet();
        		while (rs2.next()) {
        		    String username = OTPUtils.DecodeCharactersForSQL(rs2.getString(1));
                    m_namesInView.add(username);
        		}
        	}
    		stmt.close();
    		
        	// Reset to empty, then filled only when contacts are active. The table has no index
        	// column, so rows come back in whatever order the database returns them.
        	m_namesInContactView = new Vector();
    		if (OTPServer.GetServer().ContactsActive()) {
    			stmt = OTPLocalDB.m_dbConnection.createStatement();
    			if (stmt.execute("select viewedName from usersincontactview where userid = " + GetPrimaryKey())) {
    				ResultSet rs2 = stmt.getResultSet();
    				while (rs2.next()) {
    				    String username = OTPUtils.DecodeCharactersForSQL(rs2.getString(1));
    					m_namesInContactView.add(username);
    				}
    			}
    			stmt.close();
    		}
        } 		
	}
	
	/**
	 * Reads the older table layout, in which a subset of preferences sits in columns 11 to 21 of
	 * the main row. nVersion is only passed down to members. Group members are loaded recursively
	 * in the same old layout.
	 */
	public void SetOldFormatContents(ResultSet rs, int nVersion) throws SQLException {
		m_Name.SetUserName(OTPUtils.DecodeCharactersForSQL(rs.getString(2)));
		m_Name.SetServerName(OTPUtils.DecodeCharactersForSQL(rs.getString(3)));
		
		fMailAddress = OTPUtils.DecodeCharactersForSQL(rs.getString(4));
		fNotes = OTPUtils.DecodeCharactersForSQL(rs.getString(5));
		fUserType = OTPUtils.DecodeCharactersForSQL(rs.getString(6));
		fIsVisible = rs.getBoolean(7);
		fExportEvents = rs.getBoolean(8);
		m_Revision = rs.getLong(9);
		String groupName = OTPUtils.DecodeCharactersForSQL(rs.getString(10));
		if (groupName.length() > 0) {
		    m_groupName = new OTPName(groupName, OTPServer.GetServer().GetServerName());
		} else {
		    m_groupName = null;
		}
		
		m_viewStartTime = rs.getInt(11);
		m_viewEndTime = rs.getInt(12);
		m_viewIncrement = rs.getInt(13);
		m_plannerStartTime = rs.getInt(14);
		m_plannerEndTime = rs.getInt(15);
		m_plannerDays = rs.getString(16);
		m_bNotifications = rs.getBoolean(17);
		m_bShowWeekends = rs.getBoolean(18);
		m_bPlannerShowAttendees = rs.getBoolean(19);
		// The old layout has one times flag, so it sets both the planner start and end flags.
		m_bPlannerShowStartTime = m_bPlannerShowEndTime = rs.getBoolean(20);
		m_defaultView = rs.getString(21);
		
		m_namesInGroup = new Vector();
		if (IsGroup()) {
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			if (stmt.execute("select userid from usersingroup where groupid = " + GetPrimaryKey())) {
			  ResultSet rs2 = stmt.getResultSet();
			  while (rs2.next()) {
				String userpath = rs2.getString(1);
				
				OTPUser userToAdd = null;
			    PreparedStatement stmt2 = OTPLocalDB.m_dbConnection.prepareStatement("select * from " + GetOTPUserTableName() + " where id = ?");
			    stmt2.setString(1, userpath);
				if (stmt2.execute()) {
				  ResultSet rs3 = stmt2.getResultSet();
				  if (rs3.next()) {
				    userToAdd = new OTPUser();
					userToAdd.SetOldFormatContents(rs3, nVersion);
			      }
				  rs3.close();
			    }
				
			    if (userToAdd != null) {
			    	m_namesInGroup.add(userToAdd);
			    }
			  }
			  rs2.close();
			}
		}
		
		m_namesInView = new Vector();
		// View names load only when the web client is active, and contact names also require
		// contacts to be active. Otherwise both lists are left empty.
		if (OTPServer.GetServer().WebClientActive()) {
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			if (stmt.execute("select viewedName, nameIndex from usersinview where userid = " + GetPrimaryKey() + " order by nameIndex")) {
			    ResultSet rs2 = stmt.getResultSet();
				
				while (rs2.next()) {
				    String username = rs2.getString(1);
                    m_namesInView.add(username);
				}
			}
        }
		
		m_namesInContactView = new Vector();
		if (OTPServer.GetServer().WebClientActive() && OTPServer.GetServer().ContactsActive()) {
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			if (stmt.execute("select viewedName from usersincontactview where userid = " + GetPrimaryKey())) {
				ResultSet rs2 = stmt.getResultSet();
				while (rs2.next()) {
				    String username = rs2.getString(1);
					m_namesInContactView.add(username);
				}
			}
		}
	}

	/**
	 * When export is enabled, writes this user's events for the given range into a
	 * "calendar.events" file under a per-user export directory. Spaces in the user name become
	 * underscores, so "front desk" gives "front_desk". I/O failures are logged, not thrown.
	 */
	public void ExportEventData(Date exportStartDate, Date exportEndDate) {
//	     Export calendar events in .events format
		if (ExportEvents()) {		    
			String saveName = OTPUtils.ReplaceToken(GetUserName(), " ", "_");
			OTPUtils.Log("Exporting events to: " + saveName);

			FileOutputStream infs;
			String attendees = GetUserName();
			
			try {
				infs = CreateCalendarExportFile();
				DataOutputStream dos = new DataOutputStream(infs);
			    // The attendee filter is just this user's name. Events are written straight to the
			    // file through dos.
			    OTPServer.GetServer().GetEvents(exportStartDate, exportEndDate, attendees, "CGI Export", dos);
			    // DataOutputStream adds no buffer of its own, so closing the file stream after
			    // GetEvents returns releases everything written.
			    infs.close();
			} catch (IOException e) {
				OTPUtils.Log("Error exporting events: " + e);
			}
		}
	}
	
	/**
	 * Creates the export directory if needed and opens "calendar.events" inside it. An existing
	 * file is truncated. A SecurityException from mkdirs is only logged, so a missing directory
	 * then surfaces as an IOException from FileOutputStream to the caller.
	 */
	public FileOutputStream CreateCalendarExportFile() throws IOException {
		String saveName = OTPUtils.ReplaceToken(GetUserName(), " ", "_");
		
		File eventdir = OTPServer.GetServer().GetCalendarExportFile(saveName);
		try {
			eventdir.mkdirs();
		} catch (SecurityException e) {
			OTPUtils.Log("Error creating directory: " + e);
		}
		
		File eventfile = new File(eventdir, "calendar.events");
		FileOutputStream infs = new FileOutputStream(eventfile);
		return infs;
	}
	
	/**
	 * Reads the layout written by WriteAsNeoObject: version, name, an ignored type int, an ignored
	 * flag and the mail blob. From version 2 on, a member count follows, then either the members
	 * and a revision, or a revision and 24 padding bytes. Version 1 ends in 32 bytes. The revision
	 * read is discarded, and the current time is stamped instead.
	 */
	public void ReadAsNeoObject(OTPMessage message) throws IOException {
		int version = message.readInt(); // need to keep track
		m_Name.ReadAsNeoObject(message);
		message.readInt(); // file type, not using
		message.readBoolean(); // hard delete flag, not using
		fMailAddress = message.readNeoBlob(); // mail address
		
		if (version > 1) {
			int nSize = message.readInt();
			// A non-empty member list makes this record a group. With a count of 0, the type stays
			// whatever it already was.
			if (nSize > 0) {
				fUserType = OTPUser.kGroup;
				for (int i=0; i < nSize; i++) {
					OTPUser user = new OTPUser();
					user.ReadAsNeoObject(message);
					if (user.GetUserName().length() != 0) {
						// Members with an empty name are skipped. The rest are replaced by the
						// server's own record before being added, so the group holds server-side
						// objects.
						OTPUser clientUser = OTPServer.GetServer().GetUserMain(user);
						AddToGroup(clientUser);
					}
				}
				
				message.readLong();
				m_Revision = new Date().getTime();
			} else {
				byte[] unused = new byte[24];
				message.readLong();
				m_Revision = new Date().getTime();
				message.read(unused);
			}
		} else {
			// Version 1 has no member count or revision field, only 32 trailing bytes.
			byte[] unused = new byte[32];
			m_Revision = new Date().getTime();
			message.read(unused);
		}
	}
	
	/**
	 * Always writes version 2: name, four-byte type code, a false flag, mail and member count.
	 * Then come either the members followed by the revision in seconds, or the revision followed
	 * by 24 zero bytes.
	 */
	public void WriteAsNeoObject(OTPMessage message) throws IOException {
		message.writeInt(2); // version
		m_Name.WriteAsNeoObject(message);
		// Packed four-character type code from GetUserTypeClientAsInt.
		message.writeInt(GetUserTypeClientAsInt()); // object type (pers for people, group for groups)
		message.writeBoolean(false); // never return hard deleted records
		message.writeNeoBlob(fMailAddress); // mail address
		message.writeInt(m_namesInGroup.size()); // group size
		
		if (m_namesInGroup.size() > 0) {
			java.util.Enumeration ge = m_namesInGroup.elements();
			while (ge.hasMoreElements()) {
				OTPUser user = (OTPUser)ge.nextElement();
				user.WriteAsNeoObject(message);
			}

			// Milliseconds divided by 1000 gives whole seconds. For example, 123456789 ms is sent
			// as 123456.
			message.writeLong(m_Revision / 1000);
		} else {
			byte[] unused = new byte[24];

			message.writeLong(m_Revision / 1000);
			message.write(unused);
		}
	}
	
	// DB operations
	public String GetPrimaryKey() {
		// Upper-cases "user@server", encodes it for SQL and wraps it in single quotes so it can be
		// spliced directly into statements. "Desk@HQ" and "desk@hq" therefore share the key
		// 'DESK@HQ'.
		return new StringBuffer("'").append(OTPUtils.EncodeCharactersForSQL(GetPathName().toUpperCase())).append("'").toString(); // quotes to insure text
	}
	
	/**
	 * Same key without the surrounding quotes.
	 */
	public String GetPrimaryKeyNoQuotes() {
		return OTPUtils.EncodeCharactersForSQL(GetPathName().toUpperCase());
	}
	
	public String GetTableName() {
		return OTPUser.GetOTPUserTableName();
	}
		
	/**
	 * Static, so the table name is available without an instance. GetTableName delegates here.
	 */
	public static String GetOTPUserTableName() {
		return "otpusers";
	}
	
    /**
     * Readers pass false to LockUsers and writers pass true. The finally block unlocks even when
     * the base read throws.
     */
    public void ReadFromDB() { // read while holding the users lock
        try {
            OTPServer.GetServer().GetDBAccess().LockUsers(false);
            super.ReadFromDB();
        } finally {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
    }
	
    /**
     * Same lock bracket as ReadFromDB, around the old-layout read.
     */
    public void ReadOldFormatFromDB(int nVersion) {
        try {
            OTPServer.GetServer().GetDBAccess().LockUsers(false);
            super.ReadOldFormatFromDB(nVersion);
        } finally {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
    }
    
	/**
	 * Selects this record's row by primary key. If found, it marks the object as stored and loads
	 * only the core fields and members through SetMainContents. A missing row leaves the object
	 * unchanged and not marked. Errors are printed, and the lock is always released.
	 */
	public void ReadMainFromDB() {
	    try {
	        OTPServer.GetServer().GetDBAccess().LockUsers(false);
	        
	    	// Without a connection nothing is read, but the lock is still taken and released.
	    	if (OTPLocalDB.m_dbConnection != null) {
	    		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
	    		if (stmt.execute("select * from " + GetTableName() + " where id = " + GetPrimaryKey())) {
	    	    	ResultSet rs = stmt.getResultSet();
	    			if (rs.next()){
	    				SetInDB(true);
	    				SetMainContents(rs);
	    			}
	    			
	    			rs.close();
	    		} else {
	    			OTPUtils.Log("Select statement failed");
	    		}
	    		
	    		stmt.close();
	    		stmt = null;
	    	}
	    }
	    catch (Exception ex) {
	        ex.printStackTrace();
	    }
        finally {
            OTPServer.GetServer().GetDBAccess().UnlockUsers();
        }
	} 
	
	/**
	 * Deletes this record's rows from the three list tables. CommitToDB calls it before
	 * re-inserting, so the stored lists are replaced rather than merged.
	 */
	public void RemoveListsFromDB() {
		try {
		    OTPServer.GetServer().GetDBAccess().LockUsers(true);
		    Statement clearLists = OTPLocalDB.m_dbConnection.createStatement();
		    clearLists.execute("delete from usersingroup where groupid = " + GetPrimaryKey());
		    clearLists.execute("delete from usersinview where userid = " + GetPrimaryKey());
		    clearLists.execute("delete from usersincontactview where userid = " + GetPrimaryKey());
			clearLists.close();
			clearLists = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			OTPServer.GetServer().GetDBAccess().UnlockUsers();
		}
	}

	/**
	 * Deletes list rows, settings and finally the main row, all under the write lock. An exception
	 * stops the remaining deletes and is printed.
	 */
	public void RemoveFromDB() {
		if (OTPLocalDB.m_dbConnection != null) {
			try {
		        OTPServer.GetServer().GetDBAccess().LockUsers(true);
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			    stmt.executeUpdate("delete from usersingroup where groupid = " + GetPrimaryKey());
			    stmt.executeUpdate("delete from usersinview where userid = " + GetPrimaryKey());
			    stmt.executeUpdate("delete from usersincontactview where userid = " + GetPrimaryKey());
			    stmt.executeUpdate("delete from userwebclientsettings where id = " + GetPrimaryKey());
			    stmt.executeUpdate("delete from " + GetOTPUserTableName() + " where id = " + GetPrimaryKey());
				stmt.close();
				stmt = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				OTPServer.GetServer().GetDBAccess().UnlockUsers();
			}
		}
	}
	
	/**
	 * Writes the record under the write lock. It updates the main and settings rows when the
	 * record is already stored, otherwise inserts both. It then rebuilds the group, view and
	 * contact-view rows from the current vectors. Strings are SQL-encoded and booleans become the
	 * literals 1 or 0.
	 */
	public void CommitToDB() {
		String tableName = GetTableName();
		if (tableName.length() > 0) {
			try {
		        OTPServer.GetServer().GetDBAccess().LockUsers(true);
				// When the object does not yet know it is stored, CheckInDB decides, and that
				// choice selects update or insert below.
				if (!InDB()) {
					CheckInDB();
				}
				
				if (OTPLocalDB.m_dbConnection != null) {
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					String nameContent = OTPUtils.EncodeCharactersForSQL(GetUserName());
					String serverNameContent = OTPUtils.EncodeCharactersForSQL(GetServerName());
				    String mailContent = OTPUtils.EncodeCharactersForSQL(fMailAddress);
				    String notesContent = OTPUtils.EncodeCharactersForSQL(fNotes);
				    String typeContent = OTPUtils.EncodeCharactersForSQL(fUserType);
				    String plannerDaysContent = OTPUtils.EncodeCharactersForSQL(m_plannerDays);
				    String defaultViewContent = OTPUtils.EncodeCharactersForSQL(m_defaultView);
				    String groupNameContent;
					// A record in no group is stored with an empty group name, which the loaders
					// read back as no group.
					if (m_groupName != null) {
					    groupNameContent = OTPUtils.EncodeCharactersForSQL(m_groupName.GetUserName());
					} else {
					    groupNameContent = "";
					}
					
				    String visibleString = fIsVisible ? "1" : "0";
					String exportEventsString = fExportEvents ? "1" : "0";
					String notificationsString = m_bNotifications ? "1" : "0";
					String showWeekendsString = m_bShowWeekends ? "1" : "0";
					String showAttendeesString = m_bShowAttendees ? "1" : "0";
					String showStartTimeString = m_bShowStartTime ? "1" : "0";
					String showEndTimeString = m_bShowEndTime ? "1" : "0";
					String showLabelString = m_bShowLabel ? "1" : "0";
					String showKeywordString = m_bShowKeyword ? "1" : "0";
					String showAMPMString = m_bShowAMPM ? "1" : "0";
					String showContactsString = m_bShowContacts ? "1" : "0";
					String showCustomFieldsString = m_bShowCustomFields ? "1" : "0";
					String weekShowAttendeesString = m_bWeekShowAttendees ? "1" : "0";
					String weekShowStartTimeString = m_bWeekShowStartTime ? "1" : "0";
					String weekShowEndTimeString = m_bWeekShowEndTime ? "1" : "0";
					String weekShowLabelString = m_bWeekShowLabel ? "1" : "0";
					String weekShowKeywordString = m_bWeekShowKeyword ? "1" : "0";
					String weekShowAMPMString = m_bWeekShowAMPM ? "1" : "0";
					String weekShowContactsString = m_bWeekShowContacts ? "1" : "0";
					String weekShowCustomFieldsString = m_bWeekShowCustomFields ? "1" : "0";
					String monthShowAttendeesString = m_bMonthShowAttendees ? "1" : "0";
					String monthShowStartTimeString = m_bMonthShowStartTime ? "1" : "0";
					String monthShowEndTimeString = m_bMonthShowEndTime ? "1" : "0";
					String monthShowLabelString = m_bMonthShowLabel ? "1" : "0";
					String monthShowKeywordString = m_bMonthShowKeyword ? "1" : "0";
					String monthShowAMPMString = m_bMonthShowAMPM ? "1" : "0";
					String monthShowContactsString = m_bMonthShowContacts ? "1" : "0";
					String monthShowCustomFieldsString = m_bMonthShowCustomFields ? "1" : "0";
					String plannerShowAttendeesString = m_bPlannerShowAttendees ? "1" : "0";
					String plannerShowStartTimeString = m_bPlannerShowStartTime ? "1" : "0";
					String plannerShowEndTimeString = m_bPlannerShowEndTime ? "1" : "0";
					String plannerShowLabelString = m_bPlannerShowLabel ? "1" : "0";
					String plannerShowKeywordString = m_bPlannerShowKeyword ? "1" : "0";
					String plannerShowAMPMString = m_bPlannerShowAMPM ? "1" : "0";
					String plannerShowContactsString = m_bPlannerShowContacts ? "1" : "0";
					String plannerShowCustomFieldsString = m_bPlannerShowCustomFields ? "1" : "0";
					
				    if (InDB()) { 
			    		
			    		// The main row columns are set by name. The row is found by the current
			    		// primary key.
			    		stmt.executeUpdate("update " + GetTableName() + " set name ='" + 
			    		nameContent + "', " + "serverName = '" + 
			    		serverNameContent + "', " + 
			    		"mailAddress = '" + mailContent + "', " +
			    		"notes = '" + notesContent + "', " +
			    		"userType = '" + typeContent + "', " +
			    		"visible = " + visibleString + ", " +
			    		"exportEvents = " + exportEventsString + ", " +
			    		"revision = " + Long.toString(m_Revision) + ", " +
			    		"groupName = '" + groupNameContent + "'" +
			    		" where id = " + GetPrimaryKey());
			    		
			    		// The settings row is updated column by column with the same values that
			    		// the insert below writes positionally.
			    		stmt.executeUpdate("update userwebclientsettings set viewStartTime = " + Integer.toString(m_viewStartTime) + ", " +
			    				"viewEndTime = " + Integer.toString(m_viewEndTime) + ", " +
			    				"viewIncrement = " + Integer.toString(m_viewIncrement) + ", " +
			    				"weekviewStartTime = " + Integer.toString(m_weekViewStartTime) + ", " +
			    				"weekviewEndTime = " + Integer.toString(m_weekViewEndTime) + ", " +
			    				"weekviewIncrement = " + Integer.toString(m_weekViewIncrement) + ", " +
			    				"plannerStartTime = " + Integer.toString(m_plannerStartTime) + ", " +
			    				"plannerEndTime = " + Integer.toString(m_plannerEndTime) + ", " +
			    				"plannerDays = '" + plannerDaysContent + "', " +
			    				"showAttendees = " + showAttendeesString + ", " +
			    				"showStartTime = " + showStartTimeString + ", " +
			    				"showEndTime = " + showEndTimeString + ", " +
			    				"showLabel = " + showLabelString + ", " +
			    				"showKeyword = " + showKeywordString + ", " +
			    				"showAMPM = " + showAMPMString + ", " +
			    				"showContacts = " + showContactsString + ", " +
			    				"showCustomFields = " + showCustomFieldsString + ", " +
			    				"showWeekends = " + showWeekendsString + ", " +
			    				"weekshowAttendees = " + weekShowAttendeesString + ", " +
			    				"weekshowStartTime = " + weekShowStartTimeString + ", " +
			    				"weekshowEndTime = " + weekShowEndTimeString + ", " +
			    				"weekshowLabel = " + weekShowLabelString + ", " +
			    				"weekshowKeyword = " + weekShowKeywordString + ", " +
			    				"weekshowAMPM = " + weekShowAMPMString + ", " +
			    				"weekshowContacts = " + weekShowContactsString + ", " +
			    				"weekshowCustomFields = " + weekShowCustomFieldsString + ", " +
			    				"monthshowAttendees = " + monthShowAttendeesString + ", " +
			    				"monthshowStartTime = " + monthShowStartTimeString + ", " +
			    				"monthshowEndTime = " + monthShowEndTimeString + ", " +
			    				"monthshowLabel = " + monthShowLabelString + ", " +
			    				"monthshowKeyword = " + monthShowKeywordString + ", " +
								"monthshowAMPM = " + monthShowAMPMString + ", " +
								"monthshowContacts = " + monthShowContactsString + ", " +
								"monthshowCustomFields = " + monthShowCustomFieldsString + ", " +
			    				"plannershowAttendees = " + plannerShowAttendeesString + ", " +
			    				"plannershowStartTime = " + plannerShowStartTimeString + ", " +
			    				"plannershowEndTime = " + plannerShowEndTimeString + ", " +
			    				"plannershowLabel = " + plannerShowLabelString + ", " +
			    				"plannershowKeyword = " + plannerShowKeywordString + ", " +
								"plannershowAMPM = " + plannerShowAMPMString + ", " +
								"plannershowContacts = " + plannerShowContactsString + ", " +
								"plannershowCustomFields = " + plannerShowCustomFieldsString + ", " +
			    				"notifications = " + notificationsString + ", " +
			    				"defaultView = '" + defaultViewContent + "'" +
			    				" where id = " + GetPrimaryKey());

			    		// Clears list rows so the inserts after this branch recreate them exactly
			    		// from the in-memory vectors.
			    		RemoveListsFromDB(); // first remove the group and view entries
			    		
			        } else {
		                // Positional insert: id, name, serverName, mail, notes, type, visible,
		                // exportEvents, revision and groupName. This is the order the loaders read
		                // as columns 1 to 10.
		                stmt.execute("insert into " + GetTableName() +
							" values (" + 
							GetPrimaryKey()	 + ",'" + 
							nameContent + "', '" + 
							serverNameContent + "', '" +
							mailContent + "', '" +
							notesContent + "', '" + 
							typeContent + "', " +
							visibleString + ", " + 
							exportEventsString + ", " + 
							Long.toString(m_Revision) + ", '" + 
							groupNameContent +
							"')");
		                
				        // Positional insert in the order SetContents(ResultSet) reads settings
				        // columns 2 to 45.
				        stmt.execute("insert into userwebclientsettings values (" +
				        		GetPrimaryKey() + ", " + 
			    				Integer.toString(m_viewStartTime) + ", " +
			    				Integer.toString(m_viewEndTime) + ", " +
			    				Integer.toString(m_viewIncrement) + ", " +
			    				Integer.toString(m_weekViewStartTime) + ", " +
			    				Integer.toString(m_weekViewEndTime) + ", " +
			    				Integer.toString(m_weekViewIncrement) + ", " +
			    				Integer.toString(m_plannerStartTime) + ", " +
			    				Integer.toString(m_plannerEndTime) + ", '" +
			    				plannerDaysContent + "', " +
			    				showAttendeesString + ", " +
			    				showStartTimeString + ", " +
			    				showEndTimeString + ", " +
			    				showLabelString + ", " +
			    				showKeywordString + ", " +
			    				showAMPMString + ", " +
			    				showContactsString + ", " +
			    				showCustomFieldsString + ", " +
			    				showWeekendsString + ", " +
			    				weekShowAttendeesString + ", " +
			    				weekShowStartTimeString + ", " +
			    				weekShowEndTimeString + ", " +
			    				weekShowLabelString + ", " +
			    				weekShowKeywordString + ", " +
			    				weekShowAMPMString + ", " +
			    				weekShowContactsString + ", " +
			    				weekShowCustomFieldsString + ", " +
			    				monthShowAttendeesString + ", " +
			    				monthShowStartTimeString + ", " +
			    				monthShowEndTimeString + ", " +
			    				monthShowLabelString + ", " +
			    				monthShowKeywordString + ", " +
			    				monthShowAMPMString + ", " +
			    				monthShowContactsString + ", " +
			    				monthShowCustomFieldsString + ", " +
			    				plannerShowAttendeesString + ", " +
			    				plannerShowStartTimeString + ", " +
			    				plannerShowEndTimeString + ", " +
			    				plannerShowLabelString + ", " +
			    				plannerShowKeywordString + ", " +
			    				plannerShowAMPMString + ", " +
			    				plannerShowContactsString + ", " +
			    				plannerShowCustomFieldsString + ", " +
			    				notificationsString + ", '" +
								defaultViewContent + "')");
			    		
			        }
					
					// Each member row links this group's key to the member's key. A failed insert
					// is logged and skipped, and the loop carries on.
					java.util.Enumeration ne = m_namesInGroup.elements();
					while (ne.hasMoreElements()) {
						OTPUser name = (OTPUser)ne.nextElement();
						try {
							stmt.execute("insert into usersingroup values (" +
								GetPrimaryKey() + "," +
								name.GetPrimaryKey()
								+ ")");
						} catch (SQLException e) {
							OTPUtils.Log("Duplicate user in group, removing.");
						}
					}
					
					// nCount advances only after a successful insert, so stored indexes stay
					// gapless. If the second of [a, a, b] fails, a gets 1 and b gets 2.
					int nCount = 1;
					java.util.Enumeration ne1 = m_namesInView.elements();
					while (ne1.hasMoreElements()) {
					    String name = OTPUtils.EncodeCharactersForSQL((String)ne1.nextElement());
						try {
							stmt.execute("insert into usersinview values (" +
								GetPrimaryKey() + ",'" +
								name + "', " +
								Integer.toString(nCount) + ")");
							nCount++;
						} catch (SQLException e) {
							OTPUtils.Log("Duplicate user in view, removing.");
						}
					}
					
					// Contact-view rows carry no index, so their order is not preserved by the
					// table.
					java.util.Enumeration ne2 = m_namesInContactView.elements();
					while (ne2.hasMoreElements()) {
					    String name = OTPUtils.EncodeCharactersForSQL((String)ne2.nextElement());
						try {
							stmt.execute("insert into usersincontactview values (" +
								GetPrimaryKey() + ",'" +
								name + "')");
						} catch (SQLException e) {
							OTPUtils.Log("Duplicate user in contact view, removing.");
						}
					}
					
					// Marked as stored only after every statement above has run without throwing.
					SetInDB(true);
					
					stmt.close();
					stmt = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				OTPServer.GetServer().GetDBAccess().UnlockUsers();
			}
		}
	}
}
