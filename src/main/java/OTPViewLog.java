/*
 * Serves the admin page that shows the server log. A GET calls generateForm(), which sends an
 * unregistered server to the registration page and a busy server to the busy page, and otherwise
 * shows the text from GetLogger().GetLog(8000), HTML-escaped inside a PRE block. A POST is
 * answered through handle() with an empty "No Reply" page, and both kinds of reply are marked
 * no-cache.
 */
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

//
// OTPViewLog handles requests to view the server's log in the
// administrative UI.
//

public class OTPViewLog extends PostableFrame
{

////////////////////////////////////////////////////////////////////////
////////    Class Globals
////////////////////////////////////////////////////////////////////////

	protected static int ATTR_NAME = -1; // User name

	// registers the "name" attribute for this frame class
	static {
	    java.lang.Class c = null;
	    try {
		// The class is looked up by name so the attribute can be registered against it; if loading
		// fails, System.exit(1) stops the whole JVM.
		c = java.lang.Class.forName("OTPViewLog");
	    } catch (java.lang.Exception ex) {
		ex.printStackTrace();
		System.exit(1);
	    }
	    // ATTR_NAME stays -1 until this registration returns the attribute's index.
	    ATTR_NAME = 
		AttributeRegistry.registerAttribute(c,
						   new StringAttribute("name", null, 2));
	}

////////////////////////////////////////////////////////////////////////
////////    Member Data
////////////////////////////////////////////////////////////////////////

	/** The user authenticated. */
	protected String username;

////////////////////////////////////////////////////////////////////////
////////    Utility methods
////////////////////////////////////////////////////////////////////////

	//--------------------------------------------------------
	protected HtmlGenerator generateForm(String msg)
	{
		HtmlGenerator output;

		output = new OTPHtmlGenerator("Server Log");
		output.append("<html><head><link href=\"adminfonts.css\" rel=\"stylesheet\" type=\"text/css\"></head><body class=\"adminfonts\">");

		// When the server is not running, only a short notice is shown and the logger is not
		// touched.
		if( OTPServer.ServerRunning() )
		{
			String rawLog = OTPServer.GetServer().GetLogger().GetLog(8000);
			output.append("<PRE class=\"adminfonts\">" + escapeLogText(rawLog) + "</PRE>");
		}
		else
			output.append("<P> Server is not running. </P>");

		output.append("</body></html>");

		return( output );
	}




	//--------------------------------------------------------
	// log text is plain text; markup characters are shown as written
	private static String escapeLogText(String text)
	{
		// A null log gives an empty PRE block instead of failing inside ReplaceToken, which calls
		// length() on its source.
		if(text == null)
			return("");
		// The "&" must be replaced first; done later, it would turn "&lt;" into "&amp;lt;".
		// Example: "a<b&c" becomes "a&lt;b&amp;c".
		text = OTPUtils.ReplaceToken(text, "&", "&amp;");
		text = OTPUtils.ReplaceToken(text, "<", "&lt;");
		text = OTPUtils.ReplaceToken(text, ">", "&gt;");
		text = OTPUtils.ReplaceToken(text, "\"", "&quot;");
		return(text);
	}



	//--------------------------------------------------------
	protected final HtmlGenerator generateForm()
	{
		// Registration is checked before busy state, so an unregistered server never shows the
		// busy page.
		if(OTPServer.GetServer().ServerRegistered())	// registered already
		{
			if(OTPServer.GetServer().IsBusy())		// is server busy?
				return( OTPUtils.GenerateBusyReply(getServer(), false) );	// return busy informer
			else					// not busy, show the log
				return(generateForm(null));
		}
		else
		{
			// Passing true fills the page's forcereg token with "yes".
			return( OTPUtils.GetRegistrationPage(getServer(), true) );	// redirect to new registration page
		}
	}



	//--------------------------------------------------------
	protected HtmlGenerator generateReply(String msg)
	{
		HtmlGenerator output;

		// The message argument and the posted fields are ignored; every POST gets this same empty
		// page.
		output = new HtmlGenerator("No Reply");
		return( output );
	}



	//--------------------------------------------------------
	protected final HtmlGenerator generateReply()
	{
		return(generateReply(null));
	}

////////////////////////////////////////////////////////////////////////
////////    GET, POST, SERVICE and MISC functions
////////////////////////////////////////////////////////////////////////

	//--------------------------------------------------------
	/** Get method handling - handle first get request */
	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);

		try
		{
			reply.setStream(generateForm());
		}

		catch( Exception e )
		{
			// Any exception still gives a 200 reply whose body is the exception text.
			HtmlGenerator html = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
			html.append( e.toString() );
			reply.setStream( html );
		}

		reply.setNoCache();
		return(reply);
	}



	//--------------------------------------------------------
	/** Post implementation */
	public Reply handle(Request request, URLDecoder fields)
	{
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply());
		reply.setNoCache();
		return(reply);
	}




} // End of OTPViewLog
