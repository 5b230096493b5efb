/*
 * Sends alerts-settings request documents to proxy servers and translates instance and environment
 * ids between the main side and each proxy. A set of static maps backs the id getters, and
 * reloadMainProxyInstanceMapping rebuilds them together from three database queries. When a getter
 * misses, it reloads once and then throws, except the proxy-instances getter, which returns an
 * empty list. Every distribute method except distributeToMultipleProxies first rewrites the
 * request's instance_id attribute through those maps, then stamps and wraps the request and passes
 * it to RequestDispatcher. The three NoQueue variants send without queuing and log any error code
 * in the reply.
 */
package com.sydalia.alerts.settings.proxy;

import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.dispatch.ProxyRequestMessage;
import com.sydalia.infra.main.core.dispatch.ProxyResponseMessage;
import com.sydalia.infra.main.core.dispatch.RequestDispatcher;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ProxyDistributor
{
	private static Logger logger =Utils.getLogger();
	/**
	 * Maps a main instance id to its proxy-side instance id. The reload also maps each proxy id
	 * that appears in an instance mapping row to itself.
	 */
	private static Map<String,String> mainToProxyInstanceMap=new HashMap<String,String>();
	/**
	 * Reverse of the instance mapping, keyed by proxy-side instance id and proxy id joined with
	 * "|".
	 */
	private static Map<String,String> proxyToMainInstanceMap=new HashMap<String,String>();
	/**
	 * Maps a main instance id to the proxy that hosts it, and each proxy id to itself.
	 */
	private static Map<String,String> instanceToProxyMap=new HashMap<String,String>();
	/**
	 * Maps a main instance id to its technology id. Proxy ids from the proxies query get the
	 * literal "AM" unless an instance mapping row reuses the same id.
	 */
	private static Map<String,String> instanceToTechnologyMap=new HashMap<String,String>();
	/**
	 * Maps a main environment id to the proxy that hosts it.
	 */
	private static Map<String,String> mainToProxyEnvMap=new HashMap<String,String>();
	private static Map<String,String> mainEnvIdToProxyEnvIdMap=new HashMap<String,String>();
	/**
	 * Reverse of the environment mapping, keyed like the instance reverse map as
	 * proxyEnvId+"|"+proxyId.
	 */
	private static Map<String,String> proxyToMainEnvIdMap=new HashMap<String,String>();
	/**
	 * Maps a metric (indicator) id to a technology id. It is filled lazily by getMetricTechnology,
	 * and reloadMainProxyInstanceMapping never clears it.
	 */
	private static Map<String,String> m_metricTechnologyinstanceToTechnologyMap=new HashMap<String,String>();
	/**
	 * Maps a proxy id to the main instance ids it hosts, followed by the main environment ids it
	 * hosts, in query row order.
	 */
	private static Map<String, List<String>> proxyInstancesMap=new HashMap<String, List<String>>();
	
	/**
	 * Loads the whole metric map on first use and answers from memory after that. An unknown
	 * metric id returns null rather than throwing. If the query returns no rows, the map stays
	 * empty, so every call queries again.
	 */
	public static String getMetricTechnology(String metricId) throws PssInternalException{
		
		if (m_metricTechnologyinstanceToTechnologyMap.size() == 0)
		{
			synchronized (m_metricTechnologyinstanceToTechnologyMap)
			{
				// Replaces the map object rather than filling it, so readers see either the old
				// empty map or the complete new one.
				m_metricTechnologyinstanceToTechnologyMap=loadMetricTechnologyConnection();
			}
		}
		
		return m_metricTechnologyinstanceToTechnologyMap.get(metricId);
	}
	
	/**
	 * Builds one entry per row. If an INDICATOR_ID appears twice, the later row's technology wins.
	 */
	private static Map<String,String> loadMetricTechnologyConnection() throws PssInternalException 
	{
		Map<String,String> rc = new HashMap<String,String>();
		I3DbQuery metricTechnologyQuery = new I3DbQuery("GetMetricTechnologyConnections","in_alerts_settings.xml");
		while (metricTechnologyQuery.skipToNextRow()) 
		{
			rc.put(metricTechnologyQuery.getCurrentRowColumnValue("INDICATOR_ID"),
					metricTechnologyQuery.getCurrentRowColumnValue("TECHNOLOGY_ID"));
		}
		
		return rc;
	}	
	
	
	
	
	
	/**
	 * A miss triggers a full reload of every mapping, followed by one retry; a second miss throws
	 * InfraException. Because the reload maps proxy ids to themselves, passing a proxy id returns
	 * that same id.
	 */
	public static synchronized String getProxyInstanceIdByMainInstanceId(String mainEntityId) throws PssInternalException
	{
		String proxyInstanceId =mainToProxyInstanceMap.get(mainEntityId);
		
		if (proxyInstanceId==null)
		{
			reloadMainProxyInstanceMapping();
		}
		proxyInstanceId =mainToProxyInstanceMap.get(mainEntityId);
		if (proxyInstanceId==null)
		{
			throw new InfraException(null ,"Internal error: no proxy instance id found for main instance id "+mainEntityId);
			
		}
		return proxyInstanceId;
	}
	
	/**
	 * Follows the same miss, reload, retry and throw sequence for environment ids, using
	 * mainEnvIdToProxyEnvIdMap.
	 */
	public static synchronized String getProxyEnvIdByMainEnvId(String mainEnvId) throws PssInternalException
	{
		String proxyEnvId =mainEnvIdToProxyEnvIdMap.get(mainEnvId);
		
		if (proxyEnvId==null)
		{
			reloadMainProxyInstanceMapping();
		}
		proxyEnvId =mainEnvIdToProxyEnvIdMap.get(mainEnvId);
		if (proxyEnvId==null)
		{
			throw new InfraException(null ,"Internal error: no proxy env id found for main env id "+mainEnvId);
			
		}
		return proxyEnvId;
	}
	
	/**
	 * Looks up both instance and environment reverse mappings under the key
	 * proxyInstanceId+"|"+proxyId, reloading once if neither has it. The error message reports only
	 * the proxy-side id.
	 */
	public static synchronized String getMainInstanceIdByProxyInstanceId(String proxyInstanceId,String proxyId) throws PssInternalException
	{
		String mainInstanceId =proxyToMainInstanceMap.get(proxyInstanceId+"|"+proxyId);
		// Callers may pass a proxy-side environment id here as well, so the environment reverse
		// map is tried before reloading.
		if (mainInstanceId==null) {
		
			mainInstanceId =proxyToMainEnvIdMap.get(proxyInstanceId+"|"+proxyId);
		}
		if (mainInstanceId==null) {
		
			reloadMainProxyInstanceMapping();
			mainInstanceId =proxyToMainInstanceMap.get(proxyInstanceId+"|"+proxyId);
			if (mainInstanceId==null) {
				mainInstanceId =proxyToMainEnvIdMap.get(proxyInstanceId+"|"+proxyId);
			}
		}
		if (mainInstanceId==null)
		{
			throw new InfraException(null ,"Internal error: no main instance id found for proxy instance id "+proxyInstanceId);
			
		}
		return mainInstanceId;
	}
	/**
	 * Proxy ids resolve to themselves, so a caller can pass either a main instance id or a proxy
	 * id.
	 */
	public static synchronized String getProxyIdByInstanceId(String mainInstanceId) throws PssInternalException
	{
		String proxyId =instanceToProxyMap.get(mainInstanceId);
		
		if (proxyId==null)
		{
			reloadMainProxyInstanceMapping();
		}
		proxyId =instanceToProxyMap.get(mainInstanceId);
		if (proxyId==null)
		{
			throw new InfraException(null ,"Internal error: no proxy id found for main instance id "+mainInstanceId);
			
		}
		return proxyId;
	}
	/**
	 * Proxy ids resolve to "AM"; mapped instances resolve to the TECHNOLOGY_ID from their mapping
	 * row.
	 */
	public static synchronized String getTechnologyByInstanceId(String instanceId) throws PssInternalException
	{
		String technologyId =instanceToTechnologyMap.get(instanceId);
		
		if (technologyId==null)
		{
			reloadMainProxyInstanceMapping();
		}
		technologyId =instanceToTechnologyMap.get(instanceId);
		if (technologyId==null)
		{
			throw new InfraException(null ,"Internal error: no technology id found for instance id "+instanceId);
			
		}
		return technologyId;
	}
	
	/**
	 * Returns the list held in the map itself, not a copy. An unknown proxy yields a new empty
	 * list after one reload, not an exception.
	 */
	public static synchronized List<String>  getProxyInstancesAndEnvironments(String proxyId) throws PssInternalException
	{
		List<String> proxyInstances=proxyInstancesMap.get(proxyId);
		if (proxyInstances== null){
			reloadMainProxyInstanceMapping();
			
		}
		proxyInstances=proxyInstancesMap.get(proxyId);
		if (proxyInstances==null){
			proxyInstances=new ArrayList<String>();
		}
		return proxyInstances;
	
	}
	
	/**
	 * Loads the mappings eagerly. Without this call, the first getter miss performs the load
	 * instead.
	 */
	public static void initDistributor() throws PssInternalException
	{
		reloadMainProxyInstanceMapping();
	}

	/**
	 * Rebuilds every lookup map from three queries: proxies, then instance mappings, then
	 * environment mappings. All maps are cleared first, so an id that disappeared from the
	 * database stops resolving after the next reload. The lookup getters hold the same class lock,
	 * so they never read the maps while a reload is in progress.
	 */
	private static void reloadMainProxyInstanceMapping() throws PssInternalException {
		
		// The parameter table stays empty and is shared by all three queries.
		Hashtable <String,String> parameters = new Hashtable<String,String>();
		
		// Takes the same class lock as the static synchronized getters, so no getter can observe
		// the half-cleared maps.
		synchronized (ProxyDistributor.class) {
			mainToProxyInstanceMap.clear();
			proxyToMainInstanceMap.clear();
			instanceToProxyMap.clear();
			instanceToTechnologyMap.clear();
			mainToProxyEnvMap.clear();
			mainEnvIdToProxyEnvIdMap.clear();
			proxyToMainEnvIdMap.clear();
			proxyInstancesMap.clear();
			I3DbQuery query  = new I3DbQuery ("getProxiesList", "in_alerts_settings.xml" ,  parameters);
			
			// Proxies load first, so a proxy with no mapped instances still resolves to itself and
			// to technology "AM".
			while (query.skipToNextRow()) {
				String proxyId=query.getCurrentRowColumnValue("INSTANCE_ID");
				instanceToProxyMap.put(proxyId, proxyId);
				instanceToTechnologyMap.put(proxyId,"AM");
				}
				
				
			query = new I3DbQuery ("getInstanceIdsMapping", "in_alerts_settings.xml" ,  parameters);
			while (query.skipToNextRow()) {
				String mainInsId=query.getCurrentRowColumnValue("MAIN_INSTANCE_ID");
				String proxyInsId=query.getCurrentRowColumnValue("PROXY_INSTANCE_ID");
				String proxyId=query.getCurrentRowColumnValue("PROXY_ID");
				String technologyId=query.getCurrentRowColumnValue("TECHNOLOGY_ID");
				
				mainToProxyInstanceMap.put(mainInsId, proxyInsId);
				// The reverse key is the proxy-side id joined to the proxy id by "|", because
				// proxy-side instance ids can repeat across proxies. For example, proxy instance
				// "5" on proxy "12" is stored under "5|12".
				proxyToMainInstanceMap.put(proxyInsId+"|"+proxyId, mainInsId);
				// Repeats for every row of the same proxy. It lets
				// translateInstanceIdToProxyInstanceId pass a proxy id through unchanged.
				mainToProxyInstanceMap.put(proxyId, proxyId);
				instanceToProxyMap.put(mainInsId, proxyId);
				instanceToTechnologyMap.put(mainInsId, technologyId);
				// Groups main instance ids by proxy, creating the list on the first row seen for
				// that proxy.
				List<String> proxyInstances=proxyInstancesMap.get(proxyId);
				if (proxyInstances==null){					
					proxyInstances=new ArrayList<String>();
					proxyInstancesMap.put(proxyId, proxyInstances);
				}
				proxyInstances.add(mainInsId);
			}
			
			query = new I3DbQuery ("getEnvsIdsMapping", "in_alerts_settings.xml" ,  parameters);
			
			while (query.skipToNextRow()) {
				
				String mainEnvId=query.getCurrentRowColumnValue("MAIN_ENVIRONMENT_ID");
				String proxyEnvId=query.getCurrentRowColumnValue("PROXY_ENVIRONMENT_ID");
				String proxyId=query.getCurrentRowColumnValue("PROXY_ID");
				mainEnvIdToProxyEnvIdMap.put(mainEnvId, proxyEnvId);
				mainToProxyEnvMap.put(mainEnvId, proxyId);
				proxyToMainEnvIdMap.put(proxyEnvId+"|"+proxyId, mainEnvId);
				// Environment ids are appended to the same per-proxy list after that proxy's
				// instance ids.
				List<String> proxyInstances=proxyInstancesMap.get(proxyId);
				if (proxyInstances==null){					
					proxyInstances=new ArrayList<String>();
					proxyInstancesMap.put(proxyId, proxyInstances);
				}
				proxyInstances.add(mainEnvId);
			}
		}
		
	}
	
	/**
	 * Rewrites the comma-separated instance_id attribute of the request element in place,
	 * replacing main-side ids with proxy-side ids. An absent or empty attribute leaves the
	 * document untouched. A request that does carry ids must also carry technology_id, because
	 * that attribute is compared directly.
	 */
	private static void translateInstanceIdToProxyInstanceId(Document requestDocument) throws PssInternalException 
	{
		Element root=requestDocument.getRootElement();
		
		Element request = root.getChild("request");
		
		String mainInstanceIds=request.getAttributeValue("instance_id");
		
		String mainEnvironmentId=request.getAttributeValue("environment_id");
		
		String tech=request.getAttributeValue("technology_id");
		
		if (mainInstanceIds == null || mainInstanceIds.equals("")){
			return ;
		}
		List<String>mainInstancesList=Utils.getListFromCommaSeparatedString(mainInstanceIds);
		List<String>proxyInstancesList=new ArrayList<String>();
		Iterator<String> mainInstanceIter=mainInstancesList.iterator();
		// For SMT, the ids are treated as environments and translated through the environment map.
		// Once mainEnvironmentId is set, either from the environment_id attribute or from the
		// first non-special id, every later id translates through that same environment. For
		// example, "7,8" with no environment_id yields the proxy environment of 7 twice.
		if (tech.equals("SMT"))
		{
			while (mainInstanceIter.hasNext()){
				String mainInstanceId=mainInstanceIter.next();
				if ( mainInstanceId.equals("**") || mainInstanceId.equals("-99"))//special ids are passed through unchanged
				{
					proxyInstancesList.add(mainInstanceId);
				}else {
					if (mainEnvironmentId==null)
					{
						mainEnvironmentId=mainInstanceId;
					}
					proxyInstancesList.add(getProxyEnvIdByMainEnvId(mainEnvironmentId));//gets the proxy environment id
				}
			} 
		}else
		{
			while (mainInstanceIter.hasNext()){
				String mainInstanceId=mainInstanceIter.next();
				
				// This branch passes "88" through as well as "**" and "-99". Every other id goes
				// through getProxyInstanceIdByMainInstanceId, which throws if no mapping exists.
				if ( mainInstanceId.equals("**") || mainInstanceId.equals("-99") || mainInstanceId.equals("88"))//special ids are passed through unchanged
				{
					proxyInstancesList.add(mainInstanceId);
				}else {
					proxyInstancesList.add(getProxyInstanceIdByMainInstanceId(mainInstanceId));
				}
			} 
		}
		
		// Joins the translated ids back in their original order and overwrites the attribute.
		String proxyInstanceIds=Utils.getStringFromList(proxyInstancesList, false);
		request.setAttribute("instance_id", proxyInstanceIds);
	}
	/**
	 * Changes the caller's document by setting code and product on the request element before
	 * wrapping it for the focal product and installation.
	 */
	private static ProxyRequestMessage getProxyRequestMessage(Document requestDocument) throws PssInternalException 
	{
		
		Element root = requestDocument.getRootElement();		
		Element request = root.getChild("request");
		request.setAttribute("code","pu-focal");
		request.setAttribute("product","PF/FP");
		ProxyRequestMessage proxyMessage = new ProxyRequestMessage("pu-focal",RegisteredProductAlertsFocal.PRODUCT_CODE ,InstallationCode.FOCAL, requestDocument);
		return proxyMessage;
	}

	/**
	 * Sends each document to the proxy whose id keys it, one at a time, without translating ids.
	 * Keys must parse as integers, or Integer.parseInt throws NumberFormatException before that
	 * proxy's documents are sent.
	 */
	public static void distributeToMultipleProxies(Map<String,List<Document>> requestDocuments,boolean queue) throws PssInternalException 
	{
		Map<String,List<ProxyResponseMessage>> responses= new HashMap<String,List<ProxyResponseMessage>>();
		Iterator<String> proxyIter=requestDocuments.keySet().iterator();
		while (proxyIter.hasNext())
		{
			String proxyId = proxyIter.next();
			List<Document>proxyDocuments=requestDocuments.get(proxyId);
			List<ProxyResponseMessage> proxyResponces=new ArrayList<ProxyResponseMessage>();
			responses.put(proxyId, proxyResponces);
			Iterator<Document>documentIter=proxyDocuments.iterator();
			while (documentIter.hasNext()) 
			{
				Document document = documentIter.next();
				ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(document);
				Utils.getLogger().finer("The following message is going to be sent to proxy "+proxyId+":\n"+proxyRequestMessage.toString());
				RequestDispatcher.sendAndReceive(Integer.parseInt(proxyId),proxyRequestMessage,queue);
			}
		}
	}

	/**
	 * Translates the ids once, then sends one message to every proxy. It returns the dispatcher's
	 * replies keyed by proxy id, with queuing chosen by the caller.
	 */
	public static Map<Integer,ProxyResponseMessage> distributeToAllProxies(Document requestDocument,boolean shouldQueueMessage) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		return RequestDispatcher.sendAndReceive(proxyRequestMessage,shouldQueueMessage,false);
	}
	/**
	 * Translation runs before the instance is loaded, so an unmapped id throws before any database
	 * lookup. The target proxy is found through the instance's server, and the message is queued
	 * with no reply returned.
	 */
	public static void distributeToProxyByInstanceId(int instanceId,Document requestDocument) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		DbInstance dbInstance=DbInstance.loadById(instanceId, true);
		int proxyId= dbInstance.getServer().getProxy().getId();
		boolean useMessageQueue=true;
		RequestDispatcher.sendAndReceive(proxyId,proxyRequestMessage,useMessageQueue);
	}
	/**
	 * Sends without queuing and wraps the single reply into the per-proxy map shape that
	 * analyzeProxyResponse expects, keyed by the proxy id as a string. The reply is returned even
	 * when it carries an error code.
	 */
	public static ProxyResponseMessage  distributeToProxyByInstanceIdNoQueue(int instanceId,Document requestDocument) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		DbInstance dbInstance=DbInstance.loadById(instanceId, true);
		int proxyId= dbInstance.getServer().getProxy().getId();
		ProxyResponseMessage response= RequestDispatcher.sendAndReceive(proxyId,proxyRequestMessage,false);
		List<ProxyResponseMessage> responces = new ArrayList<ProxyResponseMessage>();
		responces.add(response);
		Map<String,List<ProxyResponseMessage>> responsesForAnalyze = new HashMap<String,List<ProxyResponseMessage>>();
		responsesForAnalyze.put(String.valueOf(proxyId), responces);
		analyzeProxyResponse(responsesForAnalyze);
		return response;
	}
	
	/**
	 * Works like the instance variant, except the proxy comes straight from the loaded
	 * environment.
	 */
	public static ProxyResponseMessage  distributeToProxyByEnvironmentIdNoQueue(int environmentId,Document requestDocument) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		DbEnvironment dbEnvironment=DbEnvironment.loadById(environmentId, true);
		int proxyId= dbEnvironment.getProxy().getId();
		ProxyResponseMessage response= RequestDispatcher.sendAndReceive(proxyId,proxyRequestMessage,false);
		List<ProxyResponseMessage> responces = new ArrayList<ProxyResponseMessage>();
		responces.add(response);
		Map<String,List<ProxyResponseMessage>> responsesForAnalyze = new HashMap<String,List<ProxyResponseMessage>>();
		responsesForAnalyze.put(String.valueOf(proxyId), responces);
		analyzeProxyResponse(responsesForAnalyze);
		return response;
	}

	/**
	 * Resolves the proxy through the environment and sends through the message queue without
	 * waiting for a reply.
	 */
	public static void distributeToProxyByEnvironmentId(int environmentId,Document requestDocument) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		DbEnvironment dbEnvironment=DbEnvironment.loadById(environmentId, true);
		int proxyId= dbEnvironment.getProxy().getId();;
		boolean useMessageQueue=true;
		RequestDispatcher.sendAndReceive(proxyId,proxyRequestMessage,useMessageQueue);
	}
	/**
	 * Sends through the message queue to the proxy id the caller supplies, with no lookup.
	 */
	public static void distributeToProxyByProxyId(int proxyId,Document requestDocument) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		
		boolean useMessageQueue=true;
		RequestDispatcher.sendAndReceive(proxyId,proxyRequestMessage,useMessageQueue);
	}
	/**
	 * Sends to the proxy id the caller supplies without queuing, logs any error in the reply and
	 * returns it.
	 */
	public static ProxyResponseMessage distributeToProxyByProxyIdNoQueue(int proxyId,Document requestDocument) throws PssInternalException 
	{
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		ProxyResponseMessage response= RequestDispatcher.sendAndReceive(proxyId,proxyRequestMessage,false);
		List<ProxyResponseMessage> responces = new ArrayList<ProxyResponseMessage>();
		responces.add(response);
		Map<String,List<ProxyResponseMessage>> responsesForAnalyze = new HashMap<String,List<ProxyResponseMessage>>();
		responsesForAnalyze.put(String.valueOf(proxyId), responces);
		analyzeProxyResponse(responsesForAnalyze);
		return response;
	}
	
	/**
	 * Targets the proxy of the server where the focal infrastructure installation is recorded in
	 * the database.
	 */
	public static void distributeToSelfProxy(Document requestDocument) throws PssInternalException {
		translateInstanceIdToProxyInstanceId(requestDocument);
		ProxyRequestMessage proxyRequestMessage=getProxyRequestMessage(requestDocument);
		int selfProxyId= RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer().getProxy().getId();
		boolean useMessageQueue=true;
		RequestDispatcher.sendAndReceive(selfProxyId,proxyRequestMessage,useMessageQueue);
	}
	
	/**
	 * Only logs and never throws for error codes. A reply with no rowset child has its whole root
	 * text logged as the error. Otherwise the code is read from rowset/error/code, where "0" means
	 * success and any other value is logged. An InfraException raised while reading a reply is
	 * logged as a warning, and processing moves on to the next reply.
	 */
	private static void analyzeProxyResponse(Map<String,List<ProxyResponseMessage>> responses) throws PssInternalException 
	{
		Iterator<String> proxyIter=responses.keySet().iterator();
		while (proxyIter.hasNext())
		{
			String proxyId=proxyIter.next();
			List<ProxyResponseMessage> proxyResponse= responses.get(proxyId);
			Iterator<ProxyResponseMessage> responseIter=proxyResponse.iterator();
			
			while (responseIter.hasNext()) {
				
				
				
				ProxyResponseMessage responce=responseIter.next();
				try {
					
					Document responseDocument=responce.getResponseDocument();
					//need to check the error code.
					Element root = responseDocument.getRootElement();
					Element rowsets=root.getChild("rowset");
					if (rowsets==null){
						String errorDescription=root.getValue();
						logger.config("1002951", "Proxy %s Alerts FocalPoint (proxy id:"+proxyId+") returned error code %s as a response to distributed request", new Object[]{proxyId,errorDescription});
					}else
					{
				
						Element error=rowsets.getChild("error");
						Element errorCodeElement=error.getChild("code");
						String errorCode =errorCodeElement.getValue();
										
						if(!errorCode.equals("0")) {
							logger.config("1002951", "Proxy %s Alerts FocalPoint returned error code %s as a response to distributed request", new Object[]{proxyId,errorCode});
						}
					}
				} catch (InfraException me) {										
					logger.warning("1002950", "Failed to send alerts settings request to proxy Alerts FocalPoint agent %s", new Object[]{proxyId}, me);
				}
			}
		}
	}
}
