package com.sydalia.shared.ddml.indexes;

import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.StsEnvironmentTable;
import com.sydalia.shared.ddml.tables.StsTable;
import com.sydalia.shared.ddml.tables.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

/**
 * This class is the superclass for the classes representing indexes defined
 * in ddml. It reads the index definition and generates the DBMS-specific
 * commands to create, drop and upgrade the index.
 * 
 * @see com.sydalia.shared.ddml.indexes.StandaloneIndex
 */
public abstract class Index extends DatabaseEntity {

  protected String name;

  protected Table motherTable;

  /** Name of the mother table when no mother table object is given */
  protected String motherTableName;

  protected boolean unique;

  protected boolean primary;

  protected boolean clustered;

  protected String oracleStorageClause;

  protected String mssqlAdditionalClause;

  protected String mssqlFillFactor;

  protected boolean isLocal;

  protected boolean mssqlAddtionalClasusSpecified;

  protected boolean mssqlFillFactorSpecified;

  protected int pctfree;

  protected boolean pctfreeSpecified;

  protected int pctused;

  protected boolean pctusedSpecified;

  protected int initrans;
  
  protected String maxVersion;

  protected boolean initransSpecified;

  protected int maxtrans;

  protected boolean maxtransSpecified;

  protected int compress;

  protected String m_tablespace;

  protected String m_tbsSize;

  protected boolean tbsAttribute = false;

  protected ArrayList<IndexColumn> columns;

  /** Non-key columns added to the index in an INCLUDE clause */
  protected ArrayList<String> additionalColumns;
  
	public static final String lastLevelS = "last-level";

  protected String productCode = null;

  public static final String indexS = "index-definition";

  protected static final String nameS = "name";

  protected static final String localAttribS = "local";

  public static final String stsEnabledS = "sts-enabled";

  public static final String uniqueS = "unique";

  public static final String primaryS = "primary";

  public static final String clusteredS = "clustered";

  protected static final String pctfreeS = "pctfree";

  protected static final String pctusedS = "pctused";

  protected static final String initransS = "initrans";

  protected static final String maxtransS = "maxtrans";

  protected static final String compressS = "compress";

  protected static final String maxVersionS = "max-version";
  
  protected static final String tablespaceS = "tablespace";

  protected static final String tbsSizeS = "tablespace-size";

  protected static final String oracleStorageClauseS = "oracle-storage-clause";

  public static final String mssqlAddtionalClauseS = "mssql-additional-clause";

  protected static final String mssqlFillFactorS = "mssql-fillfactor";

  public static final String columnsS = "columns-order";

  public static final String ascendingS = "ASC";

  protected static final String descendingS = "DESC";

  protected static final String localS = "LOCAL";

  protected static final String autoCompressS = "AUTO";

  protected static final String additionalColumnsS = "additional-columns";

  protected static final int NO_COMPRESS = -1;

  protected static final int AUTO_COMPRESS = 0;

  protected static final String MSSQL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/index-fg-name";
  
  protected String indexNameRegExpS = "^IS_([A-Z|0-9]{4})_([A-Z|0-9|_]{1,10})$";

  public static final String changeNameS = "change-name";

  public static final String oldNameS = "old-name";
  
  public static final String stsOnlyIndex = "sts-only-index";
  
  public static final String tableNameS = "table-name";
  
  private boolean isChangedName = false;

  protected String oldName;

  private static final String SUMMARY_ONLY_INDEX = "SUMMARY_ONLY";

  private static final String STS_ONLY_INDEX = "STS_ONLY";
  
  private static final String BOTH_INDEX = "BOTH";
  
  private String indexScope = SUMMARY_ONLY_INDEX;
  
  private boolean isUpgraded = false;
  
  /**
	 * This method returns the name of the mother table of the index object
	 * @return
	 */
	public String getMotherTableName() {
		return motherTableName;
	}
	/**
   * Inherited classes call this constructor. The inputs are the XMl
   * representation of the index and the table to which the index belongs
   * 
   * @param inputIndex
   * @param inputMotherTable
   */
  public Index(Element inputIndex, Table inputMotherTable) {
    motherTable = inputMotherTable;
    nameValidity = false;
    unique = false;
    primary = false;
    pctfreeSpecified = false;
    // These defaults apply when an attribute is absent. The *Specified flags stay false, so the
    // defaults are never emitted in DDL.
    pctfree = 10;
    pctusedSpecified = false;
    pctused = 40;
    initransSpecified = false;
    initrans = 40;
    maxtransSpecified = false;
    isLocal=false;
    maxtrans = 40;
    compress = NO_COMPRESS;
    m_tablespace = null;
    // The default size is "medium" here but "large" in the name-based constructor. Either one
    // changes the tablespace picked by setTablespace.
    m_tbsSize = "medium";
    oracleStorageClause = null;
    mssqlAdditionalClause = null;
    mssqlAddtionalClasusSpecified = false;
    columns = new ArrayList<IndexColumn>();
    additionalColumns =  new ArrayList<String>();
    validate(inputIndex);
  }

  /**
   * Inherited classes call this constructor. The inputs are the XMl
   * representation of the index and the name of the table to which the index belongs
   * 
   * @param inputIndex
   * @param inputMotherTableName
   */
  public Index(Element inputIndex, String inputMotherTableName) {
    motherTableName = inputMotherTableName;
    nameValidity = false;
    unique = false;
    primary = false;
    pctfreeSpecified = false;
    pctfree = 10;
    pctusedSpecified = false;
    pctused = 40;
    initransSpecified = false;
    initrans = 40;
    maxtransSpecified = false;
    maxtrans = 40;
    compress = NO_COMPRESS;
    m_tablespace = null;
    m_tbsSize = "large";
    oracleStorageClause = null;
    mssqlAdditionalClause = null;
    mssqlAddtionalClasusSpecified = false;
    columns = new ArrayList<IndexColumn>();
    additionalColumns =  new ArrayList<String>();
    validate(inputIndex);
  }

  /**
   * This function passes the XML representation of the index to the separate
   * methods that are responsible for setting the class variables
   * 
   * @param index
   */
  protected void validate(Element index) {

    // A wrong tag name marks the index invalid, but parsing continues so that all errors get
    // logged.
    if (!index.getName().equalsIgnoreCase(indexS)) {
      DdmlLogger.println("Error: Encountered invalid tag: <"
          + index.getName() + ">. Expected: <" + indexS + "> tag.");
      valid = false;
    }

    super.validateEntity(index);
    setProduct(index.getAttributeValue("product"));
    setName(index.getAttributeValue(nameS));
    setUniqueness(index.getAttributeValue(uniqueS));
    setPrimary(index.getAttributeValue(primaryS));
    setClustered(index.getAttributeValue(clusteredS));
    setPctfree(index.getAttributeValue(pctfreeS));
    setPctused(index.getAttributeValue(pctusedS));
    setInitrans(index.getAttributeValue(initransS));
    setMaxtrans(index.getAttributeValue(maxtransS));
    setCompress(index.getAttributeValue(compressS));
    setTablespaceSize(index.getAttributeValue(tbsSizeS));
    // This must run after setTablespaceSize, since it resolves the size chosen there.
    setTablespace();
    setOracleStorageClause(index.getAttributeValue(oracleStorageClauseS));
    setMssqlAdditionalClause(index.getAttributeValue(mssqlAddtionalClauseS));
    setMssqlFillFactor(index.getAttributeValue(mssqlFillFactorS));
    setColumns(index.getAttributeValue(columnsS));
    setAdditionalColumns(index.getAttributeValue(additionalColumnsS));
    setVersion(index.getAttributeValue("version"));
    setMaxVersion(index.getAttributeValue(maxVersionS));
    setIsLocal(index.getAttributeValue(localAttribS));
    setIsChangedName(index.getAttributeValue(changeNameS));
    setOldName(index.getAttributeValue(oldNameS));
    setStsOnlyIndex(index.getAttributeValue(stsOnlyIndex));
    // In an index there should be no children
    if (index.getChildren().size() > 0) {
      DdmlLogger
          .println("Error: <" + indexS + "> tag should not have children.");
      valid = false;
    }
  }

  /**
   * Maps sts-only-index to a scope. The attribute absent gives summary only, true gives STS only,
   * false gives both. Invalid text is not caught here.
   */
  private void setStsOnlyIndex(String attributeValue)
	{
		if (attributeValue != null)
		{
			boolean stsLocalOnlyIndex = BooleanUtil
					.convertBooleanStringToBoolean(attributeValue);
			if (stsLocalOnlyIndex == true)
			{
				indexScope = STS_ONLY_INDEX;
			}
			else{
					indexScope = BOTH_INDEX;
			}
		}
		else
		{
			indexScope = SUMMARY_ONLY_INDEX;
		}
	}
  /**
   * Returns a list of valid attributes for the index element.
   * 
   * @return The list of valid attributes for the index element.
   */
  protected List<String> getValidAttributesNames() {
    List<String> addValidAttribute = super.getValidAttributesNames(); 
    addValidAttribute.add(indexS);
    addValidAttribute.add(nameS);
    addValidAttribute.add(localAttribS);
    addValidAttribute.add(stsEnabledS);
    addValidAttribute.add(uniqueS);
    addValidAttribute.add(primaryS);
    addValidAttribute.add(clusteredS);
    addValidAttribute.add(pctfreeS);
    addValidAttribute.add(pctusedS);
    addValidAttribute.add(initransS);
    addValidAttribute.add(maxtransS);
    addValidAttribute.add(compressS);
    addValidAttribute.add("version");
    addValidAttribute.add(maxVersionS);
    addValidAttribute.add(tablespaceS);
    addValidAttribute.add(oracleStorageClauseS);
    addValidAttribute.add(mssqlAddtionalClauseS);
    addValidAttribute.add(mssqlFillFactorS);
    addValidAttribute.add(columnsS);
    addValidAttribute.add(additionalColumnsS);
    addValidAttribute.add(tbsSizeS);
    addValidAttribute.add(lastLevelS);
    addValidAttribute.add(changeNameS);
    addValidAttribute.add(oldNameS);
    addValidAttribute.add(stsOnlyIndex);
    addValidAttribute.add("product");
    return addValidAttribute;
  }  

  /**
   * This method sets the instance index name variable.
   * 
   * @param inputName
   */
  protected void setName(String inputName) {

    if (inputName == null) {
      DdmlLogger.println("Error: Missing name attribute in <" + indexS
          + "> tag.");
      valid = false;
      return;
    }

    RE indexNameRegExp = null;
    name = inputName;

    // RegExp enforced according to property setting only
    // if the mother table is not limited to partial validation.
    if (ParametersLoader.getInstance().shouldUseRE()
        && (motherTable == null || 
            (motherTable != null && !motherTable.isLimitedValidation()))) {
	    try {
	      indexNameRegExp = new RE(this.indexNameRegExpS);
	      if (!indexNameRegExp.match(name)) {
	        DdmlLogger.println("Error: Index name " + name + " is invalid.");
	        valid = false;
	        indexNameRegExp = null;
	        return;
	      } else if (!(this instanceof StandaloneIndex)
	          && (motherTable.getShortcut() != null)
	          && (!motherTable.getShortcut().equals(indexNameRegExp.getParen(1)))) {
	        DdmlLogger.println("Error: Index shortcut \""
	            + indexNameRegExp.getParen(1)
	            + "\" is different from table shortcut \""
	            + motherTable.getShortcut() + "\".");
	        valid = false;
	        indexNameRegExp = null;
	        return;
	      }
	    } catch (RESyntaxException e) {
	      e.printStackTrace();
	    }
    }
    indexNameRegExp = null;
    nameValidity = true;
  }

  /**
   * This method sets the instance uniqueness variable.
   * 
   * @param inputUnique
   */
  private void setUniqueness(String inputUnique) {
    if (inputUnique == null) {
      DdmlLogger.println("Error: Missing unique attribute in <" + indexS
          + "> tag.");
      valid = false;
      return;
    }
    try {
      unique = BooleanUtil.convertBooleanStringToBoolean(inputUnique);
    } catch (IllegalArgumentException e) {
      DdmlLogger.println("Error: Encountered invalid unique value: "
          + inputUnique + ". Expected: TRUE or FALSE.");
      valid = false;
    }
  }

  /**
   * This method sets the instance primary variable.
   * 
   * @param inputPrimary
   */
  private void setPrimary(String inputPrimary) {
    if (inputPrimary == null) {
      DdmlLogger.println("Error: Missing primary attribute in <" + indexS
          + "> tag.");
      valid = false;
      return;
    }
    try {
      primary = BooleanUtil.convertBooleanStringToBoolean(inputPrimary);
    } catch (IllegalArgumentException e) {
      DdmlLogger.println("Error: Encountered invalid primary value: "
          + inputPrimary + ". Expected: TRUE or FALSE.");
      valid = false;
    }
    // primary index must also be unique
    if ((primary == true) && (unique == false)) {
      DdmlLogger.println("Error: Primary index \"" + getName()
          + "\" must be unique.");
      valid = false;
    }
  }

  /**
   * This method sets the instance clustered variable. <br>
   * By default new indexes are non clustered and their 'clustered' attribute is
   * absent. The absence of a 'clustered' attribute in ddml indice tag will cause the clustered
   * variable to be set as FALSE <br>
   * Setting clustered=true will set the index as clustered
   * 
   * @param inputClustered
   */
  private void setClustered(String inputClustered) {
   
    if (inputClustered == null) {
      this.clustered = false;
      return;
    } else {
      try {
        clustered = BooleanUtil.convertBooleanStringToBoolean(inputClustered);
      } catch (IllegalArgumentException e) {
        DdmlLogger.println("Error: Encountered invalid clustered value: "
            + inputClustered + ". Expected: TRUE or FALSE.");
        valid = false;
      }
    }
  }
  
  /**
   * Returns whether the index is clustered or non clustered.
   * 
   * @return whether the index is clustered or non clustered.
   */
  
  public boolean isClustered(){
      return this.clustered;
  }

  /**
   * This method sets the instance pctfree variable.
   * 
   * @param inputPctfree
   */
  protected void setPctfree(String inputPctfree) {
    if (inputPctfree == null) {
      return;
    }
    try {
      pctfree = Integer.parseInt(inputPctfree);
    } catch (NumberFormatException e) {
      DdmlLogger
          .println("Error: Encountered non numeric or non integer pctfree value: \""
              + inputPctfree + "\".");
      valid = false;
      return;
    }
    // The valid range is 0..99. The parsed value is kept even when rejected, but pctfreeSpecified
    // stays false.
    if ((pctfree < 0) || (pctfree > 99)) {
      DdmlLogger.println("Error: pctfree value must be between 0 and 99.");
      valid = false;
      return;
    }
    pctfreeSpecified = true;
  }

  /**
   * This method sets the instance pctused variable.
   * 
   * @param inputPctused
   */
  protected void setPctused(String inputPctused) {
    if (inputPctused == null) {
      return;
    }
    try {
      pctused = Integer.parseInt(inputPctused);
    } catch (NumberFormatException e) {
      DdmlLogger
          .println("Error: Encountered non numeric or non integer pctused value: \""
              + inputPctused + "\".");
      valid = false;
      return;
    }
    if ((pctused < 0) || (pctused > 99)) {
      DdmlLogger.println("Error: pctused value must be between 0 and 99.");
      valid = false;
      return;
    }
    pctusedSpecified = true;
  }

  /**
   * This method sets the instance initrans variable.
   * 
   * @param inputInitrans
   */
  protected void setInitrans(String inputInitrans) {
    if (inputInitrans == null) {
      return;
    }
    try {
      initrans = Integer.parseInt(inputInitrans);
    } catch (NumberFormatException e) {
      DdmlLogger
          .println("Error: Encountered non numeric or non integer initrans value: \""
              + inputInitrans + "\".");
      valid = false;
      return;
    }
    // initrans and maxtrans both accept 1..255.
    if ((initrans < 1) || (initrans > 255)) {
      DdmlLogger.println("Error: initrans value must be between 1 and 255.");
      valid = false;
      return;
    }
    initransSpecified = true;
  }

  /**
   * This method sets the instance maxtrans variable.
   * 
   * @param inputMaxtrans
   */
  protected void setMaxtrans(String inputMaxtrans) {
    if (inputMaxtrans == null) {
      return;
    }
    try {
      maxtrans = Integer.parseInt(inputMaxtrans);
    } catch (NumberFormatException e) {
      DdmlLogger
          .println("Error: Encountered non numeric or non integer maxtrans value: \""
              + inputMaxtrans + "\".");
      valid = false;
      return;
    }
    if ((maxtrans < 1) || (maxtrans > 255)) {
      DdmlLogger.println("Error: maxtrans value must be between 1 and 255.");
      valid = false;
      return;
    }
    maxtransSpecified = true;
  }

  /**
   * This method sets the instance isLocal variable.
   * 
   * @param localString
   */
  protected void setIsLocal(String localString){
      if (localString == null){
        isLocal = false;
      } else if(localString.equalsIgnoreCase("true")) {
          isLocal=true;
      } else {
          isLocal = false;
      }
  }
      
      
  /**
   * This method sets the instance compress variable.
   * 
   * @param inputCompress
   */
  protected void setCompress(String inputCompress) {
    if (inputCompress == null) {
      compress = NO_COMPRESS;
      return;
    }
    // "AUTO" (any case) is the only way to reach AUTO_COMPRESS. A literal "0" is mapped to
    // NO_COMPRESS at line 618, so compress="0" disables compression.
    if (inputCompress.equalsIgnoreCase(autoCompressS)) {
      compress = AUTO_COMPRESS;
      return;
    }
    try {
      compress = Integer.parseInt(inputCompress);
    } catch (NumberFormatException e) {
      DdmlLogger.println("Error: Encountered non numeric or non integer "
          + compressS + " value: \"" + inputCompress
          + "\". Valid values are the string \"" + autoCompressS
          + "\" or a non-negative integer.");
      valid = false;
      return;
    }
    if (compress == AUTO_COMPRESS) {
      compress = NO_COMPRESS;
      return;
    }
    if (compress < 0) {
      DdmlLogger.println("Error: negative compress value is not allowed.");
      valid = false;
      return;
    }
  }

  /**
   * This method sets the tablespace variable for oracle according to the
   * tablespace size. Unknown sizes use the large index tablespace.
   */
  protected void setTablespace() {
	// Unknown sizes fall back to the large index tablespace. The %%…%% tokens are placeholders
	// filled in elsewhere.
	if (m_tbsSize == null){
		return;
	}
    if (m_tbsSize.equalsIgnoreCase("large")) {
      m_tablespace = "%%ind_large_tbs_name%%";
    } else if (m_tbsSize.equalsIgnoreCase("medium")) {
      m_tablespace = "%%ind_medium_tbs_name%%";
    } else if (m_tbsSize.equalsIgnoreCase("small")) {
      m_tablespace = "%%ind_small_tbs_name%%";
    } else if (m_tbsSize.equalsIgnoreCase("sts")){
      m_tablespace = "%%tab_sts_tbs_name%%";
    } else if (m_tbsSize.equalsIgnoreCase("infra")){
      m_tablespace = "%%tab_infra_tbs_name%%";
    } else {
      m_tablespace = "%%ind_large_tbs_name%%";
    }
  }
  
  /**
   * This method returns a string containing the value of tablespace for oracle. 
   *    
   */
  protected String getTablespace(String tbsSize) {
    // A null size returns "". This differs from setTablespace, which keeps the earlier value.
    String tablespace ="";
    if (tbsSize == null){
        return tablespace;
    }
    if (tbsSize.equalsIgnoreCase("large")) {
      tablespace = "%%ind_large_tbs_name%%";
    } else if (tbsSize.equalsIgnoreCase("medium")) {
      tablespace = "%%ind_medium_tbs_name%%";
    } else if (tbsSize.equalsIgnoreCase("small")) {
      tablespace = "%%ind_small_tbs_name%%";
    } else if (tbsSize.equalsIgnoreCase("sts")){
      tablespace = "%%tab_sts_tbs_name%%";
    } else if (tbsSize.equalsIgnoreCase("infra")){
      tablespace = "%%tab_infra_tbs_name%%";
    } else {
      tablespace = "%%ind_large_tbs_name%%";
    }
    return tablespace;
  }

  /**
   * This method sets the instance tablespace size variable and marks that the
   * tablespace attribute was given.
   */
  public void setTablespaceSize(String inputTbsSize){
    if(inputTbsSize != null){
      m_tbsSize = inputTbsSize;
      tbsAttribute = true;
    }
  }

  /**
   * Returns the variable table-space size
   */
  public String getTbsSize(){
    return m_tbsSize;
  }

  /**
   * This method sets the instance max version variable.
   * @param inputVersion
   */
  protected void setMaxVersion(String inputVersion)
  {
  	this.maxVersion = inputVersion;
  }  
  
  
  /**
   * This method sets the instance oracleStorageClause variable.
   * 
   * @param inputOracleStorageClause
   */
  protected void setOracleStorageClause(String inputOracleStorageClause) {
    if (inputOracleStorageClause == null) {
      return;
    }
    oracleStorageClause = inputOracleStorageClause;
  }

  /**
   * This method sets the instance mssqlAdditionalClause variable.
   * 
   * @param inputMssqlAdditionalClause
   */
  protected void setMssqlAdditionalClause(String inputMssqlAdditionalClause) {
    if (inputMssqlAdditionalClause == null) {
      return;
    }
    mssqlAddtionalClasusSpecified = true;
    mssqlAdditionalClause = inputMssqlAdditionalClause;
  }

  /**
   * This method sets the instance mssqlFillFactor variable.
   * 
   * @param inputMssqlFillFactor
   */
  protected void setMssqlFillFactor(String inputMssqlFillFactor) {
    if (inputMssqlFillFactor == null) {
      return;
    }
    mssqlFillFactorSpecified = true;
    mssqlFillFactor = inputMssqlFillFactor;
  }

  /**
   * This method sets the instance columns array list. For each column an object
   * of the class IndexColumn is created.
   * 
   * @param inputColumns
   */
  private void setColumns(String inputColumns) {
    if (inputColumns == null) {
      DdmlLogger.println("Error: Missing columns-order attribute in <"
          + indexS + "> tag.");
      valid = false;
      return;
    }
    // Tokens come in name/order pairs separated by whitespace. Example: "COL_A ASC COL_B DESC". A
    // trailing name without an order, or an order other than ASC/DESC, invalidates the index and
    // stops parsing.
    StringTokenizer st = new StringTokenizer(inputColumns);
    String columnName, columnOrder;
    while (st.hasMoreTokens()) {
      columnName = st.nextToken();
      // Standalone indexes skip the column-existence check because they may have no mother table
      // object. columnExists dereferences motherTable.
      if ((this instanceof StandaloneIndex)
          || (columnExists(columnName) == true)) {
        if (st.hasMoreTokens()) {
          columnOrder = st.nextToken();
          if (columnOrder.equalsIgnoreCase(ascendingS)
              || columnOrder.equalsIgnoreCase(descendingS)) {
            columns.add(new IndexColumn(columnName, columnOrder));
          } else {
            DdmlLogger.println("Error: Encountered an invalid column order: "
                + columnOrder + ". Expected: " + ascendingS + " or "
                + descendingS + ".");
            valid = false;
            return;
          }
        } else {
          DdmlLogger
              .println("Error: Reached the end of the "
                  + columnsS
                  + " attribute value while expecting: " + ascendingS
                  + " or " + descendingS + ".");
          valid = false;
          return;
        }
      } else {
        DdmlLogger.println("Error: The column " + columnName + " of index "
            + this.name + " does not exist in the table.");
        valid = false;
        return;
      }
    }
  }

  /**
   * This method sets the instance additionalColumns array list with the names
   * of the non-key columns.
   * 
   * @param inputAdditionalColumns
   */
  private void setAdditionalColumns(String inputAdditionalColumns) {
    if (inputAdditionalColumns == null) {
      return;
    }
    StringTokenizer st = new StringTokenizer(inputAdditionalColumns);
    String columnName;
    // Key columns must already be parsed, so setColumns has to run before this in validate(). A
    // column listed as both key and non-key invalidates the index.
    ArrayList<String> indexColumns = getColumns();
    while (st.hasMoreTokens()) {
      columnName = st.nextToken();
      if ((this instanceof StandaloneIndex)
          || (this.columnExists(columnName) == true)) {
        // A duplicated additional column is added twice, since only overlap with the key columns
        // is checked.
        if (!indexColumns.contains(columnName)) {
          additionalColumns.add(columnName);
        } else {
          DdmlLogger
              .println("Error: The additional column " + columnName
                  + " of index " + this.name
                  + " cannot be used simultaneously as both key and non-key column.");
          valid = false;
          return;
        }
      } else {
        DdmlLogger.println("Error: The additional column " + columnName
            + " of index " + this.name + " does not exist in the table.");
        valid = false;
        return;
      }
    }
  }

  /**
   * This method checks whether a column exists in the mother table of the
   * current index.
   * 
   * @param inputColumnName
   * @return
   */
  private boolean columnExists(String inputColumnName) {
    int currentColumn = 0;
    while (currentColumn < motherTable.getColumnsNumber()) {
      if (motherTable.getColumn(currentColumn).getName().equals(
          inputColumnName)) {
        return true;
      }
      currentColumn++;
    }
    return false;
  }

  /**
   * This method returns the index name.
   * 
   * @return
   */
  public String getName() {
    return name;
  }

  /**
   * This method returns the max version of the index.
   * 
   * @return
   */
  public String getMaxVersion() {
    return this.maxVersion;
  }  
  
  
  /**
   * This method sets the instance product variable.
   * 
   * @param product abbreviation for product name
   * 
   */
  public void setProduct(String product)
  {
    this.productCode = product;
  }  
  
  /**
   * This method gets the index product.
   * 
   * @return Index product.
   */
  public String getProduct()
  {
    return this.productCode;
  }    
  
  /**
   * This method returns all the current index column names that are part of
   * index in the order specified in the ddml definition.
   * 
   * @return
   */
  public ArrayList<String> getColumns() {
    ArrayList<String> result = new ArrayList<String>();
    for (int counter = 0; counter < columns.size(); counter++) {
      result.add(columns.get(counter).getName());
    }
    return result;
  }

  public ArrayList<String> getAdditionalColumns() {
    return additionalColumns;
  }


  /**
   * Returns the value of the variable unique
   * 
   * @return
   */
  public boolean isUnique() {
    return unique;
  }

  /**
   * Returns a string containing the value of the unique string.
   * 
   * @return
   */
  protected String getDBMSSpecificUniqueness(String dbms, String pVersion) {
    if(this.unique){
      return " UNIQUE";
    } else {
      return "";
    }    
  }

  /**
   * Returns a string containing 'CLUSTERED' when the index should be clustered.
   * 
   * @param dbms
   * @param pVersion
   * @return
   */
  protected String getDBMSSpecificFirstClustered(String dbms, String pVersion){
    if (dbms.equalsIgnoreCase("mssql")) {
      if (clustered == true){
          return " CLUSTERED";
      }
      else{
          return " NONCLUSTERED";
      }
    } else {
        return "";
    }
  }
  
  /**
   * Returns a string containing 'CLUSTER' when the index should be clustered.
   * 
   * @param dbms
   * @param pVersion
   * @return
   */
  protected String getDBMSSpecificSecondClustered(String dbms, String pVersion){
    if ((clustered == true) && (dbms.equalsIgnoreCase("udb"))){
        return " CLUSTER";
    }
    else{
        return "";  
    }
  }
  
  
  /**
   * This function should return a string containing the alter table command
   * adding the primary key constraint according to the input DBMS type.
   * @param dbms
   * @param tableName - if equals to null then we use the name from the motherTable
   * @param indexName
   * @return ADD CONSTRAINT cmd segment string
   */
  protected String getDBMSSpecificPrimary(String dbms, String pVersion, String tableName, String indexName) {
    
      String tableNameToCreate  = null;
      
      if (primary == false) {
          return "";
      }
    
      if (tableName == null) {
        if (this instanceof StandaloneIndex)
          tableNameToCreate = motherTableName;
        else
          tableNameToCreate = motherTable.getName();
        
        // on MS Sql StatisticIndex, the constraint is added on the partition table.
        if(dbms.equalsIgnoreCase("mssql") && !(this instanceof com.sydalia.shared.ddml.indexes.StsTableIndex) 
            && this instanceof com.sydalia.shared.ddml.indexes.StatisticsTableIndex){
          tableNameToCreate = ((StatisticsTable)motherTable).getPartitionName();
      }
      }
      else {
        tableNameToCreate = tableName;
      }
      
      
      // The PRIMARY KEY column list keeps the columns-order sequence without ASC/DESC. On mssql it
      // carries CLUSTERED or NONCLUSTERED.
      StringBuffer alterTableStrBuf = new StringBuffer(
            "ALTER TABLE " + tableNameToCreate + " ADD CONSTRAINT " 
            + indexName + " PRIMARY KEY" 
            + getDBMSSpecificFirstClustered(dbms, m_version) + " (");
      for (int currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
        if (currentColumn > 0) {
          alterTableStrBuf.append(",");
        }
        alterTableStrBuf.append(columns.get(currentColumn).getName());
      }
      alterTableStrBuf.append(")");
      
      // If a version cannot be parsed, this returns null rather than a string, and callers append
      // that null as is.
      if (dbms.equalsIgnoreCase("oracle")) {
          // in Oracle 9 and up we don't have to specify the primary index storage options
          // only in Oracle 8 and down
          MultiLevelVersion version9 = null;
          MultiLevelVersion currentVersion = null;
          try {
            version9 = new MultiLevelVersion("9");
            if(m_version != null){
              currentVersion = new MultiLevelVersion(m_version);
            }
              
          } catch (InvalidVersionException e) {
              e.printStackTrace();
              return null;
          }

          // Oracle version under 9: storage options are given with the primary key
          if (m_version != null && currentVersion != null && currentVersion.compareTo(version9) < 0) {
              alterTableStrBuf.append(" USING INDEX");
              alterTableStrBuf.append(getDBMSSpecificPctfree(dbms, m_version));
              alterTableStrBuf.append(getDBMSSpecificPctused(dbms, m_version));
              alterTableStrBuf.append(getDBMSSpecificInitrans(dbms, m_version));
              alterTableStrBuf.append(getDBMSSpecificMaxtrans(dbms, m_version));
              alterTableStrBuf.append(getDBMSSpecificTablespace(dbms, m_version, null));
              alterTableStrBuf.append(getDBMSSpecificCompress(dbms, m_version));
              alterTableStrBuf.append(getDBMSSpecificOracleStorageClause(dbms, m_version));
          } else {
            // Oracle version 9 and up, or unknown version: only the index name.
              alterTableStrBuf.append(" USING INDEX " + indexName);
          }
      }
      if (dbms.equalsIgnoreCase("mssql")){
          alterTableStrBuf.append(getDBMSSpecificTablespace(dbms, m_version, null));
      }
      return alterTableStrBuf.toString();   
  }

  
  /**
   * Returns a string containing the value of pctfree.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificPctfree(String dbms, String pVersion) {
    if (((dbms.equalsIgnoreCase("oracle")) || (dbms.equalsIgnoreCase("udb"))) && (pctfreeSpecified)) {
      return " PCTFREE " + pctfree;
    } else if (dbms.equalsIgnoreCase("mssql") && pctfreeSpecified) {
    	return " FILLFACTOR = " + pctfree;
    } 
    else {
      return "";
    }
  }

  /**
   * Returns a string containing the value of pctused.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificPctused(String dbms, String pVersion) {
    if ((dbms.equalsIgnoreCase("oracle")) && (pctusedSpecified)) {
      return " PCTUSED " + pctused;
    }
    else {
      return "";
    }
  }

  /**
   * Returns a string containing the value of initrans.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificInitrans(String dbms, String pVersion) {
    if ((dbms.equalsIgnoreCase("oracle")) && (initransSpecified)) {
      return " INITRANS " + initrans;
    } else {
      return "";
    }
  }

  /**
   * Returns a string containing the value of maxtrans.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificMaxtrans(String dbms, String pVersion) {
    if ((dbms.equalsIgnoreCase("oracle")) && (maxtransSpecified)) {
      return " MAXTRANS " + maxtrans;
    } else {
      return "";
    }
  }

  /**
   * Returns a string containing the value of compress.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificCompress(String dbms, String pVersion) {
    // compress holds NO_COMPRESS (-1), AUTO_COMPRESS (0) or a positive prefix length. Only oracle
    // emits it: 0 gives a bare COMPRESS and 3 gives "COMPRESS 3".
    if ((dbms.equalsIgnoreCase("oracle")) && (compress > AUTO_COMPRESS)) {
      return " COMPRESS " + compress;
    } else if ((dbms.equalsIgnoreCase("oracle")) && (compress == AUTO_COMPRESS)) {
      return " COMPRESS";
    } else {
      return "";
    }
  }

  /**
   * Returns a string containing the value of tablespace.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificTablespace(String dbms, String pVersion, String tbsSize) {
	if (dbms.equalsIgnoreCase("oracle")) {
		String tbsName = "";

		// Product "IN", on this index or on its mother table, forces the infra size even when no
		// size is passed. Without it, a null size yields no TABLESPACE clause. This branch calls
		// getProduct() on the mother table, so that must not be null here.
		if (productCode != null && productCode.equals("IN") || motherTable != null && motherTable.getProduct().equals("IN")){
  		   tbsSize = "infra";
		} else if (tbsSize == null){
		   return "";
		}
		
		// When the ddml gave tablespace-size, the tablespace resolved at load time wins over the
		// caller's tbsSize.
		if (!tbsAttribute){
		   tbsName = getTablespace(tbsSize);
		} else {
		   tbsName = m_tablespace;
		}
		   
		return (" TABLESPACE " + tbsName);
    } else {
      return "";
    }

  }

  /**
   * Returns a string containing the value of oracleStorageClause.
   * 
   * @param dbms
   * @return
   */
  public String getDBMSSpecificOracleStorageClause(String dbms, String pVersion) {
    if (oracleStorageClause == null) {
      return "";
    }
    if (dbms.equalsIgnoreCase("oracle")) {
      return " STORAGE (" + oracleStorageClause + ")";
    } else{
      return "";
    } 
  }  
  
  /**
   * This method returns a string containing DBMS-specific commands to create
   * the indices on motherTable. The inputs for the method are the type of DBMS
   * for which the sql should be generated and the delimiter that should be used
   * for lines.
   * @param dbms
   * @param pVersion
   * @param delimiter
   * @param indentation
   * @param inScript
   * @param tableName - not null in case we create the table temporary on the stats db
   * @param externalTable flag for determining if we create the index on external table.
   *  If true we do not create local index.
   * @return
   */
  public String getDBMSSpecificDDL(String dbms, String pVersion, String delimiter,
      String indentation, boolean inScript, String tableName, boolean externalTable, String installationType,
      String tbsSize, boolean checkIfExists) {
    return getDBMSSpecificDDL(dbms, pVersion, delimiter, indentation, inScript, tableName, externalTable, installationType, tbsSize,
        null, checkIfExists);
  }
  
  /**
   * Builds the CREATE INDEX text plus, for a primary index, the ADD CONSTRAINT text. Returns ""
   * when the install type, the index scope or the min/max version range excludes this index, and
   * null when a version string cannot be parsed. The version checks use m_version, not the version
   * parameter.
   */
  public String getDBMSSpecificDDL(String dbms, String version, String delimiter,
      String indentation, boolean inScript, String tableName, boolean externalTable, String installationType,
      String tbsSize, String event, boolean checkIfExists) {

		if (!isUpgradeRequired(dbms, installationType, version))
		{
			return "";
		}
	 if(!checkIndexScope()) {
		 return "";
	 }
    StringBuffer sqlText = new StringBuffer();
    MultiLevelVersion version9 = null;
    MultiLevelVersion currentVersion = null;
    String tableNameToCreate = null;
    String indexName = null;
    boolean createIndexRequired = true;
    
    // Version gating only runs when m_version is set. With only a min version, anything below it
    // is skipped; with both a min and a max, the current version must fall between them
    // (isBetween). Example: min "5", max "7", current "8" returns "".
    try {
		version9 = new MultiLevelVersion("9");
        if(m_version != null){
          currentVersion = new MultiLevelVersion(m_version);
          
          if(getVersion()!=null){
              MultiLevelVersion minDdlVersion = new MultiLevelVersion(getVersion());
              
              if (getMaxVersion()!=null){
                  MultiLevelVersion maxDdlVersion = new MultiLevelVersion(getMaxVersion());
                  boolean res = currentVersion.isBetween(minDdlVersion, maxDdlVersion);
                  if (!res){
                      return "";
                  }
              }
              else{
                  if (currentVersion.compareTo(minDdlVersion)<0){
                      return "";
                  }
              }            
          }
        }
        
	} catch (InvalidVersionException e) {
      e.printStackTrace();
      return null;
    }

    // On mssql and on oracle below 9 the primary index is created only through
    // the primary key constraint added below.
    
    if (primary == true 
    && (dbms.equalsIgnoreCase("mssql")|| ( dbms.equalsIgnoreCase("oracle") 
    && (m_version != null) && (currentVersion != null && currentVersion.compareTo(version9) < 0)))){
    
        createIndexRequired = false;
        tableNameToCreate = tableName;
        
    } else {
        if (tableName == null) {
          if (this instanceof StandaloneIndex)
            tableNameToCreate = motherTableName;
          else
            tableNameToCreate = motherTable.getName();
          
        	/* mssql statistics table indices are created on the mother table,
        	 * except during upgrade.
        	 */
          	if ((event == null && dbms.equalsIgnoreCase("mssql") && (this instanceof com.sydalia.shared.ddml.indexes.StatisticsTableIndex)) || 
          		(event != null && !event.equals("UPGRADE") && dbms.equalsIgnoreCase("mssql") && (this instanceof com.sydalia.shared.ddml.indexes.StatisticsTableIndex))) {
          		tableNameToCreate = motherTable.getName();
          	}
          
          indexName = getName();
        } else {
          tableNameToCreate = tableName;
          if(dbms.equalsIgnoreCase("oracle")){
            // For an explicit table name on oracle, a derived name is built from both hash codes
            // so it stays distinct per table. Example: table hash -42 and index hash 7 give
            // "T42_7". Math.abs of Integer.MIN_VALUE stays negative, which would put a '-' in the
            // name.
            indexName = "T" + Math.abs(tableNameToCreate.hashCode()) + "_" + Math.abs(getName().hashCode()); 
          } else {
            indexName = getName();
          }
        }
    
        
        /***
         * beginning of building the create index command
         */
        if(dbms.equalsIgnoreCase("mssql") && checkIfExists){
        	// With checkIfExists, the statement is guarded by a lookup in sys.indexes joined to
        	// sys.tables on index name and table name, so a rerun does not fail on an existing
        	// index.
        	sqlText.append("IF NOT EXISTS(SELECT * FROM sys.indexes i join sys.tables t\n "+
        				"\t\tON i.object_id = t.object_id\n" +
        				"\t\tWHERE i.name = '"+indexName+"'\n and t.name = '"
        				+ tableNameToCreate + "')\n" +
        				 " CREATE" + getDBMSSpecificUniqueness(dbms, m_version)
   			               + getDBMSSpecificFirstClustered(dbms, m_version) + " INDEX " + indexName + " ON "
   			               + tableNameToCreate + " (" + delimiter);
        } else {
        	sqlText.append("CREATE" + getDBMSSpecificUniqueness(dbms, m_version)
            + getDBMSSpecificFirstClustered(dbms, m_version) + " INDEX " + indexName + " ON "
            + tableNameToCreate + " (" + delimiter);
        }
        
        for (int currentColumn = 0; currentColumn < columns.size(); currentColumn++) {
          if (currentColumn > 0) {
            sqlText.append(",");
            sqlText.append(delimiter);
          }
          sqlText.append(indentation);
          sqlText.append(columns.get(currentColumn).getDBMSSpecificDDL(dbms,
              m_version));
        }
        sqlText.append(")");
        
        //Append the additional columns as an INCLUDE part (udb and mssql only)
        sqlText.append(appendAdditionalColumns2CreateIndexCmd(dbms, m_version, delimiter, indentation));
        
        
        sqlText.append(getDBMSSpecificSecondClustered(dbms, m_version));
        
        // mssql needs the WITH keyword only once, before the fill factor and any additional
        // clause. The two are separated by " , " when both are given.
        if (( pctfreeSpecified || mssqlAddtionalClasusSpecified ) && dbms.equals("mssql")) {
        	sqlText.append(" WITH ");
        }
        
        // On mssql, pctfree is emitted as FILLFACTOR, so pctfree and mssql-fillfactor both end up
        // as a fill factor.
        sqlText.append(getDBMSSpecificPctfree(dbms, m_version));
        if (dbms.equals("mssql") && mssqlAddtionalClasusSpecified ){
            if (pctfreeSpecified) {
            	sqlText.append(" , ");
            }
            sqlText.append(mssqlAdditionalClause + " ");
        }
        
        sqlText.append(getDBMSSpecificPctused(dbms, m_version));
        sqlText.append(getDBMSSpecificInitrans(dbms, m_version));
        sqlText.append(getDBMSSpecificMaxtrans(dbms, m_version));
        sqlText.append(getDBMSSpecificTablespace(dbms, m_version, tbsSize));
        sqlText.append(getDBMSSpecificCompress(dbms, m_version));
        sqlText.append(getDBMSSpecificOracleStorageClause(dbms, m_version));
        
        // statistics table indices on oracle are local when partitioning is enabled
        if (dbms.equalsIgnoreCase("oracle") && (this instanceof com.sydalia.shared.ddml.indexes.StatisticsTableIndex)){
          if (DdmlFileReader.partitionEnabled && !externalTable) {
            sqlText.append(" LOCAL");
          }
        } else {
          if (isLocal && DdmlFileReader.partitionEnabled && !externalTable){
            sqlText.append(" LOCAL");
          }
        }
        
        DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
    }
    
    
    if (primary == true) {
        // A delimiter is added only when a CREATE INDEX statement is already in the buffer.
        if (createIndexRequired) {
            sqlText.append(delimiter);
        }
      sqlText.append(getDBMSSpecificPrimary(dbms, m_version, tableNameToCreate, getName()));
      if(dbms.equals("mssql")){
        if(mssqlFillFactorSpecified){
          sqlText.append(" WITH (FILLFACTOR = ");
          sqlText.append(mssqlFillFactor + " ");
          if(mssqlAddtionalClasusSpecified){
            sqlText.append(" , ");
            // Each comma-separated option of the additional clause becomes "opt = ON". Example:
            // "PAD_INDEX,ALLOW_ROW_LOCKS" becomes "PAD_INDEX = ON , ALLOW_ROW_LOCKS = ON ) ". The
            // WITH list is closed after the last option.
            if(mssqlAdditionalClause.indexOf(",")== -1) {
              sqlText.append(mssqlAdditionalClause + " = ON )");
            } else {
              String[] result =  mssqlAdditionalClause.split(",");
              for(int i=0;i<result.length;i++){
                if(i==result.length-1){
                  sqlText.append(result[i].toString() + " = ON ) ");
                } else {
                  sqlText.append(result[i].toString() + " = ON , ");
                }
              }
            }
          } else {
            sqlText.append(")"+" ");
          }
        } else if(mssqlAddtionalClasusSpecified){
          sqlText.append(" WITH ( ");
          if(mssqlAdditionalClause.indexOf(",")== -1) {
            sqlText.append(mssqlAdditionalClause + " = ON )");
          } else {
            String[] result =  mssqlAdditionalClause.split(",");
            for(int i=0;i<result.length;i++){
              if(i==result.length-1){
                sqlText.append(result[i].toString() + " = ON ) ");
              } else {
                sqlText.append(result[i].toString() + " = ON , ");
              }
            }
          }
        }
      }
      DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);
    }
    return sqlText.toString();
  }

  /**
   * Return true if Index should be used according to the Index scope value.
   * Only STS and statistics/environment tables are restricted.
   * @return
   */
  protected boolean checkIndexScope() {
	  // STS and STS environment tables accept STS_ONLY or BOTH scopes. Statistics and environment
	  // tables accept SUMMARY_ONLY or BOTH. Every other table always accepts.
	  if ((motherTable instanceof StsTable) || (motherTable instanceof StsEnvironmentTable))
	  {
		  if ((indexScope.equals(STS_ONLY_INDEX)) || (indexScope.equals(BOTH_INDEX)))
		  {
			  return true;
		  }
	  } 
	  else if ((motherTable instanceof StatisticsTable) || (motherTable instanceof EnvironmentTable)) 
	  {
		  if ((indexScope.equals(SUMMARY_ONLY_INDEX)) || (indexScope.equals(BOTH_INDEX)))
		  {
			  return true;
		  }
	  }
	  else 
	  {
		  return true;
	  }
	  return false;
  }
  /**
   * Appends to the create index cmd the additional columns for 
   * specific DBMS ddl
   * 
   * @param dbms
   * @return if not needed returns "" otherwise the ddl for this dbms
   */
  private String appendAdditionalColumns2CreateIndexCmd(String dbms, String pVersion, String delimiter,
      String indentation) {
    StringBuffer additionalColumnsCmd = new StringBuffer();
    if (dbms.equalsIgnoreCase("oracle")) {
        return "";
    }
      
    // udb: INCLUDE only for unique indexes; mssql: only for non clustered indexes.
    if ((dbms.equalsIgnoreCase("udb")) && (unique == true) && additionalColumns.size() > 0 ||
        (dbms.equalsIgnoreCase("mssql")) && additionalColumns.size() > 0 && !clustered) {
      additionalColumnsCmd.append(delimiter);
      additionalColumnsCmd.append("INCLUDE (");
      additionalColumnsCmd.append(delimiter);
      for (int currentColumn = 0; currentColumn < additionalColumns.size(); currentColumn++) {
        if (currentColumn > 0) {
          additionalColumnsCmd.append(",");
          additionalColumnsCmd.append(delimiter);
        }
        additionalColumnsCmd.append(indentation);
        additionalColumnsCmd.append(additionalColumns.get(currentColumn));
      }
      additionalColumnsCmd.append(")");
    }
    return additionalColumnsCmd.toString();
  }

  /**
   * This function returns a string containing DBMS-specific commands to drop
   * this indices from the motherTable.
   * 
   * @param dbms
   * @param version
   * @param delimiter
   * @param indentation
   * @param inScript
   * @param installationType
   * @return
   */
  public String getDBMSSpecificDropDDL(String dbms,  String version, String delimiter,
  String indentation, boolean inScript, String installationType, String tableName) {
    
    if (!this.isUpgradeRequired(dbms, installationType, version)) {
      return "";
    } 
    MultiLevelVersion currentVersion = null;
    try {
    	
        if(version!=null){
          currentVersion = new MultiLevelVersion(version);          
          if(this.getVersion()!=null){
              MultiLevelVersion minDdlVersion = new MultiLevelVersion(this.getVersion());              
              if (this.getMaxVersion()!=null){
                  MultiLevelVersion maxDdlVersion = new MultiLevelVersion(this.getMaxVersion());
                  boolean res = currentVersion.isBetween(minDdlVersion, maxDdlVersion);
                  if (!res){
                      return "";
                  }
              }
              else{
                  if (currentVersion.compareTo(minDdlVersion)<0){
                      return "";
                  }
              }                        
            }
        }
    } catch (InvalidVersionException e) {
        e.printStackTrace();
        return null;
    }
    
    String onTableName;
    StringBuffer sqlText = new StringBuffer();
    // A null tableName falls back to motherTable, which is null for an index built from a table
    // name.
    if(tableName!=null){
        onTableName=tableName;
    }
    else{
        // On udb and other DBMS values, nothing is appended except the statement end.
        onTableName=motherTable.getName();
    }
    
    /**
     * For primary keys we need to drop the constraint*/
    
    if(dbms.equalsIgnoreCase("mssql")){
      if (this.primary == true) {
        sqlText.append("ALTER TABLE " + onTableName + " DROP CONSTRAINT " + getName());
      } else {
    	  sqlText.append("DROP INDEX " + onTableName + "." + getName());
      }
    } else if(dbms.equalsIgnoreCase("oracle")){  
      if (this.primary == true) {
    	  sqlText.append("ALTER TABLE " + onTableName + " DROP CONSTRAINT ");
        sqlText.append(getName());
      } else {
    	  sqlText.append("DROP INDEX ");
        sqlText.append(getName());
        }
	  }
    
    DatabaseEntity.addStatementEnd(sqlText, dbms, inScript, delimiter);    
    return sqlText.toString();
  }

  /**
   * This method sets the isChangedName field, that indicates whether
   * we should use the old name for upgrade or not.
   * @param attributeValue
   */
  private void setIsChangedName(String attributeValue) {
    // The value is not checked for being valid boolean text here, unlike setUniqueness.
    if (attributeValue != null) {
        isChangedName = BooleanUtil
            .convertBooleanStringToBoolean(attributeValue);
    }
  }

  /**
   * This method saves the old name of index,
   * for upgrade purposes
   * @param pOldName
   */
  private void setOldName(String pOldName) {
    // This must run after setIsChangedName. A changed name without old-name invalidates the index.
    if (pOldName == null) {
      if (isChangedName) {
        DdmlLogger
            .println("Must supply old-name attribute if you change index name");
        valid = false;
      }
      return;
    }
    this.oldName = pOldName;
  }

  /**
   * This method returns the boolean that indicates whether we need to use oldName in upgrade
   * @return
   */
  public boolean isChangedName() {
    return isChangedName;
  }

  /**
   * This method returns the old index name. 
   * @return
   */
  public String getOldName() {
    return oldName;
  }
  
  
  /**
   * This method returns a string containing DBMS-specific commands to create
   * upgrade indices on motherTable.
   * 
   * 
   * @param dbms
   * @param version
   * @param usePartition
   * @param delimiter
   * @param indentation
   * @param inScript
   * @param installationType
   * @param oldIndex
   * @param externalTable
   * @return
   */
  public String getDBMSSpecificUpgradeDDL(String dbms, String version, boolean usePartition,
  String delimiter, String indentation, boolean inScript, String installationType, Index oldIndex,
  boolean externalTable, String tbsSize, boolean needRebuildIndices) {
    if (!isUpgradeRequired(dbms, installationType, version)) {
      return "";
    }
    StringBuffer sqlText = new StringBuffer("");
    /*
     * Without an old index, the index is created unless it was already upgraded.
     * With an old index, the index is dropped and re-created when it has changed
     * or a rebuild is requested.
     */
    if (oldIndex == null && !this.isUpgraded()) {
      return getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, null, false,
          installationType, tbsSize, "UPGRADE", false);
    } else {
      // oldIndex is dropped on its own mother table name, which is null for indexes bound to a
      // Table object.
      if (oldIndex != null && (needRebuildIndices || isChangedInUpgrade(oldIndex, dbms))) {
    	  if (!oldIndex.isUpgraded()){
    		  sqlText.append(oldIndex.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, motherTableName));
    		  }
        
          sqlText.append(getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, null, 
              false,  installationType, tbsSize, "UPGRADE", false));
      }
    }
    return sqlText.toString();
    
  }
  
  /**
   * This method checks if index has changed in ddml. 
   * If a change is detected it should be dropped and re-created
   * @param oldIndex
   * @param dbms
   * @return true if index has changed, false if not.
   */
  public boolean isChangedInUpgrade(Index oldIndex, String dbms) {
    // check if name of mother table has changed
    if ((motherTableName != null && !motherTableName.equals(oldIndex.motherTableName))
        || ((motherTableName == null) && (oldIndex.motherTableName != null))){
          return true;
    }
    
    // check if index name has changed
    if ((name != null && !name.equals(oldIndex.name))
        || ((name == null) && (oldIndex.name != null))) {
      return true;
    }
    
    // Check for changes in uniqueness
    if (this.unique != oldIndex.unique) {
      return true;
    }
      
    // check for changes in whether the index is the primary key     
    if (this.primary != oldIndex.primary) {
       return true;
    }
    
    // checks for changes that only affect oracle
    if (dbms.equalsIgnoreCase("oracle")) {  
      // check for storage clause in oracle
      if ((oracleStorageClause != null && !oracleStorageClause.equals(oldIndex.oracleStorageClause))
          || ((oracleStorageClause == null) && (oldIndex.oracleStorageClause != null))) {
        return true;
      }
      
      // check for change in tablespace
      if ((m_tablespace != null && !m_tablespace.equals(oldIndex.m_tablespace))
          || ((m_tablespace == null) && (oldIndex.m_tablespace != null))) {
        return true;
      }
      
      // check for change in tablespace size
      if ((m_tbsSize != null && !m_tbsSize.equals(oldIndex.m_tbsSize))
          || ((m_tbsSize == null) && (oldIndex.m_tbsSize != null))) {
        return true;
      }
      
      if (tbsAttribute != oldIndex.tbsAttribute) {
        return true;
      }
      
    }
    // checks for the changes that only affect mssql
    else if (dbms.equalsIgnoreCase("mssql")) {
      // check if index is clustered only in mssql
      if (this.clustered != oldIndex.clustered) {
        return true;
      }
      
      // check for change in the additional clause
      if (this.mssqlAddtionalClasusSpecified != oldIndex.mssqlAddtionalClasusSpecified) {
        return true;
      }
      if ((mssqlAdditionalClause != null &&
    		  !mssqlAdditionalClause.equals(oldIndex.mssqlAdditionalClause))
          || ((mssqlAdditionalClause == null) && 
              (oldIndex.mssqlAdditionalClause != null))) {
        return true;
      }
    
      // check for change in use fill factor 
      if (this.mssqlFillFactorSpecified != oldIndex.mssqlFillFactorSpecified) {
        return true;
      } 
      
      // check for change in fill factor value
      if ((mssqlFillFactor != null && !mssqlFillFactor.equals(oldIndex.mssqlFillFactor))
          || ((mssqlFillFactor == null) && (oldIndex.mssqlFillFactor != null))) {
        return true;
      }
      
      // check for additional columns changes only in mssql
      if (!this.additionalColumns.equals(oldIndex.additionalColumns)) {
        return true;
      }
    }
    
    // check if index is local
    if (this.isLocal != oldIndex.isLocal) {
      return true;
    }
    
    // check for percentage of free space in data blocks
    if (this.pctfreeSpecified != oldIndex.pctfreeSpecified) {
      return true;
      
    }
    if (this.pctfree != oldIndex.pctfree) {
      return true;
    }
    
    // check for percentage of used space in data blocks
    if (this.pctusedSpecified != oldIndex.pctusedSpecified) {
      return true;
    }
    if (this.pctused != oldIndex.pctused) {
      return true;
    }
    
    // check for the initial number of concurrent transactions allocated for each block
    if (this.initransSpecified != oldIndex.initransSpecified) {
      return true;
    }
    if (this.initrans != oldIndex.initrans) {
      return true;
    }
    
    // check if there was a change in MIN version
	if ((getVersion() != null && !getVersion().equals(oldIndex.getVersion()))
				|| ((getVersion() == null) && (oldIndex.getVersion() != null))) {
				return true;
	}
	
	// check if there was a change in MAX version
	if ((maxVersion != null && !maxVersion.equals(oldIndex.maxVersion))
				|| ((maxVersion == null) && (oldIndex.maxVersion != null))) {
				return true;
	}

    // check for the max number of concurrent transactions allocated for each block
    if (this.maxtrans != oldIndex.maxtrans) {
      return true;
    }
    if (this.maxtransSpecified != oldIndex.maxtransSpecified) {
      return true;
    }
    
    // check for change in compression
    if (this.compress != oldIndex.compress) {
      return true;
    }
    // check for changes in the index columns and their order
    if (!this.columns.equals(oldIndex.columns)) {
    	return true;
    }
    // All changes to the index are checked
    return false;
  }
  
  
  public Table getMotherTable(){
      return motherTable;
  }
  
  public boolean getTbsAttribute(){
      return tbsAttribute;
  }
  
  public void setTbsAttribute(boolean attribute){
    tbsAttribute = attribute;
  }
  
  /**
   * This class is used for representing the columns of the index in a list.
   */
  class IndexColumn {
    private String m_name;

    String order;

    public IndexColumn(String iName, String iOrder) {
      m_name = iName;
      order = iOrder;
    }

    public String getName() {
      return m_name;
    }

    protected String getDBMSSpecificOrder(String dbms, String pVersion) {
    	
		// mssql versions below 8 get no ASC/DESC. An unparsable version is printed and falls
		// through to emit the order.
		if (dbms.equalsIgnoreCase("mssql") && (pVersion !=null )){
			
			MultiLevelVersion dbmsVersion;
			try {
				dbmsVersion = new MultiLevelVersion(pVersion);
				if (dbmsVersion.compareTo(new MultiLevelVersion("8")) < 0) {
					return "";
				}
			} catch (InvalidVersionException e) {
				e.printStackTrace();
			}
			
		}
    	
      // Any order other than ASC produces DESC. Parsing only admits ASC or DESC in any case.
      if (order.equalsIgnoreCase(ascendingS)) {
        return " " + ascendingS;
      } else {
        return " " + descendingS;
      }
    }

    public String getDBMSSpecificDDL(String dbms, String pVersion) {
      return (getName() + getDBMSSpecificOrder(dbms, pVersion));
    }

    // Columns are equal when both name and order are equal
    public boolean equals(Object o){
      if(o instanceof IndexColumn){
        if(m_name.equals(((IndexColumn)o).m_name) && (order.equals(((IndexColumn)o).order))) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    // Consistent with equals: based on name and order
    public int hashCode() {
      String toHash = m_name + " " + order;
      return toHash.hashCode();
    }
  }
  
  /**
   * This specifies if the index is previousely upgraded 
   * @return flag
   */
  public boolean isUpgraded() {
		return isUpgraded;
	}
	public void setIsUpgraded(boolean flag) {
		this.isUpgraded=flag;
	}
}
