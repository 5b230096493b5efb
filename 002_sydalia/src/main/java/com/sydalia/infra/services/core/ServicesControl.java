/*
 * Lists the services known to the psin_infra tool and reinstalls each one so it picks up the
 * current configuration. getServices runs the tool's list-internal command and parses each output
 * line into a ServiceData. reinstallService takes the DB path for init files ending in
 * services.xml and the general path for all others. Both paths run external commands through
 * runCommand, which treats non-empty output lacking the expected text as failure. If one service
 * fails, reinstallServices resets authentication to local system, retries that service and
 * rethrows the original error.
 */
package com.sydalia.infra.services.core;

import com.sydalia.infra.services.ServicesLogger;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.LinkedList;

import org.jdom.Element;

public class ServicesControl
{
    /**
     * These command paths are relative, so they resolve against the process working directory.
     */
    public static final String PSIN_INFRA = "infra\\bin\\psin_infra.exe";

    public static final String PSIN_INFRA_MULTI_SERVICE = "infra\\bin\\psin_infra.exe -multi-service";

    public static final String PSIN_INFRA_UNINSTALL = "infra\\bin\\psin_infra.exe -multi-service " +
                    "uninstall";

    /**
     * This separates the three fields of each list-internal line: name, init file and start name.
     */
    public static final String SEPARATOR = " - ";

    public void reinstallServices() throws PssInternalException
    {
        LinkedList<ServiceData> servicesData = getServices();

        for (ServiceData serviceData : servicesData)
        {
            String serviceName = serviceData.getServiceName();
            String serviceInitFile = serviceData.getServiceInitFile();

            // The loop stops at the first failing service, because the original exception is
            // rethrown after the rollback and retry, so later services are not processed.
            try
            {
                reinstallService(serviceName, serviceInitFile);
            }
            catch (PssInternalException e)
            {
                // If the retry itself throws, that exception propagates instead of e.
                rollbackToLocalSystem();
                reinstallService(serviceName, serviceInitFile);
                throw e;
            }
        }
    }

    private void rollbackToLocalSystem() throws PssInternalException
    {
        // Local-system mode is built with an empty user and domain and an encrypted empty
        // password, then applied through updateServiceAuthentication.
        Element authentication = new ServiceConfiguration(ServiceAuthenticationMode.LOCAL_SYSTEM.toString(),
                                "" /*user*/,
                                new I3Encrypt().encrypt("") /*password*/,
                                "" /*domain*/).toXml();

        ServiceConfiguration serviceConfiguration = new ServiceConfiguration(authentication);
        serviceConfiguration.updateServiceAuthentication();
    }

    public LinkedList<ServiceData> getServices() throws PssInternalException
    {
        try
        {
            // firstRead lets an empty first line reach the separator check, where it fails with
            // 17705; empty lines after that are skipped.
            boolean firstRead = true;
            LinkedList<ServiceData> servicesData = new LinkedList<ServiceData>();
            String line = null;
            String command = PSIN_INFRA_MULTI_SERVICE + " list-internal";
            ServicesLogger.getLogger().fine("Running command: " + command);
            CommandDynamicBufferStdHandles cmd = new CommandDynamicBufferStdHandles(command);
            cmd.run();

            StringReader reader = new StringReader(cmd.getAllResult());
            BufferedReader br = new BufferedReader(reader);
            while(true)
            {
                line = br.readLine();
                if (line == null)
                {
                    break;
                }
                if (line.equals("") && !firstRead)
                {
                    continue;
                }
                int index = line.indexOf(SEPARATOR);
                if (index == -1)
                {
                    InfraException e = new InfraException(17705,
                                                          "invalid output");
                    e.setParameter("output", line);
                    throw e;
                }
                // Example: "svc - C:\app\svc_init.ini - LocalSystem" gives name svc, init file
                // C:\app\svc_init.ini and start name LocalSystem. Any further separators stay
                // inside the start name. A line with only one separator makes the next indexOf
                // return -1, so substring throws and the catch below wraps it.
                String serviceName = line.substring(0, line.indexOf(SEPARATOR));
                line = line.substring(line.indexOf(SEPARATOR) + SEPARATOR.length());
                String serviceInitFile = line.substring(0, line.indexOf(SEPARATOR));
                line = line.substring(line.indexOf(SEPARATOR) + SEPARATOR.length());
                String serviceStartName = line;
                servicesData.add(new ServiceData(serviceName, serviceInitFile, serviceStartName));
                firstRead = false;
            }
            return servicesData;
        }
        catch (Exception e)
        {
            // Every failure is rewrapped here, including the 17705 thrown above; 17706 is applied
            // only if the wrapper carries no error number yet.
            InfraException infraException = new InfraException(e, "get service list failed");
            infraException.setErrorNumberIfNotSet(17706);
            throw infraException;
        }
    }

    public void reinstallService(String serviceName, String serviceInitFile) throws PssInternalException
    {
        ServicesLogger.getLogger().fine("Reinstalling service " + serviceName + " " + serviceInitFile);

        // An init file ending in services.xml is reinstalled from its entry in that XML file.
        if (serviceInitFile.endsWith("services.xml"))
        {
            reinstallDBService(serviceName,
                               serviceInitFile);
        }
        else
        {
            reinstallGeneralService(serviceName,
                                    serviceInitFile);
        }
    }

    private void reinstallGeneralService(String serviceName, String serviceInitFile) throws PssInternalException
    {
        ServicesLogger.getLogger().fine("Reinstalling general service " + serviceName + " " + serviceInitFile);

        // copy the old service
        runCommand(new StringBuffer().append(PSIN_INFRA).append(" -copy-manual-service ").append(serviceName).
            append(" ").append(serviceInitFile).toString(),
            "old service");

        // Get service process name
        String serviceProcess = serviceInitFile.substring(0, serviceInitFile.indexOf("_init"));
        // Example: C:\app\bin\svc_init.ini is cut to C:\app\bin\svc and becomes
        // C:\app\bin\svc.exe. An init file without _init makes the substring above throw.
        serviceProcess = new StringBuffer().append(serviceProcess).append(".exe").toString();
        File process = new File(serviceProcess);

        LocalFilesUtility localFile = new LocalFilesUtility();
        String folder = localFile.getLocalFolderAbsolutePath();
        String relativePath = process.getPath();
        // This drops the local folder plus one separator character, which assumes the executable
        // lies under that folder. Example: folder C:\app and C:\app\bin\svc.exe give bin\svc.exe.
        relativePath = relativePath.substring(folder.length() + 1, relativePath.length());

        // Stop the service
        if (isRestartAllowed(serviceName))
        {
            // Services whose names start with psin_i3fp, psin_listener or psin_gui are only
            // reconfigured, never stopped or started here.
            runCommand(relativePath + " -o stop", null /*validResponse*/);
        }

        // change config
        runCommand(relativePath + " -o change-config", null /*validResponse*/);

        // START the service
        if (isRestartAllowed(serviceName))
        {
            runCommand(relativePath + " -o start", null /*validResponse*/);
        }
    }

    private void reinstallDBService(String serviceName, String serviceInitFile) throws PssInternalException
    {
        ServicesLogger.getLogger().fine("Reinstalling DB service " + serviceName + " " + serviceInitFile);

        Element serviceConfig = getService(serviceInitFile, serviceName);

        // Get service process name and instance name
        String serviceProcess = serviceConfig.getAttributeValue("update-config-file");
        String instanceName = serviceConfig.getAttributeValue("instance-name");

        // update-config-file names the program and instance-name its argument, giving a command
        // such as prog -change-config inst.
        runCommand(serviceProcess + " -change-config " + instanceName, null /*validResponse*/);
    }

    private Element getService(String servicesFilePath, String serviceName) throws PssInternalException
    {
        // Returns the first service element whose name attribute matches, or throws 17737 with
        // both values as parameters.
        Element root = new XmlBuilder(servicesFilePath).getRoot();
        for (Element service : XmlUtility.getChildren(root, "service"))
        {
            if (service.getAttributeValue("name").equals(serviceName))
            {
                return service;
            }
        }

        InfraException exception = new InfraException(17737,
                                            "service " + serviceName +
                                            " wasn't found in " + servicesFilePath);
        exception.setParameter("service-name", serviceName);
        exception.setParameter("services-file", servicesFilePath);
        throw exception;
    }

    private boolean isRestartAllowed(String serviceName)
    {
        if (serviceName.startsWith("psin_i3fp") || serviceName.startsWith("psin_listener") || serviceName.startsWith("psin_gui"))
        {
            return false;
        }
        return true;
    }

    private void runCommand(String command, String validResponse) throws PssInternalException
    {
        ServicesLogger.getLogger().fine("Running command: " + command);
        CommandDynamicBufferStdHandles cmd = new CommandDynamicBufferStdHandles(command);
        cmd.run();
        String result = cmd.getAllResult();
        ServicesLogger.getLogger().fine("Command result: " + result);
        // Null output, empty output and a lone newline count as success. Other output passes only
        // when validResponse occurs in it, so with a null validResponse any real output is an
        // error.
        if ((result != null) && !result.equals("") && !result.equals("\n"))
        {
            if ((validResponse == null) || (result.indexOf(validResponse) == -1))
            {
                throw new InfraException(null /*errorNumber*/,
                                   "Error running script: " + command + "Result is:\n" + result);
            }
        }
    }
}
