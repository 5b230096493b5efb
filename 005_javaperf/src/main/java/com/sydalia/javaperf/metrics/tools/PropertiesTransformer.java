/*
 * Command-line tool that runs an XSL stylesheet over a measurements.xml file and writes a
 * properties file into a given output directory. The file name is built from the names of the two
 * directories above the input file.
 */
package com.sydalia.javaperf.metrics.tools;

import com.sydalia.javaperf.util.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class PropertiesTransformer extends MetricsTransformer {

    private String xmlFile;
    private String xslFile;
    private File outputFile;
    private String outputPath;
    private String type;
    private String version;    

    public PropertiesTransformer(String[] args) {    
        // Needs the xml file, the xsl file and the output directory. With fewer arguments the JVM
        // exits at once.
        if (args.length < 3) {
            System.err.println("Usage: java com.sydalia.javaperf.metrics.tools.PropertiesTransformer xmlfile xslfile output-path");
            System.exit(1);
        }

        xmlFile = args[0];
        xslFile = args[1];
        outputPath = args[2];        
    }

    public void transform() throws Exception {        
        FileOutputStream out = null;
        InputStreamReader xmlSource = null;
        try {
            xmlSource = new InputStreamReader(new FileInputStream(xmlFile));
            StringWriter output = null;

            // xxx/latest/metrics/weblogic/10.3/measurements.xml        
            String path = xmlFile.substring(0,xmlFile.lastIndexOf("measurements.xml"));
            extractParams(path);
            // extractParams must run first, because getFileName reads the type and version it
            // sets.
            outputFile = new File(outputPath, getFileName());

            output = (StringWriter) transform(xmlSource, xslFile);        
            out = new FileOutputStream(outputFile);
            out.write(output.toString().getBytes());     
        } finally {
            if (out != null)
                out.close();
            if (xmlSource != null)
                xmlSource.close();
        }        
    }

    /**
     * Type "WebLogic" (after StringUtilities.lower) and version "10.3" give a name such as
     * "weblogic_10.3_metrics.properties".
     */
    private String getFileName() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(StringUtilities.lower(type));
        buffer.append("_");
        buffer.append(version);
        buffer.append("_metrics.properties");

        return buffer.toString();        
    }

    /**
     * Splits the path the same way MeasurementsTransformer does. For "x/metrics/weblogic/10.3/" it
     * gives version "10.3" and type "weblogic". Unlike that class it puts nothing into params, so
     * the stylesheet runs without parameters.
     */
    private void extractParams(String path) {
        String sep = null;
        
        path = path.substring(0,path.length()-1);
        if (path.indexOf("/") != -1) {
            sep = "/";
        } else {
            sep = "\\";
        }

        version = path.substring(path.lastIndexOf(sep)+1,path.length());
        path = path.substring(0,path.length()-(version.length()+1));
        type = path.substring(path.lastIndexOf(sep)+1,path.length());
    }

    /**
     * If the input path lacks "measurements.xml", the substring in transform throws, and the error
     * is printed here.
     */
    public static void main(String[] args) {
        try {
            PropertiesTransformer trans = new PropertiesTransformer(args);
            trans.transform();
        }
        catch (Throwable t) {
            System.err.println("Error: " + t.getMessage());
            t.printStackTrace(System.err);
        }        
    }
}
