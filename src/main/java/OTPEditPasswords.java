/*
 * Serves a form for the server admin password and for whether a login is required. Both values are
 * read from the running Jigsaw server each time the form is built: the password from user "Admin"
 * in realm "Admin", and the login flag from whether the "Milum" resource carries a
 * GenericAuthFilter frame. A POST rejects an empty password, stores the password through
 * OTPServer, and changes the login setting only when the checkbox differs from the current state.
 * The page then reports one combined success or error message.
 */
import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.auth.AuthRealm;
import org.w3c.jigsaw.auth.AuthUser;
import org.w3c.jigsaw.auth.GenericAuthFilter;
import org.w3c.jigsaw.auth.RealmsCatalog;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.FramedResource;
import org.w3c.tools.resources.InvalidResourceException;
import org.w3c.tools.resources.LookupResult;
import org.w3c.tools.resources.LookupState;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.Resource;
import org.w3c.tools.resources.ResourceReference;
import org.w3c.tools.resources.StringAttribute;

public class OTPEditPasswords extends PostableFrame 
{
	public OTPEditPasswords() 
	{
		super();
	}

	/**
	 * Fills otpasswords.html; an IOException leaves only the body tag in the page.
	 */
	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Passwords");
		g.emitBODYTag(false);
		byte[] content = null;
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Milum/otpasswords.html");
			String template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			template = OTPUtils.ReplaceToken(template, "|[serveradminpw]|", GetServerAdminPassword());
			template = OTPUtils.SetHTMLCB(template, "|[loginreqcb]|", GetServerIsLoginRequired());
			template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
			g.append(template);
		}
		catch (IOException e) {}

		return g;
	}


	// Show the registration page until the server is registered,
	// the busy page while the server is busy, otherwise the form.
	//

	protected final HtmlGenerator generateForm() 
	{
	        if (OTPServer.GetServer().ServerRegistered())
	        {
			if (OTPServer.GetServer().IsBusy()) {
			    return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			// A single space fills the update-message token when there is nothing to report.
			return generateForm(" ");
		}
	        else {
	        	return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);	
	}


	// This frame will respond to the GET method.
	//
	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try 
		{
	  			HtmlGenerator g = generateForm();
	  			reply.setStream(g);
		}
		catch (Exception e)
		{
	   		HtmlGenerator g = 
	     			new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	 		g.append(e.toString());
	 		reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
	
	
	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply;
		String serverpassword = data.getValue("server_admin_pw");
		// Null when the checkbox was not ticked.
		String loginreqcb = data.getValue("loginreqcb");
		reply = createDefaultReply(request, 200);
		boolean bOK = true;
		// Returns early, so nothing is stored when the password is empty.
		if (!(serverpassword.length() > 0))
		{
			String reason = "You may not leave the Server Admin password blank.  Please enter a password.";
			reply.setStream(generateReply(reason));
			reply.setNoCache();
			return reply;
		}

		// bOK only gathers failures; a failed password store does not stop the login-flag update.
		if (!ChangeJigsawPasswords(serverpassword))
			bOK = false;
		
		boolean bLoginReq = GetServerIsLoginRequired();
		boolean bNewLoginReq = (loginreqcb != null);
		// Compares against the live state from GetServerIsLoginRequired, so the store runs only on
		// an actual change.
		if (bLoginReq != bNewLoginReq)
		{
			if (!SetServerIsLoginRequired(bNewLoginReq))
				bOK = false;
		}
		
		if (bOK)
		{
			String reason = "Server Login and Password updated.";
			reply.setStream(generateReply(reason));
		}
		else
		{
			String reason = "Errors occured while updating server password. Please check server log for details.";
			reply.setStream(generateReply(reason));
		}
		reply.setNoCache();
		return reply;
	}	
	protected static int ATTR_NAME = -1;
    
    
	/**
	 * Registers an editable "name" string attribute for this class at load time; the JVM exits if
	 * the class lookup fails.
	 */
	static 
	{
		Class c = null;
		Attribute a = null;
	
		try 
		{
			c = Class.forName("OTPEditPasswords");
		}
  		catch (Exception e) 
		{
			e.printStackTrace();
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	
    protected String username;
    protected String permname;
    protected String userType;

	
	/**
	 * Walks catalog, then realm "Admin", then user "Admin". Each lock is paired with an unlock in
	 * a finally block, so an exception still releases it. Any missing step is logged and the
	 * default empty password is returned.
	 */
	public String GetServerAdminPassword()
	{
		String sPassword = "";
		RealmsCatalog catalog = ((httpd)getServer()).getRealmsCatalog();
		if (catalog != null)
		{
			ResourceReference realmRef = catalog.loadRealm("Admin");
			if (realmRef != null)
			{
				try
				{
					AuthRealm realm = (AuthRealm)realmRef.lock();
					ResourceReference userRef = realm.loadUser("Admin");
					if (userRef != null)
					{
						try
						{
							AuthUser user = (AuthUser)userRef.lock();
							sPassword = user.getPassword();
						}
						catch (InvalidResourceException e)
						{
							OTPUtils.Log("Invalid user Admin, unable to retrieve password.");
						}
						finally
						{
							userRef.unlock();
						}
					}
					else
						OTPUtils.Log("Missing user Admin, unable to retrieve password.");
				}
				catch (InvalidResourceException e)
				{
					OTPUtils.Log("Invalid realm Admin, unable to retrieve password.");
				}
				finally
				{
					realmRef.unlock();
				}
			}
			else
				OTPUtils.Log("Missing realm Admin, unable to retrieve password.");
		}
		else
			OTPUtils.Log("No catalog for http server!  Unable to access passwords.");
		return sPassword;
	}
	
	public boolean ChangeJigsawPasswords(String serverAdmin)
	{
		return OTPServer.GetServer().StoreJigsawPasswords(serverAdmin);
	}
	
	/**
	 * Starts at true and turns false only when "Milum" is found, locked and has no
	 * GenericAuthFilter frame. Any failed lookup or exception therefore reports that a login is
	 * required.
	 */
	public boolean GetServerIsLoginRequired() 
	{
		String sValue = "";
		boolean retVal = true;
		FramedResource root = ((httpd)getServer()).getRoot();
		if (root != null)
		{
			try 
			{ 
				LookupState lookup = new LookupState("Milum");
				LookupResult result = new LookupResult(null);
				if (root.lookup(lookup, result))
				{
					ResourceReference rr = result.getTarget();
					if (rr != null)
					{
						try
						{
							Resource milum = rr.lock();
							Class milumFilter = Class.forName("org.w3c.jigsaw.auth.GenericAuthFilter");
							GenericAuthFilter filter = (GenericAuthFilter)milum.getFrame(milumFilter);
							if (filter == null)
								retVal = false;
						}
						catch (InvalidResourceException e1)
						{
							OTPUtils.Log("Exception: Invalid directory resource, unable to retrieve login requirement.");
						}
						catch (Exception x)
						{
							OTPUtils.Log("Edit Passwords Exception: " + x.toString() + ", unable to retrieve login requirement.");
						}
						catch (Error err)
						{
							OTPUtils.Log("Edit Passwords Error: " + err.toString() + ", unable to retrieve login requirement.");
						}
						finally
						{
							rr.unlock();
						}
					}
					else
						OTPUtils.Log("Lookup of directory failed, no result target, unable to retrieve login requirement.");
				}
				else
					OTPUtils.Log("Lookup of directory failed, unable to retrieve login requirement.");
			}
			catch (ProtocolException pe)
			{
				OTPUtils.Log("Protocol exception: " + pe.toString() + ". Lookup of directory failed, unable to retrieve login requirement.");
			}
		}
		else
			OTPUtils.Log("No root resource on server! Lookup of directory failed, unable to retrieve login requirement.");
		return retVal;
	}

	/**
	 * Delegates the stored change to OTPServer and passes on its success flag to handle.
	 */
	public boolean SetServerIsLoginRequired(boolean on)
	{
		return OTPServer.GetServer().StoreServerIsLoginRequired(on);
	}
}
