import com.ibm.icu.util.Calendar;
import java.sql.Connection;

/**
 * This class interfaces to the personal database, allowing access to the
 * personal database.  It also provides implementation of some of the
 * OTPServer functions.
 */
public class OTPLocalDB extends OTPDBAccess {
	/**
	 * A single static connection is shared by every instance and used by the name lookups below;
	 * those lookups fail while it is still null.
	 */
	public static Connection m_dbConnection = null;

	/**
	 * Delete the specified keyword and signal changes if it is found.
	 *
	 * @param id - unique ID of the keyword
	 * @return true if the keyword is found, false if not
	 */
	public boolean DeleteKeyword(int id) {
		boolean bFound = false;
		OTPKeyword keyword = GetOTPKeyword(id);
		if (keyword != null) {
			Log("Deleting keyword " + keyword.GetName());
			// The keyword is only marked deleted and revised before commit, not removed from the
			// table, so GetOTPKeyword still finds it afterwards.
			keyword.Delete();
			keyword.Revised();
			keyword.CommitToDB();
			GetServer().KeywordsChanged();
			bFound = true;
		}
		return bFound;
	}
	
	/**
	 * Replace the specified keyword on all events by a new keyword and
	 * delete the old keyword.
	 *
	 * @param oldIDs - array of IDs of the keywords to delete
	 * @param newKeyword - new keyword
	 */
	public void ReplaceEventKeyword(java.util.Vector oldIDs, OTPKeyword newKeyword) {
		// The server stays busy until ClearBusy at the end; since every exception is caught per
		// keyword, ClearBusy is reached unless an error escapes outside those try blocks.
		SetBusy(9); // Prepare server to change database.
		OTPUtils.UpdateBusyReply("WWW/Milum/keywordreplaceprocess.html");
		Log("Replacing keywords in events.");
		java.util.Enumeration ie = oldIDs.elements();
		while (ie.hasMoreElements()) {
			java.lang.Integer oldid = (java.lang.Integer) ie.nextElement();
			// Replace in all existing events
			try {
				// The false flag selects events by keyword rather than by label.
				OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), false);
				while (events.hasMoreElements()){
					OTPEvent event = (OTPEvent) events.nextElement();
					event.SetEventKeyword(newKeyword);
					// Each changed event has its revision raised by one, so other copies can tell
					// that it changed.
					event.SetRevision(event.GetRevision() + 1);
					event.Modified();
					event.CommitToDB();
					GetServer().EventsChanged();
				}
			} catch (Exception e) {
				Log("Error getting events " + e.toString());
			}
			// The old keyword is deleted even when fetching its events failed, which can leave
			// events still pointing at a keyword that is now deleted.
			this.DeleteKeyword(oldid);
		}
		Log("Completed replacing keyword in events.");
		OTPUtils.UpdateBusyReply("WWW/Milum/keywordreplacecomplete.html");
		ClearBusy(); // Return server to normal
	}
	
    /**
     * Add the specified label and signal changes.
     *
     * @param name - name of the label
     * @return true if the label was added, false if it already exists
     */
    public boolean AddLabel(String name, String rgbColor) {
        // A deleted label with the same name is restored rather than duplicated, which keeps label
        // names unique; the existing color is kept in that case, because rgbColor is only used for
        // a new label.
        boolean bAdded = true; // Assume we'll add
        // Find a label with the same name
        OTPLabel label = this.GetOTPLabel(name);
        if (label == null) { // Add the specified label
            label = new OTPLabel(name, rgbColor);
        } else if (label.IsDeleted()) { // Replace this one
            label.Restore();
            label.Revised();
        } else {
            bAdded = false;
        }
        if (bAdded) {
            label.CommitToDB();
            GetServer().LabelsChanged();
        }
        return bAdded;
    }
	
    /**
     * Change the specified label's name or color.
     *
     * @param name - name of the label
     * @param rgbColor - color of the label
     * @return true if the label was changed, false if it doesn't exist or
     * the new name is already in use
     */
    public boolean ChangeLabel(int id, String name, String rgbColor) {
        // Renaming to a name already taken by another label is refused, and in that case the color
        // stays unchanged too, since nothing is written.
        boolean bChanged = true; // Assume we will change the label
        OTPLabel label = this.GetOTPLabel(id);
        if (label == null) { // Cannot change the specified label
            bChanged = false;
        } else {
            // Make sure we have no label with the name we are changing to
            if (!label.GetName().equals(name)) {
                OTPLabel otherlabel = this.GetOTPLabel(name);
                if (otherlabel == null) {
                    label.SetName(name);
                } else {
                    bChanged = false;
                }
            }
            if (bChanged) {
                label.SetColor(rgbColor);
                label.Revised();
            }
        }
        if (bChanged) { // Must write label back to database
            label.CommitToDB();
            GetServer().LabelsChanged();
        }
        return bChanged;
    }
    
    /**
     * Delete the specified label and signal changes if it is found.
     *
     * @param id - unique ID of the label
     * @return true if the label is found, false if not
     */
    public boolean DeleteLabel(int id) {
        boolean bFound = false;
        OTPLabel label = GetOTPLabel(id);
        if (label != null) {
            Log("Deleting label " + label.GetName());
            // The label is only marked deleted and revised before commit, so it stays in the table
            // and AddLabel can later restore it under the same name.
            label.Delete();
            label.Revised();
            label.CommitToDB();
            GetServer().LabelsChanged();
            bFound = true;
        }
        return bFound;
    }
    
    /**
     * Replace the specified label on all events by a new label and
     * delete the old label.
     *
     * @param oldIDs - array of IDs of the labels to delete
     * @param newLabel - new label
     */
    public void ReplaceEventLabel(java.util.Vector oldIDs, OTPLabel newLabel) {
        SetBusy(10); // Prepare server to change database.
        OTPUtils.UpdateBusyReply("WWW/Milum/labelreplaceprocess.html");
        Log("Replacing labels in events.");
        java.util.Enumeration ie = oldIDs.elements();
        while (ie.hasMoreElements()) {
            java.lang.Integer oldid = (java.lang.Integer) ie.nextElement();
            // Replace in all existing events
            try {
                // The true flag selects events by label rather than by keyword.
                OTPEventIterator events = GetOTPEventIterator(oldid.intValue(), true);
                while (events.hasMoreElements()) {
                    OTPEvent event = (OTPEvent) events.nextElement();
                    event.SetEventLabel(newLabel);
                    event.SetRevision(event.GetRevision() + 1);
                    event.Modified();
                    event.CommitToDB();
                    GetServer().EventsChanged();
                }
            } catch (Exception e) {
                Log("Error getting events " + e.toString());
            }
            // The old label is deleted even when fetching its events failed, which can leave
            // events still pointing at a label that is now deleted.
            this.DeleteLabel(oldid);
        }
        Log("Completed replacing label in events.");
        OTPUtils.UpdateBusyReply("WWW/Milum/labelreplacecomplete.html");
        ClearBusy(); // Return server to normal
    }
    
	/**
	 * Delete events that match the given criteria.
	 *
	 * @param startdate - start date of range
	 * @param enddate - end date of range
	 * @param attendees - people among which to search
	 * @return number of deleted entries
	 */
	public int DeleteEvents(java.util.Date startdate, java.util.Date enddate,
								String attendees) {
		// Only deletions are returned; events that merely lose one attendee are counted in
		// numUpdated and only logged.
		int numDeleted = 0, numUpdated = 0;
		java.util.Vector nameList = new java.util.Vector();
		String serverName = GetServer().GetServerName();
		// Attendee names are tab separated and each one is qualified with this server's name; for
		// example "ann\tbob" on server "s1" gives "ann@s1" and "bob@s1".
		java.util.StringTokenizer st = new java.util.StringTokenizer(attendees,"\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + '@' + serverName);
		}
		// Go look for events to delete
		boolean bContactsChanged = false;
		DateRange dtRange = new DateRange(startdate, enddate);
		try {
			// Deleted events are left out of the search, so an event already marked deleted is
			// never deleted again.
			OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false);
			// The loop also stops early when the server reports it is done, leaving the remaining
			// events in the range untouched.
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPEvent foundEvent = (OTPEvent)e.nextElement();
				// An event must both overlap the range and end no later than enddate, so events
				// running past enddate are kept even if they started inside the range.
				if (foundEvent.TimesIntersect(dtRange)
					&& (foundEvent.GetEventLastTime().getTime() <= enddate.getTime())) {
					// It's in the range we want to delete.  If it's supposed to be
					// deleted only for a particular person and the event is for
					// more than one attendee, remove this attendee
					if ((nameList.size() == 1)
						&& (foundEvent.GetEventAttendees().size() > 1)) {
						String testPath = (String)nameList.firstElement();
						foundEvent.RemoveAttendee(testPath);
						foundEvent.SetRevision(foundEvent.GetRevision() + 1);
						foundEvent.Modified();
						foundEvent.CommitToDB();
						numUpdated++;
					} else { // Actually delete it
						// Get contacts and delete event reference
						java.util.Vector linkedContacts = foundEvent.GetContacts();
						String eventID = foundEvent.GetEventID();
						java.util.Enumeration ne = linkedContacts.elements();
						while (ne.hasMoreElements()) {
							String contactID = (String)ne.nextElement();
							OTPContact contact = GetContactByUniqueID(contactID);
							if (contact != null) {
								java.util.Vector linkedEvents = contact.GetLinkedEvents();
								linkedEvents.removeElement(eventID);
								contact.CommitToDB();
								bContactsChanged = true;
							}
						}
						DeleteEvent(foundEvent);
						numDeleted++;
					}
				}
			}
		} catch (Exception e) {
			Log("Error getting events to be deleted " + e.toString());
		}
		// Commit changes & inform components
		GetServer().EventsChanged();
		if (bContactsChanged) GetServer().ContactsChanged();
		OTPUtils.Log("Deleted " + numDeleted + " events.");
		OTPUtils.Log("Updated " + numUpdated + " events.");
		return numDeleted;
	}
	
	/**
	 * Delete contacts that match the given criteria.
	 *
	 * @param startdate - start date of range
	 * @param enddate - end date of range
	 * @param owners - people among which to search
	 * @param category - name of a category or "All" if you don't care
	 * @return number of deleted entries
	 */
	public int DeleteContacts(java.util.Date startdate, java.util.Date enddate,
								String owners, String category) {
		// Returns the number of contacts deleted; contacts already marked deleted are skipped and
		// not counted.
		int numDeleted = 0;
		// Get client's time zone GMT offset
		Calendar myCalendar = Calendar.getInstance();
		// ZONE_OFFSET is in milliseconds, so dividing by 1000 gives seconds; for example, an
		// offset of 3600000 gives 3600.
		int clientGMT = myCalendar.get(myCalendar.ZONE_OFFSET) / 1000;
		java.util.Vector nameList = new java.util.Vector();
		String serverName = GetServer().GetServerName();
		java.util.StringTokenizer st = new java.util.StringTokenizer(owners,"\t");
		while (st.hasMoreTokens()) {
			nameList.addElement(st.nextToken() + '@' + serverName);
		}
		// Zero means no category filter, and it is also kept when the named category is not found,
		// so an unknown name matches every category.
		int categoryID = 0; // Assume all
		if (!category.equals("All")) {
			OTPCategory otpCategory = GetOTPCategory(category);
			if (otpCategory != null)
				categoryID = otpCategory.GetUniqueID();
		}
		boolean bEventsChanged = false;
		try {
			OTPContactIterator contactIter;
			// Without a start date, owners and category alone select the contacts; with one, the
			// contact must also have been created within the given range.
			if (startdate != null) {
				DateRange dtRange = new DateRange(startdate, enddate);
				contactIter = GetOTPContactIterator(dtRange, nameList, categoryID);
			} else {
				contactIter = GetOTPContactIterator(nameList, categoryID, true);
			}
			while (contactIter.hasMoreElements()) {
				OTPContact foundContact = (OTPContact)contactIter.nextElement();
				if (!foundContact.IsDeleted()) {
					// Get events and delete contact reference
					java.util.Vector linkedEvents = foundContact.GetLinkedEvents();
					String contactID = foundContact.GetID();
					java.util.Enumeration ne = linkedEvents.elements();
					while (ne.hasMoreElements()) {
						String eventID = (String)ne.nextElement();
						OTPEvent event = GetEventByUniqueID(eventID);
						if (event != null) {
							java.util.Vector linkedContacts = event.GetContacts();
							linkedContacts.removeElement(contactID);
							event.CommitToDB();
							bEventsChanged = true;
						}
					}
					DeleteContact(foundContact);
					numDeleted++;
				}
			}
		} catch (Exception e) {
			Log("Error getting contacts to be deleted " + e.toString());
		}
		// Commit changes & inform components
		if (bEventsChanged) GetServer().EventsChanged();
		GetServer().ContactsChanged();
		OTPUtils.Log("Deleted " + numDeleted + " contacts.");
		return numDeleted;
	}
	
	/**
	 * Get the OTP user from the database with the given properties, adding
	 * it if it doesn't exist.
	 *
	 * @param matching - user object whose name and server name match the
	 *	user we want to retrieve
	 * @return OTPUser object for the database
	 */
	public OTPUser GetOTPUser(OTPUser matching) {
		// Search for a matching name/server
		OTPUser result = GetOTPUser(matching.GetUserName(), matching.GetServerName());
		// A user found nowhere is stored as invisible and the caller's own object is returned, so
		// the caller's object is changed as a side effect.
		if (result == null) { // Add the user as invisible and commit it
			matching.SetVisible(false);
			matching.CommitToDB();
			result = matching;
		}
		return result;
	}
	
	/**
	 * Get the OTP user from the database with the given name and server name,
	 * or null if none exists.
	 *
	 * @param name - username of the desired user
	 * @param servername - servername of the desired user
	 * @return OTPUser object found in the database
	 */
	public OTPUser GetOTPUser(String name, String servername) {
		OTPUser result = null;
		// Search for this ID
		OTPUser testUser = new OTPUser(name, servername);
		// A lookup only counts as found when ReadFromDB marks the object as present in the
		// database.
		testUser.ReadFromDB();
		if (testUser.InDB()) // We've found it in the database
			result = testUser;
		return result;
	}
	
	/**
	 * Get the OTP user from the database for the given name and server name
	 * in the main user folder, or null if none exists.
	 *
	 * @param name - username of the desired user
	 * @param servername - servername of the desired user
	 * @return OTPUser object found in the database
	 */
	public OTPUser GetOTPUserMain(String name, String servername) {
		OTPUser result = null;
		// Search for this ID
		OTPUser testUser = new OTPUser(name, servername);
		// Like GetOTPUser, but it reads from the main user folder through ReadMainFromDB.
		testUser.ReadMainFromDB();
		if (testUser.InDB()) // We've found it in the database
			result = testUser;
		return result;
	}
	
	/**
	 * Get the OTP user from the database with the given properties,
	 * or null if none exists in the database.  No default OTP user
	 * is created.
	 *
	 * @param searchName - OTPName object whose properties matches with the
	 *	user we want to retrieve
	 * @return OTPUser object for the database
	 */
	public OTPUser GetOTPUser(OTPName searchName) {
		// Search for a matching name/server
		return GetOTPUser(searchName.GetUserName(), searchName.GetServerName());
	}
	
	/**
	 * Get the OTP category from the database with the given unique ID, or
	 * null if none exists.
	 *
	 * @param searchCategory - category object whose unique ID matches the
	 *	category we want to retrieve
	 * @return OTPCategory object for the database
	 */
	public OTPCategory GetOTPCategory(OTPCategory searchCategory) {
		return GetOTPCategory(searchCategory.GetUniqueID());
	}
	
	/**
	 * Get the OTP category from the database with the given unique ID, or
	 * null if none exists.
	 *
	 * @param uniqueID - unique ID of the desired category
	 * @return OTPCategory object for the database
	 */
	public OTPCategory GetOTPCategory(int uniqueID) {
		OTPCategory result = null;
		OTPCategory category = new OTPCategory();
		category.SetUniqueID(uniqueID);
		category.ReadFromDB();
		if (category.InDB()) // We've found it in the database
			result = category;
		return result;
	}
	
	/**
	 * Get the OTP category from the database with the given name, or null if
	 * none exists.
	 *
	 * @param name - category name of the desired category
	 * @return OTPCategory object for the database
	 */
	public OTPCategory GetOTPCategory(String name) {
		// Returns only the first row whose name matches exactly; null both when nothing matches
		// and when the query throws.
		OTPCategory result = null;
		try {
			java.sql.Statement stmt = m_dbConnection.createStatement();
			// The name is passed through EncodeCharactersForSQL before it is placed between single
			// quotes in the query.
			if (stmt.execute("select * from " 
								 + OTPCategory.GetOTPCategoryTableName()
								 + " where catName = '"
								 + OTPUtils.EncodeCharactersForSQL(name)
								 + "'")) {
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					OTPCategory testCategory = new OTPCategory();
					testCategory.SetContents(rs);
					result = testCategory;
				}
			} else {
				Log("Select statement failed");
			}
			// The statement is not closed when an exception is thrown before this line.
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Get the custom field by type and number if it exists in the database,
	 * or null otherwise.
	 *
	 * @param fieldNum - field number
	 * @param fieldType - field type
	 * @return OTPCustomField object from the database or null if none is found
	 */
	public OTPCustomField GetOTPCustomField(int fieldNum, short fieldType) {
		OTPCustomField result = null;
		// Find a matching custom field
		OTPCustomField field = new OTPCustomField();
		field.SetFieldNumber(fieldNum);
		field.SetFieldType(fieldType);
		field.ReadFromDB();
		if (field.InDB()) // We've found it in the database
			result = field;
		return result;
	}
	
	/**
	 * Get the OTP keyword from the database with the given unique ID, or null if
	 * none exists.
	 *
	 * @param searchKeyword - keyword object whose unique ID matches the
	 *	keyword we want to retrieve
	 * @return OTPKeyword object for the database
	 */
	public OTPKeyword GetOTPKeyword(OTPKeyword searchKeyword) {
		return GetOTPKeyword(searchKeyword.GetUniqueID());
	}
	
	/**
	 * Get the OTP keyword from the database with the given unique ID, or null
	 * if none exists.
	 *
	 * @param uniqueID - unique ID of the desired keyword
	 * @return OTPKeyword object for the database
	 */
	public OTPKeyword GetOTPKeyword(int uniqueID) {
		OTPKeyword result = null;
		OTPKeyword keyword = new OTPKeyword();
		keyword.SetUniqueID(uniqueID);
		keyword.ReadFromDB();
		if (keyword.InDB()) // We've found it in the database
			result = keyword;
		return result;
	}
	
	/**
	 * Get the OTP keyword from the database with the given name, or null if
	 * none exists.
	 *
	 * @param name - name of the desired keyword
	 * @return OTPKeyword object for the database
	 */
	public OTPKeyword GetOTPKeyword(String name) {
		// Returns only the first row whose name matches exactly; any SQL error gives null after
		// the stack trace is printed.
		OTPKeyword result = null;
		try {
			java.sql.Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute("select * from "
								+ OTPKeyword.GetOTPKeywordTableName()
								+ " where keywordName = '"
								+ OTPUtils.EncodeCharactersForSQL(name) + "'")) {
				java.sql.ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					OTPKeyword testKeyword = new OTPKeyword();
					testKeyword.SetContents(rs);
					result = testKeyword;
				}
			} else {
				Log("Select statement failed");
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
    
    /**
     * Get the OTP label from the database with the given unique ID, or null if
     * none exists.
     *
     * @param searchLabel - label object whose unique ID matches the
     *	label we want to retrieve
     * @return OTPLabel object for the database
     */
    public OTPLabel GetOTPLabel(OTPLabel searchLabel) {
        return GetOTPLabel(searchLabel.GetUniqueID());
    }
    
    /**
     * Get the OTP label from the database with the given unique ID, or null
     * if none exists.
     *
     * @param uniqueID - unique ID of the desired label
     * @return OTPLabel object for the database
     */
    public OTPLabel GetOTPLabel(int uniqueID) {
        OTPLabel result = null;
        OTPLabel label = new OTPLabel();
        label.SetUniqueID(uniqueID);
        label.ReadFromDB();
        if (label.InDB()) // We've found it in the database
            result = label;
        return result;
    }
    
    /**
     * Get the OTP label from the database with the given name, or null if
     * none exists.
     *
     * @param name - name of the desired label
     * @return OTPLabel object for the database
     */
    public OTPLabel GetOTPLabel(String name) {
        // Returns only the first row whose name matches exactly, whether or not that label is
        // marked deleted, which AddLabel relies on to restore it.
        OTPLabel result = null;
        try {
            java.sql.Statement stmt = m_dbConnection.createStatement();
            if (stmt.execute("select * from "
                             + OTPLabel.GetOTPLabelTableName()
                             + " where labelName = '"
                             + OTPUtils.EncodeCharactersForSQL(name) + "'")) {
                java.sql.ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    OTPLabel testLabel = new OTPLabel();
                    testLabel.SetContents(rs);
                    result = testLabel;
                }
            } else {
                Log("Select statement failed");
            }
            stmt.close();
            stmt = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
	
	/**
	 * Create a new OTP user with the given name and server name for
	 * insertion into the database.
	 *
	 * @param name - username of the desired user
	 * @param servername - servername of the desired user
	 * @return new OTPUser object
	 */
	public OTPUser CreateOTPUser(String name, String servername) {
		// Create a user with these settings
		OTPUser newUser = new OTPUser(name, servername);
		return newUser;
	}
	
	/**
	 * Create an enumerator over all old users of the personal database,
	 * including deleted ones.  See OTPName and OTPUser classes for
	 * determining usernames and server names after accessing a name
	 * through this call.
	 *
	 * @return enumeration of OTP names objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserIterator GetOldOTPAllUserIterator() throws Exception {
		// Create an enumerator over all old users and return it
		OTPUserIterator allusers = new OTPUserIterator(this, false, true, false, true);
		return allusers;
	}
	
	
	/**
	 * Create an enumerator over all existing users of the personal database
	 * for some part of a search. see OTPName and OTPUser classes for
	 * determining usernames and server names after accessing a name
	 * through this call.
	 *
	 * @param orderNames - true if you want them in alphabetical order, false
	 * if you don't care
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP names objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserIterator GetOTPAllUserIterator(boolean orderNames,
												 boolean bIncludeDeleted) throws Exception {
		// Create an enumerator over all existing users and return it
		OTPUserIterator allusers = new OTPUserIterator(this, orderNames,
													   bIncludeDeleted, false, false);
		return allusers;
	}
	
	/**
	 * Create an enumerator over personal users of the personal database
	 * for some part of a search. see OTPName, OTPUser and OTPGroup
	 * classes for determining usernames and server names after 
	 * accessing an object through this call.
	 *
	 * @param orderNames - true if you want them in alphabetical order, false
	 * if you don't care
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP names objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserIterator GetOTPUserIterator(boolean orderNames,
											  boolean bIncludeDeleted) throws Exception {
		return new OTPUserIterator(this, orderNames, bIncludeDeleted, true,
								   false);
	}
	
	/**
	 * Create an enumerator over all personal groups of the personal database
	 * for some part of a search. see 
	 * OTPGroup class for determining group names and server names after 
	 * accessing an object through this call.
	 *
	 * @param orderNames - true if you want them in alphabetical order, false
	 * if you don't care
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP group objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPGroupIterator GetOTPGroupIterator(boolean orderNames,
												boolean bIncludeDeleted) throws Exception {
		return new OTPGroupIterator(this, orderNames, bIncludeDeleted, false);
	}
	
	/**
	 * Create an enumerator over user message objects of the personal database.
	 *
	 * @return enumeration of OTP user message objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator() throws Exception {
		return new OTPUserMessageIterator(this, false);
	}
	
	/**
	 * Create an enumerator over old user message objects of the personal database.
	 *
	 * @return enumeration of OTP user message objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserMessageIterator GetOldOTPUserMessageIterator() throws Exception {
		return new OTPUserMessageIterator(this, true);
	}
	
	/**
	 * Create an enumerator over user message objects of the personal database
	 * destined for a particular recipient.
	 *
	 * @return enumeration of OTP user message objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPUserMessageIterator GetOTPUserMessageIterator(String username) throws Exception {
		return new OTPUserMessageIterator(this, username);
	}
	
	/**
	 * Create an enumerator over permission slip objects of the personal database.
	 *
	 * @return enumeration of OTP permission slip objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPPermissionSlipIterator GetOTPPermissionSlipIterator() throws Exception {
		return new OTPPermissionSlipIterator(this);
	}
	
	/**
	 * Create an enumerator over old permission slip objects of the personal database.
	 *
	 * @return enumeration of OTP permission slip objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPPermissionSlipIterator GetOldOTPPermissionSlipIterator() throws Exception {
		return new OTPPermissionSlipIterator(this, true);
	}
	
	/**
	 * Create an enumerator over old events and meetings of the database.
	 *
	 * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPEventIterator GetOldOTPEventIterator() throws Exception {
		return new OTPEventIterator(this, true, false);
	}
	
	/**
	 * Create an enumerator over all events and meetings of the database.
	 *
	 * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPEventIterator GetOTPEventIterator() throws Exception {
		return new OTPEventIterator(this);
	}
	
	/**
	 * Create an enumerator over events and meetings of the database
	 * matching the specified criteria.
	 *
	 * @param withinRange - DateRange object providing the overall time range in which
	 *	we will search for events
	 * @param attendees - Vector of username, server name strings of objects one
	 *	or more of which must be an attendee of the event for it to be 
	 *	among those matching the search
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPEventIterator GetOTPEventIterator(DateRange withinRange, java.util.Vector attendees, boolean bIncludeDeleted)
	throws Exception {
		return new OTPEventIterator(this, withinRange, attendees, bIncludeDeleted);
	}
    
    /**
	 * Create an enumerator over events and meetings of the database
	 * belonging to the given label or keyword.
	 *
	 * @param id - unique ID of the desired label or keyword
	 * @param bLabel - true if we need to search by label
     * @return enumeration of OTP event objects
	 * @exception Exception - if the enumerator cannot be created
	 */
    public OTPEventIterator GetOTPEventIterator(int id, boolean bLabel)
    throws Exception {
        return new OTPEventIterator(this, id, bLabel);
    }
	
	
	/**
	 * Create an enumerator over all contacts of the database.
	 *
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator() throws Exception {
		return new OTPContactIterator(this);
	}
	
	/**
	 * Create an enumerator over old contacts of the database.
	 *
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOldOTPContactIterator() throws Exception {
		return new OTPContactIterator(this, true);
	}
	
	/**
	 * Create an enumerator over contacts of the database belonging in the
	 * specified category.
	 *
	 * @param id - unique category ID we're interested in
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(int id) throws Exception {
		return new OTPContactIterator(this, id);
	}
	
	/**
	 * Create an enumerator over contact objects of the database belonging
	 * to the given users.
	 *
	 * @param users - names of the users whose contacts we want
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(java.util.Vector users)
	throws Exception {
		return new OTPContactIterator(this, users);
	}
	
	/**
	 * Create an enumerator over contact objects of the database belonging
	 * to the given users and having the specified category.
	 *
	 * @param users - names of the users whose contacts we want
	 * @param id - unique category ID we're interested in
	 * @param bIncludeDeleted - true if you want to include deleted objects,
	 * false if you want them filtered out
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(java.util.Vector users,
													int id,
													boolean bIncludeDeleted)
	throws Exception {
		return new OTPContactIterator(this, users, id, bIncludeDeleted);
	}
	
	/**
	 * Create an enumerator over contact objects of the database belonging
	 * to the given users, having the specified category and created within
	 * the specified range.
	 *
	 * @param createdWithinRange - DateRange object providing the overall time range in which
	 *	we will search for contacts
	 * @param users - names of the users whose contacts we want
	 * @param id - unique category ID we're interested in
	 * @return enumeration of OTP contact objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPContactIterator GetOTPContactIterator(DateRange createdWithinRange,
													java.util.Vector users,
													int id)
	throws Exception {
		return new OTPContactIterator(this, createdWithinRange, users, id);
	}
	
	/**
	 * Create an enumerator over all category objects of the personal database.
	 *
	 * @param bOrderByName - true if the objects are to be ordered by category name
	 * @return enumeration of OTPCategory objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCategoryIterator GetOTPCategoryIterator(boolean bOrderByName)
	throws Exception {
		return new OTPCategoryIterator(this, bOrderByName, false);
	}
	
	/**
	 * Create an enumerator over all old category objects of the personal database.
	 *
	 * @return enumeration of OTPCategory objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCategoryIterator GetOldOTPCategoryIterator()
	throws Exception {
		return new OTPCategoryIterator(this, false, true);
	}
	
	/**
	 * Create an enumerator over all custom field objects of the database.
	 *
	 * @return enumeration of OTPCustomField objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCustomFieldIterator GetOTPCustomFieldIterator()
	throws Exception {
		return new OTPCustomFieldIterator(this, false);
	}
	
	/**
	 * Create an enumerator over all old custom field objects of the personal database.
	 *
	 * @return enumeration of OTPCustomField objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPCustomFieldIterator GetOldOTPCustomFieldIterator()
	throws Exception {
		return new OTPCustomFieldIterator(this, true);
	}
	
	/**
	 * Create an enumerator over all keyword objects of the personal
	 * database.
	 *
	 * @param bOrderByName - true if the objects are to be ordered by name
	 * @return enumeration of OTPKeyword objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPKeywordIterator GetOTPKeywordIterator(boolean bOrderByName)
	throws Exception {
		return new OTPKeywordIterator(this, bOrderByName, false);
	}
	
	/**
	 * Create an enumerator over all old keyword objects of the personal
	 * database.
	 *
	 * @return enumeration of OTPKeyword objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPKeywordIterator GetOldOTPKeywordIterator()
	throws Exception {
		return new OTPKeywordIterator(this, false, true);
	}
    
    /**
     * Create an enumerator over all label objects of the personal
     * database.
     *
     * @param bOrderByName - true if the objects are to be ordered by name
     * @return enumeration of OTPLabel objects
     * @exception Exception - if the enumerator cannot be created
     */
    public OTPLabelIterator GetOTPLabelIterator(boolean bOrderByName)
    throws Exception {
        return new OTPLabelIterator(this, bOrderByName, false);
    }
    
    /**
     * Create an enumerator over all old label objects of the personal
     * database.
     *
     * @return enumeration of OTPLabel objects
     * @exception Exception - if the enumerator cannot be created
     */
    public OTPLabelIterator GetOldOTPLabelIterator()
    throws Exception {
        return new OTPLabelIterator(this, false, true);
    }
	
	/**
	 * Create an enumerator over alarm objects of the database.
	 *
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator()
	throws Exception {
		return new OTPAlarmIterator(this);
	}
	
	/**
	 * Create an enumerator over old alarm objects of the database.
	 *
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOldOTPAlarmIterator()
	throws Exception {
		return new OTPAlarmIterator(this, true);
	}
	
	/**
	 * Create an enumerator over alarm objects of the database for a particular
	 * username and servername
	 *
	 * @param forUser - username and servername for whom we want the enumerator
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(OTPUser forUser)
	throws Exception {
		return new OTPAlarmIterator(this, forUser);
	}
	
	/**
	 * Create an enumerator over alarm objects of the database for a particular
	 * list of usernames or servernames within a time range.
	 *
	 * @param withinRange - time range of the enumeration
	 * @param forName - vector of username-servername if searching by a particular name
	 * @param bIncludeBefore - simple enumeration over alarms that have already started
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(DateRange withinRange,
												java.util.Vector forName,
												boolean bIncludeBefore)
	throws Exception {
		return new OTPAlarmIterator(this, withinRange, forName, bIncludeBefore);
	}
	
	/**
	 * Create an enumerator over alarm objects of the database for a particular
	 * itemFor property.
	 *
	 * @param itemFor - itemFor property of the alarm
	 * @return enumeration of OTPAlarm objects
	 * @exception Exception - if the enumerator cannot be created
	 */
	public OTPAlarmIterator GetOTPAlarmIterator(String itemFor)
	throws Exception {
		return new OTPAlarmIterator(this, itemFor);
	}
	
	/**
	 * Return true if this XML tag names a database object.
	 *
	 * @param tagName - name of the tag we're analyzing
	 * @return true if tag names a database object
	 */
	static boolean IsTagForDBObject(String tagName) {
		// This list has to stay in step with the tags handled by GetDBObjectByXMLTag.
		boolean result = tagName.equals("user")
		|| tagName.equals("event")
		|| tagName.equals("permissionslip")
		|| tagName.equals("message")
		|| tagName.equals("contact")
		|| tagName.equals("category")
		|| tagName.equals("customfield")
		|| tagName.equals("keyword")
        || tagName.equals("label")
        || tagName.equals("alarm");
		return result;
	}
	
	/**
	 * Get an empty database object of the type corresponding to our item.
	 *
	 * @param tagName - XML tag name, which indicates the type of object we
	 *	are to create
	 */
	static DBObject GetDBObjectByXMLTag(String tagName) {
		// Any tag not listed below gives null, so callers must check the result or filter with
		// IsTagForDBObject first.
		DBObject result = null;
		
		if (tagName.equals("user")) {
			result = new OTPUser();
		}	else if (tagName.equals("event")) {
			result = new OTPEvent();
		}	else if (tagName.equals("permissionslip")) {
			result = new OTPPermissionSlip();
		}	else if (tagName.equals("message")) {
			result = new OTPUserMessage();
		}	else if (tagName.equals("contact")) {
			result = new OTPContact();
		}	else if (tagName.equals("category")) {
			result = new OTPCategory();
		}	else if (tagName.equals("customfield")) {
			result = new OTPCustomField();
		}	else if (tagName.equals("keyword")) {
			result = new OTPKeyword();
		}	else if (tagName.equals("label")) {
			result = new OTPLabel();
		}	else if (tagName.equals("alarm")) {
			result = new OTPAlarm();
		}
		
		return result;
	}
	
	/**
	 * Removes user messages whose creation date falls before local midnight 30 days ago, and any
	 * message whose recipient text contains no '(' character; the loop stops early once the server
	 * reports it is done.
	 */
	public void CleanUpMessages() {
		Calendar expireCal = Calendar.getInstance();
    // Truncates the current time to midnight of today so the cutoff is a whole-day boundary; for
    // example, a run at 15:40 on the 31st gives a cutoff of 00:00 on the 1st.
    expireCal.set(expireCal.get(expireCal.YEAR),
                  expireCal.get(expireCal.MONTH),
                  expireCal.get(expireCal.DATE),
                  0,0,0);
		// Calendar rolls month and year as needed, so 30 days back from the 10th of one month
		// lands in the previous month.
		expireCal.add(expireCal.DATE,-30);
		java.util.Date expireDate = expireCal.getTime();
		// Go look for messages to delete
		try {
			OTPUserMessageIterator e = this.GetOTPUserMessageIterator();
			while (e.hasMoreElements() && !GetServer().Done()) {
				OTPUserMessage noteMsg = (OTPUserMessage)e.nextElement();
				// Delete anything over 30 days old
				if (expireDate.after(noteMsg.GetCreationDate())) {
					noteMsg.RemoveFromDB();
				} else { // Delete if there aren't any recipients
					// Messages younger than the cutoff are still removed when the recipient text
					// holds no '(' at all, which is treated here as having no recipients.
					String recipients = new String(noteMsg.GetRecipients());
					int index = recipients.indexOf('(');
					if (index == -1) {
						noteMsg.RemoveFromDB();
					}
				}
					
			}
		} catch (Exception e) {
			// Problem getting messages.
			Log("Error cleaning up messages " + e.toString());
		}
	}		
}
