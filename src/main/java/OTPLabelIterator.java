/*
 * Runs one select on the label table when built and returns its rows one by one as OTPLabel
 * objects. The constructor chooses the columns and whether to order by labelName, then
 * MakeResultSet stores the statement and result set in fields until close releases them. Since
 * hasMoreElements is what advances the cursor, callers must call it once before every nextElement
 * or nextOldElement.
 */
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

// An enumerable iteration of all the labels in the database
class OTPLabelIterator implements Enumeration
{
	// Create the iterator 
    OTPLabelIterator(OTPLocalDB localdb, boolean bOrderByName, boolean bUseOldDBFormat) throws Exception
	{
		String selectWhat;
		// Old-format tables keep each label as XML in objxmldata, so only that column is fetched;
		// otherwise all columns are read.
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
			selectStatement = "select "+ selectWhat +" from "+OTPLabel.GetOTPLabelTableName()+" ORDER BY labelName ";
		}
		else
			selectStatement = "select "+ selectWhat +" from "+OTPLabel.GetOTPLabelTableName();
			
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
		        
		        // When execute reports no result set, m_resultset is left null and iteration
		        // yields nothing.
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
				// The exception is passed on so that building the iterator fails.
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
        
        try { result = m_resultset.next(); }
        catch(Exception e) { }

		return result;
    }
	
    public Object nextElement()
	{
		OTPLabel result = null;
        
        try
        {
			result = new OTPLabel();
			// SetContents reads columns 1 to 7 by position and column 8 only when the database
			// version is above 9.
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
		OTPLabel result = null;
		
        try
        {
			result = new OTPLabel();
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
