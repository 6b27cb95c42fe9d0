/**
 * Pairs a thread with a READER or WRITER state and an acquire count.
 */
class RWNode {
	final static int READER = 0;
	final static int WRITER = 1;
	Thread m_t;
	int m_state;	// writer or reader
	int m_nAcquires;
		
	RWNode(Thread t, int state)
	{
		m_t = t;
		m_state = state;
		m_nAcquires = 0;
	}
};
