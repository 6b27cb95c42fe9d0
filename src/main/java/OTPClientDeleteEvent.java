import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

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
 * Class: OTPClientDeleteEvent
 * Extension of PostableFrame
 *
 * OTPClientDeleteEvent extends the PostableFrame class in the w3c toolkit.  
 * This is a frame which is registered with the server and handles event
 * delete requests from the web client.
 * 
 * The handler is also responsible for resetting the client's idle timer.
 * If the session is invalid, it will create a session expired error page.
 * 
 * Else it will perform a delete event or delete recurrence, depending on
 * the value of the variable "recurcode".
 *
 */

public class OTPClientDeleteEvent extends PostableFrame {
	/**
	 * Index of the "name" attribute in the attribute registry; it stays -1 until the static block
	 * below has registered it.
	 */
	protected static int ATTR_NAME = -1; 
	static {
		Class c = null;
		Attribute a = null;
		try {
			// The class is looked up by its simple name, so it has to stay in the default package;
			// if the lookup fails, the whole process exits.
			c = Class.forName("OTPClientDeleteEvent"); 
		} 
		catch (Exception ex) { 
			ex.printStackTrace();
				System.exit(1);
		}

		// Declares an editable string attribute "name" with no default; the index returned by the
		// registry is kept in ATTR_NAME.
		a = new StringAttribute("name", null, Attribute.EDITABLE);  
		ATTR_NAME               = AttributeRegistry.registerAttribute(c, a);
	}

	/** Contructs a form to Post a notification message */
	protected final HtmlGenerator generateNotificationForm(ClientSession session, OTPUserMessage message) {
		// Builds a DOM from the session and the message and renders it with notification.xsl under
		// the server root. Errors go into the page instead of being thrown, so the caller always
		// gets a generator.
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
		g.emitBODYTag(false);
		try {
			File xslFile = new File(getServer().getRootDirectory(), 
					"WWW/otweb/notification.xsl");
			NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(session, message,
					"send", false);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();	                     
			Document responseXML = myBuilder.newDocument();
			notifyDialogGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);		
		} catch (IOException e) {
			g.append("Error, notification xsl file not found");
		} catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());                    
		}
		return g;
	}

	/**
	 * Overide the normal get request to enable it to handle parameters in the URL.
	 * Form data will never be passed into a get.
	 * @throws ProtocolException
	 */
	public Reply get(Request request) throws ProtocolException {
		try{                
			Reply reply = createDefaultReply(request, Reply.OK);
			String query = request.getQueryString();
			InputStream in = new StringBufferInputStream(query);
			URLDecoder data       = new URLDecoder(in, getOverrideFlag());
			data.parse();
			String encodedID = data.getValue("session");
			String eventID = data.getValue("id");
			String date = data.getValue("date");
			String recurcode = data.getValue("recurcode");
			// The session ID arrives encoded in the query and is decoded before the lookup.
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if(curSession!=null) {
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
				// The idle timer is reset before the event and permission checks, so a denied or
				// failed delete still counts as activity.
				curSession.KeepActive();				
				OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventID);
				if(event!=null && !event.IsDeleted()) {
					OTPUser eventOwner = event.GetEventCreator();
					// Rights come from what the event's creator shares with the session user by
					// name, and CanEditEvents also governs deletion.
					OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(eventOwner.GetName(),
							new OTPName(curSession.GetUsername(), ""));
					if(privs.CanEditEvents()) {
						Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
						SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
						clientDateTimeFormat.setCalendar(clientCal);
						// unless deleting all occurrences, use the occurrence date the client sent
						if(!(recurcode.equals("all"))) {
							// The date is parsed in the client's time zone. The pattern is a month
							// abbreviation, day and year, a literal T, then 12-hour time with an
							// AM/PM marker.
							Date occurDate = clientDateTimeFormat.parse(date);
							clientCal.setTime(occurDate);
							Date start = event.GetEventStart();
							Date end = event.GetEventEnd();
							Calendar otherClientCal = Calendar.getInstance(curSession.GetTimeZone());
							otherClientCal.setTime(start);
							// Moves the series' start hour and minute onto the occurrence day,
							// both read in the client zone. For example, a 9:00 PM occurrence time
							// on a series starting at 10:15 gives 10:15 on that day. Seconds are
							// zero because the pattern has none.
							clientCal.set(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.set(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));				
							start = clientCal.getTime();							
							clientCal.setTime(occurDate); // to reset back to occurrence day
							otherClientCal.setTime(end);
							clientCal.set(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
							clientCal.set(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
							end = clientCal.getTime();							
							// recurcode says delete this occurrence only or this and all later occurrences
							if(!(recurcode.equals("one"))) { // this and all later occurrences
								// edit event's repeat until so event ends on the day before this occurrence
								// subtract one day from the occurrence end to get new "repeatuntil" date
								Calendar newRepeatUntilCal = Calendar.getInstance(curSession.GetTimeZone());
								// Calendar.add in the client zone keeps the wall-clock time across
								// a daylight-saving change. An occurrence ending at 11:00 on day D
								// repeats until 11:00 on day D-1.
								newRepeatUntilCal.setTime(end);
								// add -1 returns one day prior to the occurrence end
								newRepeatUntilCal.add(Calendar.DATE, -1);
								event.GetRecurringInfo().m_RepeatUntil = newRepeatUntilCal.getTime();
								Enumeration ee = event.GetRecurringInfo().m_exceptions.elements();
								while(ee.hasMoreElements()) { 
									Date exceptDate = (Date)ee.nextElement();
									// if exception is later than last time added 24 hours of milisec, then remove exception
									if(exceptDate.getTime() > (event.GetEventLastTime().getTime() + 86400000L)) {   	  
										event.RemoveException(exceptDate);								
									}
								}								
							}
							else { // put in exceptions for this occurrence only
								// keep original for other occurrences																
								event.AddException(start);								
							}
							// Revision, modifier and modified date change only on the two
							// partial-delete paths. A whole-event delete goes through DeleteEvent
							// instead.
							event.SetRevision(event.GetRevision() + 1);						
							event.Modified();
							event.SetEventModifiedBy(sessionUser);
							Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
							event.SetModifiedDate(curCal.getTime());
							event.CommitToDB();
						}
						else { // delete the whole event
							// Only deletion of the whole event is logged.
							OTPUtils.Log("User " + curSession.GetUsername() + " at " + 
									curSession.GetIPAddress() + " deleting an event: " +
									event.GetContents());
							OTPServer.GetServer().DeleteEvent(event);
						}
						// All three change signals fire after every kind of delete.
						OTPServer.GetServer().EventsChanged();
						OTPServer.GetServer().AlarmsChanged();
						OTPServer.GetServer().ContactsChanged();
						// The notification form appears only when the session asks for
						// notifications and someone other than the deleting user attends: more
						// than one attendee, or exactly one who is not the session user.
						if(curSession.Notify() && 
								(event.GetEventAttendees().size() > 1 || 
										((event.GetEventAttendees().size() == 1) && !(event.ContainsAttendee(sessionUser))))) {
							String recips = event.GetMessageRecipients();
							String theMessage = event.GetMessage("deleted", curSession.GetTimeZone());
							OTPUserMessage newMessage = new OTPUserMessage();
							newMessage.SetSender(sessionUser.GetPathName());
							newMessage.SetRecipients(recips);
							newMessage.SetSubject(event.GetEventName());
							newMessage.SetMessage(theMessage);
							reply.setStream(generateNotificationForm(curSession, newMessage));
						}
						else {
							OTPHtmlGenerator g = new OTPHtmlGenerator("Event Deleted");
							File inf = new File(getServer().getRootDirectory(), 
									"WWW/otweb/deleteeventsuccess.html");
							String template = OTPUtils.StringFromFile(inf);
							g.append(template);
							reply.setStream(g);
						}						
					}
					else {
						// A permission refusal is sent with an OK status and an error page, not an
						// HTTP error.
						HtmlGenerator g = 
							new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
						g.emitBODYTag(false);
						g.append(eventOwner.GetUserName() + " has not given you permission to delete this event.");
						reply.setStream(g);
					}
				}
				else { // event is null or deleted, send message
					HtmlGenerator g = 
						new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
					g.emitBODYTag(false);
					g.append("Event does not exist on server, please close this dialog and refresh your view.");
					reply.setStream(g);
				}
			}
			else {
				HtmlGenerator g = 
					new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}
			reply.setNoCache();
			return reply;
		}
		catch (URLDecoderException e) {
			// Decode, read and occurrence-date parse failures become a 400 thrown as
			// HTTPException. Any other exception becomes a 500 page with the exception text
			// escaped.
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);
		}
		catch (IOException e) {
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);
		}
		catch (ParseException e) {
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request: unable to parse form data.");
			throw new HTTPException(error);
		}
		catch (Exception e) {
			Reply reply = createDefaultReply(request, Reply.INTERNAL_SERVER_ERROR);
			HtmlGenerator g = 
				new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.appendAndEscape(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

	/**
	 * Posted form data is ignored here; the reply is always an empty page.
	 */
	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, Reply.OK);

		HtmlGenerator g = new HtmlGenerator("OTP Web Client");
		g.emitBODYTag(false);
		
		reply.setStream(g);
		reply.setNoCache();
		return reply;
	}
}
