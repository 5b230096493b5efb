/*
 * Models one application tier of an Application and the instances and consumer ids loaded into it,
 * and keeps it in step with the INFRA DB. A tier is built either from a DB row, with its id known,
 * or from a DbInstance plus a name; in the second case it has no id until add() stores it.
 * loadInstance and loadConnection fill the in-memory state. print writes that state as XML, and
 * toXml/setTierProperties reuse that output to fill the JDOM elements returned by
 * getInstanceApplicationTier and getSuitableTiers. updateInstanceTier first runs the cluster
 * warning, then either connects the instance (DB link checks, insert, cache update) or disconnects
 * it (membership check, last-instance check, DB removal). Every DB operation goes through
 * getDbAppTier(true), so a newly built tier must be add()ed first.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3InstanceNameComparator;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlStreamWriter;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

/**
 * represents a single appication tier
 */
public class Tier
{
    /**
     * Keys under which verifyRemovalAllowed attaches the tier name and the environment name to the
     * exception it throws.
     */
    public static final String EXCEPTION_PARAMETER_TIER = "apptier";
    public static final String EXCEPTION_PARAMETER_ENVIRONMENT = "environment";
    /**
     * Error number set by verifyRemovalAllowed when the only remaining instance of a TAC-ordered
     * tier would be removed.
     */
    public static final int EXCEPTION_REMOVE_SMARTLINK_LAST_INSTANCE = 11124;

    /**
     * TIER names the root tag written by print and the element built by
     * getInstanceApplicationTier; INSTANCES wraps the per-instance output of print.
     */
    public static final String TIER = "app-tier";
    public static final String INSTANCES = "instances";

    /**
     * These keys serve twice: the row constructor reads them and print writes them as element
     * names, and getTierId reads ID back. Changing a value changes both the parsing and the XML
     * format.
     */
    private static final String ID = "APPTIER_ID";
    private static final String ID_IN_PROXY = "APPTIER_ID_IN_PROXY";
    private static final String SYBASE_ID = "APPTIER_SYBASE_ID";
    public static final String NAME = "APPTIER_NAME";
    private static final String TECHNOLOGY = "APPTIER_TECHNOLOGY";
    private static final String ORDER = "APPTIER_ORDER";
    private static final String TAC_ORDER = "TAC_ORDER";
    private static final String SPR_ORDER = "SPR_ORDER";
    private static final String FRONTEND = "APPTIER_FRONTEND";
    private static final String APPLICATION = "APPLICATION";
    private static final String SPR_SUPPORT = "SPR_SUPPORT";
    private static final String CONSUMERS = "consumers";
    private static final String CONSUMER = "consumer";
    private static final String CONSUMER_ID = "CONSUMER_ID";
    /**
     * Written by getInstanceApplicationTier with the value of its mustContain argument.
     */
    public static final String INCLUDING_INSTANCE = "APPTIER_INCLUDING_INSTANCE";
    /**
     * Always written as "false" by getInstanceApplicationTier, since this object describes an
     * existing tier there.
     */
    private static final String NEW_TIER = "APPTIER_IS_NEW";

    /**
     * Owning environment. It is used for equality and hashCode, for the SMT correlation check, and
     * for the DB environment in add().
     */
    private Application m_environment;
    /**
     * Null for a tier created by the instance-based constructor until add() stores the DB id;
     * getDbAppTier treats null as "not in DB yet".
     */
    private Integer m_id;
    /**
     * Set only by the row constructor; the other constructor leaves it 0.
     */
    private int m_idInProxy;
    private String m_name;
    /**
     * Kept as the raw row string and written back unchanged by print.
     */
    private String m_order;
    /**
     * A positive value marks the tier as part of a TAC smartlink (see isSmartLinkDefined); new
     * tiers start at 0.
     */
    private int m_tacOrder;
    /**
     * A positive value counts as an SMT smartlink only when the environment correlation is SMT.
     */
    private int m_sprOrder;
    private boolean m_frontEnd;
    private String m_application;
    private TechnologyCode m_technologyCode;
    /**
     * Id of the first TECHNOLOGY_SYBASE tier, filled only for replication tiers; otherwise empty.
     * Written by print as SYBASE_ID.
     */
    private String m_idSybase;

    /**
     * Installation indications are sticky. loadInstance or setOa sets them once any instance
     * reports the installation, and nothing resets them; print emits them as attributes.
     */
    private boolean m_indicationWwweb = false;
    private boolean m_indicationWwdyn = false;
    private boolean m_indicationOroa = false;
    private boolean m_webExtended = false;

    /**
     * Consumer ids in the order loadConnection received them; duplicates are kept.
     */
    private LinkedList<Integer> m_consumers = new LinkedList<Integer>();
    /**
     * Loaded instances keyed by instance id; loading the same id twice replaces the earlier entry.
     */
    private HashMap<Integer, I3Instance> m_instances = new HashMap<Integer, I3Instance>();

    /**
     * constructor from xml data
     * 
     * @param environment -
     *            containing Application
     * @param row -
     *            infra DB sub-tree to aquire information from
     * @throws PssInternalException
     */
    public Tier(Application environment, HashMap<String, String> row) throws PssInternalException
    {
        // Must be assigned before getSybaseTierIdFromReplication runs at the end, since that
        // method queries the environment.
        m_environment = environment;
        // An empty or missing APPTIER_ID yields a null id, but the remaining numeric fields below
        // are mandatory.
        m_id = extractId(row);
        String idInProxy = row.get(ID_IN_PROXY);
        // Integer.parseInt throws NumberFormatException if APPTIER_ID_IN_PROXY, SPR_ORDER or
        // TAC_ORDER is missing or not numeric.
        m_idInProxy = Integer.parseInt(idInProxy);
        m_name = row.get(NAME);
        m_application = row.get(APPLICATION);
        // The row stores the flag in DB indication form, which DbField turns into a boolean; print
        // converts it back with DbField.toIndication.
        m_frontEnd = new DbField(row.get(FRONTEND)).getIndication();
        m_order = row.get(ORDER);
        m_sprOrder = Integer.parseInt(row.get(SPR_ORDER));
        m_tacOrder = Integer.parseInt(row.get(TAC_ORDER));
        String technology = row.get(TECHNOLOGY);
        // Converts the technology code string into the registered TechnologyCode object.
        m_technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
        // Needs both m_environment and m_technologyCode set, so it must stay the last step.
        m_idSybase = getSybaseTierIdFromReplication();
    }

    /**
     * constructor just from INFRA parameters
     * 
     * @param environment -
     *            Application
     * @param dbInstance -
     *            the instance the new tier is based on
     * @param name -
     *            name of the tier to be created
     * @param frontEnd -
     *            is this tier to be classified as front-end
     * @param application -
     *            application code, or null to take the instance's application
     * @throws PssInternalException
     */
    public Tier(Application environment, DbInstance dbInstance, String name, Boolean frontEnd, String application) throws PssInternalException
    {
        // A null id marks the tier as not yet stored; add() fills it.
        m_id = null;
        m_environment = environment;
        m_name = name;
        // A null application means the instance's own application is inherited. An explicit one is
        // first validated against the instance's technology.
        if (application == null)
        {
            m_application = dbInstance.getApplication();
        }
        else
        {
            ApplicationCode.validate(application, dbInstance.getTechnologyCode());
            m_application = application;
        }
        // A null frontEnd argument defaults to false.
        m_frontEnd = false;
        if (frontEnd != null)
        {
            m_frontEnd = frontEnd;
        }
        m_technologyCode = dbInstance.getTechnologyCode();
        // Both orders start at 0, so isSmartLinkDefined reports false for TAC and SMT until the
        // tier is reloaded from the DB.
        m_tacOrder = 0;
        m_sprOrder = 0;

        // The name is validated against the instance name and technology after the fields are
        // assigned. If this throws, the constructor never returns an object.
        EntityTier.validateName(m_name, dbInstance.getName(), dbInstance.getTechnologyCode());
    }

    /**
     * For a replication tier, returns the id of the first tier in the environment's
     * TECHNOLOGY_SYBASE list, or empty text when there is none. For any other technology it
     * returns empty text. Example: if the Sybase tiers come back with ids 7 then 9, the result is
     * "7".
     */
    private String getSybaseTierIdFromReplication() throws PssInternalException
    {
        if (m_technologyCode.equals(RegisteredProductSybase.TECHNOLOGY_REPLICATION))
        {
            LinkedList<Tier> tiers = m_environment.getTiersByTechnology(RegisteredProductSybase.TECHNOLOGY_SYBASE);
            if (tiers.size() == 0)
            {
                return "";
            }
            return String.valueOf(tiers.getFirst().getId());
        }
        return "";
    }

    /**
     * Registers the instance, then folds its INSTALLATIONS parameter into the tier-wide
     * indications. Each flag is only tested while still false, so one instance that reports an
     * installation is enough.
     */
    public void loadInstance(I3Instance instance) throws PssInternalException
    {
        SiteMapLogger.fine("adding instance " + instance.getId() + " to " + m_id);
        m_instances.put(Integer.valueOf(instance.getId()), instance);
        // Without additional parameters the instance is still registered, but no indication is
        // changed.
        Parameters parameters = instance.getAddtionalParameters(false);
        if (parameters == null)
        {
            return;
        }
        String installations = parameters.getParameterValue("INSTALLATIONS", true);
        if (m_indicationOroa == false)
        {
            m_indicationOroa = checkInstallation(installations, RegisteredProductOracle.INSTALLATION_OA);
        }

        if (m_indicationWwdyn == false)
        {
            m_indicationWwdyn = checkInstallation(installations, RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION);
        }

        if (m_indicationWwweb == false)
        {
            m_indicationWwweb = checkInstallation(installations, RegisteredProductWeb.INSTALLATION_FILTERS);
        }
        try
        {
            // A null or false EXTENDED_INFORMATION leaves m_webExtended as it is; only true sets
            // it.
            Boolean extended = parameters.getParameterValueAsBoolean("EXTENDED_INFORMATION", false);
            if (extended != null)
            {
                if (extended)
                {
                    m_webExtended = true;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure reading the flag is logged at fine level and swallowed, so loading the
            // instance still succeeds.
            SiteMapLogger.getLogger().fine("ignore - might not be upgraded yet", e);
        }
    }

    /**
     * check UI installation indication
     * 
     * @param installations -
     *            list of installations
     * @param installation -
     *            installation to search
     * @return true id the installation exists
     */
    public static boolean checkInstallation(String installations, Code installation)
    {
        // This is a substring test, not a token match. With installations "AB,CD" and code "B",
        // indexOf returns 1, so the method returns true. The installations string must be
        // non-null.
        if (installations.indexOf(installation.getCode()) == -1)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Maps true to 1 and false to 0.
     */
    public static short getInstallationIndication(boolean indication)
    {
        short value = 0;
        if (indication)
        {
            value = 1;
        }
        return value;
    }

    /**
     * check if this tier is effectivley empty (no instances)
     * 
     * @return true if the tier is empty
     * @throws PssInternalException
     */
    public boolean isEmpty() throws PssInternalException
    {
        // A storage-technology tier is never reported empty. Any other tier is empty exactly when
        // no instance has been loaded into it.
        if (m_technologyCode.equals(RegisteredProductStorage.TECHNOLOGY_STORAGE))
        {
            return false;
        }
        else if (m_instances.size() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns null for a missing or empty APPTIER_ID, which callers treat as a tier not yet in the
     * DB. Non-numeric text throws NumberFormatException.
     */
    protected static Integer extractId(HashMap<String, String> row) throws PssInternalException
    {
        String id = row.get(Tier.ID);
        if ((id == null) || (id.length() == 0))
        {
            return null;
        }
        return Integer.valueOf(Integer.parseInt(id));
    }

    /**
     * get tier id
     * 
     * @return tier id
     */
    public Integer getId()
    {
        return m_id;
    }

    /**
     * opsi hub connection parser
     * 
     * @param row -
     *            sub-tree to process
     * @throws PssInternalException
     */
    public void loadConnection(HashMap<String, String> row) throws PssInternalException
    {
        // CONSUMER_ID must be present and numeric, or parseInt throws.
        int consumer = Integer.parseInt(row.get(CONSUMER_ID));
        m_consumers.add(Integer.valueOf(consumer));
    }

    /**
     * Forces the OA indication on, the same flag loadInstance sets from the installations string.
     */
    public void setOa() throws PssInternalException
    {
        m_indicationOroa = true;
    }

    public String toString()
    {
        // Instances are listed in HashMap iteration order, not sorted as in print.
        EnhancedList<I3Instance> list = new EnhancedList<I3Instance>();
        list.addAll(m_instances.values());

        return "tier " + m_id + " " + m_name + "\n" + list.toNiceString("\n");
    }

    /**
     * get tier representation by an instance
     * 
     * @param dbInstance -
     *            instance wanted
     * @param mustContain -
     *            if the tier must contain the instance
     * @return the matching tier, null if not found
     * @throws PssInternalException
     */
    public Element getInstanceApplicationTier(DbInstance dbInstance, boolean mustContain) throws PssInternalException
    {
        // Works in two modes. With mustContain, the tier qualifies only if the instance is already
        // loaded into it. Without it, the tier qualifies if the technology matches, and for
        // TECHNOLOGY_OTHER the tier name must also equal the instance name.
        if (mustContain)
        {
            I3Instance instance = m_instances.get(dbInstance.getId());
            if (instance == null)
            {
                return null;
            }
        }
        else
        {
            if (!m_technologyCode.equals(dbInstance.getTechnologyCode()))
            {
                return null;
            }
            if (RegisteredProductInsight.TECHNOLOGY_OTHER.equals(m_technologyCode) && !dbInstance.getName().equals(m_name))
            {
                return null;
            }
        }
        // Builds the element from the two flags plus the tier-level children from print.
        // Non-qualifying tiers return null before reaching this point.
        Element tier = new Element(TIER);

        Element containingInstance = new Element(INCLUDING_INSTANCE);
        containingInstance.setText(Boolean.toString(mustContain));
        tier.addContent(containingInstance);

        Element isNewTier = new Element(NEW_TIER);
        isNewTier.setText("false");
        tier.addContent(isNewTier);

        setTierProperties(tier);

        return tier;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Checks only the in-memory map filled by loadInstance, not the DB.
     */
    public boolean contains(DbInstance dbInstance) throws PssInternalException
    {
        return m_instances.containsKey(dbInstance.getId());
    }

    /**
     * Delegates to the Tier overload, so equality depends only on environment and name. An unsaved
     * tier therefore equals a loaded one with the same name.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof Tier))
        {
            return false;
        }
        return this.equals((Tier) other);
    }

    public int hashCode()
    {
        // Built from the same two fields that equals(Tier) compares.
        return (m_environment + " " + m_name).hashCode();
    }

    /**
     * The tier id is ignored here. m_environment and m_name must be non-null on this object.
     */
    public boolean equals(Tier other)
    {
        if (!m_environment.equals(other.m_environment))
        {
            return false;
        }
        if (!m_name.equals(other.m_name))
        {
            return false;
        }
        return true;
    }

    /**
     * verify removal of an instance from the tier is allowed. throws and exception when disallowed
     * 
     * @throws PssInternalException
     */
    public void verifyRemovalAllowed() throws PssInternalException
    {
        // Only tiers with a positive TAC order are restricted. For those, removal is allowed only
        // while more than one instance is loaded; with tacOrder 2 and one loaded instance, the
        // exception below is thrown.
        if (isSmartLinkDefinedTac() == false)
        {
            return;
        }

        // in case we have more than one instance, then it is ok
        if (m_instances.size() > 1)
        {
            return;
        }

        // The error number and the tier and environment names travel as exception parameters for
        // the caller to present.
        InfraException e = new InfraException(null, "cannot remove last instance from smartlink");
        e.setErrorNumber(EXCEPTION_REMOVE_SMARTLINK_LAST_INSTANCE);
        e.setParameter(EXCEPTION_PARAMETER_TIER, m_name);
        e.setParameter(EXCEPTION_PARAMETER_ENVIRONMENT, m_environment.getName());
        throw e;

    }

    /**
     * this method will commit the new tier to the infra DB
     * 
     * @throws PssInternalException
     */
    public void add() throws PssInternalException
    {
        // Stores the tier through EntityTier under the environment's DB environment, then keeps
        // the id it returns. After this, getDbAppTier and the connect/remove paths work for this
        // tier.
        EntityTier tier = new EntityTier(m_name, m_environment.getDbEnvironment(), m_technologyCode, m_application);
        tier.setFrontEnd(m_frontEnd);

        m_id = Integer.valueOf(tier.add(true).getId());
    }

    /**
     * is this tier used in a smartlink , either TAC or SMT
     * 
     * @return true if used in smartlink
     * @exception PssInternalException
     */
    public boolean isSmartLinkDefinedAny() throws PssInternalException
    {
        return isSmartLinkDefined(true, true);
    }

    public boolean isSmartLinkDefinedTac() throws PssInternalException
    {
        return isSmartLinkDefined(true, false);
    }

    public boolean isSmartLinkDefinedSmt() throws PssInternalException
    {
        return isSmartLinkDefined(false, true);
    }

    /**
     * TAC counts when tacOrder is above 0. SMT counts when the environment correlation string
     * equals Correlation.SMT and sprOrder is above 0. Example: tacOrder 0, sprOrder 3 with SMT
     * correlation gives Tac false, Smt true and Any true.
     */
    private boolean isSmartLinkDefined(boolean checkTac, boolean checkSmt) throws PssInternalException
    {
        boolean isSmartLink = false;
        if (checkTac)
        {
            if (m_tacOrder > 0)
            {
                isSmartLink = true;
            }
        }
        if (checkSmt)
        {
            if (m_environment.getSmartLinkCorrelation().equals(Correlation.SMT.toString()) && m_sprOrder > 0)
            {
                isSmartLink = true;
            }
        }
        return isSmartLink;
    }

    /**
     * set instance-tier connection in DB.
     * 
     * @param dbInstance -
     *            instance to connect
     * @throws PssInternalException
     */
    public void setInstanceTiersCommit(DbInstance dbInstance) throws PssInternalException
    {
        // Connects without the smartlink cross-checks. The proxy check, the duplicate-link check
        // and the STS check in verifyNewConnectionAllowed still run.
        connectInstanceTier(dbInstance, false);
    }

    private void connectInstanceTier(DbInstance dbInstance, boolean isVerifyRequired) throws PssInternalException
    {
        // Throws for a tier that add() has not stored yet.
        DbAppTier dbAppTier = getDbAppTier(true);

        // All validation runs before the insert, so a rejected connection writes nothing to the
        // DB.
        verifyNewConnectionAllowed(dbInstance, dbAppTier, isVerifyRequired);

        EntityInstanceTier entityInstanceTier = new EntityInstanceTier(dbInstance, dbAppTier);
        entityInstanceTier.add(true);

        // The connection cache is updated only after the DB insert, keyed by environment id,
        // instance id and technology.
        EntityInstanceTier.updateCacheConnect(Integer.valueOf(m_environment.getId()), Integer.valueOf(dbInstance.getId()), dbInstance
                .getTechnologyCode());
    }

    /**
     * get this tier's properties if the instance can be connected to it (same technology).
     * 
     * @param dbInstance -
     *            instance to verify
     * @param language -
     *            UI language
     * @return the tier properties, null if the technology does not match
     * @throws PssInternalException
     */
    public Element getSuitableTiers(DbInstance dbInstance, UiLanguage language) throws PssInternalException
    {
        // Unlike getInstanceApplicationTier, only the technology is compared; the instance name is
        // not. The result is wrapped in a "row" element.
        if (dbInstance.getTechnologyCode().equals(m_technologyCode) == false)
        {
            return null;
        }
        Element tier = new Element("row");

        setTierProperties(tier);
        return tier;
    }

    /**
     * GUI api - request - update instance tiers
     * 
     * @param dbInstance -
     *            instance to process
     * @param connect -
     *            true to connect, false to disconnect
     * @param force -
     *            true to force without warning
     * @param guiApi -
     *            user interaction interface
     * @param syncAndInform -
     *            for internal use
     * @throws PssInternalException
     */
    public void updateInstanceTier(DbInstance dbInstance, boolean connect, boolean force, GuiApi guiApi, boolean syncAndInform) throws PssInternalException
    {
        // Runs before either branch, so an abort or a thrown cluster error prevents both the
        // connect and the disconnect.
        handleClusterWarning(dbInstance, force, guiApi);

        if (connect)
        {
            // The connect path runs the smartlink cross-checks, unlike setInstanceTiersCommit.
            connectInstanceTier(dbInstance, true);
        }
        else
        {
            // Disconnecting requires the instance to be in this tier's loaded map. Otherwise an
            // exception with error number 11126 is thrown.
            I3Instance tierInstance = m_instances.get(dbInstance.getId());
            if (tierInstance == null)
            {
                InfraException e = new InfraException(null, "the instance is not part of tier");
                e.setErrorNumber(11126);
                throw e;
            }

            // The last-instance smartlink rule is checked before the DB removal.
            verifyRemovalAllowed();
            removeInstance(dbInstance, syncAndInform);
        }

    }

    private void handleClusterWarning(DbInstance dbInstance, boolean force, GuiApi guiApi) throws PssInternalException
    {
        // force skips the warning entirely. So does the case where EntityInstanceTier reports no
        // cluster-change error.
        if (force)
        {
            return;
        }
        InfraException e = EntityInstanceTier.getClusterChangeError(dbInstance, true);
        if (e == null)
        {
            return;
        }

        // Outside GUI mode there is nobody to ask, so the cluster error is thrown as it is.
        if (GuiApi.isGuiMode(guiApi) == false)
        {
            throw e;
        }

        // we actually invoke a request to the UI so the user will be notified.
        UiButtons buttons = new UiButtons();
        // The user sees the error's UI message with OK and CANCEL; any answer other than OK goes
        // to signalProcessAbort with the same error.
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.CANCEL);
        NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
        UserResponse response = guiApi.signalUserAction(request, e);

        if (response.getButton().equals(ButtonType.OK))
        {
            // pass
        }
        else
        {
            guiApi.signalProcessAbort(e);
        }

    }

    /**
     * disconnect instance to tier
     * 
     * @param dbInstance -
     *            instance to disconnect
     * @param syncAndInform -
     *            for internal use
     * @throws PssInternalException
     */
    private void removeInstance(DbInstance dbInstance, boolean syncAndInform) throws PssInternalException
    {
        // An instance must stay in at least one app tier. If the DB lists exactly one for it,
        // removal is refused with error 11125.
        DbInstanceAppTiers tiers = dbInstance.getAppTiers();
        if (tiers.size() == 1)
        {
            InfraException e = new InfraException(null, "instance must be in at least one apptier");
            e.setErrorNumber(11125);
            throw e;
        }

        // Throws if the tier was never stored with add().
        DbAppTier dbAppTier = getDbAppTier(true);

        EntityInstanceTier entityInstanceTier = new EntityInstanceTier(dbInstance, dbAppTier);
        // syncAndInform is passed through unchanged to EntityInstanceTier.remove.
        entityInstanceTier.remove(true, syncAndInform);
    }

    /**
     * Returns the live map, not a copy, so changes by callers alter this tier's state.
     */
    public Map<Integer, I3Instance> getInstances()
    {
        return m_instances;
    }

    public Application getEnvironment()
    {
        return m_environment;
    }

    public TechnologyCode getTechnologyCode()
    {
        return m_technologyCode;
    }

    /**
     * verify a new connection is allowed
     * 
     * @param dbInstance -
     *            instance to verify
     * @param newDbTier -
     *            tier to connect
     * @throws PssInternalException -
     *             if failed
     */
    private static void verifyNewConnectionAllowed(DbInstance dbInstance, DbAppTier newDbTier, boolean isVerifySlicesRequired)
            throws PssInternalException
    {
        // The checks run in this order: same proxy, no existing link, the smartlink cross-checks
        // if requested, then the STS validity check, which always runs. The first failure throws,
        // so later checks are skipped.
        DbProxy instanceProxy = dbInstance.getProxy();
        DbProxy tierProxy = newDbTier.getProxy();
        if (!instanceProxy.equals(tierProxy))
        {
            InfraException e = new InfraException(null, "not installed on the same proxy");
            e.setErrorNumber(11134);
            e.setParameter("instance-name", dbInstance.getName());
            e.setParameter("server-name", dbInstance.getServer().getName());
            e.setParameter("technology-code", dbInstance.getTechnologyCode());
            e.setParameter("environment", newDbTier.getEnvironment().getName());
            e.setParameter("apptier", newDbTier.getName());
            throw e;
        }

        // A non-null result from load means the instance is already linked to this tier.
        if (DbInstanceAppTier.load(dbInstance, newDbTier, false) != null)
        {
            InfraException e = new InfraException(null, "already connected to this tier");
            e.setErrorNumber(11140);
            e.setParameter("instance-name", dbInstance.getName());
            e.setParameter("server-name", dbInstance.getServer().getName());
            e.setParameter("technology-code", dbInstance.getTechnologyCode());
            e.setParameter("environment", newDbTier.getEnvironment().getName());
            e.setParameter("apptier", newDbTier.getName());
            throw e;
        }

        int newEnvironmentId = newDbTier.getEnvironment().getId();

        if (isVerifySlicesRequired)
        {
            verifySmartLinkValidity(newEnvironmentId, Integer.valueOf(dbInstance.getId()), dbInstance, newDbTier);
        }

        // Always invoked; the flag only tells the cache whether its slice verification is
        // required.
        ApplicationsSliceSizeCache.getInstance().verifyStsValidity(newEnvironmentId, dbInstance, newDbTier, isVerifySlicesRequired);

    }

    private static void verifySmartLinkValidity(int newEnvironmentId, Integer instanceId, DbInstance dbInstance, DbAppTier newDbTier)
            throws PssInternalException
    {
        // The cross-checks apply only when both the target environment and the instance take part
        // in smartlink, according to SmartLinkCache.
        if (!verifyRequired(newEnvironmentId, instanceId))
        {
            return;
        }

        TechnologyCode instanceTechnology = dbInstance.getTechnologyCode();

        // The three checks run in sequence, and the first conflict throws.
        verifyFromTransactionColoringToPeopleSoft(instanceTechnology, Integer.valueOf(newEnvironmentId), instanceId, dbInstance, newDbTier);

        verifyFromPeopleSoftToTransactionColoring(instanceTechnology, Integer.valueOf(newEnvironmentId), instanceId, dbInstance, newDbTier);

        verifyFromPeopleSoftToPeopleSoft(instanceTechnology, Integer.valueOf(newEnvironmentId), instanceId, dbInstance, newDbTier);

    }

    /**
     * Rejects an instance whose technology isPeoplesoft when SmartLinkCache flags the target
     * environment as PeopleSoft and flags the instance as PeopleSoft or Tuxedo. The exception
     * carries error number 11116.
     */
    private static void verifyFromPeopleSoftToPeopleSoft(TechnologyCode instanceTechnology, Integer newEnvironmentId, Integer instanceId,
            DbInstance dbInstance, DbAppTier newDbTier) throws PssInternalException
    {
        if (!instanceTechnology.isPeoplesoft())
        {
            return;
        }

        SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();
        if (!smartLinkCache.isPeopleSoftEnvironment(newEnvironmentId))
        {
            return;
        }

        if (!smartLinkCache.isPeopleSoftOrTuxedoInstance(instanceId))
        {
            return;
        }

        InfraException e = new InfraException(11116, "can not connect instance to both PPS environment and PPS environment");
        e.setParameter("instance-name", dbInstance.getName());
        e.setParameter("server-name", dbInstance.getServer().getName());
        e.setParameter("technology-code", dbInstance.getTechnologyCode());
        e.setParameter("environment", newDbTier.getEnvironment().getName());
        throw e;
    }

    /**
     * Rejects an instance whose technology isTransactionColoring when the target environment is
     * flagged for transaction coloring and the instance is flagged as PeopleSoft or Tuxedo. The
     * exception carries error number 11115.
     */
    private static void verifyFromPeopleSoftToTransactionColoring(TechnologyCode instanceTechnology, Integer newEnvironmentId,
            Integer instanceId, DbInstance dbInstance, DbAppTier newDbTier) throws PssInternalException
    {
        if (!instanceTechnology.isTransactionColoring())
        {
            return;
        }

        SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();
        if (!smartLinkCache.isTransactionColoringEnvironment(newEnvironmentId))
        {
            return;
        }

        if (!smartLinkCache.isPeopleSoftOrTuxedoInstance(instanceId))
        {
            return;
        }

        InfraException e = new InfraException(11115, "can not connect instance to both SMT environment and PST environment");
        e.setParameter("instance-name", dbInstance.getName());
        e.setParameter("server-name", dbInstance.getServer().getName());
        e.setParameter("technology-code", dbInstance.getTechnologyCode());
        e.setParameter("environment", newDbTier.getEnvironment().getName());
        throw e;
    }

    /**
     * Rejects an instance whose technology isPeoplesoft when the target environment is flagged as
     * PeopleSoft and the instance is flagged for transaction coloring. The exception carries error
     * number 11114.
     */
    private static void verifyFromTransactionColoringToPeopleSoft(TechnologyCode instanceTechnology, Integer newEnvironmentId, Integer instanceId,
            DbInstance dbInstance, DbAppTier newDbTier) throws PssInternalException
    {
        if (!instanceTechnology.isPeoplesoft())
        {
            return;
        }

        SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();
        if (!smartLinkCache.isPeopleSoftEnvironment(newEnvironmentId))
        {
            return;
        }

        if (!smartLinkCache.isTransactionColoringInstance(instanceId))
        {
            return;
        }

        InfraException e = new InfraException(11114, "can not connect instance to both SMT environment and PPS environment");
        e.setParameter("instance-name", dbInstance.getName());
        e.setParameter("server-name", dbInstance.getServer().getName());
        e.setParameter("technology-code", dbInstance.getTechnologyCode());
        e.setParameter("environment", newDbTier.getEnvironment().getName());
        throw e;
    }

    /**
     * Returns true only when SmartLinkCache marks both the environment id and the instance id as
     * smartlink participants.
     */
    private static boolean verifyRequired(int newEnvironmentId, Integer instanceId) throws PssInternalException
    {
        SmartLinkCache smartLinkCache = SmartLinkCache.getInstance();

        if (!smartLinkCache.isSmartLinkEnvironment(newEnvironmentId))
        {
            return false;
        }

        if (!smartLinkCache.isSmartLinkInstance(instanceId))
        {
            return false;
        }

        return true;
    }

    /**
     * print information regarding the tier XML
     * 
     * @param out -
     *            print stream
     * @param tierLevelOnly -
     *            exclude sub tree if asked
     * @throws PssInternalException
     */
    public void print(PrintStream out, boolean tierLevelOnly) throws PssInternalException
    {
        // Attributes carry the installation indications as given by
        // Application.getInstallationIndication; "PDAGT" and "WWWINS" are always written as "0".
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        attributes.put("PDAGT", "0");
        attributes.put(RegisteredProductOracle.INSTALLATION_OA.getCode(), Application.getInstallationIndication(m_indicationOroa));
        attributes.put(RegisteredProductWeb.INSTALLATION_DYNAMIC_INSTRUMENTATION.getCode(), Application.getInstallationIndication(m_indicationWwdyn));
        attributes.put("WWWINS", "0");
        attributes.put(RegisteredProductWeb.INSTALLATION_FILTERS.getCode(), Application.getInstallationIndication(m_indicationWwweb));
        attributes.put("WWEXTC", Application.getInstallationIndication(m_webExtended));

        XmlStreamWriter.printXmlTagStart(out, TIER, attributes);

        // m_id.intValue() requires a stored tier, so print is meant for tiers loaded from the DB
        // or already add()ed.
        XmlStreamWriter.printXmlElement(out, ID, m_id.intValue(), null);
        XmlStreamWriter.printXmlElement(out, ID_IN_PROXY, m_idInProxy, null);
        XmlStreamWriter.printXmlElement(out, NAME, m_name, null, false);
        XmlStreamWriter.printXmlElement(out, APPLICATION, m_application, null, false);
        XmlStreamWriter.printXmlElement(out, FRONTEND, DbField.toIndication(m_frontEnd), null, false);
        XmlStreamWriter.printXmlElement(out, ORDER, m_order, null, false);
        XmlStreamWriter.printXmlElement(out, SPR_ORDER, m_sprOrder, null);
        XmlStreamWriter.printXmlElement(out, TAC_ORDER, m_tacOrder, null);
        XmlStreamWriter.printXmlElement(out, TECHNOLOGY, m_technologyCode.getCode(), null, false);
        XmlStreamWriter.printXmlElement(out, SPR_SUPPORT, DbField.toIndication(m_technologyCode.isSprOrdering()), null, false);
        XmlStreamWriter.printXmlElement(out, SYBASE_ID, m_idSybase, null, false);

        LinkedList<I3Instance> sortedInstances = new LinkedList<I3Instance>();
        sortedInstances.addAll(m_instances.values());
        // Instances are sorted by name so the printed order does not depend on HashMap order.
        Collections.sort(sortedInstances, new I3InstanceNameComparator());

        // tierLevelOnly leaves out the instances and consumers blocks; toXml relies on this to get
        // tier properties only.
        if (tierLevelOnly == false)
        {
            XmlStreamWriter.printXmlTagStart(out, INSTANCES, null);
            for (I3Instance instance : sortedInstances)
            {
                instance.print(out, "instance");
            }

            XmlStreamWriter.printXmlTagEnd(out, INSTANCES);

            XmlStreamWriter.printXmlTagStart(out, CONSUMERS, null);
            for (Integer consumerId : m_consumers)
            {
                XmlStreamWriter.printXmlTagStart(out, CONSUMER, null);
                XmlStreamWriter.printXmlElement(out, CONSUMER_ID, consumerId.intValue(), null);
                XmlStreamWriter.printXmlTagEnd(out, CONSUMER);
            }
            XmlStreamWriter.printXmlTagEnd(out, CONSUMERS);
        }

        XmlStreamWriter.printXmlTagEnd(out, TIER);
    }

    /**
     * Prints the tier-level XML into a buffer and parses it back into an Element. The JDOM element
     * therefore matches print output exactly.
     */
    private Element toXml() throws PssInternalException
    {
        DynamicBufferPrintStream out = new DynamicBufferPrintStream();
        print(out.getPrint(), true);
        return out.toXml(false);
    }

    private void setTierProperties(Element tier) throws PssInternalException
    {
        Element data = toXml();
        // removeContent moves the children of the parsed TIER root into the given element. The
        // attributes stay on the discarded root, so callers get the property elements without the
        // installation attributes.
        tier.addContent(data.removeContent());
    }

    /**
     * Reads back the APPTIER_ID child written by print/setTierProperties, as a mandatory int.
     */
    public static int getTierId(Element xml) throws PssInternalException
    {
        return XmlUtility.getChildTextMandatoryAsInt(xml, ID);
    }

    /**
     * get db apptier object for this apptier, null if apptier is absent in DB
     * 
     * @param madatory -
     *            true if should throw exception in case the apptier does not exist
     * @return db apptier object or null if can't find it
     * @throws PssInternalException
     *             apptier is madatory and nt found, or an SQL exception
     */
    public DbAppTier getDbAppTier(boolean madatory) throws PssInternalException
    {
        // A null id means the tier is not stored yet: this throws when mandatory is set and
        // returns null otherwise. A stored id is looked up with the same mandatory flag.
        if (m_id == null)
        {
            if (madatory)
            {
                throw new InfraException(null, "new apptier, not in INFRA DB yet");
            }
            return null;
        }
        DbAppTier dbAppTier = DbAppTier.loadById(m_id, madatory);
        return dbAppTier;
    }

}
