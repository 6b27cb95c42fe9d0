/*
 * Gives subclasses database persistence through one shared connection, OTPLocalDB.m_dbConnection.
 * Each subclass supplies its table name and primary key, and the base methods build SQL that
 * selects or deletes rows by that id. ReadFromDB and ReadOldFormatFromDB fetch the row, mark the
 * object as stored and pass the row to the SetContents hooks, which subclasses override. CheckInDB
 * and the read methods keep the m_inDB flag current. Every method that reaches the database does
 * nothing when the connection is null.
 */
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// -----------------------------------------------------------------------------
// Description:
//
// Generic base class providing DB persistence to derived classes.
//
// -----------------------------------------------------------------------------

class DBObject {

    /**
     * Identifier passed in by the subclass constructor; -1 until the constructor sets it.
     */
    private     int     m_classID = -1;
    /**
     * Cached "row exists" flag. Reads and CheckInDB set it to true, RemoveFromDB leaves it
     * unchanged, and only SetInDB can set it back to false.
     */
    private     boolean m_inDB = false;

    private     static boolean m_logobjects = false;

    DBObject(int classID) { m_classID = classID; }

    // -----------------------------------------------------------------------------
    //
    // DBObject Basestore methods
    //
    // -----------------------------------------------------------------------------

    public boolean  InDB()                               { return m_inDB; }
    public void     SetInDB(boolean indb)                { m_inDB = indb; }
    /**
     * Default hooks: the base object is always valid, has null contents and ignores incoming rows,
     * so subclasses must override these to store any data.
     */
    public boolean  IsValid()                   { return true; }
    public String   GetContents()               { return null; }
    public void     SetContents(   String newContent, boolean bImport, int nVersionNumber)   { }
    public void     SetContents(   ResultSet rs)     throws SQLException { }
    public void     SetOldFormatContents(   ResultSet rs, int nVersion)     throws SQLException { }

    /**
     * Queries only while the flag is false, so after one successful lookup later calls cost
     * nothing; a missing row leaves the flag false and a failed query only prints the stack trace.
     */
    public void CheckInDB()
    {
        if ( m_inDB == false )
        {
            try {
                if(OTPLocalDB.m_dbConnection != null)
                {
                    Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                    // execute returns true only when the statement yields a result set; only the
                    // id column is fetched because only row existence matters.
                    if (stmt.execute("select id from " + GetTableName() + " where id = " + GetPrimaryKey() ))
                    {
                        ResultSet rs = stmt.getResultSet();
                        // next() is true when at least one row matches, so duplicate ids still
                        // count as present.
                        m_inDB = rs.next();
                    }
                    else
                        OTPUtils.Log("Select statement failed");

                    stmt.close();
                    stmt = null;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes every row with this id; failures are swallowed without logging and m_inDB is not
     * touched, so callers reset it with SetInDB if needed.
     */
    public void RemoveFromDB()
    {
        if( OTPLocalDB.m_dbConnection != null )
        {
            try
            {
	            Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
    	        stmt.executeUpdate("delete from " + GetTableName() + " where id = " + GetPrimaryKey() );
                stmt.close();
                stmt = null;
            } catch (Exception e) { }
        }
    }

    /**
     * Base version only logs, so a subclass that does not override it is never written.
     */
    public void CommitToDB()
    {
        // Sub-class needs to override this.
        OTPUtils.Log("Sub-class commit not implemented! Object not saved to database.");
    }

    /**
     * Same flow as ReadFromDB, except the row and the caller's version number go to
     * SetOldFormatContents so a subclass can parse an older layout.
     */
    public void ReadOldFormatFromDB(int nVersion)
    {
        if( OTPLocalDB.m_dbConnection != null )
        {
            try
            {
	           	Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                if (stmt.execute("select * from " + GetTableName() + " where id = " + GetPrimaryKey() ))
                {
                    ResultSet rs = stmt.getResultSet();

						// Only the first matching row is handed to the subclass.
						if( rs.next() )
						{
							// If we don't have at least one entry, then this object IS NOT in the DB
							m_inDB = true;

                        SetOldFormatContents( rs, nVersion );
						}   

						rs.close();
                }
                else
                    OTPUtils.Log("Select statement failed");

                stmt.close();
                stmt = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void ReadFromDB()
    {
        if( OTPLocalDB.m_dbConnection != null )
        {
            try
            {
	           	Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
                if (stmt.execute("select * from " + GetTableName() + " where id = " + GetPrimaryKey() ))
                {
                    ResultSet rs = stmt.getResultSet();

						// A missing row leaves m_inDB as it was rather than clearing it.
						if( rs.next() )
						{
							// If we don't have at least one entry, then this object IS NOT in the DB
							m_inDB = true;

                        SetContents( rs );
						}   

						rs.close();
                }
                else
                    OTPUtils.Log("Select statement failed");

                stmt.close();
                stmt = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Subclasses override both so their values go straight into the SQL text as table name and id
     * literal.
     */
    public String GetTableName() { return new String(); }
    public String GetPrimaryKey() { return new String(); }


}
