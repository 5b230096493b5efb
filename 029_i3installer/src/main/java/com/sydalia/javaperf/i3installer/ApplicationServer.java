/*
 * Holds one application server instance's settings as plain strings: server, type, version, Java
 * home, config folder, instance name, managed flag and ports. They are set in the constructor and
 * read or changed through accessors. Instances sort lexically by the text getDescription(0)
 * builds, which starts with the type, then the version and instance name.
 */
package com.sydalia.javaperf.i3installer;

class ApplicationServer implements Comparable{
  private String server;
  private String type;
  private String version;
  private String javaHome;
  private String configFolder;
  private String instanceName;
  private String isManaged;
  /**
   * Optional; when null, getDescription leaves out the Port(...) part, and no setter changes it
   * after construction.
   */
  private String ports;

   public ApplicationServer(String _server, String _type, 
                            String _version, String _javahome, 
                            String _configFolder, String _instanceName       
                           ,String _isMananged,String _ports) {
    server = _server;
    type = _type;
    version = _version;
    javaHome = _javahome;
    configFolder = _configFolder;
    instanceName = _instanceName;
    isManaged = _isMananged;
	  ports = _ports;
  }
  
  public String getIsManaged() {
   return isManaged;
  }

  public void setIsManaged(String val) {
    isManaged = val;
  }

  public String getServer() {
   return server;
  }
  
  public String getType() {
   return type;
  }
  
  public String getVersion() {
   return version;
  }
  public String getJavaHome() {
   return javaHome;
  }
  public String getConfigFolder() {
   return configFolder;
  }
  
  public String getInstanceName() {
   return instanceName;
  }
  
  public void setServer(String val) {
   server = val;
  }
  
  public void setType(String val) {
   type = val;
  }
  
  public void setVersion(String val) {
   version = val;
  }
  
  public void setJavaHome(String val) {
    javaHome = val;
  }
  
  public void setConfigFolder(String val) {
   configFolder = val;
  }
  
  public void setInstanceName(String val) {
   instanceName = val;
  }
  
  // orders servers by their description
  public int compareTo(Object o) {
    // The cast throws ClassCastException for anything that is not an ApplicationServer. Both sides
    // use index 0, so the number prefix never changes the order.
    ApplicationServer other = (ApplicationServer)o;
    return getDescription(0).compareTo(other.getDescription(0));
  } 
  
  public String getDescription(int i) {
	// Example: getDescription(3) with type T, version 5, instance main and ports 8080 gives "3.
	// T(5) - main Port(8080)". Null fields print as "null".
	String description = i + ". " + getType() + "(" + getVersion() + ") - " +  getInstanceName();
    if (ports != null) {
		description = description + " Port(" + ports + ")";
	}
	return description;
  }
  
}
