package com.sydalia.insight.shared.stc;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * contains constants used by STC
 */
public class StcConstants
{
    /**
     * Hold constants related to STC.
     * 
     * This class can't be instantiated.
     */
    private StcConstants()
    {
        // Thrown so that even reflective construction fails.
        throw new AssertionError();
    }

    /**
     * if an empty file is written to a DSA, TAC or STS file then the first line should contain "NO DATA".
     */
    public static final String EMPTY_FILE_INDICATOR = "NO DATA";

    /** Color used for aggregated database invocations*/
    public static final String AGGREGATED_DB_INVOCATIONS_COLOR = "~////I3OTHER";

    /** String used in place of null when encoding numbers*/
    public static final String NULL_BASE_64_VALUE = "NUL////////";

    /**The hash value used for a null string */
    public static final long NULL_HASH_VALUE = 3837911307449794559L;

    /** Pattern of the STC file name which includes both prefix and postfix*/
    public static final Pattern STC_FILENAME_PATTERN = Pattern.compile( "([A-Z]{2})_(\\d{4,})_(\\d{10})_(3[0]{1,2})" );

    /** Pattern of the STC file name which includes only prefix*/
    public static final Pattern STC_FILENAME_PREFIX_PATTERN = Pattern.compile( "([A-Z]{2}_\\d{4,}_\\d{10}_3[0]{1,2})" );

    /** Prefix and postfix of the TAC file name, including instance number*/
    public static final Pattern TAC_FILENAME_PATTERN = Pattern.compile( "([A-Z]{2})_(\\d{4,})_(\\d{10})" );

    /** Prefix of typical stc file name*/
    public static final String STC_INSTANCE_FILENAME_PREFIX = "([A-Z]{2})_(";
    /** Postfix of typical stc file name*/
    public static final String STC_INSTANCE_FILENAME_POSTFIX = ")_(\\d{10})_(3[0]{1,2})";

    /** 
     * Patterns of parts of STC file names. Each pattern represents one part of the file name.
     * Note that this list matches the STC_FILENAME_PARTS_NAMES array.
     */
    public static final Pattern[] STC_FILENAME_PARTS_PATTERNS = { Pattern.compile( "([A-Z]{2})" ),
            Pattern.compile( "(\\d{4,})" ), 
            Pattern.compile( "(\\d{10})" ), 
            Pattern.compile( "(3[0]{1,2})" ) };

    /**
     * Names of parts of STC file names.
     * Note that this list matches the STC_FILENAME_PARTS_PATTERNS array.
     */
    public static final String[] STC_FILENAME_PARTS_NAMES = { "Technology", "Instance", "Timeslice", "Css" };
    
    /** 
     * This comparator is used to compare STC files according to their time slices
     */
    public static final Comparator STC_FILE_COMPARATOR_BY_TIMESLICE = new Comparator()
    {
        public int compare(Object first, Object second)
        {
            // Expects names split by underscore with the time slice as the third part; other names
            // throw when parsed or indexed.
            String[] parts = ((File)first).getName().split("_");
            int slice1 = Integer.parseInt(parts[2]);
            parts = ((File)second).getName().split("_");
            int slice2 = Integer.parseInt(parts[2]);

            // Written as explicit comparisons instead of subtraction, which keeps the result sign
            // correct.
            return ((slice1 < slice2) ? -1 : ((slice1 > slice2) ? 1 : 0));
        }        
    };

    
    /** 7 Fields matcher, 1=URL_ID, 2=COLORING, 3=INCOMING_COLORING, 4=START, 5=DELTA, 6=SLA, 7=URL_TEXT */
    public static final Pattern JE_DN_DSA_RECORD_PATTERN = Pattern.compile(
              "^\\s*(?:--.*$|$|"
            + "(?:\\s*((?!@)[^,\\s]*)\\s*,)"
            + "(?:\\s*([^,\\s]*)\\s*,)"
            + "(?:\\s*([^,\\s]*)\\s*,)"
            + "(?:\\s*([^,\\s]*)\\s*,)"
            + "(?:\\s*([^,\\s]*)\\s*,)"
            + "(?:\\s*([^,\\s]*)\\s*,)"
            + "\\s*(?:#~#(.*)$)?"
            + "(?:$|--.*$)"
            + ")");
    
    /** 5 Fields matcher, 1=URL_ID, 2=COLORING, 3=START, 4=DELTA, 5=SLA, 6=URL_TEXT */
    public static final Pattern INVOKED_DSA_RECORD_PATTERN = Pattern.compile(
             "^\\s*(?:--.*$|$|"
           + "(?:\\s*@\\s*\\s*([^,\\s]*)\\s*,)"
           + "(?:\\s*([^,\\s]*)\\s*,)"
           + "(?:\\s*([^,\\s]*)\\s*,)"
           + "(?:\\s*([^,]*)\\s*,)"
           + "(?:\\s*([^,\\s]*)\\s*,)"
           + "\\s*(?:#~#(.*)$)?"
           + "(?:$|--.*$)"
           + ")");



    /** 29 groups matcher of a WW DSA record line */
    public static final Pattern WW_DSA_RECORD_PATTERN = Pattern.compile(
            "(" // Group 1, Start Sec
            + "-?\\d*\\.?\\d*)," // string can have a dot or not
            + "(\\d*\\.?\\d*),"  // Group 2, Ex Time
            + "([A-Z]{2}),"      // Group 3
            + "(S.*),"           // Group 4, Stc Coloring
            + "(-\\d{4,}:.*)"   // Group 5, STC Activity addition            
            + ",(-?\\d*)"        // Group 6, Location Id
            + ",(true|false)"    // Group 7, active (true)
            + ",(true|false)" // group 8, NR activity
            + ",(true|false)" // group 9
            + ",(true|false)" //    group 10, isError
            + ",(true|false)" //    group 11
            + ",(true|false),"    //    group 12
            + "([0-3]{1}),"      //    group 13, AppSla
            + "(\\d*\\.?\\d*),"      // Group 14
            + "(\\d*\\.?\\d*),"      // Group 15
            + "(\\d*\\.?\\d*),"     // Group 16
            + "(\\d*\\.?\\d*),"     // Group 17
            + "(.*),(.*)," // Groups 18-19
            + "(-1|\\d{1}|10)," // Group 20, error ind
            + "(.*),(.*)," // groups 21-22
            + "(\\d*)," // group 23
            + "(Location-id=\\d*, ip=\\d*),(.*?),(.*?),(.*?),(.*?)," // group 24 location; groups 25-28
            + "(.*),"); //Group 29


    /** a table to store the shared text values */
    public static final String SUMMARY_TABLE = "SL_SUMMARY_TABLE";

    /** a column to store the summary data */
    public static final String SUMMARY_COLUMN = "SL_SUMMARY_RECORD";

    /** text entities lookup table name */
    public static final String STS_ENTITY_LOOKUP_TABLE_NAME = "PW_TPNT_NODE_TEXT";

    /** 
     * Text entities lookup table columns.
     * 
     * Note! the order of names in this array must match the order in the database
     */
    public static final String[] STS_ENTITY_LOOKUP_TABLE_COLUMNS = { "TPNT_HASH", "TPNT_ORIG_NAME", "TPNT_LABEL",
            "TPNT_TYPE" };

    /** browser lookup table name */
    public static final String STS_ENTITY_LOOKUP_BROWSER_TABLE_NAME = "PW_TPBT_BROWSER_TYPE";

    /** 
     * Browser lookup table columns.
     * 
     * Note! the order of names in this array must match the order in the database
     */
    public static final String[] STS_ENTITY_LOOKUP_BROWSER_TABLE_COLUMNS = { "TPBT_HASH", "TPBT_NAME" };

    /** user lookup table name */
    public static final String STS_ENTITY_LOOKUP_USER_TABLE_NAME = "PW_TPAU_APPLICATION_USER";

    /** 
     * User lookup table columns
     * 
     * Note! the order of names in this array must match the order in the database.
     */
    public static final String[] STS_ENTITY_LOOKUP_USER_TABLE_COLUMNS = { "TPAU_HASH", "TPAU_NAME" };

    /** platform lookup table name */
    public static final String STS_ENTITY_LOOKUP_PLATFORM_TABLE_NAME = "PW_TPPL_PLATFORM";

    /** 
     * platform name lookup table columns
     * 
     * Note! the order of names in this array must match the order in the database.
     */
    public static final String[] STS_ENTITY_LOOKUP_PLATFORM_TABLE_COLUMNS = { "TPPL_HASH", "TPPL_NAME" };

    /** This is the default value for URL length */
    public static final int DEFAULT_MAX_URL_LENGTH = 1024;

    /** This is the default value for parameters length */
    public static final int DEFAULT_MAX_PARAMETERS_LENGTH = 1024;
    
    public static final String ALERTS_ID_NOT_RESPONDING = "5555";
    
}
