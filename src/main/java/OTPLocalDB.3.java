import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{
    public void DoGetKeywordSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting keyword summary");

        message.readInt();                                  // version
        long afterTime = message.readLong() * 1000;         // after time
        int summaryCount = 0;

        message.writeInt(1);                                // error
        Long serverTime = new Long((new Date()).getTime() / 1000);
        message.writeLong(serverTime.longValue());          // server revision
 
        // copy kw iterator output to a buffer to ensure message length defined
        OTPMessage messageBuffer = new OTPMessage(message);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream(new DataOutputStream(byteStream));

        try {

            OTPKeywordIterator keyiter = new OTPKeywordIterator(this, false, false);
            while (keyiter.hasMoreElements() && GetServer().Done() == false)
            {
                OTPKeyword testKey = (OTPKeyword)keyiter.nextElement();
                if (testKey != null && testKey.GetRevision() >= afterTime) {
                    messageBuffer.writeInt(testKey.GetUniqueID());
                    summaryCount++;
                }
            }
            keyiter.close();
        }
        catch(Exception e) {
            OTPUtils.Log("Error gathering keyword summary: " + e);
        }

        // copy buffered output back to real output
        if (GetServer().Done() == false) {
            message.writeInt(summaryCount);
            message.write(byteStream.toByteArray());
        }
    }

    public void DoGetAlarmSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting alarm summary");
        int summaryCount = 0;

        message.readInt();                                  // version
        String userName = message.readString();

        if (GetServer().Done() == false) {

            OTPUser user =
                GetOTPUserMain(userName, OTPServer.GetServer().GetServerName());

            // copy alarm iterator output to a buffer to ensure message length defined
            OTPMessage messageBuffer = new OTPMessage(message);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            messageBuffer.SetOutStream(new DataOutputStream(byteStream));

            // write out summaries
            if (user != null)
            {
                OTPAlarmSummaryIterator e = new OTPAlarmSummaryIterator(this, user);
                while (e.hasMoreElements() && GetServer().Done() == false)
                {
                    AlarmSummary alarm = (AlarmSummary)e.nextElement();
                    messageBuffer.writeInt(alarm.m_id.length());    // unique id
                    messageBuffer.writeString(alarm.m_id, alarm.m_id.length());
                    messageBuffer.writeInt((int)alarm.m_revision);    // alarm time
                    summaryCount++;
                }
                e.close();
            }

            // copy buffered output back to real output
            if (GetServer().Done() == false) {
                message.writeInt(summaryCount);
                message.write(byteStream.toByteArray());
            }
        }
    }

	
    public void DoGetNamesSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting names summary");
        message.readInt();              // version
        long afterTime =
            message.readInt() * 1000L;        // after time

        message.writeInt(1);                                // error
        Long serverTime = new Long((new Date()).getTime() / 1000);
        message.writeInt(serverTime.intValue());            // server revision

        // copy name iterator output to a buffer to ensure message length defined
        OTPMessage messageBuffer = new OTPMessage(message);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream(new DataOutputStream(byteStream));

        int summaryCount = 0;

        try {
            OTPUserIterator nameiter =
                new OTPUserIterator(this, false, false, true, false);

            while (nameiter.hasMoreElements() && GetServer().Done() == false)
            {
                OTPUser testName = (OTPUser)nameiter.nextElement();
                if (testName != null && testName.GetRevision() >= afterTime) {
                    messageBuffer.writeString(testName.GetUserName());
                    summaryCount++;
                }
            }
            nameiter.close();
        }
        catch(Exception e) {
            OTPUtils.Log("Error gathering message summary: " + e);
        }

        // copy buffered output back to real output
        if (GetServer().Done() == false) {
            message.writeInt(summaryCount);
            message.write(byteStream.toByteArray());
        }
    }

    public void DoCheckForConflicts(OTPMessage message)
      throws IOException
    {
        Log("Checking for conflicts");

        int version = message.readInt();           // version
        OTPEvent newEvent = new OTPEvent();
        newEvent.ReadAsNeoObject(message);

        Vector conflicts = new Vector();
        if (CheckForConflicts(newEvent, true, false, conflicts) == true) {
            message.writeInt(1);                    // error
            message.writeInt(0);                    // num conflicts
            message.writeInt(0);                    // num open times
        }
        else {
            if (GetServer().Done() == false) {
                // There is a conflict! Tell the user.
                Log("Conflicts found!");

                String myServerName = OTPServer.GetServer().GetServerName();
                message.writeInt(1);                    // error
                message.writeInt(-1);
                message.writeInt(conflicts.size());

                for (Enumeration ec = conflicts.elements(); ec.hasMoreElements() && GetServer().Done() == false;)
                {
                    EventConflict conflict = (EventConflict)ec.nextElement();
                    EventOccurance occurance = conflict.GetOccurance();
                    message.writeInt(conflict.GetEvent().GetEventID().length());    // event uniqueid
                    message.writeString(conflict.GetEvent().GetEventID(), conflict.GetEvent().GetEventID().length());
                    message.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetStartDate()));
                    message.writeLong(OTPUtils.LongClientTimeFromDate(occurance.GetEndDate()));

                    Vector namesInConflict = conflict.GetNamesInConflict();
                    if (namesInConflict != null) {
                        message.writeInt(namesInConflict.size());

                        for (Enumeration nc = namesInConflict.elements(); nc.hasMoreElements() && GetServer().Done() == false;)
                        {
                            // Use just names for users on the same server.
                            // Use paths for users and groups from other servers.
                            OTPUser name = (OTPUser)nc.nextElement();
                            if (myServerName.equals(name.GetServerName()) == true)
                                message.writeString(name.GetUserName());
                            else
                                message.writeString(name.GetPathName());

                            if (version > 2)
                                message.writeInt(name.GetUserTypeClientAsInt());
                        }
                    }
                    else {
                        // otherwise it's a contact
                        message.writeInt(0);
                        String contactName = conflict.GetContactInConflict().GetName();
                        if (contactName.length() == 0)
                            contactName = conflict.GetContactInConflict().GetCompanyName();

                        message.writeString(contactName);
                        message.writeString(conflict.GetContactInConflict().GetCreatedBy().GetUserName());
                        message.writeInt(conflict.GetContactInConflict().GetCreatedBy().GetUserTypeClientAsInt());
                    }
                }
            }
        }
    }

    public void DoCreateElement(OTPMessage message)
      throws IOException
    {
        int result = 0;
        int summaryCount = 0;

        int version = message.readInt();
        int error = 0;
        int whichType = message.readInt();
        if (whichType == 1399354996)                // event
        {
            OTPEvent newEvent = new OTPEvent();
            if (newEvent.ReadAsNeoObject(message) == true) {
              OTPEvent existingEvent =
                    GetEventByUniqueID(newEvent.GetEventID());
                if (existingEvent == null) {
                    newEvent.SetReconciled((short)3);
                    newEvent.CommitToDB();
                    Log("Event created: " + newEvent.GetEventID());
                }
                else {
                    Log("Event : " + newEvent.GetEventID() +
                        " not created because it already exists.");

                    if (version > 1)
                        error = 2000;   // Error id for event already exists
                }
                GetServer().EventsChanged();   // force update of open handles
            }
            else {
                Log("Event : " + newEvent.GetContents() +
                    " not created due to error in event data.");
                message.DumpMsg();

                if (version > 1)
                    error = 3000;       // Error id for unknown event error
            }
        }
        else if (whichType == 1316244807) {         // user message
            OTPUserMessage newMessage = new OTPUserMessage();
            newMessage.ReadAsNeoObject(message);
            newMessage.CommitToDB();

            Log("Message created for: " + newMessage.GetRecipients() +
                " from: " + newMessage.GetSender());
            GetServer().NotificationsChanged();    // force update of open handles
        }
        else if (whichType == 1668572020) {         // contact
            OTPContact newContact = new OTPContact();
            if (newContact.ReadAsNeoObject(message) == true) {
              OTPContact existingContact =
                    GetContactByUniqueID(newContact.GetID());
                if (existingContact == null) {
                    newContact.CommitToDB();
                    Log("Contact created: " + newContact.GetID());
                    GetServer().ContactsChanged(); // force update of open handles
                }
                else {
                    Log("Contact : " + newContact.GetContents() +
                        " not created because it already exists.");
                    error = 1000;       // Error id for contact already exists
                }
            }
            else {
                Log("Contact : " + newContact.GetContents() +
                    " not created due to error in contact data.");
                message.DumpMsg();
                error = 2000;       // Error id for unknown contact error
            }
        }
        else if (whichType == 1634497133)           // alarm
        {
            OTPAlarm newAlarm = new OTPAlarm();
            if (newAlarm.ReadAsNeoObject(message) == true) {
               OTPAlarm existingAlarm =
                    GetAlarmByUniqueID(newAlarm.GetUniqueID());
                if (existingAlarm == null) {
                    // Check to ensure another alarm for this user on this item doesn't exist.
                    // If so, don't create it.
                    existingAlarm =
                        GetAlarmForUser(
                            newAlarm.GetScheduledForItem(),
                            newAlarm.GetScheduledFor());
                    if (existingAlarm == null) {
                        newAlarm.CommitToDB();
                        Log("Alarm created: " + newAlarm.GetUniqueID());
                        GetServer().AlarmsChanged(); // force update of open handles

                        if (newAlarm.GetItemType() == 1) {    // alarm for an event
                            // Update the revision of the event to force the client
                            // To re-download the event and notice the alarm change.
                            OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(newAlarm.GetScheduledForItem());
                            if (theEvent != null) {
                                theEvent.SetRevision(theEvent.GetRevision() + 1);
                                theEvent.CommitToDB();
                                OTPServer.GetServer().EventsChanged();
                            }
                        }
                    }
                    else {
                        Log("Alarm : " + newAlarm.GetUniqueID() +
                            " not created because it already exists for this user.");

                        error = 1000;
                    }
                }
                else {
                    Log("Alarm : " + newAlarm.GetUniqueID() +
                        " not created because it already exists for this id.");

                    error = 2000;
                }
            }
                else {
                    Log("Alarm : " + newAlarm.GetUniqueID() +
                        " not created due to error in alarm data.");
                    message.DumpMsg();
                    error = 3000;       // Error id for unknown alarm error
                }
        }

        message.writeInt(1);                    // error
        message.writeInt(error);
    }

    public void DoGetNotificationSummary(OTPMessage message)
      throws IOException
    {
        Log("Getting notification summary");
        int summaryCount = 0;

        message.readInt();              // version
        Vector peopleList = new Vector();

        message.readInt();                  // activeIndex
        int numNames = message.readInt();   // # names to check
        int nn = numNames;
        while (nn-- > 0 && GetServer().Done() == false) {

            int stringlength = message.readInt();

            byte[] myStr = new byte[stringlength-1];
            message.readByte();
            message.read(myStr);
            peopleList.addElement(new String(myStr));
        }
        if (GetServer().Done() == false) {

            // copy recipient check iterator output to a buffer to ensure message length defined
            OTPMessage messageBuffer = new OTPMessage(message);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            messageBuffer.SetOutStream(new DataOutputStream(byteStream));

            OTPUserMessage noteMsg = null;
            try {
                OTPUserMessageIterator e = GetOTPUserMessageIterator();
                while (e.hasMoreElements() && GetServer().Done() == false)
                {
                    noteMsg = (OTPUserMessage)e.nextElement();

                    boolean msgChanged = false;
                    long numStrings = numNames;
                    String recipients = new String(noteMsg.GetRecipients());
                    for (Enumeration ne = peopleList.elements(); ne.hasMoreElements() && GetServer().Done() == false;)
                    {
                        String searchName = (String)ne.nextElement();
                        String searchStr =
                            new String("(" + searchName + ")");
                        int searchStart = recipients.indexOf(searchStr);
                        if (searchStart >= 0) {
                            // Make sure next char is a comma or end of string
                            // This is to ensure this search string is for the full
                            // active user name and not just for a substring

                            int lc = searchStart + searchStr.length();
                            if ((lc >= recipients.length() ||
                                recipients.charAt(lc) == ',') &&
                                (searchStart == 0 ||
                                recipients.charAt(searchStart-1) == ','))
                            {
                                // found active name found notification
                                messageBuffer.writeInt(noteMsg.GetUniqueID());
                                summaryCount++;

                                msgChanged = true;

                                recipients =
                                    OTPUtils.ReplaceToken(
                                        recipients,
                                        searchStr,
                                        new String("[" + searchName+ "]"));

                                Log("Found message in summary: " + searchStr + noteMsg.GetUniqueID());
                            }
                        }
                    }

                    if (msgChanged == true) {
                        noteMsg.SetRecipients(recipients);
                        noteMsg.CommitToDB();
                    }
                }
                e.close();
            }
            catch (Exception e) {
                Log("Error getting message summary " + e.toString());
            }

            // copy buffered output back to real output
            if (GetServer().Done() == false) {
                message.writeInt(1);        // error
                message.writeInt(summaryCount);
                message.write(byteStream.toByteArray());
            }
        }
    }

    public void DoCreateNameOnServer(OTPMessage message)
      throws IOException
    {
        Log("Creating a new name.");
        GetServer().NamesChanged();     // all clients are made out of date
    }

    public void DoDelete(OTPMessage message)
      throws IOException
    {
        String ipAddress =
            message.GetSocket().getInetAddress().toString();

        String userName =
            OTPServer.GetServer().GetConnectedUserName(
                message.GetMessageMacAddress(), ipAddress);

        int version = message.readInt();
        int whichType = message.readInt();

        message.writeInt(1);        // error 1 for success

        String uniqueID = null;
        if (whichType == 1399354996)                // event
        {
            uniqueID = message.readString();    // delete by unique ID
            OTPEvent existingEvent = GetEventByUniqueID(uniqueID);
            if (existingEvent != null) {
               Log("User " + userName + " at " + ipAddress + " deleting an event: " + existingEvent.GetContents());
               DeleteEvent(existingEvent);
            }
            else
                Log("Event " + uniqueID + " not found, cannot delete.");

            message.writeInt(0);    // no error on 0!
        }
        else if (whichType == 1668572020)           // contact
        {
            uniqueID = message.readString();    // delete by unique ID
            Log("Deleting a contact: " + uniqueID);

            OTPLock lock = OTPServer.GetServer().GetLockByContact(uniqueID);
            if (lock != null) {
                String clientID = message.GetMessageMacAddress();
                if (clientID.length() == 0)
                    clientID = message.GetSocket().getInetAddress().getHostAddress();

                if (lock.GetClientID().equals(clientID) == true)
                {
                    OTPContact existingContact =
                        GetContactByUniqueID(uniqueID);
                    if (existingContact != null) {
                        Log("User " + userName + " at " + ipAddress + " deleting a contact: " + existingContact.GetContents());
                        DeleteContact(existingContact);
                    }
                    else
                        Log("Contact " + uniqueID + " not found, cannot delete.");
                    message.writeInt(0);    // no error on 0
                }
                else{
                    Log("Delete contact failed, contact not locked by " + message.GetSocket().getInetAddress().getHostAddress());
                    message.writeInt(1);
                }
            }
            else{
                Log("Delete contact failed, contact not locked by " + message.GetSocket().getInetAddress().getHostAddress());
                message.writeInt(1);
            }
        }
        else if (whichType == 1634497133)           // alarm
        {
            uniqueID = message.readString();    // delete by unique ID
            OTPAlarm existingAlarm = GetAlarmByUniqueID(uniqueID);
            if (existingAlarm != null) {
               Log("User " + userName + " at " + ipAddress + " deleting an alarm: " + existingAlarm.GetContents());

               // Update the revision of the event to force the client
               // To re-download the event and notice the alarm change.
               if (existingAlarm.GetItemType() == 1) {    // alarm for an event
                   OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(existingAlarm.GetScheduledForItem());
                   if (theEvent != null) {
                       theEvent.SetRevision(theEvent.GetRevision() + 1);
                       theEvent.CommitToDB();
                   }
               }

               existingAlarm.RemoveFromDB();
            }
            else
                Log("Alarm " + uniqueID + " not found, cannot delete.");

            message.writeInt(0);    // no error on 0!
        }

        GetServer().AlarmsChanged();
        GetServer().EventsChanged();
        GetServer().ContactsChanged();
        GetServer().PermissionsChanged();
        GetServer().NamesChanged();
        GetServer().NotificationsChanged();
    }

    public void DoFindOpenTime(OTPMessage message)
      throws IOException
    {
        Log("Find Open Time received from " +
            message.GetSocket().getInetAddress().getHostAddress());

        int version = message.readInt();
        FindOpenTimeRequest request = new FindOpenTimeRequest(message, version);
        String serverName = GetServer().GetServerName();

        Log("FindOpenTimeRequest is " + request.toString());

        Vector nameList = new Vector();     // List of users to use to find open time.

        int numNames = message.readInt();   // # names to check
        int nn = numNames;
        while (nn-- > 0 && GetServer().Done() == false) {
            String nameString = message.readString();
            long itemType = message.readInt();
            long isGuest = message.readInt();

            nameList.addElement(nameString + "@" + serverName);
        }
        if (GetServer().Done() == false) {

            message.writeInt(1);                    // error (actually success as 1 == success)

            DateRange result = new DateRange();
            if (request.IsValidRequest() == true) {

                RecurringInfo recurringInfo = request.GetRecurringInfo();
                if (recurringInfo.DoesRepeat() == true) {
                    long startingTime = request.GetStartingTime();

                    DateRange eventRange =
                        new DateRange(
                            OTPUtils.DateFromClientTime(startingTime),
                            OTPUtils.DateFromClientTime(startingTime + request.GetSecsNeeded()));

                    DateRange withinRange = 
                        new DateRange(
                            OTPUtils.DateFromClientTime(startingTime),
                            OTPUtils.DateFromClientTime(request.GetEndingTime()));

                    // Only the first occurance within the time window is searched
                    boolean keepCheckingRecurring = true;
                    EventOccurance recurringOccurance = recurringInfo.GetNextOccurance(eventRange, withinRange);
                    while (recurringOccurance.IsEmpty() == false &&
                        keepCheckingRecurring == true){

                        // Find next open time within event.
                        request.RestartFromOccurance(recurringOccurance);
                        DateRange foundRange = NextAvailableTime(request, nameList);
                        keepCheckingRecurring = false;
                        result = foundRange;
                    }
                } else {
                    result = NextAvailableTime(request, nameList);
                }

                message.writeLong(OTPUtils.LongClientTimeFromDate(result.GetStartDate()));
                message.writeLong(OTPUtils.LongClientTimeFromDate(result.GetEndDate()));
            } else {
                message.writeLong(0);   // Error request
                message.writeLong(0);
            }
        }
    }

    public void DoFindEvents(OTPMessage message)
      throws IOException
    {
        Log("Find events msg received from " +
            message.GetSocket().getInetAddress().getHostAddress());

        long version = message.readInt();
        EventSearchParams eventParams = new EventSearchParams();
        ContactSearchParams contactParams = new ContactSearchParams();
        String serverName = GetServer().GetServerName();

        // Event data
        eventParams.searchString = message.readString();
        eventParams.checkDescription = message.readBoolean();
        eventParams.checkAgenda = message.readBoolean();
        eventParams.checkCustomFields = message.readBoolean();
        eventParams.labelID = message.readInt();
        eventParams.keywordID = message.readInt();
        long startTime = message.readLong();
        long endTime = message.readLong();
        eventParams.dateRange =
            new DateRange(OTPUtils.DateFromClientTime(startTime),
                OTPUtils.DateFromClientTime(endTime));

        String identUserName = message.readString();
        int numNames = message.readInt();   // # names to check
        int nn = numNames;
        eventParams.attendeeList = new Vector();
        while (nn-- > 0 && GetServer().Done() == false) {
            String nameString = message.readString();
            nameString = nameString + "@" + serverName;
            eventParams.attendeeList.addElement(nameString);
        }

        // Contact data
        eventParams.checkContacts = message.readBoolean();
        if (eventParams.checkContacts == true) {
            contactParams.fieldNum = message.readInt();
            contactParams.compareIndex = message.readInt();
            contactParams.searchString = message.readString();
            contactParams.searchDate = OTPUtils.DateFromClientTime(message.readLong());
            contactParams.searchDate2 = OTPUtils.DateFromClientTime(message.readLong());
            contactParams.categoryID = message.readInt();

            numNames = message.readInt();
            contactParams.ownerList = new Vector();
            while (numNames-- > 0 && GetServer().Done() == false) {
                String nameString = message.readString();
                nameString = nameString + "@" + serverName;
                contactParams.ownerList.addElement(nameString);
            }
        }
        // Find events and report results
        if (GetServer().Done() == false) {

            // copy iterator output to a buffer to ensure message length defined
            OTPMessage messageBuffer = new OTPMessage(message);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            messageBuffer.SetOutStream(new DataOutputStream(byteStream));

            OTPName searchName =
                new OTPName(identUserName, serverName);

            FindResult findResult =
                FindEvents(searchName, eventParams, contactParams);

            // Limit find results
            int nCount = 0; // Number found so far
            int nLimit = OTPServer.GetServer().GetMaxFindResults();
            boolean bLimitExceeded = findResult.m_bLimitExceeded;            

            for (Enumeration e = findResult.m_foundList.elements();
                e.hasMoreElements() && nCount < nLimit && GetServer().Done() == false;)
            {
                OTPEvent foundEvent = (OTPEvent)e.nextElement();

                Vector foundOccurances =
                    foundEvent.GetEventOccurances(eventParams.dateRange);
            
                for (Enumeration oe = foundOccurances.elements();
                    oe.hasMoreElements() && nCount < nLimit && GetServer().Done() == false;)
                {
                    EventOccurance foundOccurance = (EventOccurance)oe.nextElement();
                    messageBuffer.writeString(foundEvent.GetEventName()); // item name
                    messageBuffer.writeString(foundEvent.GetEventID()); // item id
                    messageBuffer.writeLong(
                        OTPUtils.LongClientTimeFromDate(foundOccurance.GetStartDate()));

                    nCount++;
                    if (nCount == nLimit)
                        bLimitExceeded = true;
                }            
            }

            if (GetServer().Done() == false) {
                message.writeInt(1);        // error 1 for success
                message.writeInt(nCount);
                message.writeBoolean(bLimitExceeded);
                message.write(byteStream.toByteArray());
            }
        }
    }
};
