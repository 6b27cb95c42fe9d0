/*
 * Serves the server-shutdown page. A GET shows a shutdown page with the application name filled
 * in, subject to registration and busy checks. A POST calls `ShutDown` on the OTP server when it
 * exists, is not already done, and its database access is not busy, then answers with a completion
 * page. Unless the database was busy, a POST then starts an `OTPShutdownFull` thread that stops
 * Jigsaw and exits the VM.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPShutDown extends PostableFrame {

	protected static int ATTR_NAME = -1;

	protected String username;	

	static {
	    Class cls = null;

	    try {
	   		// Get the current class
			cls = Class.forName("OTPShutDown");
	    } catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
	    }

	    // Define the name attribute
	    ATTR_NAME = AttributeRegistry.registerAttribute(cls, new StringAttribute("name", null, 2));
	}
    
    protected HtmlGenerator generateForm(String msg) {

    	OTPHtmlGenerator generator = new OTPHtmlGenerator("Server Shutdown");
		generator.emitBODYTag(false);

 		try {
	    	File inFile =  // Read in the HTML file
				new File(getServer().getRootDirectory(), 
					 "WWW/Milum/shut_down.html");

	    	// An `IOException` in this block leaves the page with only the body tag.
	    	FileInputStream finStream = new FileInputStream(inFile);		    
	    	String content = OTPUtils.StringFromFile(inFile);

	    	content = OTPUtils.ReplaceToken(content, 
			    "|[appname]|",
			    OTPServer.GetServer().fAppName);

	    	generator.append(content);
	      finStream.close();
		} catch (IOException e) {}
		
		return generator;

    }
    
    protected final HtmlGenerator generateForm() {
	    
	if (OTPServer.GetServer().ServerRegistered()) {
	    //
	    // First check if we can serve, or if the server is busy.
	    if (OTPServer.GetServer().IsBusy()) {
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    } else {
		// The message argument is not used by `generateForm(String)`, so `null` is harmless.
		return generateForm(null);	
	    }
	} else {
	    
	    return OTPUtils.GetRegistrationPage(getServer(), true);
	}
    }
    
    protected HtmlGenerator generateReply(String msg) {
	    OTPHtmlGenerator generator = new OTPHtmlGenerator("Server Shutdown");
	    generator.emitBODYTag(false);
	    
	    try {
		
			File inFile =  // Read in the HTML file
			new File(getServer().getRootDirectory(), 
				 "WWW/Milum/shutdown_complete.html");
			
			FileInputStream finStream = new FileInputStream(inFile);		    
			// The buffer is sized to the file length. `new String(bytes, 0)` sets each char's high
			// byte to zero, mapping every byte to a char in 0-255.
			byte[] b = new byte[(int)inFile.length()];
			finStream.read(b);
			String content = new String(b, 0);
		
			content = OTPUtils.ReplaceToken(content, 
				"|[appname]|",
				OTPServer.GetServer().fAppName);
		
			generator.append(content);
			finStream.close();

		} catch (IOException e) {}

		return generator;
    }

    protected final HtmlGenerator generateReply() {
	return generateReply(null);
    }

    public Reply get(Request request) {
	    Reply reply = createDefaultReply (request, 200);
	    try {
			reply.setStream(generateForm());
	    } catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName 
							+ " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
	
    reply.setNoCache();
    return reply;
	}
    
    
    public Reply handle(Request request, URLDecoder data) {
	    
    Reply reply;
    // Stays true when there is no server or it is already done, so the VM still exits in those
    // cases.
    boolean bShutdownVM = true;
    
    reply = createDefaultReply (request, 200);
	    
		// if the server is already done
		// don't try to shut it down again.	
		if (OTPServer.GetServer() != null &&
	    	!OTPServer.GetServer().Done()) {
	    	
	    	// A busy database blocks shutdown; the busy page is returned and the VM keeps running.
	    	if (!OTPServer.GetServer().GetDBAccess().IsBusy()) {
				OTPServer.GetServer().ShutDown();
				reply.setStream(generateReply());
	    	} else {
	    		bShutdownVM = false;
		    	reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	    	}
	    		
		}

	// The exit runs on its own thread so this method can still return the reply.
	if (bShutdownVM) {
		(new OTPShutdownFull()).start();
	}
	
	reply.setNoCache();
	return reply;
    }
}
