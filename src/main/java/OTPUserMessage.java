/*
 * Holds one message between users: sender, subject, recipients, body, three timestamps and an
 * integer id. It converts these among four forms: an XML string via XMLString, a DOM element with
 * formatted dates, a binary OTPMessage stream in fixed field order, and a row of the otpmessages
 * table. CommitToDB inserts or updates the row depending on InDB. SetContents(ResultSet) reads a
 * row back in the same positional column order the insert writes: id, created, modified, received,
 * sender, subject, recipients, message. Text stored in the table passes through
 * EncodeCharactersForSQL on write and DecodeCharactersForSQL on read.
 */
import com.ibm.icu.text.SimpleDateFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPUserMessage extends DBObject {

	OTPUserMessage() {
		super(2);
	}
	
	/**
	 * All three dates default to the time of construction. SetContents(ResultSet) changes these
	 * same Date objects in place with setTime.
	 */
	private Date m_Created = new Date();
	private Date m_Modified = new Date();
	private Date m_Received = new Date();
	private String m_Sender, m_Subject, m_Recipients;
	private String m_Message;
	private UniqueID m_uniqueID = new UniqueID();

	/**
	 * Reads the fields from a binary import stream through ReadAsNeoObject. On any exception it
	 * only prints it, so fields not yet read keep their defaults: the current time for dates and
	 * null for strings.
	 */
	OTPUserMessage(DataInputStream importStream) {
		super(2);
		try {
			OTPMessage dummyMsg = new OTPMessage(importStream, true);
			ReadAsNeoObject(dummyMsg);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public String toString() {
		return (GetContents());
	}

	public Date GetCreationDate() {
		return (m_Created);
	}

	public String GetSubject() {
		return m_Subject;
	}

	public void SetSubject(String newSubject) {
		m_Subject = newSubject;
	}

	public String GetSender() {
		return m_Sender;
	}

	public void SetSender(String newSender) {
		m_Sender = newSender;
	}

	public String GetRecipients() {
		return m_Recipients;
	}

	public void SetRecipients(String recipients) {
		m_Recipients = recipients;
	}

	public String GetMessage() {
		return m_Message;
	}

	public void SetMessage(String newMessage) {
		m_Message = newMessage;
	}

	public int GetUniqueID() {
		return (m_uniqueID.GetUniqueID());
	}

	public void SetUniqueID(int id) {
		m_uniqueID = new UniqueID(id);
	}

	/**
	 * Builds an XML document with root element "message" that carries every field as an attribute;
	 * toString returns this too.
	 */
	public String GetContents() {
		// create XML document & root element (message)
		XMLString ds = new XMLString("message");
		// fill up the root element with the fields of the message
		GetMessageContents(new XMLElement(ds.GetRootElement()));

		return (ds.toString());
	}

	public void GetMessageContents(XMLElement intoElement) {
		intoElement.SetAttribute("sender", m_Sender);
		intoElement.SetAttribute("subject", m_Subject);
		intoElement.SetAttribute("recipients", m_Recipients);
		// Encoding the line endings lets a multi-line body survive inside an attribute value.
		// SetMessageContents reverses this with DecodeLineEndings.
		intoElement.SetAttribute("message", OTPUtils.EncodeLineEndings(m_Message));
		intoElement.SetAttribute("created", m_Created);
		intoElement.SetAttribute("modified", m_Modified);
		intoElement.SetAttribute("received", m_Received);
		intoElement.SetAttribute("id", GetUniqueID());
	}

	/**
	 * Unlike the XMLElement variant, this one writes no modified attribute and leaves the body's
	 * line endings as they are. Dates are formatted with the caller's format instead of being
	 * passed as Date values.
	 */
	public void GetMessageContents(
		Element intoElement,
		SimpleDateFormat dateFormat) {

		intoElement.setAttribute("sender", m_Sender);
		intoElement.setAttribute("subject", m_Subject);
		intoElement.setAttribute("recipients", m_Recipients);
		intoElement.setAttribute("message", m_Message);
		intoElement.setAttribute("created", dateFormat.format(m_Created));
		intoElement.setAttribute("received", dateFormat.format(m_Received));
		intoElement.setAttribute("id", Integer.toString(GetUniqueID()));
	}
	public void SetContents(String newContent, boolean bImport,
			int nVersion) {
		// parse the XML in newContent
		XMLString ds = new XMLString();
		// Parses the XML and then reads every field from the root element's attributes, as
		// GetContents wrote them.
		ds.parse(newContent);

		SetMessageContents(new XMLElement(ds.GetRootElement()));
	}

	public void SetMessageContents(XMLElement fromElement) {

		m_Received = fromElement.GetAttributeAsDate("received");
		m_Modified = fromElement.GetAttributeAsDate("modified");
		m_Created = fromElement.GetAttributeAsDate("created");

		m_Sender = fromElement.GetAttribute("sender");
		m_Subject = fromElement.GetAttribute("subject");
		m_Recipients = fromElement.GetAttribute("recipients");
		m_Message = OTPUtils.DecodeLineEndings(fromElement.GetAttribute("message"));

		// The id is rebuilt from the attribute's string form.
		m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
	}
	
	/**
	 * The result set must already be positioned on a row whose columns follow the insert order.
	 * For example, a row starting 5, 1000, 2000, 3000 gives id 5, created at 1000 ms, modified at
	 * 2000 ms and received at 3000 ms after the epoch.
	 */
	public void SetContents(ResultSet rs) throws SQLException {
		m_uniqueID = new UniqueID(rs.getInt(1));

		m_Created.setTime(rs.getLong(2));
		m_Modified.setTime(rs.getLong(3));
		m_Received.setTime(rs.getLong(4));

		m_Sender = OTPUtils.DecodeCharactersForSQL(rs.getString(5));
		m_Subject = OTPUtils.DecodeCharactersForSQL(rs.getString(6));
		m_Recipients = OTPUtils.DecodeCharactersForSQL(rs.getString(7));
		m_Message = OTPUtils.DecodeCharactersForSQL(rs.getString(8));
	}

	//	----------------------------------------------------------
	//	convenience methods for neo version compatability
	//	----------------------------------------------------------

	public void WriteAsNeoObject(OTPMessage message) throws IOException {
		// The writes must stay in the same order and with the same size arguments as
		// ReadAsNeoObject: version int, three longs, two sized strings, then two blobs.
		message.writeInt(1); // class version
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Created)); // creation date
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Modified)); // modification date
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_Received)); // receipt date
		message.writeString(m_Sender, 256); // sender
		message.writeString(m_Subject, 32); // subject
		message.writeNeoBlob(m_Recipients); // recipients
		message.writeNeoBlob(m_Message); // message
	}

	public void ReadAsNeoObject(OTPMessage message) throws IOException {
		// The version value is read only to keep the stream aligned; it does not change how the
		// remaining fields are read.
		message.readInt(); // class version
		m_Created = OTPUtils.DateFromClientTime(message.readLong()); // creation date
		m_Modified = OTPUtils.DateFromClientTime(message.readLong()); // modification date
		m_Received = OTPUtils.DateFromClientTime(message.readLong()); // receipt date
		m_Sender = message.readString(256); // sender
		m_Subject = message.readString(32); // subject
		m_Recipients = message.readNeoBlob(); // recipients
		m_Message = message.readNeoBlob();
	}

	////////////////////////////////////////////////////////////////////
	//
	// database methods
	//
	////////////////////////////////////////////////////////////////////
	public String GetPrimaryKey() {
		// The id's string form is pasted straight into the update's where clause and the insert's
		// values list.
		return m_uniqueID.toString();
	}

	public String GetTableName() {
		return GetOTPUserMessageTableName();
	}

	public static String GetOTPUserMessageTableName() {
		return "otpmessages";
	}

	/**
	 * Skips everything when the table name is empty. Exceptions are printed, not rethrown, so the
	 * caller cannot tell whether the write succeeded.
	 */
	public void CommitToDB() {

		String tableName = GetTableName();

		if (tableName.length() > 0) {
			try {
				// not in database, yet, create a new
				// entry where we can update the entries with update()
				if (!InDB())
					CheckInDB();

				if (OTPLocalDB.m_dbConnection != null) {
					PreparedStatement stmt;

					String senderContent = OTPUtils.EncodeCharactersForSQL(m_Sender);
					String subjectContent = OTPUtils.EncodeCharactersForSQL(m_Subject);
					String recipientsContent = OTPUtils.EncodeCharactersForSQL(m_Recipients);
					String messageContent = OTPUtils.EncodeCharactersForSQL(m_Message);

					if (InDB()) {
						stmt = OTPLocalDB.m_dbConnection.prepareStatement(
							new StringBuffer("update ").
								append(GetTableName()).
								append(" set created = ?, modified = ?, received = ?").
								append(", sender = ?, subject = ?, recipients = ?, message = ?").
								append(" where id = ").
								append(GetPrimaryKey()).
								toString());
						// Dates are stored as epoch milliseconds from getTime, which
						// SetContents(ResultSet) restores with setTime.
						stmt.setLong(1, m_Created.getTime());
						stmt.setLong(2, m_Modified.getTime());
						stmt.setLong(3, m_Received.getTime());
						stmt.setString(4, senderContent);
						stmt.setString(5, subjectContent);
						stmt.setString(6, recipientsContent);
						stmt.setString(7, messageContent);
						stmt.executeUpdate();
					} else {
						// The insert names no columns, so it depends on the table's column order:
						// the id literal first, then seven placeholders.
						stmt = OTPLocalDB.m_dbConnection.prepareStatement(
							new StringBuffer("insert into ").
								append(GetTableName()).
								append(" values (").
								append(GetPrimaryKey()).
								append(", ?, ?, ?, ?, ?, ?, ?)").
								toString());
						stmt.setLong(1, m_Created.getTime());
						stmt.setLong(2, m_Modified.getTime());
						stmt.setLong(3, m_Received.getTime());
						stmt.setString(4, senderContent);
						stmt.setString(5, subjectContent);
						stmt.setString(6, recipientsContent);
						stmt.setString(7, messageContent);
						stmt.execute();
					}

					stmt.close();
					stmt = null;
					// Once marked, later commits take the update branch instead of inserting
					// again.
					SetInDB(true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
