/*
 * Walks the rows of the user table and turns each one into an OTPUser, following the Enumeration
 * pattern. A constructor builds a select statement, and MakeResultSet runs it and keeps the
 * statement and result set in two fields that every other method shares. hasMoreElements moves the
 * cursor forward, so it must be called once before each nextElement or nextOldElement. Rows that
 * cannot be loaded come back as null rather than throwing, and close releases the statement and
 * result set.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

class OTPUserIterator implements Enumeration {

	OTPUserIterator(OTPLocalDB localdb, boolean orderNames,
			boolean bIncludeDeleted, boolean bExcludeGroups, boolean bUseOldDBFormat)
	throws Exception {
		// The single space keeps the SQL tokens apart when no filter applies. Excluding groups
		// while hiding deleted rows gives both conditions, excluding groups with deleted rows kept
		// gives only the userType test, and keeping groups gives only the visible test unless
		// deleted rows are included.
		String excludeString = " ";
		if (bExcludeGroups) {
			if (!bIncludeDeleted)
				excludeString = " where visible = 1 and userType <> 'Group' ";
			else
				excludeString = " where userType <> 'Group' ";
		} else
			if (!bIncludeDeleted)
				excludeString = " where visible = 1 ";
		String selectWhat;
		// The old format selects only the XML column, which nextOldElement parses for versions
		// below 8. The new format's first two columns, name and serverName, are what nextElement
		// reads.
		if (bUseOldDBFormat) {
			selectWhat = "objxmldata";
		} else {
			selectWhat = "name, serverName, id";
		}
		String selectStatement;
		// The only ordering offered is by id. Without it, the database's natural row order is
		// used.
		if (orderNames)
			selectStatement =
				new StringBuffer("select ").
					append(selectWhat).
					append(" from ").
					append(OTPUser.GetOTPUserTableName()).
					append(excludeString).
					append(" ORDER BY id ").
					toString();
		else
			selectStatement =
				new StringBuffer("select ").
					append(selectWhat).
					append(" from ").
					append(OTPUser.GetOTPUserTableName()).
					append(excludeString).
					toString();

		MakeResultSet(localdb, selectStatement);
	}

	/**
	 * Selects only visible users belonging to the server this process runs as, reading just name
	 * and serverName.
	 */
	OTPUserIterator(OTPLocalDB localdb) throws Exception {

		String selectStatement =
			new StringBuffer("select name, serverName from ").
				append(OTPUser.GetOTPUserTableName()).
				append(" where visible = 1 and serverName = '").
				append(OTPServer.GetServer().GetServerName()).
				append("'").
				toString();

		MakeResultSet(localdb, selectStatement);
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement)
	throws Exception {

		// With no connection, both fields stay null, and hasMoreElements then catches the failure
		// and returns false, so the iteration is empty.
		if (OTPLocalDB.m_dbConnection == null)
			return;

		try {
			m_statement = OTPLocalDB.m_dbConnection.createStatement();
			// execute returns true only when the first result is a result set. Otherwise
			// m_resultset stays null and nothing is enumerated.
			if (m_statement.execute(selectStatement))
				m_resultset = m_statement.getResultSet();
			else
				OTPUtils.Log("Select statement failed");
		} catch (SQLException se) {
			OTPUtils.Log(new StringBuffer("SQLException while getting resources from database: ").append(se.toString()).toString());
			throw (se);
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
			// This advances the cursor, so calling it twice in a row skips a record.
			result = m_resultset.next();
		} catch (Exception e) {
		}
		return result;
	}

	public Object nextElement() {
		OTPUser result = null;

		try {
			result =
				new OTPUser(
					OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),
					OTPUtils.DecodeCharactersForSQL(m_resultset.getString(2)));
			// The row supplies only the key; the full user is then loaded separately. A user that
			// is not found leaves InDB false and is returned as null.
			result.ReadFromDB();

			if (!result.InDB())
				result = null;
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public Object nextOldElement(int nVersion) {
		OTPUser result = null;

		try {
			// Before version 8 a row holds the whole user as serialized text in column 1, parsed
			// with the current database version. From version 8 on, name and server key an
			// old-format read.
			if (nVersion < 8) {
				result = new OTPUser();
                result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false,
                        OTPServer.GetServer().GetDBAccess().GetVersion());
			} else {
				result =
					new OTPUser(
						OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),
						OTPUtils.DecodeCharactersForSQL(m_resultset.getString(2)));
				result.ReadOldFormatFromDB(nVersion);

				if (!result.InDB())
					result = null;
			}
		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	private ResultSet m_resultset = null;
	private Statement m_statement = null;

}
