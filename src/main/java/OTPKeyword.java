import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

// This is the object that holds Keywords attached to a timeline tag
public class OTPKeyword extends DBObject
{
	// Keyword attributes
	private long m_Revision;							// Revision time
	private String m_sName;
	private UniqueID m_uniqueID = new UniqueID();
	private boolean m_bDeleted;

    private final static int kKeywordVersion = 1;       // what version of the keyword are we at?
	
	OTPKeyword()
	{
        super(7);
		m_sName = new String();
		m_Revision = new Date().getTime();
		m_bDeleted = false;
    }

	OTPKeyword(String sName)
	{
        super(7);
        m_sName	= sName;
		m_Revision = new Date().getTime();
		m_bDeleted = false;
    }
	
	public boolean IsDeleted()
	{
		return m_bDeleted;
	}
	
	public boolean SameKeyword(OTPKeyword otherKeyword)
	{
		// Compares the int values returned by GetUniqueID, so matching IDs match here even when
		// the UniqueID objects differ; revision and deleted flag are ignored.
		if (this.GetUniqueID() == otherKeyword.GetUniqueID() &&		// all must match for same
			m_sName.equals(otherKeyword.GetName()) )
			return true;
		else
			return false;
	}

	public void Delete()
	{
		m_bDeleted = true;
	}
	
	public void Restore()
	{
		m_bDeleted = false;
	}
	
	// Is this keyword valid?
	public boolean IsValid()
	{
		// A name of length zero marks the keyword invalid; a null name (possible after
		// SetName(null) or a missing XML attribute) throws here instead.
		return ( (m_sName.length() > 0)? true : false );
	}

	// Get/set Name
	public String GetName() { return m_sName; }
	public void SetName(String name) { m_sName = name; }
	
	// Get/set revision
	public long GetRevision() { return m_Revision; }
	public void Revised() { m_Revision = new Date().getTime(); }

	// Get/set unique ID
	public int GetUniqueID() { return m_uniqueID.GetUniqueID(); }
	public void SetUniqueID(int id) { m_uniqueID = new UniqueID(id); }

	// Get the contents of the keyword
	public String GetContents()
	{
	    // Get the property within an XMLString
        XMLString ds = new XMLString("keyword");
        this.GetKeywordContents(new XMLElement(ds.GetRootElement()));
	    
	    // return the string version
	    return ds.toString();
	}
	
    public void GetKeywordContents(XMLElement intoElement)
	{
	    intoElement.SetAttribute("keywordid", m_uniqueID.GetUniqueID());
	    intoElement.SetAttribute("name", m_sName);
	    // The revision is written in milliseconds here, while WriteAsNeoObject sends it in
	    // seconds.
	    intoElement.SetAttribute("revision", m_Revision);
	    intoElement.SetAttribute("deleted", m_bDeleted);
	}
	
	// Get into an dom element
    public void GetKeywordContents(Element intoElement)
	{
        // The DOM form uses "id" rather than "keywordid" and carries only the ID and name, so
        // SetKeywordContents cannot read it back.
        intoElement.setAttribute("id", Integer.toString(m_uniqueID.GetUniqueID()));
	    intoElement.setAttribute("name", m_sName);
	}

	// Set the contents from an XML string
	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
	    // Parse the string and get the root
	    XMLString ds = new XMLString();
	    ds.parse(newContent);
	    
	    // Set the property contents
        this.SetKeywordContents(new XMLElement(ds.GetRootElement()));
	}

    public void SetKeywordContents(XMLElement fromElement)
    {
	    // Reads the attributes written by the XMLElement form of GetKeywordContents; the names
	    // must stay in step with that method.
	    m_uniqueID = new UniqueID(fromElement.GetAttribute("keywordid"));
	    m_sName = fromElement.GetAttribute("name");
        m_Revision = fromElement.GetAttributeAsLong("revision");
        m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
    }
	
	// Set contents from a resultset element
	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns are read by position: id, name, revision, deleted. This order must match the
		// insert in CommitToDB.
		m_uniqueID = new UniqueID(rs.getInt(1));
		m_sName    = OTPUtils.DecodeCharactersForSQL(rs.getString(2));
		m_Revision = rs.getLong(3);
		m_bDeleted = rs.getBoolean(4);
	}

	// Convert to string
	public String toString()
	{
		return GetContents();
	}

	/**
	 * Field order must mirror WriteAsNeoObject: version, ID, name length, name, revision, deleted
	 * flag.
	 */
	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// Skip the keyword version
		message.readInt();
		m_uniqueID = new UniqueID(message.readInt());
		int nLen = message.readInt();
		m_sName = message.readString(nLen);
		// The sent revision is skipped; the revision becomes the current time
		message.readLong();
		// The received revision, in seconds, is replaced with the local time in milliseconds, so
		// every read counts as a fresh revision.
		m_Revision = new Date().getTime();
		m_bDeleted = message.readBoolean();
	}

	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		// Write the keyword version
		message.writeInt(kKeywordVersion);
	
		// Write the unique ID of the keyword
		message.writeInt(m_uniqueID.GetUniqueID());
		
		// Write the name of the keyword
		message.writeInt(m_sName.length());
		// The length prefix is the character count of the name, not a byte count.
		message.writeString(m_sName, m_sName.length());
		
		// Write the revision date of the keyword (in seconds)
		message.writeLong(m_Revision / 1000L);
		
		// Write the deleted flag
		message.writeBoolean(m_bDeleted);
	}


	/**
	 * Only the name goes out in the OEM form; ID, revision and deleted flag are not written.
	 */
	public void WriteAsOEMObject(OTPMessage message) throws IOException
	{
		// Write the name of the keyword
		message.writeInt(m_sName.length());
		message.writeString(m_sName, m_sName.length());
	}

	// Get database information
	public String GetPrimaryKey()
	{
		return m_uniqueID.toString();
	}

	public String GetTableName()
	{
		return OTPKeyword.GetOTPKeywordTableName();
	}

	public static String GetOTPKeywordTableName()
	{
		return "otpkeywords";
	}

	// Commit the object to the database
	public void CommitToDB()
	{
		String tableName = this.GetTableName();
		if(tableName.length() > 0)
		{
			try
			{
				// CheckInDB runs first so that InDB below decides between update and insert.
				if(!this.InDB()) 
					CheckInDB();
			
				if (OTPLocalDB.m_dbConnection != null)
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					
					// The name is encoded before it is placed inside the quoted SQL literal.
					String nameContent = OTPUtils.EncodeCharactersForSQL(this.GetName());
                    String deletedString = (m_bDeleted)? "1" : "0";

					if (this.InDB())
					{
						stmt.executeUpdate("update "+this.GetTableName()+" set "+
							"keywordName = '"+nameContent+"', "+
							"revision = "+Long.toString(m_Revision)+", "+
							"deleted = "+deletedString+' '+
                            "where id = "+this.GetPrimaryKey());
					}
					else
						stmt.execute("insert into "+this.GetTableName()+
							" values ("+this.GetPrimaryKey()+
							",'"+nameContent+"'"+
							","+Long.toString(m_Revision)+
							","+deletedString+")");
							
					stmt.close();
					stmt = null;
					
					// Set only when a connection existed; any exception leaves the InDB flag
					// unchanged.
					this.SetInDB(true);
				}
			}
			catch(Exception ex)
			{
				// Errors are printed and swallowed, so callers cannot tell whether the row was
				// written.
				ex.printStackTrace();
			}
		}
	}
}
