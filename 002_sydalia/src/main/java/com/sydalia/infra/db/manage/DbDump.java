/*
 * Writes a fixed list of database tables as pipe-separated text, to standard output or to a UTF-8
 * file. Each table is read twice: a first pass with printing off only records the widest value per
 * column, and a second pass prints the padded header and rows with those widths. The fields
 * m_realPrint, m_columnsSizes, m_namesSorted and m_idField carry that state between the passes and
 * are reset per table.
 */
package com.sydalia.infra.db.manage;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class DbDump {
    private static final String                        SEPARATOR                = "|";

    private String                                     m_idField;
    private LinkedList<String>                         m_namesSorted;
    private HashMap<String, Integer>                   m_columnsSizes;
    private boolean                                    m_realPrint;
    private boolean                                    m_isMain;
    private PrintStream                                m_out;
    private boolean                                    m_closeOnExit;
    
    /**
     * Prints to System.out, which dump does not close.
     */
    public DbDump(boolean isMain) {
        m_out = System.out;
        m_isMain = isMain;
        m_closeOnExit = false;
    }

    /**
     * Opens the named file for output; dump closes it when finished, even after a failure.
     */
    public DbDump(boolean isMain, String fileName) throws PssInternalException {
        m_out = new EnhancedFile(fileName).getUtf8PrintStream(false);
        m_closeOnExit = true;
        m_isMain = isMain;
    }

    public void dump() throws PssInternalException {
        try {
            dumpWrapped();
        } finally {
            if (m_closeOnExit) {
                m_out.close();
            }
        }
    }
    
    private void dumpWrapped() throws PssInternalException {
        m_realPrint = true;
        printLine("===> DUMP STARTING");
        
        
        // These tables are dumped only when m_isMain is set, so only under the MN prefix.
        if (m_isMain) {
            dump("INTI_TRANSLATED_ID");
            dump("INFF_INFORMER_FAILURES");
            dump("INDP_DASHBOARD_PROCESSES");
            dump("INPP_APPLICATION_TYPE");
            dump("INAA_APPLICATION_APPTIER");
            dump("INCC_APPLICATION_CONNECTION");
            dump("INCC_APPLICATION_CONNECTION");
            dump("INIR_INSTALL_RECOMMEND");
            dump("INDI_DASHBOARD_IGNORE");
            dump("INSD_SPECIFIC_DEPENDENCY");
        }
        
        dump("INPX_PROXY");
        dump("INSM_SERVER_MACHINE");
        dump("INCE_INSTANCE");
        dump("INLL_INSTALLATION");
        dump("INII_INSTANCE_APPTIER");
        dump("INCL_CLUSTER");
        dump("INCS_CLUSTER_SERVER");
        dump("INTE_TECHNOLOGY");
        dump("INPR_PRODUCT");
        dump("INIT_INSTALLATION_TYPE");
        dump("INPT_PRODUCT_INSTALL_TYPE");
        dump("INEN_ENVIRONMENT");
        dump("INAP_APP_TIER");
        dump("INAC_APP_TIERS_CONNECTION");
        dump("INIC_INST_CONNECTION");
        dump("INVD_SLA_AVL_DEFS");
        dump("INLS_LICENSE_INSTALLATION");
        dump("INID_INSTANCE_DEPENDENCY");
        dump("INLV_LIMIT_VIOLATION");
        dump("INLC_LICENSE");
        dump("INIS_I3_SYSTEM");
        dump("INPE_PERMISSIONS");
        dump("INOP_OPERATIONS");
        dump("INRO_ROLES");
        dump("INRP_ROLES_PERMISSIONS");
        dump("INUS_USERS");
        dump("INUR_USERS_ROLES");
        dump("INAI_ACTION_ITEM");
        dump("INSQ_SEQUENCE");
        dump("INLD_LOCATION_DEFS");
        dump("INLR_LOCATION_RULES");
        dump("INAD_SLA_DEFS");
        dump("INAR_SLA_RULES");
        dump("INGD_GROUPS_DEFS");
        dump("INGR_GROUPS_RULES");
        dump("INVP_INSTALL_VERIFICATION");
        dump("INDR_DOWNTIME_RULES");
        dump("INDC_DOWNTIME_CALENDAR");
        dump("INUI_UPDATE");
        dump("INRU_REQUIRED_UPDATE");
        dump("INUT_UPDATE_ITEM");
        dump("INSY_SYNC_MANAGER");
        // Set again because a table with no rows returns from dumpFullName with printing still
        // off, which would otherwise hide this closing line.
        m_realPrint = true;
        printLine("===> DUMP COMPLETE");
    }
    
    
    /**
     * Builds the full table name from the schema prefix, e.g. INUS_USERS becomes MN_INUS_USERS
     * when m_isMain is set and PS_INUS_USERS otherwise.
     */
    private void dump(String table) throws PssInternalException {
        String prefix;
        if (m_isMain) {
            prefix = "MN";
        } else {
            prefix = "PS";
        }
        table = prefix + "_" + table;
        dumpFullName(table); 
    }

    private void dumpFullName(String table) throws PssInternalException {
        // first pass only measures column widths, second pass prints
        m_realPrint = false;
        m_columnsSizes = new HashMap<String, Integer>();
        m_namesSorted = null;
        m_idField = null;

        boolean hasRows = dumpOrCalculate(table);
        // An empty table gets no second pass, so nothing about it, not even its title, is printed.
        if (!hasRows) {
            return;
        }

        // m_namesSorted and m_idField are kept from the first pass, so the second query is ordered
        // by the ID column and columns come out in the same order.
        m_realPrint = true;
        dumpOrCalculate(table);
    }

    /**
     * Runs select * on the table, hands the first row to printHeader and every row to printRow,
     * and reports whether any row came back; whether this prints or only measures depends on
     * m_realPrint.
     */
    private boolean dumpOrCalculate(String table) throws PssInternalException {
        printLine("\n\n\n===> " + table + "\n");
        boolean first = true;
        String sql = "select * from " + table;
        if (m_idField != null) {
            sql += " order by " + m_idField;
        }
        I3DbFreeQuery query = new I3DbFreeQuery(sql);
        boolean hasRows = false;
        try {
            while (true) {
                Parameters row = query.getNextRow();
                if (row == null) {
                    break;
                }

                if (first) {
                    first = false;
                    printHeader(row);
                }
                printRow(row);
                hasRows = true;
            }
        } finally {
            // Frees the query even when reading or printing throws.
            query.free();
        }
        return hasRows;
    }

    private void printLine(String line) throws PssInternalException {
        if (!m_realPrint) {
            return;
        }
        m_out.print(line + "\n");
    }

    private void printRow(Parameters row) throws PssInternalException {
        StringBuffer line = new StringBuffer();
        for (String name : getSortedNames(row)) {
            String value = row.getParameterValue(name, true);
            // Carriage returns, line feeds and tabs become ~ so each row stays on one output line;
            // the width is measured after this replacement.
            value = new EnhancedString(value).replaceAll("\r", "~");
            value = new EnhancedString(value).replaceAll("\n", "~");
            value = new EnhancedString(value).replaceAll("\t", "~");
            line.append(SEPARATOR + getValuePadded(name, value, true));
            updateColumnSize(name, value);
        }

        line.append(SEPARATOR);
        printLine(line.toString());
    }

    /**
     * Returns "" while measuring; when printing, pads to the measured width with String.format,
     * e.g. width 6 gives "    42" for a right-aligned value and "NAME  " for a left-aligned
     * header.
     */
    private String getValuePadded(String name, String value, boolean rightAlign) throws InfraException {
        if (!m_realPrint) {
            return "";
        }

        Integer requiredLength = m_columnsSizes.get(name);
        if (requiredLength == null) {
            // A column seen in the second pass but not in the first has no width and stops the
            // dump.
            throw new InfraException(null, "column " + name + " not found");
        }

        if (value.length() == requiredLength) {
            return value;
        }
        
        String format = "%";
        if (!rightAlign) {
            format += "-";
        }
        
        format += requiredLength;
        format += "s";
        String result = String.format(format, value);
        
        return result;
    }

    /**
     * Keeps the largest length seen per column, header names included, so a 4-character name over
     * 2-character values gives width 4; does nothing while printing.
     */
    private void updateColumnSize(String name, String value) throws PssInternalException {
        if (m_realPrint) {
            return;
        }
        Integer size = m_columnsSizes.get(name);
        if (size != null) {
            if (size > value.length()) {
                return;
            }
        }
        size = value.length();
        m_columnsSizes.put(name, size);
    }

    private void printHeader(Parameters row) throws PssInternalException {
        StringBuffer line = new StringBuffer();
        for (String name : getSortedNames(row)) {
            line.append(SEPARATOR + getValuePadded(name, name, false));
            updateColumnSize(name, name);
        }
        line.append(SEPARATOR);
        printLine(line.toString());
    }

    /**
     * Computed once per table from the first row seen and reused for every later row and for the
     * second pass.
     */
    private LinkedList<String> getSortedNames(Parameters row) throws PssInternalException {
        if (m_namesSorted != null) {
            return m_namesSorted;
        }

        m_namesSorted = new LinkedList<String>();
        m_namesSorted.addAll(row.getParameters().keySet());
        Collections.sort(m_namesSorted);
        
        //handle ID
        String prefix = m_namesSorted.getFirst().substring(0, 5);
        // The first five characters of the alphabetically first column serve as the column prefix,
        // e.g. INUS_ from INUS_EMAIL, so INUS_ID moves to the front and becomes the sort column;
        // substring throws if that name is shorter than five characters.
        String idField = prefix + "ID";
        if (m_namesSorted.remove(idField)) {
            m_namesSorted.addFirst(idField);
            m_idField = idField;
        }

        //handle meta fields
        moveToEnd(m_namesSorted, prefix, "CREATE_TIME");
        // Because these calls run in this order, the columns end with CREATE_TIME, UPDATE_TIME,
        // DELETED.
        moveToEnd(m_namesSorted, prefix, "UPDATE_TIME");
        moveToEnd(m_namesSorted, prefix, "DELETED");
        return m_namesSorted;
    }

    /**
     * Moves the prefixed column to the end when present and leaves the list unchanged otherwise.
     */
    private void moveToEnd(LinkedList<String> names, String prefix, String name) {
        String field = prefix + name;
        if (names.remove(field)) {
            names.addLast(field);
        }
    }
}
