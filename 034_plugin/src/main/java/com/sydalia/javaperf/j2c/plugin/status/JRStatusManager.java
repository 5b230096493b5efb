package com.sydalia.javaperf.j2c.plugin.status;

/**
 * An instance of this class will manage the status for JR process. 
 *
 */
public class JRStatusManager extends AbstractRemoteInstanceStatusManager {

	
	protected void setProductCode(){
		// JR matches the jvmMode property value that selects this manager; its type stays JVM.
		productCode = "JR";
	}
	
	/**
	 * @see com.sydalia.javaperf.j2c.plugin.status.ApplicationStatusManager#setApplicationType()
	 */
	protected void setApplicationType() {
		applicationType = "JVM";		
	}
}
