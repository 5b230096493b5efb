package com.sydalia.javaperf.j2c;

/**
 * Manager that packs and deploys the instrumentation files of one server, made by the admin and RMI
 * plug-ins.
 */
public interface CopyInstrumentationPackageManager {
}
