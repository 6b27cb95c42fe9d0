import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

// This is the object that holds label colors attached to a timeline tag
public class OTPLabel extends DBObject
{
	// Label attributes
	private long m_Revision;							// Revision time
	private String m_sName;								// Name
	private UniqueID m_uniqueID = new UniqueID();		// ID
	private boolean m_bDeleted;						// Deleted flag
	private boolean m_bEditable;						// Is this editable?
	

	// Color
	private int m_colorRed;
	private int m_colorGreen;
	private int m_colorBlue;
		
    private final static int kLabelVersion = 1;       // what version of the label are we at?
	
	public OTPLabel()
	{
        super(8);
        m_sName = new String();
		m_Revision = new Date().getTime();
		m_colorRed = 0;
		m_colorGreen = 0;
		m_colorBlue = 0;
		m_bDeleted = false;
		m_bEditable = true;
    }
    
    public OTPLabel(String name, String rgbColor)
	{
        super(8);
        
		m_Revision = new Date().getTime();
		m_sName	= name;
		SetColor(rgbColor);
		m_bDeleted = false;
		m_bEditable = true;
    }
    
    public OTPLabel(EventLabel oldLabel)
	{
        super(8);
        
		m_Revision = new Date().getTime();
		m_sName = oldLabel.GetLabelName();
		// Shifting right by 8 keeps the high byte of each old component, e.g. 0xFF00 becomes 0xFF,
		// giving 255.
		m_colorRed = oldLabel.m_labelColorRed >> 8;			// The old color values are converted
		m_colorGreen = oldLabel.m_labelColorGreen >> 8;		// to the new system by a bitshift
		m_colorBlue = oldLabel.m_labelColorBlue >> 8;		// by 8 bits.
		m_bDeleted = false;
		m_bEditable = true;
    }
    
    public boolean IsDeleted()				{ return m_bDeleted; }
	public void Delete()					{ m_bDeleted = true; }
	public void Restore()					{ m_bDeleted = false; }
	
	public boolean IsEditable()				{ return m_bEditable; }
	public void SetEditable(boolean bEdit)	{ m_bEditable = bEdit; }
	
	/**
	 * Compares name, ID and color; the deleted, editable and revision fields are ignored. hashCode
	 * is not overridden to match.
	 */
	public boolean equals(Object other)
	{
		if (other != null  &&  other instanceof OTPLabel)
		{
			if (m_sName.equals(((OTPLabel)other).GetName()) &&
				GetUniqueID() == ((OTPLabel)other).GetUniqueID() &&
				m_colorRed == ((OTPLabel)other).GetRed() &&
				m_colorBlue == ((OTPLabel)other).GetBlue() &&
				m_colorGreen == ((OTPLabel)other).GetGreen() )
				{
					return true;
				}
				else
				{
					return false;
				}
		}
		else
			return false;
	}
	
	// Is this Label valid?
	public boolean IsValid()
	{
		return ( (m_sName.length() > 0)? true : false );
	}

	// Get/set Name
	public String GetName() { return m_sName; }
	public void SetName(String name) { m_sName = name; }
	
	public int GetRed()		{ return m_colorRed; }
	public int GetGreen()	{ return m_colorGreen; }
	public int GetBlue()	{ return m_colorBlue; }
	
	/**
	 * Expects at least six hex digits with no leading "#"; "1A2B3C" gives 26, 43, 60. Shorter
	 * strings throw StringIndexOutOfBoundsException, and non-hex text throws
	 * NumberFormatException.
	 */
	public void SetColor(String rgbColor)			// (RRGGBB)
	{
		String tempColor = rgbColor.substring(0, 2);
		m_colorRed = Integer.parseInt(tempColor, 16);
		tempColor = rgbColor.substring(2, 4);
		m_colorGreen = Integer.parseInt(tempColor, 16);
		tempColor = rgbColor.substring(4, 6);
		m_colorBlue = Integer.parseInt(tempColor, 16);
	}

	// Get/set revision
	public long GetRevision() { return m_Revision; }
	public void Revised() { m_Revision = new Date().getTime(); }

	// Get/set unique ID
	public int GetUniqueID() { return m_uniqueID.GetUniqueID(); }
	public void SetUniqueID(int id) { m_uniqueID = new UniqueID(id); }

	// Get the contents of the Label
	public String GetContents()
	{
	    // Get the property within an XMLString
        XMLString ds = new XMLString("label");
        this.GetLabelContents(new XMLElement(ds.GetRootElement()));
	    
	    // return the string version
	    return ds.toString();
	}
	
    public void GetLabelContents(XMLElement intoElement)
	{
	    intoElement.SetAttribute("labelid", m_uniqueID.GetUniqueID());
	    intoElement.SetAttribute("name", m_sName);
		intoElement.SetAttribute("red", m_colorRed);
		intoElement.SetAttribute("green", m_colorGreen);
		intoElement.SetAttribute("blue", m_colorBlue);
		intoElement.SetAttribute("revision", m_Revision);
		intoElement.SetAttribute("deleted", m_bDeleted);
		intoElement.SetAttribute("editable", m_bEditable);
	}
	
	public String GetColorString()
	{
		// Pads each component to two digits, e.g. 5, 128, 255 becomes "0580ff"; the result is
		// lowercase and assumes values from 0 to 255.
		String rgb = new String( ((m_colorRed < 16) ? "0" : "") +
			Integer.toHexString(m_colorRed) +
			((m_colorGreen < 16) ? "0" : "") +
			Integer.toHexString(m_colorGreen) +
			((m_colorBlue < 16) ? "0" : "") +
			Integer.toHexString(m_colorBlue)
	    );

		return rgb;
	}
	
	// Get into an dom element
    public void GetLabelContents(Element intoElement)
	{
		String rgb = GetColorString();
		
        intoElement.setAttribute("name", m_sName);
		// The DOM form uses a hex color and "id", while the XMLElement form uses decimal red,
		// green and blue and "labelid".
		intoElement.setAttribute("color", rgb);
		intoElement.setAttribute("id", Integer.toString(m_uniqueID.GetUniqueID()));
	}

	// Get them in a tab format for exporting
	String GetWithTabs()
	{
		// The unique ID, revision and flags are not part of the tab export.
		StringBuffer exportBuf = new StringBuffer();
		
		// Write out the name, red, green, and blue fields separated by tabs
		exportBuf.append( m_sName );
		exportBuf.append( '\t' );
		exportBuf.append( m_colorRed );
		exportBuf.append( '\t' );
		exportBuf.append( m_colorGreen );
		exportBuf.append( '\t' );
		exportBuf.append( m_colorBlue );

		return(exportBuf.toString());
	}
	
	// Set the contents from an XML string
	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
	    // Parse the string and get the root
	    XMLString ds = new XMLString();
	    ds.parse(newContent);
	    
	    // Set the label contents
        this.SetLabelContents(new XMLElement(ds.GetRootElement()));
	}

    public void SetLabelContents(XMLElement fromElement)
    {
	    m_uniqueID = new UniqueID(fromElement.GetAttribute("labelid"));
	    m_sName = fromElement.GetAttribute("name");
		m_colorRed = fromElement.GetAttributeAsInteger("red");
		m_colorGreen = fromElement.GetAttributeAsInteger("green");
		m_colorBlue = fromElement.GetAttributeAsInteger("blue");
        m_Revision = fromElement.GetAttributeAsLong("revision");
        m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
        
        // The editable flag is only read in the OEM version
        if (OTPServer.GetServer().OEMVersion())
        {
	        m_bEditable = fromElement.GetAttributeAsBoolean("editable");
        }
    }
	
	// Set contents from a resultset element
	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns by position: id, name, red, green, blue, revision, deleted, then editable; this
		// must match the insert order in CommitToDB.
		m_uniqueID = new UniqueID(rs.getInt(1));
		m_sName    = OTPUtils.DecodeCharactersForSQL(rs.getString(2));
		m_colorRed = rs.getInt(3);
		m_colorGreen = rs.getInt(4);
		m_colorBlue = rs.getInt(5);
		m_Revision = rs.getLong(6);
		m_bDeleted = rs.getBoolean(7);
        // Only databases above version 9 have the editable column; older ones leave the flag at
        // its default.
        if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
		    m_bEditable = rs.getBoolean(8);
	}

	// Convert to string
	public String toString()
	{
		return GetContents();
	}

	/**
	 * Field order must mirror WriteAsNeoObject. The editable flag is never sent, so it keeps its
	 * current value.
	 */
	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// Skip the label version
		message.readInt();
		m_uniqueID = new UniqueID(message.readInt());
		int nLen = message.readInt();
		m_sName = message.readString(nLen);
		
		int red = message.readInt();
		m_colorRed = red;
		
		int green = message.readInt();
		m_colorGreen = green;
		
		int blue = message.readInt();
		m_colorBlue = blue;

		// The sent revision is skipped; the revision becomes the current time
		message.readLong();
		// The received revision is dropped and replaced with the local time in milliseconds.
		m_Revision = new Date().getTime();
		m_bDeleted = message.readBoolean();
	}

	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		// Write the label version
		message.writeInt(kLabelVersion);
	
		// Write the unique ID of the label
		message.writeInt(m_uniqueID.GetUniqueID());
		
		// Write the name of the label
		message.writeInt(m_sName.length());
		message.writeString(m_sName, m_sName.length());

		message.writeInt(m_colorRed);
		message.writeInt(m_colorGreen);
		message.writeInt(m_colorBlue);

		// Write the revision date of the label (in seconds)
		message.writeLong(m_Revision / 1000L);
		
		// Write the deleted flag
		message.writeBoolean(m_bDeleted);
	}

	public void WriteAsOEMObject(OTPMessage message) throws IOException
	{
		// Write the name of the label
		message.writeInt(m_sName.length());
		message.writeString(m_sName, m_sName.length());
		
		// Write the RGB color values
		String sRGB = Integer.toString(m_colorRed) + "," + Integer.toString(m_colorGreen) + "," + Integer.toString(m_colorBlue);
		message.writeInt(sRGB.length());
		message.writeString(sRGB, sRGB.length());
	}

	// Get database information
	public String GetPrimaryKey()
	{
		return m_uniqueID.toString();
	}

	public String GetTableName()
	{
		return OTPLabel.GetOTPLabelTableName();
	}

	public static String GetOTPLabelTableName()
	{
		return "otplabels";
	}

	// Commit the object to the database
	public void CommitToDB()
	{
		String tableName = this.GetTableName();
		if(tableName.length() > 0)
		{
			try
			{
				if(!this.InDB()) 
					CheckInDB();
			
				if (OTPLocalDB.m_dbConnection != null)
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					
					String nameContent = OTPUtils.EncodeCharactersForSQL(this.GetName());
                    String deletedString = (m_bDeleted)? "1" : "0";
				    String editableString = (m_bEditable)? "1" : "0";
				    

					// The update also sets the editable column, so it assumes the newer table
					// layout.
					if (this.InDB())
					{
						stmt.executeUpdate("update "+this.GetTableName()+" set "+
							"labelName = '"+nameContent+"', "+
							"colorRed = "+Integer.toString(m_colorRed)+", "+
							"colorGreen = "+Integer.toString(m_colorGreen)+", "+
							"colorBlue = "+Integer.toString(m_colorBlue)+", "+
							"revision = "+Long.toString(m_Revision)+", "+
							"deleted = "+deletedString+", "+
							"editable = "+editableString+' '+
                            "where id = "+this.GetPrimaryKey());
					}
					else
						stmt.execute("insert into "+this.GetTableName()+
							" values ("+this.GetPrimaryKey()+
							",'"+nameContent+"'"+
							","+Integer.toString(m_colorRed)+
							","+Integer.toString(m_colorGreen)+
							","+Integer.toString(m_colorBlue)+
							","+Long.toString(m_Revision)+
							","+deletedString+
							","+editableString+")");
							
					stmt.close();
					stmt = null;
					
					this.SetInDB(true);
				}
			}
			catch(Exception ex)
			{
				// Failures are printed only; the object stays marked as not in the database.
				ex.printStackTrace();
			}
		}
	}
}
