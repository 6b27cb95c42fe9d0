import com.ibm.icu.util.Calendar;
import com.valvonex.storage.RecordID;

import java.rmi.server.UID;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * Sync state of one item for one handheld user, kept in the palmsyncstatus table and also readable
 * and writable as XML.
 */
public class PalmSyncStatus {
	private String m_id;
	private String m_itemID;
	private PalmSyncUser m_user;
	private int m_syncStatus;	// 0 if not synced, 1 if synced
	private RecordID m_objectUniqueID;	// the unique ID of the object on the handheld
	private Date m_lastSyncDate;		// the last time this item was synced

	/**
	 * Starts unsynced with a blank user and a new RecordID. The last sync date is set to now even
	 * though nothing has synced yet.
	 */
	PalmSyncStatus(String itemID) {
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		// XXX: Where would the status be set?  Possible point of failure if overloaded constructor
		//      isn't used..
		m_user = new PalmSyncUser();
		m_syncStatus = 0;	// assume not synched
		m_objectUniqueID = new RecordID();
		m_lastSyncDate = Calendar.getInstance().getTime();

	}

	/**
	 * The user is kept by reference, not copied, so SetUserName and SetUserID here also change the
	 * caller's PalmSyncUser.
	 */
	PalmSyncStatus(String itemID, PalmSyncUser user) {
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		// XXX: Where would the status be set?  Possible point of failure if overloaded constructor
        //      isn't used..
		m_user = user;		
		m_syncStatus = 0;	// assume not synched
		m_objectUniqueID = new RecordID();
		m_lastSyncDate = Calendar.getInstance().getTime();
	}

	/**
	 * Compares user, status, object ID and last sync date, but not m_id or the item ID. equals
	 * compares fewer fields than this.
	 */
	boolean SamePalmSyncStatus(PalmSyncStatus otherStatus) {
        if(SameUser(otherStatus.m_user) && m_syncStatus == otherStatus.m_syncStatus &&
            m_objectUniqueID.equals(otherStatus.GetObjectID()) && m_lastSyncDate.equals(otherStatus.GetLastSyncDate()))
            return true;
        return false;    
    }

	boolean SameUser(PalmSyncUser user) 
    {
		return m_user.equals(user);
	}	
	
	public void SetUserName(String name) 
    {
		m_user.SetUserName(name);
		// XXX: This doesn't commit to DB!?
	}

	public String GetUserName() 
    {
		return m_user.GetUserName();
		// XXX: This doesn't read from the DB..?
	}

	public void SetUserID(int nID) 
    {
		m_user.SetUserID(nID);
		// XXX: This doesn't commit to DB!?
	}	

	public int GetUserID() 
    {
		return m_user.GetUserID();
		// XXX: This doesn't read from the DB..?
	}	

	public void Synched() {
		m_syncStatus = 1;		// set synched
		m_lastSyncDate = Calendar.getInstance().getTime();
	}	
	
	public void NotSynched() {
		m_syncStatus = 0;		// set to not synched
	}	
	
	public boolean IsSynched() {
		return (m_syncStatus == 1);
	}
	public void SetObjectID(RecordID objectID) {
		m_objectUniqueID = objectID;
	}	

	public RecordID GetObjectID() {
		return m_objectUniqueID;
	}	

	public Date GetLastSyncDate() {
		return m_lastSyncDate;
	}	
	
    // satisfy the override of core java contract
	public boolean equals(Object other) {
		if(other != null && other instanceof PalmSyncStatus) {
			boolean bSameUser = m_user.equals(((PalmSyncStatus) other).m_user);
			return bSameUser && m_objectUniqueID.equals(((PalmSyncStatus) other).m_objectUniqueID);
		}
		return false;
	}


// Follows is the code to handle XML load and store.  To get the contents of this object in XML format,
// you 1st need to call GetContents() on the parent PalmSyncStatus object (defined above).
// To load a PalmSyncStatus object to contents passed in in XML format, you should first create a 
// new PalmSyncStatus object and then call SetContents() on that new object.  Change the contents of
// this object anytime you want by manipulating the internal data values via the get and set methods
// defined above.

	public String GetContents() {
		XMLString ds = new XMLString("palmsyncstatus");
		GetPalmSyncStatusContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}

	/**
	 * Attribute names must match those read in SetPalmSyncStatusContents. m_id and m_itemID are
	 * not written, so a status loaded from XML keeps its own.
	 */
	public void GetPalmSyncStatusContents(XMLElement intoElement) {
		intoElement.SetAttribute("username", m_user.GetUserName());
		intoElement.SetAttribute("userid", m_user.GetUserID());
		intoElement.SetAttribute("syncstatus", m_syncStatus);
		intoElement.SetAttribute("lastsyncdate", m_lastSyncDate);
		intoElement.SetAttribute("idnumber", m_objectUniqueID.getID());
	}

	/**
	 * Column order must match the insert in CommitToDB: id, item ID, user name, user ID, status,
	 * last sync time in epoch milliseconds, object ID.
	 */
	public void SetContents(ResultSet rs) throws SQLException
	{
		m_id = rs.getString(1);
		m_itemID = rs.getString(2);
		m_user.SetUserName(rs.getString(3));
		m_user.SetUserID(rs.getInt(4));
		m_syncStatus = rs.getInt(5);
		m_lastSyncDate = new Date(rs.getLong(6));
		int ID = rs.getInt(7);
		m_objectUniqueID = new RecordID(ID);
	}

	public void SetContents(String newContent) {
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetPalmSyncStatusContents(new XMLElement(ds.GetRootElement()));
	}
	
	public void SetPalmSyncStatusContents(XMLElement fromElement) {
		m_user.SetUserName(fromElement.GetAttribute("username"));
		m_user.SetUserID(fromElement.GetAttributeAsInteger("userid"));
		m_syncStatus = fromElement.GetAttributeAsInteger("syncstatus");
		m_lastSyncDate = fromElement.GetAttributeAsDate("lastsyncdate");
		int ID = fromElement.GetAttributeAsInteger("idnumber");
		m_objectUniqueID = new RecordID(ID);
	}

	/**
	 * Wrapped in single quotes so it can go straight into SQL as a string literal.
	 */
	public String GetPrimaryKey()	// used for persistence
	{
		return new StringBuffer("'").append(m_id).append("'").toString();
	}
	

	/**
	 * Errors are printed, not thrown, so callers cannot tell whether the row was removed.
	 */
	public void RemoveFromDB()
	{
		try
		{		
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			stmt.execute(new StringBuffer("delete from palmsyncstatus where id = ").append(GetPrimaryKey()).toString());
			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Inserts only. SQL errors are logged with their error code and key, other errors are printed,
	 * and none reach the caller.
	 */
	public void CommitToDB()
	{
		try
		{
			// put in DB
			Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
			// Values go in the column order SetContents(ResultSet) reads back; the date is stored
			// as epoch milliseconds.
			stmt.execute(new StringBuffer("insert into palmsyncstatus values (").append(GetPrimaryKey()).append(",'").append(m_itemID).append("', '").append(OTPUtils.EncodeCharactersForSQL(m_user.GetUserName())).append("' , ").append(Integer.toString(m_user.GetUserID())).append(", ").append(Integer.toString(m_syncStatus)).append(", ").append(Long.toString(m_lastSyncDate.getTime())).append(", ").append(Integer.toString(m_objectUniqueID.getID())).append(")").toString());
			stmt.close();
			stmt = null;
		}
		catch(SQLException se)
		{
			OTPUtils.Log(new StringBuffer("SQLException : ").append(Integer.toString(se.getErrorCode())).append(", palm sync status id: ").append(GetPrimaryKey()).toString());	// to help commit errors
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}
	}	

}
