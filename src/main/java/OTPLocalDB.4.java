import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

public class OTPLocalDB extends OTPDBAccess
{
	public static Connection m_dbConnection = null;

	public void GetNotificationMsg( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get notification msg received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		// acknowledge call from client
		messageObject.writeInt( 1 );

		// read in id of message to return
		int msgID = messageObject.readInt();

		OTPUserMessage theMessage = GetUserMessageByUniqueID( msgID );
		if ( theMessage != null ) {
			// found the message build its neo chunk
			theMessage.WriteAsNeoObject( messageObject );
		}
	}

	public void GetPermissionInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting permission info" );
		
		long summaryCount = 0;
		DebugTimer dt = new DebugTimer( "Permission Info" );
		
		long whichType = messageObject.readInt();
		
		OTPPermissionSlip theSlip = null;

		if ( whichType == 1 ) { // get by users
			String ownerName = messageObject.readString();
			String userName = messageObject.readString();
			String serverName = GetServer().GetServerName();
			theSlip = GetPermissionSlip( new OTPName( ownerName, serverName ), new OTPName( userName, serverName ) );
		}
		else if ( whichType == 2 ) {
			theSlip = GetPermissionSlip(messageObject.readInt() );
		}
		else if ( whichType == 3 ) {
			messageObject.writeInt( 1 );
			long numslips = messageObject.readInt();
			StringBuffer slipList = new StringBuffer();
			while ( numslips-- > 0 ) {
				if ( slipList.length() > 0 ) {
					slipList.append( "," );
				}
				slipList.append( messageObject.readInt() );
			}
			try {
				String statementString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where id in (" + slipList.toString() + ")";
				Statement stmt = m_dbConnection.createStatement();

				if ( stmt.execute( statementString ) ) {
					ResultSet rs = stmt.getResultSet();
					while ( rs.next() && !GetServer().Done() ) {
						OTPPermissionSlip testSlip = new OTPPermissionSlip();
						testSlip.SetContents( rs );

						testSlip.WriteAsNeoObject( messageObject );
					}
				}
				stmt.close();
				stmt = null;
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
			}

			theSlip = null;
		}

		if ( theSlip != null ) {
			messageObject.writeInt( 1 );

			theSlip.WriteAsNeoObject( messageObject );
		}


		dt.ReportTime();
		Log( "Get permission info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		return;
	}

	public void GetCustomFieldInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting custom field info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPCustomField theField = null;

		if ( whichType == 1 ) {
			theField = GetOTPCustomField( messageObject.readInt(), messageObject.readShort() );
			messageObject.writeInt( 1 );
			theField.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) {
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theField = GetOTPCustomField( messageObject.readInt(), messageObject.readShort());
				theField.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get custom field info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

	}

	public void GetCategoryInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting category info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPCategory theCat = null;

		if ( whichType == 1 ) {
			theCat = GetOTPCategory( messageObject.readInt() );
			messageObject.writeInt( 1 );
			theCat.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) { // get several by id
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theCat = GetOTPCategory( messageObject.readInt() );
				theCat.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get category info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );
	}

	public void GetLabelInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting label info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPLabel theLabel = null;

		if ( whichType == 1 ) {
			theLabel = GetOTPLabel( messageObject.readInt() );
			messageObject.writeInt( 1 );
			theLabel.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) { // get several by id
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theLabel = GetOTPLabel( messageObject.readInt() );
				theLabel.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get label info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );
	}

	public void GetKeywordInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Getting keyword info" );

		long summaryCount = 0;

		long whichType = messageObject.readInt();
		OTPKeyword theKey = null;


		if ( whichType == 1 ) {
			theKey = GetOTPKeyword( messageObject.readInt() );
			messageObject.writeInt( 1 );
			theKey.WriteAsNeoObject( messageObject );
		}
		else if ( whichType == 2 ) {
			messageObject.writeInt( 1 );
			long numfields = messageObject.readInt();
			while ( numfields-- > 0 ) {
				theKey = GetOTPKeyword( messageObject.readInt() );
				theKey.WriteAsNeoObject( messageObject );
			}
		}

		Log( "Get keyword info received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );
	}

	public void GetScheduleName( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get schedule name received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		String userName = messageObject.readString();
		String serverName = GetServer().GetServerName();


		messageObject.writeInt( 1 );

		OTPUser foundUser = GetOTPUserMain( userName, serverName );
		if ( foundUser != null ) {
			foundUser.WriteAsNeoObject( messageObject );
		}

		return;
	}

	public void GetScheduleEvent( OTPMessage messageObject )
		throws IOException
	{
		String eventID = messageObject.readString();
		DebugTimer dt = new DebugTimer( "GetScheduleEvent " + eventID );

		messageObject.writeInt( 1 );

		try {
			OTPEvent event = GetEventByUniqueID( eventID );
			if ( event != null ) {
				messageObject.writeInt( event.GetRevision() );
				event.WriteAsNeoObject( messageObject );
			}
		}
		catch ( Exception e ) {
			Log( "Exception in GetScheduleEvent" + e + " from: " + messageObject.GetSocket().getInetAddress().getHostAddress() );
		}

		dt.ReportTime();
	}

	public void GetContact( OTPMessage messageObject )
		throws IOException
	{
		String contactID = messageObject.readString();
		DebugTimer dt = new DebugTimer( "GetContact " + contactID );

		messageObject.writeInt( 1 );

		try {
			OTPContact contact = GetContactByUniqueID( contactID );
			if ( contact != null ) {
				messageObject.writeInt( contact.GetRevision() );
				contact.WriteAsNeoObject( messageObject );
			}
		}
		catch ( Exception e ) {
			Log( "Exception in GetContact" + e + " from: " + messageObject.GetSocket().getInetAddress().getHostAddress() );
		}

		dt.ReportTime();
	}

	public void GetAlarm( OTPMessage messageObject )
		throws IOException
	{
		DebugTimer dt = new DebugTimer( "GetAlarm" );
		String alarmID = messageObject.readString();

		messageObject.writeInt( 1 );

		try {
			OTPAlarm alarm = GetAlarmByUniqueID( alarmID );
			if ( alarm != null ) {
				messageObject.writeInt( alarm.GetRevision() );
				alarm.WriteAsNeoObject( messageObject );
			}
		}
		catch ( Exception e ) {
			Log( "Exception in GetAlarm" + e + " from: " + messageObject.GetSocket().getInetAddress().getHostAddress() );
		}

		dt.ReportTime();
	}

	public void SetPermissionInfo( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set permission slip received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		OTPPermissionSlip changedSlip = new OTPPermissionSlip();
		changedSlip.ReadAsNeoObject( messageObject );

		SetPermissionSlip( changedSlip, true );

		messageObject.writeInt( 1 );
	}

	public void SetNotificationMsg( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set notification msg received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		GetServer().NotificationsChanged();
	}

	public void SetMailAddress( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set mail address received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1 );
		messageObject.writeInt( 0 );

		String userName = messageObject.readString();
		String newAddress = messageObject.readNeoBlob();

		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser( userName, serverName );
		if ( user != null ) {
			user.SetMailAddress( newAddress );
			user.CommitToDB();
		}

		GetServer().NamesChanged();
	}

	public void GetMailAddress( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get mail address received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		System.out.println( "GetMailAddress not implemented yet!" );
	}

	public void SetNameStatus( OTPMessage messageObject )
		throws IOException
	{
		Log( "Set name status received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1 );
		messageObject.writeInt( 0 );

		String userName = messageObject.readString();

		// the remaining status fields are read but not used
		messageObject.readInt();

		messageObject.readString();
		messageObject.readString();
		messageObject.readString();

		String serverName = GetServer().GetServerName();

		OTPUser user = GetOTPUser( userName, serverName );
		if ( user != null ) {
			user.CommitToDB();
		}

		GetServer().NamesChanged();
	}

	public void SetScheduleEvent( OTPMessage messageObject )
		throws IOException
	{
		String eventID = messageObject.readString();
		String ipAddress = messageObject.GetSocket().getInetAddress().toString();
		String userName = OTPServer.GetServer().GetConnectedUserName( messageObject.GetMessageMacAddress(), ipAddress );

		Log( "Event edited: " + eventID + " by " + userName + " at " + ipAddress );

		messageObject.writeInt( 3 );

		OTPEvent event = GetEventByUniqueID( eventID ); // get event out of database.

		if ( event != null ) {
			messageObject.writeInt( 0 );

			int savedRevision = event.GetRevision();

			if ( event.ReadAsNeoObject( messageObject ) ) {
				savedRevision++;
				event.SetRevision( savedRevision );

				boolean bAlarmsRemoved = event.Modified();

				event.CommitToDB();

				messageObject.writeInt( savedRevision );

				messageObject.writeBoolean( bAlarmsRemoved );

				if ( bAlarmsRemoved ) {
					// collect the names of the users the event's alarms are scheduled for,
					// then send the count followed by the collected names
					OTPMessage messageBuffer = new OTPMessage(messageObject);
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					messageBuffer.SetOutStream( new DataOutputStream( byteStream ) );

					int nCount = 0;
					try {
						OTPAlarmIterator alarmiter = GetOTPAlarmIterator( event.GetEventID() );
						while ( alarmiter.hasMoreElements() && !OTPServer.GetServer().Done() ) {
							OTPAlarm userAlarm = (OTPAlarm)alarmiter.nextElement();
							OTPUser scheduledFor = OTPServer.GetServer().GetUserMain(userAlarm.GetScheduledFor() );

							messageBuffer.writeInt( scheduledFor.GetUserName().length() );
							messageBuffer.writeString( scheduledFor.GetUserName() );
							nCount++;
						}
					}
					catch ( Exception e ) {
						Log( "Error updating alarm for event edit " + e );
					}
					messageObject.writeInt( nCount );						// number of user names that follow
					if ( nCount > 0 ) {
						messageObject.write( byteStream.toByteArray() );
					}
				}
			}
			else {
				Log( "Error in event data, event not added to database. " );

				messageObject.writeInt( 1 );
			}
		}
		else { // event not found in the database
			messageObject.writeInt( 1 );
		}

		GetServer().EventsChanged();
	}

	public void SetContact( OTPMessage messageObject )
		throws IOException
	{
		String contactID = messageObject.readString();
		String ipAddress = messageObject.GetSocket().getInetAddress().toString();
		String userName = OTPServer.GetServer().GetConnectedUserName( messageObject.GetMessageMacAddress(), ipAddress );

		Log( "Contact edited: " + contactID + " by " + userName + " at " + ipAddress );

		messageObject.writeInt( 1 );

		OTPLock lock = OTPServer.GetServer().GetLockByContact( contactID );

		if ( lock != null ) {
			// fall back to the client's IP address when no machine address was sent
			String clientID = messageObject.GetMessageMacAddress();
			if ( clientID.length() == 0 ) {
				clientID = messageObject.GetSocket().getInetAddress().getHostAddress();
			}

			if ( lock.GetClientID().equals( clientID )) {
				OTPContact contact = GetContactByUniqueID( contactID ); // get contact out of database.

				if ( contact != null ) {
					messageObject.writeInt( 0 );

					int savedRevision = contact.GetRevision();

					contact.ReadAsNeoObject( messageObject );

					savedRevision++;
					contact.SetRevision( savedRevision );

					contact.Modified();
					contact.CommitToDB();

					messageObject.writeInt( savedRevision );
				}
				else { // contact not found in the database
					Log( "Set contact failed, contact does not exist on server" );
					messageObject.writeInt( 1 );
				}
			}
			else { // not owned by requesting guy
				Log( "Set contact failed, contact not locked by " + messageObject.GetSocket().getInetAddress().getHostAddress() );
				messageObject.writeInt( 2 );
			}
		}
		else { // no lock held for this contact
			Log( "Set contact failed, contact not locked by " + messageObject.GetSocket().getInetAddress().getHostAddress() );
			messageObject.writeInt( 2 );
		}

		GetServer().ContactsChanged();
	}

	public void SetAlarm( OTPMessage messageObject )
		throws IOException
	{
		String alarmID = messageObject.readString();

		Log( "Set alarm " + alarmID + " received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1 );

		OTPAlarm alarm = GetAlarmByUniqueID( alarmID ); // get alarm out of database.

		if ( alarm != null ) {
			messageObject.writeInt( 0 );
			int savedRevision = alarm.GetRevision();

			alarm.ReadAsNeoObject( messageObject );

			savedRevision++;
			alarm.SetRevision( savedRevision );
			alarm.CommitToDB();

			messageObject.writeInt( savedRevision );
		}
		else { // alarm went away on the server
			Log( "Set alarm failed, alarm does not exist on server" );
			messageObject.writeInt( 1 );
		}

		GetServer().AlarmsChanged();
	}

	public void GetServerNameList( OTPMessage messageObject )
		throws IOException
	{
		Log( "Get name list received from " + messageObject.GetSocket().getInetAddress().getHostAddress() );

		messageObject.writeInt( 1);

		int numNames = 0;

		String serverName = GetServer().GetServerName();

		String selectStatement = "select count(*) from " + OTPUser.GetOTPUserTableName() + " where visible = 1 and serverName = '" + serverName + "'";

		try {
			Statement statement = m_dbConnection.createStatement();
			if ( statement.execute( selectStatement )) {
				ResultSet rs = statement.getResultSet();
				if ( rs.next() ) {
					numNames = rs.getInt( 1 );
				}
			}
			else {
				numNames = 0;
			}
		}
		catch ( Exception e ) {
			numNames = 0;
		}

		if ( !GetServer().Done() ) {
			OTPMessage messageBuffer = new OTPMessage();

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			messageBuffer.SetOutStream( new DataOutputStream( byteStream ) );

			// Each user entry carries three properties:
			// ) user name
			// ) user messaging address
			// ) user type

			messageBuffer.writeInt( 0 );
			messageBuffer.writeInt( 0 );

			messageBuffer.writeInt( 24 ); // neo obj size (just header)
			messageBuffer.writeInt( 0x6c697374 ); // 'list'
			messageBuffer.writeInt( numNames ); // number of names in the list
			messageBuffer.writeInt( 0 );
			try {
				OTPUserIterator e = new OTPUserIterator( this );
				while ( e.hasMoreElements() && !GetServer().Done() ) {
					OTPUser user = (OTPUser)e.nextElement();

					String userName = user.GetUserName();
					String mailAddress = user.GetMailAddress();
					String userType = user.GetUserTypeClient();

					messageBuffer.writeInt( 0x7265636f ); // 'reco'

					int userNameLength = userName.length();
					int userNamePad = userNameLength % 2;
					userNameLength += userNamePad;

					int mailAddressLength = mailAddress.length();
					int mailAddressPad = mailAddressLength % 2;
					mailAddressLength += mailAddressPad;

					int dataSize = 48 + userNameLength + mailAddressLength;

					messageBuffer.writeInt( 48 + userNameLength + mailAddressLength ); // size of remaining values

					messageBuffer.writeInt( 3 ); // number of properties in the entry
					messageBuffer.writeInt( 0 );

					messageBuffer.writeInt( 0x706e616d ); // 'pnam' - user name
					messageBuffer.writeInt( 0x54455854 ); // 'TEXT'

					messageBuffer.writeInt( userName.length() ); // value
					messageBuffer.write( userName.getBytes() );
					if ( userNamePad > 0 ) {
						messageBuffer.writeByte( (byte)0 );
					}

					messageBuffer.writeInt( 0x49746d74 ); // user type
					messageBuffer.writeInt( 0x656e756d ); // 'enum'

					messageBuffer.writeInt( userType.length() ); // value
					messageBuffer.write( userType.getBytes() );

					messageBuffer.writeInt( 0x4d61694c ); // 'MaiL' - mail address
					messageBuffer.writeInt( 0x54455854 ); // 'TEXT'

					messageBuffer.writeInt( mailAddress.length() ); // value
					messageBuffer.write( mailAddress.getBytes() );
					if ( mailAddressPad > 0 ) {
						messageBuffer.writeByte( (byte)0 );
					}


				}
				e.close();
			}
			catch ( Exception e ) {
				OTPUtils.Log( "Error gathering names summary: " + e );
			}

			if ( !GetServer().Done() ) { // check for abort *again* incase the gather process aborted (possibly we got a bad result from that function)
				messageObject.writeInt( 0x6c697374 ); // send the encoded objects
				messageObject.writeInt( byteStream.size() );
				messageObject.write( byteStream.toByteArray() );
			}
		}
	}

	public void GetInOutBoardList( OTPMessage messageObject )
		throws IOException
	{
		try {
			messageObject.writeInt( 1 );

			// in/out board list is always empty:
			messageObject.writeInt( 0x6e756c6c ); // 'null' chunk id

			messageObject.writeInt( 0 );
		}
		catch ( IOException ioe ) {
			throw ioe;
		}
	}

	public void DoOEMUpdate( OTPMessage messageObject )
		throws IOException
	{
		OTPMessage messageBuffer = new OTPMessage(messageObject);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		messageBuffer.SetOutStream( new DataOutputStream( byteStream ) );

		int eventsFound = 0;

		try {
			OTPEventIterator events = new OTPEventIterator( this, false, true );
			while ( events.hasMoreElements() ) {
				// lock the event database:
				LockEvents( true );
				OTPEvent event = (OTPEvent)events.nextElement();

				// reset the reconciled flag and save the event:
				event.SetReconciled( (short)0 );
				event.CommitToDB();

				// unlock the event database
				UnlockEvents();

				// write deleted flag and event:
  			  if (event.GetCustom1().length() > 0)
	   		  {
					short deleteFlag = (short)( event.IsDeleted() ? 1 : 0 );
					messageBuffer.writeShort( deleteFlag );

					event.WriteAsOEMObject( messageBuffer );
					eventsFound++;
				} 
   		}
		}
		catch ( Exception e ) {
			OTPUtils.Log( "Error gathering events update: " + e );
		}

		messageObject.writeInt( eventsFound );
		messageObject.write( byteStream.toByteArray() );
	}

	public Vector GetContacts( String usernames, boolean bIncludeDeleted, boolean bForWeb )
		throws IOException
	{
		String serverName = GetServer().GetServerName();
		
		Vector nameList = new Vector();
		StringTokenizer st = new StringTokenizer( usernames, "\t" );
		while ( st.hasMoreTokens() ) {
			nameList.addElement( new String( st.nextToken() + "@" + serverName ) );
		}
		
		Vector result = new Vector();
		
		try {
			if ( bForWeb ) {
				OTPContactIterator ci = GetOTPContactIterator( nameList );
				while ( ci.hasMoreElements() && !GetServer().Done() ) {
					IDNameElement contactInfo = ci.nextIDNameElement();
					result.addElement( contactInfo );
				}
			}
			else {
				OTPContactIterator ci = GetOTPContactIterator( nameList, 0, bIncludeDeleted );

				while ( ci.hasMoreElements() && !GetServer().Done() ) {
					OTPContact contact = (OTPContact) ci.nextElement();
					result.addElement( contact );
				}
			}
		}
		catch ( Exception e ) {
			Log( "Error getting contacts " + e.toString() );
		}

		return result;
	}

	public OTPUserMessage GetUserMessageByUniqueID( int id )
	{
		OTPUserMessage result = null;
		
		OTPUserMessage message = new OTPUserMessage();
		message.SetUniqueID( id );
		message.ReadFromDB();

		if (message.InDB()) {
			result = message;
		}

		return result; 
	}

	public OTPUser GetUserByUniqueID(String userid, boolean bFull)
	{
		OTPUser result = null;

		try {
			LockUsers(false);

			String selectStatement = 
				"select * from " + OTPUser.GetOTPUserTableName() + 
				" where id = ?";

			PreparedStatement stmt = m_dbConnection.prepareStatement(selectStatement);
			stmt.setString(1, userid);
				
			if (stmt.execute())
			{
				ResultSet rs = stmt.getResultSet();

				if (rs.next()) {
					result = new OTPUser();
					if (bFull) {
						result.SetContents(rs);
					}
					else {
						result.SetMainContents(rs);
					}
				}
			}
		}	
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			UnlockUsers();
		}							 

		return result;
	}

}
