import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{
	private OTPName m_EveryOneUser = null;

	public static Connection m_dbConnection = null;

	///////////////////////////////////////
    // Public methods
    ///////////////////////////////////////
	public OTPAlarm GetAlarmDue(DateRange dtRange, String username)
		{	OTPAlarm     alarmDue = null;

			try
				{	Log( "GetAlarmDue for:  " + username + " " + dtRange.toString());

					// Times are embedded as epoch milliseconds, so nextAlarmTime must be stored in
					// the same unit.
					String rngStart = Long.toString(dtRange.GetStartDate().getTime());
					String rngEnd = Long.toString(dtRange.GetEndDate().getTime());

					// Condition one: The alarm has a "next" time between rngStart and rngEnd
					// Condition two: The alarm has a "next" time older than rngStart
					String selectStatement =
								(new StringBuffer("select id from ")).append(OTPAlarm.GetOTPAlarmTableName())
										.append(" where ((nextAlarmTime between ").append(rngStart)
										.append(" and ").append(rngEnd).append(") or (nextAlarmTime < ")
										.append(rngStart).append(")) and (alarmFor = ?)").toString();

					// Only the user name is a bound parameter; the range bounds are numeric
					// strings built above.
					PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
					statement.setString(1, username);

					if  (statement.execute())
						{	ResultSet     rs = statement.getResultSet();

							// Scans every matching row and keeps the one with the earliest next
							// alarm time; on equal times the first row read wins.
							while (rs.next())
								{	OTPAlarm  alarm = new OTPAlarm();

									alarm.SetUniqueID(rs.getString(1));
									alarm.ReadFromDB();
									// Rows that fail to load are skipped, so an id with no
									// readable alarm never becomes the result.
									if  (alarm.InDB())
										if  (alarmDue == null)
											alarmDue = alarm;
										else
											if  (alarmDue.GetNextAlarmTime().getTime() > alarm.GetNextAlarmTime().getTime())
												alarmDue = alarm;
									}
						}
				}
			catch ( Exception e )
				{	Log( "Exception in GetAlarmDue" + e );
				}

			if  (alarmDue != null)
				Log( "Alarm found." );
			else
				Log( "No alarms found." );

			return alarmDue;
		}

	/**
	 * Returns at most one message per call and marks it as delivered for this user, so repeated
	 * calls walk through the pending messages one at a time.
	 */
	public OTPUserMessage GetNextNotification(String username)
		{	OTPUserMessage     nextMessage = null;
			boolean            msgFound = false;

			// The recipient token has the form "(user@server)", for example "(ann@host1)" for user
			// "ann" on server "host1".
			String searchStr = new String( "(" + username + '@' + OTPServer.GetServer().GetServerName() + ")" );

			try
				{	OTPUserMessageIterator e = GetOTPUserMessageIterator(searchStr);

					// Stops at the first match, or early when the server reports it is done.
					while (e.hasMoreElements() && !msgFound && !GetServer().Done())
						{	OTPUserMessage noteMsg = (OTPUserMessage) e.nextElement();

							// Replace this recipient's token with a bracketed one.
							String recipients = new String(noteMsg.GetRecipients());

							int searchStart = recipients.indexOf(searchStr);
							// A raw substring hit is not enough: the token must be a whole
							// comma-separated entry, so "(ann@host1)" does not match inside
							// "(joann@host1)".
							if  (searchStart >= 0)
								{	int lc = searchStart + searchStr.length();
									if  (((lc >= recipients.length()) ||
														(recipients.charAt(lc) == ',')) &&
														((searchStart == 0) ||
														(recipients.charAt(searchStart - 1) == ',')))
										{	msgFound = true;
											// Replacing "(user@server)" with "[user]" stops this
											// message from matching the search token again on
											// later calls.
											recipients = OTPUtils.ReplaceToken(recipients, searchStr, new String("[" + username + "]"));
											nextMessage = noteMsg;
											Log( "Found message : " + searchStr + noteMsg.GetUniqueID() );
										}
								}
							// The recipient list is written back only when this user's token was
							// found and replaced.
							if  (msgFound)
								{	noteMsg.SetRecipients(recipients);
									noteMsg.CommitToDB();
									}
							}
						}
				catch (Exception e)
					{	Log( "Error getting notifications " + e.toString() );
					}

			return nextMessage;
		}

	/**
	 * Hides the user instead of deleting the record, detaches it from its group, drops its lists
	 * and removes every permission slip granted to it.
	 */
	public void DeleteUserName(String userName,String serverName)
		{	OTPUser aUser = GetOTPUser(userName,serverName);
			aUser.SetVisible(false);

			// The group is looked up before the group name is cleared below, since that lookup
			// depends on the name.
			if  (aUser.InGroup())
				{	OTPUser oldGroup = GetOTPUser(aUser.GetGroupName(),aUser.GetGroup().GetServerName());
					if  (oldGroup != null)
						{	oldGroup.RemoveFromGroup(aUser);
							oldGroup.Revised();
							oldGroup.CommitToDB();
						}
				}

			aUser.SetGroupName(null);
			aUser.RemoveListsFromDB();
			aUser.CommitToDB();

			// Slip removal failures are printed but do not undo the hiding and ungrouping already
			// committed.
			try
				{	String selectStatement =
								(new StringBuffer("select * from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
										.append(" where permUser = ?").toString();

					PreparedStatement statement = m_dbConnection.prepareStatement(selectStatement);
					statement.setString(1, userName);

					if  (statement.execute())
						{	ResultSet rs = statement.getResultSet();

							while (rs.next())
								{	OTPPermissionSlip nextSlip = new OTPPermissionSlip();

									// Each slip is loaded from the current row so its own removal
									// logic runs rather than a bulk delete.
									nextSlip.SetContents(rs);
									nextSlip.RemoveFromDB();
								}
						}

					statement.close();
				}
			catch ( Exception e )
				{	e.printStackTrace();
				}

			// Notifies the server once, after all database changes.
			GetServer().NamesChanged();
		}

	// Change a user's name, data and group.
	// Return values:
	//  0 .. nothing changed
	//  1 .. updated
	//  2 .. completed
	//  3 .. error
	public int ChangeUserName(String currname,String name,String servername,String userType,
                                   String userGroup,String userMail,String userNotes,boolean exportEvents)
		{	int nRet = 0;

			// Names are compared ignoring case, so a case-only change takes the update path below,
			// not the rename path.
			if  (!currname.equalsIgnoreCase(name))
				{	// Name is changing
					OTPUser currentUser = GetOTPUser(currname,servername);

					if  (currentUser != null)
						{	OTPUser newUser =  GetOTPUser(name,servername);

							// A hidden user of the target name is revived and reused; a visible
							// one blocks the rename, leaving newUser null and the result 0.
							if  (newUser == null)
								newUser = CreateOTPUser(name,servername);
							else
								if  (!newUser.IsVisible())
									{	newUser.SetVisible(true);
										newUser.Revised();
										}
								else
								newUser = null;

							if  (newUser != null)
								{	newUser.SetUserData(name,servername,userType,userMail,userNotes);

									// "None" means no group; group data is left untouched in that
									// case on this path.
									if  (!userGroup.equals("None"))
										{	OTPUser group = GetOTPUser(userGroup,servername);

											if  (group != null)
												{	newUser.SetGroupName(group.GetName());

													// Slips are cleared only when the group actually
													// changes.
													if  (!userGroup.equals(currentUser.GetGroupName()))
														{	group.AddToGroup(newUser);

                                                                OTPUser oldGroup = GetOTPUser(currentUser.GetGroup());
                                                                if  (oldGroup != null)
                                                                    {	oldGroup.RemoveFromGroup(currentUser);
                                                                        oldGroup.Revised();
                                                                        oldGroup.CommitToDB();
                                                                    }

															group.Revised();
															group.CommitToDB();

							    				// Remove all slips from changed user.
														// Don't touch the user's own slips.
														try {	String ownerContent = currentUser.GetPathName();

																// Both deletes skip rows where owner equals user, so
																// a user's own slips survive a group change.
																String deleteStatement =
																			(new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
																					.append(" where permOwner = ?")
																					.append(" and permOwner != permUser").toString();

                                                                PreparedStatement statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                statement.setString(1, ownerContent);

                                                                statement.execute();
                                                                statement.close();
	
																// Remove all slips to changed user.
																// Don't touch the user's own slips.
																deleteStatement =
																			(new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
																					.append(" where permUser = ?")
																					.append(" and permOwner != permUser").toString();

																statement = m_dbConnection.prepareStatement(deleteStatement);
																statement.setString(1, ownerContent);
																statement.execute();
																statement.close();
															} catch (Exception e) {
																// Slip cleanup failures are logged but the rename
																// still completes and returns 2.
																Log("Exception during user changes: " + e.toString());
																Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
															}
														}
													}
												}

										newUser.SetExportEvents(exportEvents);

										// Preferences are copied from the old record so the
										// renamed user keeps its settings.
										newUser.CopyUserPrefs(currentUser);
										newUser.CommitToDB();
										// The old record is left in place here.
										nRet = 2;
										}
								}
					}
				else
					{	// Name is NOT changing, just updating data and group
						// Same name, so only data and group membership are updated on the existing
						// record.
						OTPUser user = GetOTPUser(currname,servername);

						if  (user != null)
							{	user.SetUserData(name,servername,userType,userMail,userNotes);

								// Group may have changed
								if  (!userGroup.equals("None"))
									{	OTPUser newGroup = GetOTPUser(userGroup,servername);

										// An unknown group name leaves membership unchanged.
										if  (newGroup != null)
											{	if  (user.InGroup())
													{	if  (!user.GetGroup().SameName(newGroup.GetName()))
															{	newGroup.AddToGroup(user);

																// Remove our self from our old group
																OTPUser oldGroup = GetOTPUser(user.GetGroup());

																if  (oldGroup != null)
																	{	oldGroup.RemoveFromGroup(user);
																		oldGroup.Revised();
																		oldGroup.CommitToDB();
																		}

                                                                // The group name is set only after the old group has
                                                                // been found through the current name.
                                                                user.SetGroupName(newGroup.GetName());
															newGroup.Revised();
															newGroup.CommitToDB();

											    			// Remove all slips from changed user.
                                                                                                        // Don't touch the user's own slips.
                                                                                                        try {	String ownerContent = user.GetPathName();

                                                                                                                        // Same slip cleanup as in the rename path: other
                                                                                                                        // people's slips to and from this user are dropped,
                                                                                                                        // its own kept.
                                                                                                                        String deleteStatement =
                                                                                                                                                (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                                .append(" where permOwner = ?")
                                                                                                                                                                .append(" and permOwner != permUser").toString();

                                                                                                                        PreparedStatement statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                        statement.setString(1, ownerContent);

                                                                                                                        statement.execute();
                                                                                                                        statement.close();

                                                                                                                        // 	Remove all slips to changed user.
                                                                                                                        //Don't touch the user's own slips.
                                                                                                                        deleteStatement =
                                                                                                                                                (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                                .append(" where permUser = ?")
                                                                                                                                                                .append(" and permOwner != permUser").toString();

                                                                                                                        statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                        statement.setString(1, ownerContent);
                                                                                                                        statement.execute();
                                                                                                                        statement.close();
                                                                                                                } catch (Exception e) {
                                                                                                                        Log("Exception during user changes: " + e.toString());
                                                                                                                        Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                                                                                                                }
																			}
														}
													else
														{	newGroup.AddToGroup(user);
                                                            // A user with no group only joins the new one, with
                                                            // the same slip cleanup.
                                                            user.SetGroupName(newGroup.GetName());
															newGroup.Revised();
															newGroup.CommitToDB();

											    	// Remove all slips from changed user.
                                                                                                // Don't touch the user's own slips.
                                                                                                try {	String ownerContent = user.GetPathName();

                                                                                                                String deleteStatement =
                                                                                                                                        (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                        .append(" where permOwner = ?")
                                                                                                                                                        .append(" and permOwner != permUser").toString();

                                                                                                                PreparedStatement statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                statement.setString(1, ownerContent);

                                                                                                                statement.execute();
                                                                                                                statement.close();

                                                                                                                // 	Remove all slips to changed user.
                                                                                                                //Don't touch the user's own slips.
                                                                                                                deleteStatement =
                                                                                                                                        (new StringBuffer("delete from ")).append(OTPPermissionSlip.GetOTPPermissionSlipTableName())
                                                                                                                                                        .append(" where permUser = ?")
                                                                                                                                                        .append(" and permOwner != permUser").toString();

                                                                                                                statement = m_dbConnection.prepareStatement(deleteStatement);
                                                                                                                statement.setString(1, ownerContent);
                                                                                                                statement.execute();
                                                                                                                statement.close();
                                                                                                        } catch (Exception e) {
                                                                                                                Log("Exception during user changes: " + e.toString());
                                                                                                                Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                                                                                                        }
														}
                                        }
                                }
								else 
									if  (user.InGroup())
										{	// stop belonging to the old group
											OTPUser oldGroup = GetOTPUser(user.GetGroupName(),user.GetGroup().GetServerName());

											if  (oldGroup != null)
												{	oldGroup.RemoveFromGroup(user);
													oldGroup.Revised();
													oldGroup.CommitToDB();
													}

                                        user.SetGroupName(null);
										}

								user.SetExportEvents(exportEvents);

								user.Revised();
								user.CommitToDB();
								GetServer().NamesChanged();

								// Only a zero result becomes 1; this path never sets any other
								// value first.
								if  (nRet == 0)
									nRet = 1;       // return "UPDATED"
								}
							else
								nRet = 3;
							}

			return nRet;
		}

	// Create a new user/group name.
	// Returns 0 if a visible user with this name already exists, 1 otherwise.
	public int SetNameData(String name,String servername,String userType,String userGroup,String userMail,String userNotes)
		{	int    nRet = 1;
			OTPUser user = GetOTPUser(name,servername);

			// A hidden user of this name is revived rather than duplicated.
			if  (user == null)
				user = CreateOTPUser(name,servername);
			else
				if  (!user.IsVisible())
					{	user.SetVisible(true);
						user.Revised();
						}
				else
				nRet = 0;

			if  (nRet == 1)
				{	user.SetUserData(name,servername,userType,userMail,userNotes);

					// Unlike the change methods, "None" here explicitly clears the group name.
					if  (!userGroup.equals("None"))
						{	OTPUser group = GetOTPUser(userGroup,servername);

							if  (group != null)
								{	group.AddToGroup(user);
                                    user.SetGroupName(group.GetName());
									group.Revised();
									group.CommitToDB();
								}
						}
					else
						user.SetGroupName(null);

					user.CommitToDB();
					GetServer().NamesChanged();
					}

			return nRet;
			}

	/**
	 * Applies the changed user's preferences to itself, to each member when it is a group, and to
	 * every user when it is the everyone user. Returns true on every path.
	 */
	public boolean ChangeUserPrefs(OTPUser changedUser)
		{	if  (changedUser.IsGroup())
			{
				// update all of the sub users of the group
				Enumeration ge = changedUser.GetGroupList().elements();
				// Members receive the group's notification and all view preferences in full.
				while (ge.hasMoreElements())
					{	OTPUser groupUser = (OTPUser)ge.nextElement();

						groupUser.SetNotifications(changedUser.Notify());

						groupUser.SetViewPrefs(changedUser.GetViewStart(),changedUser.GetViewEnd(),
								changedUser.GetViewIncrement(),
								changedUser.ShowStartTime(),changedUser.ShowEndTime(),
								changedUser.ShowAttendees(),changedUser.ShowLabel(),
								changedUser.ShowKeyword(),changedUser.ShowAMPM(),
								changedUser.ShowContacts(),changedUser.ShowCustomFields());

						groupUser.SetWeekViewPrefs(changedUser.GetWeekViewStart(),
								changedUser.GetWeekViewEnd(),changedUser.GetWeekViewIncrement(),
								changedUser.ShowWeekends(),changedUser.WeekShowStartTime(),
								changedUser.WeekShowEndTime(),changedUser.WeekShowAttendees(),
								changedUser.WeekShowLabel(),changedUser.WeekShowKeyword(),
								changedUser.WeekShowAMPM(),changedUser.WeekShowContacts(),
								changedUser.WeekShowCustomFields());

						groupUser.SetMonthViewPrefs(changedUser.MonthShowStartTime(),
								changedUser.MonthShowEndTime(),
								changedUser.MonthShowAttendees(),
								changedUser.MonthShowLabel(),changedUser.MonthShowKeyword(),
								changedUser.MonthShowAMPM(),changedUser.MonthShowContacts(),
								changedUser.MonthShowCustomFields());

						groupUser.SetPlannerPrefs(changedUser.GetPlannerStart(),
								changedUser.GetPlannerEnd(),changedUser.GetPlannerDays(),
								changedUser.PlannerShowStartTime(),
								changedUser.PlannerShowEndTime(),
								changedUser.PlannerShowAttendees(),
								changedUser.PlannerShowLabel(),changedUser.PlannerShowKeyword(),
								changedUser.PlannerShowAMPM(),changedUser.PlannerShowContacts(),
								changedUser.PlannerShowCustomFields());

						groupUser.SetDefaultView(changedUser.GetDefaultView());

							{
							Vector nameslist = groupUser.GetNamesInView();
							nameslist.removeAllElements();
							nameslist.addAll(changedUser.GetNamesInView());
							// A member's view list is never left empty; it falls back to the
							// member's own name.
							if  (nameslist.size() == 0) // don't allow an empty view!
								nameslist.add(groupUser.GetUserName());
						}

						groupUser.Revised();      // push to database
						groupUser.CommitToDB();
						}   // of "while moreelements"
					}

			// The everyone user pushes its settings to all users instead of only committing its
			// own record.
			if  (changedUser.GetName().SameName(m_EveryOneUser))
				try
					{	OTPUserIterator ue = GetOTPAllUserIterator(false,true);

						while (ue.hasMoreElements())
							{	OTPUser	user = (OTPUser) ue.nextElement();

								if  (user != null)
									{	user.SetNotifications(changedUser.Notify());

										user.SetViewPrefs(changedUser.GetViewStart(),
												changedUser.GetViewEnd(),
												changedUser.GetViewIncrement(),
												changedUser.ShowStartTime(),
												changedUser.ShowEndTime(),
												changedUser.ShowAttendees(),changedUser.ShowLabel(),
												changedUser.ShowKeyword(),changedUser.ShowAMPM(),
												changedUser.ShowContacts(),
												changedUser.ShowCustomFields());

										user.SetWeekViewPrefs(changedUser.GetWeekViewStart(),
												changedUser.GetWeekViewEnd(),
												changedUser.GetWeekViewIncrement(),
												changedUser.ShowWeekends(),
												changedUser.WeekShowStartTime(),
												changedUser.WeekShowEndTime(),
												changedUser.WeekShowAttendees(),
												changedUser.WeekShowLabel(),
												changedUser.WeekShowKeyword(),
												changedUser.WeekShowAMPM(),
												changedUser.WeekShowContacts(),
												changedUser.WeekShowCustomFields());

										user.SetMonthViewPrefs(changedUser.MonthShowStartTime(),
												changedUser.MonthShowEndTime(),
												changedUser.MonthShowAttendees(),
												changedUser.MonthShowLabel(),
												changedUser.MonthShowKeyword(),
												changedUser.MonthShowAMPM(),
												changedUser.MonthShowContacts(),
												changedUser.MonthShowCustomFields());

										user.SetPlannerPrefs(changedUser.GetPlannerStart(),
												changedUser.GetPlannerEnd(),
												changedUser.GetPlannerDays(),
												changedUser.PlannerShowStartTime(),
												changedUser.PlannerShowEndTime(),
												changedUser.PlannerShowAttendees(),
												changedUser.PlannerShowLabel(),
												changedUser.PlannerShowKeyword(),
												changedUser.PlannerShowAMPM(),
												changedUser.PlannerShowContacts(),
												changedUser.PlannerShowCustomFields());

										user.SetDefaultView(changedUser.GetDefaultView());

										Vector nameslist = user.GetNamesInView();
										nameslist.removeAllElements();
										nameslist.addAll(changedUser.GetNamesInView());
										// Each user always keeps itself in its own view list.
										if  (!nameslist.contains(user.GetUserName()))
											nameslist.add(user.GetUserName());

										user.Revised();
										user.CommitToDB();
                                        }
								}

						// The iterator is closed only on success; an exception skips the close and
						// falls through to the final return.
						ue.close();
						return true;
					}
				catch (Exception e)
					{	Log( "Error changing users " + e.toString() );
					}
			else
				{	changedUser.Revised();
					changedUser.CommitToDB();
					return true;
					}

			return true;
    	}

    ///////////////////////////////////////
    // Name data methods
    ///////////////////////////////////////
	// Hide the group, remove its lists from the database and clear its members.
	public void DeleteGroupName(String userName,String serverName)
		{	OTPUser aUser = GetOTPUser(userName,serverName);
			aUser.SetVisible(false);
			aUser.CommitToDB();
			aUser.RemoveListsFromDB();
			aUser.ClearGroup();
			GetServer().NamesChanged();
			}

	// Rename or update a group.
	// Returns 1 if updated, 2 if created under the new name, 3 if not found, 0 otherwise.
 	public int ChangeGroupName(String currname,String name,String servername,String userNotes)
		{	int nRet = 0;

			// Compared case-sensitively, unlike user renames, so a case-only change takes the
			// rename path.
			if  (!currname.equals(name))
				{	OTPUser currentUser = GetOTPUser(currname,servername);

					if  (currentUser != null)
						{	OTPUser newUser =  GetOTPUser(name,servername);

							// If a record with the new name already exists the result stays 0 and
							// nothing is written.
							if  (newUser == null)
								{	newUser = CreateOTPUser(name,servername);
									newUser.SetUserData(name,servername,"Group","",userNotes);
									// The new group takes over the member list of the current
									// group; the current record is left in place.
									newUser.SetGroupList(currentUser.GetGroupList());

									newUser.CommitToDB();
									nRet = 2;
									}
							}
					}
				else
					{	OTPUser user = GetOTPUser(currname,servername);

						if  (user != null)
							{	user.SetUserData(name,servername,"Group","",userNotes);
								user.Revised();
								user.CommitToDB();
								GetServer().NamesChanged();
								nRet = 1;
								}
							else
							nRet = 3;
							}

			return nRet;
    		}

	// Create a new group name.
	// Returns false if a visible user with this name already exists.
	public boolean SetGroupData(String name,String servername,String userNotes)
		{	boolean bAdded = true;

			OTPUser user = GetOTPUser(name,servername);
			if  (user == null)
				user = CreateOTPUser(name,servername);
			else
				if  (user.IsVisible() == false)
					{	user.SetVisible(true);
						user.Revised();
						}
				else
				bAdded = false;

			if  (bAdded)
				{	user.SetUserData(name,servername,"Group","",userNotes);
					// New groups start with empty view and contact view lists.
					user.SetNamesInView(new Vector<>());
					user.SetNamesInContactView(new Vector<>());
					user.CommitToDB();
					GetServer().NamesChanged();
					}

			return bAdded;
			}

	/**
	 * Rewrites every event, contact, user and permission slip that refers to the old name, then
	 * removes the old record when the name really changed.
	 */
	public void ApplyNameChange(OTPUser oldName,OTPUser newName)
		{	SetBusy(4);   // name change process
			OTPUtils.UpdateBusyReply("WWW/Milum/namechangeprocess.html");

			boolean bErrors = false;

			// Each phase has its own try block so a failure in one does not stop the others; any
			// failure only switches the final reply page.
			try
				{	OTPEventIterator ee = new OTPEventIterator(this,oldName,false);

					while (ee.hasMoreElements())
						{	OTPEvent event = (OTPEvent) ee.nextElement();

							// Only records whose name actually changed are committed.
							if  (event != null)
								if  (event.UserNameChanged(oldName,newName))
									// This is a new user name substitution
									event.CommitToDB();
								}

					ee.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in events: " + ex);
				bErrors = true;
				}

			// Contacts are selected by their owner path name, so only contacts owned by the old
			// user are scanned.
			Vector owners = new Vector<String>();
			owners.add(oldName.GetPathName());
			try
				{	OTPContactIterator ce = new OTPContactIterator(this,owners,0,false);

					while (ce.hasMoreElements())
						{	OTPContact contact = (OTPContact) ce.nextElement();

							if  (contact != null)
								if  (contact.UserNameChanged(oldName,newName))
									// Commit contact to the database
									contact.CommitToDB();
								}

					ce.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in contacts: " + ex);
				bErrors = true;
				}

			try
				{	OTPUserIterator ue = GetOTPAllUserIterator(false,true);
				
					while (ue.hasMoreElements())
						{	OTPUser	user = (OTPUser) ue.nextElement();

							// Substitute new user name
							if  (user != null)
								if  (user.UserNameChanged(oldName,newName))
									// Commit new user name to the database
									user.CommitToDB();
								}

					ue.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in users: " + ex);
				bErrors = true;
				}

			try
				{	OTPPermissionSlipIterator es = GetOTPPermissionSlipIterator();

					while (es.hasMoreElements())
						{	OTPPermissionSlip slip = (OTPPermissionSlip) es.nextElement();

							if  (slip != null)
								if  (slip.UserNameChanged(oldName.GetName(),newName.GetName()))
									// Commit slip to the database
									slip.CommitToDB();
								}

					es.close();
			}
			catch (Exception ex)
				{	OTPUtils.Log("Error while changing user name in permissions: " + ex);
				bErrors = true;
				}

			// A case-only rename keeps the same record, so removing it would delete the renamed
			// user.
			if  (!oldName.GetUserName().equalsIgnoreCase(newName.GetUserName()))
				oldName.RemoveFromDB();

			GetServer().NamesChanged();

			GetServer().Log("Completed changing " + oldName.GetUserName() + " to " + newName.GetUserName());

			// The reply page reports whether any phase failed.
			if  (bErrors)
				OTPUtils.UpdateBusyReply("WWW/Milum/namechangenotcomplete.html");
			else
				OTPUtils.UpdateBusyReply("WWW/Milum/namechangecomplete.html");

			ClearBusy();
			}
}
