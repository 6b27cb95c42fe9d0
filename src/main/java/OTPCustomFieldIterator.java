/*
 * Walks the rows of the custom field table and turns each one into an OTPCustomField. The
 * constructor runs the select, taking only the XML column for the old format or whole rows
 * otherwise. Callers then pair hasMoreElements with nextOldElement or nextElement to match that
 * choice, and call close when done.
 */
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

class OTPCustomFieldIterator implements Enumeration {
    OTPCustomFieldIterator(OTPLocalDB localdb, boolean bUseOldDBFormat)
	    throws Exception {
	if (OTPLocalDB.m_dbConnection != null) {
	    try {
		m_statement = OTPLocalDB.m_dbConnection.createStatement();
		String selectString;

		if (bUseOldDBFormat) {
		    selectString = (new StringBuffer(
			    "select objxmldata from ")).append(
			    OTPCustomField.GetOTPCustomFieldTableName()).
			    toString();
		} else {
		    selectString = (new StringBuffer(
			    "select * from ")).append(
			    OTPCustomField.GetOTPCustomFieldTableName()).
			    toString();
		}

		if (m_statement.execute(selectString)) {
		    m_resultset = m_statement.getResultSet();
		} else {
		    // this shouldn't happen
		    System.err.println("Select statement failed");
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
		throw ex;
	    }
	}
    }

    public void close() {
	try {
	    // The result set is closed before the statement that produced it.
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
	    // Advances the cursor, so it must be called exactly once before each nextElement or
	    // nextOldElement; a second call skips a row. Any exception yields false.
	    result = m_resultset.next();
	} catch (Exception e) {
	}

	return result;
    }

    public Object nextElement() {
	OTPCustomField result = null;

	try {
	    result = new OTPCustomField();

	    result.SetContents(m_resultset);
	} catch (Exception e) {
	    // Read errors give null rather than an exception, so callers must check each element.
	    result = null;
	}

	return result;
    }

    public Object nextOldElement() {
	OTPCustomField result = null;

	try {
	    result = new OTPCustomField();

	    result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.
		    getString(1)), false,
		    OTPServer.GetServer().GetDBAccess().GetVersion());
	} catch (Exception e) {
	    result = null;
	}

	return result;
    }

    private ResultSet m_resultset = null;

    private Statement m_statement = null;
}
