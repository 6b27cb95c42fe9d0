import java.sql.Connection;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An OTPDBAccess that keeps its records in a database reached through jdbc.
 * Changes to records are committed back to the database.
 */

public class OTPLocalDB extends OTPDBAccess
{
	private OTPName		m_EveryOneUser = null;

  public static Connection m_dbConnection = null;
    
	/**
	 * Change the users time zone to a new zone.  Updates any event and contact
	 * times that are in the given time zone.  
	 * 
	 * @param name Current user
	 * @param newZone User's new time zone
	 */
  public void ApplyTimeZoneChange(OTPUser name, String newZone)
  {
		// Set the busy state before any work so callers see the change as in progress; ClearBusy
		// at the end releases it on every path, since both passes catch their own exceptions.
		SetBusy(6);
    
    GetServer().Log("Changing " + name.GetUserName() + " to " + newZone + " time zone.");
        
    OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangeprocess.html");
    
    // Set by either pass on failure. The contacts pass still runs after the events pass fails, so
    // one bad record does not stop the rest of the change.
    boolean   bErrors = false;
    
    try
      { OTPEvent        event;
      // Walks the events for this user. Each event decides in UserTimeZoneChanged whether its
      // times were in the affected zone.
      OTPEventIterator  ee = new OTPEventIterator(this,name,true);
      
      while (ee.hasMoreElements())
        { event = (OTPEvent)ee.nextElement();
        
          // Only events that report a change get marked modified, have their revision bumped and
          // are written back. Unaffected events keep their revision, so a change that touches
          // nothing leaves the database as it was.
          if (event != null && event.UserTimeZoneChanged(name,newZone) == true)
            { event.Modified();
              // Bump the revision before committing so the stored row carries the new number. For
              // example, an event at revision 3 is saved as revision 4.
              event.SetRevision(event.GetRevision()+1);
              event.CommitToDB();
            }
        }
      // Reached only when the loop ends normally. After an exception the iterator is left to the
      // catch path.
      ee.close();
    }
    catch (Exception ex)
      { OTPUtils.Log("Error while changing user time zone in events: " + ex);
        bErrors = true;
      }
      
    // The contact iterator takes a list of owners. Only this user's own path name goes in, so
    // contacts owned by others are never shifted.
    Vector        owners = new Vector();
    
    owners.add(name.GetPathName());
    
    try
      { OTPContact           contact;
      OTPContactIterator  ce = new OTPContactIterator(this,owners,0,false);
      
      while (ce.hasMoreElements())
        { contact = (OTPContact)ce.nextElement();
          
          // Same rule as for events: only contacts whose times changed are bumped and committed.
          if (contact != null && contact.UserTimeZoneChanged(name,newZone) == true)
            { contact.Modified();
              contact.SetRevision(contact.GetRevision()+1);
              contact.CommitToDB();
            }
        }
      ce.close();
    }
    catch (Exception ex)
      { OTPUtils.Log("Error while changing user time zone in contacts: " + ex);
        bErrors = true;
      }
        
    // Views are refreshed even when a pass failed, because records committed before the failure
    // have already changed.
    GetServer().EventsChanged();  // Update views
    GetServer().ContactsChanged();
    
    GetServer().Log("Completed changing " + name.GetUserName() + " to " + newZone + " time zone.");
    
    // The final busy page tells the user whether both passes finished without an exception. A
    // partial change is reported as not complete, though the records already written stay changed.
    if (bErrors)
      OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangenotcomplete.html");
    else
      OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangecomplete.html");
    ClearBusy();
  }// ApplyTimeZoneChange
  
  /**
	 * Update a permission slip notifying access by this user to another users 
   * view.
	 * 
   * @param sharinginfo Description of change to view permissions
   * @param bPasswordOnly True if change of password only
	 */
  public void SetPermissionSlip(OTPPermissionSlip sharinginfo, boolean bPasswordOnly)
			 { OTPPermissionSlip existingSlip;
           OTPUser           owner;   // User or group sharing views to someone
           OTPUser           user;    // User or group setting permissions for
           
           // Changes are applied to the stored slip for this owner and user, not to the incoming
           // object. The incoming object only supplies the new values, and the stored slip is what
           // gets committed at the end.
           existingSlip = GetPermissionSlip(sharinginfo.m_Owner,sharinginfo.m_User);
           
           // A password-only change skips all permission cascades and view cleanup. Only the
           // password is copied before the final commit.
           if (bPasswordOnly)
             { Log("Set password for " + sharinginfo.toString());
               existingSlip.m_password = sharinginfo.m_password;
             }
           else
             { Log("Set sharing for " + sharinginfo.toString());
               // The new permissions go onto the stored slip first. The group branch below reads
               // CanViewSchedule and CanViewContacts from this slip, so it must already hold the
               // new values.
               existingSlip.SetPermissions(sharinginfo.GetPermissions());
               
               // Everyone can be on either side of the slip. The four branches below cover
               // Everyone to Everyone, anyone to Everyone, Everyone to one user, and one user to
               // another.
               boolean bOwnerEveryone  = sharinginfo.m_Owner.SameName(m_EveryOneUser);
               boolean bAccessEveryone = sharinginfo.m_User.SameName(m_EveryOneUser);
               
               // Everyone sharing with Everyone replaces every individual slip in the table. Only
               // slips whose owner and user differ are deleted, so each user's slip for themselves
               // is kept.
               if (bAccessEveryone && bOwnerEveryone)   // Everyone sharing with everyone
                 { String        deleteStatement;
                   Statement     statement;
                      
                   try
                     { deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                          " where permOwner != permUser";
                       
                       statement = m_dbConnection.createStatement();
                       statement.execute(deleteStatement);
                       
                       // View cleanup runs only when schedule or contact viewing is being denied.
                       // A grant needs no names removed from anyone's view.
                       if (!sharinginfo.CanViewSchedule() || !sharinginfo.CanViewContacts())
                         { OTPUserIterator   allusers;
                           
                           allusers = GetOTPUserIterator(false,false);
                           // Every user loses all other names from the denied views. The loop
                           // stops early once the server reports Done, which leaves the remaining
                           // users unchanged.
                           while (allusers.hasMoreElements() && !GetServer().Done())
                             { user = (OTPUser)allusers.nextElement();
                 
                               if (!sharinginfo.CanViewSchedule())
                                 { user.RemoveOtherNamesInView();
                                   user.CommitToDB();
                                 }
                               if (!sharinginfo.CanViewContacts())
                                 { user.RemoveOtherNamesInContactView();
                                   user.CommitToDB();
                                 }
                             }
                         }                     
                     }
                   catch (Exception e) 
                     { Log("Exception during permission changes: " + e.toString());
                     // A failure part way through leaves the slips that were already deleted gone.
                     // The stored slip is still committed below.
                     Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                     }
                 }
               else if (bAccessEveryone)    // Permission for Everyone,  override individual setting
                 { String        deleteStatement;
                   String        ownerContent;
                   Statement     statement;
                   
                   try
                     { ownerContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_Owner.toString());       
                       // A slip that gives Everyone access overrides this owner's individual
                       // slips. All of the owner's slips to other users are removed, but not the
                       // owner's slip to themselves.
                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                          " where permOwner = '" + ownerContent + "' and permOwner != permUser";
                       
                       statement = m_dbConnection.createStatement();
                       statement.execute(deleteStatement);
                       
                       // The owner is looked up again as a full user so the code can tell whether
                       // it is a group.
                       owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(),sharinginfo.m_Owner.GetServerName());
                       
                       // A group owner's grant to Everyone also replaces each member's individual
                       // slips.
                       if (owner.IsGroup())    // Remove slips of group members
                         { Enumeration         ge = owner.GetGroupList().elements();
                           
                           while (ge.hasMoreElements())
                             { OTPUser   owner2 = (OTPUser)ge.nextElement();
                             
                               // Each member is matched by path name, while the top-level owner
                               // was matched by toString. Both forms are used as stored owner keys
                               // here.
                               ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());;       
                               deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                                  " where permOwner = '" + ownerContent + "' and permOwner != permUser";
                               statement.execute(deleteStatement);
                             }
                         
                           if (!sharinginfo.CanViewSchedule() || !sharinginfo.CanViewContacts())
                             { OTPUserIterator   allusers;
                               
                               allusers = GetOTPUserIterator(false,false);
                               while (allusers.hasMoreElements() && !GetServer().Done())
                                 { user = (OTPUser)allusers.nextElement();
                                   
                                   // The group list is enumerated again for each user because an
                                   // Enumeration cannot be restarted once used up.
                                   ge = owner.GetGroupList().elements();
                                   
                                   while (ge.hasMoreElements())
                                     { OTPUser   owner2 = (OTPUser)ge.nextElement();
                                       
                                       // A member is never removed from their own view.
                                       if (!owner2.SameUser(user))
                                         { if (!sharinginfo.CanViewSchedule())
                                             user.RemoveNameFromView(owner2.GetUserName());
                                           if (!sharinginfo.CanViewContacts())
                                             user.RemoveNameFromContactView(owner2.GetUserName());
                                         }
                                     }
                                   
                                   // One commit per user covers every name removed for the whole
                                   // group.
                                   user.CommitToDB();
                                 }
                             }
                         }
                       else
                         { if (owner.InGroup())  // Copy the group's slips to this member
                             { OTPUser           group;
                               OTPPermissionSlip   userSlip;
                               OTPPermissionSlip   newSlip;
                               
                               group = GetOTPUser(owner.GetGroupName(),sharinginfo.m_Owner.GetServerName());
                               
                               // If the group name does not resolve to a user, no slips are copied
                               // and the view cleanup still runs.
                               if (group != null)
                                 { OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,group.GetName());
                                   
                                   // The copy stops when the server reports Done, so a shutdown
                                   // can leave only some of the group's slips copied.
                                   while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done())
                                     { userSlip = (OTPPermissionSlip)userPerms.nextElement();
                               
                                       newSlip = new OTPPermissionSlip(owner.GetName(),userSlip.GetSlipUser());
                                       newSlip.SetPermissions(sharinginfo.GetPermissions());
                                       newSlip.CommitToDB();
                                     }
                                 }
                             }
                   
                           if (!sharinginfo.CanViewSchedule() || !sharinginfo.CanViewContacts())
                             { OTPUserIterator   allusers;
                               
                               allusers = GetOTPUserIterator(false,false);
                               while (allusers.hasMoreElements() && !GetServer().Done())
                                 { user = (OTPUser)allusers.nextElement();
                 
                                   // The owner stays in their own view. Every other user loses the
                                   // owner from each denied view.
                                   if (!owner.SameUser(user))
                                     { if (!sharinginfo.CanViewSchedule())
                                         { user.RemoveNameFromView(owner.GetUserName());
                                           user.CommitToDB();
                                         }
                                       if (!sharinginfo.CanViewContacts())
                                         { user.RemoveNameFromContactView(owner.GetUserName());
                                           user.CommitToDB();
                                         }
                                     }
                                 }
                             }
                         }
                   }
                 catch (Exception e) 
                   { Log("Exception during permission changes: " + e.toString());
                     Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                   }
                 }
               else if (bOwnerEveryone)     // Everyone is sharing,  just override individual for this user
                 { String        userContent;
                   String        deleteStatement;
                   Statement     statement;
                   
                   try
                     { userContent = OTPUtils.EncodeCharactersForSQL(sharinginfo.m_User.toString());       
                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                          " where permUser = '" + userContent + "' and permOwner != permUser";
                       
                       statement = m_dbConnection.createStatement();
                       statement.execute(deleteStatement);
                   
                       user = GetOTPUser(sharinginfo.m_User.GetUserName(),sharinginfo.m_User.GetServerName());
                       
                       // For a group, each member's individual slips are removed, and each member
                       // loses other names from the denied views. The group itself is then cleaned
                       // the same way.
                       if (user.IsGroup())
                         { Enumeration         ge = user.GetGroupList().elements();
                           
                           while (ge.hasMoreElements())
                             { OTPUser   user2 = (OTPUser)ge.nextElement();
                             
                               userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());       
                               deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
                                                 " where permUser = '" + userContent + "' and permOwner != permUser";
                                                  
                               statement.execute(deleteStatement);

                               if (!sharinginfo.CanViewSchedule())
                                 { user2.RemoveOtherNamesInView();
                                   user2.CommitToDB();
                                 }
                               if (!sharinginfo.CanViewContacts())
                                 { user2.RemoveOtherNamesInContactView();
                                   user2.CommitToDB();
                                 }
                             }
                           
                           if (!sharinginfo.CanViewSchedule())
                             { user.RemoveOtherNamesInView();
                               user.CommitToDB();
                             }
                           if (!sharinginfo.CanViewContacts())
                             { user.RemoveOtherNamesInContactView();
                               user.CommitToDB();
                             }
                         }
                       else
                         { if (!sharinginfo.CanViewSchedule())
                             { user.RemoveOtherNamesInView();
                               user.CommitToDB();
                             }
                           if (!sharinginfo.CanViewContacts())
                             { user.RemoveOtherNamesInContactView();
                               user.CommitToDB();
                             }
                           
                           // The group's slips are copied with the owner kept and the user changed
                           // to this member, all at the new permissions.
                           if (user.InGroup())  // Copy the group's slips to this member
                             { OTPUser           group;
                               OTPPermissionSlip   userSlip;
                               OTPPermissionSlip   newSlip;
                               
                               group = GetOTPUser(user.GetGroupName(),sharinginfo.m_User.GetServerName());
                               if (group != null)
                                 { OTPPermissionSlipIterator userPerms2 = new OTPPermissionSlipIterator(this,group.GetName());
                               
                                   while (userPerms2.hasMoreElements() && !OTPServer.GetServer().Done())
                                     { userSlip = (OTPPermissionSlip)userPerms2.nextElement();
                               
                                       newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(),user.GetName());
                                       newSlip.SetPermissions(sharinginfo.GetPermissions());
                                       newSlip.CommitToDB();
                                     }
                                 }
                             }
                         }
                       
                       // Set individual permissions too
                       OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,new OTPName("Everyone",sharinginfo.m_Owner.GetServerName()));
                       while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done())
                       { OTPPermissionSlip	 userSlip = (OTPPermissionSlip)userPerms.nextElement();
                         OTPPermissionSlip	 newSlip;
                         
                         newSlip = new OTPPermissionSlip(userSlip.GetSlipOwner(),user.GetName());
                         newSlip.SetPermissions(sharinginfo.GetPermissions());
                         newSlip.CommitToDB();
                       } // End for all Everyone permission slips
                     }
                   catch (Exception e)
                     { Log("Exception during permission changes: " + e.toString());
                       Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                     }                  
                 }
               else  // An individual to individual permission slip
                 { owner = GetOTPUser(sharinginfo.m_Owner.GetUserName(),sharinginfo.m_Owner.GetServerName());
                   user = GetOTPUser(sharinginfo.m_User.GetUserName(),sharinginfo.m_User.GetServerName());
                   
                   // Cascading happens only when both users resolve and at least one of them is a
                   // group. Otherwise only the two named users' views are adjusted.
                   if (user != null && owner != null &&
                       (user.IsGroup() ||     // One of these entries needs to be a group
                        owner.IsGroup()) )
                     { String        ownerContent;
                       String        userContent;
                       String        deleteStatement;
                       Statement     statement;
                       
                       // Enforce that if a group is allowing someone to see them,
                       // then members of the group are allowing the person to see
                       // them
                       try
                         { statement = m_dbConnection.createStatement();
                           
                           // A slip to a group replaces each member's individual slip from this
                           // owner. Members who are the owner are skipped, so no slip of the owner
                           // to themselves is deleted.
                           if (user.IsGroup())
                             { ownerContent = OTPUtils.EncodeCharactersForSQL(owner.GetPathName());
                               Enumeration         ge = user.GetGroupList().elements();
                               
                               while (ge.hasMoreElements())
                                 { OTPUser   user2 = (OTPUser)ge.nextElement();
                                   
                                   if (!user2.SameUser(owner))
                                     { userContent = OTPUtils.EncodeCharactersForSQL(user2.GetPathName());
                                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + ownerContent + "' and permUser = '" + userContent +"'";
                           
                                       statement.execute(deleteStatement);
                               
                                       // When both sides are groups, every owner member's slip to
                                       // every user member is replaced. Pairs where a member is on
                                       // both sides are skipped.
                                       if (owner.IsGroup())
                                         { Enumeration         ge2 = owner.GetGroupList().elements();
                                           
                                           while (ge2.hasMoreElements())
                                             { OTPUser   owner2 = (OTPUser)ge2.nextElement();
                                               
                                               if (!user2.SameUser(owner2))
                                                 { String owner2Content = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
                                                   deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + owner2Content + "' and permUser = '" + userContent +"'";
                                                   statement.execute(deleteStatement);
                                                   
                                                   // The view checks read the stored slip, which
                                                   // already holds the new permissions set above.
                                                   if (!existingSlip.CanViewSchedule())
                                                     { user2.RemoveNameFromView(owner2.GetUserName());
                                                       user2.CommitToDB();
                                                     }
                                                   if (!existingSlip.CanViewContacts())
                                                     { user2.RemoveNameFromContactView(owner2.GetUserName());
                                                       user2.CommitToDB();
                                                     }
                                                 }
                                             }
                                         }
                                       else
                                         { if (!existingSlip.CanViewSchedule())
                                             { user2.RemoveNameFromView(owner.GetUserName());
                                               user2.CommitToDB();
                                             }      
                                           if (!existingSlip.CanViewContacts())
                                             { user2.RemoveNameFromContactView(owner.GetUserName());
                                               user2.CommitToDB();
                                             }
                                         }
                                     }
                                 }
                               
                               // The group user itself also loses the owner from any denied view.
                               if (!existingSlip.CanViewSchedule())
                                 { user.RemoveNameFromView(owner.GetUserName());
                                   user.CommitToDB();
                                 }
                               if (!existingSlip.CanViewContacts())
                                 { user.RemoveNameFromContactView(owner.GetUserName());
                                   user.CommitToDB();
                                 }
                             }
                           
                           // A slip from a group replaces each member's individual slip to this
                           // user. A member who is the user is skipped.
                           if (owner.IsGroup())
                             { userContent = OTPUtils.EncodeCharactersForSQL(user.GetPathName());
                               Enumeration         ge = owner.GetGroupList().elements();
                               
                               while (ge.hasMoreElements())
                                 { OTPUser   owner2 = (OTPUser)ge.nextElement();
                                   
                                   if (!owner2.SameUser(user))
                                     { ownerContent = OTPUtils.EncodeCharactersForSQL(owner2.GetPathName());
                                       deleteStatement = "delete from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + ownerContent + "' and permUser = '" + userContent +"'";
                           
                                       statement.execute(deleteStatement);
                               
                                       // View cleanup for an owner member runs only for a plain
                                       // user. A group user was already cleaned in the branch
                                       // above.
                                       if (!user.IsGroup())
                                         { if (!existingSlip.CanViewSchedule())
                                             { user.RemoveNameFromView(owner2.GetUserName());
                                               user.CommitToDB();
                                             }
                                           if (!existingSlip.CanViewContacts())
                                             { user.RemoveNameFromContactView(owner2.GetUserName());
                                               user.CommitToDB();
                                             }
                                           
                                           // A plain user that belongs to a group gets one new
                                           // slip per matching slip from the member to that group.
                                           // The new slip is addressed to the user and carries the
                                           // new permissions.
                                           if (user.InGroup())  // Give this user the member's slips to the user's group
                                             { OTPUser           group;
                                               OTPPermissionSlip   userSlip;
                                               OTPPermissionSlip   newSlip;
                               
                                               group = GetOTPUser(user.GetGroupName(),sharinginfo.m_User.GetServerName());
                                               if (group != null)
                                                 { OTPPermissionSlipIterator userPerms = new OTPPermissionSlipIterator(this,owner2.GetName(),group.GetName());
                               
                                                   while (userPerms.hasMoreElements() && !OTPServer.GetServer().Done())
                                                     { userSlip = (OTPPermissionSlip)userPerms.nextElement();
                               
                                                       newSlip = new OTPPermissionSlip(owner2.GetName(),user.GetName());
                                                       newSlip.SetPermissions(sharinginfo.GetPermissions());
                                                       newSlip.CommitToDB();
                                                     }
                                                 }
                                             }
                                         }
                                     }
                                 }
                             }
                         }
                       catch (Exception e) 
                         { Log("Exception during permission changes: " + e.toString());
                           Log("Unable to remove invalid slips from database, please contact " + OTPServer.GetServer().fAppName + " technical support.");
                         }
                     }
                   else   // Exercise of basic permission for simple slip
                     { if (!existingSlip.CanViewSchedule())
                         { user.RemoveNameFromView(sharinginfo.m_Owner.GetUserName());
                           user.CommitToDB();
                         }
                       if (!existingSlip.CanViewContacts())
                         { user.RemoveNameFromContactView(sharinginfo.m_Owner.GetUserName());
                           user.CommitToDB();
                         }
                     }
                 }
             }// else not a password change, process permission change
           
           // Update the permission with the new setting
           existingSlip.CommitToDB();
           
           // Listeners are told permissions changed even if nothing in the slip differed.
           GetServer().PermissionsChanged();
				 }// SetPermissionSlip
    
	/**
	 * Stores the name of the given custom field, creating the field if it does
   * not exist yet.  The field is only saved when the name differs.
	 * 
   * @param	nFieldNum 	Number of the custom field
   * @param	fieldType 	Type of the custom field
   * @param	name				Name to use for this custom field
   * @return	Always true
	 */
  public boolean SetOTPCustomField(int nFieldNum, short fieldType, String name)
           { boolean             passedTest = true;
             OTPCustomField      field;
                       
             // An existing field is looked up by number and type together. The same number under
             // another type is a separate field.
             field = GetOTPCustomField(nFieldNum,fieldType);
             
             // A new field is built in memory only. It reaches the database only through the
             // commit below.
             if (field == null)
               { field = new OTPCustomField();
                 field.SetFieldNumber(nFieldNum);
                 field.SetFieldType(fieldType);
               }
             
             // Nothing is saved unless the name differs from what GetName returns. A new field
             // whose name already matches is never committed, but the method still returns true.
             if (!field.GetName().equals(name))
               { field.SetName(name);
                 field.Revised();
                 field.CommitToDB();
                 GetServer().CustomFieldChanged();
                 Log("Changed custom field " + nFieldNum + " to " + name);
               }
             
             return passedTest;
           }// SetOTPCustomField
    
	/**
	 * Create a new category and save it in the database.  If this name matches 
   * the name of an existing category, a new one will not be created.  If this 
   * name matches the name of a deleted category, it will be restored.
	 * 
	 * @param name Name to use for this category
   * @return True if a category was added, false otherwise or not modified
	 */
  public boolean AddCategory(String name)
           { boolean bAdded = true;
             // The category is looked up by name, including deleted ones, so a deleted name is
             // restored instead of being added twice.
             OTPCategory category = GetOTPCategory(name);
             // A new category needs no Revised call before its first commit. A restored one is
             // revised so the change is recorded.
             if (category == null)
               { category = new OTPCategory(name);
               }
             else if (category.IsDeleted())
               { category.Restore();
                 category.Revised();
               }
             else
               bAdded = false;
             
             if (bAdded)
               { category.CommitToDB();
                 GetServer().CategoryChanged();
               }
             
             return bAdded;
           }// AddCategory
    
	/**
	 * Change an existing category and save the changes in the database.
   * 
   * @param id  Unique identifier of category
   * @param name Name to use for this category
   * @return True if a category was changed, false otherwise
	 */
  public boolean ChangeCategory(int id, String name)
           { boolean bChanged = true;
             
             // The category is found by id. An unknown id returns false with nothing written.
             OTPCategory category = GetOTPCategory(id);
             if (category == null)
               bChanged = false;
             else if (!category.GetName().equals(name))
               { OTPCategory otherCat = GetOTPCategory(name);
                 // A rename to a name another category already has is refused, which keeps names
                 // unique.
                 if (otherCat == null)
                   { category.SetName(name);
                     category.Revised();
                   }
                 else
                   bChanged = false;
               }
             
             if (bChanged)
               { category.CommitToDB();
                 GetServer().CategoryChanged();
               }
             
             return bChanged;
           }// ChangeCategory
    
  /**
	 * Change the default category.
	 * 
   * @param name Name for new default category
   * @return True if changed
	 */
  public boolean ChangeDefaultCategory(String name)
           { boolean bChanged = true;
             boolean bNone = false;
             
             // "none" in any letter case clears the default without naming a new one.
             if (name.equalsIgnoreCase("none"))
               bNone = true;
             
             OTPCategory newCategory = null;
             if (!bNone)
               { newCategory = GetOTPCategory(name);
                 // An unknown name changes nothing. The current default stays as it is.
                 if (newCategory == null)
                   bChanged = false;
               }
             
             if (bChanged)
               { try
                   { OTPCategoryIterator catIter = GetOTPCategoryIterator(false);
                     while (catIter.hasMoreElements())
                       { OTPCategory cat = (OTPCategory)catIter.nextElement();
                         if (cat.IsDefault())
                           { cat.SetDefault(false);
                             cat.Revised();
                             cat.CommitToDB();
                             GetServer().CategoryChanged();
                           }
                       }
                   }
                 catch (Exception e) { Log("Error updating default category " + e.toString()); }
                   
                 // Listeners may be notified once per cleared category and once more for the new
                 // default.
                 if (!bNone)
                   { newCategory.SetDefault(true);
                     newCategory.Revised();
                     newCategory.CommitToDB();
                     GetServer().CategoryChanged();
                   }
               }// if changing default category
               
             return bChanged;
           }// ChangeDefaultCategory
	
	/**
	 * Remove a category from the database.  The category is marked deleted and 
   * revised, then saved back to the database.
	 * 
	 * @param id Unique identifier of category
   * @return True if category was deleted, false if category was not found.
	 */
  public boolean DeleteCategory(int id)
			 { OTPCategory     category;
           
           // A missing id returns false and leaves the database untouched.
           category = GetOTPCategory(id);
           if (category != null)
             { Log("Deleting category " + category.GetName());
               // The row is kept and only marked deleted, which lets AddCategory restore it under
               // the same name.
               category.Delete();
               category.Revised();
               category.CommitToDB();
               GetServer().CategoryChanged();
               return true;
             }
           
           return false;
				 }// DeleteCategory
    
	/**
	 * Create a keyword.  If this name matches the name of an existing keyword,
   * a new one will not be created.  If this name matches the name of a deleted
   * keyword, it will be restored.  The new or restored keyword will be
   * committed to the database.
	 * 
	 * @param name Name to use for this keyword
   * @return True if a keyword was added or restored, false otherwise
	 */
  public boolean AddKeyword(String name)
           { boolean bAdded = true;
             // Same rules as AddCategory: a new name is created, a deleted name is restored and
             // revised, and a live name is left alone with false returned.
             OTPKeyword keyword = GetOTPKeyword(name);
             if (keyword == null)
               keyword = new OTPKeyword(name);
             else if (keyword.IsDeleted())
               { keyword.Restore();
                 keyword.Revised();
               }
             else
               bAdded = false;
             
             if (bAdded)
               { keyword.CommitToDB();
                 GetServer().KeywordsChanged();
               }
             
             return bAdded;
           }// AddKeyword
    
	/**
	 * Change an existing keyword and save the change in the database.
	 * 
   * @param id Unique identifier of keyword
   * @param name The name for the keyword
   * @return True if keyword changed, false otherwise
	 */
  public boolean ChangeKeyword(int id, String name)
           { boolean bChanged = true;
             
             // Same rules as ChangeCategory. An unchanged name still commits and notifies, and a
             // name already taken by another keyword is refused.
             OTPKeyword keyword = GetOTPKeyword(id);
             if (keyword == null)
               bChanged = false;
             else if (!keyword.GetName().equals(name))
               { OTPKeyword otherKeyword = GetOTPKeyword(name);
                 if (otherKeyword == null)
                   { keyword.SetName(name);
                     keyword.Revised();
                   }
                 else
                   bChanged = false;
               }
             
             if (bChanged)
               { keyword.CommitToDB();
                 GetServer().KeywordsChanged();
               }
             
             return bChanged;
           }// ChangeKeyword
	
	
}// OTPLocalDB
