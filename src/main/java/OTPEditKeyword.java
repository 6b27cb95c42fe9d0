/*
 * Serves a page for renaming one keyword. A GET takes the keyword id from the query string and
 * renders a template filled from the stored keyword. A POST checks that the keyword still exists,
 * applies the new name through ChangeKeyword and re-renders the form with a result message. The
 * shared id field, written by get or handle, decides which keyword generateForm(String) loads. The
 * no-argument generateForm shows the registration page on an unregistered server and the busy page
 * on a busy one; generateReply(String) after a POST renders the form directly.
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
 * This page edits a keyword.
 */

public class OTPEditKeyword extends PostableFrame {

    /**
     * Index of the registered "name" attribute.
     */
    protected static int ATTR_NAME = -1;
    static {

        Class c = null;
        Attribute a = null;

        // Look up the class the attribute is registered for
        try {
            c = Class.forName("OTPEditKeyword");
        } catch (Exception ex) { ex.printStackTrace();System.exit(1); }

        // Register the editable "name" attribute
        a = new StringAttribute("name", null, 2);
        // The index the registry assigns replaces -1; a failed class lookup above has already
        // ended the process.
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * The id of the keyword that we are dealing with.
     */
    protected int id;
        
    /**
     * Internal method for generating the edit form with an optional message.
     *
     * @return The edit form HTML.
     */

    protected HtmlGenerator generateForm (String msg)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Keyword");
        byte[] content = null;
        g.emitBODYTag(false);

        // An IOException from reading the template is swallowed, leaving only the title and body
        // in the page.
        try {
	       	OTPKeyword otpKeyword = OTPServer.GetServer().GetKeyword(id);
            if(otpKeyword != null) {
	            File inf = new File(getServer().getRootDirectory(), "WWW/Milum/editkeyword.html");
	            String template = OTPUtils.StringFromFile(inf);

				// Only the stored keyword name is HTML-encoded; msg and the app name are inserted
				// as given.
				template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(otpKeyword.GetName()));
				template = OTPUtils.ReplaceToken(template, "|[id]|", Integer.toString(id));
				template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

				g.append(template);
            } else {
            	 g.append("The selected keyword is not in the database.", 
	        	            "&nbsp;Please close this window and press the Update button on the Keywords List window before attempting to edit keywords again.");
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

            // temp starts empty, and id is parsed once after the loop. A query with no id pair,
            // such as x=1, fails in parseInt and produces the error page, while id=3&id=5 uses the
            // last value, 5.
            String temp = "";
 			while (st.hasMoreTokens()) {
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
    			
				if(tok1.equals("id"))
				{
	    			temp = tok2;
				}
				
			}

			id = Integer.parseInt(temp);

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
        
    	// The id is parsed first, so a non-numeric value throws out of handle before any reply
    	// exists.
    	id = Integer.parseInt(data.getValue("id").trim());
        String name = data.getValue("keywordname").trim();
        // The existing keyword is fetched up front, so a keyword deleted elsewhere gets the
        // not-found page instead of a change attempt.
        OTPKeyword origKeyword = OTPServer.GetServer().GetKeyword(id);
                 
        /**
         * Create the reply object handling errors messages
         */
        Reply rep = createDefaultReply(request, 200);
                    
        if(origKeyword != null)
        {
		    // A name that trims to empty is refused without calling ChangeKeyword.
		    if(name.length() > 0)
		    {
        		/** Change it in database */
				int nRet = OTPServer.GetServer().ChangeKeyword(id, name);
		            
		       /**
		        * Depending on returned code, decide what messages to
		        * send to the browser
		        */
				if (nRet == 0)
		        {
					rep.setStream(generateReply ("Keyword updated."));
		        }
		    	else
		    	{
		    		// ChangeKeyword codes: 0 is success, 2 is reported as an existing keyword, and
		    		// anything else gets the busy page.
		    		if(nRet == 2)
		    		{
		            	rep.setStream(generateReply (new StringBuffer().append("Cannot change keyword to ").append(OTPUtils.EncodeForHTML(name)).append(", that keyword already exists.").toString()));
		    		}
		    		else
		            {
						rep.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		            }
		    	}
		    }
		    else
            {
				rep.setStream(generateReply ("You cannot remove the name of a keyword."));
            }    
		}
		else
		{
			// The not-found page is built inline rather than through generateForm, so no template
			// is read; its wording matches the one generateForm uses.
			OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Keyword");
			g.emitBODYTag(false);
			g.append("The selected keyword is not in the database.",
			  	"&nbsp;Please close this window and press the Update button on the Keywords List window before attempting to edit keywords again.");
		    rep.setStream(g);
		}
		    
		rep.setNoCache();
		return rep;
}

}
