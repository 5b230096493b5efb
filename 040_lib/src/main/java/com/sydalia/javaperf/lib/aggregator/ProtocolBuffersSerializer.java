/*
 * Converts GlobalData to and from Protocol Buffers bytes. Incoming data tagged with a listed older
 * version is first upgraded through each converter that follows the sender's entry in
 * versionConverters, then read into GlobalData. Output is built by ProtocolObjectsBuilder and
 * written as one message. Failures are logged and reported as null rather than thrown.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.aggregator.protocol.GlobalDataProtos;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ProtocolBuffersSerializer extends GlobalDataSerializer {
    private static final Trace trace = Trace.getInstance(ProtocolBuffersSerializer.class);
    /**
     * Order matters: the last entry's version is treated as current, and toCurrentVersion applies
     * every converter after the sender's entry in array order.
     */
    private static final ProtocolObjectVersion[] versionConverters = {new ProtocolObjectVersion_Test(),
                    new ProtocolObjectVersion_9_5(),
                    new ProtocolObjectVersion_9_6_1()  };

    public GlobalData deserializeData(byte[] bytes, String version) throws IOException {
        // Any Throwable, including parse errors, is logged and turned into a null result, so
        // callers must check for null.
        try {
            GlobalData gd = null;
            GlobalDataProtos.GlobalData gdProto = GlobalDataProtos.GlobalData.parseFrom(bytes);
            // Data already in the last listed version is read without conversion.
            if(!versionConverters[versionConverters.length - 1].getVersion().equals(version)) {
                gdProto = toCurrentVersion(gdProto, version);
            }
            if (gdProto != null) {
                gd = ProtocolObjectsReader.readProtocolObjectGD(gdProto);
            } else {
                gd = null;
            }
            return gd;
        } catch(Throwable t) {
            trace.log(TraceLevel.ERROR, "Error reading global data", t);
            return null;
        }
    }
    public byte[] serializeData(GlobalData data) throws IOException {
        try {
            GlobalDataProtos.GlobalData gdProto = ProtocolObjectsBuilder.buildProtocolObjectGD(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            gdProto.writeTo(out);
            return out.toByteArray(); 
        } catch(Throwable t) {
            trace.log(TraceLevel.ERROR, "Error writing global data", t);
            return null;
        }
    }
    
    /**
     * Example: for version "9.5" the loop matches the second entry and applies only the 9.6.1
     * converter; for the first entry's version both later converters run in order. An unknown
     * version logs an error and returns null, which deserializeData passes on.
     */
    private GlobalDataProtos.GlobalData toCurrentVersion(GlobalDataProtos.GlobalData gd, String version) {
        boolean foundVersion = false;
        GlobalDataProtos.GlobalData.Builder gdBuilder = gd.toBuilder();
        for(ProtocolObjectVersion ver : versionConverters)
        {
             if(!foundVersion && ver.getVersion().equals(version)) {
                foundVersion = true;
             } else if(foundVersion){
                 gdBuilder = ver.fromPreviousVersion(gdBuilder);
             }
        }
        if(!foundVersion) {
            trace.log(TraceLevel.ERROR,"Unknown version for Global data sent from "+ gd.getJvmName() + "(" + version +")");
            return null;
        }
        return gdBuilder.build();
    }
}
