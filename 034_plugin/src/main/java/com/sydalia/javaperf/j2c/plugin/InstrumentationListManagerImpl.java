package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfigList;
import com.sydalia.javaperf.instrument.conf.LeakseekerConfig;
import com.sydalia.javaperf.instrument.conf.SurveyConfig;
import com.sydalia.javaperf.j2c.InstrumentationListManager;
import com.sydalia.javaperf.survey.plugin.StatusManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashMap;

/**
 * Maintains the entries of a JVM's InstrumenterConfigList.xml and the
 * Survey and LeakSeeker settings they refer to.
 */
public class InstrumentationListManagerImpl implements InstrumentationListManager {

  private static final Trace trace = Trace.getInstance(InstrumentationListManagerImpl.class);

  public static final String NEWLINE = BootstrapProperties.getInstance().getProperty("line.separator");

  public static final String INSTR_FILE_NAME = "InstrumenterConfigList";

  public static final String INSTR_FILE_EXT = "xml";

  public static final String INSTR_FILE = INSTR_FILE_NAME + "." + INSTR_FILE_EXT;

  public static final String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");

  public String JVM_VARIABLE = "${indepth.j2ee.server_id}";

  public String HOME_VARIABLE = "${indepth.j2ee.home}";

  public String HOME_PATH = HOME_VARIABLE + "/config/" + JVM_VARIABLE + "/";

  public String HEATSEEKER = "";

  public String HEATSEEKER_FILE = "Heatseeker.xml";

  public String HEATSEEKER_FILE_NAME = "Heatseeker";

  public String HEATSEEKER_TAG = "";

  public String LEAKSEEKER = "";

  public String LEAKSEEKER_FILE = "LeakSeeker.xml";

  public String LEAKSEEKER_TAG = "";

  public String LEAKSEEKER_COLLECTIONS_ENABLED_START = "<leakseeker-track-collections>";

  public String LEAKSEEKER_COLLECTIONS_ENABLED_END = "</leakseeker-track-collections>";

  public String LEAKSEEKER_ARRAYS_ENABLED_START = "<leakseeker-track-arrays>";

  public String LEAKSEEKER_ARRAYS_ENABLED_END = "</leakseeker-track-arrays>";

  public String LEAKSEEKER_STRING_BUFFERS_ENABLED_START = "<leakseeker-track-stringbuffers>";

  public String LEAKSEEKER_STRING_BUFFERS_ENABLED_END = "</leakseeker-track-stringbuffers>";

  public String LEAKSEEKER_OBJECTS_ENABLED_START = "<leakseeker-track-objects>";

  public String LEAKSEEKER_OBJECTS_ENABLED_END = "</leakseeker-track-objects>";

  public String SURVEY = "";

  public String SURVEY_FILE = "Survey.xml";

  public String SURVEY_TAG = "";

  public String OIP = "";

  public String OIP_FILE = "OverInstrumentationProtection.xml";

  public String OIP_TAG = "";

  public String SURVEYCONDITIONAL = "";

  public String SURVEYCONDITIONAL_FILE = "SurveyConditional.xml";

  public String SURVEYCONDITIONAL_TAG = "";

  public String SURVEY_CALLER_COUNTER_START = "<survey-counters-per-call-enabled>";

  public String SURVEY_CALLER_COUNTER_END = "</survey-counters-per-call-enabled>";

  public String SURVEY_CALLER_TIMER_START = "<survey-timers-per-call-enabled>";

  public String SURVEY_CALLER_TIMER_END = "</survey-timers-per-call-enabled>";

  public String filecontent = "";

  // Contents of the active Survey.xml
  public StringBuffer filecontentSurveyStringBuffer = new StringBuffer();

  public String jvmidDir = "";

  public String configDir = "";

  public String jvmid = "";

  public String instrumenterconfiglistfilename = "";

  public String heatseekerfilename = "";

  protected String END_CONFIG_TAG = "</config-file>";

  protected String START_CONFIG_TAG = "<config-file>";

  protected String START_TAG = "<instrumenter-config-list>";

  protected String leakseekerfilename = null;

  protected boolean aiflag = false;  // true if heatseeker enabled

  protected boolean aicallerflag = false;

  protected boolean hsflag = false;

  protected boolean hscallerflag = false;

  protected boolean scflag = false;  // true if survey conditional enabled

  protected boolean lsflagCollections = false;  // true if leakseeker collections enabled

  protected boolean lsflagArrays = false;  // true if leakseeker arrays enabled

  protected boolean lsflagStringBuffers = false;  // true if leakseeker string buffers enabled

  protected boolean lsflagObjects = false;  // true if leakseeker objects enabled

  protected boolean lsflag = false;  // true if leakseeker enabled

  protected boolean is_active_survey_xml_in_jvmdir = false;

  private final String CONFIG_DIR = "config";

  private final String WARNING =
  "<!-- PLEASE DO NOT EDIT THIS ENTRY, IT IS AUTOMATICALLY MODIFIED BY ADAPTIVE INSTRUMENTATION -->";

  /**
   * Constructor which invokes init and initflags, then initializes the
   * StatusManager for the JVM directory
   * 
   * @throws Exception if file fails to read or write
   */
  public InstrumentationListManagerImpl(String _jvmid)
  throws Exception {

    init(_jvmid);

    initflags();

    StatusManager.init(jvmidDir);
  }


  public boolean isAIEnabled() {
    return aiflag;
  }

  public String getAIStartupStatus() {
    return getAIFileStatus() + StatusManager.readStatus();
  }

  public String getAIFileStatus() {
    return "<heatseeker-enabled>" + hsflag + "</heatseeker-enabled>" + NEWLINE
           + "<adaptive-enabled>" + aiflag + "</adaptive-enabled>" + NEWLINE
           + "<conditional-enabled>" + scflag + "</conditional-enabled>" + NEWLINE
           + "<leakseekerEnabled>" + lsflag + "</leakseekerEnabled>"
           + "<leakseekerCollectionsEnabled>" + lsflagCollections + "</leakseekerCollectionsEnabled>"
           + "<leakseekerArraysEnabled>" + lsflagArrays + "</leakseekerArraysEnabled>"
           + "<leakseekerStringBuffersEnabled>" + lsflagStringBuffers + "</leakseekerStringBuffersEnabled>"
           + "<leakseekerObjectsEnabled>" + lsflagObjects + "</leakseekerObjectsEnabled>";
  }

  public boolean isHSEnabled() {
    return hsflag;
  }

  public boolean isSurveyCallerEnabled() {
    return hscallerflag;
  }

  public boolean isSCEnabled() {
    return scflag;
  }

  public boolean isLSEnabled() {
    trace.log(TraceLevel.DIAGNOSTIC, "isLSEnabled=" + lsflag);
    return lsflag;
  }

  public boolean isLSCollectionsEnabled() {
    trace.log(TraceLevel.DIAGNOSTIC, "isLSCollectionsEnabled=" + lsflagCollections);
    return lsflagCollections;
  }

  public boolean isLSArraysEnabled() {
    trace.log(TraceLevel.DIAGNOSTIC, "isLSArraysEnabled=" + lsflagArrays);
    return lsflagArrays;
  }

  public boolean isLSStringBuffersEnabled() {
    trace.log(TraceLevel.DIAGNOSTIC, "isLSStringBuffersEnabled=" + lsflagStringBuffers);
    return lsflagStringBuffers;
  }

  public boolean isLSObjectsEnabled() {
    trace.log(TraceLevel.DIAGNOSTIC, "isLSObjectsEnabled=" + lsflagObjects);
    return lsflagObjects;
  }

  /**
   * Adds a new entry in table file with filename that is path to filename of
   * new instrumentation element XML file (InstrumenterConfiguration)
   * 
   * @throws Exception if file fails to read or write
   */
  public void addNodeWithPath(String entry)
  throws Exception {

    addNode(NEWLINE + START_CONFIG_TAG + HOME_PATH + entry + END_CONFIG_TAG + NEWLINE);

  }

  /**
   * Adds a new entry in table file
   * 
   * @throws Exception if file fails to read or write
   */
  public void addNode(String entry)
  throws Exception {

    /* Insert the new entry right after the <instrumenter-config-list> tag */
    int index = filecontent.indexOf(START_TAG);
    String temp1 = filecontent.substring(0, index + START_TAG.length());
    String temp2 = filecontent.substring(index + START_TAG.length());

    if (index >= 0) {
      filecontent = temp1 + entry + temp2;
      writeConfigFile(jvmidDir + FILE_SEPARATOR + INSTR_FILE, filecontent);

      // Update the flags accordingly, just to be safe
      readInstrumenterConfigFile();
    }
  }

  /**
   * Enable or disable the Heatseeker entry
   */
  public void enableAutoInstrumentation(boolean flag)
  throws Exception {
    if (flag) {
      if (!aiflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Enabling HEATSEEKER");
        addNode(HEATSEEKER);
      }
    }
    else {
      if (aiflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Disabling HEATSEEKER");
        removeNode(HEATSEEKER_FILE);
      }
    }
  }

  /**
   * Activates or deactivates the LeakSeeker based on whether any Collections, Arrays, StringBuffers, or Objects are being tracked
   */
  public void enableOrDisableLeakSeekerInstrumentation()
  throws Exception {
    if (lsflagCollections || lsflagArrays || lsflagStringBuffers || lsflagObjects) {
        if(!lsflag){
        trace.log(TraceLevel.DIAGNOSTIC, "Enabling LEAKSEEKER");
        addNode(LEAKSEEKER);
      }
    }
    else {
      if (lsflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Disabling LEAKSEEKER");
        removeNode(LEAKSEEKER_FILE);
      }
    }
  }


  /**
   * Enable LeakSeeker Collection Tracking
   */
  public void enableLeakSeekerCollectionsInstrumentation(boolean flag)
  throws Exception {
    trace.log(TraceLevel.DIAGNOSTIC, "set enableLeakSeekerCollectionsInstrumentation=" + flag);
    lsflagCollections = flag;
    updateLeakSeekerConfigFile();
    enableOrDisableLeakSeekerInstrumentation();
  }


  /**
   * Enable LeakSeeker Array Tracking
   */
  public void enableLeakSeekerArraysInstrumentation(boolean flag)
  throws Exception {
    trace.log(TraceLevel.DIAGNOSTIC, "set enableLeakSeekerArraysInstrumentation=" + flag);
    lsflagArrays = flag;
    updateLeakSeekerConfigFile();
    enableOrDisableLeakSeekerInstrumentation();
  }

  /**
   * Enable LeakSeeker StringBuffers Tracking
   */
  public void enableLeakSeekerStringBuffersInstrumentation(boolean flag)
  throws Exception {
    trace.log(TraceLevel.DIAGNOSTIC, "set enableLeakSeekerStringBuffersInstrumentation=" + flag);
    lsflagStringBuffers = flag;
    updateLeakSeekerConfigFile();
    enableOrDisableLeakSeekerInstrumentation();
  }

  /**
   * Enable LeakSeeker Objects Tracking
   */
  public void enableLeakSeekerObjectsInstrumentation(boolean flag)
  throws Exception {
    trace.log(TraceLevel.DIAGNOSTIC, "set enableLeakSeekerObjectsInstrumentation=" + flag);
    lsflagObjects = flag;
    updateLeakSeekerConfigFile();
    enableOrDisableLeakSeekerInstrumentation();
  }

  void updateLeakSeekerConfigFile() {
    trace.log(TraceLevel.DIAGNOSTIC, "updateLeakSeekerConfigFile CollectionsEnabled=" + lsflagCollections);
    trace.log(TraceLevel.DIAGNOSTIC, "updateLeakSeekerConfigFile ArraysEnabled=" + lsflagArrays);
    trace.log(TraceLevel.DIAGNOSTIC, "updateLeakSeekerConfigFile StringBuffersEnabled=" + lsflagStringBuffers);
    trace.log(TraceLevel.DIAGNOSTIC, "updateLeakSeekerConfigFile ObjectsEnabled=" + lsflagObjects);
    if (leakseekerfilename == null) {
      trace.log(TraceLevel.ERROR, "Leakseeker filename not set");

      return;
    }
    try {
      StringBuffer leakSeekerConfStringBuffer = readFileAsText(leakseekerfilename);
      // Update Collections
      String buf = leakSeekerConfStringBuffer.toString();
      int startindex = buf.indexOf(LEAKSEEKER_COLLECTIONS_ENABLED_START);
      int endindex = buf.indexOf(LEAKSEEKER_COLLECTIONS_ENABLED_END);
      if ((startindex > 0) && (endindex > startindex)) {
        startindex += LEAKSEEKER_COLLECTIONS_ENABLED_START.length();
        leakSeekerConfStringBuffer.replace(startindex, endindex, "" + lsflagCollections);
      }
      else {
        throw new Exception("A required element " + LEAKSEEKER_COLLECTIONS_ENABLED_START + " is invalid or missing from LeakSeeker.xml");
      }
      // Update Arrays
      buf = leakSeekerConfStringBuffer.toString();
      startindex = buf.indexOf(LEAKSEEKER_ARRAYS_ENABLED_START);
      endindex = buf.indexOf(LEAKSEEKER_ARRAYS_ENABLED_END);
      if ((startindex > 0) && (endindex > startindex)) {
        startindex += LEAKSEEKER_ARRAYS_ENABLED_START.length();
        leakSeekerConfStringBuffer.replace(startindex, endindex, "" + lsflagArrays);
      }
      else {
        throw new Exception("A required element " + LEAKSEEKER_ARRAYS_ENABLED_START + " is invalid or missing from LeakSeeker.xml");
      }
      // Update StringBuffers
      buf = leakSeekerConfStringBuffer.toString();
      startindex = buf.indexOf(LEAKSEEKER_STRING_BUFFERS_ENABLED_START);
      endindex = buf.indexOf(LEAKSEEKER_STRING_BUFFERS_ENABLED_END);
      if ((startindex > 0) && (endindex > startindex)) {
        startindex += LEAKSEEKER_STRING_BUFFERS_ENABLED_START.length();
        leakSeekerConfStringBuffer.replace(startindex, endindex, "" + lsflagStringBuffers);
      }
      else {
        throw new Exception("A required element " + LEAKSEEKER_STRING_BUFFERS_ENABLED_START + " is invalid or missing from LeakSeeker.xml");
      }
      // Update Objects
      buf = leakSeekerConfStringBuffer.toString();
      startindex = buf.indexOf(LEAKSEEKER_OBJECTS_ENABLED_START);
      endindex = buf.indexOf(LEAKSEEKER_OBJECTS_ENABLED_END);
      if ((startindex > 0) && (endindex > startindex)) {
        startindex += LEAKSEEKER_OBJECTS_ENABLED_START.length();
        leakSeekerConfStringBuffer.replace(startindex, endindex, "" + lsflagObjects);
      }
      else {
        throw new Exception("A required element " + LEAKSEEKER_OBJECTS_ENABLED_START + " is invalid or missing from LeakSeeker.xml");
      }
      writeConfigFile(leakseekerfilename, leakSeekerConfStringBuffer.toString());
      // Update the flags accordingly, just to be safe
      readInstrumenterConfigFile();
    }
    catch (Exception e) {
      trace.log(TraceLevel.ERROR, "Cannot update LeakSeeker.xml" + e);
    }
    trace.log(TraceLevel.DIAGNOSTIC, "updateLeakSeekerConfigFile done");
  }


  /**
   * Enable or disable the SurveyConditional entry
   */
  public void enableConditionalLogging(boolean flag)
  throws Exception {
    if (flag) {
      // Conditional logging requires Survey to be enabled
      if (hsflag && !scflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Enabling SURVEYCONDITIONAL");
        addNode(SURVEYCONDITIONAL);
      }
      else {
        trace.log(TraceLevel.DIAGNOSTIC, "Error Enabling SURVEYCONDITIONAL, must enable Survey.xml first");
      }
    }
    else {
      if (scflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Disabling SURVEYCONDITIONAL");
        removeNode(SURVEYCONDITIONAL_FILE);
      }
    }
  }

  /**
   * Enable heatseeker
   */
  public void enableHeatSeeker(boolean flag)
  throws Exception {

    // If the active Survey.xml is not the JVM specific one, replace its entry
    // with the JVM specific entry
    if (hsflag) {
      if (!is_active_survey_xml_in_jvmdir) {
        removeNode(SURVEY_FILE);
        addNode(SURVEY);  //config/<serverid>/<flag>.xml
      }
    }

    if (flag) {
      if (!hsflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Enabling SURVEY");
        addNode(SURVEY);  //config/<serverid>/<flag>.xml
        addNode(OIP);
      }
    }
    else {
      if (hsflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Disabling SURVEY");
        removeNode(SURVEY_FILE);
        removeNode(OIP_FILE);
      }
    }

  }

  public void enableSurveyCaller(boolean flag)
  throws Exception {

    // If the active Survey.xml is not the JVM specific one, replace its entry
    // with the JVM specific entry
    if (hsflag) {
      if (!is_active_survey_xml_in_jvmdir) {
        removeNode(SURVEY_FILE);
      	addNode(SURVEY);
      }
    }

    if (flag) {
      if (!hscallerflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Enabling SURVEY Caller");
        replaceSurveyCallerNode(true);
      }
    }
    else {
      if (hscallerflag) {
        trace.log(TraceLevel.DIAGNOSTIC, "Disabling SURVEY Caller");
        replaceSurveyCallerNode(false);
      }
    }

  }

  /**
   * Initialize data
   */
  public void init(String _jvmid) {

    configDir = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home")
                + FILE_SEPARATOR + CONFIG_DIR;
    jvmidDir = configDir + FILE_SEPARATOR + _jvmid;
    jvmid = _jvmid;
    instrumenterconfiglistfilename = jvmidDir + FILE_SEPARATOR + INSTR_FILE;
    heatseekerfilename = jvmidDir + FILE_SEPARATOR + HEATSEEKER_FILE;

    SURVEY_TAG = "<config-file>" + NEWLINE + WARNING + NEWLINE + HOME_PATH +
                 SURVEY_FILE + NEWLINE + "</config-file>";

    HEATSEEKER_TAG = "<config-file>" + NEWLINE + WARNING + NEWLINE + HOME_PATH +
                     HEATSEEKER_FILE + NEWLINE + "</config-file>";

    LEAKSEEKER_TAG = "<config-file>" + NEWLINE + WARNING + NEWLINE + HOME_PATH +
                     LEAKSEEKER_FILE + NEWLINE + "</config-file>";

    SURVEYCONDITIONAL_TAG = "<config-file>" + NEWLINE + WARNING + NEWLINE +
                            SURVEYCONDITIONAL_FILE + NEWLINE + "</config-file>";

    SURVEY = NEWLINE + SURVEY_TAG;

    HEATSEEKER = NEWLINE + HEATSEEKER_TAG;

    LEAKSEEKER = NEWLINE + LEAKSEEKER_TAG;

    SURVEYCONDITIONAL = NEWLINE + SURVEYCONDITIONAL_TAG;

    OIP_TAG = "<config-file>" + NEWLINE + WARNING + NEWLINE + OIP_FILE + NEWLINE +
              "</config-file>";

    OIP = NEWLINE + OIP_TAG;
  }

  /** 
   * Read the instrumenter configuration list xml file and
   * initialize the flags from it
   */
  public void initflags()
  throws Exception {
    readInstrumenterConfigFile();
  }

  public void readInstrumenterConfigFile()
  throws Exception {

    BufferedReader in = null;

    try {
      String surveyfilename = null;
      leakseekerfilename = null;
      filecontent = "";
      hsflag = false;
      hscallerflag = false;
      scflag = false;
      aiflag = false;
      lsflag = false;

      in = new BufferedReader(new Path(instrumenterconfiglistfilename).createReader());
      if (in != null) {
        InstrumenterConfigList configList = null;

        try {
          configList = com.sydalia.javaperf.instrument.conf.InstrumenterConfigList.unmarshal(in);
        }
        catch (Exception se) {
          trace.log(TraceLevel.ERROR, this,
          "Exception unmarshalling file " + instrumenterconfiglistfilename, se);
          throw se;
        }

        String[] configElements = configList.getConfigFile();

        for (int i = 0; i < configElements.length; i++) {
          String element = configElements[i];
          element = element.trim();
          if (element.indexOf(SURVEY_FILE) >= 0) {
            surveyfilename = getExpandedFileName(configDir, jvmid, element);
            if (surveyfilename != null) {
              Path surveyPath = new Path(surveyfilename);
              Path jvmSurveyPath = new Path(jvmidDir + FILE_SEPARATOR + SURVEY_FILE);
              trace.log(TraceLevel.DIAGNOSTIC, "Found " + surveyPath.getCanonicalPath() + " and looking for JVM survey " + jvmSurveyPath.getCanonicalPath());
              if (surveyPath.getCanonicalPath().equals(jvmSurveyPath.getCanonicalPath())) {
                is_active_survey_xml_in_jvmdir = true;
              }
            }
            hsflag = true;
          } else if (element.indexOf(HEATSEEKER_FILE) >= 0) {
            aiflag = true;
          } else if (element.indexOf(SURVEYCONDITIONAL_FILE) >= 0) {
            scflag = true;
          } else if (element.indexOf(LEAKSEEKER_FILE) >= 0) {
            leakseekerfilename = getExpandedFileName(configDir, jvmid, element);
            if (leakseekerfilename != null) {
              Path leakseekerPath = new Path(leakseekerfilename);
              Path jvmLeakseekerPath = new Path(jvmidDir + FILE_SEPARATOR + LEAKSEEKER_FILE);
              trace.log(TraceLevel.DIAGNOSTIC, "Found " + leakseekerPath.getCanonicalPath() + " and looking for JVM leakseeker " + jvmLeakseekerPath.getCanonicalPath());
            }
            lsflag = true;
          }
        }

        if (hsflag) {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + SURVEY_FILE + " SURVEY is enabled");
        } else {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + SURVEY_FILE + " SURVEY is disabled");
        }

        if (aiflag) {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + HEATSEEKER_FILE +
                    " HEATSEEKER is enabled");
        } else {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + HEATSEEKER_FILE +
                    " HEATSEEKER is disabled");
        }

        if (scflag) {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + SURVEYCONDITIONAL_FILE +
                    " SURVEYCONDITIONAL is enabled");
        } else {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + SURVEYCONDITIONAL_FILE +
                    " SURVEYCONDITIONAL is disabled");
        }

        if (lsflag) {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + LEAKSEEKER_FILE +
                    " LEAKSEEKER is enabled");
        } else {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + LEAKSEEKER_FILE +
                    " LEAKSEEKER is disabled");
        }


        // Make sure that the SURVEY and LEAKSEEKER xml files exist.
        // Copy them over from the instrumenter directory if they don't exist.
        filecontent = readFileAsText(instrumenterconfiglistfilename).toString();
        if (surveyfilename == null) {
          // Default to the JVM specific Survey.xml
          surveyfilename = jvmidDir + FILE_SEPARATOR + SURVEY_FILE;
          Path surveyconfig = new Path(surveyfilename);
          if (!surveyconfig.exists()) {
            String instsurveyfilename = configDir + FILE_SEPARATOR + "instrumenter" + FILE_SEPARATOR + SURVEY_FILE;
	          Path instsurveyconfig = new Path(instsurveyfilename);
	          if (!instsurveyconfig.exists()) throw new Exception("Cannot find required configuration file " + instsurveyfilename);
	          instsurveyconfig.copy(surveyconfig);
	        }
        }
        Reader configreader = (new Path(surveyfilename)).createReader();
        InstrumenterConfig configfile = InstrumenterConfig.unmarshal(configreader);
        configreader.close();
        SurveyConfig surveyConfig = configfile.getSurveyConfig();
        if (!surveyConfig.hasSurveyCountersEnabled()
          || !surveyConfig.hasSurveyCountersPerCallEnabled()
          || !surveyConfig.hasSurveyEnabled()
          || !surveyConfig.hasSurveyTimersEnabled()
          || !surveyConfig.hasSurveyTimersPerCallEnabled()) {
          throw new Exception("Cannot find top 5 required SurveyConfig file elements in " + surveyfilename);
        }

        if (surveyConfig.getSurveyCountersPerCallEnabled()
          && surveyConfig.getSurveyTimersPerCallEnabled()) {
          hscallerflag = true; // Set HSCaller if the HSCaller call data is found

          trace.log(TraceLevel.DIAGNOSTIC, "Found " + SURVEY_FILE +
            " SURVEYCALLER is enabled");
        } else {
          trace.log(TraceLevel.DIAGNOSTIC, "Found " + SURVEY_FILE +
            " SURVEYCALLER is disabled");
          hscallerflag = false;
        }
        filecontentSurveyStringBuffer = readFileAsText(surveyfilename);

        // Matching copy for Leakseeker.xml
        if (leakseekerfilename == null) {
          // Default to the JVM specific LeakSeeker.xml
          leakseekerfilename = jvmidDir + FILE_SEPARATOR + LEAKSEEKER_FILE;
          Path leakseekerconfig = new Path(leakseekerfilename);
          if (!leakseekerconfig.exists()) {
            String instleakseekerfilename = configDir + FILE_SEPARATOR + "instrumenter" + FILE_SEPARATOR + LEAKSEEKER_FILE;
	          Path instleakseekerconfig = new Path(instleakseekerfilename);
	          if (!instleakseekerconfig.exists()) throw new Exception("Cannot find required configuration file " + instleakseekerfilename);
              System.out.println("instleakseekerconfig="+instleakseekerconfig.getPath()+" instleakseekerfilename="+instleakseekerfilename);
	          instleakseekerconfig.copy(leakseekerconfig);
	        }
        }
        configreader = (new Path(leakseekerfilename)).createReader();
        configfile = InstrumenterConfig.unmarshal(configreader);
        configreader.close();
        LeakseekerConfig leakseekerConfig = configfile.getLeakseekerConfig();
        if (leakseekerConfig != null) {
          lsflagCollections = leakseekerConfig.hasLeakseekerTrackCollections() && leakseekerConfig.getLeakseekerTrackCollections();
          lsflagArrays = leakseekerConfig.hasLeakseekerTrackArrays() &&leakseekerConfig.getLeakseekerTrackArrays();
          lsflagStringBuffers = leakseekerConfig.hasLeakseekerTrackStringbuffers() && leakseekerConfig.getLeakseekerTrackStringbuffers();
          lsflagObjects = leakseekerConfig.hasLeakseekerTrackObjects() && leakseekerConfig.getLeakseekerTrackObjects();
        }
        trace.log(TraceLevel.DIAGNOSTIC, "X Leakseeker CollectionsEnabled=" + lsflagCollections);
        trace.log(TraceLevel.DIAGNOSTIC, "X Leakseeker ArraysEnabled=" + lsflagArrays);
        trace.log(TraceLevel.DIAGNOSTIC, "X Leakseeker StringBuffersEnabled=" + lsflagStringBuffers);
        trace.log(TraceLevel.DIAGNOSTIC, "X Leakseeker ObjectsEnabled=" + lsflagObjects);
      }
    }
    catch (Exception ex) {
      trace.log(TraceLevel.ERROR, this, ex.getMessage(), ex);
      throw ex;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Read contents of specified file line by line
   * 
   * @return StringBuffer structure containing file's filecontent
   * @throws Exception if file fails to read
   */
  public StringBuffer readFileAsText(String filename)
  throws Exception {
    BufferedReader in = null;
    StringBuffer sb = new StringBuffer("");

    try {
      in = new BufferedReader(new Path(filename).createReader());

      //Read filecontent from file into string
      if (in != null) {
        while (in.ready()) {
          String line = in.readLine();
          sb.append(line + NEWLINE);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
    finally{
    	in.close();
    }

    return sb;
  }

  public void replaceSurveyCallerNode(boolean bool)
  throws Exception {
    // Nothing to do if the caller data is already enabled
    if(hscallerflag && bool) { return; }

    int startindex = 0;
    int endindex = 0;
    String buf = filecontentSurveyStringBuffer.toString();
    startindex = buf.indexOf(SURVEY_CALLER_COUNTER_START);
    endindex = buf.indexOf(SURVEY_CALLER_COUNTER_END);
    if ((startindex > 0) && (endindex > startindex)) {
      startindex += SURVEY_CALLER_COUNTER_START.length();
      trace.log(TraceLevel.DIAGNOSTIC, "Replacing " + SURVEY_CALLER_COUNTER_START +
                " value '" + filecontentSurveyStringBuffer.substring(startindex, endindex) + "'");
      filecontentSurveyStringBuffer.replace(startindex, endindex, "" + (bool ? true : false));

      buf = filecontentSurveyStringBuffer.toString();
      startindex = buf.indexOf(SURVEY_CALLER_TIMER_START);
      endindex = buf.indexOf(SURVEY_CALLER_TIMER_END);
      if ((startindex > 0) && (endindex > startindex)) {
        startindex += SURVEY_CALLER_TIMER_START.length();
        trace.log(TraceLevel.DIAGNOSTIC, "Replacing " + SURVEY_CALLER_TIMER_START +
                  " value '" + filecontentSurveyStringBuffer.substring(startindex, endindex) + "'");
        filecontentSurveyStringBuffer.replace(startindex, endindex, "" + (bool ? true : false));
        writeConfigFile(jvmidDir + FILE_SEPARATOR + SURVEY_FILE, filecontentSurveyStringBuffer.toString());
        // Update the flags accordingly, just to be safe
        readInstrumenterConfigFile();
      }
      else {
        throw new Exception("A required element " + SURVEY_CALLER_TIMER_START + " is invalid or missing from Survey.xml");
      }
    }
    else {
      throw new Exception("A required element " + SURVEY_CALLER_COUNTER_START + " is invalid or missing from Survey.xml");
    }
  }

  /**
   * Remove an entry in table file
   * 
   * @throws Exception if file fails to read or write
   */
  public void removeNode(String entry)
  throws Exception {

    int index = filecontent.indexOf(entry);
    String content1, content2;

    if (index >= 0) {
      int indexOfEndTag = filecontent.indexOf(END_CONFIG_TAG, index);
      if (indexOfEndTag >= 0) {
        content1 = filecontent.substring(0, indexOfEndTag);
        content2 = filecontent.substring(indexOfEndTag + END_CONFIG_TAG.length());

        int indexOfStartTag = content1.lastIndexOf(START_CONFIG_TAG);

        if (indexOfStartTag >= 0) {
          content1 = content1.substring(0, indexOfStartTag);

          // Remove the newline charaters from the start and end

          if (content1.endsWith(NEWLINE)) {
            content1 = content1.substring(0, content1.length() - 1);
          }

          if (content2.startsWith(NEWLINE)) {
            content2 = content2.substring(1, content2.length());
          }

          filecontent = content1 + content2;
          writeConfigFile(jvmidDir + FILE_SEPARATOR + INSTR_FILE, filecontent);

          // Update the flags accordingly, just to be safe
          readInstrumenterConfigFile();

        }
      }
    }
  }

  /**
   * Remove all entries in table file that are not inside a comment
   * 
   * @throws Exception if file fails to read or write
   */
  public void removeAllNodes(String entry)
  throws Exception {

    int index = filecontent.indexOf(entry) >= 0 ? filecontent.indexOf(entry) :
                filecontent.indexOf("/" + entry);

    String content1 = null;
    String content2 = null;

    boolean saveNeeded = false;

    while (index >= 0) {
      // Skip entries that are inside a comment
      if (filecontent.substring(0, index).lastIndexOf("<!--") >
      filecontent.substring(0, index).lastIndexOf("-->")) {
        index = index + 1;
        index = filecontent.indexOf(entry, index) >= 0 ? filecontent.indexOf(entry, index) :
                filecontent.indexOf("/" + entry, index);
        continue;
      }

      int indexOfEndTag = filecontent.indexOf(END_CONFIG_TAG, index);
      int nextIndex = index + 1;

      if (indexOfEndTag >= 0) {
        content1 = filecontent.substring(0, indexOfEndTag);
        content2 = filecontent.substring(indexOfEndTag + END_CONFIG_TAG.length());

        int indexOfStartTag = content1.lastIndexOf(START_CONFIG_TAG);

        if (indexOfStartTag >= 0) {
          content1 = content1.substring(0, indexOfStartTag);

        // Remove the newline charaters from the start and end

          if (content1.endsWith(NEWLINE)) {
            content1 = content1.substring(0, content1.length() - 1);
          }

          if (content2.startsWith(NEWLINE)) {
            content2 = content2.substring(1, content2.length());
          }

          filecontent = content1 + content2;

          //reposition index for the next entry which shifts after the above step
          nextIndex = content1.length();
          saveNeeded = true;
        }
      }
      index = filecontent.indexOf(entry, nextIndex) >= 0 ? filecontent.indexOf(entry, nextIndex) :
              filecontent.indexOf("/" + entry, nextIndex);
    }

    if (saveNeeded) {
      writeConfigFile(jvmidDir + FILE_SEPARATOR + INSTR_FILE, filecontent);

      // Update the flags accordingly, just to be safe
      readInstrumenterConfigFile();
    }
  }

  /**
   * Writes content to the given file
   * 
   * @throws Exception if file fails to write
   */
  public void writeConfigFile(String filename, String content)
  throws Exception {
    PrintWriter out = null;

    try {
      out = new PrintWriter(new BufferedWriter(new Path(filename).createWriter()));
      out.print(content);
      out.flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      out.close();
    }
  }

  public String getExpandedFileName(String configpath, String jvm, String config_file)
  {
    HashMap expandermap = new HashMap(2);
    expandermap.put("indepth.j2ee.home", configpath + File.separator + ".." );
    expandermap.put("indepth.j2ee.server.id", jvm);
    expandermap.put("indepth.j2ee.server_id", jvm);
    Path absoluteconfig, instrconfig;
    String fname;

    trace.log(TraceLevel.DIAGNOSTIC,"\ngetExpandedFileName CONFIG="+config_file);

    absoluteconfig = new Path(config_file);
    // First try the name as given, resolved to an absolute path
    absoluteconfig = new Path(absoluteconfig.getAbsolutePath());

    trace.log(TraceLevel.DIAGNOSTIC,"ABSOLUTE_CONFIG="+absoluteconfig.getAbsolutePath());

    if (absoluteconfig.exists())
    {
      trace.log(TraceLevel.DIAGNOSTIC,"Got it "+absoluteconfig.getAbsolutePath());
      return absoluteconfig.getAbsolutePath();
    }

    // Else see if it can be instantiated
    fname = StringUtilities.expand(config_file, expandermap);

    instrconfig = new Path(fname);
    trace.log(TraceLevel.DIAGNOSTIC,"EXPANDED_CONFIG="+fname);
    if (instrconfig.exists())
    {
      trace.log(TraceLevel.DIAGNOSTIC,"Got it "+instrconfig.getAbsolutePath());
      return instrconfig.getAbsolutePath();
    }

    // Else see if file is in instrument directory
    fname = configpath + File.separator +
            File.separator + "instrumenter" + File.separator + config_file;
    instrconfig = new Path(fname);

    trace.log(TraceLevel.DIAGNOSTIC,"INSTR_DIR_CONFIG="+fname);

    if (instrconfig.exists())
    {
      trace.log(TraceLevel.DIAGNOSTIC,"Got it "+instrconfig.getAbsolutePath());
      return instrconfig.getAbsolutePath();
    }

    // Else see if file is in jvmid directory
    fname = configpath + File.separator +
            File.separator + jvm + File.separator + config_file;
    instrconfig = new Path(fname);

    trace.log(TraceLevel.DIAGNOSTIC,"JVM_DIR_CONFIG="+fname);

    if (instrconfig.exists())
    {
      trace.log(TraceLevel.DIAGNOSTIC,"Got it "+instrconfig.getAbsolutePath());
      return instrconfig.getAbsolutePath();
    }

    trace.log(TraceLevel.DIAGNOSTIC,"CANNOT FIND FILE="+config_file);

    return null;
  }

}
