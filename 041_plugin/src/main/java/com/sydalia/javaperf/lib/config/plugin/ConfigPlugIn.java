/*
 * Supplies this package's configuration classes to callers of the base ConfigPlugIn, and each
 * factory method wraps the given file in a new object. A static field lets one collector
 * configuration file override the default for all instances, and the no-argument collector factory
 * reads that field.
 */
package com.sydalia.javaperf.lib.config.plugin;

import java.io.File;

public class ConfigPlugIn extends com.sydalia.javaperf.lib.config.ConfigPlugIn {

  /**
   * Shared by every ConfigPlugIn instance; null means use the default location that
   * CollectorConfiguration picks.
   */
  private static File collectorConfigFile = null;
  
  public com.sydalia.javaperf.lib.config.ArchiveAgentConfiguration createArchiveAgentConfiguration(File configFile) {
    return new ArchiveAgentConfiguration(configFile);
  }
  
  public com.sydalia.javaperf.lib.config.CollectorConfiguration createCollectorConfiguration() {
    // Reads the override set by setCollectorConfigurationFile; when none is set, the default
    // constructor picks the global collector.xml.
    if (collectorConfigFile == null) {
      return new CollectorConfiguration();
    } else {
      return createCollectorConfiguration(collectorConfigFile);
    }
  }
  
  public com.sydalia.javaperf.lib.config.CollectorConfiguration createCollectorConfiguration(File configFile) {
    return new CollectorConfiguration(configFile);
  }
  
  public com.sydalia.javaperf.lib.config.JVMConfiguration createJVMConfiguration(File configFile, String jvmName) {
    return new JVMConfiguration(configFile, jvmName);
  }
  
  public com.sydalia.javaperf.lib.config.ServerConfiguration createServerConfiguration(File configFile){
    return new ServerConfiguration(configFile);
  }
  
  public com.sydalia.javaperf.lib.config.TomcatServerConfiguration createTomcatServerConfiguration(File configFile) throws Exception{
    return new TomcatServerConfiguration(configFile);
  }
  
  public com.sydalia.javaperf.lib.config.DotNetInstancesConfiguration createDotNetInstancesConfiguration(File configFile) {
    return new DotNetInstancesConfiguration(configFile);
  }
  
  public com.sydalia.javaperf.lib.config.DotnetCollectorConfiguration createDotnetCollectorConfiguration(File configFile) {
    return new DotnetCollectorConfiguration(configFile);
  }
  
  public void setCollectorConfigurationFile(File configFile) {
    // Locks on the class object, which all instances share.
    synchronized (ConfigPlugIn.class) {
      collectorConfigFile = configFile;
    }
  }

}
