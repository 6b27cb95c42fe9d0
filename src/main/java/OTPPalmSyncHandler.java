import com.ibm.icu.util.Calendar;
import com.valvonex.device.UserInfo;
import com.valvonex.storage.Database;
import com.valvonex.storage.DatabaseException;
import com.valvonex.storage.RecordID;
import com.valvonex.storage.address.AppBlock;
import com.valvonex.storage.appointment.DatabaseImpl;
import com.valvonex.storage.appointment.Record;
import com.valvonex.storage.appointment.repeat;
import com.valvonex.sync.CancelSyncException;
import com.valvonex.sync.Dlp;
import com.valvonex.sync.DlpException;
import com.valvonex.sync.Link;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class holds the state for a particular Palm HotSync session.
*/
public class OTPPalmSyncHandler extends Thread {
    /**
     * This category is deleted from the handheld datebook at the start of each datebook sync.
     */
    private static final int kOTCategory = 15;
    private static final int kOTSyncNo = 1;
    private static final long kOneHour = 1000 * 60 * 60;

    private OTPServer m_Server;
    private Link m_Link;
    /**
     * Milliseconds added to a server time to get handheld time, and subtracted to go back.
     */
    private long m_DateTimeOffset;
    private PalmSyncUser m_user;
    /**
     * Starts true. run clears it when the handheld last synced to a host other than kOTSyncNo,
     * which enables the conflict updates for unchanged records.
     */
    private boolean m_bLastSyncToMe;
    /**
     * Events and contacts whose last sync date is before this moment count as stale in the
     * conflict checks.
     */
    private Date m_curSyncStart;

    // these constants define the field indexes for the Palm Address Book record.
    public static final int kLastname = 0;
    public static final int kFirstname = 1;
    public static final int kCompany = 2;
    public static final int kPhone1 = 3;
    public static final int kPhone2 = 4;
    public static final int kPhone3 = 5;
    public static final int kPhone4 = 6;
    public static final int kPhone5 = 7;
    public static final int kAddress = 8;
    public static final int kCity = 9;
    public static final int kState = 10;
    public static final int kZip = 11;
    public static final int kCountry = 12;
    public static final int kTitle = 13;
    public static final int kCustom1 = 14;
    public static final int kCustom2 = 15;
    public static final int kCustom3 = 16;
    public static final int kCustom4 = 17;
    public static final int kNote = 18;

    // these constants define how the phone number types are mapped.
    public static final int kWorkPhone = 0;
    public static final int kHomePhone = 1;
    public static final int kFax = 2;
    public static final int kOtherPhone = 3;
    public static final int kEmail = 4;
    public static final int kMainPhone = 5;
    public static final int kPager = 6;
    public static final int kMobilePhone = 7;

    //default names for the custom fields
    public static final String kCustom1Default = "Custom 1";
    public static final String kCustom2Default = "Custom 2";
    public static final String kCustom3Default = "Custom 3";
    public static final String kCustom4Default = "Custom 4";

    public static final int kNumCustomFields = 4;
    public static final int kNumPhoneMapFields = 3;
    /**
     * This is the size of m_categoryMap. MapCategories indexes it by position in the handheld's
     * category names, so there must be no more than this many names.
     */
    public static final int kNumCategories = 16;

    // maps between the various limitation of the Palm and the server.
    public int[] m_customMap;
    /**
     * -1 means the handheld category has no server category of the same name. Otherwise the entry
     * holds the server category's unique ID.
     */
    public int[] m_categoryMap;

    public OTPPalmSyncHandler(OTPServer server, Link link){
        m_Server = server;
        m_Link = link;
        m_DateTimeOffset = 0;
        m_bLastSyncToMe = true;

        // initalize default values for custom field map
        m_customMap = new int[kNumCustomFields];
        for(int i=0; i < kNumCustomFields; i++){
            m_customMap[i] = -1;
        }

        // initalize default values for category map;
        m_categoryMap = new int[kNumCategories];
        for(int i=0; i < kNumCategories; i++){
            m_categoryMap[i] = -1;
        }
    }

    /**
    * Begin this one palm session
    */
    public void run(){
        // The order is: validate the user, read the time offset, run the datebook, run the address
        // book, write the last sync host, then end the session.
        m_Server.Log(new StringBuffer("PalmSyncHandler serving ").append(m_Link.toString()).toString());

        Dlp dlp = m_Link.getDlp(); //get this one DLP handle
        //start the conduit
        try {
            UserInfo uinfo = dlp.getUserInfo();
            if(ValidateUser(uinfo)){
                dlp.switchMessage();
                // get the current date and time for sync
                m_curSyncStart = Calendar.getInstance().getTime();

                // find out who last sync to and set our switch appropriately
                if(uinfo.getLastSyncHost() != kOTSyncNo)
                    m_bLastSyncToMe = false;

                // get the date time offset
                CalculatePalmDateTimeOffset(dlp);

                // do the calendar conduit
                m_Server.Log("PalmSyncHandler synchronizing datebook.");
                boolean bErrors = SynchronizeDatebook(dlp);

                // do the address book conduit
                m_Server.Log("PalmSyncHandler synchronizing addressbook.");
                // The non-short-circuit |= makes the address book run even when the datebook
                // reported errors.
                bErrors |= SynchronizeAddressbook(dlp);

                m_Server.Log("PalmSyncHandler synchronization complete.");
                // The last sync host is written even when errors occurred, so the next sync starts
                // with m_bLastSyncToMe true.
                uinfo.setLastSyncHost(kOTSyncNo);
                dlp.setUserInfo(uinfo);

                // tell the palm how we did
                if (bErrors)
                    dlp.endHotSync(3);  // signal a fatal error
                else
                    dlp.endHotSync();  // signal things are okay
            }
            else{
                m_Server.Log("PalmSyncHandler user not recognized.");
                // An unknown user ends the session with the same code as a user cancel. Nothing is
                // written to the handheld.
                dlp.endHotSync(2);  // signal user cancelled
            }
        } catch (CancelSyncException e) {
            // The nested try keeps a failure while ending the session from escaping run. The
            // thread then simply ends.
            try{
                m_Server.Log("PalmSyncHandler synchronization cancelled by user.");
                dlp.endHotSync(2);  // signal user cancelled
            } catch (Exception foo){
                // do nothing
            }
        } catch (Exception e) {
			// Any other exception, including one from setUserInfo, ends with code 3. The last sync
			// host may then not have been written.
			try{
				m_Server.Log("PalmSyncHandler synchronization unknown error.");
				dlp.endHotSync(3);  // signal we have unknown error
			} catch (Exception foo2){
				// do nothing
			}
        }
    }

    /**
    * This makes sure that the user name from the palm is associated
    * with an open Contact Plus account on the server.  If it is, it
    * sets up m_user and returns true, otherwise it returns false.
    */
    boolean ValidateUser(UserInfo uinfo){
        // This only checks that the server knows the handheld user name. m_user is set only on
        // success, and every later sync step depends on it.
        boolean bValid = false;

        if(m_Server.GetUserMain(uinfo.getUsername()) != null){
            bValid = true;
            m_user = new PalmSyncUser(uinfo.getUsername(), uinfo.getUserID());
        }
        return bValid;
    }

    /**
    * Calculate the offset betwen the system date time on the pc and the
    * date time on the palm, so that we can convert from Palm DateTime
    * to System DateTime and visa-versa.  Purpose built for datebook conduit
    */
    void CalculatePalmDateTimeOffset(Dlp dlp){
        // Both clocks are cut to the whole hour, so minutes and seconds of drift are dropped and
        // the offset is a whole number of hours. For example, handheld 10:47 and server 08:12 give
        // 10:00 - 08:00 = 7,200,000 ms. If reading the handheld clock fails, the offset keeps its
        // previous value (0 from the constructor) and the sync goes on.
        try {
            // get the cal for the server
            Calendar serverCal = Calendar.getInstance();

            // get the current date and time on the palm
            Date palmDate = dlp.getTime();
            Calendar palmCal = Calendar.getInstance();
            palmCal.setTime(palmDate);
            // normalize for server -> palm -> server discrepancies
            palmCal.set(Calendar.MINUTE, 0);
            palmCal.set(Calendar.SECOND, 0);
            palmCal.set(Calendar.MILLISECOND, 0);

            // we also need to normalize the server cal date to the same method
            serverCal.set(Calendar.MINUTE, 0);
            serverCal.set(Calendar.SECOND, 0);
            serverCal.set(Calendar.MILLISECOND, 0);

            // get some dates out of the cals
            Date serverDate = serverCal.getTime();
            palmDate = palmCal.getTime();

            // calculate the offset
            m_DateTimeOffset = palmDate.getTime() - serverDate.getTime();

        } catch ( DlpException dlpE){
            m_Server.Log(new StringBuffer("PalmSyncHandler DlpException during date time").append(
                    " offset calculation for palm:").append(dlpE).toString());
        } catch (Exception e){
            m_Server.Log(new StringBuffer("PalmSyncHandler Exception during date time").append(
                    " offset calculation for palm:").append(e).toString());
        }
    }

    /**
    * This is the core of our sync session which preforms the actually sync
    * operations for the datebook conduit.
    */
    boolean SynchronizeDatebook(Dlp dlp)
    {
        // The sync runs in two passes. The first walks every handheld record, pushes its changes
        // to the server and records each matched server event ID in foundEventList. The second
        // walks the server events and pushes them to the handheld. Only IO, database and Dlp
        // exceptions set the error result. Helper failures are only logged.
        boolean bErrors = false;
        Database dbase = null;
        try
        {
            // Get a handle for the database
            dbase = dlp.openDB(new DatabaseImpl());

            // get rid of all records in the database with the OpenTime category
            RemoveOldOTInfo(dbase);

            // get the specifics on how we are syncing our data with the palm
            PalmSyncSettings palmSyncSettings = m_Server.GetPalmSyncSettings();

            // get current datetime so we can filter out events which are too far back
            Calendar curCalendar = Calendar.getInstance();

            // this will keep track of opentime events on the palm which already exist
            // on this server.  we need this to determine if we should add the event on the
            // next pass
            Vector foundEventList = new Vector();

            // this get our user info and permission slip for use later
            String serverName = OTPServer.GetServer().GetServerName();
            // These are the user's rights on their own events. The slip is reused wherever the
            // creator is the user, instead of asking GetSharing again.
            OTPPermissionSlip userSlip = OTPServer.GetServer().GetSharing(
                new OTPName(m_user.GetUserName(), serverName),
                new OTPName(m_user.GetUserName(), serverName));

            // The window starts at today's midnight minus GetSyncBack days and ends GetSyncBack +
            // GetSyncForward days later. For example, 7 back and 30 forward run from midnight 7
            // days ago to midnight 30 days after today.
            try{
                // subtract the synchronization time period
                curCalendar.set(curCalendar.get(Calendar.YEAR), curCalendar.get(Calendar.MONTH),
                    curCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                curCalendar.add(Calendar.DAY_OF_MONTH, -palmSyncSettings.GetSyncBack());
                Date startDate = curCalendar.getTime();

                // add the syncback + syncnext number of days
                curCalendar.add(Calendar.DAY_OF_MONTH, palmSyncSettings.GetSyncBack()
                    + palmSyncSettings.GetSyncForward());
                Date endDate = curCalendar.getTime();

                // Handheld records that are not already known are added to the server only if they
                // overlap this window.
                DateRange dtRange = new DateRange(startDate, endDate);

                // this Vector contains all the events that we know about for this
                //    user in the sychronization time range
                Vector eventList = m_Server.GetEvents(startDate, endDate, m_user.GetUserName(),
                    true);

                //start the iterator for the palm database
                int i = 0;
                // The loop ends only when getRecord returns null, which it is expected to do for
                // an index past the last record.
                Record palmRecord = null;
                if(dbase.getRecordCount() > 0)
                    palmRecord = (Record) dbase.getRecord(i);

                // loop through all palm events
                while(palmRecord != null){
                    // skip records without an end date
                    if(palmRecord.end == null){
                        // A record without an end date is never matched. Its server event, if any,
                        // is not put in foundEventList.
                        palmRecord = (Record) dbase.getRecord(++i);
                        continue;
                    }

                    // A handheld delete removes the server event when the user may edit it.
                    // Otherwise only the user is removed from the attendees.
                    if(palmRecord.isDeleted()){
                        // DELETED ON PALM, SO, WE NEED TO FIND ON SERVER AND DELETE ON SERVER

                        // get the corresponding OTPEvent in our events list
                        OTPEvent event = LocatePalmEvent(eventList, palmRecord);

                        // found the event, handle the delete
                        if(event != null){

                            //need to make sure we don't add this event to the palm later
                            foundEventList.add(event.GetEventID());
                            // Permission is looked up for the event's creator against this user.
                            OTPPermissionSlip permSlip = null;
                            if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                permSlip = userSlip;
                            else
                                permSlip = OTPServer.GetServer().GetSharing(
                                    event.GetEventCreator().GetName(),
                                    new OTPName(m_user.GetUserName(), serverName));

                            // if the user can edit events, then we should delete the event
                            // from server.  otherwise, we should leave the event there
                            // but remove the user from the event.
                            if(permSlip.CanEditEvents())
                                DeleteServerEvent(event, palmRecord);
                            else
                                DeleteUserFromEvent(event, palmRecord);
                        }
                    }
                    else {
                        // NOT DELETED on PALM

                        // get the corresponding event
                        OTPEvent event = LocatePalmEvent(eventList, palmRecord);

                        // EVENT FOUND, so handle conflict
                        if(event != null){

                            //FIRST, we need to make sure we don't add this event later
                            foundEventList.add(event.GetEventID());
                            OTPPermissionSlip permSlip = null;
                            if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                permSlip = userSlip;
                            else
                                permSlip = OTPServer.GetServer().GetSharing(
                                    event.GetEventCreator().GetName(),
                                    new OTPName(m_user.GetUserName(), serverName));

                            // THE CHANGE HAPPENED ON THE PALM, NEED TO COPY TO SERVER
                            if(palmRecord.isModified()){

                                // figure out if the user can modify this event on the server
                                // so, should we do an update or something else?
                                if(permSlip.CanEditEvents()){
                                    // if the palm says this is archived then we really need to
                                    // just remove the event from the server
                                    if(palmRecord.isArchived())
                                        DeleteServerEvent(event, palmRecord);
                                    else{
                                        // A handheld edit overrides a delete flag set on the
                                        // server.
                                        event.SetDeleteFlag(false);
                                        UpdateServerEvent(event, palmRecord);
                                    }
                                }
                                else{
                                    // Without edit rights, handheld edits are not applied to the
                                    // server. Only archiving has an effect, and it removes the
                                    // user from the event.
                                    if(palmRecord.isArchived())
                                        DeleteUserFromEvent(event, palmRecord);
                                }
                            } // end if record is modified
                            else {
                                // RECORD NOT CHANGED ON PALM
                                PalmSyncStatus syncStat = event.GetPalmSyncStatus(m_user);
                                // exception conflict if the last sync was not to palm, last sync
                                // date is before this sync start, the event is not
                                // deleted on the server, and the user is allowed to edit events
                                if(!event.IsDeleted() && syncStat.IsSynched() && !m_bLastSyncToMe &&
                                    syncStat.GetLastSyncDate().before(m_curSyncStart) && permSlip.CanEditEvents()){
                                        // This is the conflict case. The record is unchanged on
                                        // the handheld, but the last sync went to another host
                                        // after this event last synced to this user. The handheld
                                        // copy wins.
                                        UpdateServerEvent(event, palmRecord);
                                }

                            } //end else if record is not modified
                        } // end if found event on server

                        // EVENT NOT FOUND, so lets see if we can add event to server
                        else{
                            // An unmatched record is first built as a server event, with the
                            // offset subtracted to return to server time, so its times can be
                            // tested against the window.
                            OTPEvent newEvent = CreateNewEvent();
                            newEvent.SetEventContents(m_user.GetUserName(),
                                                        palmRecord,
                                                        -m_DateTimeOffset);
                            // only proceed with the add if timewise this could be part of our sync
                            if(newEvent.TimesIntersect(dtRange)){

                                // check whether the server already knows this palm record
                                OTPEvent curEvent = OTPServer.GetServer().GetDBAccess().GetEventByPalmID(
                                    m_user, palmRecord.getID());

                                // not known on the server yet
                                if(curEvent == null){
                                    // A record the server does not know becomes a new server event
                                    // tied to the record ID. Archived records never create events.
                                    if(!palmRecord.isArchived())
                                        AddServerEvent(newEvent, palmRecord.getID());
                                }
                                // this is really in the system, but, it has been deleted, updated
                                // or is a duplicate
                                else{
                                    // the event has been deleted or modified
                                    if(palmRecord.isModified()){
                                        // The event was found through the database lookup by
                                        // handheld ID even though it was not in eventList. The
                                        // same permission rules as for a matched event apply.
                                        OTPPermissionSlip permSlip = null;
                                        if(curEvent.GetEventCreator().GetUserName().
                                            equals(m_user.GetUserName()))
                                                permSlip = userSlip;
                                        else
                                            permSlip = OTPServer.GetServer().GetSharing(
                                                curEvent.GetEventCreator().GetName(),
                                                new OTPName(m_user.GetUserName(), serverName));

                                        // handle the deleted event
                                        if(permSlip.CanEditEvents()){
                                            // if the palm says this is archived then we really need to
                                            // just remove the event from the server
                                            if(palmRecord.isArchived())
                                                DeleteServerEvent(curEvent, palmRecord);
                                            else{
                                                curEvent.SetDeleteFlag(false);
                                                UpdateServerEvent(curEvent, palmRecord);
                                            }
                                        }
                                        else{
                                            if(palmRecord.isArchived())
                                                DeleteUserFromEvent(curEvent, palmRecord);
                                        }
                                    }
                                    else{
                                        // An unsynced event is appended to eventList and marked
                                        // found, so the second pass updates it on the handheld
                                        // instead of adding it.
                                        PalmSyncStatus syncStat = curEvent.GetPalmSyncStatus(m_user);
                                        if(!syncStat.IsSynched()){
                                            eventList.add(curEvent);
                                            foundEventList.add(curEvent.GetEventID());
                                        }
                                        else{
                                            // This is the same conflict rule as for matched
                                            // events. Permission is checked only after the other
                                            // conditions hold.
                                            if(!curEvent.IsDeleted() && !m_bLastSyncToMe &&
                                                syncStat.GetLastSyncDate().before(m_curSyncStart)){
                                                OTPPermissionSlip permSlip = null;
                                                if(curEvent.GetEventCreator().GetUserName().
                                                    equals(m_user.GetUserName()))
                                                        permSlip = userSlip;
                                                else
                                                    permSlip = OTPServer.GetServer().GetSharing(
                                                        curEvent.GetEventCreator().GetName(),
                                                        new OTPName(m_user.GetUserName(),
                                                        serverName));

                                                if(permSlip.CanEditEvents())
                                                    UpdateServerEvent(curEvent, palmRecord);
                                            }
                                        }
                                    }
                                }
                            } //end if new event intersects
                        } //end if event not found
                    } //end else not deleted

                    //get the next palm record
                    palmRecord = (Record) dbase.getRecord(++i);

                } // end while more palm records

                /**
                * ROUND TWO: process events not assigned an Palm ID, new additions or local
                *   modifications to the event should be added or updated to the Palm.  See if
                *   any of the events need to be synchronized to the palm
                */
                Enumeration e = eventList.elements();
                // eventList also contains events appended during the first pass.
                while(e.hasMoreElements()){
                    OTPEvent event = (OTPEvent) e.nextElement();

                    // figure out where this event is sync-wise
                    PalmSyncStatus status = event.GetPalmSyncStatus(m_user);
                    // I GOT AN OBJECT, check if we need to delete or not
                    if(status != null){
                        // should be removed from the palm
                        if(event.IsDeleted()){
                            // Only deleted events without a completed sync are removed from the
                            // handheld and from the server. Deleted events that are synced are
                            // left as they are.
                            if(!status.IsSynched())
                                DeletePalmEvent(dbase, event);
                        }
                        // IS ALREADY ON THE PALM, need to make sure it synched
                        else if(foundEventList.contains(event.GetEventID())){
                            // Events matched in the first pass are written back only when the
                            // server copy is not synced.
                            if(!status.IsSynched())
                                UpdatePalmEvent(dbase ,event);
                        }
                        else{
                            // make sure it passes threw the rules of copying to a
                            //  private appointment to the palm
                            OTPPermissionSlip permSlip = null;
                            // The event has a status but no matching handheld record, so it is
                            // added again, subject to the private-event rule.
                            if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                permSlip = userSlip;
                            else
                                permSlip = OTPServer.GetServer().GetSharing(
                                    event.GetEventCreator().GetName(),
                                    new OTPName(m_user.GetUserName(), serverName));

                            // event is private
                            if(event.IsPrivate()){
                                // if the user can't see it, then remove the sync status
                                if(!event.IsPrivate() || !permSlip.CanViewPrivateEvents())
                                    // we need to remove this old sync status
                                    event.RemoveSyncStatus(m_user);
                                else
                                    AddPalmEvent(dbase, event);
                            }
                            else //add the event
                                AddPalmEvent(dbase, event);
                        }
                    }
                    // NO OBJECT ALREADY ASSIGNED
                    else{
                        // if it is deleted, no biggy, else, we'll need to add to palm
                        //  check if it is on an already assigned event
                        if(!event.IsDeleted() && !foundEventList.contains(event.GetEventID())){
                            // make sure it passes threw the rules of copying to a
                            //  private appointment to the palm
                            OTPPermissionSlip permSlip = null;
                            // With no status, an event is added unless it is deleted or was
                            // matched by handheld ID.
                            if(event.GetEventCreator().GetUserName().equals(m_user.GetUserName()))
                                permSlip = userSlip;
                            else
                                permSlip = OTPServer.GetServer().GetSharing(
                                    event.GetEventCreator().GetName(),
                                    new OTPName(m_user.GetUserName(), serverName));

                            // event is private
                            if(event.IsPrivate()){
                                // skip private events the user can't view
                                if(!event.IsPrivate() || !permSlip.CanViewPrivateEvents())
                                    continue;
                            }

                            AddPalmEvent(dbase, event);
                        }
                    }
                } //end processing all events

                // tell the palm to purge the deleted records
                dbase.purgeRecords();
                // Purge and flag reset happen even when helpers logged failures. After this, the
                // next sync sees only changes made from now on.
                dbase.resetFlags();
                dbase.close();

            } catch(IOException e){
                m_Server.Log(new StringBuffer("PalmSyncHandler IOException during event sync to palm:").
                    append(e).toString());
                bErrors = true;
            } catch(DatabaseException e){
                m_Server.Log(new StringBuffer("PalmSyncHandler DatabaseException during ").
                    append("event sync to palm:").append(e).toString());
                bErrors = true;
            }
        } catch ( DlpException de) {
            m_Server.Log(new StringBuffer("PalmSyncHandler DlpException during event sync").
                append(" for palm:").append(de).toString());
            // The Dlp error code is logged on its own line after the message.
            m_Server.Log(new StringBuffer("Error code:").append(de.getCode()).toString());
            bErrors = true;
        }
        return bErrors;
    }

    /**
    * This iterates through an array of event.  Identifies by the
    *   object id the event that is particular to the Palm
    */
    OTPEvent LocatePalmEvent(Vector eventList, com.valvonex.storage.Record palmRecord){
        // This is a linear scan for the first event whose sync status for this user has the
        // record's ID. Events without a status for this user are skipped. It returns null when
        // nothing matches.
        OTPEvent event = null, foundEvent = null;

        Enumeration e = eventList.elements();
        while(e.hasMoreElements()){
            event = (OTPEvent) e.nextElement();

            // determine if we found an event with the object id
            PalmSyncStatus status = event.GetPalmSyncStatus(m_user);
            if( status != null && status.GetObjectID().equals(palmRecord.getID()) ){
                foundEvent = event;
                break;
            }
        }
        return foundEvent;
    }

    /**
    * This deletes an event from the server
    */
    void DeleteServerEvent(OTPEvent event, com.valvonex.storage.Record palmRecord){
        // The sync status is removed before the delete, so the same record can link to a new event
        // later.
        OTPUtils.Log(new StringBuffer("Deleting event from server: ").append(event.GetEventID()).toString());

        // delete this user's link to the palm, so they can
        //  add it again later
        event.RemoveSyncStatus(m_user);

        // actually delete it from the server
        OTPServer.GetServer().GetDBAccess().DeleteEvent(event);
        OTPServer.GetServer().EventsChanged();
    }

    /**
    * This removes the user from an event on the server
    */
    void DeleteUserFromEvent(OTPEvent event, com.valvonex.storage.Record palmRecord){
        // The attendee path is user name, "@", server name. For example, user u1 on server s1
        // gives "u1@s1".
        OTPUtils.Log(new StringBuffer("Removing user ").append(m_user.GetUserName()).
                append("from event: ").append(event.GetEventID()).toString());

        String path = new StringBuffer(String.valueOf(m_user.GetUserName())).append("@").
            append(OTPServer.GetServer().GetServerName()).toString();
        // remove the user who synced to palm from the attendees
        event.RemoveAttendee(path);

        // increase the revision number so we know this is changed
        event.SetRevision(event.GetRevision() + 1);
        // mark the event synched for this user
        event.Synched(m_user, palmRecord.getID());

        // delete link to sync so user can re-add later
        event.RemoveSyncStatus(m_user);

        // commmit the event
        event.CommitToDB();

        OTPServer.GetServer().EventsChanged();
    }

    /**
    * This deletes and event from the Palm
    */
    void DeletePalmEvent(Database dbase, OTPEvent event){
        // If deleting the handheld record fails, the server event keeps its status and is not
        // deleted.
        OTPUtils.Log(new StringBuffer("Deleting event from palm: ").append(event.GetEventID()).toString());
        try{
            PalmSyncStatus status = event.GetPalmSyncStatus(m_user);
            dbase.deleteRecord(status.GetObjectID());
            event.RemoveSyncStatus(m_user);
            OTPServer.GetServer().GetDBAccess().DeleteEvent(event);
        } catch(DatabaseException e){
            OTPUtils.Log(new StringBuffer("Unable to delete event: ").append(event.GetEventID()).
                append(" on palm.").toString());
        }
    }

    /**
    * This adds a new event to th server
    */
    void AddServerEvent(OTPEvent newEvent, RecordID id){
        // The sync status is set before the single commit, so both are saved together.
        OTPUtils.Log(new StringBuffer("Adding event to server from Palm.").toString());

        // set the sync information for this event so we don't sync back
        newEvent.Synched(m_user, id);

        // add the event item
        newEvent.CommitToDB();
        OTPServer.GetServer().EventsChanged();
    }

    /**
    * This adds a new event to the palm
    */
    void AddPalmEvent(Database dbase, OTPEvent event){
        OTPUtils.Log(new StringBuffer("Adding event to Palm from server.").toString());

        Record record = (Record) dbase.createRecord();
        TransferEventInfo(event, record);
        RecurringInfo recurInfo = event.GetRecurringInfo();

        // Repeating events are stored by TransferRecurringInfo, which handles its own database
        // errors. Only non-repeating events are stored here.
        try{
            // this is a repeating event
            if(recurInfo.DoesRepeat()){
                TransferRecurringInfo(event, dbase, record);
            }
            else{
                dbase.putRecord(record);
                RecordID recordID = record.getID();
                event.Synched(m_user, recordID);
                event.CommitToDB();
            }
        } catch(DatabaseException e){
            OTPUtils.Log(new StringBuffer("Unable to add event: ").append(event.GetEventID()).
                append(" to palm.").toString());
        }
    }

    /**
    * This updates an event on the server, based off a palm record
    */
    void UpdateServerEvent(OTPEvent event, Record palmRecord){
        // The revision is read before SetEventContents and then written back plus one, so the
        // result is always the prior revision + 1. The offset is negated to convert handheld time
        // to server time.
        OTPUtils.Log(new StringBuffer("Updating event on server: ").append(event.GetEventID()).toString());

        // get old revision and update contents
        int savedRevision = event.GetRevision();

        //transfer everything from palm, and reset datetime info
        event.SetEventContents(m_user.GetUserName(), palmRecord, -m_DateTimeOffset);

        // add a server revision since data has changed
        savedRevision++;

        // re-save the revision number and commit
        event.SetRevision(savedRevision);

        // update sync status for this user
        event.Synched(m_user, palmRecord.getID());
        // save the data
        event.CommitToDB();
        OTPServer.GetServer().EventsChanged();
    }

    /**
    * This updates the data on the palm, based off the data in the server.
    *   NOTE: if we do a full update of recurring events, this may actually
    *   remove the event from the palm and readd, generating new object parts
    *   so, we have to consider this in our events list.
    */
    void UpdatePalmEvent(Database dbase, OTPEvent event){
        OTPUtils.Log(new StringBuffer("Updating event on palm: ").append(event.GetEventID()).toString());
        // The caller has already checked that the status is non-null.
        PalmSyncStatus status = event.GetPalmSyncStatus(m_user);
        try{
            // the recurrence can't be represented on the palm, so remove and re-add
            if(DoesNotMapToPalm(event.GetRecurringInfo())){
                // remove the old object
                RecordID recordID = status.GetObjectID();
                dbase.deleteRecord(recordID);

                // delete the old sync status
                event.RemoveSyncStatus(m_user);

                // save the event
                event.CommitToDB();

                // re-add to the palm, will automatically add a new sync status
                AddPalmEvent(dbase, event);
            }
            else{
                // The fresh record carries the existing ID, so putRecord overwrites the handheld
                // copy in place.
                Record curRecord = (Record) dbase.createRecord();

                // reuse the pre-existing objectID
                RecordID recordID = status.GetObjectID();
                curRecord.setID(recordID);

                TransferEventInfo(event, curRecord);

                // transfer the recurring information
                TransferRecurringInfo(event, dbase, curRecord);

                // If m_HowOften matches no case, TransferRecurringInfo stores nothing, and this
                // putRecord is the one that writes the record.
                dbase.putRecord(curRecord);
                event.Synched(m_user, curRecord.getID());
                event.CommitToDB();
            }
        } catch(DatabaseException e){
            OTPUtils.Log(new StringBuffer("Unable to update event: ").append(event.GetEventID()).
                append(" on palm.").toString());
        }
    }

    /**
    * This figures out if the recurring information is outside some
    *   scope that we consider the palm incapable of handling.
    *   If so, then we want to remove the current object and re-add
    *   the event to the palm.  Basically, this really simplies the
    *   problem of sync-ing updates to the palm.
    */
    boolean DoesNotMapToPalm(RecurringInfo recurInfo){
        // Each true case corresponds to a branch of TransferRecurringInfo that calls
        // GenerateRecordsForEventOccurances and so spreads the event over several records. Such
        // events are updated on the handheld by deleting and re-adding. For example, daily with
        // weekends excluded and frequency 3 returns true, while frequency 10 returns false because
        // it maps to a single weekly record.
        boolean bDoesNotMap = false;

        if(recurInfo.m_HowOften == 1){ // daily
            if(recurInfo.m_DailyExceptions == 62){
                if(recurInfo.m_Frequency > 1 && recurInfo.m_Frequency%5 != 0)
                    bDoesNotMap = true;
            }
        }
        else if(recurInfo.m_HowOften == 2){ // weekly
            if(recurInfo.m_Frequency == 0 && recurInfo.m_WeeklyExceptions != 31)
                bDoesNotMap = true;
        }
        else if(recurInfo.m_HowOften == 3){ // monthly
            if(recurInfo.m_Frequency == 0)
                bDoesNotMap = true;
        }

        return bDoesNotMap;
    }

    /**
    * This creates a new OTPEvent associated with this user and a
    * globally unique eventID
    */
    OTPEvent CreateNewEvent(){
        // InitID gives the event its ID before anything else uses it.
        OTPEvent newEvent = new OTPEvent();

        newEvent.InitID();
        return newEvent;
    }

    /**
    * This removes all events which are associated with the OpenTime Category.
    *   This is needed because of sync-ing; if we left the records on the palm
    *   there would be two representations and duplication.
    */
    void RemoveOldOTInfo(Database dbase){
        // A failure here is only logged. The sync then continues with the old category records
        // still on the handheld.
        try{
            dbase.deleteCategory(kOTCategory);
        } catch (DatabaseException e){
	        m_Server.Log(new StringBuffer("PalmSyncHandler DatabaseException during ").append(
		        "old event removal from palm:").append(e).toString());
        }
    }

    /**
    * This takes the information from the OTPEvent and
    *   transfers it to the Palm Record
    */
    void TransferEventInfo(OTPEvent event, Record palmRecord){
        /**
        * Now lets map all of our data into the palm
        */
        // make copies of date and time
        Date startDate = new Date(event.GetEventStart().getTime());
        // Copies are shifted so the event's own dates stay unchanged. For example, a 09:00 server
        // start with a +2 h offset becomes 11:00 on the handheld.
        Date endDate = new Date(event.GetEventEnd().getTime());

        // correct for disparity in pc vs palm date/time clocks
        long newStart = startDate.getTime();
        long newEnd = endDate.getTime();
        newStart += m_DateTimeOffset;
        newEnd += m_DateTimeOffset;
        startDate.setTime(newStart);
        endDate.setTime(newEnd);
        palmRecord.description = event.GetEventName();
        palmRecord.begin = startDate;
        palmRecord.end = endDate;

        // An empty agenda leaves the record's note untouched. The secret flag is only ever set
        // here, never cleared.
        String agenda = event.GetEventAgenda();
        if(agenda.length() > 0)
            palmRecord.note = agenda;

        if(event.IsPrivate())
            palmRecord.setSecret(true);
    }

    /**
    * This takes the information from an event which already is setup
    * and transfers the repeat information
    */
    void TransferRecurringInfo(OTPEvent event, Database dbase, Record palmRecord){
        // Every case that handles a repeat type stores the record itself, sets this user's sync
        // status and commits the event. An m_HowOften outside 1 to 4 stores nothing here.
        // m_RepeatUntil and m_exceptions must be non-null.
        RecurringInfo recurInfo = event.GetRecurringInfo();
        try{
            // now lets transfer the end date of the repeating event + timezone offset
            palmRecord.repeatEnd = new Date(recurInfo.m_RepeatUntil.getTime());
            // The repeat end and every exception date get the same server-to-handheld offset as
            // the start and end.
            long newEnd = palmRecord.repeatEnd.getTime() + m_DateTimeOffset;
            palmRecord.repeatEnd.setTime(newEnd);

            // now lets add any exceptions, again + timezone offset
            palmRecord.exceptions = new Date[recurInfo.m_exceptions.size()];
            int count = 0;
            Enumeration e = recurInfo.m_exceptions.elements();
            while(e.hasMoreElements()){
                Date except = (Date) e.nextElement();
                newEnd = except.getTime() + m_DateTimeOffset;
                palmRecord.exceptions[count++] = new Date(newEnd);
            }

            // now we have to determine the repeat frequency. Palm handles repeat frequency differently.
            switch(recurInfo.m_HowOften){
                // DAILY
                case 1:
                    // 62 has bits 1 to 5 set. Bit i maps to repeatWeekdays[i] below, so this tests
                    // for exactly indexes 1 to 5.
                    boolean bExcludeWeekends = (recurInfo.m_DailyExceptions == 62);
                    // A frequency of -1 is treated exactly like 2 in the checks that follow.
                    int nFrequency = recurInfo.m_Frequency;

                    // re-map the special case
                    if(nFrequency == -1)
                        nFrequency = 2; // we will handle this below

                    // special case to handle weekdays every week with weekends
                    if(nFrequency == 1 && bExcludeWeekends)
                        nFrequency = 0;

                    // every nth weeks
                    if(nFrequency == 0){
                        // Frequency 0 becomes a weekly repeat every week on the weekdays in the
                        // mask. For example, 62 sets repeatWeekdays[1] to [5].
                        palmRecord.repeatType = repeat.Weekly;
                        palmRecord.repeatFrequency = 1;
                        // get the appropriate repeat weekdays
                        for(int i=0; i < 7; i++){
                            if(0 != ((1<<i) & recurInfo.m_DailyExceptions)){
                                palmRecord.repeatWeekdays[i] = true;
                            }
                        }

                        // all done, store as usual
                        dbase.putRecord(palmRecord);
                        RecordID recordID = palmRecord.getID();
                        event.Synched(m_user, recordID);
                        event.CommitToDB();
                        break;
                    }

                    // This is the default. The weekday branch below divides it by 5 when it can.
                    palmRecord.repeatFrequency = nFrequency;

                    // if exclude weekends or multiple of 5, then we can represent
                    if(bExcludeWeekends){
                        // Weekday counts that are multiples of 5 map to whole weeks. For example,
                        // every 10 weekdays becomes weekly with repeatFrequency 2, marked only on
                        // the start's weekday. Any other count is expanded into several records.
                        palmRecord.repeatType = repeat.Weekly;
                        // palm has (n) days excluding Saturdays and Sundays, outlook
                        //   does nth weekday, equivalent.  So, simply set repeatfrequency
                        if(nFrequency%5 == 0){
                            // this is how we handle special case of every nth weekday, which palm
                            //  doesn't understand.  If it is an event every 5th week, but, the weekday
                            // of the event is not included then we need to transfer the weekday
                            Calendar curCal = Calendar.getInstance();
                            curCal.setTime(event.GetEventStart());

                            // The weekday comes from the server-side start time, not the shifted
                            // handheld time.
                            palmRecord.repeatWeekdays[curCal.get(
                                Calendar.DAY_OF_WEEK)-1] = true;

                            // now, set the palm specific frequency, handling the 5 day difference
                            palmRecord.repeatFrequency = nFrequency/5;

                            // all done, store as usual
                            dbase.putRecord(palmRecord);
                            RecordID recordID = palmRecord.getID();
                            event.Synched(m_user, recordID);
                            event.CommitToDB();
                            break;
                        }
                        else{
                            // due to Palm lack of functionality, we have to consider multiple
                            // eventses to wholly represent what is on outlook
                            GenerateRecordsForEventOccurances(event, dbase, palmRecord, false);
                            break;
                        }
                    }
                    else{
                        // palm can handle every nt days with no exclusions
                        palmRecord.repeatType = repeat.Daily;

                        // all done, store as usual
                        dbase.putRecord(palmRecord);

                        RecordID recordID = palmRecord.getID();
                        event.Synched(m_user, recordID);
                        event.CommitToDB();
                        break;
                    }

                // WEEKLY
                case 2:
                    // 31 has bits 0 to 4 set. Weekly frequency 0 with any other weekly mask is
                    // stored as monthly-by-day records, one per generated occurrence.
                    // Last-week-only mode applies when bit 0x10 is set and 0x08 is clear.
                    nFrequency = recurInfo.m_Frequency;

                    // re-map the special case
                    if(nFrequency == -1)
                        nFrequency = 2; // we will handle this below

                    // special case of every Nth day
                    if(nFrequency == 0 && recurInfo.m_WeeklyExceptions != 31){
                        // every Nth day for 1 week

                        palmRecord.repeatFrequency = 1;
                        palmRecord.repeatType = repeat.MonthlyByDay;

                        // special case to handle last day of every month
                        boolean bLastWeekOnly = ((recurInfo.m_WeeklyExceptions & 0x10) != 0)
                                                && ((recurInfo.m_WeeklyExceptions & 0x08) == 0);

                        // determine the forseeable date for generating events
                        // generate the events and spew them into the palm database
                        GenerateRecordsForEventOccurances(event, dbase, palmRecord, bLastWeekOnly);
                        break;
                    }

                    // not every nth day, this could still be because we need to enter a
                    //   huge conglomeration of records
                    if(nFrequency == 0)
                        nFrequency = 1;

                    // set appropriate repeat frequency
                    palmRecord.repeatFrequency = nFrequency;

                    // get the appropriate repeat weekdays
                    palmRecord.repeatType = repeat.Weekly;
                    // Weekday bits come from m_DailyExceptions, using the same bit i to index i
                    // mapping as the daily case.
                    for(int i=0; i < 7; i++){
                        if(0 != ((1<<i) & recurInfo.m_DailyExceptions)){
                            palmRecord.repeatWeekdays[i] = true;
                        }
                    }

                    // all done, store as usual
                    dbase.putRecord(palmRecord);
                    RecordID recordID = palmRecord.getID();
                    event.Synched(m_user, recordID);
                    event.CommitToDB();
                    break;
                // MONTHLY
                case 3:

                    // this is why Palm sucks
                    if(recurInfo.m_Frequency == 0){ // every month on the same day

                        // get all the same days for this month till this frequency has ran out
                        // first start with same day. No need to set the repeatday, palm will handle
                        // this for us here.
                        palmRecord.repeatFrequency = 1;
                        // Frequency 0 is expanded into one MonthlyByDate record for each distinct
                        // date found in the event's first month.
                        palmRecord.repeatType = repeat.MonthlyByDate;

                        // determine the forseeable date for generating events
                        // generate the events and spew them into the palm database
                        GenerateRecordsForEventOccurances(event, dbase, palmRecord, false);
                        break;
                    }

                    // otherwise, we have to both support this and nth day situations
                    palmRecord.repeatFrequency = recurInfo.m_Frequency;

                    // if one is specifed and not the other, then we have a special case.
                    // that is, every nth day v. the same date every nth month
                    if(recurInfo.m_DailyExceptions == 0 || recurInfo.m_WeeklyExceptions == 0){
                        // If either mask is empty, the event repeats on the same date every
                        // m_Frequency months.
                        palmRecord.repeatType = repeat.MonthlyByDate;
                    }
                    else{ // this is an every nth Tuesday type event, we need to do additional work
                        palmRecord.repeatType = repeat.MonthlyByDay;

                        // nWeek is the lowest set bit of the weekly mask (0 to 4, or 5 if none is
                        // set). nDayOfWeek is the lowest set bit of the daily mask (0 to 6, or 7
                        // if none). Higher bits are ignored. For example, weekly 0x02 and daily
                        // 0x04 give repeatDay 1 * 7 + 2 = 9.
                        int nWeek = 0;
                        // find the mask value for the week of the month
                        while(nWeek < 5 && (1 << nWeek & recurInfo.m_WeeklyExceptions) == 0)
                            nWeek++;

                        int nDayOfWeek = 0;
                        // find the mask value for the day of the week
                        while(nDayOfWeek < 7 && (1 << nDayOfWeek & recurInfo.m_DailyExceptions) == 0)
                            nDayOfWeek++;

                        // this is how palm expresses parts of the month.  Don't ask why
                        palmRecord.repeatDay = (nWeek * 7) + nDayOfWeek;
                    }
                    dbase.putRecord(palmRecord);
                    recordID = palmRecord.getID();
                    event.Synched(m_user, recordID);
                    event.CommitToDB();
                    break;

                // YEARLY
                case 4:
                    // Yearly frequency is copied unchanged.
                    palmRecord.repeatFrequency = recurInfo.m_Frequency;
                    palmRecord.repeatType = repeat.Yearly;

                    // no need to do anything else about yearly repeat
                    dbase.putRecord(palmRecord);
                    recordID = palmRecord.getID();
                    event.Synched(m_user, recordID);
                    event.CommitToDB();
                    break;
                } // switch on how often repeat
        } catch(DatabaseException e){
            // The failure is only logged. If no putRecord succeeded, the event keeps no sync
            // status for this user.
            m_Server.Log(new StringBuffer("PalmSyncHandler DatabaseException during ").append(
                "event addition to palm:").append(e).toString());
        }
    }

    /**
    * This generate records on the palm for every occurance of an event
    *   with this template.  We need to do this because of the Palm sucks
    */
    void GenerateRecordsForEventOccurances(OTPEvent event, Database dbase, Record palmRecord, boolean bLastWeekOnly){
        Calendar calendar = Calendar.getInstance();

        try{
            // special case overlaps weekly and monthly repeat failings, so handle separate
            if(palmRecord.repeatType == repeat.Weekly){
                // Weekly path. It builds repeatFrequency records. Each one marks the weekdays
                // reached by stepping repeatFrequency weekdays inside one Monday-to-Friday week.
                // For example, a Wednesday start with frequency 2 first marks Wednesday and
                // Monday. The forward walk then marks Friday, hits Saturday and jumps to Monday,
                // and that Monday becomes the start of the next record.
                Record newRecord = CopyPalmRecord(palmRecord);

                // get the weekday of the event start
                calendar.setTime(event.GetEventStart());
                // DAY_OF_WEEK - 1 puts Sunday at index 0, the same indexing used for
                // repeatWeekdays in TransferRecurringInfo.
                int nDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                // mark the first day
                newRecord.repeatWeekdays[nDayIndex] = true;

                // now, add all days in that cycle that will occur
                nDayIndex -= palmRecord.repeatFrequency;
                while(nDayIndex >= 0){
                    newRecord.repeatWeekdays[nDayIndex] = true;
                    nDayIndex -= palmRecord.repeatFrequency;
                }

                // finally, walk the days of the week till we hit the first next day in
                //   the first Nth day
                int count = 0;
                boolean bNewWeek = false, bFirst=true;

                // for each possible occurance
                for(int i=0; i < palmRecord.repeatFrequency; i++){

                    // search for the next date this may occur
                    while(!bNewWeek){

                        // first we want to make sure we aren't just doing a search through the
                        //   weekend
                        while(count < palmRecord.repeatFrequency){

                            // add a day to the recurring date and look at item
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            count++;

                            // if we hit a new week, then break out (i.e. found this week)
                            if(calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                                // Adding two days from Saturday lands on Monday. A weekday count
                                // never lands on a weekend day.
                                calendar.add(Calendar.DAY_OF_MONTH, 2);
                                bNewWeek = true;
                                break;
                            }
                        }

                        // if we are still not in a new week, process new weekday
                        if(!bNewWeek){
                            newRecord.repeatWeekdays[calendar.get(Calendar.DAY_OF_WEEK)-1] = true;
                            count = 0; // reset the week searchcount
                        }
                    }

                    // store the template
                    dbase.putRecord(newRecord);

                    // add the associated OpenTime event for the first item, since the original
                    //   event might be an excpetion, we don't want to lose it
                    if(bFirst){
                        // use the original event, set the sync info and update revision
                        UpdateServerEvent(event, newRecord);
                        // As in the monthly path, the first record takes over the original event
                        // and later records get new events tied to their own record IDs.
                        bFirst = false;
                    }
                    else{
                        OTPEvent newEvent = CreateNewEvent();
                        // set the basic contents based on the old event
                        newEvent.CopyFromEvent(event);

                        // now do the low level copy
                        newEvent.SetEventContents(m_user.GetUserName(), newRecord, -m_DateTimeOffset);

                        // let all other palms know this one is already synced since it
                        //   is integral to this event, name:objectid
                        newEvent.Synched(m_user, newRecord.getID());
                        newEvent.CommitToDB();
                    }

                    // now, we are onto the next occurance; reset began/end date and
                    //   record template for next iteration
                    newRecord = CopyPalmRecord(palmRecord);
                    // The next record starts on the day the calendar reached, shifted into
                    // handheld time. It keeps the template's duration. For example, a 10:00 to
                    // 11:00 template gives each copy a length of one hour.
                    newRecord.begin.setTime(calendar.getTime().getTime()+m_DateTimeOffset);
                    newRecord.end.setTime(newRecord.begin.getTime() +
                        (palmRecord.end.getTime()-palmRecord.begin.getTime()));
                    bNewWeek = false;
                }
            }
            else{
                // Each distinct slot yields one handheld record. For MonthlyByDay the slot is week
                // * 7 + weekday, which fits the 35 entries (5 rows of 7). For MonthlyByDate the
                // slot is the day of the month, 1 to 31.
                boolean []daysOfMonth = new boolean[35];
                for(int i=0; i < 35; i++){
                    daysOfMonth[i] = false;
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(event.GetEventStart());
                // Only occurrences from the first month after the start are examined. For example,
                // an event starting on the 15th is scanned up to the 15th of the next month, so
                // each pattern in that month gets one record.
                cal.add(Calendar.MONTH, 1);
                DateRange dtRange = new DateRange(event.GetEventStart(), cal.getTime());

                // get all event occurances for the first month of the event
                Vector occurances = event.GetEventOccurances(dtRange);

                boolean bFirst = true;
                Enumeration e = occurances.elements();
                // Scanning stops early once m_Server.Done() returns true. Records already stored
                // for earlier occurrences stay on the handheld.
                while(e.hasMoreElements() && !m_Server.Done()){
                    EventOccurance occurance = (EventOccurance) e.nextElement();

                    calendar.setTime(occurance.GetStartDate());
                    //special case for monthly repeaters
                    int whichDate;
                    if(palmRecord.repeatType == repeat.MonthlyByDay){

                        // find out which week of the month it falls in
                        int whichWeek = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1;
                        // DAY_OF_WEEK_IN_MONTH - 1 is 0 for days 1 to 7, 1 for days 8 to 14, and
                        // so on. With DAY_OF_WEEK - 1, Sunday is 0. For example, the second
                        // Tuesday gives 1 * 7 + 2 = 9.
                        int whichDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                        // special case for last day only
                        if(whichWeek == 3 && bLastWeekOnly){
                            // In last-week-only mode, a fourth-week occurrence is put in the fifth
                            // row instead. For example, a Thursday becomes slot 28 + 4 = 32, the
                            // same value TransferRecurringInfo computes for week bit 4.
                            whichDate = 28 + whichDay;
                        }
                        else
                            whichDate = (whichWeek * 7) + whichDay;
                    }
                    else
                        whichDate = calendar.get(Calendar.DAY_OF_MONTH);

                    // if we have not already generated a date in this style then
                    //   do so now.
                    if(!daysOfMonth[whichDate]){
                        daysOfMonth[whichDate] = true;

                        Record newRecord = CopyPalmRecord(palmRecord);
                        // Occurrence times are server times, so they are shifted into handheld
                        // time. The end comes from the occurrence itself, not from the template's
                        // duration.
                        newRecord.begin.setTime(occurance.GetStartDate().getTime() + m_DateTimeOffset);
                        newRecord.end.setTime(occurance.GetEndDate().getTime() + m_DateTimeOffset);

                        // finally set the day for this monthly repeating event
                        if(palmRecord.repeatType == repeat.MonthlyByDay)
                            newRecord.repeatDay = whichDate;

                        // store the template
                        dbase.putRecord(newRecord);

                        // add the associated OpenTime event for the first item, since the original
                        //   event might be an excpetion, we don't want to lose it
                        if(bFirst){
                            // The first generated record reuses the original event.
                            // UpdateServerEvent overwrites that event's contents from the record
                            // and bumps its revision. Every later record gets a fresh event copied
                            // from the original and already marked synced, so the next sync does
                            // not push them back.
                            UpdateServerEvent(event, newRecord);
                            bFirst = false;
                        }
                        else{
                            OTPEvent newEvent = CreateNewEvent();
                            // set the basic contents based on the old event
                            newEvent.CopyFromEvent(event);

                            // now do the low level copy
                            newEvent.SetEventContents(m_user.GetUserName(), newRecord, -m_DateTimeOffset);

                            // let all other palms know this one is already synced since it
                            //   is integral to this event, name:objectid
                            newEvent.Synched(m_user, newRecord.getID());
                            newEvent.CommitToDB();
                        }
                    } // end if we haven't generated for this particular day
                } // for each event occurance
            }
        } catch (DatabaseException e){
            m_Server.Log(new StringBuffer("PalmSyncHandler DatabaseException during ").append(
                "event addition to palm:").append(e).toString());
        }
    }

    /**
    * This copies a palm record from one record and hands back
    * another
    */
    Record CopyPalmRecord(Record recordIn){
        // No record ID, repeatWeekdays or repeatDay is copied, so each copy is stored as a
        // separate new record. This relies on new Record() having non-null begin and end dates,
        // because it calls setTime on them.
        Record newRecord = new Record();
        newRecord.begin.setTime(recordIn.begin.getTime());
        newRecord.end.setTime(recordIn.end.getTime());
        newRecord.description = recordIn.description;
        newRecord.note = recordIn.note;
        newRecord.setSecret(recordIn.isSecret());
        newRecord.repeatType = recordIn.repeatType;
        newRecord.repeatEnd = new Date(recordIn.repeatEnd.getTime());
        newRecord.repeatFrequency = recordIn.repeatFrequency;
        newRecord.exceptions = new Date[recordIn.exceptions.length];
        for(int i=0; i < recordIn.exceptions.length; i++)
            newRecord.exceptions[i] = new Date(recordIn.exceptions[i].getTime());
        return newRecord;
    }

    /**
    * This is the core of our sync session which performs the
    * actual sync operations for the address book conduit.
    */
    boolean SynchronizeAddressbook(Dlp dlp)
    {
        // Same two-pass plan as the datebook, but each matched contact is locked while it is
        // reconciled. Purge and flag reset happen only with no errors, so the handheld's flags
        // survive for another sync.
        boolean bErrors = false;
        try
        {
            // Get a handle for the database
            Database dbase = dlp.openDB(new com.valvonex.storage.address.DatabaseImpl());

            // The maps are built before any contact conversion receives this handler.
            AppBlock ab = (AppBlock) dbase.getAppBlock();
            // create a map of custom fields for later use
            MapCustomFields(ab);
            MapCategories(ab);

            // this will keep track of contacts on the palm which already exist
            // on this server.  we need this to determine if we should add the contact on the
            // next pass
            Vector foundContactList = new Vector();

            try{
                // this Vector contains all the contacts that we know about for this
                //    user
                Vector contactList = m_Server.GetContacts(m_user.GetUserName(), true, false);

                // this get our user info and permission slip for use later
                String serverName = OTPServer.GetServer().GetServerName();
                // This slip is used only to decide whether handheld-only contacts may be added to
                // the server.
                OTPPermissionSlip permSlip = OTPServer.GetServer().GetSharing(
                    new OTPName(m_user.GetUserName(), serverName),
                    new OTPName(m_user.GetUserName(), serverName));

                //start the iterator for the palm database
                int i = 0;
                com.valvonex.storage.address.Record palmRecord = null;
                if(dbase.getRecordCount() > 0)
                    palmRecord = (com.valvonex.storage.address.Record) dbase.getRecord(i);

                // loop through all palm contacts
                while(palmRecord != null){
                    // whether the palm contact actually already is in the OpenTime tables
                    OTPContact contact = LocatePalmContact(contactList, palmRecord);

                    // A matched contact counts as found even when the lock fails, so the second
                    // pass will not add it again.
                    if(contact != null){
                        //need to make sure we don't add this contact to the palm later
                        foundContactList.add(contact.GetID());

                        // lock the contact so it can't be modified
                        OTPLock newLock = OTPServer.GetServer().LockContact(contact.GetID());

                        // lock the item so it can't be modified while we use it
                        if(newLock != null){
                            // first, deal with deleted or modified contacts

                            if(palmRecord.isDeleted())
                                DeleteServerContact(contact);
                            else if(palmRecord.isModified()){
                                // As with events, a handheld edit clears a server delete flag. No
                                // edit permission is checked here.
                                contact.SetDeleteFlag(false);
                                UpdateServerContact(contact, palmRecord, ab);
                            }
                            else{
                                // This is the same conflict rule as for events: unchanged on the
                                // handheld, last sync to another host, and stale sync date.
                                PalmSyncStatus syncStat = contact.GetPalmSyncStatus(m_user);
                                // exception conflict if the last sync was not to palm, last sync
                                // date is before this sync start, and the contact is not
                                // deleted on the server
                                if(!contact.IsDeleted() && syncStat.IsSynched() && !m_bLastSyncToMe &&
                                    syncStat.GetLastSyncDate().before(m_curSyncStart))
                                    UpdateServerContact(contact,palmRecord, ab);
                            }

                            //unlock the item
                            OTPServer.GetServer().UnlockContact(contact.GetID(), newLock.GetClientID());
                        } //end if newLock != null
                        else{
                            // A contact locked by someone else counts as an error, which also
                            // skips the purge and flag reset.
                            OTPUtils.Log(new StringBuffer("Unable to update contact ").
                                append(contact.GetID()).
                                append(" on server, already locked by another user.").toString());
                            bErrors = true;
                        }
                    } // end if contact found
                    else{
                        // add to the server if not deleted on palm.
                        if(!palmRecord.isDeleted() && permSlip.CanAddContacts()){
                            AddServerContact(palmRecord, ab);
                        }
                    } // end if contact not found

                    // check for next palm contact
                    palmRecord = (com.valvonex.storage.address.Record) dbase.getRecord(++i);
                }  // end while more palm contacts

                /**
                * ROUND TWO: process contacts not assigned an Palm ID, new additions or local
                *   modifications to the contact should be added or updated to the Palm.  See if
                *   any of the contacts need to be synchronized to the palm
                */
                Enumeration e = contactList.elements();
                while(e.hasMoreElements()){
                    OTPContact contact = (OTPContact) e.nextElement();

                    // figure out where this contact is sync-wise
                    PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);
                    // I GOT AN OBJECT, check if we need to delete or not
                    if(status != null){
                        // should be removed from the palm
                        if(contact.IsDeleted()){
                            // Deleted contacts with any status are removed from the handheld
                            // whether or not they are synced.
                            DeletePalmContact(dbase, contact);
                        }
                        // IS ALREADY ON THE PALM, need to make sure it is synced
                        else if(foundContactList.contains(contact.GetID())){
                            if(!status.IsSynched())
                                UpdatePalmContact(dbase,contact, ab);
                        }
                        // valid contact to be added or updated
                        else{
                            // The contact has a status but no matching handheld record, so it is
                            // added as a new record.
                            AddPalmContact(dbase, contact, ab);
                        }
                    }
                    // NO OBJECT ALREADY ASSIGNED
                    else{
                        // if it is deleted, no biggy, else, we'll need to add to palm
                        //  check if it was just deleted from the palm
                        if(!contact.IsDeleted() && !foundContactList.contains(contact.GetID())){
                            AddPalmContact(dbase, contact, ab);
                        }
                    }
                } //while(e.hasMoreElements)

                // if there were no errors, tell the palm to purge the deleted records,
                // otherwise we are in a bad state and really should do another sync later
                if( !bErrors ) {
                    dbase.purgeRecords();
                    dbase.resetFlags();
                }
                // close runs whether or not errors occurred.
                dbase.close();
            } catch(IOException e){
                m_Server.Log(new StringBuffer("PalmSyncHandler IOException during address").
                    append("book sync to palm:").append(e).toString());
                bErrors = true;
            }
        } catch(DatabaseException e){
            m_Server.Log(new StringBuffer("PalmSyncHandler DatabaseException during ").
                append("address book sync:").append(e).toString());
            bErrors = true;
        } catch ( DlpException de) {
            m_Server.Log(new StringBuffer("PalmSyncHandler DlpException during addressbook sync").
                append(" for palm:").append(de).toString());
            bErrors = true;
        }
        return bErrors;
    }

    /**
    * This iterates through an array of contacts.  Identifies by the
    *   object ID the contact that is particular to the Palm
    */
    OTPContact LocatePalmContact(Vector contactList, com.valvonex.storage.Record palmRecord){
        // This works like LocatePalmEvent: the first contact whose sync status for this user has
        // the record's ID, or null if none.
        OTPContact contact = null, foundContact = null;

        Enumeration e = contactList.elements();
        while(e.hasMoreElements()){
            contact = (OTPContact) e.nextElement();

            // determine if we found a contact with the object id
            PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);
            if( status != null && status.GetObjectID().equals(palmRecord.getID()) ){
                foundContact = contact;
                break;
            }
        } // while
        return foundContact;
    }

    /**
    * This deletes a contact from the server
    */
    void DeleteServerContact(OTPContact contact){
        OTPUtils.Log(new StringBuffer("Deleting contact from server: ").append(
            contact.GetID()).toString());

        // delete this user's link to the palm, so they can
        //  add it again later
        contact.RemoveSyncStatus(m_user);

        // actually delete it from the server
        OTPServer.GetServer().GetDBAccess().DeleteContact(contact);
        OTPServer.GetServer().ContactsChanged();
    }

    /**
    * This deletes and contact from the Palm
    */
    void DeletePalmContact(Database dbase, OTPContact contact){
        OTPUtils.Log(new StringBuffer("Deleting contact from palm: ").append(
            contact.GetID()).toString());
        try{
            PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);
            // If deleting the handheld record fails, the server contact keeps its status and is
            // not deleted.
            dbase.deleteRecord(status.GetObjectID());
            contact.RemoveSyncStatus(m_user);
            OTPServer.GetServer().GetDBAccess().DeleteContact(contact);
        } catch(DatabaseException e){
            OTPUtils.Log(new StringBuffer("Unable to delete contact: ").append(
                contact.GetID()).append(" on palm.").toString());
        }
    }

    /**
    * This adds a new contact to the server
    */
    void AddServerContact(com.valvonex.storage.address.Record palmRecord, AppBlock ab){
        OTPUtils.Log(new StringBuffer("Adding contact to server from Palm.").toString());

        // init the persistent-capable object
        OTPContact newContact = CreateNewContact();
        newContact.SetContactContents(m_user.GetUserName(), palmRecord, this);

        // set the sync information for this contact so we don't sync back
        newContact.Synched(m_user, palmRecord.getID());

        // add the contact item
        newContact.CommitToDB();
        OTPServer.GetServer().ContactsChanged();
    }

    /**
    * This adds a new contact to the palm
    */
    void AddPalmContact(Database dbase, OTPContact contact, AppBlock ab){
        OTPUtils.Log(new StringBuffer("Adding contact to Palm from server.").toString());

        com.valvonex.storage.address.Record record =
            (com.valvonex.storage.address.Record) dbase.createRecord();
        contact.GetContactContents(record, this);
        try{
            dbase.putRecord(record);
            RecordID recordID = record.getID();
            contact.Synched(m_user, recordID);
            contact.CommitToDB();
        } catch(DatabaseException e){
            OTPUtils.Log(new StringBuffer("Unable to add contact: ").append(
                contact.GetID()).append(" to palm.").toString());
        }
    }

    /**
    * This updates a contact on the server, based off a palm record
    */
    void UpdateServerContact(OTPContact contact, com.valvonex.storage.address.Record palmRecord,
        AppBlock ab){
        OTPUtils.Log(new StringBuffer("Updating contact on server: ").append(
            contact.GetID()).toString());

        // get old revision and update contents
        int savedRevision = contact.GetRevision();

        //transfer everything from palm
        contact.SetContactContents(m_user.GetUserName(), palmRecord, this);

        // add a server revision since we really changed data
        savedRevision++;

        // re-save the revision number and commit
        contact.SetRevision(savedRevision);

        // update sync status for this user
        contact.Synched(m_user, palmRecord.getID());
        // save the data
        contact.CommitToDB();
        OTPServer.GetServer().ContactsChanged();
    }

    /**
    * This updates the data on the palm, based off the data in the server.
    */
    void UpdatePalmContact(Database dbase, OTPContact contact, AppBlock ab){
        OTPUtils.Log(new StringBuffer("Updating contact on palm: ").append(
            contact.GetID()).toString());
        PalmSyncStatus status = contact.GetPalmSyncStatus(m_user);
        try{
            com.valvonex.storage.address.Record curRecord =
                (com.valvonex.storage.address.Record) dbase.createRecord();

            // reuse the pre-existing objectID
            RecordID recordID = status.GetObjectID();
            // Reusing the stored ID makes putRecord overwrite the existing handheld contact.
            curRecord.setID(recordID);

            contact.GetContactContents(curRecord, this);

            dbase.putRecord(curRecord);
            contact.Synched(m_user, curRecord.getID());
            contact.CommitToDB();
        } catch(DatabaseException e){
            OTPUtils.Log(new StringBuffer("Unable to update contact: ").append(
                contact.GetID()).append(" on palm.").toString());
        }
    }

    /**
    * This creates a new OTPContact associated with this user and a
    * globally unique contactID
    */
    OTPContact CreateNewContact(){
        OTPContact newContact = new OTPContact();

        newContact.InitID();
        return newContact;
    }

    /**
    * This function gets the names of the custom fields so we can tell the
    * difference between a custom field and a regular field
    */
    void MapCustomFields(AppBlock ab){
        // Names default to "Custom 1" to "Custom 10", and server custom fields override them by
        // their 1-based field number. A handheld custom label equal to one of these names maps to
        // that number. For example, label "Birthday" and server field 3 named "Birthday" give 3.
        // An untouched "Custom 2" matches field 2 unless the server renamed it.
        String[] fieldnames = new String[10];
        for(int i=1;i < 11;i++)
            fieldnames[i-1] = new String(new StringBuffer("Custom ").append(
                Integer.toString(i)).toString());

        try{
            // now get the customized names from contactplus if any
            OTPCustomFieldIterator ecst = OTPServer.GetServer().GetDBAccess().GetOTPCustomFieldIterator();

            while (ecst.hasMoreElements()){
                OTPCustomField customfield = (OTPCustomField) ecst.nextElement();
                // A field number outside 1 to 10 throws here. The catch below then ends the scan,
                // keeping the names collected so far.
                fieldnames[customfield.GetFieldNumber()-1] = new String(customfield.GetName());
            }
            ecst.close();
        }
        catch (Exception e){
            OTPUtils.Log(new StringBuffer("Error collecting custom field names ").append(
                e.toString()).toString());
        }

        // build an array listing which custom fields can be found on the palm (by field index)
        for(int i=0;i< fieldnames.length;i++){
            for(int j=0; j < kNumCustomFields;j++){
                // If two names equal the same label, the higher field number wins, because later
                // values of i overwrite earlier ones.
                if(ab.label[kCustom1+j].equals(fieldnames[i]))
                    m_customMap[j] = i+1;
            }
        }
    }

    /**
    * This function determines a mapping from the palm categories to the
    * OpenTime categories by category name
    */
    void MapCategories(AppBlock ab){
        // Empty category names are skipped. Names with no server category of the same name keep
        // -1.
        for(int i=0;i<ab.categoryName.length;i++){
            if(ab.categoryName[i].length() > 0){
                OTPCategory category = OTPServer.GetServer().GetDBAccess().GetOTPCategory(
                    ab.categoryName[i]);
                if(category != null)
                    m_categoryMap[i] = category.GetUniqueID();
            }
        }
    }
}
