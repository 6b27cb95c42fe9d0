/*
 * Deletes a keyword chosen by numeric id in a GET query and confirms it with the
 * keyworddeleted.html template. The get method parses id, looks up the keyword through OTPServer
 * and stores its name in a field before deleting it, so the confirmation can still show the name
 * afterwards. A missing keyword produces a not-found page, and a failed delete produces the busy
 * page. A POST only redraws the confirmation from the stored name.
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

public class OTPDeleteKeyword extends PostableFrame {

  protected static int ATTR_NAME = -1;

  /**
   * If a query carries no id, the value kept from an earlier request is used, and that is 0 on a
   * new instance.
   */
  protected int id;
  protected String name;

  static {
    Class cls = null;
    Attribute attr = null;
    try {
      cls = Class.forName("OTPDeleteKeyword");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
    attr = new StringAttribute("name", null, 2);
    // Registers the "name" attribute for this class and stores the index it returns.
    ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
  }

  protected HtmlGenerator generateForm(String msg) {
    OTPHtmlGenerator generator = new OTPHtmlGenerator("Delete Keyword");
    generator.emitBODYTag(false);

    byte content[] = null;

    try {
      File templateFile = new File(getServer().getRootDirectory(), "WWW/Milum/keyworddeleted.html");
      String s = OTPUtils.StringFromFile(templateFile);
      // The keyword name is HTML-encoded before it goes into the template.
      s = OTPUtils.ReplaceToken(s, "|[keywordname]|", OTPUtils.EncodeForHTML(name));
      s = OTPUtils.ReplaceToken(s, "|[appname]|", OTPServer.GetServer().fAppName);
      generator.append(s);
    } catch (IOException ex) {;}
    
    return generator;
  }
  
  /**
   * Gate order: registration first, then the busy flag, then the confirmation page.
   */
  final protected HtmlGenerator generateForm() {
    if (OTPServer.GetServer().ServerRegistered()) {
      if (OTPServer.GetServer().IsBusy())
        return OTPUtils.GenerateBusyReply(getServer(), false);
      return generateForm(null);
    }
    else
      return OTPUtils.GetRegistrationPage(getServer(), true);
  }

  /**
   * msg is ignored; the reply reuses the confirmation built from the stored name.
   */
  protected HtmlGenerator generateReply(String msg) {
    return generateForm(null);
  }

  final protected HtmlGenerator generateReply() {
    return generateReply(null);
  }

  /*
  ** Methods from the parent class
  */
  public Reply get(Request request) {
    Reply reply = createDefaultReply(request, 200);
    try {
      String qString = request.getQueryString();
      // Tokens alternate key and value because '=' and '&' are both separators, so "id=7" yields
      // key id and value 7.
      StringTokenizer lineParser = new StringTokenizer(qString, "=&");

      while (lineParser.hasMoreTokens()) {
        String tok1 = lineParser.nextToken();
        String tok2 = lineParser.nextToken();
        if (tok1.equals("id"))
          id = Integer.parseInt(tok2);
      }
    
      // The lookup happens before deletion so the page can report an unknown id and the name can
      // be kept.
      OTPKeyword keyword = OTPServer.GetServer().GetKeyword(id);
      if (keyword != null) {
        name = keyword.GetName();
        // A false return from DeleteKeyword is shown as the busy page.
        if (OTPServer.GetServer().DeleteKeyword(id)) {
          reply.setStream(generateReply());
        }
        else
          reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
      }
      else {
        HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
        // The second argument already contains an HTML entity, so it is appended as markup.
        generator.append("The requested keyword was not found in the database, this may be because it has been deleted.", "&nbsp;Please close this window and press the Update button on the Keyword List window before attempting to edit any keyword again.");
        reply.setStream(generator);
      }
    } catch (Exception ex) {
      HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      // The exception text is escaped before it goes onto the error page.
      generator.appendAndEscape(ex.toString());
      reply.setStream(generator);
    }
    reply.setNoCache();
    return reply;
  }

  /**
   * POST deletes nothing; it only renders the confirmation.
   */
  public Reply handle(Request request, URLDecoder decoder) {
    Reply reply = createDefaultReply(request, 200);
    reply.setStream(generateReply());
    reply.setNoCache();
    return reply;
  }
}
