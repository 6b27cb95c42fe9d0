/*
 * Holds one alarm e-mail recipient, as an addressee string and a short type, and copies both to or
 * from XMLElement attributes or a JDBC row.
 */
import java.sql.ResultSet;
import java.sql.SQLException;

public class AlarmEmailInfo
{
	public String	m_addressee;
	public short	m_type;
	
	AlarmEmailInfo()
	{
		m_addressee = new String();
		m_type = 0;
	}
	
	AlarmEmailInfo(String addressee, short type)
	{
		m_addressee = addressee;
		m_type = type;
	}
	
	public void GetContents(XMLElement element)
	{
		element.SetAttribute("addressee", m_addressee);
		element.SetAttribute("type", m_type);
	}

	public void SetContents(XMLElement fromElement)
	{
		m_addressee = fromElement.GetAttribute("addressee");
		m_type = fromElement.GetAttributeAsShort("type");
	}

	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns are read by position: the addressee from column 2 and the type from column 3, so
		// column 1 is ignored.
		m_addressee = rs.getString(2);
		m_type = rs.getShort(3);
	}
}
