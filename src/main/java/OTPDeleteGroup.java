/*
 * Deletes a group named in the query string of a GET and shows a confirmation page built from
 * groupdeleted.html. The get method pulls the name parameter from the query, decodes it and stores
 * it in username. It then calls DeleteGroupName, and on success rewrites the calendar button bar
 * page and renders the gated form, which inserts the escaped name. A POST only renders the
 * confirmation through generateReply and deletes nothing.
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

public class OTPDeleteGroup extends PostableFrame {

  protected static int ATTR_NAME = -1;

  /**
   * Decoded group name from the latest GET; generateForm reads it to fill the confirmation.
   */
  protected String username;

  static {
    Class cls = null;
    Attribute attr = null;
    try {
      cls = Class.forName("OTPDeleteGroup");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
    attr = new StringAttribute("name", null, 2);
    // Registers the "name" attribute for this class and keeps the index in ATTR_NAME.
    ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
  }

  protected HtmlGenerator generateForm(String msg) {
    OTPHtmlGenerator generator = new OTPHtmlGenerator("Delete Group");
    generator.emitBODYTag(false);

    byte content[] = null;

    try {
      File templateFile = new File(getServer().getRootDirectory(), "WWW/Milum/groupdeleted.html");
      String s = OTPUtils.StringFromFile(templateFile);
      // Escaping makes markup characters in the group name show as text instead of being read as
      // HTML.
      s = OTPUtils.ReplaceToken(s, "|[name]|", escapeHtml(username));
      s = OTPUtils.ReplaceToken(s, "|[appname]|", OTPServer.GetServer().fAppName);
      generator.append(s);
    } catch (IOException ex) {;}
    
    return generator;
  }
  
  /**
   * An unregistered server gives the registration page and a busy one gives the busy page;
   * otherwise the confirmation is built.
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
   * Replaces & < > " and ' with entities, for example a<b becomes a&lt;b; null is returned
   * unchanged.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * msg is ignored; the reply is the same confirmation page that the form produces.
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
      // Splitting on both '=' and '&' yields alternating key and value tokens; in "name=X&y=1",
      // name maps to X, and a later "name" pair overwrites an earlier one.
      StringTokenizer lineParser = new StringTokenizer(qString, "=&");

      while (lineParser.hasMoreTokens()) {
        String tok1 = lineParser.nextToken();
        String tok2 = lineParser.nextToken();
        if (tok1.equals("name"))
          username = tok2;
      }
      // Decoding is applied once, to the chosen value after the loop.
      username = OTPUtils.DecodeCharacters(username);
    
      // A false return from the server leads to the busy page; on success the button bar page is
      // regenerated before the confirmation is built.
      if (OTPServer.GetServer().DeleteGroupName(username)) {
        OTPServer.GetServer().WriteCalendarButtonBarPage();
        reply.setStream(generateForm());
      }
      else
        reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
      
    } catch (Exception ex) {
      // Exceptions from parsing or deleting become an error page showing the exception text.
      HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      generator.append(ex.toString());
      reply.setStream(generator);
    }
    reply.setNoCache();
    return reply;
  }

  /**
   * POST only shows the confirmation page.
   */
  public Reply handle(Request request, URLDecoder decoder) {
    Reply reply = createDefaultReply(request, 200);
    reply.setStream(generateReply());
    reply.setNoCache();
    return reply;
  }
}
