/*
 * Lists the id and revision of every non-deleted contact owned by the given users, with owner
 * names uppercased and SQL-encoded. Unlike OTPContactIterator, query errors are printed and
 * swallowed, so a failed query or missing connection shows up only as an enumeration with no
 * elements. Each nextElement returns a ContactSummary for the current row, or null if the row
 * cannot be read, and close releases the statement.
 */
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

class OTPContactSummaryIterator implements Enumeration {
	OTPContactSummaryIterator(OTPLocalDB localdb,Vector users){
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id, revision from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");
		Enumeration fe = users.elements();
		while(fe.hasMoreElements()){
			String name = (String)fe.nextElement();
			String testName = OTPUtils.EncodeCharactersForSQL(name.toUpperCase());
			queryString.append("'"+testName+"'");
			if(fe.hasMoreElements()){ queryString.append(",");}
		}
		queryString.append(") and (deleted = 0))");
		if(localdb.m_dbConnection != null){
			try {
				m_statement = localdb.m_dbConnection.createStatement();
				if(m_statement.execute(queryString.toString())){
	    			m_resultset = m_statement.getResultSet();
				} else {
	    			OTPUtils.Log("Select statement failed");
				}
			} catch (Exception ex) {
	    			ex.printStackTrace();
			}
		}
	}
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
	public boolean hasMoreElements() {
		boolean result = false;	
		try {
	    	result = m_resultset.next();
		} catch (Exception e) {
		}
		return(result);
	}
	/**
	 * Must follow a true hasMoreElements, since it reads the row the cursor is on without moving
	 * it.
	 */
	public Object nextElement() {
		ContactSummary summary = new ContactSummary();
		try {
			summary.m_id = m_resultset.getString(1);
			summary.m_revision = m_resultset.getInt(2);
		} catch (Exception e) {
	    	summary = null;
		}
		return(summary);
	}
	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
