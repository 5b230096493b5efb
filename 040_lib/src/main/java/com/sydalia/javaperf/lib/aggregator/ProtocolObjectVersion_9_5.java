/*
 * Upgrade step to the "9.5" format. It sets the type of every performance tree node below the root
 * to "Test", walking children depth-first through nested builders so the changes land in the same
 * GlobalData builder, which is returned. The root node is left untouched, and data without a
 * performance tree passes through unchanged.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;

public class ProtocolObjectVersion_9_5 implements ProtocolObjectVersion {

    public GlobalDataProtos.GlobalData.Builder fromPreviousVersion(GlobalDataProtos.GlobalData.Builder gdBuilder) {
        if(gdBuilder.hasPerformanceTree()) {
            GlobalDataProtos.PerformanceTree.Builder ptBuilder = gdBuilder.getPerformanceTreeBuilder();
            GlobalDataProtos.PerformanceTreeNode.Builder ptnBuilder = ptBuilder.getRootBuilder();
            for(GlobalDataProtos.PerformanceTreeNode.Builder childBuilder : ptnBuilder.getChildrenBuilderList()) {
                updateTPN(childBuilder);
            }
        }
        return gdBuilder;
        
    }
    private void updateTPN(GlobalDataProtos.PerformanceTreeNode.Builder ptnBuilder) {
        ptnBuilder.setType("Test");
        for(GlobalDataProtos.PerformanceTreeNode.Builder childBuilder : ptnBuilder.getChildrenBuilderList()) {
            updateTPN(childBuilder);
        }
    }

    public String getVersion() {
        return "9.5";
    }
}
