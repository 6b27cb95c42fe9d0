/*
 * Renders the contact categories page. generateForm fills the categoriestable.html template with
 * one filled-in categoryline.html row for each category not marked deleted. The no-argument
 * generateForm first requires the server to be registered, have contacts active and not be busy.
 * Otherwise it returns a registration, unauthorized or busy page. POST requests get an OK reply
 * with caching disabled and no page of its own.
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

/**
 * Returns the list of the categories.
 */

public class OTPCategories extends PostableFrame 
{
	protected static int    ATTR_NAME = -1;    // the attribute Id

	/**
	 * Registers a "name" string attribute for this class when the class loads; if the class cannot
	 * be found, the process exits.
	 */
	static 
	{
		Class cls = null;
		Attribute attribute = null;
		try {
			cls = Class.forName("OTPCategories");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	String GetCategoryLines()
    {
		StringBuffer categorylines = new StringBuffer(128);
		byte content[] = null;
		try 
		{
	   		File inf = new File(getServer().getRootDirectory(),
											"WWW/Milum/categoryline.html");
			String template = OTPUtils.StringFromFile(inf);

			// The iterator is opened from the server's database access and is closed after the
			// loop; each element is cast to OTPCategory.
			OTPCategoryIterator categoryiter = 
				OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);

			while (categoryiter.hasMoreElements())
			{
				OTPCategory category = (OTPCategory)categoryiter.nextElement();

				// The name is HTML-encoded before the default category is wrapped in bold tags, so
				// the tags stay live markup while the name text is escaped.
				if (!category.IsDeleted())
				{
					String catname = OTPUtils.EncodeForHTML(category.GetName());					

					String tmp = new String(template);
					String catid = Integer.toString(category.GetUniqueID());
					
					if (category.IsDefault())
						catname = new StringBuffer("<B>").append(catname).append("</B>").toString();

					tmp = OTPUtils.ReplaceToken(tmp, "|[categoryname]|", catname);
					// The numeric id fills the link token, e.g. a category with id 7 puts "7" in
					// its row.
					tmp = OTPUtils.ReplaceToken(tmp, "|[categoryidlink]|", catid);
					categorylines.append(tmp);
				}
			}

			categoryiter.close();
		} catch (Exception e) 
		{
			// On failure the error is printed and the rows built so far are still returned, so the
			// page may list only some categories.
			System.out.println("Failure in GetCategoryLines "+ e);
		}
		return categorylines.toString();
	}

	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Categories");
		g.emitBODYTag(false);
		
		byte content[] = null;
		try 
		{
			File inf = new File(getServer().getRootDirectory(),
											"WWW/Milum/categoriestable.html");
			String template = OTPUtils.StringFromFile(inf);
			// An IOException while reading the table template leaves a page holding only its body
			// tag.
			String categorylines = GetCategoryLines();

			template = OTPUtils.ReplaceToken(template, "|[categoryline]|", categorylines);
			g.append(template);
	    } 
		catch (IOException _ex) 
	    {
	    }

	    return g;

	}

	/**
	 * Return the categories HTML page
	 */
	protected final HtmlGenerator generateForm()
	{
		if (OTPServer.GetServer().ServerRegistered())
		{
			if(OTPServer.GetServer().ContactsActive())
			{
                if(OTPServer.GetServer().IsBusy())
                {
                
                return OTPUtils.GenerateBusyReply(getServer(), false);
                
                }
                else
                return generateForm(" ");
            }
			else
			{
				return OTPUtils.GetUnathorizedPage(getServer(),
					OTPServer.GetServer().fAppName + " Contacts",
					"You do not have a registered copy of " + 
					OTPServer.GetServer().fAppName + 
					" Contacts.");
			}
		}
		
		return OTPUtils.GetRegistrationPage(getServer(), true);
	 }

	
	protected HtmlGenerator generateReply(String replyMsg)
	{
	    return OTPUtils.GenerateBusyReply(getServer(), false);
		
	}	
	
    protected final HtmlGenerator generateReply()
    {
		return generateReply(null);
    }       
   /**
    * GET request. Return an HTML form to the client.
    */
   
    public Reply get (Request request)
    {
		Reply reply = createDefaultReply(request, Reply.OK);
		
		try
		{
			reply.setStream(generateForm());
		}
		catch (Exception ex)
		{
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(ex.toString());
			reply.setStream(g);
		}
		
		reply.setNoCache();
		
		return reply;
    }

   /**
    * POST request.
    */
    public Reply handle(Request request, URLDecoder data)
    {   
		// Returns the default OK reply with caching disabled and no page content set here.
		Reply reply = createDefaultReply(request, Reply.OK);

		reply.setNoCache();
		
		return reply;
     }
}
