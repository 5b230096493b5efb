/*
 * Compares the free space of the working directory with a minimum read from the registry for the
 * subclass's product code. When free space is lower, it calls performUponOutOfDiskSpace.
 * Subclasses supply getProductCode and may replace the default reaction, which logs and ends the
 * process.
 */
package com.sydalia.shared.util.files;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;

public abstract class BasicCheckDiskSpace implements Runnable {

	private final static Logger m_logger = LogService.loadLogger(
			"com.sydalia.shared.util.files.AbstractCheckDiskSpace", null, "IN", "INBA", null, null, false);
	
	//-------------------------
	// Overridable methods
	//-------------------------
	protected abstract String getProductCode();
	
	/**
	 * The default reaction logs both sizes as a severe message and exits with status 1; an
	 * overriding class can react without exiting.
	 */
	protected void performUponOutOfDiskSpace(long freeKBytes, long minimumRequiredKBytes) {
		m_logger.severe("1001941", "out of disk space", new Object[] {freeKBytes, minimumRequiredKBytes});
		System.exit(1);
	}

	//----------------------
	// Other methods	
	//----------------------
    final public static long getMinimumRequiredKBytes(String productCode) throws PssInternalException {
    	// For product code XY, the key read is
    	// /registry/products/infrastructure/disk_space/products/XY/minimum-required-free-space-kb.
    	long ret = QuickRegistry.getValueLong(new StringBuffer(
    			"/registry/products/infrastructure/disk_space/products/")
    			.append(productCode)
    			.append("/minimum-required-free-space-kb").toString());
    	return ret;
    }
    
	@Override
	public void run() {
        long freeKBytes;
        long minimumRequiredKBytes;
		try {
			FilesHandler filesHandler=new FilesHandler(SiteConfigParms.getLocalBindAddress(),(new ListenerPortsData().getProductPort(RegisteredProductInfrastructure.PRODUCT_CODE.getCode())));
	        // Free space is measured for "." through a files handler bound to the local address
	        // and the infrastructure product's port.
	        freeKBytes=filesHandler.freeSpaceKilobytes(".");
	        minimumRequiredKBytes=getMinimumRequiredKBytes(getProductCode());
		} catch (Exception e) {
			// A failure reading either value only logs a warning and skips the check, so an error
			// never triggers the out-of-space reaction.
			m_logger.warning("1001940","failed getting free space",null,e);
			return;
		}
		String msg = new StringBuffer("Check free space for i3fp. Required(")
			.append(minimumRequiredKBytes).append("KB) free(")
			.append(freeKBytes).append("KB)").toString();
		m_logger.fine(msg);
        // The comparison is strict: free space equal to the minimum, such as 500000 KB against
        // 500000 KB, passes.
        if  (freeKBytes < minimumRequiredKBytes) 
            performUponOutOfDiskSpace(freeKBytes, minimumRequiredKBytes);
	}
}
