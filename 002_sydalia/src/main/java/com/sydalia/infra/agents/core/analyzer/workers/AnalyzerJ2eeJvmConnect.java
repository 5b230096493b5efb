package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusters;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the j2c trace log and reports instances whose last logged state is disconnected, unless
 * another instance of the same cluster ended connected.
 */
public class AnalyzerJ2eeJvmConnect extends AbstractRemoteIvpAnalyzer {
private HashSet<String> m_disconnected;
private HashSet<String> m_connected;

public void analyzeOnLocalMachine() throws PssInternalException {
	// Both sets are reset on each run so results from earlier runs do not carry over.
	m_disconnected = new HashSet<String>();
	m_connected = new HashSet<String>();

	// read log file
	String filePath = "logs/j2ee.j2c.trc";
	// With no log file there is nothing to report.
	if (!new File(filePath).exists()) return;
	LineNumberReader reader = new EnhancedFile(filePath).getLineNumberReader();
	String line;
	try {
		// Lines are handled in order, so the last connect or disconnect line for an instance wins.
		while ((line = reader.readLine()) != null) {
			analyzeLine(line);
		}
	} catch (IOException e) {
		throw new InfraException(e, "error reading log "+filePath);
	}

	removeConnectedClusteredInstances();
	if (m_disconnected.size() == 0) return;

	UiMessage message = new UiMessage(11237, "instances disconnected");
	message.setParameter("instances", new EnhancedSet(m_disconnected).toNiceString());
	addMessage(message);
}


/**
if there are clustered instances that are disconnected, check if there are other
instances in the cluster that are connected.
*/
private void removeConnectedClusteredInstances() throws PssInternalException {
	DbServer server = this.getAgent().getServer();

	// create a list of clusters that have connected instances
	DbClusters connectedClustered = getConnectedClusters();

	// remove all disconnected clustered instances that are in the clusters list
	List<String> connectedInCluster = new LinkedList<String>();
	// Names are gathered first and removed after the loop, since removing from the set while
	// iterating over it would fail.
	for (String name : m_disconnected) {
		// load the instance
		DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, RegisteredProductJ2ee.TECHNOLOGY_J2EE, name, true, false);
		// Instances not found in the database stay in the disconnected list.
		if (instance == null) continue;

		// is this instance clustered?
		DbCluster cluster = instance.getCluster();
		if (cluster == null) continue;

		// only connected clusters
		if (!connectedClustered.contains(cluster)) continue;

		// this instance is OK. put in remove list
		connectedInCluster.add(name);
	}

	// remove the connected clustered instances from the objects list
	m_disconnected.removeAll(connectedInCluster);
}


private DbClusters getConnectedClusters() throws PssInternalException {
	DbServer server = this.getAgent().getServer();
	DbClusters clusters = new DbClusters();

	for (String name : m_connected) {
		// load the instance
		DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, RegisteredProductJ2ee.TECHNOLOGY_J2EE, name, true, false);
		if (instance == null) continue;

		// is this instance clustered?
		DbCluster cluster = instance.getCluster();
		if (cluster == null) continue;

		// addIfNotExists keeps each cluster once even when several of its instances are connected.
		clusters.addIfNotExists(instance.getCluster());
	}

	return clusters;
}


/**
judge this line.
if disconnected, add instance name to list.
if connected, remove instance name from list.
@param line a log line
*/
private void analyzeLine(String line) {
	String prefix = "Msg       : Logger(";
	// Only logger lines ending in ") connected" or ") disconnected" count; all other lines are
	// ignored.
	if (!line.startsWith(prefix)) return;

	// is connected or disconnected
	boolean connect;
	if (line.endsWith(") connected")) connect = true;
	else if (line.endsWith(") disconnected")) connect = false;
	else return;

	// parse instance name and ignore ",N/A" ending
	String instance = line.substring(prefix.length());
	// The name runs up to the first ')', so "Msg       : Logger(app1,N/A) connected" gives
	// "app1,N/A", then "app1".
	instance = instance.substring(0, instance.indexOf(')'));
	instance = getInstanceNameWithoutNa(instance);

	// analyze
	if (connect) {
		// Each name sits in at most one of the two sets.
		m_disconnected.remove(instance);
		m_connected.add(instance);
	} else {
		m_disconnected.add(instance);
		m_connected.remove(instance);
	}
}


private String getInstanceNameWithoutNa(String instanceName) {
	String suffixNa = ",N/A";
	if (!instanceName.endsWith(suffixNa)) return instanceName;

	// "app1,N/A" becomes "app1"; names without the suffix pass through unchanged.
	return instanceName.substring(0, instanceName.length()-suffixNa.length());
}

}
