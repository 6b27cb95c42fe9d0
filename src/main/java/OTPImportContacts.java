/*
 * Serves the web page for importing contacts from a CSV or tab-separated text file on the server's
 * file system. A GET reads the owner and filename from the query string and renders the form,
 * gated by registration, the contacts license and the busy state. A POST checks the owner, the
 * file's existence and its extension, then switches the shared busy page to the import-in-progress
 * template. It returns that page and starts a separate handler thread to do the import. The
 * request methods fill the username and filename fields before generateForm reads them.
 */
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPImportContacts extends PostableFrame
{
	protected static int ATTR_NAME = -1;
	
	/**
	 * Registers an editable "name" string attribute for this class at load time; if the class
	 * cannot be loaded by name, the JVM stops.
	 */
	static
	{
		Class  contactsClass = null;
		Attribute attribute = null;
		try {
			contactsClass = Class.forName("OTPImportContacts");
		} catch (Exception ex) {
			ex.printStackTrace() ;
			System.exit(1) ;
		}
		// name
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(contactsClass,
							        attribute);
	}
	
	protected String username;
	protected String filename;

	protected HtmlGenerator generateForm(String msg)
	{
        OTPHtmlGenerator g = new OTPHtmlGenerator("Import Contacts");
        g.emitBODYTag(false);
        byte[] content = null;
        try
        {
            // The template is read from the server root on every call, and its placeholders get
            // the owner menu, the HTML-encoded filename and the message. An IOException leaves the
            // generator empty, giving a blank page.
            File inf = new File(getServer().getRootDirectory(),"WWW/Milum/importcontacts.html");
            String template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(username, false, false, false, false, true, null));
			template = OTPUtils.ReplaceToken(template, "|[filename]|", filename == null ? null : OTPUtils.EncodeForHTML(filename));
			template = OTPUtils.ReplaceToken(template, "|[importmsg]|", msg);
            g.append(template);
        }
        catch (IOException ex) {}
        return g;
	}
	
	/**
	 * The checks run in order: an unregistered server gets the registration page, a missing
	 * contacts license gets the unauthorized page, and a busy server gets the busy page. Only then
	 * is the form rendered.
	 */
	protected final HtmlGenerator generateForm()
	{
		if(OTPServer.GetServer().ServerRegistered())
		{
			if(OTPServer.GetServer().ContactsActive())
			{
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply(getServer(), false);

				return generateForm(null);
			}
			else
				return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
		}
		else
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}
	

	/**
	 * Returns the shared busy page, which handle first points at the import-in-progress template;
	 * msg is not used.
	 */
	protected HtmlGenerator generateReply(String msg)
	{
		return OTPUtils.GenerateBusyReply(getServer(), false);	
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	// parse the request for items
	public Reply get(Request request)
	{
		// Obtain a default reply 
		Reply reply = createDefaultReply(request, 200);
		try
		{
            //get the query from the request string
			String qString = request.getQueryString();
			
			// Tokens are taken in pairs as name and value, so "owner=x&filename=a.csv" sets both
			// fields, and other names are skipped.
			StringTokenizer st = new StringTokenizer(qString, "=&");
			
			while (st.hasMoreTokens())
			{
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
				
				if (tok1.equals("owner"))
					username = tok2;
				if (tok1.equals("filename"))
					filename = tok2;
			}
			
			// The owner is decoded and trimmed, and the menu's "Select Name" placeholder means no
			// owner was chosen.
			username = OTPUtils.DecodeCharacters(username).trim();
			if (username.equals("Select Name"))
				username = "";
			
			//Generate the reply page
			reply.setStream(generateForm());
			
		}
		catch(Exception e)
		{
			// Any exception while parsing or rendering becomes a page showing the exception text.
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		
		//We don't want this page in the cache so
		reply.setNoCache();
		
		return reply;
	}
	
	// parse the request for items to save and set the proper reply page
	public Reply handle(Request request, URLDecoder data)
	{
		// Obtain a default reply 
		Reply reply = createDefaultReply(request, 200);
		
		username = data.getValue("owner");
		filename = data.getValue("importfile");
		if(username.equals("Select Name"))
		{
			username = "";
			//Generate the reply page
			reply.setStream(generateForm("Please select an owner name."));
		}
        else
        {
            // The path names a file on the server machine, not an uploaded one.
            File importFile = new File(filename);
            if (importFile.exists())
            {
                // The extension check is case-insensitive, and the format passed on is 0 for names
                // ending in CSV and 1 for TXT.
                if (filename.toUpperCase().endsWith(".CSV") || filename.toUpperCase().endsWith(".TXT"))
                {
                    if (OTPServer.GetServer().IsBusy())
                    {
                        reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
                    }
                    else
                    {
                        // The busy page is switched before the reply is built, so the page
                        // returned is the import-in-progress one. The import then runs on its own
                        // thread, and this method returns without waiting for it.
                        OTPUtils.UpdateBusyReply("WWW/Milum/importprocess.html");
                        reply.setStream(generateReply());
                        OTPUser owner = OTPServer.GetServer().GetUser(username);

                        // format type: 0 for comma separated, 1 for tab separated
                        OTPImportContactsHandler importHandler = 
                            new OTPImportContactsHandler( OTPServer.GetServer(), importFile, filename.toUpperCase().endsWith("CSV") ? 0 : 1, owner );
                        importHandler.start();
                    }
                }
                else
                {
                    reply.setStream(generateForm("Unsupported file type."));
                }
            }
            else
            {
                reply.setStream(generateForm("Selected file does not exist."));
            }
        }
		
		//We don't want this page in the cache so
		reply.setNoCache();
		
		return reply;
	}
	
}
