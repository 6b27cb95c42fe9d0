/*
 * Enumerates rows of the otpmessages table as OTPUserMessage objects, either all rows or only
 * those whose recipients contain a given name. Each constructor runs its query and keeps the
 * statement and result set in fields. hasMoreElements advances the cursor, the next methods build
 * a message from the current row, and close releases both. With no database connection the fields
 * stay null and the enumeration is empty.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

class OTPUserMessageIterator implements Enumeration {

	OTPUserMessageIterator(OTPLocalDB localdb, boolean bUseOldDBFormat) throws Exception {
		if (OTPLocalDB.m_dbConnection == null)
			return;

		try {
			m_statement = OTPLocalDB.m_dbConnection.createStatement();
			String selectString;
			// The old format reads only the XML column for nextOldElement. select * supplies the
			// full row in table column order, which SetContents(ResultSet) reads by position.
			if (bUseOldDBFormat)
				selectString = new StringBuffer("select objxmldata from ").append(OTPUserMessage.GetOTPUserMessageTableName()).toString();
			else
				selectString =  new StringBuffer("select * from ").append(OTPUserMessage.GetOTPUserMessageTableName()).toString();
			if (m_statement.execute(selectString))
				m_resultset = m_statement.getResultSet();
			else
				System.err.println("Select statement failed");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw (ex);
		}
	}

	OTPUserMessageIterator(OTPLocalDB localdb, String foruser) throws Exception {
		if (OTPLocalDB.m_dbConnection == null)
			return;

		try {
			String selectString = new StringBuffer("select * from ").append(OTPUserMessage.GetOTPUserMessageTableName()).append(" where recipients like ?").toString();
			// the user name is bound as a parameter rather than pasted into the SQL
			PreparedStatement prepared = OTPLocalDB.m_dbConnection.prepareStatement(selectString);
			m_statement = prepared;
			// This is a substring match, so "ann" also matches recipients such as "joanne". Any %
			// or _ in the name acts as a wildcard too.
			prepared.setString(1, "%" + foruser + "%");
			if (prepared.execute())
				m_resultset = m_statement.getResultSet();
			else
				System.err.println("Select statement failed");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw (ex);
		}
	}

	public void close() {
		try {
			m_resultset.close();
			m_resultset = null;

			m_statement.close();
			m_statement = null;
		} catch (Exception e) {
		}
	}

	public boolean hasMoreElements() {
		boolean result = false;
		try {
			// Each call moves to the next row, so it must be called exactly once before each
			// element is read.
			result = m_resultset.next();
		} catch (Exception e) {
		}
		return result;
	}

	public Object nextElement() {
		OTPUserMessage result = null;

		try {
			result = new OTPUserMessage();
			// Any read error yields null, so callers must expect null elements.
			result.SetContents(m_resultset);
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public Object nextOldElement() {
		OTPUserMessage result = null;

		try {
			result = new OTPUserMessage();
			// Parses the stored XML with the current database version.
			result.SetContents(
				OTPUtils.DecodeCharactersForSQL(
					m_resultset.getString(1)),
						false,
						OTPServer.GetServer().GetDBAccess().GetVersion());
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	private ResultSet m_resultset = null;
	private Statement m_statement = null;

}
