/*
 * Builds the single contact record page. It adds parameters for the browser name and for whether
 * the session user may add contacts. It then lists every category not marked deleted, and the
 * custom fields numbered 1 to 10. An error while reading either list is logged, and that list
 * keeps whatever it held when the error occurred.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactRecordDisplayGenerator extends ContactDisplayGenerator {

  public static final String HTTP_BROWSER = "browser";
  public static final String HTTP_CANADD = "canadd";

  public static final String XML_CATEGORYLIST = "categorylist";
  public static final String XML_CATEGORY = "category";
  public static final String XML_DEFAULTCATEGORY = "defaultcategory";

  public static final String XML_CUSTOMFIELDLIST = "customfieldlist";
  public static final String XML_CUSTOMFIELD = "customfield";

  private String m_browserName;

  public ContactRecordDisplayGenerator(ClientSession session,
                                       String browserName ) {
    super( session );

    m_browserName = browserName;
  }

  public String GetRootName() {
    return "contactrecordview";
  }

  public void CreateXML(Document xmlDoc) {
    super.CreateXML(xmlDoc);

    Element rootE = xmlDoc.getDocumentElement();
    Element paramsE = GetHttpParamsElement();

    Element browserElement = xmlDoc.createElement("param");
    browserElement.setAttribute("name", HTTP_BROWSER);
    browserElement.setAttribute("value", m_browserName);
    paramsE.appendChild(browserElement);

    String sessionUsername = m_session.GetUsername();
    String servername = OTPServer.GetServer().GetServerName();
    // The same name is passed as both parties, so the slip describes the user's rights over their
    // own records.
    OTPPermissionSlip slip = OTPServer.GetServer().GetDBAccess().GetPermissionSlip(
        new OTPName(sessionUsername, servername),
        new OTPName(sessionUsername, servername));

    Element permElement = xmlDoc.createElement("param");
    permElement.setAttribute("name", HTTP_CANADD);
    permElement.setAttribute("value", Boolean.toString(slip.CanAddContacts()));
    paramsE.appendChild(permElement);

    Element categorylistE = xmlDoc.createElement(XML_CATEGORYLIST);
    rootE.appendChild(categorylistE);

    try {
      OTPCategoryIterator catiter =
          OTPServer.GetServer().GetDBAccess().GetOTPCategoryIterator(true);

      while (catiter.hasMoreElements()) {
        OTPCategory myCat = (OTPCategory) catiter.nextElement();
        if (!myCat.IsDeleted()) {

          String catname = myCat.GetName();

          // dump category information
          Element categoryE = xmlDoc.createElement(XML_CATEGORY);
          myCat.GetCategoryContents(categoryE);
          categorylistE.appendChild(categoryE);
          // A default category appears twice: inside the category list and as a separate
          // defaultcategory child of the root.
          if(myCat.IsDefault() == true) {
            Element defaultCategoryE = xmlDoc.createElement(XML_DEFAULTCATEGORY);
            myCat.GetCategoryContents(defaultCategoryE);
            rootE.appendChild(defaultCategoryE);
          }


        }

      }
      // Only reached when iteration finishes without an exception.
      catiter.close();
    }
    catch(Exception e) {
      OTPUtils.Log("Error getting categories " + e.toString());
    }


    Element customfieldlistE = xmlDoc.createElement(XML_CUSTOMFIELDLIST);
    rootE.appendChild(customfieldlistE);

    try {

      // Fetches a fixed range, 1 to 10 inclusive, so at most ten customfield elements are written.
      for(int i=1; i<=10; i++) {
        OTPCustomField field = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(i,
            (short) 0);

        String catname = field.GetName();

        // dump custom field information
        Element fieldE = xmlDoc.createElement(XML_CUSTOMFIELD);
        field.GetCustomFieldContents(fieldE);
        customfieldlistE.appendChild(fieldE);
      }

    }
    catch(Exception e) {
      OTPUtils.Log("Error getting custom fields " + e.toString());
    }

  }

}
