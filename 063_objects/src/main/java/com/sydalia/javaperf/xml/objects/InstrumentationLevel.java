package com.sydalia.javaperf.xml.objects;

/**
 * Class InstrumentationLevel: the instrumentation level of an application server configuration; nothing reads its content yet.
 */
public class InstrumentationLevel implements java.io.Serializable {
}
