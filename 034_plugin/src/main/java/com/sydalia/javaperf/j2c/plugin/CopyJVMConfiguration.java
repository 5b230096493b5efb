package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.bootstrap.util.TimedOSProcess;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Use this class to copy the configuration files of JVM instances
 * into the config/&lt;instance&gt; dir of the j2ee home.<br>
 * To do that, the class queries the focal for the cluster names and 
 * then runs the psin_infra command for each instance.
 */
public class CopyJVMConfiguration
{
	private static Trace trace = Trace.getInstance(CopyJVMConfiguration.class);

	private static final String PW_DB_POOL = "pw";

	private static final String PDQ_FILE_NAME = "in_je_predefined_queries.xml";

	private static final String PDQ_ALL_CLUST_INST_QUERY_NAME = "GetAllServerClusterInstanceDetails";

	private static final String INSTANCE_NAME_COL = "INST_NAME";

	private static final String CLUSTER_NAME_COL = "CLS_NAME";

	private static LocalOsDetails os = new LocalOsDetails();

	/**
	 * On Windows, paths are wrapped in double quotes so a path containing spaces survives as one
	 * command argument.
	 */
	private static String bracket = os.isWindowsMachine() ? "\"" : "";

	private static File j2eeHome = new File(ConfigManager.getHomeDirectoryName());

	/**
	 * Two levels above the j2ee home; the psin_infra command is resolved from here, and it is also
	 * the working directory of the process.
	 */
	private static String homeDirectory = j2eeHome.getParentFile().getParent(); 

	/**
	 * Copies the configuration of the jvms instances from the pebbles master
	 * server.
	 */
	public static void doIt(Iterator instanceNamesIterator)
	{
		// Queried once for all instances; on failure the map is empty, and every instance is then
		// skipped.
		Map clusterByInstance = queryClusterNames();
		
		while (instanceNamesIterator.hasNext())
		{
			String instanceName = (String) instanceNamesIterator.next();
			String clusterName = (String) clusterByInstance.get(instanceName);

			// Instances without a known cluster are skipped silently rather than copied.
			if (instanceName != null && clusterName != null) {
				copyConfig(clusterName, instanceName);
			}
		}
	}

	/**
	 * Runs a process which copies the instance configuration
	 * from the master
	 * @param clusterName name of the cluster the instance belongs to
	 * @param instanceName name of the instance to copy the configuration for
	 */
	private static void copyConfig(String clusterName, String instanceName) {
		// The target folder is config/<instance> under the j2ee home, and the cluster name is
		// passed as the request data.
		final String executionString = bracket + homeDirectory + File.separator + "infra" +File.separator + "bin" 
		+ File.separator + "psin_infra" + bracket + " -files-request -service-id in-cluster-simple" 
		+ " -request-type "+" j2ee-config -target-folder " + bracket + j2eeHome + File.separator + "config"
		+ File.separator + instanceName + bracket + " " + "-request-data " 
		+ clusterName;

		trace.log(TraceLevel.DIAGNOSTIC, "Getting files using command   " + executionString );
		// Catches everything, so one failing instance is logged and never stops the loop in doIt.
		try {
			TimedOSProcess.ProcResult res = TimedOSProcess.runProcInTimeLimit(executionString, homeDirectory);
			if (!res.isSuccess()) {
				throw new Exception("Process psin_infra failed:" + res.getStdout());
			}
		} catch (Throwable t) {
			trace.log(TraceLevel.ERROR, "Error refreshing config for instance : " + instanceName + " of cluster :" + clusterName
					+ " using command : " + executionString , t);
		}
	}

	private static Map queryClusterNames() {
		// Get response XML from focal.
		Map results = new HashMap();
		try {
			QueriesBuilder queriesBuilder = new QueriesBuilder(PW_DB_POOL, true);
			queriesBuilder.addPreDefinedRequest(PDQ_ALL_CLUST_INST_QUERY_NAME,
					PDQ_ALL_CLUST_INST_QUERY_NAME, PDQ_FILE_NAME, null, null, null);
			Document doc = queriesBuilder.sendRequestToFocal();
			// An error code in the response is only logged; parsing still goes on, and a missing
			// rowset then raises an exception inside the catch block.
			if (isErrorResponse(doc.getRootElement())) {
				trace.log(TraceLevel.ERROR,
						"Unable to run predefined query " + PDQ_ALL_CLUST_INST_QUERY_NAME);
			}
			Element rowsets = doc.getRootElement();
			Element rowset = rowsets.getChild("rowset");
			List rows = XmlUtility.getChildren(rowset, "row");
			for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
				Element row = (Element) iterator.next();
				String instanceName = row.getChildText(INSTANCE_NAME_COL);
				String clusterName = row.getChildText(CLUSTER_NAME_COL);
				// A repeated instance name keeps the cluster from its last row.
				results.put(instanceName, clusterName);
			}

		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error retrieving cluster names " , e);

		}

		return results;
	}

	private static boolean isErrorResponse(Element response) {
		Element errorBlock = response.getChild("error");
		// Throws if the error block or its code is absent or not numeric; the caller's catch then
		// returns an empty map.
		String error = errorBlock.getChildText("code");
		return new Integer(error).intValue() != 0;
	}
}
