/*
 * Buffers HTML text in memory and serves it as bytes in a chosen character encoding. Its MIME type
 * carries a charset parameter when the encoding is not ISO-8859-1. Callers append text while the
 * buffer is open. Then close, length or getInputStream freezes the text into one string. The byte
 * count and the stream both come from encoding that frozen string, so they agree.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.www.mime.MimeType;

class OTPHtmlGenerator extends HtmlGenerator {
    /**
     * Returned whenever no type was set, which is the case for the ISO-8859-1 constructors that
     * take no MimeType.
     */
    private static MimeType defaultType = MimeType.TEXT_HTML;
    
    StringBuffer body = null;
    String closedContent = null;
    boolean bodytag = true;
    String encoding = null;
    private MimeType type = null;

    /**
     * Get the generator's MIME type
     * @return A MimeType instance.
     */

    public MimeType getMimeType() {
        return (type == null) ? defaultType : type ;
    }
    
    public void emitBODYTag(boolean value) { 
        bodytag = value; 
    }

    /**
     * Only '<' and '>' become entities and every other character is copied unchanged, so "a<b>" is
     * appended as "a&lt;b&gt;".
     */
    public void appendAndEscape(String content) {
        char[] array = content.toCharArray();
        char ch; 
        for (int i = 0; i < array.length; i++) {
            switch (ch = array[i]) {
            case '<' : body.append("&lt;"); break;
            case '>' : body.append("&gt;"); break;
            default : body.append(ch);
            }
        }
    }
    
    public void append(String content) {
        body.append(content);
    }
    
    /**
     * Append two Strings
     */
    
    public void append(String str1, String str2) {
        body.append(str1) ;
        body.append(str2) ;
    }
    
    /**
     * Append three Strings
     */
    
    public void append(String s1, String s2, String s3) {
        body.append(s1);
        body.append(s2);
        body.append(s3);
    }

    /**
     * Counts encoded bytes rather than characters, so under UTF-8 a single "é" counts as 2.
     * Calling it freezes the buffer first.
     */
    public int length() {
        if (closedContent == null) {
            close();
        }
        try {
            return closedContent.getBytes(encoding).length;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(getClass().getName()+"[length] "+
                                       "Unable to convertproperly char to bytes");
        }
    }
    
    public void close() {
        // Once frozen, later calls keep the first snapshot, so text appended afterwards appears in
        // neither length nor the stream.
        if (closedContent != null)
            return ;
        closedContent = body.toString() ;
    }

    /**
     * Get the generator stream readable.
     * @return An InputStream instance, with which you can read the data
     * generated.
     */

    public InputStream getInputStream() {
        close() ;
        try {
            return new ByteArrayInputStream(closedContent.getBytes(encoding));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(getClass().getName()+"[getInputStream] "+
                                       "Unable to convertproperly char to bytes");
        }
    }

    public OTPHtmlGenerator(String title, String encoding) {
        super(title,encoding) ;
        body = new StringBuffer() ;
        this.encoding = encoding;
        // Only a non-default encoding gets an explicit charset, so "UTF-8" yields text/html with
        // charset=UTF-8.
        if (!encoding.equals("ISO-8859-1")) {
            String param[] = new String[1];
            String value[] = new String[1];
            param[0] = "charset";
            value[0] = encoding;
            type = new MimeType("text", "html", param, value);
        }
    }

    public OTPHtmlGenerator(String title) {
        this(title, "ISO-8859-1") ;
    }

    public OTPHtmlGenerator(String title, MimeType mimeType) {
        this(title, "ISO-8859-1");
        // Replaces any type set by the delegated constructor. The body is still encoded as
        // ISO-8859-1, whatever charset the given type names.
        type = mimeType;
    }

}
