import java.util.Enumeration;

/**
 * Enumerates the groups (OTPUser objects whose type is OTPUser.kGroup). It walks an
 * OTPUserIterator over all users, groups included, with the same ordering, deleted and
 * old-format choices, and hands on only the groups.
 */
class OTPGroupIterator implements Enumeration {

	OTPGroupIterator(OTPLocalDB localdb, boolean orderNames,
			boolean bIncludeDeleted, boolean bUseOldDBFormat)
	throws Exception {
		m_users = new OTPUserIterator(localdb, orderNames, bIncludeDeleted, false, bUseOldDBFormat);
	}

	public void close() {
		m_users.close();
	}

	/**
	 * This call advances: calling it twice skips a group, and nextElement without it gives the
	 * last group found, or null.
	 */
	public boolean hasMoreElements() {
		m_next = null;
		while (m_users.hasMoreElements()) {
			OTPUser user = (OTPUser)m_users.nextElement();
			// Unreadable rows (null) and non-groups are passed over.
			if (user != null && user.IsGroup()) {
				m_next = user;
				return true;
			}
		}
		return false;
	}

	public Object nextElement() {
		return m_next;
	}

	private OTPUserIterator m_users;
	private OTPUser m_next = null;

}
