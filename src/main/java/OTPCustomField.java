/*
 * Holds one named custom field, identified by its field number and a type (contact or event), and
 * moves it between an XML string, a database row, a fixed-layout message and its own fields.
 * GetContents and SetContents go through the XMLElement helpers. ReadAsNeoObject and
 * WriteAsNeoObject share one field order in the message. The database methods build SQL from
 * GetTableName and GetPrimaryKey. CommitToDB calls CheckInDB first so that the in-database flag
 * decides between an update and an insert, while ReadFromDB looks up the row by number (and by
 * type outside version 9), so those must be set before calling it.
 */
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPCustomField extends DBObject {
    OTPCustomField() {
	super(6);

	// The revision is a millisecond timestamp taken at creation; Revised refreshes it the same
	// way.
	m_Revision = (new java.util.Date()).getTime();

	m_sName = new String();
	m_nFieldNum = 0;
	m_nFieldType = 0;
    }

    public boolean IsValid() {
	// Only the name decides validity, so a field numbered 0 with a non-empty name still counts as
	// valid.
	return m_sName.length() > 0;
    }

    public String GetName() {
	return m_sName;
    }

    public void SetName(String name) {
	m_sName = name;
    }

    public long GetRevision() {
	return m_Revision;
    }

    public void Revised() {
	m_Revision = (new java.util.Date()).getTime();
    }

    public int GetFieldNumber() {
	return m_nFieldNum;
    }

    public void SetFieldNumber(int nNum) {
	m_nFieldNum = nNum;
    }

    public short GetFieldType() {
	return m_nFieldType;
    }

    public void SetFieldType(short nNum) {
	m_nFieldType = nNum;
    }

    public String GetContents() {
	XMLString ds = new XMLString("customfield");

	GetCustomFieldContents(new XMLElement(ds.GetRootElement()));

	return ds.toString();
    }

    public void GetCustomFieldContents(XMLElement intoElement) {
	intoElement.SetAttribute("number", m_nFieldNum);
	intoElement.SetAttribute("name", m_sName);
	intoElement.SetAttribute("revision", m_Revision);
	intoElement.SetAttribute("type", m_nFieldType);
    }

    /**
     * Unlike the XMLElement variant, this DOM form carries only number and name, leaving revision
     * and type out.
     */
    public void GetCustomFieldContents(Element intoElement) {
	intoElement.setAttribute("number", Integer.toString(m_nFieldNum));
	intoElement.setAttribute("name", m_sName);
    }

    public void SetContents(String newContent, boolean bImport,
			    int nVersion) {
	XMLString ds = new XMLString();

	ds.parse(newContent);

	SetCustomFieldContents(new XMLElement(ds.GetRootElement()));
    }

    /**
     * Reads the attribute names written by the XMLElement variant of GetCustomFieldContents, so a
     * GetContents then SetContents round trip restores all four fields.
     */
    public void SetCustomFieldContents(XMLElement fromElement) {
	m_nFieldNum = fromElement.GetAttributeAsInteger("number");
	m_sName = fromElement.GetAttribute("name");
	m_Revision = fromElement.GetAttributeAsLong("revision");
	m_nFieldType = fromElement.GetAttributeAsShort("type");
    }

    public void SetContents(ResultSet rs) throws SQLException {
	// Column positions follow the insert in CommitToDB: id, revision, name, type.
	m_nFieldNum = rs.getInt(1);
	m_Revision = rs.getLong(2);
	// Names are stored after EncodeCharactersForSQL in CommitToDB and are decoded here to match.
	m_sName = OTPUtils.DecodeCharactersForSQL(rs.getString(3));
	// the type column only exists in databases newer than version 9
	if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9) {
	    // On databases at version 9 or older the type keeps its previous value, which is 0 for a
	    // freshly constructed field.
	    m_nFieldType = rs.getShort(4);
	}
    }

    public String toString() {
	return this.GetContents();
    }

    public void ReadAsNeoObject(OTPMessage message) throws IOException {
	// version, ignored
	message.readInt();
	m_nFieldNum = message.readInt();
	// The name takes the fixed width kCustomFieldNameLen (15) in the message, the same width
	// WriteAsNeoObject writes.
	m_sName = message.readString(OTPCustomField.kCustomFieldNameLen);
	// No revision is taken from the message; the field is stamped with the local time instead.
	m_Revision = (new java.util.Date()).getTime();

	// unused value, skipped
	message.readLong();

	m_nFieldType = message.readShort();
    }

    public void WriteAsNeoObject(OTPMessage message) throws IOException {
	message.writeInt(OTPCustomField.kCustomFieldVersion);
	message.writeInt(m_nFieldNum);
	message.writeString(m_sName, OTPCustomField.kCustomFieldNameLen);
	// Revision goes out in seconds, so 5,432 ms is written as 5 and the remainder is dropped.
	message.writeLong(m_Revision / 1000);
	message.writeShort(m_nFieldType);
    }

    public String GetPrimaryKey() {
	// The number alone forms the key; the SQL below also matches the type column to tell contact
	// and event fields apart.
	return Integer.toString(m_nFieldNum);
    }

    public String GetTableName() {
	return OTPCustomField.GetOTPCustomFieldTableName();
    }

    public static String GetOTPCustomFieldTableName() {
	return "otpcustomfields";
    }

    /**
     * Sets the in-database flag from whether a matching row exists; once the flag is true, later
     * calls return at once without querying.
     */
    public void CheckInDB() {
	// local check, don't bother if
	// the custom field is already in the database
	if (InDB()) {
	    return;
	}

	if (OTPLocalDB.m_dbConnection != null) {
	    try {
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		String stmtString;

		// Version 9 tables are matched by id alone; every other version also matches the type.
		if (OTPServer.GetServer().GetDBAccess().GetVersion()
			== 9) {
		    stmtString = (new StringBuffer("select id from ")).append(
			    GetTableName()).append(" where id = ").append(
			    GetPrimaryKey()).toString();
		} else {
		    stmtString = (new StringBuffer(
			    "select id from ")).append(GetTableName())
			    .append(
			    " where id = ").append(GetPrimaryKey()).
			    append(
			    " and type = ").append(Short.toString(
			    m_nFieldType)).toString();
		}
		if (stmt.execute(stmtString)) {
		    ResultSet rs = stmt.getResultSet();
		    // rs.next() is true when at least one row matched.
		    SetInDB(rs.next());
		} else {
		    // this shouldn't happen
		    OTPUtils.Log("Select statement failed");
		}
		stmt.close();
		stmt = null;
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    public void RemoveFromDB() {
	if (OTPLocalDB.m_dbConnection != null) {
	    try {
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		// Update the database rep.
		stmt.executeUpdate((new StringBuffer("delete from ")).append(
			GetTableName()).append(" where id = ").append(
			GetPrimaryKey()).append(" and type = ").append(
			Short.toString(m_nFieldType)).toString());
		stmt.close();
		stmt = null;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    public void CommitToDB() {
	String tableName = GetTableName();

	if (tableName.length() > 0) {
	    try {
		// Checking first means a field whose row already exists is updated rather than inserted a
		// second time.
		if (!this.InDB()) {
		    CheckInDB();
		}

		if (OTPLocalDB.m_dbConnection != null) {
		    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		    String nameContent = OTPUtils.EncodeCharactersForSQL(
			    m_sName);

		    // Update when the row exists, otherwise insert with columns in the order
		    // SetContents(ResultSet) reads them back.
		    if (this.InDB()) {
			// Update the database rep.
			stmt.executeUpdate((new StringBuffer("update ")).append(
				GetTableName()).append(" set revision = ").
				append(Long.toString(m_Revision)).append(
				", name = '").append(
				nameContent).append(
				"' where id = ").append(GetPrimaryKey()).append(
				" and type = ").append(Short.toString(
				m_nFieldType)).toString());
		    } else {
			// Insert the new custom field instead
			stmt.execute((new StringBuffer("insert into ")).append(
				GetTableName()).append(" values (").append(
				GetPrimaryKey()).append(",").append(Long.
				toString(m_Revision)).append(", '").append(
				nameContent).append("', ").append(Short.toString(
				m_nFieldType)).append(")").toString());
		    }
		    stmt.close();
		    stmt = null;

		    // Marked present after either statement so later commits take the update path.
		    SetInDB(true);
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    public void ReadFromDB() {
	if (OTPLocalDB.m_dbConnection != null) {
	    try {
		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
		String stmtString;

		if (OTPServer.GetServer().GetDBAccess().GetVersion()
			== 9) {
		    stmtString = (new StringBuffer("select * from ")).append(
			    GetTableName()).append(" where id = ").append(
			    GetPrimaryKey()).toString();
		} else {
		    stmtString = (new StringBuffer(
			    "select * from ")).append(GetTableName()).append(
			    " where id = ").append(GetPrimaryKey()).append(
			    " and type = ").append(Short.toString(
			    m_nFieldType)).toString();
		}
		if (stmt.execute(stmtString)) {
		    ResultSet rs = stmt.getResultSet();
		    // When no row matches, the in-database flag and all fields stay as they were.
		    if (rs.next()) {
			SetInDB(true);

			SetContents(rs);
		    }
		    rs.close();
		} else {
		    // this shouldn't happen
		    OTPUtils.Log("Select statement failed");
		}
		stmt.close();
		stmt = null;
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    private long m_Revision;

    private String m_sName;

    private int m_nFieldNum;

    private short m_nFieldType;

    private final static int kCustomFieldVersion = 1;

    private final static int kCustomFieldNameLen = 15;

    /**
     * Type values stored in m_nFieldType and compared in the SQL type conditions.
     */
    public final static short kContactCustomField = 0;

    public final static short kEventCustomField = 1;
}
