/*
 * Adapts AlertsInstanceForProxy to EnhancedListFieldInterface by casting each list element and
 * delegating to its getFieldValue. An element of any other type fails the cast.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.PssInternalException;

public class AlertsInstanceForProxyFieldGetter implements EnhancedListFieldInterface 
{
	public String getFieldValue (Object listElement, String fieldName) throws PssInternalException
	{
		AlertsInstanceForProxy instance = (AlertsInstanceForProxy) listElement;
		return instance.getFieldValue(fieldName);
	}
}
