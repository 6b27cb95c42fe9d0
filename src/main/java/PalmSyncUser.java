public class PalmSyncUser {
	private String m_userName;
	private int m_userID;
	
	/**
	 * Blank name and ID zero until set.
	 */
	PalmSyncUser() {
		m_userName = "";
		m_userID = 0;	// default to zero
	}		
	
	PalmSyncUser(String userName, int nID) {
		m_userName = userName;
		m_userID = nID;
	}	
	
	public void SetUserName(String name) 
    {
		m_userName = name;
	}

	public String GetUserName() 
    {
		return m_userName;
	}

	public void SetUserID(int nID) 
    {
		m_userID = nID;
	}	

	public int GetUserID() 
    {
		return m_userID;
	}	

    // overide equals per the core java contract
	public boolean equals(Object other) {
		if(other != null && other instanceof PalmSyncUser) {
			if(m_userName.equals(((PalmSyncUser) other).GetUserName()) && (m_userID == ((PalmSyncUser) other).GetUserID()))
				return true;
			else 
				return false;	// compare the user not the sync status
		}
		else
			return false;
	}
}
