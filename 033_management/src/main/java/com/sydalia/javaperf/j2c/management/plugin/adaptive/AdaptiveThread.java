/*
 * Runs one Adaptive Instrumentation session for a monitored JVM on its own thread. A session can
 * collect fresh survey data through the Collector, then runs the analysis, copies the resulting
 * Heatseeker.new.xml into the startup and conditional configuration files, and asks the live JVM
 * to apply them. Static methods keep a map keyed by JVM id: the factory refuses a second session
 * for an id that is still registered, and run removes its own entry in its finally block. Progress
 * goes through AdaptiveConfiguration as plain and localized status items tagged with the current
 * step out of four. Completion of each Collector request is found by polling adaptive_status.xml,
 * and a shared cancel flag is checked between steps and inside every polling loop.
 */
package com.sydalia.javaperf.j2c.management.plugin.adaptive;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.InstrumentConfiguration;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.PlannerConfig;
import com.sydalia.javaperf.instrument.conf.SurveyConfig;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Expander;
import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.util.I3CommonTime;
import com.sydalia.javaperf.util.io.Path;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves exactly one JVM id. Create it through createAdaptiveThread so it is
 * registered in threadMap, then start it. Cancellation arrives from other threads through the
 * cancel field.
 */
public class AdaptiveThread extends Thread {

	/**
	 * Status codes returned by isSurveyOperationDone. The polling code relies on their order: a
	 * test of flag > SURVEY_FAILED means the flag is either success or still processing.
	 */
	public static final int SURVEY_FAILED = -1;
	public static final int SURVEY_SUCCESS = 0;
	public static final int SURVEY_PROCESSING = 1;
    /**
     * Default pause in seconds, used before and between status polls and as the JVM connection
     * check interval while survey data is collected.
     */
    public static final int COLLECTOR_AND_JVM_IS_UP_PING_SECS = 5;

	/**
	 * Step numbers are written with every status item as "step of TOTAL_STEPS". run moves
	 * stepCount forward through them in this order.
	 */
	public static final int STEP_STARTING_ADAPTIVE=1;
	public static final int STEP_COLLECTING_SURVEY_DATA=2;
	public static final int STEP_ANALYZING_DATA=3;
	public static final int STEP_SAVING_CONFIGURATION=4;
	/* total number of steps */
	public static final int TOTAL_STEPS=4;

	/**
	 * Shared by every write*StatusMessage call, so each message carries the step the session had
	 * reached when the message was written.
	 */
	int stepCount=STEP_STARTING_ADAPTIVE; /* steps moving forward */
	int totalSteps=TOTAL_STEPS;

	// Exception message for errors that were already written to the runtime status, so the generic handler doesn't report them again
	private final String ERROR_MSG_ALREADY_SENT="msg_already_sent";

	/**
	 * Maps each JVM id to its registered session. All access is synchronized on the map itself, so
	 * registration, lookup, cancel and removal do not interleave.
	 */
	private static Map threadMap = new HashMap();
	private static Trace trace = Trace.getInstance(AdaptiveThread.class);
	String jvmId;
	String command;
	AdaptiveConfiguration ac;
	/**
	 * Set by cancel(), usually from another thread. The running thread reads it after each step
	 * and inside every wait loop, and unwinds by throwing ERROR_MSG_ALREADY_SENT or by returning.
	 */
	boolean cancel=false;
	double overhead;
	int duration;

	/**
	 * A request to reuse survey data. run clears it when AdaptiveConfiguration reports that no
	 * survey files exist, which forces a new collection.
	 */
	boolean useExistingHSData;
	boolean apply_ixp_enabled;
	List errorMessages = new ArrayList();
	String j2eeHomeDir;

	//This is for 75 minutes maximum for other file operations
	final int FIVE_SEC_NUM_RETRIES=(75*60)/5;

	/**
	 * Appended to the data-collection save-failure messages in performDataCollection. The leading
	 * spaces separate it from the sentence before it.
	 */
	final String SURVEY_FILE_SAVE_ERR="  Data file save errors can happen, for example, if Adaptive Instrumentation survey data collection files are locked, or the amount of free memory in the monitored JVM becomes low, or other errors prevent the files from being saved properly.  Known Troubleshooting Actions are that this problem may be solved by releasing locked files, or increasing the size of the monitored JVM's object heap memory (-Xmx for all vendors), next restart the JVM, next remove all survey*.ser* files from this JVM's Precise for J2EE Collector specific directory, and finally rerun Adaptive Instrumentation.  For more information, please refer to messages located above and below this window, the J2EE Collector or instrumenter log, the monitored JVMs output, and the latest Adaptive Instrumentation documentation and technical support.  ";

	/**
	 * Registers a new session under jvmId but does not start it; the caller must call start(). A
	 * second request for the same id throws until the first session's run has finished and removed
	 * itself, or until it is cancelled and has exited.
	 */
	public static AdaptiveThread createAdaptiveThread(String command, String jvmId, double overhead, int duration, boolean useExistingData, boolean apply_ixp_enabled) throws Exception {
		synchronized (threadMap) {
			AdaptiveThread thread = (AdaptiveThread)threadMap.get(jvmId);
			if (thread != null) {
				throw new Exception("Cannot change an in-process Adaptive Instrumentation for " + jvmId + " without cancelling it first.");
			}
			thread = new AdaptiveThread(command, jvmId, overhead, duration, useExistingData, apply_ixp_enabled);
			threadMap.put(jvmId, thread);
			return thread;	
		}
	}

	/**
	 * True while a session for jvmId is registered, from creation until the end of run's finally
	 * block, even if start() was never called.
	 */
	public static boolean isAdaptiveThreadRunning(String jvmId) {
		synchronized (threadMap) {
			AdaptiveThread thread = (AdaptiveThread)threadMap.get(jvmId);
			return thread != null;	
		}
	}


	/**
	 * Captures the J2EE home directory from the Collector singleton at construction time. Every
	 * config path built later (config/<jvmId>/...) is based on that value.
	 */
	protected AdaptiveThread(String command, String jvmId, double overhead, int duration, boolean useExistingHSData, boolean apply_ixp_enabled) throws Exception {
		super();
		this.command = command;
		this.jvmId = jvmId;
		this.overhead = overhead;
		this.duration = duration;
		this.useExistingHSData = useExistingHSData;
		this.apply_ixp_enabled = apply_ixp_enabled;

		trace.log(TraceLevel.DEBUG, "AdaptiveThread OVERHEAD % " + overhead + ", DURATION " + duration + ", APPLY_IXP " + apply_ixp_enabled);
		this.j2eeHomeDir = Collector.getInstance().getJ2EEHomeDir();
		this.ac = new AdaptiveConfiguration(jvmId, j2eeHomeDir);
	}

	/**
	 * Looks up the session under the map lock and signals it through cancel(). An unknown id is
	 * only logged, not thrown. runAdaptiveAnalysis also calls this on its own JVM id when the
	 * analysis fails.
	 */
	public static void cancelAdaptiveThread(String jvmId) throws Exception {
		synchronized (threadMap) {
			AdaptiveThread thread = (AdaptiveThread)threadMap.get(jvmId);
			if (thread != null) {
				thread.cancel();
				trace.log(TraceLevel.DEBUG, "Canceled Auto Adaptive session for " + jvmId);
			}
			else {
				trace.log(TraceLevel.ERROR, "cancelAutoAdaptive could not find a running Auto Adaptive Instrumentation session for " + jvmId);
			}
		}
	}

	/**
	 * Called only from run's finally block, so a JVM id becomes free for a new session once its
	 * thread finishes, whatever the outcome.
	 */
	protected static void removeAdaptiveThread(String jvmId) {
		synchronized (threadMap) {
			threadMap.remove(jvmId);
		}
	}
	
	/**
	 * Writes the cancelling status and asks the Collector to stop any survey collection before it
	 * raises the flag. The thread itself stops at its next cancel check, not at once.
	 */
	public void cancel() throws Exception {
		writeAdaptiveRuntimeStatusMessage("Cancelling Adaptive Instrumentation", true);

		writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANCELING, true);
		writeLocalizedAdaptiveRuntimeStatusMessage("controller_cancel", true, null);

		trace.log(TraceLevel.DEBUG, "AdaptiveThread Cancelling Adaptive Instrumentation");
		Collector.getInstance().cancelHeatseekerCollection(jvmId);
		cancel=true;
	}

	/**
	 * Main sequence: check the JVM, collect survey data or reuse existing files, analyse, save
	 * Heatseeker.xml, copy Conditional.xml, then apply if the JVM was reachable. The whole
	 * sequence stops as soon as cancel is seen.
	 */
	public void run() {
		// Always start a run from the first step.
		stepCount=STEP_STARTING_ADAPTIVE;
		
		// Offset in milliseconds returned by I3CommonTime. If reading it fails, the offset stays 0
		// and the session continues. It is passed to performDataCollection to report the expected
		// end time in the offset-adjusted clock.
		double aa_offset=0;
		try {
			try {
				aa_offset = I3CommonTime.getOffsetMilliseconds();
			} catch (Exception ee) {
				// simply ignore it
				trace.log(TraceLevel.ERROR, "Adaptive Instrumentation Error, Ignoring, I3CommonTime.getOffsetMilliseconds " + ee, ee);
			}
			// Clears the status file left by any earlier session, so this run's messages start a
			// fresh log.
			ac.deleteRuntimeStatusFile();
			writeAdaptiveRuntimeStatusMessage("Starting Adaptive Instrumentation", true);

			writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.STARTING, true);
			writeLocalizedAdaptiveRuntimeStatusMessage("controller_start", true, null);

			// Raw offset line written as a plain status item.
			writeAdaptiveRuntimeStatusMessage("offset:"+aa_offset, false);

			// A cancel can arrive between registration and this point. In that case run skips
			// straight to the finally block's Done messages.
			if (!cancel) {
				// JVM reachability is sampled once here. The same value later decides whether
				// results are applied, even if the JVM goes down or comes back during the session.
				boolean is_jvm_up = checkJVMConnected();
				// Reusing data is only possible when survey files exist. Otherwise reuse is
				// switched off and new collection is required, which in turn needs a reachable
				// JVM.
				if (!ac.doSurveyFilesExist()) {
					useExistingHSData = false;
				}
				if (!useExistingHSData) {
					
					/*don't collect new survey file when jvm is down*/
					if(!is_jvm_up) {
						writeAdaptiveRuntimeStatusMessage("", false);
						writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);

						String msg = "The "+ jvmId+" JVM cannot be contacted by the J2EE Collector. The JVM may not be running.  Adaptive Instrumentation cannot collect new survey data files, or immediately apply results, unless the JVM is running and communicating with the J2EE Collector.  Recommend you click Close and start the JVM.";
						trace.log(TraceLevel.ERROR,"Adaptive Instrumentation : "+ msg);

						writeAdaptiveRuntimeStatusMessage(msg, false);
						writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANNOT_CONTACT_JVM, false);

						ArrayList msglist= new ArrayList();
						msglist.add("controller_the_jvmid");
						msglist.add(jvmId);
						writeLocalizedAdaptiveRuntimeStatusMessage("controller_warning_1", false, msglist);

						// Throws the sentinel because the messages were already written. run's
						// catch then adds only "Execution Terminated" and the finally block adds
						// "Done".
						throw new Exception(ERROR_MSG_ALREADY_SENT);
					}

					/* stop running the survey if the configuration is not using survey*/
					if(!doesInstrumenterConfigSupportSurveyDataCollection()) {
						String msg = "This JVM's instrumentation is not configured to collect valid survey data so Adaptive Instrumentation new data collection has been disabled.  To enable survey data collection for this JVM make the following modifications to the Precise for J2EE JVM specific configuration: either enable OverInstrumentationProtection.xml in the InstrumenterConfigList.xml, or set this JVM's survey-enabled element to true in Survey.xml.  Finally restart the JVM and re-run Adaptive Instrumentation.";

						trace.log(TraceLevel.ERROR,"Adaptive Instrumentation : "+msg);

						writeAdaptiveRuntimeStatusMessage(msg, false);
						writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.NO_SURVEY, false);

						writeLocalizedAdaptiveRuntimeStatusMessage("controller_warning_3", false, null);
						throw new Exception(ERROR_MSG_ALREADY_SENT);
					}
					// The step is advanced before collection so that every message written by
					// performDataCollection reports step 2.
					stepCount = STEP_COLLECTING_SURVEY_DATA;
					performDataCollection(aa_offset);
				}
				else {
					writeAdaptiveRuntimeStatusMessage("Using Existing Survey Data Collection", false);
						
					writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.USING_EXISTING_SURVEY, false);
					writeLocalizedAdaptiveRuntimeStatusMessage("controller_reuse_data", false, null);
				}
					
				// performDataCollection can return normally after a cancel (inside its timed
				// wait). This check keeps analysis from running on a partial collection.
				if (!cancel) {
					stepCount= STEP_ANALYZING_DATA;
					runAdaptiveAnalysis();
					// The analysis itself may have cancelled this session through
					// cancelAdaptiveThread before throwing. The re-check keeps the file copies
					// from running after a cancel.
					if (!cancel) {
							stepCount = STEP_SAVING_CONFIGURATION;
						copyHeatseekerFile();
					}
						
					if (!cancel) {
						writeAdaptiveRuntimeStatusMessage("Applying Adaptive Instrumentation", true);

						writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.APPLYING_ADAPTIVE, false);
						writeLocalizedAdaptiveRuntimeStatusMessage("controller_applying", true, null);

						// Conditional.xml is written whether or not the JVM is up. Only the live
						// apply below depends on is_jvm_up.
						copyConditionalFile();

						/*only apply when jvm is still up */
						if(is_jvm_up) {
							applyConditional();

							// ixp.xml is applied only after the conditional configuration has been
							// applied successfully, and only when the caller enabled it.
							// applyInstrumentation does nothing if that file is absent.
							if(apply_ixp_enabled) {
								writeAdaptiveRuntimeStatusMessage("Applied Adaptive Instrumentation Policy Results", false);

								writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.APPLIED_ADAPTIVE, false);
								writeLocalizedAdaptiveRuntimeStatusMessage("controller_applied_policy_results", false, null);

								writeAdaptiveRuntimeStatusMessage("Applying Instrumentation Explorer Changes", false);
								writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.APPLYING_IXP, false);
								writeLocalizedAdaptiveRuntimeStatusMessage("controller_applying_ixp_changes", false, null);

								// Must run after applyConditional, because both watch the same
								// Configure result in adaptive_status.xml.
								applyInstrumentation("ixp.xml");
							}
							else {
								writeAdaptiveRuntimeStatusMessage("Applied Adaptive Instrumentation Policy Results", false);
								writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.APPLIED_ADAPTIVE, false);
								writeLocalizedAdaptiveRuntimeStatusMessage("controller_applied_policy_results", false, null);

								writeAdaptiveRuntimeStatusMessage("Not Applying Instrumentation Explorer Changes", false);
								writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.NOT_APPLYING_IXP, false);
								writeLocalizedAdaptiveRuntimeStatusMessage("controller_not_applying_ixp_changes", false, null);
							}
						}
						else {
							/*don't apply when jvm is down*/
							writeAdaptiveRuntimeStatusMessage("", false);
							writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);

							String msg = "WARNING: The "+ jvmId +" JVM cannot be contacted by the J2EE Collector. The JVM may not be running.  Adaptive Instrumentation cannot immediately apply results unless the JVM is running and communicating with the J2EE Collector.  Recommend you restart the JVM to load the Adaptive Instrumentation results.";
							writeAdaptiveRuntimeStatusMessage(msg, false);

							writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANNOT_CONTACT_JVM, false);

							trace.log(TraceLevel.ERROR,"Adaptive Instrumentation Error : "+msg);
							ArrayList msglist= new ArrayList();
							msglist.add("controller_the_jvmid");
							msglist.add(jvmId);
							msglist.add("controller_warning_1");
							// msg is null, so writeLocalizedAdaptiveRuntimeStatusMessage writes
							// just the three list fragments in order: jvm-id label, jvm id,
							// warning key.
							writeLocalizedAdaptiveRuntimeStatusMessage(null, false, msglist);
						}
					}
				}
			}
		}

		//for all known/controlled errors
		catch (Exception e) {
			// Errors whose messages were already written throw ERROR_MSG_ALREADY_SENT and are not
			// reported twice. Any other exception, such as a failed copy or a failed apply, has
			// its text XML-encoded before it is embedded in a message element.
			if(!ERROR_MSG_ALREADY_SENT.equals(e.getMessage())) {
				trace.log(TraceLevel.ERROR, "Adaptive Instrumentation : " + e, e);
				writeAdaptiveRuntimeStatusMessage(XMLEncoder.encode(e.toString()), false);

				writeAdaptiveRuntimeStatusMessage(new AdaptiveMsg(e), false);
			}

			// The return below still runs the finally block, so a failed session writes "Execution
			// Terminated" followed by "Done".
			writeAdaptiveRuntimeStatusMessage("Execution Terminated", false);
			writeLocalizedAdaptiveRuntimeStatusMessage("controller_stop", false, null);
			return;
		}


		// for any out of memory error in this thread
		catch (OutOfMemoryError e) {
			// An OutOfMemoryError is caught separately because it is not an Exception. Its text is
			// written both as a plain item and as a localized fragment, followed by the heap
			// advice.
			trace.log(TraceLevel.ERROR, "Adaptive Instrumentation Error : " + e, e);
			writeAdaptiveRuntimeStatusMessage(XMLEncoder.encode(e.toString()), false);

			writeAdaptiveRuntimeStatusMessage(new AdaptiveMsg(e), false);

			writeLocalizedAdaptiveRuntimeStatusMessage(XMLEncoder.encode(e.toString()), false, null);
			String msg = "This error occurs when the amount of free memory becomes low in the J2EE Collector.  Known Troubleshooting Actions are that this problem may be solved by increasing the size of the J2EE Collector JVM's object heap memory, next restart the collector using AdminPoint, and finally rerun Adaptive Instrumentation.   For more information, please refer to messages located above and below this window, the J2EE Collector's log, and the latest Adaptive Instrumentation documentation and technical support."; 

			writeAdaptiveRuntimeStatusMessage(msg, false);

			writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.OUT_OF_MEMORY_ERROR, false);

			writeLocalizedAdaptiveRuntimeStatusMessage("controller_warning_2", false, null);
			writeAdaptiveRuntimeStatusMessage("Execution Terminated", false);
			writeLocalizedAdaptiveRuntimeStatusMessage("controller_stop", false, null);
			return;
		}

		//finally for finishing up message
		finally {
			// Runs on success, failure and cancel alike. It writes the closing Done status and
			// then unregisters the JVM id so a new session can be created.
			writeAdaptiveRuntimeStatusMessage("", false);
			writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);

			writeAdaptiveRuntimeStatusMessage("Done", false);
			writeLocalizedAdaptiveRuntimeStatusMessage("controller_done", false, null);

			trace.log(TraceLevel.DEBUG, "Auto Adaptive : Done");
			removeAdaptiveThread(jvmId);
		}
	}

	/**
	 * Asks the Collector whether the monitored JVM is connected. Callers treat false as the JVM
	 * being down or unreachable.
	 */
	protected boolean checkJVMConnected()throws Exception {
		boolean jvm_up=Collector.getInstance().isJVMConnected(jvmId);
		trace.log(TraceLevel.DEBUG,"Adaptive Instrumentation verifying JVM connection = "+ jvm_up);
		return jvm_up;
	}

	
	/**
	 * A HashMap acting as the Expander that reads the instrumenter config list, so placeholders
	 * are resolved by plain key lookup.
	 */
	public class ConfigExpander extends HashMap implements Expander {

		private static final long serialVersionUID = 1L;
	
		public ConfigExpander(int initialCapacity) {
			super(initialCapacity);
		}
	
		/**
		 * Returns the mapped value, or null for any name that was not put into the map.
		 */
		public String expand(String name) {
			return (String) this.get(name);
		}
    }

	/* make sure the instrumenter config list for new data collection have OverInstrumentationProtectionPlanner or survey enabled*/
	public boolean doesInstrumenterConfigSupportSurveyDataCollection()throws Exception {
		// Reads config/<jvmId>/InstrumenterConfigList.xml under the J2EE home directory.
		Path iclFile = new Path(new Path(new Path(j2eeHomeDir, "config"), jvmId), "InstrumenterConfigList.xml");
		trace.log(TraceLevel.DIAGNOSTIC,"doesInstrumenterConfigSupportSurveyDataCollection "+iclFile.toString());

        /* get the InstrumenterConfigList.xml  and check for the OIP */
		ConfigExpander expandermap = new ConfigExpander(3);
		// Three placeholder names are supplied, matching the initial capacity of 3. The server id
		// is registered under both its dotted and underscored spellings.
		expandermap.put("indepth.j2ee.home", j2eeHomeDir);
		expandermap.put("indepth.j2ee.server.id", jvmId);
		expandermap.put("indepth.j2ee.server_id", jvmId);
				
		// A failure to open or parse the list propagates as an exception. run's catch then reports
		// it as an unexpected error.
		InstrumenterConfig instrumenterConfig = InstrumentConfiguration.getInstance().readUserDefinedInstrumenterConfigList(iclFile.createReader(), expandermap);

		// Collection is allowed if either the survey element is enabled or the
		// OverInstrumentationProtection planner is listed. The survey check runs first and
		// short-circuits.
		return isSurveyEnabled(instrumenterConfig) ||
			   isOIPEnabled(instrumenterConfig);
	}
    /**
     * Check whether survey is enabled
     */
	public boolean isSurveyEnabled(InstrumenterConfig instrumenterConfig) {
		// A null config yields false instead of throwing, so a list that produced no config simply
		// disables new collection.
		if (instrumenterConfig == null) {
			trace.log(TraceLevel.ERROR," InstrumentConfiguration == null ");
			return false;
        }

		// A missing survey section counts as disabled.
		SurveyConfig surveyConfig = instrumenterConfig.getSurveyConfig();
		if (surveyConfig == null) {
			trace.log(TraceLevel.DIAGNOSTIC,"instrumenterConfig.getSurveyConfig() == null ");
			return false;
		}		
		boolean surveyEnabled = surveyConfig.getSurveyEnabled();
		trace.log(TraceLevel.DIAGNOSTIC,"surveyConfig.getSurveyEnabled()== " + surveyEnabled);
		return surveyEnabled;
	}
    /**
     * Check whether OverInstrumentationProtection is enabled
     */
	public boolean isOIPEnabled(InstrumenterConfig instrumenterConfig) {
		if ( instrumenterConfig == null ) {
			trace.log(TraceLevel.ERROR," InstrumentConfiguration == null ");
			return false;
        }
		// A null planner array counts as no OverInstrumentationProtection planner.
		PlannerConfig[] plannerConfig = instrumenterConfig.getPlannerConfig();
		if (plannerConfig == null) {
			trace.log(TraceLevel.DIAGNOSTIC,"instrumenterConfig.getPlannerConfig() == null ");
			return false;
        }
		// Class names are trimmed before comparison, so whitespace around the name in the XML
		// still matches. The first match returns true.
		for(int i=0; i< plannerConfig.length; i++){
			trace.log(TraceLevel.DIAGNOSTIC,"found plannerConfig = " + plannerConfig[i].getClassName().trim());
			if ("com.sydalia.javaperf.instrument.planner.OverInstrumentationProtectionPlanner".equals(plannerConfig[i].getClassName().trim()) )
				return true;
		}
		return false;
	}

	/**
	 * Runs three waits in sequence: the Collector's start request, the timed collection period of
	 * duration seconds, and the stop request plus the appearance of survey files. Each poll wait
	 * allows up to FIVE_SEC_NUM_RETRIES pauses of 5 s, which is 900 pauses or 75 minutes. Failures
	 * throw ERROR_MSG_ALREADY_SENT after writing their own messages.
	 */
	protected void performDataCollection(double aa_offset)throws Exception {
		double stopTime = 0;
		double expectedTime = 0;
		int flag = SURVEY_PROCESSING;
		int retry = 0;
		trace.log(TraceLevel.DEBUG,"Adaptive Instrumentation beginning data collection");
		writeAdaptiveRuntimeStatusMessage("Begin Data collection", true);

		writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.BEGIN_DATA_COLLECTION, true);
		writeLocalizedAdaptiveRuntimeStatusMessage("controller_begin_data_collection", true, null);
	
		// Asks the Collector to start collection. The outcome is only seen through the Start
		// command's result in adaptive_status.xml.
		Collector.getInstance().startHeatseekerCollection(jvmId);
		// The loop ends on SUCCESSFUL, on FAILED, or after 900 PROCESSING polls. A status file
		// that is missing or still shows an older command also reads as PROCESSING.
		while (flag != SURVEY_SUCCESS && (retry < FIVE_SEC_NUM_RETRIES)) {
			flag = isSurveyOperationDone("start");

            if(flag == SURVEY_SUCCESS) {
                break;
            }
			else if (flag == SURVEY_PROCESSING) {
				trace.log(TraceLevel.DEBUG, "Auto Adaptive : Waiting for the start collection to end");
				try {
					Thread.sleep(COLLECTOR_AND_JVM_IS_UP_PING_SECS*1000);
				} catch(InterruptedException ie) {}
				retry++;
			}
			else if(flag == SURVEY_FAILED) {
                break;/*error out*/
            }

			// Cancel is checked after each poll, so a cancel during the start wait is noticed
			// within about 5 s.
			if (cancel) {
				writeAdaptiveRuntimeStatusMessage("Cancelling data collection", false);
			
				writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANCELING_DATA_COLLECTION, true);

				trace.log(TraceLevel.INFO, "Adaptive Instrumentation : Cancelling data collection");
				writeLocalizedAdaptiveRuntimeStatusMessage("controller_cancel", false, null);
				throw new Exception(ERROR_MSG_ALREADY_SENT);
			}
		}
		// Given how the loop exits, this test is true only when the start succeeded. A failure, or
		// running out of retries, falls through to the begin-file error at the end of the method.
		if ((retry < FIVE_SEC_NUM_RETRIES) && (flag > SURVEY_FAILED)){  /* make sure  flag  = 0*/
			retry = 0;
			flag = SURVEY_PROCESSING;

			writeAdaptiveRuntimeStatusMessage("", false);
			writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);

			writeAdaptiveRuntimeStatusMessage("Waiting for "+duration+" seconds before the end data collection", false);

			writeAdaptiveRuntimeStatusMessage(new AdaptiveMsg(2, 1, 120, "Waiting for "+duration+" seconds before the end data collection"), false);

			ArrayList msglist= new ArrayList();		
			msglist.add("controller_wait_1");
			msglist.add(duration+"");

			writeLocalizedAdaptiveRuntimeStatusMessage("controller_wait_2", false, msglist);

			// Collection end time in whole epoch seconds. For example, at 1000 s with duration
			// 600, stopTime is 1600.
			stopTime = System.currentTimeMillis()/1000 + this.duration;

			// Adds the offset converted from milliseconds to seconds. With stopTime 1600 and an
			// offset of 2500 ms, expectedTime is 1602.5, reported as 1602.
			expectedTime=stopTime+aa_offset/1000;
			
			writeAdaptiveRuntimeStatusMessage("Expected time to finish in focal point time is "+(int)expectedTime, false);

			writeAdaptiveRuntimeStatusMessage(new AdaptiveMsg(2, 1, 120, "Expected time to finish in focal point time is "+(int)expectedTime), false);
		
			int elapsed_secs=0;


		    // The connection check interval can be overridden by the
		    // indepth.j2ee.adaptive.jvm.ping.interval bootstrap property. A missing or non-numeric
		    // value keeps the 5 s default.
		    int ping_wait_secs = COLLECTOR_AND_JVM_IS_UP_PING_SECS;
		    try {
		    	ping_wait_secs = Integer.parseInt(BootstrapProperties.getInstance().getProperty("indepth.j2ee.adaptive.jvm.ping.interval"));
		    } catch (Exception property_not_found) {
		    	ping_wait_secs = COLLECTOR_AND_JVM_IS_UP_PING_SECS;
		    }

			// Waits in 1 s sleeps until wall-clock time passes stopTime. elapsed_secs counts
			// sleeps and is used only to space out the connection checks.
			while (System.currentTimeMillis()/1000 < stopTime) {
				// A cancel seen at the top of the wait cancels the Collector's collection and
				// returns normally. run's own cancel checks then skip the remaining steps.
				if (cancel) {
					Collector.getInstance().cancelHeatseekerCollection(jvmId);
					return;
				}
				try {
					Thread.sleep(1*1000);
					elapsed_secs++;
	
					// With the default interval of 5, the JVM connection is checked after the 5th,
					// 10th, 15th second and so on.
					if(elapsed_secs %ping_wait_secs == 0)
					if(!checkJVMConnected()) {
						String msg = "WARNING: The J2EE Collector has lost contact with "+ jvmId +". The JVM may not be running.";
						writeAdaptiveRuntimeStatusMessage(msg, false);
	
						writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CONTACT_LOST_WITH_JVM, false);
	
						trace.log(TraceLevel.ERROR,"Adaptive Instrumentation Error : "+ msg);				
	
						writeAdaptiveRuntimeStatusMessage("", false);
						writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);
					
						writeLocalizedAdaptiveRuntimeStatusMessage("controller_warning_lost_jvm", false, null);
						writeAdaptiveRuntimeStatusMessage("", false);
						writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);
					
						writeAdaptiveRuntimeStatusMessage("Cancelling data collection", false);
						
						writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANCELING_DATA_COLLECTION, false);
						
						trace.log(TraceLevel.INFO, "Adaptive Instrumentation : Cancelling data collection.");
						
						writeLocalizedAdaptiveRuntimeStatusMessage("controller_cancel", false, null);
					
						writeAdaptiveRuntimeStatusMessage("", false);
						writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);
						// A lost JVM aborts the session during the wait. Collection is not stopped
						// through the Collector here, and no stop request is sent.
						throw new Exception(ERROR_MSG_ALREADY_SENT);
					
	
					}
				} catch (InterruptedException ie) {}

				// Checked after every 1 s sleep, so a cancel during the timed wait unwinds within
				// about a second.
				if (cancel) {
					writeAdaptiveRuntimeStatusMessage("Cancelling data collection", false);
					
					writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANCELING_DATA_COLLECTION, false);
	
					trace.log(TraceLevel.INFO, "Adaptive Instrumentation : Cancelling data collection.");
					writeLocalizedAdaptiveRuntimeStatusMessage("controller_cancel", false, null);
					throw new Exception(ERROR_MSG_ALREADY_SENT);
				}
			}

			// Issued only after the full duration has elapsed without cancel or loss of contact.
			// The retry counter was reset to 0 for this stop wait.
			Collector.getInstance().stopHeatseekerCollection(jvmId);

			// Same polling pattern as the start wait, but against the Stop command's result.
			while (flag != SURVEY_SUCCESS && retry < FIVE_SEC_NUM_RETRIES) {
				flag = isSurveyOperationDone("stop");
                if(flag == SURVEY_SUCCESS) {
                    break;
                }
				else if (flag == SURVEY_PROCESSING) {
					trace.log(TraceLevel.DEBUG, "Auto Adaptive : Waiting for the stop collection to end");
					try {
						Thread.sleep(5000);
					} catch(InterruptedException ioe) {}
					retry++;
				}
				else if(flag == SURVEY_FAILED) {
                     break;/*error out*/
                }
				if (cancel) {
					writeAdaptiveRuntimeStatusMessage("Cancelling data collection", false);
					
					writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANCELING_DATA_COLLECTION, false);
					
					trace.log(TraceLevel.INFO, "Adaptive Instrumentation : Cancelling data collection.");
					writeLocalizedAdaptiveRuntimeStatusMessage("controller_cancel", false, null);
					throw new Exception(ERROR_MSG_ALREADY_SENT);
				}
			}
			// Again true only when the stop succeeded. Otherwise control reaches the end-file
			// error branch.
			if ((retry < FIVE_SEC_NUM_RETRIES) && (flag > SURVEY_FAILED)) { /* make sure  flag  = 0*/
				flag = SURVEY_PROCESSING;
				retry = 0;
			// Polls until AdaptiveConfiguration sees the survey files on disk, for up to 900 more
			// 5 s pauses.
			while (retry < FIVE_SEC_NUM_RETRIES && !ac.doSurveyFilesExist()) {
				retry++;
				try
				{
					Thread.sleep(5000);
				} catch(InterruptedException ie) {}

				if (cancel) {
					writeAdaptiveRuntimeStatusMessage("Cancelling data collection", false);
					
					writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CANCELING_DATA_COLLECTION, false);
	
					trace.log(TraceLevel.INFO, "Adaptive Instrumentation : Cancelling data collection.");
					writeLocalizedAdaptiveRuntimeStatusMessage("controller_cancel", false, null);
					throw new Exception(ERROR_MSG_ALREADY_SENT);
				}
			}
			// Reaching the retry limit means the files never appeared. That is reported as a save
			// error rather than as a timeout.
			if (retry >= FIVE_SEC_NUM_RETRIES) {
				String msg = "Adaptive Instrumentation : Error Saving the Data Collection Files." + SURVEY_FILE_SAVE_ERR;

				trace.log(TraceLevel.ERROR,msg);

				writeAdaptiveRuntimeStatusMessage("Error Saving the Data Collection Files."+SURVEY_FILE_SAVE_ERR, false);

				writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.ERROR_SAVING_DATA_COLLECTION_FILE, false);

				msglist= new ArrayList();				
				msglist.add("controller_file_save_error");
				writeLocalizedAdaptiveRuntimeStatusMessage("controller_survey_save_error", false, msglist);
				throw new Exception(ERROR_MSG_ALREADY_SENT);
			}
			// The only path on which collection counts as complete, so run goes on to analysis.
			writeAdaptiveRuntimeStatusMessage("Finished Data Collection", false);
				
			writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.FINISHED_DATA_COLLECTION, false);

			writeLocalizedAdaptiveRuntimeStatusMessage("controller_end_data_collection", false, null);

			return;
			}
			else {
		
				// Reached when the stop request failed or never finished within the retry limit.
				String msg = "Adaptive Instrumentation : Error saving the end data collection file." + SURVEY_FILE_SAVE_ERR;

				trace.log(TraceLevel.ERROR,msg);			
				writeAdaptiveRuntimeStatusMessage("Error saving the end data collection file."+SURVEY_FILE_SAVE_ERR, false);

				writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.ERROR_SAVING_END_DATA_COLLECTION_FILE, false);

				msglist= new ArrayList();				
				msglist.add("controller_end_save_error");
				writeLocalizedAdaptiveRuntimeStatusMessage("controller_survey_save_error", false, msglist);
				throw new Exception(ERROR_MSG_ALREADY_SENT);
			}
		}
		else {		
		
			// Reached when the start request failed or never finished within the retry limit.
			String msg = "Adaptive Instrumentation : Error saving the begin data collection file."+ SURVEY_FILE_SAVE_ERR;

			trace.log(TraceLevel.ERROR,msg);
			writeAdaptiveRuntimeStatusMessage("Error saving the begin data collection file."+SURVEY_FILE_SAVE_ERR, false);

			writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.ERROR_SAVING_BEGIN_DATA_COLLECTION_FILE, false);

			ArrayList msglist= new ArrayList();
			msglist.add("controller_begin_save_error");
			writeLocalizedAdaptiveRuntimeStatusMessage("controller_survey_save_error", false, msglist);
			throw new Exception(ERROR_MSG_ALREADY_SENT);
		}
	}

	/**
	 * Maps the status file to a result for one request: "start" looks for the Start command,
	 * "stop" for Stop, and "apply" for Configure. It returns PROCESSING when the file is absent,
	 * when the expected command is not found, or when cmd is not one of these three.
	 */
	protected int isSurveyOperationDone(String cmd)throws Exception {
		int flag = SURVEY_PROCESSING;
		// Read again on every call, so each poll sees the latest state written for this JVM.
		Path statusFile = new Path(new Path(new Path(j2eeHomeDir, "config"), jvmId), "adaptive_status.xml");
		if (statusFile.exists()) {
                        StringBuffer sbuf = new StringBuffer();
                        FileUtil.readFileToStringBuffer(statusFile, sbuf);
 			String sb = sbuf.toString();
             // Plain substring searches, not XML parsing: the command tag only has to appear
             // somewhere in the file.
             if ("start".equals(cmd)) {
 				if (sb.indexOf("<command>Start</command>") > -1) {
 					// The results are tested in a fixed order, SUCCESSFUL then FAILED then
 					// PROCESSING. If several result tags are present, the first one listed here
 					// wins.
 					if (sb.indexOf("<result>SUCCESSFUL</result>") > -1)
 						flag = SURVEY_SUCCESS;
 					else if (sb.indexOf("<result>FAILED</result>") > -1) { 
 						flag = SURVEY_FAILED;
 					}
 					else if (sb.indexOf("<result>PROCESSING</result>") > -1) {
 						flag = SURVEY_PROCESSING;
 					}
 				}
 			}
 			else if ("stop".equals(cmd)) {
 				if (sb.indexOf("<command>Stop</command>") > -1) {
 					if (sb.indexOf("<result>SUCCESSFUL</result>") > -1)
 						flag = SURVEY_SUCCESS;
 					else if (sb.indexOf("<result>FAILED</result>") > -1) {
 						flag = SURVEY_FAILED;
 					}
 					else if (sb.indexOf("<result>PROCESSING</result>") > -1) {
 						flag = SURVEY_PROCESSING;
 					}
 				}
 			}
 			else if ("apply".equals(cmd)) {
 				if (sb.indexOf("<command>Configure</command>") > -1) {
 					if (sb.indexOf("<result>SUCCESSFUL</result>") > -1)
 						flag = SURVEY_SUCCESS;
 					else if (sb.indexOf("<result>FAILED</result>") > -1) {
 						flag = SURVEY_FAILED;
 					}
 					else if (sb.indexOf("<result>PROCESSING</result>") > -1) {
 						flag = SURVEY_PROCESSING;
 					}
 				}
 			}
 		}
 		trace.log(TraceLevel.DEBUG,"isSurveyOperation() return status is "+flag);
 		return flag;
 	}

	/**
	 * Runs AdaptiveConfiguration's analysis for this JVM, passing the current step so its own
	 * status output lines up with this thread's. Any failure cancels the session through the
	 * static map, writes a specific explanation and throws the sentinel.
	 */
	protected void runAdaptiveAnalysis() throws Exception{
 		writeAdaptiveRuntimeStatusMessage("Running Adaptive Instrumentation", true);
		
		writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.RUNNING_DATA_COLLECTION, true);
		writeLocalizedAdaptiveRuntimeStatusMessage("controller_run", true, null);

		try
		{
			trace.log(TraceLevel.DEBUG, "Running adaptive analysis for " + jvmId );
			// stepCount is STEP_ANALYZING_DATA here, because run sets it just before the call.
			ac.runAdaptiveAnalysis(j2eeHomeDir,stepCount,totalSteps);
		} catch(FileNotFoundException fnfe) {
			// Cancels through the map, which writes cancelling messages and sets cancel, before
			// explaining the error. The later cancel checks in run are not reached because the
			// sentinel thrown below unwinds run first.
			cancelAdaptiveThread(jvmId);
			trace.log(TraceLevel.ERROR, "Auto Adaptive : " + fnfe);
		
			writeAdaptiveRuntimeStatusMessage("", false);		
			writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);
			String msg="Survey data or other files were found in an unexpected state for this JVM. This can happen, for example, if Adaptive Instrumentation data collection has not been run, or files are locked, or the amount of free memory becomes low or other errors prevent the files from being saved properly.   For more information, please refer to messages located above and below this window, the J2EE Collector's log, and the latest Adaptive Instrumentation documentation and technical support.  Known Troubleshooting Actions are that this problem may be solved by releasing locked files, increasing the size of the monitored JVM's object heap memory (-Xmx for all vendors), next Enable Adaptive Instrumentation Startup Settings, next restart the JVM, next remove all survey*.ser* files from this JVM's Precise for J2EE Collector specific directory, and finally rerun Adaptive Instrumentation.";

			trace.log(TraceLevel.ERROR,"Adaptive Instrumentation : "+msg);
			writeAdaptiveRuntimeStatusMessage(msg, false);
		
			writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.UNEXPECTED_FILE_STATE, true);

			writeLocalizedAdaptiveRuntimeStatusMessage("controller_survey_unexpected_state_error", false, null);
			// The sentinel keeps run's catch from writing the FileNotFoundException text a second
			// time.
			throw new Exception(ERROR_MSG_ALREADY_SENT);
		} catch(Exception e) {
			// Every other analysis failure gets the generic abnormal-termination explanation. The
			// exception itself is only logged.
			cancelAdaptiveThread(jvmId);
			trace.log(TraceLevel.ERROR, "Auto Adaptive : " + e);

			String msg = "Abnormal termination of the Adaptive Instrumentation Policies was detected.  This can happen, for example, if the amount of free memory becomes low or files are locked.  For more information, please refer to messages located above in this window, the J2EE Collector's log, or product documentation and technical support.";

			trace.log(TraceLevel.ERROR,"Adaptive Instrumentation : "+msg);

			writeAdaptiveRuntimeStatusMessage(msg, false);

			writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.ERROR_IN_POLICIES, true);

			writeLocalizedAdaptiveRuntimeStatusMessage("controller_abnormal_termination_error", false, null);
			throw new Exception(ERROR_MSG_ALREADY_SENT);
		}
		trace.log(TraceLevel.DEBUG, "Done Running Adaptive Instrumentation Command");
	}
	
	/**
	 * Makes the analysis output the startup configuration by copying Heatseeker.new.xml over
	 * Heatseeker.xml in the JVM's config directory.
	 */
	protected void copyHeatseekerFile() throws Exception {
		writeAdaptiveRuntimeStatusMessage("Saving Startup Configuration", true);
		
		writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.SAVING, true);
		writeLocalizedAdaptiveRuntimeStatusMessage("controller_saving", true, null);

		Path configDir = new Path(new Path(j2eeHomeDir, "config"), jvmId);
		Path srcFile = new Path(configDir, "Heatseeker.new.xml");
		Path dstFile = new Path(configDir, "Heatseeker.xml");
			
		// A failed copy throws an ordinary exception. run's catch writes its text, since it is not
		// the sentinel.
		if (!FileUtil.copy(srcFile, dstFile)) {
			throw new Exception("Auto Adaptive : " + "Error copying new configuration " + srcFile.getAbsolutePath() + " to startup configuration " + dstFile.getAbsolutePath());
		}
	}

	/**
	 * Copies the same analysis output to Conditional.xml, which applyConditional then asks the
	 * live JVM to load.
	 */
	protected void copyConditionalFile() throws Exception{
		trace.log(TraceLevel.DEBUG, "Auto Adaptive Copying Adaptive Result File to Conditional File");
		Path configDir = new Path(new Path(j2eeHomeDir, "config"), jvmId);
		Path srcFile = new Path(configDir, "Heatseeker.new.xml");
		Path dstFile = new Path(configDir, "Conditional.xml");
		// Failure is reported through run's generic handler, the same as for copyHeatseekerFile.
		if (!FileUtil.copy(srcFile, dstFile)) {
			throw new Exception("Auto Adaptive : " + "Error copying new configuration " + srcFile.getAbsolutePath() + " to startup configuration " + dstFile.getAbsolutePath());
		}
	}

	/**
	 * Asks the Collector to apply the adaptive result, waits 5 s, then polls the Configure result
	 * every 5 s for up to 900 polls, checking the JVM connection after each PROCESSING poll.
	 * FAILED throws an ordinary exception. If every poll stays PROCESSING, the method returns
	 * normally.
	 */
	public void applyConditional()throws Exception {
		int flag = SURVEY_PROCESSING;
		int retry =0;
      
		// Applies the adaptive instrumentation for this JVM id. Conditional.xml must already have
		// been written by copyConditionalFile.
		Collector.getInstance().applyAdaptiveInstrumentation(jvmId);
	 
	  /* sleep sometime for JVM to finish it.  / low down sleep time  to check success/failure */
		Thread.sleep(COLLECTOR_AND_JVM_IS_UP_PING_SECS*1000);
		// Polls the same Configure command as applyInstrumentation, so the two apply calls must
		// run one after the other.
		while (flag != SURVEY_SUCCESS && retry < FIVE_SEC_NUM_RETRIES) {
			flag=isSurveyOperationDone("apply");

            if(flag == SURVEY_SUCCESS){
                 break;
            }
			else if (flag == SURVEY_PROCESSING) {
				trace.log(TraceLevel.DEBUG, "Auto Adaptive : Waiting for the apply instrumentation to complete");
				try {
					Thread.sleep(5000);
				} catch(InterruptedException ie) {}
				retry++;
					
				/*Abort, if collector and jvm is gone*/
				if(!checkJVMConnected()) {
					// A lost connection during the apply wait writes a warning and throws the
					// sentinel, so run adds only its closing messages.
					writeAdaptiveRuntimeStatusMessage("", false);
					writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);

					String msg = "WARNING: The J2EE Collector has lost contact with the "+ jvmId+". The JVM may not be running.  Adaptive Instrumentation cannot immediately apply results unless the JVM is running and communicating with the J2EE Collector.  Recommend you restart the JVM to load the Adaptive Instrumentation results.";
	
					writeAdaptiveRuntimeStatusMessage(msg, false);

					writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CONTACT_LOST_WITH_JVM, false);

					trace.log(TraceLevel.ERROR,"Adaptive Instrumentation Error : "+msg);
				
					ArrayList msglist= new ArrayList();
					msglist.add("controller_the_jvmid");
					msglist.add(jvmId);
					msglist.add("controller_warning_1");
					writeLocalizedAdaptiveRuntimeStatusMessage(null, false, msglist);
					throw new Exception(ERROR_MSG_ALREADY_SENT);
				}
			}					
			else if (flag == SURVEY_FAILED)
				throw new Exception("Auto Adaptive : apply instrumentation failed");
		}
	}

	/**
	 * Applies a named file from config/<jvmId>. It follows the same request, 5 s wait and
	 * Configure polling pattern as applyConditional.
	 */
	public void applyInstrumentation(String file_to_apply)throws Exception {
		int flag = SURVEY_PROCESSING;
		int retry=0;	
		// A null name returns at once without contacting the Collector.
		if(file_to_apply == null ) return;

		/* make sure the file to apply is there */
		Path iFile = new Path(new Path(new Path(j2eeHomeDir, "config"), jvmId), file_to_apply);
		// A file that does not exist is skipped silently, so a disabled or empty ixp step leaves
		// the session successful.
		if(iFile.exists()){

            // Passes only the file name. The Collector is given the JVM id alongside it.
            Collector.getInstance().applyInstrumentation(jvmId, file_to_apply);
   
		 /* sleep sometime for JVM to finish it.  / low down sleep time  to check success/failure */
			Thread.sleep(COLLECTOR_AND_JVM_IS_UP_PING_SECS*1000);
			// A SUCCESSFUL result left over from the earlier conditional apply would end this loop
			// immediately, because both read the same Configure result.
			while (flag != SURVEY_SUCCESS && retry < FIVE_SEC_NUM_RETRIES) {
				flag=isSurveyOperationDone("apply");

                if(flag == SURVEY_SUCCESS){
                     break;
                }
				else if (flag == SURVEY_PROCESSING) {
					trace.log(TraceLevel.DEBUG, "Waiting for the apply instrumentation "+ file_to_apply + " to complete");
					try {
						Thread.sleep(5000);
					} catch(InterruptedException ie) {}
					retry++;
					
					/*Abort, if collector and jvm is gone*/
					if(!checkJVMConnected()) {
						writeAdaptiveRuntimeStatusMessage("", false);
						writeLocalizedAdaptiveRuntimeStatusMessage("", false, null);

						String msg = "WARNING: The J2EE Collector has lost contact with the "+ jvmId+". The JVM may not be running.  Adaptive Instrumentation cannot immediately apply results unless the JVM is running and communicating with the J2EE Collector.  Recommend you restart the JVM to load the Adaptive Instrumentation results.";
	
						writeAdaptiveRuntimeStatusMessage(msg, false);

						writeAdaptiveRuntimeStatusMessage(AdaptiveMsg.CONTACT_LOST_WITH_JVM, false);

						trace.log(TraceLevel.ERROR,"Adaptive Instrumentation Error : "+msg);
				
						ArrayList msglist= new ArrayList();
						msglist.add("controller_the_jvmid");
						msglist.add(jvmId);
						msglist.add("controller_warning_1");
						writeLocalizedAdaptiveRuntimeStatusMessage(null, false, msglist);
						throw new Exception(ERROR_MSG_ALREADY_SENT);
					}
				}
				else if (flag == SURVEY_FAILED)
					throw new Exception("applyInstrumentation failed");
			}					
			// Returns after success, or after running out of retries with the flag still
			// PROCESSING.
			return;
		}
	}

	/**
	 * Wraps the text in a message element as it is, without encoding. Callers that embed arbitrary
	 * text, such as exception strings, encode it first with XMLEncoder.
	 */
	protected void writeAdaptiveRuntimeStatusMessage(String msg,boolean header ) {
		ac.writeAdaptiveRuntimeStatusMessage("<message>"+msg+"</message>", "status-item",header, stepCount, totalSteps);
	}

	/**
	 * The AdaptiveMsg variant formats its text with this JVM id and hands the object to
	 * AdaptiveConfiguration together with the current step counters.
	 */
	protected void writeAdaptiveRuntimeStatusMessage(AdaptiveMsg msg, boolean header ) {
		msg.formatText(jvmId);
		ac.writeAdaptiveRuntimeStatusMessage(msg, stepCount, totalSteps);
	}

	/**
	 * Writes localized status as a sequence of fragment keys or values, for example
	 * [controller_the_jvmid, jvmId] plus msg controller_warning_1 gives three fragments in that
	 * order.
	 */
	protected void writeLocalizedAdaptiveRuntimeStatusMessage(String  msg,boolean header, ArrayList msglist) {
		// Only when both are null is nothing written. An empty msg still produces one fragment
		// with an empty value.
		if(msglist == null && msg == null) return; //nothing to write out
		// When a caller passes its own list, msg is appended to that same list object.
		if(msglist == null) msglist= new ArrayList();
		// msg always goes last, after any list entries, so callers put argument fragments in the
		// list and the template key in msg.
		if(msg != null)
		msglist.add(msg);

		StringBuffer msgsb = new StringBuffer(); 
		// Each list entry becomes one self-closing fragment element; entries are not XML-encoded.
		for(int i = 0; i<msglist.size(); i++){
			msgsb.append("<message fragment=\""+(String)msglist.get(i)+"\"/>");
		}
		// Tagged as localized-status-item so it is kept apart from the plain status items written
		// for the same events.
		ac.writeAdaptiveRuntimeStatusMessage(msgsb.toString(), "localized-status-item",header, stepCount, totalSteps);
	}
}
