package com.sydalia.infra.update.core;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.filter.UpdateFilterAgent;
import com.sydalia.infra.update.core.filter.UpdateFilterRoot;
import com.sydalia.infra.update.core.install.UpdateClassStandard;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstallerPredefined;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;

/**
 * Collects the properties of an update and writes its manifest and resources.
 */
public class UpdateGenerator
{
    private UpdateId            m_updateId;
    private boolean             m_isAutoSelect;
    private boolean             m_isAutoStaging;
    private boolean             m_isBlockAttach;
    private boolean             m_isRollbackSupport;
    private Long                m_restartTimeout;
    private UpdatesIds          m_collides;
    private UpdatesIds          m_cumulativeFor;
    private UpdatesIds          m_cumulativeIn;
    private UpdateFilterRoot    m_filter;
    private UpdatePrerequisites m_prerequisites;
    private UpdateVersions      m_versions;
    private UpdateVersions      m_versionsIgnored;
    private UpdateInstaller     m_installer;
    private UpdatePackages      m_packages;
    private String              m_dynamicDependSql;

    private ProductCode m_productCode;
    private InstallationCode m_installationCode;

    /**
     * Cached class of the standard installer
     */
    static private Class            classUpdateClassStandard;

    /**
     * Creates a generator for the main server version.
     *
     * @param updateId - id of the update
     */
    public UpdateGenerator(UpdateId updateId)
        throws PssInternalException
    {
        // Defaults to the main server version taken from the cached servers versions.
        this(updateId, UpdatesCache.getServersVersions(false).getMainServerVersion());
    }

    /**
     * @param updateId - id of the update
     * @param version  - version supported by the update
     */
    public UpdateGenerator(UpdateId updateId, UpdateVersion version)
        throws PssInternalException
    {
        m_updateId = updateId;
        m_packages = new UpdatePackages(updateId);

        m_cumulativeFor = new UpdatesIds();
        m_collides      = new UpdatesIds();
        m_cumulativeIn  = new UpdatesIds();
        m_prerequisites = new UpdatePrerequisites();

        m_isAutoSelect      = false;
        m_isAutoStaging     = false;
        m_isBlockAttach     = false;
        // Rollback support is the only flag enabled by default; the others start off until their
        // setters are called.
        m_isRollbackSupport = true;
        // Null means no restart is required; produce() then writes restart as false with a timeout
        // of 0.
        m_restartTimeout    = null;

        m_installer = new UpdateInstallerPredefined();

        // The standard installer class is cached in a static field. Concurrent callers may each
        // compute it, but they all store the same Class object.
        Class c = classUpdateClassStandard;
        if (c == null) {
            // Derives the Class through the component type of an empty array of
            // UpdateClassStandard.
            c = new UpdateClassStandard[0].getClass().getComponentType();
            classUpdateClassStandard = c;
        }

        // The default installer is bound to the standard class name and this update id;
        // setInstaller replaces it entirely.
        m_installer.initalize(c.getName(), null, m_updateId);

        // Supported versions start with only the version passed in; setVersions replaces the whole
        // set rather than adding to it.
        m_versions = new UpdateVersions(false);
        m_versions.add(version);

        // Ignored versions start empty.
        m_versionsIgnored = new UpdateVersions(true);

        // The default filter targets the infrastructure product with the FOCAL installation. The
        // same codes are kept in m_productCode and m_installationCode for the resources written by
        // produce.
        UpdateFilterAgent agent = new UpdateFilterAgent(RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL);

        m_filter = new UpdateFilterRoot();
        m_filter.add(agent);

        // These codes must stay in step with the agent filter; setFilterAgent updates both
        // together.
        m_productCode = RegisteredProductInfrastructure.PRODUCT_CODE;
        m_installationCode = InstallationCode.FOCAL;
    }

    /**
     * Adds an update to the "cumulative-for" list of this update.
     *
     * @param cumulativeForId - update id to add
     */
    public void addCumulativeFor(UpdateId cumulativeForId)
    {
        m_cumulativeFor.add(cumulativeForId);
    }

    /**
     * Adds an update to the "cumulative-in" list of this update.
     *
     * @param cumulativeInId - update id to add
     */
    public void addCumulativeIn(UpdateId cumulativeInId)
    {
        m_cumulativeIn.add(cumulativeInId);
    }

    /**
     * Flags one other update to be in conflict with this one.
     *
     * @param updateId - the conflicting update id
     */
    public void addCollides(UpdateId updateId)
    {
        m_collides.add(updateId);
    }

    /**
     * Replaces the filter of this update
     *
     * @param filter - description of the filter
     */
    public void setFilter(UpdateFilterRoot filter)
    {
        // Only the filter is replaced; the product and installation codes used for the resources
        // keep their previous values.
        m_filter = filter;
    }

    /**
     * Flags that a restart will be required in this update
     *
     * @param restartTimeout - restart timeout
     */
    public void setRestart(long restartTimeout)
    {
        // Stored as a Long so that null can mean no restart, distinct from a timeout of 0.
        m_restartTimeout = Long.valueOf(restartTimeout);
    }

    /**
     * Overrides the versions set by the constructor.
     *
     * @param versions - supported release versions
     */
    public void setVersions(UpdateVersions versions)
    {
        m_versions = versions;
    }

    /**
     * @param ignored - release versions that are ignored by this update
     */
    public void setVersionsIgnored(UpdateVersions ignored)
    {
        m_versionsIgnored = ignored;
    }

    /**
     * Replaces the filter with a single agent filter for the given product and installation.
     */
    public void setFilterAgent(ProductCode productCode, InstallationCode installationCode)
    {
        m_filter = new UpdateFilterRoot();
        UpdateFilterAgent agent = new UpdateFilterAgent(productCode, installationCode);
        m_filter.add(agent);
        m_productCode = productCode;
        m_installationCode = installationCode;
    }

    /**
     * Assign an overall set of prerequisites
     */
    public void setPrerequisites(UpdatePrerequisites prerequisites)
    {
        m_prerequisites = prerequisites;
    }

    /**
     * @param installer - installer of this update
     */
    public void setInstaller(UpdateInstaller installer)
    {
        m_installer = installer;
    }

    public void setPackages(UpdatePackages packages)
    {
        m_packages = packages;
    }

    /**
     * Writes the update into its distribution folder
     */
    public void produce()
        throws PssInternalException
    {
        String path = DistributionSource.getInstance().getFolderUpdate(m_updateId);
        // Creates any missing parent folders as well. The result is not checked, so an existing
        // folder is accepted and a failure only shows up when saving.
        new File(path).mkdirs();
        produce(path);
    }

    /**
     * Writes the manifest and the resources into the given folder
     */
    public void produce(String path)
        throws PssInternalException
    {
        // Without a restart timeout, restart is false and the timeout is 0; any set timeout, even
        // 0, turns restart on.
        long timeout = 0;
        boolean restart = false;
        if (m_restartTimeout != null) {
            timeout = m_restartTimeout.longValue();
            restart = true;
        }

        UpdateManifest description = new UpdateManifest(m_updateId, m_versions, m_versionsIgnored, m_packages,
            m_filter, m_installer, m_prerequisites,
            m_cumulativeFor, m_cumulativeIn, m_collides,
            m_isAutoStaging, m_isBlockAttach, restart, timeout,
            m_isRollbackSupport, m_isAutoSelect, false, false);

        // Must be set before save so that the dynamic dependency SQL is written into the manifest.
        description.setDynamicDependSql(m_dynamicDependSql);
        description.save(path);

        // Resources are written only for the default UI language.
        UiLanguage language = UiLanguage.DEFAULT;

        UpdateResourcesPerLanguage definition = new UpdateResourcesPerLanguage(language, "title of <> ' " + m_updateId, "<HTML> ' description of " + m_updateId + "</HTML>", m_productCode, m_installationCode);
        definition.addResource(999888999, "teste teste");
        definition.save(path, m_updateId);
    }

    public void setAutoSelect(boolean isAutoSelect) {
        m_isAutoSelect = isAutoSelect;
    }

    public void setAutoStaging(boolean isAutoStaging) {
        m_isAutoStaging = isAutoStaging;
    }

    public void setBlockAttach(boolean isBlockAttach) {
        m_isBlockAttach = isBlockAttach;
    }

    /**
     * Whether the update supports rollback
     */
    public void setRollbackSupport(boolean isRollbackSupport) {
        m_isRollbackSupport = isRollbackSupport;
    }

    /**
     * Sets the SQL that defines dynamic dependencies
     */
    public void setDynamicDependSql(String dynamicDependSql) {
        m_dynamicDependSql = dynamicDependSql;
    }
}
