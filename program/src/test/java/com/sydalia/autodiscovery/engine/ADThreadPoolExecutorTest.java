/*
 * Checks that ADThreadPoolExecutor.invoke gives up with ADException after its 1000 millisecond
 * timeout, while an earlier task started with invokeNoWait stays blocked on a latch.
 */
package com.sydalia.autodiscovery.engine;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class ADThreadPoolExecutorTest {

	@Test
	void aRequestEndsAtItsTimeoutWhileAnotherTaskHangs() throws Exception {
		InstalledRoot.use();
		final CountDownLatch hang = new CountDownLatch(1);
		final ADThreadPoolExecutor executor = ADThreadPoolExecutor.getInstance();
		try {
			executor.invokeNoWait(new ADTask() {
				public void run() {
					try {
						hang.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
			// assertTimeoutPreemptively fails the test after 20 seconds if invoke waits on the
			// hanging task instead of timing out.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(ADException.class, () -> executor.invoke(new ADTask() {
				public void run() {
				}
			}, 1000)));
		} finally {
			// Releasing the latch before shutdownAD lets the blocked task finish.
			hang.countDown();
			executor.shutdownAD();
		}
	}
}
