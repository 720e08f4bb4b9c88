/*
 * Tests RequestQueueImpl: an insert with true opens a start element, and each later insert is
 * queued under every start element opened before it. getQueue hands a start element's queue out
 * once and then clears it.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class RequestQueueImplTest {

	@Test
	public void aStartElementYieldsWhatWasQueuedAfterItOnce() {
		RequestQueueImpl<String> queue = new RequestQueueImpl<String>();
		queue.insert("a", true);
		queue.insert("b", false);
		queue.insert("c", true);
		queue.insert("d", false);

		// "a" came before b, c and d, so it gets all three, and a second call gets nothing; "c"
		// gets only "d".
		assertEquals(Set.of("b", "c", "d"), queue.getQueue("a"));
		assertEquals(Set.of(), queue.getQueue("a"));
		assertEquals(Set.of("d"), queue.getQueue("c"));
		assertEquals(Set.of(), queue.getQueue("b"));
		assertTrue(queue.isEmpty());
	}

	@Test
	public void anElementWithNoStartElementBeforeItIsDropped() {
		RequestQueueImpl<String> queue = new RequestQueueImpl<String>();
		queue.insert("a", false);
		assertTrue(queue.isEmpty());

		queue.insert("b", true);
		queue.insert("a", false);
		assertEquals(Set.of("a"), queue.getQueue("b"));
	}

	@Test
	public void aLookupThatFailsLeavesTheQueueToOtherThreads() throws Exception {
		RequestQueueImpl<String> queue = new RequestQueueImpl<String>();
		// A null start element makes getQueue("a") throw NullPointerException; the second thread
		// ending within 5 s shows that the failed call left the queue free for other threads.
		queue.insert(null, true);
		Runnable lookup = () -> {
			try {
				queue.getQueue("a");
			} catch (NullPointerException e) {
			}
		};
		lookup.run();
		Thread other = new Thread(lookup);
		other.start();
		other.join(5000);
		assertFalse(other.isAlive());
	}
}
