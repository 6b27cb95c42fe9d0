/*
 * Builds the paged contact list page, with the action string choosing the page. "get" rebuilds the
 * full list from the names in the session's contact view, keeps only entries the user may see,
 * sorts them and stores them in the session's ContactListHandler. "current" and "next" reuse the
 * stored list, and any other value returns the previous page, each of up to 50 entries. A nav
 * parameter then reports whether earlier and later pages exist, and each listed ID is loaded and
 * written as a contact element.
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactListDisplayGenerator extends ContactDisplayGenerator {
  public static final String HTTP_NAV = "nav";
  public static final String XML_PREV = "prev";
  public static final String XML_NEXT = "next";
  public static final String XML_STARTPOS = "startpos";
  public static final String XML_ISFIND = "isfind";
  
  private String m_whatToGet;
  private String m_whereToStart;
  /**
   * Page size used for every next, previous and first-page request.
   */
  private int m_nMaxContacts = 50;

  public ContactListDisplayGenerator(ClientSession session,
                                     String whatToGet,
                                     String whereToStart) {
    super(session);

    m_whatToGet = whatToGet;
    m_whereToStart = whereToStart;
  }

  public String GetRootName()
  {
    return "contactlistview";
  }

  public void CreateXML(Document xmlDoc) {
    super.CreateXML(xmlDoc);

    Element paramsE = GetHttpParamsElement();

    ContactListHandler contactHandler = m_session.GetContactListHandler();

    List contactSet;
    try {
      if (m_whatToGet.equals("get")) {
        String username = m_session.GetUsername();

        // Each name is preceded by a tab, so names a and b give the string "\ta\tb" passed to
        // GetContacts.
        StringBuffer userList = new StringBuffer();
        Enumeration vc = m_session.GetNamesInContactView().elements();
        while (vc.hasMoreElements()) {
          String name = (String)vc.nextElement();
          userList.append("\t");
          userList.append(name);
        }
        String usersList = userList.toString();
        Vector allcontactList = OTPServer.GetServer().GetContacts(usersList, false, true);
        int i = 0; 
        Vector contactList = new Vector();

	// handle restricted contacts (permission slips)
        Enumeration ce = allcontactList.elements();
        while (ce.hasMoreElements()) {
          IDNameElement idName = (IDNameElement)ce.nextElement();
          // A private entry is kept only if the permission slip from the contact's creator to the
          // session user allows viewing private contacts.
          if (idName.m_bPrivate)
          { // need to check permission slip
            OTPContact contact = DisplayGenerator.m_Server.GetDBAccess().GetContactByUniqueID(idName.m_id);
            OTPPermissionSlip slip = DisplayGenerator.m_Server.GetDBAccess().GetPermissionSlip(
            contact.GetCreatedBy().GetName(), new OTPName(m_session.GetUsername(), DisplayGenerator.m_Server.GetServerName()));
            if (slip.CanViewPrivateContacts())
            {
              contactList.add(idName);
            }
          }
          else
          { // public contact - just add
            contactList.add(idName);
          }
        }
        // Arrays.sort on an Object array uses natural ordering, so this relies on IDNameElement
        // being Comparable.
        Object[] elementArray = new Object[contactList.size()];
        contactList.copyInto(elementArray);
        Arrays.sort(elementArray);
        contactList.removeAllElements();
        contactList.addAll(Arrays.asList(elementArray));

        // The sorted list is stored in the session's handler, so later next or previous requests
        // page through it without rebuilding it; it is marked as not coming from a search.
        contactHandler.setList(contactList);
        contactHandler.SetFoundList(false);
        contactSet = contactHandler.getNextElements(m_nMaxContacts);
      } else if (m_whatToGet.equals("current")) {
        contactSet = contactHandler.getCurrentElements();
      } else if (m_whatToGet.equals("next")) {
        contactSet = contactHandler.getNextElements(m_nMaxContacts);
      } else {
        // Any action other than get, current or next pages backward.
        contactSet = contactHandler.getPreviousElements(m_nMaxContacts);
      }

      Element paramE = xmlDoc.createElement("param");
      paramE.setAttribute("name", HTTP_NAV);
      paramE.setAttribute(XML_PREV, Boolean.toString(contactHandler.hasPrevious()));
      paramE.setAttribute(XML_NEXT, Boolean.toString(contactHandler.hasNext()));
      // The start position is echoed back exactly as the request supplied it.
      paramE.setAttribute(XML_STARTPOS, m_whereToStart);
      paramE.setAttribute(XML_ISFIND, Boolean.toString(contactHandler.IsFoundList()));
      paramsE.appendChild(paramE);

      if (contactSet != null) {
        ListIterator li = contactSet.listIterator();
        while (li.hasNext()) {
          IDNameElement contactInfo = (IDNameElement)li.next();

          // Each entry is fetched again by its ID; IDs for which no contact is returned are
          // skipped.
          OTPContact curContact = OTPServer.GetServer().GetContact(contactInfo.m_id);
          if (curContact != null)
            CreateContactXML(xmlDoc, curContact);
        }
      }

    } catch (IOException e) {
      // Paging or fetch failures end the method quietly; elements already appended stay in the
      // document and no error element is written.
      contactSet = null;
    } catch (IteratorException e) {
      contactSet = null;
    }
  }
}
