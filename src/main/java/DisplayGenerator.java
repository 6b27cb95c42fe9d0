/*
 * Base for all display generators: CreateXML starts a document with a root element named by the
 * overridable GetRootName and an http-params child that subclasses fill. Initialize stores the
 * server and parses lists.xml into a static document shared by every generator, so it must run
 * before any generator uses m_Server or the lists.
 */
import java.io.File;
import java.io.FileReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
      Common routines used by all display generators
 */

public class DisplayGenerator {

    public static final String XML_NAME = "name";
    public static final String XML_VALUE = "value";
    public static final String XML_HTTP_PARAMS = "http-params";
    public static final String XML_PARAM = "param";
    public static final String XML_PASS_PARAM = "pass-param";

    /**
     * Null until CreateXML runs; GetHttpParamsElement returns it as is.
     */
    protected Element m_httpParamsElement = null;

    // shared by all generators, set by Initialize

    protected static Document m_listsXMLDoc = null;
    protected static OTPServer m_Server = null;

    public String GetRootName()
    {
        return "otweb";
    }

    public void CreateXML(Document xmlDoc)
    {
        Element rootE = xmlDoc.createElement(GetRootName());
        xmlDoc.appendChild(rootE);

        m_httpParamsElement = xmlDoc.createElement(XML_HTTP_PARAMS);
        rootE.appendChild(m_httpParamsElement);
    }

    public Element GetHttpParamsElement()
    {
        return m_httpParamsElement;
    }

    /**
     * m_Server is assigned before the try, so it is set even when opening or parsing fails. Such a
     * failure prints the stack trace and leaves m_listsXMLDoc unchanged, which is null if it was
     * never set.
     */
    static void Initialize(OTPServer server)
    {
        m_Server = server;
        try
        {
            // The path is resolved against the web server's root directory.
            File listFile =
                new File(server.GetJigsawServer().getRootDirectory(),"WWW/otweb/xml/lists.xml");

            InputSource in =
                new InputSource(new FileReader(listFile));

            DocumentBuilderFactory myFactory
                = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            myFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            myFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);

            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            m_listsXMLDoc = myBuilder.parse(in);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }
}
