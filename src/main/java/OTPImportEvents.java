/*
 * Serves a web form for importing calendar events from a delimited file, and on a post checks the
 * chosen owner and file and starts a background import thread. get reads owner and filename from
 * the query string into fields, and generateForm() then returns one of three pages: the
 * registration page, the busy page or the filled import template. handle reads the posted owner,
 * importfile and SelectedZone fields. It starts OTPImportEventsHandler only for an existing .CSV
 * or .TXT file while the server is not busy, and replies at once with the busy page. username,
 * zonename and filename live on the frame instance between requests, and generateForm(String)
 * reads them when it fills the template.
 */
import com.ibm.icu.util.TimeZone;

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

public class OTPImportEvents
	extends		PostableFrame 
{
	protected	String	username;
	protected	String	zonename;
	protected	String	filename;
	
	/**
	 * Registry index for the "name" string attribute; it stays -1 until the static block has
	 * registered it.
	 */
	protected	static	int	ATTR_NAME = -1;

	static
	{
		Class	c = null;
		Attribute	a = null;
		
		//--Register the common loadable attributes.
		try
		{
			// Registration is keyed on the Class object, so if the lookup fails the frame cannot
			// register and the JVM exits.
			c = Class.forName("OTPImportEvents");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		
		a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}
	
	/**
	 * Loads the template from the server root and replaces four tokens: the owners menu built for
	 * username, the zones menu, the HTML-encoded filename and the message. On an IOException the
	 * generator holds only the body tag.
	 */
	protected	HtmlGenerator		generateForm(String msg)
	{
		byte[]	content = null; 
		String	template;
		File	inf;
		OTPHtmlGenerator g = new OTPHtmlGenerator("Import Events");
		g.emitBODYTag(false);
		try 
		{
			inf = new File(getServer().getRootDirectory(),
					"WWW/Milum/importevents.html");
			template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|", 
				 OTPServer.GetServer().GetNamesMenu(username, false, false, false, false, true, null));
			// zonename is overwritten with the server's default zone, so the form always
			// preselects that zone rather than one posted earlier.
			zonename = OTPUtils.GetTimezoneID(TimeZone.getDefault());
			String zoneslist = OTPServer.GetServer().GetZonesMenu(zonename);
			template = OTPUtils.ReplaceToken(template, "|[zonesmenu]|", zoneslist);
			template = OTPUtils.ReplaceToken(template, "|[filename]|", filename == null ? null : OTPUtils.EncodeForHTML(filename));
			template = OTPUtils.ReplaceToken(template, "|[importmsg]|", msg);
			g.append(template);
		} catch (IOException ioe) {}

		return	g;
	}

	protected	final	HtmlGenerator		generateForm()
	{
		HtmlGenerator g = null;
		// Registration is checked before busy, so an unregistered server shows the registration
		// page even during an import.
		if (OTPServer.GetServer().ServerRegistered())
		{
			if (OTPServer.GetServer().IsBusy())
			{
				g = OTPUtils.GenerateBusyReply(getServer(),false);
			}
			else
			{
				g = generateForm(null);
			}
		}
		else
		{
			g = OTPUtils.GetRegistrationPage(getServer(), true);
		}
		return g;
	}
	
	protected	HtmlGenerator		generateReply(String msg)
	{
		HtmlGenerator g = null;
		// Returns the busy page, which handle has just pointed at the import-progress template.
		g = OTPUtils.GenerateBusyReply(getServer(),false);	
		return g;						
	}

	protected	final	HtmlGenerator		generateReply()
	{
		return generateReply(null);
	}

	public	Reply	get(Request request)
	{
		Reply	reply;
		
		reply = createDefaultReply(request, 200);
		try
		{
			String qString = request.getQueryString();
			// Splitting on both '=' and '&' makes the tokens alternate between name and value; for
			// example "owner=Bob&filename=a.csv" sets username to Bob and filename to a.csv.
			StringTokenizer st = new StringTokenizer(qString,"=&");
			while(st.hasMoreTokens())
			{
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
				if (tok1.equals("owner"))
				{
					username = tok2;
				}
				if (tok1.equals("filename"))
				{
					filename = tok2;
				}
			}
			username = OTPUtils.DecodeCharacters(username).trim();
			// "Select Name" is the menu placeholder for no owner chosen, so it is stored as an
			// empty name.
			if (username.equals("Select Name"))
			{
				username = "";
			}
			reply.setStream(generateForm());
		}
		catch (Exception e)
		{
			// Any failure while parsing or building the form becomes an error page showing the
			// exception text.
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}

	public	Reply	handle(Request request, URLDecoder data)
	{
		Reply	reply = createDefaultReply(request, 200);
			
		username = data.getValue("owner");
		filename = data.getValue("importfile");
		zonename = data.getValue("SelectedZone");

		// The placeholder owner sends the form back with a prompt, and no file checks run.
		if (username.equals("Select Name"))
		{
			username = "";
			reply.setStream(generateForm("Please select an owner name."));
		}
		else
		{
			// The posted name is opened as a path on the server's own file system.
			File importFile = new File(filename);
			if (importFile.exists())
			{
				// The extension test ignores case; the handler built below treats a name ending in
				// CSV as comma-delimited and any other accepted name as tab-delimited.
				if ( filename.toUpperCase().endsWith(".CSV") ||
						 filename.toUpperCase().endsWith(".TXT") )
				{	
					if (OTPServer.GetServer().IsBusy())
					{
						reply.setStream(OTPUtils.GenerateBusyReply(getServer(),false));
					}
					else
					{   
						// The progress template is set before the reply is built so the busy page
						// shows it; the server's busy flag itself is set later by the handler
						// thread in DoImport.
						OTPUtils.UpdateBusyReply("WWW/Milum/importprocess.html");

            			reply.setStream(generateReply());
 
            			OTPUser owner = OTPServer.GetServer().GetUser(username);

                		OTPImportEventsHandler importHandler =
                        		new OTPImportEventsHandler(OTPServer.GetServer(),
                        			importFile,
                        			(filename.toUpperCase().endsWith("CSV") ?
                        			OTPImportHandler.cCommaDelimited :
                        			OTPImportHandler.cTabDelimited), owner,
                        			zonename );
                		// The import runs on its own thread, and this reply returns without
                		// waiting for it to finish.
                		importHandler.start();
					}
				}
				else
				{
					reply.setStream(generateForm("Unsupported file type."));
				} 
			}
			else
			{
				reply.setStream(generateForm("Selected file does not exist."));
			}
		}

		reply.setNoCache();
		return reply;
	}
}
