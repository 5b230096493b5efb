/*
 * Converts an aggregator snapshot held in GlobalData into the protocol buffer messages generated
 * in GlobalDataProtos. buildProtocolObjectGD copies the scalar fields, then hands each optional
 * part to its own builder: leak seeker data, the performance tree, memory data and app server
 * metrics. The tree builder recurses through every child node and also pulls SQL statements from
 * PerformanceTree.getSQLs(). Every method is static and keeps no state of its own, but converting
 * the tree first calls removeNotTopNSqls on the caller's own tree. Some helpers return builders,
 * which the parent nests directly, and others return finished messages.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.leakseeker.LeakInfoObject;
import com.sydalia.javaperf.leakseeker.LeakSeekerData;
import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;
import com.sydalia.javaperf.sql.SQLDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class is responsible to convert aggregator data classes to protocol buffer objects
 */
public class ProtocolObjectsBuilder {

    /**
     * Converts normal GlobalData object into protocol buffer object
     */
    public static GlobalDataProtos.GlobalData buildProtocolObjectGD(GlobalData gd) 
    {

        GlobalDataProtos.GlobalData.Builder gdBuilder = GlobalDataProtos.GlobalData.newBuilder();

        // Generated protobuf setters throw NullPointerException on null, so jvmName, hostName and
        // vendor must be set on gd before this call, unlike the guarded optional fields elsewhere
        // in this class.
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

        // convert LeakSeekerData to protocol buffer instance
        if(gd.aggregatorDataList!=null) {
            // The list may hold any AggregatorData; only the LeakSeekerData entries come out as
            // messages, and the rest are skipped without notice.
            gdBuilder.addAllLeakSeekerData(buildProtocolObjectLSDList(gd.aggregatorDataList));
        }
        //Populate  PerformanceTree to protocol buffer object
        if(gd.performanceTree != null)
        {
            // This runs on gd's own tree before it is converted, so the order matters: the pruning
            // must come first to shape the message, and whatever it changes stays in gd
            // afterwards.
            gd.performanceTree.removeNotTopNSqls(gd.topNsql);
            gdBuilder.setPerformanceTree(buildProtocolObjectPT(gd.performanceTree));
        }
        //Populate Memory Data to protocol buffer object
        if(gd.memoryData != null)
        {
            gdBuilder.setMemoryData(buildProtocolObjectMD(gd.memoryData));
        }
        //Populate AppServerMetrics Data to protocol buffer object
        if(gd.appServerMetrics != null)
        {
            gdBuilder.setAppServerMetrics(buildProtocolObjectASM(gd.appServerMetrics));
        }

        // Any sub-message whose source was null is simply never set, so a reader sees it as absent
        // instead of as an empty message.
        return gdBuilder.build();
    }

    /**
     * convert from LeakSeekerData to LeakSeekerData protocol buffer instance
     */
    public static List<GlobalDataProtos.LeakSeekerData> buildProtocolObjectLSDList(List<AggregatorData> list)
    {
        // The result keeps list order and is empty for an empty list; a null list is not handled
        // here, because the caller checks for it.
        List<GlobalDataProtos.LeakSeekerData> ret = new ArrayList<>();

        for (Iterator<AggregatorData> iterator = list.iterator(); iterator.hasNext();) {
            AggregatorData ad = iterator.next();
            // For example, a list of [leak data A, some other data, leak data B] yields two
            // messages, for A and B, in that order.
            if(ad instanceof LeakSeekerData)
            {
                LeakSeekerData lsd = (LeakSeekerData) ad;
                GlobalDataProtos.LeakSeekerData.Builder lsdBuilder = GlobalDataProtos.LeakSeekerData.newBuilder();
                lsdBuilder.setInstanceID(lsd.getInstanceID());
                // Leak info objects are converted one by one, in the order getLeakInfoList returns
                // them.
                for (Iterator<LeakInfoObject> lioIter= lsd.getLeakInfoList().iterator(); lioIter.hasNext();) {
                    LeakInfoObject lio = lioIter.next();
                    lsdBuilder.addLeakInfoObjects(buildProtocolObjectLIO(lio));
                }
                ret.add(lsdBuilder.build());
            }
        }

        return ret;
    }

    /**
     * convert from LeakInfoObject to LeakInfoObject protocol buffer instance
     */
    private static GlobalDataProtos.LeakInfoObject buildProtocolObjectLIO(LeakInfoObject lio) {
        GlobalDataProtos.LeakInfoObject.Builder lioBuilder = GlobalDataProtos.LeakInfoObject.newBuilder();
        lioBuilder.setCid(lio.getCid());
        lioBuilder.setCount(lio.getCount());
        lioBuilder.setSize(lio.getSize());
        lioBuilder.setType(lio.getType());
        // All frames of this leak's stack trace go into a single InfoObject sub-message, which is
        // attached to the leak info after the loop.
        GlobalDataProtos.InfoObject.Builder ioBuilder = GlobalDataProtos.InfoObject.newBuilder();
        for (StackTraceElement ste : lio.getStackTrace()) {
            // A null frame is kept as a placeholder whose declaring class is the text "null", so
            // the frame count matches the source array. For example, three frames with a null in
            // the middle give three entries, and the middle one has only its class set.
            if(ste==null)
            {
                //if element is null put dummy class name as null
                GlobalDataProtos.StackTraceElement.Builder steBuilder = GlobalDataProtos.StackTraceElement.newBuilder();
                steBuilder.setDeclaringClass("null");
                ioBuilder.addStackTrace(steBuilder.build());
            }
            else
            {
                GlobalDataProtos.StackTraceElement.Builder steBuilder = GlobalDataProtos.StackTraceElement.newBuilder();
                steBuilder.setDeclaringClass(ste.getClassName());
                steBuilder.setMethodName(ste.getMethodName());
                // The file name is null for frames without source information, so it is left
                // unset; the line number is copied as is, including negative values.
                if (ste.getFileName() != null) steBuilder.setFileName(ste.getFileName());
                steBuilder.setLineNumber(ste.getLineNumber());
                ioBuilder.addStackTrace(steBuilder.build());
            }
        }
        // Passing the builder makes protobuf build the nested InfoObject at this point.
        lioBuilder.setInfoObject(ioBuilder);
        return lioBuilder.build();
    }
    /**
     * convert from InfoObject to InfoObject protocol buffer instance
     */
    private static GlobalDataProtos.InfoObject buildProtocolObjectIO(InfoObject lio) {
        // This repeats the frame loop of buildProtocolObjectLIO for a bare InfoObject, including
        // the "null" placeholder. A change to how frames are encoded must be made in both places,
        // or leak traces and exception traces will differ.
        GlobalDataProtos.InfoObject.Builder ioBuilder = GlobalDataProtos.InfoObject.newBuilder();

        for (StackTraceElement ste : lio.getStackTrace()) {
            if(ste==null)
            {
                //if element is null put dummy class name as null
                GlobalDataProtos.StackTraceElement.Builder steBuilder = GlobalDataProtos.StackTraceElement.newBuilder();
                steBuilder.setDeclaringClass("null");
                ioBuilder.addStackTrace(steBuilder.build());
            }
            else
            {
                GlobalDataProtos.StackTraceElement.Builder steBuilder = GlobalDataProtos.StackTraceElement.newBuilder();
                steBuilder.setDeclaringClass(ste.getClassName());
                steBuilder.setMethodName(ste.getMethodName());
                if (ste.getFileName() != null) steBuilder.setFileName(ste.getFileName());
                steBuilder.setLineNumber(ste.getLineNumber());
                ioBuilder.addStackTrace(steBuilder.build());
            }
        }
        return ioBuilder.build();
    }

    /**
     * Builds protocol buffer instance for MemoryData
     */
    public static GlobalDataProtos.MemoryData buildProtocolObjectMD(MemoryData md) 
    {
        GlobalDataProtos.MemoryData.Builder mdBuilder = GlobalDataProtos.MemoryData.newBuilder();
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
        // The JVM name and collector name are optional here and stay unset when null.
        if (md.jvmName != null) mdBuilder.setJvmName(md.jvmName);
        if (md.collectorName != null) mdBuilder.setCollectorName(md.collectorName);
        mdBuilder.setCollectorFrequency(md.collectorFrequency);

        // The five memory pool lists are read in parallel, using the size of memoryPoolName as the
        // bound. The other four must be at least that long, or get(i) throws
        // IndexOutOfBoundsException. Each value is stored through toString(). For example, names
        // [Eden, Old] paired with init values [a, b] produce repeated fields whose index 0 and
        // index 1 line up.
        if (md.memoryPoolName != null && md.memoryPoolName.size() > 0) {
            for (int i = 0; i < md.memoryPoolName.size(); i++) {
                mdBuilder.addMemoryPoolName(md.memoryPoolName.get(i).toString());
                mdBuilder.addMemoryPoolInit(md.memoryPoolInit.get(i).toString());
                mdBuilder.addMemoryPoolUsed(md.memoryPoolUsed.get(i).toString());
                mdBuilder.addMemoryPoolCommitted(md.memoryPoolCommitted.get(i).toString());
                mdBuilder.addMemoryPoolMax(md.memoryPoolMax.get(i).toString());
            }
        }
        return mdBuilder.build();
    }

    /**
     * Populates protocol buffer object for PerformanceTree
     */
    public static GlobalDataProtos.PerformanceTree buildProtocolObjectPT(PerformanceTree pt) 
    {
        GlobalDataProtos.PerformanceTree.Builder ptBuilder = GlobalDataProtos.PerformanceTree.newBuilder();
        // The tree is passed as its own root node. The statement table comes from the static
        // PerformanceTree.getSQLs(), not from pt, so every tree converted gets the same shared
        // statement set.
        ptBuilder.setRoot(buildProtocolObjectPTN(pt));
        ptBuilder.setSqlStatements(buildProtocolObjectSTMTS(PerformanceTree.getSQLs()));
        return ptBuilder.build();
    }

    /**
     * Populates protocol buffer object for SQLStatements
     */
    public static GlobalDataProtos.SQLStatements.Builder buildProtocolObjectSTMTS(SQLStatements statements) 
    {
        // This returns the builder, not a built message, so the caller can hand it straight to
        // setSqlStatements.
        GlobalDataProtos.SQLStatements.Builder stBuilder = GlobalDataProtos.SQLStatements.newBuilder();

        // The databases map's monitor is held for the whole walk, so any code that also
        // synchronizes on this map waits until all statements have been copied.
        synchronized(statements.databases)
        {
            Iterator entryItr = statements.databases.entrySet().iterator();
            while (entryItr.hasNext()) {
                Map.Entry entry = (Map.Entry) entryItr.next();
                // Each entry maps a database to its statements, keyed by string. Those string keys
                // are not written; only each statement's text and its reference count are.
                SQLDatabase database = (SQLDatabase) entry.getKey();

                //populate SQL database proto object
                GlobalDataProtos.SQLDatabase.Builder dbBuilder = buildProtocolObjectSQLD(database);

                //getting SQL statements of given database
                Map<String,SQLStatement> dbStatements = (Map<String, SQLStatement>) entry.getValue();
                for (Iterator<SQLStatement> iterator = dbStatements.values().iterator(); iterator.hasNext();) {
                    SQLStatement stmt = iterator.next();
                    GlobalDataProtos.SQLStatement.Builder stmtBuilder = GlobalDataProtos.SQLStatement.newBuilder();
                    stmtBuilder.setReferences(stmt.getReferences());
                    stmtBuilder.setStatement(stmt.getStatement());
                    dbBuilder.addStatements(stmtBuilder);
                }
                // This produces one SQLDatabase message per map entry, with all of that database's
                // statements nested inside it.
                stBuilder.addDatabases(dbBuilder);
            }

        }

        return stBuilder;
    }

    /**
     * The database descriptor is copied field by field. The same helper serves the statement table
     * and every SQL contributor, so a database's details are written again for each contributor
     * that uses it. None of the string getters is guarded, so each must be non-null.
     */
    private static GlobalDataProtos.SQLDatabase.Builder buildProtocolObjectSQLD(SQLDatabase database) {

        GlobalDataProtos.SQLDatabase.Builder dbBuilder = GlobalDataProtos.SQLDatabase.newBuilder();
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
     * Populates protocol buffer object for PerformanceTreeNode including all it's children
     */
    public static GlobalDataProtos.PerformanceTreeNode buildProtocolObjectPTN(PerformanceTreeNode ptn) 
    {
        GlobalDataProtos.PerformanceTreeNode.Builder ptnBuilder = GlobalDataProtos.PerformanceTreeNode.newBuilder();
        // A null string is left out of the message, and the reader takes it as absent.
        if (ptn.getHttpMethod() != null) ptnBuilder.setHttpMethod(ptn.getHttpMethod());
        if (ptn.getType() != null) ptnBuilder.setType(ptn.getType());
        // The connectivity type and LWPID are copied as they are; only httpMethod, type and
        // destination are optional strings.
        ptnBuilder.setConnectivityType(ptn.getConnectivityType());
        ptnBuilder.setLwpid(ptn.getLWPID());
        //converting Invocation Identifier
        ptnBuilder.setInvocationIdentifier(buildProtocolObjectII((ptn.getInvocationIdentifier())));
        //setting SLA data
        ptnBuilder.setSla(buildProtocolObjectSLA(ptn.getSla()));
        // These are the node's aggregated timing figures: invocation count, total duration, and
        // the minimum and maximum response times.
        ptnBuilder.setInvocations(ptn.getInvocationCount());
        ptnBuilder.setDuration(ptn.getDuration());
        ptnBuilder.setMinDuration(ptn.getMinResponse());
        ptnBuilder.setMaxDuration(ptn.getMaxResponse());
        //setting work time
        ptnBuilder.setWorkTime(ptn.getWorkTime());
        ptnBuilder.setMaxWorkTime(ptn.getMaxWorkTime());
        // The sum of squares is sent raw, so the reader can derive the variance from it together
        // with the invocation count and the duration.
        ptnBuilder.setSumSquares(ptn.getSumSquares());
        //setting CPU data
        ptnBuilder.setCPUDuration(ptn.getCPUDuration());
        ptnBuilder.setCPUWorkTime(ptn.getWorkCPUTime());
        ptnBuilder.setMaxCPUDuration(ptn.getMaxCPUTime());
        // maxSQLContributors is read straight from the field, not through a getter.
        ptnBuilder.setMaxSQLContributors(ptn.maxSQLContributors);
        //adding SQL contributors if exists
        if(ptn.SQLContributors!=null)
        {
            // The null test reads the SQLContributors field, but the value comes through
            // getSQLContributors(); both must refer to the same object.
            ptnBuilder.setSQLContributors(buildProtocolObjectSQLCs(ptn.getSQLContributors()));
        }
        //adding lockIdentificationHash
        ptnBuilder.setLockIdentificationHash(ptn.getLockIdentificationHash());
        //populating method exceptions
        ptnBuilder.addAllMethodExceptions(buildProtocolObjectME(ptn.getMethodExceptions()));
        if (ptn.getDestination() != null) ptnBuilder.setDestination(ptn.getDestination());
        //adding it's children
        for (Iterator childsIter = ptn.getChildren().values().iterator(); childsIter.hasNext();) {
            PerformanceTreeNode child = (PerformanceTreeNode) childsIter.next();
            ptnBuilder.addChildren(buildProtocolObjectPTN(child));
        }
        return ptnBuilder.build();
    }


    /**
     * convert method exceptions into protocol buffer instance
     */
    private static List<GlobalDataProtos.ExceptionObject> buildProtocolObjectME(MethodExceptions methodExceptions) {
        // The exceptionsMap keys are not written; each message carries the object's own exception
        // hash key instead.
        List<GlobalDataProtos.ExceptionObject> ret = new ArrayList<>();
        for (Iterator<ExceptionObject> iterator = methodExceptions.exceptionsMap.values().iterator(); iterator.hasNext();) {
            ExceptionObject eo = iterator.next();
            GlobalDataProtos.ExceptionObject.Builder eoBuilder = GlobalDataProtos.ExceptionObject.newBuilder();
            eoBuilder.setExceptionHashKey(eo.getExceptionHashKey());
            eoBuilder.setExceptionClass(eo.getExceptionClass());
            // The message, root level and cause may each be null and are then left out; the
            // exception class has no guard, so it must be set.
            if (eo.getExceptionMsg() != null) eoBuilder.setExceptionMsg(eo.getExceptionMsg());
            if (eo.getExceptionRootLevel() != null) eoBuilder.setExceptionRootLevel(eo.getExceptionRootLevel());
            if (eo.getExceptionCause() != null) eoBuilder.setExceptionCause(eo.getExceptionCause());
            eoBuilder.setExceptionsNumber(eo.getExceptionsNumber());
            // The exception times are copied as a repeated field in the order the object holds
            // them.
            eoBuilder.addAllExceptionTimes(eo.getExceptionTimes());
            // The exception object itself is passed as the InfoObject, so its stack frames are
            // encoded by the same loop as bare info objects.
            GlobalDataProtos.InfoObject infoObj=buildProtocolObjectIO(eo);
            eoBuilder.setInfoObject(infoObj);
            ret.add(eoBuilder.build());
        }
        return ret;
    }

    /**
     * Populates protocol buffer object for SQLContributors
     */
    private static GlobalDataProtos.SQLContributors.Builder buildProtocolObjectSQLCs(SQLContributors contib) 
    {
        GlobalDataProtos.SQLContributors.Builder contBuilder = GlobalDataProtos.SQLContributors.newBuilder();
        // The contributor count is stored as its own value, apart from the list of contributor
        // entries added below, so the two need not match.
        contBuilder.setMaxContributors(contib.getMaxContributors());
        contBuilder.setCount(contib.getContributorCount());
        Map<String, SQLContributor> contribs = contib.getContributors();
        for (Iterator itr = contribs.values().iterator(); itr.hasNext();) {
            SQLContributor cur = (SQLContributor) itr.next();
            contBuilder.addContributors(buildProtocolObjectSQLC(cur));
        }
        return contBuilder;
    }

    /**
     * Populates protocol buffer object for SQLContributor
     */
    private static GlobalDataProtos.SQLContributor.Builder buildProtocolObjectSQLC(SQLContributor cont) 
    {
        GlobalDataProtos.SQLContributor.Builder sqlBuilder = GlobalDataProtos.SQLContributor.newBuilder();
        sqlBuilder.setStartTime(cont.getStartTime());
        sqlBuilder.setDuration(cont.getDuration());
        sqlBuilder.setMaxResponse(cont.getMaxResponse());
        sqlBuilder.setMinResponse(cont.getMinResponse());
        sqlBuilder.setCPUDuration(cont.getCPUDuration());
        sqlBuilder.setMaxCPUDuration(cont.getMaxCPUDuration());
        sqlBuilder.setInvocations(cont.getInvocations());
        // Only the statement's Base64 hash is written here, not its text; the text is written once
        // in the sqlStatements section by buildProtocolObjectSTMTS.
        sqlBuilder.setSqlStatementRef(cont.getSqlStatement().getBase64Hash());
        // Each contributor carries a full copy of its database descriptor.
        sqlBuilder.setDatabase(buildProtocolObjectSQLD(cont.getDatabase()));
        return sqlBuilder;
    }

    /**
     * Populates SLA protocol buffer object
     */
    private static GlobalDataProtos.SLA.Builder  buildProtocolObjectSLA(SLA sla) 
    {
        GlobalDataProtos.SLA.Builder sBuilder = GlobalDataProtos.SLA.newBuilder();
        // The SLA is sent as three counts: green, yellow and red.
        sBuilder.setGreen(sla.getGreenSLACount());
        sBuilder.setYellow(sla.getYellowSLACount());
        sBuilder.setRed(sla.getRedSLACount());
        return sBuilder;
    }

    /**
     * Populates protocol buffer for InvocationIdentifier
     */
    private static GlobalDataProtos.InvocationIdentifier.Builder buildProtocolObjectII(InvocationIdentifier ptn) 
    {	
        GlobalDataProtos.InvocationIdentifier.Builder iIBuilder = GlobalDataProtos.InvocationIdentifier.newBuilder();

        // Exactly one of classMethod or genericName is set. Any other InvocationIdentifier subtype
        // throws UnsupportedOperationException, which passes up through the tree recursion and
        // aborts the whole GlobalData conversion.
        if(ptn instanceof ClassMethod)
        {
            ClassMethod cm = (ClassMethod) ptn;
            GlobalDataProtos.ClassMethod.Builder cmBuilder = GlobalDataProtos.ClassMethod.newBuilder();
            cmBuilder.setClassName(cm.className);
            cmBuilder.setMethodName(cm.methodName);
            // Captured arguments are optional; the class name and method name must not be null.
            if (cm.capturedArguments != null) cmBuilder.setCapturedArguments(cm.capturedArguments);
            iIBuilder.setClassMethod(cmBuilder);
        }
        else if(ptn instanceof GenericInvocationName)
        {
            GenericInvocationName gin = (GenericInvocationName) ptn;

            GlobalDataProtos.GenericInvocationName.Builder ginBuilder = GlobalDataProtos.GenericInvocationName.newBuilder();
            if (gin.getShortName() != null) ginBuilder.setShortName(gin.getShortName());
            if (gin.getFullName() != null) ginBuilder.setFullName(gin.getFullName());
            // The hashing provider object is mapped to its name, and a null name leaves the field
            // unset.
            String hashingProviderName = HashingProvider.getHashingProviderName(gin.getHashingProvider());
            if (hashingProviderName != null) ginBuilder.setHashingProvider(hashingProviderName);
            iIBuilder.setGenericName(ginBuilder);
        }
        else{
            //throw exception for unsupported invocation identifier types
            throw new UnsupportedOperationException("Not implemented yet");
        }
        return iIBuilder;
    }

    /**
     * Builds protocol buffer instance for AppServerMetrics
     */
    public static GlobalDataProtos.AppServerMetrics buildProtocolObjectASM(AppServerMetrics asm) 
    {
        GlobalDataProtos.AppServerMetrics.Builder asmBuilder = GlobalDataProtos.AppServerMetrics.newBuilder();

        // Metric groups are converted one by one, in the order getGroups returns them.
        for (Iterator<MetricsGroup> iterator = asm.getGroups().iterator(); iterator.hasNext();) {
            MetricsGroup group = iterator.next();

            asmBuilder.addMetricsGroup(buildProtocolObjectMG(group));
        }
        return asmBuilder.build();

    }

    /**
     * Converts from MetricsGroup to protocol buffer instance
     */
    public static GlobalDataProtos.MetricsGroup buildProtocolObjectMG(MetricsGroup mg) 
    {
        GlobalDataProtos.MetricsGroup.Builder mgBuilder = GlobalDataProtos.MetricsGroup.newBuilder();
        mgBuilder.setName(mg.getName());

        // Metric definitions are written first, then the metric instances; for each MetricInfo
        // this calls the overload that takes MetricInfo.
        for (Iterator<MetricInfo> iterator = mg.getMetricsInfo().iterator(); iterator.hasNext();) {
            MetricInfo mi = iterator.next();
            mgBuilder.addMetricsInfo(buildProtocolObjectMI(mi));
        }

        //getting metric instance
        Map<String,MetricInstance> myInstancesMap = mg.getInstances();
        // The instance map's keys are dropped; each MetricInstance carries its own key, which
        // buildProtocolObjectMI writes.
        for (Iterator iterator = myInstancesMap.values().iterator(); iterator.hasNext();) {

            MetricInstance metricInstance = (MetricInstance) iterator.next();
            // The cast to MetricInstance makes the compiler pick the instance overload of
            // buildProtocolObjectMI, not the MetricInfo one.
            mgBuilder.addMetricInstance(buildProtocolObjectMI(metricInstance));
        }

        return mgBuilder.build();
    }

    /**
     * converts MetricInfo to protocol buffer instance
     */
    public static GlobalDataProtos.MetricInfo buildProtocolObjectMI(MetricInfo mi) {
        GlobalDataProtos.MetricInfo.Builder miBuilder = GlobalDataProtos.MetricInfo.newBuilder();
        miBuilder.setName(mi.getName());
        if (mi.getDescription() != null) miBuilder.setDescription(mi.getDescription());
        return miBuilder.build();
    }

    /**
     * converts MetricInstance to protocol buffer instance
     */
    public static GlobalDataProtos.MetricInstance buildProtocolObjectMI(MetricInstance mi) {
        GlobalDataProtos.MetricInstance.Builder miBuilder = GlobalDataProtos.MetricInstance.newBuilder();
        miBuilder.setKey(mi.getKey());
        miBuilder.setName(mi.getName());
        if (mi.getDescription() != null) miBuilder.setDescription(mi.getDescription());

        for (Iterator<MetricData> iterator = mi.getMetrics().iterator(); iterator.hasNext();) {
            MetricData md = iterator.next();
            // Because md here is a MetricData, this calls the MetricData overload of
            // buildProtocolObjectMD, not the MemoryData one.
            miBuilder.addMetrics(buildProtocolObjectMD(md));
        }
        return miBuilder.build();
    }

    /**
     * converts MetricData to protocol buffer instance
     */
    public static GlobalDataProtos.MetricData buildProtocolObjectMD(MetricData md) {
        GlobalDataProtos.MetricData.Builder mdBuilder = GlobalDataProtos.MetricData.newBuilder();
        // The values map must hold both "value_num" and "value_denom". A missing key makes get
        // return null, and toString then throws NullPointerException. Both values are sent as
        // text; for example, a numerator of 42 and a denominator of 1 become "42" and "1".
        mdBuilder.setValueNum(md.getValues().get("value_num").toString());
        mdBuilder.setValueDenom(md.getValues().get("value_denom").toString());
        // The metric's definition is embedded again in every data point, through the MetricInfo
        // overload.
        mdBuilder.setMetricInfo(buildProtocolObjectMI(md.getMetricInfo()));
        return mdBuilder.build();
    }
}
