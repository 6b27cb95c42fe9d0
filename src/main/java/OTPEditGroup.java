/*
 * Serves a page for editing a group's name and notes. A GET reads the group name from the query
 * string, decodes it into the shared username field and renders a template from the stored group
 * record. A POST submits the new name, the original name and the notes, then picks a reply from
 * ChangeGroupName's return code. The form carries the current name twice, once as name and once as
 * orgname, which lets handle tell the requested name from the one being replaced. When a rename
 * needs further processing, handle starts an OTPNameChanger thread after building its reply.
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

/**
 * This page edits a group.
 */

public class OTPEditGroup extends PostableFrame {

    /**
     * Index of the registered "name" attribute.
     */
    protected static int ATTR_NAME = -1;
    static {

        Class c = null;
        Attribute a = null;

        // Look up the class the attribute is registered for
        try {
            c = Class.forName("OTPEditGroup");
        } catch (Exception ex) { ex.printStackTrace();System.exit(1); }

        // Register the editable "name" attribute
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * The name of the group that we are dealing with.
     */
    protected String username;
    
    /**
     * The type of the name that we are dealing with.
     */
    protected String userType;
 
        
    /**
     * Internal method for generating the edit form with an optional message.
     *
     * @return The edit form HTML.
     */

    protected HtmlGenerator generateForm (String msg)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Group");
        byte[] content = null;
        g.emitBODYTag(false);

        try {
	       	// The group is looked up by name, so handle resets username to the original name
	       	// before re-rendering after a refused rename.
	       	OTPUser otpUser = OTPServer.GetServer().GetUser(username);


            if(otpUser != null) {
					
				File inf = new File(getServer().getRootDirectory(), "WWW/Milum/editgroup.html");
	            String template = OTPUtils.StringFromFile(inf);

				template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(username));
				// orgname gets the same value as name, so a later POST returns the name that was
				// in force when the form was drawn.
				template = OTPUtils.ReplaceToken(template, "|[orgname]|", OTPUtils.EncodeForHTML(username));
				
	        	String info = otpUser.GetNotes();
				template = OTPUtils.ReplaceToken(template, "|[groupinfo]|", OTPUtils.EncodeForHTML(info));
				template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

				g.append(template);
					
		   } else {
       	    // A name that no longer resolves is reported as changed, and the user is asked to
       	    // refresh the list.
       	    g.append("The selected group name has been changed.", 
        	            "&nbsp;Please close this window and press the Update button on the Groups List window before attempting to edit this group again.");
		   }		 
        } catch (IOException e) {
        }

        return g;
    }

	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy()) {
				return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			else
			{
        		return generateForm (null);
			}
		}

		return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	protected HtmlGenerator generateReply (String msg) 
	{
        return generateForm (msg);
	}

	protected final HtmlGenerator generateReply() {
	       return generateReply (null);
	    }

	public Reply get(Request request) {
        Reply rep = createDefaultReply(request, 200);

        try {
            // Get the query string name/value pairs
			String qString = request.getQueryString();
    
			StringTokenizer st = new StringTokenizer(qString, "=&");

 			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
    			
				if(tok1.equals("name"))
				{
	    			username = tok2;
				}
				
			}

			// Decoding and trimming happen once after the loop, so with name=a&name=b the last
			// value, b, is used.
			username = OTPUtils.DecodeCharacters(username).trim();

            HtmlGenerator stream = generateForm();

	        /** Generate a simple HTML stream */
            rep.setStream(stream);
        } catch (Exception e) {
            HtmlGenerator g = new
                HtmlGenerator(new StringBuffer()
                              .append(OTPServer.GetServer().fAppName)
                              .append(" Error").toString());
            g.append(e.toString());
            rep.setStream(g);

        }
	    
	    rep.setNoCache();
        return rep;
    }
 
	public Reply handle(Request request, URLDecoder data) {
        
        // The two names are trimmed, but the notes from groupinfo are passed on exactly as
        // submitted.
        username = data.getValue("username").trim();
        String orgName = data.getValue("orgname").trim();
		String userNotes = data.getValue("groupinfo");
         
        /**
         * Create the reply object handling errors messages
         */
        Reply rep = createDefaultReply(request, 200);
        
        // Everyone and Guest are refused in any letter case, for example GUEST; the message still
        // names the refused value, and username reverts to orgName so the form reloads the
        // original group.
        if(!username.equalsIgnoreCase("Everyone") && !username.equalsIgnoreCase("Guest"))
    	{

			String msg = "Group updated";
		        
		    if(username.length() > 0)
		    {
				/** Change it in database */
				int nRet = OTPServer.GetServer().ChangeGroupName(orgName, username, userNotes);
				
		       /**
		        * Depending on returned code, decide what messages to
		        * send to the browser
		        */
				if (nRet == 0)
				{
					// Here code 0 reports a name clash, 1 a plain save, 2 a rename that continues
					// in the background, and 3 a reload with no message; any other value gets the
					// busy page. username is reset only after the message is built, so the message
					// names the rejected value.
					msg = new StringBuffer().append("You cannot change this group to ").append(OTPUtils.EncodeForHTML(username)).append(", that group or name already exists.").toString();
					username = orgName;
					rep.setStream(generateReply (msg));
				}
				else if (nRet == 1)
			    {
					rep.setStream(generateReply (msg));
			    }
				else if (nRet == 2)
				{
						// Both records are fetched and the name-change template is handed to
						// UpdateBusyReply before the reply is built. The reply goes through
						// generateReply(), which skips the busy check. The changer thread starts
						// last and is not joined, so handle returns without waiting for the
						// rename.
						OTPUser currentUser = OTPServer.GetServer().GetUser(orgName);
						OTPUser newUser = OTPServer.GetServer().GetUser(username);					
						OTPUtils.UpdateBusyReply("WWW/Milum/namechangeprocess.html");
				    	rep.setStream(generateReply ());
						OTPNameChanger nameChanger = new OTPNameChanger(OTPServer.GetServer(), currentUser, newUser);
						nameChanger.start();						
				}
				else if (nRet == 3)
				{
					rep.setStream(generateReply());
				}
				else
			    {
					rep.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			    }
		    }
		    else
            {
				rep.setStream(generateReply ("You cannot remove the name of a group."));
			}

		}
		else
		{
			String message = new StringBuffer().append(OTPUtils.EncodeForHTML(username)).append(" is reserved for sharing privileges purposes, so the group was not changed.").toString();
           	username = orgName;
			rep.setStream(generateReply ( message));
		}
		
		
		rep.setNoCache();
		return rep;
	}

}
