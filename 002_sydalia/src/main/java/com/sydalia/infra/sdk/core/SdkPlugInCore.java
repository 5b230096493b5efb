/*
 * doPlugIn runs its steps in a fixed order: extract the package, refuse a technology that already
 * exists, write the apptier name into the registry, then build the English title file, add the
 * database rows and notify the web tier, and finally sync the registry. The technology code and
 * agent type read from the package are shared by every later step, so handleInstallationPackage
 * must run first. The result is a small XML element that describes the new apptier.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbProductInstallationType;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.dialogs.setup.TechnologyAdminUIConstants;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Takes an installation package as input and inserts a new technology with its registry settings, titles, installation types and permissions.
 */
public class SdkPlugInCore {

    /**
     * The package path given to InstallationPackage; copied and extracted by
     * handleInstallationPackage.
     */
    private String m_installationPackage;
    private String m_apptierName;
    /**
     * Null until handleInstallationPackage runs; almost every other private method reads it.
     */
    private TechnologyCode m_technologyCode;
    /**
     * Read from the package; the value "file" marks a non-agent installation type in
     * insertInstallationType.
     */
    private String m_agentType;

    public SdkPlugInCore(String apptierName, String installationPackage) {
        m_installationPackage = installationPackage;
        m_apptierName = apptierName;
    }

    public Element doPlugIn(GuiApi guiApi) throws PssInternalException {

        GuiApiProgress.updateProgress(guiApi, 0, 100, "initialize progress");

        GuiApiProgress.updateProgress(guiApi, 2, "start handling sdk packages");
        handleInstallationPackage(guiApi);

        // Runs after the package is copied and extracted, because it needs the technology code
        // from it. A throw here stops before any registry or database change.
        isTechnologyExist();

        GuiApiProgress.updateProgress(guiApi, 2, "create registry");
        createSdkRegistry();

        runPlugIn(guiApi);
        GuiApiProgress.updateProgress(guiApi, 5, "registry sync");
        RegistrySync registrySync = new RegistrySync();
        // Runs last, after every database row has been written in runPlugIn.
        registrySync.sync();

        return createPlugInDetails();

    }

    /**
     * Yields <new-apptier-details> with id, type and name children holding the technology code,
     * agent type and apptier name, in that order.
     */
    private Element createPlugInDetails() {

        Element apptierDetails = new Element("new-apptier-details");
        Element id = new Element("id");
        Element type = new Element("type");
        Element name = new Element("name");

        id.setText(m_technologyCode.getCode());
        type.setText(m_agentType);
        name.setText(m_apptierName);

        apptierDetails.addContent(id);
        apptierDetails.addContent(type);
        apptierDetails.addContent(name);

        return apptierDetails;
    }

    private void handleInstallationPackage(GuiApi guiApi) throws PssInternalException {

        InstallationPackage installationPackage = new InstallationPackage(m_installationPackage);
        GuiApiProgress.updateProgress(guiApi, 5, "copy packages");
        // The copy comes before extraction, and the technology code and agent type are read only
        // after extraction.
        installationPackage.copyOriginalPackage();

        GuiApiProgress.updateProgress(guiApi, 5, "extract packages");
        installationPackage.extractPackage();
        GuiApiProgress.updateProgress(guiApi, 25, "finish handling packages");

        m_technologyCode = installationPackage.getTechnologyCode();
        m_agentType = installationPackage.getAgentType();
    }

    private void runPlugIn(GuiApi guiApi) throws PssInternalException {

        GuiApiProgress.updateProgress(guiApi, 5, "load resources");

        // The title ids are shifted by the range held in the technology's registry, and the result
        // is written as the English resource file before any database change.
        TechnologyAdminUIConstants languageConstants = loadUIConstants(getRange());
        XmlPrinter xmlPrinter = new XmlPrinter(languageConstants.toXml());
        xmlPrinter.print(getResourcesFileName("en"));

        GuiApiProgress.updateProgress(guiApi, 5, "insert new technology");
        insertTechnology();

        // refresh titles from db
        GuiApiProgress.updateProgress(guiApi, 5, "clear cache");
        // The cache is cleared after the insert so the titles are read again from the database.
        UiMessageConstants.clearCache();

        // Installation types are added only after the technology row exists.
        commitPlugIn();

        // notify web
        CacheUpdate.updateMainStandard();
    }

    private String getRange() throws PssInternalException {
        // Gives "registry/external/<code>", then the platform separator, "etd", the separator and
        // "application". If the range attribute is missing, null is returned and the number
        // parsing in loadUIConstants throws NumberFormatException.
        String applicationPath = "registry/external/" + m_technologyCode.getCode() + File.separatorChar + "etd" + File.separatorChar + "application";
        Element application = QuickRegistry.getTree(applicationPath);
        String resourceRange = application.getAttributeValue("range");
        return resourceRange;
    }

    private TechnologyAdminUIConstants loadUIConstants(String resourceRange) throws PssInternalException {

        Element titles = loadTitlesFromFile();

        // the first title holds the technology name
        Element techTitle = titles.getChild("t");
        // The first "t" child holds the technology name. It is detached before the descendant
        // iterator is made, so the loop below never sees it.
        techTitle.detach();
        String techName = techTitle.getText();
        ElementFilter tFilter = new ElementFilter("t");

        // getDescendants walks every depth, so nested "t" elements are included, not only direct
        // children.
        Iterator<?> descIt = titles.getDescendants(tFilter); // Iterating over titles from file

        // For code "XY" and name "Foo", the constant set gets id "XY", title "Foo", the Insight
        // product code plus "_XY", and "Foo agent".
        TechnologyAdminUIConstants languageConstants = new TechnologyAdminUIConstants(m_technologyCode.getCode(), techName, RegisteredProductInsight.PRODUCT_CODE.toString() + "_"
                + m_technologyCode.getCode(), techName + " agent");

        // handle all rest of titles, shifted by the resource range
        while (descIt.hasNext()) {
            Element e = (Element) descIt.next();
            String titleId = e.getAttributeValue("id");
            String value = e.getText();

            // Adds the numeric range to the title's numeric id: range "1000" and id "5" give
            // "t1005". A non-numeric value in either throws NumberFormatException.
            String toSetId = "t" + (new Integer(new Integer(resourceRange).intValue() + new Integer(titleId).intValue())).toString();

            languageConstants.setConstant(toSetId, value);
        }

        return languageConstants;
    }

    private String getResourcesFileName(String lanugauge) {
        // A path relative to the working directory, for example ".../language/en/resSDKXY.xml" for
        // code "XY".
        String path = "./products/gui/website/webapps/i3/Admin/language/" + lanugauge + "/resSDK" + m_technologyCode.getCode() + ".xml";
        return path;
    }

    private Element loadTitlesFromFile() throws PssInternalException {

        Element titles;

        // Reads "registry/external/<code>", the separator and "titles-en"; a load failure is
        // rethrown with this path in the message.
        String SDK_TITLES_FILE = "registry/external/" + m_technologyCode.getCode() + File.separatorChar + "titles-en";

        try {
            titles = QuickRegistry.getTree(SDK_TITLES_FILE);
        } catch (InfraException e) {
            throw new InfraException(e, "error in loading " + SDK_TITLES_FILE);
        }

        return titles;
    }

    private void insertTechnology() throws PssInternalException {

        TechnologyCode technologyCode = new TechnologyCodeSdk(m_technologyCode.getCode());
        // An existing technology with this code leaves everything untouched, including system
        // permissions.
        DbTechnology technology = DbTechnology.loadByCode(technologyCode, false);
        if (technology != null) {
            return;
        }

        DbTechnology newTechnology = new DbTechnology(technologyCode, true);

        newTechnology.setI3Based("SD");
        newTechnology.setShowToUser(true);
        newTechnology.setShowInTree(true);
        newTechnology.setSprSupport(false);

        // The technology type must be found by this code before the new row is added.
        DbTechnologyType type = DbTechnologyType.loadByCode("AP", true);

        newTechnology.setType(type);
        newTechnology.add();

        // Permissions are updated only when a new technology row was added.
        updateSystemPermissions();
    }

    private void updateSystemPermissions() throws PssInternalException {
        SystemPermissionComponents.addSdkTechnology();
    }

    private void commitPlugIn() throws PssInternalException {
        insertInstallationType();
        insertProductInstallationType();
    }

    private void insertInstallationType() throws PssInternalException {
        // The installation type is per instance, and it is an agent unless the agent type is
        // exactly "file", which is case-sensitive. addOrUpdate is used here, unlike the plain add
        // in insertTechnology.
        String sdkInstallationCode = SdkUtilities.getSdkInstallationCode(m_technologyCode);
        DbInstallationType installationType = new DbInstallationType(new InstallationCodeSdk(sdkInstallationCode), true);
        installationType.setId(sdkInstallationCode);
        installationType.setPerInstance(true);

        boolean isFileBase = m_agentType.equals("file");
        installationType.setIsAgent(!isFileBase);
        installationType.setTechnology(m_technologyCode);
        installationType.addOrUpdate();
    }

    private void insertProductInstallationType() throws PssInternalException {
        // Links the Insight product to the same SDK installation code that insertInstallationType
        // registered, with IVP turned on.
        InstallationCode installationCode = new InstallationCodeSdk(SdkUtilities.getSdkInstallationCode(m_technologyCode));
        DbProductInstallationType productInstallationType = new DbProductInstallationType(RegisteredProductInsight.PRODUCT_CODE, installationCode, true);
        productInstallationType.setUseIvp(true);
        productInstallationType.addOrUpdate();
    }

    private void createSdkRegistry() throws PssInternalException {

        Element sdkElement = new Element("settings");
        Element apptierName = new Element("apptier-name");
        apptierName.setText(m_apptierName);
        sdkElement.addContent(apptierName);
        // Uses the string form of m_technologyCode, not getCode, and ends the path with a
        // separator; the tree stored is <settings><apptier-name>.
        String settingPath = "registry" + File.separatorChar + "external" + File.separatorChar + m_technologyCode + File.separatorChar;
        try {
            QuickRegistry.setTree(settingPath, sdkElement);
        } catch (Exception e) {
            // Any failure while storing the tree is rethrown as InfraException.
            throw new InfraException(e, "error in setting apptier-name in registry");
        }
    }

    private void isTechnologyExist() throws PssInternalException {
        // A missing technology returns normally. A found one raises an InfraException with a fixed
        // error number, which stops doPlugIn.
        DbTechnology technology = DbTechnology.loadByCode(m_technologyCode, false);
        if (technology == null) {
            return;
        }
        InfraException infraException = new InfraException(null, "the selected apptier name already exists");
        infraException.setErrorNumber(17502);
        throw infraException;
    }
}
