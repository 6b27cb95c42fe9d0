/*
 * Serves the rebuild-database page as a Jigsaw frame: GET shows the form, and POST starts a
 * rebuild in the background. Both paths first check the single OTPServer instance. An unregistered
 * server gets the registration page, and a busy one gets the busy page. When the server is idle,
 * handle switches the busy page to the rebuild-progress template, answers with that page and
 * starts an OTPRebuildHandler thread, so the HTTP reply goes out while the rebuild runs.
 */
import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

//
// Called when rebuild database is pressed 
//
public class OTPRebuildDB
   extends PostableFrame
{
	private final static String FILE = "WWW/Milum/rebuild.html";
  	protected static int ATTR_NAME = -1;

  	/**
  	 * Registers the editable name attribute for this class; if the class cannot be loaded, the
  	 * whole process exits.
  	 */
  	static
  	{
  		Class c = null;
   		Object o = null;
   		try 
   		{
    		c = Class.forName("OTPRebuildDB");
		}
		catch (Exception e) 
		{ 
			e.printStackTrace();
			System.exit(1); 
		}
       	ATTR_NAME = AttributeRegistry.registerAttribute(c,
        	new StringAttribute("name", null, Attribute.EDITABLE));
   	}

  	protected String username;

	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator generator = new OTPHtmlGenerator("Rebuild Database");
	  	generator.emitBODYTag(true);
	  	try
	  	{
	  		File inf = new File(getServer().getRootDirectory(), FILE);
	  		String template = OTPUtils.StringFromFile(inf);
	  		// The |[appname]| token is replaced with the server's application name. If the
	  		// template cannot be read, the page is sent with only the body tag.
	  		String formstr = OTPUtils.ReplaceToken(template,"|[appname]|",OTPServer.GetServer().fAppName);
	  		generator.append(formstr);
	  	}
	  	catch (IOException ex)
	  	{
	  	}

	  	return generator;
	}

	protected final HtmlGenerator generateForm() 
	{
		// Checks run in a fixed order: registration first, then busy, and only then the rebuild
		// form.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(null);
		}
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	/**
	 * The reply to a POST is always the busy page, whatever msg holds.
	 */
	protected HtmlGenerator generateReply(String msg) 
	{
		return OTPUtils.GenerateBusyReply(getServer(), false);
	}

	protected final HtmlGenerator generateReply() 
	{
		return generateReply(null);
	}

	public Reply get(Request request) 
	{
		Reply reply = createDefaultReply(request, 200);
		try 
		{
	  		reply.setStream(generateForm());
	  	}
	  	catch (Exception e) 
	  	{
	  		HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	  		generator.append(e.toString());
	  		reply.setStream(generator);
	  	}
	  	reply.setNoCache();
	  
		return reply;
	}

	
	
	public Reply handle(Request request, URLDecoder data) 
	{
		Reply reply = createDefaultReply(request, 200);
		try
		{
			// If GetServer returns null, the default 200 reply goes out with no body set.
			if (OTPServer.GetServer() != null)
			{
				if (OTPServer.GetServer().IsBusy() == true)
				{
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
				}				
				else
				{
					// This runs before generateReply builds the busy page and before the rebuild
					// thread starts.
					OTPUtils.UpdateBusyReply("WWW/Milum/rebuildprocess.html");
					reply.setStream(generateReply());
					new OTPRebuildHandler(OTPServer.GetServer()).start();
				}
			}
        }
	  	catch (Exception e) 
	  	{
	  		HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	  		generator.append(e.toString());
	  		reply.setStream(generator);
	  	}
	  	
	  	reply.setNoCache();
		return reply;
	}
}
