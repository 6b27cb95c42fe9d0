/**
 * Holds SSL setup values given once to the constructor: keystore and active flags, then site,
 * company, organisation, city, state and country names and a password. Nothing in this class
 * changes them afterward. Each getter returns the stored value as is, with no check for null or
 * empty strings.
 */
public class SSLSettings {
	boolean m_bKeystore;
	boolean m_bActive;
	String m_siteName, m_companyName, m_orgName, m_city, m_state, m_country, m_password;

	public SSLSettings(boolean bKeystore, boolean bActive, String siteName, String companyName, String orgName, String city, String state, String country, String password){
		m_bKeystore=bKeystore;
		m_bActive=bActive;
		m_siteName=siteName;
		m_companyName=companyName;
		m_orgName=orgName;
		m_city=city;
		m_state=state;
		m_country=country;
		m_password=password;
	}

	boolean Keystore(){
		return(m_bKeystore);
	}

	boolean Active(){
		return(m_bActive);		
	}

	String GetSiteName(){
		return(m_siteName);
	}
	
	String GetCompany(){
		return(m_companyName);
	}
	
	String GetOrg(){
		return(m_orgName);
	}
	
	String GetCity(){
		return(m_city);
	}
	
	String GetState(){
		return(m_state);
	}
	
	String GetCountry(){
		return(m_country);
	}
	
	String GetPassword(){
		return(m_password);
	}
}
