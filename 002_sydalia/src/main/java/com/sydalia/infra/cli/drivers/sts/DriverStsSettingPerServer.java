/*
 * Sets one per-server STS setting in a chosen proxy's registry. doWorkOnMainJvm reads four
 * arguments and checks the setting name with verifySettingName. It then writes the value under the
 * server's registry directory and runs a registry sync for that proxy. verifySettingName rejects a
 * name with no general value, and also a name that filter marks as global. Both errors list the
 * allowed names from getPossibleValues, which walks the general settings tree and drops the same
 * filtered names. The user is told that agents on the server must restart before the change
 * applies.
 */
package com.sydalia.infra.cli.drivers.sts;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainFromAnyProxy;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.sts.core.StsRegistrySettingsGeneral;
import com.sydalia.infra.sts.core.StsRegistrySettingsServer;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.LinkedList;

import org.jdom.Element;

public class DriverStsSettingPerServer extends DriverRunThroughMainFromAnyProxy
{
    
    protected void addValidArguments() throws PssInternalException
    {
        Arguments arguments = getArguments();
        
        arguments.addValidArgument("proxy-alias");
        arguments.addValidArgument("server");
        arguments.addValidArgument("sts-setting-name");
        arguments.addValidArgument("sts-setting-value");
        super.addValidArguments();
    }

    protected void doWorkOnMainJvm() throws PssInternalException
    {
        Arguments arguments = getArguments();       
        
        String proxyAlias = arguments.getArgument("proxy-alias", true);
        String server = arguments.getArgument("server", true);
        String stsSettingName = arguments.getArgument("sts-setting-name", true);
        String stsSettingValue = arguments.getArgument("sts-setting-value", true);
        
        // Validation runs before any registry access, so an unknown or global name stops the
        // command with nothing written.
        verifySettingName(stsSettingName);
        
        DbProxy proxy = DbProxy.loadByAlias(proxyAlias, true);
        
        // The server directory is created before the value is set beneath it.
        QuickRegistry.createDir(StsRegistrySettingsServer.getServerPath(server), proxy);
        // The key is the server path with the setting name appended directly and no separator
        // added here, so any separator must already end the string from getServerPath.
        QuickRegistry.setValue(StsRegistrySettingsServer.getServerPath(server) + stsSettingName, 
                               stsSettingValue,
                               proxy);
        // Pushes the registry change out for this proxy's id once the write is done.
        new RegistrySync(proxy.getId()).sync();
             
        CliLogger.infoToScreen("restart all agents on the server '"+server+"' for the change to take affect");
    }

    private void verifySettingName(String stsSettingName) throws PssInternalException
    {
        // A name counts as known only if the general settings return a value for it, so null here
        // means the name does not exist.
        String settingValue = StsRegistrySettingsGeneral.getInstance().getSetting(stsSettingName, false);
        
        if (settingValue == null)
        {
            throw new InfraException(null,
                                     "invalid setting name '"+stsSettingName+
                                     "', valid settings are : "+
                                     getPossibleValues());
        }
        
        // A known name can still be refused: names in the filter list apply globally and have no
        // per-server form.
        if (filter(stsSettingName))
        {
            throw new InfraException(null,
                                     "setting '"+stsSettingName+
                                     "' is global and cannot be defined per server, valid settings are : "+
                                     getPossibleValues());
        }
    }

    private String getPossibleValues() throws PssInternalException
    {
        LinkedList<String> values = new LinkedList<String>();
        
        // Each child element of the general settings tree is taken as one setting name; the cast
        // relies on every child being a jdom Element.
        for (Object element : StsRegistrySettingsGeneral.getInstance().getTree().getChildren())
        {           
            if (! filter(((Element)element).getName()))
            {
                values.add(((Element)element).getName());
            }
        }
        
        return EnhancedSet.toNiceString(values);
    }
    
    /**
     * True for five global-only names. Validation and the list of valid names both use it, so
     * adding a name here blocks it per server and also hides it from the error messages.
     */
    private boolean filter(String name)
    {
        return name.equals("shutdown-wait-timeout") ||
               name.equals("smartlink-tables") ||
               name.equals("compress-communication") ||
               name.equals("time-slice-size") ||
               name.equals("smartlink-sts-processor-class");
    }
  
}
