/*
 * Runs and tracks Adaptive Instrumentation for one JVM, identified by its JVM id under a j2ee home
 * directory. Jobs are started and cancelled through static AdaptiveThread calls keyed by that id.
 * Progress goes through an appended status file, AdaptiveRuntimeStatus.xml: the write methods add
 * records, getAdaptiveStatus reads back step records and leaves a read marker, and
 * parseAnalysisUtilitiesResults copies analyzer results into new step records. runAdaptiveAnalysis
 * relies on refreshFilesView to find the newest-listed dated begin and end survey files before
 * loading and analysing them.
 */
package com.sydalia.javaperf.j2c.management.plugin.adaptive;

import com.sydalia.javaperf.heatseeker.analyzer.AnalysisUtilities;
import com.sydalia.javaperf.heatseeker.analyzer.Analyzer;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.heatseeker.model.SliceModelFileStore;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Automation requirements for running Adaptive Instrumentation
 */
public class AdaptiveConfiguration {

   // constants
   private static final Trace trace = Trace.getInstance(AdaptiveConfiguration.class);

   // status and configuration settings
   private String _JVMID=null;
   /**
    * Root for both the survey directory <home>/config/<JVMID> and the status file location.
    */
   private String _j2eeHomeDir=null;

   // survey files
   private File _beginfile = null;
   /**
    * Each date is set together with its file by refreshFilesView, from the date parsed out of the
    * file name.
    */
   private Date _begindate = null;
   private File _endfile = null;
   private Date _enddate = null;

   // default survey collection settings (duration in seconds, budget in percent)
   private int    _collection_duration = 300; //5 mins
   /**
    * Read by runAdaptiveAnalysis as the analyzer's overhead budget percent; the budget given to
    * runAutoAdaptive does not update it.
    */
   private double _overhead_budget = 2;
   /**
    * With the two fields above, this supplies the values for the no-argument makeSettings.
    */
   private boolean _apply_ixp_enabled = false;

   // formatting for the file names and the result messages
   SimpleDateFormat formatter = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
   /**
    * Survey names take the form survey_<MM_dd_yyyy_HH_mm_ss>...begin.ser or ...end.ser; the
    * "survey_" prefix is 7 characters, so date parsing starts at index 7.
    */
   public static final String UNDERSCORE = "_";
   public static final String PREFIX = "survey";
   public static final String EXTENSION = ".ser";
   public static final String NEW = ".new";
   public static final String TYPE_BEGIN = "begin";
   public static final String TYPE_END = "end";

    /**
     * Creates the configuration for the given JVM and j2ee home directory.
     */

    public AdaptiveConfiguration(String JVMID, String j2eeHomeDir) {
        _JVMID = JVMID;
        _j2eeHomeDir = j2eeHomeDir;
        trace.log(TraceLevel.DEBUG,"AdaptiveConfiguration created for " +_JVMID);
    }

    /**
        Getters
     */
    public String getJVMID(){
        return _JVMID;
    }

    /**
     * No thread reference is kept here; the state is looked up by JVM id on each call.
     */
    public boolean isAdaptiveThreadRunning() {
        return AdaptiveThread.isAdaptiveThreadRunning(_JVMID);
    }

    /**
     * The duration arrives in minutes and is passed on in seconds, so 5 becomes 300. The thread
     * gets the negated collect flag, so it is true when existing surveys are to be reused.
     */
    public void runAutoAdaptive(boolean collect_new_survey, int duration, double budget, boolean applyIXP) throws Exception {
        // duration is given in minutes, the thread expects seconds
        duration = duration * 60;

        trace.log(TraceLevel.DEBUG,"Initializing Adaptive Instrumentation for " + _JVMID);
        // The logged and passed flag is the applyIXP argument.
        trace.log(TraceLevel.DEBUG,"OVERHEAD % " + budget
                        + ", DURATION " + duration + ", APPLY_IXP " + applyIXP);

        // start the adaptive thread for this JVM
        AdaptiveThread.createAdaptiveThread("runAutoAdaptive", _JVMID, budget, duration,
                            !collect_new_survey, applyIXP).start();
    }

    /**
     * Rebuilds the caller's message list from step records and appends the last step and total to
     * stepCountContainer. A marker record is written at the end of each successful read, and
     * meeting that marker clears the list. Each call therefore reports only the records written
     * after the previous call's marker.
     */
    public boolean getAdaptiveStatus(List messages, List stepCountContainer) throws Exception {

        String line = "";
        int lineNum = 0;
        int stepCount = 0;
        int totalSteps = 0;
        BufferedReader br = null;

        // open the file
        File statusfile = getAdaptiveStatusFile();
        if (statusfile.exists()) {

            try {
                // Open for reading
                br = new BufferedReader(new FileReader(statusfile));

                while (br.ready()) {
                    line = br.readLine(); lineNum++;

                    // parse for msgs
                    if (line.indexOf("v9.0-format: ") >=0) {

                        // only parse records that have a step count indicator
                        int startIndex = line.indexOf("v9.0-format: step:") + "v9.0-format: step:".length();
                        // For a record such as "v9.0-format: step:3/7 msg:...", the text between
                        // "step:" and " msg:" is "3/7". The guard skips lines where " msg:" is
                        // missing (index -1) or comes before the step text.
                        int endIndex = line.indexOf(" msg:");

                        if (startIndex < endIndex) {
                            String[] steps = line.substring(startIndex,endIndex).split("/");
                            // A non-numeric count or a missing "/" throws, and the catch below is
                            // reached. The rest of the file and the marker write are then skipped,
                            // and the counts keep their last parsed values.
                            stepCount = Integer.parseInt(steps[0]);
                            totalSteps = Integer.parseInt(steps[1]);

                            // AdaptiveMsg parses the raw line; its text field is compared with the
                            // marker text below.
                            AdaptiveMsg msg = new AdaptiveMsg(line);
                            // resets message each new read -- keeps from repeating
                            if (msg.text.equals("Last read position from getAdaptiveStatus")) {
                                // This also drops anything the caller had put in the list before
                                // the call.
                                messages.clear();
                            }
                            // The whole raw record line is stored, not just its message text.
                            if (msg.toDisplay()) {
                                messages.add(line);

                            }
                        }
                    }
                }

                // marker for the next read
                writeAdaptiveRuntimeStatusMessage(
                     new AdaptiveMsg(1,0,"Last read position from getAdaptiveStatus"),
                     stepCount,totalSteps);

            }
            catch (Exception ignore) {
               // A read failure is logged only at debug level, and the method still reports counts
               // and thread state.
               trace.log(TraceLevel.DEBUG,"getAdaptiveStatus: " + ignore);
            }
            finally {
                try {
                    // The close happens even after a failure, and its own errors are ignored.
                    if (br != null) { br.close(); }
                }
                catch (Throwable ignore) {}
            }

            // Both values are appended only when the file exists, zeros if no record parsed. A
            // reused list grows on each call, so callers should read the last two entries or pass
            // an empty list.
            stepCountContainer.add(new Integer(stepCount));
            stepCountContainer.add(new Integer(totalSteps));
        }

       // This is returned whether or not a status file was found.
       return isAdaptiveThreadRunning();
    }

    //Cancels the running adaptive job for this JVM
    public void cancelAutoAdaptive() throws Exception {
        trace.log(TraceLevel.DEBUG,"Cancelling Adaptive Instrumentation for " + _JVMID);
        // The thread is cancelled by JVM id; the status file is left as it is.
        AdaptiveThread.cancelAdaptiveThread(_JVMID);
    }

    /**
     * The result of delete is not checked here; deleteRuntimeStatusFile reports it.
     */
    public void resetStatus() throws Exception {
        File jvmstatusfile = getAdaptiveStatusFile();
        jvmstatusfile.delete();
    }

    /**
     * Clears the file references and rescans the JVM directory. If several names match, the last
     * one in listFiles order wins, and that order is not specified by File.
     */
    public void refreshFilesView()
    {
        _beginfile = null;
        _endfile = null;

        //produces this path <j2eeHomeDir>/config/<JVMID>
        File jvmdir = new File(new File(_j2eeHomeDir,"config"),_JVMID);
        trace.log(TraceLevel.DEBUG,jvmdir.getAbsolutePath());

        // The fallback is relative, so it resolves against the process working directory.
        if (!jvmdir.exists()) {
           //falls back to this relative path
           //  ../dist/products/j2ee/config/JVMID
            jvmdir = new Path("../dist/products/j2ee/config", _JVMID);
            trace.log(TraceLevel.DEBUG,jvmdir.getAbsolutePath());
        }

        // now retrieve the files needed for Heatseeker
        File[] files = jvmdir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // both files null.
        if (files != null) {

            for (int i=0; i<files.length; i++) {
                Date d;
                trace.log(TraceLevel.DEBUG,files[i].getName());

                // Both checks run on each name, and at most one can match because the suffixes
                // differ.
                d = isSurveyBeginFile(files[i].getName());
                if (d != null) {
                    _beginfile = files[i];
                    _begindate = d;
                }

                d = isSurveyEndFile(files[i].getName());
                if (d != null) {
                    _endfile = files[i];
                    _enddate = d;
                }

            }
        }

    }

    /**
     * Rescans the directory on each call, so newly written surveys are seen.
     */
    public boolean doSurveyFilesExist() {
        refreshFilesView();
        return ( _beginfile != null && _endfile != null );
    }

//identifies _begin.ser file
    public Date isSurveyBeginFile(String filename) {

        try {
            // The name must end in "begin.ser"; because that is 9 characters, the substring below
            // cannot go out of range.
            if (!filename.endsWith(TYPE_BEGIN+EXTENSION)) {
                return null;
            }
            int pos = (PREFIX + UNDERSCORE).length();
            trace.log(TraceLevel.DEBUG,"ParsePosition (" + pos + ") :" + filename.substring(pos,filename.length()));
            // parse(String, ParsePosition) returns null instead of throwing when no date is found
            // at index 7. Text after the date, such as the "_begin.ser" suffix, is ignored.
            ParsePosition ppos = new ParsePosition( (PREFIX + UNDERSCORE).length() );
            Date filedate = formatter.parse( filename, ppos );
            return filedate;
        }
        catch (Throwable t) {
            // Any failure means the file is treated as not a begin survey.
            return null;
        }
    }

// identifies _end.ser file
    public Date isSurveyEndFile(String filename) {

        try {
            // Same date parsing as for begin files; the shortest accepted name, "end.ser", still
            // allows substring(7, 7).
            if (!filename.endsWith(TYPE_END+EXTENSION)) {
                return null;
            }
            int pos = (PREFIX + UNDERSCORE).length();
            trace.log(TraceLevel.DEBUG,"ParsePosition (" + pos + ") :" + filename.substring(pos,filename.length()));
            ParsePosition ppos = new ParsePosition( (PREFIX + UNDERSCORE).length() );
            Date filedate = formatter.parse( filename, ppos );
            return filedate;
        }
        catch (Throwable t) {
            // Any failure means the file is treated as not an end survey.
            return null;
        }
    }

    // uses the JVM's own config directory if it exists, otherwise the shared config directory

    public File getAdaptiveStatusFile(){

        // Recomputed on each call, so reads and writes follow whichever directory exists at that
        // moment.
        File configDir = new File(new File(_j2eeHomeDir,"config"),_JVMID);

        if (!configDir.exists()) {
            // Unlike refreshFilesView, the fallback here is the shared <home>/config directory,
            // not the relative dist path.
            configDir = new File(_j2eeHomeDir,"config");
        }

        return new File(configDir,"AdaptiveRuntimeStatus.xml");
    }

    //Constructs an XML like doc for storing configuration state of the collection
    String makeSettings() {
        // Serialises the current field values, which start at budget 2, duration 300 and apply-ixp
        // false.
        return makeSettings(_overhead_budget,_collection_duration,_apply_ixp_enabled);
    }
    /**
     * A budget of 2 is appended as a double, giving "<overhead_budget>2.0</overhead_budget>".
     */
    String makeSettings(double budget, int duration, boolean apply_ixp) {
        String settings =
        new StringBuffer("\n").
            append("<overhead_budget>").append(budget).
            append("</overhead_budget>\n").
            append("<collection_duration>").append(duration).
            append("</collection_duration>\n").
            append("<apply_ixp_enabled>").append(apply_ixp).
            append("</apply_ixp_enabled>\n").toString();
        trace.log(TraceLevel.DEBUG,"makeSettings created " + settings);

        return settings;
    }



    /**
     *  This method just runs the Policies. The FS has the previously saved Adaptive Survey data
    *                (begin and end survey files)
    */
    public void runAdaptiveAnalysis(String j2eeHomeDir, int stepCount, int totalSteps) throws Exception {

        // If either survey file is missing, _endfile or _beginfile is null. The resulting
        // NullPointerException is logged by the catch below and rethrown.
        try {
            refreshFilesView(); // locates the begin and end survey files

            // All output files go in the end survey's directory.
            String destDir = _endfile.getParentFile().getAbsolutePath();
            Path beginPath = new Path(_beginfile);
            Path endPath   = new Path(_endfile);

            // load both surveys and use the begin survey as the base model
            SliceModel beginSlice = (new SliceModelFileStore(beginPath)).loadSliceModel(false);
            SliceModel endSlice = (new SliceModelFileStore(endPath)).loadSliceModel(false);

            // The end survey is the model handed to the analyzer, with the begin survey attached
            // as its base model.
            SliceModel sliceModel = endSlice;
            sliceModel.setBaseModel(beginSlice);

            // output files go next to the survey files
            String log_filename = destDir + File.separatorChar + "Heatseeker.analysis.csv";
            String xml_filename = destDir + File.separatorChar + "Heatseeker.new.xml";
            // This can be a different file from getAdaptiveStatusFile() when the surveys came from
            // the relative fallback directory. parseAnalysisUtilitiesResults reads only the
            // latter.
            String status_filename = destDir + File.separatorChar + "AdaptiveRuntimeStatus.xml";

            AnalysisUtilities.setInputOverheadBudgetPct(_overhead_budget);
            System.out.println("INPUT setOverheadBudgetPct = " + AnalysisUtilities.getInputOverheadBudgetPct());

            // Uses the j2eeHomeDir parameter, not the field given to the constructor.
            AnalysisUtilities.setDefaultDir(
            		new StringBuffer().append(j2eeHomeDir).append(File.separatorChar).append("config").toString());
            
            // The end file name is passed before the begin file name.
            Analyzer analyzer = new Analyzer(sliceModel.getClassModels(),
                                             new Path(log_filename),
                                             new Path(xml_filename),
                                             new Path(status_filename),
                                             endPath.getName(),
                                             beginPath.getName());

             // The analyzer runs on this thread, so the status file holds its output before it is
             // parsed below.
             analyzer.run_and_return();

             parseAnalysisUtilitiesResults(stepCount,totalSteps);

        }
        catch(Exception e) {
           // The error is logged and printed, then rethrown so the caller sees the failure.
           trace.log(TraceLevel.ERROR,
                             "An error occured running the Adaptive Instrumentation Policies: " + e.toString());
            e.printStackTrace();
            throw e;
        }
        catch(OutOfMemoryError e) {
           // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
           // logged before being rethrown.
           trace.log(TraceLevel.ERROR,
                             "An error occured running the Adaptive Instrumentation Policies: " + e.toString());
            e.printStackTrace();
            throw e;

        }
    }

    /**
     * Skips to the "Beginning ..." line and copies result messages from status-item lines until
     * the "Done ..." line. Each result is written back as a step record with the given counts, and
     * the total count is held back to be written last.
     */
    public void parseAnalysisUtilitiesResults(int stepCount, int totalSteps) throws Exception {

         String line = "";
         BufferedReader br = null;

         // This one message object is reused for each result; only its text changes.
         AdaptiveMsg infoMsg = new AdaptiveMsg(2,1,100,"");
         AdaptiveMsg totalMsg = null;

         // open the file
         File statusfile = getAdaptiveStatusFile();
         if (statusfile.exists()) {

             try {
                 // Open for reading
                 br = new BufferedReader(new FileReader(statusfile));

                 // Move to last written point
                 while (br.ready()) {
                     line = br.readLine();
                     // If this line never appears, the first loop consumes the whole file and the
                     // second loop does nothing.
                     if (line.indexOf("Beginning Adaptive Instrumentation Analysis") >= 0) {
                        break;
                     }
                 }

                 // Read from last written point in status file
                 while (br.ready()) {
                     // The test uses the line read on the previous pass, so the "Done" line is
                     // itself read before the loop stops.
                     if (line.indexOf("Done Running Adaptive Instrumentation Analysis") >= 0) {
                        // stop at the end of the analysis output
                        break;
                     }

                     line = br.readLine();

                     // For "<status-item>...<message>Instrumented 12 methods</message>", the
                     // message text is "Instrumented 12 methods".
                     if (line.indexOf("<status-item>") >=0 && line.indexOf("<message>") >= 0) {

                         int startMsgIndex = line.indexOf("<message>") + "<message>".length();
                         int endMsgIndex = line.indexOf("</message>");

                         if (startMsgIndex < endMsgIndex) {
                             String msg = line.substring(startMsgIndex,endMsgIndex);

                             if (isResultMsg(msg)) {

                                 infoMsg.text = line.substring(startMsgIndex,endMsgIndex);

                                 //Log only Total Instrumented Method Count at the end of the loop
                                 if (msg.indexOf( "Total Instrumented Method Count") >= 0) {
                                    // Only the last total line survives. continue skips the
                                    // immediate write, and the total is written once after the
                                    // loop.
                                    totalMsg = new AdaptiveMsg(2,1,100,"");
                                    totalMsg.text = infoMsg.text;
                                    continue;
                                 }

                                 // Each call appends one record to the same status file this
                                 // method is reading.
                                 writeAdaptiveRuntimeStatusMessage(infoMsg,stepCount,totalSteps);
                             }
                        }
                     }
                 }

                 // log the last message -- the Totals
                 if (totalMsg != null) { writeAdaptiveRuntimeStatusMessage(totalMsg,stepCount,totalSteps);}

             }
             catch (Exception ignore) {
               // Parse failures are logged at debug level and not passed on.
               trace.log(TraceLevel.DEBUG,"parseAnalysisResults: " + ignore);
              }
             finally {
                 try {
                     if (br != null) { br.close(); }
                 }
                 catch (Throwable ignore) {
                 }
              }
          }


    }

    /**
     * Matches any message containing one of the words with its trailing space. "Total Instrumented
     * Method Count" also matches through "Instrumented ".
     */
    private boolean isResultMsg(String msg) {
        String[] resultMsgTokens = {"Instrumented ","Disabled ","Ignored " };
        for (int i=0; i<resultMsgTokens.length; i++) {
            if (msg.indexOf(resultMsgTokens[i])>=0) return true;
        }
        return false;
    }

    /**
     * Attempts to remove the auto adaptive job's runtime status file
     * @return true if the file is deleted. false if the file still exists after trying to delete
     */
    protected boolean deleteRuntimeStatusFile() {

          // The method returns true when no status file exists.
          boolean status = true;
          trace.log(TraceLevel.DEBUG,"Adaptive Instrumentation Removing Status File");
          //  remove any already existing status file
          File statusFile = getAdaptiveStatusFile();
          if (statusFile.exists()) {
             // delete returns false when the file cannot be removed, and that is reported to the
             // caller.
             if (!statusFile.delete())  // delete may fail (e.g. file is open)
             {
                 status=false;
             }
          }
          return status;
    }


    /**
     * Appends a tagged status record to the Adaptive Runtime status file
     */
    public void writeAdaptiveRuntimeStatusMessage( String msg,
                                                   String statustag,
                                                   boolean header,
                                                   int stepCount, int totalSteps )
    {
        // Appends one tagged line, for example "<status-item>          <!-- date --> <timestamp>
        // ms </timestamp>msg<current-step> 3 </current-step> <total-steps> 7
        // </total-steps></status-item>". It has no "v9.0-format: " prefix, so getAdaptiveStatus
        // skips it unless msg itself contains that text.
        File statusFile = getAdaptiveStatusFile();
        try
        {

            StringBuffer sb = new StringBuffer();
            // The second argument opens the file in append mode, and the file is created if it is
            // absent.
            FileWriter writer = new FileWriter(statusFile.getAbsolutePath(),true);

            sb.append("<").append(statustag).append(">");
            // Only status-item records get the ten-space padding.
            if ("status-item".equals(statustag)) {
               sb.append("          ");
            }

            sb.append("<!-- ").append(new Date().toString()).append(" --> ");
            sb.append("<timestamp> ").append(System.currentTimeMillis()).append(" ");
            sb.append("</timestamp>");
            // The header element is added only when requested.
            if (header) {
               sb.append("<header>").append("true").append("</header>");
            }

            sb.append(msg);
            sb.append("<current-step>").append(" ").append(stepCount).append(" ").append("</current-step>").append(" ");
            sb.append("<total-steps>").append(" ").append(totalSteps).append(" ").append("</total-steps>");
            sb.append("</").append(statustag).append(">\n");
            writer.write(sb.toString());
            writer.close();

        }
        catch (IOException ioe)
        {
            trace.log(TraceLevel.ERROR, "Auto Adaptive cannot open file " +
                        statusFile.getAbsolutePath() + " to write message " + msg, ioe);
        }
    }

    //  Appends a v9.0-format step record for the given message
    public void writeAdaptiveRuntimeStatusMessage( AdaptiveMsg msg,
                                                   int stepCount, int totalSteps )
    {
        // Writes exactly the "step:<n>/<total> msg:" layout that getAdaptiveStatus parses. The
        // message part is whatever AdaptiveMsg's string form is.
        File statusFile = getAdaptiveStatusFile();
        try
        {
            FileWriter writer = new FileWriter(statusFile.getAbsolutePath(),true);
            writer.write(new StringBuffer().append("v9.0-format: ")
                                           .append("step:").append(stepCount).append("/").append(totalSteps)
                                           .append(" msg:").append(msg).toString());
            // The platform separator is used; readLine accepts \n, \r\n or \r.
            writer.write(System.getProperty("line.separator"));
            writer.close();

        }
        catch (IOException ioe)
        {
            // A write failure is logged as an error and not passed on, so the caller cannot tell
            // the record was lost.
            trace.log(TraceLevel.ERROR, "Auto Adaptive cannot open file " +
                        statusFile.getAbsolutePath() + " to write message " + msg, ioe);
        }
    }

}
