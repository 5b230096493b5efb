/*
 * Represents one generic probe request: a message code plus a string map of parameters.
 * getInstance derives it from a detector's property map. equals and hashCode compare both parts,
 * so GeneralProbeParams can hold each distinct request once, and toString renders the request
 * body.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.generic.AbstractCommand;
import com.sydalia.autodiscovery.detectors.generic.GenericDetectorRuntimeException;
import com.sydalia.autodiscovery.detectors.generic.OutputPropertiesMetaData;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.MapUtils;
import com.sydalia.shared.util.logger.Level;

import java.util.HashMap;
import java.util.Map;

public class GeneralProbeParam {

	private String m_msgCode;
	private Map<String,String> m_params;
	
	private static final String MSG_CODE = "MSG_CODE";
	
	public GeneralProbeParam(String msgCode, Map<String,String> params) {
		// The map is kept by reference, so changing it later alters the equals and hashCode of a
		// param already stored in a set.
		m_params = params;
		m_msgCode = msgCode;
	}
	
	public static GeneralProbeParam getInstance(Map<String, String> params) {
		// Works on a copy, so the caller's map keeps all its entries.
		Map<String, String> newParams = new HashMap<String, String>(params);
		MapUtils.removeArray(newParams, OutputPropertiesMetaData.OUTPUT_PROPERTIES_NAMES);
		MapUtils.removeArray(newParams, AbstractCommand.PROPERTIES_NAMES);

		// messageCode is taken out of the map, so it appears only as the message code and not
		// among the parameters; without it the method logs and throws error 9001.
		String msgCode = newParams.remove("messageCode");
		if (msgCode == null) {
			ADLogger.focalLogger.log(Level.SEVERE, "1005139", new Object[] {params});
			throw new GenericDetectorRuntimeException(9001, "Unable to get msgCode for creating GeneralProbeParam:" + params);
		}
		
		GeneralProbeParam generalProbeParam = new GeneralProbeParam(msgCode, newParams);
		return generalProbeParam;
	}
	
	public boolean equals(Object newProbeParam) {
		boolean rc = false;
		if (newProbeParam instanceof GeneralProbeParam) {
			GeneralProbeParam tempParam = (GeneralProbeParam) newProbeParam;
			if (m_msgCode.equals(tempParam.getMsgCode()) && m_params.equals(tempParam.getParams())) {
				rc = true;
			}
		}
		return rc;
	}
	
	public int hashCode() {
		return m_msgCode.hashCode() + m_params.hashCode();
	}
	
	public String getMsgCode() {
		return m_msgCode;
	}
	
	public Map<String,String> getParams() {
		return m_params;
	}
	
	public String toString() {
		StringBuffer resultSB = new StringBuffer();
		resultSB.append(MSG_CODE).append(" ").append(m_msgCode).append("\n");
		String paramsStr = MapUtils.mapToString(m_params, " ", "\n");
		resultSB.append(paramsStr);
		return resultSB.toString();
	}
	
}
