/*
 * Wraps aggregator GlobalData in a JVM event, taking the JVM id from its jvmName field.
 */
package com.sydalia.javaperf.lib.event;

import com.sydalia.javaperf.lib.aggregator.GlobalData;

public class AggregatorEvent extends JVMEvent {
    private static final long serialVersionUID = 1L;

    // message header keys
    private static final String H_AGG = "AggregatorEvent_AGG";

    public AggregatorEvent (GlobalData data) {
    	super(data.jvmName);
        setObject(H_AGG, data);
    }

    public GlobalData getGlobalData() {
    	// Reads back the GlobalData the constructor stored under H_AGG.
    	return (GlobalData)getObject(H_AGG);
    }
}
