/*
 * Holds the state of one connected client: its session ID, address, time zone and a copy of the
 * user's calendar display preferences, read from the server's user record when the session is
 * built. The display settings for the general, week, month and planner views are exposed through
 * package-private getters. The name lists and the planner days can be changed for this session
 * alone. Expiry is a sliding window: the constructor sets it to now plus the configured amount,
 * KeepActive pushes it forward again, and IsExpired compares it with the current time. Each
 * session also owns one ContactListHandler, which keeps contact-list paging state between
 * requests.
 */
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.util.Date;
import java.util.Vector;

public class ClientSession {
  /**
   * Created once in the constructor and never replaced; GetIDString and GetEncodedIDString both
   * produce text from this same object.
   */
  private SessionID m_ID = null;
  private Date m_connectedDate;
  private Date m_expireDate;
  /**
   * Resolved once in the constructor; the contact generators build their calendars from it, so
   * their dates are formatted in the client's zone.
   */
  private TimeZone m_clientZone = null;
  private String m_IPAddress;
  private String m_username;
  private String m_uid;
  private boolean m_pda;
  private boolean m_bContactsActive;
  /**
   * One handler per session, created empty; the contact list generator stores the sorted list and
   * its page position here between requests.
   */
  private ContactListHandler m_contactListHandler = null;

  /**
   * The view start and end values are counts of minutes that the hour and minute getters split
   * apart; for example 510 yields hour 8 (510 / 60) and minute 30 (510 % 60).
   */
  private int m_viewStartTime;
  private int m_viewEndTime;
  private int m_viewIncrement;
  private boolean m_bShowAttendees;
  private boolean m_bShowStartTime;
  private boolean m_bShowEndTime;
  private boolean m_bShowLabel;
  private boolean m_bShowKeyword;
  private boolean m_bShowAMPM;
  private boolean m_bShowContacts;
  private boolean m_bShowCustomFields;

  private int m_weekViewStartTime;
  private int m_weekViewEndTime;
  private int m_weekViewIncrement;
  private boolean m_bShowWeekends;
  private boolean m_bWeekShowAttendees;
  private boolean m_bWeekShowStartTime;
  private boolean m_bWeekShowEndTime;
  private boolean m_bWeekShowLabel;
  private boolean m_bWeekShowKeyword;
  private boolean m_bWeekShowAMPM;
  private boolean m_bWeekShowContacts;
  private boolean m_bWeekShowCustomFields;

  private boolean m_bMonthShowAttendees;
  private boolean m_bMonthShowStartTime;
  private boolean m_bMonthShowEndTime;
  private boolean m_bMonthShowLabel;
  private boolean m_bMonthShowKeyword;
  private boolean m_bMonthShowAMPM;
  private boolean m_bMonthShowContacts;
  private boolean m_bMonthShowCustomFields;

  private int m_plannerStartTime;
  private int m_plannerEndTime;
  /**
   * Kept as a string, and it is the only planner setting with a setter, so it can change for this
   * session while the value read from the user record stays as it was.
   */
  private String m_plannerDays;
  private boolean m_bPlannerShowAttendees;
  private boolean m_bPlannerShowStartTime;
  private boolean m_bPlannerShowEndTime;
  private boolean m_bPlannerShowLabel;
  private boolean m_bPlannerShowKeyword;
  private boolean m_bPlannerShowAMPM;
  private boolean m_bPlannerShowContacts;
  private boolean m_bPlannerShowCustomFields;

  /**
   * Both name lists are session-owned copies; GetNamesInView and GetNamesInContactView return
   * these same vectors, so a caller that modifies the returned vector changes session state
   * directly.
   */
  private Vector m_namesInView;
  private Vector m_namesInContactView;
  private boolean m_bNotifications;
  private String m_defaultView;
  /**
   * Length of the expiry window; together with the units field it is passed to Calendar.add as
   * amount and field, so the defaults mean ten minutes.
   */
  private int m_sessionExpires = 10;
  private int m_sessionExpiresUnits = Calendar.MINUTE;

  /**
   * Requires a non-null clientZone, because its length is read. It also requires a username that
   * the server resolves to a user, because every preference is read from that user.
   */
  public ClientSession(String username, String ipAddress, String clientZone, String uid, boolean bContactsActive,
      boolean isPDA) {
    m_ID = new SessionID();
    m_IPAddress = ipAddress;
    m_bContactsActive = bContactsActive;
    m_pda = isPDA;
    m_uid = uid;
    m_contactListHandler = new ContactListHandler();

    m_username = username;
    OTPUser user = OTPServer.GetServer().GetUser(username);

    m_viewStartTime = user.GetViewStart();
    m_viewEndTime = user.GetViewEnd();
    m_viewIncrement = user.GetViewIncrement();
    m_bShowAttendees = user.ShowAttendees();
    m_bShowStartTime = user.ShowStartTime();
    m_bShowEndTime = user.ShowEndTime();
    m_bShowLabel = user.ShowLabel();
    m_bShowKeyword = user.ShowKeyword();
    m_bShowAMPM = user.ShowAMPM();
    m_bShowContacts = user.ShowContacts();
    m_bShowCustomFields = user.ShowCustomFields();
    m_weekViewStartTime = user.GetWeekViewStart();
    m_weekViewEndTime = user.GetWeekViewEnd();
    m_weekViewIncrement = user.GetWeekViewIncrement();
    m_bShowWeekends = user.ShowWeekends();
    m_bWeekShowAttendees = user.WeekShowAttendees();
    m_bWeekShowStartTime = user.WeekShowStartTime();
    m_bWeekShowEndTime = user.WeekShowEndTime();
    m_bWeekShowLabel = user.WeekShowLabel();
    m_bWeekShowKeyword = user.WeekShowKeyword();
    m_bWeekShowAMPM = user.WeekShowAMPM();
    m_bWeekShowContacts = user.WeekShowContacts();
    m_bWeekShowCustomFields = user.WeekShowCustomFields();
    m_bMonthShowAttendees = user.MonthShowAttendees();
    m_bMonthShowStartTime = user.MonthShowStartTime();
    m_bMonthShowEndTime = user.MonthShowEndTime();
    m_bMonthShowLabel = user.MonthShowLabel();
    m_bMonthShowKeyword = user.MonthShowKeyword();
    m_bMonthShowAMPM = user.MonthShowAMPM();
    m_bMonthShowContacts = user.MonthShowContacts();
    m_bMonthShowCustomFields = user.MonthShowCustomFields();
    m_plannerStartTime = user.GetPlannerStart();
    m_plannerEndTime = user.GetPlannerEnd();
    m_plannerDays = user.GetPlannerDays();
    m_bPlannerShowAttendees = user.PlannerShowAttendees();
    m_bPlannerShowStartTime = user.PlannerShowStartTime();
    m_bPlannerShowEndTime = user.PlannerShowEndTime();
    m_bPlannerShowLabel = user.PlannerShowLabel();
    m_bPlannerShowKeyword = user.PlannerShowKeyword();
    m_bPlannerShowAMPM = user.PlannerShowAMPM();
    m_bPlannerShowContacts = user.PlannerShowContacts();
    m_bPlannerShowCustomFields = user.PlannerShowCustomFields();

    // New vectors are filled with addAll, so later SetNamesInView or SetNamesInContactView calls
    // change only this session's lists and not the user's.
    m_namesInView = new Vector();
    m_namesInView.addAll(user.GetNamesInView());
    m_namesInContactView = new Vector();
    m_namesInContactView.addAll(user.GetNamesInContactView());
    m_bNotifications = user.Notify();
    m_defaultView = user.GetDefaultView();
    // The connected time and the first expiry come from one Calendar instance; with the defaults,
    // connecting at 09:00 gives an expiry of 09:10.
    Calendar now = Calendar.getInstance();
    m_connectedDate = now.getTime();
    now.add(m_sessionExpiresUnits, m_sessionExpires);
    m_expireDate = now.getTime();

    // use the client's time zone, falling back to the server default
    if (clientZone.length() > 0)
        m_clientZone = TimeZone.getTimeZone(clientZone);
      else
        m_clientZone = TimeZone.getDefault();
  }

  public boolean IsPDA() {
    return m_pda;
  }

  public boolean ContactsActive() {
    return m_bContactsActive;
  }

  public String GetIPAddress() {
    return m_IPAddress;
  }

  public String GetUID() {
    return m_uid;
  }

  public String GetUsername() {
    return m_username;
  }

  /**
   * The text is Date.toString output, which uses the JVM default time zone rather than the client
   * zone.
   */
  public String GetConnectedDate() {
    return m_connectedDate.toString();
  }

  int GetViewStartHour() {
    int hour = m_viewStartTime / 60;
    return hour;
  }

  int GetViewStartMinute() {
    int minute = m_viewStartTime % 60;
    return minute;
  }

  int GetViewStart() {
    return m_viewStartTime;
  }

  int GetViewEndHour() {
    int hour = m_viewEndTime / 60;
    return hour;
  }

  int GetViewEndMinute() {
    int minute = m_viewEndTime % 60;
    return minute;
  }

  int GetViewEnd() {
    return m_viewEndTime;
  }

  int GetViewIncrement() {
    return m_viewIncrement;
  }

  String GetDefaultView() {
    return m_defaultView;
  }

  Vector GetNamesInView() {
    return m_namesInView;
  }

  /**
   * Replaces the contents in place, so existing references see the new names. The argument must
   * not be the vector GetNamesInView returns, because that vector is cleared before its elements
   * are copied.
   */
  void SetNamesInView(Vector newNames) {
    m_namesInView.removeAllElements();
    m_namesInView.addAll(newNames);
  }

  Vector GetNamesInContactView() {
    return m_namesInContactView;
  }

  void SetNamesInContactView(Vector newNames) {
    m_namesInContactView.removeAllElements();
    m_namesInContactView.addAll(newNames);
  }

  boolean Notify() {
    return m_bNotifications;
  }

  boolean ShowAttendees() {
    return m_bShowAttendees;
  }

  boolean ShowStartTime() {
    return m_bShowStartTime;
  }

  boolean ShowEndTime() {
    return m_bShowEndTime;
  }

  boolean ShowLabel() {
    return m_bShowLabel;
  }

  boolean ShowKeyword() {
    return m_bShowKeyword;
  }

  boolean ShowAMPM() {
    return m_bShowAMPM;
  }

  boolean ShowContacts() {
    return m_bShowContacts;
  }

  boolean ShowCustomFields() {
    return m_bShowCustomFields;
  }

  int GetWeekViewStartHour() {
    int hour = m_weekViewStartTime / 60;
    return hour;
  }

  int GetWeekViewStartMinute() {
    int minute = m_weekViewStartTime % 60;
    return minute;
  }

  int GetWeekViewStart() {
    return m_weekViewStartTime;
  }

  int GetWeekViewEndHour() {
    int hour = m_weekViewEndTime / 60;
    return hour;
  }

  int GetWeekViewEndMinute() {
    int minute = m_weekViewEndTime % 60;
    return minute;
  }

  int GetWeekViewEnd() {
    return m_weekViewEndTime;
  }

  int GetWeekViewIncrement() {
    return m_weekViewIncrement;
  }

  boolean ShowWeekends() {
    return m_bShowWeekends;
  }

  boolean WeekShowAttendees() {
    return m_bWeekShowAttendees;
  }

  boolean WeekShowStartTime() {
    return m_bWeekShowStartTime;
  }

  boolean WeekShowEndTime() {
    return m_bWeekShowEndTime;
  }

  boolean WeekShowLabel() {
    return m_bWeekShowLabel;
  }

  boolean WeekShowKeyword() {
    return m_bWeekShowKeyword;
  }

  boolean WeekShowAMPM() {
    return m_bWeekShowAMPM;
  }

  boolean WeekShowContacts() {
    return m_bWeekShowContacts;
  }

  boolean WeekShowCustomFields() {
    return m_bWeekShowCustomFields;
  }

  boolean MonthShowAttendees() {
    return m_bMonthShowAttendees;
  }

  boolean MonthShowStartTime() {
    return m_bMonthShowStartTime;
  }

  boolean MonthShowEndTime() {
    return m_bMonthShowEndTime;
  }

  boolean MonthShowLabel() {
    return m_bMonthShowLabel;
  }

  boolean MonthShowKeyword() {
    return m_bMonthShowKeyword;
  }

  boolean MonthShowAMPM() {
    return m_bMonthShowAMPM;
  }

  boolean MonthShowContacts() {
    return m_bMonthShowContacts;
  }

  boolean MonthShowCustomFields() {
    return m_bMonthShowCustomFields;
  }

  /**
   * Returns the planner start exactly as stored from the user record; unlike the view getters, it
   * is not divided into hours and minutes.
   */
  int GetPlannerStartHour() {
    return m_plannerStartTime;
  }

  int GetPlannerEndHour() {
    return m_plannerEndTime;
  }

  String GetPlannerDays() {
    return m_plannerDays;
  }

  void SetPlannerDays(String numDays) {
    m_plannerDays = numDays;
  }

  boolean PlannerShowAttendees() {
    return m_bPlannerShowAttendees;
  }

  boolean PlannerShowStartTime() {
    return m_bPlannerShowStartTime;
  }

  boolean PlannerShowEndTime() {
    return m_bPlannerShowEndTime;
  }

  boolean PlannerShowLabel() {
    return m_bPlannerShowLabel;
  }

  boolean PlannerShowKeyword() {
    return m_bPlannerShowKeyword;
  }

  boolean PlannerShowAMPM() {
    return m_bPlannerShowAMPM;
  }

  boolean PlannerShowContacts() {
    return m_bPlannerShowContacts;
  }

  boolean PlannerShowCustomFields() {
    return m_bPlannerShowCustomFields;
  }

  public SessionID GetID() {
    return m_ID;
  }

  public String GetIDString() {
    return m_ID.toString();
  }

  public String GetEncodedIDString() {
    return m_ID.Encode();
  }

  public Date GetExpireDate() {
    return m_expireDate;
  }

  /**
   * True only once the expiry instant is strictly earlier than now; at the exact expiry instant
   * the session still counts as live.
   */
  public boolean IsExpired() {
    Calendar now = Calendar.getInstance();
    return m_expireDate.before(now.getTime());
  }

  // Tell OTPServer to note the connection while the session is active
  public void KeepActive() {
    // Measures the new expiry from this call, not from the old expiry; with the defaults, a call
    // at 14:05 moves it to 14:15 whatever it was before.
    Calendar now = Calendar.getInstance();
    now.add(m_sessionExpiresUnits, m_sessionExpires);
    m_expireDate = now.getTime();
    OTPServer.GetServer().NoticeConnection(m_IPAddress, m_uid);
  }

  public TimeZone GetTimeZone() {
    return m_clientZone;
  }

  public int GetSessionExpires() {
    return m_sessionExpires;
  }

  public int GetSessionExpiresUnits() {
    return m_sessionExpiresUnits;
  }

  /**
   * Changes only the length used by later KeepActive calls; the current expiry date stays as it is
   * until then.
   */
  public void SetSessionExpires(int nExpires) {
    m_sessionExpires = nExpires;
  }

  /**
   * Must be a Calendar field constant such as Calendar.MINUTE, because it is handed to
   * Calendar.add as the field argument.
   */
  public void SetSessionExpiresUnits(int nUnits) {
    m_sessionExpiresUnits = nUnits;
  }

  public ContactListHandler GetContactListHandler() {
    return m_contactListHandler;
  }

}
