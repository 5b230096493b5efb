/*
 * Installs a named instance under a named cluster and prints the id the install returns. It takes
 * two arguments: the cluster name, then the instance name.
 */
package com.sydalia.javaperf.j2c.infra.utils;

import com.sydalia.shared.util.setup.Cluster;

public class InstallClusterInstance implements InfraUtilsCommand {
    public static final String MSG_INSTALL_CLUSTER_INSTANCE = "installClusterInstance";

    public void execute(String[] commandArgs) throws Exception {
        if (commandArgs.length != 2) {
            usage();
        }
        String clusterName = commandArgs[0];
        String instanceName = commandArgs[1];
        // Exceptions from the cluster install are printed and passed on, so the run ends with a
        // failure status.
        try {
            System.out.println("installing instance - " + instanceName + " on cluster - " + clusterName);
            // The cluster is built from the fixed first argument "JE" and the given cluster name.
            // installInstance then returns the new instance's id as an Integer.
            Cluster cluster = new Cluster("JE", clusterName);
            Integer instanceId = cluster.installInstance(instanceName);
            System.out.println("instanceId - " + instanceId + " instance name - " + instanceName
                    + " installed in the collector under cluster - " + clusterName);
        } catch (Exception e) {
            System.err.println("Was unable to retrieve config files");
            e.printStackTrace();
            throw e;
        }

    }

    private void usage() {
    }
}
