package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.statistics.Statistic;
import com.ibm.websphere.pmi.PmiDataInfo;
import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.stat.CountStatisticImpl;
import com.ibm.websphere.pmi.stat.RangeStatisticImpl;
import com.ibm.websphere.pmi.stat.Stats;
import com.ibm.websphere.pmi.stat.TimeStatisticImpl;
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

public class LocalWASExtractor {
	  private AdminService as=null;
	  private Database db=null;
	  private ObjectName perfOName=null,tempOName=null;
	  private Hashtable oNamesTable=new Hashtable();
	  private boolean failed=false,firstExecute=true;
	  private PmiModuleConfig[] configs=null;
	  private Hashtable types=new Hashtable();
	  private String tempType="";
	  private String serverName="server1";
	  private static final Trace trace = Trace.getInstance(LocalWASExtractor.class);
	  private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
	  private boolean debug=trace.isTraceLevelEnabled(TraceLevel.DEBUG);
	  private boolean diagnostic=trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
		  
	  public void setAdminService(AdminService adminService) {
		this.as=adminService;
	  }
	  public void setDatabase(Database dbase) {
		  this.db=dbase;
	  }
	  public void setServerName(String name) {
		  this.serverName=name;
	  }
	  public void setTypes(Hashtable type) {
		  this.types=type;
	  }
	  public LocalWASExtractor() {
		  if (verbose) trace.log(TraceLevel.VERBOSE, "In constructor");
	  }
	  public void execute() throws Throwable {
		if (verbose) trace.log(TraceLevel.VERBOSE, "In execute");
		try {
			if (as!=null) {
			    // The table is rebuilt on every call because MBeans can appear or vanish between
			    // calls. Only types that are keys of the types table are kept.
			    oNamesTable.clear();
				getObjectNames();
				if (firstExecute) {
					getPMIConfigs();
					getRequestedData();
					firstExecute=false;
				} else {
					getRequestedData();
				}
			}
		} catch (Exception ex) {
			// A failure resets firstExecute so the next call fetches the PMI configs again before
			// reading data, instead of reusing configs that may belong to an earlier failed
			// attempt.
			firstExecute=true;
			throw ex;
		}
	  }
	  public void getObjectNames() throws Throwable {
		try {
			ObjectName on=new ObjectName("WebSphere:process="+serverName+",*");
			Set objectNameSet =as.queryNames(on,null);
			  if (objectNameSet!=null) {
				  Iterator i=objectNameSet.iterator();
				 while (i.hasNext()) {
					 on=(ObjectName)i.next();
					String type=on.getKeyProperty("type");
					if (type!=null) type=type.trim();
				  	// The last Perf MBean seen wins. perfOName is never reset, so a Perf MBean
				  	// found on an earlier call is kept if a later query returns none.
				  	if (type!=null && type.equals("Perf")) perfOName=on;
				  	if (type!=null && this.types.containsKey(type)) {
						 Vector oNameList=null;
						if (this.oNamesTable.containsKey(type)) {
							 oNameList=(Vector)this.oNamesTable.get(type);
						} else {
							 oNameList=new Vector();
						}
						oNameList.addElement(on);
						this.oNamesTable.put(type,oNameList);
					 }
				 }
			  } else {
				   trace.log(TraceLevel.ERROR,"No object names found");
		      } 
		if (perfOName==null) trace.log(TraceLevel.ERROR,"Cannot get PerfMBean. Make sure PMI is enabled for "+serverName);
		} catch (Exception ex) {
			trace.log(TraceLevel.ERROR," getObjectNames(): exception",ex);
			throw ex;
		}
	  } //getObjectNames
	  public void getPMIConfigs() throws Throwable {
		  try {

			configs=(PmiModuleConfig[])as.invoke(perfOName,"getConfigs",null,null);
			if (verbose) trace.log(TraceLevel.VERBOSE,"got pmiconfigs");
		} catch (Throwable th) {
			trace.log(TraceLevel.ERROR," getPMIConfigs(): exception",th);
			throw th;
		}
	  } //getPMIconfigs

	  public void getRequestedData() throws Throwable {
		Enumeration keys = oNamesTable.keys();
		while (keys.hasMoreElements()) {
			String key=(String)keys.nextElement();
			// getSubset reads tempType during getData, so it has to be set before getData runs for
			// this type.
			this.tempType=key; //for getSubset check
			Vector oNameList=(Vector)oNamesTable.get(key);
			getData(oNameList);
		}
  	  } //getRequestedData

	  public void getData(Vector oNames) throws Throwable {
		try {
			// The array is sized from the vector, so onames[i] lines up with statsArray[i] below
			// and findConfig gets the ObjectName the server returned those stats for. An empty
			// vector still yields a one-element array holding null.
			ObjectName[] onames=(ObjectName[])oNames.toArray(new ObjectName[1]);
			Object[] params={onames,Boolean.TRUE};
			// The signature strings must match the getStatsArray parameter types exactly (an
			// ObjectName array and a Boolean), or the MBean server cannot pick the operation.
			String[] signature={"[Ljavax.management.ObjectName;","java.lang.Boolean"};
			
			Stats[] statsArray=
				(Stats[])as.invoke(perfOName,"getStatsArray",params,signature);
			for (int i=0;i<statsArray.length;i++) {
				if (statsArray[i]==null) {
					if (debug) trace.log(TraceLevel.DEBUG,"getData statsArray["+i+"] == null ");
				} else {
					statsArray[i].setConfig(findConfig(onames[i]));
					processStats(statsArray[i]);
				}
			}
		} catch (Throwable th) {
			trace.log(TraceLevel.ERROR," getData(): exception",th);
			throw th;
		}
	   } //getData

	  private void processStats(Stats stat) {
		processStats(stat,"","");
	  } //processStats

	  private void processStats(Stats stat,String indent, String nm) {
		 if (stat==null) return;
		  String name="";
		  // Nested stats get their parent's name joined with '#', so a substat "B" under "A" is
		  // recorded as instance "A#B". Top-level stats use their own name.
		  if (!nm.equalsIgnoreCase(""))
			name=nm+"#"+stat.getName();
		else
			name=stat.getName();
		if (diagnostic) trace.log(TraceLevel.DIAGNOSTIC,indent+"** stats name="+name+"**");
		String instanceName=name;//MessageListenerService, BeanData

		String[] dataNames=stat.getStatisticNames();
		Statistic[] allData=stat.getStatistics();
		com.ibm.websphere.pmi.stat.Statistic[]dataMembers= (com.ibm.websphere.pmi.stat.Statistic[])allData;
		if (dataMembers!=null) {
		  for (int i=0;i<dataMembers.length;i++) {
			String dataName=dataMembers[i].getDataInfo().getName();
			dataName=dataName.trim();
			int dataType=dataMembers[i].getDataInfo().getType();

			// Statistic types other than 2, 4 and 5 keep these defaults, so a row still gets total
			// 1 and count 1.
			long  count=1, total=1, min=-1, max=-1;
			double mean=-1;

			if (dataType==2) { // count statistic
			  count=1;
			  total=((CountStatisticImpl)dataMembers[i]).getCount();
			  mean =-1;
			  min  =-1; 
			  max  =-1;
			} else if (dataType==4) { // time statistic
			  TimeStatisticImpl data=(TimeStatisticImpl)dataMembers[i];
			  count=data.getCount();
			  total=data.getTotal();
			  mean =data.getMean();
			  min  =data.getMin();
			  max  =data.getMax();
			} else if (dataType==5) { // range statistic
			  RangeStatisticImpl data=(RangeStatisticImpl)dataMembers[i];
			  count=1;
			  total=data.getCurrent();
			  mean =data.getMean();
			  min  =data.getLowWaterMark(); 
			  max  =data.getHighWaterMark();
			}
			Table table=db.getCurrentTable(dataName);
			if (table!=null) {
				// A row is written only when the database has a current table named after the data
				// element, and the other statistic types use the same table lookup. mean, min and
				// max are computed but never stored.
				Row row=table.add(new Object[] {instanceName,"descr here"});
				row.setObject(1,new Long(total));
				// A count of zero is stored as 1, so anything dividing total by count never
				// divides by zero. Count statistics always record 1, and time statistics record
				// their own count.
				if (count==0)count=1; //never record a zero count
				row.setObject(2,new Long(count));
			}
		  } //for datamembers
		} //if datamembers null
		if (getSubset()==true) {

			Stats[] substats=(Stats[])stat.getSubStats();
			if (substats==null|| substats.length==0) {
				if (verbose) trace.log(TraceLevel.VERBOSE,"SUBSET is null returning");
				return;
			}
			trace.log(TraceLevel.VERBOSE,"Subsets for: "+stat.getName());
			for (int i=0;i<substats.length;i++){
				if (verbose) trace.log(TraceLevel.VERBOSE,"SUBSETS"+substats[i].getName());
			}	  

			for (int i=0;i<substats.length;i++) {
	        if (verbose) trace.log(TraceLevel.VERBOSE,"getting subsets"+substats[i].getName());
				processStats(substats[i],indent+"    ",name);
			}
		} //get subset true
	  } //processStats
	  /**
	   * JVM stats are handled without descending into substats. Every other type is walked
	   * recursively.
	   */
	  public boolean getSubset() {
		  if (tempType.equalsIgnoreCase("JVM")) return false;
		  else return true;
	  }
	  public PmiModuleConfig findConfig(ObjectName on) {
			if (on==null) return null;
			String type=on.getKeyProperty("type");
			// This lookup needs getPMIConfigs to have run first, because configs is only filled
			// there.
			for (int i=0;i<configs.length;i++)
			{
				String configType=configs[i].getMbeanType();
				if (configType!=null) {
					configType=configType.trim();
					// Config types are trimmed before the exact match. The ObjectName's type
					// property is not trimmed here.
					if (configType.equals(type)) {
						 return configs[i];
					}
				}
			}
	
		trace.log(TraceLevel.ERROR,"Error: cannot find the config");
		return null;	
	  } //findConfig
	  public PmiModuleConfig findConfig(String moduleName) {
		if (moduleName==null) return null;
		for (int i=0;i<configs.length;i++)
		{
			// This matches on the config's short name, not on its MBean type.
			if (configs[i].getShortName().equals(moduleName)) return configs[i];			
		}

		trace.log(TraceLevel.ERROR,"Error: cannot find the config");
		return null;
	  } //findConfig

	  public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener) {
	        HashMap      types = new HashMap();

	    FileBasedEngineConfiguration engineConfig = new FileBasedEngineConfiguration();
	    MetricsCollectorDescriptor   metrics = engineConfig.getCollectorDescriptor(new CollectorID("WEBSPHERE", "5.1"));

	    RulesEngine  re = new RulesEngine();
	    re.init(metrics);
	        // All PMI configs that share one MBean type add to a single BeanDescriptor. The first
	        // config's short name becomes the group name, and setConfigured may change it later.
	        synchronized(configs) {
	            for (int i = 0; i < configs.length; i++) {
	                PmiModuleConfig pmc = configs[i];
	                String mbeanType = pmc.getMbeanType();
	                String name = pmc.getShortName();
	                if (mbeanType != null && name != null) {
	                    BeanDescriptor bd;

	                    if (types.containsKey(mbeanType)) {
	                        bd = (BeanDescriptor)types.get(mbeanType);
	                    } else {
	                        bd = new BeanDescriptor();
	                        bd.setBeanName(mbeanType);
	                        bd.setGroupName(name);
	                        bd.setSchemaName("fraction");
	                        types.put(mbeanType, bd);
	                    }


	    PmiDataInfo[] dataElements = pmc.listAllData();
	                    generateBeanAttributeDescriptors(dataElements, bd, re);
	                    // The listener only gets descriptors that have at least one attribute.
	                    // Because generateBeanAttributeDescriptors replaces the list each time, it
	                    // is called once per config and a shared descriptor ends up holding the
	                    // attributes of the last config for its type.
	                    if (bd != null && bd.getAttributeDescriptors() != null && bd.getAttributeDescriptors().size() > 0) {
	    if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"sending data to listener");
	                        listener.receiveMBeanData(bd);
	        }

	                }
	            }
	        } //synchronized
	    } //evaluate

	   
	    private void generateBeanAttributeDescriptors(PmiDataInfo[] dataElements, BeanDescriptor bd, RulesEngine re) {
	if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"method.enter" ,new Object[] {"generateBeanAttributeDescriptors"});
	        List list = new ArrayList();
	        for (int i = 0; i < dataElements.length; i++) {
	            PmiDataInfo pdi = dataElements[i];
	            BeanAttributeDescriptor bad = new BeanAttributeDescriptor(bd);
	            re.configureAttributeDescriptor(pdi, bad);

	if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"Bad: "+bad.toString());

	            list.add(bad);
	        }
	        bd.setAttributeDescriptors(list);
	    }

//internal class RulesEngine 
	public class RulesEngine 

	{
	    // used for metric mapping
	    private MetricsCollectorDescriptor metricsColDescr = null;
	    private Hashtable metricsStateByType = new Hashtable();


	    public void configureAttributeDescriptor(PmiDataInfo pdi, BeanAttributeDescriptor beanAttributeDescriptor)

	    {
	        if(diagnostic)  trace.log(TraceLevel.DIAGNOSTIC,"method.enter", new Object[] {"configureAttributeDescriptor"});
	        if(diagnostic)  trace.log(TraceLevel.DIAGNOSTIC,"setting beanAttributeDescriptor: " + pdi.getName());

	        
	        String name = pdi.getName();
	        String groupName = beanAttributeDescriptor.getParent().getGroupName();

	        // The name loses the group prefix and one separator character. With group "beanModule"
	        // and data name "beanModule.createCount", the attribute is "createCount". A name equal
	        // to the group with nothing after it would throw here.
	        if (name.startsWith(groupName)) {
	            name = name.substring(groupName.length()+1);
	        }
	        beanAttributeDescriptor.setAttributeName(name);
	        beanAttributeDescriptor.setDescription(pdi.getDescription());
	        // setProperties must run before setConfigured, since setConfigured looks the metric up
	        // by attribute name and bean name, and both are set by the time it runs.
	        setProperties(pdi, beanAttributeDescriptor);

	        setConfigured(beanAttributeDescriptor);
	    }
	    public void init(MetricsCollectorDescriptor metricsCol) {
	        this.metricsColDescr = metricsCol;

	        String beanType = "";
	        Hashtable metricsInfoByName = null;

	        List metricDescriptors = metricsColDescr.getMetricDescriptors();
	        if (metricDescriptors != null) {
	            Iterator iter = metricDescriptors.iterator();
	            while (iter != null && iter.hasNext()) {
	                MetricDescriptor metric = (MetricDescriptor)iter.next();
	                String metricName = metric.getMetricName().trim();
	                String metName = parseMetricName(metric.getMetricName());
	                String group = parseGroupName(metric.getMetricName());

	        if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"metric" ,new Object[] {"group"  , group  ,  "name"  , metName});

	                // Descriptors are indexed by MBean type and then by the metric name after the
	                // first '.'. A later descriptor with the same type and name replaces the
	                // earlier one.
	                beanType = metric.getProperties().getString("MBeanType").trim();

	                if (metricsStateByType.containsKey(beanType)) {
	                    metricsInfoByName = (Hashtable) metricsStateByType.get(beanType);
	                } else {
	                    metricsInfoByName = new Hashtable();
	                }
	                metricsInfoByName.put(metName, metric);
	                metricsStateByType.put(beanType, metricsInfoByName);
	            }
	        } else {
	            trace.log(TraceLevel.WARNING,"No Metric Descriptors found");
	        }
	    }
	    private void setConfigured(BeanAttributeDescriptor bad) {
	        boolean attributeFound = true;
	        BeanDescriptor parent = bad.getParent();

	        String badBeanType = parent.getBeanName().trim();
	        String badMetricName = bad.getAttributeName().trim();

	        if (metricsStateByType.containsKey(badBeanType)) {
	            Hashtable lookUpTable = (Hashtable) metricsStateByType.get(badBeanType);
	            if (lookUpTable.containsKey(badMetricName)) {
	                MetricDescriptor metric = (MetricDescriptor)lookUpTable.get(badMetricName);
	                String metricName = metric.getMetricName();
	                String metName = parseMetricName(metric.getMetricName());
	                String group = parseGroupName(metric.getMetricName());

	                bad.setConfigured(true);
	                // The group from the matched metric replaces the descriptor's group name, so
	                // every attribute configured later in the same bean can change it again.
	                parent.setGroupName(group);

	        if(diagnostic) trace.log(TraceLevel.DIAGNOSTIC,"metric.classname",new Object[] {metric.getClassName()});

	                bad.setMetricClassType(MetricClassType.findByClassName(metric.getClassName()));
	                bad.setUnitType(metric.getUnitType());
	            } else {
	                attributeFound = false;
	            }
	        } else {
	            attributeFound = false;
	        }

	        // Attributes with no matching metric descriptor pass through with an empty unit. The
	        // bean name becomes the group only when no group is set yet.
	        if (!attributeFound) {
	        if(diagnostic)  trace.log(TraceLevel.DIAGNOSTIC,"Attribute not found");
	            bad.setConfigured(false);
	            if (parent.getGroupName() == null) {
	                parent.setGroupName(parent.getBeanName());
	            }
	            bad.setMetricClassType(MetricClassType.PASS_THRU);
	            bad.setUnitType("");
	        }
	    }
	    private void setProperties(PmiDataInfo pdi, BeanAttributeDescriptor bad) {
	        HashMap props = new HashMap();
	        props.put("InstrumentationLevel", getLevel(pdi.getLevel()));
	        props.put("MBeanType", bad.getParent().getBeanName());
	        bad.setProperties(props);
	    }
	    /**
	     * Levels 7, 3, 1 and 15 map to H, M, L and X. Any other level falls back to L.
	     */
	    public String getLevel(int level) {
	        String lvl = "L";
	        switch (level) {
	            case 7:
	                lvl = "H";
	                break;
	            case 3:
	                lvl = "M";
	                break;
	            case 1:
	                lvl = "L";
	                break;
	            case 15:
	                lvl = "X";
	                break;
	        }
	        return lvl;
	    }

	    public String parseMetricName(String metricName)
	    {
	        // With no '.', indexOf gives -1 and the whole name is returned. For "Group.metric" the
	        // result is "metric".
	        int start = metricName.indexOf('.');
	        return metricName.substring(start + 1, metricName.length());
	    }

	    public String parseGroupName(String metricName) {
	        // With no '.', end is -1 and substring throws. For "Group.metric" the result is
	        // "Group".
	        int end = metricName.indexOf('.');
	        return metricName.substring(0, end);
	    }
	} //internal class

}
