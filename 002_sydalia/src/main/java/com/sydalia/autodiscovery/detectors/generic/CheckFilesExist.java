/*
 * Checks whether each file in the comma-separated "names" parameter exists and reports one output
 * value per name. createProbeParams supplies an empty FilesProbeParams, and updateProbeParams
 * fills it with the names. runProbe0 passes it to ProbesManager to get a FilesProbeResult, and
 * run0 reads that result back. updateProbeParams and run0 split the same parameter, so the output
 * values line up by position with the names.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.FilesProbeParams;
import com.sydalia.autodiscovery.probes.FilesProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import org.jdom.Element;

public class CheckFilesExist extends AbstractProbeCommand {

	public static final String FILE_NAMES  = "names";

	public CheckFilesExist(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}

	protected ProbeParams createProbeParams() {
		ProbeParams probeParams = new FilesProbeParams();
		return probeParams;
	}

	protected void updateProbeParams(ProbeParams probeParams) {
		FilesProbeParams filesProbeParams = (FilesProbeParams)probeParams;

		String fileNames = getParam(FILE_NAMES);
		String[] fileNamesArr = StringUtils.stringToArray(fileNames,",");
		for (int i = 0; i < fileNamesArr.length; i++) {
			filesProbeParams.addCheckFileExistsEntry(fileNamesArr[i]);
		}
	}

	/**
	 * A missing probe result gives an output with no properties.
	 */
	protected CommandOutput run0(String targetHostName,String targetOSType,int currInstanceIndex) {
		CommandOutput commandOutput = getNewCommandOutput();
		FilesProbeResult filesProbeResult = (FilesProbeResult)getProbeResult();
		if (filesProbeResult != null) {
			String fileNames = getParam(FILE_NAMES);
			String[] fileNamesArr = StringUtils.stringToArray(fileNames,",");
			// Each slot holds "true" for an existing file and null otherwise. CommandOutput drops
			// nulls, so names "a,b" with only b present yield just the second output property. The
			// array length must equal the output metadata count or addCurrInstanceProperties
			// throws.
			String[] fileNamesExistArr = new String[fileNamesArr.length];
			for (int i = 0; i < fileNamesArr.length; i++) {
				boolean fileExists = filesProbeResult.fileExists(fileNamesArr[i]);
				if (fileExists) {
					fileNamesExistArr[i]="true";
				}
				else {
					fileNamesExistArr[i]=null;
				}
			}
			commandOutput.addCurrInstanceProperties(fileNamesExistArr);
		}

		return commandOutput;
	}

	protected ProbeResult runProbe0(ProbesManager probesManager,ProbeParams probeParams) throws ADException {
		ProbeResult probeResult = probesManager.getFilesProbeResult((FilesProbeParams)probeParams);
		return probeResult;
	}

	public String getProbeMessageCode() {
		return "ad-files-probe";
	}

}
