/*
 * Serves the web settings page, which shows and edits the web export ranges and interval, the Web
 * Viewer login name, password and login-required flag, and the calendar CGI's interpreter and
 * command line. get goes through generateForm, which checks registration, Web Viewer activation
 * and busy state. generateReply then fills websettings.html and three menu templates from the
 * server's WebExportSettings and from Jigsaw resources. handle parses the posted form and stores,
 * in order, new export settings, name or password, login requirement and CGI settings, then
 * re-renders the page with a success or error message. Current values are read back from the
 * WebUser realm, the Calendar resource and the calendar.cgi resource, each locked and unlocked
 * around its read.
 */
import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.auth.AuthRealm;
import org.w3c.jigsaw.auth.AuthUser;
import org.w3c.jigsaw.auth.GenericAuthFilter;
import org.w3c.jigsaw.auth.RealmsCatalog;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.CgiFrame;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.FramedResource;
import org.w3c.tools.resources.InvalidResourceException;
import org.w3c.tools.resources.LookupResult;
import org.w3c.tools.resources.LookupState;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.ResourceReference;
import org.w3c.tools.resources.StringAttribute;

public class OTPWebSettings extends PostableFrame
{

    /**
     * Index from registering the name attribute in the static block below.
     */
    protected static int ATTR_NAME = -1;
    
    protected String username  ;
    /**
     * Export interval in minutes chosen by the last handle call.
     */
    int howoften;

    static {
	Class cl = null; 
	Object att = null;
	try {
	    // Any failure here ends the JVM before registration.
	    cl = Class.forName("OTPWebSettings");
	}  catch (Exception e) {  
	    e.printStackTrace ();  
	    System.exit (1);  
	}
	
	ATTR_NAME = AttributeRegistry.registerAttribute
	    (cl, new StringAttribute ("name", null, 2));
    }
 
    protected HtmlGenerator generateForm (String ErrMsg) 
    {
	// Only an empty titled page; the settings page itself is built by generateReply.
	HtmlGenerator hg = new HtmlGenerator("Web Settings");
   	return hg;
    }
   
 protected final HtmlGenerator generateForm()
 {
 	// Checks run in order: an unregistered server gets the registration page, an inactive Web
 	// Viewer an unauthorized page, a busy server the busy page, and only then the settings page.
 	if(OTPServer.GetServer().ServerRegistered()) 
 	{
 		if(OTPServer.GetServer().WebViewerActive())
 		{
 			if(OTPServer.GetServer().IsBusy())
			{
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			return generateReply(" ");
 		} 
 		else 
 				return OTPUtils.GetUnathorizedPage(getServer(), "Web Viewer", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + 
 						" Web Viewer.");
	} 
	return OTPUtils.GetRegistrationPage(getServer(), true);
}

 protected HtmlGenerator generateReply(String MSG) 
 { 
 	OTPHtmlGenerator hg = new OTPHtmlGenerator("Export Results");
 	byte[] buf = null;
 	try {
 		// An IOException from any template read is logged, and the page is returned without
 		// content.
 		File workfile = new File(getServer().getRootDirectory(), "WWW/Milum/websettings.html");
	    String myString = OTPUtils.StringFromFile(workfile);
	    WebExportSettings wsettings = OTPServer.GetServer().GetWebExportSettings();
	    
	    myString = OTPUtils.ReplaceToken(myString, "|[appname]|", OTPServer.GetServer().fAppName);
	    
	    // With no export settings on the server nothing from the template is appended, leaving an
	    // empty page.
	    if (wsettings != null)
	    {
		    // export back and forward
		    workfile = new File(getServer().getRootDirectory(), "WWW/Milum/exportbackmenu.html");
		    String mString = OTPUtils.StringFromFile(workfile);
		    // The label must match a menu item's text, so 1 gives 1 month and any other count,
		    // such as 3, gives 3 months; handle later parses the number back from that text.
		    String value = String.valueOf(wsettings.GetExportBack());
		    if (wsettings.GetExportBack() == 1)
		    	value += " month";
		    else
		    	value += " months";
		    String theRestr = OTPUtils.GetHTMLMenu(mString, value);	    
		    myString = OTPUtils.ReplaceToken(myString,"|[exportbackmenu]|",theRestr);    
		    
		    workfile = new File(getServer().getRootDirectory(), "WWW/Milum/exportforwardmenu.html");
		    mString = OTPUtils.StringFromFile(workfile);
		    value = String.valueOf(wsettings.GetExportForward());
		    if (wsettings.GetExportForward() == 1)
		    	value += " month";
		    else
		    	value += " months";
		    theRestr = OTPUtils.GetHTMLMenu(mString, value);
		    myString = OTPUtils.ReplaceToken(myString, "|[exportforwardmenu]|", theRestr);    		   
			String times;
			// Maps stored minutes to the labels of the times menu; handle maps the same labels
			// back, so both lists must stay in step.
			switch(wsettings.GetExportInterval())
			{
			case 0: // Don't export
				times = "Don't Export";
				break;
			case 15: // 15 minutes
				times = "15 Min.";
				break;
			case 30: // 30 minutes
				times = "30 Min.";
				break;
			case 60: // 1 Hour
				times = "1 Hr.";
				break;
			case 120: // 2 hours
				times = "2 Hrs.";
				break;
			case 360: // 6 hours
				times = "6 Hrs.";
				break;
			case 720: // 12 Hours
				times = "12 Hrs.";
				break;
			default: // unknown intervals show as not exported
				times = "Don't Export";
			}
			//Export times
		    workfile = new File(getServer().getRootDirectory(), "WWW/Milum/exporttimesmenu.html");
		    mString = OTPUtils.StringFromFile(workfile);
		    theRestr = OTPUtils.GetHTMLMenu(mString,times); 		   
		    myString = OTPUtils.ReplaceToken(myString, "|[exporttimesmenu]|", theRestr);
		
			// WebViewer settings
		    String webviewername = GetWebViewerUserName();
		    // The password is read from the WebUser realm for the current viewer name and written
		    // into the form field; it is empty when any lookup step fails.
		    String webviewerpw = GetWebViewerPassword(webviewername);
			myString = OTPUtils.ReplaceToken(myString, "|[webviewername]|", webviewername);
		    myString = OTPUtils.ReplaceToken(myString, "|[webviewerpw]|", webviewerpw);
		    
		    // The checkbox state comes from whether the Calendar resource carries an auth filter.
		    myString = OTPUtils.SetHTMLCB(myString, "|[loginreqcb]|", GetWebViewerIsLoginRequired());
		    
		    // CGI settings
		    myString = OTPUtils.ReplaceToken(myString, "|[cgiinterpreter]|", GetCalendarCGIAttribute("interpreter", true));
		    myString = OTPUtils.ReplaceToken(myString, "|[cgicommandline1]|", GetCalendarCGIAttribute("command", true));
		    myString = OTPUtils.ReplaceToken(myString, "|[cgicommandline2]|", GetCalendarCGIAttribute("command", false));
		    
	 		myString = OTPUtils.ReplaceToken(myString, "|[updatemsg]|", MSG);	    
		    hg.append(myString);
	    }
	} catch (IOException e) {
		OTPUtils.Log("Failure in OTPWebSettings::generateReply " + e);
	}

	return hg;
 }

 protected final HtmlGenerator generateReply() 
 { 
 	return generateReply(null);
 }
 
public Reply get(Request request) {
    Reply reply = createDefaultReply(request, 200);
    try {
	// Exceptions from the checks or from page building become a page showing the exception text.
	reply.setStream(generateForm());
    } catch (Exception ex) {
	HtmlGenerator hg = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	hg.append(ex.toString());
	reply.setStream(hg);
    }
    reply.setNoCache();
    return reply;
}

public Reply handle(Request request, URLDecoder form) 
{
    boolean bRet = true;
	String cgiInterpreter = form.getValue("cgiinterpreter");
	String cgiCommandLine1 = form.getValue("cgicommandline1");
	String cgiCommandLine2 = form.getValue("cgicommandline2");
	// Menu values look like "3 months"; the leading number is used.
	String backval = form.getValue("exportback");
	// E.g. 3 months gives indexOf(' ') = 1 and substring 3. A value without a space makes
	// substring(0, -1) throw, and that exception leaves handle.
	int exportback = Integer.parseInt(backval.substring(0, backval.indexOf(' ')));
	String forwardval = form.getValue("exportforward");
	int exportforward = Integer.parseInt(forwardval.substring(0, forwardval.indexOf(' ')));
	String exportinterval = form.getValue("exportInterval");
	String newpw = form.getValue("webviewer_pw");
	String newwebname  = form.getValue("webviewer_name");
	String loginReq  = form.getValue("loginreqcb");
	// 15 stays when the label matches none of the options below.
	howoften = 15;
		if (exportinterval.equals("Don't Export")) 
		{
			howoften = 0;
		}
		else if (exportinterval.equals("15 Min.")) 
		{
			howoften = 15;
		}
		else if (exportinterval.equals("30 Min.")) 
		{
			howoften = 30;
		}
		else if (exportinterval.equals("1 Hr.")) 
		{
			howoften = 60;
		}
		else if (exportinterval.equals("2 Hrs.")) 
		{
			howoften = 120;
		}
		else if (exportinterval.equals("6 Hrs."))
		{
			howoften = 360;
		}
		else if (exportinterval.equals("12 Hrs."))
		{
			howoften = 720;
		}
		OTPUtils.Log("New Web Settings");
	// Only the ranges and interval come from the form; the export and button bar directories are
	// copied from the current settings.
	WebExportSettings wvs = new WebExportSettings(exportback, 
			exportforward, 
			howoften, 
			OTPServer.GetServer().GetWebExportSettings().GetExportDirectory(),
			OTPServer.GetServer().GetWebExportSettings().GetButtonBarDirectory());
	OTPServer.GetServer().SetWebExportSettings(wvs);
	
	//Handle the userName first
	String currentUsername = GetWebViewerUserName();
	// A changed name is stored together with the posted password; otherwise only the password is
	// stored, even when unchanged.
	if (!newwebname.equals(currentUsername))
	{
		// New name, stored together with the password
		bRet = ChangeWebViewerName(currentUsername, newwebname, newpw);
	}
	else 
	{
		// Only new password
		bRet = ChangeWebViewerPassword(newwebname, newpw);
	}
	
	// Handle login Required setting
	boolean bOrigLoginReq = GetWebViewerIsLoginRequired();
	// Browsers leave unchecked checkboxes out of the post, so a missing value means unchecked.
	boolean bCurLoginReq = loginReq != null;
	// The flag is stored only when it differs from what the Calendar resource currently shows.
	if (bOrigLoginReq != bCurLoginReq)
	{
		if (!SetWebViewerIsLoginRequired(bCurLoginReq))
			bRet = false;
	}
	// Handle CGI settings
	if (!OTPServer.GetServer().UpdateCalendarCGISettings(cgiInterpreter, cgiCommandLine1, cgiCommandLine2))
		bRet = false;
	
		
    // Every step runs even after an earlier one fails, and any false result switches the reply to
    // the error message.
    Reply reply = createDefaultReply(request, 200);
    if (bRet)
    	reply.setStream(generateReply("Settings updated."));
    else
    	reply.setStream(generateReply("Errors occured while updating Web Viewer settings. Please check server log for details."));
    reply.setNoCache();
    return reply;
}

	public String GetWebViewerUserName()
	{
		return OTPServer.GetServer().GetWebViewerUserName();
	}	
	
	/**
	 * Returns the stored password of the user in the WebUser realm. It returns an empty string
	 * when the catalog, realm or user is missing or invalid, logging which step failed. Each
	 * locked reference is unlocked in a finally block, so a failed read does not leave it locked.
	 */
	public String GetWebViewerPassword(String Username)
	{
		String password = "";
		// The cast to httpd gives access to the server's realms catalog.
		RealmsCatalog catalog = ((httpd) getServer()).getRealmsCatalog();
		if (catalog != null)
		{
		    ResourceReference ref = catalog.loadRealm("WebUser");
		    if (ref != null)
		    {
		    	try
		    	{
		    		//If we got a valid resource, try to load it
		    		AuthRealm realm = (AuthRealm) ref.lock(); 
		    		ResourceReference userref = realm.loadUser(Username);
		    		if(userref != null)
		    		{
		    			try
		    			{
		    				// If we have a valid user try to get password
		    				AuthUser user = (AuthUser) userref.lock();
		    				password = user.getPassword();
		    			}
		    			catch(InvalidResourceException iruex)
		    			{
		    				OTPUtils.Log("Invalid user " + Username + ", unable to retrieve password.");
		    			}
		    			finally
		    			{
		    				userref.unlock();
		    			}
		    		}
		    		else
		    		{
		    			OTPUtils.Log("Missing user " + Username + ", unable to retrieve password.");
		    		}
		    	}
		    	catch(InvalidResourceException irex)
		    	{
		    		OTPUtils.Log("Invalid realm WebUser, unable to retrieve password.");
		    	}
		    	finally
		    	{
		    		ref.unlock();
		    	}
		    }
		    else
		    {
		    	OTPUtils.Log("Missing realm WebUser, unable to retrieve password.");
		    }
		}
		else
		{
			OTPUtils.Log("No catalog for http server!  Unable to access passwords.");
		}
		return password;
	}

	public boolean ChangeWebViewerPassword(String Username, String NewPassword)
	{
		return OTPServer.GetServer().StoreWebViewerPassword(Username, NewPassword);
	}	
	
	public boolean ChangeWebViewerName(String OldName, String NewName, String Password)
	{
		return OTPServer.GetServer().StoreWebViewerName(OldName, NewName, Password);
	}
	
	/**
	 * Defaults to true and returns false only when the Calendar resource is found and carries no
	 * GenericAuthFilter frame. Any failed lookup or exception is logged and keeps the true
	 * default.
	 */
	public boolean GetWebViewerIsLoginRequired()
	{
		String loginReqIs = "";
		boolean bLoginReq = true;
		FramedResource target = null;
		GenericAuthFilter calframe = null;
		target = ((httpd) getServer()).getRoot();
		if (target != null)
		{
			try
			{
				// Lookup the Calendar directory
				LookupState lookState = new LookupState("Calendar");
				LookupResult result = new LookupResult(null);
				if(target.lookup(lookState, result))
				{
					//If we can lookup Calendar, we can see if it has an
					//authorization filter
					ResourceReference ref = result.getTarget();

					if(ref != null)
					{
						try
						{
							//Get the locked calendar filter only if it's there.
							calframe = (GenericAuthFilter) ref.lock().getFrame(Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter"));
							
							if(calframe == null)
							{
								bLoginReq = false;
							}
						}
						catch (InvalidResourceException irex)
						{
							OTPUtils.Log("Exception: Invalid Calendar directory resource, unable to retrieve login requirement.");
						}
						catch (Exception e)
						{
							OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ", unable to retrieve login requirement.");
						}
						catch (Error e)
						{
							OTPUtils.Log("WebViewer settings Error: " + e.toString() + ", unable to retrieve login requirement.");
						}
						finally
						{
							// Releases the lock taken by ref.lock above, whether or not reading
							// the frame failed.
							ref.unlock();
						}
					}
					else
					{
						OTPUtils.Log("Lookup of Calendar directory failed, no result target, unable to retrieve login requirement.");
					}
				}
				else
				{
					OTPUtils.Log("Lookup of Calendar directory failed, unable to retrieve login requirement.");
				}
			}
			catch (ProtocolException ex)
			{
				OTPUtils.Log("Protocol exception: " + ex.toString() + ". Lookup of Calendar directory failed, unable to retrieve login requirement.");
			}
			
		}
		else
		{
			OTPUtils.Log("No root resource on server! Lookup of Calendar directory failed, unable to retrieve login requirement.");
		}
		return bLoginReq;
	}
	
	public boolean SetWebViewerIsLoginRequired(boolean IsLoginRequired)
	{
		return OTPServer.GetServer().StoreWebViewerIsLoginRequired(IsLoginRequired);
	}
	
	/**
	 * Reads an attribute of the CgiFrame on cgi-bin/Calendars/calendar.cgi and returns it as text,
	 * or an empty string on any failure, which is logged. isInterpreter only matters for command,
	 * where true picks element 0 and false element 1; other attribute names are read as a single
	 * String.
	 */
	public String GetCalendarCGIAttribute(String whichAttribute, boolean isInterpreter)
	{
		String attribute = "";
		FramedResource target = null;
		CgiFrame cgiframe = null;
		target = ((httpd) getServer()).getRoot();
		if (target != null)
		{
			try
			{
				// Lookup calendar.cgi
				LookupState lookState = new LookupState("cgi-bin/Calendars/calendar.cgi");
				LookupResult result = new LookupResult(null);
				if(target.lookup(lookState, result))
				{
					//If we can lookup calendar.cgi, we can see if it has a CgiFrame
					ResourceReference ref = result.getTarget();

					if(ref != null)
					{
						try
						{
							//Get the locked CgiFrame only if it's there
							cgiframe = (CgiFrame) ref.lock().getFrame(Class.forName("org.w3c.jigsaw.frames.CgiFrame"));
							if (cgiframe != null)
							{
								// lookupAttribute gives a negative index when the frame has no
								// attribute of that name.
								int pindex = cgiframe.lookupAttribute(whichAttribute);
								if (pindex >= 0)
								{
									if (whichAttribute.equals("command"))
									{
										// The default {"",""} is returned when the command is
										// unset, so both indices exist. A set command with one
										// element makes index 1 throw, and the catch below logs
										// it.
										String[] commandline	= (String[])cgiframe.getValue(pindex, new String[]{"",""});
										if (isInterpreter)
											attribute = commandline[0].toString();
										else
											attribute = commandline[1].toString();
									}
									else
									{
										// The current empty attribute serves as the default when
										// the value is unset.
										attribute = (String)cgiframe.getValue(pindex, attribute);
									}
								}
								else
								{
									OTPUtils.Log("Error: No Calendar CGIFrame " + whichAttribute + " attribute found, unable to access paths.");
								}
							}
							else 
							{
								OTPUtils.Log("Error: No Calendar CGIFrame found for calendar.cgi, unable to access paths.");
							}
						}
						catch (InvalidResourceException irex)
						{
							OTPUtils.Log("Exception: Invalid calendar.cgi resource, unable to access paths.");
						}
						catch (Exception e)
						{
							OTPUtils.Log("WebViewer settings Exception: " + e.toString() + ", unable to access paths.");
						}
						catch (Error e)
						{
							OTPUtils.Log("WebViewer settings Error: " + e.toString() + ", unable to access paths.");
						}
						finally
						{
							ref.unlock();
						}
					}
					else
					{
						OTPUtils.Log("Lookup of calendar.cgi failed, no result target, unable to access paths.");
					}
				}
				else
				{
					OTPUtils.Log("Lookup of calendar.cgi failed, unable to access paths.");
				}
			}
			catch (ProtocolException ex)
			{
				OTPUtils.Log("Protocol exception: " + ex.toString() + ". Lookup of calendar.cgi failed, unable to access paths.");
			}
			
		}
		else
		{
			OTPUtils.Log("No root resource on server! Lookup of calendar.cgi failed, unable to access paths.");
		}
		return attribute;
	}

}
