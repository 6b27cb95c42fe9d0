/*
 * Enumerates category rows over the shared local database connection by building a select on the
 * category table, optionally ordered by name, and keeping the open Statement and ResultSet as its
 * state. hasMoreElements moves the cursor, so callers must call it once before each nextElement or
 * nextOldElement. Those two methods build a category from the row at the cursor. close releases
 * both JDBC objects.
 */
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

//--------------------------------------------------------------
// Class: OTPCategoryIterator implements Enumeration
//--------------------------------------------------------------

class OTPCategoryIterator implements Enumeration
{
	OTPCategoryIterator(
			OTPLocalDB localdb,
			boolean bOrderByName,
			boolean bUseOldDBFormat) throws Exception
	{
		String	selectWhat;

		// Old-format mode fetches only the objxmldata column, which nextOldElement reads as column
		// 1. Otherwise every column is fetched for nextElement.
		if(bUseOldDBFormat)
			selectWhat = "objxmldata";
		else
			selectWhat = "*";

		String		selectStatement;

		if(bOrderByName)
		{
			selectStatement =
				new StringBuffer("select ")
					.append(selectWhat)
					.append(" from ")
					.append(OTPCategory.GetOTPCategoryTableName())
					.append(" ORDER BY catName ").toString();
		}
		else
		{
			selectStatement =
				new StringBuffer("select ")
					.append(selectWhat)
					.append(" from ")
					.append(OTPCategory.GetOTPCategoryTableName())
					.toString();
		}

		MakeResultSet(localdb, selectStatement);
	}

	private void MakeResultSet(
			OTPLocalDB localdb,
			String selectStatement) throws Exception
	{
		// With no connection, no query runs and m_resultset stays null, so hasMoreElements catches
		// the failure and reports false.
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();

				// execute returns false when the statement yields an update count rather than
				// rows. In that case only a log line is written and m_resultset stays null.
				if (m_statement.execute(selectStatement))
				{
					m_resultset = m_statement.getResultSet();
				}
				else
				{
					OTPUtils.Log("Select statement failed");
				}
			}
			catch(Exception ex)
			{
				// The exception is printed and rethrown, so the constructor fails.
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	public void close()
	{
		try
		{
			// An exception at any step ends the method silently and skips the remaining steps.
			m_resultset.close();
			m_resultset = null;
			m_statement.close();
			m_statement = null;
		}
		catch(Exception ex2)
		{
		}
	}

	public boolean hasMoreElements()
	{
		boolean	result = false;

		try
		{
			// Each call consumes a row, so calling it twice without reading skips one. SQL errors
			// read as false.
			result = m_resultset.next();
		}
		catch(Exception ex)
		{
		}

		return result;
	}

	public Object nextElement()
	{
		OTPCategory result = null;

		try
		{
			result = new OTPCategory();
			// Any exception while reading the row yields null rather than an exception.
			result.SetContents(m_resultset);
		}
		catch(Exception ex)
		{
			result = null;
		}

		return result;
	}

	public Object nextOldElement()
	{
		OTPCategory result = null;

		try
		{
			result = new OTPCategory();
			// Column 1 holds objxmldata here. It is decoded from its SQL-escaped form and parsed
			// against the version reported by the server's database access.
			result.SetContents(
				OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),
				false,
				OTPServer.GetServer().GetDBAccess().GetVersion());
		}
		catch(Exception ex)
		{
			result = null;
		}

		return result;
	}

	private	ResultSet	m_resultset = null;
	private	java.sql.Statement	m_statement = null;
}
