import com.ibm.icu.util.TimeZone;
import com.valvonex.storage.RecordID;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{
	// Database connection
	public static Connection m_dbConnection = null;
	private boolean m_bHSQL = true;
	
	public OTPEvent GetEventByUniqueID(String id)
	{
		OTPEvent result = null;
		DebugTimer dt = new DebugTimer("Get Event by uniqueid ");
		OTPEvent event = new OTPEvent();
		event.SetEventID(id);
		event.ReadFromDB();
		if (event.InDB())
			result = event;
		dt.ReportTime();
		return result;
	}
	
	public OTPEvent GetEventByPalmID(PalmSyncUser user, RecordID id)
	{
		OTPEvent result = null;
		DebugTimer dt = new DebugTimer("Get Event by palm id ");
		
		try
		{
			StringBuffer selectStatement = new StringBuffer();
			selectStatement.append("select ev.* " +
					"from palmsyncstatus ps " +
					"inner join " + OTPEvent.GetOTPEventTableName() + " ev on ev.id = ps.itemid " +
					"where (ps.username = ?");
			// User id and record number are ints, so appending them to the text cannot break the
			// SQL; only the user name is bound.
			selectStatement.append(" and ps.userid = ");
			selectStatement.append(Integer.toString(user.GetUserID()));
			selectStatement.append(" and ps.idnumber = ");
			selectStatement.append(Integer.toString(id.getID()));
			selectStatement.append(")");
			PreparedStatement stmt = m_dbConnection.prepareStatement(selectStatement.toString());
			stmt.setString(1, user.GetUserName());
			if (stmt.execute())
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					OTPEvent event = new OTPEvent();
					event.SetContents(rs);
					result = event;
				}
			}
			else
				Log("Select statement failed");
		}
		catch (Exception ex)
		{ex.printStackTrace();}
		
		dt.ReportTime();
		return result;
	}
	
	public OTPContact GetContactByUniqueID(String id)
	{
		OTPContact result = null;
		OTPContact contact = new OTPContact();
		contact.SetID(id);
		contact.ReadFromDB();
		if (contact.InDB())
			result = contact;
		return result;
	}
	
	public OTPAlarm GetAlarmByUniqueID(String id)
	{
		OTPAlarm result = null;
		
		OTPAlarm alarm = new OTPAlarm();
		
		alarm.SetUniqueID(id);
		alarm.ReadFromDB();
		if (alarm.InDB())
			result = alarm;
		
		return result;
	}
	
	public OTPAlarm GetAlarmForUser(String itemID, String user)
	{
		OTPAlarm result = null;
		try
		{
			// Read lock for the alarm query; the finally block always releases it, even when the
			// query throws.
			LockAlarms(false);
			PreparedStatement stmt = m_dbConnection.prepareStatement(new StringBuffer("select * from ").append(OTPAlarm.GetOTPAlarmTableName()).append(" where alarmedItemID = ? and alarmFor = ?").toString());
			stmt.setString(1, String.valueOf(itemID));
			stmt.setString(2, String.valueOf(user));
			if (stmt.execute())
			{
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
				{
					OTPAlarm alarm = new OTPAlarm();
					alarm.SetContents(rs);
					result = alarm;
				}
			}
			else
				Log("Select statement failed");
			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			UnlockAlarms();
		}

		return result;
	}
	
	/**
	 * Returns false and fills conflicts when any occurrence of forEvent overlaps an event of an
	 * attendee who may not double-book, or an event linked to one of its contacts. It also returns
	 * false if the server stops partway through, even with no conflicts.
	 */
	public boolean CheckForConflicts(OTPEvent forEvent, boolean checkPermissions, boolean bScheduleAnyway, Vector conflicts)
	{
		boolean result = true;
		boolean doCheck = true;
		Vector dontAllowConflicts = new Vector();
		
		Enumeration ne = forEvent.GetEventAttendees().elements();
		while (ne.hasMoreElements() && !GetServer().Done())
		{
			OTPUser attendee = (OTPUser) ne.nextElement();
			OTPPermissionSlip slip = GetPermissionSlip(attendee.GetName(),
											forEvent.GetEventModifiedBy().GetName());
			// An attendee is checked when permissions are ignored, when the slip forbids
			// conflicts, or when conflicts are allowed but the check cannot be skipped and the
			// caller is not scheduling anyway.
			if (!checkPermissions ||
				!slip.AllowConflicts() ||
				(slip.AllowConflicts() && !slip.CanSkipConflictCheck() && !bScheduleAnyway))
			{
				dontAllowConflicts.addElement(attendee.GetPathName());
			}
				
		}
		doCheck = dontAllowConflicts.size() > 0;
		
		DebugTimer ctTimer = new DebugTimer("Conflict Check");
		DateRange rangeToCheck = forEvent.GetEventRange();
		// Trims one unit from the range so back-to-back events are not conflicts.
		rangeToCheck.ShrinkRange(1);	// Shrink the range so events that only
										// touch at the edges don't count
		
		Vector occurances = forEvent.GetEventOccurances(rangeToCheck);
		
		// Get the events we have to consider
		Vector eventsToCheck = new Vector();
		// With no attendees to check, eventsToCheck stays empty, but linked-contact conflicts
		// below are still checked.
		if (doCheck && !GetServer().Done())
		{
			try
			{
				OTPEventIterator e = GetOTPEventIterator(rangeToCheck, dontAllowConflicts, false);
				while (e.hasMoreElements() && !GetServer().Done())
				{
					OTPEvent event = (OTPEvent) e.nextElement();
					// We also need to get rid of the event we're checking for
					if (event.GetEventID().equals(forEvent.GetEventID()))
						continue;
	
					if (event.DoesRepeat())
					{
						// If it's an event that repeats only keep it around if there
						// is actually an occurance in our range to check
						if (event.TimesIntersect(rangeToCheck))
							eventsToCheck.add(event);
					}
					else
						eventsToCheck.add(event);
				}
			}
			catch (Exception e)
			{
				Log("Error gathering events for double-book check "+e.toString());
			}	
		}

		Enumeration oe = occurances.elements();
		while (oe.hasMoreElements() && !GetServer().Done())
		{
			EventOccurance occurance = (EventOccurance) oe.nextElement();
			Enumeration ee = eventsToCheck.elements();
			while (ee.hasMoreElements() && !GetServer().Done())
			{
				OTPEvent event = (OTPEvent) ee.nextElement();
				 if (event.TimesIntersect(occurance.GetDateRange()))
				 {
				 	Vector namesInCommon = event.GetAttendeesInCommon(dontAllowConflicts);
				 	Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
				 	Enumeration co = conflictingOccurances.elements();
				 	while (co.hasMoreElements() && !GetServer().Done())
				 	{
				 		result = false;
				 		EventOccurance conflictingOccurance = (EventOccurance) co.nextElement();
				 		EventConflict conflict = new EventConflict(conflictingOccurance,
				 											namesInCommon, event);
				 		conflicts.addElement(conflict);
				 	}
				 }
			}

			Enumeration ce = forEvent.GetContacts().elements();
			while (ce.hasMoreElements() && !GetServer().Done())
			{
				String contactID = (String) ce.nextElement();
				OTPContact contact = GetContactByUniqueID(contactID);
				if (contact != null)
				{
					// Get the events linked to this contact
					Enumeration linkedIDs = contact.GetLinkedEvents().elements();
					while (linkedIDs.hasMoreElements() && !GetServer().Done())
					{
						String eventID = (String) linkedIDs.nextElement();
						// don't bother with the event we're trying to schedule, if it's 
						// already linked to this contact
						if (eventID.equals(forEvent.GetEventID()))
							continue;
						OTPEvent event = this.GetEventByUniqueID(eventID);
						if (event != null)
						{
							if (event.TimesIntersect(occurance.GetDateRange()))
							{
								String contactName = contact.GetName();
								// Contacts with no personal name are reported under their company
								// name.
								if (contactName.length() == 0)
									contactName = contact.GetCompanyName();
								Vector conflictingOccurances = event.GetEventOccurances(occurance.GetDateRange());
							 	Enumeration co = conflictingOccurances.elements();
							 	while (co.hasMoreElements() && !GetServer().Done())
							 	{
							 		result = false;
							 		EventOccurance conflictingOccurance = (EventOccurance) co.nextElement();
									EventConflict conflict = new EventConflict(conflictingOccurance,
							 											contact, event);
									
							 		conflicts.addElement(conflict);
							 	}
							}
						}
					}
				}
			}
		}
		ctTimer.ReportTime();
		if (GetServer().Done())
			return false;

		return result;
	}
	
	/**
	 * Fills foundOccurance with the earliest occurrence starting in [afterTime, endTime) among
	 * events of nameList and returns its event, or null with foundOccurance left at endTime.
	 */
	OTPEvent GetFirstEventAfterTime(long afterTime, long endTime,
			Vector nameList, EventOccurance foundOccurance)
	{
		
		OTPEvent resultEvent = null;
		
		// Start the found occurance at the end of the search range; any
		// occurance that starts earlier replaces it.
		Date endDT = OTPUtils.DateFromClientTime(endTime);
		// Seeding with endTime means only occurrences that start before the range end can win the
		// before() test.
		foundOccurance.SetStartDate(endDT);
		foundOccurance.SetEndDate(endDT);
		
		DateRange dtRange = new DateRange(OTPUtils.DateFromClientTime(afterTime),
										  OTPUtils.DateFromClientTime(endTime));
	
		try
		{
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
			while (e.hasMoreElements() && !GetServer().Done())
			{
				OTPEvent foundEvent = (OTPEvent) e.nextElement();
				
				// Repeating events are returned by their whole span, so ones with no occurrence in
				// this range are dropped.
				if (foundEvent.DoesRepeat() && !foundEvent.TimesIntersect(dtRange))
					continue;
				
				EventOccurance occurance = foundEvent.GetNextOccurance(dtRange);
				if (!occurance.IsEmpty())
				{
					if (occurance.GetStartDate().before(foundOccurance.GetStartDate()))
					{
						resultEvent = foundEvent;
						foundOccurance.SetOccurance(occurance);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log("Error gathering events "+e.toString());
		}
		return resultEvent;
	}
	
	DateRange NextAvailableTime(FindOpenTimeRequest request, Vector nameList)
	{
		DateRange result = new DateRange();
		
		long foundStart = 0;
		long foundEnd = 0;
		
		EventOccurance occurance = new EventOccurance();
		
		long startingTime = request.GetStartingTime();
		
		boolean checkForTimes = true;
		
		RecurringInfo recurringInfo = request.GetRecurringInfo();
		
		long gapTime = 0;
		
		startingTime = request.GetStartingTime();
		TimeZone clientZone = TimeZone.getTimeZone(recurringInfo.m_refTimeZone);
		
		long localTime = OTPUtils.GMTToLocal(startingTime, clientZone);

		long notBefore = request.GetNotBefore();
		long notAfter = request.GetNotAfter();
		
		int dayFilter = request.GetDayFilter();
		
		boolean stillLooking = true;
		while (stillLooking && !GetServer().Done())
		{
			// localTime is local seconds, so localTime % 86400 is seconds since local midnight;
			// notBefore and notAfter are compared as seconds into the day. Example: 9:30 is 34200,
			// and with notBefore 28800 (8:00) it stays put.
			long dayStart = localTime % 86400;
			if (dayStart < notBefore)
				localTime = localTime - dayStart + notBefore;
			// Past the end of the work day, jump to notBefore on the following day. With notAfter
			// 61200 and dayStart 62000, localTime moves to midnight plus 86400 plus notBefore.
			if (dayStart >= notAfter)
				localTime = localTime - dayStart + notBefore + 86400;
			
			OTPEvent event = null;
			
			// The search always restarts from localTime, converted back to GMT, up to the
			// request's ending time; occurance is reused and reset by the callee on each pass.
			event = GetFirstEventAfterTime(OTPUtils.LocalToGMT(localTime, clientZone),
								request.GetEndingTime(), nameList, occurance);

			// Pulls the occurrence end in by one second so that stepping to occurEnd + 1 lands
			// right at the original end and a free slot starting there is not treated as
			// overlapping.
			occurance.ReduceEndTime(1);		// Just to be sure we don't intersect
			
			
			if (event != null)
			{
				long occurStart = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(occurance.GetStartDate()), clientZone);
				long occurEnd = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(occurance.GetEndDate()), clientZone);
				
				// First see if the time between the requested time and the next occurance
				// is big enough.
				gapTime = occurStart - localTime;
				// The + 1 lets a gap exactly one second short of GetSecsNeeded pass, pairing with
				// the one second trimmed from the end above. occurStart must also be strictly
				// after localTime, so an occurrence already under way never counts as a gap.
				if (occurStart > localTime && gapTime + 1 >= request.GetSecsNeeded())
				{
					// done
					foundStart = localTime;
					foundEnd = foundStart + request.GetSecsNeeded();
					stillLooking = false;
				}
				else
				{
					// The next occurance isn't far enough away, check for the next occur.
					localTime = occurEnd + 1;	// step past the occurance
					
					// Make sure we don't go past the end of the search range
					stillLooking = (localTime < OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone));
				}
			}
			else
			{
				// No occurances, we're done
				foundStart = localTime;
				foundEnd = foundStart + request.GetSecsNeeded();
				
				// With no more events the slot is free, but it must still end by the request's
				// ending time; zero start and end mean nothing was found.
				if (foundEnd > OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone))
				{
					foundStart = 0;
					foundEnd = 0;
				}
				stillLooking = false;
			}
			
			// foundStart != foundEnd is the "something found" test used throughout; a zero-length
			// result skips every later check.
			if (!stillLooking && foundStart != foundEnd && dayFilter != 0)
			{
				// Check if we are in the day of the week
				if (!GetServer().Done())
				{
					DateTimeRec foundStartDate = new DateTimeRec(foundStart, clientZone);
					DateTimeRec foundEndDate = new DateTimeRec(foundEnd, clientZone);
					// GetDOW() + 2 gives the numbers dayFilter is compared with. Filter 1 rejects
					// a slot whose start or end number is 3 or 9, filter 2 rejects one where
					// either end is not 3 or 9, and any other nonzero filter needs both ends to
					// equal it.
					long nStartDayNum = foundStartDate.GetDOW() + 2;
					long nEndDayNum = foundEndDate.GetDOW() + 2;
					
					if ((dayFilter == 1 &&
						 (nStartDayNum == 3 || nStartDayNum == 9 ||
						  nEndDayNum == 3 || nEndDayNum == 9))
						||
						(dayFilter == 2 &&
						 ((nStartDayNum != 3 && nStartDayNum != 9) ||
						   (nEndDayNum != 3 && nEndDayNum != 9)))
						||
						((dayFilter != 2 && dayFilter != 1) &&
						 (nStartDayNum != dayFilter || nEndDayNum != dayFilter)))
					{
						// Reset our start time to the beginning of the next day
						localTime = foundEnd - foundEnd % 86400 + notBefore + 86400;
						stillLooking = true;
					}
				}
			}
			
			// Check if we overlap the work day
			if (!stillLooking && foundStart != foundEnd)
			{
				if (!GetServer().Done())
				{
					// A slot may fit the gap yet cross the work-day edges; both edges are checked
					// and the later assignment wins when both hit.
					long foundDayStart = foundStart % 86400;
					long foundDayEnd = foundEnd % 86400;

					if (foundDayStart < notBefore)
					{
						localTime = foundStart - foundDayStart + notBefore;
						stillLooking = true;
					}
					if (foundDayEnd > notAfter)
					{
						localTime = foundEnd - foundDayEnd;
						localTime += notBefore;
						localTime += 86400;
						stillLooking = true;
					}
				}
			}
			
			if (!stillLooking && recurringInfo.DoesRepeat() && !GetServer().Done())
			{
				// Now check whether the recurring time range would conflict
				Vector conflicts = new Vector();
				OTPEvent newEvent = new OTPEvent(OTPUtils.LocalToGMT(foundStart, clientZone),
												OTPUtils.LocalToGMT(foundEnd, clientZone),
												nameList, request.GetRecurringInfo());
				// For a repeating request the one slot found must also be free on every
				// recurrence; permissions are not checked and scheduling anyway is not allowed
				// here.
				boolean bResult = CheckForConflicts(newEvent, false, false, conflicts);
				if (!bResult)
				{
					foundStart = 0;
					foundEnd = 0;
					// We have a conflict, all we can do here is advance the current time
					// past the conflict. We don't want to automatically use a conflicting
					// occurance, but we can get the amount of "good" space between
					// the start of the found occurance and now and add that to now as
					// our new starting point.
					EventConflict conflict = (EventConflict) conflicts.firstElement();
					
					
					EventOccurance conflictingOccurance = conflict.GetOccurance();
					conflictingOccurance.ReduceEndTime(1);
					long occurStart = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(conflictingOccurance.GetStartDate()),
							clientZone);
					long occurEnd = OTPUtils.GMTToLocal(OTPUtils.LongClientTimeFromDate(conflictingOccurance.GetEndDate()),
							clientZone);
							
					// The conflict can be any day, we're looking for a given time
					// so shift the start to the current day
					occurStart = (localTime - localTime % 86400) + (occurStart % 86400);
					occurEnd = (localTime - localTime % 86400) + (occurEnd % 86400);
					
					// If the shifted end is not after the start, the conflict crosses midnight and
					// this day-based shift cannot place it.
					if (occurEnd > occurStart)
					{
						DateRange occurRange = new DateRange (OTPUtils.DateFromClientTime(occurStart),
															  OTPUtils.DateFromClientTime(occurEnd));
		
						gapTime = occurStart - localTime;
										
						if (occurStart > localTime && gapTime + 1 >= request.GetSecsNeeded())
						{
							// done
							foundStart = localTime;
							foundEnd = foundStart + request.GetSecsNeeded();
							stillLooking = false;
						}
						else
						{
							// The next occurance isn't far enough away, check for the next occur.
							localTime = occurEnd + 1;	// step past the occurance
							
							// Make sure we don't go past the end of the search range
							stillLooking = (localTime < OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone));
						}
						
						// Check again if we overlap the work day
						if (!stillLooking && foundStart != foundEnd)
						{
							long foundDayStart = foundStart % 86400;
							long foundDayEnd = foundEnd % 86400;
							if (foundDayStart < notBefore)
							{
								localTime = foundStart - foundDayStart + notBefore;
								stillLooking = true;
							}
							if (foundDayEnd > notAfter)
							{
								localTime = foundEnd - foundDayEnd;
								localTime += notBefore;
								localTime += 86400;
								stillLooking = true;
							}
						}
					}
					else
					{
						// The shifted conflict wraps past midnight, give up
						foundStart = 0;
						foundEnd = 0;
						stillLooking = false;
					
					}
						
				}
			}
		}

		// Final guard: no slot is returned that ends after the request's ending time, whichever
		// branch produced it.
		if (foundEnd > OTPUtils.GMTToLocal(request.GetEndingTime(), clientZone))
		{
			foundStart = 0;
			foundEnd = 0;
		}
		
		// A failed search yields a range from local time 0 converted to GMT at both ends, an empty
		// range callers can test for.
		result = new DateRange(OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(foundStart, clientZone)),
							   OTPUtils.DateFromClientTime(OTPUtils.LocalToGMT(foundEnd, clientZone)));
		return result;
	}
	
	public FindResult FindEvents(OTPName searchName, EventSearchParams searchParams, ContactSearchParams contactSearchParams)
	{
		FindResult result = new FindResult();
		result.m_foundList = new Vector();
		result.m_bLimitExceeded = false;
		StringBuffer queryString = new StringBuffer();
		Vector queryParams = new Vector();
		queryString.append("select distinct ev.id from otpevents ev inner join ");
		// For HSQL the attendee filter is a distinct subquery joined in; otherwise the join is
		// plain and the filter is added near the end. Either way the parameters must be added in
		// the same order as their "?" markers.
		if (m_bHSQL)
		{
			queryString.append("(select distinct eventid from eventattendees where (userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{
				String name = (String) fe.nextElement();
				queryString.append("?");
				queryParams.addElement(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append("))) ea on ev.id = ea.eventid");
		}
		else
			queryString.append("eventattendees ea on ev.id = ea.eventid");
		if (m_bHSQL && searchParams.checkContacts)
		{
			queryString.append(" inner join linkedeventscontacts le on ev.id = le.eventid");
		}
		
		String rngStart = Long.toString(searchParams.dateRange.GetStartDate().getTime());
		String rngEnd = Long.toString(searchParams.dateRange.GetEndDate().getTime());
		
		// Non-repeating events must end after the range start; repeating ones are matched by
		// repeatuntil and are narrowed again after loading.
		queryString.append(new StringBuffer(" where (ev.startDate < ").append(rngEnd).append(" and ((ev.howoften = 0 ").append("and ev.endDate > ").append(rngStart).append(") or (ev.howoften <> 0 and ev.repeatuntil > ").append(rngStart).append("))").toString());
		
		if (searchParams.searchString.length() > 0)
		{
			String searchPattern = "%" + searchParams.searchString + "%";
			if (searchParams.checkDescription)
			{
				// Set up subquery that searches the description
				queryString.append(" and (ev.name like ?");
				queryParams.addElement(searchPattern);
				// if we are also apparently searching the agenda, look for it there, too
				if (searchParams.checkAgenda)
				{
					queryString.append(" or ev.agenda like ?");
					queryParams.addElement(searchPattern);
				}
				// same thing for custom fields
				if (searchParams.checkCustomFields)
				{
					queryString.append(" or ev.custom1 like ? or ev.custom2 like ?");
					queryParams.addElement(searchPattern);
					queryParams.addElement(searchPattern);
				}
				queryString.append(")");
			}
			else
			{
				if (searchParams.checkAgenda)
				{
					// Set up subquery that searches the agenda
					queryString.append(" and (ev.agenda like ?");
					queryParams.addElement(searchPattern);
					// same thing for custom fields
					if (searchParams.checkCustomFields)
					{
						queryString.append(" or ev.custom1 like ? or ev.custom2 like ?");
						queryParams.addElement(searchPattern);
						queryParams.addElement(searchPattern);
					}
					queryString.append(")");
				}
				else
				{
					if (searchParams.checkCustomFields)
					{
						queryString.append(" and (ev.custom1 like ? or ev.custom2 like ?)");
						queryParams.addElement(searchPattern);
						queryParams.addElement(searchPattern);
					}
				}
			}
		}
		
		// We might be filtering on label
		if (searchParams.labelID != 1)
		{
			queryString.append(new StringBuffer(" and (ev.label = ").append(Integer.toString(searchParams.labelID)).append(")").toString());
		}
		// Or keyword
		if (searchParams.keywordID != 1)
		{
			queryString.append(new StringBuffer(" and (ev.keyword = ").append(Integer.toString(searchParams.keywordID)).append(")").toString());
		}
		// we don't want to match deleted events
		queryString.append(" and (ev.deleted = 0)");
		
		// If we're not hsql, try to put the attendee list in the main query
		if (!m_bHSQL)
		{
			queryString.append(" and ea.userid in (");
			Enumeration fe = searchParams.attendeeList.elements();
			while (fe.hasMoreElements())
			{
				String name = (String) fe.nextElement();
				queryString.append("?");
				queryParams.addElement(name.toUpperCase());
				if (fe.hasMoreElements())
					queryString.append(", ");
			}
			queryString.append(")");
		}
		// Closes the parenthesis opened after "where".
		queryString.append(")");
		String selectStatement = queryString.toString();

		try
		{
			PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
			for (int i = 0; i < queryParams.size(); i++)
				statement.setString(i + 1, (String) queryParams.elementAt(i));
			if (statement.execute())
			{
				ResultSet resultset = statement.getResultSet();
				int nCount = 0;
				int nMax = OTPServer.GetServer().GetMaxFindResults();
				while (resultset.next())
				{
					OTPEvent event = new OTPEvent();
					event.SetEventID(resultset.getString(1));
					event.ReadFromDB();
					if (event.InDB())
					{
						if (!event.DoesRepeat() || event.TimesIntersect(searchParams.dateRange))
						{
							if (event.IncludeInFind(searchName, searchParams, contactSearchParams))
							{
								// Only matches that pass every filter are counted. Reaching nMax +
								// 1 stops the search and returns the first nMax with the limit
								// flag set.
								if (++nCount > nMax)
								{
									result.m_bLimitExceeded = true;
									return result;
								}
								result.m_foundList.add(event);
								Log("Found event: "+event.GetEventName());
							}
						}
					}
				}
			}
		}
		catch (SQLException se)
		{
			OTPUtils.Log("SQLException while getting events from database: "+se.toString());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
}
