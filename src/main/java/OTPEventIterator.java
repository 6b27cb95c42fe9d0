import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumeration over a JDBC result set. hasMoreElements advances the cursor, so call it exactly once
 * before each nextElement or nextEventInfo. A second call skips a row.
 */
class OTPEventIterator implements Enumeration
{
	// Create the iterator of all the events
	OTPEventIterator(OTPLocalDB localdb)
		throws Exception
	{
		MakeResultSet(localdb, "select id from " + OTPEvent.GetOTPEventTableName());
	}

	// Create the iterator of all the events: the old xml data column when using the old format,
	// otherwise the ids, limited to reconciled events for OEM
	OTPEventIterator(OTPLocalDB localdb, boolean bUseOldDBFormat, boolean bOEM)
		throws Exception
	{
		if (bUseOldDBFormat)
			MakeResultSet(localdb, "select objxmldata from " + OTPEvent.GetOTPEventTableName());
		else
		{
			if (bOEM)
				MakeResultSet(localdb, "select id from " + OTPEvent.GetOTPEventTableName() + " where reconciled <> 0");
			else
				MakeResultSet(localdb, "select id from " + OTPEvent.GetOTPEventTableName());
		}
	}

	// Create the iterator of all the events for the given select statement
	OTPEventIterator(OTPLocalDB localdb, String selectStatement)
		throws Exception
	{
		MakeResultSet(localdb, selectStatement);
	}

	// Create the iterator of all the events for a given user.  If the user is owner only basis, all events
	// created by this user.  Otherwise, those events either created by, updated by, or atttended by this user
	OTPEventIterator(OTPLocalDB localdb, OTPUser user, boolean bOwnerOnly)
		throws Exception
	{
		// Names are matched upper-cased, so stored creator and user ids are compared in upper
		// case.
		String testName = OTPUtils.EncodeCharactersForSQL(user.GetPathName().toUpperCase());
		StringBuffer queryString = new StringBuffer();

		if (bOwnerOnly)
			queryString.append("select id from " + OTPEvent.GetOTPEventTableName() + " where (creator = '" + testName + "')");
		else
		{
			// distinct is needed because the outer join yields one row per attendee of each event.
			queryString.append("select distinct id from " + OTPEvent.GetOTPEventTableName() +
				" ev left outer join eventattendees ea on ev.id = ea.eventid where (ev.creator = '" + testName + "' or ev.modifiedby = '" + testName + "' or ea.userid = '" + testName + "')");
		}
		MakeResultSet(localdb, queryString.toString());
	}

	// Create the iterator of all the events within the given date range, limited to the given
	// attendees when there are any
	OTPEventIterator(OTPLocalDB localdb, DateRange withinRange, Vector attendees, boolean bIncludeDeleted)
		throws Exception
	{
		// Bounds are epoch milliseconds written straight into the SQL.
		String rngStart = Long.toString(withinRange.GetStartDate().getTime());
		String rngEnd = Long.toString(withinRange.GetEndDate().getTime());
		StringBuffer queryString = new StringBuffer();

		if (attendees != null)
		{
			if (localdb.IsHSQL())
			{
				// The HSQL form joins a distinct subquery of event ids. Its date bounds are strict
				// (< and >), while the other branch uses <= and >=.
				queryString.append("select ev.id, ev.revision, ev.howoften from otpevents ev " +
					"inner join (select distinct eventid from eventattendees where (userid in (");
				Enumeration fe = attendees.elements();
				while (fe.hasMoreElements())
				{
					String name = (String)fe.nextElement();
					queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
					if (fe.hasMoreElements())
						queryString.append(", ");
				}
				queryString.append("))) ea on ev.id = ea.eventid where (ev.startDate < " + rngEnd + " and ((ev.howoften = 0 and ev.endDate > " + rngStart + ") or (ev.howoften <> 0 and ev.repeatuntil > " + rngStart + "))");
				                                  
				if (!bIncludeDeleted)
					queryString.append("and (ev.deleted = 0)");
			}
			else
			{
				queryString.append("select distinct ev.id, ev.revision, ev.howoften from " + OTPEvent.GetOTPEventTableName() + " ev inner join eventattendees ea on ev.id = ea.eventid");
				// The "(" after where is left open here, and each "and (" is closed by the list's
				// "))" below.
				queryString.append(" where (ev.startDate <= " + rngEnd + " and ((ev.howoften = 0 and ev.endDate >= " + rngStart + ") or (ev.howoften <> 0 and ev.repeatuntil >= " + rngStart + ")) and (");
				if (!bIncludeDeleted)
					queryString.append("ev.deleted = 0) and (");
				queryString.append("ea.userid in (");
				Enumeration fe = attendees.elements();
				while (fe.hasMoreElements())
				{
					String name = (String)fe.nextElement();
					queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
					if (fe.hasMoreElements())
						queryString.append(", ");
				}
				queryString.append("))");
			}
		}
		else
		{
			queryString.append("select id from " + OTPEvent.GetOTPEventTableName());
			queryString.append(" where (startDate < " + rngEnd + " and ((howoften = 0 and endDate > " + rngStart + ") or (howoften <> 0 and repeatuntil > " + rngStart + "))");
			if (!bIncludeDeleted)
				queryString.append("and (deleted = 0)");
		}
		// Closes the "(" opened after where in every branch.
		queryString.append(")");
		
		MakeResultSet(localdb, queryString.toString());
	}
	
	// Create the iterator of all events with a given keyword or label
	OTPEventIterator(OTPLocalDB localdb, int id, boolean bLabel)
		throws Exception
	{
		String idString = Integer.toString(id);
		StringBuffer queryString = new StringBuffer();

		if (bLabel)
			queryString.append("select id from " + OTPEvent.GetOTPEventTableName() + " where (label = " + idString + " )");
		else
			queryString.append("select id from " + OTPEvent.GetOTPEventTableName() + " where (keyword = " + idString + " )");
		MakeResultSet(localdb, queryString.toString());
	}
	
	// Destroy the iterator freeing all resources associated with it
	public void close()
	{
		try
		{
			m_resultset.close();
			m_resultset = null;
			m_statement.close();
			m_statement = null;
		}
		catch (Exception e) {}
	}

	// Run the select statement against the shared DB connection and save the result set
	private void MakeResultSet(OTPLocalDB localdb, String selectStatement)
		throws Exception
	{
		// With no connection, no result set is made. hasMoreElements then returns false, so
		// iteration is empty.
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				if (m_statement.execute(selectStatement))
					m_resultset = m_statement.getResultSet();
				else
					OTPUtils.Log("Select statement failed");
			}
			catch (SQLException se)
			{
				OTPUtils.Log("SQLException while getting events from database: " + se.toString());
				throw se;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	// Does the result set have more elements
	public boolean hasMoreElements()
	{
		boolean result = false;
		try
		{
			// Any exception, including no result set, reads as end of data.
			result = m_resultset.next();
		}
		catch (Exception e) {}
		return result;
	}

	// Get the next event from the result set
	public Object nextElement()
	{
		// Returns null for a row whose event fails to read or is no longer in the DB, so callers
		// must skip null elements.
		OTPEvent result = null;
		try
		{
			result = new OTPEvent();
			result.SetEventID(m_resultset.getString(1));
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
	 * Reads id, revision and howoften from columns 1 to 3, so it works only with queries that
	 * select those three, as the attendee date-range query does.
	 */
	public EventInfo nextEventInfo()
	{
		EventInfo result = null;
		try
		{
			result = new EventInfo();
			result.m_id = m_resultset.getString(1);
			result.m_revision = m_resultset.getInt(2);
			result.m_howoften = m_resultset.getShort(3);
		}
		catch (Exception e)
		{
			result = null;
		}
		return result;
	}

	// Used for reading events stored in the old format, where the contents of an event
	// are in a single column, stored as xml text
	public Object nextOldElement()
	{
		OTPEvent result = null;
		try
		{
			result = new OTPEvent();
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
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
