// This structure is used by permssions for abstracting the individual permissions on an item
// The values don't need much protection here.
class PermissionSummary {
	/**
	 * Plain data holder; callers set and read both fields directly.
	 */
	public int m_id;
	public long m_lastmod;
}
