package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.plugin.xml.HandlerRef;
import com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig;
import com.sydalia.javaperf.util.Utilities;

import java.util.Enumeration;

/**
 * Default trace/log implementation, typically associated with
 * a method or class, which is responsible for formatting and logging
 * trace.
 *
 **/
public class FormattedTrace extends AbstractTrace {

    /**
     * Construct this trace with the specified subsystem. The
     * parent is retrived to initialize the trace levels associated with
     * this trace.
     **/
    public FormattedTrace(FormattedTraceManager formattedTraceManager, FormattedTrace parent,
                          String subsystem) {
        super(formattedTraceManager, parent, subsystem);
    }

    /**
     * Obtain a reference to the trace manager that created this point
     **/
    public FormattedTraceManager getFormattedTraceManager() {
        return (FormattedTraceManager)traceManager;
    }

    /**
     * Return the handler reference
     **/
    public HandlerReference getHandlerReference() {
        return handlerReference;
    }

    /**
     * Get the formatter reference
     **/
    public FormatterReference getFormatterReference() {
        return formatterReference;
    }

    /**
     * For internal use only, this is called whenever the configuration for this trace changes.
     **/
    protected void configurationChanged(TraceConfiguration configuration,
                                        SubsystemConfig subsystemConfig) {

        // The state is rebuilt from scratch each time: ERROR level and no handler, then whatever
        // the parent has, then whatever this subsystem's config sets.
        this.subsystemConfig = subsystemConfig;

        level = TraceLevel.ERROR;

        handlerReference = null;
        formatterReference = null;

        // copy down logging characteristics from closest parent
        if (parent != null) {
            level = parent.getTraceLevel();

            if (parent instanceof FormattedTrace) {
                // Taking the handler from the parent lets a subsystem with no handler refs of its
                // own log through its parent's handlers.
                handlerReference = ( (FormattedTrace)parent).getHandlerReference();
                formatterReference = ( (FormattedTrace)parent).getFormatterReference();
            }
        }

        // now, derive from the configuration
        if ( (configuration != null) &&
            (subsystemConfig != null)) {

            // level
            String traceLevel = Utilities.trim(subsystemConfig.getLevel());
            if (traceLevel != null) {
                // A level name present in the config replaces the one taken from the parent, unless
                // findByName does not recognise it.
                TraceLevel configuredLevel = TraceLevel.findByName(traceLevel);
                if (configuredLevel != null) {
                    level = configuredLevel;
                }
            }

            // handlers
            CompositeHandler ch = null;
            HandlerReference href;

            for (Enumeration handlerRefEnum = subsystemConfig.enumerateHandlerRef();
                 handlerRefEnum.hasMoreElements(); ) {
                HandlerRef handlerRef = (HandlerRef)handlerRefEnum.nextElement();

                if (handlerRef == null) {
                    continue;
                }

                href = getFormattedTraceManager().createHandlerReference(handlerRef);
                if (href == null) {
                    continue;
                }

                if (ch == null) {
                    ch = new CompositeHandler("");
                }

                ch.addHandlerReference(href);
            }

            // Handler refs that are listed replace the parent's handler instead of being added to
            // it, and the new reference keeps the formatter taken from the parent.
            if (ch != null) {
                handlerReference = new HandlerReference(null, // no extended characteristic
                    ch, formatterReference, null // no extended characteristic
                    );
            }
        }

        // Listeners are notified only after all fields are updated, so they see the finished
        // state.
        fireTraceChanged();
    }

    /**
     * Returns if the specified trace level is enabled
     **/
    public boolean isTraceLevelEnabled(TraceLevel traceLevel) {
        // A trace with no handler reports every level as disabled, so callers can skip building
        // the message.
        if (handlerReference == null) {
            return (false);
        }

        TraceLevel effectiveTraceLevel = traceLevel;
        if (effectiveTraceLevel == null){
            effectiveTraceLevel = TraceLevel.SYSTEM;
        }

        if (level != null && effectiveTraceLevel.severity <= level.severity) {
            return(true);
        }
        return(false);
    }

    /**
     * Returns if the specified trace level is enabled. By default
     * this will return the same as calling <code>isTraceLevelEnabled(traceLevel)</code>.
     * This method allows the implementor to enable trace per requestor.
     **/
    public boolean isTraceLevelEnabled(TraceLevel traceLevel, Object requestor) {
            // The requestor is ignored, so this gives the same answer as the one-argument form.
            if (handlerReference == null){
                return(false);
            }

            TraceLevel effectiveTraceLevel = traceLevel;
            if (effectiveTraceLevel == null){
                effectiveTraceLevel =TraceLevel.SYSTEM;
            }
            if (level!=null  && effectiveTraceLevel.severity<=level.severity){
                return (true);
            }

            return(false);
        }

/**
 * Format the message and write it to the system.
 **/
public void log(TraceLevel traceLevel,Object requestor,String message,Throwable cause,Object [] parameters){
    if (handlerReference==null){
        return;
    }
    TraceLevel effectiveTraceLevel = traceLevel;
    if (effectiveTraceLevel==null){
        effectiveTraceLevel=TraceLevel.SYSTEM;
    }
    if (level!=null&&effectiveTraceLevel.severity>level.severity){
        return;
    }
    long time=System.currentTimeMillis();
// instruct the handler to dispatch log
// we have to check the latent handler
    LatentHandler latentHandler=LatentHandler.getCurrent();
    if (latentHandler!=null){
        try {
            latentHandler.log(time,traceLevel,this,requestor,message,parameters,cause,handlerReference,formatterReference);
        }catch(Throwable t){
            TraceTrace.log(TraceLevel.ERROR,this,"unexpected",t);
        }
    }else{
        try {
            handlerReference.log(time,traceLevel,this,requestor,message,parameters,cause,formatterReference);
        }catch(Throwable t){
            TraceTrace.log(TraceLevel.ERROR,this,"unexpected",t);
        }
    }
}

    private HandlerReference handlerReference;
    private FormatterReference formatterReference;

}
