/*
 * Serves a web notification page inside a Jigsaw server for logged-in web client sessions. A GET
 * request looks up the session from its query string and shows the requested message if it is
 * addressed to that user, or else the user's next pending notification. The page is built by
 * filling an XML document through NotificationDialogDisplayGenerator and transforming it with an
 * XSL file. A POST goes through handle, which can first store a new message or reply and then
 * either moves on to the next notification or shows a success page. Both entry points store the
 * session and message in instance fields that generateForm reads afterwards, so they are
 * synchronized.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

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

public class OTPClientNotification extends PostableFrame {

    /**
     * Set by get or handle before generateForm runs, which reads both fields; synchronized entry
     * points keep one request from replacing them while another is rendering.
     */
    protected ClientSession m_session;
    protected OTPUserMessage m_message;
    /**
     * Holds the index returned by AttributeRegistry for the "name" attribute; it stays -1 only
     * until the static block runs.
     */
    protected static int ATTR_NAME = -1;

    static {
        Class    c = null;
        Attribute  a = null;
        try {
            // The lookup uses the bare class name, which resolves because the class has no
            // package; if it fails the whole JVM exits.
            c  = Class.forName("OTPClientNotification");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        // An editable string attribute named "name" with no default value, registered against this
        // class.
        a = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    public OTPClientNotification() { 
		m_session = null;
		m_message = null;
	}

    /**
     * Builds an empty DOM document, lets the display generator fill it from m_session and
     * m_message in "recv" mode, then transforms it with notification.xsl under the server root. A
     * missing XSL file or parser setup failure is written into the page instead of being thrown;
     * other exceptions reach the caller's catch.
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
        g.emitBODYTag(false);
        try {
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/notification.xsl");
            NotificationDialogDisplayGenerator notifyDialogGen = new NotificationDialogDisplayGenerator(m_session, m_message, "recv", false);
            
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
     * Loads editeventsuccess.html and replaces the |[contactschgd]| token with "true" or "false",
     * so the page can tell whether contacts changed.
     */
    protected HtmlGenerator generateReply(boolean bContacts) {
        OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
        g.emitBODYTag(false);
        try {
            File file = new File(getServer().getRootDirectory(), "WWW/otweb/editeventsuccess.html");
            String template = OTPUtils.StringFromFile(file);
            template = OTPUtils.ReplaceToken(template, "|[contactschgd]|", Boolean.toString(bContacts));
            g.append(template);
        } catch (IOException e) {
            g.append("Error, editeventsuccess.html file not found");
        }
        return g;
    }

    /**
     * Loads notificationdone.html unchanged, for when a reply was sent in "recv" mode and no
     * notification is left.
     */
    protected HtmlGenerator generateReply() {
        OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Notification");
        g.emitBODYTag(false);
        try {
            File file = new File(getServer().getRootDirectory(), "WWW/otweb/notificationdone.html");
            String template = OTPUtils.StringFromFile(file);
            g.append(template);
        } catch (IOException e) {
            g.append("Error, editeventsuccess.html file not found");
        }
        return g;
    }

    /**
     * Reads "session" and "messageid" from the query; a missing or non-numeric messageid makes
     * parseInt throw, which falls to the final catch and gives a 500 page.
     */
    public synchronized Reply get(Request request) throws ProtocolException {
        try {
            Reply reply = createDefaultReply(request, Reply.OK);
            String query = request.getQueryString();
            InputStream in = new StringBufferInputStream(query);
            // Decoding or read failures become 400 replies thrown as HTTPException, while every
            // other exception gives a 500 page.
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();
        
			String encodedID = data.getValue("session");
			String msgid = data.getValue("messageid");
			int id = Integer.parseInt(msgid);
			String ID = SessionID.Decode(encodedID);
			
			request.getClient();
			
			m_session = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			
			if(m_session != null)
			{
			    // Marks the session as used so it is not treated as idle.
			    m_session.KeepActive();
			    OTPServer.GetServer().GetUser(m_session.GetUsername());
			    
			    m_message = OTPServer.GetServer().GetDBAccess().GetUserMessageByUniqueID(id);
			    // only a message sent to this user is shown, whether still new or already delivered
			    String user = m_session.GetUsername();
			    // The message is kept only if the user appears in its recipient list, either as
			    // "[alice]" or as "(alice@S)" where S is this server's name; handle writes
			    // recipients in the second form.
			    if(m_message != null && m_message.GetRecipients().indexOf("[" + user + "]") < 0
			        && m_message.GetRecipients().indexOf("(" + user + "@" + OTPServer.GetServer().GetServerName() + ")") < 0)
			        m_message = null;
			    
			    if(m_message != null)
			    {
			        reply.setStream(generateForm());
			    } else {
			        // If the requested message is missing or not for this user, the next pending
			        // notification is shown; with none left, the success page is shown with
			        // contactschgd false.
			        m_message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
			        if(m_message != null)
			        {
			            reply.setStream(generateForm());
			        } else {
			            reply.setStream(generateReply(false));
			        }
			    }
			    
			} else {
				// An unknown or expired session still gets a 200 reply, whose body is the
				// expired-session page.
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +
                    " Error");
	            g.emitBODYTag(false);
	            String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
	            g.append(response);
                reply.setStream(g);
			}
			
			// The page depends on session and message state, so it must not be cached.
			reply.setNoCache();
            return reply;
        } catch (URLDecoderException e) {
            Reply error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        } catch (IOException e) {
            Reply error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            Reply reply = createDefaultReply(request, 500);
	        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +
	            " Error");
            g.emitBODYTag(false);
            // The exception text is escaped before it goes into the HTML.
            g.appendAndEscape(e.toString());
            reply.setStream(g);
			reply.setNoCache();
            return reply;
        }
    }

    /**
     * Handles the posted form; the session field here is "sessionid", not "session" as in the GET
     * query.
     */
    public synchronized Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, Reply.OK);
	    
	    try {
            // Parse the form press here, see what happened
		    String sessionID = data.getValue("sessionid");
	        String ID = SessionID.Decode(sessionID);
		    
		    ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
		    if(curSession != null)
		    {
                // m_session is updated only when the session is found, because generateForm and
                // GetNextNotification read it below.
                m_session = curSession;
			    OTPUser sessionUser = OTPServer.GetServer().GetUser(curSession.GetUsername());
			    
			    String action = data.getValue("action");
                String contacts = data.getValue("contactschgd");	    
                // Boolean.valueOf gives true only for "true" in any case; a missing field gives
                // false.
                boolean bContacts = Boolean.valueOf(contacts);
                
                String edits = data.getValue("edits");	    
                boolean bEdits = Boolean.valueOf(edits);
                
                if(bEdits == true)
                {
                    String message = data.getValue("message");
	                // ReplaceToken is given the newline as token and an empty replacement before
	                // the text is stored.
	                message = OTPUtils.ReplaceToken(message,"\n","");
    	            
    	            OTPUserMessage newMessage = new OTPUserMessage();
                    newMessage.SetMessage(message);
                    newMessage.SetSender(sessionUser.GetPathName());
                    
                    // Any action other than "recv" composes a new message; a missing action field
                    // throws here or at the later check and ends in the 500 handler.
                    if(action.equals("recv") == false)
			        {
			            newMessage.SetSubject(data.getValue("subject"));
			            
			            // Add INTERNAL server name to recipients
    	
			            String recips = data.getValue("recipients");
			            // Splits on exactly ", ": "bob, carol" becomes "(bob@S),(carol@S)", while
			            // "bob,carol" stays one entry.
			            String reciplist[] = recips.split(", ");
			            StringBuffer recipients = new StringBuffer();
			            int i = 0;
			            while(i < reciplist.length)
			            {
			                recipients.append('(');
			                recipients.append(reciplist[i]);
			                recipients.append('@');
			                recipients.append(OTPServer.GetServer().GetServerName());
			                recipients.append(')');
			                i++;
			                // The comma is added only between entries, so the list has no trailing
			                // separator.
			                if(i < reciplist.length)
			            	{
			            	    recipients.append(",");
			        	    }
			            	
			            }
			            newMessage.SetRecipients(recipients.toString());
			        }
			        else
			        {
			            // A reply goes back to the form's sender alone, wrapped in parentheses,
			            // with "Re: " before the original subject.
			            newMessage.SetSubject("Re: " + data.getValue("subject"));
			            
			            String senderPath = "(" + data.getValue("sender") + ")";
			            newMessage.SetRecipients(senderPath);
			        }
                    // The message is stored first, and only then is the server told that
                    // notifications changed.
                    newMessage.CommitToDB();
                    OTPServer.GetServer().NotificationsChanged();
			    }
			    
			    // In "recv" mode the user moves on to the next notification or the done page;
			    // other actions show the success page with the contacts flag.
			    if (action.equals("recv")) {
				    m_message = OTPServer.GetServer().GetDBAccess().GetNextNotification(m_session.GetUsername());
	                if(m_message != null)
	                {
	                    reply.setStream(generateForm());
	                } else {
	                    reply.setStream(generateReply());
	                }
	            } else {
	            	reply.setStream(generateReply(bContacts));
	            }
		    } else {
			    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +
                    " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
                g.append(response);
                reply.setStream(g);
		    }
		    
		    
	    } catch (Exception e) {
		    // Replaces the OK reply built at the start, so any failure after that point gives
		    // status 500.
		    reply = createDefaultReply(request, 500);
	        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +
	            " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
	    }
        // Applied to every outcome, error pages included.
        reply.setNoCache();
        return reply;
    }
};
