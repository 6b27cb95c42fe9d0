/*
 * Serves a web page that lists the users currently connected to the server. For each connected
 * user it fills a copy of an HTML row template, then puts all the rows into a table template. A
 * GET first checks that the server is registered and not busy before it builds the list. A POST
 * ignores the submitted form and returns a fixed confirmation page.
 */
import com.ibm.icu.text.SimpleDateFormat;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPUsersList extends PostableFrame {
	
	/**
	 * Holds the index the registry returns for the "name" string attribute, and stays -1 until the
	 * static block has run.
	 */
	protected static int ATTR_NAME = -1;
	static {
		Class listClass = null;
		try {
			// The class is looked up by its unqualified name, so it must sit in the default
			// package. If the lookup fails, the JVM exits, because the attribute cannot be
			// registered without the class.
			listClass = Class.forName("OTPUsersList");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		ATTR_NAME = AttributeRegistry.registerAttribute(listClass,
							new StringAttribute("name",
								      		null,
											2));
	}
	protected String username;
	
	/**
	 * Returns the concatenated rows in the order the connected-users collection enumerates them.
	 * It returns an empty string when nobody is connected, and keeps any rows already appended if
	 * an IOException is caught.
	 */
	String GetNameLines()
	{
		StringBuffer sbReturn = new StringBuffer(128);
		
		try
		{ 
			SimpleDateFormat  dateFormat = new SimpleDateFormat();
			// The row template is read from disk once per call and then copied for each user.
			String nameTemplate = OTPUtils.StringFromFile(new File(this.getServer().getRootDirectory(), "WWW/Milum/connectedname.html"));
			
			Enumeration allUsers = OTPServer.GetServer().GetConnectedUsers().elements();
			while (allUsers.hasMoreElements()) {
				OTPConnectedUser connectedUser = (OTPConnectedUser) allUsers.nextElement();
				
				// get the user's info from the database
				String connectedName = connectedUser.GetLastIdentity();
				OTPUser currentUser = OTPServer.GetServer().GetUser(connectedName);
				
                String name, email, notes;
                // Users with no database record still get a row, shown under their last identity
                // with "unknown" details.
                if (currentUser == null) {
                    name = connectedName;
                    email = "unknown";
                    notes = "unknown";
                } else {
                    name = connectedName;
                    if (currentUser.GetMailAddress().length() == 0)
                        email = "unknown";
                    notes = currentUser.GetNotes();
                }
				
                
				// Each row starts from a fresh copy, so tokens filled for one user never leak into
				// the next.
				String nameline = new String(nameTemplate);
				
				// The same name is HTML-encoded for the visible text and character-encoded for the
				// link token, so it can appear in both contexts.
				String nameWWWSafe = OTPUtils.EncodeCharacters(name);
				
				nameline = OTPUtils.ReplaceToken(nameline, "|[name]|", OTPUtils.EncodeForHTML(name));
				nameline = OTPUtils.ReplaceToken(nameline, "|[namelink]|", nameWWWSafe);
				nameline = OTPUtils.ReplaceToken(
					nameline,
					"|[permHolder]|",
					"Guest");	// Guests only at the present time
				// A SimpleDateFormat built with no arguments uses the default pattern and locale
				// for the connection time.
				nameline =
					OTPUtils.ReplaceToken(
						nameline,
						"|[connected]|",
						dateFormat.format(connectedUser.GetFirstContact()).toString());
				nameline =
					OTPUtils.ReplaceToken(
						nameline,
						"|[ipaddress]|",
						connectedUser.GetClientIP());
				nameline =
					OTPUtils.ReplaceToken(
						nameline,
						"|[active]|",
						connectedUser.Connected() ? "Active" : "Inactive");
				// Both the status word and its colour come from Connected(): green for active, red
				// for inactive.
				nameline =
					OTPUtils.ReplaceToken(
						nameline,
						"|[color]|",
						connectedUser.Connected() ? "#00FF00" : "#FF0000");
				
				sbReturn.append(nameline);
			}
		}
		catch (IOException e)
		{
			 System.out.println(new StringBuffer("Failure in GetNameLines ").append(e).toString());
		}
			
		return sbReturn.toString();
	}


	/**
	 * Build the table of connected users.
	 */

	protected HtmlGenerator generateForm(String id) {
		OTPHtmlGenerator sb = new OTPHtmlGenerator("Connected Users List");
		sb.emitBODYTag(false);
		
		try {
		
			// The whole user list replaces the single |[nameline]| token in the table template. On
			// an IOException the page holds only the body tag.
			sb.append(
				OTPUtils.ReplaceToken(
					OTPUtils.StringFromFile(
						new File(getServer().getRootDirectory(), "WWW/Milum/userstable.html")),
					"|[nameline]|",
					GetNameLines()));
			
		} catch (IOException e) {
			System.out.println(new StringBuffer("Failure in generateForm ").append(e).toString());
		}
		
        return sb;
    }
	
    protected final HtmlGenerator generateForm() {
		// An unregistered server gets the registration page. A registered but busy server gets the
		// busy reply. Only otherwise is the list built.
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm(null);
		} else
			return OTPUtils.GetRegistrationPage(getServer(), true);
	}
	/**
	 * Generate the HTML reply to a POST.
	 * @param errorMsg A String describing the error, if any.
	 * @return An HtmlGenerator instance.
	 */
	protected HtmlGenerator generateReply(String errorMsg) {
		/* Create a new reply */
		HtmlGenerator form = new HtmlGenerator("Name Added");
		form.append("<h1>The name: ", username, " has been added!</h1>");
		if ( errorMsg != null ) {
			form.append("<hr>", errorMsg, "</hr>");
		}
		return form;
    }
	
    /**
     * Generate the HTML reply to a POST.
	 * @return An HtmlGenerator instance.
     */
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	/* Override a Frame method */
	public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		try {
			reply.setStream(generateForm());
		} catch(Exception ex) {
			// Any exception while building the page is turned into a page titled with the
			// application name plus " Error", still sent with status 200.
			HtmlGenerator form = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
			form.append(ex.toString());
			reply.setStream(form);
		}
		// Marked no-cache so each visit rebuilds the list from the current connections.
		reply.setNoCache();
		return reply;
    }
	/**
	 * Process a POST request.
	 * @param request The request to process.
	 * @return A Reply instance.
	 */
	public Reply handle(Request request, URLDecoder decoder) {
		// The POST value is read but discarded, so every POST gets the same reply.
		decoder.getValue("POST");
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}

}
