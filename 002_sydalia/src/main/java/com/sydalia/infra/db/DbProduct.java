/*
 * Holds one product row keyed by its product code string, with a folder and an optional
 * technology. loadObject turns the stored technology code into a DbTechnology through the
 * RegisteredProducts registry, or sets it to null when the column holds a database null.
 * fillObjectProperties writes the folder as is and passes the technology through
 * DbField.wrapNullable together with isForDb. Accessors call load() before using the fields.
 * loadByCode builds an instance that is not in add mode and hands the mandatory flag to
 * loadObjectFromDb.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbProduct extends DatabaseObjectKeyString {
    private static final String QUERIES_FILE = "in_db_product.xml";
    private static final String FOLDER = "PRODUCT_FOLDER";
    private static final String TECHNOLOGY = "PRODUCT_TECHNOLOGY_CODE";
    private String m_folder;
    private DbTechnology m_technology;

    public DbProduct(ProductCode productCode, boolean addMode) {
        super(productCode.getCode(), addMode);
    }

    @Override
    protected String getQueriesFile() {
        return QUERIES_FILE;
    }

    @Override
    protected boolean isUpdatable() {
        return true;
    }

    protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
        properties.setParameter(FOLDER, m_folder);
        properties.setParameter(TECHNOLOGY, DbField.wrapNullable(m_technology, isForDb));
    }

    protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
        m_folder = dbResult.get(FOLDER);

        String technology = dbResult.get(TECHNOLOGY);
        DbField technologyField = new DbField(technology);

        if (technologyField.isDbNull()) {
            m_technology = null;
        } else {
            TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technology);
            // The DbTechnology is created with addMode false, the same mode loadByCode uses for
            // rows read from the database.
            m_technology = new DbTechnology(technologyCode, false);
        }

        return true;
    }

    public ProductCode getProductCode() throws PssInternalException {
        // Unlike the other accessors this does not call load(), because the code comes from the
        // key passed to the constructor rather than from a loaded column.
        return RegisteredProducts.getInstance().produceProduct(getCode());
    }

    public void setFolder(String folder) throws PssInternalException {
        load();
        this.m_folder = folder;
    }

    public String getFolder() throws PssInternalException {
        load();
        return m_folder;
    }

    public void setTechnology(DbTechnology technology) throws PssInternalException {
        load();
        this.m_technology = technology;
    }

    public DbTechnology getTechnology() throws PssInternalException {
        load();
        return m_technology;
    }

    /**
     * This function returns an object with a given unique code (if exists in the DB).
     */
    public static DbProduct loadByCode(ProductCode code, boolean mandatory) throws PssInternalException {
        DbProduct product = new DbProduct(code, false);
        // The cast to DbProduct is needed because loadObjectFromDb is declared in the base class;
        // the mandatory flag is passed through unchanged.
        return (DbProduct) product.loadObjectFromDb(mandatory);
    }
}
