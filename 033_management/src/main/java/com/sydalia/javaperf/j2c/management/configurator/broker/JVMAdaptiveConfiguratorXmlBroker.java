/*
 * Converts the seven heat-seeker flags of a JVMAdaptiveConfigurator between three forms: an XML
 * string, the HeatSeeker held by a Jvm, and a new JVMAdaptiveConfiguratorImpl. getXml and
 * populateCastorObject read the configurator's boolean getters. createObject copies the HeatSeeker
 * values back into setters of matching names. The string form of createObject only unmarshals the
 * text into a Jvm and hands it to the Jvm form, and no state is kept between calls.
 */
package com.sydalia.javaperf.j2c.management.configurator.broker;

import com.sydalia.javaperf.j2c.management.configurator.JVMAdaptiveConfigurator;
import com.sydalia.javaperf.j2c.management.configurator.impl.JVMAdaptiveConfiguratorImpl;
import com.sydalia.javaperf.xml.objects.HeatSeeker;
import com.sydalia.javaperf.xml.objects.Jvm;

import java.io.StringReader;

public class JVMAdaptiveConfiguratorXmlBroker {

    /**
     * Returns an empty string for a null configurator. Otherwise it returns one heat-seeker
     * element with seven children, each holding true or false from the matching getter, starting
     * with e.g. <conditional-enabled>true</conditional-enabled>.
     */
    public static String getXml(JVMAdaptiveConfigurator admin) {
        String retval = "";

        if(admin != null) {
            retval = new StringBuffer("<heat-seeker>")

                    .append("<conditional-enabled>")
                    .append(admin.isConditionalEnabled())

                    .append("</conditional-enabled>")
                    .append("<survey-enabled>")
                    .append(admin.isSurveyEnabled())

                    .append("</survey-enabled>")
                    .append("<survey-caller-enabled>")
                    .append(admin.isSurveyCallerEnabled())

                    .append("</survey-caller-enabled>")
                    .append("<leakseeker-collections-enabled>")
                    .append(admin.isLeakSeekerCollectionsEnabled())

                    .append("</leakseeker-collections-enabled>")
                    .append("<leakseeker-arrays-enabled>")
                    .append(admin.isLeakSeekerArraysEnabled())

                    .append("</leakseeker-arrays-enabled>")
                    .append("<leakseeker-string-buffers-enabled>")
                    .append(admin.isLeakSeekerStringBuffersEnabled())

                    .append("</leakseeker-string-buffers-enabled>")
                    .append("<leakseeker-objects-enabled>")
                    .append(admin.isLeakSeekerObjectsEnabled())

                    .append("</leakseeker-objects-enabled>")
                    .append("</heat-seeker>")
                    .toString();

        }

        return retval;
    }

    /**
     * Does nothing for a null configurator; jvm is dereferenced without a check, so it must be
     * non-null whenever admin is.
     */
    public static void populateCastorObject(JVMAdaptiveConfigurator admin, Jvm jvm) {
        if(admin != null) {
            // An existing HeatSeeker is updated in place, so anything else it holds is kept; a new
            // one is created and attached to the Jvm only when none is present yet.
            HeatSeeker hs = jvm.getHeatSeeker();
            if(hs == null) {
                hs = new HeatSeeker();
                jvm.setHeatSeeker(hs);
            }

            hs.setSurveyEnabled(admin.isSurveyEnabled());
            hs.setConditionalEnabled(admin.isConditionalEnabled());
            hs.setSurveyCallerEnabled(admin.isSurveyCallerEnabled());
            hs.setLeakseekerCollectionsEnabled(admin.isLeakSeekerCollectionsEnabled());
            hs.setLeakseekerArraysEnabled(admin.isLeakSeekerArraysEnabled());
            hs.setLeakseekerStringBuffersEnabled(admin.isLeakSeekerStringBuffersEnabled());
            hs.setLeakseekerObjectsEnabled(admin.isLeakSeekerObjectsEnabled());

        }
    }

    /**
     * Any error raised while unmarshalling the text reaches the caller as the declared Exception.
     */
    public static JVMAdaptiveConfigurator createObject(String xml) throws Exception {
        return createObject(Jvm.unmarshal(new StringReader(xml)));
    }

    /**
     * Returns null when the Jvm has no HeatSeeker, so callers must check the result; host and port
     * for the new impl come from the Jvm itself.
     */
    public static JVMAdaptiveConfigurator createObject(Jvm jvm) throws Exception {
        JVMAdaptiveConfiguratorImpl impl = null;

        HeatSeeker hs = jvm.getHeatSeeker();
        if(hs != null) {
            impl = new JVMAdaptiveConfiguratorImpl(jvm.getHost(), jvm.getPort());

            impl.setSurveyEnabled(hs.getSurveyEnabled());
            impl.setConditionalEnabled(hs.getConditionalEnabled());
            
            impl.setSurveyCallerEnabled(hs.getSurveyCallerEnabled());
            impl.setLeakSeekerCollectionsEnabled(hs.getLeakseekerCollectionsEnabled());
            impl.setLeakSeekerArraysEnabled(hs.getLeakseekerArraysEnabled());
            impl.setLeakSeekerStringBuffersEnabled(hs.getLeakseekerStringBuffersEnabled());
            impl.setLeakSeekerObjectsEnabled(hs.getLeakseekerObjectsEnabled());
        }

        return impl;
    }
}
