/*
 * Registers one PreciseSmartlinkPortableInterceptor instance with the ORB as both its client and
 * its server request interceptor during post_init; pre_init does nothing.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

public class PreciseSmartlinkORBInitializer extends LocalObject implements ORBInitializer {
    private static final Trace trace = Trace.getInstance(PreciseSmartlinkORBInitializer.class);
    
    public PreciseSmartlinkORBInitializer() {
    }

    public void pre_init(ORBInitInfo info) {
    }

    public void post_init(ORBInitInfo info) {
        trace.log(TraceLevel.DEBUG, "PreciseSmartlinkORBInitializer started");
        // Any failure while creating or registering the interceptor is traced and swallowed, so
        // ORB startup goes on without it; if only the server registration fails, the client
        // registration stays in place.
        try {
	        PreciseSmartlinkPortableInterceptor interceptor = new PreciseSmartlinkPortableInterceptor();
            info.add_client_request_interceptor(interceptor);
            trace.log(TraceLevel.DEBUG, "registered client interceptor successfuly");
            info.add_server_request_interceptor(interceptor);
            trace.log(TraceLevel.DEBUG, "registered server interceptor successfuly");
        } catch (Throwable e1) {
            trace.log(TraceLevel.DEBUG, this, "ignored", e1);
        }
        trace.log(TraceLevel.DEBUG, "PreciseSmartlinkORBInitializer ended");
    }
}
