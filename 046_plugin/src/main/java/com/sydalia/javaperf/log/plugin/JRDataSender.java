/*
 * Serializes aggregated global data and hands the bytes to the JR collector through a thin
 * producer. It can also write a readable copy to a local cache folder. In SSL mode the send is
 * skipped when the data has no JVM name; in other modes it always sends. Whether files are written
 * is fixed once, at class load, from a bootstrap property. Files go under the j2ee home property's
 * cache/globaldata/<jvm name> folder. After the main payload, a non-empty smartlink string is sent
 * as a second message.
 */
package com.sydalia.javaperf.log.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.GlobalDataSerializer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.SslUtil;
import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinProducer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JRDataSender {
    
    private static final Trace trace = Trace.getInstance(JRDataSender.class); 
    private static final String TRUE = "true";
    private static final String indepthJ2eeHomeProperty = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
    /**
     * Read once when the class loads: any casing of "true" turns file writing on, and the default
     * is "false".
     */
    private static boolean shouldPersistGlobalData = TRUE.equalsIgnoreCase(BootstrapProperties.getInstance().getProperty("indepth.jr.persistDataFiles", "false"));   //$NON-NLS-1$ //$NON-NLS-2$

    public void sendGlobalData(GlobalData data) throws Exception
    {
        // The bytes are built before the mode check, so serialization errors surface even when SSL
        // mode later skips the send.
        byte[] buffer = GlobalDataSerializer.instance().serializeData(data);
       
        if (ConfigManager.isSslMode()) {
            String JVMName = data.jvmName;
            // When this check skips the send, the debug line below and the optional file write
            // still run.
            if (JVMName != null) {   
            	data.setJVMName(JVMName);
                sendDataToJRCollector(buffer);
            }else {
                if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) trace.log(TraceLevel.DEBUG, "JVM Name is null do not send global data (It can be because Infa didn't install instance yet)"); //$NON-NLS-1$
            }
        } else {
            sendDataToJRCollector(buffer);
        }
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))  trace.log(TraceLevel.DEBUG, new StringBuffer().append("Sent data to the JR Collector for JVM: ").append(data.getJVMName()).append(", time slice start time:").append(data.getStartTime()).append(", time slice end time: ").append(data.getEndTime()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        
        // The file is written only after the send returns; an exception from sending propagates
        // first, so no file is written for that data.
        if (shouldPersistGlobalData){
            serializeToFile(data);												   
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) trace.log(TraceLevel.DEBUG, new StringBuffer().append("Written global data file for JVM: ").append(data.getJVMName()).append(", time slice start time:").append(data.getStartTime()).append(", time slice end time: ").append(data .getEndTime()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }	
    }
    
    /*
     * Serialize the global data object and save the data in a local file.
     */
    private void serializeToFile(GlobalData data) {
        try {
            // The pattern gives month, day and four-digit year, an underscore, then 24-hour hours,
            // minutes and seconds.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy_HHmmss"); //$NON-NLS-1$
            
            // The timestamp is treated as seconds and scaled to milliseconds for Date. If the
            // folder lookup returned null, File resolves the name alone, relative to the working
            // directory.
            File serializedFile = new File(getGlobalDataFileDir(data.getJVMName()), new StringBuffer().append(data.getJVMName()).append("_").append(dateFormat.format(new Date(data.getTimeStamp() * 1000L))).append(".xml").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // createNewFile returns false for an existing file, and the stream below truncates it
            // anyway. Two slices for the same JVM and the same second therefore share one file,
            // and the later write wins.
            serializedFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(serializedFile);
            // The file holds data.toString() in the platform default charset, not the serializer
            // bytes that were sent.
            fos.write(data.toString().getBytes());
            fos.flush();
            fos.close();
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
                trace.log(TraceLevel.DEBUG, new StringBuffer().append("Saved serialized global data \n").append(data.toString()).append(" \nto file ").append(serializedFile.getAbsolutePath()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so file writing never breaks sending. The
            // logged name uses the raw seconds value rather than the formatted time, so it can
            // differ from the real file name.
            String fileName = new StringBuffer().append(getGlobalDataFileDir(data.getJVMName())).append(File.separator).append(data.getJVMName()).append("_").append(data.getTimeStamp()).append(".xml ").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            trace.log(TraceLevel.ERROR, new StringBuffer().append("serializeToFile error: ").append(fileName).toString(), t); //$NON-NLS-1$
        }
    }
    
    private File getGlobalDataFileDir(final String jvmName)
    {
        // If the home property is unset, StringBuffer appends the text "null" as the first path
        // part.
        final String globalDataFolderName = new StringBuffer().append(indepthJ2eeHomeProperty).append(File.separator).append("cache").append(File.separator).append("globaldata").toString();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        final String jvmFolderName = new StringBuffer().append(globalDataFolderName).append(File.separator).append(jvmName).toString(); //$NON-NLS-1$

        try {
            File globalDataCacheFolder = new File(globalDataFolderName);
            // mkdir creates one level only, so the shared folder is made before the per-JVM one.
            // Its false result for an existing folder is ignored. The home folder itself is never
            // created here.
            globalDataCacheFolder.mkdir();
            File jvmCacheFolder = new File(jvmFolderName);

            jvmCacheFolder.mkdir();
            return jvmCacheFolder;
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, new StringBuffer().append("Error in getCacheDir \n").append(e.toString()).toString()); //$NON-NLS-1$
            return null;
        }
    }
    
    private void sendDataToJRCollector(byte[] bytesArray) throws Exception {
        // A producer is fetched on every send, keyed by the home and jvm.name bootstrap
        // properties, and given fixed type and version strings.
        InterfaceThinProducer jrProducer = FactoryThin.getProducer("JE", BootstrapProperties.getInstance().getProperty("precise.home"), BootstrapProperties.getInstance().getProperty("jvm.name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        jrProducer.sendData("data-jr", "9.5", bytesArray); //$NON-NLS-1$ //$NON-NLS-2$
        
        // An empty smartlink string means no second message; the result must not be null because
        // length() is called on it.
        String smartlinkString = SslUtil.getSmartlinkData();
        if (smartlinkString.length() > 0) {
            byte[] smartlinkBuffer = smartlinkString.getBytes("UTF-8"); //$NON-NLS-1$
            InterfaceThinProducer smartlinkProducer = FactoryThin.getProducer("JE", BootstrapProperties.getInstance().getProperty("precise.home"), BootstrapProperties.getInstance().getProperty("jvm.name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            smartlinkProducer.sendData("data-smartlink", "9.5", smartlinkBuffer); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
