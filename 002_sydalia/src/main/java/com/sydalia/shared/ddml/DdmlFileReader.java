package com.sydalia.shared.ddml;

import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.pres.SyntaxParser;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 	DdmlFileReader reads in an XML file in DDML format and creates Table
 *  objects and related structures.
 */

public class DdmlFileReader {
    public static final String DEFAULT_SAX_DRIVER_CLASS = "org.apache.xerces.parsers.SAXParser";
    private Tables tables;
    private boolean inScript;
    /**
     * This field is static, so every reader shares one DBMS, and each constructor call overwrites
     * it for all instances.
     */
    public static String dbms;
    private boolean usePartition;
    private String version;
    private String delimiter;
    private String indentation;
    private Map<String, String> substitutions;
    private Set<String> keySet;
    private String m_installationType = null;
    
    /**
     * Stands for <code>true</code> when partition specification is enabled
     * in the database adapter.
     */
    public static boolean partitionEnabled = true;
    
    /**
     * Stands for <code>true</code> when partition view specification is
     * enabled in the database adapter.
     */
    public static boolean partitionViewEnabled = true;
    
    private String m_saxDriverClass;

	/**
	 * Creates a new DdmlFileReader object.
	 * @param saxDriverClass Class name that servers as SAX parser's driver.
	 * @param dbmsType Indicates which DBMS we are validating for, 
     *        if a particular one is required. May be null to ignore.
	 * @param usePartitions Indicates if partition specification should be used.
	 * @param installationType Indicates the installation type for which code
     *        should be generated to upgrade objects of the DDML file.
	 * @param dbmsVersion The DBMS version to generate code for.
	 */
	public DdmlFileReader(String saxDriverClass, String dbmsType, 
	                      boolean usePartitions, String installationType, String dbmsVersion) {
		tables = null; 
		inScript = true; // By default commands are generated in scripts
		dbms = dbmsType;
        version = dbmsVersion;
		// Always true here; the usePartitions argument only sets the static partitionEnabled flag.
		usePartition = true;
		delimiter = "\n"; // default
		indentation = "\t"; // default
        m_saxDriverClass = saxDriverClass;
        substitutions = null; 
        // This static flag is shared across all readers, so the last constructed reader decides it
        // for everyone.
        partitionEnabled = usePartitions;
        m_installationType = installationType;
	}
	
	/**
	 * Constructs DdmlFileReader with a map that gives the strings to substitute
	 * in so that the ddml file can be dynamic and/or modular.
	 */
	public DdmlFileReader(String saxDriverClass, 
                          Map<String, String> inputSubstitutions, 
	                      String dbmsType, boolean usePartitions, 
                          String installationType, String dbmsVersion) {
		tables = null; 
		inScript = true; // By default commands are generated in scripts
		dbms = dbmsType;
        version = dbmsVersion;
		usePartition = true;
		delimiter = "\n"; // default
		indentation = "\t"; // default
        m_saxDriverClass = saxDriverClass;
		substitutions = inputSubstitutions;
		// The key set is read here, so inputSubstitutions must not be null. Later changes to the
		// map are reflected through this view.
		keySet = substitutions.keySet();
        partitionEnabled = usePartitions;
        m_installationType = installationType;
	}
	
	/**
	 * read - reads the input XML file (either from fileStream, or from
	 * filePath if fileStream is null) and initializes the Tables structure.
	 * @param filePath The path of the file to be input; its name is also
	 *        used as the origin file name.
	 * @param fileStream The stream of the file to be input. May be null.
	 * @param out The display mechanism for the reader to use for any
	 *        status messages (such as invalid attributes).
	 */
	public void read(String filePath, InputStream fileStream, 
					  PrintStream out)
			throws IOException, JDOMException {
		if (fileStream == null) {
			// filePath is needed even when a stream is given, because it also supplies the origin
			// file name.
			fileStream = new FileInputStream(filePath);
        }
        // We don't use full file path for log file name.
        String fileName = new EnhancedFile(filePath).getFileWithoutFolder();
		if (substitutions == null) {
			// Without a substitution map the file is parsed as is. Otherwise it is parsed from the
			// substituted text, and the map is passed on to Tables.
			Document doc = createBuilder().build(fileStream);
			tables = new Tables(doc, out, dbms, version);
		} else {
			Document doc = createBuilder().build
				(getSubstituted(fileStream));
			tables = new Tables(doc, out, substitutions, dbms, version);
		}
		// Sets the origin file name for generating log in that name.
		tables.setOriginFilename(fileName);
	}

	/**
	 * Creates a SAX builder that doesn't resolve external entities.
	 */
	private SAXBuilder createBuilder() {
		// External general and parameter entities are turned off, so the parser does not fetch
		// entity content from outside the file.
		SAXBuilder builder = new SAXBuilder(m_saxDriverClass);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}
    
    /**
     * Prints the DBMS-specific DDL of the read tables, or whether the
     * DDML file is valid when no DBMS and version are given.
     */ 
	public void read(PrintStream out) throws IOException {
		// One of the read overloads that takes a file path or stream must run first, or tables is
		// still null here.
		if (tables.isValid()) {
             // DDL is produced only when both a DBMS and a version are known; otherwise the file
             // is only reported as valid.
             if (dbms != null && version != null) {
                 String statements = tables.getDBMSSpecificDDL(dbms, version,
                                                               usePartition, 
                                                               delimiter,
                                                               indentation, 
                                                               inScript,
                                                               m_installationType);
                 try {
                     SyntaxParser parser = new SyntaxParser();
                     statements = parser.substitutePresCommands(statements, dbms, version);
                 } catch (Exception e) {
                     e.printStackTrace();
                     // Any failure during command substitution is rethrown as an IOException, so
                     // callers deal with a single checked type.
                     throw new IOException(e.toString());
                 }
                 out.println(statements);
               
             }
             else {
                  out.println("DDML file is valid.");
             }
         }
         else {
             out.println("DDML file is invalid.");
         }	
	}
	
	/**
	 * getSubstituted - reads the file at inputStream, replacing each
	 * key in the substitutions map that occurs enclosed in %% %% with
	 * the replacement value.  If any of the keys occur in the line but have
	 * no non-empty value in the substitutions map, that line is not sent out.
	 */
	private Reader getSubstituted(InputStream in)
		throws IOException {
		StringBuffer sb = new StringBuffer();
		String line;
		boolean useLine = true;
		boolean finishedSubst = false;
		String sub = null;
		int index = 0;
		
		// The stream is decoded with the platform default charset, and lines are joined again with
		// "\n".
		InputStreamReader reader = new InputStreamReader(in);
		BufferedReader buffered = new BufferedReader(reader);
		
		while ((line = buffered.readLine()) != null) {
			finishedSubst = false;
			useLine = true;
			// After each replacement the key scan starts over, so one line can take several keys
			// and keys that appear in inserted values. For example, with DB mapped to "prod", "x
			// %%DB%% y" becomes "x prod y".
			while (!finishedSubst) {
				finishedSubst = true;
				Iterator<String> keyIter = keySet.iterator();
				while (keyIter.hasNext()) {
					String lookFor = keyIter.next();
					String lookForStr = "%%" + lookFor + "%%";
					if ((index = line.indexOf(lookForStr)) != -1) {
						sub = substitutions.get(lookFor);
						// A key with a null or empty value drops the whole line from the output,
						// not just the placeholder.
						if (sub == null || sub.equals("")) {
							useLine = false;
							finishedSubst = true;
							break; // from this loop
						} else {
							finishedSubst = false;
							String replaceWith =
								substitutions.get(lookFor);
							line = line.substring(0, index) + replaceWith +
								line.substring(index + lookForStr.length());
							break; // from this loop
						}
					}
				}
			}
			
			if (useLine) {
				sb.append(line + "\n");
			}
		}
		return new StringReader (sb.toString());
	}
    
	/** 
	 * main - Allow command-line parameters: the XML file to be input,
	 * whether the output will be in a script or not, the dbms to validate
	 * for, and optionally the version, delimiter and indentation.
	 */
	public static void main (String[] args) {
		// log to stdout by default
		PrintStream out = System.out;

		if (args.length < 1) {
            out.println("Usage: java com.sydalia.pw.xml.DdmlFileReader " 
                + "ddml-file [{script|noscript}] [{Oracle|UDB|MSSQL}] "
                + "[ver=n.n...] [delim=ddd] [indent=iii]");
			return;
		}
		
		String filename = args[0];
		String saxDriverClass = "org.apache.xerces.parsers.SAXParser";
		String dbmsType = null;
		int argNumber = 0;
	    
        DdmlFileReader reader = null;  
        
        // Set the DBMS before instantiating reader.
        for (argNumber = 1; argNumber < args.length; argNumber++) {
            if (args[argNumber].equalsIgnoreCase("oracle")) {
                dbmsType = "oracle";
            } else if (args[argNumber].equalsIgnoreCase("udb")
                       || args[argNumber].equalsIgnoreCase("db2")) {
                dbmsType = "udb";
            } else if (args[argNumber].equalsIgnoreCase("mssql")) {
                dbmsType = "mssql";
            }
        }

        try {
            reader = new DdmlFileReader(saxDriverClass, dbmsType, true, null, null);
            for (argNumber = 1; argNumber < args.length; argNumber++) {
                if (args[argNumber].equalsIgnoreCase("noscript")) {
                    // The second pass sets fields directly. A DBMS argument is harmless here, but
                    // any unknown argument prints the usage and stops without reading the file.
                    reader.inScript = false;
                } else if (args[argNumber].equalsIgnoreCase("script")) {
                    reader.inScript = true;
                } else if (args[argNumber].equalsIgnoreCase("oracle")) {
                    dbms = "oracle";
                } else if (args[argNumber].equalsIgnoreCase("udb")
                           || args[argNumber].equalsIgnoreCase("db2")) {
                    dbms = "udb";
                } else if (args[argNumber].equalsIgnoreCase("mssql")) {
                    dbms = "mssql";
                } else if (args[argNumber].startsWith("ver=")) {
                    reader.version = args[argNumber].substring(4);
                } else if (args[argNumber].startsWith("delim=")) {
                    reader.delimiter = args[argNumber].substring(6);
                } else if (args[argNumber].startsWith("indent=")) {
                    reader.indentation = args[argNumber].substring(7);
                } else {
                    out.println("Invalid argument: " + args[argNumber]);
                    out.println("Usage: java com.sydalia.pw.xml.DdmlFileReader " 
                                + "ddml-file [{script|noscript}] [{Oracle|UDB|MSSQL}] "
                                + "[ver=n.n...] [delim=ddd] [indent=iii]");
                    return;
    			}
    		}
            
			reader.read(filename, null, System.out);
			reader.read(out);
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Returns Tables object.
     */
    public Tables getTables() {
        return tables;
    }
}
