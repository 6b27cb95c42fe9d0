/*
 * Serves the web client contacts admin page. get reads a name from the query string, runs the
 * registration and busy checks, and fills the contactsadmin.html template. The template gets the
 * app name, the max contact find limit, a names menu and, for a chosen user, the names in that
 * user's contact view. handle validates and saves the max contact find limit, then rebuilds the
 * chosen user's contact view from a semicolon-separated list and stores it through
 * ChangeUserPrefs. Both request methods are synchronized because they write the shared username
 * field, which generateForm then reads to decide what to fill.
 */
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPWebClientContactPrefs extends PostableFrame
{

    /**
     * Index returned when the name attribute is registered in the static block below.
     */
    protected static int ATTR_NAME = -1;
    
    /**
     * Name of the user being edited; get or handle set it before generateForm reads it, so it
     * carries over between requests on this frame.
     */
    protected String username  ;

    static {
	Class cl = null; 
	Attribute att = null;
	try {
	    // A failed class lookup ends the JVM before the attribute can be registered.
	    cl = Class.forName("OTPWebClientContactPrefs");
	}  catch (Exception e) {  
	    e.printStackTrace ();  
	    System.exit (1);  
	}
	
	att = new StringAttribute ("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute (cl, att);
    }
 
    protected HtmlGenerator generateForm (String ErrMsg) 
    {
	OTPHtmlGenerator hg = new OTPHtmlGenerator("Web Client Contact Preferences");
	hg.emitBODYTag (false);
    	
		byte[] buf = null;
		try 
		{
		    File workfile;
	    	// The template is read relative to the server root. An IOException anywhere in this
	    	// block is swallowed, and the page goes back without the template content.
	    	workfile = new File(getServer().getRootDirectory(), "WWW/Milum/contactsadmin.html");
		    String myString = OTPUtils.StringFromFile(workfile);
		    myString = OTPUtils.ReplaceToken(myString, "|[appname]|", OTPServer.GetServer().fAppName);
		    myString = OTPUtils.ReplaceToken(myString, "|[maxcontactfind]|",
		    	Integer.toString(OTPServer.GetServer().GetMaxContactFindResults()));
		    
		    myString = OTPUtils.ReplaceToken(myString, "|[namesmenu]|", 
		    	OTPServer.GetServer().GetNamesMenu(username, false, false, false, false, true, null));
		    // An empty username means no user is selected, so the shown-names list is left blank.
		    if(username.length() == 0)
	    	{
	    		myString = OTPUtils.ReplaceToken(myString, "|[namesshown]|", "");
	    	}
		    else
		    {
		    	String servername = OTPServer.GetServer().GetServerName();
		    	// The namesavailable and namesshown placeholders are filled only when the user
		    	// exists on this server; the first comes from the server, the second is built
		    	// here.
		    	OTPUser user = OTPServer.GetServer().GetUser(username, servername);
		    	if(user != null)
		    	{
		    		Vector namesinview = user.GetNamesInContactView();
		    		myString = OTPUtils.ReplaceToken(myString, "|[namesavailable]|", OTPServer.GetServer().GetViewableContactNamesMenu(username, namesinview));
		    		StringBuffer namesbuff = new StringBuffer();
		    		Enumeration enumer = namesinview.elements();
		    		while(enumer.hasMoreElements())
		    		{
		    			String name = (String)enumer.nextElement();
		    			// Each name in the view becomes one option, HTML-encoded by EncodeForHTML.
		    			namesbuff.append("\n<OPTION>");
		    			namesbuff.append(OTPUtils.EncodeForHTML(name));
		    			namesbuff.append("</OPTION>");
		    		}
		    		myString = OTPUtils.ReplaceToken(myString, "|[namesshown]|", namesbuff.toString());
		    	}
		    }
			
		    myString = OTPUtils.ReplaceToken (myString, "|[errmsg]|",ErrMsg);
			
		    hg.append(myString);
		} catch (IOException e) {}
		
		return hg;
    }
   
 protected final HtmlGenerator generateForm()
 {
 	// Checks run in order: an unregistered server gets the registration page and an inactive web
 	// client or contacts module gets an unauthorized page. A busy server gets the busy page; only
 	// then is the form built with a blank message.
 	if(OTPServer.GetServer().ServerRegistered()) 
 	{
 		if(OTPServer.GetServer().WebClientActive()) 
 		{
 			if (OTPServer.GetServer().ContactsActive())
 			{
 				if(OTPServer.GetServer().IsBusy())
				{
					return OTPUtils.GenerateBusyReply(getServer(), false);
				}
				return generateForm(" "); 
			} 
 			else 
 				return OTPUtils.GetUnathorizedPage(getServer(), "Web Client Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
		} else 
				return OTPUtils.GetUnathorizedPage(getServer(),"Web Client","You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Web Client.");
		} 
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
}

 protected HtmlGenerator generateReply(String ErrMsg) 
 { 
	return generateForm(ErrMsg);
 }

 protected final HtmlGenerator generateReply() 
 { 
 	return generateReply(" ");
 }
 
public synchronized Reply get(Request request) {
    Reply reply = createDefaultReply(request, 200);
    try {
	// Pick the "name" parameter out of the query string.
	String querystring = request.getQueryString();
	// Splitting on both = and & yields alternating keys and values, e.g. name=abc&x=1 gives name,
	// abc, x, 1. A key with no value leaves nextToken short, and that exception goes to the catch
	// below, which renders an error page.
	StringTokenizer tok = new StringTokenizer(querystring == null ? "" : querystring, "=&");
	while (tok.hasMoreTokens()) {
	    String key   = tok.nextToken();
	    String value = tok.nextToken();
	    // Only the last name pair counts; with none, the value left by an earlier request stays in
	    // place.
	    if(key.equals("name"))
	    	username = value;
	}
    	// The value is decoded and trimmed, and the menu placeholder Select Name is treated as no
    	// selection.
    	username = (username == null) ? "" : OTPUtils.DecodeCharacters(username).trim();
    	if(username.equals("Select Name"))
    		username = "";
	reply.setStream(generateForm());
    } catch (Exception ex) {
	HtmlGenerator hg = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
	hg.append(ex.toString());
	reply.setStream(hg);
    }
    // Caching is turned off so each request shows the current settings.
    reply.setNoCache();
    return reply;
}

public synchronized Reply handle(Request request, URLDecoder form) 
{
    Reply reply = createDefaultReply(request, 200);
    boolean dirty = false;
    
	// The limit must parse and lie in 1..500, but it is only range-checked when it differs from
	// the stored value. E.g. 0 or 600 return the form with an error, while an unchanged 25 skips
	// the store.
	String maxcf = form.getValue("maxcontactfind");
	try
	{
		int n = Integer.parseInt(maxcf);
		if(n != OTPServer.GetServer().GetMaxContactFindResults())
		{
		    if(n <= 0 || n > 500)
		    {
		    	reply.setStream(generateReply("Max contact find value must be a number between 1 and 500."));
		    	reply.setNoCache();
		    	return reply;
		    }
		    else
		    {
		    	OTPServer.GetServer().SetMaxContactFindResults(n);
		    	// dirty only picks the message shown when no user is selected.
		    	dirty = true;
		    }
		}
	}
	catch(NumberFormatException ex)
	{
    	reply.setStream(generateReply("Max contact find value must be a number between 1 and 500."));
    	reply.setNoCache();
    	return reply;
	}
    
    username = form.getValue("namesfor");
    // With no user selected only the limit change is reported, with an empty message if nothing
    // changed.
    if(username.equals("Select Name"))
    {
    	username = "";
    	reply.setStream(generateForm((dirty ? "Web client contact settings updated." : "")));
    }
    else
    {
	    String servername = OTPServer.GetServer().GetServerName();
		OTPUser user = OTPServer.GetServer().GetUser(username, servername);
		if(user != null)
		{
			String selectednames = form.getValue("chosennames");
			Vector newnamesinview = new Vector();
			// Names are split on semicolons, and any the server does not know are dropped, e.g.
			// a;zz;b with no user zz keeps a and b.
			StringTokenizer stringTok = new StringTokenizer(selectednames, ";", false);
			while(stringTok.hasMoreTokens()) 
			{
				String name = stringTok.nextToken();
				OTPUser u = OTPServer.GetServer().GetUser(name);
				if(u != null)
				{
					newnamesinview.add(name);
				}
			}
			// An empty result is rejected rather than saved, so a view keeps at least one name.
			if(newnamesinview.size() > 0)
			{
				user.SetNamesInContactView(newnamesinview);
				// A false result from ChangeUserPrefs is shown as the busy page.
				if(OTPServer.GetServer().ChangeUserPrefs(user))
			    {
			    	reply.setStream(generateReply("Web client contact settings updated."));
			    }
			    else
			    {
			    	reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			    }
			}
			else
				reply.setStream(generateForm("You must select at least one name to view"));
		}
		else
		{
			reply.setStream(generateReply("User not found in database, user contact preferences not updated."));
		}
    }
    reply.setNoCache();

    return reply;
}

}
