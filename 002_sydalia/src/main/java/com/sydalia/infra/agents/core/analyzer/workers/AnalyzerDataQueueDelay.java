/*
 * Counts recent delayed time slices recorded in the general and smart link STS queues and reports
 * them as messages. After filtering the agent, each queue is scanned. For every instance whose
 * technology needs checking, addInstanceDelay counts slices inside the recent window and adds a
 * per-instance message once the count reaches its threshold and the instance belongs to the agent.
 * The infrastructure agent also gets a per-server message for each queue whose total reaches its
 * threshold. The details text is created once per run and collects lines from both queues.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.infra.sts.core.collector.StsQueue;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.ArrayList;
import java.util.Hashtable;

public class AnalyzerDataQueueDelay extends AbstractRemoteIvpAnalyzer {

	/**
	 * Delayed slices counted in the queue being scanned, minus those of local instances that
	 * reached the per-instance threshold; compared with the per-server threshold.
	 */
	private int m_totalDelaysPerQueue;
	private StringBuffer m_details;

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		m_details = new StringBuffer();

		// relevant only for sts instances
		AgentVirtual agent = getAgent();
		if(agent.getTechnologyCode() == null) {
			// no technology: only the infrastructure agent is checked
			if (!agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
				return;
			}
		} else {
			// Non-STS technologies, and the VC and VM technologies, stop here before any queue is
			// read.
			if(! agent.getTechnologyCode().isSts()) {
				return;
			}

			if(! isDelayRequired(agent.getTechnologyCode())) {
				return;
			}

			// agent with no related instances has nothing to verify
			if(agent.getRelatedInstancesIds().size() == 0) {
				return;
			}
		}

		// regular queue
		analyzeDataQueue(DataQueueFactory.getDataQueue(StsQueueType.GENERAL));

		// smart link queue
		analyzeDataQueue(DataQueueFactory.getDataQueue(StsQueueType.SMARTLINK));
	}

	private void analyzeDataQueue(StsQueue dataQueue) throws PssInternalException {
		// Keys are instance ids as known to the proxy. Hashtable iteration order is not defined,
		// so detail lines may appear in any order.
		Hashtable<Integer, ArrayList<Long>> delays = dataQueue.getStsDelay().getDelays();

		// Reset for each queue, so every per-server message counts only its own queue.
		m_totalDelaysPerQueue = 0;
		long currentTime = I3Time.getTime();
		AgentVirtual agent = getAgent();
		for(Integer instanceIdInProxy: delays.keySet()) {
			if( ! isDelayRequired(instanceIdInProxy)) {
				continue;
			}

			ArrayList<Long> delayPerInstance = delays.get(instanceIdInProxy);
			addInstanceDelay(dataQueue, instanceIdInProxy, delayPerInstance, currentTime);
		}

		// the per server message is added only by the infrastructure agent
		if (!agent.getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
			return;
		}

		int maxNumberOfDelays = StsRegistrySettings.getInstance().getSettingInt("number-of-delayed-per-server");
		// The total must reach the threshold: with a threshold of 10, a total of 9 adds nothing
		// and 10 adds the message.
		if(m_totalDelaysPerQueue < maxNumberOfDelays) {
			return;
		}

		addDelayMessagePerServer(dataQueue);
	}

	/**
	 * Instances unknown to the proxy count as required; known ones are skipped when their
	 * technology is VC or VM. Lookups run with the main thread flag cleared, and finally restores
	 * it on every return.
	 */
	private boolean isDelayRequired(Integer instanceIdInProxy) throws PssInternalException {
		// load instance
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(false);
			DbProxy proxy = DbProxy.loadById(getAgent().getProxyId(), true);
			DbInstance instance = DbInstance.loadByProxyAndTranslatedId(proxy, instanceIdInProxy, false);
			// unknown instance is still checked
			if (instance == null) {
				return true;
			}
			if( ! isDelayRequired(instance.getTechnologyCode())) {
				return false;
			}
		} finally {
			MainThread.setMainThread(isMain);
		}
		return true;
	}
	private boolean isDelayRequired(TechnologyCode technologyCode) {
		if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_VC)) {
			return false;
		}
		if (technologyCode.equals(RegisteredProductInsight.TECHNOLOGY_VM)) {
			return false;
		}
		return true;
	}

	private void addInstanceDelay(StsQueue dataQueue, int instanceIdInProxy, ArrayList<Long> delayPerInstance, long currentTime) throws PssInternalException {
		// how many time slices will be checked
		int numberTimeSliceToCheck = StsRegistrySettings.getInstance().getSettingInt("number-of-time-slice-to-check");

		// check last x timeslices
		long oldestTimeslice = currentTime - StsRegistrySettings.getInstance().getTimesliceSize() * numberTimeSliceToCheck;

		// total delays for instance
		int numberOfDelays = 0;
		for(long timeSlice: delayPerInstance) {
			// verify time
			if(timeSlice > oldestTimeslice) {
				numberOfDelays ++;
				m_totalDelaysPerQueue ++;
				String description = "instance id in proxy " + instanceIdInProxy + " timeslice " + new EnhancedTime(timeSlice).getTimeForTextMessage() + "\n";
				m_details.append(description);
			}
		}

		// check the number of delays
		int maxNumberOfDelays = StsRegistrySettings.getInstance().getSettingInt("number-of-delayed-per-instance");
		// Reaching the threshold is enough: with a threshold of 3, three slices in the window
		// report and two do not.
		if(numberOfDelays < maxNumberOfDelays) {
			return;
		}

		addInstanceDelayMessage(dataQueue, instanceIdInProxy, numberOfDelays);
	}

	private void addDelayMessagePerServer(StsQueue dataQueue) throws PssInternalException {
		UiMessage message = new UiMessage(11777, "queue delay");
		message.setParameter("queue-name", dataQueue.getType());
		// This parameter carries the queue's delayed slice count.
		message.setParameter("max-delay-time", m_totalDelaysPerQueue);
		message.setParameter("number-monitored-time-slices", StsRegistrySettings.getInstance().getSettingInt("number-of-time-slice-to-check"));
		message.setParameter("details", m_details.toString());
		addMessage(message);
	}

	private void addInstanceDelayMessage(StsQueue dataQueue, int instanceIdInProxy, int numberOfDelays) throws PssInternalException{
		// Proxy and instance are loaded again here. An instance no longer found is neither
		// subtracted from the total nor reported.
		DbProxy proxy = DbProxy.loadById(getAgent().getProxyId(), true);

		DbInstance instance = DbInstance.loadByProxyAndTranslatedId(proxy, instanceIdInProxy, false);
		if(instance == null) {
			return;
		}

		// Local instances are removed from the server total even when they are not related to this
		// agent. Only related instances get the message below.
		if( ! ThinInstance.isRemote(instance)) {
			m_totalDelaysPerQueue -= numberOfDelays;
		}

		if ( ! getAgent().getRelatedInstancesIds().contains(instance.getId())) {
			return;
		}

		UiMessage message = new UiMessage(11778, "instance queue delay");
		message.setParameter("technology", instance.getTechnologyCode().getResourceText());
		message.setParameter("instance", instance.getName());
		message.setParameter("server", instance.getServer().getName());
		message.setParameter("proxy", proxy.getAlias());
		message.setParameter("queue-name", dataQueue.getType());
		message.setParameter("max-delay-time", numberOfDelays);
		message.setParameter("number-monitored-time-slices", StsRegistrySettings.getInstance().getSettingInt("number-of-time-slice-to-check"));
		addMessage(message);
	}
}
