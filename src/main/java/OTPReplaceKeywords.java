/*
 * Serves the keyword-replacement page: GET shows a form with two keyword menus, and POST replaces
 * a set of keywords with one chosen keyword. handle parses the chosen id and the comma-separated
 * ids to replace. If the server is idle, it switches the busy page to the keyword-replace template
 * and runs an OTPLabelKeywordChanger thread, so the reply does not wait for the change.
 * Unregistered or busy servers get the registration page or the busy page instead of the form.
 */
import java.io.File;
import java.io.IOException;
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

public class OTPReplaceKeywords extends PostableFrame
{
	protected static int ATTR_NAME = -1;

  	static
  	{
		Class cls = null;
  		Attribute attribute = null;
		try 
		{
      			// If the class cannot be loaded, the process exits before the attribute is
      			// registered.
      			cls = Class.forName("OTPReplaceKeywords");
		}
		catch (Exception ex) 
		{ 
			ex.printStackTrace();
   			System.exit(1); 
		}
		attribute = new StringAttribute("name", null,
               		Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls,
                                     		attribute);
   	}

	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator generator = new OTPHtmlGenerator("Replace Keywords");
        	generator.emitBODYTag(false);
		byte []content = null;
		try
		{
			File inf = new File(getServer().getRootDirectory(), 
                                	"WWW/Milum/replacekeyword.html");
			String template = OTPUtils.StringFromFile(inf);
			// The menu of keywords to replace is built with GetKeywordsMenu(false), and the target
			// menu with GetKeywordsMenu(true).
			template = OTPUtils.ReplaceToken(template, "|[replacedkeywordsmenu]|", 
				OTPServer.GetServer().GetKeywordsMenu(false));
			template = OTPUtils.ReplaceToken(template, "|[keywordsmenu]|", 
				OTPServer.GetServer().GetKeywordsMenu(true));
			generator.append(template);
		}
		catch (IOException ex)
		{
		}

        	return generator;
	}

	protected final HtmlGenerator generateForm() 
    	{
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
	 * Returns a freshly built form, so the menus reflect the server's current keywords.
	 */
	protected HtmlGenerator generateReply(String info) 
    	{
		return generateForm(null);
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
		
		String keywordID = data.getValue("newid");
		// newid and every idlist token must be decimal integers, since new Integer throws
		// NumberFormatException otherwise.
		Integer keyID = new Integer(keywordID);
		
		String keywords = data.getValue("idlist");
		Vector keywordList = new Vector();
		// Example: idlist 3,5,7 with newid 5 gives [3, 7], because the chosen keyword is never
		// replaced by itself. An empty idlist gives an empty list.
		StringTokenizer tokenString = new StringTokenizer(keywords, ",", false);
		while (tokenString.hasMoreTokens() == true)
		{
			String idString = tokenString.nextToken();
			Integer id = new Integer(idString);
			if (id.equals(keyID) == false)
				keywordList.add(id);
		}
		
		OTPKeyword newKeyword = null;
		// A newid of 0 leaves newKeyword null, and null is what the changer receives.
		if (keyID.intValue() != 0)
			newKeyword = OTPServer.GetServer().GetKeyword(keyID);
		
		// The reply is the busy page in both branches; only the idle branch starts the change.
		if (OTPServer.GetServer().IsBusy() == false)
		{		
			OTPUtils.UpdateBusyReply("WWW/Milum/keywordreplaceprocess.html");
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			OTPLabelKeywordChanger keywordChanger = new OTPLabelKeywordChanger(OTPServer.GetServer(), keywordList, newKeyword);
			keywordChanger.start();
		}
		else
		{
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
		reply.setNoCache();

	  	return reply;
	}
}
