/*
 * Gives the base disk space check the product code "PW" and, when space runs short, removes the
 * SentryIndication built from "pw", "PW" and "FP" before running the base class's own out-of-space
 * handling.
 */
package com.sydalia.pw.verify;

import com.sydalia.shared.util.files.BasicCheckDiskSpace;
import com.sydalia.shared.util.sentry.SentryIndication;

public class PwCheckDiskSpace extends BasicCheckDiskSpace
{
	protected String getProductCode()
	{
		return "PW";
	}
	
	protected void performUponOutOfDiskSpace(long freeKBytes,long minimumRequiredKBytes)
	{
		SentryIndication sentryInd = new SentryIndication("pw","PW","FP");
	
		sentryInd.remove();
		
		super.performUponOutOfDiskSpace(freeKBytes,minimumRequiredKBytes);
	}
}
