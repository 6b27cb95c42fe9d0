/*
 * Runs a query on the permission slip table and hands its rows out as permission slips through
 * Enumeration. Each constructor picks the query, binding encoded names as parameters, and
 * MakeResultSet runs it and keeps the statement and result set. Callers must call hasMoreElements
 * before each nextElement, because only hasMoreElements moves the cursor, and they call close when
 * done. Errors while iterating are swallowed and show up as false or null.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

/**
* OTPPermissionSlipIterator class.
* <p>
* Iterates through each permission slip that this person has
*/
class OTPPermissionSlipIterator implements Enumeration {
	// This constructor is used to load in the old database format.
	OTPPermissionSlipIterator(OTPLocalDB localdb, boolean bUseOldDBFormat)  throws Exception { 
		// Old-format rows hold a single XML column and are read with nextOldElement; the full rows
		// are read with nextElement.
		if (bUseOldDBFormat) {
			String	selectString;
			
			selectString = "select objxmldata from " + OTPPermissionSlip.GetOTPPermissionSlipTableName();
			MakeResultSet(localdb, selectString);
		} else {
			String	selectString;
			
			selectString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName();
			MakeResultSet(localdb, selectString);
		}	
	}
		
	// This iterator iterates through every permission slip in the table.
	OTPPermissionSlipIterator(OTPLocalDB localdb) throws Exception { 
		String	selectString;
		
		selectString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName();
		MakeResultSet(localdb, selectString);
	}

	// This iterator iterates through all the permission slips granted to the given user.
	OTPPermissionSlipIterator(OTPLocalDB localdb, OTPName user) throws Exception { 
		// Names are encoded the same way CommitToDB encodes them when writing permUser and
		// permOwner, so the comparison matches the stored text.
		String userContent= OTPUtils.EncodeCharactersForSQL(user.toString());
		
		String selectString = new String("select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permUser = ?");
		MakeResultSet(localdb, selectString, new String[] { userContent });
	}

	// This iterator iterates through the permission slips the owner gives to the given user,
	// or to anybody else when no user is given.
	OTPPermissionSlipIterator(OTPLocalDB localdb, OTPName owner, OTPName user) throws Exception {
		String selectString;
		String ownerContent = OTPUtils.EncodeCharactersForSQL(owner.toString());
		
		if (user != null) {
			String userContent= OTPUtils.EncodeCharactersForSQL(user.toString());		
			selectString = new String("select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = ? and " +
										"permUser = ?");
			MakeResultSet(localdb, selectString, new String[] { ownerContent, userContent });
		} else {
			// Without a user, the owner's own slip, where owner equals user, is left out.
			selectString = new String("select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = ? and " +
					"permOwner <> permUser");			
			MakeResultSet(localdb, selectString, new String[] { ownerContent });
		}
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception {
		MakeResultSet(localdb, selectStatement, new String[0]);
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement, String[] params) throws Exception {
		// Without a connection, m_resultset stays null, and hasMoreElements then returns false
		// because the exception it causes is caught.
		if (OTPLocalDB.m_dbConnection != null) {
			try {
				PreparedStatement ps = OTPLocalDB.m_dbConnection.prepareStatement(selectStatement);
				// The statement is kept before it runs so close can release it.
				m_statement = ps;
				for (int i = 0; i < params.length; i++) {
					// JDBC parameter indexes start at 1.
					ps.setString(i + 1, params[i]);
				}
				if (ps.execute()) {
						m_resultset = ps.getResultSet();
				} else {
					OTPUtils.Log("Select statement failed");
				}
			} catch (Exception ex) { 
				ex.printStackTrace();
				// The exception is rethrown so the constructor fails instead of yielding an empty
				// iterator.
				throw ex;
			}
		}
	}

	public void close()
	{
		try {
			m_resultset.close();
			m_resultset = null;
			m_statement.close();
			m_statement = null;
		}
		catch (Exception e) { }
	}
	
	public boolean hasMoreElements()
	{
		boolean result = false;
		try {
			// Each call advances the cursor, so calling it twice without nextElement skips a row.
			result = m_resultset.next();
		}
		catch (Exception e) { }
		return result;
	}

	public Object nextElement() {
		OTPPermissionSlip slip;
		
		slip = null;
		
		try {
			slip = new OTPPermissionSlip();
			// SetContents reads the columns by position, so the table's column order matters. A
			// row that fails to load yields null instead of throwing.
			slip.SetContents(m_resultset);
		}
		catch (Exception e) {
			slip = null;
		}
		return slip;
	}

	public Object nextOldElement()	{
		OTPPermissionSlip slip;
		
		slip = null;
		
		try {
			slip = new OTPPermissionSlip();
			slip.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),
				     false, OTPServer.GetServer().GetDBAccess().GetVersion()); 
		} catch (Exception e) {
				slip = null;
		}
		return slip;
	}

	private Statement	m_statement = null;
	private ResultSet m_resultset = null;
}
