/*
 * Extends the lock result output with the locked contact. After the parent writes its output, the
 * contact is added as a contact element under the document root, using the inherited date formats
 * and the session user's name.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactLockGenerator extends LockGenerator {

  public static final String XML_CONTACT = "contact";
  public static final String HTTP_LOGGEDUSER = "loggeduser";

  private OTPContact m_contact;

  public ContactLockGenerator(ClientSession session,
                             LockResult lockResult,
                             OTPContact contact) {
    super(session, lockResult);
    m_contact = contact;
  }

  public void CreateXML(Document xmlDoc)	{
    super.CreateXML(xmlDoc);

      Element rootE = xmlDoc.getDocumentElement();

      String sessionUsername = m_session.GetUsername();
      Element contactE = xmlDoc.createElement(XML_CONTACT);
      m_contact.GetContactContents(contactE, m_dateTimeFormat,
                                   m_dateFormat, sessionUsername);
      rootE.appendChild(contactE);
  }

}
