import java.util.StringTokenizer;

public class DataString
{
    private String fData;

    DataString()
    { }

    DataString(String userData)
    {
        fData = userData;
    }

    /**
     * Data has the form "[key]value][key2]value2]...". Splitting on both brackets alternates key
     * and value tokens. An odd token count makes the second nextToken throw
     * NoSuchElementException. A missing key yields "".
     */
    String GetData(String key)
    {
        String result = "";

        StringTokenizer st = new StringTokenizer(fData, "[]");
        while (st.hasMoreTokens())
        {
            String tok1 = (String)st.nextToken();
            String tok2 = (String)st.nextToken();
            if (tok1.equals(key))
            {
                result = tok2;

                // fix any escaped brackets
                result = result.replace((char)0xFE,'[');
                result = result.replace((char)0xFF,']');

                break;
            }
        }
        return result;
    }
}
