/*
 * Checks RWLock from two threads: a writer waits while a read lock is held. A thread holding the
 * write lock can take read and write again, and the lock stays held until every acquisition has
 * been undone by unlock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RWLockTest {

	@Test(timeout = 10000)
	public void writerWaitsForReader() throws Exception {
		RWLock lock = new RWLock();
		lock.lockRead();
		CountDownLatch written = new CountDownLatch(1);
		Thread writer = new Thread(() -> { lock.lockWrite(); written.countDown(); lock.unlock(); });
		writer.start();
		// If the latch has not counted down within 300 ms, the writer is taken to be blocked.
		assertFalse(written.await(300, TimeUnit.MILLISECONDS));
		lock.unlock();
		assertTrue(written.await(5, TimeUnit.SECONDS));
		writer.join();
	}

	@Test(timeout = 10000)
	public void holderReentersAndReleasesOnLastUnlock() throws Exception {
		RWLock lock = new RWLock();
		lock.lockWrite();
		lock.lockRead();	// a writer reads under its own lock
		lock.lockWrite();
		// Three acquisitions were made, so after these two unlocks the lock is still held once.
		lock.unlock();
		lock.unlock();
		int[] got = new int[1];
		Thread other = new Thread(() -> { lock.lockRead(); got[0] = 1; lock.unlock(); });
		other.start();
		other.join(300);
		assertEquals(0, got[0]);	// still held once
		lock.unlock();
		other.join(5000);
		assertEquals(1, got[0]);
	}
}
