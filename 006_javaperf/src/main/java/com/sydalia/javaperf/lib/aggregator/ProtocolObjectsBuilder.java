/*
 * Converts an in-memory monitoring snapshot into generated protocol buffer messages. The entry
 * point, buildProtocolObjectGD, copies the snapshot's scalar fields and then builds each optional
 * section from its own helper: leak data, performance tree, memory data and application-server
 * metrics. Each helper maps one domain type to its message and calls further helpers for nested
 * parts. The performance tree is walked recursively, node by node, while SQL statement texts are
 * read from the store returned by the static PerformanceTree.getSQLs(). The class holds no state
 * of its own. Its only side effects are the top-N SQL call on the caller's tree and a lock held on
 * the SQL database map while that map is read.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.leakseeker.LeakInfoObject;
import com.sydalia.javaperf.leakseeker.LeakSeekerData;
import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;
import com.sydalia.javaperf.sql.SQLDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProtocolObjectsBuilder {

	/**
	 * Scalar fields are copied unconditionally, and generated protobuf setters throw
	 * NullPointerException on null, so jvmName, hostName and vendor must be non-null here.
	 */
	public static GlobalDataProtos.GlobalData buildProtocolObjectGD(
			GlobalData gd) {

		GlobalDataProtos.GlobalData.Builder gdBuilder = GlobalDataProtos.GlobalData
				.newBuilder();

		gdBuilder.setStartTime(gd.startTime);
		gdBuilder.setJvmStartupTime(gd.jvmStartupTime);
		gdBuilder.setEndTime(gd.endTime);
		gdBuilder.setJvmName(gd.jvmName);
		gdBuilder.setHostName(gd.hostName);
		gdBuilder.setVendor(gd.vendor);
		gdBuilder.setAggInterval(gd.aggInterval);
		gdBuilder.setConfiguredAggInterval(gd.configuredAggInterval);
		gdBuilder.setAvailability(gd.availability);
		gdBuilder.setCpuUsage(gd.cpuUsage);
		gdBuilder.setThreadStackCount(gd.threadStackCount);
		gdBuilder.setThreadStackElementCount(gd.threadStackElementCount);

		// Each optional section is set only when its source is non-null, so a missing section is
		// simply absent from the message rather than empty.
		if (gd.aggregatorDataList != null) {
			gdBuilder.addAllLeakSeekerData(buildProtocolObjectLSDList(gd.aggregatorDataList));
		}

		if (gd.performanceTree != null) {
			// This runs on gd's own tree, not a copy, and before the tree is converted, so
			// whatever removeNotTopNSqls changes is serialized and also stays changed in gd
			// afterwards.
			gd.performanceTree.removeNotTopNSqls(gd.topNsql);
			gdBuilder.setPerformanceTree(buildProtocolObjectPT(gd.performanceTree));
		}

		if (gd.memoryData != null) {
			gdBuilder.setMemoryData(buildProtocolObjectMD(gd.memoryData));
		}

		if (gd.appServerMetrics != null) {
			gdBuilder.setAppServerMetrics(buildProtocolObjectASM(gd.appServerMetrics));
		}

		return gdBuilder.build();
	}

	/**
	 * Only LeakSeekerData entries are converted and any other AggregatorData is skipped, so an
	 * empty or leak-free list yields an empty result that addAll leaves unchanged.
	 */
	public static List<GlobalDataProtos.LeakSeekerData> buildProtocolObjectLSDList(
			List<AggregatorData> list) {
		List<GlobalDataProtos.LeakSeekerData> ret = new ArrayList<GlobalDataProtos.LeakSeekerData>();
		for (Iterator<AggregatorData> iterator = list.iterator(); iterator
				.hasNext();) {
			AggregatorData ad = iterator.next();
			if (ad instanceof LeakSeekerData) {
				LeakSeekerData lsd = (LeakSeekerData) ad;
				GlobalDataProtos.LeakSeekerData.Builder lsdBuilder = GlobalDataProtos.LeakSeekerData
						.newBuilder();
				lsdBuilder.setInstanceID(lsd.getInstanceID());
				for (Iterator<LeakInfoObject> iterator2 = ((List<LeakInfoObject>) lsd
						.getLeakInfoList()).iterator(); iterator2.hasNext();) {
					LeakInfoObject lio = iterator2.next();
					lsdBuilder.addLeakInfoObjects(buildProtocolObjectLIO(lio));
				}
				ret.add(lsdBuilder.build());
			}
		}
		return ret;
	}

	/**
	 * Copies the four leak counters, then converts the stack trace into a nested InfoObject using
	 * the same per-frame rules as buildProtocolObjectIO.
	 */
	private static GlobalDataProtos.LeakInfoObject buildProtocolObjectLIO(
			LeakInfoObject lio) {

		GlobalDataProtos.LeakInfoObject.Builder lioBuilder = GlobalDataProtos.LeakInfoObject
				.newBuilder();

		lioBuilder.setCid(lio.getCid());
		lioBuilder.setCount(lio.getCount());
		lioBuilder.setSize(lio.getSize());
		lioBuilder.setType(lio.getType());

		GlobalDataProtos.InfoObject.Builder ioBuilder = GlobalDataProtos.InfoObject.newBuilder();
		for (StackTraceElement ste : lio.getStackTrace()) {
			// A null frame still takes a slot, as a placeholder whose declaring class is the text
			// "null" and which has no method, file or line, so frame positions in the trace are
			// preserved.
			if(ste==null){
				GlobalDataProtos.StackTraceElement.Builder steBuilder=GlobalDataProtos.StackTraceElement.newBuilder();
				steBuilder.setDeclaringClass("null");
				
				ioBuilder.addStackTrace(steBuilder.build());
			}else{
			GlobalDataProtos.StackTraceElement.Builder steBuilder = GlobalDataProtos.StackTraceElement
					.newBuilder();
			steBuilder.setDeclaringClass(ste.getClassName());
			steBuilder.setMethodName(ste.getMethodName());
			// A frame's file name can be null, and the protobuf setter would reject null, so the
			// field is left unset instead.
			if (ste.getFileName() != null) {
				steBuilder.setFileName(ste.getFileName());
			}
			// The line number is copied as reported, including the negative values
			// StackTraceElement uses for an unknown line or a native method.
			steBuilder.setLineNumber(ste.getLineNumber());
			ioBuilder.addStackTrace(steBuilder.build());
			}
		}
		// Passing the builder makes protobuf build the InfoObject at this point, so frames added
		// later would not be included.
		lioBuilder.setInfoObject(ioBuilder);

		return lioBuilder.build();
	}

	/**
	 * Builds a standalone InfoObject from any InfoObject's stack trace. buildProtocolObjectME uses
	 * it for each ExceptionObject, and null frames and file names are handled as in
	 * buildProtocolObjectLIO.
	 */
	private static GlobalDataProtos.InfoObject buildProtocolObjectIO(
			InfoObject lio) {

		GlobalDataProtos.InfoObject.Builder ioBuilder = GlobalDataProtos.InfoObject
				.newBuilder();
		for (StackTraceElement ste : lio.getStackTrace()) {
			if(ste==null){
				GlobalDataProtos.StackTraceElement.Builder steBuilder=GlobalDataProtos.StackTraceElement.newBuilder();
				steBuilder.setDeclaringClass("null");
				
				ioBuilder.addStackTrace(steBuilder.build());
			}else{
			GlobalDataProtos.StackTraceElement.Builder steBuilder = GlobalDataProtos.StackTraceElement
					.newBuilder();
			steBuilder.setDeclaringClass(ste.getClassName());
			steBuilder.setMethodName(ste.getMethodName());
			if (ste.getFileName() != null) {
				steBuilder.setFileName(ste.getFileName());
			}
			steBuilder.setLineNumber(ste.getLineNumber());
			ioBuilder.addStackTrace(steBuilder.build());
			}
		}

		return ioBuilder.build();
	}

	public static GlobalDataProtos.MemoryData buildProtocolObjectMD(
			MemoryData md) {
		GlobalDataProtos.MemoryData.Builder mdBuilder = GlobalDataProtos.MemoryData
				.newBuilder();

		mdBuilder.setMemorySamplesCount(md.memorySamplesCount);
		mdBuilder.setTotalMaxMemoryAllowed(md.totalMaxMemoryAllowed);
		mdBuilder.setAvgTotalMemory(md.avgTotalMemory);
		mdBuilder.setMaxTotalMemory(md.maxTotalMemory);
		mdBuilder.setMinTotalMemory(md.minTotalMemory);
		mdBuilder.setAvgFreeMemory(md.avgFreeMemory);
		mdBuilder.setMaxFreeMemory(md.maxFreeMemory);
		mdBuilder.setMinFreeMemory(md.minFreeMemory);
		mdBuilder.setAvgUsedMemory(md.avgUsedMemory);
		mdBuilder.setMinUsedMemory(md.minUsedMemory);
		mdBuilder.setMaxUsedMemory(md.maxUsedMemory);
		mdBuilder.setGcCount(md.gcCount);
		mdBuilder.setGcBytes(md.gcBytes);
		mdBuilder.setGcMajorCount(md.gcMajorCount);
		mdBuilder.setGcMajorTime(md.gcMajorTime);
		mdBuilder.setGcMajorBytes(md.gcMajorBytes);
		mdBuilder.setJvmName(md.jvmName);
		mdBuilder.setCollectorName(md.collectorName);
		mdBuilder.setCollectorFrequency(md.collectorFrequency);

		// The five pool lists are read in parallel by index up to the size of memoryPoolName, so
		// every other pool list needs at least that many non-null entries. For example, names [a,
		// b] add two entries to each repeated field, taken from indexes 0 and 1 of each list, with
		// every value stored as a string via toString.
		if (md.memoryPoolName != null && md.memoryPoolName.size() > 0) {
			for (int i = 0; i < md.memoryPoolName.size(); i++) {
				mdBuilder.addMemoryPoolName(md.memoryPoolName.get(i).toString());
				mdBuilder.addMemoryPoolInit(md.memoryPoolInit.get(i).toString());
				mdBuilder.addMemoryPoolUsed(md.memoryPoolUsed.get(i).toString());
				mdBuilder.addMemoryPoolCommitted(md.memoryPoolCommitted.get(i)
						.toString());
				mdBuilder.addMemoryPoolMax(md.memoryPoolMax.get(i).toString());
			}
		}

		return mdBuilder.build();
	}

	/**
	 * The tree object itself is passed as the root node, and the SQL section comes from the static
	 * store rather than from pt, so every tree serialized at the same moment gets the same
	 * statement list.
	 */
	public static GlobalDataProtos.PerformanceTree buildProtocolObjectPT(
			PerformanceTree pt) {
		GlobalDataProtos.PerformanceTree.Builder ptBuilder = GlobalDataProtos.PerformanceTree
				.newBuilder();

		ptBuilder.setRoot(buildProtocolObjectPTN(pt));

		ptBuilder.setSqlStatements(buildProtocolObjectSTMTS(PerformanceTree
				.getSQLs()));
		return ptBuilder.build();
	}

	/**
	 * Returns a builder rather than a message, and the protobuf setter builds it when the result
	 * is assigned to the tree.
	 */
	public static GlobalDataProtos.SQLStatements.Builder buildProtocolObjectSTMTS(
			SQLStatements statements) {
		GlobalDataProtos.SQLStatements.Builder stBuilder = GlobalDataProtos.SQLStatements
				.newBuilder();

		// The map is read while holding its monitor, so the result is consistent only against
		// writers that synchronize on the same map.
		synchronized (statements.databases) {
			Iterator entryItr = statements.databases.entrySet().iterator();
			while (entryItr.hasNext()) {
				// Keys are databases and values are maps of statements. The inner map keys are not
				// written, and a database with no statements still produces an entry with zero
				// statements.
				Map.Entry entry = (Map.Entry) entryItr.next();
				SQLDatabase database = (SQLDatabase) entry.getKey();
				GlobalDataProtos.SQLDatabase.Builder dbBuilder = buildProtocolObjectSQLD(database);

				Map<String, SQLStatement> dbStatements = (Map<String, SQLStatement>) entry
						.getValue();
				for (SQLStatement stmt : dbStatements.values()) {
					GlobalDataProtos.SQLStatement.Builder stmtBuilder = GlobalDataProtos.SQLStatement
							.newBuilder();

					stmtBuilder.setReferences(stmt.getReferences());
					stmtBuilder.setStatement(stmt.getStatement());

					dbBuilder.addStatements(stmtBuilder);
				} // for

				stBuilder.addDatabases(dbBuilder);
			} // while
		} // synchronized

		return stBuilder;
	}

	
	/**
	 * Returns a builder. Each SQL contributor calls this as well, so every contributor carries its
	 * own full copy of the database description, not a reference to an entry in the SQL section.
	 */
	private static GlobalDataProtos.SQLDatabase.Builder buildProtocolObjectSQLD(
			SQLDatabase database) {
		    
		GlobalDataProtos.SQLDatabase.Builder dbBuilder=GlobalDataProtos.SQLDatabase
				.newBuilder();
		dbBuilder.setJdbcUrl(database.getJdbcUrl());
		dbBuilder.setDatabaseProductName(database.getDatabaseProductName());
		dbBuilder.setDatabaseProductVersion(database.getDatabaseProductVersion());
		dbBuilder.setDriverName(database.getDriverName());
		dbBuilder.setUserName(database.getUserName());
		dbBuilder.setProductName(database.getProductName());
		dbBuilder.setProductCode(database.getProductCode());
		dbBuilder.setDatabaseServer(database.getDatabaseServer());
		dbBuilder.setDatabaseName(database.getDatabaseName());
		dbBuilder.setP4DbInstanceId(database.getP4DbInstanceId());
		dbBuilder.setIsRac(database.isRac());
		dbBuilder.setTimeStamp(database.getTimeStamp());
		
		return dbBuilder;
	}

	/**
	 * Converts one node and then recurses into its children depth-first, so the recursion depth
	 * equals the tree depth. The invocation identifier must be a ClassMethod or a
	 * GenericInvocationName, and the SLA and the children map must be non-null.
	 */
	public static GlobalDataProtos.PerformanceTreeNode buildProtocolObjectPTN(
			PerformanceTreeNode ptn) {
		GlobalDataProtos.PerformanceTreeNode.Builder ptnBuilder = GlobalDataProtos.PerformanceTreeNode
				.newBuilder();

		ptnBuilder.setHttpMethod(ptn.getHttpMethod());
		ptnBuilder.setType(ptn.getType());
		ptnBuilder.setConnectivityType(ptn.getConnectivityType());
		ptnBuilder.setLwpid(ptn.getLWPID());
		ptnBuilder.setInvocationIdentifier(buildProtocolObjectII(ptn
				.getInvocationIdentifier()));
		ptnBuilder.setSla(buildProtocolObjectSLA(ptn.getSla()));
		ptnBuilder.setInvocations(ptn.getInvocationCount());
		ptnBuilder.setDuration(ptn.getDuration());
		ptnBuilder.setMinDuration(ptn.getMinResponse());
		ptnBuilder.setMaxDuration(ptn.getMaxResponse());
		ptnBuilder.setWorkTime(ptn.getWorkTime());
		ptnBuilder.setMaxWorkTime(ptn.getMaxWorkTime());
		ptnBuilder.setSumSquares(ptn.getSumSquares());
		ptnBuilder.setCPUDuration(ptn.getCPUDuration());
		ptnBuilder.setCPUWorkTime(ptn.getWorkCPUTime());
		ptnBuilder.setMaxCPUDuration(ptn.getMaxCPUTime());
		ptnBuilder.setMaxSQLContributors(ptn.maxSQLContributors);

		// The null test reads the field directly while the value is then taken through the getter,
		// and when the field is null the contributors section is left unset.
		if (ptn.SQLContributors != null) {
			ptnBuilder.setSQLContributors(buildProtocolObjectSQLCs(ptn
					.getSQLContributors()));
		}

		ptnBuilder.setLockIdentificationHash(ptn.getLockIdentificationHash());
		ptnBuilder.addAllMethodExceptions(buildProtocolObjectME(ptn
				.getMethodExceptions()));
		ptnBuilder.setDestination(ptn.getDestination());

		// Children are emitted in the iteration order of the node's children map.
		for (Iterator iterator = ptn.getChildren().values().iterator(); iterator
				.hasNext();) {
			PerformanceTreeNode child = (PerformanceTreeNode) iterator.next();
			ptnBuilder.addChildren(buildProtocolObjectPTN(child));
		}

		return ptnBuilder.build();
	}

	/**
	 * Converts every value in the exception map, each with its own stack trace via
	 * buildProtocolObjectIO. The map keys themselves are not written, only each object's own hash
	 * key, and an empty map gives an empty list.
	 */
	private static List<GlobalDataProtos.ExceptionObject> buildProtocolObjectME(
			MethodExceptions methodExceptions) {
		List<GlobalDataProtos.ExceptionObject> ret = new ArrayList<GlobalDataProtos.ExceptionObject>();
		for (Iterator<ExceptionObject> iterator = ((Collection<ExceptionObject>) methodExceptions.exceptionsMap
				.values()).iterator(); iterator.hasNext();) {
			ExceptionObject eo = iterator.next();
			GlobalDataProtos.ExceptionObject.Builder eoBuilder = GlobalDataProtos.ExceptionObject
					.newBuilder();
			eoBuilder.setExceptionHashKey(eo.getExceptionHashKey());
			eoBuilder.setExceptionClass(eo.getExceptionClass());
			eoBuilder.setExceptionMsg(eo.getExceptionMsg());
			eoBuilder.setExceptionRootLevel(eo.getExceptionRootLevel());
			eoBuilder.setExceptionCause(eo.getExceptionCause());
			eoBuilder.setExceptionsNumber(eo.getExceptionsNumber());
			eoBuilder.addAllExceptionTimes(eo.getExceptionTimes());
			eoBuilder.setInfoObject(buildProtocolObjectIO(eo));
			ret.add(eoBuilder.build());
		}

		return ret;
	}

	/**
	 * The maximum and the count are copied as the contributors object reports them, independently
	 * of how many contributor entries the map loop adds.
	 */
	private static GlobalDataProtos.SQLContributors.Builder buildProtocolObjectSQLCs(
			SQLContributors contib) {

		GlobalDataProtos.SQLContributors.Builder contBuilder = GlobalDataProtos.SQLContributors
				.newBuilder();

		contBuilder.setMaxContributors(contib.getMaxContributors());
		contBuilder.setCount(contib.getContributorCount());

		Map<String, SQLContributor> contribs = contib.getContributors();
		for (SQLContributor cur : contribs.values()) {
			contBuilder.addContributors(buildProtocolObjectSQLC(cur));
		}
		return contBuilder;
	}

	private static GlobalDataProtos.SQLContributor.Builder buildProtocolObjectSQLC(
			SQLContributor cont) {
		GlobalDataProtos.SQLContributor.Builder sqlBuilder = GlobalDataProtos.SQLContributor
				.newBuilder();

		sqlBuilder.setStartTime(cont.getStartTime());
		sqlBuilder.setDuration(cont.getDuration());
		sqlBuilder.setMaxResponse(cont.getMaxResponse());
		sqlBuilder.setMinResponse(cont.getMinResponse());
		sqlBuilder.setCPUDuration(cont.getCPUDuration());
		sqlBuilder.setMaxCPUDuration(cont.getMaxCPUDuration());
		sqlBuilder.setInvocations(cont.getInvocations());
		// Only the statement's Base64 hash is written here, not its text; statement texts are
		// written separately in the SQLStatements section of the tree.
		sqlBuilder.setSqlStatementRef(cont.getSqlStatement().getBase64Hash());
		sqlBuilder.setDatabase(buildProtocolObjectSQLD(cont.getDatabase()));

		return sqlBuilder;

	}

	private static GlobalDataProtos.SLA.Builder buildProtocolObjectSLA(SLA sla) {

		GlobalDataProtos.SLA.Builder sBuilder = GlobalDataProtos.SLA
				.newBuilder();
		sBuilder.setGreen(sla.getGreenSLACount());
		sBuilder.setYellow(sla.getYellowSLACount());
		sBuilder.setRed(sla.getRedSLACount());

		return sBuilder;
	}

	/**
	 * Chooses the message branch by the identifier's runtime type. A null identifier fails both
	 * instanceof tests, and so does any other subtype, and either case throws
	 * UnsupportedOperationException, which aborts the whole GlobalData conversion.
	 */
	private static GlobalDataProtos.InvocationIdentifier.Builder buildProtocolObjectII(
			InvocationIdentifier ptn) {
		GlobalDataProtos.InvocationIdentifier.Builder iIBuilder = GlobalDataProtos.InvocationIdentifier
				.newBuilder();
		if (ptn instanceof ClassMethod) {
			ClassMethod cm = (ClassMethod) ptn;

			GlobalDataProtos.ClassMethod.Builder cmBuilder = GlobalDataProtos.ClassMethod
					.newBuilder();

			cmBuilder.setClassName(cm.className);
			cmBuilder.setMethodName(cm.methodName);
			cmBuilder.setCapturedArguments(cm.capturedArguments);

			iIBuilder.setClassMethod(cmBuilder);
		} else if (ptn instanceof GenericInvocationName) {
			GenericInvocationName gin = (GenericInvocationName) ptn;

			GlobalDataProtos.GenericInvocationName.Builder ginBuilder = GlobalDataProtos.GenericInvocationName
					.newBuilder();

			ginBuilder.setShortName(gin.getShortName());
			ginBuilder.setFullName(gin.getFullName());
			// The hashing provider is stored by the name HashingProvider returns for it, not as
			// the provider object.
			ginBuilder.setHashingProvider(HashingProvider
					.getHashingProviderName(gin.getHashingProvider()));

			iIBuilder.setGenericName(ginBuilder);
		} else {
			throw new UnsupportedOperationException("Not implemented yet");
		}

		return iIBuilder;
	}
	
	/**
	 * Groups are converted in the order of the group list.
	 */
	public static GlobalDataProtos.AppServerMetrics buildProtocolObjectASM(AppServerMetrics asm) {
		GlobalDataProtos.AppServerMetrics.Builder asmBuilder = GlobalDataProtos.AppServerMetrics.newBuilder();

		for (MetricsGroup group : (List<MetricsGroup>) asm.getGroups()) {
			asmBuilder.addMetricsGroup(buildProtocolObjectMG(group));
		}

		return asmBuilder.build();
	}

	/**
	 * Adds every metric description first and then every instance from the instances map, each
	 * through the buildProtocolObjectMI overload picked by the argument's static type.
	 */
	public static GlobalDataProtos.MetricsGroup buildProtocolObjectMG(MetricsGroup mg) {
		GlobalDataProtos.MetricsGroup.Builder mgBuilder = GlobalDataProtos.MetricsGroup.newBuilder();

		mgBuilder.setName(mg.getName());

		for (MetricInfo mi : (List<MetricInfo>) mg.getMetricsInfo()) {
			mgBuilder.addMetricsInfo(buildProtocolObjectMI(mi));
		}

		Map<String, MetricInstance> myInstancesMap = mg.getInstances();

		for (MetricInstance metricInstance : myInstancesMap.values()) {
			mgBuilder.addMetricInstance(buildProtocolObjectMI(metricInstance));
		}

		return mgBuilder.build();
	}

	public static GlobalDataProtos.MetricInfo buildProtocolObjectMI(MetricInfo mi) {
		GlobalDataProtos.MetricInfo.Builder miBuilder = GlobalDataProtos.MetricInfo.newBuilder();

		miBuilder.setName(mi.getName());
		miBuilder.setDescription(mi.getDescription());

		return miBuilder.build();
	}

	/**
	 * An instance carries its key, name and description plus each of its metric data values,
	 * converted by the MetricData overload of buildProtocolObjectMD.
	 */
	public static GlobalDataProtos.MetricInstance buildProtocolObjectMI(MetricInstance mi) {
		GlobalDataProtos.MetricInstance.Builder miBuilder = GlobalDataProtos.MetricInstance.newBuilder();
		
		miBuilder.setKey(mi.getKey());
		miBuilder.setName(mi.getName());
		miBuilder.setDescription(mi.getDescription());
		
		for (MetricData md : (List<MetricData>) mi.getMetrics()) {
			miBuilder.addMetrics(buildProtocolObjectMD(md));
		}

		return miBuilder.build();
	}

	/**
	 * This overload of buildProtocolObjectMD is picked for MetricData, while MemoryData uses the
	 * one above. The values map must hold non-null "value_num" and "value_denom" entries, or
	 * toString throws NullPointerException. A numerator of 42 is written as the string "42".
	 */
	public static GlobalDataProtos.MetricData buildProtocolObjectMD(MetricData md) {
		
		GlobalDataProtos.MetricData.Builder mdBuilder = GlobalDataProtos.MetricData.newBuilder();
		
		mdBuilder.setValueNum(md.getValues().get("value_num").toString());
		mdBuilder.setValueDenom(md.getValues().get("value_denom").toString());
		mdBuilder.setMetricInfo(buildProtocolObjectMI(md.getMetricInfo()));
		
		return mdBuilder.build();
	}
	
	
}
