/*
 * Static entry points that drive three singleton pull tasks: smart-link, general and correlation.
 * Each method fetches the shared instance and calls run, pullFromServers, finishWork or
 * restartPull on it. The smart-link start slice and slice count are set on that shared instance
 * before each smart-link pull.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.infra.sts.core.i3fp.CorrelationServersPullTask;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.insight.smartlink.nrt.SmartLinkServersPullTask;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

// helper methods to pull data from servers.
public class StsPull {



	public static  void pullSmartlinkFromServers(LinkedList<String> serverNames, Long pullStartTimeSlice, Integer pullTimeSlicesAmount) throws PssInternalException
	{
		
		SmartLinkServersPullTask serversPullTask = SmartLinkServersPullTask.getInstanceSmartlink();
		// Both values are set even when null, since pullSmartlinkFromAllServers() passes null for
		// both.
		serversPullTask.setPullStartSlice(pullStartTimeSlice);
		serversPullTask.setPullSlicesAmount(pullTimeSlicesAmount);
		
		// A null list calls run instead of pullFromServers with the given names.
		if(serverNames==null){
			serversPullTask.run();
		}
		else{	
			serversPullTask.pullFromServers(serverNames);
		}
		
	}
	
	public static void pullSmartlinkFromAllServers(Long pullStartTimeSlice, Integer pullTimeSlicesAmount) throws PssInternalException
	{
		pullSmartlinkFromServers(null, pullStartTimeSlice, pullTimeSlicesAmount);
	}
	
	public static void pullSmartlinkFromServer(String serverName, long pullStartTimeSlice, int pullTimeSlicesAmount) throws PssInternalException
	{
		// Wraps the single name in a one-element list; the primitive arguments are boxed to Long
		// and Integer.
		LinkedList<String>  servers = new 	LinkedList<String> ();
		servers.add(serverName);
		pullSmartlinkFromServers(servers, pullStartTimeSlice,pullTimeSlicesAmount);
	}
	
	public static void pullSmartlinkFromAllServers() throws PssInternalException
	{
		pullSmartlinkFromAllServers(null, null);
	}
	
	public static void pullGeneralFromAllServers() throws PssInternalException
	{
		ServersPullTask.getInstanceGeneral().run();
	}

	
	public static void pullCorrelation() throws PssInternalException{
		CorrelationServersPullTask.getInstanceCorrelation().run();
	}
	
	/**
	 * Calls finishWork on the correlation singleton; the general and smart-link variants below do
	 * the same for their tasks.
	 */
	public static void fninshCorrelation() throws PssInternalException
	{
		CorrelationServersPullTask.getInstanceCorrelation().finishWork();		
	}
	
	public static void fninshGeneral() throws PssInternalException
	{
		ServersPullTask.getInstanceGeneral().finishWork();
	}
	
	public static void fninshSmartlink() throws PssInternalException
	{
		SmartLinkServersPullTask.getInstanceSmartlink().finishWork();
	}
	

	/**
	 * Calls restartPull on the correlation singleton; restartGeneral does the same for the general
	 * task.
	 */
	public static void restartCorrelation() throws PssInternalException
	{
		CorrelationServersPullTask.getInstanceCorrelation().restartPull();		
	}
	
	public static void restartGeneral() throws PssInternalException
	{
		ServersPullTask.getInstanceGeneral().restartPull();
	}
	
	
}
