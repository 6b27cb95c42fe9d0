/*
 * Serves the label-replacement page: GET shows a form listing labels to replace and a target
 * label, and POST swaps the chosen labels for one label. handle turns the posted ids into a list
 * and, when the server is idle, sets the label-replace busy template. It then replies with the
 * busy page and hands the work to an OTPLabelKeywordChanger thread. The form is shown only to a
 * registered, idle server; otherwise the registration page or the busy page is returned.
 */
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPReplaceLabels extends PostableFrame
{
	protected static int ATTR_NAME = -1;

  	static
  	{
		Class cls = null;
  		Attribute attribute = null;
		try 
		{
      			// A class-loading failure here ends the process.
      			cls = Class.forName("OTPReplaceLabels");
		}
		catch (Exception ex) 
		{ 
			ex.printStackTrace();
   			System.exit(1); 
		}
		attribute = new StringAttribute("name", null,
               		Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls,
                                     		attribute);
   	}


	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator generator = new OTPHtmlGenerator("Replace Labels");
        	generator.emitBODYTag(false);
		byte []content = null;
		try
		{
			File inf = new File(getServer().getRootDirectory(), 
                                	"WWW/Milum/replacelabel.html");
			String template = OTPUtils.StringFromFile(inf);
			// GetLabelsMenu(false) fills the menu of labels to replace, and GetLabelsMenu(true)
			// fills the target-label menu.
			template = OTPUtils.ReplaceToken(template, "|[replacedlabelsmenu]|", 
				OTPServer.GetServer().GetLabelsMenu(false));
			template = OTPUtils.ReplaceToken(template, "|[labelsmenu]|", 
				OTPServer.GetServer().GetLabelsMenu(true));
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
			if (OTPServer.GetServer().IsBusy())
				return OTPUtils.GenerateBusyReply(getServer(), false);
			else
				return generateForm("");
		}
		else
			return OTPUtils.GetRegistrationPage(getServer(), true);
    	}

	/**
	 * info is passed to generateForm, which builds the page from the template and the two label
	 * menus.
	 */
	protected HtmlGenerator generateReply(String info) 
    	{
		return generateForm(info);
    	}

	protected final HtmlGenerator generateReply() 
	{
		return generateReply("");
	}

    	public Reply get(Request request) 
	{
		Reply reply = createDefaultReply(request, 200);
        	try 
		{
	  		reply.setStream(generateForm());
		} 
		catch (Exception e) 
		{
	  		HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	  		generator.append(e.toString());
	  		reply.setStream(generator);
		}
		reply.setNoCache();
		return reply;
    	}
	
	public Reply handle(Request request, URLDecoder data) 
	{
		Reply reply = createDefaultReply(request, 200);
		
		String labelID = data.getValue("newid");
		// ID and every idlist entry must parse as decimal integers, or new Integer throws
		// NumberFormatException.
		Integer ID = new Integer(labelID);
		
		String labels = data.getValue("idlist");
		Vector labelList = new Vector();
		// Example: idlist 2,4,9 with newid 9 gives [2, 4]. The target label is left out so it is
		// not replaced by itself.
		StringTokenizer tokenString = new StringTokenizer(labels, ",", false);
		while (tokenString.hasMoreTokens() == true)
		{
			String idString = tokenString.nextToken();
			Integer id = new Integer(idString);
			if (id.equals(ID) == false)
				labelList.add(id);
		}
		
		OTPLabel newLabel = null;
		// An ID of 0 means no label is looked up, so the changer is given null.
		if (ID.intValue() != 0)
			newLabel = OTPServer.GetServer().GetLabel(ID);
		
		// Both branches answer with the busy page; the changer thread starts only when the server
		// was not busy.
		if (OTPServer.GetServer().IsBusy() == false)
		{		
			OTPUtils.UpdateBusyReply("WWW/Milum/labelreplaceprocess.html");
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			OTPLabelKeywordChanger labelChanger = new OTPLabelKeywordChanger(OTPServer.GetServer(), labelList, newLabel);
			labelChanger.start();
		}
		else
		{
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
		
		reply.setNoCache();

	  	return reply;
	}
}
