/**
 * Pairs a record ID string with a revision number in public, mutable fields.
 */
class ContactSummary
{
  public int m_revision;
  public String m_id;
}
