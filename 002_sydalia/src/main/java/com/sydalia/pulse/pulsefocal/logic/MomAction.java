/*
 * Turns a metric into an alert record and sends it through the action manager's MOM integration
 * manager. initTechnologySpecific loads per-technology "enable-mom" settings from the external
 * registry into a static map, and shouldRunForTechnology reads that map, so initTechnologySpecific
 * must run first. activate checks that the manager can insert, builds the record with
 * createAlertInsert, picks a severity from Util.momSeverityMap by the metric's alert level, and
 * skips sending when that severity is Unknown.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.action.ActionsResourceContainer;
import com.sydalia.pulse.pulsefocal.action.mom.MomIntegrationManager;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.types.UnsignedByte;
import org.jdom.Element;

import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.AlertInsert;
import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.Severity;

/**
 * This class represents a "MOM" action.
 * 
 */
public class MomAction extends Action {
	/**
	 * Copied from FocalController.rLogger once, when this class is initialized, so a later
	 * reassignment of that field is not seen here.
	 */
	private static LogServices rLogger = FocalController.rLogger;
	public static final String INSERTION_SOURCE = "i3 Inform Alerts";
	/**
	 * Maps technology id to the raw text of its enable-mom element; it stays null until
	 * initTechnologySpecific runs.
	 */
	private static HashMap<String,String> m_technologySpecificEnable;
	private Metric m_metric;
	
	/**
	 * Constructs the MOM action object
	 * 
	 * @param metric - The metric that initiated this action.
	 */
	public MomAction(Metric metric) {
		super(metric.instanceName, metric.metricName, metric.serverMachineName);
		m_actionType = "MOM";
		m_metric = metric;
	}
	
	/**
	 * Initializes data structures needed regarding technology-specific settings of MOM
	 */
	public static void initTechnologySpecific() {
		m_technologySpecificEnable = new HashMap<String,String>();
		// Each child element of the technology-specific node is one technology, named by its tag
		// and mapped to an id through Node.technologyIdHash; only children holding an enable-mom
		// element add an entry.
		Element techSpecificPath = Util.getExternalPath("registry/products/alerts/pulsefocal/","technology-specific");
		String technology;
		String technologyId;
		if (techSpecificPath != null){
			// getContent also returns text and other non-element nodes, hence the instanceof
			// filter below.
			List<?> techTags = techSpecificPath.getContent();
			Iterator<?> iter = techTags.iterator();
			while (iter.hasNext()){
				Object currentObj = iter.next();
				if (currentObj instanceof Element){
					Element currentElem = (Element)currentObj;
					technology = currentElem.getName();
					technologyId = Node.technologyIdHash.get(technology);
					Element enableMomElement = currentElem.getChild("enable-mom");
					if (enableMomElement != null){
						String run_mom = enableMomElement.getText();
						// A later child mapping to the same technology id replaces the earlier
						// value.
						m_technologySpecificEnable.put(technologyId,run_mom);
					}
				}
			}
		}else{
			// Without the node the map stays empty, so shouldRunForTechnology answers true for
			// every technology.
			rLogger.config("3590029");
		}
	}
	
	/**
	 * Check whether MOM should run for metrics belonging to a 
	 * specific technology
	 * @return	a boolean indicating whether MOM should run
	 */
	public static boolean shouldRunForTechnology(String technology) {
	    Object run_mom = m_technologySpecificEnable.get(technology);
	    if (run_mom != null)
	    {
    	    String run_momStr = (String)run_mom;
    		// Only the exact, case-sensitive text "no" disables; "No" or "false" count as enabled.
    		if (run_momStr.equals("no")) {
    			return false;
    		}
    		return true;
    	}else{
    		//if the setting was not defined for this technology, we treat it as if it was yes
    		return true;
    	}
	}
	
	/**
	 * Activates the MOM action
	 */
	public void activate() {
		MomIntegrationManager momManager = LogicController.actionManager.getMim();
		// Returning here sends nothing and logs only at finer level.
		if (!momManager.canRunInsertion()) {
			if(rLogger.finerActive())
	    		rLogger.finer("3590040: MOM action for " + m_metricName + " won't run since Alerts is not registered to MOM server.");
			return;
		}
		
		AlertInsert alertInsert = createAlertInsert(m_metric);
		
		Severity momSeverity = null;
			
		// Alert 0, 1 and 2 select the normal, near-critical and critical keys; any other value,
		// for example -1, selects not-sampled.
		switch (m_metric.alert) {
		case 0:
			momSeverity = Util.momSeverityMap.get("normal");
			break;
		case 1:
			momSeverity = Util.momSeverityMap.get("near-critical");
			break;
		case 2:
			// key metrics have their own critical severity
			if (m_metric.displayType == 2) {
				momSeverity = Util.momSeverityMap.get("critical-key-metric");
			} else {
				momSeverity = Util.momSeverityMap.get("critical");
			}
			break;
		default:
			momSeverity = Util.momSeverityMap.get("not-sampled");
			break;
		}
		
		// Setting a level's map entry to Unknown suppresses the insert for that level.
		if (momSeverity == Severity.Unknown) {
			if(rLogger.finerActive())
	    		rLogger.finer("3590038: MOM action for " + m_metricName + " won't run due to severity map setting of 'Unknown'.");
			return;
		}
		alertInsert.setSeverity(momSeverity);
		alertInsert.setResolutionState(new UnsignedByte(0));
		int status = momManager.insertAlert(alertInsert);
		// Any status other than 1 from insertAlert is logged at level 4 with the metric name; 1
		// only gives a finer trace.
		if (status != 1) {
			rLogger.log(4, "3590037", "", new Object[] { m_metricName });
		}	
		else {
			if(rLogger.finerActive())
	    		rLogger.finer("3590038: MOM action for " + m_metricName + " ran successfuly.");
		}
	}
	
	/**
	 * Fills description, name, computer, source and custom field from the metric, leaving severity
	 * and resolution state to the caller. A metric "Load" of technology "T", instance "i1" gets
	 * the name "Load" metric of T, instance i1.
	 */
	public static AlertInsert createAlertInsert(Metric metric){
		AlertInsert alertInsert = new AlertInsert();
		
		alertInsert.setDescription(_generateDescription(metric));
		
		String momMetricName = "\"" + metric.metricName + "\" metric of " + metric.technologyName + ", instance " + metric.instanceName;
		alertInsert.setName(momMetricName);
		alertInsert.setComputerName(metric.serverMachineName);
		alertInsert.setSource(INSERTION_SOURCE);
		// set the customField1 to technology ID.
		alertInsert.setCustomField1(metric.technologyId);
		
		return alertInsert;
	}
	
	private static String _generateDescription(Metric metric) {
		ActionsResourceContainer actionsRes = ActionsResourceContainer.getInstance();
		// When the resource container is invalid, a fixed error text naming the actions file
		// becomes the description, so the alert is still built instead of failing.
		if (actionsRes.isValid()) {
			String resultDescription = actionsRes.getDescription(metric.metricId);
			
			// Translate dynamic parameters in description 
			resultDescription = metric.translateDynamicParam(resultDescription,metric,"MOM");
			
			return resultDescription;
		}
		
		rLogger.warning("3590039","",new Object[] { metric.metricName });
		
		return "ERROR: Unable to load actions resource.\n" +
			   "Make sure that the Inform/Alerts actions resource file is a valid XML file. " +
			   "File location: products/pulse/pulsefocal/etc/actions.xml";
	}

}
