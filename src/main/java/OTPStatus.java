/*
 * Renders a server status page. A GET, subject to registration and busy checks, fills
 * `serverstatus.html` with version, host name, IP address, port, serial or license text, last
 * backup message, running state and client-port help. When the server is not running, every field
 * except the version and status reads "Unavailable". A POST ignores its data and returns an empty
 * "No Reply" page. An `UnknownHostException` or `IOException` leaves the page with only the body
 * tag, because the template is appended only at the end.
 */
import com.ibm.icu.text.SimpleDateFormat;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ServerInterface;
import org.w3c.tools.resources.StringAttribute;

public class OTPStatus extends PostableFrame {

	/**
	 * Registry index for the "bigname" attribute defined in the static block.
	 */
	protected static int ATTR_NAME = -1;

	protected String username;	
	
	static { 
	    Class cls = null;
	    Attribute attr = null;

	    try {
	   		// Get the current class
	   		cls = Class.forName("OTPStatus");
	    } catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
	    }

	    // Define the bigname attribute
		attr = new StringAttribute("bigname", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}
    
    /**
     * The server argument is used only to locate the template under its root directory.
     */
    protected HtmlGenerator generateForm(ServerInterface server) {
	
		OTPHtmlGenerator g = new OTPHtmlGenerator("Server Status");
		g.emitBODYTag(false);

	try {
	    // Read in the file
	    File inf = 
		new File(server.getRootDirectory(), "WWW/Milum/serverstatus.html");
	    
	    String template = OTPUtils.StringFromFile(inf);
	    
	    
	    String statusString, helpString;
	    
	    if (OTPServer.ServerRunning()) {
		// Print server running with its startup time
		SimpleDateFormat theFormat = new SimpleDateFormat(); // establish format.  
	    	 statusString = 
		new String("Running.  Startup at " + 
			theFormat.format(OTPServer.GetServer().GetStartTime()).toString() + 
			".  Client Port is " + 
			(OTPServer.GetServer().IsClientPortOpen()?"open.":"not open."));

		// Empty when the client port is open, so the help slot disappears from the page.
		helpString = 
		new String((OTPServer.GetServer().IsClientPortOpen()?"":"Client Port is NOT open, please Stop server and Start it again."));

		// Can throw `UnknownHostException`; it is caught below, and nothing of the template is
		// appended.
		InetAddress localAddress = InetAddress.getLocalHost();
		    
		// Get all the info
		template = OTPUtils.ReplaceToken(template, "|[versionnumber]|", 
			OTPServer.GetServer().GetVersion());						     
				    
		template = OTPUtils.ReplaceToken(template, "|[servermachinename]|", 
			localAddress.getHostName());						     

		template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|", 
			localAddress.getHostAddress());						     

		template = OTPUtils.ReplaceToken(template, "|[serverport]|", 
			String.valueOf(OTPServer.GetServer().GetListenPort()));						     
		

		// Demo status takes precedence over the annual fee. For example, a demo with 12 days left
		// yields "<serial> (Your demo will expire in 12 days. ...)". A paid perpetual license
		// shows the serial alone.
		String sSerialMsg = OTPServer.GetServer().GetSerialNumber();

		if (OTPServer.GetServer().IsDemo()) {
			sSerialMsg += " (Your demo will expire in " + 
		    Integer.toString(OTPServer.GetServer().DemoDaysLeft()) +
		    " days. <a href=\"OTPRegister\">Click here</a> to register.)";
		} else if (OTPServer.GetServer().AnnualFee()) {
			sSerialMsg += " (Your license will expire in " + 
		    Integer.toString(OTPServer.GetServer().AnnualDaysLeft()) +
		    " days. <a href=\"OTPRegister\">Click here</a> to renew.)";
		}
		template = OTPUtils.ReplaceToken(template, "|[serialnumber]|", sSerialMsg);
		
		String sBackupMsg = OTPServer.GetServer().GetLastBackupMsg();

		template = OTPUtils.ReplaceToken(template, "|[backupstatus]|", sBackupMsg);


	    } else {
		
		statusString = new String("The server is not running.");
		helpString   = new String("");

		// The version is still read from the server object even when it is not running.
		template = OTPUtils.ReplaceToken(template, "|[versionnumber]|", 
			OTPServer.GetServer().GetVersion());						     
		
		template = OTPUtils.ReplaceToken(template, "|[servermachinename]|", 
			"Unavailable");						     
		
		template = OTPUtils.ReplaceToken(template, "|[serveripaddress]|", 
			"Unavailable");						     
		
		template = OTPUtils.ReplaceToken(template, "|[serverport]|", 
			"Unavailable");						     
		
		template = OTPUtils.ReplaceToken(template, "|[serialnumber]|", 
			"Unavailable");						     
		
		template = OTPUtils.ReplaceToken(template, "|[backupstatus]|", 
			"Unavailable");

	    }
	    // Both branches assign the status and help strings, so these replacements always have
	    // values.
	    template = OTPUtils.ReplaceToken(template, "|[serverstatus]|", statusString);
	    template = OTPUtils.ReplaceToken(template, "|[clientporthelp]|", helpString);

	    g.append(template);
	    
	} catch (UnknownHostException e) {
	    
	} catch (IOException e) {
	    
	    // Ignore
	}

	return g;
    }
    
    protected final HtmlGenerator generateForm() {
	
	if (OTPServer.GetServer().ServerRegistered()) {
	    //
	    // First check if we can serve, or if the server is busy.
	    if (OTPServer.GetServer().IsBusy()) {
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    } else {
		// Passes this frame's server so the template path matches the served root directory.
		return generateForm(getServer());
	    }
	} else {
	    
	    return OTPUtils.GetRegistrationPage(getServer(), true);
	}
    }
    
    protected HtmlGenerator generateReply(String msg) {
	
    	// The message is ignored; POSTs get a fixed empty page.
    	HtmlGenerator g = new HtmlGenerator("No Reply");
		return g;
    }

    protected final HtmlGenerator generateReply() {
		return generateReply(null);
    }

    public Reply get(Request request) {
	
	Reply reply = createDefaultReply(request, 200);
	try {
	    
	    reply.setStream(generateForm());
	    
	} catch (Exception e) {
	    
	    // The error page embeds the exception's text.
	    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName 
						+ " Error");
	    g.emitBODYTag(false);
	    g.append(e.toString());
	    reply.setStream(g);
	}
	
	reply.setNoCache();
	return reply;
    }

    /**
     * Form data is ignored; every POST gets the empty reply page.
     */
    public Reply handle(Request request, URLDecoder data) {
	
       Reply reply = createDefaultReply (request, 200);

       reply.setStream(generateReply());
	   reply.setNoCache();
       return reply;
	
    }
}
