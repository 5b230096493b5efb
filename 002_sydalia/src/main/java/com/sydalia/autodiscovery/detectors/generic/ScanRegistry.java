/*
 * Connects a registry probe to the command framework. createProbeParams creates registry
 * parameters, updateProbeParams adds nothing to them, and runProbe0 passes them to the probes
 * manager. run0 returns null without reading the probe result, so this command adds no output of
 * its own.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.RegistryProbeParams;

import org.jdom.Element;

public class ScanRegistry extends AbstractProbeCommand{

	public ScanRegistry(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
		
	}

	public CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex){
        CommandOutput commandOutput = null;
        return commandOutput;
    }

	@Override
	protected ProbeParams createProbeParams() {
		return new RegistryProbeParams();
	}

	/**
	 * With an empty body, the probe runs with the parameters exactly as createProbeParams made
	 * them.
	 */
	@Override
	protected void updateProbeParams(ProbeParams probeParams) {
	}

	@Override
	protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
		return probesManager.getRegistryProbeResult((RegistryProbeParams)probeParams);
	}

    public String getProbeMessageCode() {
        return "ad-registry-probe";
    }
	
}
