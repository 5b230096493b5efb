/*
 * Turns a decoded protocol-buffers GlobalData message back into the aggregator's in-memory object
 * graph, with readProtocolObjectGD as the entry point. It copies the scalar fields first. It then
 * builds each optional section (leak seeker data, performance tree, memory data, app server
 * metrics) only when the message carries it. For the performance tree, the SQL statement catalogue
 * is rebuilt into the static PerformanceTree.allSqls before any node is read, because each node's
 * SQL contributors resolve their statement by reference against that catalogue. Leak info objects
 * and exception objects both get their stack traces from one shared helper, readProtocolObjectIO.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.leakseeker.LeakInfoObject;
import com.sydalia.javaperf.leakseeker.LeakSeekerData;
import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;
import com.sydalia.javaperf.sql.SQLDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides convenience methods for instantiating actual objects from their Protocol Buffers representation.
 */
public class ProtocolObjectsReader {
    public static GlobalData readProtocolObjectGD(GlobalDataProtos.GlobalData gdProto) {
        GlobalData gd = new GlobalData();
        
        gd.setStartTime(gdProto.getStartTime());
        gd.setJvmStartupTime(gdProto.getJvmStartupTime());
        gd.setEndTime(gdProto.getEndTime());
        gd.setJVMName(gdProto.getJvmName());
        gd.setHostname(gdProto.getHostName());
        gd.setVendor(gdProto.getVendor());
        gd.setAggInterval(gdProto.getAggInterval());
        gd.setConfiguredAggInterval(gdProto.getConfiguredAggInterval());
        gd.setAvailability(gdProto.getAvailability());
        gd.setCPUUsage(gdProto.getCpuUsage());
        gd.setThreadStackCount(gdProto.getThreadStackCount());
        gd.setThreadStackElementCount(gdProto.getThreadStackElementCount());
        
        // A repeated field has no presence flag, so its count is tested. With zero entries,
        // aggregatorDataList is left as GlobalData itself initialised it instead of being replaced
        // by an empty list.
        if (gdProto.getLeakSeekerDataCount() > 0) {
        	gd.aggregatorDataList = readProtocolObjectLSDL(gdProto.getLeakSeekerDataList());
        }
        
        // Optional sub-messages are tested with has* because an unset one would read back as a
        // default instance and produce an empty object instead of leaving the field unset.
        if (gdProto.hasPerformanceTree()) {
            final PerformanceTree performanceTree = readProtocolObjectPT(gdProto.getPerformanceTree());
            gd.performanceTree = performanceTree;
        }
        
        if (gdProto.hasMemoryData()) {
            gd.setMemoryData(readProtocolObjectMD(gdProto.getMemoryData()));
        }
        
        if (gdProto.hasAppServerMetrics()) {
            gd.setAppServerMetrics(readProtocolObjectASM(gdProto.getAppServerMetrics()));
        }
        
        return gd;
    }
    
    /**
     * Builds one LeakSeekerData per proto entry, in message order, each with its leak info list
     * converted by readProtocolObjectsLIOL; an empty input list yields an empty list.
     */
    private static List readProtocolObjectLSDL(List<GlobalDataProtos.LeakSeekerData> lijsdProtoList) {
    	List<LeakSeekerData> ret = new ArrayList<LeakSeekerData>();
    	
    	for (GlobalDataProtos.LeakSeekerData lsdProto : lijsdProtoList) {
    		LeakSeekerData lsd = new LeakSeekerData();
    		
    		lsd.setInstanceID(lsdProto.getInstanceID());
    		lsd.setLeakInfoList(readProtocolObjectsLIOL(lsdProto.getLeakInfoObjectsList()));
    		
    		ret.add(lsd);
    	}
    	
    	return ret;
    }
    
    private static List readProtocolObjectsLIOL(List<GlobalDataProtos.LeakInfoObject> liojProtoList) {
    	List ret = new ArrayList();
    	
    	for (GlobalDataProtos.LeakInfoObject lioProto : liojProtoList) {
    		LeakInfoObject lio = new LeakInfoObject();
    		
    		lio.setCid(lioProto.getCid());
    		lio.setCount(lioProto.getCount());
    		lio.setSize(lioProto.getSize());
    		lio.setType(lioProto.getType());
    		
    		// LeakInfoObject is passed where an InfoObject is required, so this copies the proto's
    		// stack trace onto the same lio that already holds cid, count, size and type.
    		readProtocolObjectIO(lioProto.getInfoObject(), lio);
    		
    		ret.add(lio);
    	}
    	
    	return ret;
    }
    
    /**
     * The scalar statistics are copied one by one, while the four memory pool value lists and the
     * pool name list are handed over as the proto's own list objects.
     */
    public static MemoryData readProtocolObjectMD(GlobalDataProtos.MemoryData mdProto) {
        MemoryData md = new MemoryData();
        
        md.setMemorySamplesCount(mdProto.getMemorySamplesCount());
        md.setTotalMaxMemoryAllowed(mdProto.getTotalMaxMemoryAllowed());
        md.setAvgTotalMemory(mdProto.getAvgTotalMemory());
        md.setMaxTotalMemory(mdProto.getMaxTotalMemory());
        md.setMinTotalMemory(mdProto.getMinTotalMemory());
        md.setAvgFreeMemory(mdProto.getAvgFreeMemory());
        md.setMaxFreeMemory(mdProto.getMaxFreeMemory());
        md.setMinFreeMemory(mdProto.getMinFreeMemory());
        md.setAvgUsedMemory(mdProto.getAvgUsedMemory());
        md.setMinUsedMemory(mdProto.getMinUsedMemory());
        md.setMaxUsedMemory(mdProto.getMaxUsedMemory());
        md.setGCCount(mdProto.getGcCount());
        md.setGCBytes(mdProto.getGcBytes());
        md.setGCMajorCount(mdProto.getGcMajorCount());
        md.setGCMajorTime(mdProto.getGcMajorTime());
        md.setGCMajorBytes(mdProto.getGcMajorBytes());
        md.setJvmName(mdProto.getJvmName());
        md.setCollectorName(mdProto.getCollectorName());
        md.setMemoryPoolName(mdProto.getMemoryPoolNameList());
        md.setCollectorFrequency(mdProto.getCollectorFrequency());
        md.setMemoryPoolInit(mdProto.getMemoryPoolInitList());
        md.setMemoryPoolUsed(mdProto.getMemoryPoolUsedList());
        md.setMemoryPoolCommitted(mdProto.getMemoryPoolCommittedList());
        md.setMemoryPoolMax(mdProto.getMemoryPoolMaxList());
        
        return md;
    }
    
    /**
     * The SQL catalogue goes into a static field shared by every PerformanceTree, so reading
     * another tree replaces it. The root is read into pt itself: readProtocolObjectPTN fills and
     * returns the node it is given, which makes the cast back to PerformanceTree hold.
     */
    public static PerformanceTree readProtocolObjectPT(GlobalDataProtos.PerformanceTree ptProto) {
        PerformanceTree pt = new PerformanceTree();
        
        PerformanceTree.allSqls = readProtocolObjectSTMTS(ptProto.getSqlStatements());
        
        return (PerformanceTree) readProtocolObjectPTN(ptProto.getRoot(), pt, PerformanceTree.allSqls);
    }
    
    /**
     * Each database gets its own map from the statement's base64 hash to the statement, and that
     * map is stored under the database object. Two statements with the same hash leave only the
     * later one in the map.
     */
    private static SQLStatements readProtocolObjectSTMTS(GlobalDataProtos.SQLStatements stmts) { 
        SQLStatements statements = new SQLStatements();
        
        for (GlobalDataProtos.SQLDatabase dbProto : stmts.getDatabasesList()) {
            SQLDatabase db = readProtocolObjectSQLD(dbProto);
            
            HashMap<String, SQLStatement> sqlCahe = new HashMap<String, SQLStatement>();
            for (GlobalDataProtos.SQLStatement stmtProto : dbProto.getStatementsList()) {
                SQLStatement stmt = new SQLStatement(stmtProto.getStatement());
                
                sqlCahe.put(stmt.getBase64Hash(), stmt);
            }
            
            // readProtocolObjectSQLCS later looks this map up with a separately built SQLDatabase,
            // so a hit depends on how SQLDatabase defines equality and hashing.
            statements.databases.put(db, sqlCahe);
        }
        
        return statements;
    }
    
    private static SQLDatabase readProtocolObjectSQLD(GlobalDataProtos.SQLDatabase dbProto) {
        SQLDatabase db = new SQLDatabase();
        
        db.setJdbcUrl(dbProto.getJdbcUrl());
        db.setDatabaseProductName(dbProto.getDatabaseProductName());
        db.setDatabaseProductVersion(dbProto.getDatabaseProductVersion());
        db.setDriverName(dbProto.getDriverName());
        db.setUserName(dbProto.getUserName());
        db.setProductName(dbProto.getProductName());
        db.setProductCode(dbProto.getProductCode());
        db.setDatabaseServer(dbProto.getDatabaseServer());
        db.setDatabaseName(dbProto.getDatabaseName());
        db.setP4DbInstanceId(dbProto.getP4DbInstanceId());
        db.setRac(dbProto.getIsRac());
        db.setTimeStamp(dbProto.getTimeStamp());
        
        return db;
    }
    
    /**
     * Fills node in place when one is supplied, which is how the tree root is loaded; otherwise it
     * creates a fresh PerformanceTreeNode. Children are read recursively, each into a new node, so
     * recursion depth equals tree depth, and every node shares the same allSqls catalogue.
     */
    public static PerformanceTreeNode readProtocolObjectPTN(GlobalDataProtos.PerformanceTreeNode ptnProto, PerformanceTreeNode node, SQLStatements allSqls) {
        if (node == null) {
            node = new PerformanceTreeNode();
        }
        
        node.setHttpMethod(ptnProto.getHttpMethod());
        node.setType(ptnProto.getType());
        node.setConnectivityType(ptnProto.getConnectivityType());
        node.lwpid = ptnProto.getLwpid();
        node.setInvocationCount(ptnProto.getInvocations());
        node.setDuration(ptnProto.getDuration());
        node.setMinResponseTime(ptnProto.getMinDuration());
        node.setMaxResponseTime(ptnProto.getMaxDuration());
        node.setWorkTime(ptnProto.getWorkTime());
        node.setMaxWorkTime(ptnProto.getMaxWorkTime());
        node.setSumSquares(ptnProto.getSumSquares());
        node.setCPUDuration(ptnProto.getCPUDuration());
        node.setWorkCPUTime(ptnProto.getCPUWorkTime());
        node.setMaxCPUTime(ptnProto.getMaxCPUDuration());
        // A proto SLA whose three counts are all zero becomes the shared NullSLA singleton, so
        // such a node ignores later countSLA and add calls.
        node.sla = readProtocolObjectSLA(ptnProto.getSla());
        node.lockIdentificationHash = ptnProto.getLockIdentificationHash();
        if (ptnProto.hasSQLContributors()) {
            node.SQLContributors = readProtocolObjectSQLCS(ptnProto.getSQLContributors(), allSqls);
        }
        node.setMethodExceptions(readProtocolObjectEOL(ptnProto.getMethodExceptionsList()));
        node.setDestination(ptnProto.getDestination());
        // readProtocolObjectII throws UnsupportedOperationException when the identifier carries
        // neither a class method nor a generic name, and the exception propagates out of the whole
        // tree read.
        node.invocationIdentifier = readProtocolObjectII(ptnProto.getInvocationIdentifier());
        
        for (GlobalDataProtos.PerformanceTreeNode child : ptnProto.getChildrenList()) {
            node.addChild(readProtocolObjectPTN(child, null, allSqls));
        }
        
        return node;
    }
    
    /**
     * Exceptions are keyed by their hash key, so two proto entries with the same key keep only the
     * later one.
     */
    private static MethodExceptions readProtocolObjectEOL(List<GlobalDataProtos.ExceptionObject> methodExceptionsList) {
        MethodExceptions me = new MethodExceptions();
        
        for (GlobalDataProtos.ExceptionObject eoProto : methodExceptionsList) {
            ExceptionObject eo = readProtocolObjectEO(eoProto);
            me.exceptionsMap.put(eo.getExceptionHashKey(), eo);
        }
        
        return me;
    }
    
    private static ExceptionObject readProtocolObjectEO(GlobalDataProtos.ExceptionObject eoProto) {
        ExceptionObject eo = new ExceptionObject(
                                eoProto.getExceptionHashKey(),
                                eoProto.getExceptionClass(),
                                eoProto.getExceptionMsg(),
                                eoProto.getExceptionRootLevel(),
                                eoProto.getExceptionCause(),
                                eoProto.getExceptionTimesList(),
                                eoProto.getExceptionsNumber());
        
        readProtocolObjectIO(eoProto.getInfoObject(), eo);
        
        return eo;
    }

    /**
     * The array length equals the proto's frame count, so indexes line up one-to-one. A frame
     * whose declaring class is the text "null" leaves a null slot at its index instead of a
     * StackTraceElement.
     */
    private static void readProtocolObjectIO(GlobalDataProtos.InfoObject ioProto, InfoObject io) {
        java.lang.StackTraceElement[] stackTrace = new java.lang.StackTraceElement[ioProto.getStackTraceCount()];
        
        for (int i = 0; i < ioProto.getStackTraceCount(); i++) {
            GlobalDataProtos.StackTraceElement steProto = ioProto.getStackTrace(i);
            java.lang.StackTraceElement ste;
            
            if ("null".equals(steProto.getDeclaringClass())) {
                stackTrace[i] = null;
            } else {
                ste = new java.lang.StackTraceElement(
                        steProto.getDeclaringClass(), 
                        steProto.getMethodName(), 
                        steProto.getFileName(), 
                        steProto.getLineNumber());
                stackTrace[i] = ste;
            }
        }
        
        io.setStackTrace(stackTrace);
    }
    
    /**
     * Each contributor rebuilds its database and finds that database's statement map in allSqls.
     * It then picks the statement whose base64 hash equals getSqlStatementRef; an unmatched
     * reference leaves the contributor's statement null. The remaining timing and count fields are
     * copied directly.
     */
    public static SQLContributors readProtocolObjectSQLCS(GlobalDataProtos.SQLContributors sProto, SQLStatements allSqls) {
        SQLContributors contribs = new SQLContributors(sProto.getMaxContributors());
        
        for (GlobalDataProtos.SQLContributor contProto : sProto.getContributorsList()) {
            SQLContributor c = new SQLContributor();
            
            c.setDatabase(readProtocolObjectSQLD(contProto.getDatabase()));
            Map<String, SQLStatement> statements = (Map<String, SQLStatement>) allSqls.databases.get(c.getDatabase());
            c.setSQLStatement(statements.get(contProto.getSqlStatementRef()));
            
            c.setStartTime(contProto.getStartTime());
            c.setDuration(contProto.getDuration());
            c.setMaxResponse(contProto.getMaxResponse());
            c.setMinResponse(contProto.getMinResponse());
            c.setCPUDuration(contProto.getCPUDuration());
            c.setMaxCPUDuration(contProto.getMaxCPUDuration());
            c.setInvocations(contProto.getInvocations());
            
            contribs.addContributor(c);
        }
        
        return contribs;
    }
    
    public static SLA readProtocolObjectSLA(GlobalDataProtos.SLA sProto) {
        int green = sProto.getGreen();
        int yellow = sProto.getYellow();
        int red = sProto.getRed();
        
        // Example: green 5, yellow 0, red 0 gives an SLACounter over {5, 0, 0}. Only all three
        // being zero gives the no-op singleton.
        if (green == 0 && yellow == 0 && red == 0) {
            return SLA.NullSLA.instance();
        } else {
            return new SLA.SLACounter(new int[] {green, yellow, red});
        }
    }
    
    /**
     * A class method takes precedence over a generic name when both are set. Optional subfields
     * absent from the message become null, except the hashing provider, which falls back to the
     * default provider.
     */
    public static InvocationIdentifier readProtocolObjectII(GlobalDataProtos.InvocationIdentifier iiProto) {
        if (iiProto.hasClassMethod()) {
            GlobalDataProtos.ClassMethod cm = iiProto.getClassMethod();
            
            return new ClassMethod(
                        cm.getClassName(), 
                        cm.getMethodName(),
                        cm.hasCapturedArguments() ? cm.getCapturedArguments() : null);
        } else if (iiProto.hasGenericName()) {
            GlobalDataProtos.GenericInvocationName gn = iiProto.getGenericName();
            
            return new GenericInvocationName(
                        gn.hasShortName() ? gn.getShortName() : null,
                        gn.hasFullName() ? gn.getFullName() : null,
                        gn.hasHashingProvider() ? HashingProvider.getHashingProvider(gn.getHashingProvider()) : HashingProvider.getDefaultHashingProvider());
        } else {
            throw new UnsupportedOperationException("Not implemented yet");
        }
    }
    
    public static AppServerMetrics readProtocolObjectASM(GlobalDataProtos.AppServerMetrics asmProto) {
        AppServerMetrics asm = new AppServerMetrics();
        
        // Groups are appended in message order to the list AppServerMetrics already holds.
        for (GlobalDataProtos.MetricsGroup group : asmProto.getMetricsGroupList()) {
            asm.getGroups().add(readProtocolObjectMG(group));
        }
        
        return asm;
    }
    
    public static MetricsGroup readProtocolObjectMG(GlobalDataProtos.MetricsGroup mgProto) {
        MetricsGroup mg = new MetricsGroup(mgProto.getName());
        
        for (GlobalDataProtos.MetricInfo mi : mgProto.getMetricsInfoList()) {
            mg.getMetricsInfo().add(readProtocolObjectMI(mi));
        }
        
        // Instances are stored by name, so two instances with the same name keep only the later
        // one; metric infos are kept as a list in message order.
        for (GlobalDataProtos.MetricInstance miProto : mgProto.getMetricInstanceList()) {
            MetricInstance mi = readProtocolObjectMI(miProto);
            mg.getInstances().put(mi.getName(), mi);
        }
        
        return mg;
    }
    
    /**
     * Overloaded with the MetricInstance and MetricData readers; Java picks the overload from the
     * proto type passed in.
     */
    public static MetricInfo readProtocolObjectMI(GlobalDataProtos.MetricInfo miProto) {
        MetricInfo mi = new MetricInfo(miProto.getName(), miProto.getDescription());
        
        return mi;
    }
    
    public static MetricInstance readProtocolObjectMI(GlobalDataProtos.MetricInstance miProto) {
        MetricInstance mi = new MetricInstance(miProto.getKey(), miProto.getName(), miProto.getDescription());
        
        for (GlobalDataProtos.MetricData md : miProto.getMetricsList()) {
            mi.getMetrics().add(readProtocolObjectMD(md));
        }
        
        return mi;
    }
    
    /**
     * Numerator and denominator go into the values map under fixed keys that readers of MetricData
     * have to use to get them back.
     */
    public static MetricData readProtocolObjectMD(GlobalDataProtos.MetricData mdProto) {
        MetricData md = new MetricData(readProtocolObjectMI(mdProto.getMetricInfo()));
        
        md.getValues().put("value_num", mdProto.getValueNum());
        md.getValues().put("value_denom", mdProto.getValueDenom());
        
        return md;
    }
}
