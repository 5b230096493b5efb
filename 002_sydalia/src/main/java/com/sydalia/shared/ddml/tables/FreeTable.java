/*
 * Table with limited validation. Its validate reads every attribute itself instead of calling the
 * parent validate, passes each child element to handleChild, and then builds indexes and foreign
 * keys from indexElements and foreignKeyElements. An invalid index or foreign key clears valid. A
 * foreign key the factory cannot create also clears valid, while an index the factory returns as
 * null is skipped silently.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.indexes.ForeignKey;
import com.sydalia.shared.ddml.indexes.ForeignKeysFactory;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class FreeTable extends Table {
    
    public FreeTable(Element inputTable) {
        super(inputTable);
    }
    
    protected void validate(Element table) {
        // A wrong tag name clears valid but does not return, so the rest is still parsed.
        if (!table.getName().equalsIgnoreCase("table-definition")) {
            DdmlLogger.println("Error: Encountered invalid tag: <" + table.getName() + ">. Expected: <" + "table-definition" + "> tag.");
            valid = false;
        }
        // Set before any setter runs, so each setter that consults the flag sees it.
        limitedValidation = true;
        // Calls this class's validateEntity: the attribute-name check plus installation-type.
        validateEntity(table);
        setProduct(table.getAttributeValue("product"));
        setName(table.getAttributeValue("name"));
        setPctfree(table.getAttributeValue("pctfree"));
        setPctused(table.getAttributeValue("pctused"));
        setInitrans(table.getAttributeValue("initrans"));
        setMaxtrans(table.getAttributeValue("maxtrans"));
        setTablespaceSize(table.getAttributeValue("tablespace-size"));
        setTablespace(table.getAttributeValue("tablespace"));
        setOracleStorageClause(table.getAttributeValue("oracle-storage-clause"));
        setOracleAdditionalClause(table.getAttributeValue("oracle-additional-clause"));
        setVersion(table.getAttributeValue("version"), table.getAttributeValue("version-greater"), table.getAttributeValue("version-less"), table.getAttributeValue("version-greater-equal"));
        setTemp(table.getAttributeValue("temp"));
        setOnCommit(table.getAttributeValue("on-commit"));
        setSource(table.getAttributeValue("source"));
        setGroupBy(table.getAttributeValue("group-by"));
        setAnalyzeDaily(table.getAttributeValue("analyze-daily"));
        // Children are handled first; indexElements and foreignKeyElements are read only after
        // this loop.
        List<Element> tableChildren = XmlUtility.getChildren(table);
        Iterator<Element> i = tableChildren.iterator();
        Element tableChild;
        
        while (i.hasNext()) {
            tableChild = i.next();
            handleChild(tableChild, table);
        }
	    	    
        // Indexes are added to m_indices even when invalid; validity is only reflected in valid.
        for (int currentIndex=0; currentIndex<indexElements.size(); currentIndex++) {
            Index ind = IndicesFactory.createIndex(indexElements.get(currentIndex), this);
            if(null!=ind) {
                m_indices.add(ind);
                if (!ind.isValid()) {
                    valid = false;
                }
            }
        }
        
        for (int currentForeignKey=0; currentForeignKey<foreignKeyElements.size(); currentForeignKey++) {
            ForeignKey fk = ForeignKeysFactory.createForeignKey(foreignKeyElements.get(currentForeignKey), this);
            if (fk != null) {
                foreignKeys.add(fk);
                if (!fk.isValid()) {
                    valid = false;
                }
            }
            else {
                DdmlLogger.println("Error: Unable to create foreign key.");
                valid = false;
            }
        }
        
    }

    /**
     * A null value keeps the current tablespace; any other value, including an empty string,
     * replaces it.
     */
    protected void setTablespace(String inputTabelspace) {
        if (inputTabelspace != null) {
            tablespace = inputTabelspace;
        }
    }
    
    
    /**
     * Replaces the parent's validateEntity and also records installation-type.
     */
    protected void validateEntity(Element table) {
        checkValidAttributeNames(table);
        setInstallationType(table.getAttributeValue("installation-type")); 
    }



    
    /**
     * Extends the parent's list with the four version attributes and installation-type.
     */
    protected List<String> getValidAttributesNames() {

        List<String> addValidAttribute = super.getValidAttributesNames();
        
        addValidAttribute.add("version");
        addValidAttribute.add("version-greater");
        addValidAttribute.add("version-less");
        addValidAttribute.add("version-greater-equal");
        addValidAttribute.add("installation-type");
        return addValidAttribute;
    }
    
    public String getTableType() {
        return "FREE";
    }

    /**
     * Null or empty input is ignored. A non-empty size is rejected when getTemp is true, leaving
     * tbsSize unchanged.
     */
    protected void setTablespaceSize(String inputTbsSize) {
        if (inputTbsSize != null && !inputTbsSize.equals("")) {
            if (getTemp()) {
                DdmlLogger.println("Error: tablespace-size attribute cannot be specified with temp attribute.");
                valid = false;
                return;
            }
            tbsSize = inputTbsSize;
        }
    }
}
