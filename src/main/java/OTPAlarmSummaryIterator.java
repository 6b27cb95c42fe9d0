/*
 * Runs one parameterized SELECT for the id and revision of each alarm addressed to a user, then
 * enumerates the rows as AlarmSummary objects without loading full alarms. Call hasMoreElements
 * once before each nextElement, since it advances the cursor, and call close when finished.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

class OTPAlarmSummaryIterator implements Enumeration
{
    OTPAlarmSummaryIterator(OTPLocalDB localdb, OTPUser user) 
    {
        String testName = OTPUtils.EncodeCharactersForSQL(user.GetUserName());
	
        StringBuffer queryString = new StringBuffer();
        queryString.append("select id, revision from " +
				OTPAlarm.GetOTPAlarmTableName() +
                           " where (alarmFor = ?)" );
	
	    if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				PreparedStatement ps = 
					OTPLocalDB.m_dbConnection.prepareStatement(queryString.toString());
				m_statement = ps;
				ps.setString(1, testName);
				
				if (ps.execute() == true)
				{
					m_resultset = ps.getResultSet();
				}
				else
				{
					OTPUtils.Log("Select statement failed");
				}
			}
			catch (Exception ex)
			{
				// The exception is not rethrown, so a failed query leaves the cursor null and the
				// enumeration yields no rows.
				ex.printStackTrace();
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
		catch (Exception e)
		{
			;
		}
    }
    //*************************************************************************
    // java.util.Enumeration Methods
    //*************************************************************************
    public boolean hasMoreElements()
    {
		boolean result = false;
		try
		{
			result = m_resultset.next();
		}
	    catch (Exception e)
	    {
			;
	    }

		return result;
    }
    
    /**
     * Column 1 fills m_id and column 2 fills m_revision; an SQL error returns null instead of a
     * partly filled summary.
     */
    public Object nextElement()
    {
		AlarmSummary result = null;
		try
		{
			result = new AlarmSummary();
			result.m_id = m_resultset.getString(1);
			result.m_revision = m_resultset.getLong(2);
	    }
	    catch (Exception e)
	    {
			result = null;
	    }

		return result;
    }

    private Statement m_statement = null;	
    private ResultSet m_resultset = null;
}
