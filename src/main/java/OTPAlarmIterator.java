/*
 * Runs one SELECT against the alarm table when constructed and then walks its rows as an
 * Enumeration of alarms. Each constructor builds the query for one filter and hands it to one of
 * two MakeResultSet overloads. The filters are: all alarms, an expiry time, one user, a date range
 * with optional users, one alarmed item, or the old XML-column format. MakeResultSet stores the
 * statement and cursor in the two fields. Callers must call hasMoreElements once before each
 * nextElement or nextOldElement, because it advances the cursor, and should call close when done.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

class OTPAlarmIterator implements Enumeration
{
    OTPAlarmIterator(OTPLocalDB localdb) throws Exception 
    {
	MakeResultSet(localdb, "select id from " + 
		      OTPAlarm.GetOTPAlarmTableName());
    }

    /**
     * Selects alarms whose nextAlarmTime is strictly below expireDate; the long is written into
     * the SQL text as digits, e.g. 5000 gives "where nextAlarmTime < 5000".
     */
    OTPAlarmIterator(OTPLocalDB localdb, long expireDate) 
	throws Exception
    {
	MakeResultSet(localdb, 
		      "select id from " + 
		      OTPAlarm.GetOTPAlarmTableName() + 
		      " where nextAlarmTime < " + 
		      Long.toString(expireDate));	
    }

    /**
     * With bUseOldDBFormat set, the rows hold the objxmldata column instead of ids, so they must
     * be read with nextOldElement; nextElement would pass the XML text to SetUniqueID.
     */
    OTPAlarmIterator(OTPLocalDB localdb, boolean bUseOldDBFormat) 
	throws Exception
    {
	if (bUseOldDBFormat)
	    MakeResultSet(localdb, "select objxmldata from " + 
		  OTPAlarm.GetOTPAlarmTableName());
	else
	    MakeResultSet(localdb, "select id from " + 
		  OTPAlarm.GetOTPAlarmTableName());
    }

    OTPAlarmIterator(OTPLocalDB localdb, OTPUser user) 
	throws Exception
    {
        // The name is bound in its SQL-encoded form, so it matches only rows whose alarmFor holds
        // that same encoded text.
        String testName = OTPUtils.EncodeCharactersForSQL(user.GetUserName());
	
        StringBuffer queryString = new StringBuffer();
        queryString.append("select id from " +
				OTPAlarm.GetOTPAlarmTableName() +
                           " where (alarmFor = ?)" );
	
	Vector params = new Vector();
	params.addElement(testName);
	MakeResultSet(localdb, queryString.toString(), params);
    }

    OTPAlarmIterator(OTPLocalDB localdb,
		     DateRange withinRange, 
		     java.util.Vector users,
		     boolean bIncludeBefore) 
	throws Exception
    {
	String rngStart = 
	    Long.toString(withinRange.GetStartDate().getTime());
	String rngEnd = 
	    Long.toString(withinRange.GetEndDate().getTime());

        StringBuffer queryString = new StringBuffer();
        queryString.append("select id from " +
				OTPAlarm.GetOTPAlarmTableName() + 
			   " where ((alarmTime between " + 
                           rngStart + " and " + 
			   rngEnd + ")") ;

	// Traced with start S and end E: true gives "where ((alarmTime between S and E)or (alarmTime <
	// S))" and false gives "where ((alarmTime between S and E))", so both branches close the outer
	// parenthesis.
	if (bIncludeBefore)
	    queryString.append("or (alarmTime < " + rngStart + "))");
	else
	    queryString.append (")");

	Vector params = new Vector();

        if(users != null)
        {
            // Each user adds one "alarmFor = ?" joined by " or ", and its value goes into params
            // in the same order, e.g. two users give " and (alarmFor = ? or alarmFor = ?)".
            queryString.append(" and (");
            for (Enumeration fe = users.elements();fe.hasMoreElements();) 
            {
                String name = (String)fe.nextElement();

                String testPath =
                    OTPUtils.EncodeCharactersForSQL(name);
                
                queryString.append("alarmFor = ?");
                params.addElement(testPath);

                if (fe.hasMoreElements()) 
		    queryString.append(" or ");
            }

            queryString.append(")");
        }

	MakeResultSet(localdb, queryString.toString(), params);
    }

    OTPAlarmIterator(OTPLocalDB localdb, String alarmedItemID) 
	throws Exception
    {
        StringBuffer queryString = new StringBuffer();
        queryString.append("select id from " +
				OTPAlarm.GetOTPAlarmTableName() +
                           " where (alarmedItemID = ?)" );
	
	Vector params = new Vector();
	params.addElement(OTPUtils.EncodeCharactersForSQL(alarmedItemID));
	MakeResultSet(localdb, queryString.toString(), params);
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

    /**
     * Placeholders are bound 1-based in vector order, so params must hold one String per "?" in
     * the statement. With no connection nothing runs and the cursor stays null, which
     * hasMoreElements reports as no rows.
     */
    private void MakeResultSet(OTPLocalDB localdb, String selectStatement,
			       Vector params)
	throws Exception
    {
	if (OTPLocalDB.m_dbConnection != null)
	{
	    try
	    {
		PreparedStatement ps = 
		    OTPLocalDB.m_dbConnection.prepareStatement(selectStatement);
		m_statement = ps;

		for (int i = 0; i < params.size(); i++)
		    ps.setString(i + 1, (String)params.elementAt(i));
		
		// execute returns true only when the statement produced a result set; otherwise the
		// failure is logged and the cursor stays null.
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
		// The exception is rethrown, so a failing query makes the constructor throw.
		ex.printStackTrace();
		throw ex;
	    }                
	}		
    }

    private void MakeResultSet(OTPLocalDB localdb, String selectStatement)
	throws Exception
    {
	if (OTPLocalDB.m_dbConnection != null)
	{
	    try
	    {
		m_statement = OTPLocalDB.m_dbConnection.createStatement();
		
		if (m_statement.execute(selectStatement) == true)
		{
		    m_resultset = m_statement.getResultSet();
		}
		else 
		{
		    OTPUtils.Log("Select statement failed");
		}
	    }
	    catch (Exception ex)
	    {
		ex.printStackTrace();
		throw ex;
	    }                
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
			// Each call consumes one row; a null cursor or an SQL error yields false and ends
			// iteration.
			result = m_resultset.next();
		}
	    catch (Exception e)
	    {
			;
	    }

		return result;
    }
    
    /**
     * Loads the alarm whose id is in the current row and returns null when it does not load as
     * stored or any step throws, so callers must test for null.
     */
    public Object nextElement()
    {
		OTPAlarm result = null;
		try
		{
			result = new OTPAlarm();
			result.SetUniqueID(m_resultset.getString(1));
			result.ReadFromDB();
	    
			if (!result.InDB())
				result = null;
		}
	    catch (Exception e)
	    {
			result = null;
	    }

		return result;
    }

	/**
	 * For the old-format iterator, the objxmldata text is SQL-decoded and parsed using the version
	 * from the server's database access; any failure returns null.
	 */
	public Object nextOldElement()
	{
		OTPAlarm result = null;
		try
		{
			result = new OTPAlarm();
			result.SetContents(
				OTPUtils.DecodeCharactersForSQL(
				m_resultset.getString(1)), 
				false, 
				OTPServer.GetServer().GetDBAccess().GetVersion());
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
