/*
 * Lists the permission slips that apply to one user and yields each one as a PermissionSummary
 * holding its id and last-modified time. The constructor builds one select and runs it on the
 * shared static connection in OTPLocalDB. It matches rows whose permuser is the user, the server's
 * Everyone entry, or an optional group. Callers then pair each hasMoreElements call with exactly
 * one nextElement call, and finish with close.
 */
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

class OTPPermissionSlipSummaryIterator
      implements Enumeration
   {
      private Statement m_statement;
      private ResultSet m_resultset;

      OTPPermissionSlipSummaryIterator(OTPLocalDB localdb, OTPName user, OTPName group)
      {
      	m_statement = null;
      	m_resultset = null;
         // The Everyone entry is keyed by server name, as Everyone@ followed by what GetServerName
         // returns. Each value goes through EncodeCharactersForSQL before it is placed inside
         // quotes.
         String everyonename = OTPUtils.EncodeCharactersForSQL("Everyone@" + OTPServer.GetServer().GetServerName());
         String userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
         String queryString = "select id, lastMod from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permuser = \'" +
         	userContent + "\' or permuser = \'" + everyonename + "\'";
         
         // With a null group, only the user's own slips and the Everyone slips are selected.
         if (group != null)
         {
         	String groupContent = OTPUtils.EncodeCharactersForSQL(group.toString());
         	queryString += " or permuser = \'" + groupContent + "\'";
         }
         
         // With no connection, or when execute reports no result set, m_resultset stays null.
         // hasMoreElements then returns false because the null access is caught.
         if (OTPLocalDB.m_dbConnection != null)
         {
            try
            {
               m_statement = OTPLocalDB.m_dbConnection.createStatement();
               if (m_statement.execute(queryString))
               {
                  m_resultset = m_statement.getResultSet();
               }
               else
               {
                  System.err.println("Select statement failed");
               }
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }
         }
      }

      public void close()
      {
         // Close the result set and the statement
         try
         {
            m_resultset.close();
            m_resultset = null;
            m_statement.close();
            m_statement = null;
         }
         catch (Exception ex)
         {
         }
      }
      
      public boolean hasMoreElements()
      {
         boolean result = false;
         
         try
         {
            // Each call moves the cursor forward one row, so calling it twice before nextElement
            // skips a row.
            result = m_resultset.next();
         }
         catch (Exception ex)
         {
         }
         
         return result;
      }
      
      public Object nextElement()
      {
         PermissionSummary summary = new PermissionSummary();
         
         try
         {
            // Column positions follow the select list: 1 is id and 2 is lastMod.
            summary.m_id = m_resultset.getInt(1);
            summary.m_lastmod = m_resultset.getLong(2);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            // A failed read returns null instead of a partly filled summary.
            summary = null;
         }
         
         return summary;
      }
   }
