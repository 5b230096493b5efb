/*
 * Serves a support-data request. It reads the whole input as text and picks full mode when the
 * input ends with the FULL mode code. It writes diagnostic files into the relative support/i3fp
 * folder, then answers "Done". doWork runs a fixed sequence: event dump, thread report, Java and
 * OS figures, then dumps of the main and proxy databases. The event and thread steps catch their
 * own failures and write the stack trace into their output file, so later steps still run.
 * RequestMi3InternalSupport overrides doWork and reuses OUTPUT_FOLDER and handleError.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.db.manage.DbDump;
import com.sydalia.infra.eventviewer.EventsDump;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.supportfiles.core.Mode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.memory.ThreadsReporter;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;

public class RequestI3fpInternalSupport implements
		ServerClassInterface {

	public static final String SERVICE_ID = "in-i3fp-support-data";
	protected static final String OUTPUT_FOLDER = "support/i3fp";
	
	public void serverClassFunction(
			ServerClassDataInterface myData) throws Exception {

		EnhancedInputStream sStream = new EnhancedInputStream(myData.getInputStream());
		String strInput = sStream.loadToString();
		// check we get the mode
		boolean bModeFull = false;
		// Only the end of the input is checked. Empty input, or any other ending, keeps the
		// non-full mode.
		if (strInput.trim().endsWith(Mode.FULL.getCode()))
		{
			bModeFull = true;
		}
		
		File ff = new File(OUTPUT_FOLDER);
		// The folder is created before any step writes. The mkdirs result is ignored, and the path
		// is relative to the working directory.
		ff.mkdirs();
		doWork(bModeFull);
		
		String strOutput = "Done";
		// The reply is sent only after doWork returns. An uncaught step failure propagates, and
		// then no "Done" is written.
		myData.getOutputStream().write(strOutput.getBytes("UTF-8"));

	}

	protected void doWork(boolean bModeFull) throws PssInternalException
	{
		MainThread.setMainThread(false);
		getEvents(bModeFull);
		getThreads();
		getJavaOs();
		dumpDb();
	}
	
	
	private void dumpDb()  throws PssInternalException
	{
		// The main dump runs first, then the proxy dump, giving dump_db_main.txt and
		// dump_db_proxy.txt. A failure in either is not caught here.
		dumpDb(true);
		dumpDb(false);
	}

	
	private void dumpDb(boolean bIsMain)  throws PssInternalException
	{
		String strFile = OUTPUT_FOLDER +"/dump_db_";
		if (bIsMain)
		{
			strFile+="main";
		}
		else
		{
			strFile+="proxy";
		}
		strFile+=".txt";
		DbDump dd = new DbDump(bIsMain, strFile);
		dd.dump();

	}
	
	private void getJavaOs()  throws PssInternalException
	{
		// The cast to the com.sun.management variant reaches the swap and physical memory figures.
		// The standard interface does not expose them.
		OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		String strLine = "";
		strLine += "\nOS Version " + os.getVersion();
		strLine += "\nOS Name " + os.getName();
		strLine += "\nCPUs " + os.getAvailableProcessors();
		strLine += "\nMemory swap total " + os.getTotalSwapSpaceSize();
		strLine += "\nMemory swap free " + os.getFreeSwapSpaceSize();
		strLine += "\nMemory physical total " + os.getTotalPhysicalMemorySize();
		strLine += "\nMemory physical free " + os.getFreePhysicalMemorySize();
		strLine += "\nMemory committed virtual " + os.getCommittedVirtualMemorySize();
		
		EnhancedString eStr = new EnhancedString(strLine);
		eStr.saveToFile(OUTPUT_FOLDER + "/psin_java_os.txt");	
	}
	
	/**
	 * Dumps the events only when Focal is installed somewhere in the DB.
	 * 
	 * @param bModeFull
	 * @throws PssInternalException
	 */
	private void getEvents(boolean bModeFull) throws PssInternalException
	{
		// When Focal is not recorded as installed, event collection is skipped and no
		// psin_events.txt is written.
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
		{
			return;
		}
		String strOutput = OUTPUT_FOLDER + "/psin_events.txt";
		EventsDump ed = null;
		try {
			ed = new EventsDump();
			ed.dump(strOutput, bModeFull);
		}
		catch(Exception e)
		{
			handleError(e, strOutput);
		}
	}
	
	private void getThreads() throws PssInternalException
	{
		String strOutput = OUTPUT_FOLDER+"/psin_threads.txt";
		ThreadsReporter tr = null;
		try {
			tr = new ThreadsReporter();
			tr.dump(strOutput);
		}
		catch(Exception e)
		{
			handleError(e, strOutput);
		}
	}
	
	
	/**
	 * Overwrites the step's output file with the stack trace, so the file exists either way. If
	 * that write fails too, both traces go to standard error and nothing is thrown.
	 */
	protected void handleError(Exception e, String strOutput) throws PssInternalException
	{
		try {
			FileOutputStream fos = new FileOutputStream(strOutput);
			PrintStream ps = new PrintStream(fos);
			e.printStackTrace(ps);
			ps.flush();
			fos.flush();
			ps.close();
			fos.close();
		}
		catch(Exception e2)
		{
			e.printStackTrace();
			e2.printStackTrace();
		}
	}

}
