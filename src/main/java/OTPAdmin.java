import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ServerInterface;
import org.w3c.tools.resources.StringAttribute;

/***
 The OTPAdmin Frame will display the otpadmin page.
 ****/
public class OTPAdmin extends PostableFrame {

	/**
	 * Index of the registered "bigname" attribute
	 */
	protected static	int	ATTR_NAME	= -1;
	static {
		// Runs once when the class loads; a failed lookup of this class by name ends the whole
		// process, since the attribute index below cannot be registered without it.
		Class cl = null;
		Object parent = null;
		try {
			cl = Class.forName("OTPAdmin");
		} catch ( Exception exc ) {
			exc.printStackTrace();
			System.exit(1);
		}
		ATTR_NAME = AttributeRegistry.registerAttribute( cl, new StringAttribute("bigname", null, 2));
	}

	protected String username;

	protected HtmlGenerator generateForm(ServerInterface si) {
		HtmlGenerator hg = new OTPHtmlGenerator ( "Server Admin");
		hg.emitBODYTag(false);
		try {
			// Read the top template
			String topContent = OTPUtils.StringFromFile( new File(si.getRootDirectory(), "WWW/Milum/admintoptemplate.html"));

			// Make substitutions on the top content
			topContent = OTPUtils.ReplaceToken ( topContent, "|[homepage]|", OTPServer.GetServer().fHomepage );
			// GetServer() must already return a server here; the top template is written even when
			// a token is absent.
			topContent = OTPUtils.ReplaceToken ( topContent, "|[appname]|", OTPServer.GetServer().fAppName );

			// Save the top content back into a file
			File admintop = new File(si.getRootDirectory(), "WWW/Milum/admintop.html");
			// The generated admintop.html is rewritten on every request, so concurrent requests
			// write the same file.
			FileOutputStream fout = new FileOutputStream(admintop);

			/* Copy the characters into a byte array */
			byte [] b = new byte[topContent.length()];
			// This deprecated getBytes keeps only the low byte of each char, so non-Latin-1
			// characters in the template are written altered; the array is sized one byte per
			// char.
			topContent.getBytes(0, topContent.length(), b, 0);

			/* Write the byte array to file */
			fout.write(b);
			fout.close();

			// Append the admin page
			hg.append ( OTPUtils.ReplaceToken(OTPUtils.StringFromFile( new File(si.getRootDirectory(), "WWW/Milum/admin.html")), "|[appname]|", OTPServer.GetServer().fAppName) );
		} catch ( UnknownHostException eUnknownHost ) {
			throw new RuntimeException(eUnknownHost);
		} catch ( IOException e ) {
			throw new RuntimeException(e);
		}
		// Read and write failures are passed to the caller as unchecked exceptions.
		return hg;
	}

	protected final HtmlGenerator generateForm() {
		return generateForm(getServer());
	}

	protected HtmlGenerator generateReply( String str) {
		HtmlGenerator hg = new HtmlGenerator("No Reply");
		return hg;
	}

	protected final HtmlGenerator generateReply() {
		// POST ignores the decoded form and always answers with the empty "No Reply" page.
		return generateReply(null);
	}

	public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		try {
			reply.setStream(generateForm());
		} catch (Exception ex) {
			// Only exceptions escaping generateForm reach here.
			reply = createDefaultReply(request, 500);
			HtmlGenerator hg = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			hg.emitBODYTag(false);
			hg.append(ex.toString());
			reply.setStream(hg);
		}
		reply.setNoCache();
		return reply;
	}

	public Reply handle(Request request, URLDecoder decoder) {
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply());
		reply.setNoCache();
		return reply;
	}
}
