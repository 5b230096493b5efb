/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi;

/** The configuration of a PMI module: its short name, MBean type and the statistics it offers. */
public class PmiModuleConfig {

    private final String shortName;
    private final String mbeanType;
    private final PmiDataInfo[] data;

    public PmiModuleConfig(String shortName, String mbeanType, PmiDataInfo[] data) {
        this.shortName = shortName;
        this.mbeanType = mbeanType;
        this.data = data;
    }

    public String getShortName() { return shortName; }

    public String getMbeanType() { return mbeanType; }

    public PmiDataInfo[] listAllData() { return data; }

    public String toString() { return shortName + "(" + mbeanType + ")"; }
}
