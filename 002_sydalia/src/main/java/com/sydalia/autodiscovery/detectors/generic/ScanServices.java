/*
 * Runs a services probe, filtered by a service-name pattern and a command filter, and turns the
 * services it finds into output. By default, each service becomes an instance holding its name,
 * command path, process name and, when known, its pid. These are derived with the same
 * command-line helpers as ScanProcesses and stored under the same property names. When
 * shouldGenerateInstances is false, only the first service's name is added as a property of the
 * current instance.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.detectors.Service;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ServicesProbeParams;
import com.sydalia.autodiscovery.probes.ServicesProbeResult;
import com.sydalia.autodiscovery.shared.util.FileUtils;
import com.sydalia.autodiscovery.topology.Instance;

import org.jdom.Element;

public class ScanServices extends AbstractProbeCommand {

    private static final String SHOULD_GENERATE_INSTANCES = "shouldGenerateInstances";
    public static final String SERVICE_COMMAND_FILTER_ATTRIBUTE = "commandFilter";
    public static final String SERVICE_NAME_FILTER_ATTRIBUTE = "serviceName";
    protected static final String SERVICE_NAME = "_serviceName";

    public ScanServices(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    public CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex){

        CommandOutput commandOutput = getNewCommandOutput();
        ServicesProbeResult result = (ServicesProbeResult)getProbeResult();
        Service[] services = result.getServices();
        String pid=null;
        String processName=null;
        
        // Defaults to true when the parameter is absent.
        boolean shouldGenerateInstances = getShouldGenerateInstances();
        if(services!=null){
            if (shouldGenerateInstances) {
                for(int i=0; i<services.length;i++){
                    String serviceName = services[i].getServiceName();
                    String serviceCommandLine = services[i].getServiceCommand();
                    pid = services[i].getServicePid();
                    String commandPath = ScanProcesses.getCommandPath(serviceCommandLine);
                    String command = ScanProcesses.getFullCommandFromCommandLine(serviceCommandLine);
                    // Reset on each pass, so a service whose command line yields no command does
                    // not carry over the previous service's process name.
                    processName=null;
                    if(!command.equals("")){
                        processName=FileUtils.extractFileNameFromFullPath(command);
                    }
                    Instance currInstance = new Instance(targetHostName);
                    currInstance.setProperty(SERVICE_NAME,serviceName);
                    currInstance.setProperty(ScanProcesses.COMMAND_PATH,commandPath);
                    currInstance.setProperty(ScanProcesses.PROCESS_NAME,processName);
                    // The pid string is parsed as an integer, so a non-numeric value throws
                    // NumberFormatException. A value of -1 means no pid, and the pid property is
                    // then left unset.
                    Integer pidInteger = new Integer(pid);
                    if (pidInteger.intValue()!=-1){
                        currInstance.setProperty(ScanProcesses.PID_KEY,pid);
                    }
                    commandOutput.addInstance(currInstance);
                }
            }
            else if (services.length > 0) {  // !shouldGenerateInstances
                    // In this mode only the first service's name is output, and an empty array
                    // gives no output.
                    String serviceName = services[0].getServiceName();
                    commandOutput.addCurrInstanceProperty(serviceName);
            }
        }

        return commandOutput;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" turns
     * instance generation off.
     */
    private boolean getShouldGenerateInstances() {

        boolean rcShouldGenerate = true;
        String shouldGenerateInstances = getParam(SHOULD_GENERATE_INSTANCES);
        if (shouldGenerateInstances!=null){
            rcShouldGenerate = Boolean.valueOf(shouldGenerateInstances).booleanValue();
        }
        return rcShouldGenerate;
    }

    protected ProbeParams createProbeParams() {
        return new ServicesProbeParams();
    }

    protected void updateProbeParams(ProbeParams probeParams) {
        
       ServicesProbeParams servicesProbeParams = (ServicesProbeParams) probeParams; 
       String servicesNameFilter = getParam(SERVICE_NAME_FILTER_ATTRIBUTE);
       String commandFilter = getParam(SERVICE_COMMAND_FILTER_ATTRIBUTE);
       // Both filters are passed as read, including null when a parameter is absent.
       servicesProbeParams.addServiceNamePattern(servicesNameFilter);
       servicesProbeParams.addServiceCommandFilter(commandFilter);
    }

    protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
        return probesManager.getServicesProbeResult((ServicesProbeParams)probeParams);
    }

    public String getProbeMessageCode() {
        return "ad-services-probe";
    }

}
