package com.sydalia.fs.sdk;

import com.sydalia.fs.util.FileUtils;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesEnumerator;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class is responsible for implementing the entire logic of the 
 * plugout procedure.
 * It deletes the files (ddml, ddml control, resources, udr resources,
 * db, tree) created by Plugin.
 */
public class Plugout implements Runnable {
   
    private static final String ACTION_ITEMS_INPUT = "ActionItems";
    
    private static final String UPDATE_INPUT = "Update";
    
    private static final String PUBLISH_INPUT = "Publish";
    
    private static final String INTERNAL_INPUT = "Internal";
    
    private String m_techCode;
    
    private static OutputStream m_os = System.out;

    private Logger m_logger;
    
    private String m_stage;
    
    private static InputStream m_in = System.in;

    
    /**
     * Plugout constructor. Initial the stage (plug-out procedure type) and the
     * technology code for this current run.
     * @param stage The current plug-out procedure type.
     * @throws SDKException
     */
    protected Plugout(String stage) throws SDKException {
        
        m_stage = stage;
        // As in Plugin, the technology code is read from the input stream at construction, so the
        // input must be set first.
        m_techCode = Util.retrieveTechCode(m_in);
    }
    
   
    
    /**
     * Set the input for the plug-out procedure, which is usually System.in.
     * @param is InputStream to receive requests from.
     */
    protected static synchronized void setInputStream(InputStream is) {

        m_in = is;
    }
    
    /**
     * Set the output for the plug-out procedure, which is usually System.out.
     * @param os OutputStream to send responses to.
     */
    protected static synchronized void setOutputStream(OutputStream os) {

        m_os = os;
    }
    
    
    /**
     * Plug-out procedure at the internal stage.
     * @throws SDKException in case of failure.
     */
    private void internal() throws SDKException {
        
        m_logger.fine("Starting internal stage for " + m_techCode);
        try {
            // The published folder is deleted before the files inside it; each path is deleted
            // independently and the first failure stops the remaining deletions.
            Util.deleteFile(Util.techPublishDir(m_techCode));
            Util.deleteFile(Util.publishedFileName(Util.ddmlFileName(m_techCode), m_techCode));
            Util.deleteFile(Util.publishedFileName(Util.ddmlControlFileName(m_techCode), m_techCode));
            Util.deleteFile("products/foresight/etc/reports/udr/dbDef/" + Util.udrDbFileName(m_techCode));
            Util.deleteFile("products/foresight/etc/reports/udr/treeDef/" + Util.udrTreeFileName(m_techCode));
            Util.deleteFile("products/foresight/etc/" + Util.caProfileFileName(m_techCode));
            Util.deleteFile("products/foresight/etc/" + Util.caLoadBalFileName(m_techCode));
            // The parse commands are commented out rather than removed, so the vm templates keep a
            // record of every technology ever plugged in.
            removeParseCommandFromVm("products/foresight/etc/sdk-caProfile.vm",Util.caProfileFileName(m_techCode));
            removeParseCommandFromVm("products/foresight/etc/sdk-caLoadBalance.vm",Util.caLoadBalFileName(m_techCode));
               
          // delete all the files in the language folder tree whose
          // names start with the technology code.
            FilesEnumerator fe = new FilesEnumerator("products/foresight/etc/language");
            // Matches only names that begin with the technology code followed by a hyphen, so a
            // code that is a prefix of another code does not catch its files.
            fe.setSearchPrefix(m_techCode+"-");
            File[] resourcesFiles = fe.filesInTree();
            for (int i=0;i<resourcesFiles.length;i++) {
                Util.deleteFile(resourcesFiles[i].toString());
            }
            m_os.write("+OK".getBytes("UTF-8"));
            m_os.flush();
        }
        catch(SDKException e) {
          throw e;
        }
        catch (IOException e) {
            throw new SDKException("2510243", null, new String[]{m_techCode, m_stage}, null, e);
        } 
        catch (PssInternalException e) {
            throw new SDKException("2510238", null, new String[]{"products/dbms/files/tables_definition"}, null, e);
        }
    }

    /**
     * Plug-out procedure at the publish stage.
     * @throws SDKException in case of failure.
     */
    private void publish() throws SDKException {
        
        m_logger.fine("Starting publish stage for " + m_techCode);
        try {
            m_os.write("+SUCCESS".getBytes("UTF-8"));
            m_os.write(Util.newLine().getBytes("UTF-8"));
            m_os.write("<publish-plug-out>".getBytes("UTF-8"));
            m_os.write("<messages>".getBytes("UTF-8"));
            m_os.write("<message action=\"uninstall ddml\" />".getBytes("UTF-8"));
            m_os.write("</messages>".getBytes("UTF-8"));
            m_os.write("</publish-plug-out>".getBytes("UTF-8"));
            m_os.flush();
        }
        catch (IOException e) {
          throw new SDKException("2510243", null, new String[]{m_techCode, m_stage}, null, e);
        } 
    }

    /**
     * Plug-out procedure at the update stage.
     * @throws SDKException in case of failure.
     */
    private void update() throws SDKException {
        
        m_logger.fine("Starting update stage for " + m_techCode);
        try {
            m_os.write("+OK".getBytes("UTF-8"));
            m_os.flush();
        }
        catch (Exception e) {
            throw new SDKException("2510236", null, null, null, e);
        }
    }

    /**
     * Plug-out procedure at the action items stage. Asks for a restart of
     * the Foresight focal point if its installation is found.
     * @throws SDKException in case of failure.
     */
    private void actionItems() throws SDKException {
        
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        ArrayList<BindVariable> bindVars = new ArrayList<BindVariable>();
        // Bind variables 1 and 2 select the installation with codes FP and FS, checking whether
        // the Foresight focal point is installed.
        bindVars.add(new BindVariable(1,"FP","string"));
        bindVars.add(new BindVariable(2,"FS","string"));
        
        QueriesBuilder qb = new QueriesBuilder("pw", true);
        qb.addPreDefinedRequest("1000", "GetInstallationByInstallationCode",
                null, null,"ps_pw_predefined_queries.xml", null, parameters,bindVars);
       
        m_logger.fine("Starting action items stage for " + m_techCode);
        try {
            ResultSet rs = qb.executeQueryInFocalNoParse();
            // Only whether at least one row exists matters; the row contents are not read.
            if (rs.next()) {
            // the Foresight focal point is installed.
                m_os.write(("+28987: Restart Foresight Focal Point" + Util.newLine()).getBytes("UTF-8"));
            }
            m_os.write(("=== done ===" + Util.newLine()).getBytes("UTF-8"));
            m_os.flush();
        }
        catch (Exception e) {
            throw new SDKException("2510236", null, null, null, e);
        } finally {
            try {
                // The result set is always freed; an error while freeing replaces any exception
                // thrown in the try block.
                qb.freeQueryResultSet();
            } catch (Exception e) {
                throw new SDKException("2510236", null, null, null, e);
            }
        }
    }

    
    
    
    public void run() {
	
        Thread.currentThread().setName("FS SDK Plugout Procedure");    
        m_logger = LogService.loadLogger("com.sydalia.fs.sdk",null ,"FS","FP",null,null,false,null);
        boolean succeed = true;
        
        try {
            if(m_stage.equals(INTERNAL_INPUT))
                internal();
            else if(m_stage.equals(PUBLISH_INPUT))
                publish();
            else if(m_stage.equals(UPDATE_INPUT))
                update();
            else if(m_stage.equals(ACTION_ITEMS_INPUT))
                actionItems();
            else
                throw(new SDKException("2510243", null, new String[]{m_techCode, m_stage}, null, null));
        }
        catch (SDKException e) {
            try {
                m_logger.severe(e.getCode(), null, e.getMsgParams(), e);
                m_os.write(("+FAIL " + e.getCode()).getBytes("UTF-8"));
                m_os.flush();
                succeed = false;
            }
            catch (IOException ioe) {}
        }

        if(succeed) {
            m_logger.info("2510235", null, new String[]{m_techCode, m_stage});
        }
        else {
            m_logger.info("2510243", null, new String[]{m_techCode, m_stage});
        }
	}
    
    
    /**
     * Comment out the parse command of the given file in the vm template.
     * @param src_file_name Possible values:
     *       products/foresight/etc/sdk-caProfile.vm
     *       products/foresight/etc/sdk-caLoadBalance.vm
     * @param file_name_to_remove Parse command of this file will be commented out in the vm template
     * @throws SDKException in case of failure.
     */
    private void removeParseCommandFromVm(String src_file_name, String file_name_to_remove) throws SDKException {
        
        String parseCommand = Util.vmParseCommand(file_name_to_remove);
       
        FileReader fr=null;
        FileOutputStream fos = null;
        String fileContent;
        EnhancedString es;
        try {
            fr = new FileReader(src_file_name);
            fileContent = FileUtils.readFully(fr);
            // Comment out this file's parse command
            es = new EnhancedString(fileContent);
            // Every occurrence of the parse command is prefixed with "#"; an already commented
            // line becomes "##" and stays inert, and a missing command leaves the file unchanged.
            fileContent =es.replaceAll(parseCommand,"#" + parseCommand);
            // The reader is closed before the same file is reopened for writing, which truncates
            // it to the new content.
            fr.close();
            fr=null;
            fos = new FileOutputStream(src_file_name);
            // Rewritten with the platform default charset.
            fos.write(fileContent.getBytes());
            fos.flush();
            fos.close();
            fos = null;
        } 
        catch (IOException e) {
            throw new SDKException("2510246", null, new String[]{src_file_name}, null, e);
        }
        finally {
            try {
                if(fr!=null){
                    fr.close();
                }
                if(fos!=null){
                    fos.close();
                }
            }catch(Exception e){}
        }
        
    }
    
    
    public static void main(String[] args) throws SDKException, IOException {
        
        if (args == null || args.length == 0) {
            m_os.write("+FAIL null arguments".getBytes("UTF-8"));
            m_os.flush();
        }
        else if (args.length > 1) {
            m_os.write("+FAIL too many arguments".getBytes("UTF-8"));
            m_os.flush();
        }
        else if (!args[0].equals(INTERNAL_INPUT) &&
                !args[0].equals(PUBLISH_INPUT) &&
                !args[0].equals(UPDATE_INPUT) &&
                !args[0].equals(ACTION_ITEMS_INPUT)) {
            m_os.write(("+FAIL invalid argument " + args[0]).getBytes("UTF-8"));
            m_os.flush();
        }
        else {
            // Restores System.in if the input was set to null, since the constructor reads from
            // it.
            if(m_in == null)
                setInputStream(System.in);
            
            String productLogFile = "foresight.fp";
            ThreadGroup pssThreadGroup = new LogThreadGroupExtension(productLogFile,"FS","FP",null,null);    
            new Thread(pssThreadGroup,new Plugout(args[0])).start();            
        }
    }
  
}
