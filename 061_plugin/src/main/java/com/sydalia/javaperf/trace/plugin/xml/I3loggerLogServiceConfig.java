package com.sydalia.javaperf.trace.plugin.xml;

/**
 * Class I3loggerLogServiceConfig: the "i3logger-log-service-config" element of a trace
 * configuration. Nothing reads its content, so it holds none.
 */
public class I3loggerLogServiceConfig implements java.io.Serializable
{
}
