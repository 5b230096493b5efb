/*
 * Creates, updates and deletes the tier record of one environment, and works out the tier's order
 * among the environment's tiers. add runs on the main thread under a lock shared by every
 * instance. It first computes the next free order for the technology's type. It then inserts a new
 * record at a free drawing location, or updates the record found by environment and name. It can
 * also insert default connections through a named query, and for a new tier it refreshes the
 * smartlink and reloads the record. remove deletes producer and consumer connections and instances
 * before the tier itself, then can re-sort the remaining orders. validateName checks a proposed
 * name before any of this.
 */
package com.sydalia.infra.setup.core.entities;

import com.sydalia.infra.applications.core.ApplicationSmartlink;
import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.types.TechnologyCodeOther;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;
import java.util.Iterator;

public class EntityTier {
    /**
     * One static lock for all instances, so concurrent add calls from different objects run one at
     * a time from computing the order through writing the record; getNextAppTierOrder also locks
     * on the class itself.
     */
    private static volatile Object m_synchObject = new Object();

    private String m_tierName;
    private DbEnvironment m_dbEnvironment;
    private TechnologyCode m_technology;
    /**
     * Not set by any constructor; getMyOrder fills it at the start of each add, and addDbTier then
     * writes it into the record.
     */
    private int m_order;
    /**
     * May be null, in which case addDbTier leaves the record's application code as it is, so an
     * update keeps the stored code.
     */
    private String m_applicationCode;

    /**
     * Copied into the record on every add, with the defaults false and 0 unless the setters are
     * called before add.
     */
    private boolean m_frontEnd = false;
    private int m_tacOrder = 0;

    /** whether TAC location free space from scratch or forward of between */
    private boolean m_locationForward = true;

    /**
     * Takes name, environment, technology and application code from an existing record; the
     * four-argument constructor still maps an OAP code.
     */
    public EntityTier(DbAppTier dbAppTier) throws PssInternalException {
        this(dbAppTier.getName(),
             dbAppTier.getEnvironment(),
             dbAppTier.getTechnologyCode(),
             dbAppTier.getApplicationCode());
    }

    /**
     * Passes a null application code, so add will not set one on the record.
     */
    public EntityTier(String tierName, DbEnvironment dbEnvironment, TechnologyCode technologyCode) {
        this(tierName, dbEnvironment, technologyCode, null);
    }

    public EntityTier(String tierName, DbEnvironment dbEnvironment, TechnologyCode technologyCode, String applicationCode) {
        m_tierName = tierName;
        m_dbEnvironment = dbEnvironment;
        m_technology = technologyCode;
        m_applicationCode = applicationCode;

        // When the given code matches OAP, the WEB code is stored instead.
        if (ApplicationCode.OAP.equals(m_applicationCode)) {
            m_applicationCode = ApplicationCode.WEB.getCode();
        }
    }

    public void setFrontEnd(boolean front) {
        m_frontEnd = front;
    }

    public void setTacOrder(int tacOrder) {
        m_tacOrder = tacOrder;
    }

    /**
     * add apptier, or update it if it already exists. if chosen so, default application
     * connections are created.
     * 
     * @param createDefaultConnections
     * @return the added or updated apptier
     * @throws PssInternalException
     */
    public DbAppTier add(boolean createDefaultConnections) throws PssInternalException {
        // Checked before the lock is taken or the database is touched.
        MainThread.verifyMainThread();

        synchronized (m_synchObject) {
            // Must run before addDbTier, which writes m_order; an existing tier also gets a
            // freshly computed order and loses its old one.
            getMyOrder();
            DbAppTier dbAppTier = addDbTier();

            if (createDefaultConnections) {
                // Runs after the insert or update because the query needs the record's id and
                // translated id.
                addAppTiersConnections(dbAppTier);
            }

            // if a new tier was created trigger smartlink update.
            if (dbAppTier.isAddMode()) {
                new ApplicationSmartlink(m_dbEnvironment).update();

                // reload the apptier in order to get location values
                dbAppTier = DbAppTier.loadById(dbAppTier.getId(), true);
            }

            // For a new tier this is the reloaded record; for an existing one it is the same
            // object that was updated.
            return dbAppTier;
        }

    }

    private DbAppTier addDbTier() throws PssInternalException {
        // Loaded as mandatory; its type is copied into the tier record below.
        DbTechnology dbTechnology = DbTechnology.loadByCode(m_technology, true);

        // Looked up by environment and name only, so an existing tier with the same name but
        // another technology is updated and given the new technology.
        DbAppTier dbTier = getDbAppTier(false);

        boolean exists = true;

        if (dbTier == null) {
            exists = false;

            dbTier = new DbAppTier();
            // Only a new tier gets a location, chosen from the environment's tiers in order and in
            // the direction set by setLocationFormward.
            ApplicationDraw.setApptierFreeLocation(dbTier, m_dbEnvironment.getTiersSortedByOrder(), m_locationForward);
            dbTier.setTranslatedId(DatabaseObjectKeyInteger.getNewId());
        }

        dbTier.setName(m_tierName);
        dbTier.setEnvironment(m_dbEnvironment);
        dbTier.setProxy(m_dbEnvironment.getProxy());
        dbTier.setTechnology(m_technology);
        dbTier.setOrder(m_order);
        dbTier.setTechnologyType(dbTechnology.getType());
        dbTier.setFrontEnd(m_frontEnd);
        dbTier.setTacOrder(m_tacOrder);

        // Skipped for a null code so that an update does not clear the stored value.
        if (m_applicationCode != null) {
            dbTier.setApplicationCode(m_applicationCode);
        }

        if (exists) {
            dbTier.update();
        } else {
            dbTier.add();
        }

        return dbTier;
    }

    /**
     * With mandatory false a missing tier yields null, which exists and addDbTier rely on.
     */
    public DbAppTier getDbAppTier(boolean mandatory) throws PssInternalException {
        return DbAppTier.loadByEnvironmentAndName(m_dbEnvironment, m_tierName, mandatory);
    }

    /**
     * Matches by environment and name only, whatever the technology.
     */
    public boolean exists() throws PssInternalException {
        DbAppTier dbAppTier = getDbAppTier(false);
        if (dbAppTier == null) {
            return false;
        }
        return true;
    }

    /**
     * delete the apptier together with its connections and instances.
     * optionally resort the order of the other apptiers.
     * 
     * @throws PssInternalException
     */
    public void remove(boolean resortOtherApptier) throws PssInternalException {
        MainThread.verifyMainThread();

        // Unlike getDbAppTier, this lookup also matches the technology and is mandatory.
        DbAppTier tier =
            DbAppTier.loadByEnvironmentTechnologyAndName(m_dbEnvironment, m_technology, m_tierName, true);

        // remove connections relating to the apptier
        deleteTierConnections(tier);

        // delete instances of apptier
        deleteTierInstances(tier);

        // Deleted only after its connections and instances are gone.
        tier.delete();

        if (resortOtherApptier) {
            // Two separate objects for the same environment: the apptier orders are reset first,
            // then the spr order.
            new EntityApplication(m_dbEnvironment.getId()).setApptiersOrder();
            new EntityApplication(m_dbEnvironment.getId()).setSprOrder();
        }

        // The id is read from the object that still holds it after the record is deleted.
        RolesCache.siteMapApptierDeleted(tier.getId(), m_dbEnvironment.getId());

    }

    /**
     * iterate of all instance of apptier and delete it from database
     * 
     * @param tier
     * @throws PssInternalException
     */
    private void deleteTierInstances(DbAppTier tier)
    throws PssInternalException {
        // Each instance record of the tier is deleted one at a time.
        Iterator connections = tier.getInstanceAppTiers().iterator();
        while (connections.hasNext()) {
            DbInstanceAppTier connection = (DbInstanceAppTier) connections.next();
            connection.delete();
        }
    }

    private void deleteTierConnections(DbAppTier dbAppTier)
    throws PssInternalException {
        // First the connections where this tier is the producer are deleted, then below those
        // where it is the consumer.
        DbApptiersConnections dbApptiersConnections = DbApptiersConnections.loadByProducer(dbAppTier);
        Iterator connectionsIte = dbApptiersConnections.iterator();
        while (connectionsIte.hasNext()) {
            DbApptiersConnection dbApptiersConnection = (DbApptiersConnection) connectionsIte.next();
            dbApptiersConnection.delete();
        }

        dbApptiersConnections = DbApptiersConnections.loadByConsumer(dbAppTier);
        connectionsIte = dbApptiersConnections.iterator();
        while (connectionsIte.hasNext()) {
            DbApptiersConnection dbApptiersConnection = (DbApptiersConnection) connectionsIte.next();
            dbApptiersConnection.delete();
        }
    }

    /**
     * add default connections this tier should have according to metadata
     * 
     * @param dbAppTier
     * @throws PssInternalException
     */
    private void addAppTiersConnections(DbAppTier dbAppTier)
    throws PssInternalException {
        // The query receives the tier's id and translated id, the environment id and the
        // technology code; runAndCheck runs it from in_installer_entities.xml.
        Parameters parameters = new Parameters();
        parameters.setParameter("id", dbAppTier.getId());
        parameters.setParameter("tid", dbAppTier.getTranslatedId());
        parameters.setParameter("env_id",
                                m_dbEnvironment.getId());
        parameters.setParameter("tech_code", m_technology);
        I3DbQuery.runAndCheck("ApptierAddDefaultConnections",
                              "in_installer_entities.xml",
                              parameters);

    }

    private void getMyOrder() throws PssInternalException {
        // determine my order
        m_order = getNextAppTierOrder(m_dbEnvironment.getId(), m_technology.getCode());
    }

    /**
     * validate the apptier name.
     * 
     * @param apptierName
     * @param instanceName
     * @param technologyCode
     * @throws PssInternalException
     */
    public static void validateName(String apptierName,
        String instanceName,
        TechnologyCode technologyCode)
    throws PssInternalException {
        // Checks run in order: not empty, length with limit 50, then the database text-field
        // check, then the technology rules.
        Parameters parameters = new Parameters();
        parameters.setParameter("apptier-name", apptierName);
        parameters.validateNotEmpty("apptier-name");
        parameters.validateLength("apptier-name", true, 50);

        DbField.isValidDbTextField(apptierName, true);

        // for templates apptier name must be as the technology name (for instance oracle)
        if (technologyCode.isPartOfTemplate()) {
            // A template technology needs a name equal to its resource text, or error 11129 is
            // raised with the expected name as the tier-name parameter.
            if (!apptierName.equals(technologyCode.getResourceText())) {
                InfraException e = new InfraException(null, technologyCode.getResourceText() + " apptier name must be " + technologyCode.getResourceText());
                e.setErrorNumber(11129);
                e.setParameter("tier-name", technologyCode.getResourceText());
                throw e;
            }
        } else {
            // apptier name and instance name for other must be the same
            if (technologyCode instanceof TechnologyCodeOther) {
                if (instanceName != null) {
                    if (!apptierName.equals(instanceName)) {
                        InfraException e = new InfraException(null, "other apptier name must similar to instance");
                        e.setErrorNumber(11137);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * calculate next order id. if the order is already taken, the orders are resorted
     * and the calculation is retried a limited number of times.
     * 
     * @param environmentId
     * @param technologyCode
     * @return
     * @throws PssInternalException
     */
    public static synchronized int getNextAppTierOrder(int environmentId, String technologyCode)
    throws PssInternalException {
        // Up to three re-sorts are allowed, so the next-order query runs at most four times; for
        // example, if order 5 is taken the orders are re-sorted from 5 and the query runs again,
        // and if it is taken a fourth time an exception is thrown.
        int retries;
        int order = 0;

        retries = 0;
        while (true) {
            order = getNextOrderId(environmentId, technologyCode);

            if (!orderExists(order, environmentId)) {
                return order;
            }

            if (retries < 3) {
                retries++;
                resortOrders(order, environmentId);
            } else {
                throw new InfraException(null, "cannot make available order in apptier table");
            }

        }
    }

    /**
     * get next order in apptier table corresponding to tech type of given technology.
     * 
     * @param environmentId
     * @param technologyCode
     * @return
     * @throws PssInternalException
     */
    private static int getNextOrderId(int environmentId, String technologyCode)
    throws PssInternalException {
        // Default when the query returns no row or an empty ID column.
        int order = 1;

        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("env_id", new Integer(environmentId).toString());
        // The technology is loaded as mandatory only to get its type code, which with the
        // environment id selects the next order.
        hash.put("tech_type",
                 (DbTechnology.loadByCode(technologyCode, true)).getType().getCode());
        I3DbQuery query =
            new I3DbQuery("AppTierGetNextOrderByTechTypeAndEnv", "in_installer_entities.xml", hash);

        if (query.skipToNextRow()) {
            String sOrder =
                query.getCurrentRowColumnValue("ID");
            if (new EnhancedString(sOrder).isEmptyOrNull()) {
                return order;
            }
            // A non-numeric ID value makes the Integer constructor throw NumberFormatException.
            order = (new Integer(sOrder)).intValue();
        }
        return order;
    }

    /**
     * Counts tiers holding this order in the whole environment, not just in one technology type.
     */
    private static boolean orderExists(int order, int environmentId)
    throws PssInternalException {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("order", new Integer(order).toString());
        hash.put("env_id", new Integer(environmentId).toString());

        I3DbQuery query =
            new I3DbQuery("AppTierCountByOrder", "in_installer_entities.xml", hash);
        if (query.skipToNextRow()) {
            String amount = query.getCurrentRowColumnValue("EXIST");

            // Only the string "0" means free; any other count, such as "2", means taken, and no
            // row at all also means free.
            if (amount.equals("0")) {
                return false;
            }
            return true;

        }
        return false;
    }

    private static void resortOrders(int order, int environmentId)
    throws PssInternalException {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        hash.put("order", new Integer(order).toString());
        hash.put("env_id", new Integer(environmentId).toString());

        // Runs the named resort query for the taken order in this environment; the caller then
        // recomputes the next order.
        I3DbQuery.runAndCheck("AppTierUpdateOrders", "in_installer_entities.xml", hash);

    }

    /**
     * delete apptier and its connections and instances
     * 
     * @param reSortOtherApptier
     * @throws PssInternalException
     */
    public void deleteCascade(boolean reSortOtherApptier) throws PssInternalException {

        // Loaded as mandatory, so a missing tier fails here before anything is deleted.
        DbAppTier dbAppTier = getDbAppTier(true);

        //Delete the instances under the apptier
        DbInstanceAppTiers.deleteAllByApptier(dbAppTier);

        //Delete the connections of the apptier
        DbApptiersConnections.deleteAllByApptier(dbAppTier);

        // remove then reloads the tier by environment, technology and name and deletes it, with
        // the optional re-sort.
        remove(reSortOtherApptier);
    }

    /**
     * Only affects the free location picked for a new tier, so it must be called before add.
     */
    public void setLocationFormward(boolean forward) {
        m_locationForward = forward;
    }
}
