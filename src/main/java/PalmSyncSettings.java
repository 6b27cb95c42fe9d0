/**
 * Holds the sync back and sync forward counts given at construction; neither can change after
 * that.
 */
public class PalmSyncSettings {

	private int m_SyncBack;
	private int m_SyncForward;

	PalmSyncSettings(int SyncBack, int SyncForward)
	{
		m_SyncBack = SyncBack;
		m_SyncForward = SyncForward;
	}

	int GetSyncBack()
	{
		return m_SyncBack;
	}
	
	int GetSyncForward()
	{
		return m_SyncForward;
	}

}
