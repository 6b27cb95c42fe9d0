import java.util.Vector;

/**
 * Re-entrant reader/writer lock keyed by thread. Each thread that holds or waits for the lock
 * has one RWNode in a first-come queue. A reader may go ahead while no writer is queued before
 * it; a writer goes ahead once it is first in the queue and no other thread holds the lock.
 * A thread that already holds the lock gets it again at once (a writer may also take a read),
 * and it is released when every lock call has been matched by unlock.
 */
class RWLock
{
	/**
	 * Holders and waiters in arrival order. A node stays in the queue while it holds the lock and
	 * leaves only when unlock brings its count to 0.
	 */
	private Vector m_waiters;

	RWLock()
	{
		m_waiters = new Vector();
	}

	public synchronized void lockRead()
	{
		RWNode node = GetNode(Thread.currentThread());
		if (node == null)
		{
			node = new RWNode(Thread.currentThread(), RWNode.READER);
			m_waiters.addElement(node);
		}
		boolean bInterrupted = false;
		// A node that already holds reads passes at once, so a re-entrant read never waits behind
		// a queued writer. With no writer queued, FirstWriter gives MAX_VALUE and every reader
		// passes.
		while (node.m_nAcquires == 0 && m_waiters.indexOf(node) > FirstWriter())
			bInterrupted |= Wait();
		node.m_nAcquires++;
		// The interrupt is set again once the lock is held, because Wait swallows it.
		if (bInterrupted)
			Thread.currentThread().interrupt();
	}

	public synchronized void lockWrite()
	{
		int nHeld = 0;
		RWNode node = GetNode(Thread.currentThread());
		if (node == null)
		{
			node = new RWNode(Thread.currentThread(), RWNode.WRITER);
			m_waiters.addElement(node);
		}
		else if (node.m_state == RWNode.READER)
		{
			// a reader asking to write goes first and lets go of its reads while it waits for the other holders to leave
			node.m_state = RWNode.WRITER;
			nHeld = node.m_nAcquires;
			node.m_nAcquires = 0;
			m_waiters.removeElement(node);
			m_waiters.insertElementAt(node, 0);
		}
		boolean bInterrupted = false;
		// OthersHold skips the writer's own node, so a writer that is first and the only holder
		// goes through.
		while (m_waiters.indexOf(node) != 0 || OthersHold(node))
			bInterrupted |= Wait();
		// Gives back the reads let go above plus this write, e.g. 2 reads held become a count of
		// 3.
		node.m_nAcquires += nHeld + 1;
		if (bInterrupted)
			Thread.currentThread().interrupt();
	}

	public synchronized void unlock()
	{
		RWNode node = GetNode(Thread.currentThread());
		// A thread that holds nothing is ignored.
		if (node == null || node.m_nAcquires == 0)
			return;
		node.m_nAcquires--;
		if (node.m_nAcquires == 0)
		{
			m_waiters.removeElement(node);
			// All waiters wake, since readers and writers wait for different conditions.
			notifyAll();
		}
	}

	private RWNode GetNode(Thread t)
	{
		for (int i = 0; i < m_waiters.size(); i++)
		{
			RWNode node = (RWNode)m_waiters.elementAt(i);
			if (node.m_t == t)
				return node;
		}
		return null;
	}

	private int FirstWriter()
	{
		for (int i = 0; i < m_waiters.size(); i++)
		{
			if (((RWNode)m_waiters.elementAt(i)).m_state == RWNode.WRITER)
				return i;
		}
		return Integer.MAX_VALUE;
	}

	private boolean OthersHold(RWNode node)
	{
		for (int i = 0; i < m_waiters.size(); i++)
		{
			RWNode other = (RWNode)m_waiters.elementAt(i);
			if (other != node && other.m_nAcquires > 0)
				return true;
		}
		return false;
	}

	// waits for a change of the queue; true if the thread was interrupted meanwhile
	private boolean Wait()
	{
		try
		{
			wait();
		}
		catch (InterruptedException e)
		{
			return true;
		}
		return false;
	}
}
