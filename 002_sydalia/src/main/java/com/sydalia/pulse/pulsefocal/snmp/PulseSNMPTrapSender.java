/*
 * Builds SNMP traps for metric alerts and sends them to one configured destination. The
 * destination host, port and protocol version live in static fields. refreshSettings reloads them
 * from the i3AlertsSNMPUtil given at construction, so it must run before the first sendTrap800,
 * which reads the version with intValue. sendTrap800 first cuts the message to the configured
 * length and picks the agent address. It then builds the variable bindings in either the
 * single-value old style or the multi-field style, as chosen by Util.oldSNMPStyle, and sends them
 * as a v1 or v2 trap. Both public methods are synchronized on the instance, but the static
 * settings are shared by every instance.
 */
package com.sydalia.pulse.pulsefocal.snmp;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import edu.drexel.gicl.sevy.snmp.SNMPBadValueException;
import edu.drexel.gicl.sevy.snmp.SNMPIPAddress;
import edu.drexel.gicl.sevy.snmp.SNMPObject;
import edu.drexel.gicl.sevy.snmp.SNMPObjectIdentifier;
import edu.drexel.gicl.sevy.snmp.SNMPOctetString;
import edu.drexel.gicl.sevy.snmp.SNMPTimeTicks;
import edu.drexel.gicl.sevy.snmp.SNMPTrapSenderInterface;
import edu.drexel.gicl.sevy.snmp.SNMPVarBindList;
import edu.drexel.gicl.sevy.snmp.SNMPVariablePair;
import edu.drexel.gicl.sevy.snmp.SNMPv1TrapPDU;
import edu.drexel.gicl.sevy.snmp.SNMPv2TrapPDU;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class PulseSNMPTrapSender
{
	private i3AlertsSNMPUtil m_alertsSnmpUtil;
	/**
	 * Sender used for every trap; sendTrap800 sets its destination port again before each send,
	 * from the current static port.
	 */
	SNMPTrapSenderInterface m_trapSenderInterface;

    /**
     * Written by trapInitParameters; because the field is static, every instance reads the most
     * recently loaded host.
     */
    public static  String SNMP_TRAP_DESTINATION_HOST = null;
    public static Integer SNMP_TRAP_DESTINATION_PORT = null;
    /**
     * Community string passed with both v1 and v2 traps; nothing in this class changes it.
     */
    public static String SNMP_TRAP_COMMUNITY = "public";
    /**
     * A value of 1 selects a v1 trap PDU; any other value sends a v2 trap.
     */
    private static Integer SNMP_TRAP_VERSION = null;

    /**
     * Address bytes of the local host, resolved once in the constructor. It is null if the lookup
     * failed, and sendTrap800 then uses the site's local bind address instead.
     */
    private byte[] localHastIp;
    private static LogServices rLogger = FocalController.rLogger;
    
    public PulseSNMPTrapSender(i3AlertsSNMPUtil alertsSnmpUtil) throws SocketException
  	{
    	m_alertsSnmpUtil = alertsSnmpUtil;
    	m_trapSenderInterface = new SNMPTrapSenderInterface();
    	localHastIp = getLocalHostIp();
  	}
    
    /**
     * Synchronized so that a reload cannot interleave with a sendTrap800 call that is reading the
     * host, port and version.
     */
    public synchronized void refreshSettings()
    {
    	trapInitParameters();
    }
    
    private void trapInitParameters() 
    {
    	SNMP_TRAP_DESTINATION_HOST = m_alertsSnmpUtil.getTrapDestinationHost();
    	SNMP_TRAP_DESTINATION_PORT = m_alertsSnmpUtil.getTrapDestinationPort();
    	SNMP_TRAP_VERSION = m_alertsSnmpUtil.getTrapVersion();
    	
		// Logs the three reloaded values so that the active destination can be seen in the log.
		rLogger.log(4, "3575057",
				new Object[] { SNMP_TRAP_DESTINATION_HOST, SNMP_TRAP_DESTINATION_PORT, SNMP_TRAP_VERSION });
  	}
    
    public synchronized void sendTrap800(
    		String metric, 
    		String instance, 
    		String technology,
    		String machine, 
    		String apptier, 
    		String environment, 
    		String sampled, 
    		String returnedAlert,
    		String returnedValue, 
    		String thresholds, 
    		String trapMessage, 
    		String metricId,
    		String oidString ) throws Exception
    {
    	// Read on each call, so a change to the style switch takes effect on the next trap.
    	boolean oldTrapStyle = Util.oldSNMPStyle;
    	String hostID =  SNMP_TRAP_DESTINATION_HOST;
    	SNMPObjectIdentifier OID;
    	SNMPVarBindList varBindList = null;
    	// Configured maximum message length. For example, a size of 200 and a 250-character
    	// message sends only the first 200 characters; shorter messages pass unchanged.
    	int size = PulseSnmpConfig.getTrapSize();
    	if (trapMessage.length() > size) {
			trapMessage = trapMessage.substring(0, size);
		}
		
    		
		OID = new SNMPObjectIdentifier(oidString);
		// The host is resolved on every call, so an unknown host name throws out of this method
		// before anything is sent.
		InetAddress hostAddress = InetAddress.getByName(hostID);
		SNMPIPAddress agentAddress ;
		if (localHastIp == null) {
			agentAddress = new SNMPIPAddress(SiteConfigParms.getLocalBindAddress());
		} else {
			agentAddress = new SNMPIPAddress(localHastIp);
		}
		// Generic trap 6 is the SNMPv1 enterprise-specific type, so receivers identify the trap by
		// the trap OID plus specific code 1. Only the v1 PDU uses these two codes.
		int genericTrap = 6;
		int specificTrap = 1;
		// SNMP TimeTicks count hundredths of a second, so milliseconds are divided by 10. For
		// example, 1,234,567 ms becomes 123,456 ticks. The value is wall-clock time, not uptime.
		SNMPTimeTicks timestamp = new SNMPTimeTicks(System.currentTimeMillis()/ 10);
		
		if (oldTrapStyle) 
			varBindList = buildOldStyleTrapVarBinds (trapMessage, OID);
		else 
			varBindList = buildTrapVarBinds(metric, 
	    		instance,
	    		technology, 
	    		machine, 
	    		apptier, 
	    		environment, 
	    		sampled, 
	    		returnedAlert,
	    		returnedValue, 
	    		thresholds, 
	    		trapMessage, 
	    		metricId,
	    		OID);
		
		/**
		* set the destination port
		*/
		m_trapSenderInterface.setDestinationPort(SNMP_TRAP_DESTINATION_PORT);
		// Requires refreshSettings to have run, since the static version starts out null.
		int version = SNMP_TRAP_VERSION.intValue();
		/**
		*send the message
		*/
		if (1 == version){
			// The v1 PDU carries the trap OID as the enterprise, plus the agent address and the
			// generic and specific trap codes.
			SNMPv1TrapPDU pduV1 = new SNMPv1TrapPDU(OID, agentAddress, genericTrap, specificTrap, timestamp,
					varBindList);
			m_trapSenderInterface.sendTrap(hostAddress, SNMP_TRAP_COMMUNITY, pduV1);
		}else{
			// The v2 PDU carries only the timestamp, trap OID and bindings, so the agent address
			// and trap codes go unused on this path.
			SNMPv2TrapPDU pduV2 = new SNMPv2TrapPDU(timestamp, OID, varBindList);
			m_trapSenderInterface.sendTrap(hostAddress, SNMP_TRAP_COMMUNITY, pduV2);
		}
		
		// The guard avoids building the log string when finer logging is off.
		if(rLogger.finerActive()) {
			rLogger.finer("3575054" + ": Send SNMP Trap to host-(" + hostID + ") to port-(" + SNMP_TRAP_DESTINATION_PORT.toString() + ") ,snmp version-(" + version + ")" + 
				" snmp message:\n" + trapMessage);
		}

    }
    
    //old style trap, sends only one parameter
    private SNMPVarBindList buildOldStyleTrapVarBinds (
    		String trapMessage,
    		SNMPObjectIdentifier OID) 
			throws SNMPBadValueException
    {
    	// The only binding is the trap OID plus ".0", holding the message, so old-style receivers
    	// get the text alone.
    	SNMPVarBindList varBindList = new SNMPVarBindList();
		/** OID sub-tree 0 contains the actual generic trap message..*/
		String itemIDString = OID.toString() + ".0";
		SNMPObjectIdentifier itemID = new SNMPObjectIdentifier(itemIDString);
		SNMPObject itemValue = new SNMPOctetString(trapMessage);
		varBindList.addSNMPObject(new SNMPVariablePair(itemID, itemValue));
    	return varBindList;
    }
    
    //Regular trap, sends a few parameters
    private SNMPVarBindList buildTrapVarBinds(
    		String metric, 
    		String instance, 
    		String technology,
    		String machine, 
    		String apptier, 
    		String environment, 
    		String sampled, 
    		String returnedAlert,
    		String returnedValue, 
    		String thresholdsValue, 
    		String trapMessage, 
    		String metricId, 
    		SNMPObjectIdentifier OID) throws SNMPBadValueException
    {
    	// Each field is sent as an octet string under the trap OID plus a fixed suffix. For
    	// example, with a trap OID of ".1.2.3" the metric goes under ".1.2.3.7". Bindings are
    	// added in the order 7, 14, 8, 10, 11, 12, 13, 6, 1, 15, 16, 0. Receivers match fields by
    	// these suffixes, so the suffixes must stay stable.
    	SNMPVarBindList varBindList = new SNMPVarBindList();
		/**7. metric*/
		String metricNameString = OID.toString() + ".7";
		SNMPObjectIdentifier metricName = new SNMPObjectIdentifier(metricNameString);
		SNMPObject metricNameValue = new SNMPOctetString(metric);
		varBindList.addSNMPObject(new SNMPVariablePair(metricName, metricNameValue));
		
		// Suffix 14 carries the metric id and is added directly after the metric name.
		String metricIDString = OID.toString() + ".14";
		SNMPObjectIdentifier metricID = new SNMPObjectIdentifier(metricIDString);
		SNMPObject metricIDValue = new SNMPOctetString(metricId);
		varBindList.addSNMPObject(new SNMPVariablePair(metricID, metricIDValue));
				
		/**8. instance*/
		String instanceIDString = OID.toString() + ".8";
		SNMPObjectIdentifier instanceID = new SNMPObjectIdentifier(instanceIDString);
		SNMPObject instanceValue = new SNMPOctetString(instance);
		varBindList.addSNMPObject(new SNMPVariablePair(instanceID, instanceValue));
		
		/**10. technology*/
		String technologyIDString = OID.toString() + ".10";
		SNMPObjectIdentifier technologyID = new SNMPObjectIdentifier(technologyIDString);
		SNMPObject technologyValue = new SNMPOctetString(technology);
		varBindList.addSNMPObject(new SNMPVariablePair(technologyID, technologyValue));
		
		/**11. machine*/
		String machineIDString = OID.toString() + ".11";
		SNMPObjectIdentifier machineID = new SNMPObjectIdentifier(machineIDString);
		SNMPObject machineValue = new SNMPOctetString(machine);
		varBindList.addSNMPObject(new SNMPVariablePair(machineID, machineValue));
		
		/**12. apptier*/
		String apptierIDString = OID.toString() + ".12";
		SNMPObjectIdentifier apptierID = new SNMPObjectIdentifier(apptierIDString);
		SNMPObject apptierValue = new SNMPOctetString(apptier);
		varBindList.addSNMPObject(new SNMPVariablePair(apptierID, apptierValue));
		
		/**13. env*/
		String environmentIDString = OID.toString() + ".13";
		SNMPObjectIdentifier environmentID = new SNMPObjectIdentifier(environmentIDString);
		SNMPObject environmentValue = new SNMPOctetString(environment);
		varBindList.addSNMPObject(new SNMPVariablePair(environmentID, environmentValue));
		
		/**6. sampled*/
		String sampledIDString = OID.toString() + ".6";
		SNMPObjectIdentifier sampledID = new SNMPObjectIdentifier(sampledIDString);
		SNMPObject sampledValue = new SNMPOctetString(sampled);
		varBindList.addSNMPObject(new SNMPVariablePair(sampledID, sampledValue));
		
		/**1. returnedAlert*/
		String returnedAlertIDString = OID.toString() + ".1";
		SNMPObjectIdentifier returnedAlertID = new SNMPObjectIdentifier(returnedAlertIDString);
		SNMPObject returnedAlertValue = new SNMPOctetString(returnedAlert);
		varBindList.addSNMPObject(new SNMPVariablePair(returnedAlertID, returnedAlertValue));
		
		/**15. returnedValue*/
		String returnedValueIDString = OID.toString() + ".15";
		SNMPObjectIdentifier returnedValueID = new SNMPObjectIdentifier(returnedValueIDString);
		SNMPObject returnedValueValue = new SNMPOctetString(returnedValue);
		varBindList.addSNMPObject(new SNMPVariablePair(returnedValueID, returnedValueValue));
		
		//16. thresholds
		String thresholdsIDString = OID.toString() + ".16";
		SNMPObjectIdentifier thresholdsID = new SNMPObjectIdentifier(thresholdsIDString);
		SNMPObject thresholdsValueValue = new SNMPOctetString(thresholdsValue);
		varBindList.addSNMPObject(new SNMPVariablePair(thresholdsID, thresholdsValueValue));

		
		/**0. the actual alert*/
		String itemIDString = OID.toString() + ".0";
		SNMPObjectIdentifier itemID = new SNMPObjectIdentifier(itemIDString);
		SNMPObject itemValue = new SNMPOctetString(trapMessage);
		varBindList.addSNMPObject(new SNMPVariablePair(itemID, itemValue));
		
    	return varBindList;
    }
    
    /**
     * If the lookup fails, the failure is logged at finer level and null is returned, so
     * construction still succeeds.
     */
    private byte[] getLocalHostIp() {
        byte[] ip = null;
        try {
          InetAddress addr = InetAddress.getLocalHost();
          ip = addr.getAddress(); 
        } catch (UnknownHostException e) {
            rLogger.finer("Could not determine local Hostname. Setting default value localhost. StackTrace:" + e);
        }
        return ip;
    }
}
