/*
 * Compares two loaded slice models and runs the analysis on them. main takes the first
 * command-line argument as the end slice file and the second as the begin slice file. It copies
 * any bootstrap properties that are set into the static settings of AnalysisUtilities and writes a
 * loading message to the status file. It then loads both slices, makes the begin slice the base of
 * the end slice, and runs the analysis on the calling thread through run_and_return. run()
 * performs the same analysis as a Thread body. All settings live in AnalysisUtilities statics,
 * which the constructor and both run methods also change.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.heatseeker.model.SliceModelFileStore;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedWriter;
import java.util.Collection;

public class Analyzer extends Thread {

	/**
	 * One logger shared by static main and the instance methods; its enabled levels also raise the
	 * verbosity flags in run and run_and_return.
	 */
	private static Trace trace = Trace.getInstance(Analyzer.class);

	/**
	 * Class models of the end slice, handed unchanged to AnalysisUtilities.analyze.
	 */
	Collection classModel;
	Path log;
	/**
	 * Output path; its parent directory becomes the static default directory in the constructor.
	 */
	Path heatseekerxml;
	Path minimumoverhead;
	Path rtstatus;
	/**
	 * Only the file names of the slice paths, not full paths; in main they come from
	 * Path.getName().
	 */
	String endfile;
	String beginfile;

	public static void main(String[] args)  {
		try {
			ConfigManager.initializeStandAloneConfiguration();
			String endslice = null;
			String beginslice = null;
			// A null argument array is treated the same as an empty one.
			int numargs = (args != null) ? args.length : 0;
			for (int i=0 ; i<numargs; i++) {
				String arg = args[i];
				trace.log(TraceLevel.INFO,"ARGUMENT = " + arg);
				// Arguments fill the end slice first and then the begin slice; any further
				// arguments are only logged. For example "a b c" gives endslice=a and
				// beginslice=b, and c is ignored.
				if(endslice == null) {
					endslice = arg;
					trace.log(TraceLevel.INFO,"INPUT EndSlice = " + endslice);
				}
				 else if(beginslice == null) {
						beginslice = arg;
						trace.log(TraceLevel.INFO,"INPUT BeginSlice = " + beginslice);
				 }
			}

			// Each property is applied only when it is present, so an absent key leaves the
			// current AnalysisUtilities value in place. A non-numeric budget or percentage value
			// makes parseInt or parseDouble throw, which ends in exit code 1.
			if (BootstrapProperties.getInstance().getProperty("enableanalysis") != null) {
				AnalysisUtilities.setEnableAnalysis(BootstrapProperties.getInstance().getProperty("enableanalysis"));
				trace.log(TraceLevel.INFO,"INPUT setEnableAnalysis = " + AnalysisUtilities.isAnalysisEnabled());
			}

			if (BootstrapProperties.getInstance().getProperty("budget") != null) {
				AnalysisUtilities.setInvocationBudget(Integer.parseInt(BootstrapProperties.getInstance().getProperty("budget")));
				trace.log(TraceLevel.INFO,"INPUT setInvocationBudget = " + AnalysisUtilities.getInvocationBudget());
			}

			if (BootstrapProperties.getInstance().getProperty("enablebudget") != null) {
				AnalysisUtilities.setEnableBudget(BootstrapProperties.getInstance().getProperty("enablebudget"));
				trace.log(TraceLevel.INFO,"INPUT setEnableBudget = " + AnalysisUtilities.getEnableBudget());
			}

			if (BootstrapProperties.getInstance().getProperty("useinvocationbudget") != null) {
				AnalysisUtilities.setUseInvocationBudget(BootstrapProperties.getInstance().getProperty("useinvocationbudget"));
				trace.log(TraceLevel.INFO,"INPUT setUseInvocationBudget = " + AnalysisUtilities.getUseInvocationBudget());
			}

			if (BootstrapProperties.getInstance().getProperty("overheadbudgetpct") != null) {
				AnalysisUtilities.setInputOverheadBudgetPct(Double.parseDouble(BootstrapProperties.getInstance().getProperty("overheadbudgetpct")));
				trace.log(TraceLevel.INFO,"INPUT setOverheadBudgetPct = " + AnalysisUtilities.getInputOverheadBudgetPct());			
			}

			if (BootstrapProperties.getInstance().getProperty("topncutoffpct") != null) {
				AnalysisUtilities.setTopNCutOffPct(Integer.parseInt(BootstrapProperties.getInstance().getProperty("topncutoffpct")));
				trace.log(TraceLevel.INFO,"INPUT setTopNCutOffPct = " + AnalysisUtilities.getTopNCutOffPct());
			}

			if (BootstrapProperties.getInstance().getProperty("budgetcutoffpct") != null) {
				AnalysisUtilities.setBudgetCutOffPct(Integer.parseInt(BootstrapProperties.getInstance().getProperty("budgetcutoffpct")));
				trace.log(TraceLevel.INFO,"INPUT setBudgetCutOffPct = " + AnalysisUtilities.getBudgetCutOffPct());
			}

			if (BootstrapProperties.getInstance().getProperty("excludework") != null) {
				AnalysisUtilities.setWorkTimeExcludeList(BootstrapProperties.getInstance().getProperty("excludework"));
				trace.log(TraceLevel.INFO,"INPUT setWorkTimeExcludeList = " + AnalysisUtilities.getWorkTimeExcludeList());
			}

			if (BootstrapProperties.getInstance().getProperty("excludefrombudget") != null) {
				AnalysisUtilities.setBudgetExcludeList(BootstrapProperties.getInstance().getProperty("excludefrombudget"));
				trace.log(TraceLevel.INFO,"INPUT setBudgetExcludeList = " + AnalysisUtilities.getBudgetExcludeList());
			}

			if (BootstrapProperties.getInstance().getProperty("includesrroot") != null) {
				AnalysisUtilities.setSRRootIncludeList(BootstrapProperties.getInstance().getProperty("includesrroot"));
				trace.log(TraceLevel.INFO,"INPUT setSRRootIncludeList = " + AnalysisUtilities.getSRRootIncludeList());
			}

			if (BootstrapProperties.getInstance().getProperty("beginslice") != null) {
				AnalysisUtilities.setBeginSlice(BootstrapProperties.getInstance().getProperty("beginslice"));
				trace.log(TraceLevel.INFO,"INPUT setBeginSlice = " + AnalysisUtilities.getBeginSlice());
			}

			if (BootstrapProperties.getInstance().getProperty("defaultdir") != null) {
				AnalysisUtilities.setDefaultDir(BootstrapProperties.getInstance().getProperty("defaultdir"));
				trace.log(TraceLevel.INFO,"INPUT setDefaultDir = " + AnalysisUtilities.getDefaultDir());
			}

			// This also sets the default directory and runs after the defaultdir check, so it wins
			// when both properties are set.
			if (BootstrapProperties.getInstance().getProperty("indepth.j2ee.server") != null) {
				AnalysisUtilities.setDefaultDir(BootstrapProperties.getInstance().getProperty("indepth.j2ee.server"));
				trace.log(TraceLevel.INFO,"INPUT setDefaultDir = " + AnalysisUtilities.getDefaultDir());
			}

			if (BootstrapProperties.getInstance().getProperty("showcalldata") != null) {
				AnalysisUtilities.setShowCallData(BootstrapProperties.getInstance().getProperty("showcalldata"));
				trace.log(TraceLevel.INFO,"INPUT setShowCallData = " + AnalysisUtilities.getShowCallData());
			}

			// Boolean.valueOf yields true only for "true" in any letter case, and false for a
			// missing key. Unlike the properties above, these three flags are always written.
			boolean extremelyverbose = Boolean.valueOf(BootstrapProperties.getInstance().getProperty("indepth.j2ee.extremely.verbose")).booleanValue();
			boolean veryverbose = Boolean.valueOf(BootstrapProperties.getInstance().getProperty("indepth.j2ee.very.verbose")).booleanValue();
			boolean verbose = Boolean.valueOf(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")).booleanValue();

			AnalysisUtilities.setExtremelyVerbose(extremelyverbose);
			AnalysisUtilities.setVeryVerbose(veryverbose);
			AnalysisUtilities.setVerbose(verbose);

			trace.log(TraceLevel.INFO,"DEFAULT DATA DIR = " + AnalysisUtilities.getDefaultDir());

			String log_filename = null;
			String xml_filename = null;
			String status_filename = null;

			// Without a default directory, the output names are prefixed with the end slice path.
			// For example, endslice "run2" gives "run2.Heatseeker.xml". With a directory, fixed
			// names are used inside it, and the XML output is named Heatseeker.new.xml.
			if (AnalysisUtilities.getDefaultDir() == null) {
				log_filename = endslice + ".Heatseeker.analysis.csv";
				xml_filename = endslice + ".Heatseeker.xml";
				status_filename = endslice + ".AdaptiveRuntimeStatus.xml";

			} else {
				log_filename = AnalysisUtilities.getDefaultDir() + Path.separator +  "Heatseeker.analysis.csv";
				xml_filename = AnalysisUtilities.getDefaultDir() + Path.separator +  "Heatseeker.new.xml";
				status_filename = AnalysisUtilities.getDefaultDir() + Path.separator +  "AdaptiveRuntimeStatus.xml";
			}

			// The status file is written and closed before either slice is loaded, so it holds the
			// loading message while the models load.
			BufferedWriter status_writer = new BufferedWriter(new Path(status_filename).createWriter(true));
			AnalysisUtilities.writeStatusMsg(status_writer, "Adaptive Instrumentation Now Loading Data Files");
			AnalysisUtilities.writeLocalizedStatusMsg(status_writer, "begin_adaptive_loading_files");
			status_writer.close();

			Path endPath = new Path(endslice);
			Path beginPath = new Path(beginslice);
			SliceModel endSlice = loadSliceModel(endPath);
			SliceModel beginSlice = loadSliceModel(beginPath);
			// The end slice is the model that is analysed; the begin slice is attached only as its
			// base model.
			SliceModel sliceModel = endSlice;
			sliceModel.setBaseModel(beginSlice);
			// The constructor is given the XML path, so it resets the default directory to that
			// file's parent.
			Analyzer analyzer = new Analyzer(sliceModel.getClassModels(), new Path(log_filename), new Path(xml_filename), new Path(status_filename), endPath.getName(), beginPath.getName());
			analyzer.run_and_return();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Opens a file store on the given path and loads its model, passing false as the load flag.
	 */
	private static SliceModel loadSliceModel(Path slicePath) throws Exception {
		SliceModelFileStore sliceStore = new SliceModelFileStore(slicePath);
		return sliceStore.loadSliceModel(false);
	}

	/**
	 * Stores the inputs and overwrites the global default directory with the parent of
	 * heatseekerxml when it has one. This affects every later AnalysisUtilities call, not just
	 * this instance.
	 */
	public Analyzer(Collection classModel, Path log, Path heatseekerxml, Path rtstatus, String endfile, String beginfile) {

		this.classModel = classModel;
		this.log = log;
		this.heatseekerxml = heatseekerxml;
		this.rtstatus = rtstatus;
		this.endfile = endfile;
		this.beginfile = beginfile;

		if (heatseekerxml.getParent() != null) {
			AnalysisUtilities.setDefaultDir(heatseekerxml.getParent());
		}

		trace.log(TraceLevel.INFO,"DEFAULT DATA DIR = " + AnalysisUtilities.getDefaultDir());		
	}


	/**
	 * Thread body: all Throwables are printed and swallowed, so a caller using start() sees no
	 * failure.
	 */
	public void run() {
		try {
			// The trace levels map to the analysis flags as VERBOSE to extremely verbose, DEBUG to
			// very verbose, and INFO to verbose. Flags are only ever raised here, never cleared.
			if (!AnalysisUtilities.isExtremelyVerbose() && trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
				AnalysisUtilities.setExtremelyVerbose(true);
			}

			trace.log(TraceLevel.VERBOSE,"EXTREMELY VERBOSE = VERBOSE = " + AnalysisUtilities.isExtremelyVerbose());	

			if (!AnalysisUtilities.isVeryVerbose() && trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				AnalysisUtilities.setVeryVerbose(true);
			}

			trace.log(TraceLevel.DEBUG,"VERY VERBOSE = DEBUG =" + AnalysisUtilities.isVeryVerbose());

			if (!AnalysisUtilities.isVerbose() && trace.isTraceLevelEnabled(TraceLevel.INFO)) {
				AnalysisUtilities.setVerbose(true);
			}

			trace.log(TraceLevel.INFO,"Adaptive Instrumentation run args verbose=" + AnalysisUtilities.isVerbose() + " Log=" + log + " Config=" + heatseekerxml + " Status=" + rtstatus + " " + endfile + " " + beginfile);		
			AnalysisUtilities.analyze(classModel, log, heatseekerxml, rtstatus, endfile, beginfile);

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Same steps as run(), but on the caller's thread, and any exception from analyze propagates
	 * to the caller.
	 */
	public void run_and_return() throws Exception {


		if (!AnalysisUtilities.isExtremelyVerbose() && trace.isTraceLevelEnabled((TraceLevel.VERBOSE))) {
			AnalysisUtilities.setExtremelyVerbose(true);
		}
		trace.log(TraceLevel.VERBOSE,"EXTREMELY VERBOSE = VERBOSE = " + AnalysisUtilities.isExtremelyVerbose());

		if (!AnalysisUtilities.isVeryVerbose() && trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			AnalysisUtilities.setVeryVerbose(true);
		}
		trace.log(TraceLevel.DEBUG,"VERY VERBOSE = DEBUG= " + AnalysisUtilities.isVeryVerbose());

		if (!AnalysisUtilities.isVerbose() && trace.isTraceLevelEnabled(TraceLevel.INFO)) {
			AnalysisUtilities.setVerbose(true);
		}

		trace.log(TraceLevel.INFO,"Adaptive Instrumentation run_and_return output xml=" + heatseekerxml + " " + endfile + " " + beginfile);

		AnalysisUtilities.analyze(classModel, log, heatseekerxml, rtstatus, endfile, beginfile);
	}

}
