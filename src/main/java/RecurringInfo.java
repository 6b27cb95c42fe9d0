/*
 * Holds the repeat rule of a calendar event and finds the next occurrence of that event that
 * overlaps a requested range. The rule is a repeat type, an interval, an until-date, bitmasks of
 * weekdays, weeks of the month and days of the month, a list of removed dates, and a reference
 * time zone. Rules are filled from a binary message, a database row, an XML element or a Palm
 * appointment record, and are written back out as a binary message, XML, tab-separated text or an
 * English summary. GetNextOccurance steps a DateTimeRec forward in the reference zone. It calls
 * LocateValidDay or LocateValidDate to reach a selected day and CheckAgainstExceptions to skip
 * removed dates. The field m_nMovedBack carries state between these calls: it is the number of
 * days an occurrence was pulled back off a weekend, and the next search step adds it back.
 */
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.valvonex.storage.appointment.Record;
import com.valvonex.storage.appointment.repeat;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Fields are set wholesale by whichever reader is called last. Nothing is synchronized, and
 * m_nMovedBack makes each GetNextOccurance call depend on the instance's own scratch state, so one
 * instance should not be shared by concurrent callers.
 */
public class RecurringInfo {

	/**
	 * WriteAsNeoObject writes this value whatever m_version holds, so written data uses the layout
	 * that includes the exception list.
	 */
	public static final int kRecurringInfoVersion = 4;

	//Repeat types
	public static final int kDontRepeat = 0;
	/**
	 * These are the values of m_HowOften. GetNextOccurance sends any value that matches none of
	 * the other branches, including kEveryDay, down the daily path.
	 */
	public static final int kEveryDay = 1;
	public static final int kEveryWeek = 2;
	public static final int kEveryMonth = 3;
	public static final int kEveryYear = 4;	
	
	//Daily exceptions
	public static final int kIncludeSunday = 0x01;
	/**
	 * Bit n stands for weekday n, counting Sunday as 0. The code tests a day as 1 << (GetDOW() -
	 * 1), where GetDOW gives 1 for Sunday and 7 for Saturday.
	 */
	public static final int kIncludeMonday = 0x02;
	public static final int kIncludeTuesday = 0x04;
	public static final int kIncludeWednesday = 0x08;
	public static final int kIncludeThursday = 0x10;
	public static final int kIncludeFriday = 0x20;
	public static final int kIncludeSaturday = 0x40;
	/**
	 * All seven bits are set, 0x7F. LocateValidDay skips its weekday search entirely for this
	 * value.
	 */
	public static final int kIncludeEveryDay = kIncludeSunday | kIncludeMonday | kIncludeTuesday |
						kIncludeWednesday | kIncludeThursday | kIncludeFriday | kIncludeSaturday;
	/**
	 * Sunday plus Saturday gives 0x41.
	 */
	public static final int kIncludeWeekends = kIncludeSunday | kIncludeSaturday;
	/**
	 * Monday through Friday gives 0x3E, the same number GetNextOccurance tests as a literal.
	 * Several methods read exactly this mask as "pull weekend occurrences back to Friday".
	 */
	public static final int kIncludeWeekdays = kIncludeMonday | kIncludeTuesday |
						kIncludeWednesday | kIncludeThursday | kIncludeFriday;
	
	//Weekly exceptions
	public static final int kIncludeWeekOne = 0x01;
	/**
	 * Bit n is week n of the month, counted from 0 and computed as (day - 1) / 7. Days 1–7 fall in
	 * week one and days 29–31 in week five.
	 */
	public static final int kIncludeWeekTwo = 0x02;
	public static final int kIncludeWeekThree = 0x04;
	public static final int kIncludeWeekFour = 0x08;
	public static final int kIncludeWeekFive = 0x10;
	/**
	 * "Last week" shares the week-five bit. When week four is not also selected, LocateValidDay
	 * widens this bit to cover the final seven days of a month that fall in week four.
	 */
	public static final int kIncludeWeekLast = kIncludeWeekFive;
	/**
	 * All five week bits give 0x1F.
	 */
	public static final int kIncludeAllWeeks = kIncludeWeekOne | kIncludeWeekTwo |
				kIncludeWeekThree | kIncludeWeekFour | kIncludeWeekFive;
	
	public static final int kRecurringInfoNeoSize = 32;

	/**
	 * Defaults are weekdays only, all weeks, no days of the month, and repeat-until set to now.
	 * m_HowOften and m_Frequency stay 0, so a new rule is kDontRepeat.
	 */
	RecurringInfo() {
		m_RepeatUntil = new Date();
		m_DailyExceptions = kIncludeWeekdays;
		m_MonthlyExceptions = 0;
		m_WeeklyExceptions = kIncludeAllWeeks;
		m_version = kRecurringInfoVersion;
		
		// Several methods read m_exceptions.size() without a null check, so every constructor and
		// reader assigns a Vector.
		m_exceptions = new Vector();
		TimeZone myZone = TimeZone.getDefault();
		// The zone is stored as an ID string. GetNextOccurance turns it back into a TimeZone with
		// TimeZone.getTimeZone.
		m_refTimeZone = OTPUtils.GetTimezoneID(myZone);
		
		m_nMovedBack = 0;
	}

	/**
	 * Holds one of the kDontRepeat..kEveryYear values and selects the branch in GetNextOccurance
	 * and GetSummaryText.
	 */
	public short	m_HowOften;
	/**
	 * Marks the last day of the repeat. GetNextOccurance rounds it up to the end of its local day
	 * in the reference zone before clipping the search range.
	 */
	public Date		m_RepeatUntil;
	/**
	 * The interval is counted in years, months, weeks or days according to m_HowOften. The weekly
	 * and daily paths treat -1 as 2 ("every other"). For monthly rules, 0 or a negative value
	 * selects the day-by-day date search.
	 */
	public int		m_Frequency;
	/**
	 * Bitmask of the kInclude weekday constants. For monthly rules it names the weekday used for
	 * "Nth weekday of the month".
	 */
	public int		m_DailyExceptions;
	/**
	 * Bit d-1 stands for day d of the month, so bit 0 is the 1st and bit 30 is the 31st.
	 */
	public int		m_MonthlyExceptions;
	/**
	 * Bitmask of the kIncludeWeek constants.
	 */
	public int		m_WeeklyExceptions;
	
	/**
	 * Holds Date objects for occurrences that were removed. CheckAgainstExceptions matches them by
	 * calendar day in the reference zone, ignoring the time of day.
	 */
	public Vector	m_exceptions;
	public String	m_refTimeZone;
	
	/**
	 * Only ReadFromClientMessage and ReadAsNeoObject set this, and it only steers how
	 * ReadAsNeoObject parses the stream.
	 */
	private int		m_version;
	/**
	 * Set to 0, 1 or 2 by the yearly loop and by LocateValidDate when an occurrence on Saturday or
	 * Sunday is pulled back to Friday. The monthly search adds it back before taking its next
	 * step.
	 */
	private int		m_nMovedBack;

	/**
	 * Defaults are set first because ReadAsNeoObject overwrites only what it reads. A read error
	 * is printed, not rethrown, so construction still succeeds and keeps whatever fields were read
	 * before the failure.
	 */
	RecurringInfo(DataInputStream importStream) {
		m_RepeatUntil = new Date();
		m_DailyExceptions = kIncludeWeekdays;
		m_MonthlyExceptions = 0;
		m_WeeklyExceptions = kIncludeAllWeeks;
		
		TimeZone myZone = TimeZone.getDefault();
		m_refTimeZone = OTPUtils.GetTimezoneID(myZone);
		m_nMovedBack = 0;
		
		try {
			// wrap the stream in a message so it can be read like a neo object
			OTPMessage dummyMsg = new OTPMessage(importStream, true);

			ReadAsNeoObject(dummyMsg);
		} catch(Exception e) {
			System.out.println(e);
		}
	}

	// return true if two sets of recurring info are the same
	boolean SameRecurring(RecurringInfo otherRecurring) {
		boolean bSame = false;

		// Sizes are compared first so the paired walk below cannot run past the end of the other
		// list. Exception dates must match in the same order, so the same set of dates in a
		// different order counts as different. m_version and m_nMovedBack are not compared.
		if(m_HowOften == otherRecurring.m_HowOften &&
			m_Frequency == otherRecurring.m_Frequency &&
			m_RepeatUntil.equals(otherRecurring.m_RepeatUntil) &&
			m_DailyExceptions == otherRecurring.m_DailyExceptions &&
			m_MonthlyExceptions == otherRecurring.m_MonthlyExceptions &&
			m_WeeklyExceptions == otherRecurring.m_WeeklyExceptions &&
			m_refTimeZone.equals(otherRecurring.m_refTimeZone) &&
			m_exceptions.size() == otherRecurring.m_exceptions.size()) {
			bSame = true;
			Enumeration ore = otherRecurring.m_exceptions.elements();
			Enumeration re = m_exceptions.elements();
			while(re.hasMoreElements() && bSame) {
				Date myDate = (Date) re.nextElement();
				Date otherDate = (Date) ore.nextElement();
				if(!myDate.equals(otherDate)) {
					bSame = false;
				}
			}
		}

		return bSame;
	}

	void ReadFromClientMessage(OTPMessage message) throws IOException {
		m_version = message.readShort();
		// This layout differs from ReadAsNeoObject: the version and type are shorts, and there is
		// no exception count or exception dates. m_exceptions is left as it was.
		m_HowOften = message.readShort();
		m_RepeatUntil = OTPUtils.DateFromClientTime(message.readLong());
		m_DailyExceptions = message.readInt();
		m_MonthlyExceptions = message.readInt();
		m_WeeklyExceptions = message.readInt();
		m_Frequency = message.readInt();
		int nStrLen = message.readInt();
		m_refTimeZone = message.readString(nStrLen);
	}

	//read in neo message. return 1 if there are duplicate exceptions, 2 if there was an invalid (zero) exception
	int ReadAsNeoObject(OTPMessage message) throws IOException {
		int nRet = 0;	//success
		
		// Fields must be read in exactly the order WriteAsNeoObject writes them: version, type,
		// until-date, the three masks, frequency, exception count, dates, then a length-prefixed
		// zone ID.
		m_version = message.readInt();
		m_HowOften = (short)message.readInt();

		m_RepeatUntil = OTPUtils.DateFromClientTime(message.readLong());

		m_DailyExceptions = message.readInt();
		m_MonthlyExceptions = message.readInt();
		m_WeeklyExceptions = message.readInt();
		m_Frequency = message.readInt();
		m_exceptions = new Vector();
		// The count is read for every version, but dates follow it only for version 3 and later.
		// For older versions the count is consumed and nothing more is read for the list.
		int nExceptions = message.readInt();
		
		//m_version 3 and later support exceptions
		if(m_version > 2) {
			for(int i = 0; i < nExceptions; ++i) {
				Date exceptDate = OTPUtils.DateFromClientTime(message.readLong());
				long exceptionDate = exceptDate.getTime();
				// A zero time is dropped with code 2. A Date already in the list, equal to the
				// millisecond, is dropped with code 1. When both cases occur, the code returned is
				// the one set by the later date.
				if (exceptionDate != 0) {
					if (m_exceptions.contains(exceptDate))	//selective (duplicate) exceptions
						nRet = 1;
					else
						m_exceptions.add(exceptDate);
				} else
					nRet = 2;							//zero exception
			}
		} else {
				// old versions carry no frequency: derive it from the repeat type
			if(m_version < 2) {
				// Version 2 keeps the frequency it read. Only versions 0 and 1 get a derived
				// value: 1 for yearly rules, so they advance a year at a time, and 0 otherwise.
				if(m_HowOften == kEveryYear) {
					m_Frequency = 1;
				} else {
					m_Frequency = 0;
				}
			}
		}

		int nStrLen = message.readInt();
		m_refTimeZone = message.readString(nStrLen);
		
		return nRet;
	}

	void WriteAsNeoObject(OTPMessage message) throws IOException {
		// The current version is written rather than m_version, so data read in an old layout is
		// upgraded to the newer layout when written.
		message.writeInt(kRecurringInfoVersion);
		
		message.writeInt(m_HowOften);
		message.writeLong(OTPUtils.LongClientTimeFromDate(m_RepeatUntil));
		message.writeInt(m_DailyExceptions);
		message.writeInt(m_MonthlyExceptions);
		message.writeInt(m_WeeklyExceptions);
		
		message.writeInt(m_Frequency);

		// exception count, followed by the exceptions
		message.writeInt(m_exceptions.size());
		
		// add exceptions
		Enumeration e = m_exceptions.elements();
		
		while(e.hasMoreElements()) {
			Date except = (Date) e.nextElement();
			
			message.writeLong(OTPUtils.LongClientTimeFromDate(except));
		}
		
		// ReadAsNeoObject reads this length and passes it to readString, so the length must come
		// immediately before the zone text.
		message.writeInt(m_refTimeZone.length());
		message.writeString(m_refTimeZone, m_refTimeZone.length());
	}

	long RoundToLocalDayEnd(long dateTime, TimeZone timeZone) {
		// Works in local time so that "end of day" means midnight in the given zone. Example: a
		// local value of 129600 (day 1 at 12:00) has remainder 43200 and becomes 172800, the next
		// midnight. A value already at midnight is left unchanged. The result is converted back to
		// GMT.
		long result = dateTime;
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		if(result % 86400 > 0) {
			result = result - (result % 86400) + 86400;
		}
		result = OTPUtils.LocalToGMT(result, timeZone);
		return result;
	}

	long TruncToLocalDayBegin(long dateTime, TimeZone timeZone) {
		// Unlike RoundToLocalDayEnd, the result is left in local time. Callers add a local time of
		// day and then call OTPUtils.LocalToGMT themselves. Example: local 129600 becomes 86400.
		long result = dateTime;
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		result = result - (result % 86400);
		return result;
	}

	long GetLocalStartTime(long dateTime, TimeZone timeZone) {
		// Returns seconds since local midnight; for example, 7200 means 2:00. The recurrence code
		// compares this value before and after a step to detect a 2:00 start shifted by a
		// daylight-saving change.
		long result = dateTime;
		result = OTPUtils.GMTToLocal(dateTime, timeZone);
		return result % 86400;
	}

	/*
	The next occurance of an event is defined as
	having an intersection with the specified range.
	*/

	EventOccurance GetNextOccurance(DateRange eventRange, DateRange withinRange) {
		// The result is an empty EventOccurance unless the chosen occurrence overlaps withinRange
		// after that range has been clipped to repeat-until. Each branch keeps the event's length,
		// so every occurrence ends at its start plus that length. This method changes
		// m_nMovedBack.
		boolean doIntersect = false;
		EventOccurance result = new EventOccurance();
		long eventStart = OTPUtils.LongClientTimeFromDate(eventRange.GetStartDate());
		long eventEnd = OTPUtils.LongClientTimeFromDate(eventRange.GetEndDate());
		long endWithin = OTPUtils.LongClientTimeFromDate(withinRange.GetEndDate());
		long startWithin = OTPUtils.LongClientTimeFromDate(withinRange.GetStartDate());
		long occStart = eventStart;
		long occEnd = eventEnd;
		long startWithinTime = 0;
		long eventStartTime = 0;
		TimeZone timeZone = TimeZone.getTimeZone(m_refTimeZone);

		long repeatUntil = OTPUtils.LongClientTimeFromDate(m_RepeatUntil);
		// Rounding up lets an occurrence on the last repeat day still count.
		repeatUntil = RoundToLocalDayEnd(repeatUntil, timeZone);

		// A non-repeating event is not clipped by its until-date.
		if(m_HowOften != kDontRepeat && endWithin > repeatUntil) {
			endWithin = repeatUntil;
		}

		if (startWithin >= endWithin) {
			//if repeat until and requested range don't overlap, the repeating event
			//is basically over, so there is nothing to show in future events
			return result;
		}

		// If the range ends before the event first starts, no branch runs, doIntersect stays
		// false, and the method returns an empty result.
		if(endWithin >= eventStart) {
			if(startWithin < eventStart) {
				// The search never starts before the base event, so no occurrence earlier than the
				// event itself is produced.
				startWithin = eventStart;
			}

			long eventLength = eventEnd - eventStart;

			if(m_HowOften == kDontRepeat) {
				result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
				result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
			} else if(m_HowOften == kEveryYear) {
				// A yearly rule with frequency 0 yields only the base event; Upgrade changes such
				// rules to frequency 1.
				if(m_Frequency != 0) {
					DateTimeRec dtRec = new DateTimeRec(eventStart, timeZone);
					// Only a mask of exactly Monday–Friday turns on the pull-back from weekends in
					// this loop.
					boolean bExcludeWeekends = (m_DailyExceptions == kIncludeWeekdays);
					boolean bLeapDay = false;
					// GetMonth is 0-based here, so month 1 with day 29 means a base date of
					// February 29.
					if(dtRec.GetMonth() == 1 && dtRec.GetDay() == 29) {
						bLeapDay = true;
					}
					boolean bValid = true;

					// Reset because the loop adds m_nMovedBack back at the start of each step. A
					// value left from an earlier call would shift the first anniversary.
					m_nMovedBack = 0;
					// advance year by year until an occurance ends after the range start
					// and is not excluded
					bValid = CheckAgainstExceptions(occStart, timeZone);
					// The base date itself is returned when it already ends after the range start
					// and is not excluded. Otherwise the loop advances by m_Frequency years until
					// both conditions hold.
					while (occEnd <= startWithin || !bValid) {
						// Undoing the previous pull-back before adding years stops the date from
						// drifting. Example: March 15 falls on Saturday and is stored as March 14
						// with m_nMovedBack = 1. The next step returns to March 15 before adding a
						// year.
						dtRec.AddDays(m_nMovedBack);
						dtRec.AddYears(m_Frequency);
						// In a non-leap year, a February 29 anniversary is placed on February 28.
						if(bLeapDay && !IsLeapYear(dtRec.GetYear())) {
							dtRec.AddDays(-1);
						}
						if (bExcludeWeekends) {
							// Saturday moves back one day and Sunday moves back two, so both land
							// on Friday. The distance moved is recorded for the next step.
							if(dtRec.GetDOW() == 7) {	//saturday
								m_nMovedBack = 1;
								dtRec.AddDays(-1);
							} else if(dtRec.GetDOW() == 1) {	//sunday
								m_nMovedBack = 2;
								dtRec.AddDays(-2);
							} else {
								m_nMovedBack = 0;
							}
						}
						occStart = dtRec.GetSeconds();
						occEnd = occStart + eventLength;
						bValid = CheckAgainstExceptions(occStart, timeZone);
					}
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				} else {
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				}
			} else if(m_HowOften == kEveryMonth) {
				if(m_MonthlyExceptions == 0) {
					// no days of the month selected: use the original
					// start & end dates

					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				} else {
					// Each step jumps to day 1 of the month m_Frequency months ahead and then
					// searches forward within that month. Starting from day 1 avoids overflow,
					// such as adding a month to January 31.
					if(m_Frequency > 0) {
						DateTimeRec theDateRec = new DateTimeRec(eventStart, timeZone);
						boolean bKeepChecking = true;
						boolean bValid = true;

						bValid = CheckAgainstExceptions(occStart, timeZone);
						while (occEnd <= startWithin || !bValid) {
							theDateRec.SetDay(1);
							theDateRec.AddMonths(m_Frequency);
							occStart = theDateRec.GetSeconds();
							occEnd = occStart + eventLength;
							// With no weekday or week bits, the rule is by date and
							// LocateValidDate uses the day-of-month mask. Otherwise LocateValidDay
							// finds the selected weekday in the selected week.
							if(m_DailyExceptions == 0 || m_WeeklyExceptions == 0) {
								occStart = LocateValidDate(occStart, timeZone);
							} else {
								occStart = LocateValidDay(occStart, timeZone);
							}
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone);
						}
					} else {
						// The time of day is taken in the reference zone so each candidate day
						// keeps the event's local clock time.
						eventStartTime = GetLocalStartTime(eventStart, timeZone);

						// use event start date and requested range start date
						// to calculate the occurs day
						DateTimeRec eventStartRec = new DateTimeRec(eventStart, timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);

						// next occurance on same day as in the base
						if(eventStartRec.GetDay() == eventEndRec.GetDay()) {
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime;
						} else {
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400 + eventStartTime;
						}
					
						// TruncToLocalDayBegin returned local time, so the sum is converted back
						// to GMT here.
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);
						occEnd = occStart + eventLength;

						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
						DateTimeRec occDateRec = new DateTimeRec(occStart, timeZone);

						// if this occurance is outside the requested range we must advance a day
						if(!oocRange.TimesIntersect(evtWithinRange)) {
							// advance a day
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();

							// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
							if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(occStart, timeZone)) {
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}

							occEnd = occStart + eventLength;
						}
						// Reset before LocateValidDate, which records any weekend pull-back of its
						// own for the loop below to add back.
						m_nMovedBack = 0;
						// make sure this date is not disallowed because of exceptions
						occStart = LocateValidDate(occStart, timeZone);
						occEnd = occStart + eventLength;
						
						boolean bValid = CheckAgainstExceptions(occStart, timeZone);
						// 0x3e is the Monday–Friday mask. A pull-back to Friday can land before
						// the range start, so such a candidate is rejected and the search goes on.
						if (m_DailyExceptions == (int)0x3e && occEnd < startWithin)
							bValid = false;
						
						while (!bValid) {
							occDateRec = new DateTimeRec(occStart, timeZone);
							// Adding m_nMovedBack and then one day restarts the search after the
							// date that was pulled back from. Example: the 31st is a Saturday and
							// is pulled back to Friday the 30th, with m_nMovedBack = 1. If the
							// 30th is excluded, the search resumes at the 1st of the next month
							// instead of reaching the 31st again.
							occDateRec.AddDays(m_nMovedBack);
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							
							if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(occStart, timeZone)) {
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}

							occStart = LocateValidDate(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone);
							if (m_DailyExceptions == (int)0x3e && occEnd < startWithin)
								bValid = false;
						}
					}
					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				}
			} else if(m_HowOften == kEveryWeek) {
				if(m_DailyExceptions == 0 || m_WeeklyExceptions == 0) {
					// no days or weeks selected: use the original
					// start & end dates
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				} else {
					int nFrequency = m_Frequency;
					// -1 means every other week, which is handled as a two-week interval.
					if (m_Frequency == -1)
						nFrequency = 2;
					
					eventStartTime = GetLocalStartTime(eventStart, timeZone);

					// For intervals of two or more weeks, the search starts at the base event and
					// walks day by day within a week, skipping whole weeks at each week boundary,
					// so the cadence stays tied to the base week.
					if(nFrequency > 1) {
						DateTimeRec theDateRec = new DateTimeRec(occStart, timeZone);
						// determine if the occ-start day is a daily exception
						int isDailyException = m_DailyExceptions & (1<<(theDateRec.GetDOW() - 1));
						boolean bValid = CheckAgainstExceptions(occStart, timeZone);
	
						while(occEnd <= startWithin || isDailyException == 0 || !bValid) {
							// After Saturday the walk moves to Sunday and then skips nFrequency -
							// 1 whole weeks. Example: with nFrequency 2, Saturday March 4 moves to
							// Sunday March 5 and then to Sunday March 12.
							if(theDateRec.GetDOW() == 7) {
								theDateRec.AddDays(1);
								// a 2:00 start shifted by daylight saving time: correct by one hour
								if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)) {
									theDateRec.AddDays((nFrequency - 1) * 7);
									theDateRec.AddHours(-1);
								} else {
									theDateRec.AddDays((nFrequency - 1) * 7);
									// The daylight-saving check is repeated after the jump because
									// the shift may fall inside the skipped weeks rather than on
									// the first Sunday.
									if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)) {
										theDateRec.AddDays(1);
										theDateRec.AddHours(-1);
									}
								}
							} else {
								theDateRec.AddDays(1);
								// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
								if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)) {
									theDateRec.AddDays(1);
									theDateRec.AddHours(-1);
								}
							}
							occStart = theDateRec.GetSeconds();
							occEnd = occStart + eventLength;
							isDailyException = m_DailyExceptions & (1<<(theDateRec.GetDOW() - 1));
							bValid = CheckAgainstExceptions(occStart, timeZone);
						}
					} else {
						// use event start date and requested range start date
						// to calculate the occurs day
						DateTimeRec eventStartRec = new DateTimeRec(eventStart, timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
						// next occurance on same day as in the base
						if(eventStartRec.GetDay() == eventEndRec.GetDay()) {
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime;
						} else {
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400 + eventStartTime;
						}
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);
						occEnd = occStart + eventLength;

						// This value is set again after the exception search below, so callers see
						// the corrected dates.
						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));

						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));

						DateTimeRec occDateRec = new DateTimeRec(occStart, timeZone);

						// if this occurance is outside the requested range we must advance a day
						if(!oocRange.TimesIntersect(evtWithinRange)) {
							// advance a day
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();

							// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
							if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(occStart, timeZone)) {
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}

							occEnd = occStart + eventLength;
						}
						// make sure this date is not disallowed because of exceptions
						occStart = LocateValidDay(occStart, timeZone);
						occEnd = occStart + eventLength;

						boolean bValid = CheckAgainstExceptions(occStart, timeZone);
						while (!bValid) {
							occDateRec = new DateTimeRec(occStart, timeZone);
							// Steps one day past an excluded date before searching again, so an
							// excluded date is never chosen twice.
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							
							if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(occStart, timeZone)) {
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}

							occStart = LocateValidDay(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone);
						}
					}

					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				}
			} else {
				// daily recurrence
				if(m_DailyExceptions == 0 || m_WeeklyExceptions == 0) {
					// no days or weeks selected: use the original
					// start & end dates
					result.SetStartDate(OTPUtils.DateFromClientTime(eventStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(eventEnd));
				} else {
					boolean bExcludeWeekends = (m_DailyExceptions == kIncludeWeekdays);
					int nFrequency = m_Frequency;
					if (m_Frequency == -1)
						nFrequency = 2;
					
					// With a Monday–Friday mask, frequency 1 is changed to 0 so that the
					// day-by-day path below uses LocateValidDay to skip weekends.
					if (m_Frequency == 1 && bExcludeWeekends)
						nFrequency = 0;	//cludge alert: which frequency should weekday recurring have?
					eventStartTime = GetLocalStartTime(eventStart, timeZone);

					// Intervals of 0 or 1 search day by day from the range start. Larger intervals
					// count steps forward from the base event, so the cadence stays tied to it.
					if(nFrequency == 0 || nFrequency == 1) {
						// use event start date and requested range start date
						// to calculate the occurs day
						DateTimeRec eventStartRec = new DateTimeRec(eventStart, timeZone);
						DateTimeRec eventEndRec = new DateTimeRec(eventEnd, timeZone);
						// next occurance on same day as in the base
						if(eventStartRec.GetDay() == eventEndRec.GetDay()) {
							occStart = TruncToLocalDayBegin(startWithin, timeZone) + eventStartTime;
						} else {
							occStart = TruncToLocalDayBegin(startWithin, timeZone) - 86400 + eventStartTime;
						}
						occStart = OTPUtils.LocalToGMT(occStart, timeZone);
						occEnd = occStart + eventLength;

						result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
						result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));

						DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), OTPUtils.DateFromClientTime(occEnd));
						DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
						DateTimeRec occDateRec = new DateTimeRec(occStart, timeZone);

						// if this occurance is outside the requested range we must advance a day
						if(!oocRange.TimesIntersect(evtWithinRange)) {
							// advance a day
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();

							// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
							if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(occStart, timeZone)) {
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}

							occEnd = occStart + eventLength;
						}
						// make sure this date is not disallowed because of exceptions
						occStart = LocateValidDay(occStart, timeZone);
						occEnd = occStart + eventLength;
						boolean bValid = CheckAgainstExceptions(occStart, timeZone);
						while (!bValid) {
							occDateRec = new DateTimeRec(occStart, timeZone);
							occDateRec.AddDays(1);
							occStart = occDateRec.GetSeconds();
							
							if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(occStart, timeZone)) {
								occDateRec.AddDays(1);
								occDateRec.AddHours(-1);
								occStart = occDateRec.GetSeconds();
							}

							occStart = LocateValidDay(occStart, timeZone);
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone);
						}
					} else {
						DateTimeRec theDateRec = new DateTimeRec(occStart, timeZone);
						boolean bValid = CheckAgainstExceptions(occStart, timeZone);
						while(occEnd <= startWithin || !bValid) {
							int nDaysIncrement = nFrequency;
							// Each step adds one day and counts it unless weekends are excluded
							// and the day is Saturday or Sunday (GetDOW 2..6 is Monday–Friday).
							// Example: every 2 weekdays from Thursday counts Friday as 1, skips
							// Saturday and Sunday, and counts Monday as 2.
							while (nDaysIncrement > 0) {
								theDateRec.AddDays(1);
								if(!bExcludeWeekends || (bExcludeWeekends &&
									theDateRec.GetDOW() >= 2 && theDateRec.GetDOW() <= 6)) {
									nDaysIncrement--;
								}
								// The extra day added for a daylight-saving shift also counts
								// toward the increment when it qualifies.
								if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)) {
									theDateRec.AddDays(1);
									theDateRec.AddHours(-1);
									if(!bExcludeWeekends || (bExcludeWeekends &&
										theDateRec.GetDOW() >= 2 && theDateRec.GetDOW() <= 6)) {
										nDaysIncrement--;
									}
								}
							}
							occStart = theDateRec.GetSeconds();
							occEnd = occStart + eventLength;
							bValid = CheckAgainstExceptions(occStart, timeZone);
						}
					}

					result.SetStartDate(OTPUtils.DateFromClientTime(occStart));
					result.SetEndDate(OTPUtils.DateFromClientTime(occEnd));
				}
			}
			// Every branch ends with this test. The stepping loops only check the range start, so
			// an occurrence that starts past endWithin fails here and yields an empty result.
			DateRange oocRange = new DateRange(OTPUtils.DateFromClientTime(occStart), OTPUtils.DateFromClientTime(occEnd));
			DateRange evtWithinRange = new DateRange(OTPUtils.DateFromClientTime(startWithin), OTPUtils.DateFromClientTime(endWithin));
			doIntersect = oocRange.TimesIntersect(evtWithinRange);
		}

		if(doIntersect == false) {
			result = new EventOccurance();
		}

		return result;
	}

	long LocateValidDay(long occStart, TimeZone timeZone) {
		long newOccStart = occStart;
		// The time of day is taken from the candidate so the 2:00 daylight-saving correction can
		// be applied while walking.
		long eventStartTime = GetLocalStartTime(occStart, timeZone);

		// Callers reach this only with nonzero weekday and week masks, since a mask of zero would
		// leave the walks below with no day to stop on.
		if(m_DailyExceptions != kIncludeEveryDay) {
			DateTimeRec dtRec = new DateTimeRec(newOccStart, timeZone);
			int isDailyException = m_DailyExceptions & (1<<(dtRec.GetDOW() - 1));

			while(isDailyException == 0) {
				dtRec.AddDays(1);

				// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
				if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(dtRec.GetSeconds(), timeZone)) {
					dtRec.AddDays(1);
					dtRec.AddHours(-1);
				}

				isDailyException = m_DailyExceptions & (1<<(dtRec.GetDOW() - 1));
			}
			newOccStart = dtRec.GetSeconds();
		}

		if(m_WeeklyExceptions != kIncludeAllWeeks) {

			long theWX = m_WeeklyExceptions;
			// Week five selected without week four means "last week of the month". The late days
			// of week four are then accepted as well.
			boolean checkLastWeek = ((theWX & kIncludeWeekFive) != 0)
								&&  ((theWX & kIncludeWeekFour) == 0);

			boolean keepChecking = true;
			DateTimeRec dtRec = new DateTimeRec(newOccStart, timeZone);

			while(keepChecking) {

				// Day 22 gives 3 and day 29 gives 4, matching the week bits counted from 0.
				long whichWeek = (dtRec.GetDay() - 1) / 7;

				theWX = m_WeeklyExceptions;
				long month = dtRec.GetMonth();

				if((checkLastWeek) && (whichWeek == 3)) {
					// A day in week index 3 accepts the "last" bit only when it lies within the
					// final seven days of its month. The limit is day 25 for 31-day months, day 24
					// for April, June, September and November, and day 22 for February. Example:
					// June 24 gives 24 > 23, so it counts. GetMonth is 0-based here.
					if(dtRec.GetDay() > 24) {
						theWX |= (1<<3);	//set week 4
					}
					else {
						if((month == 3) || (month == 5) || (month == 8) || (month == 10)) {
							// April, June, Sept, Nov
							if(dtRec.GetDay() > 23) {
								theWX |= (1<<3);	//set week 4
							}
						}
						else if(month == 1) {
							// February
							if(dtRec.GetDay() > 21) {
								theWX |= (1<<3);	//set week 4
							}
						}
					}
				}

				// Continues while the bit for the candidate's week is not set in the (possibly
				// widened) mask.
				keepChecking = (theWX & ( (int)1<<((int) whichWeek) ) ) == 0;
				if(keepChecking) {
					dtRec.AddDays(1);

					// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
					if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(dtRec.GetSeconds(), timeZone)) {
						dtRec.AddDays(1);
						dtRec.AddHours(-1);
					}

					// After each step the weekday filter is applied again, so the result satisfies
					// both masks.
					int isDailyException = m_DailyExceptions & (1<<(dtRec.GetDOW() - 1));
					while(isDailyException == 0) {
						dtRec.AddDays(1);

						// a 2:00 start shifted by daylight saving time: move to the next day, one hour earlier
						if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(dtRec.GetSeconds(), timeZone)) {
							dtRec.AddDays(1);
							dtRec.AddHours(-1);
						}

						isDailyException = m_DailyExceptions & (1<<(dtRec.GetDOW() - 1));
					}
				}
			}
			newOccStart = dtRec.GetSeconds();
		}

		return newOccStart;
	}

	/*
	if occStart is not valid, move ahead to the first
	valid date
	*/

	long LocateValidDate(long occStart, TimeZone timeZone) {
		// These are bits 27–30, the same as 1 << (day - 1) for days 28–31. They decide the
		// fallback stops below.
		final int kDate28Exclusion = 0x08000000;
		final int kDate29Exclusion = 0x10000000;
		final int kDate30Exclusion = 0x20000000;
		final int kDate31Exclusion = 0x40000000;

		boolean bDay28 = ((m_MonthlyExceptions & kDate28Exclusion) != 0);
		boolean bDay29 = ((m_MonthlyExceptions & kDate29Exclusion) != 0);
		boolean bDay30 = ((m_MonthlyExceptions & kDate30Exclusion) != 0);
		boolean bDay31 = ((m_MonthlyExceptions & kDate31Exclusion) != 0);

		DateTimeRec theDateRec = new DateTimeRec(occStart, timeZone);
		boolean bLeapYear = IsLeapYear(theDateRec.GetYear());

		long eventStartTime = GetLocalStartTime(occStart, timeZone);
		long newOccStart = occStart;

		boolean bExcludeWeekends = (m_DailyExceptions == kIncludeWeekdays);

		// Precondition: at least one day-of-month bit is set. GetNextOccurance checks this before
		// calling.
		int isMonthlyExcept = m_MonthlyExceptions & ( 1 << (theDateRec.GetDay() - 1) );

		while (isMonthlyExcept == 0) {
			
			// Recomputed on each step because the walk can cross into a new year.
			bLeapYear = IsLeapYear(theDateRec.GetYear());
			long month = theDateRec.GetMonth();

			// stop under special cases:
			// Feb 28 in a non-leap year stands in for a selected 29th, 30th or 31st when the 28th isn't selected
			if (((bDay29 || bDay30 || bDay31) && !bDay28)
				&& month == 1 && theDateRec.GetDay() == 28
				&& !bLeapYear) {
				// Breaking leaves the candidate on the fallback day. Example: with only the 31st
				// selected, a walk through a non-leap February stops on the 28th instead of
				// running into March. The weekend pull-back below still applies.
				break;
			}

			// Feb 29 stands in for a selected 30th or 31st when the 29th isn't selected
			if ((bDay30 || bDay31) && !bDay29
				&& month == 1 && theDateRec.GetDay() == 29) {
				break;
			}

			// the 30th of April, June, Sept, Nov stands in for a selected 31st when the 30th isn't selected
			if (bDay31 && !bDay30
				&& (month == 3 || month == 5 || month == 8 || month == 10)
				&& theDateRec.GetDay() == 30) {
				break;
			}

			theDateRec.AddDays(1);
			
			if(eventStartTime == 7200 && eventStartTime != GetLocalStartTime(theDateRec.GetSeconds(), timeZone)) {
				theDateRec.AddDays(1);
				theDateRec.AddHours(-1);
			}
			isMonthlyExcept  = m_MonthlyExceptions & (1 << (theDateRec.GetDay() - 1) );
			
		}

		// Always reset here, then set to 1 or 2 only when a weekend candidate is pulled back. The
		// caller adds this back before its next step.
		m_nMovedBack = 0;

		// Only a mask of exactly Monday–Friday pulls weekends back to Friday. This can move the
		// result into the previous month, for example from Saturday the 1st to the Friday before
		// it.
		if (bExcludeWeekends) {
			if(theDateRec.GetDOW() == 7) {						//saturday
				theDateRec.AddDays(-1);	
				m_nMovedBack = 1;
			} else if(theDateRec.GetDOW() == 1) {	//sunday
				theDateRec.AddDays(-2);
				m_nMovedBack = 2;
			}
		}

		newOccStart = theDateRec.GetSeconds();
		return newOccStart;
	}

	boolean IsLeapYear(long ulYear) {
		// Applies the Gregorian rule: divisible by 4, except centuries, unless divisible by 400.
		// Example: 1900 gives false and 2000 gives true.
		boolean bRet = false;

		if(ulYear % 4 == 0) {
			if(ulYear % 100 == 0) {
				if(ulYear % 400 == 0) {
					bRet = true;
				}
			} else {
				bRet = true;
			}
		}

		return bRet;
	}

	boolean CheckAgainstExceptions(long occStart, TimeZone timeZone) {
		// Compares only year, month and day in the reference zone, so any time on a removed day
		// excludes the occurrence. The first match ends the scan.
		boolean bOK = true;
		DateTimeRec occurDate = new DateTimeRec(occStart, timeZone);

		if(m_exceptions.size() > 0) {
			Enumeration e = (Enumeration) m_exceptions.elements();
			while (e.hasMoreElements() && bOK) {
				Date except = (Date) e.nextElement();

				DateTimeRec exceptDate = new DateTimeRec(OTPUtils.LongClientTimeFromDate(except), timeZone);
				if((occurDate.GetDay() == exceptDate.GetDay()) &&
				   (occurDate.GetMonth() == exceptDate.GetMonth()) &&
				   (occurDate.GetYear() == exceptDate.GetYear())) {
					bOK = false;
				}
			}
		}

		return bOK;
	}

	boolean DoesRepeat() {
		return(m_HowOften != kDontRepeat);
	}

	String GetSummaryText() {

		// Returns an empty string for non-repeating rules. Otherwise it builds English text that
		// ends in "until" followed by the formatted end date.
		StringBuffer text = new  StringBuffer();
		// if it repeats, put out some text
		if(DoesRepeat()) {
			text.append("Repeat ");
			// see how often it repeats
			if(m_HowOften == kEveryYear) {
				text.append("every ");
				if(m_Frequency > 1) {
					text.append(Integer.toString(m_Frequency));
					text.append(" years ");
				} else {
					text.append("year ");
				}
			} else {
				if(m_HowOften == kEveryMonth) {
					text.append("every ");
					String sepStr = new  String(", ");

					if(m_Frequency > 1) {
						text.append(Integer.toString(m_Frequency));
						text.append(" months on the ");
					} else {
						text.append("month on the ");
					}
					
					// Monthly rules without a weekday pattern list every selected day of the
					// month. Example: bits 0 and 14 give "1st, 15th".
					if(m_Frequency==0 || m_WeeklyExceptions==0 || m_DailyExceptions==0) {
						boolean addSepStr = false;
						for(int i = 0; i < 31; ++i)
						{
							if((m_MonthlyExceptions & (1 << i)) != 0) {
								if(addSepStr) {
									text.append(sepStr);
								}

								addSepStr = true;
								String date = DateString(i);
								
								text.append(date);
							}
						}
					} else {
						String day = "";
						String week = "";
						
						// A weekday pattern names only the lowest selected week and the lowest
						// selected weekday. Example: week bit 1 and day bit 2 give "2nd Tuesday of
						// the month".
						for(int i = 0; i < 6; ++i) {
							if((m_WeeklyExceptions & (1 << i)) != 0) {
								week = DayCountString(i);
								break;
							}
						}
						
						for(int i = 0; i < 7; ++i) {
							if((m_DailyExceptions & (1 << i)) != 0) {
								day = DayOfWeekString(i);
								break;
							}
						}
						
						text.append(week);
						text.append(" ");
						text.append(day);
						text.append(" of the month");
					}
					
					text.append(" ");
					
				} else if(m_HowOften == kEveryWeek) {
					String sepStr = new  String(", ");
					boolean addSepStr = false;
					// Weekly rules with frequency 0 and only some weeks selected read as days
					// within particular weeks of the month.
					if(m_Frequency == 0 && m_WeeklyExceptions != kIncludeAllWeeks) {
						text.append("every ");
						for(int i = 0; i < 6; ++i) {
							if((m_WeeklyExceptions & (1 << i)) != 0) {
								if(addSepStr) {
									text.append(sepStr);
								}

								addSepStr = true;
								String whichWeekStr = DayCountString(i);
								text.append(whichWeekStr);
							}
						}
						text.append(" ");
						text.append(EnumerateDays());
					} else {
						if(m_DailyExceptions == kIncludeEveryDay) {
							text.append("every day ");
						} else if(m_DailyExceptions == kIncludeWeekdays) {
							text.append("every weekday ");
						} else if(m_DailyExceptions == kIncludeWeekends) {
							text.append("every weekend ");
						} else {
							if(m_Frequency == 1 || 
									(m_Frequency == 0 && m_WeeklyExceptions == kIncludeAllWeeks))
								text.append("every ");
							text.append(EnumerateDays());
						}
					}

					// The interval is appended after the day names, with -1 read as every other
					// week.
					if(m_Frequency == 0) {
						if (m_WeeklyExceptions != kIncludeAllWeeks)
							text.append("of the month ");
					} else if(m_Frequency == -1) {
						text.append("every other week ");
					} else if(m_Frequency > 1) {
						text.append(" every ");
						text.append(Integer.toString(m_Frequency));
						text.append(" weeks ");
					}
				} else {
					text.append("every ");
					// For daily rules, frequency 0 reads as "weekday" and -1 as "other day".
					// Example: frequency 3 with the Monday–Friday mask gives "every 3 weekdays ".
					if(m_Frequency == 0) {
						text.append("weekday ");
					} else if(m_Frequency == -1) {
						text.append("other day ");
					} else {
						if(m_Frequency > 1) {
							text.append(Integer.toString(m_Frequency));
						}

						if(m_DailyExceptions == kIncludeWeekdays) {
							if(m_Frequency > 1) {
								text.append(" weekdays ");
							} else {
								text.append(" weekday ");
							}
						} else {
							if(m_Frequency > 1) {
								text.append(" days ");
							} else {
								text.append(" day ");
							}
						}
					}
				}
			}
			
			// The date is formatted in the default locale and time zone, not the rule's reference
			// zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");	
			String dateStr = dateFormat.format(m_RepeatUntil);
			
			text.append("until ");
			text.append(dateStr);
		}
		
		return text.toString();
	}

	
	String DateString(int nDay /*0-based!*/) {
		// Two-digit numbers starting with 1 take "th", so 11, 12 and 13 are not read as "st", "nd"
		// or "rd". Examples: 0 gives "1st", 10 gives "11th", 21 gives "22nd".
		String day = Integer.toString(nDay + 1);	//convert to one-based
		int numDigits = day.length();
		char lastChar  = day.charAt(numDigits - 1);
		char firstChar = day.charAt(0);
		String dateStr;
		
		if(numDigits > 1 && firstChar == '1') {
			dateStr = day + "th";
		}
		else if(lastChar == '1') {
			dateStr = day + "st";
		}
		else if(lastChar == '2') {
			dateStr = day + "nd";
		}
		else if(lastChar == '3') {
			dateStr = day + "rd";
		}
		else {
			dateStr = day + "th";
		}
		
		return dateStr;
	}

	
	String DayCountString(int nWeekOfMonth /*0-based*/) {
		// Accepts indexes 0 to 5; other values throw ArrayIndexOutOfBoundsException.
		String[] weeks = {"1st", "2nd", "3rd", "4th", "5th", "6th"};
		
		return weeks[nWeekOfMonth];
	}
	

	String DayOfWeekString(int nDayOfWeek) {
		// Index 0 is Sunday, matching the bit order of the weekday mask.
		String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		
		return days[nDayOfWeek];
	}
	

	String EnumerateDays() {
		// Names the set weekday bits, Sunday first, separated by commas and followed by a trailing
		// space. Example: 0x22 gives "Monday, Friday ".
		String days = "";
		boolean addSepStr = false;
		String sepStr = new String(", ");

		for(int i = 0; i < 7; ++i) {
			if((m_DailyExceptions & (1 << i)) != 0) {
				if(addSepStr) {
					days += sepStr;
				}
				addSepStr = true;
				days += DayOfWeekString(i);
			}
		}
		days += " ";
		return(days);
	}

	String GetWithTabs() {
		// The tab-separated fields are the summary, type, until-date (Date.toString), and the
		// daily, monthly and weekly masks. Frequency, removed dates and zone are not included.
		StringBuffer exportBuf = new StringBuffer();
		exportBuf.append(GetSummaryText());
		exportBuf.append('\t');
		exportBuf.append(m_HowOften);
		exportBuf.append('\t');
		exportBuf.append(m_RepeatUntil);
		exportBuf.append('\t');
		exportBuf.append(m_DailyExceptions);
		exportBuf.append('\t');
		exportBuf.append(m_MonthlyExceptions);
		exportBuf.append('\t');
		exportBuf.append(m_WeeklyExceptions);
		return(exportBuf.toString());
	}

	public Date GetRepeatUntil() {
		return m_RepeatUntil;
	}
	
	public void GetRecurringContents(XMLElement intoElement) {
		intoElement.SetAttribute("howoften", m_HowOften);
		intoElement.SetAttribute("repeatuntil", m_RepeatUntil);
		intoElement.SetAttribute("daily", m_DailyExceptions);
		intoElement.SetAttribute("monthly", m_MonthlyExceptions);
		intoElement.SetAttribute("weekly", m_WeeklyExceptions);
		intoElement.SetAttribute("frequency", m_Frequency);

		// Removed dates become child elements named recurexcept0, recurexcept1 and so on, in list
		// order. SetRecurringContents reads them back by these names until the first missing
		// index, so the numbering must have no gaps.
		int exceptionIndex = 0;
		Enumeration ne = m_exceptions.elements();
		while(ne.hasMoreElements()) {
			Date exception = (Date) ne.nextElement();
			Element exceptElement = intoElement.GetElement().getOwnerDocument().createElement(new StringBuffer("recurexcept").append(exceptionIndex).toString());
			XMLElement recurExceptElement = new XMLElement(exceptElement);
			recurExceptElement.SetAttribute("date", exception);
			intoElement.GetElement().appendChild(exceptElement);
			exceptionIndex++;
		}

		intoElement.SetAttribute("reftimezone", m_refTimeZone);
	}

	public void GetRecurringContents(Element intoElement, SimpleDateFormat dateFormat) {
		// Unlike the XMLElement variant, this writes no removed dates and no zone, but adds the
		// summary text.
		intoElement.setAttribute("howoften", Short.toString(m_HowOften));
		intoElement.setAttribute("repeatuntil", dateFormat.format(m_RepeatUntil));
		intoElement.setAttribute("daily", Integer.toString(m_DailyExceptions));
		intoElement.setAttribute("monthly", Integer.toString(m_MonthlyExceptions));
		intoElement.setAttribute("weekly", Integer.toString(m_WeeklyExceptions));
		intoElement.setAttribute("frequency", Integer.toString(m_Frequency));
		intoElement.setAttribute("summary", GetSummaryText());
	}

	//read the recurring fields and, for repeating events, all exceptions known for an eventId
	public void SetContents(String eventid, ResultSet rs) throws SQLException {
		// Columns 22–28 are fixed positions in the caller's query. The until-date column holds
		// milliseconds for new Date(long).
		m_HowOften = rs.getShort(22);
		m_RepeatUntil = new Date(rs.getLong(23));
		m_DailyExceptions = rs.getInt(24);
		m_WeeklyExceptions = rs.getInt(25);
		m_MonthlyExceptions = rs.getInt(26);
		m_Frequency = rs.getInt(27);
		m_refTimeZone = rs.getString(28);
		m_exceptions = new Vector();

		// Removed dates are loaded only for repeating events. A non-repeating event keeps the
		// empty Vector created above.
		if (kDontRepeat == m_HowOften)
			return;
		
		ReadExceptions(eventid);
	}

	//get all necessary info for the summary
	public void SetSummaryContents(String eventid, ResultSet rs) throws SQLException {
		m_HowOften = rs.getShort(5);

		// For non-repeating events, only the type is updated and every other field keeps its
		// previous value.
		if (kDontRepeat == m_HowOften)
			return;
		
		m_RepeatUntil = new Date(rs.getLong(6));
		m_DailyExceptions = rs.getInt(7);
		m_WeeklyExceptions = rs.getInt(8);
		m_MonthlyExceptions = rs.getInt(9);
		m_Frequency = rs.getInt(10);
		m_refTimeZone = rs.getString(11);
		m_exceptions = new Vector();

		ReadExceptions(eventid);
	}

	// Adds the event's stored exception dates to m_exceptions.
	private void ReadExceptions(String eventid) {
		try {
			// Uses the shared static connection. Rows are appended to m_exceptions without
			// clearing it, so callers create a fresh Vector first. Database errors are printed
			// rather than thrown, and the statement is closed in the finally block.
			PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("select exceptDate from recurexceptions where eventid = ?");
			try {
				stmt.setString(1, eventid);
				if	(stmt.execute()) {
					ResultSet rs2 = stmt.getResultSet();
					
					while (rs2.next()) {
						long datetime = rs2.getLong(1);
						Date exceptDate = new Date(datetime);
						m_exceptions.add(exceptDate);
					}
				}
			} finally {
				stmt.close();
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetRecurringContents(XMLElement fromElement, String localeName, String timeZoneName, int ndbVersion) {

		// The date parser is chosen by data version: below 3 uses the old short format, 3 to 7 the
		// short date and time format, and 8 and above the default. The same choice is applied to
		// each removed date.
		if(ndbVersion < 3) {
			fromElement.SetOldDateFormat(DateFormat.SHORT, DateFormat.SHORT, localeName, timeZoneName);
		} else if(ndbVersion < 8) {
			fromElement.SetDateFormat(DateFormat.SHORT, DateFormat.SHORT, localeName, timeZoneName);
		} else {
			fromElement.SetDateFormat(localeName, timeZoneName);
		}

		m_HowOften = fromElement.GetAttributeAsShort("howoften");
		m_RepeatUntil = fromElement.GetAttributeAsDate("repeatuntil");
		m_DailyExceptions = fromElement.GetAttributeAsInteger("daily");
		m_MonthlyExceptions = fromElement.GetAttributeAsInteger("monthly");
		m_WeeklyExceptions = fromElement.GetAttributeAsInteger("weekly");
		m_Frequency = fromElement.GetAttributeAsInteger("frequency");

		m_exceptions = new Vector();
		int exceptionIndex = 0;
		boolean moreExceptions = true;
		while(moreExceptions == true) {
			// getElementsByTagName searches all descendants and takes the first match for each
			// numbered name.
			Element exceptionElement = (Element) fromElement.GetElement().getElementsByTagName(new StringBuffer("recurexcept").append(exceptionIndex).toString()).item(0);
			if(exceptionElement == null) {
				moreExceptions = false;
			} else {
				XMLElement exceptElement = new XMLElement(exceptionElement);

				if(ndbVersion < 3) {
					exceptElement.SetOldDateFormat(DateFormat.SHORT, DateFormat.SHORT, localeName, timeZoneName);
				} else
				if(ndbVersion < 8) {
					exceptElement.SetDateFormat(DateFormat.SHORT, DateFormat.SHORT, localeName, timeZoneName);
				} else {
					exceptElement.SetDateFormat(localeName, timeZoneName);
				}
				
				Date except = exceptElement.GetAttributeAsDate("date");
				// Dates at or before time zero are dropped, and so are duplicates equal to the
				// millisecond.
				if (except.getTime() > 0 && !m_exceptions.contains(except))
					m_exceptions.addElement(except);
			}
			exceptionIndex++;
		}

		String refTimeZone = fromElement.GetAttribute("reftimezone");
		// An empty attribute keeps the zone the object already had.
		if(refTimeZone.length() > 0) {
			m_refTimeZone = refTimeZone;
		}
	}

	/**
	* SetRecurringContents	get all necessary info from a Palm record (exceptions come from palmRecord.exceptions).
	*
	* startDate				the NEO importing date
	*
	* palmRecord			Palm appointment record information as specified in com.valvonex.storage.appointment.Record
	*
	* palmOffset			offset between GMT and Palm user time
	*/
	public void SetRecurringContents(Date startDate, Record palmRecord, long palmOffset) {
		if(palmRecord.repeatType != repeat.None) {
			Calendar cal = Calendar.getInstance();	//default TimeZone: this is the local/recurring Time Zone of the Palm records
			cal.setTime(startDate);
			m_Frequency = palmRecord.repeatFrequency;

			long newEnd = 0;
			// Without an end date, the rule runs five years from startDate for yearly repeats and
			// one year for all others.
			if(palmRecord.repeatEnd == null) {
				if(palmRecord.repeatType == repeat.Yearly) {
					cal.add (Calendar.YEAR, 5);
				} else {
					cal.add (Calendar.YEAR, 1);
				}
				newEnd = cal.getTime().getTime();
			} else {
				Calendar palmCalRepeatEnd = Calendar.getInstance();
				Calendar palmCalEnd = Calendar.getInstance();
				
				palmCalRepeatEnd.setTime(palmRecord.repeatEnd);
				palmCalEnd.setTime(palmRecord.end);

				// The repeat end keeps its date but takes the hour and minute of the appointment's
				// end. palmOffset is then added.
				palmCalRepeatEnd.set(Calendar.HOUR_OF_DAY, palmCalEnd.get(Calendar.HOUR_OF_DAY));
				palmCalRepeatEnd.set(Calendar.MINUTE, palmCalEnd.get(Calendar.MINUTE));

				newEnd = new Date (palmCalRepeatEnd.getTime().getTime() + palmOffset).getTime();
			}

			// Updates the existing Date object in place instead of assigning a new one.
			m_RepeatUntil.setTime(newEnd);
			m_exceptions = new Vector();
			
			if(palmRecord.exceptions != null) {
				Calendar palmCalStart = Calendar.getInstance();
				Calendar palmCalExcept = Calendar.getInstance();
				palmCalStart.setTime(palmRecord.begin);
				
				for(int i = 0; i < palmRecord.exceptions.length; ++i) {
					
					Date except = palmRecord.exceptions[i];
					// The record's own Date objects are changed and stored in m_exceptions, so the
					// record and this object share them afterwards.
					palmCalExcept.setTime(except);

					// Each removed date takes the hour and minute of the appointment's begin
					// before palmOffset is added.
					palmCalExcept.set(Calendar.HOUR_OF_DAY, palmCalStart.get(Calendar.HOUR_OF_DAY));
					palmCalExcept.set(Calendar.MINUTE, palmCalStart.get(Calendar.MINUTE));
					
					newEnd = new Date (palmCalExcept.getTime().getTime() + palmOffset).getTime();
					
					except.setTime(newEnd);
					m_exceptions.add(except);
				}
			}

			if(palmRecord.repeatType == repeat.Yearly) {
				m_HowOften = kEveryYear;
			} else {
				if(palmRecord.repeatType == repeat.MonthlyByDay) {
					m_HowOften = kEveryMonth;

					//REPEAT BY MONTH
					//Bit 0 -> first week, second 1, etc.
					//store week number in WeekExceptions
					//store DOW in DailyExceptions
					int nWeek = palmRecord.repeatDay / 7;
					int nDayOfWeek = palmRecord.repeatDay % 7;
					m_WeeklyExceptions = 1 << nWeek;	//recurring every 1,2..th (nWeek + 1) week
					m_DailyExceptions = 1 << nDayOfWeek;			//recurring on the nDayofWeek of the week
					m_MonthlyExceptions = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
					
				} else if(palmRecord.repeatType == repeat.MonthlyByDate) {
					m_HowOften = kEveryMonth;
					// Clearing the weekday and week masks routes these rules to the by-date paths
					// in GetNextOccurance and GetSummaryText.
					m_DailyExceptions = 0;
					m_WeeklyExceptions = 0;
					m_MonthlyExceptions = 1 << (cal.get(Calendar.DAY_OF_MONTH) - 1);
				} else if(palmRecord.repeatType == repeat.Weekly) {
					m_HowOften = kEveryWeek;
					m_WeeklyExceptions = kIncludeAllWeeks;
					m_DailyExceptions = 0;
					// Index i of repeatWeekdays maps to bit i, Sunday first, matching the kInclude
					// weekday constants.
					for(int i = 0; i < 7; ++i) {
						if(palmRecord.repeatWeekdays[i] == true) {
							m_DailyExceptions |= (1 << i);
						}
					}
				} else { //day
					m_HowOften = kEveryDay;
					m_DailyExceptions = kIncludeEveryDay;
					m_WeeklyExceptions = kIncludeAllWeeks;
				}
			}
		} else {
			// Only the type is changed; the other fields keep their earlier values.
			m_HowOften = kDontRepeat;
		}
	}
	
	public boolean Upgrade() {
		// Returns true when any field was changed.
		boolean bRet = false;
		
		// change (eg) every year start-date to every 1 years start-date
		if(m_HowOften == kEveryYear && m_Frequency == 0) {
			m_Frequency = 1;
			bRet = true;
		} else if(m_HowOften == kEveryDay) {
			// weekdays and every day stay daily
			if(m_DailyExceptions == kIncludeWeekdays || m_DailyExceptions == kIncludeEveryDay) {
				// Weekday and every-day masks remain daily rules.
				;
			} else {
				// other selections of days become a weekly repeat
				m_HowOften = kEveryWeek;
				// Example: a daily rule with mask 0x41 (weekends) becomes weekly, since the daily
				// path treats intervals of 0 or 1 as every selected day anyway.
				bRet = true;
			}

			// daily repeats always include all weeks
			if(m_WeeklyExceptions != kIncludeAllWeeks) {
				// Converted and daily rules both get the full week mask, because the daily and
				// weekly searches apply this mask through LocateValidDay.
				m_WeeklyExceptions = kIncludeAllWeeks;
				bRet = true;
			}
		}
		
		return bRet;
	}

}
