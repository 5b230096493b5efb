/*
 * Lazily creates and caches the survey AdminInterface implementation by loading its class through
 * reflection.
 */
package com.sydalia.javaperf.survey.interfaces;

// Referenced classes of package com.sydalia.javaperf.survey.interfaces:
//      AdminInterface

public class PluginManagerFactory {

    private static AdminInterface pluginManager = null;
    private static final String SURVEY_PLUGIN_MGR_IMPL =
            "com.sydalia.javaperf.survey.plugin.PluginManager";

    // Constructors
    public PluginManagerFactory() {
    }

    // Static Methods
    public static AdminInterface getSurveyPluginManager(boolean forceInstantiate) throws Exception {

        // With forceInstantiate false, this returns whatever is cached, which is null until some
        // call forces creation.
        if (forceInstantiate && pluginManager == null) {

            // The class is loaded through the thread's context class loader without being
            // initialized; newInstance then runs its public no-argument constructor, which does
            // all the setup. This path calls the constructor directly, so it does not fill
            // PluginManager's own singleton field.
            final Class classPluginManager = Class.forName(SURVEY_PLUGIN_MGR_IMPL, false,
                    Thread.currentThread().getContextClassLoader());

            pluginManager = (AdminInterface) classPluginManager.newInstance();
        }

        return pluginManager;
    }
}
