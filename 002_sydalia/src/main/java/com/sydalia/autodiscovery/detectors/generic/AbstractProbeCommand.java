package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import org.jdom.Element;

/**
 * Base class for the Probe commands in the generic detector 
 */
public abstract class AbstractProbeCommand extends AbstractCommand {
    private ProbeParams m_probeParams;
    private ProbeResult m_probeResult;

    
    public AbstractProbeCommand(AbstractCommand parentCommand,
            					Element commandElement, int commandChildIndex)throws GenericDetectorException {
        super(parentCommand, commandElement,commandChildIndex);
        // The constructor finishes init, including the children, before the params exist, so init
        // code must not touch m_probeParams.
        m_probeParams = createProbeParams();
    }
    
    protected abstract ProbeParams createProbeParams();
    protected abstract void updateProbeParams(ProbeParams probeParams)
        											throws GenericDetectorException;
    protected abstract CommandOutput run0(String targetHostName, 
            						String targetOSType,  int currInstanceIndex);
    protected abstract ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) 
        				throws ADException;
    
    /**
     * Runs the probe and fetches the probe's results
     * @param probesManager
     * @throws ADException
     */
    protected void runProbe(ProbesManager probesManager) throws ADException{
        // Only the last result is kept; every instance reads this single result in run0.
        m_probeResult = runProbe0(probesManager, m_probeParams);
    }
    
    /**
     * 1) Updates the probe params of this command.
     * 2) Iterates over the probes child commands and lets the ones
     * whose pre-run status is RUN_COMMAND update the probe params as well.
     */
    protected int prepareProbeParams(Context context,
                                                        ProbesManager probesManager) 
                                                               throws GenericDetectorException{
        // The method always returns RUN_COMMAND. Failures are reported only by the exception from
        // updateProbeParams.
        int rcProbeCommand = RUN_COMMAND;
        //Update this command
        int rcProbeChildCommand = RUN_COMMAND;
        updateProbeParams(this.m_probeParams);
        //Update the children of the probe command
        AbstractCommand[] probeChilds = this.getChildren();
        for (int i = 0; i < probeChilds.length; i++){
            // Each child's preRun binds its params for the current instance before it adds to the
            // shared probe params.
            rcProbeChildCommand = probeChilds[i].preRun(context, probesManager);
            if (rcProbeChildCommand == RUN_COMMAND){
                ((ProbeCommandChild)probeChilds[i]).updateProbeParams(m_probeParams);
            }else{
                ADLogger.focalLogger.log(Level.FINER,
                                        "1005144",
                                        new Object[] {probeChilds[i], String.valueOf(rcProbeChildCommand)});
                
            }
        }
        return rcProbeCommand;
    }
            
    
    protected void postRun(){
    }

    public ProbeResult getProbeResult(){
        return m_probeResult;
    }
    
    /**
     * @return returns true if the ProbeParams of the current ProbeCommand are empty
     */
    public boolean isProbeParamsEmpty(){
        // This is true when no instance contributed params, and execute then skips the probe.
        return m_probeParams.isEmpty();
    }
    
    /**
     * @return the MessageCode for the probe associated with the current ProbeCommand.
     */
    public abstract String getProbeMessageCode();

    public String toString(){
        return new StringBuffer("AbstractProbeCommand: Params:").
                append(m_probeParams).append("\nResult:").
                append(m_probeResult).toString();
    }
}
