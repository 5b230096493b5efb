/*
 * Runs as a thread that sleeps for an initial delay and then prints a banner saying the metric
 * plugin is loaded. The delay is read in milliseconds from a system property, with 300000 as the
 * default, and diagnostics go to standard error only in verbose mode. The banner step sits in a
 * loop that pauses a minute on each pass, and the loop exits once the banner has printed.
 */
package com.sydalia.javaperf.extensions.websphere;

/**
 * This thread waits for an initial delay (five minutes unless the
 * indepth.j2ee.appsvrmetric.was.initialwait system property overrides it)
 * and then reports that the WAS Metric Plugin is loaded.
 */

public class PmiClientInitializer extends Thread {

	/**
	 * Set from the indepth.j2ee.verbose property when run starts; any value other than true,
	 * ignoring case, leaves it false.
	 */
	boolean debug = false;
	  private static final String FIVE_MINUTES = "300000";

	public PmiClientInitializer() {
		super();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		boolean notInitialized = true;
		String waitTime = System.getProperty("indepth.j2ee.appsvrmetric.was.initialwait");

		debug = Boolean.valueOf(System.getProperty("indepth.j2ee.verbose")).booleanValue();

			if (waitTime == null || "".equalsIgnoreCase(waitTime)) {
				waitTime = FIVE_MINUTES;
			}

			   // A non-numeric value throws NumberFormatException here, outside every try, so the
			   // thread ends before waiting.
			   int waitTimeInt = Integer.parseInt(waitTime);

			while (notInitialized) {
				try {

					try  {

						if (debug){
							System.err.println("Initial wait is : " + waitTimeInt);
						}
						// An interrupt or any other failure during the sleep is swallowed, and the
						// banner still prints.
						Thread.sleep(waitTimeInt);
					}  catch(Throwable th) {
						if (debug){
							System.err.println("Exception in initialwait" + th.getMessage());
						}
					}


					System.out.println("----------------------------------------------");
					System.out.println("Precise for J2EE");
					System.out.println("WAS Metric Plugin is now loaded ");
					System.out.println("----------------------------------------------");
					notInitialized = false;

				} catch (Exception e) {

					if (debug){
						System.err.println("----------------------------------------------");
						System.err.println("Precise for J2EE");
						System.err.println("Exception initializing WAS Metric Plugin ");
						System.err.println("Message : " + e.getMessage());
						System.err.println("----------------------------------------------");
						System.err.println("[PSJE INFORMATION]: Waiting for the plugin to be loaded");
						e.printStackTrace();
					}
				} catch (Error e) {
					if (debug){
						System.err.println("----------------------------------------------");
						System.err.println("Precise for J2EE");
						System.err.println("Error initializing WAS Metric Plugin ");
						System.err.println("Message : " + e.getMessage());
						System.err.println("----------------------------------------------");
						System.err.println("[PSJE INFORMATION]: Waiting for the plugin to be loaded");
						e.printStackTrace();
					}
				}

				if (debug){
					System.err.println("[PSJE INFORMATION]: Retrying to initialize the plugin");
				}
				try {
					// This minute also elapses after a successful banner, before the loop
					// condition is checked again.
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e1) {
				}

			}
	}
}
