/*
 * Answers a posted contact search from the web client. It turns the form fields into a
 * ContactSearchParams, runs the database find, and returns the hits as an XML "foundlist"
 * document. The session comes from the decoded "session" field. Owners are the session's
 * contact-view names with "@" and the server name added, and for field 22 one or two dates are
 * parsed as MM/dd/yyyy in the session's time zone. The hits are sorted, and each contact that
 * loads is written as a "contact" element with a "mayview" flag taken from sharing permissions. An
 * unknown session gets the session-expired page, and any exception that escapes becomes a 500 HTML
 * reply.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

public class OTPClientFindContacts extends PostableFrame {
    /**
     * Index that the static block gets back from the attribute registry; it is -1 until
     * registration succeeds.
     */
    protected static int ATTR_NAME;
    /**
     * Set on each request that has a valid session; as an instance field it keeps whichever
     * request set it last.
     */
    protected ClientSession m_session = null;
	protected String m_browserName;

    /**
     * Builds an HTML page titled "Found Contacts" around msg; get passes null, so a plain GET
     * gives an empty page.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Found Contacts");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /**
     * Entry point for posted searches; every result, including errors, is returned as a Reply
     * rather than thrown.
     */
    public Reply handle(Request request, URLDecoder data) {
		try {
			m_browserName = request.getUserAgent();

			Reply reply = createDefaultReply(request,200);
			
			// get session and verify
			String encodedID = data.getValue("session");
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer()
				.GetWebClientManager().GetSession(ID);
			// A null session means the decoded id is unknown or has expired, so the else branch
			// sends the expired page instead.
			if (curSession != null) {
				// This user is the one named to the find and the one checked against each private
				// contact's sharing slip.
				OTPUser sessionUser =OTPServer.GetServer().GetUser(curSession.GetUsername());
				curSession.KeepActive(); // mark time
				m_session = curSession;

				// The reply body is XML, so the generator is given the text/xml MIME type.
				OTPHtmlGenerator g = new OTPHtmlGenerator("Found Contacts",MimeType.TEXT_XML);
				g.emitBODYTag(false);
				
				// start with empty criteria
				ContactSearchParams contactParams = new ContactSearchParams();
				// owners are the names in the contact view
				contactParams.ownerList = new Vector();
				// get our name more complete
				String serverName = OTPServer.GetServer().GetServerName();
				// need to add @servername to each not currently
				Enumeration vc = curSession.GetNamesInContactView().elements();
				// Each view name is qualified with the server, e.g. "ann" on server "srv" becomes
				// "ann@srv".
				while (vc.hasMoreElements()) {
					String name = (String)vc.nextElement();
					contactParams.ownerList.add(new 
						String(name + "@" + serverName));
				}
				// now finish criteria
				contactParams.searchString = data.getValue("searchfor");
				// A missing or non-numeric "searchin" or "compare" makes parseInt throw, and the
				// outer catch answers 500.
				contactParams.fieldNum = Integer.parseInt(data.getValue("searchin"));
				contactParams.compareIndex = Integer.parseInt(data.getValue(
					"compare"));	
				// no created or modified dates
				contactParams.createdDateCompare = 0;
				contactParams.modifiedDateCompare = 0;

				// div up date string params if date search
				if (contactParams.fieldNum == 22 ) {
					String string1 = "";
					String string2 = "";
					// For the between comparison the text is split on "..", with both dots escaped
					// because split takes a regex; "A..B" gives "A" and "B". Text with no ".."
					// yields a single element, so strings[1] throws and ends in the 500 reply.
					if (contactParams.compareIndex == 5) {//between
						String[] strings = contactParams.searchString.split("\\.\\.");
						string1 = strings[0];
						string2 = strings[1];
					}
					else
						string1 = contactParams.searchString;
					// if last mod need date object conversion
					if (contactParams.fieldNum == 22) {
						// date search - use save format
						SimpleDateFormat clientDateFormat = 
							new SimpleDateFormat("MM/dd/yyyy");
						// The format uses the session's time zone, so dates are read as local
						// dates for that client.
						Calendar clientCal = Calendar.getInstance(
							curSession.GetTimeZone());
						clientDateFormat.setCalendar(clientCal);
						// A date that doesn't match MM/dd/yyyy throws ParseException, which
						// reaches the outer 500 handler.
						contactParams.searchDate = clientDateFormat.parse(string1);
						// string2 is only non-empty in the between case, so searchDate2 is set
						// only then.
						if (string2.length() > 0 )
							contactParams.searchDate2 = clientDateFormat.parse(string2);
					}
				}
				
				String categoryID = data.getValue("category");
				// The category field must be an integer; otherwise the request ends as a 500.
				int cID = Integer.parseInt(categoryID);
				contactParams.categoryID = cID;

				FindResult result = OTPServer.GetServer().GetDBAccess().FindContacts(
					sessionUser.GetName(),contactParams,true);
				// format return
                try {
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
					Document responseXML = myBuilder.newDocument();
					Element root = responseXML.createElement("foundlist");
					// "toomany" reports whether the find hit its limit, and "max" gives that limit
					// so the client can explain a cut-off list.
					root.setAttribute("toomany",Boolean.toString(result.m_bLimitExceeded));
					root.setAttribute("max",Integer.toString(OTPServer.GetServer().GetMaxContactFindResults()));
					responseXML.appendChild(root);//append root to document

					// need to sort
					Object[] elementArray = result.m_foundList.toArray();
					// Sorting uses the elements' natural order; the vector is then refilled so the
					// enumeration below walks the hits sorted.
					Arrays.sort(elementArray);
					result.m_foundList.removeAllElements();
					result.m_foundList.addAll(Arrays.asList(elementArray));
					// for each returned, get the full contact and its contents
					// and append
    				Enumeration e = result.m_foundList.elements();
					while( e.hasMoreElements()) {
						IDNameElement contactInfo = 
							(IDNameElement)e.nextElement();
						// retrieve the contact object
						OTPContact contact = OTPServer.GetServer().GetContact(
							contactInfo.m_id);
						// Hits whose contact can no longer be loaded are skipped without notice.
						if (contact != null) {
							Element contactE =  responseXML.createElement("contact");
							contact.GetContactContents(contactE);
	
							// add an attribute about permissions for this
							// contact
							String sMayView = "yes";
							// cannot view if private and no private access
							if (contact.IsPrivate()) {
								// check sharing between the contact's author
								// and this user
								OTPPermissionSlip myslip = OTPServer.GetServer().GetSharing(
									contact.GetCreatedBy().GetName(),
									sessionUser.GetName());
								// A private contact is viewable only if its creator's sharing slip
								// lets this user see private contacts; non-private contacts stay
								// "yes".
								sMayView = myslip.CanViewPrivateContacts() ? "yes" : "no";
							}
							contactE.setAttribute("mayview",sMayView);
							root.appendChild(contactE);
						}
					}
					// convert the document to text after added data
					Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
					Serializer ser = SerializerFactory.getSerializer(props);
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					ser.setOutputStream(outStream);
					DOMSerializer dser = ser.asDOMSerializer();
					dser.serialize(responseXML);
					// The serialized bytes are read back as ISO-8859-1 text before being added to
					// the reply.
					String response = outStream.toString("iso-8859-1");
					g.append(response);
				} catch (IOException e) {
					// XML build failures are written into the body while the status stays 200.
					g.append("Error, io exception during xml creation");
				} catch (ParserConfigurationException pce) {
					g.append("Error, cannot configure document parser - " + pce.toString());
				}

				reply.setStream(g);
			} else {
				// no session
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}

			// Search results depend on current data, so caching is turned off.
			reply.setNoCache();
			return reply;
		} catch (Exception e){
			// any exposed error as server error
            Reply reply = createDefaultReply(request,
											 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // The exception text is escaped before it goes into the HTML page.
            g.appendAndEscape(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
		}
    }

    /**
     * A GET carries no search form, so it returns only the empty titled page.
     */
    public Reply get(Request request) throws ProtocolException {
        Reply reply = createDefaultReply(request, 200);

        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }

    static {
        ATTR_NAME = -1;
        Class c = null;
		Attribute a = null;
		try {
			// Lookup our class ...
			c = Class.forName("OTPClientFindContacts"); 
		} catch (Exception ex) {
			ex.printStackTrace();
			// The class cannot run without its attribute, so a failed lookup stops the whole
			// process.
			System.exit(1);
		}
        a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }
}
