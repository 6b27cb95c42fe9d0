import java.util.Collection;
import java.util.List;

/**
 * Pages through a list by index. Start and end form the half-open range of the current page, and
 * both are zero until the first page is fetched.
 */
public class ValueListHandler
{
    protected List m_list;
    protected int m_startIndex;
    protected int m_endIndex;

    public ValueListHandler()
    {
        resetIndex();

        //m_list must be set later
    }

    public void setList(List list)
    throws IteratorException
    {
        m_list = list;
        resetIndex();
    }

    public Collection getList()
    {
        return m_list;
    }

    public boolean hasList()
    {
        return m_list != null;
    }

    public int getSize()
    throws IteratorException
    {
        int size = 0;

        if(m_list != null)
            size = m_list.size();

        return size;
    }

    public boolean hasPrevious()
    {
        return m_startIndex > 0;
    }

    public boolean hasNext()
    throws IteratorException
    {
        if(m_list != null)
            return m_endIndex < m_list.size();
        else
            return false;
    }

    public List getCurrentElements()
    throws IteratorException
    {
        if(m_list != null)
        {
            // Returns null, not an empty list, when no page has been fetched yet.
            if(m_startIndex != m_endIndex)
                return m_list.subList(m_startIndex, m_endIndex);
            else
                return null;
        }
        else
        {
        return null;
        }
    }

    /**
     * Returns a List (subList) but returns the elements of the previous page.
     * We have to be careful here if we notice that we are touching the
     *   "first page", since the "previous page" may not have count items.
     *
     * We should also carefully check in order to make sure that we don't
     *   (and can't get) past the first page.
     */
    public List getPreviousElements(int count)
    throws IteratorException
    {
        if(m_list != null)
        {
            // are we not on the first page yet??
            if(m_startIndex > 0)
            {
                m_startIndex -= count;
                // if we are on the "first page" now
                if(m_startIndex < 0)
                {
                    // set it to start at the "first page"
                    m_startIndex = 0;
                }
                m_endIndex = m_startIndex + count;
                return m_list.subList(m_startIndex, m_endIndex);
            }
            else
            {
                return null;
            }
        }
        else
        {
        return null;
        }
    }

    /**
     * Returns a List (subList) but returns the elements of the next page.
     * Since we are checking against the size of the list, we should not
     *   get past the last page in the list.
     */
    public List getNextElements(int count)
    throws IteratorException
    {
        if(m_list != null)
        {
            // are there elements after the current page?
            if(m_endIndex < m_list.size())
            {
            m_startIndex = m_endIndex;
            m_endIndex = m_startIndex + count;
                if(m_endIndex > m_list.size())
                m_endIndex = m_list.size();
            // subList is a view backed by m_list, so later changes to the list show through.
            return m_list.subList(m_startIndex, m_endIndex);
            }
            else
            {
                return null;
            }
        }
        else
        {
        return null;
        }
    }

    public void resetIndex()
    {
        m_startIndex = 0;
        m_endIndex = 0;
    }
}
