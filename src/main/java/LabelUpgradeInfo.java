/*
 * Counts how often each color string occurs for one OTPLabel and picks the most frequent color.
 * The constructor seeds the table with the label's own color at count 1. AddColor either raises an
 * existing count or adds a new entry at 1, and PickLabelColor scans every entry for the highest
 * count.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class LabelUpgradeInfo
{
	public Hashtable m_colorMap = null;
	public OTPLabel  m_label = null;

	LabelUpgradeInfo(OTPLabel label)
	{
		m_label = label;
		m_colorMap = new Hashtable();
		AddColor(m_label.GetColorString());
	}
	
	public void AddColor( String colorString )
	{
		if ( m_colorMap.containsKey(colorString) )
		{
			IncrementColorCount(colorString);
		}
		else
		{
			m_colorMap.put(colorString, new Integer(1) );
		}

	}

	public boolean IncrementColorCount(String colorString)
	{
		boolean bRet = false;
		Integer count=(Integer)m_colorMap.get( colorString );	
		if ( count != null )
		{
			int colorCount = count.intValue();				
			m_colorMap.put(colorString, new Integer(colorCount + 1));
			bRet = true;
		}
		return bRet;
	}

	public String PickLabelColor()
	{
		int count = 0;
		String finalColor = "";

		// find the color with the most values
		Enumeration colorkeys = m_colorMap.keys();
		while ( colorkeys.hasMoreElements() )
		{
			String color = (String)colorkeys.nextElement();
			Integer countObject = (Integer)m_colorMap.get( color );
			// Strict greater-than means a tie keeps whichever color the Hashtable enumeration
			// yields first, which follows hash order, not insertion order.
			if ( countObject.intValue() > count )
			{
				// change the color
				finalColor = color;			
				count = countObject.intValue();
			}	
		}

		return finalColor;
	}


}
