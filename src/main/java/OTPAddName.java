/*
 * Serves the page for adding a name. A GET returns the name form, or a busy or registration page.
 * A POST checks the submitted name, asks the server to add it and, on success, grants the new name
 * sharing access to itself. The form is read from newname.html under the server root, and the
 * application name, a groups menu and a message are put into its tokens. Both handlers mark their
 * reply as not cacheable.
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

public class OTPAddName extends PostableFrame
{
   static protected int ATTR_NAME = -1;
   /**
    * Registers an editable "name" string attribute for this class; if the class cannot be found by
    * name, the whole process exits.
    */
   static 
   {
      Class clazz = null;
      Attribute attr = null;
      try 
      {
         clazz = Class.forName("OTPAddName");
      } 
      catch (Exception e) {
       e.printStackTrace();
       System.exit(1);
      }
      attr = new StringAttribute("name", null, Attribute.EDITABLE);
      ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attr);
   }
   
   /**
    * Replaces the appname, groups and errormessage tokens in that order. If the page file cannot
    * be read, the IOException is swallowed and the reply holds only the body tag.
    */
   protected HtmlGenerator generateForm(String msg)
   {
      OTPHtmlGenerator htmlGen = new OTPHtmlGenerator("Add Name");
      htmlGen.emitBODYTag(false);
      
      byte[] bytes = null;
      String str = null;
      try 
      {
         File inf = new File(getServer().getRootDirectory(),
            "WWW/Milum/newname.html");
         str = OTPUtils.StringFromFile(inf);
         String groupsList = OTPServer.GetServer().GetGroupsMenu("", false, false);
 
         str = OTPUtils.ReplaceToken(str, "|[appname]|", OTPServer.GetServer().fAppName);
         str = OTPUtils.ReplaceToken(str, "|[groups]|", groupsList);
         str = OTPUtils.ReplaceToken(str, "|[errormessage]|", msg);
         htmlGen.append(str);
      } catch (IOException ioe) 
      { 
      }
      return htmlGen;
   }
   
   /**
    * The busy check is reached only when the server is registered; an unregistered server always
    * gets the registration page.
    */
   protected final HtmlGenerator generateForm()
   {
      if (OTPServer.GetServer().ServerRegistered()) 
      {
         if (OTPServer.GetServer().IsBusy()) 
         {
            return OTPUtils.GenerateBusyReply(getServer(), false);
         } 
         return generateForm(null);
      } 
      else 
      {
         return OTPUtils.GetRegistrationPage(getServer(), true);
      }
   }
 
   /**
    * Passes the message straight to the form page, without the registered and busy checks made by
    * generateForm().
    */
   protected HtmlGenerator generateReply(String msg)
   {
      return generateForm(msg);
   }
   
   protected final HtmlGenerator generateReply()
   {
      return generateReply(null);
   }
   
   public Reply get(Request request)
   {
      // Any exception while building the page becomes an error page showing the exception text,
      // still sent with status 200.
      Reply reply = createDefaultReply(request, 200);
      try 
      {
         reply.setStream(generateForm());
      } 
      catch (Exception e) 
      {
         HtmlGenerator html = new HtmlGenerator(
            OTPServer.GetServer().fAppName + " Error");   
         html.emitBODYTag(false);
         html.append(e.toString());
         reply.setStream(html);
      }
      reply.setNoCache();
      return reply;
  }
  
  protected String username;
  public Reply handle(Request request, URLDecoder decoder)
  {
    username = decoder.getValue("username").trim();
    String nametype = decoder.getValue("nametype").trim();
    String email = decoder.getValue("email").trim();
    String group = decoder.getValue("group");
    String username2 = decoder.getValue("notes");
    String password = decoder.getValue("password");
    Reply reply = createDefaultReply(request, 200);
    // The reserved-name check runs on the trimmed input, before runs of inner spaces are
    // collapsed.
    if(username.equalsIgnoreCase("Everyone") || username.equalsIgnoreCase("Guest"))
    {
        reply.setStream(generateForm(username + " is reserved for sharing privileges purposes, so it was not added."));
    }
    else
    {
       // collapse runs of spaces in the name into single spaces
       String[] tokens = username.split(" ");
       StringBuffer tO = new StringBuffer();
       // For "Ann   Lee", split gives "Ann", "", "", "Lee"; empty tokens are skipped, giving "Ann
       // Lee " before the final trim.
       for(int x = 0; x < tokens.length; ++x)
       {
          if(tokens[x].length() > 0) 
          {
            tO.append(tokens[x].trim());
            tO.append(" ");
          }
       } 
       username = tO.toString().trim();
       if (username.length() > 0) 
       {
            // A result of 1 means the name was added, -1 means the server is busy, and any other
            // value is treated as a duplicate.
            int nRet = OTPServer.GetServer().AddUserName(username, nametype,
            group, email, username2);
            if (nRet == 1) 
            {
                // The new name gets a permission slip naming itself on both sides. Only a "Person"
                // keeps the submitted password; other name types get an empty one.
                OTPName name = new OTPName(username, OTPServer.GetServer().GetServerName());
                OTPPermissionSlip psslip = new OTPPermissionSlip(name, name);
                if (nametype.equals("Person")) 
                {
                    psslip.m_password = new String(password);
                } 
                else 
                {
                    psslip.m_password = "";
                }
                OTPServer.GetServer().SetSharing(psslip, true);
                // An empty message clears the error token on the form that is shown again.
                reply.setStream(generateForm(""));
            }
	        else if (nRet == -1)
                reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	        else
                reply.setStream(generateForm(
                    "Name already exists in db, so it was not added."));
        }
        else
        {
            reply.setStream(generateForm(
            "You must enter a name for this resource."));
        }
    }
    reply.setNoCache();
    return reply;
  }
}
