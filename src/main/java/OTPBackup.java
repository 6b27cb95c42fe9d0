/*
 * Serves the backup settings page in the Jigsaw server. GET loads the server's backup directory
 * and schedule into the three protected fields and renders them into the backup.html template.
 * POST either starts a background backup or parses, validates and saves new settings. These fields
 * are state shared between the handlers and generateForm, which only reads them, so they must be
 * set before the form is built. The no-argument generateForm returns the registration or busy page
 * instead when the server is unregistered or busy.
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

public class OTPBackup extends PostableFrame
{
    protected static int ATTR_NAME = -1;

    /**
     * Registers a "name" string attribute for this class when the class loads; if the class cannot
     * be found, the process exits.
     */
    static
    {
	Class cls = null;
	Attribute attribute = null;
	try
	{
	    cls = Class.forName("OTPBackup");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    System.exit(1);
	}
	attribute = new StringAttribute("name",null,2);
	ATTR_NAME = AttributeRegistry.registerAttribute(cls,attribute);
    }

    protected String backupDir;
    protected int backupStart;
    protected int backupFreq;

    
    protected HtmlGenerator generateForm(String updateMsg)
    {
	OTPHtmlGenerator g = new OTPHtmlGenerator("Backup Database");
	g.emitBODYTag(false);
	
	byte[] content = null;
	// A template that cannot be read leaves a page holding only its body tag, since the
	// IOException is swallowed.
	try
	{
	    File inf = 
		new File(getServer().getRootDirectory(), 
			 "WWW/Milum/backup.html");
	    	    
	    // Set the update message and the backup directory
	    String templateStr = OTPUtils.StringFromFile(inf);
	    templateStr = OTPUtils.ReplaceToken(templateStr,
					    "|[updatemsg]|",
					    updateMsg);
	    

	    templateStr = OTPUtils.ReplaceToken(templateStr,
					    "|[backupdir]|",
					    OTPUtils.EncodeForHTML(backupDir));


	    // start
	    String startMenuTemplate = null;
	    startMenuTemplate = OTPUtils.StringFromFile(
				    new File(getServer().getRootDirectory(), 
				 "WWW/Milum/backupstartmenu.html"));

	    // Maps the 24-hour backupStart to a menu label: 0 gives "12 AM", 9 gives "9 AM", 12 gives
	    // "12 PM" and 15 gives "3 PM".
	    String selectionStr = "12 AM";

	    if (backupStart < 12)
	    {
		if (backupStart == 0)
		{
		    selectionStr = "12 AM";
		}
		else
		{

		    selectionStr = Integer.toString(backupStart);
		    selectionStr += " AM";
		}
	    }
	    else
	    {
		if (backupStart == 12)
		{
		    selectionStr = Integer.toString(backupStart);
		    selectionStr += " PM";
		}
		else
		{
		    selectionStr = Integer.toString(backupStart - 12);
		    selectionStr += " PM";
		}		
	    }

	    startMenuTemplate = OTPUtils.GetHTMLMenu(startMenuTemplate, 
						     selectionStr);
	
	    templateStr = OTPUtils.ReplaceToken(templateStr,
					    "|[backupstartmenu]|",
					    startMenuTemplate);

	    String freqMenuTemplate = null;
	    freqMenuTemplate = OTPUtils.StringFromFile(
				    new File(getServer().getRootDirectory(), 
				 "WWW/Milum/backuptimesmenu.html"));

	    selectionStr = "24";
	    // The frequency menu is selected by the interval's plain digits, e.g. an interval of 24
	    // selects "24".
	    selectionStr = Integer.toString(backupFreq);
	    freqMenuTemplate = OTPUtils.GetHTMLMenu(freqMenuTemplate, 
						selectionStr);

	    templateStr = OTPUtils.ReplaceToken(templateStr,
					    "|[backuptimesmenu]|",
					    freqMenuTemplate);

	    g.append(templateStr);
	}
	catch (IOException _ex)
	{
	}
	return g;
    }

    protected final HtmlGenerator generateForm()
    {
	if (OTPServer.GetServer().ServerRegistered())
	{
	    if (OTPServer.GetServer().IsBusy())
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    else
		return generateForm(" ");
	}

	return OTPUtils.GetRegistrationPage(getServer(), true);
    }    
    
    /**
     * Ignores replyMsg and always returns the server's current busy page.
     */
    protected HtmlGenerator generateReply(String replyMsg)
    {
		return OTPUtils.GenerateBusyReply(getServer(), false);
    }	
    
    protected final HtmlGenerator generateReply()
    {
		return generateReply(null);
    }       
    
   /**
    * GET request. Return an HTML form to the client.
    */
  
   public Reply get(Request request) 
   {
	Reply reply = createDefaultReply(request, Reply.OK);
	try
	{
	    backupDir = OTPServer.GetServer().GetBackupDirectory();
	    
	    BackupSettings settings = 
		OTPServer.GetServer().GetBackupSettings();

	    // Without stored settings, the form shows a start hour of 0 (midnight) and a 24-hour
	    // interval.
	    if (settings != null)
	    {
		backupStart = settings.GetBackupStartHour();
		backupFreq = settings.GetBackupInterval();	    
	    }
	    else 
	    {
		backupStart = 0;
		backupFreq = 24;
	    }
	    reply.setStream(generateForm());
	}
	catch (Exception ex)
	{
		HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    g.append(ex.toString());
	    reply.setStream(g);
	}

	reply.setNoCache();

	return reply;
    }

    /**
       * POST request.
       */
    public Reply handle(Request request, URLDecoder data) 
    {
		HtmlGenerator g;
		Reply reply = createDefaultReply(request, Reply.OK);

		String doBackupStr = data.getValue("doBackup");
		// Only the exact value "yes" starts a backup; any other value is handled as a settings
		// update.
		boolean doBackup = doBackupStr.equals("yes") ? true : false;
	
		try
		{
				if (doBackup)
				{
					String fileName = OTPServer.GetServer().GetDefaultBackupName();

					// Do this all in a separate thread so that we aren't holding up this
					// process until the backup completes.
					if (OTPServer.GetServer() != null)
					{		
						if (OTPServer.GetServer().IsBusy() == true)
						{
							reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
						}
						else 
						{
							// The busy page is switched to the backup progress template and
							// returned, and only then is the handler thread started, so the
							// request returns while the backup runs.
							OTPUtils.UpdateBusyReply("WWW/Milum/backupprocess.html");
							reply.setStream(generateReply());
							OTPBackupHandler bkh = 
							new OTPBackupHandler(OTPServer.GetServer(), fileName);
							bkh.start();
						}
					}
				}
				else 
				{
					// Backup Frequency
					String freqStr = data.getValue("frequency");
					
					backupFreq = Integer.parseInt(freqStr);

					String startStr = data.getValue("starttime");

					// Parses a label such as "3 PM": the text before the first space is the hour
					// (3) and the rest is the suffix, so PM gives 15 and "12 AM" gives 0, the
					// inverse of generateForm's mapping. A label without a space makes substring
					// throw, and the catch turns that into an error page.
					int space = startStr.indexOf(' ');
					String numHrStr = startStr.substring(0,space);

					backupStart = Integer.parseInt(numHrStr);

					// Convert to 24 hr format
					String testStr = startStr.substring(space + 1);

					if (testStr.equals("PM"))
					{
						if (backupStart < 12)
							backupStart += 12;
					}
					else if (testStr.equals("AM"))
					{
						if (backupStart == 12)
							backupStart = 0;
					}						

					backupDir = data.getValue("backupdir");

					// Settings are saved and the backup schedule reinitialised only when the
					// directory passes the write test; otherwise the form is redrawn with "Invalid
					// directory.".
					if (OTPUtils.TestWriteDir(new File(backupDir)) == true)
					{
						BackupSettings settings =
						new BackupSettings(backupStart, backupFreq, backupDir);
						OTPServer.GetServer().SetBackupSettings(settings);
						OTPServer.GetServer().InitBackupInfo();					
						g = generateForm("Backup settings updated.");
						reply.setStream(g);
					}
					else
					{
						g = generateForm("Invalid directory.");
						reply.setStream(g);
					}
				}
		}
		catch (Exception ex)
		{
			g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.appendAndEscape(ex.toString());
			reply.setStream(g);
		}

		reply.setNoCache();
		
		return reply;
    }
}
