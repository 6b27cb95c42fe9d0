/*
 * Deletes a user name given in a GET query string and confirms it with the namedeleted.html
 * template. The get method collects the name parameter, decodes it into username and calls
 * DeleteUserName. On success it rewrites the calendar button bar page and renders the gated
 * confirmation, which shows the escaped name. A failed delete gives the busy page, and a POST only
 * redisplays the confirmation.
 */
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPDeleteName
  extends PostableFrame
{
  protected static int ATTR_NAME = (-1);
  /**
   * Decoded user name from the latest GET, read by generateForm for the confirmation text.
   */
  protected String username;

  static {
    Class cls = null;
    Object obj = null;

    try { cls = Class.forName("OTPDeleteName"); }
    catch (Exception ex) { 
      ex.printStackTrace();
      System.exit(1);
    }

    // Registers the "name" attribute and keeps the returned index in ATTR_NAME.
    ATTR_NAME = AttributeRegistry.registerAttribute(cls, new StringAttribute("name", null, 2));
  }

  protected HtmlGenerator generateForm(String msg)
  {
    OTPHtmlGenerator generator = new OTPHtmlGenerator("Delete Name");
    generator.emitBODYTag(false);
    Object content = null;
    try {
      File templateFile = new File(getServer().getRootDirectory(), "WWW/Milum/namedeleted.html");
      String s = OTPUtils.StringFromFile(templateFile);
      // The name is escaped so characters such as < or & appear literally on the page.
      s = OTPUtils.ReplaceToken(s, "|[name]|", escapeHtml(this.username));
      s = OTPUtils.ReplaceToken(s, "|[appname]|", OTPServer.GetServer().fAppName);
      generator.append(s);
    } catch (IOException ex) {  } 
    return generator;
  }

  /**
   * An unregistered server gets the registration page and a busy one gets the busy page; otherwise
   * the confirmation is built.
   */
  final protected HtmlGenerator generateForm()
  {
    if (OTPServer.GetServer().ServerRegistered()) {
      if (OTPServer.GetServer().IsBusy())
        return OTPUtils.GenerateBusyReply(getServer(), false);

      return generateForm(null);
    }

    return OTPUtils.GetRegistrationPage(getServer(), true);
  }

  protected HtmlGenerator generateReply(String msg)
  {
    return generateForm(null);
  }

  /**
   * Replaces the five HTML-special characters with entities, so O'Neil becomes O&#39;Neil; null
   * passes through.
   */
  private static String escapeHtml(String s)
  {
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

  final protected HtmlGenerator generateReply() {
    return generateReply(null);
  }

  public Reply get(Request request) {
    Reply reply = createDefaultReply(request, 200);
    try {
      String qString = request.getQueryString();
      // With '=' and '&' both as separators, tokens pair up as key and value, and the last "name"
      // pair wins.
      StringTokenizer lineParser = new StringTokenizer(qString, "=&");

      while (lineParser.hasMoreTokens()) {
        String tok1 = lineParser.nextToken();
        String tok2 = lineParser.nextToken();
        if (tok1.equals("name")) {
          this.username = tok2;
        }
      }
      // The name is decoded once, after the loop has chosen it.
      this.username = OTPUtils.DecodeCharacters(this.username);
      // After a successful delete the button bar page is regenerated before the confirmation is
      // rendered.
      if (OTPServer.GetServer().DeleteUserName(this.username)) {
        OTPServer.GetServer().WriteCalendarButtonBarPage();
        reply.setStream(generateForm());
      } else {
        reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
      }
    } catch (Exception ex) {
      // Any exception is shown as an error page with its text.
      HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      generator.append(ex.toString());
      reply.setStream(generator);
    }
    reply.setNoCache();
    return reply;
  }

  /**
   * POST deletes nothing; it only returns the confirmation page.
   */
  public Reply handle(Request request, URLDecoder decoder)
  {
    Reply reply = createDefaultReply(request, 200);

    reply.setStream(generateReply());
    reply.setNoCache();
    return reply;
  }
}
