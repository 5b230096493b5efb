/*
 * Keeps a separate set of consumer workers for each calling thread, keyed by thread id, with one
 * worker per data type in each of the "New" and "Old" interface families. Workers are built from
 * class names by reflection when a thread first asks for one. getWorkerNew and getWorkerOld find
 * or create the thread's holder under the class lock, then map the type string to one of its
 * fields. A worker whose class could not be instantiated is kept as null and logged. That failure
 * only turns into an InfraException when its type is requested.
 */
package com.sydalia.infra.thin.core.server.consumer;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerNew;
import com.sydalia.shared.util.thin.InterfaceConsumerWorkerOld;

import java.util.HashMap;

public class ThinConsumerWorkerThreadData {
	/**
	 * Holders keyed by Thread.getId(). The map is read and written only inside the synchronized
	 * static getWorkerThreadData, so the class lock guards the unsynchronized HashMap.
	 */
	private static volatile HashMap<Long,ThinConsumerWorkerThreadData> m_threads=new HashMap<Long,ThinConsumerWorkerThreadData>();

	/**
	 * Workers for the "New" interface, one per data type. Each is set once by the constructor and
	 * is null if its class failed to load or construct.
	 */
	private InterfaceConsumerWorkerNew m_testNew;
	private InterfaceConsumerWorkerNew m_j2eeNew;
	private InterfaceConsumerWorkerNew m_dotnetNew;
	private InterfaceConsumerWorkerNew m_webNew;
	private InterfaceConsumerWorkerNew m_osNew;
	private InterfaceConsumerWorkerNew m_smartlinkJ2eeNew;
	private InterfaceConsumerWorkerNew m_smartlinkDotNetNew;
	private InterfaceConsumerWorkerNew m_smartlinkWebNew;

	/**
	 * Workers for the "Old" interface, filled the same way. Type "data-test" selects m_testOld,
	 * while the New family uses "data-test-new".
	 */
	private InterfaceConsumerWorkerOld m_testOld;
	private InterfaceConsumerWorkerOld m_j2ee;
	private InterfaceConsumerWorkerOld m_dotnet;
	private InterfaceConsumerWorkerOld m_web;
	private InterfaceConsumerWorkerOld m_smartlinkJ2ee;
	private InterfaceConsumerWorkerOld m_smartlinkDotNet;
	private InterfaceConsumerWorkerOld m_smartlinkWeb;
	private InterfaceConsumerWorkerOld m_os;

	/**
	 * Creates all sixteen workers, eight New and eight Old. Each holder gets its own instances, so
	 * a worker is never handed to two threads through this class.
	 */
	public ThinConsumerWorkerThreadData() {
		// The test worker class is resolved once through the component type of an empty array and
		// cached statically. Its name then goes through the same reflective creation as the other
		// workers.
		Class workerNewClass = ThinConsumerWorkerThreadData.consumeWorkTesterNewClass;
		if (workerNewClass == null) {
			workerNewClass = (new ConsumeWorkTesterNew[0]).getClass().getComponentType();
			ThinConsumerWorkerThreadData.consumeWorkTesterNewClass = workerNewClass;
		}
		this.m_testNew = this.createWorkerNew(workerNewClass.getName());
		this.m_smartlinkJ2eeNew = this.createWorkerNew("com.sydalia.insight.shared.stc.consumer.SmartlinkJRConsumer");
		this.m_smartlinkDotNetNew = this.createWorkerNew("com.sydalia.insight.shared.stc.consumer.SmartlinkDRConsumer");
		this.m_smartlinkWebNew = this.createWorkerNew("com.sydalia.insight.shared.stc.consumer.SmartlinkWebConsumer");
		this.m_webNew = this.createWorkerNew("com.sydalia.ifweb.Collector.DataProcessor.WebConsumer");
		this.m_j2eeNew = this.createWorkerNew("com.sydalia.javaperf.j2c.plugin.remote.J2eeConsumerDecoupled");
		this.m_dotnetNew = this.createWorkerNew("com.sydalia.javaperf.j2c.plugin.remote.DotnetConsumer");
		this.m_osNew = this.createWorkerNew("com.sydalia.insight.agents.collector.InsightDecoupledConsumer");

		Class workerOldClass = ThinConsumerWorkerThreadData.consumeWorkTesterOldClass;
		if (workerOldClass == null) {
			workerOldClass = (new ConsumeWorkTesterOld[0]).getClass().getComponentType();
			ThinConsumerWorkerThreadData.consumeWorkTesterOldClass = workerOldClass;
		}
		this.m_testOld = this.createWorkerOld(workerOldClass.getName());
		this.m_j2ee = this.createWorkerOld("com.sydalia.javaperf.j2c.plugin.remote.J2eeConsumer");
		this.m_dotnet = this.createWorkerOld("com.sydalia.javaperf.j2c.plugin.remote.DotnetConsumerOld");
		this.m_smartlinkJ2ee = this.createWorkerOld("com.sydalia.insight.shared.stc.consumer.SmartlinkJRConsumerOld");
		this.m_smartlinkDotNet = this.createWorkerOld("com.sydalia.insight.shared.stc.consumer.SmartlinkDRConsumerOld");
		this.m_smartlinkWeb = this.createWorkerOld("com.sydalia.insight.shared.stc.consumer.SmartlinkWebConsumerOld");
		this.m_os = this.createWorkerOld("com.sydalia.insight.agents.collector.InsightConsumer");
		this.m_web = this.createWorkerOld("com.sydalia.ifweb.Collector.DataProcessor.WebConsumerOld");
	}

	/**
	 * Catches Throwable, so missing classes, linkage errors and constructor failures all end up as
	 * a warning with code 1000035 and a null return. The constructor can therefore always finish.
	 */
	private InterfaceConsumerWorkerOld createWorkerOld(String className) {
		try {
			ThinServerLogger.getLogger().fine("creating new instance for class " + className);
			EnhancedClass<InterfaceConsumerWorkerOld> clkas = new EnhancedClass<InterfaceConsumerWorkerOld>(className);
			InterfaceConsumerWorkerOld worker = clkas.newInstance();
			return worker;
		} catch (Throwable e1) {
			ThinServerLogger.getLogger().warning("1000035", "consume init failed", null, e1);
			return null;
		}
	}
	private InterfaceConsumerWorkerNew createWorkerNew(String className) {
		try {
			ThinServerLogger.getLogger().fine("creating new instance for class " + className);
			EnhancedClass<InterfaceConsumerWorkerNew> clkas = new EnhancedClass<InterfaceConsumerWorkerNew>(className);
			InterfaceConsumerWorkerNew worker = clkas.newInstance();
			return worker;
		} catch (Throwable e1) {
			ThinServerLogger.getLogger().warning("1000035", "consume init failed", null, e1);
			return null;
		}
	}

	/**
	 * Each thread gets workers from its own holder. For example, thread 7 asking for "data-jr"
	 * receives m_threads[7].m_j2ee. A null worker means creation failed earlier, which is why the
	 * message points back to the log.
	 */
	public static InterfaceConsumerWorkerOld getWorkerOld(String type) throws PssInternalException {
		long ll = Thread.currentThread().getId();
		Long key = Long.valueOf(ll);
		ThinConsumerWorkerThreadData data = ThinConsumerWorkerThreadData.getWorkerThreadData(key);
		InterfaceConsumerWorkerOld worker = data.getWorkerLocalThreadOld(type);
		if (worker == null) {
			throw new InfraException(null, "worker for type " + type + " is null, check previous messages in this log for failure in creating consumer");
		}
		return worker;
	}
	public static InterfaceConsumerWorkerNew getWorkerNew(String type) throws PssInternalException {
		long ll = Thread.currentThread().getId();
		Long key = Long.valueOf(ll);
		ThinConsumerWorkerThreadData data = ThinConsumerWorkerThreadData.getWorkerThreadData(key);
		InterfaceConsumerWorkerNew worker = data.getWorkerLocalThreadNew(type);
		if (worker == null) {
			throw new InfraException(null, "worker for type " + type + " is null");
		}
		return worker;
	}
	/**
	 * The class lock makes the get, create and put sequence atomic. It also protects the shared
	 * HashMap from concurrent puts by different threads.
	 */
	private synchronized static ThinConsumerWorkerThreadData getWorkerThreadData(Long key) {
		ThinConsumerWorkerThreadData data = ThinConsumerWorkerThreadData.m_threads.get(key);
		if (data == null) {
			data = new ThinConsumerWorkerThreadData();
			ThinConsumerWorkerThreadData.m_threads.put(key, data);
			ThinServerLogger.getLogger().fine("created consumer classes for thread id " + key);
		}
		return data;
	}

	/**
	 * Unknown types throw an InfraException. A null type throws NullPointerException from
	 * type.equals.
	 */
	private InterfaceConsumerWorkerNew getWorkerLocalThreadNew(String type) throws PssInternalException {
		if (type.equals("data-jr")) {
			return this.m_j2eeNew;
		} else if (type.equals("data-os")) {
			return this.m_osNew;
		} else if (type.equals("data-dn")) {
			return this.m_dotnetNew;
		} else if (type.equals("data-ww")) {
			return this.m_webNew;
		} else if (type.equals("data-smartlink")) {
			return this.m_smartlinkJ2eeNew;
		} else if (type.equals("data-smartlink-dotnet")) {
			return this.m_smartlinkDotNetNew;
		} else if (type.equals("data-smartlink-web")) {
			return this.m_smartlinkWebNew;
		} else if (type.equals("data-test-new")) {
			return this.m_testNew;
		} else {
			throw new InfraException(null, "invalid data type " + type);
		}
	}
	private InterfaceConsumerWorkerOld getWorkerLocalThreadOld(String type) throws PssInternalException {
		if (type.equals("data-jr")) {
			return this.m_j2ee;
		} else if (type.equals("data-dn")) {
			return this.m_dotnet;
		} else if (type.equals("data-ww")) {
			return this.m_web;
		} else if (type.equals("data-os")) {
			return this.m_os;
		} else if (type.equals("data-smartlink")) {
			return this.m_smartlinkJ2ee;
		} else if (type.equals("data-smartlink-dotnet")) {
			return this.m_smartlinkDotNet;
		} else if (type.equals("data-smartlink-web")) {
			return this.m_smartlinkWeb;
		} else if (type.equals("data-test")) {
			return this.m_testOld;
		} else {
			throw new InfraException(null, "invalid data type " + type);
		}
	}

	/**
	 * Lazily written by the constructor. Later constructions reuse the cached value instead of
	 * resolving the class again.
	 */
	private static Class consumeWorkTesterNewClass;
	private static Class consumeWorkTesterOldClass;
}
