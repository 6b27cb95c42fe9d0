/*
 * Runs one select on the keyword table when built and hands back its rows one at a time as
 * OTPKeyword objects. The constructor picks the columns and the optional ordering, and
 * MakeResultSet opens the statement and result set that the two fields keep until close. Each call
 * to hasMoreElements moves the cursor forward a row, so it must be called exactly once before each
 * nextElement or nextOldElement.
 */
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

// An enumerable iteration of all the keywords in the database
class OTPKeywordIterator implements Enumeration
{
	// Create the iterator 
    OTPKeywordIterator(OTPLocalDB localdb, boolean bOrderByName, boolean bUseOldDBFormat) throws Exception
	{
		String selectWhat;
		// The old format selects only the objxmldata column, which nextOldElement parses as XML;
		// the new format selects every column for nextElement.
		if (bUseOldDBFormat)
		{
			selectWhat = "objxmldata";
		}
		else
		{
			selectWhat = "*";
		}
		
		String selectStatement;		
		if (bOrderByName)
		{
			selectStatement = "select "+ selectWhat +" from "+OTPKeyword.GetOTPKeywordTableName()+" ORDER BY keywordName ";
		}
		else
			selectStatement = "select "+ selectWhat +" from "+OTPKeyword.GetOTPKeywordTableName();
			
		MakeResultSet(localdb, selectStatement);
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
	{
		// Make sure the database is open
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
		        // Create a statement
			    m_statement = OTPLocalDB.m_dbConnection.createStatement();

		        // Get all the items
		        boolean bExecute = m_statement.execute(selectStatement);
		        
		        // A false result means no result set, so m_resultset stays null and
		        // hasMoreElements then returns false.
		        if(bExecute)
		        {
			        // Get the ResultSet
			        m_resultset = m_statement.getResultSet();
		        }
		        else
		        {
					OTPUtils.Log("Select statement failed");
		        }
		    }
		    catch(Exception ex)
		    {
				ex.printStackTrace();
				// Rethrown after logging so the constructor fails rather than yielding an iterator
				// with no rows.
				throw ex;
		    }
		}
	}
	
	public void close()
	{
	    try
	    {
	        m_resultset.close();
	        m_resultset = null;

	        m_statement.close();
	        m_statement = null;
        }
        catch(Exception e)
        {
        }
	}
	
    public boolean hasMoreElements()
	{
		boolean result = false;
        
        // Any exception, including one from a null result set, is swallowed and reported as no
        // more rows.
        try { result = m_resultset.next(); }
        catch(Exception e) { }

		return result;
    }
	
    public Object nextElement()
	{
		OTPKeyword result = null;
        
        try
        {
			result = new OTPKeyword();
			result.SetContents(m_resultset);
        }
        catch(Exception e)
        {
			result = null;
        }

		return result;
    }
        
    public Object nextOldElement()
	{
		OTPKeyword result = null;
        
        try
        {
			result = new OTPKeyword();
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),false,
				OTPServer.GetServer().GetDBAccess().GetVersion());
		}
        catch(Exception e)
        {
			result = null;
        }

        return result;
    }

	
	private ResultSet m_resultset	= null;						// The current resultset
	private Statement m_statement = null;						// The statement that generated the results
}
