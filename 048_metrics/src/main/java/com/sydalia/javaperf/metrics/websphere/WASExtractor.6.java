package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.WSAverageStatistic;
import com.ibm.websphere.pmi.stat.WSCountStatistic;
import com.ibm.websphere.pmi.stat.WSRangeStatistic;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.websphere.pmi.stat.WSTimeStatistic;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.management.CollectorID;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MetricsCollectorDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.file.FileBasedEngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.table.Row;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.mxp.BeanAttributeDescriptor;
import com.sydalia.javaperf.mxp.BeanDescriptor;
import com.sydalia.javaperf.mxp.MetricClassType;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.management.ObjectName;

public class WASExtractor {
    private AdminClient ac = null;
    private Database db = null;
    private ObjectName perfOName = null;

    private Hashtable oNamesTable = new Hashtable();
    private boolean firstExecute = true;
    private Hashtable configs = new Hashtable();
    //Table to keep track of PMI mbeanType strings 
    //currently supported
    private Hashtable types = new Hashtable();

    private String tempType = "";

    private String serverName = "server1";



    private static final Trace trace = Trace.getInstance(WASExtractor.class);
    private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);


    private boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);

    public void setAdminClient(AdminClient adminClient) {
        this.ac = adminClient;
    }

    public void setDatabase(Database dbase) {
        this.db = dbase;
    }

    public void setServerName(String name) {
        this.serverName = name;
    }

    public void setTypes(Hashtable type) {
        this.types = type;
    }

    public WASExtractor() {
        if(this.verbose) {
            trace.log(TraceLevel.VERBOSE, "In constructor");
        }

    }

    public void execute() throws Throwable {
        if(this.verbose) {
            trace.log(TraceLevel.VERBOSE, "In execute");
        }

        try {
            if(this.ac != null) {
                Set allObjectNames = this.getAllObjectNames();
                // The table is rebuilt on every run, so ObjectNames that have disappeared are
                // dropped. perfOName is not cleared, so a Perf MBean found earlier is kept.
                this.oNamesTable.clear();
                this.getObjectNames(allObjectNames);
                // Configs are fetched only on the first successful run. Later runs rely on the
                // cache and on findConfig filling in types as they appear.
                if(this.firstExecute) {
                    this.getPMIConfigs(allObjectNames);
                    this.getRequestedData();
                    this.firstExecute = false;
                } else {
                    this.getRequestedData();
                }
            }
        } catch (Exception ex) {
            // Any failure resets the flag so that the next run fetches the configs again. The
            // exception is still passed on to the caller.
            this.firstExecute = true;
            throw ex;
        }
    }


    public Set getAllObjectNames() throws Throwable {
        trace.log(TraceLevel.DIAGNOSTIC, "getAllObjectNames()");
        Set objectNameSet = null;

        try {
            ObjectName on = new ObjectName((new StringBuffer()).append("WebSphere:process=").append(this.serverName).append(",*").toString());
            objectNameSet = this.ac.queryNames(on, null);
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, "exception in getAllObjectNames");
            throw th;
        }

        return objectNameSet;
    }

    public void getObjectNames(Set objectNameSet) throws Throwable {
        try {
            trace.log(TraceLevel.DIAGNOSTIC, "getObjectNames()");
            if(objectNameSet != null) {
                ObjectName on = null;
                Iterator i = objectNameSet.iterator();

                while(i.hasNext()) {
                    on = (ObjectName)i.next();
                    trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames() - on=").append(on.toString()).toString());
                    String type = on.getKeyProperty("type");
                    trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames() - type=").append(type).toString());
                    if(type != null) {
                        type = type.trim();
                    }

                    // The Perf MBean is remembered because every later getConfig and getStatsArray
                    // call is invoked on it. Without it, those invocations have no target.
                    if(type != null && type.equals("Perf")) {
                        this.perfOName = on;
                    }

                    // Only types registered through setTypes are collected. Every other type is
                    // traced and skipped.
                    if(type != null && this.types.containsKey(type)) {
                        Vector oNameList = null;
                        // ObjectNames sharing a type are grouped into one Vector so that getData
                        // can fetch all their stats in a single call.
                        if(this.oNamesTable.containsKey(type)) {
                            oNameList = (Vector)this.oNamesTable.get(type);
                        } else {
                            oNameList = new Vector();
                        }

                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames()- oNameList.addElement:").append(on.toString()).toString());
                        oNameList.addElement(on);
                        this.oNamesTable.put(type, oNameList);
                    } else {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("getObjectNames()- types.containsKey(").append(type).append(")=false!!!").toString());
                    }
                }
            } else {
                trace.log(TraceLevel.ERROR, "No object names found");
            }

            if(this.perfOName == null) {
                trace.log(TraceLevel.ERROR, (new StringBuffer()).append("Cannot get PerfMBean. Make sure PMI is enabled for ").append(this.serverName).toString());
            }
        } catch (Exception ex) {
            trace.log(TraceLevel.ERROR, " getObjectNames(): exception", ex);
            throw ex;
        }
    }

    public void getPMIConfigs(Set objectNameSet) throws Throwable {
        synchronized(this.configs) {
            try {
                Iterator mBeanTypesIter = objectNameSet.iterator();
                PmiModuleConfig config = null;

                while(mBeanTypesIter.hasNext()) {
                    ObjectName on = (ObjectName)mBeanTypesIter.next();
                    String mBeanType = on.getKeyProperty("type");
                    if(mBeanType != null) {
                        mBeanType = mBeanType.trim();
                        // The config is requested for every ObjectName returned by the query, not
                        // only for supported types. Names sharing a type overwrite the same entry,
                        // so the last one returned wins.
                        Object[] key = new Object[]{on};
                        String[] signature = new String[]{"javax.management.ObjectName"};
                        config = (PmiModuleConfig)this.ac.invoke(this.perfOName, "getConfig", key, signature);
                        if(config != null) {
                            this.configs.put(mBeanType, config);
                            if(this.diagnostic)
                                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("config.MbeanType: ").append(mBeanType).toString());
                            if(this.diagnostic) {
                                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("config.shortName ").append(config.getShortName()).toString());
                            }

                            if(this.diagnostic) {
                                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("config.toString ").append(config.toString()).toString());
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                trace.log(TraceLevel.ERROR, " getPMIConfigs(): exception", th);
                throw th;
            }

            // This check can never be true because configs is created at construction and never
            // reassigned, so only the verbose branch can run.
            if(this.configs == null) {
                trace.log(TraceLevel.ERROR, "config is null");
            } else if(this.verbose) {
                trace.log(TraceLevel.VERBOSE, "get configs");
            }

        }
    }

    public void getRequestedData() throws Throwable {
        trace.log(TraceLevel.VERBOSE, "in getRequestedData()");
        Enumeration keys = this.oNamesTable.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            this.tempType = key;
            Vector oNameList = (Vector)this.oNamesTable.get(key);
            this.getData(oNameList, key);
        }

    }


    public void getData(Vector oNames, String mbeanType) throws Throwable {
        try {
            trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("in getData(),mbeanType= ").append(mbeanType).toString());
            // The array is sized 1 only as a type hint; toArray returns a correctly sized array
            // for any non-empty Vector.
            ObjectName[] onames = (ObjectName[])oNames.toArray(new ObjectName[1]);
            // The array of names and Boolean.TRUE are passed to the Perf MBean's getStatsArray.
            // The signature strings must match these argument types exactly for the JMX invoke to
            // resolve.
            Object[] key = new Object[]{onames, Boolean.TRUE};
            String[] signature = new String[]{"[Ljavax.management.ObjectName;", "java.lang.Boolean"};
            WSStats[] statsArray = (WSStats[])this.ac.invoke(this.perfOName, "getStatsArray", key, signature);
            for(int i = 0; i < statsArray.length; ++i) {
                if(statsArray[i] == null) {
                    trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("getData statsArray[").append(i).append("] == null ").toString());
                } else {
                    String statsType = statsArray[i].getStatsType();
                    if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("MBean: ").append(mbeanType).append(" statsArray[").append(i).append("].statsType = ").append(statsType).toString());
                    }

                    // The config is looked up per array entry, but every entry shares the same
                    // mbeanType, so each iteration gets the same config. A null result makes
                    // getShortName throw, and the catch below rethrows it.
                    PmiModuleConfig theConfig = this.findConfig(mbeanType);
                    String moduleName = theConfig.getShortName();
                    statsArray[i].setConfig(theConfig);
                    this.processStats(statsArray[i], moduleName);
                }
            }
        } catch (Throwable th) {
            trace.log(TraceLevel.ERROR, " getData(): exception", th);
            throw th;
        }
    }

    private void processStats(WSStats stat, String moduleName) {
        this.processStats(stat, moduleName, "", "");
    }

    /**
     * nm is the path of the parent stats. Nested names are joined with '#', e.g. "a#b#c", and that
     * joined name becomes the instance key for each row. The indent grows by four spaces per level
     * and is used only for tracing.
     */
    private void processStats(WSStats stat, String moduleName, String indent, String nm) {
        if(stat == null) {
            return;
        }

        String name = "";
        if(!nm.equalsIgnoreCase("")) {
            name = (new StringBuffer()).append(nm).append("#").append(stat.getName()).toString();
        } else {
            name = stat.getName();
        }

        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(indent).append("** stats name=").append(name).append("**").toString());

        String instanceName = name;
        WSStatistic[] dataMembers = stat.getStatistics();
        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(indent).append("** processStats: getStatistics **").toString());
        if(dataMembers != null) {
            if(dataMembers.length > 0) {
                for(int i = 0; i < dataMembers.length; ++i) {
                    PmiDataInfo dataInfo = dataMembers[i].getDataInfo();
                    String dataName = dataInfo.getName();
                    if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("dataname is ").append(dataName).toString());
                    }

                    dataName = dataName.trim();
                    int dataType = dataInfo.getType();
                    String subModuleName = dataInfo.getSubmoduleName();
                    if(subModuleName != null) {
                        subModuleName = subModuleName.trim();
                    }

                    if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("datamember[").append(i).append("] -- ").append(", moduleName: ").append(moduleName).append(", subModuleName: ").append(subModuleName).append(", dataName: ").append(dataName).append(", id: ").append(dataMembers[i].getId()).toString());
                    }

                    // Defaults when the data type matches no branch: count and total stay 1, and
                    // mean, min and max stay -1. Only total and count are written to the table;
                    // mean, min and max feed trace output only.
                    long count = 1L;
                    long total = 1L;
                    double mean = -1.0D;
                    long min = -1L;
                    long max = -1L;
                    // The numeric data types are the PMI type codes: 2 holds a plain count, 4 a
                    // timed statistic, 5 and 7 range statistics, and 6 an average statistic. Each
                    // cast relies on the statistic's real class matching its declared type,
                    // otherwise a ClassCastException is thrown.
                    if(dataType == 2) { //TYPE_LONG
                        WSCountStatistic data = (WSCountStatistic)dataMembers[i];
                        total = data.getCount();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE_LONG: count = ").append(total).toString());
                        }
                    } else if(dataType == 4) { //TYPE_STAT
                        WSTimeStatistic data1 = (WSTimeStatistic)dataMembers[i];
                        count = data1.getCount();
                        total = data1.getTotal();
                        mean = data1.getMean();
                        min = data1.getMin();
                        max = data1.getMax();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE_STAT: count = ").append(count).append(", total = ").append(total).append(", mean = ").append(mean).append(", min = ").append(min).append(", max = ").append(max).toString());
                        }
                    } else if(dataType == 5 || dataType == 7) { //range statistics
                        WSRangeStatistic data2 = (WSRangeStatistic)dataMembers[i];
                        // For range statistics the current value goes into the total column, so
                        // the count column keeps its default of 1 for these rows.
                        total = data2.getCurrent();
                        mean = data2.getMean();
                        min = data2.getLowWaterMark();
                        max = data2.getHighWaterMark();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE_LOAD, total = ").append(total).append(", mean = ").append(mean).append(", min = ").append(min).append(", max  = ").append(max).toString());
                        }
                    } else if(dataType == 6) { //average statistic
                        WSAverageStatistic dmAverage = (WSAverageStatistic)dataMembers[i];
                        count = dmAverage.getCount();
                        total = dmAverage.getTotal();
                        mean = dmAverage.getMean();
                        min = dmAverage.getMin();
                        max = dmAverage.getMax();
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append(" TYPE = 6, count = ").append(count).append(", total = ").append(total).append(", mean = ").append(mean).append(", min = ").append(min).append(", max = ").append(max).toString());
                        }
                    } else if(this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("Unsupported Data Type: ").append(dataType).toString());
                    }

                    String descr = null;
                    String fullMetricName = this.getFullMetricName(moduleName, subModuleName, dataName);
                    Table table = this.db.getCurrentTable(fullMetricName);
                    if(table != null) {
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("get table for dataName = ").append(fullMetricName).toString());
                        }

                        descr = "descr here";
                        // The row key pairs the instance name with a fixed description. Column 1
                        // receives the total and column 2 the count.
                        Row row = table.add(new Object[]{instanceName, descr});
                        row.setObject(1, new Long(total));
                        // A zero count is stored as 1, so the count column written below is never
                        // zero for any data type. The total column is written as read, before this
                        // adjustment.
                        if(count == 0L) {
                            count = 1L;
                        }

                        row.setObject(2, new Long(count));
                    } else {
                        trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("Could not get table for ").append(fullMetricName).toString());
                    }
                }
            } else {
                trace.log(TraceLevel.VERBOSE, "data member is 0 ");
            }
        } else if(this.verbose) {
            trace.log(TraceLevel.VERBOSE, "data member is null ");
        }

        // getSubset always returns true, so substats are always walked recursively. Stats that
        // have no substats end the recursion here.
        if(this.getSubset()) {
            WSStats[] substats = (WSStats[])stat.getSubStats();
            if(substats == null || substats.length == 0) {
                if(this.verbose) {
                    trace.log(TraceLevel.VERBOSE, "SUBSET is null returning");
                }

                return;
            }

            if(this.verbose) {
                trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append(" Subsets for: ").append(stat.getName()).toString());
            }

            for(int i = 0; i < substats.length; ++i) {
                if(this.verbose) {
                    trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append(" SUBSETS ").append(substats[i].getName()).toString());
                }
            }

            for(int i = 0; i < substats.length; ++i) {
                if(this.verbose) {
                    trace.log(TraceLevel.VERBOSE, (new StringBuffer()).append("getting subsets ").append(substats[i].getName()).toString());
                }

                this.processStats(substats[i], moduleName, (new StringBuffer()).append(indent).append("    ").toString(), name);
            }
        }

    }

    public boolean getSubset() {
        return true;
    }

    /**
     * A type that is not yet cached is fetched from the Perf MBean and then cached. Fetch errors
     * are logged and swallowed, so callers must handle a null result.
     */
    public PmiModuleConfig findConfig(ObjectName on) {
        if(on == null) {
            return null;
        } else {
            String type = on.getKeyProperty("type");
            if(type != null) {
                type = type.trim();
            }

            if(type != null && type.length() != 0) {
                PmiModuleConfig config = (PmiModuleConfig)this.configs.get(type);

                try {
                    if(config == null) {
                        Object[] params = new Object[]{on};
                        String[] signature = new String[]{"javax.management.ObjectName"};
                        config = (PmiModuleConfig)this.ac.invoke(this.perfOName, "getConfig", params, signature);
                    }

                    if(config != null) {
                        this.configs.put(type, config);
                    } else {
                        trace.log(TraceLevel.ERROR, (new StringBuffer()).append("Error: cannot find the config for ").append(type).toString());
                    }
                } catch (Throwable th) {
                    trace.log(TraceLevel.ERROR, (new StringBuffer()).append("Exception in findConfig ").append(type).toString());
                }

                return config;
            } else {
                return null;
            }
        }
    }

    public PmiModuleConfig findConfig(String mBeanType) {
        if(mBeanType == null) {
            return null;
        } else {
            String type = mBeanType.trim();
            PmiModuleConfig config = (PmiModuleConfig)this.configs.get(type);
            if(config == null) {
                // The lookup uses the untrimmed type while the configs lookup above uses the
                // trimmed one. If the type has no entry in oNamesTable, get returns null and
                // firstElement throws a NullPointerException.
                Vector oNameList = (Vector)this.oNamesTable.get(mBeanType);
                ObjectName on = (ObjectName)oNameList.firstElement();
                config = this.findConfig(on);
            }

            return config;
        }
    }

    private String getFullMetricName(String moduleName, String subModuleName, String name) {
        if(moduleName.equals("beanModule") && this.diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("moduleName: ").append(moduleName).append(", submModuleName: ").append(subModuleName).append(", name: ").append(name).toString());
        }

        String result = "";
        // A name that already contains a dot is used unchanged. Otherwise the submodule is
        // prefixed, with the module name in front unless the submodule already starts with it,
        // e.g. module "m", submodule "m.s", name "x" gives "m.s.x", and submodule "s" gives
        // "m.s.x".
        if(name.indexOf(".") >= 0) {
            result = name;

        } else if(subModuleName != null) {
            if(subModuleName.startsWith(moduleName)) {
                result = (new StringBuffer()).append(subModuleName).append(".").append(name).toString();
            } else {
                result = (new StringBuffer()).append(moduleName).append(".").append(subModuleName).append(".").append(name).toString();
            }

        } else {
            result = (new StringBuffer()).append(moduleName).append(".").append(name).toString();
        }

        return result;
    }

    /**
     * Fixed collector ID "WEBSPHERE" "8.0". One descriptor is built per cached mbean type, and a
     * type is sent to the listener only if it ends up with at least one attribute.
     */
    public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
        HashMap types = new HashMap();
        RulesEngine re = new RulesEngine();
        FileBasedEngineConfiguration engineConfig = null;
        MetricsCollectorDescriptor metrics = null;
        engineConfig = new FileBasedEngineConfiguration();
        metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "8.0"));
        re.init(metrics);
        // configs is locked so the enumeration cannot run while getPMIConfigs is filling it in.
        // findConfig writes to configs without taking this lock.
        synchronized(this.configs) {
            Enumeration mbeanTypeEnum = this.configs.keys();

            while(mbeanTypeEnum.hasMoreElements()) {
                String mbeanType = (String)mbeanTypeEnum.nextElement();
                PmiModuleConfig pmc = (PmiModuleConfig)this.configs.get(mbeanType);
                String name = pmc.getShortName();
                if(mbeanType != null && name != null) {
                    BeanDescriptor bd;
                    if(types.containsKey(mbeanType)) {
                        bd = (BeanDescriptor)types.get(mbeanType);
                    } else {
                        bd = new BeanDescriptor();
                        bd.setBeanName(mbeanType);
                        bd.setGroupName(name);
                        // The schema name is a fixed literal for every bean built here.
                        bd.setSchemaName("fraction");
                        types.put(mbeanType, bd);
                    }

                    PmiDataInfo[] dataElements = pmc.listAllData();
                    this.generateBeanAttributeDescriptors(dataElements, bd, re);
                    if(bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
                        if(this.diagnostic) {
                            trace.log(TraceLevel.DIAGNOSTIC, "sending data to listener");
                        }

                        listener.receiveMBeanData(bd);
                    }
                }
            }
        }
    }

    private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re) {
        if(this.diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"generateBeanAttributeDescriptors"});
        }

        List list = new ArrayList();

        for(int i = 0; i < dataElements.length; ++i) {
            PmiDataInfo pdi = dataElements[i];
            BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
            re.configureAttributeDescriptor(pdi, bad);
            if(this.diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("Bad: ").append(bad.toString()).toString());
            }

            list.add(bad);
        }

        bd.setAttributeDescriptors(list);
    }

    public class RulesEngine {
        private MetricsCollectorDescriptor metricsColDescr = null;
        private Hashtable metricsStateByType = new Hashtable();

        public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor) {
            if(WASExtractor.this.diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, "method.enter", new Object[]{"configureAttributeDescriptor"});
            }

            if(WASExtractor.this.diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("setting beanAttributeDescriptor: ").append(pdi.getName()).toString());
            }

            String name = pdi.getName();
            String groupName = beanAttributeDescriptor.getParent().getGroupName();
            if(name.startsWith(groupName)) {
                // Strips the group prefix plus one separator character, e.g. group "pool" and name
                // "pool.size" give "size". The extra character is assumed to be a separator; a
                // name equal to the group exactly would throw here.
                name = name.substring(groupName.length() + 1);
            }

            beanAttributeDescriptor.setAttributeName(name);
            beanAttributeDescriptor.setDescription(pdi.getDescription());
            this.setProperties(pdi, beanAttributeDescriptor);
            this.setConfigured(beanAttributeDescriptor);
        }

        public void init(MetricsCollectorDescriptor metricsCol) {
            this.metricsColDescr = metricsCol;
            String beanType = "";
            Hashtable metricsInfoByName = null;
            List metricDescriptors = this.metricsColDescr.getMetricDescriptors();
            if(metricDescriptors != null) {
                Iterator iter = metricDescriptors.iterator();

                while(iter != null && iter.hasNext()) {
                    MetricDescriptor metric = (MetricDescriptor)iter.next();
                    String name = this.parseMetricName(metric.getMetricName());
                    String group = this.parseGroupName(metric.getMetricName());
                    if(WASExtractor.this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, "metric", new Object[]{"group", group, "name", name});
                    }

                    // Each metric must have an MBeanType property, since the value is trimmed
                    // without a null check. Metrics are indexed first by bean type and then by the
                    // name after the first dot; a repeated name replaces the earlier entry.
                    beanType = metric.getProperties().getString("MBeanType").trim();
                    if(this.metricsStateByType.containsKey(beanType)) {
                        metricsInfoByName = (Hashtable)this.metricsStateByType.get(beanType);
                    } else {
                        metricsInfoByName = new Hashtable();
                    }

                    metricsInfoByName.put(name, metric);
                    this.metricsStateByType.put(beanType, metricsInfoByName);
                }
            } else {
                trace.log(TraceLevel.WARNING, "No Metric Descriptors found");
            }

        }

        /**
         * On a match, the parent's group name is replaced with the metric's group. When there is
         * no match, the attribute is marked as pass-through with an empty unit, and the group
         * falls back to the bean name only if it is unset.
         */
        private void setConfigured(BeanAttributeDescriptor bad) {
            boolean attributeFound = true;
            Hashtable lookUpTable = null;
            BeanDescriptor parent = bad.getParent();
            String badBeanType = parent.getBeanName().trim();
            String badMetricName = bad.getAttributeName().trim();
            if(this.metricsStateByType.containsKey(badBeanType)) {
                lookUpTable = (Hashtable)this.metricsStateByType.get(badBeanType);
                if(lookUpTable.containsKey(badMetricName)) {
                    MetricDescriptor metric = (MetricDescriptor)lookUpTable.get(badMetricName);
                    String group = this.parseGroupName(metric.getMetricName());
                    bad.setConfigured(true);
                    parent.setGroupName(group);
                    if(WASExtractor.this.diagnostic) {
                        trace.log(TraceLevel.DIAGNOSTIC, "metric.classname", new Object[]{metric.getClassName()});
                    }

                    bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
                    bad.setUnitType(metric.getUnitType());
                } else {
                    attributeFound = false;
                }
            } else {
                attributeFound = false;
            }

            if(!attributeFound) {
                if(WASExtractor.this.diagnostic) {
                    trace.log(TraceLevel.DIAGNOSTIC, "Attribute not found");
                }

                bad.setConfigured(false);
                if(parent.getGroupName() == null) {
                    parent.setGroupName(parent.getBeanName());
                }

                bad.setMetricClassType(MetricClassType.PASS_THRU);
                bad.setUnitType("");
            }

        }

        private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
            HashMap props = new HashMap();
            // These properties carry the PMI statistic id and the bean type, which tie the
            // attribute back to its source.
            props.put("StatisticId", String.valueOf(pdi.getId()));
            props.put("MBeanType", bad.getParent().getBeanName());
            bad.setProperties(props);
        }

        public String parseMetricName(String metricName) {
            // Character code 46 is '.'; everything after the first dot is returned. If there is no
            // dot, indexOf gives -1, start becomes 0 and the whole name comes back, e.g.
            // "pool.size" gives "size" and "size" gives "size".
            int start = metricName.indexOf(46) + 1;
            return metricName.substring(start, metricName.length());
        }

        public String parseGroupName(String metricName) {
            // Returns the text before the first dot, e.g. "pool.size" gives "pool". A name with no
            // dot makes end -1 and substring throws, so every metric name handed to init must
            // contain a dot.
            int end = metricName.indexOf(46);
            return metricName.substring(0, end);
        }

    }
}
