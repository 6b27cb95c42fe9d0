// structure used to return result of lock operation 
public class LockResult
{
    /**
     * LockGenerator reads only 1 and 2 as lock obtained, and reads the owner fields only
     * otherwise.
     */
    public int m_nRetCode;
    public String m_sLockOwnerIP;
    public String m_sLockOwnerID;
}
