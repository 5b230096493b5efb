package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * The data queues of the STS: general data, smartlink data and correlation data. A request names
 * its queue by the code in its "queue-type" element.
 */
public class StsQueueType extends Code
{
	public static final StsQueueType GENERAL = new StsQueueType("general");
	public static final StsQueueType SMARTLINK = new StsQueueType("smartlink");
	public static final StsQueueType CORRELATION = new StsQueueType("correlation");

	private StsQueueType(String code)
	{
		super(code);
	}

	/**
	 * The queue named by the request's "queue-type" child; a request without one is for the general
	 * queue.
	 */
	public static StsQueueType getType(Element xmlIn) throws PssInternalException
	{
		// Trimmed, so surrounding blanks are allowed; matching is case-sensitive, so "General"
		// throws.
		String code = xmlIn.getChildTextTrim("queue-type");
		if (code == null)
		{
			return GENERAL;
		}
		for (StsQueueType type : new StsQueueType[] { GENERAL, SMARTLINK, CORRELATION })
		{
			if (type.getCode().equals(code))
			{
				return type;
			}
		}
		throw new InfraException(null, "unknown queue type " + code);
	}
}
