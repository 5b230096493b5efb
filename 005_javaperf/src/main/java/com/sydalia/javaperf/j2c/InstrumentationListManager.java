package com.sydalia.javaperf.j2c;

/**
 * Manager of the instrumentation list (InstrumenterConfigList.xml) of one server, made by the admin
 * and RMI plug-ins.
 */
public interface InstrumentationListManager {
}
