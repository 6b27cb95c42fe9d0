/*
 * Serves the page for choosing the default contact category: GET shows a category menu, and POST
 * stores the chosen category. The form is shown only when the server is registered, has Contacts
 * enabled and is not busy. Otherwise it returns the registration page, an unauthorized page or the
 * busy page. handle trims the submitted name and calls ChangeDefaultCategory. It answers with the
 * refreshed form on success, or with the busy page when the change is refused.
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

public class OTPSetDefaultCategory
   extends PostableFrame
   {
    
      
   protected static int ATTR_NAME = -1;
   static {
	Class cls = null;
	Attribute attribute = null;
	try {
      		cls = Class.forName("OTPSetDefaultCategory");
	} catch (Exception ex) { ex.printStackTrace();
   		System.exit(1); }
	attribute = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
   }

  	protected String name;
    protected int id;
   
	protected HtmlGenerator generateForm(String info) 
	{
  	OTPHtmlGenerator generator = new OTPHtmlGenerator("Set Default Category");
  	generator.emitBODYTag(false);
  	byte []content = null;
  	try
  		{
  			File inf = new File(getServer().getRootDirectory(), 
	                            "WWW/Milum/defaultcategory.html");
	  		String template = OTPUtils.StringFromFile(inf);
	  		String categorylist = OTPServer.GetServer().GetCategoryMenu(true);
	  		// The menu from GetCategoryMenu(true) replaces the |[categories]| token.
	  		template = OTPUtils.ReplaceToken(template,"|[categories]|",categorylist);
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
         if (OTPServer.GetServer().ContactsActive())
            {
            if (OTPServer.GetServer().IsBusy())
               return OTPUtils.GenerateBusyReply(getServer(), false);
            else
               return generateForm(null);
            }
         else
            {
      		// The unauthorized page names the Contacts product using the server's application
      		// name.
      		return OTPUtils.GetUnathorizedPage(getServer(),OTPServer.GetServer().fAppName + " Contacts",
         		"You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
            }
         }
      else
         return OTPUtils.GetRegistrationPage(getServer(),true);
   }
   
   protected HtmlGenerator generateReply(String info) 
   {
   // Builds the form directly, so the registration, Contacts and busy checks in generateForm() are
   // not repeated for the reply.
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
   catch (Exception ex) 
   {
	HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	generator.append(ex.toString());
	reply.setStream(generator);
   }
   reply.setNoCache();
   return reply;
   }
   
	public Reply handle(Request request, URLDecoder data) 
   {
   
      // Leading and trailing spaces are removed, and the result is kept in this frame's name
      // field.
      name = data.getValue("category").trim();
      
      Reply reply = createDefaultReply(request, 200);
      if (OTPServer.GetServer().ChangeDefaultCategory(name)) 
         {
	      reply.setStream(generateReply());
         }
      else
         {
		   // A false return from ChangeDefaultCategory is answered with the busy page rather than
		   // an error message.
		   reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
         }
      reply.setNoCache();
      
      	return reply;
      }

}
