import com.ibm.icu.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class OTPLocalDB extends OTPDBAccess
{

	// removes the alarms that expired more than 30 days ago
	// from the database
	//
	public void CleanUpAlarms()
	{
		Calendar expireCal = Calendar.getInstance();
		// Truncates to midnight today, so the cutoff lands on a day boundary and does not move
		// with the time of day the cleanup runs.
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DATE), 0, 0, 0);
		// Cutoff is 30 days before today's midnight; only alarms older than this are visited.
		expireCal.add(Calendar.DATE, -30);
		Date expireDate = expireCal.getTime();
		try
		{
			OTPAlarmIterator e = new OTPAlarmIterator(this, expireDate.getTime());

			// Each loop stops early once the server reports Done, so a shutdown can leave the
			// cleanup partly finished; rows already removed stay removed.
			while (e.hasMoreElements() && !GetServer().Done())
			{
				OTPAlarm alarm = (OTPAlarm)e.nextElement();
				alarm.RemoveFromDB();
			}

		}
		catch (Exception e)
		{
			Log("Error cleaning up alarms " + e.toString());
		}
	}

	// removes the events and contacts marked as deleted whose palm
	// sync statuses have expired, otherwise cleans up their statuses
	//
	public void CleanUpDeletedItems()
	{
		Calendar expireCal = Calendar.getInstance();
		expireCal.set(expireCal.get(Calendar.YEAR), expireCal.get(Calendar.MONTH), expireCal.get(Calendar.DATE), 0, 0, 0);
		expireCal.add(Calendar.DATE, -30);
		// The same 30 day midnight cutoff decides both whole-item removal and which sync statuses
		// get pruned.
		Date expireDate = expireCal.getTime();

		StringBuffer queryString = new StringBuffer();
		queryString.append("select * from " + OTPEvent.GetOTPEventTableName() + " where (deleted = 1)");

		try
		{
			OTPEventIterator e = new OTPEventIterator(this, queryString.toString());

			while (e.hasMoreElements() && !GetServer().Done())
			{
				OTPEvent event = (OTPEvent)e.nextElement();

				// An expired item is removed outright; otherwise only its stale palm sync statuses
				// are dropped and the deleted item is kept.
				if (event.HasPalmSyncStatusExpired(expireDate))
				{
					// with an OEM connection the event is only removed
					// once it has been reconciled
					//
					if (OTPServer.GetServer().OEMConnection())
					{
						if (event.Reconciled())
							event.RemoveFromDB();
						else
							event.CleanUpPalmSyncStatuses(expireDate);
					}
					else
						event.RemoveFromDB();
				}
				else
					event.CleanUpPalmSyncStatuses(expireDate);
			}
		}
		catch (Exception e)
		{
			Log("Error cleaning up deleted events " + e.toString());
		}

		// Contacts run in their own try block, so a failure while cleaning events still lets the
		// contact pass run.
		queryString = new StringBuffer();
		queryString.append("select * from " + OTPContact.GetOTPContactTableName() + " where (deleted = 1)");

		try
		{
			OTPContactIterator c = new OTPContactIterator(this, queryString.toString());

			while (c.hasMoreElements() && !GetServer().Done())
			{
				OTPContact contact = (OTPContact)c.nextElement();

				// Contacts have no OEM reconciliation check, unlike events above.
				if (contact.HasPalmSyncStatusExpired(expireDate))
					contact.RemoveFromDB();
				else
					contact.CleanUpPalmSyncStatuses(expireDate);
			}
		}
		catch (Exception e)
		{
			Log("Error cleaning up deleted contacts " + e.toString());
		}

	}

	// Updates old versions database to current version
	public void UpgradeDB(long lOldVersion)
	{
		// do the upgrade
		//
		try
		{
			// The busy state set here is always cleared in the finally block, even when the
			// upgrade throws.
			SetBusy(11);
			OTPUtils.UpdateBusyReply("WWW/Milum/upgradeprocess.html");
			Log("Upgrading database.");

			// upgrade the events first
			//
			if (lOldVersion < 10)
			{
				if (lOldVersion < 8)
				{
					Log("Events...");

					OTPEventIterator e = GetOTPEventIterator();

					Hashtable labelMap = new Hashtable();
					// Accumulates over all steps for one event and is reset after each commit, so
					// one change commits the event only once.
					boolean bChanged = false;

					// update the event
					// version 2 -- upgrade repeating information
					//
					while (e.hasMoreElements() && !GetServer().Done())
					{
						OTPEvent event = (OTPEvent)e.nextElement();

						if (lOldVersion < 2)
						{
							// The short-circuit means Upgrade is only called for repeating events.
							if (event.GetRecurringInfo().DoesRepeat() && event.GetRecurringInfo().Upgrade())
								bChanged = true;
						}

						if (lOldVersion < 3)
						{
							// version 3 -- convert dates, keywords and labels
							//
							bChanged |= event.ConvertDates();

							// Get keyword information
							//
							if (event.GetEventLocation().length() > 0)
							{
								String keywordName = event.GetEventLocation();
								OTPKeyword keyword = GetOTPKeyword(keywordName);
								if (keyword != null)
									event.SetEventKeyword(keyword);
								else
								{
									// If the keyword doesn't exist add it to the DB
									// as long as it isn't "None" which is a special
									// case
									//
									if (keywordName.equalsIgnoreCase("None") == false)
									{
										keyword = new OTPKeyword(keywordName);

										// Add keyword
										//
										event.SetEventKeyword(keyword);
										keyword.CommitToDB();
										GetServer().KeywordsChanged();
									}
								}

								event.ClearEventLocation();

								bChanged = true;
							}

							// Get label information
							//
							if (event.GetOldEventLabel() != null)
							{
								EventLabel oldlabel = event.GetOldEventLabel();
								OTPLabel eventLabel = GetOTPLabel(oldlabel.GetLabelName());

								if (eventLabel != null)
								{
									event.SetEventLabel(eventLabel);
									// Labels are keyed by name so that events sharing a label pool
									// their old colors; one color is picked per label after all
									// events are read.
									LabelUpgradeInfo upgradeInfo = (LabelUpgradeInfo)labelMap.get(eventLabel.GetName());
									if (upgradeInfo != null)
									{
										upgradeInfo.AddColor(oldlabel.GetLabelColorString());
									}
									else
									{
										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);

										// if the labels don't match then the
										// colors probably don't match either
										// so we have to keep track of them and
										// choose an appropriate one later
										//
										if (!eventLabel.equals(oldlabel))
										{
											newInfo.AddColor(oldlabel.GetLabelColorString());
										}

										labelMap.put(eventLabel.GetName(), newInfo);
									}
								}
								else
								{
									// If the label doesn't exist add it to the DB
									// as long as it isn't "None" which is a special
									// case
									//
									if (oldlabel.GetLabelName().equalsIgnoreCase("None") == false)
									{
										eventLabel = new OTPLabel(oldlabel);

										LabelUpgradeInfo newInfo = new LabelUpgradeInfo(eventLabel);
										labelMap.put(eventLabel.GetName(), newInfo);

										event.SetEventLabel(eventLabel);

										// The event is given the label before it is committed;
										// later events with the same name find it through
										// GetOTPLabel and take the branch above.
										eventLabel.CommitToDB();
										GetServer().LabelsChanged();
									}
								}

								event.ClearOldEventLabel();

								bChanged = true;
							}
						}
						else
						{
							// fix the event dates
							//
							bChanged |= event.FixDates();
						}

						if (lOldVersion < 4)
						{
							// version 4 -- check the event dates
							//
							bChanged |= event.CheckDates();
						}

						// commit the changed event as a new revision
						//
						if (bChanged)
						{
							// Bumping the revision marks the upgraded event as a newer copy than
							// any that was synced before.
							event.Modified();
							event.SetRevision(event.GetRevision() + 1);
							event.SetCurrentVersion();

							event.CommitToDB();
							bChanged = false;
						}
					}

					// The iterator is closed before the change notification, so listeners reread a
					// finished table.
					e.close();

					GetServer().EventsChanged();

					// upgrade the contact dates
					//
					if (lOldVersion < 3)
					{
						Log("Contacts...");

						OTPContactIterator ce = GetOTPContactIterator();

						// update the contacts
						//
						while (ce.hasMoreElements() && !GetServer().Done())
						{
							OTPContact contact = (OTPContact)ce.nextElement();

							if (contact.ConvertDates())
							{
								contact.Modified();
								contact.SetRevision(contact.GetRevision() + 1);
								contact.SetCurrentVersion();
								contact.CommitToDB();
							}
						}

						ce.close();

						GetServer().ContactsChanged();

						// The label colors are only written inside the version 3 branch, which is
						// the only branch that fills labelMap.
						Enumeration labelkeys = labelMap.keys();

						// set the color picked for each upgraded label
						while (labelkeys.hasMoreElements())
						{
							String curLabel = (String)labelkeys.nextElement();
							LabelUpgradeInfo upgradeInfo = (LabelUpgradeInfo)labelMap.get(curLabel);

							String finalColor = upgradeInfo.PickLabelColor();
							OTPLabel theLabel = upgradeInfo.m_label;
							theLabel.SetColor(finalColor);
							theLabel.CommitToDB();
						}
					}

					// now upgrade the names
					//
					Log("Users...");

					OTPUserIterator ue = GetOTPAllUserIterator(false, true);

					while (ue.hasMoreElements() && !GetServer().Done())
					{
						OTPUser user = (OTPUser)ue.nextElement();

						// the Everyone and Guest users are removed
						//
						if (user.GetUserName().equals("Everyone") || user.GetUserName().equals("Guest"))
						{
							// clear the group name
							//
							if (user.IsGroup())
								user.ClearGroup();

							user.RemoveFromDB();
						}
						else
						{
							// if the user is a member of a group we need
							// to remove all permission slips that are
							// exactly the same as the group slips
							//
							if (!user.IsGroup() && user.InGroup())
							{
								OTPPermissionSlipIterator perms = new OTPPermissionSlipIterator(this, user.GetName(), null);

								while (perms.hasMoreElements() && !GetServer().Done())
								{
									OTPPermissionSlip userPerm = (OTPPermissionSlip)perms.nextElement();

									// if the group has a permission slip for this owner
									// then we need to remove the user permission slip if
									// the permissions are the same
									//
									OTPPermissionSlip groupPerm = FindPermissionSlip(userPerm.GetSlipOwner(), user.GetGroup());

									if (groupPerm != null)
									{
										// Only exact duplicates of the group's slip are dropped; a
										// user slip that differs from the group's keeps its own
										// permissions.
										if (userPerm.GetPermissions() == groupPerm.GetPermissions())
											userPerm.RemoveFromDB();
									}
								}
							}
						}
					}

					ue.close();

					GetServer().NamesChanged();

					OTPPermissionSlipIterator se;

					// now upgrade the permissions
					//
					Log("Permissions...");

					se = GetOTPPermissionSlipIterator();

					// Starting bits every owner-equals-user slip receives in the loop below; the
					// version checks that follow widen both masks. For example, a database older
					// than version 2 ends with own permissions 32768 | 0x10000 | 0x4000 | 0x3c00
					// and new permissions 0x4000 | 0x200.
					int defaultOwnPermissions = 32768;
					int defaultNewPermissions = 0;

					// the older the database the more default
					// permissions have to be added
					//
					if (lOldVersion < 4)
					{
						defaultOwnPermissions |= 0x10000;

						if (lOldVersion < 3)
						{
							defaultOwnPermissions |= 0x4000;
							defaultNewPermissions |= 0x4000;

							if (lOldVersion < 2)
							{
								defaultOwnPermissions |= 0x3c00;

								defaultNewPermissions |= 0x200;
							}
						}
					}

					OTPName everyOneName = new OTPName("Everyone", GetServer().GetServerName());
					boolean bDeleted;

					while (se.hasMoreElements() && !GetServer().Done())
					{
						OTPPermissionSlip slip = (OTPPermissionSlip)se.nextElement();

						// the Everyone and Guest slips only get the
						// default new permissions
						//
						if ((slip.GetSlipOwner().SameName(everyOneName) && slip.GetSlipUser().SameName(everyOneName)) ||
								(slip.GetSlipOwner().GetUserName().equals("Guest") && slip.GetSlipUser().GetUserName().equals("Guest")))
						{
							// set the default group permissions
							//
							if (lOldVersion < 3)
							{
								int newPerms = slip.GetPermissions() | defaultNewPermissions;

								slip.SetPermissions(newPerms);
								slip.CommitToDB();
							}
						}
						else
						{
							// if either the owners or the users name doesn't
							// exist in the user database we need to remove
							// the permission slip
							//
							OTPUser owner = GetOTPUser(slip.GetSlipOwner().GetUserName(), slip.GetSlipOwner().GetServerName());
							OTPUser user = GetOTPUser(slip.GetSlipUser().GetUserName(), slip.GetSlipUser().GetServerName());

							// A missing Everyone name does not count as missing, since it may not
							// exist as a user record.
							if ((owner == null && slip.GetSlipOwner().GetUserName().equals("Everyone") == false) ||
									(user == null && slip.GetSlipUser().GetUserName().equals("Everyone") == false))
							{
								Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", owner or user not in database.");
								slip.RemoveFromDB();
							}
							else
							{
								bDeleted = false;

								// if the user has been deleted then we need
								// to remove the permission slip as well
								//
								if (owner != null && user != null)
								{
									if (user.IsVisible() == false)
									{
										Log("Removing slip for " + slip.GetSlipOwner().GetUserName() + "|" + slip.GetSlipUser().GetUserName() + ", user has been deleted.");
										slip.RemoveFromDB();
										bDeleted = true;
									}
								}

								if (bDeleted == false)
								{
									int newPerms = 0;

									// if the owner and the user are the same then
									// we need to add in all the owner default permissions
									//
									if (slip.GetSlipOwner().SameName(slip.GetSlipUser()))
									{
										newPerms = slip.GetPermissions() | defaultOwnPermissions;
										slip.SetPermissions(newPerms);
									}
									// otherwise just OR in the new user permissions
									//
									else
									{
										if (lOldVersion < 4)
										{
											// slips that allowed conflicts also get
											// the resolve conflicts permission
											//
											int slipNewPermissions = defaultNewPermissions;
											// Before version 4, slips that allowed conflicts also
											// get 0x10000, the same bit owners gain at that
											// version.
											if (slip.AllowConflicts())
												slipNewPermissions |= 0x10000;

											newPerms = slip.GetPermissions() | slipNewPermissions;
											slip.SetPermissions(newPerms);
										}
									}

									// Committed even when no bits changed, so every surviving slip
									// is rewritten.
									slip.CommitToDB();
								}
							}
						}
					}

					se.close();

					GetServer().PermissionsChanged();
				}

				// now recommit all the custom fields
				//
				Log("Custom Fields...");

				// Custom fields are recommitted for any version below 10, including versions 8 and
				// 9, which skip all the steps above.
				OTPCustomFieldIterator se = GetOTPCustomFieldIterator();

				while (se.hasMoreElements() && !GetServer().Done())
				{
					OTPCustomField field = (OTPCustomField)se.nextElement();

					field.CommitToDB();
				}

				GetServer().CustomFieldChanged();

				// Runs only after all upgrade steps, so a checkpoint never records a half-upgraded
				// database unless a Done stop cut the loops short.
				CheckpointDB();
			}

			Log("Database upgrade complete.");
			OTPUtils.UpdateBusyReply("WWW/Milum/upgradecomplete.html");
		}
		catch (Exception e)
		{
			Log("Exception in UpgradeDB " + e);
			// Any exception stops the remaining steps, and records already committed stay as they
			// are.
			OTPUtils.UpdateBusyReply("WWW/Milum/upgradenotcomplete.html");
		}
		finally
		{
			ClearBusy();
		}

	}

	/**
	 * Returns false when the imported object must be skipped. The checks are independent, so an
	 * object matching more than one type gets every matching check.
	 */
	public boolean CheckImportObject(DBObject object)
	{
		boolean bAddToDB = true;

		OTPPermissionSlip testSlip = new OTPPermissionSlip();
		OTPLabel testLabel = new OTPLabel();
		OTPKeyword testKeyword = new OTPKeyword();
		OTPCategory testCategory = new OTPCategory();
		OTPUser testUser = new OTPUser();

		OTPEvent testEvent = new OTPEvent();

		Class classType = testEvent.getClass();

		// Check event for valid start and end dates
		//
		if (classType.isInstance(object) == true)
		{
			testEvent = (OTPEvent)object;

			// Events whose end is not after their start are rejected, and that includes
			// zero-length events.
			if (testEvent.GetEventStart().getTime() > testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is greater than end time.");
			}
			else if (testEvent.GetEventStart().getTime() == testEvent.GetEventEnd().getTime())
			{
				bAddToDB = false;
				Log("Ignoring invalid event, start time is exactly equal to end time (zero length event).");
			}
		}

		// Check for duplicate permission slips
		//
		classType = testSlip.getClass();
		if (classType.isInstance(object) == true)
		{
			testSlip = (OTPPermissionSlip)object;

			try
			{
				// Only slips for the same owner and user pair count as duplicates.
				OTPPermissionSlipIterator slips = new OTPPermissionSlipIterator(this, testSlip.GetSlipOwner(), testSlip.GetSlipUser());

				OTPPermissionSlip currentSlip;

				while (slips.hasMoreElements() && !GetServer().Done())
				{
					currentSlip = (OTPPermissionSlip)slips.nextElement();

					// If the current slip is older than the test slip delete
					// the current slip
					//
					if (currentSlip.GetLastModified() < testSlip.GetLastModified())
					{
						Log("Removing duplicate permission slip: " + currentSlip.toString());
						currentSlip.RemoveFromDB();
					}
					else
					{
						// Otherwise don't add this slip
						//
						bAddToDB = false;
						Log("Ignoring duplicate permission slip: " + testSlip.toString());
					}
				}
			}
			catch (Exception e)
			{
				// After an error, the flag keeps whatever the loop had set, so the slip may still
				// be added.
				Log("Error checking for duplicate permissions " + e.toString());
			}
		}

		// Check for blank label
		//
		classType = testLabel.getClass();
		if (classType.isInstance(object) == true)
		{
			testLabel = (OTPLabel)object;

			// Names made only of whitespace count as blank.
			if (testLabel.GetName().trim().length() == 0)
			{
				Log("Ignoring blank label");
				bAddToDB = false;
			}
		}

		// Check for blank keyword
		//
		classType = testKeyword.getClass();
		if (classType.isInstance(object) == true)
		{
			testKeyword = (OTPKeyword)object;

			if (testKeyword.GetName().trim().length() == 0)
			{
				Log("Ignoring blank keyword");
				bAddToDB = false;
			}
		}

		// Check for blank category
		//
		classType = testCategory.getClass();
		if (classType.isInstance(object) == true)
		{
			testCategory = (OTPCategory)object;

			if (testCategory.GetName().trim().length() == 0)
			{
				Log("Ignoring blank category");
				bAddToDB = false;
			}
		}

		// Check for blank user
		//
		classType = testUser.getClass();
		if (classType.isInstance(object) == true)
		{
			testUser = (OTPUser)object;

			if (testUser.GetUserName().trim().length() == 0)
			{
				Log("Ignoring blank " + (testUser.IsGroup() ? "group" : "user"));
				bAddToDB = false;
			}
		}

		return bAddToDB;
	}
}
