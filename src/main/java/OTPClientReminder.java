/*
 * Serves a reminder page for a web client's alarm and processes the snooze or dismiss choice
 * posted back from it. A GET finds the session from the decoded "session" parameter. If the named
 * alarm belongs to that session's user, it stores the session and alarm in m_session and m_alarm
 * and renders the form by building an XML document and transforming it with reminder.xsl.
 * Otherwise it answers with a template naming the next alarm due within ten minutes. A POST
 * updates or removes the alarm, then answers with the same template, and both paths return a
 * session-expired page when the session lookup yields null.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

/**
 * Frame for handling the webclient reminder form.
 */
public class OTPClientReminder extends PostableFrame
{

   /**
    * Session whose user owns m_alarm; get or handle sets it just before generateForm or the snooze
    * and dismiss logic reads it.
    */
   protected ClientSession m_session = null;
   protected String m_eventAction = "/otweb/OTPClientReminder";  
   /**
    * Alarm the current request works on; handle resets it to null when the alarm is scheduled for
    * a different user.
    */
   protected OTPAlarm m_alarm = null;
   /**
    * Index the attribute registry returns for the "name" attribute; it stays -1 until the static
    * initializer runs.
    */
   static protected int  ATTR_NAME   = -1;

   static {
    Class frameClass = null;
    Attribute attribute = null;
    try {
        // The class is looked up by its bare name, which matches because it is declared without a
        // package; if the lookup fails the process exits, since the attribute cannot be registered
        // without the class.
        frameClass = Class.forName("OTPClientReminder");
    } catch (Exception ex) {
        ex.printStackTrace();
        System.exit(1);
    }
	attribute = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, attribute);
   }

   /**
    * Build the reminder form for the current alarm.
    */
	protected final HtmlGenerator generateForm()
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Reminder");			
		g.emitBODYTag(false);
		try
		{				
	        File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/reminder.xsl");	
			ReminderDialogDisplayGenerator reminderDialogGen = new ReminderDialogDisplayGenerator(m_session, m_alarm);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
	    	// The display generator fills this empty DOM document from m_session and m_alarm, so
	    	// both fields must be set before generateForm is called; get sets them inside its
	    	// synchronized block.
	    	Document responseXML = myBuilder.newDocument();
	    	reminderDialogGen.CreateXML(responseXML);						
			XSLTHandler myHandler = new XSLTHandler();
	    	String response = myHandler.Transform(responseXML, xslFile);							
			g.append(response);					
		}
		catch (IOException e)
		{
			// An IOException raised while building or transforming is reported as text inside the
			// page, and the reply keeps its status.
			g.append("Error, reminder xsl file not found");
		}
		catch (ParserConfigurationException pce)
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}
		return g;
	}


   /**
    * Construct reply for update
    */
   protected HtmlGenerator generateReply(String filename, String alarmID, String due)
   {
	  OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Reminder");			
	  g.emitBODYTag(false);
	  try {
		  File file = new File(getServer().getRootDirectory(), "WWW/otweb/" + filename);
		  String template = OTPUtils.StringFromFile(file);
		  // The |[alarmid]| and |[alarmdue]| placeholders receive the values passed in, which are
		  // empty strings when no alarm is due.
		  template = OTPUtils.ReplaceToken(template, "|[alarmid]|", alarmID) ;
		  template = OTPUtils.ReplaceToken(template, "|[alarmdue]|", due) ;
		  g.append(template);
      } catch (IOException e) {
	      g.append("Error, " + filename + " file not found");
      } 
      return g;
   }

   /**
    * Handle a GET request.
    * @param request The HTTP request to handle
    * @return The HTTP reply to send back.
    */
   public Reply get(Request request)
       throws ProtocolException
   {
      try {
         // The reply starts as 200; the session-expired branch keeps that status and only the
         // catch blocks replace it.
         Reply reply = createDefaultReply(request, 200);
         String query = request.getQueryString();
         // The query string is wrapped in a stream so the form decoder can parse GET parameters
         // the same way it parses posted data.
         InputStream in = new StringBufferInputStream(query);
         URLDecoder data = new URLDecoder(in, getOverrideFlag());
         data.parse();
         String encodedID = data.getValue("session");
 	     String alarmID = data.getValue("alarmid");
 	     HtmlGenerator g = null;
 	     String filename = "";
         String ID = SessionID.Decode(encodedID);
         request.getClient();
         ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
         if (curSession != null) {
        	 curSession.KeepActive();
	 	     OTPServer.GetServer().GetUser(curSession.GetUsername());
	 	     OTPAlarm theAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
	         // The form is shown only when the alarm's scheduled-for user equals the session's
	         // user; an unknown id, or another user's alarm, takes the fallback branch instead.
	         if (theAlarm != null && theAlarm.GetScheduledFor().equals(curSession.GetUsername())) {		            
	            // Holding the frame's monitor keeps handle, which is synchronized on the same
	            // object, from overwriting m_session and m_alarm between these assignments and
	            // generateForm reading them.
	            synchronized (this) {
	               m_session = curSession;
	               m_alarm = theAlarm;
				   reply.setStream(generateForm());
	            }
	         }
	         else {
	        	// alarm not found: look for the next alarm that is due
	        	filename = "checkingalarms.html";
	 	        // The search window runs from now in the client's time zone to ten minutes later;
	 	        // for example, at 9:55 the range is 9:55 to 10:05.
	 	        Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
	 	        Date from = clientCal.getTime();
	 	        clientCal.add(Calendar.MINUTE, 10);  // look at the next 10 minutes
	 	        Date to = clientCal.getTime();	 	        
	 	        DateRange range = new DateRange(from, to);
	 	        OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue(range, curSession.GetUsername());
	 	        alarmID = "";
	 	        String alarmDue = "";
	 	        if (dueAlarm != null) {
	 	        	alarmID = dueAlarm.GetUniqueID();
	 	        	// The due time is sent as a decimal string of epoch milliseconds, taken from
	 	        	// the alarm's next alarm time.
	 	        	alarmDue = Long.toString(dueAlarm.GetNextAlarmTime().getTime());
	 	        }
				reply.setStream(generateReply(filename, alarmID, alarmDue));	            
            }            
         }	
	     else {
			// session expired: write out an error page
			g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());			
			g.append(response);
			reply.setStream(g);
	     }
         // Every reply that get returns normally is marked no-cache, so each poll reaches the
         // server.
         reply.setNoCache();
         return reply;
      } catch (URLDecoderException e) {
         /* the client has sent undecodable form data,
            return an HTTP 400 (BAD REQUEST) */
         Reply error = request.makeReply(400);
         error.setContent("Invalid request:unable to decode form data.");
         throw new HTTPException(error);
      } catch (IOException e) {
         Reply error = request.makeReply(400);
         error.setContent("Invalid request: unable to read form data.");
         throw new HTTPException(error);
      } catch (Exception e) {
         // Any other failure, including one from session decoding or the database, becomes a 500
         // page that shows the exception text.
         Reply reply = createDefaultReply(request, 500);
         HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		 g.emitBODYTag(false);
		 g.append(e.toString());
		 reply.setStream(g);
		 reply.setNoCache();
		 return reply;
		 }
      }

   /**
    * Handle posted form data.
    * @param request The HTTP request to handle
    * @param data The posted data.
    * @return The HTTP reply to sent back.
    */
   public synchronized Reply handle(Request request, URLDecoder data)
   {
      Reply reply = createDefaultReply(request, 200);
	  HtmlGenerator g = null;
	  try {
         // The posted form uses "sessionid" where the GET query uses "session".
         String sessionID = data.getValue("sessionid");
		 String alarmID = data.getValue("alarmid");
	  	 String response = data.getValue("Choice");
	  	 String filename = "";
         String ID = SessionID.Decode(sessionID);
         ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
		 if (curSession != null) {
		     m_session = curSession;
		     OTPServer.GetServer().GetUser(curSession.GetUsername());
		     m_alarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);;
		     if (m_alarm != null && !m_alarm.GetScheduledFor().equals(curSession.GetUsername()))
		         m_alarm = null;	// another user's alarm is left alone
		     if (m_alarm != null) {
			     if (response.equals("Snooze")) {
			        Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
			        String snoozeDays = data.getValue("alarmdays");
			        String snoozeHours = data.getValue("alarmhours");
			        String snoozeMins = data.getValue("alarmminutes");
			        // The snooze length is counted in minutes; for example, 1 day, 2 hours and 30
			        // minutes gives 1440 + 120 + 30 = 1590. A missing or non-numeric field throws,
			        // and the outer catch turns that into a 500 reply.
			        int addMinutes = Integer.parseInt(snoozeDays) * 24 * 60 + Integer.parseInt(snoozeHours) * 60 + Integer.parseInt(snoozeMins);
			        // The snooze counts from the current time in the client's zone, not from the
			        // alarm's previous time.
			        clientCal.add(Calendar.MINUTE, addMinutes);
			        m_alarm.SetNextAlarmTime(clientCal.getTime());
			        m_alarm.Revised();
			        m_alarm.CommitToDB();				    				    				    
				 }
			     else { // move the alarm to the next occurrence or remove it
				     // Any choice other than "Snooze" is handled as a dismissal.
				     OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(m_alarm.GetScheduledForItem());				     
				     if ( theEvent != null) {
				    	 if (theEvent.GetRecurringInfo().DoesRepeat()) {				    		 
				    		 if (m_alarm.SetNextAlarmTime(theEvent ) ) {
					    		 m_alarm.Revised();
						         m_alarm.CommitToDB();
				    		 }
				    		 else {
				    			 // When the event-based overload returns false, the alarm is
				    			 // removed exactly as for a non-repeating event: the alarm goes,
				    			 // the event's revision is incremented and committed, and
				    			 // EventsChanged is signalled.
				    			 m_alarm.RemoveFromDB();
	    	 				     theEvent.SetRevision(theEvent.GetRevision() + 1);
	    	 				     theEvent.CommitToDB();
	    	 				     OTPServer.GetServer().EventsChanged(); 
				    		 }
				    	 }
				    	 else {
		    				m_alarm.RemoveFromDB();
		    				theEvent.SetRevision(theEvent.GetRevision() + 1);
		    				theEvent.CommitToDB();
		    				OTPServer.GetServer().EventsChanged();   
				    	 }
				     }
				     else { // the event no longer exists
				    	// When the owning event no longer exists, only the alarm is removed and no
				    	// event change is signalled.
				    	m_alarm.RemoveFromDB();
				     }
			     }
				 // This is signalled after every change to an alarm the user owns, whether
				 // snoozed, advanced or removed.
				 OTPServer.GetServer().AlarmsChanged();
				 filename = "checkingalarms.html";
			 }
			 else {
				 // For an unknown or foreign alarm, a snooze request gets the missing-alarm page
				 // and any other choice continues as if it succeeded.
				 if (response.equals("Snooze")) 
					 filename = "missingalarm.html";
				 else
					 filename = "checkingalarms.html";
			 }
			 // check due for more alarms.
			 Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
			 SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
			 clientDateFormat.setCalendar(clientCal);
			 Date from = clientCal.getTime();
			 clientCal.add(Calendar.MINUTE, 10);  // look at the next 10 minutes
			 Date to = clientCal.getTime();
			 DateRange range = new DateRange(from, to);
			 // This uses the same ten-minute window as get, so the page after a choice names the
			 // next alarm due.
			 OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue(range, m_session.GetUsername());
			 alarmID = "";
			 String alarmDue = "";
			 if (dueAlarm != null) {
				alarmID = dueAlarm.GetUniqueID();
				alarmDue = Long.toString(dueAlarm.GetNextAlarmTime().getTime());
			 }
			 reply.setStream(generateReply(filename, alarmID, alarmDue));
         }
		 else {
			// session expired: write out an error page
			g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
			g.append(response);
			reply.setStream(g);
		 }
      } catch (Exception e) {
         // Any exception replaces the reply with a 500, and the message is escaped before it goes
         // into the page.
         reply = createDefaultReply(request, 500);
		 g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		 g.emitBODYTag(false);
		 g.appendAndEscape(e.toString());
		 reply.setStream(g);
      }
      // No-cache is set on every reply handle returns, the 500 reply included.
      reply.setNoCache();
      return reply;
   }

}
