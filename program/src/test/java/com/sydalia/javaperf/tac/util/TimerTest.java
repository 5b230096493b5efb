/*
 * Tests the package's timer classes. Each test tracks the runs of its tasks with a latch or a
 * counter. With I3Timer, a fixed-rate task stops after cancel, and a task due sooner wakes a timer
 * that is waiting for a later one. With Timer, a bad delay or period is refused, and so is
 * scheduling a task that is already scheduled.
 */
package com.sydalia.javaperf.tac.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The timer that TACGateway and OAGateway schedule their persistor tasks on.
 */
class TimerTest {

	@Test
	void runsAFixedRateTaskUntilItIsCancelled() throws Exception {
		final CountDownLatch threeRuns = new CountDownLatch(3);
		final AtomicInteger runs = new AtomicInteger();
		I3Timer timer = new I3Timer();
		timer.setThreadName("TimerTest");
		timer.setTimerEarlyAndLateChecksEnabled(true);
		TimerTask task = new TimerTask() {
			public void run() {
				runs.incrementAndGet();
				threeRuns.countDown();
			}
		};
		// No delay and a 20 ms period, so three runs take about 40 ms; the 5 second wait leaves
		// wide margin.
		timer.scheduleAtFixedRate(task, 0, 20);

		assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
		// True because the task was still scheduled; the second cancel below returns false.
		assertTrue(task.cancel());
		// The pause lets any run already under way finish before the count is taken; the next 100
		// ms covers five periods with no new run.
		Thread.sleep(50);
		int afterCancel = runs.get();
		Thread.sleep(100);
		assertTrue(runs.get() == afterCancel);
		assertFalse(task.cancel());
	}

	@Test
	void aTaskDueSoonerThanTheOneWaitedForRunsOnTime() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		I3Timer timer = new I3Timer();
		timer.setTimerEarlyAndLateChecksEnabled(true);
		TimerTask later = new TimerTask() {
			public void run() {
			}
		};
		TimerTask sooner = new TimerTask() {
			public void run() {
				ran.countDown();
			}
		};
		timer.scheduleAtFixedRate(later, 60000, 60000);
		// Without waking the waiting thread, the sooner task would wait about 60 seconds and the 5
		// second await would fail.
		Thread.sleep(100); // the timer now waits for the later task
		timer.scheduleAtFixedRate(sooner, 0, 60000);

		assertTrue(ran.await(5, TimeUnit.SECONDS));
		later.cancel();
		sooner.cancel();
	}

	@Test
	void refusesATaskScheduledTwiceOrABadPeriod() {
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
			}
		};
		// Negative delay, then zero period: both are refused, and the task stays unscheduled, so
		// it can still be scheduled below.
		assertThrows(IllegalArgumentException.class, () -> timer.scheduleAtFixedRate(task, -1, 10));
		assertThrows(IllegalArgumentException.class, () -> timer.scheduleAtFixedRate(task, 0, 0));
		timer.scheduleAtFixedRate(task, 60000, 60000);
		assertThrows(IllegalStateException.class, () -> timer.scheduleAtFixedRate(task, 0, 10));
		task.cancel();
	}
}
