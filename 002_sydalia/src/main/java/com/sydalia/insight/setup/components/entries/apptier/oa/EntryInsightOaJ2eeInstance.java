/*
 * Lists the J2EE instances on the chosen instance server, sorted by name, as choices for
 * "j2ee-instance-name". It defaults to the J2EE instance that OA detection reported for the
 * selected real instance, when that name is still on the list. The list is empty unless insight is
 * being installed in servlet form mode. getJ2eeInstances is static, so
 * EntryInsightOaJ2eeInstanceVerify checks the chosen name against the same list offered here.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.form.FactoryOaFormMode;
import com.sydalia.insight.setup.components.types.form.OaFormMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EntryInsightOaJ2eeInstance extends CollectionEntryDetectList
{
    /**
     * Class of EntryInsightOaRealInstance, filled on the first handleDefaults call and shared by
     * every instance of this entry.
     */
    private static Class realInstanceClass;

    public EntryInsightOaJ2eeInstance(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("instance-server-machine-name");
        addScope("oa-real-instance-name");
        addScope("install-insight");
        addScope("oa-form-mode");
        addScope("detected-proxy-id");
    }

    /**
     * Always true, unlike the form-mode and install-insight entries, whose edit permission follows
     * isEnabled.
     */
    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }

    protected String getRequiredField() throws PssInternalException
    {
        return "j2ee-instance-name";
    }

    protected void handleDefaults() throws PssInternalException
    {
        CollectionEntries entries = getEntries();
        Class c = realInstanceClass;
        if (c == null)
        {
            // The component type of an empty EntryInsightOaRealInstance array is the same Class as
            // EntryInsightOaRealInstance.class.
            c = new EntryInsightOaRealInstance[0].getClass().getComponentType();
            realInstanceClass = c;
        }
        // Requires an EntryInsightOaRealInstance in the same collection, because the result is
        // used without a null check. getDetectedInstance runs detection there if it has not run
        // yet.
        EntryInsightOaRealInstance detect = (EntryInsightOaRealInstance)entries.getFirstEntryByClass(c);
        String name = getParameters().getParameterValue("oa-real-instance-name", true);
        OaDetectedInstance detectedInstance = detect.getDetectedInstance(name);
        if (detectedInstance == null)
        {
            return;
        }
        String instanceName = detectedInstance.getJ2eeInstanceName();
        if (instanceName == null)
        {
            // not detectable
            return;
        }
        if (!getJ2eeInstances(getSetupProcess()).contains(instanceName))
        {
            //instance name was uninstalled or moved to other server.
            return;
        }
        // if detected then set it as default
        getDefaults().setDefaultValue("j2ee-instance-name", instanceName);
    }

    protected List<String> getList() throws PssInternalException
    {
        return getJ2eeInstances(getSetupProcess());
    }

    /**
     * Returns an empty list when insight is off or the form mode is not SERVLET. Otherwise it
     * returns the names of the server's instances that pass RegisteredProductJ2ee.filterInstances,
     * sorted, so instances "b" and "a" give "a" then "b".
     */
    public static LinkedList<String> getJ2eeInstances(SetupProcess process) throws PssInternalException
    {
        LinkedList<String> list = new LinkedList<String>();
        if (!process.getParameters().getParameterValueAsBoolean("install-insight", true))
        {
            return list;
        }
        OaFormMode mode = new FactoryOaFormMode().getByName(process.getParameters().getParameterValue("oa-form-mode", true));
        if (!mode.equals(OaFormMode.SERVLET))
        {
            return list;
        }
        DbInstances j2eeInstances = process.getServers().getServerByParameter("instance-server-machine-name", true).getDbServer().getInstances(false);

        j2eeInstances = RegisteredProductJ2ee.filterInstances(j2eeInstances, false);
        for (DbInstance dbInstance : j2eeInstances)
        {
            list.add(dbInstance.getName());
        }
        Collections.sort(list);
        return list;
    }

}
