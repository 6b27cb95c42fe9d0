/*
 * Serves the web client's login page and processes the credentials submitted from it. A GET resets
 * the failure count and renders the login form through generateForm. A POST runs handle, which
 * checks the credentials and creates a client session on success. On failure, handle redisplays
 * the form, or shows the refused result page from generateReply once the carried failure count
 * reaches 3. Both pages are built as an XML DOM by a display generator and turned into HTML by
 * XSLTHandler. The fields m_username, m_loginCount and m_session carry state from handle into the
 * page builders, which is why both request handlers are synchronized on the frame.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientLogin extends PostableFrame {
    
    //attributes
    protected static int ATTR_NAME = -1;
    
    static {
	// Looks the class up by its simple name, which resolves only while the class is in the default
	// package; any failure prints the stack trace and exits the JVM instead of leaving the
	// attribute unregistered.
	Class cls = null;
	Attribute attr = null;
	try { 
	    cls = Class.forName("OTPClientLogin"); 
        } catch (Exception ex) { ex.printStackTrace(); System.exit(1); }
	attr = new StringAttribute("name", null, 2);
	// Registers the "name" string attribute for this class and keeps the index the registry
	// returns.
	ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }
    
    //members
    protected String m_username = null;
    /**
     * Count of consecutive failed attempts. handle reads it from the form's logincount field and
     * raises it on failure; get, generateReply and the blocked-login branch of generateForm reset
     * it to 0.
     */
    protected int m_loginCount = 0;
    /**
     * Set by a successful handle call just before generateReply(true), which is the only place it
     * is read.
     */
    protected ClientSession m_session = null;
    
    /**
     * Renders the login form; errmsg becomes the error line and must not be null whenever
     * m_loginCount is above 0, since its length is read.
     */
    protected final HtmlGenerator generateForm(boolean bAcceptingLogins, String errmsg, boolean bPDA)
    {
	OTPHtmlGenerator g = new OTPHtmlGenerator("Client Login");
	g.emitBODYTag(false);
	try
	{	    
	    // Notice shown above the form; it stays empty on a licensed server with no expiry due
	    // within the next 7 days.
	    String demomsg = "";
	    boolean bAllowLogins = true;
            // The blocking branch applies only when neither WasDemo nor AnnualExpired holds;
            // otherwise the chain below runs, so an expired demo or licence shows its expiry
            // notice even when bAcceptingLogins is false.
            if( !bAcceptingLogins && !OTPServer.GetServer().WasDemo() && !OTPServer.GetServer().AnnualExpired() )
	    {
		bAllowLogins = false;
                if( OTPServer.GetServer().IsBusy() )
		{
                    demomsg = "The Server is upgrading the database and is not currently accepting client logins to preserve data integrity.  Please try again later.";
		    // Resetting here keeps the generic "Login unsuccessful" text from being added below
		    // while logins are blocked.
		    m_loginCount = 0;
		}
		else
		{
                    if( OTPServer.GetServer().OEMVersion() )
                        demomsg = new StringBuffer("You do not have a registered copy of ").append(OTPServer.GetServer().fAppName).append(" Web Client.").toString();
		    else
                        demomsg = "You do not have a registered copy of Office Tracker Web Client. To purchase this add-on for Office Tracker, call toll-free: 800-555-0100 or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
		    m_loginCount = 0;
		}
	    }
            else if( OTPServer.GetServer().IsDemo() )
	    {
                // This branch leaves bAllowLogins unchanged and only adds the days-left notice.
                int nDaysLeft = OTPServer.GetServer().DemoDaysLeft();
                if( OTPServer.GetServer().OEMVersion() )
                    demomsg = new StringBuffer("Your demo will expire in ").append(Integer.toString(nDaysLeft)).append(" days.").toString();
		else
                    demomsg = new StringBuffer("Your demo will expire in ").append(Integer.toString(nDaysLeft)).append(" days.  Please contact Acme Scheduling Inc. to obtain a license.  Call toll-free: 800-555-0100 or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>").toString();
	    }
            else if( OTPServer.GetServer().WasDemo() )
            {
                if( OTPServer.GetServer().OEMVersion() )
                    demomsg = "Your demo has expired.";
                else
                    demomsg = "Your demo has expired. Please contact Acme Scheduling Inc. to obtain a license.  Call toll-free: 800-555-0100 or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
		// An expired demo blocks logins even when bAcceptingLogins is true; the same holds for an
		// expired annual licence below.
		bAllowLogins = false;
            }
            else if( OTPServer.GetServer().AnnualExpired() )
            {
                if( OTPServer.GetServer().OEMVersion() )
                    demomsg = "This license has expired.";
                else
                    demomsg = "This license has expired. Please contact Acme Scheduling Inc. to renew your license.  Call toll-free: 800-555-0100 or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
                bAllowLogins = false;
            }
            else if( OTPServer.GetServer().AnnualFee() )
            {
                int nDaysLeft = OTPServer.GetServer().AnnualDaysLeft();
                // Warns only in the last week: 7 days left gives "7 days", 1 gives the singular
                // "day", and 8 or more leaves demomsg empty.
                if( nDaysLeft < 8 )
                {
                    if( OTPServer.GetServer().OEMVersion() )
                        demomsg = new StringBuffer("This license wille expire in ").append(Integer.toString(nDaysLeft)).append(nDaysLeft == 1 ? " day" : " days").append(".").toString();
                    else
                        demomsg = new StringBuffer("This license will expire in ").append(Integer.toString(nDaysLeft)).append(nDaysLeft == 1 ? " day" : " days").append(". Please contact Acme Scheduling Inc. to renew your license.  Call toll-free: 800-555-0100 or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>").toString();
                }
            }
	    // A non-zero count means the previous attempt failed; the generic message is used only
	    // when the caller passed an empty errmsg.
	    if (m_loginCount > 0)
	    {
		    if (errmsg.length() == 0) errmsg = "Login unsuccessful, please try again.";
	    }

            // The form's enabled state comes from bAllowLogins as decided above, not from
            // bAcceptingLogins directly.
            LoginDisplayGenerator loginGen = new LoginDisplayGenerator(m_loginCount, m_username, errmsg, demomsg, bAllowLogins, bPDA);

            // A new empty DOM is built per call; LoginDisplayGenerator fills it and XSLTHandler
            // turns it into the HTML appended to the page.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();

            loginGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();

            String response = myHandler.Transform(6, responseXML);
	    g.append(response);
	}
	catch(IOException e)
	{
	    g.append("Error, login xsl file not found");	    
	}
	catch(ParserConfigurationException pce)
	{
	    g.append(new StringBuffer("Error, cannot configure document parser - ").append(pce.toString()).toString());
	}
	// Returned even after an error, with the error text in place of the form; other exceptions
	// propagate to get or handle, which answer with a 500 page.
	return g;	
    }
    
    /**
     * Builds the result page for either a new session or a refused login; m_session must already
     * hold the session for success to be shown. A refused login is built without a session.
     */
    protected HtmlGenerator generateReply( boolean bLoginOK )
    {
	String msg;
	OTPHtmlGenerator g = new OTPHtmlGenerator("Client Login Result");
	g.emitBODYTag(false);
	try
	{
	    // Clears the failure count so the next form starts without an error, whether the login
	    // succeeded or was refused.
	    m_loginCount = 0;

            // The result stylesheet is read from a path under the server's root directory, not
            // selected by a transform id as the login form is.
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/loginresult.xsl");

            // Passing null on refusal keeps any session left in m_session by an earlier successful
            // login out of the refused page.
            LoginResultDisplayGenerator view = new LoginResultDisplayGenerator(bLoginOK ? m_session : null, bLoginOK);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();

            view.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();

            msg = myHandler.Transform(responseXML, xslFile);
	}
 	catch (IOException e)
	{
		// On either error this text replaces the whole result page, so no session details are
		// shown.
		msg = "Error,login result xsl file not found.";
	}
        catch(ParserConfigurationException pce)
        {
            msg = new StringBuffer("Error, cannot configure document parser - ").append(pce.toString()).toString();
        }

	g.append(msg);
	return g;
    }
    
    // Processes a 'get' request (usually returning a html form).
    public synchronized Reply get(Request request)
    { 
	try {
	    Reply reply = createDefaultReply(request, 200);
		request.getUserAgent();
		boolean bPDA = false;

	    request.getClient().getIdentifier();
		InetAddress address = request.getClient().getInetAddress();
		address.getHostName();
		
		// A GET always starts a new login sequence, so the form shows no failure message.
		m_loginCount = 0;
	    // Logins are offered only when the server accepts clients and the web client is active;
	    // bPDA is false on this path.
	    reply.setStream(generateForm(OTPServer.GetServer().AcceptClients() && OTPServer.GetServer().WebClientActive(), "", bPDA));
	    reply.setNoCache();
	    return reply;
	}
	catch(Exception e) {
	    // A failure while building the form becomes a 500 page showing the escaped exception text,
	    // so characters such as < in the message display as text.
	    Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
	    g.emitBODYTag(false);
	    g.append(escapeHtml(e.toString()));
	    reply.setStream(g);
	    reply.setNoCache();
	    return reply;
	}
    }
    
    // Specific post handler
    public synchronized Reply handle(Request request, URLDecoder data)
    {
	try
	{
	    // Reads the attempt count carried in the form; a value Integer.decode cannot parse throws
	    // and is answered by the generic 500 handler below. Integer.decode also accepts forms such
	    // as 0x2.
	    m_loginCount = Integer.decode(data.getValue("logincount").trim()).intValue();
	    m_username = data.getValue("login").trim();
	    String password = data.getValue("password").trim();
	    String lastUsername = data.getValue("lastname").trim();
	    // timezone and uid are passed on to the new session untrimmed.
	    String timezone = data.getValue("timezone");
	    String uid = data.getValue("uid");

	    Reply reply = createDefaultReply(request, 200);

		request.getUserAgent();
		boolean bPDA = false;

		// When the server is not accepting clients, the credentials are never checked and the
		// blocked form is shown.
		if( OTPServer.GetServer().AcceptClients() )
		{
			int nRet = OTPServer.GetServer().CheckClientLogin( m_username, password );
			// Only a return of 1 counts as success; every other value is handled as a failed
			// attempt.
			if( nRet == 1 )
			{
				Client connectedClient = request.getClient();

				InetAddress inetAddress = connectedClient.getInetAddress();
				OTPUser user = OTPServer.GetServer().GetUser( m_username );
				user.UpdateViewedNamesList();

				// m_session must be assigned before generateReply(true), which reads it to build
				// the result page.
				ClientSession newClient = OTPServer.GetServer().GetWebClientManager().CreateNewSession( m_username, inetAddress, timezone, uid, bPDA );
				m_session = newClient;

				reply.setStream(generateReply(true));
			}
			else
			{
				// Counting restarts when the username changes: lastname "ann" with login "bob"
				// sets the count to 1, while the same name with a carried count of 2 raises it to
				// 3.
				if( !lastUsername.equals("") )
				{
					if( !m_username.equals( lastUsername ) )
						m_loginCount = 1;
					else
						m_loginCount++;
				}
				else
					m_loginCount++;

				// Counts 1 and 2 redisplay the form; 3 or more shows the refused result page,
				// which also resets the count.
				if( m_loginCount < 3 )
				{
					String msg = "";
					// A return of 2 while the server is in demo mode replaces the generic failure
					// text; the username is escaped because it comes from the form.
					if( nRet == 2 && OTPServer.GetServer().IsDemo() )
					{
                        msg = new StringBuffer(escapeHtml(String.valueOf(m_username))).append(" does not have a password. Please leave the password field blank & try again. Contact your ").append(OTPServer.GetServer().fAppName).append(" Server Administrator to set a password.").toString();
					}
					
					reply.setStream(generateForm(true, msg, bPDA));
				}
				else
					reply.setStream(generateReply(false));
			}
		}
		else
			reply.setStream(generateForm(false, "", bPDA));

	    reply.setNoCache();
	    return reply;
	}
	catch(TooManyClientsException e)
	{
		// A TooManyClientsException from the login steps still answers 200 and redisplays the form
		// with the user-count message instead of an error page.
		Reply reply = createDefaultReply(request, 200);
		request.getUserAgent();
		boolean bPDA = false;
		reply.setStream(generateForm(true, "Server user count exceeded.  Please try again later or contact Acme Scheduling Inc. at 800-555-0100 to upgrade your allowed user count.", bPDA));
	    reply.setNoCache();
	    return reply;
	}
	catch(Exception e) {
	    // Other failures, including unparsable form fields, give a 500 page with the escaped
	    // exception text.
	    Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
	    g.emitBODYTag(false);
	    g.append(escapeHtml(e.toString()));
	    reply.setStream(g);
	    reply.setNoCache();
	    return reply;
	}
    }

    /**
     * Escapes the five HTML-special characters, for example "<a>" becomes "&lt;a&gt;"; s must not
     * be null.
     */
    private static String escapeHtml(String s) {
	// The initial capacity fits input with nothing to escape; the buffer grows for each entity
	// appended.
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    public OTPClientLogin() {
	// A new frame starts with no failed attempts.
	m_loginCount = 0;    
    }
    
}
