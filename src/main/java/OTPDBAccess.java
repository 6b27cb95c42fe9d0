/*
 * Defines a database access object with methods for settings, users, groups, events, contacts,
 * categories, keywords, labels, alarms, permission slips and iterators, but it holds no state and
 * touches no storage. Each method either does nothing or hands back a fixed answer: false, true,
 * zero, an empty string, null or a new empty Vector. The only internal calls are in
 * GetOTPUser(String, String) and GetOTPUserMain. Both wrap the name pair in a new OTPName and pass
 * it to GetOTPUser(OTPName), so they also yield null. No lock, busy flag or call order is kept, so
 * methods may be called in any sequence with the same results.
 */
import com.valvonex.storage.RecordID;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Has no fields and only the default constructor, so any instance behaves exactly like any other.
 */
public class OTPDBAccess 
{
    /**
     * Always reports not busy, because SetBusy and ClearBusy keep nothing. A caller polling IsBusy
     * right after SetBusy still sees false, and WhyBusy gives 0 whatever reason was passed.
     */
    public boolean IsBusy() { return false; }
    public void SetBusy(int busy) { }
    public void ClearBusy() { }
    public int WhyBusy() { return 0; }
    /**
     * Answers true without checking anything; no other method here behaves differently because of
     * it.
     */
    public boolean IsHSQL() { return true; }

    /**
     * Each Lock method ignores its write flag and each Unlock does nothing, so pairs need not
     * match: an extra Unlock or a Lock with no Unlock has no effect.
     */
    public void LockAlarms(boolean write) { /*nothing*/ }
    public void UnlockAlarms() { /*nothing*/ }
    public void LockEvents(boolean write) { /*nothing*/ }
    public void UnlockEvents() { /*nothing*/ }
    public void LockContacts(boolean write) { /*nothing*/ }
    public void UnlockContacts() { /*nothing*/ }
    public void LockUsers(boolean write) { /*nothing*/ }
    public void UnlockUsers() { /*nothing*/ }
    
    /**
     * SetVersion stores nothing, so GetVersion returns 0 even right after SetVersion(5). The
     * rebuild, drop, backup, checkpoint and close calls below leave the given File or path
     * untouched.
     */
    public void SetVersion(int version) { /*nothing*/ }
    public int GetVersion() { return 0; }
    public void RebuildDB(File dbFile) { /*nothing*/ }
    public void DropDB() { /*nothing*/ }
    public void BackupDB(String path) { /*nothing*/ }
    public void CheckpointDB() { }
    /**
     * Both access calls change nothing and report false, so there is no count that could go
     * negative when RemoveAccess is called more often than AddAccess.
     */
    public boolean AddAccess() { return false; }
    public boolean RemoveAccess() { return false; }
    public void CloseDB() { /*nothing*/ }

    /**
     * Each settings getter returns the empty string or false regardless of earlier setter calls.
     * For example, SetPassword("x") followed by GetPassword() still yields "", and
     * SetLoginRequired(true) leaves GetLoginRequired() false.
     */
    public String GetAnnualCode() { return ""; }
    public String GetPassword() { return ""; }
    public boolean GetLoginRequired() { return false; }
    public String GetViewerName() { return ""; }
    public String GetViewerPassword() { return ""; }
    public boolean GetViewerLoginRequired() { return false; }
    public String GetCGIInterpreter() { return ""; }
    public String GetCGICommandline1() { return ""; }
    public String GetCGICommandline2() { return ""; }

    public void SetAnnualCode(String code) { /*nothing*/ }
    public void SetPassword(String code) { /*nothing*/ }
    public void SetLoginRequired(boolean loginRequired) { /*nothing*/ }
    public void SetViewerName(String code) { /*nothing*/ }
    public void SetViewerPassword(String code) { /*nothing*/ }
    public void SetViewerLoginRequired(boolean loginRequired) { /*nothing*/ }
    public void SetCGIInterpreter(String code) { /*nothing*/ }
    public void SetCGICommandline1(String code) { /*nothing*/ }
    public void SetCGICommandline2(String code) { /*nothing*/ }

    /**
     * The request handlers neither read the OTPMessage nor write a reply into it; they declare
     * IOException but never throw it, so a caller gets no answer data and no error.
     */
    public void DoGetEventSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetContactSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetPermissionSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetNotificationSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetCustomFieldSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetCategorySummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetLabelSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetKeywordSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetNamesSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoGetAlarmSummary(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoCreateElement(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoCheckForConflicts(OTPMessage request) throws IOException { /*nothing*/ }
    
    public void GetServerNameList(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetInOutBoardList(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetPermissionInfo(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetNotificationMsg(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetScheduleEvent(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetContact(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetScheduleName(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetCustomFieldInfo(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetCategoryInfo(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetLabelInfo(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetKeywordInfo(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetAlarm(OTPMessage request) throws IOException { /*nothing*/ }

    /**
     * Setters taking an OTPMessage discard it, so nothing sent through them is returned by a later
     * matching Get call.
     */
    public void SetPermissionInfo(OTPMessage request) throws IOException { /*nothing*/ }
    public void SetNotificationMsg(OTPMessage request) throws IOException { /*nothing*/ }
    public void SetMailAddress(OTPMessage request) throws IOException { /*nothing*/ }
    public void GetMailAddress(OTPMessage request) throws IOException { /*nothing*/ }
    public void SetNameStatus(OTPMessage request) throws IOException { /*nothing*/ }
    public void SetScheduleEvent(OTPMessage request) throws IOException { /*nothing*/ }
    public void SetContact(OTPMessage request) throws IOException { /*nothing*/ }
    public void SetAlarm(OTPMessage request) throws IOException { /*nothing*/ }

    public void DoFindOpenTime(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoFindEvents(OTPMessage request) throws IOException { /*nothing*/ }
    /**
     * Both finders return null rather than an empty FindResult, so a caller must check for null
     * before reading a result.
     */
    public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactSearchParams) { return null; }
    public FindResult FindContacts(OTPName searchName, ContactSearchParams searchParams, boolean limit) { return null; }
    public void DoDelete(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoCreateNameOnServer(OTPMessage request) throws IOException { /*nothing*/ }
    public void DoOEMUpdate(OTPMessage request) throws IOException { /*nothing*/ }
    /**
     * Reports no conflict for any event and any flags, and leaves the conflicts Vector exactly as
     * passed, neither cleared nor filled.
     */
    public boolean CheckForConflicts(OTPEvent event, boolean checkPermissions, boolean bScheduleAnyway, Vector conflicts) { return false; }
    public void SetPermissionSlip(OTPPermissionSlip slip, boolean bPasswordOnly) { /* does nothing */ }

    /**
     * No alarm is ever due and no notification is waiting: both return null for any range or name
     * list.
     */
    public OTPAlarm GetAlarmDue(DateRange range, String stringList) { return(null); }
    public OTPUserMessage GetNextNotification(String stringList) { return(null); }
    public void DeleteEvent(OTPEvent event) { /*nothing*/ }
    public void DeleteContact(OTPContact contact) { /*nothing*/ }

    public void DeleteUserName(String name, String ExchAlias) { /*nothing*/ }
    /**
     * ChangeUserName and SetNameData return 0 for every input, whatever the exportevents flag is,
     * and no name is renamed or stored.
     */
    public int ChangeUserName(String oldName, String newName, String ExchAlias, String userType, String userGroup, String userMail, String userNotes, boolean exportevents) { return 0; }
    public int SetNameData(String newName, String ExchAlias, String userType, String userGroup, String userMail, String userNotes) { return 0; }
    public boolean ChangeUserPrefs(OTPUser userChange) { return true; }
    public boolean SetGroupData(String groupName, String ExchAlias, String userNotes) { return(true); }
    public int ChangeGroupName(String oldName, String groupName, String ExchAlias, String userNotes) { return(0); }
    public void DeleteGroupName(String name, String ExchAlias) { /*nothing*/ }
    public void ApplyNameChange(OTPUser oldName, OTPUser newName) { /*nothing*/ }
    public void ApplyTimeZoneChange(OTPUser name, String zoneID) { /*nothing*/ }
    /**
     * AddCategory answers true while ChangeCategory, ChangeDefaultCategory and DeleteCategory
     * answer false. A caller therefore sees an add reported as done and a change or delete
     * reported as refused, even for an id it just added.
     */
    public boolean AddCategory(String name) { return(true); }
    public boolean ChangeCategory(int id, String name) { return(false); }
    public boolean ChangeDefaultCategory(String newCategoryName) { return(false); }
    public boolean DeleteCategory(int id) { return(false); }
    public void RemoveContactCategory(int id) { /*nothing*/ }

    /**
     * Every single-object lookup here and below, whether by object, id or name, returns null for
     * any key.
     */
    public OTPUser GetOTPUser(OTPUser userName) { return(null); }
    public OTPUser GetOTPUser(OTPName userName) { return(null); }
    /**
     * Wraps userName and ExchAlias in a new OTPName and delegates to GetOTPUser(OTPName), so the
     * result is null; GetOTPUserMain below does exactly the same.
     */
    public OTPUser GetOTPUser(String userName, String ExchAlias) { return(GetOTPUser(new OTPName(userName, ExchAlias))); }
    public OTPUser GetOTPUserMain(String userName, String ExchAlias) { return(GetOTPUser(new OTPName(userName, ExchAlias))); }
    public OTPCategory GetOTPCategory(OTPCategory category) { return(null); }
    public OTPCategory GetOTPCategory(int normalID) { return(null); }
    public OTPCategory GetOTPCategory(String name) { return(null); }
    /**
     * Returns null for any database id and field type; SetOTPCustomField answers false, so nothing
     * written through it can be read back here.
     */
    public OTPCustomField GetOTPCustomField(int oemDatabaseID, short customFieldType) { return(null); }
    public boolean SetOTPCustomField(int oemDatabaseID, short customFieldType, String name) { return(false); }

    public OTPKeyword GetOTPKeyword(OTPKeyword keyword) { return(null); }
    public OTPKeyword GetOTPKeyword(String name) { return(null); }
    public OTPKeyword GetOTPKeyword(int id) { return(null); }
    /**
     * As with categories, AddKeyword answers true while ChangeKeyword and DeleteKeyword answer
     * false; ReplaceEventKeyword leaves both the fromIDs Vector and the target keyword untouched.
     */
    public boolean AddKeyword(String name) { return(true); }
    public boolean ChangeKeyword(int id, String name) { return(false); }
    public boolean DeleteKeyword(int id) { return(false); }
    public void RemoveEventKeyword(int id) { /*nothing*/ }
    public void ReplaceEventKeyword(Vector fromIDs, OTPKeyword toKeyword) { /*does nothing*/ }
    
    public OTPLabel GetOTPLabel(OTPLabel label) { return(null); }
    public OTPLabel GetOTPLabel(String name) { return(null); }
    public OTPLabel GetOTPLabel(int id) { return(null); }
    /**
     * Ignores the color string and answers true; ChangeLabel and DeleteLabel answer false whatever
     * id, name or color is given.
     */
    public boolean AddLabel(String name, String color) { return(true); }
    public boolean ChangeLabel(int id, String name, String color) { return(false); }
    public boolean DeleteLabel(int id) { return(false); }
    public void RemoveEventLabel(int id) { /*nothing*/ }
    public void ReplaceEventLabel(Vector fromIDs, OTPLabel toKeyword) { /*does nothing*/ }
    
    /**
     * Returns null even when bAddIfNeeded is true, so no user is created on a miss.
     */
    public OTPUser GetUserByUniqueID(String uniqueID, boolean bAddIfNeeded) { return(null); }
    public OTPUserMessage GetUserMessageByUniqueID(int uniqueID) { return(null); }
    public OTPEvent GetEventByUniqueID(String uniqueID) { return(null); }
    public OTPEvent GetEventByPalmID(PalmSyncUser palmSyncUser, RecordID recordID) { return(null); }
    public OTPContact GetContactByUniqueID(String uniqueID) { return(null); }
    public OTPAlarm GetAlarmByUniqueID(String uniqueID) { return(null); }
    public OTPAlarm GetAlarmForUser(String itemUniqueID, String reminderFor) { return(null); }
    /**
     * Writes no bytes to output, so a caller gets an empty body. The iterator overload returns
     * null, while GetContacts returns a fresh empty Vector, so only GetContacts can be looped over
     * without a null check.
     */
    public void GetEvents(Date startDate, Date endDate, String inNames, String textFormat, DataOutputStream output) throws IOException { /*nothing*/ } 
    public OTPEventIterator GetEvents(Date startDate, Date endDate, String inNames, boolean bIncludeDeleted) throws IOException { return(null); } 
    public Vector GetContacts(String inNames, boolean bIncludeDeleted, boolean bIDOnly) throws IOException { return(new Vector()); } 

    /**
     * Both bulk deletes report 0 removed for any range, owner list or category, and never a
     * negative count.
     */
    public int DeleteEvents(Date startDate, Date endDate, String inNames) { return(0); }
    public int DeleteContacts(Date startDate, Date endDate, String owners, String category) { return(0); }
        
    /**
     * Returns null for every owner and viewer pair, meaning no permission slip is found;
     * GetPermissionSlip below gives the same null.
     */
    public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName viewer)
    {
        OTPPermissionSlip retVal = null;
        return(retVal);
    }
    public OTPPermissionSlip GetPermissionSlip(OTPName owner, OTPName viewer) 
    {
        OTPPermissionSlip retVal = null;
        return(retVal);
    }

    /**
     * Each iterator factory from here to GetOldOTPAlarmIterator returns null rather than an empty
     * iterator, and none throws despite the throws clause, so callers must test for null before
     * looping.
     */
    public OTPUserIterator GetOTPAllUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception { return(null); }
    public OTPUserIterator GetOldOTPAllUserIterator() throws Exception { return(null); }
    public OTPUserIterator GetOTPUserIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception { return(null); }
    public OTPGroupIterator GetOTPGroupIterator(boolean orderNames, boolean bIncludeDeleted) throws Exception { return(null); }
    public OTPEventIterator GetOTPEventIterator(DateRange inRange, java.util.Vector users, boolean bIncludeDeleted) throws Exception { return(null); }
    public OTPEventIterator GetOldOTPEventIterator() throws Exception { return(null); }
    public OTPEventIterator GetOTPEventIterator() throws Exception { return(null); }
    public OTPEventIterator GetOTPEventIterator(int uniqueID, boolean bLabel) throws Exception { return(null); }

    public OTPPermissionSlipIterator GetOTPPermissionSlipIterator() throws Exception { return(null); }
    public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception { return(null); }
    public OTPUserMessageIterator GetOTPUserMessageIterator() throws Exception { return(null); }
    public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception { return(null); }
    public OTPUserMessageIterator GetOTPUserMessageIterator(String userName) throws Exception { return(null); }
    public OTPContactIterator GetOTPContactIterator() throws Exception { return(null); }
    public OTPContactIterator GetOldOTPContactIterator() throws Exception { return(null); }
    public OTPContactIterator GetOTPContactIterator(Vector users) throws Exception { return(null); }
    public OTPContactIterator GetOTPContactIterator(int categoryUniqueID) throws Exception { return(null); }
    public OTPContactIterator GetOTPContactIterator(DateRange inRange, java.util.Vector users, int categoryUniqueID) throws Exception { return(null); }
    public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName) throws Exception { return(null); }
    public OTPCategoryIterator GetOldOTPCategoryIterator() throws Exception { return(null); }

    public OTPCustomFieldIterator GetOTPCustomFieldIterator() throws Exception { return(null); }
    public OTPCustomFieldIterator GetOldOTPCustomFieldIterator() throws Exception { return(null); }

    public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName) throws Exception { return(null); }
    public OTPKeywordIterator GetOldOTPKeywordIterator() throws Exception { return(null); }

    public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName) throws Exception { return(null); }
    public OTPLabelIterator GetOldOTPLabelIterator() throws Exception { return(null); }
    public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange, Vector alarmFor, boolean bIncludeBefore) throws Exception { return(null); }
    public OTPAlarmIterator GetOTPAlarmIterator(String itemUniqueID) throws Exception { return(null); }
    public OTPAlarmIterator GetOTPAlarmIterator() throws Exception { return(null); }
    public OTPAlarmIterator GetOldOTPAlarmIterator() throws Exception { return(null); }
    
    /**
     * Idle does nothing, UpgradeDB does nothing for any old version number, and CheckImportObject
     * accepts every DBObject by returning true.
     */
    public void Idle() { /*does nothing*/ }
    public void UpgradeDB(long oldDBVersion) { /*does nothing*/ }
    public boolean CheckImportObject(DBObject object) { return(true); }
}
