import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

// Local database access object
public class OTPLocalDB extends OTPDBAccess {
    public static Connection m_dbConnection = null;

    public FindResult FindContacts(OTPName loggedInUser, ContactSearchParams searchParams, boolean bLimit) {
        FindResult result = new FindResult();
        result.m_foundList = new Vector();
        result.m_bLimitExceeded = false;
        StringBuffer queryString = new StringBuffer();
        queryString.append(new StringBuffer("select id, lastName, firstName, private from ").append(OTPContact.GetOTPContactTableName()).append(" where (contactOwner in (").toString());
        // Add Owner List
        for(Enumeration fe = searchParams.ownerList.elements(); fe.hasMoreElements();) {
            String name = (String)fe.nextElement();
            queryString.append(new StringBuffer("'").append(OTPUtils.EncodeCharactersForSQL(name.toUpperCase())).append("'").toString());
            if (fe.hasMoreElements())
                queryString.append(", ");
        }
        queryString.append(")");
        // Add specific field comparison
        if (searchParams.searchString.length() > 0) {
            queryString.append(" and (");
            String compareString = "";
            String compareString2 = "";
            if (searchParams.fieldNum == 22) {
                // date compare
                switch (searchParams.compareIndex) {
                case 0: // is
                    compareString = " = ";
                    break;
                case 1: // is after
                    compareString = " > ";
                    break;
                case 2: // is before
                    compareString = " < ";
                    break;
                case 3: // is on or after
                    compareString = " >= ";
                    break;
                case 4: // is on or before
                    compareString = " <= ";
                    break;
                case 5: // is between
                    compareString = " >= ";
                    compareString2 = " <= ";
                }
                queryString.append(new StringBuffer("dateInfo ").append(compareString).append(Long.toString(searchParams.searchDate.getTime())).toString());
                if (searchParams.compareIndex == 5)
                    queryString.append(new StringBuffer(" and dateInfo ").append(compareString2).append(Long.toString(searchParams.searchDate2.getTime())).toString());
            } else if (searchParams.fieldNum == 26) {
                switch (searchParams.compareIndex) {
                case 0: // is
                    compareString = " = ";
                    String numberValue;
                    try {
                        numberValue = Long.toString(Long.parseLong(searchParams.searchString));
                    } catch (NumberFormatException nfe) {
                        numberValue = new StringBuffer("'").append(OTPUtils.EncodeCharactersForSQL(searchParams.searchString)).append("'").toString();
                    }
                    queryString.append(new StringBuffer("number ").append(compareString).append(numberValue).toString());
                    break;
                case 1: // is greater than
                case 2: // is less than
                case 3: // is greater than or equal to
                case 4: // is less than or equal to
                case 5: // is between
                    queryString.append("number != ''");
                    break;
                    }
            } else {
                String searchString = "";
                String encodedSearch = OTPUtils.EncodeCharactersForSQL(searchParams.searchString);
                // contains \ is \ is not \ starts with \ ends with
                switch (searchParams.compareIndex) {
                case 0:
                    searchString = new StringBuffer(" like '%").append(encodedSearch).append("%'").toString();
                    break;
                case 1:
                    searchString = new StringBuffer(" = '").append(encodedSearch).append("'").toString();
                    break;
                case 2:
                    searchString = new StringBuffer(" != '").append(encodedSearch).append("'").toString();
                    break;
                case 3:
                    searchString = new StringBuffer(" like '").append(encodedSearch).append("%'").toString();
                    break;
                case 4:
                    searchString = new StringBuffer(" like '%").append(encodedSearch).append("'").toString();
                }
                switch (searchParams.fieldNum) {
                case 0:
                    queryString.append(new StringBuffer("firstName").append(searchString).append(" or lastName").append(searchString).toString());
                    break;
                case 1:
                    queryString.append(new StringBuffer("lastName").append(searchString).toString());
                    break;
                case 2:
                    queryString.append(new StringBuffer("firstName").append(searchString).toString());
                    break;
                case 3:
                    queryString.append(new StringBuffer("firstName").append(searchString).append(" or middleinitial").append(searchString).append(" or lastName").append(searchString).toString());
                    break;
                case 4:
                    queryString.append(new StringBuffer("title").append(searchString).toString());
                    break;
                case 5:
                    queryString.append(new StringBuffer("company").append(searchString).toString());
                    break;
                case 6:
                    queryString.append(new StringBuffer("address1").append(searchString).append(" or address2").append(searchString).toString());
                    break;
                case 7:
                    queryString.append(new StringBuffer("city").append(searchString).toString());
                    break;
                case 8:
                    queryString.append(new StringBuffer("state").append(searchString).toString());
                    break;
                case 9:
                    queryString.append(new StringBuffer("country").append(searchString).toString());
                    break;
                case 10:
                    queryString.append(new StringBuffer("zipcode").append(searchString).toString());
                    break;
                case 11:
                    queryString.append(new StringBuffer("address1alt").append(searchString).append(" or address2alt").append(searchString).toString());
                    break;
                case 12:
                    queryString.append(new StringBuffer("cityalt").append(searchString).toString());
                    break;
                case 13:
                    queryString.append(new StringBuffer("statealt").append(searchString).toString());
                    break;
                case 14:
                    queryString.append(new StringBuffer("countryalt").append(searchString).toString());
                    break;
                case 15:
                    queryString.append(new StringBuffer("zipcodealt").append(searchString).toString());
                    break;
                case 16:
                    queryString.append(new StringBuffer("businessPh").append(searchString).toString());
                    break;
                case 17:
                    queryString.append(new StringBuffer("homePh").append(searchString).toString());
                    break;
                case 18:
                    queryString.append(new StringBuffer("fax").append(searchString).toString());
                    break;
                case 19:
                    queryString.append(new StringBuffer("mobilePh").append(searchString).toString());
                    break;
                case 20:
                    queryString.append(new StringBuffer("email").append(searchString).toString());
                    break;
                case 21:
                    queryString.append(new StringBuffer("status").append(searchString).toString());
                    break;
                case 23:
                    queryString.append(new StringBuffer("notes").append(searchString).toString());
                    break;
                case 24:
                    queryString.append(new StringBuffer("web").append(searchString).toString());
                    break;
                case 25:
                    queryString.append(new StringBuffer("info").append(searchString).toString());
                    break;
                case 27:
                    queryString.append(new StringBuffer("custom1").append(searchString).toString());
                    break;
                case 28:
                    queryString.append(new StringBuffer("custom2").append(searchString).toString());
                    break;
                case 29:
                    queryString.append(new StringBuffer("custom3").append(searchString).toString());
                    break;
                case 30:
                    queryString.append(new StringBuffer("custom4").append(searchString).toString());
                    break;
                case 31:
                    queryString.append(new StringBuffer("custom5").append(searchString).toString());
                    break;
                case 32:
                    queryString.append(new StringBuffer("custom6").append(searchString).toString());
                    break;
                case 33:
                    queryString.append(new StringBuffer("custom7").append(searchString).toString());
                    break;
                case 34:
                    queryString.append(new StringBuffer("custom8").append(searchString).toString());
                    break;
                case 35:
                    queryString.append(new StringBuffer("custom9").append(searchString).toString());
                    break;
                case 36:
                    queryString.append(new StringBuffer("custom10").append(searchString).toString());
                    break;
                }
            }
            queryString.append(")");
        }
        if (searchParams.categoryID != 0)
            queryString.append(new StringBuffer(" and (category = ").append(Integer.toString(searchParams.categoryID)).append(")").toString());
        if (searchParams.createdDateCompare != 0) {
            queryString.append(" and (createDate");
            switch (searchParams.createdDateCompare) {
            case 1:
                queryString.append(" = ");
                break;
            case 2:
                queryString.append(" > ");
                break;
            case 3:
                queryString.append(" < ");
                break;
            case 4:
                queryString.append(" <= ");
                break;
            case 5:
                queryString.append(" >= ");
                break;
            }
            queryString.append(new StringBuffer(String.valueOf(Long.toString(searchParams.createdOn.getTime()))).append(")").toString());
        }
        if (searchParams.modifiedDateCompare != 0) {
            queryString.append(" and (lastMod ");
            switch (searchParams.modifiedDateCompare) {
            case 1:
                queryString.append(" = ");
                break;
            case 2:
                queryString.append(" > ");
                break;
            case 3:
                queryString.append(" < ");
                break;
            case 4:
                queryString.append(" <= ");
                break;
            case 5:
                queryString.append(" >= ");
                break;
            }
            queryString.append(new StringBuffer(String.valueOf(Long.toString(searchParams.modifiedOn.getTime()))).append(")").toString());
        }
        queryString.append(")");
        String selectStatement = queryString.toString();
        try {
            Statement statement = m_dbConnection.createStatement();
            if (statement.execute(selectStatement)) {
                ResultSet resultset = statement.getResultSet();
                int nCount = 0;
                int nMax = OTPServer.GetServer().GetMaxContactFindResults();
                while (resultset.next()) {
                    nCount++;
                    if (bLimit && nCount > nMax) {
                        result.m_bLimitExceeded = true;
                        return result;
                    }
                    IDNameElement contact = new IDNameElement();
                    contact.m_id = resultset.getString(1);
                    contact.m_Lastname = resultset.getString(2);
                    contact.m_Firstname = resultset.getString(3);
                    // Private contacts are only listed if the creator allows it
                    boolean bOK = true;                    
					if (resultset.getBoolean(4)) {
						OTPContact theContact = GetContactByUniqueID(contact.m_id);
						OTPPermissionSlip slip = GetPermissionSlip(theContact.GetCreatedBy().GetName(), loggedInUser);
                        if (!slip.CanViewPrivateContacts())
							bOK = false;
                    }
                    if (bOK) {
                        if (searchParams.fieldNum == 26 && searchParams.compareIndex > 0) {
                            OTPContact theContact = GetContactByUniqueID(contact.m_id);
                            int num, num2 = 0;
                            int myNum = 0;
                            String numString = theContact.GetNumber();
                            try {
                                myNum = Integer.parseInt(numString);
                            } catch (NumberFormatException e) {
                                // Skip any characters that are not numbers
                                StringBuffer tempString = new StringBuffer();
                                for (int i = 0; i < numString.length(); i++)
                                    if (Character.isDigit(numString.charAt(i)))
                                        tempString.append(numString.charAt(i));
                                if (tempString.length() > 0)
                                    myNum = Integer.parseInt(tempString.toString());
                                else
                                    bOK = false;
                            }
                            if (bOK) {
                                int pos = searchParams.searchString.indexOf("..");
                                if (pos > -1) {
                                    String string1 = searchParams.searchString.substring(0, pos);
                                    String string2 = searchParams.searchString.substring(pos + 2, searchParams.searchString.length());
                                    num = Integer.parseInt(string1);
                                    num2 = Integer.parseInt(string2);
                                } else
                                    num = Integer.parseInt(searchParams.searchString);
                                switch (searchParams.compareIndex) {
                                case 1: // is more than
                                    bOK = myNum > num;
                                    break;
                                case 2: // is less than
                                    bOK = myNum < num;
                                    break;
                                case 3: // is greater than or equal to
                                    bOK = myNum >= num;
                                    break;
                                case 4: // is less than or equal to
                                    bOK = myNum <= num;
                                    break;
                                case 5: // is between
                                    bOK = myNum >= num && myNum <= num2;
                                    break;
                                }
                            }
                        }
                        if (bOK) {
                            result.m_foundList.add(contact);
                            Log(new StringBuffer("Found contact: ").append(contact.m_Firstname).append(" ").append(contact.m_Lastname).toString());
                        }
                    }
                }
            }
        } catch(SQLException se) {
            OTPUtils.Log(new StringBuffer("SQLException while getting contacts from database: ").append(se.toString()).toString());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
	}
    
    
    //-------------------------------------------------------------------------- 
    //  OTPPermissionSlip Section 
    //-------------------------------------------------------------------------- 
    private OTPName m_EveryOneUser = null;    
    public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName user)
    {
        OTPPermissionSlip result = null;
        try {
            Statement stmt = m_dbConnection.createStatement();
            String ownerContent = OTPUtils.EncodeCharactersForSQL(owner.toString());
            String userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
            String statementString = new StringBuffer("select * from ").append(OTPPermissionSlip.GetOTPPermissionSlipTableName()).append(" where permOwner = '").append(ownerContent).append("' and permUser = '").append(userContent).append("'").toString();
            if(stmt.execute(statementString)) {
                ResultSet rs = stmt.getResultSet();
                if(rs.next()) {
                    OTPPermissionSlip testSlip = new OTPPermissionSlip();
                    testSlip.SetContents(rs);
                    result = testSlip;
                }
            } else {
                Log("Select statement failed");
            }
            stmt.close();
            stmt = null;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }    
    
    
    
    public OTPPermissionSlip GetPermissionSlip(int uniqueID)
    {
        OTPPermissionSlip result = null;
        OTPPermissionSlip slip = new OTPPermissionSlip();
        slip.SetUniqueID(uniqueID);
        slip.ReadFromDB();
        if(slip.InDB()) {
            result = slip;
        }
        return result;
    }
    
    
    
    
    // This function returns the most relevant permissions the owner has for a user
    public OTPPermissionSlip GetPermissionSlip(OTPName ownername, OTPName username)
    {
        OTPPermissionSlip result = null;
        result = FindPermissionSlip(ownername, username);
        System.out.println(new StringBuffer("GetPermissionSlip for ").append(ownername).append("|").append(username).toString());
        if(result == null) {
            result = new OTPPermissionSlip(ownername, username);
            OTPPermissionSlip foundSlip = null;
            if(ownername.GetServerName().equals(username.GetServerName())) {
                OTPUser user = GetOTPUserMain(username.GetUserName(), username.GetServerName());
                OTPUser owner = GetOTPUserMain(ownername.GetUserName(), ownername.GetServerName());
                if(ownername.SameName(username) == false) {
                    if(user != null && user.InGroup()) {
                        foundSlip = FindPermissionSlip(ownername, user.GetGroup());
                    }
                    if(foundSlip == null) {
                        if(owner != null && owner.InGroup()) {
                            foundSlip = FindPermissionSlip(owner.GetGroup(), username);
                        }
                        if(foundSlip == null && user != null && user.InGroup() && owner != null && owner.InGroup()) {
                            foundSlip = FindPermissionSlip(owner.GetGroup(), user.GetGroup());
                        }
                        if(foundSlip == null) {
                            foundSlip = FindPermissionSlip(ownername, m_EveryOneUser);
                            if(foundSlip == null) {
                                if(owner != null && owner.InGroup()) {
                                    foundSlip = FindPermissionSlip(owner.GetGroup(), m_EveryOneUser);
                                }
                                if(foundSlip == null) {
                                    foundSlip = FindPermissionSlip(m_EveryOneUser, username);
                                    if(foundSlip == null) {
                                        if(user != null && user.InGroup()) {
                                            foundSlip = FindPermissionSlip(m_EveryOneUser, user.GetGroup());
                                        }
                                        if(foundSlip == null) {
                                            foundSlip = FindPermissionSlip(m_EveryOneUser, m_EveryOneUser);
                                        }
                                        if(foundSlip == null) {
                                            foundSlip = new OTPPermissionSlip(m_EveryOneUser, m_EveryOneUser);
                                            foundSlip.SetPermissions(OTPPermissionSlip.m_DefaultEveryOnePermissions);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    result.SetPermissions(foundSlip.GetPermissions());
                } else if(user != null && user.IsGroup()) {
                    foundSlip = FindPermissionSlip(m_EveryOneUser, m_EveryOneUser);
                    if(foundSlip != null) {
                        result.SetPermissions(foundSlip.GetPermissions());
                    } else {
                        result.SetPermissions(OTPPermissionSlip.m_DefaultEveryOnePermissions);
                    }
                }
            } else {
                result.SetPermissions(OTPPermissionSlip.m_DefaultGuestPermissions);
            }
        }
        return result;
    }        
    
    
    //----- export functions -----
    
    public void GetEvents(Date startdate, Date enddate, String attendees, String format, DataOutputStream outStream) throws IOException
    {
        int evtformat = 1;
        if (format.equals("Comma Delimited")) {
            evtformat = 2;
        }
        if (format.equals("CGI Export")) {
            evtformat = 3;
        }
        String serverName = GetServer().GetServerName();
        Vector nameList = new Vector();
        StringTokenizer st = new StringTokenizer(attendees, "\t");
        while (st.hasMoreTokens()) {
            nameList.addElement(new String(new StringBuffer(String.valueOf(st.nextToken())).append("@").append(serverName).toString()));
        }
        DateRange dtRange = new DateRange(startdate, enddate);
        try {
            OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
            while (e.hasMoreElements() && !GetServer().Done()) {
                OTPEvent foundEvent = (OTPEvent) e.nextElement();
                if (!foundEvent.DoesRepeat() || foundEvent.TimesIntersect(dtRange)) {
                    Vector occurances = foundEvent.GetEventOccurances(dtRange);
                    for (Enumeration oe = occurances.elements(); oe.hasMoreElements(); foundEvent.ExportEventData(evtformat, (EventOccurance) oe.nextElement(), outStream)) ;
                }
            }
        }
        catch (Exception e) {
            Log(new StringBuffer("Error getting events ").append(e.toString()).toString());
        }
    }
    
    public OTPEventIterator GetEvents(Date startdate, Date enddate, String attendees, boolean bIncludeDeleted) throws IOException {
        String serverName = GetServer().GetServerName();
        Vector nameList = new Vector();
        OTPEventIterator ei =null;
        StringTokenizer st = new StringTokenizer(attendees, "\t");
        while (st.hasMoreTokens()) {
            nameList.addElement(new String(new StringBuffer(String.valueOf(st.nextToken())).append("@").append(serverName).toString()));
        }
        DateRange dtRange = new DateRange(startdate, enddate);
        try {
            ei = GetOTPEventIterator(dtRange, nameList, bIncludeDeleted);
            return ei;
        } catch (Exception e) {
            Log(new StringBuffer("Error getting events ").append(e.toString()).toString());
        }
        return ei;
    }
    
    
    public void DeleteEvent(OTPEvent event)
    {
        // Delete all of the alarms for this event
        try 
        {
          OTPAlarmIterator alarmiter = GetOTPAlarmIterator  (event.GetEventID());
          while (alarmiter.hasMoreElements() && !OTPServer.GetServer().Done()) 
          {  
            OTPAlarm otherUserAlarm = (OTPAlarm) alarmiter.nextElement();
            otherUserAlarm.RemoveFromDB();
          }
        }
        catch (Exception e) 
        {
          Log(new StringBuffer("Error getting alarms for deleted event ")
                .append(e.toString()).toString());
        }
        
        // Events with a Palm sync status or an OEM link are only flagged as deleted;
        // all others are removed from the database.
        if(event.HasPalmSyncStatus())
        {
            event.SetDeleteFlag(true);
            event.Modified();
            event.SetReconciled((short) 2);
            event.CommitToDB();
        }  
        else if (OTPServer.GetServer().OEMConnection() && event.GetCustom1().length() > 0)
        {
            event.SetDeleteFlag(true);
            event.SetReconciled((short) 2);
            event.CommitToDB();
        }  
        else
            event.RemoveFromDB();
    }
    
    public void DeleteContact(OTPContact contact)
    {
        // Contacts with a Palm sync status are only flagged as deleted;
        // all others are removed from the database.
        if(contact.HasPalmSyncStatus())
        {
            contact.SetDeleteFlag(true);
            contact.Modified();
            contact.CommitToDB();
        }  
        else
            contact.RemoveFromDB();
    } 
}
