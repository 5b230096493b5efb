/*
 * Loads a JVM's trim settings from an XML file named after its JVM id in a given directory, and
 * copies the execute flag, prefixes and suffixes into a TACDomainMember. load0 builds the file
 * name and, when the file is found, hands it to parseTacTrimXml, which reads it through
 * getDocument with a Xerces DOM parser and then fills the member through parseTrimValues. When the
 * file is absent, a default template is written instead and the member is returned untouched. The
 * only shared state is the static trace logger.
 */
package com.sydalia.javaperf.tac.config.ext;

import com.sydalia.javaperf.tac.TACException;
import com.sydalia.javaperf.tac.config.TACDomainMember;
import com.sydalia.javaperf.tac.config.TACTrimLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TACTrimLoaderImpl 
    extends com.sydalia.javaperf.tac.config.TACTrimLoader
{
    //- private
    private static Trace trace = Trace.getInstance( TACTrimLoaderImpl.class );
    /**
     * Every setting sits inside an XML comment, so the parsed root has only comment and text
     * children. None of them match a branch in parseTrimValues, so a freshly written default
     * changes nothing.
     */
    private static final String DEFAILT_XML="<tac_trim>\n" +
            "<!--\n" +
            "\t<execute>yes</execute>\n" +
            "\t<prefix>\n" +
           "\t\t<pre>/removeThisPrefix</pre>\n" +
            "\t</prefix>\n" +
            "\t<suffix>\n" +
                "\t\t<suf>.removeThisSuffix</suf>\n" +
           "\t</suffix>\n" +
            "-->\n" +
            "</tac_trim>";

    //- Constructors
    protected TACTrimLoaderImpl(){
        //instances are created through getInstance().
    }

    /**
    *  This will get the instance via static method
    */
    public static TACTrimLoader getInstance() {
        // Each call returns a fresh instance, because the class keeps no per-instance state.
        return new TACTrimLoaderImpl();
    }

    /**
     * Reads the execute flag and the prefix and suffix values from the
     * trim document into the domain member.
     */
    public static void parseTrimValues(Document doc, TACDomainMember dm)
        throws Exception{

        // Both arguments are required, and the null check runs before any trace or parse work.
        if(doc==null || dm==null){
            trace.log(TraceLevel.VERBOSE, "Invalid parameter passed ot parseTrimVluaes.");
            throw new TACException("Invalid parameter passed to parseTrimValues.  Parameters cannot be null");
        }

        try{
            trace.log(TraceLevel.VERBOSE, "parseTrimValues");
            NodeList nl=null;
            // The root element must be the document's first child, and only its direct children
            // are examined.
            nl=doc.getFirstChild().getChildNodes();
            int n=nl.getLength();

            Node node = null;
            String name="";
            trace.log(TraceLevel.VERBOSE, "     Parsing "+n+" Trim nodes.");

            // Whitespace between tags arrives as text nodes named "#text", which fall through
            // every branch.
            for(int i=0; i<n; i++){
                node = nl.item(i);
                name=node.getNodeName();
                //check to see if we are enabled
                if( name.equals("execute")){
                    //<execute>yes/no</execute> decides whether trimming is enabled.
                    if(node.getFirstChild()!=null){
                        // The match is exact, so "Yes" or " yes " leaves trimming off. Nothing
                        // here ever sets it to false, so a missing tag or "no" keeps whatever
                        // value dm already had.
                        if(node.getFirstChild().getNodeValue().equals("yes")){
                            //we are enabled 
                            dm.setTrimEnabled(true);
                            trace.log(TraceLevel.VERBOSE, " TAC_Trim has been enabled"); 
                        }
                    }
                //parse the prefixes
                }else if(name.equals("prefix")){
                    //<prefix> <pre>value...</pre> </prefix>
                    NodeList prenl = node.getChildNodes();
                    // Only direct <pre> children count, and non-element nodes are skipped by the
                    // name test.
                    int t = prenl.getLength();
                            
                    //Each non-empty <pre> tag is handed to the domain member.
                    for(int x=0; x<t; x++){
                        Node prefix = prenl.item(x);
                        if(prefix.getNodeName().equals("pre")){
                            if(prefix.getFirstChild()!=null){
                                // Each non-empty <pre> makes one call, in document order. For
                                // example, <pre>/app</pre><pre>/x</pre> gives
                                // setTrimPrefix("/app") and then setTrimPrefix("/x"). An empty
                                // <pre/> has no first child and is skipped.
                                dm.setTrimPrefix(prefix.getFirstChild().getNodeValue());
                                trace.log(TraceLevel.VERBOSE, "Adding to the prefix list: "+ prefix.getFirstChild().getNodeValue());
                            }
                        }
                    }
                //parse the suffixes
                }else if(name.equals("suffix")){
                    //<suffix> <suf>value...</suf> </suffix>
                    NodeList sufnl=node.getChildNodes();
                    // Mirrors the prefix branch for direct <suf> children of <suffix>.
                    int t = sufnl.getLength();

                    //Each non-empty <suf> tag is handed to the domain member.
                    for(int x=0; x<t; x++){
                        Node suffix = sufnl.item(x);
                        if(suffix.getNodeName().equals("suf")){
                            if(suffix.getFirstChild()!=null){
                                // Values go to dm as they are found, so a failure later in the
                                // loop leaves the earlier values already set.
                                dm.setTrimSuffix(suffix.getFirstChild().getNodeValue());
                                trace.log(TraceLevel.VERBOSE, "Adding to the Suffix list: "+ suffix.getFirstChild().getNodeValue());
                            }
                        }
                    }
                }
            }
            trace.log(TraceLevel.VERBOSE, "Completed parsing identifier types!");
        }catch(Exception e){
            // The original exception is rethrown unchanged, and parseTacTrimXml wraps it in a
            // TACException.
            trace.log(TraceLevel.ERROR, "Failed to parse identifier types.",e);
            throw e;
        }
    }

    /**
     * This function is called to return the document object.  This object
     * represents the entire XML stream
     *
     * @param xmlfile The XML file to parse.
     */
    private static Document getDocument(File xmlfile)
        throws Exception{
        Document doc=null;
        InputStream is=null;
        try{
            trace.log(TraceLevel.VERBOSE, "Getting  document...");
            DOMParser parser = new DOMParser();
            //no DOCTYPE, so no external entities get resolved
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The stream is opened here and closed in the finally block, whether or not parsing
            // succeeds.
            is= new FileInputStream(xmlfile);;
            trace.log(TraceLevel.VERBOSE, "xmlfile..."+ xmlfile);
            InputSource source=new InputSource(is);
            parser.parse(source);
            doc = parser.getDocument();
            if(doc==null){
                trace.log(TraceLevel.VERBOSE, "doc is null.");
            }else{
                trace.log(TraceLevel.VERBOSE, "doc is not null.");
            }
        }catch(Exception e){
            trace.log(TraceLevel.ERROR, "Failed to obtain root node.", e);
            throw e;
        }catch(Throwable t){
            trace.log(TraceLevel.ERROR, "Throwable: Failed to obtain root node.", t);
        }finally{
            try{
                // If the FileInputStream constructor threw, is is still null here. The resulting
                // NullPointerException is absorbed by the empty catch.
                is.close();
            }catch(Exception ee){

            }
        }
        return doc;
    }

    protected TACDomainMember load0(String dir,
        TACDomainMember dm) 
        throws TACException{

        // A null or empty dir raises TACException. Any other dir leads to dm being returned even
        // when loading fails.
        if( dir!=null && dir.length()>0){
            // For example, a JVM id of "node1" gives TAC_Trim_node1.xml.
            String xmlFileName="TAC_Trim_"+dm.getJvmId()+".xml";
            File xmldirFile=new File(dir);
            try{    
                //valid directory
                if(isValid(xmldirFile)){
                    //try to load tac_trim file.
                    File xmlfile= new File(xmldirFile, xmlFileName);
                    if(isValid(xmlfile)){
                        parseTacTrimXml(xmlfile, dm);
                    }else{
                        trace.log(TraceLevel.VERBOSE, "Missing "+xmlFileName+" file. trying to create a default one.");
                        // The default file is only written here, not parsed. Its contents matter
                        // from a later load onward, and this call returns dm unchanged.
                        createDefaultTrimeFile(xmldirFile, xmlFileName);
                    }
                }else{
                    trace.log(TraceLevel.VERBOSE, "Missing "+dir+" direcroty. trying to create it.");
                    //try to create directory
                    createDefaultTrimeFile(xmldirFile, xmlFileName);
                }
            }catch(Exception ex){
                // Load failures are logged and swallowed, so callers receive dm with any values
                // set before the failure.
                trace.log(TraceLevel.ERROR, "Failed to load "+xmlFileName+" configuration.", ex);
            }
            //the dm should have everything in it.
            return dm;
        }else{
            trace.log(TraceLevel.VERBOSE, "Invalid TAC configurartion directory");
            throw new TACException("Invalid TAC configuration directory: ("+dir+") Cannot be null/empty.");
        }
  
    }

    /**
     *  This function will prepare everything and hand off the TAC XML file
     * for parsing.
     * 1) check arguments
     * 2) read the xml file into a document
     * 3) parse the trim values into the domain member
     */
    protected void parseTacTrimXml(File xmlfile,
        TACDomainMember tdm)
        throws TACException{
        
        //arg check
        if(tdm==null){
            trace.log(TraceLevel.VERBOSE, "The TACDomainMemeber parameter was null");
            // The member is checked before the file is opened. A null xmlfile is not checked here;
            // it fails inside getDocument.
            throw new TACException("The TACDomainMember parameter was null. Cannot proceed.");
        }
        trace.log(TraceLevel.VERBOSE, "In parseTacTrimXml");

        try{
            Document doc = getDocument(xmlfile); 

            parseTrimValues( doc, tdm);
        }catch(Exception ex){
            trace.log(TraceLevel.ERROR, "An unknown exception ");
            // Only the message of the underlying exception is kept, not the exception as a cause.
            throw new TACException("An unknown exception has occured while parsing the TAC XML: "+ ex.getMessage());
        }
    }

    private void createDefaultTrimeFile(File tacdir, String xmlFileName){
        try{
            // The result of mkdir is ignored, and an existing directory is fine.
            tacdir.mkdir();
            File xmlfile=new File(tacdir, xmlFileName);
            // FileWriter replaces any file with this name and uses the platform default encoding.
            // An IOException from opening, writing or closing is logged, not thrown.
            FileWriter fw= new FileWriter(xmlfile);
            fw.write(DEFAILT_XML);
            fw.flush();
            fw.close();
            trace.log(TraceLevel.VERBOSE, "successfully created "+xmlfile.getAbsolutePath());
        }catch(IOException ioe){
            trace.log(TraceLevel.ERROR, "Failed to create a default "+xmlFileName +" File.", ioe);
        }
    }
}
