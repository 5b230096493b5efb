/*
 * Owns one process-wide set of SNMP components: the settings helper, the trap sender and the
 * agent, all created together on the first call to getPulseSnmpController. The run-snmp switch,
 * read into the static RUN_SNMP, gates both the agent and trap sending. refreshSettings reloads
 * the switch and each component's settings, then restarts or stops the agent. Traps for alert
 * actions and for metric tests go through the shared sender. They are sent only when the switch is
 * YES and the configured message OID format is 8, and sending failures come back as PssException.
 */
package com.sydalia.pulse.pulsefocal.snmp;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.logic.Metric;
import com.sydalia.pulse.pulsefocal.logic.SnmpAction;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.logger.wrapper.LogServices;

public class PulseSnmpController
{
	/**
	 * The single instance, set on the first successful construction and never cleared.
	 */
	private static PulseSnmpController snmpController = null; 

	private PulseSNMPerrorStream errorStream;
	private PulseSNMPAgentImplementor agent;
	private PulseSNMPTrapSender trapSender;
	private i3AlertsSNMPUtil alertsSNMPUtil;
	
    // by default we don't run SNMP agent
	private final static String DEFAULT_RUN_SNMP = "NO";
	/**
	 * Overwritten from configuration as the first step of the constructor, so the initial "YES"
	 * holds only until then.
	 */
	public static String RUN_SNMP = "YES";	
	
	private static LogServices rLogger = FocalController.rLogger;
	
	/**
	 * The switch is read first, and the settings helper is built before the sender and agent,
	 * which both take it.
	 */
	private PulseSnmpController(ConnectionManager dbConnection) throws Exception {
		// general snmp related param
		agentInitParameters();

		alertsSNMPUtil = new i3AlertsSNMPUtil(dbConnection);

		trapSender = new PulseSNMPTrapSender(alertsSNMPUtil);

		agent = new PulseSNMPAgentImplementor(alertsSNMPUtil);
	}

	/**
	 * Synchronized and static, so concurrent first callers build only one controller. Later calls
	 * ignore dbConnection and return the existing instance.
	 */
	public synchronized static PulseSnmpController getPulseSnmpController(ConnectionManager dbConnection)
			throws PssException {
		if (snmpController == null) {
			try {
				// If the constructor throws, the field stays null and the next call tries again.
				// If only refreshSettings throws, the instance is already stored and later calls
				// return it.
				snmpController = new PulseSnmpController(dbConnection);
				snmpController.refreshSettings();
				
			} catch (Exception e) {
				// The failure is logged, then its text is wrapped in PssException 30063.
				rLogger.log(2, "3575002");
				throw new PssException(
						30063,
						"PulseSnmpController->getPulseSnmpController",
						"Error while initializing the SNMP connectivity component."
								+ " \nException: " + e.toString());
			}
		}
		return snmpController;
	}
	
	/**
	 * Not synchronized itself, but the agent stop and start steps it calls are synchronized on
	 * this instance.
	 */
	public void refreshSettings() throws Exception
	{
		agentInitParameters();
		trapSender.refreshSettings();
		agent.refreshSettings();
		// The comparison ignores case, so "yes" or "Yes" in the configuration also enables the
		// agent.
		if (PulseSnmpController.RUN_SNMP.equalsIgnoreCase("YES")) {
			restartSNMPAgent();
			rLogger.log(3,"3575000");
		} else {
			stopSNMPAgent();
			if(rLogger.finerActive()) {
				rLogger.finer("3575001: Do not run the SNMP agent (RUN_SNMP=NO)");
			}
		}
	}
	
    
	private synchronized void restartSNMPAgent() throws Exception {
		// Stop runs before start, so a refresh replaces any running listener and error stream with
		// new ones.
		stopSNMPAgent();
		startSNMPAgent();
	}

	private synchronized void stopSNMPAgent() throws Exception {
		agent.stopListenerIfActivated();
		if (errorStream != null) {
			errorStream.InteruptIfActive();
		}
		// Cleared so that a later stop skips the interrupt and the next start creates a fresh
		// stream.
		errorStream = null;
	}

	private synchronized void startSNMPAgent() throws Exception {
		// The error stream starts reading before the listener receives it.
		errorStream = new PulseSNMPerrorStream();
		errorStream.startRead();
		agent.startListener(errorStream);
	}

	public void pulseSendTrap(SnmpAction snmpAction) throws PssException{
		String message = snmpAction.getSnmpMessage();
		String oidString = snmpAction.getMetricOid();
		
		// With the switch off, or a format other than 8, the method returns without sending a trap
		// or raising an error.
		if (PulseSnmpController.RUN_SNMP.equalsIgnoreCase("YES")) {
			if(rLogger.finerActive()) {
				rLogger.finer("3575003" + ": Send trap for Node:" + snmpAction.getParentNodeId() + " indicator:" + snmpAction.getMetricId() +
					" oid:" + oidString + " indicator_value:" + snmpAction.getMetricValue() + " status:" +  snmpAction.getMetricAlertStr()+
					" message:" + message);
			}


			if(PulseSnmpConfig.getTrapMessageOidFormat() == 8){
				try {
					trapSender.sendTrap800(snmpAction.getMetricName(), 
									snmpAction.getInstanceName(), 
									snmpAction.getTechnologyName(), 
									snmpAction.getServerMachineName(), 
									snmpAction.getApptierName(), 
									snmpAction.getEnvName(),
									snmpAction.getActualSampleTime(),
									snmpAction.getMetricAlertFormatted(),  
									snmpAction.getMetricActualValue(),
									snmpAction.getThresholds(), 
									message, 
									snmpAction.getMetricId(),
									oidString);
				} catch (Exception e) {
					// Any sending failure is wrapped in PssException 98175, naming the metric id
					// and name so the caller can tell which metric's trap failed.
					throw new PssException(
							98175,
							"PulseSnmpController->pulseSendTrap",
							"metric " + snmpAction.getMetricId() + "(" 
								+ snmpAction.getMetricName() + ") has encountered errors" 
								+ " when sending SNMP trap."
								+ " \nException: " + e.toString());
				}
			}
		}
	}
	
	public void pulseSendTrapTest(Metric metric) throws PssException{
		if (RUN_SNMP.equalsIgnoreCase("YES")) {
			
			//encode environment and object ids into the trap oid
			String oidString = new String(".1.3.6.1.4.1.2608.1000.8");
			int env = metric.getFirstEnvironmentId();
			// Negated because SNMP OID sub-identifiers cannot be negative.
			if(env < 0){
				env *= -1;
			}
			oidString = oidString + "." + env;
			oidString = oidString + "." + metric.technologyId;
			oidString = oidString + "." + metric.instanceId;
			oidString = oidString + "." + metric.metricId;

			String snmpMessage = PulseSnmpConfig.getTrapTestMessage();			
		
			snmpMessage = metric.translateDynamicParam(snmpMessage,metric,"SNMP");
			// Tabs and newlines become the configured replacement character before trimming, so
			// the message is sent as a single line.
			snmpMessage = snmpMessage.replace('\t', PulseSnmpConfig.getTrapWhiteSpaceReplacer());
			snmpMessage = snmpMessage.replace('\n', PulseSnmpConfig.getTrapWhiteSpaceReplacer());
			snmpMessage = snmpMessage.trim();
			
			if(PulseSnmpConfig.getTrapMessageOidFormat() == 8){
				try {
					// Fixed text fills the sampled-time, alert, value and thresholds fields, which
					// a test trap has no real data for.
					String test = "test i3 trap";
					trapSender.sendTrap800(metric.metricName, 
									metric.instanceName, 
									metric.technologyName, 
									metric.serverMachineName, 
									metric.getApptierName(false), 
									metric.getEnvironmentName(false),
									test,
									test,
									test,
									test, 
									snmpMessage, 
									metric.metricId,
									oidString);
				} catch (Exception e) {
					throw new PssException(
							98175,
							"PulseSnmpController->pulseSendTrapTest",
							"metric " + metric.metricId + "(" 
								+ metric.metricName + ") has encontered errors" 
								+ " when testing SNMP trap."
								+ " \nException: " + e.toString());
				}
			}
		}
	}
	
	private void agentInitParameters() 
	{
		// A missing run-snmp entry yields "NO", so the agent stays off and no traps are sent.
		RUN_SNMP = Util.getParam("snmp/", 
				"run-snmp", 
				DEFAULT_RUN_SNMP);
	}
}
