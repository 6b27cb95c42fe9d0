/*
 * Serves a page for renaming one category. A GET reads the category id from the query string and
 * renders an HTML template filled from the stored category. A POST submits the new name and
 * re-renders the form with a result message. Both entry points write the shared id field before
 * any form is built, so generateForm(String) loads whatever id the current request stored. The
 * no-argument generateForm gates the page on registration, on Contacts being active and on the
 * server not being busy, while generateReply(String), used after a POST, goes straight to the
 * form.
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
 * This page edits a category.
 */

public class OTPEditCategory extends PostableFrame {

    /**
     * Index of the registered "name" attribute.
     */
    protected static int ATTR_NAME = -1;
    static {

        Class c = null;
        Attribute a = null;

        // Look up the class the attribute is registered for
        try {
            c = Class.forName("OTPEditCategory");
        } catch (Exception ex) { ex.printStackTrace();System.exit(1); }

        // Register the editable "name" attribute
        a = new StringAttribute("name", null, 2);
        // The registry hands back the index it assigned, replacing the -1 placeholder; if the
        // class lookup above had failed, the process would already have ended with System.exit(1).
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * The name of the category that we are dealing with.
     */
    protected String name;
    
    /**
     * The id of the category that we are dealing with.
     */
    protected int id;
        
    /**
     * Internal method for generating the edit form with an optional message.
     *
     * @return The edit form HTML.
     */

    protected HtmlGenerator generateForm (String msg)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Category");
        byte[] content = null;
        g.emitBODYTag(false);

        // An IOException while reading the template is caught and ignored, so the reply is then
        // only the title and body tag emitted above.
        try {
	       	OTPCategory otpCategory = OTPServer.GetServer().GetCategory(id);
            if(otpCategory != null) {
	            // The template path is resolved against the Jigsaw server's root directory. The
	            // shown name comes from the stored category, not from the name field a POST may
	            // have set, and only it is HTML-encoded.
	            File inf = new File(getServer().getRootDirectory(), "WWW/Milum/editcategory.html");
	            String template = OTPUtils.StringFromFile(inf);

				template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(otpCategory.GetName()));
				template = OTPUtils.ReplaceToken(template, "|[id]|", Integer.toString(id));
				template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

				g.append(template);
            } else {
            	 g.append("The requested category was not found in the database, this may be because it has been deleted.", 
	        	            "&nbsp;Please close this window and press the Update button on the Category List window before attempting to edit any category again.");
            }
        } catch (IOException e) {
        }

        return g;
    }

	protected final HtmlGenerator generateForm() {
		// Checked in order: an unregistered server gets the registration page, a registered one
		// without Contacts active gets the unauthorized page, and a busy one gets the busy page;
		// only when all three pass is the form shown with no message.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().ContactsActive())
			{
				if (OTPServer.GetServer().IsBusy()) {
					return OTPUtils.GenerateBusyReply(getServer(), false);
				}
				else
        			return generateForm (null);
			}
			else
			{
            	return OTPUtils.GetUnathorizedPage(getServer(), new StringBuffer().append(OTPServer.GetServer().fAppName).append(" Contacts").toString(), new StringBuffer().append("You do not have a registered copy of ").append(OTPServer.GetServer().fAppName).append(" Contacts.").toString());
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
    
			// Both = and & are delimiters, and consecutive ones collapse, so tokens are read as
			// name/value pairs: id=7&x=1 gives id, 7, x, 1 and sets id to 7. A dangling name such
			// as id=7&flag makes the second nextToken throw, and id=&x=1 pairs id with x so
			// parseInt fails; either exception lands in the catch below.
			StringTokenizer st = new StringTokenizer(qString, "=&");

 			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
    			
				if(tok1.equals("id"))
				{
	    			// If no id pair arrives, id keeps whatever value this frame already held.
	    			id = Integer.parseInt(tok2);
				}
				
			}

            HtmlGenerator stream = generateForm();

	    	/** Generate a simple HTML stream */
            rep.setStream(stream);
        } catch (Exception e) {
            HtmlGenerator g = new
                HtmlGenerator(new StringBuffer()
                              .append(OTPServer.GetServer().fAppName)
                              .append(" Error").toString());
            // The exception text is escaped before it goes into the error page.
            g.appendAndEscape(e.toString());
            rep.setStream(g);

        }
	    
	    rep.setNoCache();
        return rep;
    }
 
 

	public Reply handle(Request request, URLDecoder data) {
        
        // Both fields are trimmed; a non-numeric id throws NumberFormatException out of handle,
        // since nothing here catches it.
        name = data.getValue("name").trim();
    	id = Integer.parseInt(data.getValue("id").trim());
         
        /**
         * Create the reply object handling errors messages
         */
        Reply rep = createDefaultReply(request, 200);
        
        // A name of only spaces trims to empty and is refused before ChangeCategory is called.
        if(name.length() > 0)
        {
        	/** Change it in database */
			int nRet = OTPServer.GetServer().ChangeCategory(id, name);

	       /**
	        * Depending on returned code, decide what messages to
	        * send to the browser
	        */
			if (nRet == 0)
	        {
				rep.setStream(generateReply ("Category updated."));
	        }
	    	else
	    	{
	    		// ChangeCategory codes: 0 is success, 2 is reported as an existing name, and any
	    		// other value gets the busy page.
	    		if(nRet == 2)
	    		{
	            		rep.setStream(generateReply (new StringBuffer().append("Cannot change category to ").append(OTPUtils.EncodeForHTML(name)).append(", that category already exists.").toString()));
	    		}
	    		else
	            {
					rep.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	            }
	    	}
        }
        else
        {
			rep.setStream(generateReply ("You cannot remove the name of a category."));
        }    
	        
		rep.setNoCache();
		return rep;
	}

}
