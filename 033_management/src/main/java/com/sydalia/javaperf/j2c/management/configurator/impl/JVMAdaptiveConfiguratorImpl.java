/*
 * Holds seven on/off switches for a JVM's adaptive features and adds no checks of its own. Each
 * flag starts false because the constructor never sets it, and each changes only through its
 * setter. The getType key "adaptive" decides where HostProcessAdminObjectImpl.addConfigurator
 * files this object. Any combination of flags passes validate, and commit passes the whole object
 * to JVMConfiguratorFactory.
 */
package com.sydalia.javaperf.j2c.management.configurator.impl;

import com.sydalia.javaperf.j2c.management.configurator.JVMAdaptiveConfigurator;
import com.sydalia.javaperf.j2c.management.configurator.JVMConfiguratorFactory;
import com.sydalia.javaperf.j2c.management.configurator.ValidationException;

import java.io.File;

public class JVMAdaptiveConfiguratorImpl
    extends ConfiguratorImpl
    implements JVMAdaptiveConfigurator
{
  /**
   * None of these is assigned in the constructor, so every feature is off until its setter is
   * called.
   */
  protected boolean surveyEnabled;
  protected boolean surveyCallerEnabled;
  protected boolean conditionalEnabled;
  protected boolean leakseekerCollectionsEnabled;
  protected boolean leakseekerArraysEnabled;
  protected boolean leakseekerStringBuffersEnabled;
  protected boolean leakseekerObjectsEnabled;
  
    public JVMAdaptiveConfiguratorImpl(String host, String port) 
    {
        super(host, port);
    }

    /**
     * addConfigurator uses this value as the map key, so a second adaptive configurator added to
     * the same host replaces the first one.
     */
    public String getType() 
    {
        return "adaptive";
    }
    
    public boolean isSurveyEnabled()
    {
        return surveyEnabled;
    }

    public void setSurveyEnabled(boolean surveyEnabled)
    {
        this.surveyEnabled = surveyEnabled;
    }

    public boolean isSurveyCallerEnabled()
    {
        return surveyCallerEnabled;
    }

    public void setSurveyCallerEnabled(boolean surveyCallerEnabled)
    {
        this.surveyCallerEnabled = surveyCallerEnabled;
    }

    public boolean isLeakSeekerCollectionsEnabled()
    {
        return leakseekerCollectionsEnabled;
    }

    public boolean isLeakSeekerArraysEnabled()
    {
        return leakseekerArraysEnabled;
    }

    public boolean isLeakSeekerStringBuffersEnabled()
    {
        return leakseekerStringBuffersEnabled;
    }

    public boolean isLeakSeekerObjectsEnabled()
    {
        return leakseekerObjectsEnabled;
    }

    /**
     * Each leak-seeker setter touches only its own flag, so enabling collections leaves arrays,
     * string buffers and objects as they were.
     */
    public void setLeakSeekerCollectionsEnabled(boolean leakseekerEnabled)
    {
        leakseekerCollectionsEnabled = leakseekerEnabled;
    }

    public void setLeakSeekerArraysEnabled(boolean leakseekerEnabled)
    {
        leakseekerArraysEnabled = leakseekerEnabled;
    }

    public void setLeakSeekerStringBuffersEnabled(boolean leakseekerEnabled)
    {
        leakseekerStringBuffersEnabled = leakseekerEnabled;
    }

    public void setLeakSeekerObjectsEnabled(boolean leakseekerEnabled)
    {
        leakseekerObjectsEnabled = leakseekerEnabled;
    }

    public boolean isConditionalEnabled()
    {
        return conditionalEnabled;
    }

    public void setConditionalEnabled(boolean conditionalEnabled)
    {
        this.conditionalEnabled = conditionalEnabled;
    }
    
    /**
     * The body is empty, so this never throws, and the validation pass in
     * HostProcessAdminObjectImpl.commit always lets this type through.
     */
    public void validate()
        throws ValidationException
    {
    }
    
    public void commit(File configDir)
        throws Exception
    {
        // Exceptions from the factory reach the caller; inside HostProcessAdminObjectImpl.commit
        // they stop the loop, so configurators later in the map are not committed.
        JVMConfiguratorFactory.commitAdaptiveConfigurator(configDir, this);
    }

}
