/*
 * Command-line tool that runs an XSL stylesheet over a metrics-collector.xml file and writes the
 * result as measurements.xml in the same directory. The names of the two parent directories are
 * passed to the stylesheet as the "type" and "version" parameters.
 */
package com.sydalia.javaperf.metrics.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class MeasurementsTransformer extends MetricsTransformer {

    private String xmlFile;
    private String xslFile;
    private File outputFile;
    private String type;
    private String version;    

    public MeasurementsTransformer(String[] args) {    
        // With fewer than two arguments the JVM exits at once, and any extra arguments are
        // ignored.
        if (args.length < 2) {
            System.err.println("Usage: java com.sydalia.javaperf.metrics.tools.MeasurementsTransformer xmlfile xslfile");
            System.exit(1);
        }

        xmlFile = args[0];
        xslFile = args[1];    
    }

    public void transform() throws Exception {        
        
        FileOutputStream out = null;
        InputStreamReader xmlSource = null;
        try {
            xmlSource = new InputStreamReader(new FileInputStream(xmlFile));
            StringWriter output = null;
            // expected layout: xxx/<type>/<version>/metrics-collector.xml
            String path = xmlFile.substring(0,xmlFile.lastIndexOf("metrics-collector.xml"));
            // The version and type must be in params before transform runs, because the base class
            // copies params into the stylesheet at that point.
            extractParams(path);
            outputFile = new File(path, "measurements.xml");

            // The cast holds because the base transform always returns a StringWriter.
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
     * The path arrives with a trailing separator. For "a/weblogic/10.3/" the separator is dropped,
     * giving version "10.3", then "/10.3" is cut off and type becomes "weblogic". Backslash is
     * used as the separator only when the path has no forward slash.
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

        params.put("version",version);
        params.put("type",type);        
    }

    /**
     * Errors are printed rather than rethrown, so main returns normally even when the transform
     * fails.
     */
    public static void main(String[] args) {
        try {
            MeasurementsTransformer trans = new MeasurementsTransformer(args);
            trans.transform();
        }
        catch (Throwable t) {
            System.err.println("Error: " + t.getMessage());
            t.printStackTrace(System.err);
        }        
    }
}
