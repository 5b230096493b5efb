/*
 * Holds one named cluster of one technology, built from the CLUSTER_NAME, TECHNOLOGY and
 * INSTANCE_ID parameters. getKey joins the technology code and cluster name, and addInstance
 * appends another object's instance ids, so objects sharing a key can be merged into one. depends
 * then checks whether an action item's database instance id is among the collected ids.
 */
package com.sydalia.infra.actionitem.core.dependency.cluster;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class ClusterInformation
{
    private String m_clusterName;
    private TechnologyCode m_technology;
    /**
     * Starts with the single INSTANCE_ID from the constructor and grows through addInstance; it
     * may hold the same id more than once.
     */
    private LinkedList<Integer> m_instances;

    public ClusterInformation(Parameters parameters) throws PssInternalException
    {
        m_clusterName = parameters.getParameterValue("CLUSTER_NAME", true);
        String technology = parameters.getParameterValue("TECHNOLOGY", true);
        m_technology = RegisteredProducts.getInstance().produceTechnology(technology);
        m_instances = new LinkedList<Integer>();
        int instance = parameters.getParameterValueAsInteger("INSTANCE_ID", true);
        m_instances.add(Integer.valueOf(instance));
    }

    public String getKey()
    {
        return getKey(m_technology.getCode(), m_clusterName);
    }

    /**
     * Joins the two values with one space, so technology "T" and name "c1" give "T c1".
     */
    public static String getKey(String technology, String name)
    {
        return new StringBuffer().append(technology).append(" ").append(name).toString();
    }

    public void addInstance(ClusterInformation other)
    {
        // Copies the other object's ids without removing duplicates; the other object is left
        // unchanged.
        m_instances.addAll(other.m_instances);
    }

    public boolean depends(ActionItem target) throws PssInternalException
    {
        DbInstance dbInstance = target.getDbInstance();
        // An item with no database instance is never treated as depending on this cluster.
        if (dbInstance == null) return false;
        if (!m_instances.contains(Integer.valueOf(dbInstance.getId()))) return false;
        return true;
    }

}
