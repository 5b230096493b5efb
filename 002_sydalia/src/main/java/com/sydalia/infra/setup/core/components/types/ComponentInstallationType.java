/*
 * Describes one kind of installable component, identified by a product code paired with an
 * installation code, and ties the registry side supplied by subclasses to the database side
 * handled here. add() runs registryAdd and then dbAdd, and reports whether the installation record
 * was new. remove() runs registryRemove and then dbRemove, which deletes the installation entity
 * and its pending action items. setNotMonitored() removes the entity with a false flag and leaves
 * the registry alone. The static getCode() and getNiceTranslation() build the hyphen-joined
 * identifier and a localized display name from the two codes.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

public abstract class ComponentInstallationType extends Code
{
    private ProductCode m_productCode;
    private InstallationCode m_installationCode;

    public ComponentInstallationType(ProductCode productCode, InstallationCode installationCode)
    {
        // For product 'P' and installation 'I' the Code identifier is 'P-I', the same string
        // ComponentInstallationTypes builds when it looks a type up.
        super(getCode(productCode, installationCode));
        m_productCode = productCode;
        m_installationCode = installationCode;
    }

    public abstract void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException;
    public abstract void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException;

    public abstract boolean isServerValid(DbServer dbServer) throws PssInternalException;

    /**
     * Converts the parameters of an older version (old) into this version's (parameters); a type
     * with nothing to convert leaves them as they are.
     */
    public void convertParameters(Parameters old, Parameters parameters) throws PssInternalException {
    }

    public abstract Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException;
    public abstract PackagesSpecifier getFilesHandler() throws PssInternalException;

    /**
     * Copies this component's registry values into the process parameters; a type that keeps
     * none there leaves it empty.
     */
    public void registryLoad(SetupProcess process) throws PssInternalException
    {
    }

    /**
     * The default ignores loadPasswords and delegates, so a subclass that needs the passwords must
     * override this overload.
     */
    public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
    {
        registryLoad(process);
    }

    /**
     * Both codes must be non-null, since getCode() is called on each; toString() yields the same
     * hyphen-joined form.
     */
    public static String getCode(ProductCode productCode, InstallationCode installationCode)
    {
        return new StringBuffer()
            .append(productCode.getCode())
            .append("-")
            .append(installationCode.getCode()).toString();
    }

    public ProductCode getProductCode()
    {
        return m_productCode;
    }

    public InstallationCode getInstallationCode()
    {
        return m_installationCode;
    }

    public String toString()
    {
        return new StringBuffer()
            .append(m_productCode.getCode()).append("-")
            .append(m_installationCode.getCode()).toString();
    }

    /**
     * If registryRemove throws, dbRemove is not reached and the database record stays.
     */
    public void remove(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        registryRemove(process, dbServer);
        dbRemove(process, dbServer);
    }

    /**
     * Loads the record even when it is unmonitored, and as mandatory. It then removes the entity
     * with flag false, where dbRemoveInstallation passes true. The registry is untouched.
     */
    public void setNotMonitored(DbServer dbServer) throws PssInternalException
    {
        DbInstallation dbInstallation = getDbInstallation(dbServer, true, true);
        new EntityInstallation(dbInstallation).remove(false);
    }

    /**
     * The result is dbAdd's: true only when no installation record existed before this call. A
     * failing registryAdd stops before the database is touched.
     */
    public boolean add(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        registryAdd(process, dbServer);
        return dbAdd(process, dbServer);
    }

    public DbInstallation getDbInstallation(DbServer dbServer, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
    {
        return DbInstallation.loadByServerProductAndType(dbServer, getProductCode(), getInstallationCode(), includeUnmonitored, mandatory);
    }

    /**
     * Mandatory false makes a missing record come back as null, which is reported as false.
     */
    public boolean isInstalled(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException
    {
        DbInstallation installation = getDbInstallation(dbServer, includeUnmonitored, false);
        if (installation == null)
            return false;
        return true;
    }

    public boolean isInstalledAnywhere(boolean includeUnmonitored) throws PssInternalException
    {
        DbInstallations installations = DbInstallations.loadByComponentInstallationTypeGlobal(this, includeUnmonitored);
        if (installations.size() == 0)
            return false;
        return true;
    }

    /**
     * Subclasses may replace this. ComponentInstallationTypeInterpoint makes it a no-op, which
     * also skips the action-item cleanup.
     */
    protected void dbRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        DbInstallation dbInstallation = dbRemoveInstallation(dbServer);
        removeActionItem(dbInstallation);
    }

    /**
     * The DbInstallation is returned so removeActionItem can still filter pending items by it
     * after the entity is removed.
     */
    private DbInstallation dbRemoveInstallation(DbServer dbServer) throws PssInternalException
    {
        DbInstallation dbInstallation = getDbInstallation(dbServer, true, true);
        EntityInstallation entityInstallation = new EntityInstallation(dbInstallation);
        entityInstallation.remove(true);
        return dbInstallation;
    }

    private void removeActionItem(DbInstallation dbInstallation) throws PssInternalException
    {
        ActionItems items = ActionItems.getPendingItems();
        // Keeps only items for this installation, then narrows them by ActionItemOrigin.UNINSTALL
        // with flag false, before deleting what remains.
        items = items.filter(dbInstallation);
        items = items.filter(ActionItemOrigin.UNINSTALL, false);
        items.invokeDelete();
    }

    protected boolean dbAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        EntityInstallation entityInstallation = new EntityInstallation(dbServer, getProductCode(), getInstallationCode());

        boolean first = false;
        // Checked before add() so that first reflects the state before this call: null here means
        // no record yet, and the caller receives true.
        if (entityInstallation.getDbInstallation(true, false) == null)
            first = true;

        entityInstallation.add();

        return first;
    }

    /**
     * Builds a UiMessage key of the form #product#separator#installation#. The focal alerts
     * product code is first swapped for the point alerts code. The separator is ' - ' when the
     * installation code starts with the possibly swapped product code and is neither
     * INSTALLATION_BA nor TYPE_POINT; otherwise it is a single space. Example: product 'AB' with
     * installation 'ABX' gives '#AB# - #ABX#', while installation 'CD' gives '#AB# #CD#'.
     */
    public static String getNiceTranslation(String productCode, String installationCode, UiLanguage uiLanguage) throws PssInternalException
    {
        String separator = " ";
        if (RegisteredProductAlertsFocal.PRODUCT_CODE.equals(productCode))
        {
            productCode = RegisteredProductAlertsPoint.PRODUCT_CODE.getCode();
        }

        if ((!RegisteredProductInfrastructure.INSTALLATION_BA.equals(installationCode)) &&
            (!RegisteredProductAlertsPoint.TYPE_POINT.equals(installationCode)))
        {
            if (installationCode.startsWith(productCode))
                separator = " - ";
        }

        String key = new StringBuffer()
            .append("#")
            .append(productCode)
            .append("#")
            .append(separator)
            .append("#")
            .append(installationCode)
            .append("#").toString();

        UiMessage uiMessage = new UiMessage(key);
        return uiMessage.getText(uiLanguage, false);
    }

    public static String getNiceTranslation(ProductCode productCode, InstallationCode installationCode, UiLanguage uiLanguage) throws PssInternalException
    {
        return ComponentInstallationType.getNiceTranslation(productCode.getCode(), installationCode.getCode(), uiLanguage);
    }

    public String getNiceTranslation(UiLanguage uiLanguage) throws PssInternalException
    {
        return ComponentInstallationType.getNiceTranslation(m_productCode, m_installationCode, uiLanguage);
    }
}
