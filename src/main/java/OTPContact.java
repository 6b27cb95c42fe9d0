/*
 * Holds one contact record in memory and moves it between several forms: an XML element tree
 * (GetContactContents and SetContactContents with an XMLElement), a length-prefixed message stream
 * (WriteAsNeoObject and ReadAsNeoObject), a row in otpcontacts plus rows in linkedeventscontacts
 * and palmsyncstatus (CommitToDB, SetContents with a ResultSet, RemoveFromDB), a sync Record with
 * numbered entries, and delimited or XML export with per-field import. Each writer and its reader
 * must visit the same fields in the same order with the same encoding, so a change on one side
 * needs the same change on the other. m_uniqueID ties the forms together: it is the SQL key, the
 * contact side of every event link and the owner of each PalmSyncStatus, so InitID, SetID or a
 * load has to set it before the contact is written anywhere. IncludeInFind filters contacts for a
 * search, and the sync-status methods record, per sync user, whether the contact has changed since
 * that user last synced.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.valvonex.storage.RecordID;
import com.valvonex.storage.address.Record;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Contact persisted through the DBObject base class. It supplies the table name and the quoted
 * primary key, and it overrides ReadFromDB, RemoveFromDB and CommitToDB so that the DB access
 * object's contact lock is held around all database work. The constructor is package-private, so
 * code outside the package gets contacts from other classes.
 */
public class OTPContact extends DBObject {
	// properties
	private int						m_Revision;
	/**
	 * Data version of the stored contact. Creation and SetCurrentVersion set it to
	 * kContactVersion, but any load overwrites it with the value read. ConvertDates treats a value
	 * below 2 as dates saved in local time.
	 */
	private int						m_Version;
	/**
	 * Main name and address fields. InitFields starts each one as an empty string rather than
	 * null, and the code that concatenates them or calls length() on them relies on that.
	 */
	private String					m_sFirstName;
	private String					m_sMI;
	private String					m_sLastName;
	private String					m_sSalutation;
	private String					m_sTitle;
	private String					m_sCompanyName;
	private String					m_sAddress1;
	private String					m_sAddress2;
	private String					m_sCity;
	private String					m_sState;
	private String					m_sZip;
	private String					m_sCountry;
	/**
	 * Alternate name and address set, kept beside the main set in every form. IncludeInFind
	 * reaches only the alternate address, city, state, country and zip (its field numbers 11 to
	 * 15). ImportContactData fills these fields through the c*Alt selectors.
	 */
	private String					m_sFirstNameAlt;
	private String					m_sMIAlt;
	private String					m_sLastNameAlt;
	private String					m_sSalutationAlt;
	private String					m_sTitleAlt;
	private String					m_sCompanyNameAlt;
	private String					m_sAddress1Alt;
	private String					m_sAddress2Alt;
	private String					m_sCityAlt;
	private String					m_sStateAlt;
	private String					m_sZipAlt;
	private String					m_sCountryAlt;
	/**
	 * Phone, fax, email and status strings. The message stream and the export write fax before
	 * mobile, while XML and SQL put mobile first, so each reader follows its own writer's order.
	 */
	private String					m_sBusinessPh;
	private String					m_sHomePh;
	private String					m_sMobilePh;
	private String					m_sFax;
	private String					m_sEmail;
	private String					m_sStatus;
	/**
	 * Category of the contact, or null for none. SQL stores null as category id 0, the stream as a
	 * false flag, and XML as an incategory element whose id is read back.
	 */
	private OTPCategory				m_Category;
	/**
	 * General date of the contact, the value IncludeInFind compares for field 22.
	 * SetContents(ResultSet) changes this Date object in place with setTime, while the other
	 * loaders replace it with a new object.
	 */
	private Date					m_Date;
	private String					m_sNotes;
	/**
	 * Private flag. It is stored as 1 or 0 in SQL and in the export, and it is copied from the
	 * sync Record's secret flag.
	 */
	private boolean				m_bPrivate;
	private String					m_sWeb;
	private String					m_sInfo;
	/**
	 * Free-form number string. IncludeInFind field 26 compares it numerically after pulling out
	 * its digits, and ImportContactData keeps at most 20 characters of it.
	 */
	private String					m_sNumber;
	/**
	 * Ten custom fields. StoreCustomField caps custom 1 to 8 at 254 characters and custom 9 and 10
	 * at 32767, and ImportContactData uses the same caps.
	 */
	private String					m_sCustom1;
	private String					m_sCustom2;
	private String					m_sCustom3;
	private String					m_sCustom4;
	private String					m_sCustom5;
	private String					m_sCustom6;
	private String					m_sCustom7;
	private String					m_sCustom8;
	private String					m_sCustom9;
	private String					m_sCustom10;
		
	/**
	 * CommitToDB writes one linkedeventscontacts row per entry, and SetContents(ResultSet)
	 * rebuilds the list from that table.
	 */
	private Vector					m_linkedEvents;		//	type is String
	/**
	 * Creation and last-change times. SetContactContents with a Record sets m_lastModified to now,
	 * but only for a contact that already has an owner.
	 */
	private Date					m_createdOn;
	private Date					m_lastModified;
	/**
	 * Unique ID, null until InitID, SetID or a load sets it. GetPrimaryKey quotes it for SQL, and
	 * WriteAsNeoObject calls length() on it, so it must be set before the contact is streamed.
	 */
	private String					m_uniqueID;
	/**
	 * Owner of the contact. IsValid requires it to be non-null and valid, IncludeInFind matches
	 * its path name against the owner list, and the SQL row stores its primary key.
	 */
	private OTPUser				m_createdBy;
	/**
	 * Reconcile state, one of the k* values below. InitFields sets kReconciled; every other value
	 * arrives through a load.
	 */
	private short					m_Reconciled;
	/**
	 * One PalmSyncStatus per sync user, each built with m_uniqueID. Synched adds an entry only
	 * when no status for that user exists.
	 */
	private Vector					m_palmSyncStatusList;

	/**
	 * Soft-delete flag. Setting it removes nothing; it is saved as the deleted column or
	 * attribute, while RemoveFromDB is what removes rows.
	 */
	private boolean				m_bDeleted;
	
	/**
	 * Values for m_Reconciled. Only kReconciled is referenced in this class; the others pass as
	 * raw shorts through XML, the stream and SQL without being interpreted here.
	 */
	private static final short		kReconciled = 0; // item hasn't changed since last sync
	private static final short		kChangedLocally = 1; // item has been changed locally since last sync
	private static final short		kDeletedLocally = 2; // item has been deleted
	private static final short		kCreatedLocally = 3; // item has been created since last sync
	private static final short		kDeletedWhileReconciling = 4; // item deleted while client was merging
	private static final short		kWaitingToBeDeleted = 5; // item is about to be delete -- let clients know about it but have server's version win

	public static final int		kContactUniqueIDLen = 255;
	
	// versions
	public static final int			kContactMessageVersion = 3;
	/**
	 * WriteAsNeoObject always sends kContactMessageVersion and then kContactVersion, whatever
	 * m_Version holds. ReadAsNeoObject discards the first and stores the second.
	 */
	public static final int			kContactVersion = 2;
	
	/**
	 * Selectors for ImportContactData's nType. They follow their own numbering, separate from
	 * IncludeInFind's fieldNum; for example, the date is 30 here but 22 there.
	 */
	private static final int		cSalutation = 0;
	private static final int		cFirstName = 1;
	private static final int		cMiddleInitial = 2;
	private static final int		cLastName = 3;
	private static final int		cTitle = 4;
	private static final int		cCompanyName = 5;
	private static final int		cAddress1 = 6;
	private static final int		cAddress2 = 7;
	private static final int		cCity = 8;
	private static final int		cState = 9;
	private static final int		cZip = 10;
	private static final int		cCountry = 11;
	
	private static final int		cSalutationAlt = 12;
	private static final int		cFirstNameAlt = 13;
	private static final int		cMiddleInitialAlt = 14;
	private static final int		cLastNameAlt = 15;
	private static final int		cCompanyNameAlt = 16;
	private static final int		cAddress1Alt = 17;
	private static final int		cAddress2Alt = 18;
	private static final int		cCityAlt = 19;
	private static final int		cStateAlt = 20;
	private static final int		cZipAlt = 21;
	private static final int		cCountryAlt = 22;
	private static final int		cBusinessPh = 23;
	private static final int		cHomePh = 24;
	private static final int		cFax = 25;
	private static final int		cMobilePh = 26;
	private static final int		cEmail = 27;
	private static final int		cStatus = 28;
	private static final int		cCategory = 29;
	private static final int		cDate = 30;
	private static final int		cNotes = 31;
	private static final int		cPrivate = 32;
	private static final int		cWeb = 33;
	private static final int		cInfo = 34;
	private static final int		cNumber = 35;
	private static final int		cCustom1 = 36;
	private static final int		cCustom2 = 37;
	private static final int		cCustom3 = 38;
	private static final int		cCustom4 = 39;
	private static final int		cCustom5 = 40;
	private static final int		cCustom6 = 41;
	private static final int		cCustom7 = 42;
	private static final int		cCustom8 = 43;
	private static final int		cCustom9 = 44;
	private static final int		cCustom10 = 45;
	private static final int		cExtraAddress2 = 46;
	private static final int		cExtraAddress2Alt = 47;
	
	/**
	 * Length caps. Text is cut to one character less than its cap; for example, a 150-character
	 * first name keeps 99 characters.
	 */
	private static final int		cCONTACTNAME_LENGTH = 100;
	private static final int		cCONTACTMI_LENGTH = 3;
	private static final int		cCONTACTSAL_LENGTH = 10;
	private static final int		cCONTACTGEN_LENGTH = 255;
	private static final int		cCONTACTCITY_LENGTH = 100;
	private static final int		cCONTACTCOUNTRY_LENGTH = 100;
	private static final int		cCONTACTSTATE_LENGTH = 32;
	private static final int		cCONTACTZIP_LENGTH = 32;
	private static final int		cCONTACTPH_LENGTH = 20;
	private static final int		cCONTACTFAX_LENGTH = 30;
	/**
	 * Notes, custom 9 and custom 10 are cut to 32767 characters.
	 */
	private static final int		cCONTACTNOTES_LENGTH = 32768;
	private static final int		cCONTACTUNIQUEID_LENGTH = 255;
	private static final int		cCONTACTNUMBER_LENGTH = 21;
	//-----------------------------------------------------------------------------
	//	OTPContact constructor
	//-----------------------------------------------------------------------------
	OTPContact() {
		super(4);
		
		// InitFields runs after the superclass constructor and gives every string an empty value,
		// so a fresh contact can be named, searched or serialized without null checks. Only
		// m_uniqueID and m_Category start as null.
		InitFields();
	}
	//-----------------------------------------------------------------------------
	//	InitFields
	//-----------------------------------------------------------------------------
	private void InitFields() {
		// properties
		m_Revision = 0;				// start at revision 0
		m_Version = kContactVersion;	// initialize version #
		m_sFirstName = new String();
		m_sMI = new String();
		m_sLastName = new String();
		m_sSalutation = new String();
		m_sTitle = new String();
		m_sCompanyName = new String();
		m_sAddress1 = new String();
		m_sAddress2 = new String();
		m_sCity = new String();
		m_sState = new String();
		m_sZip = new String();
		m_sCountry = new String();
		
		m_sFirstNameAlt = new String();
		m_sMIAlt = new String();
		m_sLastNameAlt = new String();
		m_sSalutationAlt = new String();
		m_sTitleAlt = new String();
		m_sCompanyNameAlt = new String();
		m_sAddress1Alt = new String();
		m_sAddress2Alt = new String();
		m_sCityAlt = new String();
		m_sStateAlt = new String();
		m_sZipAlt = new String();
		m_sCountryAlt = new String();
		
		m_sBusinessPh = new String();
		m_sHomePh = new String();
		m_sMobilePh = new String();
		m_sFax = new String();
		m_sEmail = new String();
		m_sStatus = new String();
		
		m_Category = null;
		// The contact date starts as the current time from new Date(), and so do the creation and
		// modification times below.
		m_Date = new Date();
		m_sNotes = new String();
		m_bPrivate = false;
		m_sWeb = new String();
		m_sInfo = new String();
		
		m_sNumber = new String();
		
		m_sCustom1 = new String();
		m_sCustom2 = new String();
		m_sCustom3 = new String();
		m_sCustom4 = new String();
		m_sCustom5 = new String();
		m_sCustom6 = new String();
		m_sCustom7 = new String();
		m_sCustom8 = new String();
		m_sCustom9 = new String();
		m_sCustom10 = new String();
		m_linkedEvents = new Vector();
		m_createdOn = new Date();
		m_lastModified = new Date();
		m_uniqueID = null; // don't get ID yet
		// A blank owner object rather than null. SetContactContents with a Record treats an owner
		// whose user name and server name are both empty as not yet assigned, and replaces it.
		m_createdBy = new OTPUser();
		
		// A new contact starts as kReconciled with an empty status list, so HasPalmSyncStatus
		// returns false until Synched adds an entry.
		m_Reconciled = kReconciled;
		m_palmSyncStatusList = new Vector();
		
		m_bDeleted = false;
	}
	//-----------------------------------------------------------------------------
	//	InitID
	//-----------------------------------------------------------------------------
	public void InitID() {
		// Draws a GUID and asks the DB access object for a contact with that ID. The loop ends
		// only when the lookup returns null, so the ID kept was unused in the database at the
		// moment of the check. Each attempt costs one lookup.
		GUID guidID = null;
		boolean bFound = true;
		
		while (bFound) {
			guidID = new GUID();
			
			OTPContact findContact = OTPServer.GetServer().GetDBAccess().GetContactByUniqueID(guidID.GetGUID());
			if (findContact == null)
				bFound = false;
		}
		
		m_uniqueID = guidID.GetGUID();
	}
	//-----------------------------------------------------------------------------
	//	SetDeleteFlag
	//-----------------------------------------------------------------------------
	public void SetDeleteFlag(boolean flag) {
		// Only sets the flag. The next CommitToDB stores it in the deleted column.
		m_bDeleted = flag;
	}
	//-----------------------------------------------------------------------------
	//	IsDeleted
	//-----------------------------------------------------------------------------
	public boolean IsDeleted() {
		return m_bDeleted;
	}
	//-----------------------------------------------------------------------------
	//	IsValid - make sure that all the OTPUser and OTPCategory objects are valid.
	//-----------------------------------------------------------------------------
	public boolean IsValid() {
		// Starts true and is ANDed with each check. The && short-circuits, so a null owner yields
		// false without calling IsValid on it. The category is checked only when one is set,
		// because having no category is allowed.
		boolean contactValid = true;

		contactValid &= (m_createdBy != null) && m_createdBy.IsValid();
		if (contactValid && m_Category != null) {
			contactValid &= m_Category.IsValid();
		}
		
		return contactValid;
	}
	//-----------------------------------------------------------------------------
	//	IncludeInFind
	//-----------------------------------------------------------------------------
	public boolean IncludeInFind(ContactSearchParams searchParams) {
		// Filters in three stages, each of which can only clear bInclude. The owner must be in
		// searchParams.ownerList, the category must match when one is asked for, and the chosen
		// field must pass the comparison. An empty owner list includes no contact.
		boolean bInclude = false;
		Enumeration e = searchParams.ownerList.elements();
		
		// Stops at the first owner string equal to the creator's path name. The comparison is
		// exact and case-sensitive.
		while (e.hasMoreElements() && !bInclude) {
			String owner = (String)e.nextElement();
			
			if (owner.equals(m_createdBy.GetPathName())) {
				bInclude = true;
			}
		}
		
		if (bInclude) {
			// A categoryID of 0 means any category. Otherwise a contact with no category is
			// excluded, and one with a category is kept only when the unique IDs match.
			if (searchParams.categoryID != 0) {
			// see if the category is the one in question
				if (m_Category != null) {
					bInclude = (searchParams.categoryID == m_Category.GetUniqueID());
				}
				else {
					bInclude = false;
				}
			}
			
			// An empty search string skips the field test entirely, so the result rests on owner
			// and category alone.
			if (bInclude && searchParams.searchString.length() > 0) {
				// search field 22 is the date, 26 is the number
				if (searchParams.fieldNum != 22 && searchParams.fieldNum != 26) {
					SimpleDateFormat dateFormat = new SimpleDateFormat();
					// An unknown fieldNum leaves fieldString empty. An empty field then passes
					// only the not-equal comparison, since it neither contains, equals, starts
					// with nor ends with a non-empty search.
					String fieldString = "";
					
					// fieldNum uses this method's own numbering, not the c* import selectors. For
					// example, 1 is the last name here, while cFirstName is 1 in
					// ImportContactData.
					switch (searchParams.fieldNum) {
						case 0:
							// Joins first and last name with a space only when the first name is
							// non-empty. "Ann" and "Lee" give "Ann Lee", and an empty first name
							// gives "Lee". A first name with an empty last name gives "Ann " with
							// a trailing space.
							fieldString = m_sFirstName + (m_sFirstName.length() > 0 ? " " : "") + m_sLastName;
							break;
						case 1:
							fieldString = m_sLastName;
							break;
						case 2:
							fieldString = m_sFirstName;
							break;
						case 3:
							// "Ann", "B" and "Lee" give "Ann B Lee". An empty initial drops both
							// the initial and its space, giving "Ann Lee".
							fieldString = m_sFirstName + (m_sFirstName.length() > 0 ? " " : "") + m_sMI + (m_sMI.length() > 0 ? " " : "") + m_sLastName;
							break;
						case 4:
							fieldString = m_sTitle;
							break;
						case 5:
							fieldString = m_sCompanyName;
							break;
						case 6:
							fieldString = m_sAddress1 + (m_sAddress1.length() > 0 ? " " : "") + m_sAddress2;
							break;
						case 7:
							fieldString = m_sCity;
							break;
						case 8:
							fieldString = m_sState;
							break;
						case 9:
							fieldString = m_sCountry;
							break;
						case 10:
							fieldString = m_sZip;
							break;
						case 11:
							fieldString = m_sAddress1Alt + (m_sAddress1Alt.length() > 0 ? " " : "") + m_sAddress2Alt;
							break;
						case 12:
							fieldString = m_sCityAlt;
							break;
						case 13:
							fieldString = m_sStateAlt;
							break;
						case 14:
							fieldString = m_sCountryAlt;
							break;
						case 15:
							fieldString = m_sZipAlt;
							break;
						case 16:
							fieldString = m_sBusinessPh;
							break;
						case 17:
							fieldString = m_sHomePh;
							break;
						case 18:
							fieldString = m_sFax;
							break;
						case 19:
							fieldString = m_sMobilePh;
							break;
						case 20:
							fieldString = m_sEmail;
							break;
						case 21:
							fieldString = m_sStatus;
							break;
						case 22:
							fieldString = dateFormat.format(m_Date);
							break;
						case 23:
							fieldString = m_sNotes;
							break;
						case 24:
							fieldString = m_sWeb;
							break;
						case 25:
							fieldString = m_sInfo;
							break;
						case 26:
							fieldString = m_sNumber;
							break;
						case 27:
							fieldString = m_sCustom1;
							break;
						case 28:
							fieldString = m_sCustom2;
							break;
						case 29:
							fieldString = m_sCustom3;
							break;
						case 30:
							fieldString = m_sCustom4;
							break;
						case 31:
							fieldString = m_sCustom5;
							break;
						case 32:
							fieldString = m_sCustom6;
							break;
						case 33:
							fieldString = m_sCustom7;
							break;
						case 34:
							fieldString = m_sCustom8;
							break;
						case 35:
							fieldString = m_sCustom9;
							break;
						case 36:
							fieldString = m_sCustom10;
							break;
					}

					// Both sides are upper-cased, which makes every text comparison
					// case-insensitive. Searching "lee" with compareIndex 0 matches the last name
					// "McLeelan".
					String searchString = searchParams.searchString.toUpperCase();
					fieldString = fieldString.toUpperCase();
					
					// compareIndex 0 is contains, 1 is equals, 2 is not equals, 3 is starts with
					// and 4 is ends with. Any other value leaves bInclude true from the earlier
					// stages, so the contact is included.
					switch (searchParams.compareIndex) {
						case 0:
							bInclude = (fieldString.indexOf(searchString) >= 0);
							break;
						case 1:
							bInclude = (fieldString.equals(searchString));
							break;
						case 2:
							bInclude = (!fieldString.equals(searchString));
							break;
						case 3:
							bInclude = fieldString.startsWith(searchString);
							break;
						case 4:
							bInclude = fieldString.endsWith(searchString);
							break;
					}
				}
				else if (searchParams.fieldNum == 22){
				// date stuff
					switch (searchParams.compareIndex) {
						// Date.equals is exact to the millisecond, so mode 0 matches only the
						// identical instant. Mode 1 is after, 2 is before, 3 is on or after and 4
						// is on or before. An unlisted compareIndex leaves bInclude true.
						case 0:
							bInclude = m_Date.equals(searchParams.searchDate);
							break;
						case 1:
							bInclude = m_Date.after(searchParams.searchDate);
							break;
						case 2:
							bInclude = m_Date.before (searchParams.searchDate);
							break;
						case 3:
							bInclude = m_Date.after(searchParams.searchDate) || m_Date.equals(searchParams.searchDate);
							break;
						case 4:
							bInclude = m_Date.before(searchParams.searchDate) || m_Date.equals(searchParams.searchDate);
							break;
						case 5:
							// Mode 5 is an inclusive range from searchDate to searchDate2, so a
							// date equal to either end is included.
							bInclude = m_Date.after(searchParams.searchDate) || m_Date.equals(searchParams.searchDate);
							bInclude &= m_Date.before(searchParams.searchDate2) || m_Date.equals(searchParams.searchDate2);
							break;
					}
				}
				else{
					// Number search. The contact's number is turned into an int, then compared
					// with one value or with a low..high range parsed from the search string.
					int num2 = 0;
					
					int num;
					int myNum = 0;
					String numString = GetNumber();
					
					try {
						// A plain integer such as "42" parses directly. Anything else falls to the
						// digit-extraction path below.
						myNum = Integer.parseInt(numString);
					}
					catch (NumberFormatException e1) {
					// just pull out numeric chars then
						StringBuffer tempString = new StringBuffer();
						
						// Keeps only digit characters, so "No. 4-7" becomes "47" and is compared
						// as 47.
						for (int i = 0; i < numString.length(); i++) {
							if (Character.isDigit(numString.charAt(i)))
								tempString.append(numString.charAt(i));
						}
						
						// A number with no digits at all, such as an empty string, excludes the
						// contact.
						if (tempString.length() > 0) {
							try {
								myNum = Integer.parseInt(tempString.toString());
							}
							catch (NumberFormatException e2) {
								// Digits that still fail to parse, such as eleven digits that
								// overflow int, also exclude the contact.
								bInclude = false;
							}
						}
						else
							bInclude = false;
					}
					
					if (bInclude) {
						// A ".." in the search string marks a range. "10..20" has ".." at position
						// 2 and splits into "10" and "20".
						int pos = searchParams.searchString.indexOf("..");
							
						try {
							if (pos > -1) {
								String string1 = searchParams.searchString.substring(0, pos);
								String string2 = searchParams.searchString.substring(pos+2, searchParams.searchString.length());
								num = Integer.parseInt(string1);
								num2 = Integer.parseInt(string2);
							}
							else {
								num = Integer.parseInt(searchParams.searchString);
							}
						}
						catch (NumberFormatException e2) {
							// A search string that is neither a number nor a well-formed range
							// returns false at once for any contact that gets this far. "abc" ends
							// here, and so does "10..", because its empty second part fails to
							// parse.
							return false;
						}
						
						// Mode 0 is equal, 1 is greater, 2 is less, 3 is at least and 4 is at
						// most. Without ".." num2 stays 0, so mode 5 then accepts only values from
						// num up to 0.
						switch (searchParams.compareIndex) {
							case 0:
								bInclude = (myNum == num);
								break;
							case 1:
								bInclude = (myNum > num);
								break;
							case 2:
								bInclude = (myNum < num);
								break;
							case 3:
								bInclude = (myNum >= num);
								break;
							case 4:
								bInclude = (myNum <= num);
								break;
							case 5:
								// The range is inclusive: with "10..20", the numbers 10, 15 and 20
								// match and 21 does not.
								bInclude = (myNum>=num && myNum<=num2);
								break;
						}
					}
				}
			}
		}
		
		return bInclude;
	}
	//-----------------------------------------------------------------------------
	//	SetCurrentVersion
	//-----------------------------------------------------------------------------
	public void SetCurrentVersion() {
		// ConvertDates leaves m_Version alone, so this call is what stops a later ConvertDates
		// from shifting the dates a second time.
		m_Version = kContactVersion;
	}
	//-----------------------------------------------------------------------------
	//	GetRevision
	//-----------------------------------------------------------------------------
	public int GetRevision() {
		return m_Revision;
	}
	//-----------------------------------------------------------------------------
	//	SetRevision
	//-----------------------------------------------------------------------------
	public void SetRevision(int newRevision) {
		m_Revision = newRevision;
	}
	//-----------------------------------------------------------------------------
	//	IsPrivate
	//-----------------------------------------------------------------------------
	public boolean IsPrivate() {
		return m_bPrivate;
	}
	//-----------------------------------------------------------------------------
	//	SetPrivate
	//-----------------------------------------------------------------------------
	public void SetPrivate(boolean bPrivate) {
		m_bPrivate = bPrivate;
	}
	//-----------------------------------------------------------------------------
	//	SetLastModified
	//-----------------------------------------------------------------------------
	public void SetLastModified(Date lastMod) {
		m_lastModified = lastMod;
	}
	//-----------------------------------------------------------------------------
	//	GetID
	//-----------------------------------------------------------------------------
	public String GetID() {
		return m_uniqueID;
	}
	//-----------------------------------------------------------------------------
	//	SetID
	//-----------------------------------------------------------------------------
	public void SetID(String id) {
		m_uniqueID = id;
	}
	//-----------------------------------------------------------------------------
	//	GetCreatedBy
	//-----------------------------------------------------------------------------
	public OTPUser GetCreatedBy() {
		return m_createdBy;
	}
	//-----------------------------------------------------------------------------
	//	SetCreatedBy
	//-----------------------------------------------------------------------------
	public void SetCreatedBy(OTPUser owner) {
		m_createdBy = owner;
	}
	//-----------------------------------------------------------------------------
	//	GetName - FirstName [MI] LastName
	//-----------------------------------------------------------------------------
	public String GetName() {
		// Adds a space after the first name only if something follows it, and after the initial
		// only if a last name follows. "Ann","","Lee" gives "Ann Lee"; "","B","Lee" gives "B Lee";
		// "Ann","","" gives "Ann" with no trailing space. The salutation is not included.
		return	m_sFirstName + ((m_sFirstName.length() != 0 && (m_sMI.length() != 0 || m_sLastName.length() != 0)) ? " " : "") +
				m_sMI + ((m_sMI.length() != 0 && m_sLastName.length() != 0) ? " " : "") + m_sLastName;
	}
	//-----------------------------------------------------------------------------
	//	SetName
	//-----------------------------------------------------------------------------
	public void SetName(String sPrefix, String sFirstName, String sMI, String sLastName) {
		// The prefix argument goes to the salutation field. All four values are stored as given
		// with no length cap, unlike ImportContactData.
		m_sSalutation = sPrefix;
		m_sFirstName = sFirstName;
		m_sMI = sMI;
		m_sLastName = sLastName;
	}
	//-----------------------------------------------------------------------------
	//	GetCompanyName
	//-----------------------------------------------------------------------------
	public String GetCompanyName() {
		return m_sCompanyName;
	}
	//-----------------------------------------------------------------------------
	//	SetCompanyName
	//-----------------------------------------------------------------------------
	public void SetCompanyName(String sName) {
		m_sCompanyName = sName;
	}
	//-----------------------------------------------------------------------------
	//	SetTitle
	//-----------------------------------------------------------------------------
	public void SetTitle(String sName) {
		m_sTitle = sName;
	}
	//-----------------------------------------------------------------------------
	//	SetPhoneNumbers
	//-----------------------------------------------------------------------------
	public void SetPhoneNumbers(String sBusinessNumber, String sHomeNumber, String sMobileNumber, String sFax) {
		// The argument order is business, home, mobile, fax, which differs from the
		// fax-before-mobile order of the stream and the export.
		m_sHomePh = sHomeNumber;
		m_sMobilePh = sMobileNumber;
		m_sBusinessPh = sBusinessNumber;
		m_sFax = sFax;
	}
	//-----------------------------------------------------------------------------
	//	SetAddress
	//-----------------------------------------------------------------------------
	public void SetAddress(String sLine1, String sLine2, String sCity, String sState, String sCountry, String sZip) {
		// Takes country before zip, the reverse of the zip-then-country order used by XML and
		// export, so callers must pass them in this order.
		m_sAddress1 = sLine1;
		m_sAddress2 = sLine2;
		m_sCity = sCity;
		m_sState = sState;
		m_sCountry = sCountry;
		m_sZip = sZip;
	}
	//-----------------------------------------------------------------------------
	//	SetAltAddress
	//-----------------------------------------------------------------------------
	public void SetAltAddress(String sLine1, String sLine2, String sCity, String sState, String sCountry, String sZip) {
		// Same argument order as SetAddress, filling the alternate set.
		m_sAddress1Alt = sLine1;
		m_sAddress2Alt = sLine2;
		m_sCityAlt = sCity;
		m_sStateAlt = sState;
		m_sCountryAlt = sCountry;
		m_sZipAlt = sZip;
	}
	//-----------------------------------------------------------------------------
	//	SetEmail
	//-----------------------------------------------------------------------------
	public void SetEmail(String sEmail) {
		m_sEmail = sEmail;
	}
	//-----------------------------------------------------------------------------
	//	SetWeb
	//-----------------------------------------------------------------------------
	public void SetWeb(String sWeb) {
		m_sWeb = sWeb;
	}
	//-----------------------------------------------------------------------------
	//	SetNotes
	//-----------------------------------------------------------------------------
	public void SetNotes(String sNotes) {
		m_sNotes = sNotes;
	}
	//-----------------------------------------------------------------------------
	//	GetNumber
	//-----------------------------------------------------------------------------
	public String GetNumber() {
		return m_sNumber;
	}
	//-----------------------------------------------------------------------------
	//	SetNumber
	//-----------------------------------------------------------------------------
	public void SetNumber(String sNumber) {
		m_sNumber = sNumber;
	}
	//-----------------------------------------------------------------------------
	//	SetStatus
	//-----------------------------------------------------------------------------
	public void SetStatus(String sStatus) {
		m_sStatus = sStatus;
	}
	//-----------------------------------------------------------------------------
	//	SetInfo
	//-----------------------------------------------------------------------------
	public void SetInfo(String sInfo) {
		m_sInfo = sInfo;
	}
	//-----------------------------------------------------------------------------
	//	SetDate
	//-----------------------------------------------------------------------------
	public void SetDate(Date date) {
		m_Date = date;
	}
	//-----------------------------------------------------------------------------
	//	SetCustom
	//-----------------------------------------------------------------------------
	public void SetCustom(	String sCustom1, String sCustom2, String sCustom3, String sCustom4, String sCustom5,
							String sCustom6, String sCustom7, String sCustom8, String sCustom9, String sCustom10) {
		m_sCustom1 = sCustom1;
		m_sCustom2 = sCustom2;
		m_sCustom3 = sCustom3;
		m_sCustom4 = sCustom4;
		m_sCustom5 = sCustom5;
		m_sCustom6 = sCustom6;
		m_sCustom7 = sCustom7;
		m_sCustom8 = sCustom8;
		m_sCustom9 = sCustom9;
		m_sCustom10 = sCustom10;
	}
	//-----------------------------------------------------------------------------
	//	SetCategory
	//-----------------------------------------------------------------------------
	public void SetCategory(OTPCategory category) {
		m_Category = category;	
	}
	//-----------------------------------------------------------------------------
	//	ClearCategory
	//-----------------------------------------------------------------------------
	public void ClearCategory() {
		m_Category = null;
	}
	//-----------------------------------------------------------------------------
	//	GetLinkedEvents
	//-----------------------------------------------------------------------------
	public Vector GetLinkedEvents() {
		// Returns the live list rather than a copy. Adding or removing IDs through it changes what
		// CommitToDB and the writers see.
		return m_linkedEvents;
	}
	//-----------------------------------------------------------------------------
	//	HasPalmSyncStatus
	//-----------------------------------------------------------------------------
	public boolean HasPalmSyncStatus() {
		return !m_palmSyncStatusList.isEmpty();
	}
	//-----------------------------------------------------------------------------
	//	HasPalmSyncStatusExpired
	//-----------------------------------------------------------------------------
	public boolean HasPalmSyncStatusExpired(Date expireDate) {
		// Starts true and is cleared by any status synced strictly after expireDate. An empty list
		// counts as expired, and so does a status dated exactly at expireDate.
		boolean bExpired = true;
		Enumeration e = m_palmSyncStatusList.elements();
		
		while (e.hasMoreElements()) {
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			if (palmSyncStat.GetLastSyncDate().after(expireDate))
				bExpired = false;
		}
		
		return bExpired;
	}
	//-----------------------------------------------------------------------------
	//	CleanUpPalmSyncStatuses
	//-----------------------------------------------------------------------------
	public void CleanUpPalmSyncStatuses(Date expireDate) {
		boolean bExpired = true;
		// walk a copy so removing from the list doesn't skip entries
		Enumeration e = new Vector(m_palmSyncStatusList).elements();
		
		while (e.hasMoreElements()) {
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			// Removes statuses strictly before expireDate. One dated exactly at expireDate stays,
			// although HasPalmSyncStatusExpired counts it as expired.
			if (palmSyncStat.GetLastSyncDate().before(expireDate)) {
				m_palmSyncStatusList.remove(palmSyncStat);
			}
		}		
	}
	//-----------------------------------------------------------------------------
	//	GetPalmSyncStatus
	//-----------------------------------------------------------------------------
	public PalmSyncStatus GetPalmSyncStatus(PalmSyncUser user) {
        // Looks up the status for one sync user, trying two tests on each entry in list order. The
        // first entry that passes either test is returned.
        if (!m_palmSyncStatusList.isEmpty()) {
            Enumeration e = m_palmSyncStatusList.elements();

            while (e.hasMoreElements()) {
                PalmSyncStatus curStatus = (PalmSyncStatus) e.nextElement();
	
                // A status for the same user, as SameUser decides, is returned unchanged.
                if (curStatus.SameUser(user)) {
                    return curStatus;
                }
                // A status with the same user name but user ID 0 is taken over: its ID is filled
                // in from user, so the next lookup finds it through SameUser.
                if ((curStatus.GetUserName().equals(user.GetUserName())) && (curStatus.GetUserID() == 0)) {
					// fill in the user ID and send it on its way
					curStatus.SetUserID(user.GetUserID());
					
					return curStatus;
                }
            }
        }

		// Null means this user has no status for the contact yet. Synched is what creates one.
		return null;
	}
	//-----------------------------------------------------------------------------
	//	GetPalmSyncStatuses
	//-----------------------------------------------------------------------------
	public Vector GetPalmSyncStatuses() {
		// Also a live list. UserNameChanged renames its entries in place through it.
		return m_palmSyncStatusList;
	}
	//-----------------------------------------------------------------------------
	//	Modified
	//-----------------------------------------------------------------------------
	public void Modified() {
		// Calls NotSynched on every status after a local change. With an empty list this does
		// nothing.
		Enumeration e = m_palmSyncStatusList.elements();
		
		while (e.hasMoreElements()) {
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			
			palmSyncStat.NotSynched();
		}
	}
	//-----------------------------------------------------------------------------
	//	Synched
	//-----------------------------------------------------------------------------
	public void Synched(PalmSyncUser user, RecordID objectID) {
		// Updates the first status whose user matches, setting its object ID and marking it
		// synched. If none matches, a new status is appended, so this path gives each user at most
		// one status.
		boolean bFound = false;
		Enumeration e = m_palmSyncStatusList.elements();
		
		while (e.hasMoreElements() && !bFound) {
			PalmSyncStatus palmSyncStat = (PalmSyncStatus)e.nextElement();
			
			if (palmSyncStat.SameUser(user)) {
				bFound = true;
				palmSyncStat.SetObjectID(objectID);
				palmSyncStat.Synched();
			}
		}
		
		if (!bFound) {
			// The new status takes m_uniqueID as it is now, so the ID must already be set.
			PalmSyncStatus palmSyncStat = new PalmSyncStatus(m_uniqueID, user);
			
			palmSyncStat.SetObjectID(objectID);
			palmSyncStat.Synched();
			m_palmSyncStatusList.add(palmSyncStat);
		}
	}
	//-----------------------------------------------------------------------------
	//	RemoveSyncStatus
	//-----------------------------------------------------------------------------
	public void RemoveSyncStatus(PalmSyncUser user) {
		// Stops after the first match, so only one status per user is removed and the enumeration
		// is not advanced after the Vector has shifted.
		Enumeration e = m_palmSyncStatusList.elements();
		
		while (e.hasMoreElements()) {
			PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
			
			if (curStatus.SameUser(user)) {
				m_palmSyncStatusList.remove(curStatus);
				break;
			}
		}
	}
	//-----------------------------------------------------------------------------
	//	GetContents
	//-----------------------------------------------------------------------------
	public String GetContents() {
		// Builds a document whose root element is named contact, fills it through the XMLElement
		// overload and returns its text. toString and format 4 of ExportContactData both go
		// through here.
		XMLString ds = new XMLString("contact");

		GetContactContents(new XMLElement(ds.GetRootElement()));

		return ds.toString();
	}
	//-----------------------------------------------------------------------------
	//	GetContactContents 
	//-----------------------------------------------------------------------------
	public void GetContactContents(XMLElement intoElement) {
		// Writes the full contact as attributes of intoElement, plus child elements for the
		// category, linked events, owner and sync statuses. Any exception is printed and
		// swallowed, which leaves intoElement partly filled with no error reported to the caller.
		try {
			Element categoryElement;
			
			intoElement.SetAttribute("revision", m_Revision);
			intoElement.SetAttribute("version", m_Version);
			
			// put contact contents in with replacements for whitespace-unfriendly values
			intoElement.SetAttribute("firstname", OTPUtils.EncodeLineEndings(m_sFirstName));
			intoElement.SetAttribute("middleinitial", m_sMI);
			intoElement.SetAttribute("lastname", OTPUtils.EncodeLineEndings(m_sLastName));
			intoElement.SetAttribute("salutation", m_sSalutation);
			intoElement.SetAttribute("title", OTPUtils.EncodeLineEndings(m_sTitle));
			intoElement.SetAttribute("companyname", OTPUtils.EncodeLineEndings(m_sCompanyName));
			intoElement.SetAttribute("address1", OTPUtils.EncodeLineEndings(m_sAddress1));
			intoElement.SetAttribute("address2", m_sAddress2);
			intoElement.SetAttribute("city", OTPUtils.EncodeLineEndings(m_sCity));
			intoElement.SetAttribute("state", OTPUtils.EncodeLineEndings(m_sState));
			intoElement.SetAttribute("zip", OTPUtils.EncodeLineEndings(m_sZip));
			intoElement.SetAttribute("country", OTPUtils.EncodeLineEndings(m_sCountry));
			intoElement.SetAttribute("firstnamealt", m_sFirstNameAlt);
			intoElement.SetAttribute("middleinitialalt", m_sMIAlt);
			intoElement.SetAttribute("lastnamealt", m_sLastNameAlt);
			intoElement.SetAttribute("salutationalt", m_sSalutationAlt);
			intoElement.SetAttribute("companynamealt", m_sCompanyNameAlt);
			intoElement.SetAttribute("address1alt", m_sAddress1Alt);
			intoElement.SetAttribute("address2alt", m_sAddress2Alt);
			intoElement.SetAttribute("cityalt", m_sCityAlt);
			intoElement.SetAttribute("statealt", m_sStateAlt);
			intoElement.SetAttribute("zipalt", m_sZipAlt);
			intoElement.SetAttribute("countryalt", m_sCountryAlt);
			intoElement.SetAttribute("businessph", OTPUtils.EncodeLineEndings(m_sBusinessPh));
			intoElement.SetAttribute("homeph", OTPUtils.EncodeLineEndings(m_sHomePh));
			intoElement.SetAttribute("mobileph", OTPUtils.EncodeLineEndings(m_sMobilePh));
			intoElement.SetAttribute("fax", OTPUtils.EncodeLineEndings(m_sFax));
			intoElement.SetAttribute("email", OTPUtils.EncodeLineEndings(m_sEmail));
			intoElement.SetAttribute("status", m_sStatus);
			// XMLElement formats dates, booleans and numbers. The reader sets its date format from
			// the locale and timezone attributes written below before it parses them.
			intoElement.SetAttribute("date", m_Date);
			intoElement.SetAttribute("notes", OTPUtils.EncodeLineEndings(m_sNotes));
			intoElement.SetAttribute("private", m_bPrivate);
			intoElement.SetAttribute("web", m_sWeb);
			intoElement.SetAttribute("info", m_sInfo);
			intoElement.SetAttribute("number", m_sNumber);
			intoElement.SetAttribute("custom1", OTPUtils.EncodeLineEndings(m_sCustom1));
			intoElement.SetAttribute("custom2", OTPUtils.EncodeLineEndings(m_sCustom2));
			intoElement.SetAttribute("custom3", OTPUtils.EncodeLineEndings(m_sCustom3));
			intoElement.SetAttribute("custom4", OTPUtils.EncodeLineEndings(m_sCustom4));
			intoElement.SetAttribute("custom5", OTPUtils.EncodeLineEndings(m_sCustom5));
			intoElement.SetAttribute("custom6", OTPUtils.EncodeLineEndings(m_sCustom6));
			intoElement.SetAttribute("custom7", OTPUtils.EncodeLineEndings(m_sCustom7));
			intoElement.SetAttribute("custom8", OTPUtils.EncodeLineEndings(m_sCustom8));
			intoElement.SetAttribute("custom9", OTPUtils.EncodeLineEndings(m_sCustom9));
			intoElement.SetAttribute("custom10", OTPUtils.EncodeLineEndings(m_sCustom10));

			intoElement.SetAttribute("createdon", m_createdOn);
			intoElement.SetAttribute("lastmodified", m_lastModified);
			intoElement.SetAttribute("uniqueid", m_uniqueID);
			intoElement.SetAttribute("reconciled", m_Reconciled);
            // The writer's locale and time zone are recorded so SetContactContents can choose the
            // matching date format when it reads the dates back.
            intoElement.SetAttribute("locale", XMLElement.GetDefaultLocaleName());
            intoElement.SetAttribute("timezone", XMLElement.GetDefaultTimeZoneID());
			intoElement.SetAttribute("deleted", m_bDeleted);
			
			// The category child is named incategory. SetContactContents reads only its id
			// attribute, and an id of 0 means no category.
			categoryElement = intoElement.GetElement().getOwnerDocument().createElement("incategory");
			if (m_Category != null) {
				categoryElement.setAttribute("id", new Integer(m_Category.GetUniqueID()).toString());	// only the id is read back on import
			}
			else {
				// With no category, the element gets the contents of a new OTPCategory named none.
				// The reader then reads its id attribute like any other.
				OTPCategory noneCategory = new OTPCategory("none");
				noneCategory.GetCategoryContents(new XMLElement(categoryElement));
			}
			intoElement.GetElement().appendChild(categoryElement);
			
			// Each linked event becomes its own child, named linkedevent0, linkedevent1 and so on,
			// with a uniqueid attribute. The reader walks these names until the first missing
			// index, so the numbering must stay contiguous.
			int eventIndex = 0;
			Enumeration ne = m_linkedEvents.elements();

			while (ne.hasMoreElements()) {
				String event = (String)ne.nextElement();

				Element eventElement = intoElement.GetElement().getOwnerDocument().createElement("linkedevent" + eventIndex);
				XMLElement linkedEventElement = new XMLElement(eventElement);
				linkedEventElement.SetAttribute("uniqueid", event);
				intoElement.GetElement().appendChild(eventElement);

				eventIndex++;
			}	// while more linked events

			// The owner's name and server go directly on createdby, the layout SetContactContents
			// reads for ndbVersion 9 and later.
			Element creatorElement = intoElement.GetElement().getOwnerDocument().createElement("createdby");
			creatorElement.setAttribute("name", m_createdBy.GetUserName());
			creatorElement.setAttribute("server", m_createdBy.GetServerName());
			intoElement.GetElement().appendChild(creatorElement);

			// Sync statuses are numbered palmsyncstatus0, palmsyncstatus1 and so on, and each
			// status writes its own contents into its element.
			int palmSyncIndex = 0;
			Enumeration ne1 = m_palmSyncStatusList.elements();

			while (ne1.hasMoreElements()) {
                PalmSyncStatus status = (PalmSyncStatus) ne1.nextElement();
				Element statusElement = intoElement.GetElement().getOwnerDocument().createElement("palmsyncstatus" + palmSyncIndex);
				status.GetPalmSyncStatusContents(new XMLElement(statusElement));
				intoElement.GetElement().appendChild(statusElement);
				palmSyncIndex++;
			}
		}
		catch (Exception e) {		
			e.printStackTrace();
		}
	}
	//-----------------------------------------------------------------------------
	//	GetContactContents 
	//-----------------------------------------------------------------------------
	public void GetContactContents(Element intoElement) {
		// Writes a short summary: ID, name, company, first address line, city, state, zip, three
		// phones and email, with text run through OTPUtils.EncodeForHTML. Fax, notes and the
		// alternate set are left out.
		intoElement.setAttribute("uniqueid", m_uniqueID);
		intoElement.setAttribute("name", OTPUtils.EncodeForHTML(GetName()));
		intoElement.setAttribute("company", OTPUtils.EncodeForHTML(m_sCompanyName));
		intoElement.setAttribute("address", OTPUtils.EncodeForHTML(m_sAddress1));
		intoElement.setAttribute("city", OTPUtils.EncodeForHTML(m_sCity));
		intoElement.setAttribute("state", OTPUtils.EncodeForHTML(m_sState));
		intoElement.setAttribute("zip", OTPUtils.EncodeForHTML(m_sZip));
		intoElement.setAttribute("homeph", OTPUtils.EncodeForHTML(m_sHomePh));
		intoElement.setAttribute("businessph", OTPUtils.EncodeForHTML(m_sBusinessPh));
		intoElement.setAttribute("mobileph", OTPUtils.EncodeForHTML(m_sMobilePh));
		intoElement.setAttribute("email", OTPUtils.EncodeForHTML(m_sEmail));
	}
	//-----------------------------------------------------------------------------
	//	EncodeForHTML 
	//-----------------------------------------------------------------------------
	String EncodeForHTML(String source) {
		// Escapes &, double quote, < and > as HTML entities. The & must be replaced first, or the
		// & inside &lt; would be replaced again and turn < into &amp;lt;. For example, a<b & "c"
		// becomes a&lt;b &amp; &quot;c&quot;.
		String result = source;

		result = OTPUtils.ReplaceToken(result, "&", "&amp;"); 
		result = OTPUtils.ReplaceToken(result, "\"", "&quot;"); 
		result = OTPUtils.ReplaceToken(result, "<", "&lt;"); 
		result = OTPUtils.ReplaceToken(result, ">", "&gt;"); 

		return result;
	}
	//-----------------------------------------------------------------------------
	//	GetContactContents 
	//-----------------------------------------------------------------------------
	public void GetContactContents(Element intoElement,
								   SimpleDateFormat dateTimeFormat,
								   SimpleDateFormat dateFormat,
								   String loggedUser) {
		// Builds one contact's view for a logged-in user: every field escaped by EncodeForHTML,
		// dates formatted with the given formats, then the category, linked events with each
		// instance of a repeating event, the owner, and canedit flags from the sharing rules for
		// loggedUser. Unlike the XMLElement overload, it loads each linked event from the
		// database.
		intoElement.setAttribute("revision", Integer.toString(m_Revision));	
		intoElement.setAttribute("firstname", EncodeForHTML(m_sFirstName));
		intoElement.setAttribute("middleinitial", EncodeForHTML(m_sMI));
		intoElement.setAttribute("lastname", EncodeForHTML(m_sLastName));
		intoElement.setAttribute("salutation", m_sSalutation);
		intoElement.setAttribute("title", EncodeForHTML(m_sTitle));
		intoElement.setAttribute("companyname", EncodeForHTML(m_sCompanyName));
		intoElement.setAttribute("address1", EncodeForHTML(m_sAddress1));
		intoElement.setAttribute("address2", EncodeForHTML(m_sAddress2));
		intoElement.setAttribute("city", EncodeForHTML(m_sCity));
		intoElement.setAttribute("state", EncodeForHTML(m_sState));
		intoElement.setAttribute("zip", EncodeForHTML(m_sZip));
		intoElement.setAttribute("country", EncodeForHTML(m_sCountry));
		intoElement.setAttribute("firstnamealt", EncodeForHTML(m_sFirstNameAlt));
		intoElement.setAttribute("middleinitialalt", EncodeForHTML(m_sMIAlt));
		intoElement.setAttribute("lastnamealt", EncodeForHTML(m_sLastNameAlt));
		intoElement.setAttribute("salutationalt", EncodeForHTML(m_sSalutationAlt));
		intoElement.setAttribute("companynamealt", EncodeForHTML(m_sCompanyNameAlt));
		intoElement.setAttribute("address1alt", EncodeForHTML(m_sAddress1Alt));
		intoElement.setAttribute("address2alt", EncodeForHTML(m_sAddress2Alt));
		intoElement.setAttribute("cityalt", EncodeForHTML(m_sCityAlt));
		intoElement.setAttribute("statealt", EncodeForHTML(m_sStateAlt));
		intoElement.setAttribute("zipalt", EncodeForHTML(m_sZipAlt));
		intoElement.setAttribute("countryalt", EncodeForHTML(m_sCountryAlt));
		intoElement.setAttribute("businessph", EncodeForHTML(m_sBusinessPh));
		intoElement.setAttribute("homeph", EncodeForHTML(m_sHomePh));
		intoElement.setAttribute("mobileph", EncodeForHTML(m_sMobilePh));
		intoElement.setAttribute("fax", EncodeForHTML(m_sFax));
		intoElement.setAttribute("email", EncodeForHTML(m_sEmail));
		intoElement.setAttribute("status", EncodeForHTML(m_sStatus));
		// The contact date uses the date-only format, while the creation and modification times
		// below use dateTimeFormat.
		intoElement.setAttribute("date", dateFormat.format(m_Date));
		intoElement.setAttribute("notes", EncodeForHTML(m_sNotes));
		intoElement.setAttribute("private", Boolean.toString(m_bPrivate));
		intoElement.setAttribute("web", EncodeForHTML(m_sWeb));
		intoElement.setAttribute("info", EncodeForHTML(m_sInfo));
		intoElement.setAttribute("number", EncodeForHTML(m_sNumber));
		intoElement.setAttribute("custom1", EncodeForHTML(m_sCustom1));
		intoElement.setAttribute("custom2", EncodeForHTML(m_sCustom2));
		intoElement.setAttribute("custom3", EncodeForHTML(m_sCustom3));
		intoElement.setAttribute("custom4", EncodeForHTML(m_sCustom4));
		intoElement.setAttribute("custom5", EncodeForHTML(m_sCustom5));
		intoElement.setAttribute("custom6", EncodeForHTML(m_sCustom6));
		intoElement.setAttribute("custom7", EncodeForHTML(m_sCustom7));
		intoElement.setAttribute("custom8", EncodeForHTML(m_sCustom8));
		intoElement.setAttribute("custom9", EncodeForHTML(m_sCustom9));
		intoElement.setAttribute("custom10", EncodeForHTML(m_sCustom10));

		intoElement.setAttribute("createdon", dateTimeFormat.format(m_createdOn));
		intoElement.setAttribute("lastmodified", dateTimeFormat.format(m_lastModified));
		intoElement.setAttribute("uniqueid", m_uniqueID);

		// Here the child is named category and holds the full category contents. A contact without
		// a category shows a new category named None.
		Element categoryElement = intoElement.getOwnerDocument().createElement("category");	
		if (m_Category != null) {	
			m_Category.GetCategoryContents(categoryElement);
		}
		else {
			OTPCategory noneCategory = new OTPCategory("None");
			noneCategory.GetCategoryContents(categoryElement);
		}
		intoElement.appendChild(categoryElement);

		Enumeration ne = m_linkedEvents.elements();
		// Once OTPServer reports Done, the loop stops and the element holds only the events added
		// so far.
		while (ne.hasMoreElements() && !OTPServer.GetServer().Done()) {
			String eventID = (String)ne.nextElement();
			// IDs whose event no longer loads are skipped without a trace in the output.
			OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);

			if (event != null) {
				Element linkedEventElement = intoElement.getOwnerDocument().createElement("linkedevent");

				event.GetEventContentsForContact(linkedEventElement, dateTimeFormat, dateFormat);
		
				// Each event's canedit comes from the sharing rules between the event's creator
				// and the logged user on this server, not from the contact's owner.
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(event.GetEventCreator().GetName(), new OTPName(loggedUser, OTPServer.GetServer().GetServerName()));
				linkedEventElement.setAttribute("canedit", Boolean.toString(sessionuserSlip.CanEditEvents()));

				intoElement.appendChild(linkedEventElement);

				// For a repeating event, the first linkedevent is the event itself. Each later
				// instance is found by searching from one second (1000 ms) after the previous
				// instance's end up to the event's last time; an event ending at 10:00:00 makes
				// the next search start at 10:00:01.
				if (event.GetRecurringInfo().DoesRepeat()) {
					// find its instances
					DateRange findWithin = new DateRange(	new Date(event.GetEventEnd().getTime() + 1000),
															event.GetEventLastTime());
					EventOccurance eventOccur = event.GetNextOccurance(findWithin);
			
					// Ends when GetNextOccurance returns an empty occurrence or the server reports
					// Done. Each pass emits one more linkedevent element with the same canedit
					// value as the base event.
					while (!eventOccur.IsEmpty() && !OTPServer.GetServer().Done()) {
						linkedEventElement = intoElement.getOwnerDocument().createElement("linkedevent");

						linkedEventElement.setAttribute("canedit", Boolean.toString(sessionuserSlip.CanEditEvents()));
						// The instance from ChangeEventToOccurance supplies the end time that
						// starts the next search window.
						OTPEvent curEvent = event.ChangeEventToOccurance(eventOccur);

						curEvent.GetEventContentsForContact(linkedEventElement, dateTimeFormat, dateFormat);
				
						intoElement.appendChild(linkedEventElement);

						// next instance
						findWithin = new DateRange(	new Date(curEvent.GetEventEnd().getTime() + 1000),
													event.GetEventLastTime());
						eventOccur = event.GetNextOccurance(findWithin);
					}
				}
			}
		}

		Element creatorElement = intoElement.getOwnerDocument().createElement("createdby");
		m_createdBy.GetUserContents(creatorElement,"");
		intoElement.appendChild(creatorElement);

		// The top-level canedit reflects whether the logged user may edit the owner's contacts,
		// using the same sharing lookup as the events.
		OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(m_createdBy.GetName(), new OTPName(loggedUser, OTPServer.GetServer().GetServerName()));
		intoElement.setAttribute("canedit", Boolean.toString(sessionuserSlip.CanEditContacts()));
	}
	//-----------------------------------------------------------------------------
	//	SetContents
	//-----------------------------------------------------------------------------
	public void SetContents(String newContent, boolean bImport, int nVersion) {
			// Parses the XML text and hands its root to SetContactContents, passing bImport and
			// nVersion through unchanged.
			XMLString ds = new XMLString();
			ds.parse(newContent);

			SetContactContents(new XMLElement(ds.GetRootElement()), bImport, nVersion);
	}
	//-----------------------------------------------------------------------------
	//	SetContactContents
	//-----------------------------------------------------------------------------
	public void SetContactContents(XMLElement fromElement, boolean bImport, int ndbVersion) {
        // Reads back the element that GetContactContents with an XMLElement wrote, replacing every
        // field. ndbVersion picks the date format and the owner layout, and bImport decides
        // whether the category and owner are swapped for the server's own objects. Attributes are
        // read by name, so their order in the XML does not matter.
        String localeName = fromElement.GetAttribute("locale");
        String timeZoneName = fromElement.GetAttribute("timezone");

		// set the date format before reading the date fields
        if (ndbVersion < 3) {
            // versions 0 - 2
            fromElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
        } else if (ndbVersion < 8) {
            // versions 3 - 7
            fromElement.SetDateFormat(3, 3, localeName, timeZoneName);
        } else {
		// version 8 and later
			fromElement.SetDateFormat(localeName, timeZoneName);
		}

		// Revision and version come from the data, not from kContactVersion, so an old record
		// keeps its old version until SetCurrentVersion runs.
		m_Revision = fromElement.GetAttributeAsInteger("revision");
	// get version
		m_Version = fromElement.GetAttributeAsInteger("version");
	// select contact contents
		m_sFirstName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("firstname"));

		m_sMI = fromElement.GetAttribute("middleinitial");

		m_sLastName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("lastname"));

		m_sSalutation = fromElement.GetAttribute("salutation");

		m_sTitle = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("title"));

		m_sCompanyName = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("companyname"));
			
		m_sAddress1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("address1"));

		m_sAddress2 = fromElement.GetAttribute("address2");

		m_sCity = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("city"));

		m_sState = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("state"));
		
		m_sZip = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("zip"));

		m_sCountry = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("country"));

		m_sFirstNameAlt = fromElement.GetAttribute("firstnamealt");

		m_sMIAlt = fromElement.GetAttribute("middleinitialalt");

		m_sLastNameAlt = fromElement.GetAttribute("lastnamealt");

		m_sSalutationAlt = fromElement.GetAttribute("salutationalt");

		m_sCompanyNameAlt = fromElement.GetAttribute("companynamealt");
			
		m_sAddress1Alt = fromElement.GetAttribute("address1alt");

		m_sAddress2Alt = fromElement.GetAttribute("address2alt");

		m_sCityAlt = fromElement.GetAttribute("cityalt");

		m_sStateAlt = fromElement.GetAttribute("statealt");
		
		m_sZipAlt = fromElement.GetAttribute("zipalt");

		m_sCountryAlt = fromElement.GetAttribute("countryalt");

		m_sBusinessPh = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("businessph"));
			
		m_sHomePh = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("homeph"));

		m_sMobilePh = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("mobileph"));
		
		m_sFax = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("fax"));

		m_sEmail = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("email"));

		m_sStatus = fromElement.GetAttribute("status");

		// Parsed with the date format chosen above. The same holds for createdon and lastmodified
		// below.
		m_Date = fromElement.GetAttributeAsDate("date");

		m_sNotes = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("notes"));

		m_bPrivate = fromElement.GetAttributeAsBoolean("private");

		m_sWeb = fromElement.GetAttribute("web");

		m_sInfo = fromElement.GetAttribute("info");

		m_sNumber = fromElement.GetAttribute("number");

		m_sCustom1 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom1"));
		m_sCustom2 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom2"));
		m_sCustom3 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom3"));
		m_sCustom4 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom4"));
		m_sCustom5 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom5"));
		m_sCustom6 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom6"));
		m_sCustom7 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom7"));
		m_sCustom8 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom8"));
		m_sCustom9 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom9"));
		m_sCustom10 = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("custom10"));

		m_createdOn = fromElement.GetAttributeAsDate("createdon");
		m_lastModified = fromElement.GetAttributeAsDate("lastmodified");

		// The unique ID is read before the sync statuses because each new PalmSyncStatus below is
		// built with it.
		m_uniqueID = fromElement.GetAttribute("uniqueid");

		m_Reconciled = fromElement.GetAttributeAsShort("reconciled");

		m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");

	// incategory
		Element categoryElement =	(Element)fromElement.GetElement().getElementsByTagName("incategory").item(0);
		// Only the id attribute of incategory is read. A missing or non-numeric id makes the
		// Integer constructor throw NumberFormatException, and a missing incategory element leaves
		// categoryElement null, so getAttribute throws a NullPointerException.
		OTPCategory tempCategory = new OTPCategory();
		tempCategory.SetUniqueID(new Integer(categoryElement.getAttribute("id")));

		// Id 0 means no category. On import, the server's own category for that id is used;
		// otherwise the bare category holding only the id is kept.
		if (tempCategory.GetUniqueID() == 0) {
			m_Category = null;
		}
		else if (bImport) {
		// find the official category representative
			m_Category = OTPServer.GetServer().GetCategory(tempCategory);
		}
		else {
			m_Category = tempCategory;
		}
		
		// Rebuilds the list from scratch. getElementsByTagName searches all descendants, and the
		// loop probes linkedevent0, linkedevent1 and so on until a name is missing; if
		// linkedevent1 is absent, linkedevent2 and later are never read.
		m_linkedEvents = new Vector();
		int eventIndex = 0;
		boolean moreEvents = true;

		while (moreEvents) {
			Element eventElement = (Element)fromElement.GetElement().getElementsByTagName("linkedevent" + eventIndex).item(0);

			if (eventElement == null) {
			// no more linked events
				moreEvents = false;
			}
			else {
			// get the event id
				XMLElement linkedEventElement = new XMLElement(eventElement);
				String eventID = linkedEventElement.GetAttribute("uniqueid");
				m_linkedEvents.addElement(eventID);
			}

			eventIndex++;
		}

	// select user contents
		Element creatorElement =	(Element)fromElement.GetElement().getElementsByTagName("createdby").item(0);
		OTPUser evtCreator;

        // Before version 9, the owner's name and server sit on a child name element of createdby.
        // From version 9 on they are attributes of createdby itself, the layout GetContactContents
        // writes.
        if (ndbVersion < 9) {
            // name and server are on a child "name" element
            Element nameElement = (Element)creatorElement.getElementsByTagName("name").item(0);
            evtCreator = new OTPUser(nameElement.getAttribute("name"),
                                     nameElement.getAttribute("server"));
        }
        else {
            // name and server are attributes of createdby
            evtCreator = new OTPUser(creatorElement.getAttribute("name"),
                                     creatorElement.getAttribute("server"));
        }

		// On import, the server's existing user with that name and server is used, falling back to
		// the user built from the XML when none is found. Otherwise the XML user is filled from
		// createdby and kept.
		if (bImport) {
		// look for the user that really needs to be there
			m_createdBy = OTPServer.GetServer().GetUser(evtCreator.GetUserName(), evtCreator.GetServerName());

			if (m_createdBy == null) {
			// use the one we got
				m_createdBy = evtCreator;
			}
		}
		else {
			evtCreator.SetUserContents(new XMLElement(creatorElement), bImport);
			m_createdBy = evtCreator;
		}
		
		// The list is replaced rather than merged, so any statuses held before the call are
		// dropped.
		m_palmSyncStatusList = new Vector();
		
		// there could be multiple statuses
		int statusIndex = 0;
		boolean moreStatuses = true;
		
		while (moreStatuses) {
			// Numbered statuses are read in order until the first missing index. Each gets its
			// date format by the same version rules as the contact itself.
			Element statusElement = (Element)fromElement.GetElement().getElementsByTagName("palmsyncstatus" + statusIndex).item(0);
			
			if (statusElement == null) {
				// no more statuses
				moreStatuses = false;
			}
			else {
				// Each status is created with m_uniqueID, read earlier in this method.
				PalmSyncStatus status = new PalmSyncStatus(m_uniqueID);
				XMLElement palmSyncElement = new XMLElement(statusElement);
				
				if (ndbVersion < 3) {
					// versions 0 - 2
					palmSyncElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
				} else if (ndbVersion < 8) {
					// versions 3 - 7
					palmSyncElement.SetDateFormat(3, 3, localeName, timeZoneName);
				} else {
					// version 8 and later
					palmSyncElement.SetDateFormat(localeName, timeZoneName);
				}

				status.SetPalmSyncStatusContents(palmSyncElement);
				m_palmSyncStatusList.addElement(status);
			}
			
			statusIndex++;
		}

		// Only when no numbered status was found is a single element named palmsyncstatus tried,
		// so data holding one unnumbered status still loads.
		if (m_palmSyncStatusList.isEmpty()) {
		// see if there is just a single status here
			Element statusElement = (Element)fromElement.GetElement().getElementsByTagName("palmsyncstatus").item(0);

			if (statusElement != null) {
				PalmSyncStatus status = new PalmSyncStatus(m_uniqueID);
				XMLElement palmSyncElement = new XMLElement(statusElement);
				
				if (ndbVersion < 3) {
					// versions 0 - 2
					palmSyncElement.SetOldDateFormat(3, 3, localeName, timeZoneName);
				} else if (ndbVersion < 8) {
					// versions 3 - 7
					palmSyncElement.SetDateFormat(3, 3, localeName, timeZoneName);
				} else {
					// version 8 and later
					palmSyncElement.SetDateFormat(localeName, timeZoneName);
				}

				status.SetPalmSyncStatusContents(palmSyncElement);
				m_palmSyncStatusList.addElement(status);
			}
		}
	}
	//-----------------------------------------------------------------------------
	//	SetContents - set contact contents from db storage.
	//-----------------------------------------------------------------------------
	public void SetContents(ResultSet rs) throws SQLException {
		// Reads one otpcontacts row by column position: 1 ID, 2 revision, 3 version, 4-15 main
		// name and address, 16-27 alternate set, 28-33 phones, email and status, 34 category, 35
		// date, 36 notes, 37 private, 38-40 web, info and number, 41-50 custom fields, 51-52
		// times, 53 owner, 54 reconciled, 55 deleted. This must match the value order of the
		// insert in CommitToDB.
		m_uniqueID = rs.getString(1);
		
		m_Revision = rs.getInt(2);
		m_Version = rs.getInt(3);
				
		// Each text column goes through DecodeCharactersForSQL to undo the EncodeCharactersForSQL
		// that CommitToDB applied when writing it.
		m_sFirstName = OTPUtils.DecodeCharactersForSQL(rs.getString(4));
		m_sMI = OTPUtils.DecodeCharactersForSQL(rs.getString(5));
		m_sLastName = OTPUtils.DecodeCharactersForSQL(rs.getString(6));
		m_sSalutation = OTPUtils.DecodeCharactersForSQL(rs.getString(7));
		m_sTitle = OTPUtils.DecodeCharactersForSQL(rs.getString(8));
		m_sCompanyName = OTPUtils.DecodeCharactersForSQL(rs.getString(9));
		m_sAddress1 = OTPUtils.DecodeCharactersForSQL(rs.getString(10));
		m_sAddress2 = OTPUtils.DecodeCharactersForSQL(rs.getString(11));
		m_sCity = OTPUtils.DecodeCharactersForSQL(rs.getString(12));
		m_sState = OTPUtils.DecodeCharactersForSQL(rs.getString(13));
		m_sZip = OTPUtils.DecodeCharactersForSQL(rs.getString(14));
		m_sCountry = OTPUtils.DecodeCharactersForSQL(rs.getString(15));
		
		m_sFirstNameAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(16));
		m_sMIAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(17));
		m_sLastNameAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(18));
		m_sSalutationAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(19));
		m_sTitleAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(20));
		m_sCompanyNameAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(21));
		m_sAddress1Alt = OTPUtils.DecodeCharactersForSQL(rs.getString(22));
		m_sAddress2Alt = OTPUtils.DecodeCharactersForSQL(rs.getString(23));
		m_sCityAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(24));
		m_sStateAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(25));
		m_sZipAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(26));
		m_sCountryAlt = OTPUtils.DecodeCharactersForSQL(rs.getString(27));
		
		m_sBusinessPh = OTPUtils.DecodeCharactersForSQL(rs.getString(28));
		m_sHomePh = OTPUtils.DecodeCharactersForSQL(rs.getString(29));
		m_sMobilePh = OTPUtils.DecodeCharactersForSQL(rs.getString(30));
		m_sFax = OTPUtils.DecodeCharactersForSQL(rs.getString(31));
		m_sEmail = OTPUtils.DecodeCharactersForSQL(rs.getString(32));
		m_sStatus = OTPUtils.DecodeCharactersForSQL(rs.getString(33));
		// Category 0 means none, matching the 0 that CommitToDB stores for a null category. Other
		// ids are looked up on the server.
		int categoryID = rs.getInt(34);
		if (categoryID == 0)
			m_Category = null;
		else
			m_Category = OTPServer.GetServer().GetCategory(categoryID);
		
		// setTime updates the Date objects already held, so any outside reference to m_Date,
		// m_createdOn or m_lastModified sees the new value.
		m_Date.setTime(rs.getLong(35));
		m_sNotes = OTPUtils.DecodeCharactersForSQL(rs.getString(36));
		m_bPrivate = rs.getBoolean(37);
		m_sWeb = OTPUtils.DecodeCharactersForSQL(rs.getString(38));
		m_sInfo = OTPUtils.DecodeCharactersForSQL(rs.getString(39));
		m_sNumber = OTPUtils.DecodeCharactersForSQL(rs.getString(40));
		
		m_sCustom1 = OTPUtils.DecodeCharactersForSQL(rs.getString(41));
		m_sCustom2 = OTPUtils.DecodeCharactersForSQL(rs.getString(42));
		m_sCustom3 = OTPUtils.DecodeCharactersForSQL(rs.getString(43));
		m_sCustom4 = OTPUtils.DecodeCharactersForSQL(rs.getString(44));
		m_sCustom5 = OTPUtils.DecodeCharactersForSQL(rs.getString(45));
		m_sCustom6 = OTPUtils.DecodeCharactersForSQL(rs.getString(46));
		m_sCustom7 = OTPUtils.DecodeCharactersForSQL(rs.getString(47));
		m_sCustom8 = OTPUtils.DecodeCharactersForSQL(rs.getString(48));
		m_sCustom9 = OTPUtils.DecodeCharactersForSQL(rs.getString(49));
		m_sCustom10 = OTPUtils.DecodeCharactersForSQL(rs.getString(50));

		m_createdOn.setTime(rs.getLong(51));
		m_lastModified.setTime(rs.getLong(52));

		String namePath = rs.getString(53);

		// The owner column is first tried as a user unique ID. If no user is found, it is decoded
		// and the part before '@' is looked up as a user on this server, so "ann@host" is looked
		// up as ann. A value with no '@' makes substring throw StringIndexOutOfBoundsException.
		m_createdBy = OTPServer.GetServer().GetDBAccess().GetUserByUniqueID(namePath, false);
		
		if (m_createdBy == null) {
			namePath = OTPUtils.DecodeCharactersForSQL(namePath);
            m_createdBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(namePath.substring(0, namePath.indexOf('@')), OTPServer.GetServer().GetServerName());
		}
							
		m_Reconciled = rs.getShort(54);
		
		m_bDeleted = rs.getBoolean(55);
	
	// get the linked events
		m_linkedEvents = new Vector();

		// Linked event IDs come from linkedeventscontacts through a second statement on the shared
		// connection, keyed by the quoted ID from GetPrimaryKey, in whatever order the database
		// returns the rows.
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

		if (stmt.execute("select eventid from linkedeventscontacts where contactid = " + GetPrimaryKey())) {
			ResultSet rs2 = stmt.getResultSet();

			while (rs2.next()) {
			// grab the event id
				String eventid = rs2.getString(1);

				m_linkedEvents.add(eventid);
			}	/// while (rs2.next())
		}	// if (stmt.execute("select eventid from linkedeventscontacts where contactid = " + GetPrimaryKey()))
		stmt.close();

	// palm
		m_palmSyncStatusList = new Vector();		

		// Sync statuses are loaded only while sync is active; otherwise the list stays empty.
		// CommitToDB later replaces the stored statuses with whatever this list holds.
		if (OTPServer.GetServer().PalmSyncActive()) {			
			stmt = OTPLocalDB.m_dbConnection.createStatement();
		
			if (stmt.execute("select * from palmsyncstatus where itemid = "+GetPrimaryKey())) {
				java.sql.ResultSet rs2 = stmt.getResultSet();
			
				while (rs2.next()) {
                    PalmSyncStatus status = new PalmSyncStatus(m_uniqueID);
					status.SetContents(rs2);
					m_palmSyncStatusList.add(status);
				}
			}
			stmt.close();
		}	// if (OTPServer.GetServer().PalmSyncActive())
	}
	//	----------------------------------------------------------------------------------
	//	ReadAsNeoObject
	//	----------------------------------------------------------------------------------
	public boolean ReadAsNeoObject(OTPMessage message)
		throws IOException {
	        // Reads fields in exactly the order WriteAsNeoObject writes them; a change in one must
	        // be mirrored in the other, or every later field is misread. Each string is an int
	        // length followed by readString of that length. Always returns true, and read failures
	        // surface as IOException.
	        int nLen = 0;
		message.readInt();	// message version, not used

		// m_Version takes the sender's data version, which WriteAsNeoObject sets to
		// kContactVersion.
		m_Version = message.readInt();
		m_Revision = message.readInt();

		nLen = message.readInt();
		m_sFirstName = message.readString(nLen);
		nLen = message.readInt();
		m_sMI = message.readString(nLen);
		nLen = message.readInt();
		m_sLastName = message.readString(nLen);
		nLen = message.readInt();
		m_sSalutation = message.readString(nLen);
		nLen = message.readInt();
		m_sTitle = message.readString(nLen);
		nLen = message.readInt();
		m_sCompanyName = message.readString(nLen);
		nLen = message.readInt();
		m_sAddress1 = message.readString(nLen);
		nLen = message.readInt();
		m_sAddress2 = message.readString(nLen);
		nLen = message.readInt();
		m_sCity = message.readString(nLen);
		nLen = message.readInt();
		m_sState = message.readString(nLen);
		nLen = message.readInt();
		m_sZip = message.readString(nLen);
		nLen = message.readInt();
		m_sCountry = message.readString(nLen);
		
		nLen = message.readInt();
		m_sFirstNameAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sMIAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sLastNameAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sSalutationAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sCompanyNameAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sAddress1Alt = message.readString(nLen);
		nLen = message.readInt();
		m_sAddress2Alt = message.readString(nLen);
		nLen = message.readInt();
		m_sCityAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sStateAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sZipAlt = message.readString(nLen);
		nLen = message.readInt();
		m_sCountryAlt = message.readString(nLen);
		
		// Phones arrive in the order business, home, fax, mobile, as the writer sends them.
		nLen = message.readInt();
		m_sBusinessPh = message.readString(nLen);
		nLen = message.readInt();
		m_sHomePh = message.readString(nLen);
		nLen = message.readInt();
		m_sFax = message.readString(nLen);
		nLen = message.readInt();
		m_sMobilePh = message.readString(nLen);
		nLen = message.readInt();
		m_sEmail = message.readString(nLen);

		nLen = message.readInt();
		m_sStatus = message.readString(nLen);
	// incategory
		boolean bCategory = message.readBoolean();

		// A boolean flag says whether category data follows. The streamed category is swapped for
		// the server's own instance, and a deleted server category becomes no category.
		if (bCategory) {
			OTPCategory streamCategory = new OTPCategory();
			streamCategory.ReadAsNeoObject(message);
			m_Category = OTPServer.GetServer().GetCategory(streamCategory);

			if (m_Category != null && m_Category.IsDeleted()) {
				m_Category = null;
	 		}
		}
		else {
			m_Category = null;
		}

		// Dates travel as longs converted by the client-time helpers, the reverse of
		// LongClientTimeFromDate in the writer.
		m_Date = OTPUtils.DateFromClientTime(message.readLong());
		nLen = message.readInt();
		m_sNotes = message.readString(nLen);
		m_bPrivate = message.readBoolean();
		
		nLen = message.readInt();
		m_sWeb = message.readString(nLen);
		nLen = message.readInt();
		m_sInfo = message.readString(nLen);
		nLen = message.readInt();
		m_sNumber = message.readString(nLen);
		
		nLen = message.readInt();
		m_sCustom1 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom2 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom3 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom4 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom5 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom6 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom7 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom8 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom9 = message.readString(nLen);
		nLen = message.readInt();
		m_sCustom10 = message.readString(nLen);
		
		// A count of linked event IDs comes before them. A count of zero or less reads none and
		// leaves the list empty.
		int numLinkedEvents = message.readInt();
		
		m_linkedEvents = new Vector();

		if (numLinkedEvents > 0) {
			// read each linked event id
			for (int i=0;i<numLinkedEvents;i++) {
				nLen = message.readInt();
				String streamEvent = message.readString(nLen);

				m_linkedEvents.addElement(streamEvent);
			}
		}

		m_createdOn = OTPUtils.DateFromClientTime(message.readLong());
		m_lastModified = OTPUtils.DateFromClientTime(message.readLong());
		nLen = message.readInt();
		m_uniqueID = message.readString(nLen);
	// user
		OTPUser streamOwner = new OTPUser();
		// The owner is read into a temporary user and then replaced by the server's main user for
		// it.
		streamOwner.ReadAsNeoObject(message);
		m_createdBy = OTPServer.GetServer().GetUserMain(streamOwner);
		
		m_Reconciled = message.readShort();
		int expansionLongs=8; // reserve space for future fields
		
		// Skips the eight reserved int slots the writer fills with zeros, keeping the stream
		// aligned for whatever comes after the contact.
		while (expansionLongs-- > 0) {
			message.readInt();
		}
		return true;
	}
	//	----------------------------------------------------------------------------------
	//	WriteAsNeoObject
	//	----------------------------------------------------------------------------------
	public void WriteAsNeoObject(OTPMessage message)
		throws IOException {
		// Writes a message version, then the data version kContactVersion rather than m_Version,
		// then the fields in the order ReadAsNeoObject reads them.
		message.writeInt(kContactMessageVersion);
		message.writeInt(kContactVersion);
		message.writeInt(m_Revision);
		// Each string is written as its String.length() followed by the string, so every string
		// field must be non-null at this point. InitFields gives a new contact empty strings for
		// all of them.
		message.writeInt(m_sFirstName.length());
		message.writeString(m_sFirstName, m_sFirstName.length());
		message.writeInt(m_sMI.length());
		message.writeString(m_sMI, m_sMI.length());
		message.writeInt(m_sLastName.length());
		message.writeString(m_sLastName, m_sLastName.length());
		message.writeInt(m_sSalutation.length());
		message.writeString(m_sSalutation, m_sSalutation.length());
		message.writeInt(m_sTitle.length());
		message.writeString(m_sTitle, m_sTitle.length());
		message.writeInt(m_sCompanyName.length());
		message.writeString(m_sCompanyName, m_sCompanyName.length());
		message.writeInt(m_sAddress1.length());
		message.writeString(m_sAddress1, m_sAddress1.length());
		message.writeInt(m_sAddress2.length());
		message.writeString(m_sAddress2, m_sAddress2.length());
		message.writeInt(m_sCity.length());
		message.writeString(m_sCity, m_sCity.length());
		message.writeInt(m_sState.length());
		message.writeString(m_sState, m_sState.length());
		message.writeInt(m_sZip.length());
		message.writeString(m_sZip, m_sZip.length());
		message.writeInt(m_sCountry.length());
		message.writeString(m_sCountry, m_sCountry.length());
		
		message.writeInt(m_sFirstNameAlt.length());
		message.writeString(m_sFirstNameAlt, m_sFirstNameAlt.length());
		message.writeInt(m_sMIAlt.length());
		message.writeString(m_sMIAlt, m_sMIAlt.length());
		message.writeInt(m_sLastNameAlt.length());
		message.writeString(m_sLastNameAlt, m_sLastNameAlt.length());
		message.writeInt(m_sSalutationAlt.length());
		message.writeString(m_sSalutationAlt, m_sSalutationAlt.length());
		message.writeInt(m_sCompanyNameAlt.length());
		message.writeString(m_sCompanyNameAlt, m_sCompanyNameAlt.length());
		message.writeInt(m_sAddress1Alt.length());
		message.writeString(m_sAddress1Alt, m_sAddress1Alt.length());
		message.writeInt(m_sAddress2Alt.length());
		message.writeString(m_sAddress2Alt, m_sAddress2Alt.length());
		message.writeInt(m_sCityAlt.length());
		message.writeString(m_sCityAlt, m_sCityAlt.length());
		message.writeInt(m_sStateAlt.length());
		message.writeString(m_sStateAlt, m_sStateAlt.length());
		message.writeInt(m_sZipAlt.length());
		message.writeString(m_sZipAlt, m_sZipAlt.length());
		message.writeInt(m_sCountryAlt.length());
		message.writeString(m_sCountryAlt, m_sCountryAlt.length());
		
		// Fax goes before mobile here, matching the reader.
		message.writeInt(m_sBusinessPh.length());
		message.writeString(m_sBusinessPh, m_sBusinessPh.length());
		message.writeInt(m_sHomePh.length());
		message.writeString(m_sHomePh, m_sHomePh.length());
		message.writeInt(m_sFax.length());
		message.writeString(m_sFax, m_sFax.length());
		message.writeInt(m_sMobilePh.length());
		message.writeString(m_sMobilePh, m_sMobilePh.length());
		message.writeInt(m_sEmail.length());
		message.writeString(m_sEmail, m_sEmail.length());
		
		message.writeInt(m_sStatus.length());
		message.writeString(m_sStatus, m_sStatus.length());
	// incategory
		if (m_Category != null) {
			// The flag tells the reader whether category data follows.
			message.writeBoolean(true);
			m_Category.WriteAsNeoObject(message);
		}
		else {
			message.writeBoolean(false);
		}

		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Date));
		message.writeInt(m_sNotes.length());
		message.writeString(m_sNotes, m_sNotes.length());
		message.writeBoolean(m_bPrivate);

		message.writeInt(m_sWeb.length());
		message.writeString(m_sWeb, m_sWeb.length());
		message.writeInt(m_sInfo.length());
		message.writeString(m_sInfo, m_sInfo.length());
		message.writeInt(m_sNumber.length());
		message.writeString(m_sNumber, m_sNumber.length());
		
		message.writeInt(m_sCustom1.length());
		message.writeString(m_sCustom1, m_sCustom1.length());
		message.writeInt(m_sCustom2.length());
		message.writeString(m_sCustom2, m_sCustom2.length());
		message.writeInt(m_sCustom3.length());
		message.writeString(m_sCustom3, m_sCustom3.length());
		message.writeInt(m_sCustom4.length());
		message.writeString(m_sCustom4, m_sCustom4.length());
		message.writeInt(m_sCustom5.length());
		message.writeString(m_sCustom5, m_sCustom5.length());
		message.writeInt(m_sCustom6.length());
		message.writeString(m_sCustom6, m_sCustom6.length());
		message.writeInt(m_sCustom7.length());
		message.writeString(m_sCustom7, m_sCustom7.length());
		message.writeInt(m_sCustom8.length());
		message.writeString(m_sCustom8, m_sCustom8.length());
		message.writeInt(m_sCustom9.length());
		message.writeString(m_sCustom9, m_sCustom9.length());
		message.writeInt(m_sCustom10.length());
		message.writeString(m_sCustom10, m_sCustom10.length());
		
		// The count comes first so the reader knows how many ID strings to read.
		message.writeInt(m_linkedEvents.size());
		Enumeration ne = m_linkedEvents.elements();
		while (ne.hasMoreElements()) {
			String event = (String)ne.nextElement();

			message.writeInt(event.length());
			message.writeString(event, event.length());
		}

		message.writeLong(OTPUtils.LongClientTimeFromDate(m_createdOn));
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_lastModified));
		// m_uniqueID starts null, so this line throws NullPointerException unless InitID, SetID or
		// a load has set it.
		message.writeInt(m_uniqueID.length());
		message.writeString(m_uniqueID, m_uniqueID.length());
	// user
		m_createdBy.WriteAsNeoObject(message);
		
		message.writeShort(m_Reconciled);
		int expansionLongs=8; // reserve space for future fields
		
		// Eight zero ints reserved for later fields. ReadAsNeoObject skips the same eight.
		while (expansionLongs-- > 0) 
			message.writeInt(0);
	}
	//-----------------------------------------------------------------------------
	//	SetContactContents - entry indices follow the Palm address record layout
	//-----------------------------------------------------------------------------
	void SetContactContents(String user, Record palmRecord, OTPPalmSyncHandler syncHandler)
	{
		// Copies a sync Record into this contact. If the owner's user and server names are both
		// empty, the contact is taken as new and its owner becomes GetUserMain for the given user;
		// otherwise it is an existing contact and its modification time is set to now.
		if (m_createdBy.GetUserName().length()==0 && m_createdBy.GetServerName().length()==0)
			m_createdBy = OTPServer.GetServer().GetUserMain(user);
		else
			m_lastModified.setTime(Calendar.getInstance().getTime().getTime());
		
		// Each entry is copied only if present and is cut to one less than its length cap; a
		// missing entry clears the field. A 120-character first name keeps 99 characters.
		int nLength = 0;
								
		// Entry 1 holds the first name and entry 0 the last name.
		if (palmRecord.entry[1] != null) {
			nLength = palmRecord.entry[1].length();
			m_sFirstName = palmRecord.entry[1].substring(0, Math.min(nLength, cCONTACTNAME_LENGTH-1));
		}
		else {
			m_sFirstName = new String();
		}
	
		if (palmRecord.entry[0] != null) {
			nLength = palmRecord.entry[0].length();
			m_sLastName = palmRecord.entry[0].substring(0, Math.min(nLength, cCONTACTNAME_LENGTH-1));
		}
		else {
			m_sLastName = new String();
		}
			
		// Entry 13 holds the title, entry 2 the company, and entries 8 to 12 the address, city,
		// state, zip and country.
		if (palmRecord.entry[13] != null) {
			nLength = palmRecord.entry[13].length();
			m_sTitle = palmRecord.entry[13].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH-1));
		}
		else {
			m_sTitle = new String();
		}

		if (palmRecord.entry[2] != null) {
			nLength = palmRecord.entry[2].length();
			m_sCompanyName = palmRecord.entry[2].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH-1));
		}
		else {
			m_sCompanyName = new String();
		}
			
		if (palmRecord.entry[8] != null) {
			nLength = palmRecord.entry[8].length();
			m_sAddress1 = palmRecord.entry[8].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH-1));
		}
		else {
			m_sAddress1 = new String();
		}
		
		if (palmRecord.entry[9] != null) {
			nLength = palmRecord.entry[9].length();
			m_sCity = palmRecord.entry[9].substring(0, Math.min(nLength, cCONTACTCITY_LENGTH-1));
		}
		else {
			m_sCity = new String();
		}
			
		if (palmRecord.entry[10] != null) {
			nLength = palmRecord.entry[10].length();
			m_sState = palmRecord.entry[10].substring(0, Math.min(nLength, cCONTACTSTATE_LENGTH-1));
		}
		else {
			m_sState = new String();
		}
			
		if (palmRecord.entry[11] != null) {
			nLength = palmRecord.entry[11].length();
			m_sZip = palmRecord.entry[11].substring(0, Math.min(nLength, cCONTACTZIP_LENGTH-1));
		}
		else {
			m_sZip = new String();
		}
			
		if (palmRecord.entry[12] != null) {
			nLength = palmRecord.entry[12].length();
			m_sCountry = palmRecord.entry[12].substring(0, Math.min(nLength, cCONTACTCOUNTRY_LENGTH-1));
		}
		else {
			m_sCountry = new String();
		}
	
		// Entry 18 holds the notes, cut to 32767 characters.
		if (palmRecord.entry[18] != null) {
			nLength = palmRecord.entry[18].length();
			m_sNotes = palmRecord.entry[18].substring(0, Math.min(nLength, cCONTACTNOTES_LENGTH-1));
		}
		else {
			m_sNotes = new String();
		}
			
		// The Record's secret flag becomes the private flag.
		m_bPrivate = palmRecord.isSecret();

		// Entries 3 to 7 hold business phone, home phone, fax, mobile and email, in that order.
		if (palmRecord.entry[3] != null) {
			nLength = palmRecord.entry[3].length();
			m_sBusinessPh = palmRecord.entry[3].substring(0, Math.min(nLength, cCONTACTPH_LENGTH-1));
		}
		else {
			m_sBusinessPh = new String();
		}
			
		if (palmRecord.entry[4] != null) {
			nLength = palmRecord.entry[4].length();
			m_sHomePh = palmRecord.entry[4].substring(0, Math.min(nLength, cCONTACTPH_LENGTH-1));
		}
		else {
			m_sHomePh = new String();
		}
			
		if (palmRecord.entry[5] != null) {
			nLength = palmRecord.entry[5].length();
			m_sFax = palmRecord.entry[5].substring(0, Math.min(nLength, cCONTACTFAX_LENGTH-1));
		}
		else {
			m_sFax = new String();
		}
			
		if (palmRecord.entry[6] != null) {
			nLength = palmRecord.entry[6].length();
			m_sMobilePh = palmRecord.entry[6].substring(0, Math.min(nLength, cCONTACTPH_LENGTH-1));
		}
		else {
			m_sMobilePh = new String();
		}
	
		if (palmRecord.entry[7] != null) {
			nLength = palmRecord.entry[7].length();
			m_sEmail = palmRecord.entry[7].substring(0, Math.min(nLength, cCONTACTGEN_LENGTH-1));
		}
		else {
			m_sEmail = new String();
		}

		// deal with the custom fields.  if they are being used, grab them for now
		for (int i=14;i<=17;i++) {
			// Entries 14 to 17 go to the custom fields that the handler's m_customMap names for
			// them. A map value outside 1 to 10 drops that entry.
			StoreCustomField(syncHandler.m_customMap[i-14], palmRecord.entry[i]);
		}
		
		// categories are a different scheme
		int category = syncHandler.m_categoryMap[palmRecord.getCategory()];
		// The Record's category index is mapped through m_categoryMap to a category id, and -1
		// means no category.
		if (category != -1) {
		// are pointing to a category
			m_Category = OTPServer.GetServer().GetDBAccess().GetOTPCategory(category);
		}
		else {
			m_Category = null;
		}
	}
	//-----------------------------------------------------------------------------
	//	StoreCustomField
	//-----------------------------------------------------------------------------
	private void StoreCustomField(int fieldNum, String data)
	{
		// Stores one Record entry in custom field fieldNum. Fields 1 to 8 keep up to 254
		// characters and 9 and 10 up to 32767; a null entry clears the field, and any other
		// fieldNum is ignored. For example, 300 characters sent to field 3 keep the first 254.
		switch (fieldNum)
		{
			case 1:
				if (data != null)
					m_sCustom1 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom1 = new String();
					
				break;
			case 2:
				if (data != null)
					m_sCustom2 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom2 = new String();
					
				break;
			case 3:
				if (data != null)
					m_sCustom3 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom3 = new String();
					
				break;
			case 4:
				if (data != null)
					m_sCustom4 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom4 = new String();
					
				break;
			case 5:
				if (data != null)
					m_sCustom5 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom5 = new String();
					
				break;
			case 6:
				if (data != null)
					m_sCustom6 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom6 = new String();
					
				break;
			case 7:
				if (data != null)
					m_sCustom7 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom7 = new String();
					
				break;
			case 8:
				if (data != null)
					m_sCustom8 = data.substring(0, Math.min(data.length(), 254));
				else
					m_sCustom8 = new String();
					
				break;
			case 9:
				if (data != null)
					m_sCustom9 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH-1));
				else
					m_sCustom9 = new String();
					
				break;
			case 10:
				if (data != null)
					m_sCustom10 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH-1));
				else
					m_sCustom10 = new String();
					
				break;
		}
	}
	//-----------------------------------------------------------------------------
	//	GetContactContents - entry indices follow the Palm address record layout
	//-----------------------------------------------------------------------------
	void GetContactContents(Record palmRecord, OTPPalmSyncHandler syncHandler)
	{
		// Copies the contact into a sync Record, using the same entry numbers that
		// SetContactContents with a Record reads, so the two mappings must stay matched. Values go
		// in at full length with no truncation.
		palmRecord.entry[1] = m_sFirstName;
		palmRecord.entry[0] = m_sLastName;
		palmRecord.entry[13] = m_sTitle;
		palmRecord.entry[2] = m_sCompanyName;
		palmRecord.entry[8] = m_sAddress1;
		palmRecord.entry[9] = m_sCity;
		palmRecord.entry[10] = m_sState;
		palmRecord.entry[11] = m_sZip;
		palmRecord.entry[12] = m_sCountry;
	
		// Entries 3 to 7 are each paired with a fixed value in phone_label slots 0 to 4, in the
		// same order.
		palmRecord.entry[3] = m_sBusinessPh;
		palmRecord.phone_label[0] = 0;
		palmRecord.entry[4] = m_sHomePh;
		palmRecord.phone_label[1] = 1;
		palmRecord.entry[5] = m_sFax;
		palmRecord.phone_label[2] = 2;
		palmRecord.entry[6] = m_sMobilePh;
		palmRecord.phone_label[3] = 7;
		palmRecord.entry[7] = m_sEmail;
		palmRecord.phone_label[4] = 4;
			
		palmRecord.entry[18] = m_sNotes;
			
		// fill custom fields
		for (int i=0;i<4;i++) {
			// Record entries 14 to 17 take the custom fields named by m_customMap slots 0 to 3. An
			// unmapped number yields an empty string.
			palmRecord.entry[14+i] = GetCustomField(syncHandler.m_customMap[i]);
		}
		
		// Searches the first 16 slots of m_categoryMap for this category's id. If several slots
		// match the last one wins, and if none does, the Record's category is left as it was; with
		// no category, nothing is set.
		if (m_Category != null) {
			// find the corresponding key
			for (int i=0;i<16;i++) {
				if (syncHandler.m_categoryMap[i] == m_Category.GetUniqueID())
					palmRecord.setCategory(i);
			}
		}
	}
	//-----------------------------------------------------------------------------
	//	GetCustomField
	//-----------------------------------------------------------------------------
	String GetCustomField(int fieldNum)
	{
		String data;
		
		// Returns the custom field numbered 1 to 10. Any other number gives a new empty string.
		switch (fieldNum)
		{
			case 1:
				data = m_sCustom1;
				break;
			case 2:
				data = m_sCustom2;
				break;
			case 3:
				data = m_sCustom3;
				break;
			case 4:
				data = m_sCustom4;
				break;
			case 5:
				data = m_sCustom5;
				break;
			case 6:
				data = m_sCustom6;
				break;
			case 7:
				data = m_sCustom7;
				break;
			case 8:
				data = m_sCustom8;
				break;
			case 9:
				data = m_sCustom9;
				break;
			case 10:
				data = m_sCustom10;
				break;
			default:
				data = new String();
				break;
		}
		
		return data;
	}
	//-----------------------------------------------------------------------------
	//	UserNameChanged
	//-----------------------------------------------------------------------------
	public boolean UserNameChanged(OTPUser oldUser, OTPUser newUser) {
		// When oldUser's path name equals the owner's, the owner becomes newUser, every sync
		// status takes newUser's user name, and the revision is bumped. The return value says
		// whether that happened.
		boolean contactChanged = false;
		String testPath = oldUser.GetPathName();
		String targetPath;
		
		targetPath = testPath;
		if (targetPath.equals(m_createdBy.GetPathName())) {
		// fix sync stats for palm
			m_createdBy = newUser;
			Vector statusList = GetPalmSyncStatuses();
			Enumeration e = statusList.elements();
					
			while (e.hasMoreElements()) {	
				PalmSyncStatus curStatus = (PalmSyncStatus)e.nextElement();
				// Only the user name is changed on each status; user IDs stay as they were.
				curStatus.SetUserName(newUser.GetUserName());
			}
			contactChanged = true;
		}

		if (contactChanged) {
			// The revision goes up by one, from 3 to 4 for example, only when the owner was
			// replaced.
			m_Revision++;
		}
		return contactChanged;
	}
	//-----------------------------------------------------------------------------
	//	UserTimeZoneChanged -- time zone changed so we shift the contact's dates to
    //  keep the same local time in the new zone.
	//-----------------------------------------------------------------------------
	public boolean UserTimeZoneChanged(OTPUser user, String newZone) {
		// Moves the contact date and both timestamps. Each is read as GMT, converted to local time
		// in the server's default zone, then treated as local time in newZone and converted back
		// to GMT. Returns true in every case.
		boolean bRet = true;
		TimeZone newTimeZone = TimeZone.getTimeZone(newZone);
		TimeZone refTimeZone = TimeZone.getDefault();
		
		long contactDate = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(m_Date), refTimeZone);
		long created = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(m_createdOn), refTimeZone);
		long lastModified = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(m_lastModified), refTimeZone);
				
		m_Date = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(contactDate, newTimeZone));
		m_createdOn = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(created, newTimeZone));
		m_lastModified = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(lastModified, newTimeZone));
		
		bRet = true;
		
		return bRet;
	}	
	//-----------------------------------------------------------------------------
	//	ConvertDates
	//-----------------------------------------------------------------------------
	public boolean ConvertDates() {
		// Converts only data whose m_Version is below 2: its three dates are taken as local times
		// in the server's default zone and turned into GMT. Returns true when a conversion
		// happened. m_Version is left unchanged, so SetCurrentVersion has to follow, or a second
		// call converts again.
		boolean bRet = false;

		TimeZone myZone = TimeZone.getDefault();

		if (m_Version < 2) {
		// older versions stored local times; convert them to GMT
			long contactDate = OTPUtils.LongClientTimeFromDate(m_Date);
			long created = OTPUtils.LongClientTimeFromDate(m_createdOn);
			long lastModified = OTPUtils.LongClientTimeFromDate(m_lastModified);
			
			m_Date = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(contactDate, myZone));
			m_createdOn = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(created, myZone));
			m_lastModified = OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(lastModified, myZone));
	
			bRet = true;
		}

		return bRet;
	}
	//-----------------------------------------------------------------------------
	//	toString
	//-----------------------------------------------------------------------------
	public String toString() {
		// Returns the full XML text from GetContents, so logging or concatenating a contact builds
		// its whole document.
		return GetContents();
	}
	//-----------------------------------------------------------------------------
	//	ImportContactData
	//-----------------------------------------------------------------------------
	public void ImportContactData( String data, int nType ) {
		// Sets the one field chosen by nType, one of the c* selectors, from data, cutting text to
		// one less than that field's cap; an unknown nType changes nothing. For example, a
		// 40-character state keeps 31 characters.
		switch( nType ) {
	   		case cSalutation:
	   			// The salutation is cut to 9 characters, one less than cCONTACTSAL_LENGTH, and the
	   			// alternate salutation is cut the same way.
	   			m_sSalutation = data.substring(0, Math.min(9, data.length()));
	   			break;
			case cFirstName:
				m_sFirstName = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cMiddleInitial:
				// The middle initial keeps at most 2 characters.
				m_sMI = data.substring(0, Math.min(data.length(), cCONTACTMI_LENGTH-1));
				break;
			case cLastName:
				m_sLastName = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cTitle:
				m_sTitle = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCompanyName:
				m_sCompanyName = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cAddress1:
				m_sAddress1 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cAddress2:
				m_sAddress2 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCity:
				// City and country use the name cap of 99 characters.
				m_sCity = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cState:
				m_sState = data.substring(0, Math.min(data.length(), cCONTACTSTATE_LENGTH-1));
				break;
			case cZip:
				m_sZip = data.substring(0, Math.min(data.length(), cCONTACTZIP_LENGTH-1));
				break;
			case cCountry:
				m_sCountry = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
	   		case cSalutationAlt:
	   			m_sSalutationAlt = data.substring(0, Math.min(9, data.length()));
	   			break;
			case cFirstNameAlt:
				m_sFirstNameAlt = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cMiddleInitialAlt:
				m_sMIAlt = data.substring(0, Math.min(data.length(), cCONTACTMI_LENGTH-1));
				break;
			case cLastNameAlt:
				m_sLastNameAlt = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cCompanyNameAlt:
				m_sCompanyNameAlt = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cAddress1Alt:
				m_sAddress1Alt = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cAddress2Alt:
				m_sAddress2Alt = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCityAlt:
				m_sCityAlt = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cStateAlt:
				m_sStateAlt = data.substring(0, Math.min(data.length(), cCONTACTSTATE_LENGTH-1));
				break;
			case cZipAlt:
				m_sZipAlt = data.substring(0, Math.min(data.length(), cCONTACTZIP_LENGTH-1));
				break;
			case cCountryAlt:
				m_sCountryAlt = data.substring(0, Math.min(data.length(), cCONTACTNAME_LENGTH-1));
				break;
			case cBusinessPh:
				m_sBusinessPh = data.substring(0, Math.min(data.length(), cCONTACTPH_LENGTH-1));
				break;
			case cHomePh:
				m_sHomePh = data.substring(0, Math.min(data.length(), cCONTACTPH_LENGTH-1));
				break;
			case cFax:
				m_sFax = data.substring(0, Math.min(data.length(), cCONTACTFAX_LENGTH-1));
				break;
			case cMobilePh:
				m_sMobilePh = data.substring(0, Math.min(data.length(), cCONTACTPH_LENGTH-1));
				break;
			case cEmail:
				m_sEmail = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cStatus:
				m_sStatus = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCategory:
				// The category is looked up on the server by the text in data and stored as
				// returned.
				OTPCategory myCategory = OTPServer.GetServer().GetCategory(data);

				m_Category = myCategory;
				break;
			case cDate:
				// Date data must be a count of milliseconds written as a decimal string; anything
				// else makes Long.parseLong throw NumberFormatException.
				long nDate = Long.parseLong( data );
				m_Date = new Date( nDate );
				break;
			case cNotes:
				m_sNotes = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH-1));
				break;
			case cPrivate:
				// Any case of "true" sets private; every other value clears it.
				if( data.toUpperCase().equals("TRUE") )
					m_bPrivate = true;
				else
					m_bPrivate = false;
				break;
			case cWeb:
				m_sWeb = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cInfo:
				m_sInfo = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cNumber:
				// The number keeps at most 20 characters.
				m_sNumber = data.substring(0, Math.min(data.length(), cCONTACTNUMBER_LENGTH-1));
				break;
			case cCustom1:
				m_sCustom1 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom2:
				m_sCustom2 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom3:
				m_sCustom3 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom4:
				m_sCustom4 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom5:
				m_sCustom5 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom6:
				m_sCustom6 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom7:
				m_sCustom7 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom8:
				m_sCustom8 = data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cCustom9:
				// Custom 9 and 10 use the notes cap of 32767 characters, while the other custom
				// fields keep 254.
				m_sCustom9 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH-1));
				break;
			case cCustom10:
				m_sCustom10 = data.substring(0, Math.min(data.length(), cCONTACTNOTES_LENGTH-1));
				break;
			case cExtraAddress2:
				// append to address2
				String temp = m_sAddress2 + " " + data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				m_sAddress2 = temp.substring(0, Math.min(temp.length(), cCONTACTGEN_LENGTH-1));
				break;
			case cExtraAddress2Alt:
				// append to alternate address2
				String temp2 = m_sAddress2Alt + " " + data.substring(0, Math.min(data.length(), cCONTACTGEN_LENGTH-1));
				m_sAddress2Alt = temp2.substring(0, Math.min(temp2.length(), cCONTACTGEN_LENGTH-1));
				break;
		}
	}
	//-----------------------------------------------------------------------------
	//	ExportContactData
	//-----------------------------------------------------------------------------
	public void ExportContactData( long format, DataOutputStream outStream )
		throws IOException
	{
		// format 1 is tab separated, 2 is comma separated, 4 is XML
		if (format == 1L || format == 2L)
		{
			// Format 1 separates fields with a tab and format 2 with byte 44. Every field,
			// including the last, is followed by the delimiter, and WriteField adds quotes only in
			// the comma format. Any format other than 1, 2 or 4 writes nothing.
			int delimiter = 9; // tab
			
			if (format == 2L)
				delimiter = 44;
				
			// write out columns in order of export expected		
			WriteField(outStream, m_sSalutation, delimiter);
			// Columns run: salutation, first, initial, last, title, company, address 1 and 2,
			// city, state, zip, country, business, home, fax, mobile, email, status, category,
			// date, notes, private, web, info, number, custom 1 to 10, linked events, created,
			// modified, unique ID, owner name.
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sFirstName, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sMI, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sLastName, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sTitle, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCompanyName, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sAddress1, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sAddress2, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCity, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sState, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sZip, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCountry, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sBusinessPh, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sHomePh, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sFax, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sMobilePh, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sEmail, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sStatus, delimiter);
			outStream.writeByte(delimiter);
			// A missing category is written as the bare word none, unquoted even in the comma
			// format.
			if (m_Category != null)
				WriteField(outStream, m_Category.GetName(), delimiter);
			else
				outStream.writeBytes("none");
			outStream.writeByte(delimiter);
			// Dates use a SimpleDateFormat with the default pattern and locale, so the text
			// depends on the machine running the export.
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			WriteField(outStream, dateFormat.format(m_Date), delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sNotes, delimiter);
			outStream.writeByte(delimiter);
			// Private is written as 1 or 0, unquoted.
			if (m_bPrivate)
				outStream.writeBytes("1");
			else
				outStream.writeBytes("0");
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sWeb, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sInfo, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sNumber, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom1, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom2, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom3, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom4, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom5, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom6, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom7, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom8, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom9, delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_sCustom10, delimiter);
			outStream.writeByte(delimiter);
				
			// Linked event IDs share one column, joined by commas. In the comma format the whole
			// list is wrapped in one pair of quotes so its commas stay inside the column; in the
			// tab format it is written bare.
			Enumeration ne = m_linkedEvents.elements();
				
			// the event list is one field, so in comma separated form it is quoted as a whole
			if (delimiter == 44)
				outStream.writeByte('"');
			while (ne.hasMoreElements()) {
				String eventID = (String)ne.nextElement();

				outStream.writeBytes(eventID);

				if (ne.hasMoreElements())
					outStream.writeBytes(",");
			}
			if (delimiter == 44)
				outStream.writeByte('"');
			outStream.writeByte(delimiter);
			WriteField(outStream, dateFormat.format(m_createdOn), delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, dateFormat.format(m_lastModified), delimiter);
			outStream.writeByte(delimiter);
			WriteField(outStream, m_uniqueID, delimiter);
			outStream.writeByte(delimiter);
			
			WriteField(outStream, m_createdBy.GetUserName(), delimiter);
			outStream.writeByte(delimiter);
			
			// Each row ends with a single byte 13 after the trailing delimiter.
			outStream.writeByte(13);
		}
		else if (format == 4L)
		{
			// Format 4 writes the XML from toString as bytes in the platform default charset,
			// followed by byte 10.
			outStream.write(this.toString().getBytes());
			outStream.writeByte(10);
		}
	}
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	//	WriteField - write one exported field: comma separated fields are quoted, with
	//	their quotes doubled, so a comma stays inside its column
	//-----------------------------------------------------------------------------
	private static void WriteField( DataOutputStream outStream, String field, int delimiter )
		throws IOException
	{
		// In the comma format, a field is wrapped in quotes with inner quotes doubled: He said
		// "hi" becomes "He said ""hi""". Text is converted with the platform default charset.
		if (delimiter == 44)
			field = "\"" + field.replace("\"", "\"\"") + "\"";
		outStream.write(field.getBytes());
	}
	//	GetPrimaryKey - get primary key for the database
	//-----------------------------------------------------------------------------
	public String GetPrimaryKey() {
		// Wraps the unique ID in single quotes so it can be placed in SQL as a string literal: abc
		// becomes 'abc'. A null ID gives 'null'.
		return "'" + m_uniqueID + "'";
	}
	//-----------------------------------------------------------------------------
	//	GetTableName - get the main table name for the object - the
	//object must be in the database and this data must be stored in this table
	//-----------------------------------------------------------------------------
	public String GetTableName() {
		return GetOTPContactTableName();
	}
	//-----------------------------------------------------------------------------
	//	GetOTPContactTableName
	//-----------------------------------------------------------------------------
	static public String GetOTPContactTableName() {
		// Fixed table name used for the contact row by every query in this class.
		return "otpcontacts";
	}
	//---------------------------------------------------------------------------
	//	ReadFromDB - read the contents of object from the database
	//---------------------------------------------------------------------------
	public void ReadFromDB() {
		// Takes the contact lock with false for the read, where CommitToDB and RemoveFromDB pass
		// true. The lock is released in finally even when the read throws.
		try {
		// get the lock
			OTPServer.GetServer().GetDBAccess().LockContacts(false);

			super.ReadFromDB();
		}	// try
		finally {
        // release the lock
			OTPServer.GetServer().GetDBAccess().UnlockContacts();
		}	// finally
	}
	//---------------------------------------------------------------------------
	//	RemoveFromDB - remove the contents of this object from the database
	//---------------------------------------------------------------------------
	public void RemoveFromDB() {
		// Deletes the link rows and sync-status rows first, then lets the superclass remove the
		// main row, all under the contact lock.
		try {
		// get the lock
			OTPServer.GetServer().GetDBAccess().LockContacts(true);

		// clear out related tables
			if (OTPLocalDB.m_dbConnection != null) {
				// Failures in these deletes are printed and ignored, so the main row is still
				// removed. With no connection, the deletes are skipped entirely.
				try {
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
				
				// remove the events linked list
					stmt.executeUpdate("delete from linkedeventscontacts where contactid = " + GetPrimaryKey());
	
				// check palm sync stuff
					stmt.executeUpdate("delete from palmsyncstatus where itemid = " + GetPrimaryKey());
							
					stmt.close();
					stmt = null;
				}	// try for statement
				catch (Exception ex) {
					ex.printStackTrace();
				}	// catch
			}	// if (OTPLocalDB.m_dbConnection != null)
		
			super.RemoveFromDB();
		}	// try
		finally {
        // release the lock
			OTPServer.GetServer().GetDBAccess().UnlockContacts();
		}	// finally
	}
	//---------------------------------------------------------------------------
	//	CommitToDB - save object to database
	//---------------------------------------------------------------------------
	public void CommitToDB() {
		// Saves the contact under the contact lock. It picks update or insert for the main row,
		// then replaces the contact's linked-event rows and sync-status rows. Any exception is
		// printed, skips the remaining steps including SetInDB(true), and is not passed to the
		// caller. The lock is released in finally.
		Statement stmt = null;
		String tableName = GetTableName();
		
		// GetTableName returns otpcontacts here, so this test always passes for this class.
		if (tableName.length() > 0) {
			try {
			// get the lock
				OTPServer.GetServer().GetDBAccess().LockContacts(true);

				// CheckInDB runs only when the object is not already marked as stored. InDB is
				// asked again below to choose between update and insert.
				if (!InDB())
					CheckInDB();

				// A null category is stored as 0, which SetContents(ResultSet) turns back into no
				// category.
				int categoryID = 0;
				if (m_Category != null)
					categoryID = m_Category.GetUniqueID();
							
				stmt = OTPLocalDB.m_dbConnection.createStatement();
				
				String sPrivate;
				String sDeleted;
				
				// Booleans are stored as 1 or 0 and text goes through EncodeCharactersForSQL,
				// matching the decoding in SetContents(ResultSet).
				sPrivate = m_bPrivate ? "1" : "0";
				sDeleted = m_bDeleted ? "1" : "0";
		
				// The update names each column. The insert below gives values by position, so it
				// must follow the table's column order, the same order SetContents(ResultSet)
				// reads.
				if (InDB())
					stmt.executeUpdate(
					"update "+GetOTPContactTableName()+
					" set revision = "+Integer.toString(m_Revision)+", version = "+Integer.toString(m_Version)+
					", firstName = '"+OTPUtils.EncodeCharactersForSQL(m_sFirstName)+ "', middleinitial = '"+OTPUtils.EncodeCharactersForSQL(m_sMI)+"', lastName = '"+OTPUtils.EncodeCharactersForSQL(m_sLastName)+"'"+
					", salutation = '"+OTPUtils.EncodeCharactersForSQL(m_sSalutation)+"', title = '"+OTPUtils.EncodeCharactersForSQL(m_sTitle)+"', company = '"+OTPUtils.EncodeCharactersForSQL(m_sCompanyName)+"'"+
					", address1 = '"+OTPUtils.EncodeCharactersForSQL(m_sAddress1)+"', address2 = '"+OTPUtils.EncodeCharactersForSQL(m_sAddress2)+"', city = '"+OTPUtils.EncodeCharactersForSQL(m_sCity)+"'"+
					", state = '"+OTPUtils.EncodeCharactersForSQL(m_sState)+"', zipcode = '"+OTPUtils.EncodeCharactersForSQL(m_sZip)+"', country = '"+OTPUtils.EncodeCharactersForSQL(m_sCountry)+"'"+

					", firstNamealt = '"+OTPUtils.EncodeCharactersForSQL(m_sFirstNameAlt)+ "', middleinitialalt = '"+OTPUtils.EncodeCharactersForSQL(m_sMIAlt)+"', lastNamealt = '"+OTPUtils.EncodeCharactersForSQL(m_sLastNameAlt)+"'"+
					", salutationalt = '"+OTPUtils.EncodeCharactersForSQL(m_sSalutationAlt)+"', titlealt = '"+OTPUtils.EncodeCharactersForSQL(m_sTitleAlt)+"', companyalt = '"+OTPUtils.EncodeCharactersForSQL(m_sCompanyNameAlt)+"'"+
					", address1alt = '"+OTPUtils.EncodeCharactersForSQL(m_sAddress1Alt)+"', address2alt = '"+OTPUtils.EncodeCharactersForSQL(m_sAddress2Alt)+"', cityalt = '"+OTPUtils.EncodeCharactersForSQL(m_sCityAlt)+"'"+
					", statealt = '"+OTPUtils.EncodeCharactersForSQL(m_sStateAlt)+"', zipcodealt = '"+OTPUtils.EncodeCharactersForSQL(m_sZipAlt)+"', countryalt = '"+OTPUtils.EncodeCharactersForSQL(m_sCountryAlt)+"'"+

					", businessPh = '"+OTPUtils.EncodeCharactersForSQL(m_sBusinessPh)+"', homePh = '"+OTPUtils.EncodeCharactersForSQL(m_sHomePh)+"', mobilePh = '"+OTPUtils.EncodeCharactersForSQL(m_sMobilePh)+"'"+
					", fax = '"+OTPUtils.EncodeCharactersForSQL(m_sFax)+"', email = '"+OTPUtils.EncodeCharactersForSQL(m_sEmail)+"'"+
					", status = '"+OTPUtils.EncodeCharactersForSQL(m_sStatus)+"', category = "+Integer.toString(categoryID)+
					", dateInfo = "+Long.toString(m_Date.getTime())+", notes = '"+OTPUtils.EncodeCharactersForSQL(m_sNotes)+"'"+
					", private = "+sPrivate+", web = '"+OTPUtils.EncodeCharactersForSQL(m_sWeb)+"'"+", info = '"+OTPUtils.EncodeCharactersForSQL(m_sInfo)+"'"+
					", number = '"+OTPUtils.EncodeCharactersForSQL(m_sNumber)+"'"+", custom1 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom1)+"'"+
					", custom2 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom2)+"', custom3 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom3)+"'"+
					", custom4 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom4)+"', custom5 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom5)+"'"+
					", custom6 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom6)+"', custom7 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom7)+"'"+
					", custom8 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom8)+"', custom9 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom9)+"'"+
					", custom10 = '"+OTPUtils.EncodeCharactersForSQL(m_sCustom10)+"', createDate = "+Long.toString(m_createdOn.getTime())+
					", lastMod = "+Long.toString(m_lastModified.getTime())+
					", contactOwner = "+m_createdBy.GetPrimaryKey()+
					", reconciled = "+Short.toString(m_Reconciled)+
					", deleted = "+sDeleted+
					" where id = "+GetPrimaryKey());
				else
				{
				// we're new!
					stmt.execute("insert into "+GetTableName()+
					" values ("+GetPrimaryKey()+", "+Integer.toString(m_Revision)+", "+Integer.toString(m_Version)+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sFirstName)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sMI)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sLastName)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sSalutation)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sTitle)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCompanyName)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sAddress1)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sAddress2)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCity)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sState)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sZip)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCountry)+"'"+

					", '"+OTPUtils.EncodeCharactersForSQL(m_sFirstNameAlt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sMIAlt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sLastNameAlt)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sSalutationAlt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sTitleAlt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCompanyNameAlt)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sAddress1Alt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sAddress2Alt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCityAlt)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sStateAlt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sZipAlt)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCountryAlt)+"'"+

					", '"+OTPUtils.EncodeCharactersForSQL(m_sBusinessPh)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sHomePh)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sMobilePh)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sFax)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sEmail)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sStatus)+"', "+Integer.toString(categoryID)+
					", "+Long.toString(m_Date.getTime())+", '"+OTPUtils.EncodeCharactersForSQL(m_sNotes)+"', "+sPrivate+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sWeb)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sInfo)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sNumber)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCustom1)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sCustom2)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCustom3)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sCustom4)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCustom5)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sCustom6)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCustom7)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sCustom8)+"', '"+OTPUtils.EncodeCharactersForSQL(m_sCustom9)+"'"+
					", '"+OTPUtils.EncodeCharactersForSQL(m_sCustom10)+"', "+Long.toString(m_createdOn.getTime())+", "+
					Long.toString(m_lastModified.getTime())+", "+
					m_createdBy.GetPrimaryKey()+", "+
					Short.toString(m_Reconciled)+", "+sDeleted+")");
				}
			// the old links go only once the contact itself is saved, so a failed save keeps them
			// remove the event linked list
				stmt.execute("delete from linkedeventscontacts where contactid = " + GetPrimaryKey());
			// check palm sync stuff
				stmt.execute("delete from palmsyncstatus where itemid = " + GetPrimaryKey());
			
			// do the linked events
				PreparedStatement linkStmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into linkedeventscontacts values (?, ?)");
				// Each linked event gets one row of (event ID, contact ID), the column order that
				// the select in SetContents(ResultSet) expects. An SQLException on one row is
				// logged and the remaining rows are still tried.
				Enumeration ne = m_linkedEvents.elements();
				while (ne.hasMoreElements()) {
					String eventid = (String)ne.nextElement();
				
					try {
						linkStmt.setString(1, eventid);
						linkStmt.setString(2, m_uniqueID);
						linkStmt.execute();
					}
					catch (SQLException e) {
					// this can happen; not worried about it
						OTPUtils.Log("Duplicate contact link to event, removing.");
					}
				}
				linkStmt.close();

			// do the palm sync stuff
				ne = m_palmSyncStatusList.elements();
				// Each sync status saves itself. A failure is logged and the loop goes on with the
				// next status.
				while (ne.hasMoreElements()) {
					PalmSyncStatus status = (PalmSyncStatus)ne.nextElement();
				
					try {
						status.CommitToDB();
					}
					catch (Exception e) {
					// this can happen; not worried about it
					// duplicate could be in sync
						OTPUtils.Log("Duplicate palm sync status for contact, removing.");
					}
				}
			
				stmt.close();
				// Reached only when every step above succeeded. It marks the row as stored, so the
				// next save takes the update path.
				SetInDB(true);
			}	// try
			catch (Exception ex) {
				ex.printStackTrace();
			}	// catch
			finally {
        	// release the lock
				OTPServer.GetServer().GetDBAccess().UnlockContacts();
			}	// finally
		}	// if (tableName.length() > 0)
	}
}
