import java.security.SecureRandom;

public class SessionID
{
    /**
     * ID_MIN plus a value in [0, ID_RANGE) spans 1000000000000 to 9999999999999, so every ID has
     * exactly 13 digits.
     */
    private static final long ID_MIN = 1000000000000L;
    private static final long ID_RANGE = 9000000000000L;
    private static final SecureRandom s_random = new SecureRandom();

    protected long m_time = GenerateID();

    // Returns a random 13-digit value so the encoded form keeps its length.
    private static synchronized long GenerateID()
    {
        // floorMod keeps the remainder non-negative even when nextLong is negative.
        long id = ID_MIN + Math.floorMod(s_random.nextLong(), ID_RANGE);
        return id;
    }

    public String toString()
    {
        return Long.toString(m_time);
    }

    // Scrambles the digits of the session ID.
    public String Encode()
    {
        String time = Long.toString(m_time);
        char[] ID = time.toCharArray();


// 0 1 2 3 4 5 6 7 8 9 10 11 12

        ID[0] = time.charAt(7);
        ID[1] = time.charAt(9);
        ID[2] = time.charAt(10);
        ID[3] = time.charAt(5);
        ID[4] = time.charAt(11);
        ID[5] = time.charAt(2);
        ID[6] = time.charAt(4);
        ID[7] = time.charAt(8);
        ID[8] = time.charAt(12);
        ID[9] = time.charAt(0);
        ID[10] = time.charAt(3);
        ID[11] = time.charAt(1);
        ID[12] = time.charAt(6);

        String IDString = new String(ID);
        return IDString;
    }

    // This reverses the Encode() method.
    // We pass in a encoded version of the session ID and return a
    //   string that represents the long value of the session ID.
    public static String Decode(String encodedID)
    {
        long decodedID = 0;
        char[] ID = encodedID.toCharArray();

        ID[0] = encodedID.charAt(9);
        ID[1] = encodedID.charAt(11);
        ID[2] = encodedID.charAt(5);
        ID[3] = encodedID.charAt(10);
        ID[4] = encodedID.charAt(6);
        ID[5] = encodedID.charAt(3);
        ID[6] = encodedID.charAt(12);
        ID[7] = encodedID.charAt(0);
        ID[8] = encodedID.charAt(7);
        ID[9] = encodedID.charAt(1);
        ID[10] = encodedID.charAt(2);
        ID[11] = encodedID.charAt(4);
        ID[12] = encodedID.charAt(8);

        String IDString = new String(ID);
        return IDString;
    }
	
}
