/*
 * Holds one contact category (id, name, default and deleted flags, and a revision time) and moves
 * it between three forms. XML text goes through GetContents and SetContents, a database row
 * through SetContents(ResultSet) and CommitToDB, and a fixed-layout binary message through
 * ReadAsNeoObject and WriteAsNeoObject. The revision is a millisecond timestamp set on
 * construction and by Revised. Deletion is a flag kept in the row, not a removal.
 */
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPCategory extends DBObject
{
	private long m_Revision;
	private String	m_sName;
	private UniqueID m_uniqueID;
	private boolean  m_bDefault;
	private boolean m_bDeleted;

	//--------------------------------------------------------------
	// This number has nothing to do with the AppVersion string that you see
	// and should not be changed unless the object is significantly changed
	//--------------------------------------------------------------
	private static final int kCategoryVersion = 1;
	private static final int kCategoryNameLen = 25;

	OTPCategory()
	{
		super(5);
		m_uniqueID = new UniqueID();
		m_sName = new String();
		m_bDefault = false;
		m_Revision = (new Date()).getTime();
		m_bDeleted = false;
	}
	
	OTPCategory(String sName)
	{
		super(5);

		// The name "none", in any letter case, gets id 0; every other name gets a fresh UniqueID.
		if (sName.equalsIgnoreCase("none"))
			m_uniqueID = new UniqueID(0);
		else
			m_uniqueID = new UniqueID();
		m_sName = sName;
		m_bDefault = false;
		m_Revision = (new Date()).getTime();
		m_bDeleted = false;
	}
	
	/**
	 * Valid means the name is non-empty; a null name set through SetName would make length() throw
	 * here.
	 */
	public boolean IsValid()
	{
		if (m_sName.length() > 0)
			return true;
		else
			return false;
	}
	
	public boolean IsDeleted()
	{
		return m_bDeleted;
	}
	
	public void Delete()
	{
		m_bDeleted = true;
	}
	
	public void Restore()
	{
		m_bDeleted = false;
	}
	
	public String GetName()
	{
		return m_sName;
	}
	
	public void SetName(String name)
	{
		m_sName = name;
	}
	
	void SetDefault(boolean bDefault)
	{
		m_bDefault = bDefault;
	}
	
	boolean IsDefault()
	{
		return m_bDefault;
	}
	
	public long GetRevision()
	{
		return m_Revision;
	}
	
	public void Revised()
	{
		m_Revision = (new Date()).getTime();		
	}

	public int GetUniqueID()
	{
		return m_uniqueID.GetUniqueID();
	}
	
	public void SetUniqueID(int id)
	{
		m_uniqueID = new UniqueID(id);
	}
	
	public String GetContents()
	{
		XMLString ds = new XMLString("category");
		GetCategoryContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
	
	public void GetCategoryContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("id", m_uniqueID.GetUniqueID());
		intoElement.SetAttribute("name", m_sName);
		intoElement.SetAttribute("default", m_bDefault);
		intoElement.SetAttribute("deleted", m_bDeleted);
		intoElement.SetAttribute("revision", m_Revision);
	}
	
	/**
	 * Writes only id and name, unlike the XMLElement overload, which also writes both flags and
	 * the revision.
	 */
	public void GetCategoryContents(Element intoElement)
	{
		intoElement.setAttribute("id", Integer.toString(m_uniqueID.GetUniqueID()));
		intoElement.setAttribute("name", m_sName);
	}
	
	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetCategoryContents(new XMLElement(ds.GetRootElement()));
	}
	
	public void SetCategoryContents(XMLElement fromElement)
	{
		// Reads the same five attributes that GetCategoryContents(XMLElement) writes.
		m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
		m_sName = fromElement.GetAttribute("name");
		m_bDefault = fromElement.GetAttributeAsBoolean("default");
		m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
		m_Revision = fromElement.GetAttributeAsLong("revision");
	}
    
    /**
     * Columns are read by position as id, name, revision, default, deleted, matching the value
     * order of the insert in CommitToDB; the name is SQL-decoded because CommitToDB stores it
     * encoded.
     */
    public void SetContents(ResultSet rs) throws SQLException
    {
		m_uniqueID = new UniqueID(rs.getInt(1));
		m_sName = OTPUtils.DecodeCharactersForSQL(rs.getString(2));
		m_Revision = rs.getLong(3);
		m_bDefault = rs.getBoolean(4);
		m_bDeleted = rs.getBoolean(5);	
    }

    public String toString()
    {
    	return GetContents();
    }
    
	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// Fields are read in the order WriteAsNeoObject writes them: version, id, default flag,
		// name in a 25-character slot, revision, deleted flag. The incoming revision is read so
		// the deleted flag lines up, but the object's revision is set to the current time.
		int version = message.readInt();
		m_uniqueID = new UniqueID(message.readInt());
		m_bDefault = message.readBoolean();
		m_sName = message.readString(kCategoryNameLen);
		long revision = message.readLong();
		m_Revision = (new Date()).getTime();
		m_bDeleted = message.readBoolean();
	}
	
	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
	   message.writeInt(kCategoryVersion);
	   message.writeInt(m_uniqueID.GetUniqueID());
	   message.writeBoolean(m_bDefault);
	   message.writeString(m_sName, kCategoryNameLen);
	   // The revision is written in seconds, e.g. 1500000 ms becomes 1500.
	   message.writeLong(m_Revision / 1000);
	   message.writeBoolean(m_bDeleted);
	}

	public String GetPrimaryKey() 
	{
		return m_uniqueID.toString();	
	}
			
	public String GetTableName() 
	{
		return GetOTPCategoryTableName();	
	}
	
	public static String GetOTPCategoryTableName()
	{
		return "otpcategories";	
	}		
	
	public void CommitToDB()
	{
		String tableName = GetTableName();

		if (tableName.length() > 0)
		{
			try
			{
				// InDB decides between update and insert below, so it is rechecked here when it is
				// false.
				if (!InDB())
					CheckInDB(); // just to be sure

				if (OTPLocalDB.m_dbConnection != null)
				{
					PreparedStatement stmt = null;

					// Only the name is bound as a parameter, in SQL-encoded form; the id, revision
					// and flags are numbers written into the SQL text, with each flag as 1 or 0.
					String nameContent = 
						OTPUtils.EncodeCharactersForSQL(GetName());

					String defaultString = (m_bDefault)? "1" : "0";
					String deletedString = (m_bDeleted)? "1" : "0";

					if (InDB())
					{
						stmt = OTPLocalDB.m_dbConnection.prepareStatement("update " + 
										   GetTableName() +
										   " set catName = ?, revision = " +
										   Long.toString(m_Revision) +
										   ", defaultCat = " + defaultString + 
										   ", deleted = " + deletedString +
										   " where id = " + 
										   GetPrimaryKey());	
						stmt.setString(1, nameContent);
						stmt.executeUpdate();
					}
					else 
					{
						// The insert supplies values by position as id, name, revision, default,
						// deleted, so it relies on the table's column order.
						stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into " + GetTableName() +
									 " values (" +
									 GetPrimaryKey() +
									 ", ? , " +
									 Long.toString(m_Revision) + 
									 ", " + defaultString + 
									 ", " + deletedString + 
									 ")");
						stmt.setString(1, nameContent);
						stmt.execute();

					}

					stmt.close();
					stmt = null;
					// Reached only when the statement ran without throwing; on failure the
					// exception is printed, not rethrown, and the stored flag stays as it was.
					SetInDB(true);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}		
		}
	}	
}
