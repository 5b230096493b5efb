package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.probes.GeneralProbeParam;
import com.sydalia.autodiscovery.probes.GeneralProbeParams;
import com.sydalia.autodiscovery.probes.GeneralProbeParser;
import com.sydalia.autodiscovery.probes.ProbeParams;
import com.sydalia.autodiscovery.probes.ProbeProcessor;
import com.sydalia.autodiscovery.probes.ProbeResult;
import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Runs a probe identified by the <code>messageCode</code> parameter. The command's params (including the name/value
 * pairs of its <code>param</code> child elements) are passed to the probe, and the probe output is parsed into the
 * probe result. An optional <code>javaProcessorClass</code> may post-process the probe output, and an optional
 * <code>timeout</code> limits the probe run.
 */
public class RunProbe extends AbstractProbeCommand {

	/* The name of the child elements */
	private static final String CHILD_ELEMENT_PARAMS_NAME = "params";
	private static final String CHILD_ELEMENT_PARAM_NAME = "param";

	/* The names of the attributes in each param child element */
	private static final String CHILD_ELEMENT_ATTRIBUTE_NAME = "name";
	private static final String CHILD_ELEMENT_ATTRIBUTE_VALUE = "value";

	public static final String MSG_CODE_ATTRIBUTE_NAME = "messageCode";
	public static final String PROCESSOR_CLASS_NAME_ATTRIBUTE_NAME = "javaProcessorClass";
	
	private static final String TIMEOUT_ATTRIBUTE_NAME = "timeout";
	
	public RunProbe(AbstractCommand parentCommand, Element commandElement,	int commandChildIndex) throws GenericDetectorException {
		super(parentCommand, commandElement, commandChildIndex);
	}

	/**
	 * Initialize the params meta data of this command, adding the name and value of every "param" element found at any level. 
	 * @param commandElement the command element
	 */
	protected void initMetaData(Element commandElement) {
		super.initMetaData(commandElement);
		// Params found at any depth are registered as ordinary, non-collection parameters, so
		// their ${...} references are resolved like other parameters.
		for (Iterator<Element> paramsItr = XmlUtility.getChildrenAllLevels(commandElement, CHILD_ELEMENT_PARAM_NAME); paramsItr.hasNext();) {
			Element paramElement = paramsItr.next();
			String currParamName = paramElement.getAttributeValue(CHILD_ELEMENT_ATTRIBUTE_NAME);
			String currParamValue = paramElement.getAttributeValue(CHILD_ELEMENT_ATTRIBUTE_VALUE);
			m_paramsMetaData.addMetaData(currParamName, currParamValue, false);
		}
	}
	
	/**
	 * Initialize the children from a copy of the command element without its "params" child element. 
	 * @param commandElement the command definition element 
	 * @see AbstractCommand#initChildren(Element)
	 */
	protected void initChildren(Element commandElement) throws GenericDetectorException {
		// Works on a clone so the original definition keeps its params element; removing it stops
		// the params from being built as child commands.
		Element newCommandElement = (Element)commandElement.clone();
		newCommandElement.removeChild(CHILD_ELEMENT_PARAMS_NAME);
		super.initChildren(newCommandElement);
	}
	
	protected ProbeParams createProbeParams() {
		return new GeneralProbeParams();
	}

	/**
	 * Adds a general probe param built from this command's params.
	 * @see AbstractProbeCommand#updateProbeParams(ProbeParams)
	 */
	protected void updateProbeParams(ProbeParams probeParams) throws GenericDetectorException {
		// Uses a clone of the resolved params so the probe param does not share the command's map.
		Map<String, String> params = getClonedParams();
		GeneralProbeParams generalProbeParams = (GeneralProbeParams)probeParams;
		GeneralProbeParam generalProbeParam = GeneralProbeParam.getInstance(params);
		generalProbeParams.addParam(generalProbeParam);
	}


	/**
	 * This command doesn't directly run a command, it's output is a probe result.
	 * As such this method is not implemented.
	 */
	protected CommandOutput run0(String targetHostName, String targetOSType, int currInstanceIndex) {
		// Returns null; callers must use runProbe0 for this command instead.
		return null;
	}

	/**
	 * Run the probe with the parameters that exist in the probeParams object and parse the result. If a processor java class
	 * is configured, that processor is run on the probe output before it is parsed.
	 * @see AbstractProbeCommand#runProbe0(ProbesManager, ProbeParams)
	 */
	protected ProbeResult runProbe0(ProbesManager probesManager, ProbeParams probeParams) throws ADException {
		ProbeResult probeResult = null;
		GeneralProbeParser probeParser = new GeneralProbeParser();
		String javaProcessorClass = getParam(PROCESSOR_CLASS_NAME_ATTRIBUTE_NAME);
		String timeoutStr = getParam(TIMEOUT_ATTRIBUTE_NAME);
		// -99 is passed when timeout is missing or not a whole number.
		long timeout = -99L;
		if (timeoutStr != null && StringUtils.isLong(timeoutStr)) {
			timeout = Long.parseLong(timeoutStr);
		}
		
		String resultStr = probesManager.getProbeOutputStr(getParam(MSG_CODE_ATTRIBUTE_NAME), probeParams.toString(), timeout);
		
		if (javaProcessorClass != null) {
			try {
				// The processor class is created by name and must implement ProbeProcessor; any
				// creation, cast or processing failure is reported as one ADException naming the
				// class.
				ProbeProcessor processor = (ProbeProcessor)ReflectionUtils.createObject(javaProcessorClass, null, null);
				resultStr = processor.processProbeResult(resultStr, probeParams);
			}
			catch (Exception e) {
				Object[] param = new Object[]{javaProcessorClass};
				throw new ADException("1005176", param, 18, e);
			}
		}
		
		// Parsing happens after optional processing so the parser sees the processed output.
		probeResult = probeParser.parseProbeOutput(probeParams, resultStr);
		return probeResult;
	}

	public String getProbeMessageCode() {
		return getParam(MSG_CODE_ATTRIBUTE_NAME);
	}
}
