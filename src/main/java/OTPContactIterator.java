/*
 * Enumerates contacts from the local database. Each constructor builds a SELECT over OTPContact's
 * table, and MakeResultSet runs it, keeping the Statement and ResultSet open until close.
 * hasMoreElements advances the cursor with ResultSet.next, so it must be called once before each
 * read. The reader must match the query's columns: nextElement loads a full contact by the id in
 * column 1, nextIDNameElement reads the four columns of the owner-list query, and nextOldElement
 * decodes stored XML from the old-format query. With no connection or no result set,
 * hasMoreElements returns false.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

class OTPContactIterator implements Enumeration {
	OTPContactIterator(OTPLocalDB localdb) throws Exception {		
		MakeResultSet(localdb,"select id from " + OTPContact.GetOTPContactTableName());
	}
	/**
	 * With bUseOldDBFormat the single column is the stored XML, meant for nextOldElement;
	 * otherwise it is the id.
	 */
	OTPContactIterator(OTPLocalDB localdb, boolean bUseOldDBFormat) throws Exception {
		if(bUseOldDBFormat){
			MakeResultSet(localdb,"select objxmldata from " + OTPContact.GetOTPContactTableName());
		} else {
			MakeResultSet(localdb,"select id from " + OTPContact.GetOTPContactTableName());
		}
	}
	/**
	 * Owner names are uppercased and SQL-encoded, e.g. users [ann, bob] gives "contactOwner in
	 * ('ANN','BOB')". Only non-deleted rows are returned, and the selected columns match
	 * nextIDNameElement.
	 */
	OTPContactIterator(OTPLocalDB localdb,Vector users) throws Exception {
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id, lastName, firstName, private from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");
		Enumeration fe = users.elements();
		while(fe.hasMoreElements()){
			String name = (String)fe.nextElement();
			String testName = OTPUtils.EncodeCharactersForSQL(name.toUpperCase());
			queryString.append("'"+testName+"'");
			if(fe.hasMoreElements()){ queryString.append(",");}
		}
		queryString.append(") and (deleted = 0))");
		MakeResultSet(localdb,queryString.toString());
	}
	/**
	 * A category of 0 means no category filter. For users [ann], category 3 and bIncludeDeleted
	 * false, the query is "select id from T where (contactOwner in ('ANN') and (category = 3) and
	 * (deleted = 0))"; the closing parenthesis at the end pairs with the one opened after where.
	 */
	OTPContactIterator(OTPLocalDB localdb, Vector users, int nCategoryID, boolean bIncludeDeleted) throws Exception {
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");
		Enumeration fe = users.elements();
		while(fe.hasMoreElements()){
			String name = (String)fe.nextElement();
			String testName = OTPUtils.EncodeCharactersForSQL(name.toUpperCase());
			queryString.append("'"+testName+"'");
			if(fe.hasMoreElements()){ queryString.append(",");}
		}
		queryString.append(")");
		if(nCategoryID != 0){
			queryString.append(" and (category = " + nCategoryID + ")");
		}
		if(!bIncludeDeleted){
			queryString.append(" and (deleted = 0)");
		}
		queryString.append(")");
		MakeResultSet(localdb,queryString.toString());
	}
	OTPContactIterator(OTPLocalDB localdb, int nCategoryID) throws Exception {
		String query = "select id from " + OTPContact.GetOTPContactTableName() + " where category = " + nCategoryID;
		MakeResultSet(localdb,query);
		
	}
	/**
	 * Creation dates are compared as milliseconds since the epoch from Date.getTime. Owner names
	 * are encoded but not uppercased here, and null owners drops the owner filter entirely.
	 */
	OTPContactIterator(OTPLocalDB localdb, DateRange createdWithinRange,Vector owners,int nCategoryID) throws Exception {
		String rngStart = Long.toString((createdWithinRange.GetStartDate().getTime()));
		String rngEnd = Long.toString(createdWithinRange.GetEndDate().getTime());
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id from " + OTPContact.GetOTPContactTableName() + " where ((createDate between " + rngStart + " and " + rngEnd+")");
		if(owners != null){
			queryString.append(" and (contactOwner in (");
			Enumeration fe = owners.elements();
			while(fe.hasMoreElements()){
				String name = (String)fe.nextElement();
				String testName = OTPUtils.EncodeCharactersForSQL(name);
				queryString.append("'"+testName+"'");
				if(fe.hasMoreElements()){ queryString.append(",");}
			}
			queryString.append("))");
		} 
		if(nCategoryID != 0){
			queryString.append("and (category = " + nCategoryID + ")");
		}
		queryString.append(")");
		MakeResultSet(localdb,queryString.toString());
	}
	OTPContactIterator(OTPLocalDB localdb,String selectStatement) throws Exception {
		MakeResultSet(localdb,selectStatement);
	}
	/**
	 * Errors during close are swallowed, so callers cannot tell whether the resources were
	 * released.
	 */
	public void close() {
		try {
	    	m_resultset.close();
	    	m_resultset = null;
	    	m_statement.close();
	    	m_statement = null;
		} catch (Exception e) {
	    	// Ignore exception
		}
	}
	/**
	 * A null connection leaves both fields null. If execute reports no result set, the failure is
	 * only logged. Exceptions are logged and rethrown to the constructor's caller.
	 */
	private void MakeResultSet(OTPLocalDB localdb,String selectStatement) throws Exception {
		if(localdb.m_dbConnection != null){
			try {
				m_statement = localdb.m_dbConnection.createStatement();
				if(m_statement.execute(selectStatement)){
	    			m_resultset = m_statement.getResultSet();
				} else {
	    			OTPUtils.Log("Select statement failed");
				}
			} catch (SQLException se) {
				OTPUtils.Log("SQLException while getting contacts from database: "+ se.toString());
				throw se;
			} catch (Exception ex) {
	    			ex.printStackTrace();
	    			throw ex;
			}
		}
	}
	public boolean hasMoreElements() {
		boolean result = false;	
		try {
	    	result = m_resultset.next();
		} catch (Exception e) {
		}
		return(result);
	}
	/**
	 * Returns null instead of throwing when the row's id no longer loads from the database or any
	 * error occurs, so callers must expect null elements mid-enumeration.
	 */
	public Object nextElement() {
		OTPContact result = null;
		try {
			result = new OTPContact();
			result.SetID(m_resultset.getString(1));
	    	result.ReadFromDB();
	    	if(!result.InDB()) result = null;
		} catch (Exception e) {
	    	result = null;
		}
		return(result);
	}
	/**
	 * Expects the four-column row from the owner-list constructor; on any read error it returns
	 * null.
	 */
	public IDNameElement nextIDNameElement() {
		IDNameElement result = null;
		try {
			result = new IDNameElement();
			result.m_id = m_resultset.getString(1);
			result.m_Lastname = m_resultset.getString(2);
			result.m_Firstname = m_resultset.getString(3);
			result.m_bPrivate = m_resultset.getBoolean(4);
		} catch (Exception e) {
	    	result = null;
		}
		return(result);
	}
	/**
	 * Column 1 holds encoded XML, which is decoded and parsed using the server's current database
	 * version.
	 */
	public Object nextOldElement() {
		OTPContact result = null;
		try {
			result = new OTPContact();
	    	result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),false,OTPServer.GetServer().GetDBAccess().GetVersion());
		} catch (Exception e) {
	    	result = null;
		}
		return(result);
	}
	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
