/*
 * Deletes one category named by an id in a GET query string and answers with a confirmation page
 * showing that category's name. The id and name are kept in instance fields: get sets them, then
 * generateReply renders the template through generateForm(String), which reads name. A missing
 * category yields an explanatory error page, a refused delete yields the busy page, and any
 * exception yields a page with the escaped exception text. A POST only re-renders the confirmation
 * from the current field values.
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

public class OTPDeleteCategory extends PostableFrame
{
    /**
     * Set by get and read when rendering; a query without an id pair leaves the value from earlier
     * use on this instance, zero at first.
     */
    protected int id;
    protected String name;
    
    static protected int ATTR_NAME = -1;
    static {
	Class        c = null;
	Attribute a = null;
        try {
            c = Class.forName("OTPDeleteCategory");
        } catch ( Exception ex ) {
            ex.printStackTrace();
            System.exit(1);
        }
	a = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    protected HtmlGenerator generateForm(String msg)
    {
	OTPHtmlGenerator hgen = new OTPHtmlGenerator("Delete Category");
	hgen.emitBODYTag(false);

	byte[] data = null;

	try {
	    File formFile = new File(getServer().getRootDirectory(), "WWW/Milum/categorydeleted.html");
	    String formText = OTPUtils.StringFromFile(formFile);
	    // The stored category name is HTML-encoded before it is inserted into the page.
	    formText = OTPUtils.ReplaceToken(formText, "|[name]|", OTPUtils.EncodeForHTML(name));
	    formText = OTPUtils.ReplaceToken(formText, "|[appname]|", OTPServer.GetServer().fAppName);
	    hgen.append(formText);
	} 
	catch( IOException exc ) {
	}

	return(hgen);
    }

    /**
     * Requires registration, then the contacts feature, then a server that is not busy, in that
     * order. generateReply calls generateForm(String) directly, so these checks apply only where
     * this method itself is called.
     */
    protected final HtmlGenerator generateForm()
    {
	if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().ContactsActive()) {
		if (OTPServer.GetServer().IsBusy()) {
                    return(OTPUtils.GenerateBusyReply(getServer(), false));
		} else {
                    return(generateForm(null));
		}
            } else {
                return(OTPUtils.GetUnathorizedPage(getServer(),
                    OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " +
                                                     OTPServer.GetServer().fAppName + " Contacts."));
            }
	} else {
            return(OTPUtils.GetRegistrationPage(getServer(), true));
	}
    }

    protected HtmlGenerator generateReply(String msg)
    {
	return(generateForm(null));
    }

    protected final HtmlGenerator generateReply()
    {
	return(generateReply(null));
    }

    public Reply get(Request request)
    {
	Reply reply = createDefaultReply(request, 200);
	
	try {
	    String qString = request.getQueryString();
	    // Splitting on both '=' and '&' makes tokens alternate key and value: "id=7&x=2" gives id,
	    // 7, x, 2 and sets id to 7. An odd token count makes nextToken throw, and a non-numeric id
	    // makes parseInt throw; both end in the error page below.
	    StringTokenizer st = new StringTokenizer(qString, "=&");
	    while (st.hasMoreTokens()) {
	        String tok1 = st.nextToken();
	        String tok2 = st.nextToken();
		if (tok1.equals("id")) {
		    id = Integer.parseInt(tok2);
		}
	    }
	    OTPCategory oCat = OTPServer.GetServer().GetCategory(id);
	    if (oCat != null) {
		// The name is captured before deletion so the confirmation can still show it afterwards.
		name = oCat.GetName();
		if (OTPServer.GetServer().DeleteCategory(id)) {
		    reply.setStream(generateReply());
		} else {
		    // A false result from DeleteCategory is reported as the busy page.
		    reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
	    } else {
		HtmlGenerator hgen = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		hgen.append("The requested category was not found in the database, this may be because " +
		            "it has been deleted.",
			    "&nbsp;" +
			    "Please close this window and press the Update button on the " + 
			    "Category List window before attempting to edit any category again.");
		reply.setStream(hgen);
	    }
	} catch ( Exception ex) { 
	    HtmlGenerator hgen = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    hgen.appendAndEscape(ex.toString());
	    reply.setStream(hgen);
	}
	reply.setNoCache();
	return reply;    
    }
    
    public Reply handle(Request request, URLDecoder data)
    {
	// Posting deletes nothing; it renders the confirmation with whatever name the last get stored.
	Reply reply = createDefaultReply(request,200);
	reply.setStream(generateReply());
	reply.setNoCache();
	return reply;
    }
}
