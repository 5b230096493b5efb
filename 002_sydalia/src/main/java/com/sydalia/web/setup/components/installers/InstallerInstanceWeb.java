/*
 * Installs, edits, removes and loads a web server instance by mirroring its setup parameters to
 * registry keys in two folders that WebRegistry resolves: a per-instance folder and a general
 * folder. Each call to copy rebuilds the RegistryParameter fields from the current parameters. It
 * then copies them in the direction its flag gives, and the authentication, SSL and web server
 * type settings decide which keys it touches. registryAdd lays down directories and default
 * property files before copying, and registryEdit reuses it whole. On the database side the
 * instance's cluster is added or removed, and recommendations are added after the base insert.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.ClusterTemplateRegistry;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.RecommendIisDotNetByWeb;
import com.sydalia.infra.setup.core.recommend.RecommendJ2eeByWeb;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.entries.apptier.EntryWebApplicationVersion;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.types.WebApplicationTypeEnum;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

/**
 * The RegistryParameter fields stay null until copy runs initRegistryParameters, so any method
 * that uses them, copyInstrumentationSettings included, must run after copy.
 */
public class InstallerInstanceWeb extends InstallerInstance {

    /**
     * These are paths relative to the general folder; WEB_TYPE, for example, is appended to the
     * general folder path to form the key bound to the web-type parameter.
     */
    public final static String EXTENDED_INFORMATION = "client-side/collect-extended-data";
    public final static String WEB_TYPE = "general/web-server-type";
    public final static String WEB_APPLICATION = "general/application";

    /**
     * Key name written under client-side in the general folder to record whether dynamic
     * instrumentation is installed.
     */
    private final static String CLIENT_SIDE_INDICATION = "ww-dynamic";

    //Parameters
    private RegistryParameter m_instanceName;
    // general
    private RegistryParameter m_webServerType;
    private RegistryParameter m_webServerVersion;
    private RegistryParameter m_realName;
    /**
     * Shares the general/real-name key with m_realName but is bound to the instance-name
     * parameter, so empty configurations and non-IIS servers store the instance name as the real
     * name.
     */
    private RegistryParameter m_realNameFromInstanceName;
    private RegistryParameter m_iisInstanceNumber;
    private RegistryParameter m_webApplicationType;
    private RegistryParameter m_webApplicationVersion;
    private RegistryParameter m_apacheConfigurationFile;
    private RegistryParameter m_configurationFile;
    private RegistryParameter m_webServerBits;
    // connection params
    private RegistryParameter m_webSiteName;
    private RegistryParameterBoolean m_useSsl;
    private RegistryParameter m_cipherList;
    private RegistryParameterBoolean m_useClientCertificate;
    private RegistryParameter m_clientCertificatePath;
    private RegistryParameterEncrypted m_clientCertificatePassword;
    private RegistryParameter m_clientCertificateKeyPath;
    private RegistryParameterBoolean m_useUserAuthentication;
    private RegistryParameter m_user;
    private RegistryParameterEncrypted m_password;
    private RegistryParameter m_domain;
    private RegistryParameter m_method;

    /**
     * A complex parameter covering the whole network folder of the instance path rather than a
     * single key.
     */
    private RegistryParameterComplex m_ports;
    // client side
    private RegistryParameter m_collectExtendedData;

    public InstallerInstanceWeb(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * Both folder paths are read from the current parameters, so calling this again after the
     * parameters change rebuilds every field against the new paths.
     */
    private void initRegistryParameters() throws PssInternalException {
        initInstanceParameters();
        initClusterParameters();
    }

    private void initClusterParameters() throws PssInternalException {
        // Every key built here sits under the general folder, which registryRemove deletes only
        // for the last cluster instance.
        String folderPath = new WebRegistry(getParameters()).getPathGeneral(true);
        m_webServerType = new RegistryParameter("web-type", folderPath + WEB_TYPE);
        m_webServerVersion = new RegistryParameter("web-server-version", folderPath + "general/web-server-version");
        m_webApplicationType = new RegistryParameter("web-application-used", folderPath + WEB_APPLICATION);
        m_webApplicationVersion = new RegistryParameter("web-application-used-version", folderPath + "general/application-version");
        m_apacheConfigurationFile = new RegistryParameter("web-apache-configuration-file", folderPath + "general/apache-conf-file");
        m_configurationFile = new RegistryParameter("web-configuration-file", folderPath + "general/configuration-file");
        m_webServerBits = new RegistryParameter("web-server-bits", folderPath + "general/web-server-bits");
        m_webSiteName = new RegistryParameter("web-site-name", folderPath + "/general/connection-params/site-name");
        m_useSsl = new RegistryParameterBoolean("web-use-special-ssl-configuration", folderPath + "general/connection-params/ssl/use-ssl");
        m_cipherList = new RegistryParameter("web-special-ssl-ciphers", folderPath + "general/connection-params/ssl/cipher-list");
        m_useClientCertificate = new RegistryParameterBoolean("web-ssl-use-client-certification", folderPath +
                "general/connection-params/ssl/use-client-certificate");
        m_clientCertificatePath = new RegistryParameter("web-ssl-client-certification-path", folderPath +
                "general/connection-params/ssl/client-certificate/path");
        m_clientCertificatePassword = new RegistryParameterEncrypted("web-ssl-client-certification-encrypted-password", folderPath +
                "general/connection-params/ssl/client-certificate/password", false);
        m_clientCertificateKeyPath = new RegistryParameter("web-ssl-client-certification-key-path", folderPath +
                "general/connection-params/ssl/client-certificate/key-path");
        m_useUserAuthentication = new RegistryParameterBoolean("web-server-uses-authentication", folderPath +
                "general/connection-params/user-authentication/use-user-authentication");
        m_user = new RegistryParameter("web-server-i3-user-name", folderPath +
                "general/connection-params/user-authentication/user");
        m_password = new RegistryParameterEncrypted("web-server-i3-encrypted-password", folderPath +
                "general/connection-params/user-authentication/password", false);
        m_domain = new RegistryParameter("web-server-domain", folderPath +
                "general/connection-params/user-authentication/domain");
        m_method = new RegistryParameter("web-server-method", folderPath +
                "general/connection-params/user-authentication/method");
        //client side
        m_collectExtendedData = new RegistryParameter("web-detected-collect-extended-information", folderPath + "client-side/collect-extended-data");

    }

    private void initInstanceParameters() throws PssInternalException {
        // Every key built here sits under the per-instance folder, which registryRemove always
        // deletes.
        String folderPath = new WebRegistry(getParameters()).getPathInstance(true);
        m_instanceName = new RegistryParameter("instance-name", folderPath + "general/instance-name");
        m_ports = new RegistryParameterComplex("web-ports", folderPath + "network");
        m_realNameFromInstanceName = new RegistryParameter("instance-name", folderPath + "general/real-name");
        m_realName = new RegistryParameter("web-real-name", folderPath + "general/real-name");
        m_iisInstanceNumber = new RegistryParameter("web-iis-instance-number", folderPath + "general/iis-instance-number");

    }

    /**
     * Directories and default property files are written first and the parameter values
     * afterwards, so values from the parameters are written last over the defaults. Edit mode runs
     * this same sequence.
     */
    @Override
    protected void registryAdd() throws PssInternalException {
        DbProxy proxy = getSetupProcess().getProxy();

        // Server
        String path = InstallerInstanceWeb.getServerRegistryPath(getParameters());
        RegistryWrapper.createDir(path, getSetupProcess());
        new RegistryDefaultFile("/ww/server-properties.xml").setToRegistry(path, proxy);

        WebRegistry registry = new WebRegistry(getParameters());
        path = registry.getPathInstance(true);
        RegistryWrapper.createDir(path, getSetupProcess());

        path = registry.getPathGeneral(true);
        RegistryWrapper.createDir(path, getSetupProcess());
        new RegistryDefaultFile("/ww/instance-properties.xml").setToRegistry(path, proxy);

        // copy has to run before copyInstrumentationSettings because copy is what creates
        // m_collectExtendedData.
        copy(true, null);
        handleGeneric();
        copyInstrumentationSettings(path, true);

        RegistryWrapper.setValue(path + "/general/modify-inst", false, getSetupProcess());
        // The cluster template is saved for the web technology under the cluster-name parameter,
        // then the instance and general folders are pushed to the proxy by path.
        String clusterName = getParameters().getParameterValue("cluster-name", true);
        final ClusterTemplateRegistry clusterTemplateRegistry = new ClusterTemplateRegistry(RegisteredProductWeb.TECHNOLOGY_WEB,
                clusterName,
                proxy);
        clusterTemplateRegistry.save(getParameters());
        QuickRegistryFileSync.syncFileToProxyByPath(registry.getPathInstance(true), proxy.getId(), false);
        QuickRegistryFileSync.syncFileToProxyByPath(registry.getPathGeneral(true), proxy.getId(), false);
    }

    /**
     * When dynamic instrumentation is enabled, an install writes that parameter's value at
     * client-side/ww-dynamic, and collect-extended-data is copied in the given direction. When it
     * is disabled, ww-dynamic is set to false in both directions, and a load also forces
     * web-detected-collect-extended-information to false. The setup process must be a
     * SetupProcessTierWeb, or the cast throws ClassCastException.
     */
    private void copyInstrumentationSettings(String registryPath, boolean isInstall) throws PssInternalException {
        final SetupProcessTierWeb setupProcessTierWeb = (SetupProcessTierWeb) getSetupProcess();
        Parameters parameters = setupProcessTierWeb.getParameters();
        String path = registryPath + "/client-side";
        if (parameters.getParameterValueAsBoolean("install-dynamic-instrumentation", true)) {
            if (isInstall) {
                RegistryWrapper.setValue(path + "/" + CLIENT_SIDE_INDICATION, parameters.getParameterValue("install-dynamic-instrumentation", true), setupProcessTierWeb);
            }
            m_collectExtendedData.copy(getSetupProcess(), isInstall);
        } else {
            RegistryWrapper.setValue(path + "/" + CLIENT_SIDE_INDICATION, false, setupProcessTierWeb);
            if (!isInstall) {
                parameters.setParameter("web-detected-collect-extended-information", false);
            }
        }
    }

    /**
     * The instance folder is always deleted; the general folder is deleted only when
     * SetupProcessTierWithCluster reports this is the last instance.
     */
    @Override
    protected void registryRemove() throws PssInternalException {
        WebRegistry registry = new WebRegistry(getParameters());
        RegistryWrapper.delete(registry.getPathInstance(false), getSetupProcess());
        if (new SetupProcessTierWithCluster(getSetupProcess()).isLastInstance()) {
            RegistryWrapper.delete(registry.getPathGeneral(false), getSetupProcess());
        }
    }

    /**
     * An edit reruns the full add, recreating directories and defaults; handleGeneric writes only
     * in INSTALL mode.
     */
    @Override
    protected void registryEdit() throws PssInternalException {
        registryAdd();
    }

    /**
     * The reverse of registryAdd: copy runs with toRegistry false and passes loadPasswords to the
     * two encrypted parameters. The instrumentation settings are then handled against the general
     * folder.
     */
    @Override
    public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException {
        copy(false, loadPasswords);
        WebRegistry registry = new WebRegistry(getParameters());
        String folderPath = registry.getPathGeneral(true);
        copyInstrumentationSettings(folderPath, false);
    }

    /**
     * Only on installation: writes the "web-detected-generic" path/value pairs to the registry.
     */
    private void handleGeneric() throws PssInternalException {
        if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
            return;
        }
        DbProxy proxy = getSetupProcess().getProxy();
        // The cast requires a ComplexParameter. Each sub-parameter carries its own path and value,
        // written straight to the proxy, so an empty list writes nothing.
        ComplexParameter parameter = (ComplexParameter) getParameters().getParameter("web-detected-generic", true);

        for (ComplexSubParameter genericParameter : parameter.getSubParameters()) {
            String path = genericParameter.getAttributeValue("path", true);
            String value = genericParameter.getAttributeValue("value", true);
            QuickRegistry.setValue(path, value, proxy);
        }
    }

    /**
     * toRegistry sets the direction for every parameter, and loadPasswords goes only to the two
     * encrypted ones.
     */
    private void copy(boolean toRegistry, LoadPasswords loadPasswords) throws PssInternalException {
        initRegistryParameters();
        // These flags are copied before they are read below, so on a load the checks see the
        // values just copied.
        m_webServerType.copy(getSetupProcess(), toRegistry);
        m_webSiteName.copy(getSetupProcess(), toRegistry);
        m_useUserAuthentication.copy(getSetupProcess(), toRegistry);
        m_useClientCertificate.copy(getSetupProcess(), toRegistry);
        m_useSsl.copy(getSetupProcess(), toRegistry);

        Parameters parameters = getSetupProcess().getParameters();
        // User, password, domain and method are copied only when authentication is on; when it is
        // off, those keys are neither written nor loaded.
        if (parameters.getParameterValueAsBoolean("web-server-uses-authentication", true)) {
            m_user.copy(getSetupProcess(), toRegistry);
            m_password.copy(getSetupProcess(), toRegistry, loadPasswords);
            m_domain.copy(getSetupProcess(), toRegistry);
            m_method.copy(getSetupProcess(), toRegistry);

        }
        // The client certificate keys sit inside the SSL check, so both flags must be true before
        // they are copied.
        if (parameters.getParameterValueAsBoolean("web-use-special-ssl-configuration", true)) {
            m_cipherList.copy(getSetupProcess(), toRegistry);
            if (parameters.getParameterValueAsBoolean("web-ssl-use-client-certification", true)) {
                m_clientCertificatePath.copy(getSetupProcess(), toRegistry);
                m_clientCertificatePassword.copy(getSetupProcess(), toRegistry, loadPasswords);
                m_clientCertificateKeyPath.copy(getSetupProcess(), toRegistry);
            }

        }

        // These are the type-specific keys. For IIS, the real name and IIS instance number are
        // copied. For ORACLE_AS, the non-IIS branch copies the real name from the instance name
        // plus the configuration file, and the apache configuration file is added after that.
        final WebServerTypeCode webServerTypeCode = WebServerTypeCode.produce(getParameters());
        if (webServerTypeCode.isEmptyConfiguration()) {
            // With an empty configuration the real name is taken from the instance name
            m_realNameFromInstanceName.copy(getSetupProcess(), toRegistry);

        } else {
            m_webServerVersion.copy(getSetupProcess(), toRegistry);
            m_webApplicationType.copy(getSetupProcess(), toRegistry);
            if (EntryWebApplicationVersion.isEnabled(getSetupProcess().getParameters())) {
                m_webApplicationVersion.copy(getSetupProcess(), toRegistry);
            } else {
                m_webApplicationVersion.setValue("");
                m_webApplicationVersion.setToRegistry(getSetupProcess().getProxy());
            }

            if (WebServerTypeCode.APACHE.equals(webServerTypeCode) || WebServerTypeCode.IPLANET.equals(webServerTypeCode)) {
                m_webServerBits.copy(getSetupProcess(), toRegistry);
            }

            if (WebServerTypeCode.IIS.equals(webServerTypeCode)) {
                m_realName.copy(getSetupProcess(), toRegistry);
                m_iisInstanceNumber.copy(getSetupProcess(), toRegistry);
            } else {
                m_realNameFromInstanceName.copy(getSetupProcess(), toRegistry);
                m_configurationFile.copy(getSetupProcess(), toRegistry);
            }
            if (WebServerTypeCode.ORACLE_AS.equals(webServerTypeCode)) {
                m_apacheConfigurationFile.copy(getSetupProcess(), toRegistry);
            }
        }

        // Instance name and ports are copied for every server type, empty configuration included.
        m_instanceName.copy(getSetupProcess(), toRegistry);
        m_ports.copy(getSetupProcess(), toRegistry);
    }

    /**
     * Example: machine name host1 gives /registry/instances/www/host1/settings/, trailing slash
     * included.
     */
    private static String getServerRegistryPath(Parameters parameters) throws PssInternalException {
        String machineName = parameters.getParameterValue("collector-server-machine-name", true);
        return "/registry/instances/www/" + machineName + "/settings/";
    }

    /**
     * The SAP_WAS_J2EE web type maps to the SAP code whatever the application. Otherwise
     * PeopleSoft, Siebel and OA applications map to PST, SBL and OAP, and anything else keeps the
     * WEB code.
     */
    @Override
    protected String getApplicationCode() throws PssInternalException {
        String applicationCode = ApplicationCode.WEB.getCode();
        String webType = getSetupProcess().getParameters().getParameterValue("web-type", true);

        if (WebServerTypeCode.SAP_WAS_J2EE.equals(webType)) {
            applicationCode = ApplicationCode.SAP.getCode();
        } else {
            String applicationType = getSetupProcess().getParameters().getParameterValue("web-application-used", true);
            if (WebApplicationTypeEnum.PEOPLESOFT.equals(applicationType)) {
                applicationCode = ApplicationCode.PST.getCode();
            } else if (WebApplicationTypeEnum.SIEBEL.equals(applicationType)) {
                applicationCode = ApplicationCode.SBL.getCode();
            } else if (WebApplicationTypeEnum.OA.equals(applicationType)) {
                applicationCode = ApplicationCode.OAP.getCode();
            }
        }
        return applicationCode;
    }

    /**
     * The vendor reported is the raw web-type parameter value.
     */
    @Override
    protected String getInstanceVendor() throws PssInternalException {
        String webServerType = getSetupProcess().getParameters().getParameterValue("web-type", true);
        return webServerType;
    }

    /**
     * In INSTALL mode only, a cluster row is added to the database and attached to the entity;
     * other modes return the base entity unchanged.
     */
    @Override
    protected EntityInstance getEntityInstance() throws PssInternalException {
        EntityInstance ret = super.getEntityInstance();
        if (getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
            SetupProcessTierWithCluster installer = new SetupProcessTierWithCluster(getSetupProcess());
            DbCluster cluster = installer.dbAddCluster();
            ret.setCluster(cluster);
        }
        return ret;
    }

    /**
     * The cluster is removed before the base instance removal runs.
     */
    @Override
    protected void dbRemove() throws PssInternalException {
        new SetupProcessTierWithCluster(getSetupProcess()).dbRemoveCluster();
        super.dbRemove();
    }

    /**
     * The IIS .NET and J2EE recommendations are added only after the base insert has returned the
     * instance.
     */
    @Override
    protected DbInstance dbAdd() throws PssInternalException {
        final DbInstance dbInstance = super.dbAdd();
        new RecommendIisDotNetByWeb(getSetupProcess()).add();
        new RecommendJ2eeByWeb(getSetupProcess()).add();
        return dbInstance;
    }
}
