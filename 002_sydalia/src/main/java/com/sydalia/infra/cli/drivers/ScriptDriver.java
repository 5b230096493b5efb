/*
 * Base class for command-line drivers. Subclasses implement doWork. setArguments registers each
 * driver's valid argument names, normalizes the supplied arguments, and then authenticates the
 * caller and checks one permission on one resource. That last step runs only when the i3fp.xml
 * config file is present and non-empty and PmdbManager reports ready. The user id, whether found
 * during authentication or set beforehand through the bypass setter, is cached in m_userId and
 * reused by getUserId and getUserManager. Helpers choose default output paths, report action items
 * either to the screen or as text for automatic runs, send a version-check request, and stop the
 * run when the CLI and main server versions differ.
 */
package com.sydalia.infra.cli.drivers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

import org.jdom.Element;

public abstract class ScriptDriver {

    //	Arguments
    private Arguments m_arguments;
    /**
     * Filled only by getUserId when it looks the user up by name; it then holds the arguments
     * merged with any parameters-file values.
     */
    private Parameters m_parameters = null;
    /**
     * Null until resolved. Once set, whether by the bypass setter, by authentication or by
     * getUserId, it is never recomputed.
     */
    private Integer m_userId = null;
    /**
     * When true, authentication skips the name and password login and builds the permissions
     * manager straight from m_userId.
     */
    private boolean m_userIdWasSetForAuthenticationBypass = false;
    /**
     * Stays null unless actionItemsReport ran in auto mode with at least one item; it then holds
     * one text block per item.
     */
    private String m_outputForAutomaticRun = null;
    /**
     * Set only when getOutputFile falls back to a generated path, so that informOnFile can tell
     * the user where the output went.
     */
    private String m_fileInform = null;

    /**
     * Implemented by each concrete driver to perform its command.
     */
    public abstract void doWork() throws PssInternalException;

    /**
     * Set the arguments and prepare for running.
     *
     * @param arguments
     * @throws PssInternalException
     */
    public final void setArguments(Arguments arguments) throws PssInternalException {
        // Stored first because addValidArguments and the authentication steps read it back through
        // getArguments.
        m_arguments = arguments;
        addValidArguments();    //	Calls the particular driver's list first
        // Normalizing comes after registration because it works from the full list of valid names,
        // which the subclasses build up through their super calls.
        arguments.fixArgumentsByValidArguments();

        //	If authentication is required, do so.
        //	Don't authenticate if I3FP is not installed on this machine or the PMDB is not ready.
        if (!isI3fpInstalled())
            return;

        PmdbManager manager = PmdbManager.getInstance();
        if (!manager.isReady())
            return;

        // Authentication runs if either flag is true. A driver that turns off only the permission
        // check still has its user logged in and its id recorded.
        if (isPermissionsCheckRequired() || isAuthenticationRequired())
            authenticateAndCheckPermissions();
    }

    /**
     * Return <b>true</b> to skip the check that the CLI version matches the main server version.
     * Note that the Permission set for the driver must still provide relevant execute permissions
     * and overriding this method does not alter that.
     *
     * @throws PssInternalException
     */
    protected boolean isPreviousVersionAllowed() throws PssInternalException {
        return false;
    }

    /**
     * Whether the user's permissions on the required resource are verified.
     */
    protected boolean isPermissionsCheckRequired() throws PssInternalException {
        return true;
    }

    protected boolean isAuthenticationRequired() throws PssInternalException {
        return true;
    }

    /**
     * What permission are required by this running driver.
     */
    protected Permission getRequiredPermission() throws PssInternalException {
        return UserPermissionsManager.ADMINISTRATE_EXECUTE;
    }

    /**
     * On what resource are the permission required.
     */
    protected Resource<?> getRequiredResource() throws PssInternalException {
        return ResourceTypeTechnology.getInstance().getResourceById("IN");
    }

    /**
     * Hook for subclasses to register argument names. The shown overrides add their own names and
     * then call super, so the names from every level accumulate.
     */
    protected void addValidArguments() throws PssInternalException {
    }

    /*
     * Use with caution...
     */
    public void setUserIdFroAuthenticationBypass(int userId) {
        // The flag marks this id so authentication uses it directly instead of a password, and the
        // instance method never replaces it.
        m_userId = userId;
        m_userIdWasSetForAuthenticationBypass = true;
    }

    /**
     * Up means the config file exists and is non-empty, the communication verifier reports up, and
     * main startup has finished initializing; the checks stop at the first one that fails.
     */
    protected boolean isI3fpUp() throws PssInternalException {

        //	Not up if I3FP is not installed on this machine
        if (!isI3fpInstalled())
            return false;

        return isFocalStarted();
    }

    private boolean isI3fpInstalled() throws PssInternalException {
        // Installation is judged only by i3fp.xml under the communication config path existing
        // with a non-zero length, so an empty file counts as not installed.
        File siteConfig = new File(CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml");
        return (siteConfig.exists() && siteConfig.length() > 0);
    }

    private boolean isFocalStarted() throws PssInternalException {
        if (!new CommunicationVerifier().isI3fpUp())
            return false;

        if (!MainStartup.isMainInitialized())
            return false;

        return true;
    }

    public Arguments getArguments() {
        return m_arguments;
    }

    /**
     * A subclass returns false to build parameters from the raw arguments alone, without merging a
     * parameters file.
     */
    protected boolean isNewFormatParametersFile() {
        return true;
    }

    //	Permissions check
    public void authenticateAndCheckPermissions() throws PssInternalException {
        // Registers the authentication argument names and normalizes again, since setArguments
        // normalized before these names were known.
        Arguments arguments = getArguments();
        arguments.addAuthenticationArguments();
        arguments.fixArgumentsByValidArguments();

        Permission permission = getRequiredPermission();
        Resource<?> resource = getRequiredResource();

        // A bypass id is passed on only when its flag is set; otherwise null forces a login by
        // user name and password.
        Integer userId = null;
        if (m_userIdWasSetForAuthenticationBypass)
            userId = m_userId;

        Integer returnedUserId = authenticateAndCheckPermissions(
                arguments, permission, resource, userId, isNewFormatParametersFile(), isPermissionsCheckRequired()
        );

        // On the bypass path the static method returns null, so the bypass id is kept; otherwise
        // the authenticated user's id is stored.
        if (m_userId == null) m_userId = returnedUserId;
    }

    protected int getUserId() throws PssInternalException {
        // Resolved lazily. If the manager is ready, the user named by the required i3-user
        // parameter is loaded by name and its key is cached.
        if (m_userId == null) {
            PmdbManager manager = PmdbManager.getInstance();
            if (manager.isReady()) {
                m_parameters = getAllArgumentsAsParameters(
                        getArguments(), isNewFormatParametersFile());

                String userName = m_parameters.getParameterValue("i3-user", true);
                User user = Users.loadUserByName(userName, true);
                m_userId = user.getKey();
            } else {
                //	Default user when the PMDB is not ready
                m_userId = Integer.valueOf(500);
            }
        }
        return m_userId;
    }

    protected UserPermissionsManager getUserManager() throws PssInternalException {
        // Each call builds a new permissions manager for the resolved user id.
        return (new UserPermissionsManager(getUserId()));
    }

    private static Parameters getAllArgumentsAsParameters(
            Arguments arguments, boolean isNewFormatParametersFile
    ) throws PssInternalException {
        // Starts from the raw arguments. For new-format drivers, the values from getParameters,
        // which merge any parameters file with the CLI parameters, are then set on top.
        Parameters parameters = arguments.toParameters();
        if (isNewFormatParametersFile)
            parameters.setParameters(getParameters(arguments));

        return parameters;
    }

    public static Integer authenticateAndCheckPermissions(
            Arguments arguments, Permission permission, Resource<?> resource, Integer userId,
            boolean isNewFormatParametersFile, boolean checkPermissions
    ) throws PssInternalException {

        Integer userIdToReturn = null;
        // i3UserName stays empty on the bypass path, so an error reported from there carries an
        // empty user name.
        Parameters parameters = getAllArgumentsAsParameters(arguments, isNewFormatParametersFile);
        String i3UserName = "";

        //	Connect & verify
        //	userId can be used to circumvent authentication when the CLI is used as part of the security mechanism
        try {
            UserPermissionsManager userPermissionsManager;
            // A non-null userId means the caller already identified the user, so no password is
            // read and null is returned.
            if (userId != null && !userId.equals("")) {
                userPermissionsManager = new UserPermissionsManager(userId.intValue());
            } else {
                i3UserName = parameters.getParameterValue("i3-user", true);
                //	Get the password we'll use, as encrypted
                String i3password = getPassword(parameters);

                //	Connect & verify
                userPermissionsManager = new UserPermissionsManager(i3UserName, i3password);
                // Returned so that the instance method can cache the authenticated user's id.
                userIdToReturn = userPermissionsManager.getUserId();
            }
            // verifyPermission takes an array of permissions; only the single required one is
            // passed.
            if (checkPermissions)
                userPermissionsManager.verifyPermission(
                        resource.getType(), resource.getKeyValue(), new Permission[]{permission}
                );
        } catch (PssInternalException e) {
            // The handler always throws, so after any login or permission failure this method ends
            // with an InfraException instead of returning.
            handleAuthenticateAndPermissionError(i3UserName, e);
        }
        return userIdToReturn;
    }

    public static void handleAuthenticateAndPermissionError(String i3UserName, PssInternalException e) throws PssInternalException {
        //	If authentication failed, explain which arguments to use
        if (e.getInternalData("authentication-failed") != null
                && e.getInternalData("authentication-failed").equals("true")) {
            InfraException cliException = new InfraException(null, "authentication failed");
            cliException.setErrorNumber(11416);
            cliException.setParameter("user-name", i3UserName);
            cliException.setParameter(
                    "argument-i3-encrypt-password",
                    "i3-encrypted-password"
            );
            cliException.setParameter(
                    "argument-i3-clear-password",
                    "i3-clear-password"
            );

            throw cliException;
        } else {
            throw new InfraException(e, "failed authenticating user, please refer to the log files for more details.");
        }
    }

    private static String getPassword(Parameters parameters) throws PssInternalException {
        String i3password;
        try {
            String i3EncryptPassword = "i3-encrypted-password";
            // Reads the encrypted-password argument and gets the password back in encrypted form.
            // An InfraException from that lookup is replaced with a message naming both accepted
            // arguments.
            i3password = parameters.getPasswordParameterValueAsEncrypted(i3EncryptPassword, true);
        } catch (InfraException e) {
            throw new InfraException(
                    null,
                    "argument (-i3-encrypted-password) or (-i3-clear-password) must be provided");
        }
        return i3password;
    }

    protected String getOutputFile(String prefix) throws PssInternalException {
        return getOutputFile(prefix, ".xml", false);
    }

    /**
     * An explicit output-folder or output-file argument wins. Otherwise a path is built from the
     * prefix and a timestamp: prefix action_items with a file gives
     * infra/cli2/output/action_items_ plus the time plus .xml, and a folder gets no extension.
     */
    protected String getOutputFile(String prefix, String extension, boolean isFolder) throws PssInternalException {
        String parameterName;
        if (isFolder)
            parameterName = "output-folder";
        else
            parameterName = "output-file";

        String outputFile = getArguments().getArgument(parameterName, false);

        if (outputFile == null) {
            outputFile = "infra/cli2/output/" + prefix + "_" + (new EnhancedTime()).getTimeForFileName();
            if (!isFolder)
                outputFile = outputFile + extension;
            // Only a generated path is announced; a path the user supplied leaves m_fileInform
            // unset.
            m_fileInform = "output saved to " + outputFile;
        }

        return outputFile;
    }

    public void informOnFile() {
        if (m_fileInform != null)
            CliLogger.infoToScreen(m_fileInform);
    }

    public static Parameters getParameters(Arguments arguments) throws PssInternalException {
        // The parameters file is optional. Without it an empty Parameters is used, and in both
        // cases the CLI parameters are set onto it afterwards.
        String parametersFile = arguments.getArgument("parametersfile", false);
        Parameters setupParameters = new Parameters();
        if (parametersFile != null)
            setupParameters = ParametersXml.produce(parametersFile);

        setupParameters.setParameters((new CliParameters(arguments)).toParameters());
        return setupParameters;
    }

    public void actionItemsReport(ActionItems items) throws PssInternalException {
        // An empty list reports nothing and leaves m_outputForAutomaticRun null.
        if (items.getSize() == 0)
            return;

        if (getArguments().getArgumentAsBooleanWithDefault("internal-action-items-auto-mode", false)) {
            // Items are reloaded before formatting, and each one adds three lines. Two items with
            // ids 4 and 9 give +DETECTED, +NAME added-action-item, +VALUE 4, then the same block
            // ending with +VALUE 9.
            items = items.reload();
            m_outputForAutomaticRun = "";
            for (ActionItem item : items.getItems()) {
                String itemResult =
                        "+DETECTED" + "\n" +
                                "+NAME added-action-item" + "\n" +
                                "+VALUE " + item.getId() + "\n";

                m_outputForAutomaticRun += itemResult;
            }
        } else {
            // In interactive mode the driver only logs that action items were issued.
            CliLogger.infoActionItemsWereIssued();
        }
    }

    public String getOutputForAutomaticRun() {
        return m_outputForAutomaticRun;
    }

    public void sendCheckVersion(String action) throws PssInternalException {
        // a request by product alias may not leave from a thread marked as the main's (the CLI's
        // own, or the listener's in-cli-handler): the indication is cleared for it, then restored (on a failure too, as AnalyzerConnectProductFocal does)
        boolean isMain = MainThread.isMainThread();
        Requestor requestor;
        try {
            MainThread.setMainThread(false);
            requestor = new Requestor("in-server-security-handler", "/product_n_code/IN/FP");
        } finally {
            MainThread.setMainThread(isMain);
        }
        // The request body is a dummy root holding the local server name, the given action and a
        // fixed version string, sent as a check-cli request.
        Element data = new Element("dummy");
        data.addContent((new Element("server")).setText((new SiteConfigParms()).getLocalName()));
        data.addContent((new Element("action")).setText(action));
        data.addContent((new Element("version")).setText("9.6.3.000"));
        requestor.addRequest("check-cli", data);
    }

    public void checkAllowedByScriptAndVersion(UpdateVersion cliVersion, DbServer dbServer) throws PssInternalException {
        //	Check if previous/newer version is allowed
        if (isPreviousVersionAllowed())
            return;

        //	Check if version is valid
        UpdateVersion mainVersion = UpdatesCache.getServersVersions(false).getMainServerVersion();
        // Exact equality is required, so any older or newer main server version falls through to
        // the action item and the error.
        if (mainVersion.equals(cliVersion)) {
            return;
        }

        //	Issue an action item
        UiMessage message = new UiMessage(17761, "upgrade server and CLI");
        message.setParameter("server", dbServer.getName());
        message.setParameter("cli-version", cliVersion.toString());
        message.setParameter("main-version", mainVersion.toString());
        // The action item is attached to the infrastructure installation registered for the given
        // server and is added before the error is thrown, so both are issued for one mismatch.
        DbInstallation infra = RegisteredProductInfrastructure.getInfraInstallation(dbServer, false, true);
        ActionItem item = new ActionItem(
                infra,
                null,
                ActionItemOrigin.INSTALL,
                null,
                message,
                null
        );
        item.add();

        //	Report to the user
        InfraException e = new InfraException(17760, "upgrade server and CLI");
        e.setParameter("server", dbServer.getName());
        e.setParameter("cli-version", cliVersion.toString());
        e.setParameter("main-version", mainVersion.toString());
        throw e;
    }
}
