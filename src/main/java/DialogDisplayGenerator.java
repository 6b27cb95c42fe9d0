/*
 * Builds the shared parts of dialog XML pages. CreateXML extends the base document with an
 * "action" param whose value and display text come from the overridable GetAction and
 * GetDisplayName. The Add...List methods append pick lists of keywords, labels, groups, categories
 * and custom fields read through the server's database access. Each list method first writes fixed
 * leading entries; the keyword, label and category lists then skip deleted records while walking
 * an iterator. All five log rather than throw on an exception, so items added before a failure
 * stay in the document. Callers pass the Document and a parent element, and only the label list
 * builds its own container element.
 */
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
      Generate XML for common lists used on dialogs
*/

public class DialogDisplayGenerator extends SessionDisplayGenerator
{
    /**
     * Name of the HTTP param that CreateXML writes; its value is whatever GetAction returns.
     */
    public static final String HTTP_ACTION = "action";

    public static final String XML_DISPLAY = "display";

    // list supported

    public static final String XML_LABELLIST = "labellist";
    public static final String XML_LISTITEM = "listitem";
    public static final String XML_LIST = "list";

    // list item supported

    public static final String XML_TYPE = "type";
    public static final String XML_COLOR = "color";

    /**
     * Set by CreateXML to the action param element and null before then, so subclasses must call
     * super.CreateXML before adding attributes to it.
     */
    protected Element m_actionElement = null;

    public DialogDisplayGenerator(ClientSession session)
    {
        super(session);
    }

    /**
     * Default action value is the empty string; subclasses override it, and the result lands in
     * the action param's value attribute.
     */
    public String GetAction()
    {
        return "";
    }

    public String GetDisplayName()
    {
        return "Dialog";
    }

    /**
     * Appends keyword items straight into listE with no wrapper element. With bAddAny the order is
     * "Any" (value 1), then the no-keyword entry (value 0), then one item per non-deleted keyword
     * with its unique ID as value; without bAddAny the "Any" entry is left out.
     */
    public void AddKeywordList(Document xmlDoc,Element listE,boolean bAddAny)
    {
        if (bAddAny) {
            Element listItemE = xmlDoc.createElement(XML_LISTITEM);
            listItemE.setAttribute(XML_TYPE,"keyword");
            listItemE.setAttribute(XML_VALUE,"1");
            listItemE.setAttribute(XML_DISPLAY,"Any");
            listE.appendChild(listItemE);
        }

        Element listItemE = xmlDoc.createElement(XML_LISTITEM);
        listItemE.setAttribute(XML_TYPE,"keyword");
        listItemE.setAttribute(XML_VALUE,"0");

        // PDA sessions show the value-0 entry as "Keyword" and other sessions show "None"; only
        // the display text differs.
        if (m_session.IsPDA())
            listItemE.setAttribute(XML_DISPLAY,"Keyword");
        else
            listItemE.setAttribute(XML_DISPLAY,"None");

        listE.appendChild(listItemE);

        try
        {
            OTPKeywordIterator keyworditer =
                m_Server.GetDBAccess().GetOTPKeywordIterator(true);

            // Stops early once the server reports Done, leaving a shorter list that is still
            // well-formed XML.
            while (keyworditer.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                OTPKeyword otpKeyword = (OTPKeyword)keyworditer.nextElement();

                if (!otpKeyword.IsDeleted())
                {
                    listItemE = xmlDoc.createElement(XML_LISTITEM);
                    listItemE.setAttribute(XML_TYPE,"keyword");
                    listItemE.setAttribute(XML_VALUE,
                                           Integer.toString(otpKeyword.GetUniqueID()));
                    listItemE.setAttribute(XML_DISPLAY,otpKeyword.GetName());
                    listE.appendChild(listItemE);
                }
            }
            // Reached only when the loop ends without an exception; a thrown error skips close and
            // goes to the log.
            keyworditer.close();
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting keyword list "+e.toString());
        }
    }

    /**
     * Unlike AddKeywordList, this creates its own labellist element under rootE, and every item
     * carries a color attribute besides value and display but no type attribute.
     */
    public void AddLabelList(Document xmlDoc,Element rootE,boolean bAddAny)
    {
        Element labellistE = xmlDoc.createElement(XML_LABELLIST);
        rootE.appendChild(labellistE);

        if (bAddAny) {
            Element listItemE = xmlDoc.createElement(XML_LISTITEM);
            listItemE.setAttribute(XML_VALUE,"1");
            listItemE.setAttribute(XML_DISPLAY,"Any");
            listItemE.setAttribute(XML_COLOR,"FFFFFF");
            labellistE.appendChild(listItemE);
        }

        Element listItemE = xmlDoc.createElement(XML_LISTITEM);
        listItemE.setAttribute(XML_VALUE,"0");

        if (m_session.IsPDA())
            listItemE.setAttribute(XML_DISPLAY,"Label");
        else
            listItemE.setAttribute(XML_DISPLAY,"None");

        // The value-0 entry gets a fixed color string, while real labels take theirs from
        // GetColorString.
        listItemE.setAttribute(XML_COLOR,"91B4E8");
        labellistE.appendChild(listItemE);

        try
        {
            OTPLabelIterator labeliter =
                m_Server.GetDBAccess().GetOTPLabelIterator(true);

            while (labeliter.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                OTPLabel otpLabel = (OTPLabel)labeliter.nextElement();

                if (!otpLabel.IsDeleted())
                {
                    listItemE = xmlDoc.createElement(XML_LISTITEM);
                    listItemE.setAttribute(XML_VALUE,Integer.toString(otpLabel.GetUniqueID()));
                    listItemE.setAttribute(XML_DISPLAY,otpLabel.GetName());
                    listItemE.setAttribute(XML_COLOR,otpLabel.GetColorString());
                    labellistE.appendChild(listItemE);
                }
            }
            labeliter.close();
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting label list "+e.toString());
        }
    }

    // list of groups; when a server name is set, only the groups of that
    // server are listed
    public void AddGroupList(Document xmlDoc,Element listE)
    {
        // A null server name disables the filter, so groups of every server are listed; otherwise
        // groups whose server name differs are skipped. Group names serve as both value and
        // display, after a leading "All" entry.
        String serverName = m_Server.GetServerName();

        Element listItemE = xmlDoc.createElement(XML_LISTITEM);
        listItemE.setAttribute(XML_TYPE,"group");
        listItemE.setAttribute(XML_VALUE,"All");
        listItemE.setAttribute(XML_DISPLAY,"All");
        listE.appendChild(listItemE);

        try
        {
            OTPGroupIterator groupiter = m_Server.GetDBAccess().GetOTPGroupIterator(true,false);

            while (groupiter.hasMoreElements() && !OTPServer.GetServer().Done())
            {
                OTPUser otpUser = (OTPUser)groupiter.nextElement();

                if (serverName != null &&
                    !otpUser.GetServerName().equals(serverName)) {
                    continue;
                }

                String groupName = otpUser.GetUserName();
                listItemE = xmlDoc.createElement(XML_LISTITEM);
                listItemE.setAttribute(XML_TYPE,"group");
                listItemE.setAttribute(XML_VALUE,groupName);
                listItemE.setAttribute(XML_DISPLAY,groupName);
                listE.appendChild(listItemE);
            }
            groupiter.close();
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting group list "+e.toString());
        }
    }

    /**
     * The leading "All Categories" entry has value 0, and each non-deleted category follows with
     * its unique ID. The iterator comes from OTPServer.GetServer() rather than m_Server.
     */
    public void AddCategoryList(Document xmlDoc,Element listE)
    {
        Element listItemE = xmlDoc.createElement(XML_LISTITEM);
        listItemE.setAttribute(XML_TYPE,"category");
        listItemE.setAttribute(XML_VALUE,"0");
        listItemE.setAttribute(XML_DISPLAY,"All Categories");
        listE.appendChild(listItemE);

        try
        {
            OTPCategoryIterator catiter =
                OTPServer.GetServer().
                GetDBAccess().GetOTPCategoryIterator(true);

            while (catiter.hasMoreElements())
            {
                OTPCategory myCat = (OTPCategory)catiter.nextElement();
                if (!myCat.IsDeleted())
                {
                    String name = myCat.GetName();
                    listItemE = xmlDoc.createElement(XML_LISTITEM);
                    listItemE.setAttribute(XML_TYPE,"category");
                    listItemE.setAttribute(XML_VALUE,Integer.toString(myCat.GetUniqueID()));
                    listItemE.setAttribute(XML_DISPLAY,name);
                    listE.appendChild(listItemE);
                }
            }
            catiter.close();
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting category list "+e.toString());
        }
    }

    // This is for events
    public void AddCustomFieldList(Document xmlDoc,Element listE)
    {

        // Default labels, one per slot, where index i-1 holds field number i; they remain for any
        // slot the lookup below does not reach.
        final String fieldNames[] = {

            "Custom Field 1","Custom Field 2","Custom Field 3",
            "Custom Field 4","Custom Field 5","Custom Field 6","Custom Field 7",
            "Custom Field 8","Custom Field 9","Custom Field 10"};

        Element listItemE = xmlDoc.createElement(XML_LISTITEM);

        try
        {
            // Reads fields 1 to 10 with the short argument 0 and stores each name at the slot
            // given by the field's own GetFieldNumber, not by i. An exception stops the loop and
            // is logged, and the remaining slots keep their defaults.
            for (int i = 1; i <= 10; i++) {
                OTPCustomField field =
                    OTPServer.GetServer().GetDBAccess().
                    GetOTPCustomField(i,(short) 0);

                String name = field.GetName();
                fieldNames[field.GetFieldNumber()-1] = name;
            }
        }
        catch (Exception e)
        {
            OTPUtils.Log("Error getting custom field list "+e.toString());
        }

        // Always emits exactly ten items, each valued at the field number plus 26, so field 1 gets
        // "27" and field 10 gets "36".
        for (int i = 1; i <= 10; i++)
        {
            listItemE = xmlDoc.createElement(XML_LISTITEM);
            listItemE.setAttribute(XML_TYPE,"field");
            listItemE.setAttribute(XML_VALUE,Integer.toString(i + 26));
            listItemE.setAttribute(XML_DISPLAY,fieldNames[i-1]);
            listE.appendChild(listItemE);
        }

    }

    /**
     * Calls the base first so the http-params element exists. GetAction and GetDisplayName
     * dispatch to subclass overrides, so the action param reflects the concrete dialog.
     */
    public void CreateXML(Document xmlDoc)
    {
        super.CreateXML(xmlDoc);

        Element paramsE = GetHttpParamsElement();

        m_actionElement = xmlDoc.createElement(XML_PARAM);
        m_actionElement.setAttribute(XML_NAME,HTTP_ACTION);
        m_actionElement.setAttribute(XML_VALUE,GetAction());
        m_actionElement.setAttribute(XML_DISPLAY,GetDisplayName());
        paramsE.appendChild(m_actionElement);
    }
}
