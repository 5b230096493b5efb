package com.sydalia.javaperf.integration.tests;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConsts;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Test driver: fetches the instance id, then queries the Insight, Pulse and PWH services through
 * the FocalPoint and prints SUCCESS or FAILED for each.
 */
public class I3Driver {
    private static String DEFAULT_TEMPLATE_PATH = "./products/j2ee/config/verifier/";
    private static String INDB = "pw-data-retrieve";
    //Query template for the HSQL DB... will get the Instance ID of the instance registered for this Indepth installation
    private static String INDB_QUERY_TEMPLATE = "<queries connection-pool=\"hsql\" ><predefined-request file-name=\"in_je_predefined_queries.xml\" id=\"1\" name=\"GetInstanceByTech\" section=\"hsql\" /></queries>";

    //holds the result of the query to HSQL DB
    private String INDB_queryResult = "";

    /**
     * These service names double as keys for currentQuery, which picks the timestamp format.
     */
    protected static String INSIGHT = "je-insight";
    private static String INSIGHT_QUERY_TEMPLATE = "";

    private static final String INSTANCE_HOLDER = "#PUT_INSTANCE_ID#";
    private static final String TIMESTAMP_HOLDER = "#PUT_TIME_STAMP#";

    protected static String PULSE = "je-pulse";
    private static String PULSE_QUERY_TEMPLATE = "";

    private static String PWH = "je-data-load";
    private static String PWH_QUERY_TEMPLATE = "";

    /**
     * 12 hours in milliseconds: 12 * 60 * 60 * 1000 = 43200000.
     */
    private static final long TWELVE_HOURS = 43200000;
    private static String currentQuery = "";
    private static boolean debug = false;

    private static String fp_host = "localhost";
    private static int fp_port = 20702;
    private String instanceID = "1004";
    private static String productCode = null;
    private TimeConverter tc = new TimeConverter();

    public I3Driver() {
        readQueryTemplates();
    }

    /**
     * Usage: Accepts host and port of the FocalPoint
     *    java I3Driver i3fpHostname i3fpPort
     *
     * @param args the command line arguments
     */
    public static void main (String args[]) {
        
        if(args.length != 2){
            usage();
            System.exit(1);
        }
        
        fp_host = args[0];
        // A non-numeric port throws NumberFormatException here.
        fp_port = (new Integer(args[1])).intValue();

        I3Driver i3d = new I3Driver();
        i3d.test();
    }

    /*
     *  This method looks for instance id and Time stamp holders (Uppercase character strings) in the passed template
     *  and replaces the Instance ID holder with the value from the instanceID variable in this class. The Time stamp holder is
     *  replaced by the value returned by a call to getFormattedTimeStamp method. The modified template is returned the calling
     *  function
     */
    private String fillTemplate(String template){
        String mod_template = "";

        int startInstanceIndex = template.indexOf(INSTANCE_HOLDER);
        String part1 = template.substring(0,startInstanceIndex);
        String part2 = template.substring(startInstanceIndex+INSTANCE_HOLDER.length());

        int startTimeStampIndex = part2.indexOf(TIMESTAMP_HOLDER);
        String part2_1 = part2.substring(0,startTimeStampIndex);
        String part2_2 = part2.substring(startTimeStampIndex+TIMESTAMP_HOLDER.length());

        // currentQuery must already be set, since the timestamp format depends on it.
        mod_template = part1 + instanceID + part2_1 + getFormattedTimeStamp(getCurrentGMT()) + part2_2;

        if(debug){
            System.out.println("The modified template is: ");
            System.out.println(mod_template);
        }

        return mod_template;
    }

    /*
     * This method returns the current GMT
     */
    public long getCurrentGMT(){
        return tc.getCurrentGMTInMillis();
    }

    /*
     * This method formats/ manipulates the millisecond domain timestamp as per the need of the service involved. The
     * formatting is currently hardcoded based on the service name
     */
    private String getFormattedTimeStamp(long timestamp){
        // Insight gets a formatted time 12 hours ahead, PWH the formatted current time, Pulse raw
        // milliseconds 12 hours ahead, any other service an empty string.
        if(currentQuery.equalsIgnoreCase(INSIGHT)){
            //add 12 hrs
            return tc.getTimeInStdFormat(Long.toString(timestamp+TWELVE_HOURS));
        }else if(currentQuery.equalsIgnoreCase(PWH)){
            return tc.getTimeInStdFormat(Long.toString(timestamp));
        }else if(currentQuery.equalsIgnoreCase(PULSE)){
            return Long.toString(timestamp + TWELVE_HOURS);
        }else{
            return "";
        }
    }

    /*
     * This method queries the passed service with the specified content
     */
    public void query(String content, String serviceCode){
        try{
            System.out.println("-----------------I3Driver-----------------");
            System.out.println("Querying for " + serviceCode);
            SAXBuilder builder = new SAXBuilder();
            Document queryDocument = builder.build(new ByteArrayInputStream(content.getBytes()));

            ClientData data = new ClientData(queryDocument);

            ClientRequestor requestor = null;
            //the INDB service is queried without the FocalPoint host and port
            if(serviceCode.equals(INDB)){
                productCode = CommunicationConsts.PRODUCTCODE_INFRA;
                requestor = new ClientRequestor(serviceCode);
            }else{
                productCode = CommunicationConsts.PRODUCTCODE_INDEPTH_J2EE;
                requestor = new ClientRequestor(serviceCode, fp_host, fp_port, productCode);
            }

            // The response may carry a parsed document or only a stream; the stream is parsed when
            // getReturnedXml gives nothing or throws.
            ClientData resp = requestor.sendAndReceive(data);
            Document result = null;
            try{
                result = resp.getReturnedXml();
            }catch(Exception e){
            }

            if(null == result){
                builder = new SAXBuilder();
                //the response comes from the network, so external entities are not resolved
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                result = builder.build(resp.getReturnedInputStream());
            }

            String resultStr = new XMLOutputter().outputString(result);
            System.out.println(resultStr);

            //validate the  result to check if a success or fail depending on the services' result
            validate(resultStr, serviceCode);

            System.out.println("----------------------------------");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //Queries HSQL DB service to get the Instance ID registered for the installation
    public void queryINDB(){
        currentQuery = INDB;
        query(INDB_QUERY_TEMPLATE, INDB);
    }

    //Queries Insight service
    public void queryInsight(){
        currentQuery = INSIGHT;
        query(fillTemplate(INSIGHT_QUERY_TEMPLATE), INSIGHT);
    }

    //Queries PWH service
    public void queryPWH(){
        currentQuery = PWH;
        query(fillTemplate(PWH_QUERY_TEMPLATE), PWH);
    }

    //Queries Pulse service
    public void queryPulse(){
        currentQuery = PULSE;
        query(fillTemplate(PULSE_QUERY_TEMPLATE), PULSE);
    }

    //Reads a template file
    protected String readFile(String filepath){
        String content = "";

        try{
            if(debug){
                File file = new File(filepath);
                System.out.println("The complete filepath is: "+ file.getAbsolutePath());
            }

            BufferedReader reader = new BufferedReader(new FileReader(filepath));
            String line = null;

            while((line = reader.readLine()) != null){
                // Lines are joined with no separator, so the templates must not depend on line
                // breaks.
                content = content + line;
            }
            reader.close();
        }catch(IOException ex){
            ex.printStackTrace();
        }

        return content;
    }

    //reads the query templates in memory, which will be used to replace the holders with appropriate values
    protected void readQueryTemplates(){
        PULSE_QUERY_TEMPLATE = readFile(DEFAULT_TEMPLATE_PATH + "template_pulse.xml");
        INSIGHT_QUERY_TEMPLATE = readFile(DEFAULT_TEMPLATE_PATH + "template_insight.xml");
        PWH_QUERY_TEMPLATE = readFile(DEFAULT_TEMPLATE_PATH + "template_pwh.xml");

        if(debug){
            System.out.println("PULSE TEMPLATE IS: ");
            System.out.println(PULSE_QUERY_TEMPLATE);

            System.out.println("INSIGHT TEMPLATE IS: ");
            System.out.println(INSIGHT_QUERY_TEMPLATE);

            System.out.println("PWH TEMPLATE IS: ");
            System.out.println(PWH_QUERY_TEMPLATE);
        }

    }

    //Sets the instance relevant for this installation of Indepth
    private void setInstanceID(){
        // Uses the first INST_ID element; the offset 9 is the length of "<INST_ID>". If the tag is
        // missing or at position 0, the default id "1004" is kept.
        int startIndex = INDB_queryResult.indexOf("<INST_ID>");
        int endIndex = INDB_queryResult.indexOf("</INST_ID>");

        if(startIndex > 0 && endIndex > 0){
            instanceID = INDB_queryResult.substring(startIndex+9, endIndex);
        }

        System.out.println("Instance ID against which the test being run is: " + instanceID);
    }

    /**
     * The INDB query must run first: validate stores its result and setInstanceID reads it before
     * the other templates are filled.
     */
    private void test(){
        queryINDB();
        setInstanceID();
        queryInsight();
        queryPulse();
        queryPWH();
    }
    
    private static void usage(){
        System.out.println("\nUsage: java I3Driver i3fpHostname i3fpPort");
    }
    
    private void validate(String result, String serviceCode){
        if(serviceCode.equalsIgnoreCase(PULSE) || serviceCode.equalsIgnoreCase(INSIGHT)){
            // Both markers must appear after position 0; a match at the very start counts as
            // failure.
            if(result.indexOf("No Data") > 0 && result.indexOf("No Error") > 0){
                System.out.println("SUCCESS");
            }else{
                System.out.println("FAILED");
            }
        }else if(serviceCode.equalsIgnoreCase(PWH)){
            if(result.indexOf("<rowsets connection-pool=\"pw\">") > 0){
                System.out.println("SUCCESS");
            }else{
                System.out.println("FAILED");
            }
        }else if(serviceCode.equalsIgnoreCase(INDB)){
            System.out.println(result);
            INDB_queryResult = result;
        }
    }
}
