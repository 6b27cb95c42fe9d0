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

/**
 * Frame that shows and updates the names of the contact custom fields.
 */
@SuppressWarnings("serial")
public class OTPCustomFields extends PostableFrame {
    /**
     * The name attribute index.
     */
    protected static int ATTR_NAME = -1;

    static {
        // The frame class must be registered before any attribute can be added to it. If the class
        // cannot be found, the process exits.
        Class frameClass = null;
        Attribute attribute = null;

        // first register the class within the registry:
        try {
            frameClass = Class.forName("OTPCustomFields");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        // add the name attribute
        attribute = new StringAttribute("name", null, 2);
        // The returned index is the handle used to access the name attribute.
        ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, attribute);
    }

    /**
     * Generate a form with a message from the last update.
     *
     * @param msg The message for this update.
     * @return An <code>HtmlGenerator</code> instance.
     */
    protected HtmlGenerator generateForm(String msg) {
        // Fills the template WWW/Milum/customfields.html under the server root. It replaces the
        // tokens |[customfield1]| to |[customfield10]| and |[updatemsg]|. If the file cannot be
        // read, the page holds only the body tag.
        OTPHtmlGenerator g = new OTPHtmlGenerator("Custom Fields Page");

        g.emitBODYTag(false);

        byte[] content = null;
        File inf;

        try {
            inf = new File(getServer().getRootDirectory(),
                    "WWW" + "/Milum/customfields.html");

            String template = OTPUtils.StringFromFile(inf);

            // walk through all of the fields to try and set them
            for (int i = 1; i <= 10; i++) {
                // try to get the field from the db
                OTPCustomField otpCustomField
                        = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(i,
                        OTPCustomField.kContactCustomField);

                // do the replacement
                String nameStr = new StringBuffer("|").append("[").append(
                        "customfield").append(i).append("]|").toString();

                // Names come from posted form data, so they are escaped before being placed in the
                // page. A field with no stored value shows "Field n".
                if (otpCustomField != null) {
                    template = OTPUtils.ReplaceToken(template, nameStr,
                            escapeHtml(otpCustomField.GetName()));
                } else {
                    template = OTPUtils.ReplaceToken(template, nameStr,
                            new StringBuffer("Field ").append(Integer.toString(
                            i)).toString());
                }
            }

            // msg is inserted unescaped. Callers here pass only fixed text.
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);

            g.append(template);

            return g;
        } catch (IOException e) {
        }

        return g;
    }

    /**
     * A null input gives "". Otherwise the five HTML special characters are replaced, so "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * Generate a form.
     *
     * @return An <code>HtmlGenerator</code> instance.
     */
    protected final HtmlGenerator generateForm() {
        // Checks happen in this order: registration, then contacts licence, then busy state. Only
        // when all pass is the form built.
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().ContactsActive()) {
                if (OTPServer.GetServer().IsBusy()) {
                    return OTPUtils.GenerateBusyReply(getServer(), false);
                } else {
                    return generateForm(" ");
                }
            } else {
                return OTPUtils.GetUnathorizedPage(getServer(),
                        new StringBuffer().append(
                        OTPServer.GetServer().fAppName).append(
                        " Contacts").toString(),
                        new StringBuffer().append(
                        "You do not have a registered copy of ").append(
                        OTPServer.GetServer().fAppName).append(
                        " Contacts.").toString());
            }
        } else {
            return OTPUtils.GetRegistrationPage(getServer(), true);
        }
    }

    /**
     * Generate a busy reply.
     *
     * @return An <code>HtmlGenerator</code> instance.
     */
    protected HtmlGenerator generateReply(String msg) {
        // Always answers with the busy page, whatever msg is.
        return OTPUtils.GenerateBusyReply(getServer(), false);
    }

    /**
     * Generate a reply.
     *
     * @return An <code>HtmlGenerator</code> instance.
     */
    protected final HtmlGenerator generateReply() {
        return generateReply(null);
    }

    /**
     * Get this resource.
     *
     * @param request The request object.
     * @return The reply holding the generated form or an error page.
     */
    public Reply get(Request request) {
        Reply reply = null;

        // Status is 200 even when an error page is sent.
        reply = createDefaultReply(request, 200);

        try {
            reply.setStream(generateForm());
        } catch (Exception e) {
            HtmlGenerator g = null;
            g = new HtmlGenerator(new StringBuffer(
                    String.valueOf(OTPServer.GetServer().fAppName)).append(
                    " Error").toString());

            g.append(e.toString());
            reply.setStream(g);
        }

        // No caching, so a reload shows the names just saved.
        reply.setNoCache();

        return reply;
    }

    /**
     * Handle a post to this resource.
     *
     * @param request The request object.
     * @param data The posted data.
     * @return A Reply object to answer the post.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = null;

        reply = createDefaultReply(request, 200);
        try {
            if (OTPServer.GetServer().IsBusy()) {
                reply.setStream(OTPUtils.GenerateBusyReply(getServer(),
                        false));
            } else {
                // walk through all of the fields to try and set them
                int i;
                // The range 1 to 10 must match the tokens filled in by generateForm.
                for (i = 1; i <= 10; i++) {
                    // try to grab this field
                    String nameStr = new StringBuffer().append(
                            "customfield").append(i).toString();
                    String fieldName = data.getValue(nameStr).trim();

                    // A blank entry is stored as "Field n", so every field always gets a non-empty
                    // name and stays valid for IsValid.
                    if (fieldName.length() > 0) {
                        // A failed set stops the loop with a busy page. Fields already saved in
                        // this loop keep their new names.
                        if (!OTPServer.GetServer().SetCustomField(i,
                                OTPCustomField.kContactCustomField, fieldName)) {
                            reply.setStream(OTPUtils.GenerateBusyReply(
                                    getServer(), false));
                            break;
                        }
                    } // we'll put something in the field at all times
                    else {
                        if (!OTPServer.GetServer().SetCustomField(i,
                                OTPCustomField.kContactCustomField,
                                new StringBuffer().append("Field ").append(
                                Integer.toString(i)).toString())) {
                            reply.setStream(OTPUtils.GenerateBusyReply(
                                    getServer(), false));
                            break;
                        }
                    }
                }

                // i exceeds 10 only if the loop finished without a break.
                if (i > 10)
                    reply.setStream(generateForm("Custom Fields updated."));
            }


        } catch (Exception e) {
            HtmlGenerator g = null;

            g = new HtmlGenerator(new StringBuffer(
                    String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
            g.append(e.toString());
            reply.setStream(g);
        }

        reply.setNoCache();

        return reply;
    }
}
