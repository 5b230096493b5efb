/*
 * Command-line tool that reads install parameters (sid, server host, OS flavor) into static
 * fields, then runs one operation chosen by the first argument. STATUS, START-STATUS and
 * STOP-STATUS send an empty request to the focal-point status service on the PW port. LOG prints a
 * log listing, and SUPPORT zips logs and data files through an external zip command. Results go to
 * standard output as "+ SUCCESS"/"+ FAIL" followed by "+ START"/"+ STOP", and SUPPORT adds the
 * archive path. The parameters must be loaded before the switch, because SUPPORT builds its paths
 * and command from them.
 */
package com.sydalia.pw.manager;

import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Manager {
    /**
     * Number of START-STATUS probes; with a 3-second sleep before each, the wait lasts about 60
     * seconds before failure is reported.
     */
    private static final int NUM_OF_TRIES = 20;

    /**
     * Keys looked up in the map returned by InstallParamsManager.getParams().
     */
    private static final String SID = "sid";

    private static final String HOST = "pw_server";

    private static final String OS = "os_flavor";

    private static final String ZIP_PATH_PREFIX = " support/pspw_fp";

    private static final String ZIP_PATH_PREFIX_W = " support\\pspw_fp";

    private static final String ZIP_FILE_SUFFIX = "_support.zip  ";

    private static final String ZIP_COMMAND = " infra/utils/zip -R ";

    private static final String ZIP_COMMAND_W = " infra\\utils\\zip -R ";

    private static final String FILE_DELIMETER = " ";

    private static final String ZIP_OUTPUT_LOG = " >>logs/pspw_support.log";

    private static final String ZIP_OUTPUT_LOG_W = " >>logs\\pspw_support.log";

    /**
     * Date stamp in the support archive name, for example yyMMdd gives six digits such as year 24,
     * month 01, day 05.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");

    private static String sid = null;

    private static String host = null;

    private static String os = null;

    public static void main(String[] args) {
	// The operation name is compared case-insensitively below, so "status" and "STATUS" behave the
	// same.
	String operation = args[0];

	// get sid from InstallParamsManager
	try {

	    InstallParamsManager ipm = new InstallParamsManager();
	    HashMap<String, String> params = ipm.getParams();
	    sid = params.get(SID);
	    host = params.get(HOST);
	    os = params.get(OS);
	    if (sid == null) {
		System.out.println("could not get sid  info from input parameters");
	    }
	    if (host == null) {
		System.out.println("could not get host  info from input parameters");
	    }
	    if (os == null) {
		System.out.println("could not get os  info from input parameters");
	    }
	} catch (PssInternalException e) {
	    System.out.println("unexpected exception while getting the sid parameter " + e.getMessage());
	}

	// check if the focal point is alive
	if (operation.equalsIgnoreCase("STATUS")) {
	    PortsData pd = new PortsData();
	    try {

		// The probe port comes from the product port table under the key "PW".
		int PWport = pd.getProductPort("PW");

		ClientRequestor requestor = new ClientRequestor("pw-focal-status", SiteConfigParms
			.getLocalBindAddress(), PWport);
		ClientData data;
		// An empty request only checks for a reply, and any exception from sendAndReceive counts
		// as no running focal point.
		data = new ClientData(null, null);
		requestor.sendAndReceive(data);
		System.out.println("+ SUCCESS");
		System.out.println("+ START");

	    } catch (Exception e) {
		// STATUS reports SUCCESS either way; the second line tells whether the focal point is up
		// (START) or down (STOP).
		System.out.println("+ SUCCESS");
		System.out.println("+ STOP");
	    }
	}
	
	// check if the focal point is alive
	else if (operation.equalsIgnoreCase("START-STATUS")) {

	    int try_num = 0;
	    PortsData pd = new PortsData();

	    while(try_num < NUM_OF_TRIES) {
		try {
		    // Sleeping before each attempt gives a starting focal point time to open its port.
		    Thread.sleep(3000);
		    int PWport = pd.getProductPort("PW");
	
		    ClientRequestor requestor = new ClientRequestor("pw-focal-status",
			    SiteConfigParms.getLocalBindAddress(), PWport);
		    ClientData data;
		    data = new ClientData(null, null);
		    requestor.sendAndReceive(data);
		    System.out.println("+ SUCCESS");
		    System.out.println("+ START");		
		    return;
		} 
		catch (CommunicationConnectException cce){
		    try_num++;		
		}
		catch (Exception e) {
		    try_num++;		
		}
		
		// didn't find FP
		if (try_num == NUM_OF_TRIES) {
		    System.out.println("+ FAIL");
		    System.out.println("+ START");
		    System.out.println("+ 21104:An error occured when trying to connect the pw focal point");
		}	
	    
	    }	
	} 
	
	else if (operation.equalsIgnoreCase("STOP-STATUS")) {
	    try {
		try {
		    // The pause lets a stopping focal point close before the probe.
		    Thread.sleep(4000);
		}catch(Exception e) {};
		PortsData pd = new PortsData();
		int PWport = pd.getProductPort("PW");

		ClientRequestor requestor = new ClientRequestor("pw-focal-status", SiteConfigParms
			.getLocalBindAddress(), PWport);
		ClientData data;
		data = new ClientData(null, null);
		requestor.sendAndReceive(data);
		// The logic is inverted here: a reply means the focal point is still running, so the stop
		// failed.
		System.out.println("+ FAIL");
		System.out.println("+ STOP");

	    } catch (Exception e) {
		System.out.println("+ SUCCESS");
		System.out.println("+ STOP");
	    }
	}

	// log list
	else if (operation.equalsIgnoreCase("LOG")) {
	    ListLogs logs = new ListLogs();
	    logs.getList();

	}

	// support zip
	else if (operation.equalsIgnoreCase("SUPPORT")) {
	    InputStream inputStream = null;
	    OutputStream outputStream = null;
	    InputStream errorStream = null;
	    try {

		// sid - oracle sid
		String[] supportList = {"logs/*pw*", "logs/*shared*",
			"products/dbms/files/predefined_queries/*.xml",
			"products/dbms/files/tables_definition/*.xml", 
			"infra/listener/traces/pw*", 
			"products/dbms/files/sqlscripts/*.log", 
			"products/dbms/files/tmp/*.*"};

		String zipFileList = null;
		// create supporterd string list
		for (int i = 0; i < supportList.length; i++) {
		    if (zipFileList != null) {
			zipFileList = zipFileList + supportList[i];
		    } else {
			zipFileList = supportList[i];
		    }
		    zipFileList = zipFileList + FILE_DELIMETER;
		}
		// The Oracle trace path depends on the sid read at startup, for example sid X gives
		// products/oracle/X/log/install.trc.
		zipFileList = zipFileList + " products/oracle/" + sid + "/log/install.trc";

		String supportFile = null;
		if (os.equalsIgnoreCase("unix")) {
		    // With host h1 this gives " support/pspw_fp_h1_<yyMMdd>_support.zip  "; the trailing
		    // spaces separate the archive name from the file list.
		    supportFile = ZIP_PATH_PREFIX + "_" + host + "_" + formatter.format(new Date()) + ZIP_FILE_SUFFIX;

		    // execute zip the support file
		    Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c",
			    ZIP_COMMAND + supportFile + zipFileList + ZIP_OUTPUT_LOG + " 2>&1"});
		    // Running through /bin/sh -c lets the shell expand the wildcards and apply the append
		    // redirection that merges stderr into logs/pspw_support.log.
		    p.waitFor();

		    // The streams are taken only after waitFor returns and are closed at once, because the
		    // zip output already goes to the log file.
		    inputStream = p.getInputStream();
		    outputStream = p.getOutputStream();
		    errorStream = p.getErrorStream();

		    if (inputStream != null) {
			inputStream.close();
		    }
		    if (outputStream != null) {
			outputStream.close();
		    }
		    if (errorStream != null) {
			errorStream.close();
		    }
		} else {

		    supportFile = ZIP_PATH_PREFIX_W + "_" + host + "_" + formatter.format(new Date()) + ZIP_FILE_SUFFIX;

		    // execute zip the support file
		    String cmdStr = "cmd /c " + ZIP_COMMAND_W + supportFile + zipFileList + ZIP_OUTPUT_LOG_W + " 2>&1";
		    // On non-unix flavors, cmd /c performs the redirection and uses backslash paths.
		    Process p = Runtime.getRuntime().exec(cmdStr);
		    p.waitFor();
		    inputStream = p.getInputStream();
		    outputStream = p.getOutputStream();
		    errorStream = p.getErrorStream();	    

		    if (inputStream != null) {
			inputStream.close();
		    }
		    if (outputStream != null) {
			outputStream.close();
		    }
		    if (errorStream != null) {
			errorStream.close();
		    }
		}
		System.out.println("+ SUCCESS\n+ START");
		System.out.println("+ SUPPORT : " + supportFile);

	    } catch (Exception e) {
		// Closing is repeated here because the exception may come after the streams were obtained;
		// close errors are ignored so the failure message still prints.
		try {
		    if (inputStream != null) {
			inputStream.close();
		    }
		    if (outputStream != null) {
			outputStream.close();
		    }
		    if (errorStream != null) {
			errorStream.close();
		    }
		} catch (IOException ioExp) {
		}
		System.out.println("unexpected error while execute zip command msg= " + e.getMessage());
		System.out.println("+FAIL\n+ START");
	    }

	} else {
	    // Any unrecognized operation falls through to this message, which has no trailing newline.
	    System.out.print("Incorrect parameters");
	}

    }

}
