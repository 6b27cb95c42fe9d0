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

// Implements a ONE page that outputs keyword data
public class OTPKeywords extends PostableFrame
{
	protected static int ATTR_NAME;

	// Create the name attribute using the AttributeRegistry
	static
	{
		ATTR_NAME = -1;
		Class c = null;
		Attribute a = null;
		try
		{
			// The class is found by its bare name, so it must stay in the default package; if
			// lookup fails, the whole process exits.
			c = Class.forName("OTPKeywords");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		// ATTR_NAME holds the index the registry returns for this attribute.
		a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
		
	String GetKeywordLines()
	{
		StringBuffer keywordlines = new StringBuffer(128);
		byte content[] = null;
		
		// Open the keywordline template file
		try
		{
				// The template is read again on every request, so edits to the file show up
				// without a restart.
				File inf = new File(getServer().getRootDirectory(),"WWW/Milum/keywordline.html");
				String template = OTPUtils.StringFromFile(inf);
			
				// Enumerate through each one of the keywords
				OTPKeywordIterator keyworditer = OTPServer.GetServer().GetDBAccess().GetOTPKeywordIterator(true);
				// The iterator is ordered by name, so the rendered rows come out alphabetically.
				while(keyworditer.hasMoreElements())
				{
					// nextElement can return null for a bad row, and the IsDeleted call would then
					// throw, ending the loop; lines built so far are still returned.
					OTPKeyword otpKeyword = (OTPKeyword)keyworditer.nextElement();
					if(!otpKeyword.IsDeleted())
					{
						// Fill the template with the keyword's name and ID
						String keywordName = OTPUtils.EncodeForHTML(otpKeyword.GetName());
						String keywordline = new String(template);
						String keywordIDLink = Integer.toString(otpKeyword.GetUniqueID());
						keywordline = OTPUtils.ReplaceToken(keywordline,"|[keywordname]|",keywordName);
						keywordline = OTPUtils.ReplaceToken(keywordline,"|[keywordidlink]|",keywordIDLink);
						keywordlines.append(keywordline);
					}
				}
				
				// Skipped if an exception is thrown in the loop, leaving the statement open.
				keyworditer.close();
		}
		catch(Exception e)
		{
			System.out.println("Failure in GetKeywordLines "+e);
		}
		
		// Return the page
		return keywordlines.toString();
	}

	protected HtmlGenerator generateForm(String msg) 
	{
	    OTPHtmlGenerator g = new OTPHtmlGenerator("Keywords List");
		g.emitBODYTag(false);
		byte content[] = null;
		
		// Open the file
		try
		{
				// If this template is missing, the page has only the generator's head and body
				// with no table.
				File inf = new File(getServer().getRootDirectory(),"WWW/Milum/keywordstable.html");
				String template = OTPUtils.StringFromFile(inf);
			
				// Get the keyword lines
				String keywordlines = GetKeywordLines();
				
				// Process the template
				template = OTPUtils.ReplaceToken(template,"|[keywordline]|",keywordlines);
		    
    			// Append the template to the page generator
				g.append(template);
		}
		catch(IOException e)
		{
		}
		
		// Return the page
	    return g;
	}
	
	protected final HtmlGenerator generateForm() 
	{
		// Unregistered servers get the registration page, and busy servers get the busy reply,
		// before any database access.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
			{
				// Return the busy reply
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			else
				return generateForm(" ");
		}
		else
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	} // generateForm()

	/**
	 * Every form submission gets the busy reply, whatever the message.
	 */
	protected HtmlGenerator generateReply(String msg) 
	{	
		// Return the busy reply
		return OTPUtils.GenerateBusyReply(getServer(), false);			
	}

	protected final HtmlGenerator generateReply() 
	{
	    return generateReply(null);
	}

	// The GET method is called when people go to the page
	public Reply get(Request request) 
	{
		// Errors while generating the form are shown in the page body with status 200, not an
		// error status.
		Reply reply = createDefaultReply(request, 200);
		
		// Get the form's stream
		try
		{
			reply.setStream(generateForm());
		}
		catch(Exception e)
		{
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		
		reply.setNoCache();
		
		// Return the reply
		return reply;
	}
	
	// The POST method is called when people use the form
	public Reply handle(Request request, URLDecoder data)
 	{
		// POST does nothing and returns an empty no-cache reply.
		Reply	reply = createDefaultReply(request, 200);
 	    reply.setNoCache();
 	    return reply;
	}
}
