/*
 * Shows a search dialog and runs the posted event or contact search, as a Jigsaw frame. get
 * decodes the URL query, checks the session, stores the dialog's initial start, end and default
 * selection in fields and renders the dialog by filling a DOM document and transforming it with an
 * XSL file. handle decodes the posted form, chooses the search type, builds EventSearchParams and
 * ContactSearchParams, queries the database into m_findResult and lets generateReply render it.
 * Both entry points are synchronized because they share the instance fields that generateForm and
 * generateReply read, and those fields must be set before either generator runs.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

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
 * Class: OTPClientFind
 * Extension of PostableFrame
 *
 * OTPClientFind extends the PostableFrame class in the w3c toolkit.  
 * This is a frame which is registered with the server, shows the find dialog
 * and handles the posted find form of the web client.
 * 
 * The search is either an event search or a contact search, depending on
 * the "findselect" value of the form.
 *
 */

public class OTPClientFind extends PostableFrame {
	/**
	 * Index of the "name" attribute in the AttributeRegistry; it stays -1 until the static block
	 * below registers it.
	 */
	protected static int ATTR_NAME = -1; 
	static {
		Class c = null;
		Attribute a = null;
		try {
			// Looks the class up by its simple name; if that lookup fails the process exits with
			// status 1, so registration never runs with a null class.
			c = Class.forName("OTPClientFind"); 
		} 
		catch (Exception ex) { 
			ex.printStackTrace();
				System.exit(1);
		}

		// Registers an editable string attribute called "name" with a null default for this frame
		// class.
		a = new StringAttribute("name", null, Attribute.EDITABLE);  
		ATTR_NAME               = AttributeRegistry.registerAttribute(c, a);
	}

	/** Current client session */
	protected ClientSession m_session = null;

	/** Action string for event based form */
	protected String m_eventAction = "/otweb/OTPClientFind";

	/** Initial start date passed into the find dialog */
	protected String m_start = "";

	/** Initial end date passed into the find dialog */
	protected String m_end = "";

	/** Default search selection passed into the find dialog */
	protected String m_select = "";

	/**
	 * Result of the most recent search; handle sets it and generateReply reads it, so it is shared
	 * by every request to this frame.
	 */
	protected FindResult m_findResult;

	/**
	 * Search type from the form: 1 for events, 2 for contacts; it picks the branch in both handle
	 * and generateReply.
	 */
	protected int m_searchIndex;

	/** Contructs the find dialog form */
	protected final HtmlGenerator generateForm(){
		// Builds an empty DOM document, lets FindDialogDisplayGenerator fill it from m_session,
		// m_start, m_end and m_select, then transforms it with finddialog.xsl; errors become text
		// in the page instead of exceptions.
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Search");
		g.emitBODYTag(false);
		try {
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/finddialog.xsl");
			FindDialogDisplayGenerator findDialogGen = new FindDialogDisplayGenerator(m_session, m_start, m_end, m_select);
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();	                     
			Document responseXML = myBuilder.newDocument();
			findDialogGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		} catch (IOException e) {
			g.append("Error, find dialog xsl file not found");
		} catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());                    
		}
		return g;
	}

	/**
	 * Renders m_findResult according to m_searchIndex; eventParams is only read for an event
	 * search, and the broad catches mean this method returns a page rather than throwing.
	 */
	protected HtmlGenerator generateReply(EventSearchParams eventParams) {
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Search Results");
		g.emitBODYTag(false);
		DocumentBuilderFactory myFactory;
		DocumentBuilder myBuilder;
		Document responseXML;
		try {
			myFactory = DocumentBuilderFactory.newInstance();
			myBuilder = myFactory.newDocumentBuilder();	                     
			responseXML = myBuilder.newDocument();
			if(m_searchIndex == 1) { // event search: report the results
				File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/findresults.xsl");
				FindResultsDisplayGenerator findResultsGen = new FindResultsDisplayGenerator(m_session, m_findResult,
						eventParams.searchString, eventParams.dateRange, eventParams.checkContacts);
				findResultsGen.CreateXML(responseXML);
				String response="See output file";
				XSLTHandler myHandler = new XSLTHandler();
				response = myHandler.Transform(responseXML, xslFile);            
				g.append(response);	
			}
			else { // contact search - put on found list for contact list viewer to handle
				// sort the found list before handing it to the contact list handler
				Object[] elementArray = m_findResult.m_foundList.toArray();
				Arrays.sort(elementArray);
				m_findResult.m_foundList.removeAllElements();
				m_findResult.m_foundList.addAll(Arrays.asList(elementArray));
				// The contact list handler takes the list and is flagged as holding search
				// results, and the success page below is then shown.
				m_session.GetContactListHandler().setList(m_findResult.m_foundList);
				m_session.GetContactListHandler().SetFoundList(true);
				File inf = new File(getServer().getRootDirectory(), "WWW/otweb/contactfindsuccess.html");
				String template = OTPUtils.StringFromFile(inf);

				g.append(template);
			}
		}
		catch (IOException e) {
			g.append("Error, find results xsl file not found");
		}
		catch (IteratorException e) {
			g.append("Error, cannot initialize found list");
		}
		catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());                    
		}
		catch (Exception e) {
			e.printStackTrace();
			g.append("Error, unable to complete find or report");
		}
		return g;
	}


	/**
	 * Overide the normal get request to enable it to handle parameters in the URL.
	 * Form data will never be passed into a get.
	 * @throws ProtocolException
	 */
	public synchronized Reply get(Request request) throws ProtocolException {
		try{                
			Reply reply = createDefaultReply(request, Reply.OK);
			String query = request.getQueryString();
			InputStream in = new StringBufferInputStream(query);
			URLDecoder data       = new URLDecoder(in, getOverrideFlag());
			data.parse();
			String encodedID = data.getValue("session");
			// Stored for generateForm, which passes them to the dialog as its initial dates and
			// default selection.
			m_start = data.getValue("startdate");
			m_end = data.getValue("enddate");
			m_select = data.getValue("defaultto");
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if(curSession!=null) 
			{
				// Resets the session's idle timer before the dialog is built.
				curSession.KeepActive();
				OTPServer.GetServer().GetUser(curSession.GetUsername());
				// Must be set before generateForm, which builds the dialog from m_session.
				m_session = curSession;
				reply.setStream(generateForm());
			}
			else {
				// No session for the decoded ID: the reply is an error page carrying the
				// session-expired content.
				HtmlGenerator g = 
					new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}
			// Marks the reply as not cacheable, so each dialog request reaches the server.
			reply.setNoCache();
			return reply;
		}
		catch (URLDecoderException e) {
			// Query decoding and reading failures become a 400 reply thrown as HTTPException; any
			// other exception becomes a 500 page showing the escaped exception text.
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);
		}
		catch (IOException e) {
			Reply error = request.makeReply(Reply.BAD_REQUEST);
			error.setContent("Invalid request: unable to read form data.");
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

	public synchronized Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, Reply.OK);
		try {
			// The posted form carries the session under "sessionid", unlike the "session" key read
			// in get.
			String sessionID = data.getValue("sessionid");
			String ID = SessionID.Decode(sessionID);
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if(curSession!=null)
			{
				OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
				m_session = curSession;
				// event = 1, contact = 2
				String searchFor = data.getValue("findselect");
				// A missing findselect falls back to an event search; a non-numeric value throws
				// NumberFormatException, which the last catch turns into a 500 page.
				if(searchFor != null) {
					m_searchIndex = Integer.parseInt(searchFor);
				}
				else {
					m_searchIndex = 1;
				}
				EventSearchParams eventParams = new EventSearchParams();
				// Starts false so contact criteria are read only for a contact search or when the
				// event form asks for linked events only.
				eventParams.checkContacts=false;
				ContactSearchParams contactParams = new ContactSearchParams();
				Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
				if(m_searchIndex == 1) {
					eventParams.attendeeList = new Vector<>();
					String attendees = data.getValue("attendeelist");
					// attendeelist is a semicolon-separated list of user names; StringTokenizer
					// skips empty tokens, so "a;;b" yields the two users a and b, each stored by
					// path name.
					StringTokenizer tokenString = new StringTokenizer(attendees, ";", false);
					while(tokenString.hasMoreTokens()) {
						String username = tokenString.nextToken();
						OTPUser name = OTPServer.GetServer().GetUser(username);
						eventParams.attendeeList.add(name.GetPathName());
					}
					// Parses in the client's time zone with a 12-hour clock: date text + "T" +
					// "09" + ":" + "30" + " " + "PM" gives "...T09:30 PM", which becomes 21:30
					// local time.
					SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
					clientDateFormat.setCalendar(clientCal);
					eventParams.searchString = data.getValue("searchfor");
					String startDate = data.getValue("startdate");
					String endDate = data.getValue("enddate");
					String startHour = data.getValue("starthour");
					String startMinute = data.getValue("startmin");
					String startTOD = data.getValue("starttod");
					String endHour = data.getValue("endhour");
					String endMinute = data.getValue("endmin");
					String endTOD = data.getValue("endtod");
					String eventStartStr = startDate + "T" + startHour + ":" + startMinute + " " + startTOD;
					String eventEndStr = endDate + "T" + endHour + ":" + endMinute + " " + endTOD;
					Date eventStart = clientDateFormat.parse(eventStartStr);
					Date eventEnd = clientDateFormat.parse(eventEndStr);
					eventParams.dateRange = new DateRange(eventStart, eventEnd);
					String description = data.getValue("description");
					// Checkbox fields count as checked when the key is present at all, whatever
					// its value.
					eventParams.checkDescription = description!=null;					
					String agenda = data.getValue("agenda");
					eventParams.checkAgenda = agenda!=null;					
					String custom = data.getValue("custom");
					eventParams.checkCustomFields = custom!=null;					
					String labelID = data.getValue("label");			
					// Label and keyword IDs must be integer strings; a bad value throws and yields
					// the 500 page.
					int lID = Integer.parseInt(labelID);
					eventParams.labelID = lID;
					String keywordID = data.getValue("keyword");
					int kID = Integer.parseInt(keywordID);
					eventParams.keywordID = kID;
					String checkContacts = data.getValue("linkedeventsonly");
					eventParams.checkContacts = (checkContacts!=null);
				}
				// Contact criteria are filled for a contact search, and also for an event search
				// restricted to events linked to contacts.
				if(m_searchIndex == 2 || eventParams.checkContacts) {
					contactParams.ownerList = new Vector<>();
					String names = data.getValue("ownerlist");
					StringTokenizer tokenString = new StringTokenizer(names, ";", false);
					while(tokenString.hasMoreTokens()) {
						String username = tokenString.nextToken();
						OTPUser name = OTPServer.GetServer().GetUser(username);
						contactParams.ownerList.add(name.GetPathName());
					}
					contactParams.searchString = data.getValue("searchforcontacts");
					contactParams.fieldNum = Integer.parseInt(data.getValue("searchin"));
					contactParams.compareIndex = Integer.parseInt(data.getValue("compare"));
					// For field 22 the search text is parsed as MM/dd/yyyy dates; compare index 5
					// means a range written "X..Y", split at the first ".." into X and Y.
					if(contactParams.fieldNum == 22) { // must parse out the date(s)
						String string1, string2="";
						if(contactParams.compareIndex == 5) { // it's a range
							// When the range text has no "..", indexOf returns -1 and substring
							// throws, which ends in the 500 page.
							int pos = contactParams.searchString.indexOf("..");
							string1 = contactParams.searchString.substring(0, pos);
							string2 = contactParams.searchString.substring(pos+2, contactParams.searchString.length());
						}
						else {
							string1 = contactParams.searchString;
						}
						SimpleDateFormat clientDateFormat = new SimpleDateFormat("MM/dd/yyyy");
						clientDateFormat.setCalendar(clientCal);
						contactParams.searchDate = clientDateFormat.parse(string1);
						// A second date is parsed only for a range; for other comparisons string2
						// stays empty and searchDate2 is left unset.
						if(string2.length() > 0) {
							contactParams.searchDate2 = clientDateFormat.parse(string2);
						}
					}
					String categoryID = data.getValue("category");
					int cID = Integer.parseInt(categoryID);
					contactParams.categoryID = cID;
					// Created and modified dates use a date-only format, read in the client's time
					// zone like the others.
					SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
					clientDateFormat.setCalendar(clientCal);
					contactParams.createdOn = clientDateFormat.parse(data.getValue("createddate"));
					contactParams.createdDateCompare = Integer.parseInt(data.getValue("createddatecompare"));
					contactParams.modifiedOn = clientDateFormat.parse(data.getValue("modifieddate"));
					contactParams.modifiedDateCompare = Integer.parseInt(data.getValue("modifieddatecompare"));

				}

				// An event search passes both parameter sets so linked-contact criteria can take
				// part; a contact search passes only the contact criteria with false.
				if(m_searchIndex == 1) {

					m_findResult = OTPServer.GetServer().GetDBAccess().FindEvents(
							sessionUser.GetName(),
							eventParams,
							contactParams);
				}
				else {
					m_findResult = OTPServer.GetServer().GetDBAccess().FindContacts(sessionUser.GetName(), contactParams, false);
				}
				// generateReply reads m_findResult and m_searchIndex, which were set just above.
				reply.setStream(generateReply(eventParams));
			}
			else {
				HtmlGenerator g = 
					new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}			
		}
		catch(ParseException pe) {
			// Date parse errors in the posted form give a 500 page with the escaped message, not
			// the 400 reply get uses.
			reply = createDefaultReply(request, Reply.INTERNAL_SERVER_ERROR);
			HtmlGenerator g = 
				new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.appendAndEscape(pe.toString());
			reply.setStream(g);
		}
		catch(Exception e) {
			reply = createDefaultReply(request, Reply.INTERNAL_SERVER_ERROR);
			HtmlGenerator g = 
				new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.appendAndEscape(e.toString());
			reply.setStream(g);
		}
		// Every reply from handle, including error pages, is marked not cacheable.
		reply.setNoCache();
		return reply;
	}

}
