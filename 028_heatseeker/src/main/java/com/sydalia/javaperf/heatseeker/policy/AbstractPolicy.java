/*
 * Base for analysis policies that hold an identifier, a class name and three flags, and run over a
 * collection of class models. execute and min_overhead are fixed entry points that delegate to the
 * abstract evaluate and calc_min_overhead. setup is an empty hook that subclasses may override.
 */
package com.sydalia.javaperf.heatseeker.policy;

import java.io.Writer;
import java.util.Collection;

public abstract class AbstractPolicy implements IPolicy {

    /**
     * Replaces the field defaults, so a new policy is named "Policy 0" and starts enabled, while
     * both other flags stay false.
     */
    public AbstractPolicy() {
        setIdentifier("Policy 0");
        setEnabled(true);
    }

    public void setIdentifier( String id ) {
        _identifier = id;
    }

    public String getIdentifier() {
        return _identifier;
    }


    public void setClassName( String id ) {
        _classname = id;
    }

    public String getClassName() {
        return _classname;
    }


    public void setEnabled( boolean enabled ) {
        _enabled = enabled;
    }


    public boolean getEnabled() {
        return _enabled;
    }

    public void setMinOverheadPolicy( boolean enabled ) {
         _min_overhead_policy = enabled;
    }


    public boolean isMinOverheadPolicy() {
        return _min_overhead_policy;
    }

    public void setRunAtExitPolicy( boolean enabled ) {
         _RunAtExitPolicy = enabled;
    }


    public boolean isRunAtExitPolicy() {
        return _RunAtExitPolicy;
    }

    /**
     * Does nothing by default, so subclasses need no output setup unless they override it.
     */
    public void setup( Collection classModels, Writer out ) throws Exception {
    }

    /**
     * Delegates straight to evaluate, with no check of the enabled flag.
     */
    public void execute( Collection classModels ) throws Exception {
        evaluate( classModels );
    }

    public abstract void evaluate( Collection classModels ) throws Exception;

    /**
     * Delegates straight to calc_min_overhead, with no check of isMinOverheadPolicy.
     */
    public void min_overhead( Collection classModels ) throws Exception {
        calc_min_overhead( classModels );
    }

    public abstract void calc_min_overhead( Collection classModels ) throws Exception;
    
    private String _identifier = "";
    private String _classname = "";
    private boolean _enabled = false;
    private boolean _min_overhead_policy = false;
    private boolean _RunAtExitPolicy = false;
}
