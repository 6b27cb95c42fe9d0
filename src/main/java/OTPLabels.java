/*
 * Serves the label list page. On GET, a table template is filled with one row per label that is
 * not deleted, each row built from a separate row template. An unregistered server gets the
 * registration page instead, and a busy server gets a busy reply. Both templates are read from
 * files under the server root on every request. A POST returns an empty 200 reply that is not
 * cached.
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

public class OTPLabels extends PostableFrame {
  /**
   * Registry index of the "name" string attribute, set once when the class is loaded.
   */
  protected static int ATTR_NAME = -1;

  static {
    Class cs = null;
    Attribute a = null;

    try {
      // The class must be found by name to register the attribute; if it is not, the process exits
      // with status 1.
      cs = Class.forName("OTPLabels");
    } catch (Exception ex) {
			ex.printStackTrace();
      System.exit(1);
    }
    a = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(cs, a);
  }

  /////////////////////////////////////////////////////////////////////////
  String GetLabelLines() {
    // Rows are appended in iterator order; if anything throws, the failure is logged and the rows
    // built so far are returned.
    StringBuffer labellines = new StringBuffer(128);
    byte[] content = null;

    try {
			File inf = new File(getServer().getRootDirectory(),
  		  "WWW/Milum/labelline.html");
		  String template = OTPUtils.StringFromFile(inf);
		  
		  OTPLabelIterator labeliter = OTPServer.GetServer().GetDBAccess().GetOTPLabelIterator(true);
      while(labeliter.hasMoreElements()) {
        OTPLabel otpLabel=(OTPLabel)labeliter.nextElement();
        // Deleted labels produce no row.
        if (otpLabel.IsDeleted()!=true) {
          // Only the name is HTML-encoded; the ID and colour values are inserted as plain text.
          String labelName=OTPUtils.EncodeForHTML(otpLabel.GetName());
				  // Each label starts from the unfilled row template, so tokens filled for one
				  // label never carry into the next.
				  String labelline = new String(template);
          String labelIDLink = Integer.toString(otpLabel.GetUniqueID());
          labelline = OTPUtils.ReplaceToken(labelline, "|[labelname]|",
          labelName);
          labelline = OTPUtils.ReplaceToken(labelline, "|[labelidlink]|",
            labelIDLink);
          labelline = OTPUtils.ReplaceToken(labelline, "|[color]|",
            otpLabel.GetColorString());
          // Each colour channel goes in as decimal text, for example a red value of 255 becomes
          // "255".
          labelline = OTPUtils.ReplaceToken(labelline, "|[red]|",
            Integer.toString(otpLabel.GetRed()));
          labelline = OTPUtils.ReplaceToken(labelline, "|[green]|",
            Integer.toString(otpLabel.GetGreen()));
          labelline = OTPUtils.ReplaceToken(labelline, "|[blue]|",
            Integer.toString(otpLabel.GetBlue()));
          labellines.append(labelline);	
        }
      }
      labeliter.close();
    } catch (Exception e) {
      System.out.println("Failure in GetLabelLines " + e);
    }
    
    return labellines.toString();
  }
 
	/////////////////////////////////////////////////////////////////////////
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Labels List");
		g.emitBODYTag(false);

		byte[] content = null;
		try {
			File inf = new File(getServer().getRootDirectory(),
  		  "WWW/Milum/labelstable.html");
		  String template = OTPUtils.StringFromFile(inf);
      // If GetLabelLines failed part-way, the table still renders with whatever rows it collected,
      // possibly none.
      String labellines = GetLabelLines();
	  
		  template = OTPUtils.ReplaceToken(template, "|[labelline]|", 
        labellines);
			g.append(template);
		} catch (IOException e) {}
		return g;
	}

	/////////////////////////////////////////////////////////////////////////
	protected final HtmlGenerator generateForm() {
    // Registration is checked before busy state, so an unregistered server gets the registration
    // page even while busy.
    if (OTPServer.GetServer().ServerRegistered()) {
      if (OTPServer.GetServer().IsBusy()) {
        return OTPUtils.GenerateBusyReply(getServer(), false);
      } else {
        // generateForm(String) does not use its msg argument.
        return generateForm(" ");
      }
    } else {
      return OTPUtils.GetRegistrationPage(getServer(), true);
    }
	}

	/////////////////////////////////////////////////////////////////////////
	protected HtmlGenerator generateReply(String msg) {
    HtmlGenerator g;

		// Always the busy reply, whatever msg holds.
		g = OTPUtils.GenerateBusyReply(getServer(), false);
    return g;
	}

	/////////////////////////////////////////////////////////////////////////
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	/////////////////////////////////////////////////////////////////////////
  public Reply get(Request request) {
		// A failure while building the form becomes an error page inside this 200 reply, not a
		// different status code.
		Reply reply = createDefaultReply(request, 200);
		
		try {
			reply.setStream(generateForm());
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		// Not cached, so each view shows the current labels.
		reply.setNoCache();
    return reply;
	}

	/////////////////////////////////////////////////////////////////////////
  public Reply handle(Request request, URLDecoder data) {
		// The posted data is not read; the reply has only default content.
		Reply reply = createDefaultReply(request, 200);
		reply.setNoCache();
    return reply;
	}
}
