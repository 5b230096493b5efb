/*
 * Supplies field values for DbProxy list elements: IS_PRIMARY_PROXY is computed by
 * ProxiesCore.isPrimary, and any other field name is read from the proxy itself.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProxyFieldGetter implements EnhancedListFieldInterface
{
    public String getFieldValue(Object listElement,String fieldName) throws PssInternalException
    {
        // Every list element must be a DbProxy, or this cast throws ClassCastException.
        DbProxy proxy=(DbProxy)listElement;
        if (fieldName.equals("IS_PRIMARY_PROXY"))
            return ProxiesCore.isPrimary(proxy);
        
        return proxy.getFieldValue(fieldName);
    }
}
