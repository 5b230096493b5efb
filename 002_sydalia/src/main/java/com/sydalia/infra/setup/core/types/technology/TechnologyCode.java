package com.sydalia.infra.setup.core.types.technology;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Base code of a technology, describing what setup supports for it.
 * 
 */
public abstract class TechnologyCode extends Code {

    /**
     * @return Return true if support for oracle DB for pw in SDK tech.
     */
    abstract public boolean isSupportForPwOracle() throws PssInternalException;

    /**
     * @return Return true if support for sql server DB for pw in SDK tech.
     */
    abstract public boolean isSupportForPwSqlServer() throws PssInternalException;

    /**
     * @return true if show HD is supported.
     */
    public abstract boolean isShowHistoricalDataSupported() throws PssInternalException;

    /**
     * @return information of the focal products of that technology. (the basic product - emphasis,
     *         pw, ol...) So a tech has a list of focal.
     * @param proxy
     * @throws PssInternalException
     */
    public abstract ProductCode getFocalProductCode(DbProxy proxy) throws PssInternalException;

    /**
     * The code string is passed on unchanged; TechnologyCodeSdk upper-cases it before calling
     * here.
     */
    public TechnologyCode(String code) {
        super(code);
    }

    @Override
    protected String getResourceTextPrefix() {
        // Localized name keys are built from this prefix plus the code.
        return "tech_";
    }

    /**
     * @return true if we allow smartlink to app & environment in the technology view.
     */
    public boolean isSmartlinkForEnvironment() {
        // The defaults below describe a plain technology; subclasses override only the features
        // they support.
        return false;
    }

    /**
     * For new technologies, wew in most cases don't generate apptier. But, for some base
     * technologies we need to support it (ST,EM)
     * 
     * @return true if we support application code in apptier, false otherwise
     */
    public boolean isApptierSupportApplicationCode() throws PssInternalException {
        return false;
    }

    /**
     * @return the valid applications for that technology code.
     */
    public LinkedList<ApplicationCode> getValidApplications() {
        // A fresh empty list on each call, so callers may modify it without affecting others.
        return new LinkedList<ApplicationCode>();
    }

    /**
     * @return true if the tech is a database tech, means that the proxies need resource location
     */
    public boolean isDatabase() throws PssInternalException {
        return false;
    }

    /**
     * @return true if we support the use of various template with this technology.
     */
    public boolean isPartOfTemplate() throws PssInternalException {
        return false;
    }

    /**
     * @return true if we allow to install tech through add-cluster flow
     */
    public boolean isShowInAddCluster() throws PssInternalException {
        return false;
    }

    /**
     * @return true for technologies which is automatically installed by any cluster. This is used
     *         to render install message for example.
     */
    public boolean isClusterAutoInstall() throws PssInternalException {
        return false;
    }

    /**
     * @return true if technology is of hand-shaking type
     */
    public boolean isSts() throws PssInternalException {
        return false;
    }

    /**
     * @return true if technology is involved in transaction coloring
     */
    public boolean isTransactionColoring() throws PssInternalException {
        return false;
    }

    /**
     * @return true if its technology code is PeopleSoft
     */
    public boolean isPeoplesoft() throws PssInternalException {
        return false;
    }

    /**
     * @return true for technology which we can setup their install files in distribution
     *         directories.
     */
    public boolean isSetupInstall() throws PssInternalException {
        // Unlike most flags here, setup of install files defaults to enabled.
        return true;
    }

    /**
     * @return true for technology being auto-added when other code is added.
     */
    public boolean isAutoAdded() throws PssInternalException {
        return false;
    }

    /**
     * <pre>
     * @return true for technology code it makes sense to set tiers by default (for example, not true for tech like OL, OT)
     * This does not include the tiers that we will never set.
     * </pre>
     */
    public boolean isSetTiersAllowed() {
        // Defaults to true; subclasses for technologies where tiers make no sense return false.
        return true;
    }

    /**
     * @return true for technology code that supports SPR ordering.
     */
    public boolean isSprOrdering() {
        return false;
    }

    /**
     * This is the installation code used to install the application in order to run in remote
     * monitoring mode (Basically PW&EM without the DB part, and sts, etc.)
     * 
     * @return the proper installation code.
     * @throws PssInternalException
     */
    public InstallationCode getRemoteMonitoringInstallationCode() throws PssInternalException {

        // Remote monitoring is unsupported unless a subclass overrides this, so callers must
        // expect an exception.
        throw new InfraException(null, "remote monitoring not supported for " + this);
    }

}
