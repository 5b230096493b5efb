/*
 * Turns a processes probe into one topology instance per process the probe returns.
 * updateProbeParams builds a single process filter from the command's parameters, runProbe0 passes
 * it to the probes manager, and run0 walks the result list. For each process, it fills in a
 * missing process name and a missing executable path from the command line. The static
 * command-line helpers are also used by ScanServices. getProcess reads the same stored probe
 * result, so it applies only after the probe has run.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.Process;
import com.sydalia.autodiscovery.detectors.ProcessFilter;
import com.sydalia.autodiscovery.detectors.Processes;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Instance;

import java.util.List;

import org.jdom.Element;

public class ScanProcesses extends AbstractProbeCommand {

    //Parameter constants
    private static final String PROCESS_NAME_FILTER = "processNameFilter";
    private static final String COMMAND_LINE_FILTER = "commandFilter";
    private static final String COMMAND_LINE_EXCLUDE = "excludeCommandFilter";

    //Instance properties
    protected static final String PID_KEY = "pid";
    /**
     * Instance property names written by createProcessInstance. COMMAND_PATH, PROCESS_NAME and
     * PID_KEY are also used by ScanServices.
     */
    protected static final String PPID_KEY = "_ppid";
    protected static final String EXECUTABLE_PATH = "_executablePath";
    public static final String PROCESS_NAME = "_processName"; 
    public static final String COMMAND_PATH = "_commandPath";
    protected static final String USER = "_user";
    protected static final String WORKING_DIR = "_workingDir";
    protected static final String PARENT_PROCESS_EXISTS = "_parentProcessExists";

    public ScanProcesses(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    /**
     * Returns null, not an empty output, when there is no probe result. Instances are added in
     * list order, so the i-th instance of this output matches getProcess(i).
     */
    public CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex){

        CommandOutput commandOutput = null;
        ProcessesProbeResult result = (ProcessesProbeResult)getProbeResult();
        if(result != null){
            commandOutput = getNewCommandOutput();
            Processes processes = result.getProcesses();
            List<Process> processesList = processes.getProcesses();
            int numOfProcesses = processesList.size();
            for(int i=0; i<numOfProcesses; i++){
                Process process = processesList.get(i);
                // The parent check is made against the whole process set of this result, not only
                // the filtered list position.
                boolean indParentProcessExists = processes.parentProcessExists(process);
                createProcessInstance(commandOutput,targetHostName,process, indParentProcessExists);
            }
        }
        return commandOutput;
    }

    private void createProcessInstance(CommandOutput commandOutput,String hostName, Process process, boolean indParentProcessExists) {
        long pid = process.getPID();
        long ppid = process.getParentPID();
        String executablePath = process.getExecutablePath();
        String processName = process.getProcessName();
        String commandPath = "";
        String user = process.getUser();
        String workingDir = process.getWorkingDir();
        String commandLine = process.getCommandLine();
        
        Instance currInstance = new Instance(hostName);
        // The literal "pid" matches PID_KEY.
        currInstance.setProperty("pid",Long.toString(pid));
        currInstance.setProperty(USER,user);
        currInstance.setProperty(WORKING_DIR,workingDir);
        
        //Processed the process name and command path values
        processName = getCommand(processName,commandLine);
        commandPath = getCommandPath(commandLine);
        executablePath = getExecutable(executablePath,workingDir,processName,commandPath);

        currInstance.setProperty(EXECUTABLE_PATH,executablePath);
        currInstance.setProperty(PROCESS_NAME,processName);
        
        if(executablePath != null && !executablePath.equals("")){
            currInstance.setProperty(EXECUTABLE_PATH,executablePath);
        }
        
        currInstance.setProperty(EXECUTABLE_PATH,executablePath);
        currInstance.setProperty(PROCESS_NAME, processName);
        // Writes the derived name back into the shared Process object, so later getProcess calls
        // see the filled-in name.
        process.setProcessName(processName);
        currInstance.setProperty(COMMAND_PATH,commandPath);
        currInstance.setProperty(PPID_KEY,Long.toString(ppid));
        currInstance.setProperty(PARENT_PROCESS_EXISTS,Boolean.valueOf(indParentProcessExists).toString());
        commandOutput.addInstance(currInstance);
    }
    
//  Returns the executable path
    private String getExecutable(String executablePath, String workingDir, 
    		String command, String commandPath) {
    	String rcExecutablePath = null;
    	
    	// The probe's path wins when present. Otherwise, with command path "/usr/bin" and command
    	// "java", an absolute command path gives "/usr/bin/java". A relative path "bin" with
    	// working dir "/opt/app" and command "run" gives "/opt/app/bin/run". With neither, the
    	// result stays null.
    	if (executablePath == null){                        
                if (!FileUtils.getFilePrefix(commandPath).equals("")){
                    //Command path is absolute
                    rcExecutablePath=new StringBuffer().append(commandPath).append("/").append(command).toString();
                }else if (workingDir != null && !workingDir.equals("")){ 
                    //Command path is relative, we need to add workingDir as prefix
                    rcExecutablePath=new StringBuffer().append(workingDir).append("/").append(commandPath).append("/").append(command).toString();
                }
            } else {
            	rcExecutablePath=executablePath;
            }
    	
    	return rcExecutablePath;
	}    

    /**
     * This method returns a command path from the full command line
     * @param commandLine The full command line
     * @return the command path, or null if the command line holds no command
     */
    public static String getCommandPath(String commandLine){
        String rcCommandPath = null;
        String command = getFullCommandFromCommandLine(commandLine);
        // An empty command means the command line held nothing before its first argument, and the
        // result stays null.
        if(!command.equals("")){
            rcCommandPath=FileUtils.getPathFromFullPath(command);
        }
        return rcCommandPath;
    }

    /**
     * Keeps the probe's process name when present. Otherwise it takes the file-name part of the
     * command found in the command line, or null if there is none.
     */
    private String getCommand(String processName, String commandLine) {
        String rcProcessName = null;
        
        if (processName == null) {
            String command = getFullCommandFromCommandLine(commandLine);
            if(!command.equals("")){
                rcProcessName=FileUtils.extractFileNameFromFullPath(command);
            }
        } else { // If we got the process name as we should, return it
            rcProcessName=processName;
        }
        return rcProcessName;
    }

    /**
     * Cuts the command line at the first argument start found for " -" or "\"-". For example,
     * "/usr/bin/java -Xmx1g" gives "/usr/bin/java". An index of zero or none found keeps the whole
     * line.
     */
    public static String getFullCommandFromCommandLine(String commandLine){
        String argPrefix1 = " -";
        String argPrefix2 = "\"-";
        int firstArgIdx=StringUtils.indexOf(commandLine,argPrefix1, argPrefix2, 0);
        String rcFullCommand = "";
    
        if(firstArgIdx>0){
            rcFullCommand = commandLine.substring(0,firstArgIdx).trim();
        }
        else{
            rcFullCommand = commandLine;
        }
    
        // Strips one pair of surrounding quotes, so "\"C:/Program Files/app.exe\" -x" yields
        // C:/Program Files/app.exe, which still holds a space.
        if (rcFullCommand.startsWith("\"") && rcFullCommand.endsWith("\"")){
            rcFullCommand = rcFullCommand.substring(1, rcFullCommand.length()-1);
        }
        return rcFullCommand;
    }

    protected ProbeParams createProbeParams() {
        return new ProcessesProbeParams();
    }

    protected void updateProbeParams(ProbeParams probeParams) {
        ProcessesProbeParams processsesProbeParams = (ProcessesProbeParams) probeParams;
        String processNameFilter = getParam(PROCESS_NAME_FILTER);
        String commandLineFilter = getParam(COMMAND_LINE_FILTER);
        String commandLineExclude = getParam(COMMAND_LINE_EXCLUDE);

        // The constructor takes the command-line filter first and the process-name filter second,
        // which is not the order in which they are read above.
        ProcessFilter processFilter = new ProcessFilter(commandLineFilter, processNameFilter, commandLineExclude);

        // TODO - Add support for multiple process filters (i.e. array of names)
        processsesProbeParams.setProcessFilter(processFilter);
    }



    protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
        return probesManager.getProcessesProbeResult((ProcessesProbeParams) probeParams);
    }

    /**
     * processIdx must be within the list of the stored probe result; it matches the instance order
     * produced by run0.
     */
    public Process getProcess(int processIdx) {
        
        ProcessesProbeResult result = (ProcessesProbeResult)getProbeResult();
        List<Process> processes = result.getProcesses().getProcesses();
        Process process = processes.get(processIdx);
        return process;
    }

    public String getProbeMessageCode() {
        return "ad-processes-probe";
    }
}
