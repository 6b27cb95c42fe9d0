import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;

import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An XML document held as a DOM tree: either a new one with an empty root element, or one parsed
 * from a string. toString gives the root element as XML text without an XML declaration, the
 * form GetContents stores and SetContents reads back.
 */
public class XMLString
{
	/**
	 * Never null. XMLString() leaves it without a root element until parse is called.
	 */
	private Document m_doc;

	public XMLString()
	{
		m_doc = NewDocument();
	}

	public XMLString(String rootName)
	{
		m_doc = NewDocument();
		m_doc.appendChild(m_doc.createElement(rootName));
	}

	/**
	 * Replaces the document with the one parsed from xml. On bad input the error is logged and
	 * the root is an empty element, so callers can still read (empty) attributes from it.
	 */
	public void parse(String xml)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are not fetched, so parsing reads nothing but the given string.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			m_doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			OTPUtils.Log("XMLString parse error: " + e.toString());
			m_doc = NewDocument();
			m_doc.appendChild(m_doc.createElement("empty"));
		}
	}

	public Element GetRootElement()
	{
		// Null for a document built by XMLString() until parse is called.
		return m_doc.getDocumentElement();
	}

	public String toString()
	{
		StringWriter writer = new StringWriter();
		try
		{
			Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
			// The defaults of the xml output method, with only the declaration turned off.
			props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			Serializer ser = SerializerFactory.getSerializer(props);
			ser.setWriter(writer);
			ser.asDOMSerializer().serialize(m_doc);
		}
		catch (Exception e)
		{
			// On a serializer error, whatever was written so far is returned, possibly an empty
			// string.
			OTPUtils.Log("XMLString serialize error: " + e.toString());
		}
		return writer.toString();
	}

	private static Document NewDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			// Unchecked, so the constructors need no throws clause.
			throw new RuntimeException(e.toString());
		}
	}
}
