/*
 * Returns the downtime calendar for a time window: it first extends the stored calendar up to the
 * end time, then loads periods for one instance, one technology or everything, and appends the
 * XML.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTCalendar;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUpdater;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.shared.util.exception.PssInternalException;

public class DTRequestGetCalendar extends DTRequest {
	public void doWork() throws PssInternalException {
		// Both times are read before any work, so a bad start or end time fails before the
		// calendar is updated.
		DTTime fromTime = DTUtils.getSubElementDTTime(m_input,"start-time");
		DTTime toTime = DTUtils.getSubElementDTTime(m_input,"end-time");
		
		// calculate calendar
		(new DTUpdater()).update(toTime,null);
		DTCalendar calendar = new DTCalendar(fromTime,toTime);
				
		String instanceId = m_input.getChildText("instance-id");
		String technologyCode = m_input.getChildText("technology-code");
		// The instance id wins when both are given; with neither, every calendar entry in the
		// window is loaded.
		if(instanceId != null)
			calendar.loadByInstance(instanceId);
		else if(technologyCode != null)
			calendar.loadByTechnology(technologyCode);
		else
			calendar.loadAll();
		
		m_output.addContent(calendar.toXML());
	}
}
