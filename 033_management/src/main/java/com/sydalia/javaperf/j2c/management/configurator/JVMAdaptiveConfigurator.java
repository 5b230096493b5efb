/*
 * Declares the on/off switches of a JVM's adaptive settings. JVMConfiguratorFactory fills each
 * switch from an InstrumentationListManagerImpl and writes each back on commit.
 */
package com.sydalia.javaperf.j2c.management.configurator;

/**
 * Interface representing a JVM's adaptive configuration settings.
 * Includes Heatseeker and Conditional Logging.
 */
public interface JVMAdaptiveConfigurator extends Configurator
{
    /**
     * Key under which JVMAdminXmlBroker looks this configurator up with getConfigurator.
     */
    public static final String TYPE = "adaptive";

    /**
     * The factory reads this from isHSEnabled and writes it back through enableHeatSeeker.
     */
    boolean isSurveyEnabled();
    void setSurveyEnabled( boolean isEnabled );

    boolean isSurveyCallerEnabled();
    void setSurveyCallerEnabled( boolean isEnabled );

    boolean isLeakSeekerCollectionsEnabled();
    boolean isLeakSeekerArraysEnabled();
    boolean isLeakSeekerStringBuffersEnabled();
    boolean isLeakSeekerObjectsEnabled();
    void setLeakSeekerCollectionsEnabled( boolean isEnabled );
    void setLeakSeekerArraysEnabled( boolean isEnabled );
    void setLeakSeekerStringBuffersEnabled( boolean isEnabled );
    void setLeakSeekerObjectsEnabled( boolean isEnabled );

    boolean isConditionalEnabled();
    void setConditionalEnabled( boolean isEnabled );
}
