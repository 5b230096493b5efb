package com.sydalia.infra.i3focalpoint;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.files.BasicCheckDiskSpace;

/**
 * Methods for checking if there is enough free disk space
 */
public class CheckDiskSpace extends BasicCheckDiskSpace
{


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sydalia.shared.util.files.BasicCheckDiskSpace#getProductCode()
	 */
	protected String getProductCode()
	{
		return RegisteredProductInfrastructure.PRODUCT_CODE.getCode();
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sydalia.shared.util.files.BasicCheckDiskSpace#performUponOutOfDiskSpace(long,long)
	 */
	protected void performUponOutOfDiskSpace(long freeKBytes, long minimumRequiredKBytes)
	{				
		// Removes the sentry indication before the base handling runs, so a process stopped for
		// lack of disk space is not treated as stuck and restarted.
		I3FocalPointMain.sentry(false);
		super.performUponOutOfDiskSpace(freeKBytes, minimumRequiredKBytes);	
	}

}
