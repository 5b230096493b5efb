package com.sydalia.infra.setup.core.types.technology;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.types.TechnologyCodeSmartLink;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * SDK technologies code.
 * 
 */
public class TechnologyCodeSdk extends TechnologyCode {

    /**
     * Registry root for SDK technologies; init appends the code and ETD_INTEGRATION_PATH to it.
     */
    public static final String REGISTRY_EXTERNAL_PATH = "registry/external/";
    public static final String TECHOLOGY_SDK_BASE = "SD";

    /**
     * ARM technology type indication.
     */
    final public static String TYPE_ARM = "arm";

    /**
     * file based type.
     */
    final public static String TYPE_FILE = "file";
    private final static String ETD_INTEGRATION_PATH = "/etd/application/integration";
    // loaded in init
    private String m_agentType;
    // loaded in init
    private boolean m_isNetworkDefined;

    /**
     * Set only once init reads the registry; skipped codes stay unloaded and are checked again on
     * every access.
     */
    private boolean m_was_loaded = false;

    public TechnologyCodeSdk(String code) throws PssInternalException {
        this(code, false);
    }

    /**
     * @param code
     * @param delayLoad if true the registry settings are loaded only when first needed.
     */
    public TechnologyCodeSdk(String code, boolean delayLoad) throws PssInternalException {
        // Upper-cased so it matches the keys used by TechnologiesCodes lookups.
        super(EnhancedString.upper(code));
        // With delayLoad, a missing or bad registry entry fails on first use rather than at
        // construction.
        if (!delayLoad)
            init();
    }

    /**
     * Load the integration settings from the registry.
     * 
     * @throws PssInternalException
     */
    private void init() throws PssInternalException {
        // check that's a real technology
        if (getCode().equals("IN") || getCode().equals("ADDSDK") || new TechnologyCodeSmartLink().equals(getCode()))
            return;

        // For code "XY" this builds "registry/external/XY/etd/application/integration".
        String techConfigPath = REGISTRY_EXTERNAL_PATH + getCode() + ETD_INTEGRATION_PATH;
        Element integration = QuickRegistry.getTree(techConfigPath);

        m_agentType = integration.getAttributeValue("agent-type");
        // Only the exact value "yes" counts as network defined; a missing attribute throws
        // NullPointerException.
        m_isNetworkDefined = integration.getAttributeValue("network").equals("yes");
        m_was_loaded = true;
    }

    /**
     * @return get the name of the sdk technology - either TYPE_FILE or TYPE_ARM
     */
    public String getSdkTechnololgyType() throws PssInternalException {
        // For the skipped codes in init this returns null.
        loadIfNeeded();
        return m_agentType;
    }

    private void loadIfNeeded() throws PssInternalException {
        // Not synchronized; concurrent first calls may each run init.
        if (m_was_loaded)
            return;
        init();

    }

    /**
     * returns whether this technology has a network resource defined or not
     * 
     * @return
     * @throws PssInternalException
     */
    public boolean isNetworkDefined() throws PssInternalException {
        loadIfNeeded();
        return m_isNetworkDefined;
    }

    /**
     * @return true if technology uses arm
     * @throws PssInternalException
     */
    public boolean isArmTechnology() throws PssInternalException {
        loadIfNeeded();
        // Throws NullPointerException when agent-type is missing or for the codes init skips.
        return m_agentType.equals(TYPE_ARM);
    }

    @Override
    public ProductCode getFocalProductCode(DbProxy proxy) throws PssInternalException {
        // Every SDK technology maps to the same focal product, whatever the proxy.
        return RegisteredProductInsight.PRODUCT_CODE;
    }

    @Override
    public boolean isSupportForPwOracle() throws PssInternalException {
        // all
        return true;
    }

    @Override
    public boolean isSupportForPwSqlServer() throws PssInternalException {
        // all
        return true;
    }

    @Override
    public boolean isShowHistoricalDataSupported() throws PssInternalException {
        // sdk currently not supported
        return false;
    }

}
