/*
 * Holds one product installation type row: which product and installation code it pairs, whether
 * IVP and JRE are used, and a deleted flag. Objects are keyed by a composite string built from the
 * two codes, while addFieldsForComplexId also supplies the two codes as separate query parameters.
 * loadObject resolves the stored codes through the RegisteredProducts registry and converts the
 * three flag columns from DbField indications, and fillObjectProperties does the reverse mapping.
 * Accessors call load() first. loadByProductAndType fetches a single row, and loadAll reads every
 * row its named query returns.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

public class DbProductInstallationType extends DatabaseObjectKeyString {
    private static final String QUERIES_FILE = "in_db_product_installation_type.xml";
    private static final String PRODUCT = "TYPE_PRODUCT";
    private static final String INSTALLATION = "TYPE_INSTALLATION";
    private static final String USE_IVP = "TYPE_IVP";
    private static final String USE_JRE = "TYPE_JRE";
    private static final String DELETED = "TYPE_DELETED";
    private ProductCode m_product;
    private InstallationCode m_type;
    private boolean m_useIvp;
    private boolean m_useJre;
    private boolean m_deleted;

    public DbProductInstallationType(ProductCode dbProduct, InstallationCode type, boolean addMode) {
        // The key joins the two codes with a hyphen: product code AB and installation code X give
        // the key AB-X.
        super(dbProduct.getCode() + "-" + type.getCode(), addMode);
        this.m_product = dbProduct;
        this.m_type = type;
    }

    public DbProductInstallationType(String code, boolean addMode) {
        super(code, addMode);
    }

    public DbProductInstallationType(HashMap<String, String> row) throws PssInternalException {
        super(row, "");
    }

    /**
     * Supplies the product and installation as separate parameters next to the composite key; the
     * values are read from m_product and m_type, which the two-code constructor and loadObject
     * set.
     */
    @Override
    protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
        queryParameters.setParameter(PRODUCT, m_product);
        queryParameters.setParameter(INSTALLATION, m_type);
    }

    @Override
    protected boolean isUpdatable() {
        return true;
    }

    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        // Reuses addFieldsForComplexId so saved rows carry both key parts, then stores each
        // boolean as a DbField indication value, the form that loadObject reads back with
        // getIndication.
        addFieldsForComplexId(properties);
        properties.setParameter(USE_IVP, DbField.toIndication(this.m_useIvp));
        properties.setParameter(USE_JRE, DbField.toIndication(this.m_useJre));
        properties.setParameter(DELETED, DbField.toIndication(this.m_deleted));
    }

    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        RegisteredProducts products = RegisteredProducts.getInstance();
        String product = dbResult.get(PRODUCT);
        this.m_product = products.produceProduct(product);
        String installation = dbResult.get(INSTALLATION);
        // Both stored codes are turned back into code objects through the registry: the product
        // with produceProduct, the installation with produceInstallationDynamic.
        this.m_type = products.produceInstallationDynamic(installation);
        this.m_useIvp = new DbField(dbResult.get(USE_IVP)).getIndication();
        this.m_useJre = new DbField(dbResult.get(USE_JRE)).getIndication();
        String deleted = dbResult.get(DELETED);
        this.m_deleted = new DbField(deleted).getIndication();
        return true;
    }

    /**
     * The deleted flag is read from the row and written back by fillObjectProperties, but this
     * class gives it no setter.
     */
    public boolean getIsDeleted() throws PssInternalException {
        load();
        return this.m_deleted;
    }

    public InstallationCode getInstallationCode() throws PssInternalException {
        load();
        return this.m_type;
    }

    public ProductCode getProductCode() throws PssInternalException {
        load();
        return this.m_product;
    }

    public boolean getUseIvp() throws PssInternalException {
        load();
        return this.m_useIvp;
    }

    public void setUseIvp(boolean useIvp) throws PssInternalException {
        load();
        this.m_useIvp = useIvp;
    }

    public boolean getUseJre() throws PssInternalException {
        load();
        return this.m_useJre;
    }

    public void setUseJre(boolean useJre) throws PssInternalException {
        load();
        this.m_useJre = useJre;
    }

    /**
     * This function returns an object with a given product and installation type (if exists in the DB).
     */
    public static DbProductInstallationType loadByProductAndType(ProductCode productCode, InstallationCode installationCode,
            boolean mandatory) throws PssInternalException {
        DbProductInstallationType dbProductInstallationType = new DbProductInstallationType(productCode, installationCode,
                false);
        // Builds the composite key from the two codes, then lets loadObjectFromDb load the row
        // under the given mandatory flag; the cast is needed because that method is declared in
        // the base class.
        return (DbProductInstallationType) dbProductInstallationType.loadObjectFromDb(mandatory);
    }

    public static void cleanDeleted() throws PssInternalException {
        // Passes the same file name as QUERIES_FILE, written out as a literal.
        DatabaseObject.cleanDeleted("in_db_product_installation_type.xml");
    }

    /**
     * @return the product installation types not deleted
     */
    public static LinkedList<DbProductInstallationType> loadAll() throws PssInternalException {
        LinkedList<DbProductInstallationType> types = new LinkedList<DbProductInstallationType>();
        I3DbQuery query = new I3DbQuery("GetAllProductInstallationTypes", QUERIES_FILE);
        while (query.skipToNextRow()) {
            // Each result row goes to the row constructor, which hands it to the base class with
            // an empty prefix.
            types.add(new DbProductInstallationType(query.getCurrentRowValues()));
        }
        return types;
    }
}
