/*
 * Generates the Java source of a loader class for one dimension table, holding an Oracle insert
 * text, an Mssql insert text used for any DBMS type other than oracle, and a setParameters method
 * that binds a row of string values to a PreparedStatement by column type. generateJavaClass
 * drives the work: it hashes the table name and loaded column names into the class and file name,
 * then appends package, imports, comment, signature, data members, methods and closure, in that
 * order, to the shared javaSrcText buffer. It also sets tableNameShortcut, which
 * writeClassDataMembers and writeClassPublicMethods read, so it must run before either of them.
 * The Oracle text inserts a row only when no stored row has the same hash, and the generated
 * setParameters binds that hash last, on Oracle only.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.File;
import java.util.ArrayList;

/**
 * Fills the write steps of LoadClassesGenerator with dimension-table content; every write call
 * appends to the inherited javaSrcText buffer.
 */
public class DimensionTablesLoadClassesGenerator extends LoadClassesGenerator
{
    
    /**
     * Column-name prefix of the table being generated, from Table.getShortcut(); generated names
     * such as <shortcut>_HASH and <shortcut>_RECIEVED_TIMESTAMP are built from it. It keeps the
     * value of the last table passed to generateJavaClass.
     */
    private String tableNameShortcut;
    
    /**
     * Builds the source for dimTab and returns it, or, when createOutputFile is true, writes it to
     * a file and returns an empty string.
     */
    protected String generateJavaClass (Table dimTab, String dbmsType, boolean createOutputFile) throws PssInternalException
    {
        javaSrcText = ""; // always start from scratch
        
        String productCode = dimTab.getProduct();
        String tabName = dimTab.getName();
        tableNameShortcut = dimTab.getShortcut();
        ArrayList<Column> columns = dimTab.getColumns();
        
        // The hash input is the table name followed by each loaded column not ending in
        // RECIEVED_TIMESTAMP, comma-separated, e.g. "DIM,A,DIM_HASH". Adding, removing or
        // reordering such a column changes this string and so, normally, the generated class name.
        tableConcatenationStr = tabName;
        for (Column col : columns)
        {
            String colName = col.getName();
            if (   !colName.endsWith("RECIEVED_TIMESTAMP")
                && col.shouldLoadToPw())
            {
                tableConcatenationStr = tableConcatenationStr + "," + colName;
            }
        }

        // Hex form of the hash value, used as part of the generated class name.
        String tableHashValueStr = Long.toHexString( ConsistentHashValue.getHashValue(tableConcatenationStr) );
        // The path is output root + JAVA_PACKAGE + product code + separator + <table>_<hex
        // hash>.java, so each product gets its own folder.
        EnhancedFile javaSrcFile = new EnhancedFile(m_outputRootDir + JAVA_PACKAGE + productCode + File.separator + tabName + "_" + tableHashValueStr + ".java");

        // The steps must run in this order because each one appends to the same buffer, and the
        // result has to read as package, imports, class header, members, methods and closing
        // brace.
        writePackage(productCode);
        writeImports();
        writeComment();
        writeClassSignature(tabName, tableHashValueStr);
        writeClassDataMembers(dimTab);
        writeClassMethods(columns,dimTab); 
        writeClassClosure();
        
        if (createOutputFile)
        {
            javaSrcFile.createFoldersForFile();
            javaSrcFile.createWithData(javaSrcText);

            // Clearing the buffer after the write makes the method return "" in this case, so the
            // text is then found only in the file.
            javaSrcText = "";
        }

        return javaSrcText;
    }
    
    /**
     * Emits two static final strings into the generated class: an Oracle insert-select guarded by
     * the hash column, and a plain Mssql INSERT ... VALUES.
     */
    protected void writeClassDataMembers (Table table)
    {
        String tableName = table.getName();
        ArrayList<Column> columns = table.getColumns();

        // DML insert instance.
        writeLine("\tprivate static final String m_OracleInsertText = \"INSERT INTO " + tableName + " (\"+");

        // The shortcut's received-timestamp column comes first in both statements, so it takes
        // parameter 1; the generated setParameters never sets index 1, because it starts at 2.
        writeLine("\t\t\t\"" + tableNameShortcut + "_RECIEVED_TIMESTAMP" + ", \" +");

        for (Column col : columns)
        {
            // Columns ending in _RECIEVED_TIMESTAMP are skipped here because the leading entry
            // above already names the timestamp column.
            if (!col.getName().endsWith("_RECIEVED_TIMESTAMP") && col.shouldLoadToPw())
            {
                writeLine("\t\t\t\"" + col.getName() + ", \" +");
            }
        }
        
        // This is called right after the last column entry, so the comma replaced is that entry's
        // trailing one, which closes the column list.
        replaceLastCommaWith(")");

        // The select list of prepared statement arguments.
        String selectList = "";

        // Each loaded column adds a placeholder, timestamp columns included. For example, loaded
        // S_RECIEVED_TIMESTAMP, A and S_HASH give " ?, ?, ?", which matches the three names in the
        // insert list.
        for (Column col : columns)
        {
            if(col.shouldLoadToPw())
            {
                selectList += " ?,";
            }
        }

        // This needs at least one loaded column; with none, selectList is empty and substring(0,
        // -1) throws StringIndexOutOfBoundsException.
        selectList = selectList.substring(0, selectList.length() - 1);
        
        // The insert takes its values from a SELECT of bound parameters over the target table.
        // With WHERE on the hash and HAVING COUNT(*) = 0, the aggregate gives one row when no
        // stored row has that hash and no row otherwise, so a duplicate hash inserts nothing.
        writeLine("\t\"SELECT " + selectList + " \" + ");
        writeLine("\t\"FROM " + tableName + " \" +");
        writeLine("\t\"WHERE " + tableNameShortcut + "_HASH = ? \" +");
        writeLine("\t\"HAVING COUNT(*) = 0 \" ;");
        
        writeLine();
        
        
        
        // The Mssql statement has no duplicate check and no hash placeholder, which is why
        // setParameters binds the hash only on Oracle.
        writeLine("\tprivate static final String m_MssqlInsertText = \"INSERT INTO " + tableName + " (\"+");

        writeLine("\t\t\t\"" + tableNameShortcut + "_RECIEVED_TIMESTAMP" + ", \" +");

        // The buffer starts with one "?" for the leading timestamp column and adds one per listed
        // column, e.g. two listed columns give "?, ?, ?".
        StringBuffer questionMarks = new StringBuffer("?");
        for (Column col : columns)
        {
            if (!col.getName().endsWith("_RECIEVED_TIMESTAMP") && col.shouldLoadToPw())
            {
                questionMarks.append(", ?");
                writeLine("\t\t\t\"" + col.getName() + ", \" +");
            }
        }
        
        replaceLastCommaWith(")");
        writeLine("\t\t\t\"VALUES (" + questionMarks + ")\";");  
    
        writeLine();
        
    }

    /**
     * The generated code uses PreparedStatement, Types, HashMap, Table, StsLoaderPW and
     * PsDateFormat through these wildcard imports, so removing one breaks compilation of every
     * generated class.
     */
    protected void writeImports ()
    {
        writeLine("import java.sql.*;");
        writeLine("import java.util.*;");
        writeLine();
        writeLine("import com.sydalia.shared.dbms.nrt.loader.*;");
        writeLine("import com.sydalia.shared.ddml.tables.*;");
        writeLine("import com.sydalia.shared.util.string.*;");
        writeLine();
    }
    
    /**
     * Emits the generated class's overrides: the constant answers for a dimension table (no
     * additional DMLs, no temporary table, no snapshot tables, no summary), the run-time choice of
     * insert text, and the per-column parameter binding built from columns.
     */
    protected void writeClassPublicMethods (ArrayList<Column> columns,Table stsTab)
    {
        /* public String[] getAdditionalDMLsTexts(long sliceStartTime); */
        writeLine();
        writeLine("\t@Override");
        writeLine("\tpublic String[] getAdditionalDMLsTexts(long sliceStartTime)");
        writeLine("\t{");
        writeLine("\t\treturn null;");
        writeLine("\t}");
        writeLine();

        /* public String getSqlInsertStatementText(long sliceStartTime); */
        writeLine("\t@Override");
        writeLine("\tpublic String getSqlInsertStatementText(long sliceStartTime)");
        writeLine("\t{");
        // The dialect is checked on each call in the generated code, so one generated class serves
        // both DBMS types.
        writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
        writeLine("\t\t{");
        writeLine("\t\t\treturn m_OracleInsertText;");
        writeLine("\t\t}");
        writeLine();
        writeLine("\t\treturn m_MssqlInsertText;");
        writeLine("\t}");
        writeLine();

        /* public String getTableType(); */
        writeLine("\t@Override");
        writeLine("\tpublic String getTableType()");
        writeLine("\t{");
        writeLine("\t\treturn Table.TYPE_DIMENSION;");
        writeLine("\t}");
        writeLine();
        
        /* public String getCreateTemporaryTableText(); */
        writeLine("\t@Override");
        writeLine("\tpublic String getCreateTemporaryTableText()");
        writeLine("\t{");
        writeLine("\t\treturn null;");
        writeLine("\t}");
        writeLine();
        
        /* public HashMap<String, String> getSnapshotTables(); */
        writeLine("\t@Override");
        writeLine("\tpublic HashMap<String, String> getSnapshotTables()");
        writeLine("\t{");
        // The generated method returns a new empty map on every call rather than null.
        writeLine("\t\treturn new HashMap<String, String>();");
        writeLine("\t}");
        writeLine();
        
        /* public boolean hasSummary(); */
        writeLine("\t@Override");
        writeLine("\tpublic boolean hasSummary()");
        writeLine("\t{");
        writeLine("\t\treturn false;");
        writeLine("\t}");
        writeLine();
        
        
        /* public void setParameters(PreparedStatement ps, String[] values); */
        writeLine("\t@Override");
        writeLine("\tpublic void setParameters(PreparedStatement ps, String[] values) throws Exception");
        writeLine("\t{");

        // Binding starts at index 2 because index 1 is the leading timestamp placeholder.
        // values[i] is read for the i-th column that is both loaded and not a RECIEVED_TIMESTAMP
        // column, in column order.
        int psIndex = 2;
        int valuesIndex = 0;
        int hashColumnIndex = 0;

        for (Column col : columns)
        {
            String colName = col.getName();

            // The index is captured before valuesIndex advances, so it equals the hash column's
            // position in values, and it stays 0 if no column is named <shortcut>_HASH. For
            // example, with A then S_HASH, A takes values[0] and S_HASH gets hashColumnIndex 1.
            if (colName.equals(tableNameShortcut + "_HASH"))
            {
                hashColumnIndex = valuesIndex;
            }
            
            if (!colName.endsWith("RECIEVED_TIMESTAMP") && col.shouldLoadToPw())
            {
                String colDataType = col.getDataType();
                Integer colDataLength = col.getDataLength();
                boolean colIsNullable = col.isNullable();
                String colIsTruncated = col.getTruncated();

                writeLine("\t\t/* " + colName + " */");
                
                if (colDataType.equals("INTEGER") || colDataType.equals("NUMBER"))
                {
                    // Length 0 to 9 binds as int, 10 to 19 as long, and any other length, null
                    // included, as double.
                    if (null != colDataLength && colDataLength >= 0 && colDataLength <= 9)
                    {
                        // A nullable column gets a null check that binds SQL NULL as NUMERIC. A
                        // non-nullable column is parsed directly, so a null value there makes
                        // Integer.parseInt throw NumberFormatException when the generated code
                        // runs.
                        if (colIsNullable)
                        {
                            writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                            writeLine("\t\t{");
                            writeLine("\t\t\tps.setInt(" + psIndex + ", Integer.parseInt(values[" + valuesIndex + "]));");
                            writeLine("\t\t}");
                            writeLine("\t\telse");
                            writeLine("\t\t{");
                            writeLine("\t\t\tps.setNull(" + psIndex + " , Types.NUMERIC);");
                            writeLine("\t\t}");
                        }
                        else
                        {
                            writeLine("\t\tps.setInt(" + psIndex + ", Integer.parseInt(values[" + valuesIndex + "]));");
                        }
                    }
                    else if (null != colDataLength && colDataLength > 9 && colDataLength <= 19)
                    {
                        if (colIsNullable)
                        {
                            writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                            writeLine("\t\t{");
                            writeLine("\t\t\tps.setLong(" + psIndex + ", Long.parseLong(values[" + valuesIndex + "]));");
                            writeLine("\t\t}");
                            writeLine("\t\telse");
                            writeLine("\t\t{");
                            writeLine("\t\t\tps.setNull(" + psIndex + " , Types.NUMERIC);");
                            writeLine("\t\t}");
                        }
                        else
                        {
                            writeLine("\t\tps.setLong(" + psIndex + ", Long.parseLong(values[" + valuesIndex + "]));");
                        }

                    }
                    else
                    {
                        // This branch also covers a null, negative or over-19 length.
                        if (colIsNullable)
                        {
                            writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                            writeLine("\t\t{");
                            writeLine("\t\t\tps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
                            writeLine("\t\t}");
                            writeLine("\t\telse");
                            writeLine("\t\t{");
                            writeLine("\t\t\tps.setNull(" + psIndex + " , Types.DOUBLE);");
                            writeLine("\t\t}");
                        }
                        else
                        {
                            writeLine("\t\tps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
                        }
                    }
                    writeLine();
                }
                /********************* FLOAT/DECIMAL *************************/
                else if (colDataType.equals("FLOAT") || colDataType.equals("DECIMAL"))
                {
                    if (colIsNullable)
                    {
                        writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull(" + psIndex + " , Types.DOUBLE);");
                        writeLine("\t\t}");
                    }
                    else
                    {
                        writeLine("\t\tps.setDouble(" + psIndex + ", Double.parseDouble(values[" + valuesIndex + "]));");
                    }
                    writeLine();
                }
                else if (colDataType.equals("CHAR") || colDataType.equals("VARCHAR"))
                {
                    if (colIsNullable)
                    {
                        writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                        writeLine("\t\t{");
                        // With no truncation marker, the value is bound whole. Otherwise the limit
                        // is colDataLength / 3 in integer division, e.g. a length of 32 gives 10.
                        // A null length with a marker set throws NullPointerException here, at
                        // generation time, on unboxing.
                        if (null == colIsTruncated)
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
                        }
                        else if (colIsTruncated.equals("prefix"))
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + (colDataLength / 3) + " ? values[" + valuesIndex + "].substring(values[" + valuesIndex + "].length() - " + (colDataLength / 3) + ") : values[" + valuesIndex + "]); ");
                        }
                        else
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + (colDataLength / 3) + " ? values[" + valuesIndex + "].substring(0, " + (colDataLength / 3) + ") : values[" + valuesIndex + "]); ");
                        }
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull(" + psIndex + " , Types.VARCHAR);");
                        writeLine("\t\t}");
                    }
                    else
                    {
                        // This non-nullable branch emits the same three forms as the nullable one,
                        // minus the null check.
                        if (null == colIsTruncated)
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
                        }
                        else if (colIsTruncated.equals("prefix"))
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + (colDataLength / 3) + " ? values[" + valuesIndex + "].substring(values[" + valuesIndex + "].length() - " + (colDataLength / 3) + ") : values[" + valuesIndex + "]); ");
                        }
                        else
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "].length() > " + (colDataLength / 3) + " ? values[" + valuesIndex + "].substring(0, " + (colDataLength / 3) + ") : values[" + valuesIndex + "]); ");
                        }
                    }
                    writeLine();
                }
                else if (colDataType.equals("NVARCHAR"))
                {
                    if (colIsNullable)
                    {
                        writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                        writeLine("\t\t{");
                        // NVARCHAR passes the full declared length, not divided, to
                        // StsLoaderPW.truncate, and skips truncation only when no length is
                        // declared.
                        if (null == colDataLength)
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
                        }
                        else
                        {
                            writeLine("\t\t\tps.setString(" + psIndex + ", StsLoaderPW.truncate(values[" + valuesIndex + "], " + colDataLength + "));");
                        }
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull(" + psIndex + " , Types.VARCHAR);");
                        writeLine("\t\t}");
                    }
                    else
                    {
                        if (null == colDataLength)
                        {
                            writeLine("\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
                        }
                        else
                        {
                            writeLine("\t\tps.setString(" + psIndex + ", StsLoaderPW.truncate(values[" + valuesIndex + "], " + colDataLength + "));");
                        }
                    }

                    writeLine();
                }
                else if (colDataType.equals("TIMESTAMP"))
                {
                    /* TIMESTAMP */
                    if (colIsNullable)
                    {
                        writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                        writeLine("\t\t{");
                        // The timestamp text is converted by PsDateFormat.parse in the generated
                        // code, so its expected format is whatever that parser accepts.
                        writeLine("\t\t\tps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values[" + valuesIndex + "]));");
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull(" + psIndex + " , Types.TIMESTAMP);");
                        writeLine("\t\t}");
                    }
                    else
                    {
                        writeLine("\t\tps.setTimestamp(" + psIndex + ", PsDateFormat.parse(values[" + valuesIndex + "]));");
                    }
                    writeLine();
                }
                else if (colDataType.equals("BOOLEAN"))
                {
                    /* BOOLEAN */

                    if (colIsNullable)
                    {
                        writeLine("\t\tif(values[" + valuesIndex + "] != null)");
                        writeLine("\t\t{");
                        // A boolean is bound as its string form; only SQL NULL uses Types.BOOLEAN.
                        writeLine("\t\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]); ");
                        writeLine("\t\t}");
                        writeLine("\t\telse");
                        writeLine("\t\t{");
                        writeLine("\t\t\tps.setNull(" + psIndex + " , Types.BOOLEAN);");
                        writeLine("\t\t}");
                    }
                    else
                    {
                        writeLine("\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]);");
                    }
                    writeLine();
                }
                else
                {
                    // Any other data type is bound as a string, with no null branch whatever its
                    // nullability.
                    writeLine("\t\tps.setString(" + psIndex + ", values[" + valuesIndex + "]);");
                    writeLine();
                }

                // Both counters advance only for bound columns, keeping psIndex equal to
                // valuesIndex + 2.
                psIndex++;
                valuesIndex++;
            }
        }

        // The hash parameter.

        writeLine("\t\tif (StsLoaderPW.getPwDbmsType().equals(\"oracle\"))");
        writeLine("\t\t{");
        writeLine("\t\t\t/* " + tableNameShortcut + "_HASH */");
        writeLine("\t\t\tps.setLong(" + psIndex + ", Long.parseLong(values[" + hashColumnIndex + "]));");
        writeLine("\t\t}");
        
        writeLine("\t}");
    }
    
}
