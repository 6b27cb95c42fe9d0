/*
 * Holds a named colour label and converts it between a binary record, an XML string, DOM or
 * XMLElement attributes and a tab-separated line. The byte[] constructor reads the layout GetBytes
 * writes: a 32-byte header, a length-prefixed name padded to even length, then a colour block of
 * three 16-bit components. The XML and tab forms carry the full component numbers, while
 * GetLabelColorString keeps only the high byte of each as hex. Same treats a null label as "None"
 * in black.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

public class EventLabel
{
	private String m_labelName;
	/**
	 * Each component holds an unsigned 16-bit value (0 to 65535) when read from bytes; GetBytes
	 * writes only its low 16 bits.
	 */
	public int m_labelColorRed;
	public int m_labelColorGreen;
	public int m_labelColorBlue;
	
	public EventLabel()
	{
		// Starts with an empty name and black colour, since the int components default to 0.
		m_labelName = new String();
	}
	
	public EventLabel(String name, int red, int green, int blue)
	{
		m_labelName = name;
		m_labelColorRed = red;
		m_labelColorGreen = green;
		m_labelColorBlue = blue;
	}
	
	public EventLabel(String contents)
	{
		// Expects an XML string of the form GetContents returns; parsing is done by SetContents.
		SetContents(contents);
	}
	

	public EventLabel(byte [] descData) throws IOException
	{
		OTPMessage tmp = new OTPMessage();
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(descData);
		DataInputStream is = new DataInputStream(byteStream);
		// The 32 skipped bytes line up with the eight header ints GetBytes writes before the name
		// length.
		is.skipBytes(32); //unknown
		int titleLen = is.readInt();
		// Rejects a negative length, or one longer than the bytes left, before the name buffer is
		// allocated.
		if (titleLen < 0 || titleLen > byteStream.available())
			throw new IOException("Invalid label name length: " + titleLen);

		byte strbuf [] = new byte[titleLen];
		is.read(strbuf);
		// Decodes the name bytes with the platform default charset.
		m_labelName = new String (strbuf);

		//pad to an even length
		if (titleLen % 2 > 0)
		{
			// For example, a 5-byte name is followed by 1 pad byte, so the colour block starts at
			// an even offset.
			int pad = is.readByte();
		}

		int flag = is.readInt(); //1668246642 'colr'
		int colortype = is.readInt(); //1666336578 'cRGB'
		
		if (colortype == 1666336578)
		{
			// Three 16-bit components follow the block length, in the order red, green, blue.
			int colorLen = is.readInt(); //6
			m_labelColorRed = OTPUtils.Short2UInt(is.readShort());
			m_labelColorGreen = OTPUtils.Short2UInt(is.readShort());
			m_labelColorBlue = OTPUtils.Short2UInt(is.readShort());
		}
		else
		{	//unknown color
			// For any other colour type the components are read at fixed positions 26, 36 and 46
			// bytes after the type, each a 2-byte short with 8 bytes skipped between them.
			is.skipBytes(26);
			m_labelColorRed = OTPUtils.Short2UInt(is.readShort());
			is.skipBytes(8);
			m_labelColorGreen = OTPUtils.Short2UInt(is.readShort());
			is.skipBytes(8);
			m_labelColorBlue = OTPUtils.Short2UInt(is.readShort());
		}
	}

	public ByteArrayOutputStream GetBytes() throws IOException
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(byteStream);
		// These eight ints form the 32-byte header that the byte[] constructor skips, and they are
		// the same for every label.
		os.writeInt(0);
		os.writeInt(1164730988);
		os.writeInt(24);
		os.writeInt(1919247215);
		os.writeInt(2);
		os.writeInt(0);
		os.writeInt(1886282093);
		os.writeInt(1413830740);
		// writeBytes writes one byte per char, keeping the low 8 bits, so the length written
		// equals the number of name bytes.
		int titleLen = m_labelName.length();
		os.writeInt(titleLen);
		os.writeBytes(m_labelName);
		// Mirrors the reader: an odd name length is followed by one zero byte.
		if (titleLen % 2 > 0)
		{
			os.writeByte(0);
		}
		os.writeInt(1668246642); //'colr'
		os.writeInt(1666336578); //'cRGB'
		// Always writes the RGB form, so a label read through the other colour branch is written
		// back in this form.
		os.writeInt(6); //length
		os.writeShort(m_labelColorRed);
		os.writeShort(m_labelColorGreen);
		os.writeShort(m_labelColorBlue);
		return byteStream;
	}
	
	public String GetContents()
	{
		// Produces a "label" root with name, red, green and blue attributes, the form that
		// SetContents reads back.
		XMLString ds = new XMLString("label");
		GetLabelContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
	
	public void GetLabelContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("name",m_labelName);
		intoElement.SetAttribute("red",m_labelColorRed);
		intoElement.SetAttribute("green",m_labelColorGreen);
		intoElement.SetAttribute("blue",m_labelColorBlue);
	}
	
	public String GetLabelColorString()
	{
		// Keeps only the high byte of each component: red 65535 (0xFFFF) gives 255, and red 4096
		// gives 16.
		int red = m_labelColorRed >> 8;
		int green = m_labelColorGreen >> 8;
		int blue = m_labelColorBlue >> 8;
		//two hex digits per color, most significant color first
		String rgb = 
			new StringBuffer(red < 0x10? "0" : "")
			.append(Integer.toHexString(red))
			.append(green < 0x10 ? "0" : "")
			.append(Integer.toHexString(green))
			.append(blue < 0x10 ? "0" : "")
			.append(Integer.toHexString(blue)).toString();

		// For example, components 65535, 2048 and 0 give "ff0800"; a high byte under 0x10, such as
		// 10, is padded to "0a".
		return rgb;
	}

	public void GetLabelContents(Element intoElement)
	{
		// The DOM form carries only the 6-digit hex colour, not the three numeric attributes that
		// SetLabelContents reads.
		String rgb = GetLabelColorString();
		intoElement.setAttribute("name",m_labelName);
		intoElement.setAttribute("color",rgb);
	}
	
	String GetWithTabs()
	{
		// Writes the name, then the three components as decimal numbers, separated by tabs.
		StringBuffer exportBuf = new StringBuffer();
		exportBuf.append(m_labelName);
		exportBuf.append('\t');
		exportBuf.append(m_labelColorRed);
		exportBuf.append('\t');
		exportBuf.append(m_labelColorGreen);
		exportBuf.append('\t');
		exportBuf.append(m_labelColorBlue);
		return exportBuf.toString();
	}
	
	public void SetContents(String newContent)
	{
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetLabelContents(new XMLElement(ds.GetRootElement()));
	}
	
	/**
	 * Reads back the attributes written by GetLabelContents(XMLElement).
	 */
	public void SetLabelContents(XMLElement fromElement)
	{
		m_labelName = fromElement.GetAttribute("name");
		m_labelColorRed = fromElement.GetAttributeAsInteger("red");
		m_labelColorGreen = fromElement.GetAttributeAsInteger("green");
		m_labelColorBlue = fromElement.GetAttributeAsInteger("blue");
	}

	public String GetLabelName()
	{
		return m_labelName;
	}

	/** Compares name and color; an absent label counts as the stored "None" (0, 0, 0). */
	public static boolean Same(EventLabel a, EventLabel b)
	{
		// A fresh "None" label stands in for either null argument, so two nulls compare equal.
		EventLabel none = new EventLabel("None", 0, 0, 0);
		if (a == null)
			a = none;
		if (b == null)
			b = none;
		// The name comparison is exact and case-sensitive.
		return a.m_labelName.equals(b.m_labelName) && a.m_labelColorRed == b.m_labelColorRed
			&& a.m_labelColorGreen == b.m_labelColorGreen && a.m_labelColorBlue == b.m_labelColorBlue;
	}
	
}
