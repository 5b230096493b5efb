package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.probes.GeneralProbeParam;
import com.sydalia.autodiscovery.probes.GeneralProbeResult;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * This command simply brings the result of the probe command it is a child of. 
 * This is useful where regex parsing
 * is needed on the raw probe result.
 *
 */
public class GetProbeResult extends AbstractCommand implements ProbeCommandChild{

	public GetProbeResult(AbstractCommand parentCommand, Element commandElement, int commandChildIndex)
		throws GenericDetectorException{
		super(parentCommand, commandElement, commandChildIndex);
	}
	
	
	/**
	 * Copies every template parameter of the parent into this command, unoverridable (false), so
	 * getClonedParams builds the same GeneralProbeParam the parent probe used as its key.
	 */
	protected void initMetaData(Element commandElement){
		super.initMetaData(commandElement);
		Map<String, String> parantParams = m_parentCommand.getTemplateParams();
		
		Iterator<Map.Entry<String,String>> iter = parantParams.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			addParamMetaData(key, value, false);
		}
	}

	////////////////////////Implement the abstract methods defined in the interface ProbeCommandChild//////////////
	public void updateProbeParams(ProbeParams probeParams) {
	//nothing to do. The parent probe command's params are used as they are
	}

	
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		String[] outputProperties = new String[0];
		CommandOutput commandOutput = getNewCommandOutput();
		GeneralProbeResult probeResult = (GeneralProbeResult)((AbstractProbeCommand)m_parentCommand).getProbeResult();
		GeneralProbeParam param = null;
		String probeResultStr = null;
		// The lookup succeeds only if these params match the ones the parent registered with the
		// probe.
		param = GeneralProbeParam.getInstance(getClonedParams());
		probeResultStr = probeResult.getResult(param);
		
		if (probeResultStr != null){
			outputProperties = parseByRegexPattern(probeResultStr, getRegex());
			// Replaces the output created above with a fresh one; when there is no result, the
			// earlier empty output is returned instead.
			commandOutput = getNewCommandOutput();
			commandOutput.addCurrInstanceProperties(outputProperties);
		}
		else {
			// no result for these params - log it and return an empty output
			ADLogger.focalLogger.log(Level.FINER, "1005122", new Object[]{targetHostName, param});
			
		}
		return commandOutput;
	}



}
