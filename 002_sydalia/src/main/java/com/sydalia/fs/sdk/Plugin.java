/*
 * Runs one stage of a technology's plug-in procedure, chosen by the single command-line argument,
 * and answers over the output stream with "+OK", with "+SUCCESS" followed by XML, or with "+FAIL"
 * and an error code. main checks the argument and starts a Plugin in a new thread inside a
 * LogThreadGroupExtension group. The constructor first reads the technology code from the shared
 * input stream, then run loads the logger and calls one stage method. The Internal stage fetches
 * the technology's etd XML from the focal registry and renders it through a series of XSL
 * templates into ddml, UDR, resource and velocity files. The input and output streams are static,
 * so replacing them affects every instance.
 */
package com.sydalia.fs.sdk;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class is responsible for implementing the entire logic of the 
 * plugin-in procedures.
 */
public class Plugin implements Runnable { 

    /**
     * Stage names are compared with equals in main and run, so matching is exact and
     * case-sensitive.
     */
    public static final String ACTION_ITEMS_INPUT = "ActionItems";
    
    public static final String UPDATE_INPUT = "Update";
    
    public static final String PUBLISH_INPUT = "Publish";
    
    public static final String INTERNAL_INPUT = "Internal";

    /**
     * Stays null until run loads it, so the stage methods, which all log first, only work when
     * called through run.
     */
    private Logger m_logger = null; 
   
    /**
     * Read once from m_in in the constructor and used to build every file name, path and registry
     * key of the run.
     */
    private String m_techCode;
    
    /**
     * Receives every protocol reply; because it is static, setOutputStream must be called before
     * main or run for a replacement to take effect.
     */
    private static OutputStream m_os = System.out;
    
    /**
     * XSL templates are given as relative paths, and transform compiles each one anew on every
     * use.
     */
    private static final String DDML_TMPL = "products/foresight/bin/etd_ddml.xsl";
    
    private static final String DBMS_DDMLS_TMPL = "products/foresight/bin/etd_dbms_ddmls.xsl";
    
    private static final String TXT_TMPL = "products/foresight/bin/etd_txtResource.xsl";
  
    private static final String UDR_DB_TMPL = "products/foresight/bin/etd_db.xsl";
    
    private static final String UDR_TREE_TMPL = "products/foresight/bin/etd_tree.xsl";
 
    private static final String UDR_TXT_TMPL = "products/foresight/bin/etd_UdrResource.xsl";
    
    private static final String CROSS_APPTIERS_TMPL = "products/foresight/bin/etd_cross_apptier_profile.xsl";
    
    private static final String CROSS_APP_LOAD_BAL_TMPL = "products/foresight/bin/etd_cross_app_load_bal.xsl";

    /**
     * Created in the constructor; transform asks it for a fresh Transformer for each template.
     */
    private TransformerFactory m_transformFactory = null;
    
    private String m_stage;
    
    private static InputStream m_in = System.in;
    
    /**
     * Holds only the most recent serialized etd; a transformation reads its source to the end, so
     * a new one is assigned before every call.
     */
    private StreamSource m_streamSource;
    
    
    /**
     * Plugin constructor. Initial the stage (plug-in procedure type) and the
     * technology code for this current run. Create the template transformer factory.
     * @param stage The current plug-in procedure type.
     * @throws SDKException
     */
    protected Plugin(String stage) throws SDKException {
        
        m_stage = stage;
        // Reads from the static input stream in the calling thread, which is why main replaces a
        // null m_in before constructing.
        m_techCode = Util.retrieveTechCode(m_in);
        m_transformFactory = TransformerFactory.newInstance();
    }
    
    /**
     * Set the input for the plug-in procedure, which is usually System.in.
     * @param is InputStream to receive requests from.
     */
    protected static synchronized void setInputStream(InputStream is) {

        m_in = is;
    }
    
    /**
     * Set the output for the plug-in procedure, which is usually System.out.
     * @param os OutputStream to send responses to.
     */
    protected static synchronized void setOutputStream(OutputStream os) {

        m_os = os;
    }

    /**
     * Transform the etd structure with the given template into the destination file.
     * @param streamSource the etd structure.
     * @param tmpl a template used to translate the etd structur.
     * @param dest full path of the destination file.
     * @throws SDKException in case of failure.
     */
    private void transform(StreamSource streamSource, String tmpl, String dest) throws SDKException{
          
        try {
            Transformer transformer =
                m_transformFactory.newTransformer(new StreamSource(tmpl));          
            // The destination stream is opened before the transformation starts, so an unwritable
            // or missing path surfaces as FileNotFoundException.
            transformer.transform(streamSource, new StreamResult(new FileOutputStream(dest)));
        }
        catch (FileNotFoundException e) {
            // The destination could not be opened for writing; its path goes in the message
            // parameters.
            throw new SDKException("2510237", null, new String[]{dest}, null, e);
        }
        catch(TransformerFactoryConfigurationError e){
            // Factory and transformation errors share one code carrying the technology code and
            // stage, the same code run logs for any failed run.
            throw new SDKException("2510242", null, new String[]{m_techCode, m_stage}, null, e);
        }
        catch(TransformerException e){
            throw new SDKException("2510242", null, new String[]{m_techCode, m_stage}, null, e);
        }  
        
    }

    /**
     * Plug-in procedure at the internal stage.
     * @throws SDKException in case of failure.
     */
    private void internal() throws SDKException {
        
        // REG_DIR is the registry key sent in the get request; etd only names the file in the
        // PssInternalException error.
        String REG_DIR = Util.pluginRegDir(m_techCode);
        String etd = Util.pluginEtdFile(m_techCode);
        String publishDir = Util.techPublishDir(m_techCode);
        Element etdNew;
        m_logger.fine("Starting internal stage for " + m_techCode);
        
        try{
            // if publish folder doesn't exist, create one.
            Util.mkdir(publishDir);
            RegistryRequestBuilder rrb = new RegistryRequestBuilder();
            rrb.addGet(1, REG_DIR);           
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            // retrieve the xml tag from the focal.
            RegistryElement registryElement = (RegistryElement)rh.getResponse();
            // The reply nests under get, then an element named after the technology code, then
            // etd; generateResources later reads the sibling children of that same technology
            // element.
            Element etdElement = registryElement.getChild("get").getChild(m_techCode).getChild("etd");
            // Working on a clone leaves the registry reply unchanged, which matters because
            // generateResources clones etdElement again and must see it without added content.
            etdNew = (Element)etdElement.clone();
            etdNew.detach();
            
            // create a ddml file.
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));
            // Each output needs its own StreamSource because one transformation reads the
            // StringReader to the end; the same etd text is reserialized for each of the six
            // templates applied here.
            transform(m_streamSource,DDML_TMPL,Util.publishedFileName(Util.ddmlFileName(m_techCode), m_techCode));
            m_logger.finer("ddml file created for " + m_techCode);
            
            // create a ddml control file.
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));
            transform(m_streamSource,DBMS_DDMLS_TMPL,Util.publishedFileName(Util.ddmlControlFileName(m_techCode), m_techCode));
            m_logger.finer("ddml control file created for " + m_techCode);
  
            // UDR's db file.
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));
            // UDR db and tree files go under fixed report directories and are named only by the
            // technology code, not placed in the publish directory.
            transform(m_streamSource,UDR_DB_TMPL,"products/foresight/etc/reports/udr/dbDef/" + Util.udrDbFileName(m_techCode));
            m_logger.finer("UDR db file created for " + m_techCode);
  
            // UDR's tree file
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));
            transform(m_streamSource,UDR_TREE_TMPL,"products/foresight/etc/reports/udr/treeDef/" + Util.udrTreeFileName(m_techCode));
            m_logger.finer("UDR tree file created for " + m_techCode);
  
            // Runs two transforms for each titles- resource element, between the UDR files and the
            // velocity files.
            generateResources(registryElement,etdElement);
            
            // cross apptier profile vm file
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));
            transform(m_streamSource,CROSS_APPTIERS_TMPL,"products/foresight/etc/" + Util.caProfileFileName(m_techCode));
            m_logger.finer("Cross Apptier Profile vm file created for " + m_techCode);
            // Appends a parse command for the new file to the shared velocity template; the append
            // is unconditional, so each Internal run adds one more line.
            addParseCommandToVm("products/foresight/etc/sdk-caProfile.vm",Util.caProfileFileName(m_techCode));
            
            // cross apptier load balancing vm file
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));
            transform(m_streamSource,CROSS_APP_LOAD_BAL_TMPL,"products/foresight/etc/" + Util.caLoadBalFileName(m_techCode));
            m_logger.finer("Cross Apptier Load Balancing vm file created for " + m_techCode);
            addParseCommandToVm("products/foresight/etc/sdk-caLoadBalance.vm",Util.caLoadBalFileName(m_techCode));
            
            // send the result to the output.
            m_os.write("+OK".getBytes("UTF-8"));
            // "+OK" is written only after every file is produced; a failure before this point
            // leaves run to write "+FAIL" instead.
            m_os.flush();
        }
        catch (IOException e) {
          // An IOException from a write or a directory step maps to the generic stage failure
          // code.
          throw new SDKException("2510242", null, new String[]{m_techCode, m_stage}, null, e);
        }
        catch (PssInternalException e) {
            // A PssInternalException from the registry or Util calls is reported against the etd
            // file path.
            throw new SDKException("2510238", null, new String[]{etd}, null, e);
        }
    }
    
    /**
     * Generates all the resources and UDRs resources found in the etd XML.
     * @param registryElement RegistryElement containing the etd structure.
     * @param etdEl Element containing the etd structure.
     * @throws SDKException
     */
    private void generateResources(RegistryElement registryElement,Element etdEl) throws SDKException {
 
        Element getElem = registryElement.getChild("get");
        Element techCodeElem = getElem.getChild(m_techCode);
        Element resourceElement;
        String localResourceDir;
        String resourceFileName;
        Element etdNew;
        Element resNew;
        
        // Iterates every child of the technology element, including etd itself. Only names
        // matching titles-.* are used, and matches needs the whole name to fit: "titles-en"
        // passes, while "etd" or "my-titles-en" is skipped.
        Iterator<Element> resourceIterator = XmlUtility.getChildren(techCodeElem).listIterator();
        while(resourceIterator.hasNext())
        {
            // A fresh etd copy for each element keeps one resource out of the next output; adding
            // resNew to a shared copy would accumulate all earlier resources.
            etdNew = (Element)etdEl.clone();
            etdNew.detach();
            resourceElement = resourceIterator.next();
            resourceFileName = resourceElement.getName();
            if( !resourceFileName.matches("titles-.*") ) {
                continue;
            }
            resNew =(Element) resourceElement.clone();
            resNew.detach();
            etdNew.addContent(resNew);

            // create a resource file.
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew))); 
            // The output directory comes from the resource element's name, while the file names
            // inside it come from the technology code, so each titles- element yields one pair of
            // files in its own directory.
            localResourceDir = Util.resourceLocalDir(Util.resourceFileName(resourceFileName));
            transform(m_streamSource,TXT_TMPL,localResourceDir + Util.resourceFileName(m_techCode));
            m_logger.finer("resources created for " + m_techCode);
  
            // UDR's resources file.
            m_streamSource = new StreamSource(new StringReader(new XMLOutputter().outputString(etdNew)));    
            transform(m_streamSource,UDR_TXT_TMPL,localResourceDir + Util.udrResourceFileName(m_techCode));
            m_logger.finer("UDR resources created for " + m_techCode);
        }
    }
 
    /**
     * Append a parse command for the given file to the vm template.
     * @param src_file_name Possible values:
     *       products/foresight/etc/sdk-caProfile.vm
     *       products/foresight/etc/sdk-caLoadBalance.vm
     * @param file_name_to_parse the file to add as a parse command in the vm template
     * @throws SDKException in case of failure
     */
    private void addParseCommandToVm(String src_file_name, String file_name_to_parse) throws SDKException {
        
        // Util.vmParseCommand builds the appended text; Plugout's removal later comments out this
        // same text.
        String parseCommand = Util.vmParseCommand(file_name_to_parse);
        FileOutputStream fos = null;
        try {
            // true opens the file in append mode, so existing template content is kept; getBytes
            // uses the platform default charset.
            fos = new FileOutputStream(src_file_name,true);
            fos.write(parseCommand.getBytes());
            fos.write(Util.newLine().getBytes());
            fos.flush();
            fos.close();
            // Nulling the stream after a successful close stops the finally block from closing it
            // again. That block only closes after a failed write, ignoring errors there so that
            // the original IOException is the one reported.
            fos = null;
        } catch (IOException e) {
            throw new SDKException("2510245", null, new String[]{src_file_name}, null, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Plug-in procedure at the publish stage.
     * @throws SDKException in case of failure.
     */
    private void publish() throws SDKException {
        
        m_logger.fine("Starting publish stage for " + m_techCode);
        try {
            // The publish reply is a status line, then XML telling the receiver to copy the two
            // ddml files to the PW server's tables_definition directory and to run the install
            // ddml action.
            m_os.write("+SUCCESS".getBytes("UTF-8"));
            m_os.write(Util.newLine().getBytes("UTF-8"));
            m_os.write("<publish-plug-in>".getBytes("UTF-8"));
            m_os.write("<file-transfer>".getBytes("UTF-8"));
            m_os.write(("< file src=\"" + Util.ddmlFileName(m_techCode) +
                    "\" dest_server=\"PW\" dest=\"products/dbms/files/tables_definition\" />").getBytes("UTF-8"));
            m_os.write(("< file src=\"" + Util.ddmlControlFileName(m_techCode) +
                    "\" dest_server=\"PW\" dest=\"products/dbms/files/tables_definition\" />").getBytes("UTF-8"));
            m_os.write("</file-transfer>".getBytes("UTF-8"));
            m_os.write("<messages>".getBytes("UTF-8"));
            m_os.write("<message action=\"install ddml\" />".getBytes("UTF-8"));
            m_os.write("</messages>".getBytes("UTF-8"));
            m_os.write("</publish-plug-in>".getBytes("UTF-8"));
            m_os.flush();
        }
        catch (IOException e) {
          throw new SDKException("2510242", null, new String[]{m_techCode, m_stage}, null, e);
        } catch (PssInternalException e) 
        {
            // A PssInternalException from the Util name and newline calls is reported against the
            // tables_definition directory.
            throw new SDKException("2510238", null, new String[]{"products/dbms/files/tables_definition"}, null, e);
        }
    }

    /**
     * Plug-in procedure at the update stage.
     * @throws SDKException in case of failure.
     */
    private void update() throws SDKException {
        
        m_logger.fine("Starting update stage for " + m_techCode);
        try {
            // The update stage only acknowledges; it produces no files.
            m_os.write("+OK".getBytes("UTF-8"));
            m_os.flush();
        }
        catch (IOException e) {
            throw new SDKException("2510236", null, null, null, e);
        }
    }

    /**
     * Plug-in procedure at the action items stage.
     * @throws SDKException in case of failure.
     */
    private void actionItems() throws SDKException {
        
        m_logger.fine("Starting action items stage for " + m_techCode);
        try {
            // Each line ends with Util.newLine(); the "=== done ===" line closes the action items
            // list and is sent unconditionally.
            m_os.write(("+28987: Restart Foresight Focal Point" + Util.newLine()).getBytes("UTF-8"));
            m_os.write(("=== done ===" + Util.newLine()).getBytes("UTF-8"));
            m_os.flush();
        }
        catch (IOException e) {
            throw new SDKException("2510236", null, null, null, e);
        }
    }
    
    public void run() {
         
        Thread.currentThread().setName("FS SDK Plugin Procedure");   
        // Loaded here, in the worker thread inside the log thread group, rather than in the
        // constructor.
        m_logger = LogService.loadLogger("com.sydalia.fs.sdk",null,"FS","FP",null,null,false,null);
        boolean succeed = true;
        
        try {
            // main already rejects other values, so the final else only fires when the constructor
            // is given a stage outside the four names.
            if(m_stage.equals(Plugin.INTERNAL_INPUT))
                internal();
            else if(m_stage.equals(Plugin.PUBLISH_INPUT))
                publish();
            else if(m_stage.equals(Plugin.UPDATE_INPUT))
                update();
            else if(m_stage.equals(Plugin.ACTION_ITEMS_INPUT))
                actionItems();
            else 
                throw(new SDKException("2510242", null, new String[]{m_techCode, m_stage}, null, null));
        }
        catch (SDKException e) {
            try {
                // Only SDKException is handled here. It is logged with its code and parameters,
                // then reported as "+FAIL <code>", for example "+FAIL 2510237" when a destination
                // file cannot be opened.
                m_logger.severe(e.getCode(), null, e.getMsgParams(), e);
                m_os.write(("+FAIL " + e.getCode()).getBytes("UTF-8"));
                m_os.flush();
                succeed = false;
            }
            catch (IOException ioe) {}
        }

        if(succeed) {
            // The closing log line uses 2510234 for success and 2510242 for failure, with the
            // technology code and stage as parameters.
            m_logger.info("2510234", null, new String[]{m_techCode, m_stage});
        }
        else {
            m_logger.info("2510242", null, new String[]{m_techCode, m_stage});
        }
        
    }
    
    public static void main(String[] args) throws SDKException, IOException {
               
        // Each argument check writes a "+FAIL" reply and returns without starting a thread.
        if (args == null) {
            m_os.write("+FAIL null arguments".getBytes("UTF-8"));                            
            m_os.flush();
        }
        else if (args.length > 1) {
            m_os.write("+FAIL too many arguments".getBytes("UTF-8"));
            m_os.flush();
        }
        else if (!args[0].equals(Plugin.INTERNAL_INPUT) &&
                !args[0].equals(Plugin.PUBLISH_INPUT) &&
                !args[0].equals(Plugin.UPDATE_INPUT) &&
                !args[0].equals(Plugin.ACTION_ITEMS_INPUT)) {
            m_os.write(("+FAIL invalid argument " + args[0]).getBytes("UTF-8"));
            m_os.flush();
        }
        else {
            // Falls back to System.in only if setInputStream was given null.
            if(m_in == null) {
                setInputStream(System.in);
            }
            
            String productLogFile = "foresight.fp";  
            ThreadGroup pssThreadGroup = 
                new LogThreadGroupExtension(productLogFile,"FS","FP",null,null);
            // The constructor runs here in the main thread, reading the technology code before the
            // worker starts; an SDKException from it propagates out of main.
            new Thread(pssThreadGroup,new Plugin(args[0])).start();            
        }
    }
}
