package com.sydalia.shared.util.scheduler;

/**
 * Starts the scheduler of a product, which runs the tasks that the registry configures for it.
 */
public class SchedulerManager {

    public static void startScheduler(String productCode) {
        // Each call builds and starts a new Scheduler, so calling this twice for one product
        // starts two schedulers.
        new Scheduler(productCode, true).start();
    }
}
