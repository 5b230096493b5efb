/*
 * Parses one ip element into a range held both as text and as numbers, and decides when two ranges
 * clash. The constructor checks both addresses and their order. isConflicting applies a strict
 * rule within one location and a looser one across locations, and equality follows the numeric
 * bounds.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntityRule;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class LocationIpRange extends DialogEntityRule
{

	private String m_start;
	private String m_end;
	private long m_startLong;
	private long m_endLong;

	public LocationIpRange(Element ipRangeElement, Location location) throws PssInternalException
	{
		m_start = ipRangeElement.getAttributeValue(ExportLocationsSettings.ELEMENT_FROM);
		m_end = ipRangeElement.getAttributeValue(ExportLocationsSettings.ELEMENT_TO);
		EnhancedString enhancedString = new EnhancedString(m_start);
		if(enhancedString.isEmptyOrNull()){
			throw new InfraException(null, "missing from IP setting in location " + location.getName());
		}
		// A missing or empty to attribute makes a single-address range ending at from.
		enhancedString = new EnhancedString(m_end);
		if(enhancedString.isEmptyOrNull()){
			m_end = m_start;
		}
		IpUtil.validateIpForLocation(m_start, location.getName());
		IpUtil.validateIpForLocation(m_end, location.getName());
		m_startLong = DialogsUtils.convertIpToLong(m_start);
		m_endLong = DialogsUtils.convertIpToLong(m_end);
		// Equal bounds are accepted; only from above to throws.
		if (m_startLong > m_endLong)
		{
			String msg = new StringBuffer().append("Location ").append(location.getName()).append(" contains an invalid IP range: ")
										.append(m_start).append(" - ").append(m_end).append(")")
										.append(". The 'to' IP address value must be greater than the 'from' IP address value.").toString();
			throw new InfraException(null, msg);
		}
	}

	public String getLocationIpStart()
	{
		return m_start;
	}

	public long getLocationIpStartLong() throws PssInternalException
	{
		return m_startLong;
	}

	public String getLocationIpEnd()
	{
		return m_end;
	}

	public long getLocationIpEndLong() throws PssInternalException
	{
		return m_endLong;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_start);
		sb.append("-");
		sb.append(m_end);
		return sb.toString();
	}

	/**
	 * Callers pass true for ranges of the same location and false across locations.
	 */
	public boolean isConflicting(LocationIpRange ipRange, boolean isSameLocation)
	{
		boolean isConflicting = isConflicting(m_startLong, m_endLong, ipRange.m_startLong, ipRange.m_endLong, isSameLocation);
		return isConflicting;
	}
	
	

	// Within one location any overlap conflicts; across locations only partial overlaps and identical ranges do.
	public static boolean isConflicting(long myStartLong, long myEndLong, long ipStartLong, long ipEndLong, boolean isSameLocation)
	{
		// Disjoint ranges return false first. Across locations, 5-20 against 10-30 conflicts
		// through the first partial test, 15-35 through the second, and 10-30 as identical, but
		// 12-20 or 10-20 inside 10-30 returns false.
		if (myStartLong > ipEndLong)
		{
			return false;
		}
		if (myEndLong < ipStartLong)
		{
			return false;
		}
		if(isSameLocation){
			return true;
		}
		if ((myStartLong < ipStartLong) && (myEndLong >= ipStartLong && myEndLong < ipEndLong))
		{
			return true;
		}
		if ((myStartLong > ipStartLong) && (myStartLong <= ipEndLong && myEndLong > ipEndLong))
		{
			return true;
		}
		if ((myStartLong == ipStartLong) && (myEndLong == ipEndLong))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {		
				return equals((LocationIpRange) obj);
			}
	
	/**
	 * Two ranges are equal when both numeric bounds match, whatever location they came from.
	 */
	public boolean equals(LocationIpRange locationIpRange) {
		boolean equals = ((m_startLong == locationIpRange.m_startLong) && (m_endLong == locationIpRange.m_endLong));
		return equals;
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
