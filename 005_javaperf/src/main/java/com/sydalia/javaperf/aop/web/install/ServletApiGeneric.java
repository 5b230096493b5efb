/*
 * Adds two web filters to a servlet context through the servlet dynamic registration API. Each
 * filter gets the configured home directory as an init parameter, plus the instance id when it is
 * set. addFilters reads both values once and hands them to addWebFilter for each filter. Filter
 * names already registered on the context are left alone, so a second call on the same context
 * adds nothing.
 */
package com.sydalia.javaperf.aop.web.install;

import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;

public class ServletApiGeneric {
    private static final Trace trace = Trace.getInstance(ServletApiGeneric.class);

    /**
     * Registers two filters mapped to every URL; a null instance id is left out of the init
     * parameters.
     */
    public void addFilters(ServletContext servletContext) throws Exception {

        String i3Root = ConfigurationManager.getInstance().getI3Home();
String iid = getInstanceID();

        addWebFilter(servletContext, "pssFilter","com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebJ2eeFilter", i3Root, iid, false);
        addWebFilter(servletContext, "instrFilter","com.sydalia.ifweb.instrumentation.filters.J2eeInstrFilter", i3Root, iid, true);

    }

    /**
     * A null dispatcher set maps the filter for plain requests. Passing false places this mapping
     * before the filter mappings the application itself declares.
     */
    private void addWebFilter(ServletContext servletContext, String filterName, String className, String i3Root, String iid, boolean matchAfter) throws Exception {
        if(servletContext.getFilterRegistration(filterName) == null) {
            FilterRegistration fr = servletContext.addFilter(filterName, className);
            fr.setInitParameter("PssI3Root", i3Root);
            if (iid != null) {
                fr.setInitParameter("PssInstanceID", iid);
            }
            fr.addMappingForUrlPatterns(null, false, "/*");
        }
    }

    /**
     * An unset and an empty indepth.web.iid property are treated alike: an error is logged and
     * null is returned.
     */
    private String getInstanceID() {
        String str = System.getProperty("indepth.web.iid");
        if(str == null || str.length() == 0) {
            trace.log(TraceLevel.ERROR, "Can't find propery indepth.web.iid");
            return null;
        }
        return str;
    }


}
