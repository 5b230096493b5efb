/*
 * Runs a console deployment tool that asks for one action and then installs, removes, starts or
 * stops monitoring for the local machine. main hands the arguments to doWork, which binds logging
 * and calls doWorkSafe; any exception there is logged and printed rather than rethrown. doWorkSafe
 * checks the working folder, asks for an action through ThinScriptSelection and passes control to
 * one add, remove or agent routine. Those routines write per-instance files under the var folders,
 * feed key/value lines to external batch or shell scripts through runScript, record deploy class
 * names under ./infra/deploy and install the deploy service. Most paths are relative, so they
 * resolve against the process working directory.
 */
package com.sydalia.infra.thin.core.client.script;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.infra.thin.core.client.ThinSupport;
import com.sydalia.infra.thin.core.client.ThinTestConnection;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinProducer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The only instance state is m_logger; all other data moves through parameters, files on disk and
 * the output of external scripts.
 */
public class ThinScript {

    /**
     * Argument names handed to ThinScriptSelection together with a prompt, so each query is
     * identified by one of these keys.
     */
    public static final String ARGUMENT_ACTION = "action";
    public static final String ARGUMENT_APPLICATION = "application";

    /**
     * Action values offered by getAction and tested one by one in doWorkSafe; several ARGUMENT_
     * keys are mixed into this block and serve only as query names.
     */
    public static final String ACTION_SUPPORT = "support";
    public static final String ARGUMENT_SITE = "site";
    public static final String ARGUMENT_WEB_SERVER_BITS = "web-server-bits";
    public static final String ARGUMENT_IIS_POOL = "iis-pool";
    public static final String ARGUMENT_IIS_RESET = "iis-reset";
    public static final String ARGUMENT_INSTANCE = "instance";
    public static final String ARGUMENT_APACHE_CONF_FILE = "apache-conf-file";
    public static final String ARGUMENT_APACHE_VERSION = "apache-version";
    public static final String ARGUMENT_INSTALL_WEB = "install-web";
    public static final String ACTION_CONNECTION = "connection";
    public static final String ACTION_J2EE_GENERAL = "j2ee-general";
    public static final String ACTION_J2EE_WEBSPHERE = "j2ee-websphere";
    public static final String ACTION_IIS = "iis";
    public static final String ACTION_APACHE = "apache";
    public static final String ACTION_IIS_DOT_NET = "iis-dotnet";
    public static final String ACTION_OS = "os";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_UNINSTALL = "uninstall";
    public static final String ACTION_QUIT = "quit";

    /**
     * Offered by getApacheVersion; getApacheModuleName maps each one to a module file prefix, and
     * 2.4.x also switches which access-control lines addApache prints.
     */
    public static final String APACHE_VERSION_2_0 = "2.0.x";
    public static final String APACHE_VERSION_2_2 = "2.2.x";
    public static final String APACHE_VERSION_2_4 = "2.4.x";

    /**
     * Written to parameters.xml by the Apache and IIS installs and read back by
     * removeInstrumentationWeb, which treats a missing value as WEB_TYPE_J2EE.
     */
    public static final String PARAMETER_WEB_TYPE = "web-type";
    public static final String WEB_TYPE_APACHE = "apache";
    public static final String WEB_TYPE_IIS = "iis";
    public static final String WEB_TYPE_J2EE = "j2ee";

    /**
     * Printed whenever doWorkSafe returns without throwing, including after quit or an action that
     * matches nothing.
     */
    public static final String RESULT_OK = "Deploy script done";

    /**
     * Relative to the working folder; addDotNetInstances reads it and updateDotNetInstancesXml
     * rewrites it with instance ids.
     */
    private static final String DOTNET_INSTANCES_XML = "products/dotnet/config/instances.xml";
    /**
     * Assigned in doWork before doWorkSafe runs, so logProgress and the error log depend on doWork
     * being the entry point.
     */
    private Logger m_logger;

    /**
     * Because doWork catches every Exception, the process exits with status 0 even when the
     * deployment failed; only the printed text shows the failure.
     */
    public static void main( String[] args )
            throws Exception {
        new ThinScript().doWork(args);
        System.exit(0); // make sure the JVM ends.
    }

    private void doWork( String[] args ) {
        // Set before any other work so that later code in this process reads the deployment folder
        // from this system property.
        System.setProperty("PRECISE_SSL_FOLDER", EnhancedFile.getCurrentFolder());

        // make sure jni is not loaded on unsupported platforms.
        RegisteredProductInsight.m_loadSdkTechnologies = false;

        // The default log context is bound first and the logger for this class is then loaded,
        // both with the same two short codes.
        LogContext.bindDefaultLogContext("infra.deploy.script", "IN", "INBA", null, null);
        m_logger =
                LogService.loadLogger(getClass().getName(), null, "IN", "INBA", null, null, false, null);

        // A failure anywhere in doWorkSafe, including an InfraException raised for a bad answer,
        // lands in the catch: it is logged as severe, a full trace goes to stderr and RESULT_OK is
        // not printed.
        try {
            doWorkSafe(args);
            notifyUser(RESULT_OK);
        } catch (Exception e) {
            m_logger.severe("1000063", "deploy script failed", null, e);

            // print the full exception stack trace to help solve the problem.
            System.err.println("deploy has failed");
            PssInternalException.printMessageStackTrace(e, System.err, false);
        }
    }

    /**
     * sanity runs before any prompt, so a folder path with spaces fails before anything is
     * changed. Actions are compared in sequence; a value that matches none of them falls through
     * and returns quietly.
     */
    private void doWorkSafe( String[] args )
            throws PssInternalException {
        notifyUser("Starting");

        sanity();

        ThinScriptSelection selection = new ThinScriptSelection(args);

        String action = getAction(selection);

        if (action.equals(ACTION_SUPPORT)) {
            new ThinSupport().createSupport();
            return;
        }
        if (action.equals(ACTION_CONNECTION)) {
            ThinTestConnection.test();
            return;
        }

        // Both J2EE actions share addJ2ee; the flag only changes the printed agent parameter and
        // adds the -js option.
        if (action.equals(ACTION_J2EE_WEBSPHERE)) {
            addJ2ee(true, selection);
            return;
        }
        if (action.equals(ACTION_J2EE_GENERAL)) {
            addJ2ee(false, selection);
            return;
        }

        if (action.equals(ACTION_IIS)) {
            addIis(selection);
            return;
        }
        if (action.equals(ACTION_APACHE)) {
            addApache(selection);
            return;
        }
        if (action.equals(ACTION_OS)) {
            addOs(selection);
            return;
        }
        if (action.equals(ACTION_IIS_DOT_NET)) {
            addIisDotNetOnly(selection);
            return;
        }
        // start and stop are offered only on Unix, but when given anyway startUnixAgent runs the
        // shell script on any system, while stopUnixAgent returns at once off Unix.
        if (action.equals(ACTION_START)) {
            startUnixAgent();
            return;
        }
        if (action.equals(ACTION_STOP)) {
            stopUnixAgent();
            return;
        }
        if (action.equals(ACTION_UNINSTALL)) {
            uninstall(selection);
            return;
        }
        if (action.equals(ACTION_QUIT)) {
            notifyUser("Bye");
            return;
        }
    }

    /**
     * Unregisters and removes one chosen instance. For non-J2EE instances the deploy service is
     * stopped around the unregistration and started again before the technology-specific cleanup
     * runs. Afterwards the service is either restarted for the instances that remain or stopped
     * and removed when this was the last one.
     */
    private void uninstall( ThinScriptSelection selection )
            throws PssInternalException {
        notifyUser("Stop the application server first.");

        // getInstalledInstances throws when nothing is installed, so the selection below always
        // has at least one option.
        LinkedList<InstalledInstance> instances = getInstalledInstances();

        InstalledInstance instance = selectInstance(selection, instances);

        // stop the deploy service, unless the instance is j2ee
        notifyUser("Uninstall in progress...");

        // J2EE instances skip the stop/start pair around unregistration.
        if (! instance.getTechnology().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
            stopDeployService();

        // call the infra script to remove from infra
        boolean cleaned = instance.uninstallInI3fp();

        if (cleaned)
            notifyUser("Instance unregistered on Precise FocalPoint");

        if (! instance.getTechnology().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE))
            startDeployService();

        // call web server specific removal scripts

        if (instance.getTechnology().equals(RegisteredProductDotNet.TECHNOLOGY_DOTNET)) {
            // The three branches are chosen by the instance technology; any other technology gets
            // no web-server or JVM-specific step.
            removeInstrumentationDotNet(selection, instance, instances);
        } else if (instance.getTechnology().equals(RegisteredProductWeb.TECHNOLOGY_WEB)) {
            removeInstrumentationWeb(selection, instance);
        } else if (instance.getTechnology().equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE)) {
            removeJ2ee();
        }

        // if gone is the last one, delete the j2ee/www/dotnet class file.
        checkAndRemoveDeployClassFile(instances, instance);

        // instances still holds the removed entry, so a size above 1 means another instance
        // remains. With two installed, size is 2 and the service is restarted; with one, size is 1
        // and the service is shut down.
        if (instances.size() > 1) {
            // if there are more instances, restart the deploy service for the other instances
            stopDeployService();
            startDeployService();
        } else {
            // if gone is the last one, stop and uninstall the deploy service
            stopUnixAgent();
            uninstallDeployService();
            notifyUser("No more instances installed, you can delete this deployment folder");
        }
    }

    /**
     * Deletes the deploy class file for the removed technology only when no other listed instance
     * shares that technology. The removed entry is skipped by reference. Example: with two web
     * instances, removing one finds the other and keeps the file, while removing the only OS
     * instance deletes it. The file name comes from the technology's toString in lower case.
     */
    private void checkAndRemoveDeployClassFile( Collection<InstalledInstance> instances, InstalledInstance removed ) {

        boolean fileDelete = true;
        for (InstalledInstance instance : instances) {
            if (instance == removed) {
                continue;
            }
            if (instance.getTechnology().equals(removed.getTechnology())) {
                // we found a second instance of same pattern as the one being removed, so no file delete
                fileDelete = false;
                break;
            }
        }
        if (fileDelete) {
            File file =
                    new File(new StringBuffer().append("./infra/deploy/")
                            .append(removed.getTechnology().toString().toLowerCase()).append(".txt").toString());
            // The boolean from delete is ignored, so a missing file is not an error.
            file.delete();
        }
    }

    /**
     * Windows runs the deploy executable with -o start, other systems the start shell script;
     * checkScriptError throws when the output holds one of its failure phrases.
     */
    private void startDeployService()
            throws PssInternalException {
        String result;
        if (new LocalOsDetails().isWindowsMachine()) {
            result = runScript("infra\\bin\\psin_deploy.exe -o start", null);
        } else {
            result = runScript("./infra/bin/psin_deploy_start.sh", null);
        }
        checkScriptError(result);
    }

    /**
     * Mirrors startDeployService with the stop option and the stop script.
     */
    private void stopDeployService()
            throws PssInternalException {
        String result;
        if (new LocalOsDetails().isWindowsMachine()) {
            result = runScript("infra\\bin\\psin_deploy.exe -o stop", null);
        } else {
            result = runScript("./infra/bin/psin_deploy_stop.sh", null);
        }
        checkScriptError(result);
    }

    /**
     * Appends a dot and the local script extension, then resolves against the working folder.
     * Example: with an extension of sh, products/www/install/psww_uninstall_web becomes
     * <cwd>/products/www/install/psww_uninstall_web.sh.
     */
    private String getPlatformScript( String filePath ) {
        String extention = new StringBuffer().append(".").append(new LocalOsDetails().getScriptExtension()).toString();
        return new File(new StringBuffer().append(filePath).append(extention).toString()).getAbsolutePath();
    }

    /**
     * Reads web-type from the parameters saved at install time, with j2ee when absent. Only the
     * iis branch runs a removal script and then offers an IIS restart; the apache and j2ee
     * branches only print the manual steps.
     */
    private void removeInstrumentationWeb( ThinScriptSelection selection, InstalledInstance instance )
            throws PssInternalException {
        Parameters parameters = instance.getParameters();
        String type = parameters.getParameterValueWithDefault(PARAMETER_WEB_TYPE, WEB_TYPE_J2EE);

        String commandLine = getPlatformScript("products/www/install/psww_uninstall_web");
        if (type.equals(WEB_TYPE_IIS)) {
            // getSite throws when the site is no longer detected, so the removal script is not run
            // in that case.
            WebSite site = getSite(instance);
            // The stdin is built by the same code used for install, so the removal script gets the
            // same keys; its output is not checked.
            StringBuffer stdin = getWebIisScriptStdin(site, type);
            runScript(commandLine, stdin.toString());

            restartIis(selection);
        } else if (type.equals(WEB_TYPE_APACHE)) {
            notifyUser("\nremove the Precise instrumentation lines from httpd.conf and restart Apache\n");
        } else // j2ee
        {
            // notify the user
            int actionItemNumber = 1;
            // The step number is kept in a variable so the printed steps stay numbered 1 and 2.
            String message = new StringBuffer().append(actionItemNumber).append(". run ").append(
                    getPlatformScript(new StringBuffer().append(EnhancedFile.getCurrentFolder()).append(
                            "/products/www/install/psww_web_desc_modify").toString())).append(
                            " -removeAll -replace -ask -file <web application>\n\n").toString();
            actionItemNumber++;
            message = new StringBuffer().append(message).append(actionItemNumber).append(
                    ". Redeploy the web applicaton if necessary\n\n").toString();

            notifyUser(message);
        }
    }

    /**
     * Runs site detection again and matches the instance name against each site's getName, not its
     * real name. Every name seen is collected so that the exception lists the existing sites when
     * none matches.
     */
    private WebSite getSite( InstalledInstance instance )
            throws PssInternalException {
        EnhancedList<String> existing = new EnhancedList<String>();
        for (WebSite detected : detectSites().values()) {
            existing.add(detected.getName());
            if (detected.getName().equals(instance.getName())) {
                return detected;
            }
        }
        throw new InfraException(null, new StringBuffer().append("unable to find site ").append(instance.getName())
                .append(". existing sites are ").append(existing.toNiceString()).toString());

    }

    /**
     * Deletes this instance through the delete script, then counts dotnet entries in the full
     * list, which still includes this one. A count of 1 means this was the last, so the
     * uninstall-all script also runs; with two dotnet instances the count is 2 and only the delete
     * runs. Neither script's output is checked, and IIS may be restarted at the end.
     */
    private void removeInstrumentationDotNet( ThinScriptSelection selection, InstalledInstance instance,
                                              LinkedList<InstalledInstance> instances )
            throws PssInternalException {
        String commandLine =
                new StringBuffer().append("products\\dotnet\\install\\psdn_deploy_delete_instance.cmd")
                        .append(" -instance-name ").append(instance.getName()).toString();
        runScript(commandLine, null);

        // get dotnet instances amount
        int dotNetAmount = 0;
        for (InstalledInstance existing : instances) {
            if (existing.getTechnology().equals(RegisteredProductDotNet.TECHNOLOGY_DOTNET)) {
                dotNetAmount++;
            }
        }

        // remove the last instance
        if (dotNetAmount == 1) {
            commandLine = "products\\dotnet\\install\\psdn_deploy_uninstall_all.cmd";
            runScript(commandLine, null);

        }

        restartIis(selection);
    }

    /**
     * Each description serves as both the option key and its text; the answer is mapped back by
     * equality. The first matching instance is returned, so duplicate descriptions resolve to the
     * earliest one, and null comes back when nothing matches.
     */
    private InstalledInstance selectInstance( ThinScriptSelection selection, LinkedList<InstalledInstance> instances )
            throws PssInternalException {
        selection.prepareSelection(ARGUMENT_INSTANCE, "Select the instance to uninstall");
        for (InstalledInstance instance : instances) {
            selection.add(instance.getDescription(), instance.getDescription());
        }

        String selectedName = selection.querySelection();
        InstalledInstance selectedInstance = null;
        for (InstalledInstance instance : instances) {
            if (instance.getDescription().equals(selectedName)) {
                selectedInstance = instance;
                break;
            }
        }
        return selectedInstance;
    }

    /**
     * Entries from the var folders are filtered by isInstalled, and only after that are the dotnet
     * entries from instances.xml appended, so those are never filtered. An empty result throws,
     * which keeps later steps from running on an empty list.
     */
    private LinkedList<InstalledInstance> getInstalledInstances()
            throws PssInternalException {
        LinkedList<InstalledInstance> instances = new LinkedList<InstalledInstance>();

        addInstalledInstances(instances);

        // drop instances that are not installed
        for (Iterator<InstalledInstance> iterator = instances.iterator(); iterator.hasNext();) {
            InstalledInstance instance = iterator.next();
            if (!instance.isInstalled()) {
                iterator.remove();
            }
        }

        addDotNetInstances(instances);

        if (instances.size() == 0) {
            throw new InfraException(null, "Unable to uninstall. No instances are installed.");
        }
        return instances;
    }

    /**
     * A missing instances file simply adds nothing; otherwise each child element of the root
     * contributes its name attribute.
     */
    private void addDotNetInstances( LinkedList<InstalledInstance> instances )
            throws PssInternalException {
        if (!new File(DOTNET_INSTANCES_XML).exists()) {
            return;
        }

        Element root = new XmlBuilder(DOTNET_INSTANCES_XML).getRoot();
        for (Element child : XmlUtility.getChildren(root)) {
            String name = XmlUtility.getAttributeMandatory(child, "name");
            addDotNetInstanceIfNotExists(instances, name);
        }

    }

    /**
     * Only existing dotnet entries are checked, so a non-dotnet instance with the same name does
     * not stop a dotnet entry from being added.
     */
    private void addDotNetInstanceIfNotExists( LinkedList<InstalledInstance> instances, String name )
            throws NumberFormatException, PssInternalException {
        for (InstalledInstance instance : instances) {

            if (! RegisteredProductDotNet.TECHNOLOGY_DOTNET.equals(instance.getTechnology())) {
                continue;
            }
            if (instance.getName().equals(name)) {
                return;
            }
        }
        InstalledInstance dotNet = new InstalledInstance(name, true);
        instances.add(dotNet);
    }

    /**
     * Each entry under var/ is treated as a technology folder. A null from listFiles, which the
     * platform returns on an I/O error, is handled like an empty folder.
     */
    private void addInstalledInstances( LinkedList<InstalledInstance> instances )
            throws NumberFormatException, PssInternalException {
        File root = new File("var/");
        if (!root.isDirectory()) {
            return;
        }

        File[] files = root.listFiles();
        if (files == null) {
            return;
        }

        for (File technologyFolder : files) {
            addInstalledInstances(instances, technologyFolder);
        }
    }

    /**
     * Skips plain files and a folder named none in any letter case. Every entry inside a
     * technology folder, file or folder, becomes an instance built from its path with false.
     */
    private void addInstalledInstances( LinkedList<InstalledInstance> instances, File technologyFolder )
            throws NumberFormatException, PssInternalException {
        if (!technologyFolder.isDirectory()) {
            return;
        }

        if (technologyFolder.getName().equalsIgnoreCase("none")) {
            return;
        }

        File[] files = technologyFolder.listFiles();
        if (files == null) {
            return;
        }

        for (File instanceFolder : files) {
            instances.add(new InstalledInstance(instanceFolder.getPath(), false));
        }
    }

    /**
     * Only Unix machines run the stop script, and its output is not checked.
     */
    private void stopUnixAgent()
            throws PssInternalException {
        if (!(new LocalOsDetails()).isUnixMachine()) {
            return;
        }

        runScript("./infra/bin/psin_deploy_stop.sh", null);
    }

    /**
     * Runs the Unix start script without an OS check, and its output is not checked.
     */
    private void startUnixAgent()
            throws PssInternalException {
        runScript("./infra/bin/psin_deploy_start.sh", null);
    }

    /**
     * The offered actions depend on the OS: the two IIS options appear only on Windows, start and
     * stop only on Unix. The returned value is what doWorkSafe compares with the action constants.
     */
    private String getAction( ThinScriptSelection selection )
            throws PssInternalException {
        selection.prepareSelection(ARGUMENT_ACTION, "Select the action to perform");

        if (new LocalOsDetails().isWindowsMachine()) {
            selection.add(ACTION_IIS, "Monitor IIS - including Web and Microsoft .Net");
            selection.add(ACTION_IIS_DOT_NET, "Monitor IIS - Microsoft .Net only");
        }
        selection.add(ACTION_APACHE, "Monitor Apache 2.x");
        selection.add(ACTION_OS, "Monitor this server's OS");
        selection.add(ACTION_J2EE_GENERAL, "Monitor general J2EE application server");
        selection.add(ACTION_J2EE_WEBSPHERE, "Monitor WebSphere application server");
        if ((new LocalOsDetails()).isUnixMachine()) {
            selection.add(ACTION_START, "Start the installed Precise agent");
            selection.add(ACTION_STOP, "Stop the installed Precise agent");
        }
        selection.add(ACTION_CONNECTION, "Test connection to the Precise framework");
        selection.add(ACTION_SUPPORT, "Create support file");
        selection.add(ACTION_UNINSTALL, "Uninstall an instance");
        selection.add(ACTION_QUIT, "Quit");

        String action = selection.querySelection();
        return action;
    }

    /**
     * Detects all application pools with no site filter and offers All plus each pool. All becomes
     * null, which gives instance name IIS and no pool argument; otherwise, for example, "Default
     * App Pool" becomes IIS_Default-App-Pool. The application answer defaults to IIS. After the
     * script has run, the optional config file is written, the deploy service installed and an IIS
     * restart offered.
     */
    private void addIisDotNetOnly( ThinScriptSelection selection )
            throws PssInternalException {
        LinkedList<String> pools = detectIisApplicationPools(null);

        // query for pool name
        selection.prepareSelection(ARGUMENT_IIS_POOL, "Select the IIS application pool to monitor");
        String all = "All";
        selection.add(all, "Monitor all IIS application pools");
        for (String pool : pools) {
            selection.add(pool, pool);
        }

        // Permissions are granted before the pool answer is read, so they are added whichever pool
        // is picked.
        addPermissions();

        String pool = selection.querySelection();
        if (pool.equals(all)) {
            pool = null;
        }

        String application = getApplication(selection, "IIS");

        String instanceName = getDotnetInstanceName(pool);
        runDotNetInstallScript(instanceName, pool, application);

        createCopperEggConfigFile(instanceName);

        installDeployService();

        restartIis(selection);
    }

    /**
     * Does nothing unless the CE-INST-KEY environment variable is set and non-empty. Otherwise the
     * template XML under products/dotnet/install is loaded, the text of its instrument-key child
     * is replaced with the key, and the result is written into the instance's config folder; the
     * template itself is left unchanged.
     */
    private void createCopperEggConfigFile( String instanceName )
            throws PssInternalException {
        String ceInstKey = System.getenv("CE-INST-KEY");
        if (ceInstKey == null || ceInstKey.length() <= 0) {
            return;
        }

        // create copperegg.xml config file in
        // products/dotnet/config/<instance-name>
        XmlBuilder confFile = new XmlBuilder("products/dotnet/install/copperegg.xml");

        Document doc = confFile.getDocument();
        Element root = doc.getRootElement();
        Element instKeyElement = root.getChild("instrument-key");
        instKeyElement.setText(ceInstKey);

        XmlPrinter xmlPrinter = new XmlPrinter(doc);

        xmlPrinter.print(new StringBuffer().append("products/dotnet/config/").append(instanceName).append(
                "/copperegg.xml").toString());
    }

    /**
     * Sends the IIS type and version lines, plus a real-name line when a site is given, so the
     * script can limit pools to that site. Only detect results are kept, in the order the script
     * reported them.
     */
    private LinkedList<String> detectIisApplicationPools( String realName )
            throws PssInternalException {
        StringBuffer stdin = new StringBuffer();
        stdin.append("server-type IIS\n");
        stdin.append("server-version 7.x\n");
        if (realName != null) {
            stdin.append(new StringBuffer().append("real-name ").append(realName).append("\n").toString());
        }

        String stdout = runScript("products\\www\\install\\psww_detect_apppools.bat", stdin.toString());
        LinkedList<ScriptResult> results = Script.parseResult(stdout);

        LinkedList<String> pools = new LinkedList<String>();
        for (ScriptResult result : results) {
            if (! (result instanceof ScriptResultDetect)) {
                continue;
            }
            ScriptResultDetect detect = (ScriptResultDetect) result;
            pools.add(detect.getDetectedValue());
        }
        return pools;
    }

    /**
     * Loops until the answer is 32 or 64 after trimming. With no answer an interactive run throws,
     * while a non-interactive run turns it into an empty string that then fails as invalid and
     * throws; any other value throws when non-interactive, or is reported and asked again when
     * interactive.
     */
    private int getWebServerBits( ThinScriptSelection selection )
            throws PssInternalException {
        while (true) {
            String message = "What is the bit level of the apache? [32 / 64]";
            String bits = selection.queryArgument(ARGUMENT_WEB_SERVER_BITS, message);

            if (bits == null) {
                if (selection.isInteractive()) {
                    throw new InfraException(null, "end of input reached before an answer was given");
                }
                bits = "";
            }
            bits = EnhancedString.lower(bits).trim();

            if (bits.equalsIgnoreCase("32")) {
                return 32;
            }
            if (bits.equalsIgnoreCase("64")) {
                return 64;
            }

            if (!selection.isInteractive()) {
                throw new InfraException(null, new StringBuffer().append(
                        "invalid value specified for web-server-bits : ").append(bits).toString());
            }
            notifyUser(new StringBuffer().append("invalid answer: ").append(bits).toString());

        }
    }

    /**
     * An empty or missing answer takes defaultName. Names starting with a dash or containing a
     * backslash are rejected, for example "-x" or "a\b": a non-interactive run throws, while an
     * interactive run prints the reason and asks again.
     */
    private String getInstaceName( ThinScriptSelection selection, String defaultName )
            throws PssInternalException {
        String description = "Enter the instance name in Precise";
        if (defaultName != null) {
            description = new StringBuffer().append(description).append(" ([Enter] for ").append(defaultName).append(
                    ")").toString();
        }

        while (true) {
            String instanceName = selection.queryArgument(ARGUMENT_INSTANCE, description);
            if (new EnhancedString(instanceName).isEmptyOrNull()) {
                instanceName = defaultName;
            }

            if (instanceName.startsWith("-") || instanceName.contains("\\")) {
                String message = new StringBuffer().append("Invalid instance name: ").append(instanceName).toString();
                if (!selection.isInteractive()) {
                    throw new InfraException(null, message);
                }

                notifyUser(message);
                continue;
            }

            return instanceName;
        }
    }

    /**
     * Asks nothing and returns the literal empty string, so the configuration-file line sent to
     * the install script has no value and the printed steps name httpd.conf.
     */
    private String getApacheConfFile( ThinScriptSelection selection )
            throws PssInternalException {
        return "";
    }

    /**
     * Only the three version constants are offered, so getApacheModuleName gets one of the values
     * it maps.
     */
    private String getApacheVersion( ThinScriptSelection selection )
            throws PssInternalException {
        selection.prepareSelection(ARGUMENT_APACHE_VERSION, "Enter the apache version");
        selection.add(APACHE_VERSION_2_0, APACHE_VERSION_2_0);
        selection.add(APACHE_VERSION_2_2, APACHE_VERSION_2_2);
        selection.add(APACHE_VERSION_2_4, APACHE_VERSION_2_4);
        return selection.querySelection();
    }

    /**
     * Looks for ia64 in the lower-cased hardware model reported by GetOs.
     */
    private boolean isItanium( GetOs os )
            throws PssInternalException {
        return os.getOsHardwareModel().toLowerCase().contains("ia64");
    }

    /**
     * Builds prefix + bits suffix + ia64 suffix + .so. Example: 2.2.x, 64 bits, not ia64 gives
     * mod_pssfilter2_2_64.so; 2.0.x, 32 bits on ia64 gives mod_pssfilter2_Itanium.so. A version
     * outside the three constants yields null.
     */
    private String getApacheModuleName( GetOs os, int serverBits, String serverVersion )
            throws PssInternalException {
        String bits = serverBits == 64 ? "_64" : "";
        String itanium = isItanium(os) ? "_Itanium" : "";
        if (serverVersion.equals(APACHE_VERSION_2_0)) {
            return new StringBuffer().append("mod_pssfilter2").append(bits).append(itanium).append(".so").toString();
        }
        if (serverVersion.equals(APACHE_VERSION_2_2)) {
            return new StringBuffer().append("mod_pssfilter2_2").append(bits).append(itanium).append(".so").toString();
        }
        if (serverVersion.equals(APACHE_VERSION_2_4)) {
            return new StringBuffer().append("mod_pssfilter2_4").append(bits).append(itanium).append(".so").toString();
        }
        return null;
    }

    /**
     * Collects the OS details, version, bit level, instance name and application, then records the
     * instance, runs the install script, installs the deploy service and writes the web deploy
     * class file. It finishes by printing the httpd lines the user must add by hand, since nothing
     * here edits the Apache configuration.
     */
    private void addApache( ThinScriptSelection selection )
            throws PssInternalException {
        GetOs os = getOs();

        // Stays 32 on a 32-bit OS; on a 64-bit OS ia64 forces 64 and any other hardware asks the
        // user.
        int serverBits = 32;
        String confFile = getApacheConfFile(selection);
        String serverVersion = getApacheVersion(selection);

        if (os.getBits() == 64) {
            if (isItanium(os)) {
                serverBits = 64;
            } else {
                serverBits = getWebServerBits(selection);
            }
        }

        // get instance name

        String instanceName = getInstaceName(selection, IpUtil.getLocalHostName());

        // query for application
        String application = getApplication(selection, instanceName);

        Parameters parameters = new Parameters();
        parameters.setParameter(PARAMETER_WEB_TYPE, "apache");

        // do the work

        addPermissions();
        // The var files are written before the install script runs, so they are already in place
        // if that script fails.
        updateInstanceFiles(RegisteredProductWeb.TECHNOLOGY_WEB, instanceName, application, parameters);
        runWebInstallScript(instanceName, confFile, serverVersion, os, serverBits);
        installDeployService();

        addThinDeployClass(RegisteredProductWeb.TECHNOLOGY_WEB.getCode().toLowerCase(),
                "com.sydalia.ifweb.Collector.Main");

        // notify the user

        String instanceJsFolder =
                new File(new StringBuffer().append(EnhancedFile.getCurrentFolder()).append("/products/www/instances/")
                        .append(instanceName).append("/veritas_i4t_agents").toString()).getAbsolutePath();
        String instanceBinFolder =
                new File(new StringBuffer().append(EnhancedFile.getCurrentFolder()).append("/products/www/instances/")
                        .append(instanceName).append("/bin").toString()).getAbsolutePath();

        // getApacheConfFile returns the literal "", and identical string literals are the same
        // object in Java, so this reference test holds and the message names httpd.conf.
        String confFileForActionItem = confFile == "" ? "httpd.conf" : confFile;

        String message =
                new StringBuffer().append("\nAdd these lines at the end of ").append(confFileForActionItem).append(
                        " and restart Apache:\n").toString();
        message = new StringBuffer().append(message).append("\n").toString();

        // Apache 2.4 grants access with Require all granted, while the older versions use the
        // Order and Allow directives, so only the directory block differs between the branches.
        if (serverVersion.equalsIgnoreCase(APACHE_VERSION_2_4)) {
            message =
                    new StringBuffer().append(message).append(
                            "# -------------------- Precise instrumentation --------------------\n").toString();
            message =
                    new StringBuffer().append(message).append("Alias /veritas_i4t_agents  \"").append(
                            instanceJsFolder).append("\"\n").toString();
            message = new StringBuffer().append(message).append("<Directory \"").append(instanceJsFolder).append(
                    "\">\n").toString();
            message = new StringBuffer().append(message).append("\tRequire all granted\n").toString();
            message = new StringBuffer().append(message).append("</Directory>\n").toString();
            message = new StringBuffer().append(message).append("\n").toString();
        } else {
            message =
                    new StringBuffer().append(message).append(
                            "# -------------------- Precise instrumentation --------------------\n").toString();
            message =
                    new StringBuffer().append(message).append("Alias /veritas_i4t_agents  \"").append(
                            instanceJsFolder).append("\"\n").toString();
            message = new StringBuffer().append(message).append("<Directory \"").append(instanceJsFolder).append(
                    "\">\n").toString();
            message = new StringBuffer().append(message).append("\tOrder allow,deny\n").toString();
            message = new StringBuffer().append(message).append("\tAllow from all\n").toString();
            message = new StringBuffer().append(message).append("</Directory>\n").toString();
            message = new StringBuffer().append(message).append("\n").toString();

        }
        // The module path is made absolute under the instance bin folder using the name chosen
        // from version, bits and hardware.
        message =
                new StringBuffer().append(message).append("LoadModule pssfilter_module \"").append(
                        new File(instanceBinFolder, getApacheModuleName(os, serverBits, serverVersion))
                                .getAbsolutePath()).append("\"\n").toString();
        message =
                new StringBuffer().append(message).append("PssI3Root \"").append(EnhancedFile.getCurrentFolder())
                        .append("\"\n").toString();
        message = new StringBuffer().append(message).append("PssInstanceName ").append(instanceName).append("\n")
                .toString();
        message = new StringBuffer().append(message).append("PssUseReportingThread 1\n").toString();
        message =
                new StringBuffer().append(message).append(
                        "# -------------------- Precise instrumentation --------------------\n").toString();

        notifyUser(message);
    }

    /**
     * Requires a new enough Windows version and adds folder permissions first. The chosen site is
     * monitored under site.getName(), while the application answer defaults to its real name.
     * After the web install and deploy service, each application pool that belongs to this site
     * gets its own dotnet instance with the same application. The IIS restart is offered last.
     */
    private void addIis( ThinScriptSelection selection )
            throws PssInternalException {
        verifyOs();
        addPermissions();

        // extract IIS site ID and instance name
        HashMap<String, WebSite> sites = detectSites();
        notifyUser("Detected sites:");

        // query for site
        selection.prepareSelection(ARGUMENT_SITE, "Select the site to monitor");
        for (WebSite site : sites.values()) {
            selection.add(site.getRealName(), site.getRealName());
        }
        String siteRealName = selection.querySelection();
        // Sites are keyed by real name, which is also the option key offered above, so the answer
        // looks up the chosen site directly.
        WebSite site = sites.get(siteRealName);

        // query for application
        String application = getApplication(selection, site.getRealName());

        Parameters parameters = new Parameters();
        parameters.setParameter(PARAMETER_WEB_TYPE, "iis");

        // do the work
        updateInstanceFiles(RegisteredProductWeb.TECHNOLOGY_WEB, site.getName(), application, parameters);
        runWebInstallScript(site);
        installDeployService();

        // .NET part of the IIS
        LinkedList<String> pools = detectIisApplicationPools(site.getRealName());

        for (String pool : pools) {
            String instanceName = getDotnetInstanceName(pool);
            runDotNetInstallScript(instanceName, pool, application);
        }

        // restart IIS
        restartIis(selection);
    }

    /**
     * invoke must run before any getter is read, so this helper always returns an invoked
     * instance.
     */
    private GetOs getOs()
            throws PssInternalException {
        GetOs os = new GetOs();
        os.invoke();
        return os;
    }

    /**
     * Reads the OS version from the Java properties; anything below VERSION_VISTA throws with that
     * version in the message.
     */
    private void verifyOs()
            throws PssInternalException {
        OsVersion version = OsVersion.getByJavaProperty();
        if (version.isHigherOrEqual(OsTypeWindows.VERSION_VISTA)) {
            return;
        }
        throw new InfraException(null, new StringBuffer().append("OS version ").append(version).append(
                " not supported for this installation").toString());
    }

    /**
     * The var folder comes from the instance name and the lower-cased technology code. Any
     * uninstalled.ind file there is removed first. application.txt is written only for a non-null
     * application and parameters.xml only for non-null parameters. File names are appended
     * directly, so the folder string is expected to end with a separator.
     */
    private void updateInstanceFiles( TechnologyCode technologyCode, String instanceName, String application,
                                      Parameters parameters )
            throws PssInternalException {
        String suffix = EnhancedString.lower(technologyCode.getCode());
        String varFolder = ThinConsts.getVarFolder(instanceName, suffix);

        new File(new StringBuffer().append(varFolder).append("uninstalled.ind").toString()).delete();

        if (application != null) {
            new EnhancedFile(new StringBuffer().append(varFolder).append("application.txt").toString())
                    .createWithData(application);
        }

        if (parameters != null) {
            parameters.toXmlFile(new StringBuffer().append(varFolder).append("parameters.xml").toString());
        }
    }

    /**
     * No answer with no default throws on an interactive run; an empty answer takes the default.
     * The name must pass EntityApplication.validateName: when it fails, an interactive run prints
     * the error text and asks again, while a non-interactive run wraps the failure and throws.
     */
    private String getApplication( ThinScriptSelection selection, String defaultName )
            throws PssInternalException {
        String description = "Enter the instance application in Precise";
        if (defaultName != null) {
            description = new StringBuffer().append(description).append(" ([Enter] for ").append(defaultName).append(
                    ")").toString();
        }

        while (true) {
            String application = selection.queryArgument(ARGUMENT_APPLICATION, description);
            if (application == null && defaultName == null && selection.isInteractive()) {
                throw new InfraException(null, "end of input reached before an answer was given");
            }
            if (new EnhancedString(application).isEmptyOrNull()) {
                application = defaultName;
            }

            try {
                EntityApplication.validateName(application);
                return application;
            } catch (Exception e) {
                if (selection.isInteractive()) {
                    notifyUser(new StringBuffer().append("Invalid application name: ").append(application).append(
                            ". Error: ").append(PssInternalException.getError(e).getText()).toString());
                    continue;
                }

                throw new InfraException(e, "invalid application");
            }
        }
    }

    /**
     * "yes" runs iisreset and "no" leaves IIS alone; matching ignores case and surrounding spaces.
     * With no answer a non-interactive run gets an empty string, which then fails as invalid and
     * throws. The output of iisreset is not checked.
     */
    private void restartIis( ThinScriptSelection selection )
            throws PssInternalException {
        while (true) {
            String message =
                    "In order for the installation to take effect, the IIS server must be restarted.\n"
                            + "Do you want to restart IIS? [yes (restart IIS) / no (I will restart IIS later)]";
            String resetIis = selection.queryArgument(ARGUMENT_IIS_RESET, message);
            if (resetIis == null) {
                // At the end of input IIS is left as it is, as on a "no".
                resetIis = selection.isInteractive() ? "no" : "";
            }
            resetIis = EnhancedString.lower(resetIis).trim();

            if (resetIis.equalsIgnoreCase("no")) {
                notifyUser("IIS is not restarted, make sure to restart IIS later.");
                return;
            }
            if (resetIis.equalsIgnoreCase("yes")) {
                notifyUser("Restarting IIS");

                runScript("iisreset", null);
                return;
            }

            if (!selection.isInteractive()) {
                throw new InfraException(null, new StringBuffer().append(
                        "invalid value specified for iis-reset : ").append(resetIis).toString());
            }
            notifyUser(new StringBuffer().append("invalid answer: ").append(resetIis).toString());
        }
    }

    /**
     * The instance is named by the lower-cased local host name, and the application has no
     * default. updateOsConfiguration runs before copyOsFiles, so the copied files already carry
     * the host name. The Unix scripts run before the deploy service is installed.
     */
    private void addOs( ThinScriptSelection selection )
            throws PssInternalException {
        String serverName = IpUtil.getLocalHostName();
        serverName = EnhancedString.lower(serverName);

        // query for application
        String application = getApplication(selection, null);

        updateInstanceFiles(RegisteredProductInsight.TECHNOLOGY_OS, serverName, application, null);

        addThinDeployClass(RegisteredProductInsight.TECHNOLOGY_OS.getCode().toLowerCase(),
            "com.sydalia.insight.agents.collector.Main");

        // do the work

        updateOsConfiguration();
        copyOsFiles();
        runOsInstallScript();
        installDeployService();

        notifyUser("add OS done");
    }

    /**
     * Writes the collector class name into ./infra/deploy/<technology>.txt;
     * checkAndRemoveDeployClassFile deletes files from the same folder on uninstall.
     */
    private void addThinDeployClass( String technology, String className )
            throws PssInternalException {
        new EnhancedFile(new StringBuffer().append("./infra/deploy/").append(technology).append(".txt").toString())
            .createWithData(className);
    }

    /**
     * Returns at once off Unix. Both scripts are expected to print nothing, so any non-blank
     * output counts as failure and throws with that output.
     */
    private void runOsInstallScript()
            throws PssInternalException {
        if (!new LocalOsDetails().isUnixMachine()) {
            return;
        }

        if (isOsAdditionalScriptRequired()) {
            // The copy script reads the bin folder path from stdin, while the configure script
            // below takes it as a command-line argument.
            String stdin = "../bin";
            String result = runScript("./products/insight/bin/ia/i3copy_ia.sh", stdin);
            if (result.trim().length() > 0) {
                throw new InfraException(null, new StringBuffer().append("OS copy script failed:\n").append(result)
                        .toString());
            }
        }

        String result = runScript("./products/insight/lib/i3os_configure.sh ../bin", null);
        if (result.trim().length() > 0) {
            throw new InfraException(null,
                    new StringBuffer().append("OS install script failed:\n").append(result).toString());
        }
    }

    /**
     * True for an OS version of 11.31 or higher, or for FactoryOsType.HP on ia64 hardware. The
     * version comes from GetOs, while the type and model come from LocalOsDetails.
     */
    private boolean isOsAdditionalScriptRequired()
            throws PssInternalException {
        GetOs getOs = new GetOs();
        getOs.invoke();

        OsVersion version = getOs.getOsVersion();

        if (version.isHigherOrEqual(new OsVersion("11.31"))) {
            return true;
        }

        LocalOsDetails os = new LocalOsDetails();
        if (os.getOsType().equals(FactoryOsType.HP) && os.getModel().equals("ia64")) {
            return true;
        }

        return false;
    }

    /**
     * Copies the remote folder recursively into products/insight/host/etc; without that folder
     * nothing is copied.
     */
    private void copyOsFiles()
            throws PssInternalException {
        File folder = new File("products/insight/install/remote");
        if (!folder.exists()) {
            return;
        }
        LocalFilesUtility utility = new LocalFilesUtility();

        String toPath = "products/insight/host/etc";
        utility.copyFileRecursive(folder.getPath(), toPath, true, false);
    }

    /**
     * Rewrites every entry listed directly in the remote folder, without going into subfolders; a
     * missing folder or a null listing leaves everything unchanged.
     */
    private void updateOsConfiguration()
            throws PssInternalException {
        File folder = new File("products/insight/install/remote");
        if (!folder.exists()) {
            return;
        }

        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            updateOsConfigurationFile(file.getPath());
        }
    }

    /**
     * Reads the whole file, replaces each ~!hostname~! marker with the local host name and writes
     * the result back over the same path.
     */
    private void updateOsConfigurationFile( String path )
            throws PssInternalException {
        String data = new EnhancedFile(path).getAllData();
        String hostName = IpUtil.getLocalHostName();

        data = new EnhancedString(data).replaceAll("~!hostname~!", hostName);
        new EnhancedFile(path).createWithData(data);
    }

    /**
     * etc/permissions.txt marks that this has already run, and it is checked before the OS, so the
     * grant runs at most once per deployment. On Windows, icacls grants Authenticated Users full
     * control with object and container inheritance on the deployment folder. The marker is
     * written after the command regardless of its output.
     */
    private void addPermissions()
            throws PssInternalException {
        if (new File("etc/permissions.txt").exists()) {
            return;
        }

        if (!new LocalOsDetails().isWindowsMachine()) {
            return;
        }

        notifyUser("Adding permissions. This might take a few minutes, please wait...");
        String commandLine =
                new StringBuffer().append("Icacls.exe \"").append(EnhancedFile.getCurrentFolder()).append(
                        "\" /grant \"Authenticated Users\":(OI)(CI)F").toString();
        runScript(commandLine, null);

        new EnhancedFile("etc/permissions.txt").createWithTimestampData();
    }

    /**
     * Builds the Apache stdin, runs the platform install script and parses its output with
     * Script.parseResult.
     */
    private void runWebInstallScript( String instanceName, String confFile, String serverVersion, GetOs os,
                                      int webServerBits )
            throws PssInternalException {
        StringBuffer stdin = getWebApacheScriptStdin(instanceName, confFile, serverVersion, os, webServerBits);
        notifyUser("Installing Web...");
        String result = runScript(getPlatformScript("products/www/install/psww_install_web"), stdin.toString());
        Script.parseResult(result);
    }

    /**
     * Same as the Apache variant but with the IIS stdin for the chosen site.
     */
    private void runWebInstallScript( WebSite site )
            throws PssInternalException {
        StringBuffer stdin = getWebIisScriptStdin(site, WEB_TYPE_IIS);
        notifyUser("Installing Web...");
        String result = runScript(getPlatformScript("products/www/install/psww_install_web"), stdin.toString());
        Script.parseResult(result);
    }

    /**
     * Passes 0 to the common builder so it writes no web-server-bits line, then adds the Apache
     * lines and its own bits line. Example: 2.2.x at 64 bits ends with server-type Apache,
     * server-version 2.2.x, an empty configuration-file value and web-server-bits 64.
     */
    private StringBuffer getWebApacheScriptStdin( String instanceName, String confFile, String serverVersion, GetOs os,
                                                  int webServerBits )
            throws PssInternalException {
        StringBuffer stdin = getWebScriptStdin(instanceName, os, 0);

        stdin.append("server-type Apache\n");
        stdin.append(new StringBuffer().append("server-version ").append(serverVersion).append("\n").toString());
        stdin.append(new StringBuffer().append("configuration-file ").append(confFile).append("\n").toString());

        stdin.append(new StringBuffer().append("web-server-bits ").append(webServerBits).append("\n").toString());
        return stdin;
    }

    /**
     * Runs GetOs again for each call. The site's real name and id are sent next to the common
     * lines, with an empty configuration-file value. type is not read here.
     */
    private StringBuffer getWebIisScriptStdin( WebSite site, String type )
            throws PssInternalException {
        GetOs os = getOs();

        StringBuffer stdin = getWebScriptStdin(site.getName(), os, 0);

        stdin.append(new StringBuffer().append("real-name ").append(site.getRealName()).append("\n").toString());
        stdin.append("server-type IIS\n");
        stdin.append("server-version 7.x\n");
        stdin.append("configuration-file\n");
        stdin.append(new StringBuffer().append("iis-id ").append(site.getId()).append("\n").toString());
        return stdin;
    }

    /**
     * Emits one key and value per line; keys with nothing to set are sent bare. Example: host srv1
     * and instance shop give cluster-name srv1_shop and doc-root
     * <cwd>/products/www/instances/shop. Both callers pass 0, so the web-server-bits line here is
     * left out.
     */
    private StringBuffer getWebScriptStdin( String instanceName, GetOs os, int webServerBits )
            throws PssInternalException {
        StringBuffer stdin = new StringBuffer();

        stdin.append(new StringBuffer().append("i3root ").append(EnhancedFile.getCurrentFolder()).append("\n")
                .toString());
        stdin.append(new StringBuffer().append("server-name ").append(IpUtil.getLocalHostName()).append("\n")
                .toString());
        stdin.append(new StringBuffer().append("cluster-name ").append(IpUtil.getLocalHostName()).append("_").append(
                instanceName).append("\n").toString());
        stdin.append("is-cluster false\n");
        stdin.append(new StringBuffer().append("instance-name ").append(instanceName).append("\n").toString());
        stdin.append("app-type Web\n");
        stdin.append("app-version\n");
        stdin.append("install-directories\n");
        stdin.append("restart-server 0\n");
        stdin.append("prev-server-side 0\n");
        stdin.append("prev-client-side 0\n");
        stdin.append("prev-manual-inst 0\n");
        stdin.append("prev-dynamic-inst 0\n");
        stdin.append(new StringBuffer().append("doc-root ").append(EnhancedFile.getCurrentFolder()).append(
                "/products/www/instances/").append(instanceName).append("\n").toString());
        stdin.append("server-side 1\n");
        stdin.append("client-side 1\n");
        stdin.append("dynamic-inst 1\n");
        stdin.append("manual-inst 0\n");
        stdin.append(new StringBuffer().append("os-type ").append(os.getOsType()).append("\n").toString());
        stdin.append(new StringBuffer().append("os-flavor ").append(os.getOsFlavor()).append("\n").toString());
        stdin.append(new StringBuffer().append("os-version ").append(os.getOsVersion()).append("\n").toString());
        stdin.append(new StringBuffer().append("os-model ").append(os.getOsHardwareModel()).append("\n").toString());
        stdin.append(new StringBuffer().append("os-bits ").append(os.getBits()).append("\n").toString());

        if (webServerBits != 0) {
            stdin.append(new StringBuffer().append("web-server-bits ").append(webServerBits).append("\n").toString());
        }
        stdin.append(new StringBuffer().append("instance-id ").append(instanceName).append("\n").toString());
        stdin.append("v9-upgrade false\n");
        stdin.append("server-operation none\n");
        stdin.append("instance-admin-mode none\n");
        stdin.append("sslmode 1\n");
        return stdin;
    }

    /**
     * The detect results are read as a sequence: a name ending in value sets the site name, one
     * ending in number sets the id, and one ending in real-name closes a site with the latest two.
     * Example: value Default, number 1, real-name Default Web Site gives the map key Default Web
     * Site. Earlier values carry over when not sent again, the same real name overwrites, and a
     * non-numeric number throws NumberFormatException.
     */
    private HashMap<String, WebSite> detectSites()
            throws PssInternalException {
        // call script
        StringBuffer stdin = new StringBuffer();
        stdin.append(new StringBuffer().append("i3root ").append(EnhancedFile.getCurrentFolder()).append("\n")
                .toString());
        stdin.append("server-type IIS\n");
        stdin.append("server-operation none\n");
        stdin.append("instance-admin-mode none\n");
        String stdout = runScript("products\\www\\install\\psww_detect_iis_instances.bat", stdin.toString());

        // parse result

        LinkedList<ScriptResult> results = Script.parseResult(stdout);

        HashMap<String, WebSite> sites = new HashMap<String, WebSite>();
        String value = null;
        int number = 0;
        String realName = null;
        for (ScriptResult result : results) {
            if (! (result instanceof ScriptResultDetect)) {
                continue;
            }
            ScriptResultDetect detect = (ScriptResultDetect) result;

            if (detect.getDetectedName().endsWith("value")) {
                value = detect.getDetectedValue();
                continue;
            }
            if (detect.getDetectedName().endsWith("number")) {
                number = Integer.parseInt(detect.getDetectedValue());
                continue;
            }
            if (detect.getDetectedName().endsWith("real-name")) {
                realName = detect.getDetectedValue();
                WebSite site = new WebSite(number, value, realName);
                sites.put(realName, site);
            }
        }

        return sites;
    }

    /**
     * A null pool gives IIS; otherwise spaces become dashes, so "My Pool" gives IIS_My-Pool.
     */
    private String getDotnetInstanceName( String poolName ) {
        if (poolName != null) {
            return new StringBuffer().append("IIS_")
                    .append(new EnhancedString(poolName).replaceAll(" ", "-")).toString();
        }
        return "IIS";
    }

    /**
     * The pool name is quoted on the command line so names with spaces stay one argument. The var
     * files are written before the script runs, failure phrases in its output throw, and only then
     * is the instance registered and its id saved.
     */
    private void runDotNetInstallScript( String instanceName, String poolName, String application )
            throws PssInternalException {
        String poolArgument = "";
        if (poolName != null) {
            poolArgument =
                    new StringBuffer().append(" -application-pool-name \"").append(poolName).append("\"").toString();
        }

        String commandLine =
                new StringBuffer().append(
                        "products\\dotnet\\install\\psdn_deploy_add_instance.cmd -type iis -instance-name ").append(
                        instanceName).append(poolArgument).toString();

        updateInstanceFiles(RegisteredProductDotNet.TECHNOLOGY_DOTNET, instanceName, application, null);

        notifyUser("Installing pool...");
        String result = runScript(commandLine, null);
        checkScriptError(result);
        notifyUser("add Microsoft .Net done");

        updateDotNetInstancesXml(instanceName);
    }

    /**
     * Gets the instance id first, which blocks in installAndWait, then sets the id attribute on
     * the first child whose name matches and rewrites the whole file. When no child matches, the
     * file is written back without change.
     */
    private void updateDotNetInstancesXml( String instanceName )
            throws PssInternalException {
        int instanceId = requestDotnetInstance(instanceName);

        Element root = new XmlBuilder(DOTNET_INSTANCES_XML).getRoot();
        for (Element child : XmlUtility.getChildren(root)) {
            String name = XmlUtility.getAttributeMandatory(child, "name");
            if (name.equals(instanceName)) {
                child.setAttribute("id", Integer.toString(instanceId));
                break;
            }
        }

        new XmlPrinter(root).print(DOTNET_INSTANCES_XML);
    }

    /**
     * Throws when installAndWait reports failure; otherwise returns the id the producer was given.
     */
    private int requestDotnetInstance( String instanceName )
            throws PssInternalException {
        InterfaceThinProducer producer =
                FactoryThin.getProducer("DN", EnhancedFile.getCurrentFolder(), instanceName);

        if (!producer.installAndWait()) {
            throw new InfraException(null, "failed to install instance, check var/logs folder");
        }
        return producer.getInstanceId();
    }

    /**
     * Looks for four fixed phrases with a case-sensitive substring search; the short phrase "not
     * found" alone is enough to fail, wherever it appears in the output.
     */
    private void checkScriptError( String result )
            throws InfraException {
        if (result.contains("is not recognized as an internal or external command")
                || result.contains("The system cannot find the path specified")
                || result.contains("deploy script failed")
                || result.contains("not found")) {
            throw new InfraException(null, "script failed, see logs folder for details");
        }
    }

    /**
     * Logs the command with any stdin, runs it, and logs and returns the combined output. The exit
     * status is not looked at here, so each caller decides from the text whether the script
     * failed.
     */
    private String runScript( String commandLine, String stdin )
            throws PssInternalException {
        String message = new StringBuffer().append("running script: ").append(commandLine).toString();

        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
        if (stdin != null) {
            command.setStdin(stdin);
            message = new StringBuffer().append(message).append("\n").append(stdin).toString();
        }

        logProgress(message);

        command.run();
        String result = command.getAllResult();

        logProgress(new StringBuffer().append("output from script is:\n").append(result).toString());

        return result;
    }

    /**
     * Logged at config level, with the message also passed as the single argument.
     */
    private void logProgress( String message ) {
        m_logger.config("1000064", message, new Object[] { message });
    }

    /**
     * On Unix this runs the same start script as startDeployService, while Windows runs the
     * service batch file.
     */
    private void installDeployService()
            throws PssInternalException {
        String result;
        if (new LocalOsDetails().isWindowsMachine()) {
            result = runScript("infra\\bin\\psin_deploy_service.bat", null);
        } else {
            result = runScript("./infra/bin/psin_deploy_start.sh", null);
        }
        checkScriptError(result);
    }

    /**
     * Acts only on Windows and only when the deploy executable exists, so a partly removed folder
     * is skipped without error.
     */
    private void uninstallDeployService()
            throws PssInternalException {
        if (!new LocalOsDetails().isWindowsMachine()) {
            return;
        }

        String deploy = "infra\\bin\\psin_deploy.exe";
        if (!new File(deploy).exists()) {
            return;
        }
        String result = runScript(new StringBuffer().append(deploy).append(" -o uninstall").toString(), null);
        checkScriptError(result);
    }

    /**
     * Throws when the working folder path contains a space; several command lines built here, such
     * as the paths from getPlatformScript, embed that folder without quotes.
     */
    private void sanity()
            throws PssInternalException {
        if (!EnhancedFile.getCurrentFolder().contains(" ")) {
            return;
        }
        throw new InfraException(null, "Redeploy Precise into a folder path without spaces, then run this script again.");
    }

    /**
     * Unlike the other questions, no answer means no rather than an error. "yes" and "no" are
     * matched without regard to case, and any other value throws when non-interactive or is asked
     * again.
     */
    private boolean shouldInstallWeb( ThinScriptSelection selection )
            throws PssInternalException {
        while (true) {
            String message = "Monitor web activity? [yes / no ]";
            String installWeb = selection.queryArgument(ARGUMENT_INSTALL_WEB, message);
            if (installWeb == null) {
                return false;
            }
            installWeb = EnhancedString.lower(installWeb).trim();

            if (installWeb.equalsIgnoreCase("no")) {
                return false;
            }
            if (installWeb.equalsIgnoreCase("yes")) {
                return true;
            }

            if (!selection.isInteractive()) {
                throw new InfraException(null, new StringBuffer().append(
                        "invalid value specified for install-web : ").append(installWeb).toString());
            }
            notifyUser(new StringBuffer().append("invalid answer: ").append(installWeb).toString());
        }
    }

    /**
     * Only prints the agent parameter to remove; no files or services are touched here.
     */
    private void removeJ2ee() {
        String message = "Remove the following parameter from your JVM startup script:\n\n\t";
        message =
                new StringBuffer().append(message).append("-javaagent:").append(EnhancedFile.getCurrentFolder())
                        .append(File.separator).append("products").append(File.separator).append("j2ee").append(
                                File.separator).append("lib").append(File.separator).append("indepthj2ee-agent.jar")
                        .toString();

        notifyUser(message);
    }

    /**
     * Builds numbered manual steps for adding the agent to the JVM, and the websphere variant
     * appends the agent class to the parameter. When web monitoring is wanted it also adds
     * permissions, installs the deploy service and records the web deploy class, and appends the
     * web.xml steps with -js for websphere. actionItemNumber is increased after each step so the
     * numbers stay consecutive. No instance files are written here.
     */
    private void addJ2ee( boolean isWebsphere, ThinScriptSelection selection )
            throws PssInternalException {
        // notify the user
        int actionItemNumber = 1;
        String message =
                new StringBuffer().append(actionItemNumber).append(". Add the following parameter to your JVM startup script:\n\n\t")
                        .toString();
        actionItemNumber++;
        message =
                new StringBuffer().append(message).append("-javaagent:").append(EnhancedFile.getCurrentFolder())
                        .append(File.separator).append("products").append(File.separator).append("j2ee").append(
                                File.separator).append("lib").append(File.separator).append("indepthj2ee-agent.jar")
                        .toString();
        if (isWebsphere) {
            message =
                    new StringBuffer().append(message)
                            .append("=com.sydalia.javaperf.javaagent.agents.IBMJavaAgent")
                            .toString();
        }
        message = new StringBuffer().append(message).append("\n\n").toString();
        message =
                new StringBuffer().append(message).append(actionItemNumber).append(
                        ". Restart the JVM to initiate the instance installation\n\n").toString();
        actionItemNumber++;

        if (shouldInstallWeb(selection)) {
            addPermissions();
            installDeployService();

            addThinDeployClass(RegisteredProductWeb.TECHNOLOGY_WEB.getCode().toLowerCase(),
                "com.sydalia.ifweb.Collector.Main");

            // notify the user

            message =
                    new StringBuffer().append(message).append(actionItemNumber).append(". run ").append(
                            getPlatformScript(new StringBuffer().append(EnhancedFile.getCurrentFolder()).append(
                                    "/products/www/install/psww_web_desc_modify").toString())).append(
                            " -add -replace -ask -s -di -remote -i3root ").append(EnhancedFile.getCurrentFolder())
                            .append(isWebsphere ? " -js" : "").append(" -file <web application>\n\n").toString();
            actionItemNumber++;
            message =
                    new StringBuffer().append(message).append(actionItemNumber).append(
                            ". Redeploy the web applicaton if necessary\n\n").toString();
            actionItemNumber++;
            String name;
            if (new LocalOsDetails().isWindowsMachine()) {
                name = "service";
            } else {
                name = "process";
            }
            message =
                    new StringBuffer().append(message).append(actionItemNumber).append(
                            ". After the JVM is fully started, restart the Precise deploy ").append(name).append(
                            "\n\n").toString();
            actionItemNumber++;
        }

        notifyUser(message);
    }

    /**
     * Output goes only to stdout, so messages passed here are not logged.
     */
    private void notifyUser( String message ) {
        System.out.println(message);
    }
}
