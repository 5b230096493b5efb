/*
 * Adapts one database instance and its SLA availability record into a flat Parameters row for list
 * display, and checks whether a user may see that row. The row holds the instance ID and name, the
 * server name, the technology text in the given UI language, and the red SLA value with two
 * decimals.
 */
package com.sydalia.infra.applications.core.sla;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.ui.UiLanguage;

import net.sourceforge.retroweaver.runtime.java.lang.Double_;

public class InstanceAvailability implements InterfaceObjectWithParameters
{
    public static final String INSTANCE_NAME = "INSTANCE_NAME";
    public static final String INSTANCE_ID = "INSTANCE_ID";
    public static final String SLA = "SLA";
    public static final String TECHNOLOGY = "TECHNOLOGY";
    public static final String SERVER_NAME = "SERVER_NAME";
    
    private DbInstanceSlaAvailability m_sla;
    private UiLanguage m_language;
    private DbInstance m_instance;
    
    /**
     * All three arguments are stored as given. getParameters dereferences the instance, its server
     * and the SLA record, so none of them may be null when it runs.
     */
    public InstanceAvailability(UiLanguage language, DbInstanceSlaAvailability sla, DbInstance instance)
    {
        m_language = language;
        m_sla = sla;
        m_instance = instance;
    }

    public Parameters getParameters(Object objectStructure) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        parameters.setParameter(INSTANCE_ID, m_instance.getId());
        parameters.setParameter(INSTANCE_NAME, m_instance.getName());
        parameters.setParameter(SERVER_NAME, m_instance.getServer().getName());
        parameters.setParameter(TECHNOLOGY, m_instance.getTechnologyCode().getResourceText(m_language));

        // The red value is boxed through the retroweaver Double_ helper for the varargs call. For
        // example, 99.5 becomes "99.50"; the width of 2 only pads values shorter than that.
        String sla = String.format("%02.2f", new Object[]{Double_.valueOf(m_sla.getRed())});
        parameters.setParameter(SLA, sla);
        return parameters;
    }

    public boolean hasViewPermissions(UserPermissionsManager permissionsManager) throws PssInternalException
    {
        // Viewing requires ADMINISTRATE_EXECUTE on this specific instance ID.
        return permissionsManager.hasPermission(UserPermissionsManager.RESOURCE_TYPE_INSTANCE, m_instance.getId(), new Permission[]{UserPermissionsManager.ADMINISTRATE_EXECUTE}); 
    }
}
