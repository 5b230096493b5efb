/*
 * Models one table definition read from a DDML XML element and turns it into DBMS-specific SQL for
 * Oracle, SQL Server and UDB, including create, drop, upgrade and repair scripts. The constructor
 * runs validate, which reads the element's attributes through the setters and collects child
 * elements. Columns are built at once; index, statistics and foreign-key elements are held back
 * and built after all children are read. Each setter that rejects input logs a message and clears
 * the inherited valid flag instead of throwing. getUpgradeDDL compares against an older Table held
 * in m_oldTable and passes drop-pending flags on its columns and indexes between the private
 * upgrade helpers, so those helpers must run in the order that method calls them.
 */
package com.sydalia.shared.ddml.tables;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.dbms.utils.BooleanUtil;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFileReader;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.DdmlLogger;
import com.sydalia.shared.ddml.ParametersLoader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.ColumnsFactory;
import com.sydalia.shared.ddml.indexes.ForeignKey;
import com.sydalia.shared.ddml.indexes.ForeignKeysFactory;
import com.sydalia.shared.ddml.indexes.Index;
import com.sydalia.shared.ddml.indexes.IndicesFactory;
import com.sydalia.shared.ddml.statistics.Statistics;
import com.sydalia.shared.ddml.statistics.StatisticsFactory;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.dbms.PwDbFreeQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

//---------------------------------------------------------------------------------------------------------------------
public abstract class Table extends DatabaseEntity
{
   //------------------------------------------------------------------------------------------------------------------
   // Fields
   //------------------------------------------------------------------------------------------------------------------
   public static final String STAGING    = "_STAGING";

   /**
    * Earlier name of the table set through setPrevName; when set, getTmpTableName(dbmsType) builds
    * the temporary-table name from it instead of from the current name.
    */
   private String             m_prevName     = null;

   /**
    * Four-character area code cut from the name by setName, either by regex group 2 or by fixed
    * offsets.
    */
   protected String           m_shortcut     = null;
   /**
    * Text after the area code, filled by setName together with m_shortcut.
    */
   protected String           m_short_description = null;
   protected String           m_source       = null;
   protected String           m_havingClause = null;
   /**
    * Another Table this one is filled from; it is only stored here and read back through
    * getSourceTable.
    */
   protected Table            m_sourceTable  = null;

   protected String           m_join         = null;
   protected String           m_snapshotRefreshRate  = null;
   protected String           m_fullText     = null;
   protected String           m_groupBy   = null;
   protected String           m_whereClause= null;

   /**
    * Set only from the truncate attribute; false when the attribute is missing.
    */
   protected boolean          truncate        = false;
   /**
    * Marks a temporary table: getDDL then emits a temporary-table create, and setTablespaceSize
    * rejects an explicit tablespace-size.
    */
   protected boolean          temp           = false;
   /**
    * Upper-cased compression attribute, or "" when missing; getDDL asks for SQL Server page
    * compression only when it equals TRUE.
    */
   protected String           compression;
   protected String           onCommit                = null;
   /**
    * Tablespace placeholder chosen by setTablespace from tbsSize; it stays null only when
    * setTablespaceSize refused the size.
    */
   protected String           tablespace              = null;
   protected String           tbsSize                 = null;
   protected String           oracleStorageClause     = null;
   protected String           oracleAdditionalClause  = null;
   protected String           partitionColumn         = null;
   protected String           partitionBy             = null;
   protected String           m_summaryRank           = null;
   protected String           m_rankTreeColumns       = null;
   protected String           m_rankTreePredicate     = null;
   protected String           m_rankTreeQuery         = null;
   
   /**
    * Each Oracle physical attribute has a value and a Specified flag; the flag is set only after
    * the value parsed and passed its range check, and only flagged values reach the generated DDL.
    */
   protected int      pctfree;
   protected boolean  pctfreeSpecified;
   protected int      pctused;
   protected boolean  pctusedSpecified              ;
   protected int      initrans                      ;
   protected boolean  initransSpecified             ;
   protected int      maxtrans                      ;
   protected boolean  maxtransSpecified             ;

   /**
    * When true, setName skips the regex name check and falls back to cutting the name at fixed
    * offsets.
    */
   protected boolean  limitedValidation;

   /**
    * Columns in definition order; this order is the column order of every CREATE TABLE this class
    * writes and of the check in isFixColumnsOrderRequired.
    */
   protected ArrayList<Column>     m_columns = null;
   protected ArrayList<Index>      m_indices = null;

   /**
    * Filled only when the static DdmlFileReader.dbms is SQL Server, so on other databases this
    * list stays empty.
    */
   protected ArrayList<Statistics> statisticsList = null; 
   protected ArrayList<ForeignKey> foreignKeys = null;
   /**
    * Extra raw statements added through addDBMSStatement; getDDL appends those whose DBMS,
    * installation type and version range match.
    */
   protected ArrayList<DDLStatement> dbmsStatements = null;
   /**
    * Holding list for foreign-key elements met while reading children; validate builds the keys
    * from it afterwards and then empties it.
    */
   protected ArrayList<Element>    foreignKeyElements = null;

   protected boolean          analyzeDaily = false;

   /**
    * Parsed from change-name; when true, setOldName requires an old-name and getUpgradeDDL emits a
    * rename before anything else.
    */
   protected boolean          isChangedName = false;
   // for upgrading use
   private String             m_oldName = null;

   /**
    * Table name exactly as given in the name attribute; it is set even when the name later fails
    * the pattern check.
    */
   protected String           m_name         = null;
   private String             m_insertOrderBy = null;

   private String             productCode = null;

   private int                m_dataType = 0;

   /**
    * Static and shared by every Table; patchEndOfStatementIndicator replaces it for all instances
    * at once.
    */
   public static String eos = null;

   /**
    * Index elements collected by handleChild; validate turns them into Index objects once all
    * columns exist, then empties the list.
    */
   public ArrayList<Element>      indexElements = null;
   public ArrayList<Element>      statisticsElements = null;   
   
   public static final String     ORACLE  = "oracle";
   public static final String     UDB     = "udb";
   public static final String     MSSQL   = "mssql";
   public static final String     MYSQL   = "mysql";
   public static final String     HSQL    = "hsql";
   public static final String     ASA     = "asa";

   public static final String     TYPE_INTERNAL     = "INTERNAL";
   public static final String     TYPE_HISTORY      = "HISTORY";
   public static final String     TYPE_TUNER        = "TUNER";
   public static final String     TYPE_EVENTS       = "EVENTS";
   public static final String     TYPE_PWOTHER      = "PWOTHER";
   public static final String     TYPE_STATISTICS   = "STATISTICS";
   public static final String     TYPE_ENVIRONMENT  = "ENVIRONMENT";
   public static final String     TYPE_AVAILABILITY = "AVAILABILITY";
   public static final String     TYPE_NORMALIZE    = "NORMALIZED";
   public static final String     TYPE_FREE         = "FREE";
   public static final String     TYPE_DIMENSION    = "DIMENSION";

   public static final String     tableS   = "table-definition"  ;
   public static final String     productS = "product"  ;
   public static final String     nameS = "name"                   ;
   public static final String     typeS = "type"                   ;
   public static final String     sizeS = "size"                   ;
   public static final String     tempS = "temp"                   ;
   public static final String     onCommitS = "on-commit"                   ;
   public static final String     compressionS = "compression"                   ;
   public static final String     partitionColumnS = "partition-column";
   public static final String     partitionByS = "partition-by";
   public static final String     tablespaceS = "tablespace"                   ;
   public static final String     tbsSizeS = "tablespace-size"                   ;
   public static final String     insertOrderByS = "insert-order-by";
   public static final String     sourceS = "source";
   public static final String     havingClauseS = "having-clause";
   public static final String     joinedS = "joined-by"    ;
   public static final String     oracleStorageClauseS = "oracle-storage-clause"          ;
   public static final String     oracleAddtionalClauseS = "oracle-additional-clause"          ;
   
   public static final String     pctfreeS = "pctfree"      ;
   public static final String     pctusedS = "pctused"      ;
   public static final String     initransS = "initrans"    ;
   public static final String     maxtransS = "maxtrans"    ;

   public static final String     columnS = "column-definition"    ;
   public static final String     indexS = "index-definition"      ;
   public static final String     statisticsS = "statistics-definition"; 
   public static final String     foreignKeyS = "foreign-key-definition"      ;
   public static final String     ignoreOnLoadS = "ignore-on-load" ;
   public static final String     fullTextSelectS = "full-text-select"  ;
   public static final String     snapshotRefreshRateS = "snapshot-refresh-rate";
   public static final String     groupByS = "group-by";
   public static final String     whereClauseS = "where-clause";
   public static final String     truncateS = "truncate";
   public static final String     normalizedS = "normalized";
   public static final String     analyzeDailyS = "analyze-daily";
   public static final String     summaryRankS = "summary-rank";
   public static final String     RANK_TREE_COLUMNS = "rank-tree-columns";
   public static final String     RANK_TREE_PREDICATE = "rank-tree-predicate";
   public static final String     RANK_TREE_QUERY = "rank-tree-query";
   
   public static final String     clearDeletedInstanceDataS = "clear-deleted-instance-data" ;
   public static final String     changeNameS = "change-name";
   public static final String     oldNameS = "old-name";

   public static final String[]   refreshRateValues  = { "LOAD" };

   /**
    * Same shape as tableNameRegExpS but also accepting the PW prefix; three groups give prefix,
    * area code and rest of the name.
    */
   public static final String allTableNameRegExpS = "^(MN|P[S|W])_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
   /**
    * Pattern setName matches a name against; group 2 becomes m_shortcut and group 3 becomes
    * m_short_description.
    */
   public              String tableNameRegExpS = "^(MN|PS)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$";
   /**
    * Optional second pattern; a name that matches it is rejected by setName even when it passed
    * tableNameRegExpS.
    */
   public              String excludeTableNameRegExpS = null;

   public static final String mssqlDBName = "%%databaseName%%";

   public static final String  SMALL                      = "small";
   public static final String  MEDIUM                     = "medium";
   public static final String  LARGE                      = "large";
   public static final String  STS                        = "sts";
   public static final String  INFRA                      = "infra";
   
   /**
    * Registry prefix under which SQL Server filegroup names are looked up;
    * getSpecificFileGroupClause adds the table-type element name to it.
    */
   protected static final String MSSQL_FILE_GROUPS_REGISTRY_PATH = "registry/products/pw/ddml/filegroups/";

   //Indication if we need to rebuild all indices for Oracle
   private boolean needRebuildIndices = false;

   /**
    * Table being upgraded from; set at the start of getUpgradeDDL and read by every private
    * upgrade helper, which expect it to be non-null.
    */
   protected Table m_oldTable = null;
   
   public static final String TRUE = "TRUE";
   //if this is a load level table, this field should be set to true
   private boolean loadLevelTab = true;
   //------------------------------------------------------------------------------------------------------------------
   public Table (Element inputTable )
   {
      // The whole element is parsed during construction: the defaults and empty lists below must
      // be in place before validate runs, because its setters overwrite the defaults and
      // handleChild adds to the lists.
      nameValidity               = false;

      onCommit                   = null;

      tablespace                 = null; 
      tbsSize                    =null; 

      oracleStorageClause        = null; 
      oracleAdditionalClause     = null; 

      pctfreeSpecified           = false;
      pctfree                    = 0;    
      pctusedSpecified           = false;
      pctused                    = 80;    
      initransSpecified          = false;
      initrans                   = 5;    

      maxtransSpecified          = false;
      maxtrans                   = 7;

      limitedValidation          = false;

      m_columns                  = new ArrayList<Column> () ;
      m_indices                  = new ArrayList<Index> ();
      statisticsList             = new ArrayList<Statistics> ();      
      foreignKeys                = new ArrayList<ForeignKey>() ;
      dbmsStatements             = new ArrayList<DDLStatement>() ;

      indexElements              = new ArrayList<Element>();
      statisticsElements         = new ArrayList<Element>();      
      foreignKeyElements         = new ArrayList<Element>();

      partitionColumn            = null;
      partitionBy                = null;
      validate(inputTable);
   }

   //====================================================================
   /**
    * @return the m_columns
    */
   public ArrayList<Column> getColumns()
   {
      // Returns the live list, so changes a caller makes show up in every later DDL built by this
      // table.
      return m_columns;
   }

   /**
    * @param index
    * @param newColumn
    */
   protected void setColumn(int index, Column newColumn)
   {
      // Replaces the column at the given position; the index must already exist in the list or
      // ArrayList.set throws.
      m_columns.set(index,newColumn);
   }

   //====================================================================
   /**
    * @param val the loadLevelTab to set
    */
   public void setLoadLevelTab(boolean val)
   {
      // Only stores the flag; this class never reads it apart from getIsLoadLevelTab.
      loadLevelTab = val;
   }

   //====================================================================
   /**
    * @return the loadLevelTab
    */
   public boolean getIsLoadLevelTab()
   {
      return loadLevelTab;
   }

   //------------------------------------------------------------------------------------------------------------------
   protected void validate(Element table)
   {
      // A wrong root tag marks the table invalid but parsing goes on, so every other error in the
      // same element is logged in one pass.
      if (!table.getName().equalsIgnoreCase("table-definition")) {
         DdmlLogger.println("Error: Encountered invalid tag: <" + table.getName() + ">. Expected: <" + "table-definition" + "> tag." );
         valid = false;
      }

      super.validateEntity( table );
      // The product must be set before setTablespaceSize, which reads productCode.
      setProduct(table.getAttributeValue( Table.productS ));
      // The name must be set before setOldName and setSnapshotRefreshRate, which both read m_name.
      setName(table.getAttributeValue( Table.nameS ));
      setVersion(table.getAttributeValue( "version" ),
            table.getAttributeValue( "version-greater" ),
            table.getAttributeValue( "version-less" ),
            table.getAttributeValue( "version-greater-equal" ));
      // Temp must be parsed before setTablespaceSize, which reads getTemp to reject a size on a
      // temporary table.
      setTemp(table.getAttributeValue( Table.tempS ));
      
      setOnCommit(table.getAttributeValue(Table.onCommitS));
      setCompression(table.getAttributeValue(Table.compressionS));
      setPctfree(table.getAttributeValue(Table.pctfreeS));
      setPctused(table.getAttributeValue(Table.pctusedS));
      setInitrans(table.getAttributeValue(Table.initransS));
      setMaxtrans(table.getAttributeValue(Table.maxtransS));

      // The size must be stored before setTablespace, which only maps tbsSize to a placeholder.
      setTablespaceSize(table.getAttributeValue(Table.tbsSizeS));
      setTablespace();
      setOracleStorageClause(table.getAttributeValue(Table.oracleStorageClauseS));
      // change-name is read before old-name because setOldName checks isChangedName to demand an
      // old name.
      setIsChangedName(table.getAttributeValue(Table.changeNameS));
      setOldName(table.getAttributeValue(Table.oldNameS));
      setOracleAdditionalClause(table.getAttributeValue(Table.oracleAddtionalClauseS));
      // Source is set before the snapshot refresh rate because a table with a source and no
      // refresh rate gets the default LOAD there.
      setSource(table.getAttributeValue(Table.sourceS));
      setHavingClause(table.getAttributeValue(Table.havingClauseS));
      setInsertOrderBy(table.getAttributeValue(Table.insertOrderByS));
      setSnapshotRefreshRate(table.getAttributeValue( Table.snapshotRefreshRateS ));
      setJoin(table.getAttributeValue( Table.joinedS ));
      setGroupBy(table.getAttributeValue(Table.groupByS));
      setWhereClause(table.getAttributeValue(Table.whereClauseS));
      setTruncate(table.getAttributeValue(Table.truncateS));
      setFullText(table.getAttributeValue( Table.fullTextSelectS ));
      setAnalyzeDaily(table.getAttributeValue(Table.analyzeDailyS));
      setPartitionColumn(table.getAttributeValue(Table.partitionColumnS));
      setPartitionMethod(table.getAttributeValue(Table.partitionByS));
      setClearDeletedInstanceData(table.getAttributeValue(clearDeletedInstanceDataS));
      setSummaryRank(table.getAttributeValue(summaryRankS));
      setRankTreeColumns(table.getAttributeValue(RANK_TREE_COLUMNS));
      setRankTreePredicate(table.getAttributeValue(RANK_TREE_PREDICATE));
      setRankTreeQuery(table.getAttributeValue(RANK_TREE_QUERY));

      // Handle children.  Note that index should be handled last.
      //
      Element tableChild;
      // Columns are created inside handleChild as they are met, while other known child tags are
      // only queued, so indexes, statistics and foreign keys can resolve column names later.
      Iterator iter = XmlUtility.getChildren( table ).iterator();
      while ( iter.hasNext() )
      {
         tableChild = ( Element )( iter.next() );
         handleChild( tableChild, table);
      } // while

      // if current table is baseline table - should not load indices
      if (!(this instanceof BaselineTable)) {
         // Add indexes for this table.
         Index   ind;
         // A null from IndicesFactory is skipped without a message, while an index that was
         // created but is invalid marks the whole table invalid.
         for (Element indexElement : indexElements)
         {
            ind = IndicesFactory.createIndex(indexElement, this);

            if (ind == null)
               continue;

            m_indices.add( ind );
            if( !( ind.isValid() ) )
            {
               valid  = false;
            } // if
         } // for
      }
      // The list is emptied even for baseline tables, where no index was built from it.
      indexElements.clear();
      
      // Add statistics - in mssql only
      if (DdmlFileReader.dbms.equalsIgnoreCase(MSSQL)) {
         if (!(this instanceof BaselineTable)) {
            // Statistics follow the same rule as indexes: a null result is skipped and an invalid
            // one marks the table invalid.
            for (int currentStatistics = 0; currentStatistics < statisticsElements.size(); currentStatistics++) {
               Statistics stat = StatisticsFactory.createStatistics(statisticsElements.get(currentStatistics), this);
               if (null != stat) {
                  statisticsList.add(stat);
                  if (!(stat.isValid())) {
                     valid = false;
                  }
               }
            }
         }
         statisticsElements.clear();
      }
      
      // Add foreign keys
      for(int currentForeignKey = 0; currentForeignKey < foreignKeyElements.size(); currentForeignKey++)
      {
         // Unlike indexes, a foreign key the factory cannot create is an error and marks the table
         // invalid.
         ForeignKey fk = ForeignKeysFactory.createForeignKey(foreignKeyElements.get(currentForeignKey), this);
         if (fk != null)
         {
            foreignKeys.add(fk);
            if(!(fk.isValid()))
               valid = false;
         }
         else
         {
            DdmlLogger.println("Error: Unable to create foreign key.");
            valid = false;
         }
      }
      foreignKeyElements.clear();
   } // end validate()

   /**
    * Shortcut that prefers the previous name when one is set.
    */
   public String getTmpTableName(String dbmsType) {
      return getTmpTableName(dbmsType, true);
   }

   /**
    * Builds a temp-table name of at most 28 characters that keeps the last character of the name.
    * For "MN_ABCD_XYZ" (11 chars) it copies 7 chars from offset 3, "ABCD_XY", adds the last char
    * "Z", giving "TMP_ABCD_XYZ". For a 30-char name it copies chars 3 to 25 and adds char 29,
    * dropping 26 to 28. A name shorter than four characters gives a negative count and
    * String.valueOf throws.
    */
   public String getTmpTableName(String dbmsType, boolean usePrevName) {

      String tableName = getName();
      if (usePrevName) {
         // if prev name is not null it is the upgraded case and we take prev name as if it is not upgraded we will use current table name
         // and if stand alone we use the current name of the table
         tableName = getPrevName();
         if (tableName == null) {
            tableName = getName();
         }
      }
      String tmpTab = "TMP_" + String.valueOf(tableName.toCharArray(), 3, Math.min(24, tableName.length() - 3) - 1) + tableName.substring(tableName.length() - 1);
      if (dbmsType.equalsIgnoreCase(MSSQL))
         tmpTab = "#" + tmpTab;
      return tmpTab;
   }

   /**
    * generates the CREATE TABLE statement of a temporary table with this table's columns
    * @param dbmsType
    * @param dbmsVer
    * @return
    * @throws PssInternalException 
    */
   public String generateTemporaryTableRequest(String dbmsType, String dbmsVer) throws PssInternalException
   {
      // Builds the column list in order from each column's DBMS-specific type and default; only
      // Oracle and SQL Server are accepted, and any other DBMS throws InfraException.
      StringBuffer sqlText = new StringBuffer();
      String tableName = getTmpTableName(dbmsType);
      if(dbmsType.equalsIgnoreCase(ORACLE))
      {
         sqlText.append("CREATE GLOBAL TEMPORARY TABLE " + tableName + " (" );
      }
      else if (dbmsType.equalsIgnoreCase(MSSQL))
      {
         sqlText.append("CREATE TABLE "+ tableName + " (" );
      }
      else
      {
         throw new InfraException( null, "Unsupported DBMS found: " + dbmsType);
      }
      for(int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
      {
         // Once the text reaches 1000 characters, each later column starts on a new line, which
         // keeps lines bounded for tools that limit line length.
         if (sqlText.length() >= 1000)
         {
            sqlText.append("\n");
         }
         if (currentColumn > 0) sqlText.append(",");
         Column currColumn = getColumn(currentColumn);
         sqlText.append( currColumn.getName() + " " + currColumn.getDBMSSpecificDataType(dbmsType, dbmsVer)+" " + currColumn.getDBMSSpecificDefault(dbmsType, dbmsVer));
      }
      sqlText.append(")");
      
      // This test is case-sensitive, unlike the one above, so ON COMMIT DELETE ROWS is added only
      // when dbmsType is exactly "oracle".
      if (dbmsType.equals(ORACLE))
         sqlText.append(" ON COMMIT DELETE ROWS");
      return sqlText.toString();
   }
   /**
    * Leaves isChangedName false when the attribute is missing; any present value goes through
    * BooleanUtil.
    */
   private void setIsChangedName(String attributeValue)
   {
      if (attributeValue != null)
      {
         isChangedName = BooleanUtil.convertBooleanStringToBoolean(attributeValue);
      }
   }

   /**
    * The base table ignores clear-deleted-instance-data.
    */
   protected void setClearDeletedInstanceData(String attributeValue)
   {
      // nothing to do here; subclasses may override
      return;
   }
   /**
    * The base table ignores partition-column, so partitionColumn stays null unless a subclass sets
    * it.
    */
   protected void setPartitionColumn(String partCol)
   {
      
   }

   //--------------------------------------------------
   /**
    * @return the partitionColumn
    */
   public String getPartitionColumn()
   {
      return partitionColumn;
   }

   /**
    * @return the partition method
    */
   public String getPartitionMethod() 
   {
      return partitionBy;
   }

   protected void setPartitionMethod(String partBy)
   {
      // nothing to do here; subclasses may override
      return;
   }

   /**
    * Adds this class's attribute names to those of DatabaseEntity; the list is what the attribute
    * check inherited through validateEntity accepts, as its name says.
    */
   protected List<String> getValidAttributesNames()
   {
      List<String> addValidAttribute = super.getValidAttributesNames();
      addValidAttribute.add(Table.nameS);
      addValidAttribute.add(Table.typeS);
      addValidAttribute.add(Table.tablespaceS);
      addValidAttribute.add(Table.tbsSizeS);
      addValidAttribute.add(Table.oracleStorageClauseS);
      addValidAttribute.add(Table.pctfreeS);
      addValidAttribute.add(Table.pctusedS);
      addValidAttribute.add(Table.initransS);
      addValidAttribute.add(Table.maxtransS);
      addValidAttribute.add(Table.ignoreOnLoadS);
      addValidAttribute.add(Table.joinedS);
      addValidAttribute.add(Table.sourceS);
      addValidAttribute.add(Table.havingClauseS);
      addValidAttribute.add(Table.insertOrderByS);
      addValidAttribute.add(Table.snapshotRefreshRateS);
      addValidAttribute.add(Table.groupByS);
      addValidAttribute.add(Table.whereClauseS);
      addValidAttribute.add(Table.truncateS);
      addValidAttribute.add(Table.analyzeDailyS);
      addValidAttribute.add("table-data-type");
      addValidAttribute.add("dbms");
      addValidAttribute.add("version");
      addValidAttribute.add(Table.tempS);
      addValidAttribute.add(Table.onCommitS);
      addValidAttribute.add(Table.compressionS);
      addValidAttribute.add(Table.summaryRankS);
      addValidAttribute.add(Table.RANK_TREE_COLUMNS);
      addValidAttribute.add(Table.RANK_TREE_PREDICATE);
      addValidAttribute.add(Table.RANK_TREE_QUERY);
      addValidAttribute.add("version");
      addValidAttribute.add("version-greater");
      addValidAttribute.add("version-less");
      addValidAttribute.add("version-greater-equal");
      addValidAttribute.add(Table.changeNameS);
      addValidAttribute.add(Table.oldNameS);
      addValidAttribute.add(Table.productS);
      addValidAttribute.add(Table.oracleAddtionalClauseS);
      return addValidAttribute;
   }

   //------------------------------------------------------------------------------------------------------------------
   protected void setName(String inputName)
   {
      // verify that the name attribute is present in the element
      //
      if (inputName == null)
      {
         // A missing name ends the method early, leaving m_name null and nameValidity false.
         DdmlLogger.println("Error: Missing name attribute in <" + "table-definition" + "> tag.");
         valid = false;
         return;
      }

      /*
       * Default RegExp syntax:
       *    ^(MN|PS)_([A-Z|0-9]{4})_([A-Z|0-9|_]{2,22})$
       *
       * ^            - Start of new line character
       * (MN|PS)      - Name of one of the database files types (MN or PS)
       * _            - Underscore
       * ([A-Z|0-9]{4})- 4 Upper case letters or digits that represent an area in the PRODUCT (Technology or any)
       * _            - Underscore
       * ([A-Z|0-9|_]{2,22}) - from 2 to 22 characters: letters, digits or underscore that represent the name cod area
       * $            - End of new line character
       */
      RE tableNameRegExp = null;
      RE excludeTableNameRegExp = null;
      // m_name is stored before any check, so getName returns the given text even when the name is
      // later rejected.
      m_name = inputName;

      // With regex checking on and validation not limited, the name must match tableNameRegExpS;
      // otherwise the else branch cuts the name at fixed offsets without rejecting anything.
      if ((ParametersLoader.getInstance().shouldUseRE())  && (!isLimitedValidation())) // validate name only if limitedValidation is false
      {
         try
         {
            tableNameRegExp = new RE(tableNameRegExpS);
            // On a mismatch the method returns before nameValidity is set, so a rejected name
            // leaves nameValidity at its earlier value.
            if (!tableNameRegExp.match(m_name))
            {
               DdmlLogger.println("Error: Table name " + m_name + " is invalid.");
                           valid = false;
                           tableNameRegExp = null;
                           return;
                     }
               // Example: "MN_ABCD_SALES" gives group 2 "ABCD" and group 3 "SALES".
               m_shortcut = tableNameRegExp.getParen(2);
               m_short_description = tableNameRegExp.getParen(3);
         }
         catch (RESyntaxException e)
         {
            // A bad pattern only prints a stack trace; the name is then treated as accepted and
            // the shortcut fields stay unset.
            e.printStackTrace();
         }


         try
         {
            if (excludeTableNameRegExpS != null)
            {
               // The exclusion pattern is built only when one was given, so when it is null no
               // name is rejected here.
               excludeTableNameRegExp = new RE(excludeTableNameRegExpS + "\n");
            }
            if (excludeTableNameRegExp != null && excludeTableNameRegExp.match(m_name))
            {
               DdmlLogger.println("Error: Table name " + m_name + " matches a table name of a different type.");
               nameValidity         = false;
               valid                = false;
                        excludeTableNameRegExp = null;
               return;
            }
         }
         catch (RESyntaxException e)
         {
            e.printStackTrace();
         }
         }
         else
         {
            // Fixed-offset fallback: "MN_ABCD_XYZ" gives shortcut "ABCD" and description "XYZ"; an
            // 8-char name gives an empty description, and names of 7 chars or fewer use the whole
            // name for both fields.
            if (m_name.length() > 7) {
               m_shortcut = m_name.substring(3, 7) ;
               m_short_description = m_name.substring(8);
            }
            else {
               m_shortcut = m_name;
               m_short_description = m_name;
            }
            
         }
      // Reached on every path except the early returns for a missing or rejected name.
      nameValidity             = true;
      tableNameRegExp = null;
      excludeTableNameRegExp = null;
   } // end setName
   
   public boolean isLimitedValidation()
   {
      return limitedValidation;
   }

   /**
    * Maps the size keyword, ignoring case, to a tablespace placeholder; for example "Medium" gives
    * the medium placeholder. Any unknown keyword falls back to the large placeholder. A null size,
    * which setTablespaceSize leaves only after an error, keeps tablespace null.
    */
   protected void setTablespace()
   {
      if (tbsSize==null)
         return;

      if(tbsSize.equalsIgnoreCase(LARGE))
      {
         tablespace = "%%tab_large_tbs_name%%";
      }
      else if(tbsSize.equalsIgnoreCase(MEDIUM))
      {
         tablespace = "%%tab_medium_tbs_name%%";
      }
      else if(tbsSize.equalsIgnoreCase(SMALL))
      {
         tablespace = "%%tab_small_tbs_name%%";
      }
      else if(tbsSize.equalsIgnoreCase(STS))
      {
         tablespace = "%%tab_sts_tbs_name%%";
      }
      else if(tbsSize.equalsIgnoreCase(INFRA))
      {
         tablespace = "%%tab_infra_tbs_name%%";
      }

      else
      {
         tablespace = "%%tab_large_tbs_name%%";
      }

   } // end setTablespace

   /**
    * Picks the size keyword: product IN always gets infra, a missing or empty value gets small,
    * and a value on a temporary table is refused. Example: product "IN" with size "large" still
    * stores "infra".
    */
   protected void setTablespaceSize(String inputTbsSize)
   {
      // Checked first, so for product IN a temp table with a size given is not reported as an
      // error.
      if ("IN".equals(productCode)) // Infra tables always use the infra tablespace - regardless what was specified
      {
         tbsSize = INFRA;
      }
      else if((inputTbsSize == null) || (inputTbsSize.equals("")))
      {
         tbsSize = SMALL;
      }
      else if (getTemp())
      {
         DdmlLogger.println("Error: tablespace-size attribute cannot be specified with temp attribute.");
         valid = false;
         return;
      }      
      else
      {
         tbsSize = inputTbsSize;
      }
   }

   protected String getShortDescription()
   {
      return m_short_description;
   }

   protected void setOracleStorageClause(String inputOracleStorageClause)
   {
      if (inputOracleStorageClause==null)
         oracleStorageClause = " FREELISTS 4 ";
      oracleStorageClause = inputOracleStorageClause;
   }

   protected void setOracleAdditionalClause(String inputOracleAddtionalClause)
   {
      if (inputOracleAddtionalClause==null)
         return;
      oracleAdditionalClause = inputOracleAddtionalClause;
   }

   /**
    * Old names are needed only for upgrades; this requires one when change-name is true and then
    * replaces the old name's suffix using the level literal that StatisticsTable.getLevelLiteral
    * derives from the current name.
    */
   private void setOldName(String oldName)
   {
      if (oldName == null && isChangedName== true)
      {
        DdmlLogger.println("Must supply old-name attribute if you change table name");
        valid = false;
      }
      if (oldName == null)
        return;
      
      String replacedOldName = StringUtil.replaceSuffix(oldName, StatisticsTable.getLevelLiteral(m_name));
      
      m_oldName = replacedOldName;
   }

   protected void setSource(String inputSource)
   {
      if(inputSource != null)
      {
         m_source = inputSource;
      }
   }
   protected void setHavingClause(String inputSource)
   {
      if(inputSource != null)
      {
         m_havingClause = inputSource;
      }
   }

   protected void setSourceTable(Table sourceTabName)
   {
      m_sourceTable = sourceTabName;
   }

   protected Table getSourceTable()
   {
      return m_sourceTable;
   }


   /**
    * Any value ending in LOAD is accepted, so "LOAD" and "DAILY_LOAD" pass while "HOURLY" is
    * refused and marks the table invalid. When the attribute is missing but a source is set, the
    * rate defaults to "LOAD"; without a source it stays null.
    */
   private void setSnapshotRefreshRate(String inputRefresh)
   {
      if(inputRefresh != null)
      {
         boolean ok = false;
         for (int i=0; i<refreshRateValues.length;i++)
         {
            if (inputRefresh.endsWith(refreshRateValues[i]))
            {
               ok = true;
            }
         }

         if (!ok)
         {
            DdmlLogger.println("Error: Snapshot Table: " + m_name + " refresh rate is illegal. only allowed : LOAD");
            valid = false;
            return;
         }
         m_snapshotRefreshRate = inputRefresh;
      }
      else if (m_source != null)
      {
         m_snapshotRefreshRate = "LOAD";
         return;
      }
   }

   private void setFullText(String inputText)
   {
      if(inputText != null)
      {
         m_fullText = inputText;
      }
   }

   private void setJoin(String inputJoin)
   {
      if(inputJoin != null)
      {
         m_join = inputJoin;
      }
   }

   protected void setGroupBy(String inputGroupby)
   {
      if(inputGroupby != null)
      {
         m_groupBy= inputGroupby;
      }
   }

   protected void setWhereClause(String inputWhereClause)
   {
      if(inputWhereClause != null)
      {
         m_whereClause= inputWhereClause;
      }
   }


   /**
    * Missing attribute keeps the default false.
    */
   private void setTruncate(String inputTruncate) {
      if (inputTruncate != null) {
         boolean b = BooleanUtil.convertBooleanStringToBoolean(inputTruncate);
         truncate = b;
      }
   }

   /**
    * Missing attribute keeps the default false.
    */
   protected void setTemp(String inputTemp) {
      if (inputTemp != null) {
         boolean b = BooleanUtil.convertBooleanStringToBoolean(inputTemp);
         temp = b;
      }
   }

   /**
    * Stored as given, null included, unlike the setters above that keep the old value on null.
    */
   protected void setSummaryRank(String summaryRank)
   {
      m_summaryRank = summaryRank;
   }

   protected void setRankTreeColumns(String columns)
   {
      m_rankTreeColumns = columns;
   }

   protected void setRankTreePredicate(String predicate)
   {
      m_rankTreePredicate = predicate;

   }
   protected void setRankTreeQuery(String query)
   {
      m_rankTreeQuery = query;

   }
   
   public String getRankTreeQuery()
   {
      return m_rankTreeQuery;
   }   
   
   /**
    * Accepts DELETE, PRESERVE or an empty string in any case and stores them upper-cased; any
    * other value logs an error and stores "" but leaves the table valid. A missing attribute keeps
    * onCommit null.
    */
   protected void setOnCommit(String inputOnCommit)
   {
      if(inputOnCommit != null)
      {
         if(inputOnCommit.equalsIgnoreCase("DELETE") || inputOnCommit.equalsIgnoreCase("PRESERVE") || inputOnCommit.equalsIgnoreCase(""))
         {
            onCommit = EnhancedString.upper(inputOnCommit);
         }
         else
         {
            onCommit = "";
            DdmlLogger.println("Error: Encountered illegal on-commit option value: \"" + inputOnCommit + "\".");
         }
      }
   }

   /**
    * Stores "" rather than null for a missing attribute, so getDDL can compare compression with
    * TRUE without a null check.
    */
   protected void setCompression(String inputCompression)
   {
      if(inputCompression != null)
      {
         compression = EnhancedString.upper(inputCompression);
      }
      else
      {
         compression = "";
      }
   }

   /**
    * Returns "" instead of null so callers can append the value directly.
    */
   public String getCompression()
   {
      if(compression == null)
      {
         return "";
      }
      else
      {
         return compression;
      }
   }


   /**
    * Parses and range-checks pctfree (0 to 99). A parse failure keeps the default 0; an
    * out-of-range value is stored but the Specified flag stays false, so for "120" the table is
    * invalid and no PCTFREE is written.
    */
   protected void setPctfree(String inputPctfree)
   {
      if (inputPctfree == null)
         return;

      try
      {
         pctfree = Integer.parseInt(inputPctfree);
      }
      catch (NumberFormatException e)
      {
         DdmlLogger.println("Error: Encountered non numeric or non integer pctfree value: \"" + inputPctfree + "\"." );
         valid = false;
         return;
      }
      if ((pctfree<0) || (pctfree>99))
      {
         DdmlLogger.println("Error: pctfree value must be between 0 and 99.");
         valid = false;
         return;
      }
      pctfreeSpecified = true;
   }

   /**
    * Same pattern as setPctfree: 0 to 99, and only an accepted value sets pctusedSpecified.
    */
   protected void setPctused(String inputPctused)
   {
      if(inputPctused == null)
         return;

      try
      {
         pctused = Integer.parseInt(inputPctused);
      }
      catch (NumberFormatException e)
      {
         DdmlLogger.println("Error: Encountered non numeric or non integer pctused value: \"" + inputPctused + "\"." );
         valid = false;
         return;
      }
      if ( (pctused<0) || (pctused>99))
      {
         DdmlLogger.println("Error: pctused value must be between 0 and 99.");
         valid = false;
         return;
      }
      pctusedSpecified = true;
   }

   /**
    * INITRANS must be 1 to 255; a rejected value leaves initransSpecified false, so the default 5
    * is never written.
    */
   protected void setInitrans(String inputInitrans)
   {
      if (inputInitrans==null)
         return;

      try
      {
         initrans = Integer.parseInt(inputInitrans);
      }
      catch (NumberFormatException e)
      {
         DdmlLogger.println("Error: Encountered non numeric or non integer initrans value: \"" + inputInitrans + "\"." );
         valid = false;
         return;
      }
      if ((initrans<1) || (initrans>255))
      {
         DdmlLogger.println("Error: initrans value must be between 1 and 255.");
         valid = false;
         return;
      }
      initransSpecified = true;
   }

   /**
    * MAXTRANS must be 1 to 255; only an accepted value sets maxtransSpecified.
    */
   protected void setMaxtrans(String inputMaxtrans)
   {
      if(inputMaxtrans == null)
         return;

      try
      {
         maxtrans = Integer.parseInt(inputMaxtrans);
      }
      catch (NumberFormatException e)
      {
         DdmlLogger.println("Error: Encountered non numeric or non integer maxtrans value: \"" + inputMaxtrans + "\"." );
         valid = false;
         return;
      }
      if ((maxtrans<1) || (maxtrans>255))
      {
         DdmlLogger.println("Error: maxtrans value must be between 1 and 255.");
         valid = false;
         return;
      }
      maxtransSpecified = true;
   }

   /**
    * Returns true when the tag was handled here and false for any other tag, leaving the caller in
    * validate to ignore it. Columns are created at once so that later-built indexes and keys can
    * find them; a PssInternalException from the factory marks the table invalid but still counts
    * as handled.
    */
   protected boolean handleChild(Element inputChild, Element table )
   {
      if (inputChild.getName().equals(columnS) )
      {
         try
         {
            Column col = ColumnsFactory.createColumn(inputChild, this);
            if (col != null)
            {
               m_columns.add (col);
               if(!(col.isValid()))
                  valid = false;
            }
         }
         catch (PssInternalException e)
         {
            DdmlLogger.println("Error: column is invalid. " + e.getMessage());
            valid = false;
            return true;
         }
         return true;
      }
      else if (inputChild.getName().equals(indexS) )
      {
         // Only queued here; validate builds the index after every column has been read.
         indexElements.add(inputChild);
         return true;
      }
      else if (inputChild.getName().equals(statisticsS) )
      {
         statisticsElements.add(inputChild);
         return true;
      }
      else if (inputChild.getName().equals(foreignKeyS) )
      {
         foreignKeyElements.add(inputChild);
         return true;
      }

      return false;
   }   // end handleChild



   //***************************************** Getters **********************************************************************
   public String getName()   { return m_name; }


   public String getPrevName()   { return m_prevName; }

   protected void setPrevName(String prevName)
   {
      m_prevName = prevName;
   }

   public String getOldName()
   {
      return m_oldName;
   }

   // return the last character of the table name
   public String getSuffix() {

      // Example: "MN_ABCD_SALES1" gives "1". An empty or null name makes this throw.
      String suffix = m_name.substring(m_name.length()-1, m_name.length()) ;
      return suffix;

   }

   public String getShortcut() { return m_shortcut; }
   public String getSource() { return m_source; }

   public String getHavingClause() { return m_havingClause; }

   public void setInsertOrderBy(String orderBy)
   {
      m_insertOrderBy = orderBy;
   }

   public String getInsertOrderBy()
   {
      return m_insertOrderBy;
   }

   public boolean isAnalyzeDaily()
   {
        return analyzeDaily;
   }

   public String   getSnapshotRefreshRate() { return m_snapshotRefreshRate; }

   public String getSummaryRank()
   {
      return m_summaryRank;
   }
   
   public String getRankTreeColumns()
   {
      return m_rankTreeColumns;
   }

   public String getRankTreePredicate()
   {
      return m_rankTreePredicate;
   }

   public String   getFullText() { return m_fullText; }
   public String   getJoin() { return m_join; }                 // not null for join tables
   public boolean  getTruncate() { return truncate; }
   public boolean  getTemp() { return temp; }
   /**
    * A null on-commit value yields PRESERVE, which getDDL writes as ON COMMIT PRESERVE ROWS on
    * Oracle and UDB temporary tables.
    */
   public String   getOnCommit() { if(onCommit != null && onCommit !="") return onCommit; else { return new String("PRESERVE"); }}
   public String   getGroupBy() { return m_groupBy; }
   public String   getWhereClause() { return m_whereClause; }

   // returns false here; subclasses may override
   protected boolean clearDeletedInstanceData()
   {
      return false;
   }

   //------------------------------------------------------------------------------------------------------------------
   // Methods
   //------------------------------------------------------------------------------------------------------------------

   public int getColumnsNumber()
   {
      return m_columns.size();
   } // end getColumnsNumber

   public Column getColumn(int index)
   {
      return m_columns.get(index);
   } // end getColumn


   /**
    * Linear search by exact, case-sensitive name; returns the first match, or null when no column
    * has that name.
    */
   public Column getColumn(String columnName)
   {
      for(int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
      {
         if(getColumn(currentColumn).getName().equals(columnName))
            return getColumn(currentColumn);
      }
      return null;
   } // end getColumn

   /**
    * The statement is kept with its DBMS, version range and installation type, and getDDL checks
    * all of these before emitting it.
    */
   public void addDBMSStatement(String statementStr, String dbms, String minVersion, String maxVersion, String installationType)
   {
      dbmsStatements.add(new DDLStatement(statementStr, dbms, minVersion, maxVersion, installationType));
   }

   /**
    * Replaces the static end-of-statement indicator for every Table at once.
    */
   public static void patchEndOfStatementIndicator(String inputEos)
   {
      eos = inputEos;
   }

   /**
    * The pctfree, pctused, initrans and maxtrans getters emit a clause with a leading space only
    * for Oracle and only when the value was accepted; any other DBMS gets "".
    */
   public String getPctfree(String dbms, String version)
   {
      if((dbms.equalsIgnoreCase(ORACLE)) && (pctfreeSpecified))
         return " PCTFREE " + pctfree;
      else
         return "";
   }

   public String getPctused(String dbms, String version)
   {
      if((dbms.equalsIgnoreCase(ORACLE)) && (pctusedSpecified))
         return " PCTUSED " + pctused;
      else
         return "";
   }

   protected void setAnalyzeDaily(String source)
   {
      if (source == null)
         return;
      else
      {
          analyzeDaily = BooleanUtil.convertBooleanStringToBoolean(source);
      }
  }

   public String getInitrans(String dbms, String version)
   {
      if((dbms.equalsIgnoreCase(ORACLE)) && (initransSpecified))
         return " INITRANS " + initrans;
      else
         return "";
   }

   public String getMaxtrans(String dbms, String version)
   {
      if((dbms.equalsIgnoreCase(ORACLE)) && (maxtransSpecified))
         return " MAXTRANS " + maxtrans ;
      else
         return "";
   }

   /**
    * Oracle gets " TABLESPACE x", UDB " IN x" and SQL Server the filegroup clause; other DBMSs and
    * a null tablespace give "".
    */
   public String getTablespace(String dbms, String version,boolean usePartitioning) {
      if (tablespace == null)
         return "";
      if (dbms.equalsIgnoreCase(ORACLE))
         return " TABLESPACE " + tablespace;
      else if (dbms.equalsIgnoreCase(UDB))
         return " IN " + tablespace;
      else if (dbms.equalsIgnoreCase(MSSQL))
         return getSpecificFileGroupClause(usePartitioning);
      else
         return "";
   }  

   /*
    * this method returns the file group for this table
    * the method used is to take the value of file group based on the table type from registry.
    * if no value is found then set the value to empty string 
    */
   protected String getSpecificFileGroupClause(boolean usePartitioning)
   {
      // The filegroup comes from a cache in DdmlFilesReader keyed by registry path plus table-type
      // element name; on a cache miss the registry is read once. A value missing from the registry
      // is cached as "" so later tables of the same type skip the lookup. A registry failure
      // caches nothing and gives no clause.
      String fileGroupName = null;
      
      //check if we have read the value from registry before for this table type 
      fileGroupName = DdmlFilesReader.getFileGroupName(MSSQL_FILE_GROUPS_REGISTRY_PATH + getTableTypeElementName());

      if (fileGroupName == null)
      {
         try
         {
            // get the file group name from registry   
            fileGroupName = QuickRegistry.getValue(MSSQL_FILE_GROUPS_REGISTRY_PATH + getTableTypeElementName());
            if (fileGroupName == null) //we have not find a file group specify for this table type in the registry, we will use default and set the value of fille group to empty string
            {
               fileGroupName = "";
            }
            
            DdmlFilesReader.setFileGroupName(MSSQL_FILE_GROUPS_REGISTRY_PATH+ getTableTypeElementName(), fileGroupName); //set the table type file group
         }
         
         catch (PssInternalException e)
         {
            // do nothing - we will use default table space
         }
         
      }
      
      // No clause is written for null, "" or DEFAULT; any other value, for example FG1, gives " ON
      // [FG1]".
      if (fileGroupName == null || fileGroupName.equals("DEFAULT") || fileGroupName.equals("")) //default filegroup
         return "";
      else        // specific value for filegroup
         return " ON [" + fileGroupName + "]";
   }
   
   /**
    * The base class gives "", so its registry key is the bare filegroup path.
    */
   protected String getTableTypeElementName()
   {
      return "";
   }
   
   /**
    * Oracle only: the clause is wrapped in STORAGE(...), adding maxextents unlimited unless the
    * text already mentions maxextents in any case. Example: "INITIAL 1M" gives " STORAGE (INITIAL
    * 1M maxextents unlimited)".
    */
   public String getOracleStorageClause(String dbms, String version)
   {
      if (oracleStorageClause == null)
         return "";
      if(dbms.equalsIgnoreCase(ORACLE))
      {
         if (EnhancedString.lower(oracleStorageClause).indexOf("maxextents")>-1)
            return " STORAGE (" + oracleStorageClause + ")";
         else
            return " STORAGE (" + oracleStorageClause + " maxextents unlimited)";
      }
      else
         return ""; // fall in case not oracle
   } // end getOracleStorageClause

   /**
    * The base class writes no partitioning clause.
    */
   public String getPartitioning(String dbms, String version, boolean usePartition)
   {
      // no partitioning in parent class
      return "";
   } // end getPartitioning

   /**
    * Builds the full create script: CREATE TABLE with its columns and clauses, then SQL Server
    * extras, indexes, foreign keys, statistics and matching extra statements, each separated by
    * the delimiter. It returns "" when isUpgradeRequired says this DBMS, installation type and
    * version need nothing. A non-null tableName creates the table under that name instead of
    * getName.
    */
   public String getDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation, boolean inScript, String tableName, boolean externalTable, String installationType)
   {
      if(!isUpgradeRequired(dbms, installationType, version))
         return "";

      StringBuffer sqlText = new StringBuffer();
      String tableNameToCreate = null;

      if (tableName != null)
      {
         tableNameToCreate = tableName;
      }
      else
      {
         tableNameToCreate = getName();
      }

      if(getTemp())
      {
         // Oracle and UDB use global temporary tables, SQL Server a # local temp table, and other
         // DBMSs a plain table.
         if (dbms.equalsIgnoreCase(ORACLE) || dbms.equalsIgnoreCase(UDB))
         {
            sqlText.append("CREATE GLOBAL TEMPORARY TABLE ");
         }
         else if (dbms.equalsIgnoreCase(MSSQL))
         {
            sqlText.append("CREATE TABLE #");
         }
         else
         {
            sqlText.append("CREATE TABLE ");
         }
      }
      else
      {
         // The OBJECT_ID guard makes the SQL Server create a no-op when the table exists, so the
         // script can be run again.
         if(dbms.equalsIgnoreCase(MSSQL))
         {
            // format the statement specifically for MSSQL
            sqlText.append("IF OBJECT_ID('"+ tableNameToCreate + "') IS NULL" + "\n" +
                           "   "+"CREATE TABLE ");
         }
         else
         {
            sqlText.append("CREATE TABLE ");
         }
      } // else if temp
      sqlText.append(tableNameToCreate + " (" + delimiter);

      boolean columnWritten = false;
      // Indentation is appended even for a column whose DDL is empty. Example: columns A, (empty),
      // B give "A", nothing, then ",B", so no stray comma appears.
      for(int currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
      {
         String columnStr = m_columns.get(currentColumn).getDDL(dbms, version, installationType);
         // A comma separates only columns whose DDL is not empty.
         if(columnWritten && !columnStr.equalsIgnoreCase(""))
         {
            sqlText.append(",");
            sqlText.append(delimiter);
         }
         sqlText.append(indentation);
         sqlText.append(columnStr);
         if(!columnStr.equalsIgnoreCase(""))
            columnWritten = true;
      }
      // in oracle, subclasses may add a primary key clause
      if (dbms.equalsIgnoreCase(ORACLE))
         sqlText.append(addPrimaryKey(dbms, version, tableNameToCreate ));

      sqlText.append(")");

      // The ON COMMIT clause is valid only for global temporary tables, which this method creates
      // only on Oracle and UDB.
      if(getTemp() && (dbms.equalsIgnoreCase(ORACLE) || dbms.equalsIgnoreCase(UDB)))
      {
         sqlText.append(" ON COMMIT ");
         sqlText.append(getOnCommit());
         sqlText.append(" ROWS");
      }

      if (dbms.equalsIgnoreCase(ORACLE) && oracleAdditionalClause!= null)
         sqlText.append(" " + oracleAdditionalClause + " ");

      // Clause order after the closing parenthesis: additional clause, organization index,
      // physical attributes, tablespace, storage, then partitioning; each piece returns "" when it
      // does not apply to this DBMS.
      sqlText.append(addOrganizationIndex(dbms,version));
      sqlText.append(this.getPctfree(dbms,version));
      sqlText.append(this.getPctused(dbms,version));
      sqlText.append(this.getInitrans(dbms,version));
      sqlText.append(this.getMaxtrans(dbms,version));
      sqlText.append(this.getTablespace(dbms,version,usePartition));
      sqlText.append(this.getOracleStorageClause(dbms,version));

      // External tables get no partitioning clause and no extra raw statements.
      if (!externalTable)
      {
         sqlText.append(this.getPartitioning(dbms,version,usePartition));
      }

      addStatementEnd(sqlText, dbms, inScript, delimiter);
      if (dbms.equalsIgnoreCase(MSSQL))
      {
         String addIndex = addIndexForSummary(dbms, version, tableNameToCreate);
         sqlText.append(addIndex);
         if (!addIndex.isEmpty())
            addStatementEnd(sqlText, dbms, inScript, delimiter);
         // Lock escalation and page compression are written only when the SQL Server version text
         // starts with "10".
         if(version.startsWith("10"))
         {
            // set lock escalation for version 10
            sqlText.append("ALTER TABLE " + tableNameToCreate + " SET (LOCK_ESCALATION = AUTO) ");
            addStatementEnd(sqlText, dbms, inScript, delimiter);

            if(compression != null && compression.equals(TRUE))
            {
               sqlText.append("ALTER TABLE " + tableNameToCreate + " REBUILD WITH (DATA_COMPRESSION = PAGE )");
               addStatementEnd(sqlText, dbms, inScript, delimiter);
            }
         }
      }
      for (Index index : m_indices)
      {
         sqlText.append(delimiter);
         // Indexes receive the tableName argument as passed, which may be null, rather than
         // tableNameToCreate.
         sqlText.append(index.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, tableName, externalTable, installationType, tbsSize, true));
      }
      for (int currentForeignKey = 0; currentForeignKey < foreignKeys.size(); currentForeignKey++)
      {
         sqlText.append(delimiter);
         sqlText.append(foreignKeys.get(currentForeignKey).getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, tableName, externalTable, installationType));
      }
      if (dbms.equalsIgnoreCase(MSSQL)) {
         for (int currentStatistics = 0; currentStatistics < statisticsList.size(); currentStatistics++) {
            sqlText.append(delimiter);
            sqlText.append(statisticsList.get(currentStatistics).getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, installationType, tableName));
         }
      }
      if (!externalTable)
      {
         // An extra statement is written only when its DBMS matches exactly, its installation type
         // matches or none was asked for, and the version lies between its limits; with a null
         // version every matching statement is written, and a version MultiLevelVersion cannot
         // parse is skipped quietly.
         for (int currentDBMSStatement = 0; currentDBMSStatement < dbmsStatements.size(); currentDBMSStatement++)
         {
            DDLStatement statement = dbmsStatements.get(currentDBMSStatement);
            if (dbms.equals(statement.getDBMS()))
            {
               if (installationType == null || installationType.equals(statement.getInstallationType()))
               {
                  if (version == null)
                  {
                     sqlText.append(delimiter);
                     sqlText.append(statement.getStatement());
                  }
                  else
                  {
                     try
                     {
                        MultiLevelVersion dbmsVersion = new MultiLevelVersion(version);
                        if (dbmsVersion.isBetween(statement.getMinVersion(), statement.getMaxVersion()))
                        {
                           sqlText.append(delimiter);
                           sqlText.append(statement.getStatement());
                        }
                     }
                     catch (InvalidVersionException exp)
                     {
                        // ignore invalid versions.
                     } // try-catch
                  } // if
               } // if
            } // if
         } // for
      } // if

      sqlText.append(delimiter);
      return sqlText.toString();
   } // end getDDL

   /**
    * The base class adds no organization clause.
    */
   protected String addOrganizationIndex(String dbms, String version)
   {
      return ""; // to be overriden in subclasses
   }

   /**
    * Builds the drop script: column drop DDL first, then statements that remove other tables'
    * foreign keys pointing here, then DROP TABLE. SQL Server uses guarded drops and also drops the
    * _STAGING table; Oracle adds CASCADE CONSTRAINTS. Other DBMSs get only the column text and
    * statement ends. Returns "" when isUpgradeRequired is false.
    */
   public String getDropDDL( String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
   {
      if(!isUpgradeRequired(dbms, installationType, version))
         return "";

      StringBuffer sqlText = new StringBuffer();
      for(int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
         sqlText.append(getColumn(currentColumn).getDropDDL(dbms, version, delimiter, indentation, inScript, installationType));

      // drop the foreign keys of other tables that reference this table before dropping it
      if (dbms.equalsIgnoreCase(MSSQL))
      {
         sqlText.append(checkForConstraintsFromOtherTables(m_name,dbms));
         addStatementEnd(sqlText, dbms, inScript, delimiter);
         sqlText.append(" IF OBJECT_ID('"+ m_name +"') IS NOT NULL DROP TABLE "+m_name);
      }
      else if (dbms.equalsIgnoreCase(ORACLE))
      {
         sqlText.append(checkForConstraintsFromOtherTables(m_name,dbms));
         addStatementEnd(sqlText, dbms, inScript, delimiter);
         sqlText.append("DROP TABLE " + m_name + " CASCADE CONSTRAINTS");
      }
      addStatementEnd(sqlText, dbms, inScript, delimiter);

      if (dbms.equalsIgnoreCase(MSSQL))
      {
         // for SQL server, to be on the safe side we drop the staging table if exists
         String stagingTable = m_name + STAGING;
         sqlText.append(" IF OBJECT_ID('" + stagingTable + "') IS NOT NULL " + 
               " DROP TABLE " + stagingTable );         
         // partition scheme and function drop statements are built but not appended
         PartitionUtilitySQLServer.getPSDropStmt(dbms, version, m_name, delimiter, indentation, inScript);
         PartitionUtilitySQLServer.getPFDropStmt(dbms, version, m_name, delimiter, indentation, inScript);
      }
         
      addStatementEnd(sqlText, dbms, inScript, delimiter);

      return sqlText.toString();
   } // end getDropDDL

   /**
    * Produces the same statements as getDropDDL, step for step, under a separate name for the
    * upgrade path.
    */
   public String getDropDDLUpgrade( String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
   {
      if(!isUpgradeRequired(dbms, installationType, version))
         return "";

      StringBuffer sqlText = new StringBuffer();
      for(int currentColumn = 0; currentColumn < getColumnsNumber(); currentColumn++)
         sqlText.append(getColumn(currentColumn).getDropDDL(dbms, version, delimiter, indentation, inScript, installationType));

      // drop the foreign keys of other tables that reference this table before dropping it
      if (dbms.equalsIgnoreCase(MSSQL))
      {
         sqlText.append(checkForConstraintsFromOtherTables(m_name,dbms));
         addStatementEnd(sqlText, dbms, inScript, delimiter);
         sqlText.append(" IF OBJECT_ID('"+ m_name +"') IS NOT NULL DROP TABLE "+m_name);
      }
      else if (dbms.equalsIgnoreCase(ORACLE))
      {
         sqlText.append(checkForConstraintsFromOtherTables(m_name,dbms));
         addStatementEnd(sqlText, dbms, inScript, delimiter);
         sqlText.append("DROP TABLE " + m_name + " CASCADE CONSTRAINTS");
      }
      addStatementEnd(sqlText, dbms, inScript, delimiter);

      if (dbms.equalsIgnoreCase(MSSQL))
      {
         // for SQL server, to be on the safe side we drop the staging table if exists
         String stagingTable = m_name + STAGING;
         sqlText.append(" IF OBJECT_ID('" + stagingTable + "') IS NOT NULL " + 
               " DROP TABLE " + stagingTable );         
         // partition scheme and function drop statements are built but not appended
         PartitionUtilitySQLServer.getPSDropStmt(dbms, version, m_name, delimiter, indentation, inScript);
         PartitionUtilitySQLServer.getPFDropStmt(dbms, version, m_name, delimiter, indentation, inScript);
      }
         
      addStatementEnd(sqlText, dbms, inScript, delimiter);

      return sqlText.toString();
   } // end getDropDDLUpgrade
   

   /**
    * Returns a script that drops every foreign key of another table that points at this one. On
    * SQL Server a cursor over sys.foreign_keys runs one ALTER TABLE ... DROP CONSTRAINT per key
    * inside a transaction. Any other DBMS gets the Oracle PL/SQL block, which loops over
    * referential constraints of other tables whose target is a primary or unique key of this
    * table.
    */
   protected String checkForConstraintsFromOtherTables(String name,String dbms)
   {
      String str;

      if (dbms.equalsIgnoreCase(MSSQL))
      {
         str = "begin tran" + "\n"+
               "declare @l_SQL VarChar(1000)" + "\n" +
               "declare objects_cs cursor for" + "\n" +
               "select 'alter table ' + OBJECT_NAME(parent_object_id)  + ' drop constraint ' + OBJECT_NAME(object_id)  from sys.foreign_keys  where referenced_object_id = OBJECT_ID('"+name+"')" + " \n" +
               "open objects_cs" + "\n" +
               "fetch objects_cs into @l_SQL" + "\n" +
               "while (@@FETCH_STATUS = 0) begin" + "\n" +
               "exec (@l_SQL)" + "\n" +
               "fetch objects_cs into @l_SQL" + "\n" +
               "end" + "\n" +
               "close objects_cs" + "\n" +
               "deallocate objects_cs" + "\n" +
               "commit" + "\n";
      }
      else    // must be ORACLE
      {
         str = " BEGIN \n FOR t IN \n (select table_name, constraint_name \n from all_constraints \n where constraint_type='R' \n and table_name != '"
               +name+"'\n"+" and r_constraint_name in (select constraint_name from all_constraints \n" +
               " where constraint_type in ('P','U') and table_name = '" +m_name+"')) \n"+
               " LOOP \n" +  
               " execute immediate 'alter table ' || t.table_name || ' drop constraint '||t.constraint_name; \n" + 
               " END LOOP; \n" +
               " END; \n" ;
      }

      return str;
   }

   public void setProduct(String product)
   {
      productCode = product;
   }

   public String getProduct()
   {
      return productCode;
   }

   public abstract String getTableType();

   public int getDataType()
   {
      return m_dataType;
   }

   public void setDataType(int dataType)
   {
      m_dataType = dataType;
   }

    /**
     * For each unique index, lists its columns except those whose type is UNIQUE INTEGER; indexes
     * left with no column are skipped. Example: unique (ID, CODE) with ID as UNIQUE INTEGER gives
     * [CODE]. Each index column must exist in this table, since getColumn returns null for an
     * unknown name and the type check then fails.
     */
    public List<ArrayList<String>> getColumnsOfUniqueIndices()
    {
        List<ArrayList<String>> al = new ArrayList<ArrayList<String>>();
        ArrayList<String> columns = null;
        for(int counter = 0; counter < m_indices.size(); counter++)
        {
            if (m_indices.get(counter).isUnique())
            {
                columns = m_indices.get(counter).getColumns();
                ArrayList<String> currColumns = new ArrayList<String>(columns.size());
                for( int colCount = 0; colCount < columns.size(); colCount++)
                {
                    if(!getColumn(columns.get(colCount)).getDataType().equals("UNIQUE INTEGER"))
                        currColumns.add(columns.get(colCount));
                }
                if(currColumns.size() > 0)
                    al.add(currColumns);
            }
        }
        return al;
    }
    
    /**
     * returns the primary key clause added to the create table statement; empty here, subclasses may override
     * @param dbms
     * @param version
     * @param tableNameToCreate
     * @return
     */
    public String addPrimaryKey(String dbms, String version, String tableNameToCreate )
    {
       return "";
    }
    
    /**
     * returns an index statement added after the create table statement; empty here, subclasses may override
     * @param dbms
     * @param version
     * @return
     */
    public String addIndexForSummary(String dbms, String version, String tableNameToCreate)
    {
       return ""; // parent does not know about summary table
    }

    
    
    /**
     * return the technology of a table
     * @return
     */
    public String getTechnology()
    {
       // Example: "MN_ABCD_SALES" gives "AB"; names shorter than five characters throw.
       return m_name.substring(3, 5);
    }

    public ArrayList<Index> getTableIndexes()
    {
       return m_indices;
    }

    public String getTablespaceSize()
    {
       return tbsSize;
    }
    
    /**
     * generate the alter table statements needed for upgrade proccess from the old table to this table
     * @param dbms - the current DB
     * @param version - the version of the DB
     * @param usePartition - flag
     * @param delimiter - delimeter for the statement
     * @param indentation - indentation string
     * @param inScript - flag
     * @param installationType - installation type
     * @param externalTable - flag
     * @param oldTab - the old table
     * @param indices - indices
     * @return - the upgrade script of the table
     * @throws PssInternalException 
     */
    public String getUpgradeDDL(String dbms, String version, boolean usePartition, String delimiter, String indentation,
          boolean inScript, String installationType, boolean externalTable, Table oldTab, ArrayList<Index> indices) throws PssInternalException {

       // m_oldTable is stored before anything else because every private helper called below reads
       // it.
       m_oldTable = oldTab;

       if (!isUpgradeRequired(dbms, installationType, version))
          return "";

       StringBuffer sqlText = new StringBuffer();

       // no old table - create the table
       if (m_oldTable == null)
          return getDDL(dbms, version, usePartition, delimiter, indentation, inScript, null, externalTable, installationType);

       if(isChangedName)
       {
         sqlText.append(upgradeChangeName(dbms, version, usePartition, delimiter, indentation, inScript,null,externalTable,installationType));
       }
         
       // upgrade each column (also upgrade the indices related to the column that we upgrade)
       sqlText.append(upgradeColumns(dbms, version, usePartition, delimiter, indentation, inScript,installationType));
       
       // Physical attributes come after the column changes and before the tablespace move;
       // getTablespaceUpgrade must run before upgradeIndices, which reads the needRebuildIndices
       // flag it may set.
       sqlText.append(getPctfreeUpgrade(dbms,version,inScript,delimiter));
       sqlText.append(getPctusedUpgrade(dbms,version,inScript,delimiter));
       sqlText.append(getInitransUpgrade(dbms,version,inScript,delimiter));
       sqlText.append(getMaxtransUpgrade(dbms,version,inScript,delimiter));
       sqlText.append(getTablespaceUpgrade(dbms,version,inScript,delimiter));
       
       // Baseline tables skip the index pass, so only columns and physical attributes are upgraded
       // for them.
       if (!(this instanceof BaselineTable)) {
         sqlText.append(upgradeIndices(dbms, version, usePartition, delimiter, indentation, inScript, installationType, externalTable));
       }

       return sqlText.toString();
    }

    /**
     * this function upgrade the table to the new name
     * @param dbms
     * @param version
     * @param usePartition
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param object
     * @param externalTable
     * @param installationType
     * @return
     * @throws PssInternalException
     */
    protected String upgradeChangeName(String dbms, String version,
          boolean usePartition, String delimiter, String indentation,
          boolean inScript, Object object, boolean externalTable,
          String installationType) throws PssInternalException {
       // Oracle renames with ALTER TABLE RENAME TO and SQL Server with sp_rename; any other DBMS
       // gets only the statement end.
       StringBuffer sqlText = new StringBuffer();

       if (dbms.equalsIgnoreCase(ORACLE)) {
          sqlText.append("alter table " + getOldName() + " rename to " + getName());
       }
       else if (dbms.equalsIgnoreCase(MSSQL)) {
          sqlText.append("sp_rename '" + getOldName() + "', '" + getName() + "' ," + "'OBJECT'");
       }
       addStatementEnd(sqlText, dbms, inScript, delimiter);
       return sqlText.toString();
    }

    /**
     * this function runs on all the indices and create the statements for the index in the upgrade process
     * @param iDbms
     * @param version
     * @param usePartition
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    private String upgradeIndices(String iDbms, String version, boolean usePartition, String delimiter, String indentation,
          boolean inScript, String installationType, boolean externalTable)
    {
      // Each new index is paired with the old index of the same name, or of its old name when
      // renamed, and the index writes its own upgrade DDL, with null when no old index exists.
      // Pairing clears the old index's drop flag; afterwards old indexes still flagged and not
      // already handled by upgradeColumns are dropped.
      StringBuffer sqlText = new StringBuffer();

      for (Index thisIndex : m_indices)
      {
        Index oldIndex = null;
        String indexName;
        if(thisIndex.isChangedName())
        {
          indexName = thisIndex.getOldName();
        }
        else
        {
          indexName = thisIndex.getName();
        }
        oldIndex = m_oldTable.getIndex(indexName, thisIndex.getDbms());
        sqlText.append(thisIndex.getDBMSSpecificUpgradeDDL(iDbms, version, usePartition, delimiter, indentation, inScript, installationType, oldIndex, externalTable, tbsSize,needRebuildIndices));
        if (oldIndex != null)
        {
          oldIndex.setOldTableToBeDroppedInUpgrade(false);
        }
      }
      // isUpgraded excludes indexes that upgradeColumns already dropped, so none is dropped twice.
      for (Index oldIndex : m_oldTable.m_indices)
      {
         if (oldIndex.getOldElementToBeDroppedInUpgrade() && !oldIndex.isUpgraded())
            sqlText.append(oldIndex.getDBMSSpecificDropDDL(iDbms, version, delimiter, indentation, inScript, installationType, m_name));
      }

      return sqlText.toString();
    }

    /**
     * this function loops over the new columns and their matching old columns and run the Column upgrade on the paired
     * the affected indices are dropped before the columns are changed and recreated afterwards.
     * @param dbms
     * @param version
     * @param usePartition
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     */
    private String upgradeColumns(String dbms, String version, boolean usePartition,
          String delimiter, String indentation, boolean inScript,
          String installationType) {

       // Order matters: drop affected statistics and indexes, alter columns, drop removed columns,
       // then recreate indexes and statistics. Indexes on a column cannot stay while the column is
       // altered or dropped. firstColumnsLoop must run before secondColumnsLoop, because it clears
       // the drop flags of old columns that still exist. For baseline tables the maps stay null
       // and only the column alters and drops run.
       StringBuffer sqlText = new StringBuffer();
       HashMap<String, Column> changedColumns = null;
       HashMap<String, Index> indicesToBeRecreate = null;
       HashMap<String, Index> indicesToBeDropped = null;
       HashMap<String, Column> droppedColumns = null;
       HashMap<String, Index> indicesToBeDroppedForDroppedColumns = null;
       // For baseline table, we won't need to repair indices or columns, just create missing indices.
       if (!(this instanceof BaselineTable)) {
         changedColumns = firstColumnsLoop(dbms,installationType, version);

         if (dbms.equalsIgnoreCase(MSSQL) && this instanceof StatisticsTable) {
            sqlText.append(dropStatisticsInUpgrade(changedColumns, dbms, version, delimiter, indentation, inScript, installationType));
         }

         // New-table indexes on a changed column are dropped now and recreated at the end.
         indicesToBeRecreate = getIndicesToBeRecreateOnchangedColumn(changedColumns, dbms);
         // Old-table indexes on a changed column that are not already in the recreate map are only
         // dropped; recreating them is left to upgradeIndices.
         indicesToBeDropped = getIndicesToDropForChangedColumn(changedColumns, indicesToBeRecreate, dbms);

         droppedColumns = secondColumnsLoop();

         if (dbms.equalsIgnoreCase(MSSQL) && this instanceof StatisticsTable)
            sqlText.append(dropStatisticsInUpgrade(droppedColumns, dbms, version, delimiter, indentation, inScript, installationType));

         // Indexes on columns about to be dropped are removed first, since they name those
         // columns.
         indicesToBeDroppedForDroppedColumns = getIndicesToDropForChangedColumn(droppedColumns, indicesToBeRecreate, dbms);

         sqlText.append(dropIndicesInUpgrade(indicesToBeRecreate, dbms, version, usePartition, delimiter, indentation,
               inScript, installationType));

         sqlText.append(dropIndicesInUpgrade(indicesToBeDropped, dbms, version, usePartition, delimiter, indentation,
               inScript, installationType));

         sqlText.append(dropIndicesInUpgrade(indicesToBeDroppedForDroppedColumns, dbms, version, usePartition,
               delimiter, indentation, inScript, installationType));
       }

       upgradeColumnsAlter(dbms, version, usePartition, delimiter, indentation, inScript, installationType, sqlText);

       upgradeColumnsDrop(dbms, version, delimiter, indentation, inScript, installationType, sqlText);

       if (dbms.equalsIgnoreCase(MSSQL) && this instanceof StatisticsTable)
          this.addIndexForSummary(dbms, version, m_name);

       if (!(this instanceof BaselineTable)) {
         sqlText.append(createIndicesInUpgrade(indicesToBeRecreate, dbms, version, usePartition, delimiter, indentation,
               inScript, installationType));
       }

       if (dbms.equalsIgnoreCase(MSSQL) && this instanceof StatisticsTable)
          sqlText.append(createStatisticsInUpgrade(changedColumns, dbms, version, delimiter, indentation, inScript,
                installationType));

       return sqlText.toString();
    }

    /**
     * @param dbms
     * @param version
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @param sqlText
     */
    private void upgradeColumnsDrop(String dbms, String version,
          String delimiter, String indentation, boolean inScript,
          String installationType, StringBuffer sqlText) {
       // finally drop columns
       for (Column oldColumn : m_oldTable.m_columns)
       {
          // Old columns still flagged after the alter loop have no partner in the new definition,
          // so they are dropped.
          if (!oldColumn.getOldElementToBeDroppedInUpgrade())
             continue;
          sqlText.append(oldColumn.getDropDDLForUpgrade(dbms, version, delimiter, indentation, inScript, installationType, m_name));
       }
    }

    /**
     * @param dbms
     * @param version
     * @param usePartition
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @param sqlText
     */
    private void upgradeColumnsAlter(String dbms, String version,
          boolean usePartition, String delimiter, String indentation,
          boolean inScript, String installationType, StringBuffer sqlText) {
       // alter existing columns
       for (Column newColumn : m_columns)
       {
          // Matches by old name for a renamed column; a new column with no old partner receives
          // null, and its getUpgradeDDL decides what to emit.
          String columnName;
          if(newColumn.getIsChangedName())
          {
            columnName = newColumn.getOldName();
          }
          else
          {
            columnName = newColumn.getName();
          }
          Column oldColumn = m_oldTable.getColumn(columnName);
          sqlText.append(newColumn.getUpgradeDDL(dbms, version, usePartition, delimiter, indentation, inScript, installationType, oldColumn));
          if (oldColumn != null)
          {
            // Clearing the flag here matters for baseline tables, where firstColumnsLoop does not
            // run, so upgradeColumnsDrop keeps the column.
            oldColumn.setOldTableToBeDroppedInUpgrade(false);
          }
       }
    }

    /**
     * Returning null means no extra column is added during the upgrade.
     */
    protected Column getRowidColumnForUpgrade(String dbms) {
       //return null to signify we don't add a column here
       return null;
    }


    /**
     * this function creates again the indices that were dropped before the columns upgrade,
     * once all columns upgrade have finished

     * @param indicesToBeRecreate -
     * @param dbms
     * @param version
     * @param usePartition
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    private String createIndicesInUpgrade(HashMap<String, Index> indicesToBeRecreate, String dbms, String version,
          boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType)
    {
       // Iterates a HashMap, so the order of the recreated indexes does not follow definition
       // order.
       StringBuffer sqlText = new StringBuffer();
       Iterator<Index> indIter = indicesToBeRecreate.values().iterator();
       while (indIter.hasNext()) {
          Index ind = indIter.next();

          sqlText.append(ind.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, null, false, installationType, tbsSize, "UPGRADE",false));

       }
       return sqlText.toString();
    }

    /**
     * @param changedColumns
     * @param indicesToBeRecreate
     * @param dbms
     * @return
     */
    private HashMap<String, Index> getIndicesToDropForChangedColumn(HashMap<String, Column> changedColumns, HashMap<String, Index> indicesToBeRecreate, String dbms)
    {
       // Scans the old table's indexes and returns, keyed by name, those that use a changed
       // column, are still flagged to drop and are not in the recreate map. Each one found is
       // marked upgraded so upgradeIndices does not drop it again. The scan of an index stops at
       // its first matching column.
       HashMap<String, Index> indicesToBeDropped = new HashMap<String, Index>();
       for (Index currentIndex : m_oldTable.getIndices())
       {
          ArrayList<String> columns = currentIndex.getColumns();
          // SQL Server indexes also count their additional columns, so a changed column there
          // forces the index out too.
          if (dbms.equalsIgnoreCase(MSSQL)) {
             columns.addAll(currentIndex.getAdditionalColumns());
          }
          for(String colName : columns)
          {
             if (changedColumns.get(colName) != null && currentIndex.getOldElementToBeDroppedInUpgrade())
             {
                if (!indicesToBeRecreate.containsKey(currentIndex.getName()))
                {
                   indicesToBeDropped.put(currentIndex.getName(), currentIndex);
                   currentIndex.setIsUpgraded(true);
                }
                break;
             }
          }
       }
       return indicesToBeDropped;
    }

    private ArrayList<Index> getIndices()
    {
       return m_indices;
    }

    /**
     * this function adds the statements to recreate the statistics of the changed columns
     * @param changedColumns
     * @param dbms
     * @param version
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    private String createStatisticsInUpgrade(HashMap<String, Column> changedColumns, String dbms, 
          String version, String delimiter, String indentation, boolean inScript, String installationType) {
       // Recreates the statistics dropped by dropStatisticsInUpgrade. The column is the statistics
       // name from offset 5: "STAT_PRICE" maps to column PRICE.
       if (statisticsList.isEmpty() || changedColumns.isEmpty()) {
          return "";
       }
       StringBuffer sqlText = new StringBuffer();
       Iterator<Statistics> statIter = statisticsList.iterator();
       while (statIter.hasNext()) {
          Statistics stat = statIter.next();
          String columnName = stat.getName().substring(5);
          if (changedColumns.containsKey(columnName)) {
             sqlText.append(stat.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
          }
       }
       return sqlText.toString();
    }

    /**
     * drop the statistics that are bound to the given columns
     * @param changedColumns
     * @param dbms
     * @param version
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    private String dropStatisticsInUpgrade(HashMap<String, Column> changedColumns, String dbms,
          String version, String delimiter, String indentation, boolean inScript, String installationType) {
       // A statistics object whose name minus its first five characters is a key of the given map
       // is dropped; an empty list or map gives "".
       if (statisticsList.isEmpty() || changedColumns.isEmpty()) {
          return "";
       }
       StringBuffer sqlText = new StringBuffer();
       Iterator<Statistics> statIter = statisticsList.iterator();
       while (statIter.hasNext()) {
          Statistics stat = statIter.next();
          String columnName = stat.getName().substring(5);
          if (changedColumns.containsKey(columnName)) {
             sqlText.append(stat.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
          }
       }
       return sqlText.toString();
    }

    /**
     * drop those indices from the database
     * @param indicesToBeDropped
     * @param dbms
     * @param version
     * @param usePartition
     * @param delimiter
     * @param indentation
     * @param inScript
     * @param installationType
     * @return
     */
    private String dropIndicesInUpgrade(HashMap<String, Index> indicesToBeDropped, String dbms, String version,
          boolean usePartition, String delimiter, String indentation, boolean inScript, String installationType) {
       // Emits one drop per index in the map, against this table's current name.
       StringBuffer sqlText = new StringBuffer();
       Iterator<Index> indIter = indicesToBeDropped.values().iterator();
       while (indIter.hasNext()) {
          Index ind = indIter.next();
          sqlText.append(ind.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
       }
       return sqlText.toString();
    }

    /**
     * this function gathers the indices of this table that contain a changed column,
     * those indices are dropped before the columns change and recreated after it
     * @param changedColumns
     * @param dbms
     * @return
     */
    private HashMap<String, Index> getIndicesToBeRecreateOnchangedColumn(
          HashMap<String, Column> changedColumns, String dbms) {
       // Searches this table's new indexes for any that use a changed column, with SQL Server also
       // counting additional columns. Each hit is keyed by name and marked upgraded. An index with
       // two changed columns is added once, because the scan stops at its first match.
       HashMap<String, Index> indicesToBeDropped = new HashMap<String, Index>();
       for (Index currentIndex : m_indices) {
          ArrayList<String> columns = currentIndex.getColumns();
          if (dbms.equalsIgnoreCase(MSSQL)) {
             columns.addAll(currentIndex.getAdditionalColumns());
          }
          for (String colName : columns) {
             if (changedColumns.get(colName) != null) {
                indicesToBeDropped.put(currentIndex.getName(),currentIndex);
                currentIndex.setIsUpgraded(true);
                break;
             }
          }

       }
       return indicesToBeDropped;
    }

    /**
     * this function gathers the columns that were changed compared to the old table
     * @param dbms
     * @param insallationType
     * @return
     */
    private HashMap<String, Column> firstColumnsLoop(String dbms, String insallationType, String version) {

       // Returns the new columns that differ from their old partner, keyed by the old name when
       // renamed. A column with no partner is handed to checkIfColumnChanged with null. Each old
       // partner found has its drop flag cleared, which secondColumnsLoop relies on.
       HashMap<String, Column> changedColumns = new HashMap<String, Column>();

       for (int currentColumn = 0; currentColumn < m_columns.size(); currentColumn++)
       {
          Column newColumn = m_columns.get(currentColumn);
          String columnName;
          if(newColumn.getIsChangedName())
          {
            columnName = newColumn.getOldName();
          }
          else
          {
            columnName = newColumn.getName();
          }

          Column oldColumn = m_oldTable.getColumn(columnName);

          if (newColumn.checkIfColumnChanged(oldColumn, m_dbmsTag, dbms, insallationType, version))
          {
             changedColumns.put(columnName, newColumn);
          }
          if (oldColumn != null)
          {
            oldColumn.setOldTableToBeDroppedInUpgrade(false);
          }
       }

       return changedColumns;
    }

    /**
     * Must run after firstColumnsLoop: any old column still flagged has no new partner and is
     * returned, keyed by name, as dropped.
     */
    private HashMap<String, Column> secondColumnsLoop() {
       // second loop we gather the columns that were dropped
       HashMap<String, Column> droppedColumns = new HashMap<String, Column>();

       for (int currentColumn = 0; currentColumn < m_oldTable.m_columns.size(); currentColumn++)
       {
          Column oldColumn = m_oldTable.m_columns.get(currentColumn);
          if (oldColumn.getOldElementToBeDroppedInUpgrade())
          {
             droppedColumns.put(oldColumn.getName(), oldColumn);
          }
       }
       return droppedColumns;
    }

    /**
     * On Oracle a changed tablespace moves the table and sets needRebuildIndices, since moving a
     * table makes its indexes unusable. The upgrade compares with the old table's placeholder, so
     * a size change such as small to large triggers a move.
     */
    private String getTablespaceUpgrade(String dbms,String version,boolean inScript,String delimiter)
    {
      StringBuffer sqlText = new StringBuffer("");
      if (tablespace == null)
        return "";

      if(dbms.equalsIgnoreCase(ORACLE) && !(tablespace.equals(m_oldTable.tablespace)))
      {
        needRebuildIndices = true;
        sqlText.append("ALTER TABLE " + getName() + " MOVE TABLESPACE " + tablespace);
        addStatementEnd(sqlText, dbms, inScript, delimiter);
      }

      return sqlText.toString();
    }

    /**
     * The MAXTRANS, INITRANS, PCTUSED and PCTFREE alters are written on Oracle only when the new
     * value was accepted and differs from the old table's field. The old field holds its default
     * when the old definition lacked the attribute. Example: new pctfree 10 against an old default
     * 0 gives "alter table X PCTFREE 10".
     */
    private String getMaxtransUpgrade(String dbms,String version,boolean inScript,String delimiter)
    {
      StringBuffer sqlText = new StringBuffer("");
      if(dbms.equalsIgnoreCase(ORACLE) && maxtransSpecified && maxtrans != m_oldTable.maxtrans)
      {
        sqlText.append("alter table " + getName() + " MAXTRANS " + maxtrans);
        addStatementEnd(sqlText, dbms, inScript, delimiter);
      }

      return sqlText.toString();
    }

    private String getInitransUpgrade(String dbms,String version,boolean inScript,String delimiter)
    {
      StringBuffer sqlText = new StringBuffer("");

      if(dbms.equalsIgnoreCase(ORACLE) && initransSpecified && initrans != m_oldTable.initrans)
      {
        sqlText.append("alter table " + getName() + " INITRANS " + initrans);
        addStatementEnd(sqlText, dbms, inScript, delimiter);
      }

      return sqlText.toString();
    }

    private String  getPctusedUpgrade(String dbms,String version,boolean inScript,String delimiter)
    {
      StringBuffer sqlText = new StringBuffer("");

      if(dbms.equalsIgnoreCase(ORACLE)&& pctusedSpecified && pctused != m_oldTable.pctused )
      {
        sqlText.append("alter table " + getName() + " PCTUSED " + pctused);
        addStatementEnd(sqlText, dbms, inScript, delimiter);
      }

      return sqlText.toString();
    }

    private String getPctfreeUpgrade(String dbms,String version,boolean inScript,String delimiter)
    {
      StringBuffer sqlText = new StringBuffer("");

      if(dbms.equalsIgnoreCase(ORACLE) && pctfreeSpecified && pctfree != m_oldTable.pctfree )
      {
        sqlText.append("alter table " + getName() + " PCTFREE " + pctfree);
        addStatementEnd(sqlText, dbms, inScript, delimiter);
      }

      return sqlText.toString();
    }

    /**
     * this function return the Index oject with the given its name and the dbms
     * @param indexName- the name of the index
     * @param dbms - the dbms of the index
     * @return - the index object
     */
    public Index getIndex(String indexName, String dbms)
    {

       // Returns the first index whose name matches exactly and whose DBMS matches ignoring case;
       // an index with no DBMS matches any DBMS. Returns null when none matches.
       Iterator<Index> i = m_indices.iterator();

       while (i.hasNext())
       {
          Index index = i.next();
          String indexDbms = index.getDbms();

          if( (index.getName().equals(indexName)) && ((indexDbms!= null && indexDbms.equalsIgnoreCase(dbms)) || indexDbms == null))
             return index;
       }

       return null;
    }
    
    /**
     * This function search if a specific table contains clustered index.
     * @param indexName   The name of the index which is used by the table
     * @param dbms        The name of the DBMS 
     * @return            true/false if there is clustered index on a table   
     */
    public boolean isClusteredTable(String indexName, String dbms)
    {

       // Returns true for the first index that has the given name and a matching or absent DBMS,
       // and also as soon as any clustered index is met while scanning; false only when neither is
       // found.
       Iterator<Index> i = m_indices.iterator();

       while (i.hasNext())
       {
          Index index = i.next();
          String indexDbms = index.getDbms();

          if( (index.getName().equals(indexName)) && ((indexDbms!= null && indexDbms.equalsIgnoreCase(dbms)) || indexDbms == null))
             return true;
          if (index.isClustered())
             return true;
       }

       return false;
    }

    /**
     * Same lookup as getIndex for foreign keys, except that the DBMS comparison is case-sensitive
     * here.
     */
    public ForeignKey getfk(String fkName, String dbms)
    {

       Iterator<ForeignKey> i = foreignKeys.iterator();

       while (i.hasNext())
       {
          ForeignKey fk = i.next();

          if( (fk.getName().equals(fkName)) && ((fk.getDbms() != null && fk.getDbms().equals(dbms)) || (fk.getDbms() == null)) )
             return fk;
       }

       return null;
    }


      /**
       * Concatenates each foreign key's drop DDL against this table, in list order.
       */
      public String getDropForeignKeys(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
      {
          StringBuffer sqlText = new StringBuffer();

          for (ForeignKey fk : foreignKeys) {
              sqlText.append(fk.getDBMSSpecificDropDDL(dbms, version, delimiter, indentation, inScript, installationType, m_name));
          }

          return sqlText.toString();
      }

    /**
     * Passes this table's name and false for external, so each key is created against this table.
     */
    public String getCreateForeignKeys(String dbms, String version, String delimiter, String indentation, boolean inScript, String installationType)
    {
        StringBuffer sqlText = new StringBuffer();
        for (ForeignKey fk : foreignKeys) {
            sqlText.append(fk.getDBMSSpecificDDL(dbms, version, delimiter, indentation, inScript, m_name, false, installationType));
        }
        return sqlText.toString();
    }

    public String toString() {
       return m_name;
    }

   /**
    * Reads this table's column names from SQL Server's sys.columns ordered by column_id and
    * compares them with the definition's names in order. A table with columns in another order,
    * extra or missing columns, or other names needs a fix. A table that does not exist yields an
    * empty list, which differs from any non-empty definition.
    */
   private boolean isFixColumnsOrderRequired() throws PssInternalException{
      EnhancedList<String> columnsInDb = new EnhancedList<String>();
      String sqlText = "select * from  sys.columns where object_id = OBJECT_ID('" + getName()+ "') order by column_id" ;
      Parameters parameters;
      PwDbFreeQuery query = new PwDbFreeQuery(sqlText);
      while ((parameters = query.getNextRow()) != null) {
         columnsInDb.add(parameters.getParameterValue("name", true));
      }
      
      EnhancedList<String> columnsInDdml = new EnhancedList<String>();
      for (Column column : m_columns) {
         columnsInDdml.add(column.getName());
      }
      if (columnsInDb.equals(columnsInDdml)) {
         return false;
      }
      return true;
   }
   
   /**
    * Only StsTable instances are repaired; others get "". When the column order differs, a guarded
    * DROP followed by a full getDDL rebuilds the table, and the rebuild loses its rows. The
    * partition function and scheme create statements are appended in every case.
    */
   public String ddmlFix(String dbms, String version, boolean usePartitions, Connection conn, boolean acceptExistingObjects, Logger mLogger, String installationType) throws PssInternalException 
   {
      if (!(this instanceof StsTable)) {
         return "";
      }
      StringBuffer sqlText = new StringBuffer();
      String delimiter = "";
      String indentation = "";
      boolean inScript = true;
      if (isFixColumnsOrderRequired()) {
         // The drop is written as one statement with its own end indicator so it runs before the
         // create that follows.
         String dropText = "IF OBJECT_ID('"+ getName() + "') IS NOT NULL DROP TABLE "+ getName() + getEndOfStatementIndicator(dbms);
         sqlText.append(dropText);
         sqlText.append(getDDL(dbms, version, usePartitions, delimiter, indentation, inScript, null, false, installationType));
      }
      //handle the partition column reestablishment of functions and schemes
      sqlText.append(PartitionUtilitySQLServer.getPFCreateByDateStmt(dbms, version, getName(), delimiter, indentation, inScript));
      sqlText.append(PartitionUtilitySQLServer.getPSCreateByDateStmt(dbms, version, getName(), delimiter, indentation, inScript));
      return sqlText.toString();
   }
}// end Table
// ---------------------------------------------------------------------------------------------------------------------
