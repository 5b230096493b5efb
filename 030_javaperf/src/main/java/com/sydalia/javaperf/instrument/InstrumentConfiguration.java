/*
 * Builds one instrumenter configuration from Castor-unmarshalled XML files, caches it, and merges
 * files pairwise through the combine overloads. A list file, named by a system property and found
 * in the configuration directory, names the configuration files. Each file is read and its client
 * type is pushed down to nested entries. The list and configuration files it references are folded
 * in first, and then its own settings are layered over the accumulated result. In the merge,
 * list-like parts are concatenated. Logger, survey, leakseeker and exceptionseeker settings come
 * from the first argument when it sets them; the synchronized, conditional and invocation-type
 * merges let the second argument win. A static initializer creates the single instance and
 * re-reads the list file name whenever the system configuration changes.
 */
package com.sydalia.javaperf.instrument;

import com.sydalia.javaperf.instrument.conf.AllCallsFromMethod;
import com.sydalia.javaperf.instrument.conf.AllCallsToMethod;
import com.sydalia.javaperf.instrument.conf.Application;
import com.sydalia.javaperf.instrument.conf.ApplicationExceptionseekerFilter;
import com.sydalia.javaperf.instrument.conf.ApplicationLeakseekerFilter;
import com.sydalia.javaperf.instrument.conf.ApplicationSurveyFilter;
import com.sydalia.javaperf.instrument.conf.BootstrapSurveyFilter;
import com.sydalia.javaperf.instrument.conf.CalleeSideConfig;
import com.sydalia.javaperf.instrument.conf.CallerSideConfig;
import com.sydalia.javaperf.instrument.conf.CallsFromMethodToMethod;
import com.sydalia.javaperf.instrument.conf.CaptureMethod;
import com.sydalia.javaperf.instrument.conf.ClassInstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.ConditionalConfig;
import com.sydalia.javaperf.instrument.conf.Constructor;
import com.sydalia.javaperf.instrument.conf.ContainerExceptionseekerFilter;
import com.sydalia.javaperf.instrument.conf.ContainerLeakseekerFilter;
import com.sydalia.javaperf.instrument.conf.ContainerSurveyFilter;
import com.sydalia.javaperf.instrument.conf.CorrelatedSurveyFilter;
import com.sydalia.javaperf.instrument.conf.CorrelatingSurveyFilter;
import com.sydalia.javaperf.instrument.conf.CustomConfig;
import com.sydalia.javaperf.instrument.conf.DatabaseConfig;
import com.sydalia.javaperf.instrument.conf.DisableConfig;
import com.sydalia.javaperf.instrument.conf.EjbConfig;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerConfig;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerExcludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIfClass;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIfExtends;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIfImplements;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIfPackage;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerIncludeFilter;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRule;
import com.sydalia.javaperf.instrument.conf.ExceptionseekerRules;
import com.sydalia.javaperf.instrument.conf.GlobalExceptionseekerFilter;
import com.sydalia.javaperf.instrument.conf.GlobalLeakseekerFilter;
import com.sydalia.javaperf.instrument.conf.GlobalSurveyFilter;
import com.sydalia.javaperf.instrument.conf.IfClass;
import com.sydalia.javaperf.instrument.conf.IfExtends;
import com.sydalia.javaperf.instrument.conf.IfImplements;
import com.sydalia.javaperf.instrument.conf.IfPackage;
import com.sydalia.javaperf.instrument.conf.IgnoreConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfigList;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.InvocationTypeConfig;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.JdbcConfig;
import com.sydalia.javaperf.instrument.conf.JdbcUrlMapping;
import com.sydalia.javaperf.instrument.conf.LeakseekerConfig;
import com.sydalia.javaperf.instrument.conf.LeakseekerExcludeFilter;
import com.sydalia.javaperf.instrument.conf.LeakseekerIfClass;
import com.sydalia.javaperf.instrument.conf.LeakseekerIfExtends;
import com.sydalia.javaperf.instrument.conf.LeakseekerIfImplements;
import com.sydalia.javaperf.instrument.conf.LeakseekerIfPackage;
import com.sydalia.javaperf.instrument.conf.LeakseekerIncludeFilter;
import com.sydalia.javaperf.instrument.conf.LeakseekerRule;
import com.sydalia.javaperf.instrument.conf.LeakseekerRules;
import com.sydalia.javaperf.instrument.conf.LoggerConfig;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.PlannerConfig;
import com.sydalia.javaperf.instrument.conf.ServletConfig;
import com.sydalia.javaperf.instrument.conf.SurveyConfig;
import com.sydalia.javaperf.instrument.conf.SurveyExcludeFilter;
import com.sydalia.javaperf.instrument.conf.SurveyIncludeFilter;
import com.sydalia.javaperf.instrument.conf.SurveyRule;
import com.sydalia.javaperf.instrument.conf.SurveyRules;
import com.sydalia.javaperf.instrument.conf.SynchronizedConfig;
import com.sydalia.javaperf.instrument.conf.SystemClassInstrumenterConfig;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.Expander;
import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Maintains the current J2EE instrumenter configuration.
 */
public class InstrumentConfiguration extends Configuration {
    private static final long serialVersionUID = 1L;

    /**
     * The current J2EE instrumenter configuration, read on first access.
     */
    private InstrumenterConfig _instrumenterConfig;

    /**
     * Returns the current J2EE instrumenter configuration.
     */
    public static InstrumentConfiguration getInstance() {
        // The field is final and assigned once in the static initializer at the end of the class,
        // so every caller shares the same object and its cached configuration.
        return instance;
    }

    /**
     * There is only one instance of this class.
     */
    private static final InstrumentConfiguration instance;

    /**
     * Registers the instrumenter configuration directory and the configuration list file as
     * resources.  There is only one instance of this class.
     */
    private InstrumentConfiguration() {
        // This reads defaultConfiguration through getInstrumenterConfigListFile. That works only
        // because the static field is declared, and so initialized, above the static block that
        // runs this constructor. Moving the block above the field would leave the name null here.
        addFileResource(new File(ConfigManager.getConfigInstrumenterDirectoryName()));
        addFileResource(getInstrumenterConfigListFile());
    }

    /**
     * @see com.sydalia.javaperf.util.Configuration#reset()
     */
    public void reset() {
        // Clearing the cache makes the next getInstrumenterConfig call rebuild everything from
        // files. Removing all resources also drops each file that readInstrumenterConfig(String)
        // registered. reset alone leaves nothing registered; reload adds the directory and list
        // file back right after calling it.
        _instrumenterConfig = null;
        removeAllResources();
    }

    /**
     * @see com.sydalia.javaperf.util.Configuration#reload(java.util.Collection)
     */
    protected void reload(Collection resources) {
        // The order matters. reset empties the cache and the resource set first. Then the
        // instrumenter directory and the current list file are added back before the superclass
        // reload runs. Because the list file name is looked up again here, a name changed through
        // the system property since construction is picked up.
        reset();
        addFileResource(new File(ConfigManager.getConfigInstrumenterDirectoryName()));
        addFileResource(getInstrumenterConfigListFile());
        super.reload(resources);
    }

    /**
     * Returns the current instrumenter configuration directory.
     */
    public static File getInstrumenterConfigDir() {
        // Returns the general configuration directory from ConfigManager. This is not the
        // instrumenter directory that the constructor, reload and readInstrumenterConfig(String)
        // use when resolving configuration file names.
        return new File(ConfigManager.getConfigDirectoryName());
    }

    /**
     * Returns the current instrumenter configuration list file.
     */
    public static File getInstrumenterConfigListFile() {
        // defaultConfiguration becomes null only when configurationChanged saw the property set to
        // <disabled>. Callers then get null, and readInstrumenterConfigList(File) turns that into
        // an empty list, so no configuration files are read.
        if (defaultConfiguration == null) {
            return null;
        } else {
            // The list file sits directly in the configuration directory. With no property set,
            // the path is that directory, the platform separator and InstrumenterConfigList.xml.
            return new File(ConfigManager.getConfigDirectoryName() + java.io.File.separator + defaultConfiguration);
        }
    }

    /**
     * Initializes the current J2EE instrumenter configuration.
     */
    public void setInstrumenterConfig(InstrumenterConfig config) {
        // Replaces the cached configuration outright. A later getInstrumenterConfig returns it
        // without reading any file, and a later readInstrumenterConfig(Reader) merges over it.
        _instrumenterConfig = config;
    }

    /**
     * Returns the current J2EE instrumenter configuration.
     */
    public InstrumenterConfig getInstrumenterConfig() {
        // Lazy load. The first call after construction or reset builds the configuration from the
        // list file, and later calls return the same cached object. Edits to the XML files only
        // show up after reset or reload has cleared the cache.
        if (_instrumenterConfig != null) {
            return _instrumenterConfig;
        }
        _instrumenterConfig = readUserDefinedInstrumenterConfig();
        return _instrumenterConfig;
    }

    /**
     * Unmarshals and initializes the current J2EE instrumenter configuration.
     */
    public void readInstrumenterConfig(Reader reader) throws IOException, MarshalException, ValidationException {
        // Client types are normalized right after unmarshalling, so nested entries carry this
        // reader's types before they are mixed with entries from other sources.
        InstrumenterConfig instrumenterConfig = InstrumenterConfig.unmarshal(reader);
        propagateClientType(instrumenterConfig);
        // With nothing cached, the new configuration is taken as it is. In that case a later
        // getInstrumenterConfig never reads the list file, because the cache is no longer null.
        // Otherwise the cached object is passed as the first argument of combine: its logger and
        // its set survey flags win over the new ones, and its java classes come first.
        if (_instrumenterConfig == null) {
            _instrumenterConfig = instrumenterConfig;
        } else {
            _instrumenterConfig = combine(_instrumenterConfig, instrumenterConfig);
        }
    }

    /**
     * Reads and combines the user defined class filter configuration.
     */
    public InstrumenterConfig readUserDefinedInstrumenterConfig() {
        // Files are merged in list order, starting from an empty configuration. Each step makes
        // the newly read file the first argument of the whole-configuration combine, so the last
        // listed file wins for single settings. Example: F1 and F2 set loggers L1 and L2. The
        // first pass gives combine(F1, empty) with L1, and the second gives combine(F2, that) with
        // L2.
        InstrumenterConfigList configList = readInstrumenterConfigList();
        InstrumenterConfig config = new InstrumenterConfig();
        if (configList != null) {
            for (Enumeration files = configList.enumerateConfigFile(); files.hasMoreElements();) {
                String file = (String) files.nextElement();
                // Each entry goes through the inherited expand and is then trimmed.
                // readInstrumenterConfig(String) later resolves the resulting name against the
                // instrumenter directory, so a bare file name refers to a file in that directory.
                file = expand(file);
                file = file.trim();
                config = combine(config, file);
            }
        }
        return config;
    }

    /**
     * Reads and combines the user defined class filter configuration.
     * @param icl_reader - instrumenter config list file's reader
     * @param configFileExpander - expander for processing config-file values
     */
    public InstrumenterConfig readUserDefinedInstrumenterConfigList(Reader icl_reader, Expander configFileExpander) throws Exception {
        // Both arguments are checked up front. A plain Exception whose message names the missing
        // argument is thrown before any parsing starts.
        if (icl_reader == null) {
            throw new Exception("The InstrumenterConfigList.xml reader is null.");
        }
        if (configFileExpander == null) {
            throw new Exception("The InstrumenterConfigList.xml reader config-file expander is null.");
        }
        // Unlike readInstrumenterConfigList(File), parse errors are not caught here.
        // MarshalException and ValidationException reach the caller, and there is no fallback to
        // an empty list.
        InstrumenterConfigList configList = InstrumenterConfigList.unmarshal(icl_reader);
        InstrumenterConfig config = new InstrumenterConfig();
        if (configList != null) {
            for (Enumeration files = configList.enumerateConfigFile(); files.hasMoreElements();) {
                String file = (String) files.nextElement();
                // Entries go through the caller's expander instead of the default one. The named
                // files are still resolved against the instrumenter directory and merged as in
                // readUserDefinedInstrumenterConfig, so the last entry wins for single settings.
                file = expand(file, configFileExpander);
                file = file.trim();
                config = combine(config, file);
            }
        }
        return config;
    }

    /**
     * Unmarshals the instrumenter configuration list file.
     */
    public InstrumenterConfigList readInstrumenterConfigList() {
        // Uses the current list file, which is null while the property disables it. The private
        // overload maps that case to an empty list.
        return readInstrumenterConfigList(getInstrumenterConfigListFile());
    }

    /**
     * Unmarshals the instrumenter configuration list file.
     */
    private InstrumenterConfigList readInstrumenterConfigList(File fileObj) {
        // The empty list is what a null file, a missing file or any exception during parsing
        // returns. Only a successful unmarshal replaces it.
        InstrumenterConfigList config = new InstrumenterConfigList();
        if (fileObj == null) {
            return config;
        }
        try {
            // The null test repeats the one above. A missing list file is only logged at INFO
            // level and is not treated as an error.
            if (fileObj != null && fileObj.exists() == true) {
                Reader reader = new java.io.FileReader(fileObj);
                config = InstrumenterConfigList.unmarshal(reader);
                trace.log(TraceLevel.DEBUG, "Applying configuration list file\n'" + fileObj + "'.\n");
            } else {
                trace.log(TraceLevel.INFO, this, "Could not open \"" + fileObj.getAbsolutePath() + "\"");
            }
        } catch (MarshalException me) {
            trace.log(TraceLevel.ERROR, "The instrumenter configuration list file\n'" + getInstrumenterConfigListFile() + "' is invalid:\n" + me.toString() + "\n");
        } catch (ValidationException ve) {
            trace.log(TraceLevel.ERROR, "The instrumenter configuration list file\n'" + getInstrumenterConfigListFile() + "' is invalid:\n" + ve.toString() + "\n");
        } catch (Exception e) {
            // Any other failure, such as an I/O error while opening the reader, is printed and
            // logged, and the empty list is returned.
            e.printStackTrace();
            trace.log(TraceLevel.ERROR, "unexpected", e);
        }
        return config;
    }

    /**
     * Unmarshals an instrumenter configuration file.
     */
    public InstrumenterConfig readInstrumenterConfig(String fileName) {
        // Starts from an empty configuration, so a missing or invalid file adds no entries to a
        // merge and does not stop the merge.
        InstrumenterConfig config = new InstrumenterConfig();
        try {
            // get current configuration directory
            String configDir = ConfigManager.getConfigInstrumenterDirectoryName();
            // resolve canonical file path for given configuration file
            File configFile = FileUtil.resolve(configDir, fileName);
            // The name is replaced by its canonical path, so the log messages below show one
            // absolute path whatever relative form the list entry used.
            fileName = configFile.getCanonicalPath();
            if (configFile.exists() == true) {
                Reader reader = ConfigManager.newReader(fileName);
                config = InstrumenterConfig.unmarshal(reader);
                // Client types are normalized before this configuration reaches any combine call,
                // while its own file-level type still applies.
                propagateClientType(config);
                trace.log(TraceLevel.DEBUG, "Applying configuration file\n'" + fileName + "'.\n");
            } else {
                trace.log(TraceLevel.INFO, "The instrumenter configuration file\n'" + fileName + "' does not exist.\n");
            }
            // The file is registered as a resource whether or not it exists. This only happens
            // when nothing before this line threw, so an invalid file is not registered.
            addFileResource(configFile);
        } catch (MarshalException me) {
            trace.log(TraceLevel.ERROR, "The instrumenter configuration file\n'" + fileName + "' is invalid:\n\n" + me.toString() + "\n");
        } catch (ValidationException ve) {
            trace.log(TraceLevel.ERROR, "The instrumenter configuration file\n'" + fileName + "' is invalid:\n\n" + ve.toString() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            trace.log(TraceLevel.ERROR, "unexpected", e);
        }
        return config;
    }

    /**
     * Unmarshals an application file.
     */
    public Application readApplication() {
        // On any failure this falls back to an empty Application. Unlike the instrumenter readers,
        // problems go to standard error, not to the trace log.
        Application application = new Application();
        try {
            Reader reader = ConfigManager.newReader(ConfigManager.getApplicationXMLFileName());
            application = Application.unmarshal(reader);
        } catch (MarshalException me) {
            System.err.println("The application file\n'" + ConfigManager.getApplicationXMLFileName() + "' is invalid:\n" + me.toString() + "\n");
        } catch (ValidationException ve) {
            System.err.println("The application file\n'" + ConfigManager.getApplicationXMLFileName() + "' is invalid:\n" + ve.toString() + "\n");
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return application;
    }

    /**
     * Combines the J2EE class filter information in an instrumenter configuration with a
     * configuration list file and it's referenced configurations.
     */
    private InstrumenterConfig combine(InstrumenterConfig config, InstrumenterConfigList configList) {
        // A null list leaves the configuration unchanged. Otherwise each listed name is merged in
        // order. These entries are not passed through expand; combine(InstrumenterConfig, String)
        // only trims them.
        if (configList == null) {
            return config;
        } else {
            return combine(config, configList.enumerateConfigFile());
        }
    }

    /**
     * Combines the J2EE class filter information in an instrumenter configuration with the
     * given configuration files.
     */
    private InstrumenterConfig combine(InstrumenterConfig config, Enumeration configFiles) {
        // The running result is fed back in as orig on each step, so later entries override
        // earlier ones for single settings, and their list entries are added as well.
        while (configFiles.hasMoreElements() == true) {
            String file = (String) configFiles.nextElement();
            config = combine(config, file);
        }
        return config;
    }

    /**
     * Combines the J2EE class filter information in an instrumenter configuration with another
     * given file name.
     */
    protected InstrumenterConfig combine(InstrumenterConfig orig, String configFileName) {
        // read the named configuration
        InstrumenterConfig nextConfig = readInstrumenterConfig(configFileName.trim());
        // The merge order for one file is fixed. List files it references come first, then
        // configuration files it references, each folded into orig. Last, the file itself becomes
        // the first argument of combine, so its own settings win over anything it pulled in.
        // Example: F has logger L and references G with logger M. G gives combine(G, empty) with
        // M, then combine(F, that) gives L.
        if (nextConfig != null) {
            String[] configListFile = nextConfig.getConfigListFile();
            if (configListFile != null) {
                // Referenced list paths are used as given with new File. A relative path therefore
                // resolves against the process working directory, not the instrumenter directory
                // that plain configuration file names use.
                for (int i = 0; i < configListFile.length; i++) {
                    // recursively combine configurations
                    orig = combine(orig, readInstrumenterConfigList(new File(configListFile[i])));
                }
            }
            // combine referenced configuration files
            String[] configFile = nextConfig.getConfigFile();
            if (configFile != null) {
                // Referenced configuration names go back through this same method, so their own
                // list and file references are followed before they are merged.
                for (int i = 0; i < configFile.length; i++) {
                    // recursively combine configurations
                    orig = combine(orig, configFile[i]);
                }
            }
            // and apply changes from the named configuration file
            orig = combine(nextConfig, orig);
        }
        return orig;
    }

    /**
     * Public entry to the whole-configuration merge. The first argument plays the role of a, so
     * its logger and its set survey, leakseeker and exceptionseeker values take precedence over
     * those of the second.
     */
    public InstrumenterConfig mergeInstrumenterConfig(InstrumenterConfig testInstrumenterConfig, InstrumenterConfig configInstrumenterConfig) {
        return combine(testInstrumenterConfig, configInstrumenterConfig);
    }

    /**
     * Builds a new configuration from a and b. Both must be non-null: the planner step accepts
     * null, but the class instrumenter and system class instrumenter steps call methods on a and b
     * directly.
     */
    protected InstrumenterConfig combine(InstrumenterConfig a, InstrumenterConfig b) {
        InstrumenterConfig c = new InstrumenterConfig();

        // combine planner classes
        {
            // Planner configs put b's entries ahead of a's. For example, a=[P1] and b=[P2] give
            // [P2, P1].
            PlannerConfig[] aPlannerConfigs = a != null ? a.getPlannerConfig() : null;
            PlannerConfig[] bPlannerConfigs = b != null ? b.getPlannerConfig() : null;
            PlannerConfig[] cPlannerConfigs = combine(aPlannerConfigs, bPlannerConfigs);
            c.setPlannerConfig(cPlannerConfigs);
        }

        // combine class instrumenter classes
        {
            Vector cClassInstrumenterConfigs = new Vector();

            // Class instrumenter configs are concatenated with a's first, then b's, and duplicates
            // are not removed. System class instrumenter configs below follow the same rule.
            ClassInstrumenterConfig[] aClassInstrumenterConfigs = a.getClassInstrumenterConfig();
            if (aClassInstrumenterConfigs != null) {
                cClassInstrumenterConfigs.addAll(Arrays.asList(aClassInstrumenterConfigs));
            }

            ClassInstrumenterConfig[] bClassInstrumenterConfig = b.getClassInstrumenterConfig();
            if (bClassInstrumenterConfig != null) {
                cClassInstrumenterConfigs.addAll(Arrays.asList(bClassInstrumenterConfig));
            }

            ClassInstrumenterConfig[] cClassInstrumenterConfig = (ClassInstrumenterConfig[]) cClassInstrumenterConfigs
                    .toArray(new ClassInstrumenterConfig[0]);
            c.setClassInstrumenterConfig(cClassInstrumenterConfig);
        }

        // combine system class instrumenter classes
        {
            Vector cSystemClassInstrumenterConfigs = new Vector();

            SystemClassInstrumenterConfig[] aSystemClassInstrumenterConfigs = a.getSystemClassInstrumenterConfig();
            if (aSystemClassInstrumenterConfigs != null) {
                cSystemClassInstrumenterConfigs.addAll(Arrays.asList(aSystemClassInstrumenterConfigs));
            }

            SystemClassInstrumenterConfig[] bSystemClassInstrumenterConfig = b.getSystemClassInstrumenterConfig();
            if (bSystemClassInstrumenterConfig != null) {
                cSystemClassInstrumenterConfigs.addAll(Arrays.asList(bSystemClassInstrumenterConfig));
            }

            SystemClassInstrumenterConfig[] cSystemClassInstrumenterConfig = (SystemClassInstrumenterConfig[]) cSystemClassInstrumenterConfigs
                    .toArray(new SystemClassInstrumenterConfig[0]);
            c.setSystemClassInstrumenterConfig(cSystemClassInstrumenterConfig);
        }

        // The sections below are copied only when both sides exist. Each nested combine accepts a
        // missing part from either side.
        if (a != null && b != null) {
            // A logger set on a replaces b's as a whole. Loggers are never merged field by field.
            LoggerConfig logger = combine(a.getLoggerConfig(), b.getLoggerConfig());
            c.setLoggerConfig(logger);

            // merge all ignore configurations
            IgnoreConfig ignore = combine(a.getIgnoreConfig(), b.getIgnoreConfig());
            c.setIgnoreConfig(ignore);

            // merge all disable configurations
            DisableConfig disable = combine(a.getDisableConfig(), b.getDisableConfig());
            c.setDisableConfig(disable);

            // The merged all-calls-to section is attached only when at least one method results.
            // Two inputs without this section give an empty Methods, so c gets none. A section
            // holding only constructors is also dropped, because the test counts getMethod entries
            // only.
            AllCallsToMethod callsTo = combine(a.getAllCallsToMethod(), b.getAllCallsToMethod());
            if (callsTo.getMethods() != null && callsTo.getMethods().getMethod() != null
                    && callsTo.getMethods().getMethod().length > 0) {
                c.setAllCallsToMethod(callsTo);
            }

            // The all-calls-from, custom, servlet, ejb, jdbc and calls-from-to results are set
            // even when empty, because their combine overloads always build a new object.
            AllCallsFromMethod callsFrom = combine(a.getAllCallsFromMethod(), b.getAllCallsFromMethod());
            c.setAllCallsFromMethod(callsFrom);

            CustomConfig custom = combine(a.getCustomConfig(), b.getCustomConfig());
            c.setCustomConfig(custom);

            ServletConfig servlet = combine(a.getServletConfig(), b.getServletConfig());
            c.setServletConfig(servlet);

            EjbConfig ejb = combine(a.getEjbConfig(), b.getEjbConfig());
            c.setEjbConfig(ejb);

            JdbcConfig jdbc = combine(a.getJdbcConfig(), b.getJdbcConfig());
            c.setJdbcConfig(jdbc);

            CallsFromMethodToMethod cfmtm = combine(a.getCallsFromMethodToMethod(), b.getCallsFromMethodToMethod());
            c.setCallsFromMethodToMethod(cfmtm);

            // The survey, leakseeker and exceptionseeker merges return null when neither side has
            // that section, so c then has none.
            SurveyConfig surveyConfig = combine(a.getSurveyConfig(), b.getSurveyConfig());
            c.setSurveyConfig(surveyConfig);

            LeakseekerConfig leakseekerConfig = combine(a.getLeakseekerConfig(), b.getLeakseekerConfig());
            c.setLeakseekerConfig(leakseekerConfig);

            ExceptionseekerConfig exceptionseekerConfig = combine(a.getExceptionseekerConfig(),
                    b.getExceptionseekerConfig());
            c.setExceptionseekerConfig(exceptionseekerConfig);

            // Invocation type configs are concatenated with a's first, then b's.
            InvocationTypeConfig[] invocationTypeConfig = combine(a.getInvocationTypeConfig(),
                    b.getInvocationTypeConfig());
            c.setInvocationTypeConfig(invocationTypeConfig);
        }

        return c;
    }

    /**
     * A null on either side adds nothing, so two nulls give an empty array, not null.
     */
    private PlannerConfig[] combine(PlannerConfig[] aPlannerConfigs, PlannerConfig[] bPlannerConfigs) {
        Vector cPlannerConfigs = new Vector();
        if (bPlannerConfigs != null) {
            cPlannerConfigs.addAll(Arrays.asList(bPlannerConfigs));
        }
        if (aPlannerConfigs != null) {
            cPlannerConfigs.addAll(Arrays.asList(aPlannerConfigs));
        }
        return (PlannerConfig[]) cPlannerConfigs.toArray(new PlannerConfig[0]);
    }

    /**
     * An absent side counts as an empty class list with no logger, databases or mappings, so the
     * result holds only the other side's entries. The merged object's own client type is not
     * copied from either input.
     */
    protected JdbcConfig combine(JdbcConfig a, JdbcConfig b) {
        JdbcConfig c = new JdbcConfig();

        JavaClasses aClasses = new JavaClasses();
        LoggerConfig aLogger = null;
        DatabaseConfig[] aDatabaseConfigs = null;
        JdbcUrlMapping[] aJdbcUrlMappings = null;
        if (a != null) {
            aClasses = a.getJavaClasses();
            aLogger = a.getLoggerConfig();
            aDatabaseConfigs = a.getDatabaseConfig();
            aJdbcUrlMappings = a.getJdbcUrlMapping();
        }

        JavaClasses bClasses = new JavaClasses();
        LoggerConfig bLogger = null;
        DatabaseConfig[] bDatabaseConfigs = null;
        JdbcUrlMapping[] bJdbcUrlMappings = null;
        if (b != null) {
            bClasses = b.getJavaClasses();
            bLogger = b.getLoggerConfig();
            bDatabaseConfigs = b.getDatabaseConfig();
            bJdbcUrlMappings = b.getJdbcUrlMapping();
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        // Same logger rule as at the top level: a's logger if present, otherwise b's.
        LoggerConfig lc = combine(aLogger, bLogger);
        c.setLoggerConfig(lc);

        DatabaseConfig[] cDatabaseConfigs = combine(aDatabaseConfigs, bDatabaseConfigs);
        c.setDatabaseConfig(cDatabaseConfigs);

        JdbcUrlMapping[] cJdbcUrlMappings = combine(aJdbcUrlMappings, bJdbcUrlMappings);
        c.setJdbcUrlMapping(cJdbcUrlMappings);

        return c;
    }

    /**
     * Copies both inputs into one array sized for both, a's mappings first. With 2 and 3 mappings
     * the result has length 5, and b's mappings fill indexes 2 to 4. The first arraycopy uses
     * index as its source offset, which is 0 at that point.
     */
    private JdbcUrlMapping[] combine(JdbcUrlMapping[] aJdbcUrlMapping, JdbcUrlMapping[] bJdbcUrlMapping) {
        JdbcUrlMapping[] cJdbcUrlMapping;
        {
            int count = (aJdbcUrlMapping == null ? 0 : aJdbcUrlMapping.length)
                    + (bJdbcUrlMapping == null ? 0 : bJdbcUrlMapping.length);
            cJdbcUrlMapping = new JdbcUrlMapping[count];
        }
        int index = 0;
        if (aJdbcUrlMapping != null && aJdbcUrlMapping.length != 0) {
            System.arraycopy(aJdbcUrlMapping, index, cJdbcUrlMapping, index, aJdbcUrlMapping.length);
            index += aJdbcUrlMapping.length;
        }
        if (bJdbcUrlMapping != null && bJdbcUrlMapping.length != 0) {
            System.arraycopy(bJdbcUrlMapping, 0, cJdbcUrlMapping, index, bJdbcUrlMapping.length);
        }
        return cJdbcUrlMapping;
    }

    /**
     * Same layout as the mapping merge. A null a with 4 configs in b gives a length-4 array
     * holding b's configs at indexes 0 to 3; two nulls give an empty array.
     */
    protected DatabaseConfig[] combine(DatabaseConfig[] aDatabaseConfigs, DatabaseConfig[] bDatabaseConfigs) {
        int count = (aDatabaseConfigs == null ? 0 : aDatabaseConfigs.length)
                + (bDatabaseConfigs == null ? 0 : bDatabaseConfigs.length);
        DatabaseConfig[] cDatabaseConfigs = new DatabaseConfig[count];
        int index = 0;
        if (aDatabaseConfigs != null && aDatabaseConfigs.length != 0) {
            System.arraycopy(aDatabaseConfigs, index, cDatabaseConfigs, index, aDatabaseConfigs.length);
            index += aDatabaseConfigs.length;
        }
        if (bDatabaseConfigs != null && bDatabaseConfigs.length != 0) {
            System.arraycopy(bDatabaseConfigs, 0, cDatabaseConfigs, index, bDatabaseConfigs.length);
        }
        return cDatabaseConfigs;
    }

    /**
     * a's relationships are added before b's, and no duplicates are checked here. The new object
     * gets no client type copied from either input.
     */
    protected CallsFromMethodToMethod combine(CallsFromMethodToMethod a, CallsFromMethodToMethod b) {
        CallsFromMethodToMethod c = new CallsFromMethodToMethod();
        InvocationRelationship[] ir = null;
        if (a != null) {
            ir = a.getInvocationRelationship();
            if (null != ir) {
                for (int i = 0; i < ir.length; i++) {
                    c.addInvocationRelationship(ir[i]);
                }
            }
        }
        if (b != null) {
            ir = b.getInvocationRelationship();
            if (null != ir) {
                for (int i = 0; i < ir.length; i++) {
                    c.addInvocationRelationship(ir[i]);
                }
            }
        }
        return c;
    }

    /**
     * Same pattern as the jdbc merge without databases and mappings: classes are concatenated with
     * a's first, and a's logger is used if it has one.
     */
    protected ServletConfig combine(ServletConfig a, ServletConfig b) {
        ServletConfig c = new ServletConfig();

        JavaClasses aClasses = new JavaClasses();
        LoggerConfig aLogger = null;
        if (a != null) {
            aClasses = a.getJavaClasses();
            aLogger = a.getLoggerConfig();
        }

        JavaClasses bClasses = new JavaClasses();
        LoggerConfig bLogger = null;
        if (b != null) {
            bClasses = b.getJavaClasses();
            bLogger = b.getLoggerConfig();
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        LoggerConfig lc = combine(aLogger, bLogger);
        c.setLoggerConfig(lc);

        return c;
    }

    /**
     * Same scheme as the servlet merge: a's classes then b's, and a's logger if present, else b's.
     */
    protected EjbConfig combine(EjbConfig a, EjbConfig b) {
        EjbConfig c = new EjbConfig();

        JavaClasses aClasses = new JavaClasses();
        LoggerConfig aLogger = null;
        if (a != null) {
            aClasses = a.getJavaClasses();
            aLogger = a.getLoggerConfig();
        }

        JavaClasses bClasses = new JavaClasses();
        LoggerConfig bLogger = null;
        if (b != null) {
            bClasses = b.getJavaClasses();
            bLogger = b.getLoggerConfig();
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        LoggerConfig lc = combine(aLogger, bLogger);
        c.setLoggerConfig(lc);

        return c;
    }

    /**
     * Same scheme as the servlet merge: a's classes then b's, and a's logger if present, else b's.
     */
    protected CustomConfig combine(CustomConfig a, CustomConfig b) {
        CustomConfig c = new CustomConfig();

        JavaClasses aClasses = new JavaClasses();
        LoggerConfig aLogger = null;
        if (a != null) {
            aClasses = a.getJavaClasses();
            aLogger = a.getLoggerConfig();
        }

        JavaClasses bClasses = new JavaClasses();
        LoggerConfig bLogger = null;
        if (b != null) {
            bClasses = b.getJavaClasses();
            bLogger = b.getLoggerConfig();
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        LoggerConfig lc = combine(aLogger, bLogger);
        c.setLoggerConfig(lc);

        return c;
    }

    /**
     * Relationships from both sides are collected into one Vector, a's first. The all-calls-to
     * part is attached only when it yields at least one method, as in the top-level merge.
     */
    protected IgnoreConfig combine(IgnoreConfig a, IgnoreConfig b) {
        IgnoreConfig c = new IgnoreConfig();

        JavaClasses aClasses = new JavaClasses();
        // The defaults are empty objects, so the nested combines always get a value for an absent
        // side. If a has the section but no class list or all-calls-to part, its getter's value is
        // passed on as it is.
        AllCallsToMethod aAllCallsToMethod = new AllCallsToMethod();
        Vector cInvocationRelationship = new Vector();
        if (a != null) {
            aClasses = a.getJavaClasses();
            aAllCallsToMethod = a.getAllCallsToMethod();
            InvocationRelationship[] t = a.getInvocationRelationship();
            if (t != null) {
                cInvocationRelationship.addAll(Arrays.asList(t));
            }
        }

        JavaClasses bClasses = new JavaClasses();
        AllCallsToMethod bAllCallsToMethod = new AllCallsToMethod();
        if (b != null) {
            bClasses = b.getJavaClasses();
            bAllCallsToMethod = b.getAllCallsToMethod();
            InvocationRelationship[] t = b.getInvocationRelationship();
            if (t != null) {
                cInvocationRelationship.addAll(Arrays.asList(t));
            }
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        AllCallsToMethod allCallsToMethod = combine(aAllCallsToMethod, bAllCallsToMethod);
        if (allCallsToMethod.getMethods() != null && allCallsToMethod.getMethods().getMethod() != null
                && allCallsToMethod.getMethods().getMethod().length > 0) {
            c.setAllCallsToMethod(allCallsToMethod);
        }

        c.setInvocationRelationship((InvocationRelationship[]) cInvocationRelationship
                .toArray(new InvocationRelationship[0]));

        return c;
    }

    /**
     * Combine two disable configurations into one disable configuration.
     */
    protected DisableConfig combine(DisableConfig a, DisableConfig b) {
        // Mirrors the ignore merge field by field: classes and relationships are concatenated with
        // a's first. All-calls-to is attached only when it has methods.
        DisableConfig c = new DisableConfig();

        JavaClasses aClasses = new JavaClasses();
        AllCallsToMethod aAllCallsToMethod = new AllCallsToMethod();
        Vector cInvocationRelationship = new Vector();
        if (a != null) {
            aClasses = a.getJavaClasses();
            aAllCallsToMethod = a.getAllCallsToMethod();
            InvocationRelationship[] t = a.getInvocationRelationship();
            if (t != null) {
                cInvocationRelationship.addAll(Arrays.asList(t));
            }
        }

        JavaClasses bClasses = new JavaClasses();
        AllCallsToMethod bAllCallsToMethod = new AllCallsToMethod();
        if (b != null) {
            bClasses = b.getJavaClasses();
            bAllCallsToMethod = b.getAllCallsToMethod();
            InvocationRelationship[] t = b.getInvocationRelationship();
            if (t != null) {
                cInvocationRelationship.addAll(Arrays.asList(t));
            }
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        AllCallsToMethod allCallsToMethod = combine(aAllCallsToMethod, bAllCallsToMethod);
        if (allCallsToMethod.getMethods() != null && allCallsToMethod.getMethods().getMethod() != null
                && allCallsToMethod.getMethods().getMethod().length > 0) {
            c.setAllCallsToMethod(allCallsToMethod);
        }

        c.setInvocationRelationship((InvocationRelationship[]) cInvocationRelationship
                .toArray(new InvocationRelationship[0]));

        return c;
    }

    /**
     * The result always holds a Methods object, possibly empty. That is why callers test the
     * method count before attaching it.
     */
    protected AllCallsToMethod combine(AllCallsToMethod a, AllCallsToMethod b) {
        AllCallsToMethod c = new AllCallsToMethod();
        Methods aMethods = new Methods();
        if (a != null) {
            aMethods = a.getMethods();
        }

        Methods bMethods = new Methods();
        if (b != null) {
            bMethods = b.getMethods();
        }

        Methods cMethods = combine(aMethods, bMethods);
        c.setMethods(cMethods);
        return c;
    }

    /**
     * Only the class list is merged. For example, a with [X] and b with [Y] gives [X, Y].
     */
    protected AllCallsFromMethod combine(AllCallsFromMethod a, AllCallsFromMethod b) {
        AllCallsFromMethod c = new AllCallsFromMethod();

        JavaClasses aClasses = new JavaClasses();
        if (a != null) {
            aClasses = a.getJavaClasses();
        }

        JavaClasses bClasses = new JavaClasses();
        if (b != null) {
            bClasses = b.getJavaClasses();
        }

        JavaClasses cClasses = combine(aClasses, bClasses);
        c.setJavaClasses(cClasses);

        return c;
    }

    /**
     * Classes are appended a first, then b, and a null side adds nothing. The new container's own
     * client type is not copied from either input.
     */
    protected JavaClasses combine(JavaClasses a, JavaClasses b) {
        JavaClasses c = new JavaClasses();
        if (a != null) {
            Enumeration e = a.enumerateJavaClass();
            while (e.hasMoreElements()) {
                JavaClass jc = (JavaClass) e.nextElement();
                c.addJavaClass(jc);
            }
        }
        if (b != null) {
            Enumeration e = b.enumerateJavaClass();
            while (e.hasMoreElements()) {
                JavaClass jc = (JavaClass) e.nextElement();
                c.addJavaClass(jc);
            }
        }
        return c;
    }

    /**
     * a's methods then a's constructors are added, then the same from b. Only these two kinds of
     * entry are carried into the result.
     */
    protected Methods combine(Methods a, Methods b) {
        Methods c = new Methods();
        if (a != null) {
            Enumeration e = a.enumerateMethod();
            while (e.hasMoreElements()) {
                Method m = (Method) e.nextElement();
                c.addMethod(m);
            }
            e = a.enumerateConstructor();
            while (e.hasMoreElements()) {
                Constructor ctor = (Constructor) e.nextElement();
                c.addConstructor(ctor);
            }
        }
        if (b != null) {
            Enumeration e = b.enumerateMethod();
            while (e.hasMoreElements()) {
                Method m = (Method) e.nextElement();
                c.addMethod(m);
            }
            e = b.enumerateConstructor();
            while (e.hasMoreElements()) {
                Constructor ctor = (Constructor) e.nextElement();
                c.addConstructor(ctor);
            }
        }
        return c;
    }

    /**
     * Combine two configurations into one configuration where existing configuration takes
     * precedence over new configuration.
     */
    protected SurveyConfig combine(SurveyConfig a, SurveyConfig b) {
        // return null if neither configuration exists
        if (a == null && b == null) {
            return null;
        }
        // assign default values
        boolean surveyEnabled = false;
        // These defaults apply to anything neither side sets: survey, counters and timers off,
        // empty conditional and synchronized configs, no filters, and the complexity filter on.
        ConditionalConfig conditionalConfig = new ConditionalConfig();
        SynchronizedConfig synchronizedConfig = new SynchronizedConfig();
        boolean surveyCountersEnabled = false;
        boolean surveyCountersPerCallEnabled = false;
        boolean surveyTimersEnabled = false;
        boolean surveyTimersPerCallEnabled = false;
        boolean surveySynchronizedMethodsEnabled = false;
        boolean surveySynchronizedBlocksEnabled = false;
        GlobalSurveyFilter globalSurveyFilter = null;
        ContainerSurveyFilter containerSurveyFilter = null;
        ApplicationSurveyFilter applicationSurveyFilter = null;
        CorrelatedSurveyFilter correlatedSurveyFilter = null;
        CorrelatingSurveyFilter correlatingSurveyFilter = null;
        BootstrapSurveyFilter bootstrapSurveyFilter = null;
        boolean surveyComplexityFilterEnabled = true;
        // first assign values from secondary configuration
        if (b != null) {
            // b's values are read with plain getters, not has*, so every field of b overwrites the
            // defaults, including flags b never set explicitly.
            surveyEnabled = b.getSurveyEnabled();
            conditionalConfig = b.getConditionalConfig();
            synchronizedConfig = b.getSynchronizedConfig();
            surveyCountersEnabled = b.getSurveyCountersEnabled();
            surveyCountersPerCallEnabled = b.getSurveyCountersPerCallEnabled();
            surveyTimersEnabled = b.getSurveyTimersEnabled();
            surveyTimersPerCallEnabled = b.getSurveyTimersPerCallEnabled();
            globalSurveyFilter = b.getGlobalSurveyFilter();
            containerSurveyFilter = b.getContainerSurveyFilter();
            applicationSurveyFilter = b.getApplicationSurveyFilter();
            correlatedSurveyFilter = b.getCorrelatedSurveyFilter();
            correlatingSurveyFilter = b.getCorrelatingSurveyFilter();
            bootstrapSurveyFilter = b.getBootstrapSurveyFilter();
            surveyComplexityFilterEnabled = b.hasSurveyComplexityFilterEnabled() ? b
                    .getSurveyComplexityFilterEnabled() : surveyComplexityFilterEnabled;
        }
        // then only overwrite values if values set in existing configuration
        if (a != null) {
            // a overrides only the flags it explicitly sets. Example: b enables the survey and a
            // leaves it unset, so the result is true; if a sets it false, the result is false.
            surveyEnabled = a.hasSurveyEnabled() ? a.getSurveyEnabled() : surveyEnabled;
            // a's config is the first argument and b's the second. When both set enabled, b's
            // value is applied last and wins, which is the reverse of the flags around it.
            conditionalConfig = combine(a.getConditionalConfig(), conditionalConfig);
            synchronizedConfig = combine(a.getSynchronizedConfig(), synchronizedConfig);
            surveyCountersEnabled = a.hasSurveyCountersEnabled() ? a.getSurveyCountersEnabled()
                    : surveyCountersEnabled;
            surveyCountersPerCallEnabled = a.hasSurveyCountersPerCallEnabled() ? a.getSurveyCountersPerCallEnabled()
                    : surveyCountersPerCallEnabled;
            surveyTimersEnabled = a.hasSurveyTimersEnabled() ? a.getSurveyTimersEnabled() : surveyTimersEnabled;
            surveyTimersPerCallEnabled = a.hasSurveyTimersPerCallEnabled() ? a.getSurveyTimersPerCallEnabled()
                    : surveyTimersPerCallEnabled;
            // Once a exists, every filter slot becomes a fresh object even when both sides lack
            // it. With no global filter on either side, the result is an empty GlobalSurveyFilter
            // whose filter flag is true. When a is absent, b's filter objects are used as they
            // are.
            globalSurveyFilter = (GlobalSurveyFilter) combine(a.getGlobalSurveyFilter(), globalSurveyFilter,
                    new GlobalSurveyFilter());
            containerSurveyFilter = (ContainerSurveyFilter) combine(a.getContainerSurveyFilter(), containerSurveyFilter,
                    new ContainerSurveyFilter());
            applicationSurveyFilter = (ApplicationSurveyFilter) combine(a.getApplicationSurveyFilter(),
                    applicationSurveyFilter, new ApplicationSurveyFilter());
            correlatedSurveyFilter = (CorrelatedSurveyFilter) combine(a.getCorrelatedSurveyFilter(),
                    correlatedSurveyFilter, new CorrelatedSurveyFilter());
            correlatingSurveyFilter = (CorrelatingSurveyFilter) combine(a.getCorrelatingSurveyFilter(),
                    correlatingSurveyFilter, new CorrelatingSurveyFilter());
            bootstrapSurveyFilter = (BootstrapSurveyFilter) combine(a.getBootstrapSurveyFilter(),
                    bootstrapSurveyFilter, new BootstrapSurveyFilter());
            surveyComplexityFilterEnabled = a.hasSurveyComplexityFilterEnabled() ? a.getSurveyComplexityFilterEnabled()
                    : surveyComplexityFilterEnabled;
        }
        // assign attributes to composite configuration
        SurveyConfig c = new SurveyConfig();
        c.setSurveyEnabled(surveyEnabled);
        c.setConditionalConfig(conditionalConfig);
        c.setSynchronizedConfig(synchronizedConfig);
        c.setSurveyCountersEnabled(surveyCountersEnabled);
        c.setSurveyCountersPerCallEnabled(surveyCountersPerCallEnabled);
        c.setSurveyTimersEnabled(surveyTimersEnabled);
        c.setSurveyTimersPerCallEnabled(surveyTimersPerCallEnabled);
        c.setGlobalSurveyFilter(globalSurveyFilter);
        c.setContainerSurveyFilter(containerSurveyFilter);
        c.setApplicationSurveyFilter(applicationSurveyFilter);
        c.setCorrelatedSurveyFilter(correlatedSurveyFilter);
        c.setCorrelatingSurveyFilter(correlatingSurveyFilter);
        c.setBootstrapSurveyFilter(bootstrapSurveyFilter);
        c.setSurveyComplexityFilterEnabled(surveyComplexityFilterEnabled);
        // return combined configuration
        return c;
    }

    /**
     * Combine two configurations into one configuration where existing configuration takes
     * precedence over new configuration.
     */
    protected LeakseekerConfig combine(LeakseekerConfig a, LeakseekerConfig b) {
        // return null if neither configuration exists
        if (a == null && b == null) {
            return null;
        }
        // assign default values
        boolean leakseekerEnabled = false;
        boolean trackCollections = false;
        boolean trackArrays = false;
        boolean trackStringBuffers = false;
        boolean trackObjects = false;
        GlobalLeakseekerFilter globalLeakseekerFilter = null;
        ContainerLeakseekerFilter containerLeakseekerFilter = null;
        ApplicationLeakseekerFilter applicationLeakseekerFilter = null;
        // first assign values from secondary configuration
        if (b != null) {
            // Same two-pass scheme as the survey merge. b's values come first through plain
            // getters, then a's only where its has* methods report a value.
            leakseekerEnabled = b.getLeakseekerEnabled();
            trackCollections = b.getLeakseekerTrackCollections();
            trackArrays = b.getLeakseekerTrackArrays();
            trackStringBuffers = b.getLeakseekerTrackStringbuffers();
            trackObjects = b.getLeakseekerTrackObjects();
            globalLeakseekerFilter = b.getGlobalLeakseekerFilter();
            containerLeakseekerFilter = b.getContainerLeakseekerFilter();
            applicationLeakseekerFilter = b.getApplicationLeakseekerFilter();
        }
        // then only overwrite values if values set in existing configuration
        if (a != null) {
            // Example: b tracks arrays and a leaves that unset, so arrays stay tracked; a setting
            // it false turns tracking off in the result.
            leakseekerEnabled = a.hasLeakseekerEnabled() ? a.getLeakseekerEnabled() : leakseekerEnabled;
            trackCollections = a.hasLeakseekerTrackCollections() ? a.getLeakseekerTrackCollections() : trackCollections;
            trackArrays = a.hasLeakseekerTrackArrays() ? a.getLeakseekerTrackArrays() : trackArrays;
            trackStringBuffers = a.hasLeakseekerTrackStringbuffers() ? a.getLeakseekerTrackStringbuffers()
                    : trackStringBuffers;
            trackObjects = a.hasLeakseekerTrackObjects() ? a.getLeakseekerTrackObjects() : trackObjects;
            // Whenever a exists, filters are rebuilt as fresh objects. Each holds b's include and
            // exclude conditions ahead of a's, and a's filter flag wins when set.
            globalLeakseekerFilter = (GlobalLeakseekerFilter) combine(a.getGlobalLeakseekerFilter(),
                    globalLeakseekerFilter, new GlobalLeakseekerFilter());
            containerLeakseekerFilter = (ContainerLeakseekerFilter) combine(a.getContainerLeakseekerFilter(),
                    containerLeakseekerFilter, new ContainerLeakseekerFilter());
            applicationLeakseekerFilter = (ApplicationLeakseekerFilter) combine(a.getApplicationLeakseekerFilter(),
                    applicationLeakseekerFilter, new ApplicationLeakseekerFilter());
        }
        // assign attributes to composite configuration
        LeakseekerConfig c = new LeakseekerConfig();
        c.setLeakseekerEnabled(leakseekerEnabled);
        c.setLeakseekerTrackCollections(trackCollections);
        c.setLeakseekerTrackArrays(trackArrays);
        c.setLeakseekerTrackStringbuffers(trackStringBuffers);
        c.setLeakseekerTrackObjects(trackObjects);
        c.setGlobalLeakseekerFilter(globalLeakseekerFilter);
        c.setContainerLeakseekerFilter(containerLeakseekerFilter);
        c.setApplicationLeakseekerFilter(applicationLeakseekerFilter);
        // return combined configuration
        return c;
    }

    /**
     * Combine two configurations into one configuration where existing configuration takes
     * precedence over new configuration.
     */
    protected ExceptionseekerConfig combine(ExceptionseekerConfig a, ExceptionseekerConfig b) {
        // return null if neither configuration exists
        if (a == null && b == null) {
            return null;
        }
        // assign default values
        boolean exceptionseekerEnabled = false;
        boolean trackCollections = false;
        boolean trackArrays = false;
        boolean trackStringBuffers = false;
        boolean trackObjects = false;
        GlobalExceptionseekerFilter globalExceptionseekerFilter = null;
        ContainerExceptionseekerFilter containerExceptionseekerFilter = null;
        ApplicationExceptionseekerFilter applicationExceptionseekerFilter = null;
        // first assign values from secondary configuration
        if (b != null) {
            // Same two-pass scheme as the leakseeker merge. b supplies every value first, then a
            // replaces only those it explicitly sets.
            exceptionseekerEnabled = b.getExceptionseekerEnabled();
            trackCollections = b.getExceptionseekerTrackCollections();
            trackArrays = b.getExceptionseekerTrackArrays();
            trackStringBuffers = b.getExceptionseekerTrackStringbuffers();
            trackObjects = b.getExceptionseekerTrackObjects();
            globalExceptionseekerFilter = b.getGlobalExceptionseekerFilter();
            containerExceptionseekerFilter = b.getContainerExceptionseekerFilter();
            applicationExceptionseekerFilter = b.getApplicationExceptionseekerFilter();
        }
        // then only overwrite values if values set in existing configuration
        if (a != null) {
            exceptionseekerEnabled = a.hasExceptionseekerEnabled() ? a.getExceptionseekerEnabled()
                    : exceptionseekerEnabled;
            trackCollections = a.hasExceptionseekerTrackCollections() ? a.getExceptionseekerTrackCollections()
                    : trackCollections;
            trackArrays = a.hasExceptionseekerTrackArrays() ? a.getExceptionseekerTrackArrays() : trackArrays;
            trackStringBuffers = a.hasExceptionseekerTrackStringbuffers() ? a.getExceptionseekerTrackStringbuffers()
                    : trackStringBuffers;
            trackObjects = a.hasExceptionseekerTrackObjects() ? a.getExceptionseekerTrackObjects() : trackObjects;
            // As with leakseeker filters, each slot becomes a fresh filter holding b's conditions
            // then a's. When a is absent, b's filter objects are kept as they are.
            globalExceptionseekerFilter = (GlobalExceptionseekerFilter) combine(a.getGlobalExceptionseekerFilter(),
                    globalExceptionseekerFilter, new GlobalExceptionseekerFilter());
            containerExceptionseekerFilter = (ContainerExceptionseekerFilter) combine(a
                    .getContainerExceptionseekerFilter(), containerExceptionseekerFilter,
                    new ContainerExceptionseekerFilter());
            applicationExceptionseekerFilter = (ApplicationExceptionseekerFilter) combine(a
                    .getApplicationExceptionseekerFilter(), applicationExceptionseekerFilter,
                    new ApplicationExceptionseekerFilter());
        }
        // assign attributes to composite configuration
        ExceptionseekerConfig c = new ExceptionseekerConfig();
        c.setExceptionseekerEnabled(exceptionseekerEnabled);
        c.setExceptionseekerTrackCollections(trackCollections);
        c.setExceptionseekerTrackArrays(trackArrays);
        c.setExceptionseekerTrackStringbuffers(trackStringBuffers);
        c.setExceptionseekerTrackObjects(trackObjects);
        c.setGlobalExceptionseekerFilter(globalExceptionseekerFilter);
        c.setContainerExceptionseekerFilter(containerExceptionseekerFilter);
        c.setApplicationExceptionseekerFilter(applicationExceptionseekerFilter);
        // return combined configuration
        return c;
    }

    /**
     * A null side yields the other object itself, and two nulls give a fresh default. With both
     * present, each flag takes second's value when set, otherwise first's. For example, first with
     * methods true and second unset gives true.
     */
    private SynchronizedConfig combine(SynchronizedConfig first, SynchronizedConfig second) {
        if (first == null) {
            if (second != null) {
                return second;
            }
            return new SynchronizedConfig();
        }
        if (second == null) {
            return first;
        }
        SynchronizedConfig synchronizedConfig = new SynchronizedConfig();
        if (first.hasSynchronizedMethodsEnabled()) {
            synchronizedConfig.setSynchronizedMethodsEnabled(first.getSynchronizedMethodsEnabled());
        }
        if (second.hasSynchronizedMethodsEnabled()) {
            synchronizedConfig.setSynchronizedMethodsEnabled(second.getSynchronizedMethodsEnabled());
        }
        if (first.hasSynchronizedBlocksEnabled()) {
            synchronizedConfig.setSynchronizedBlocksEnabled(first.getSynchronizedBlocksEnabled());
        }
        if (second.hasSynchronizedBlocksEnabled()) {
            synchronizedConfig.setSynchronizedBlocksEnabled(second.getSynchronizedBlocksEnabled());
        }
        return synchronizedConfig;
    }

    /**
     * Null handling matches the synchronized merge. With both present, second's enabled flag wins
     * when set, and the callee and caller sides are merged one level further down.
     */
    private ConditionalConfig combine(ConditionalConfig first, ConditionalConfig second) {
        if (first == null) {
            if (second != null) {
                return second;
            }
            return new ConditionalConfig();
        }
        if (second == null) {
            return first;
        }
        ConditionalConfig conditionalConfig = new ConditionalConfig();
        if (first.hasEnabled()) {
            conditionalConfig.setEnabled(first.getEnabled());
        }
        if (second.hasEnabled()) {
            conditionalConfig.setEnabled(second.getEnabled());
        }
        conditionalConfig.setCalleeSideConfig(combine(first.getCalleeSideConfig(), second.getCalleeSideConfig()));
        conditionalConfig.setCallerSideConfig(combine(first.getCallerSideConfig(), second.getCallerSideConfig()));
        return conditionalConfig;
    }

    /**
     * With both present, the logger comes from first when it has one, and the invocation type from
     * second when that is non-null.
     */
    private CalleeSideConfig combine(CalleeSideConfig first, CalleeSideConfig second) {
        if (first == null) {
            if (second != null) {
                return second;
            }
            return new CalleeSideConfig();
        }
        if (second == null) {
            return first;
        }
        CalleeSideConfig calleeSideConfig = new CalleeSideConfig();
        calleeSideConfig.setLoggerConfig(combine(first.getLoggerConfig(), second.getLoggerConfig()));
        calleeSideConfig.setInvocationType(combine(first.getInvocationType(), second.getInvocationType()));
        return calleeSideConfig;
    }

    /**
     * Same rules as the callee merge: first's logger if present, and second's invocation type
     * unless it is null.
     */
    private CallerSideConfig combine(CallerSideConfig first, CallerSideConfig second) {
        if (first == null) {
            if (second != null) {
                return second;
            }
            return new CallerSideConfig();
        }
        if (second == null) {
            return first;
        }
        CallerSideConfig callerSideConfig = new CallerSideConfig();
        callerSideConfig.setLoggerConfig(combine(first.getLoggerConfig(), second.getLoggerConfig()));
        callerSideConfig.setInvocationType(combine(first.getInvocationType(), second.getInvocationType()));
        return callerSideConfig;
    }

    /**
     * second wins whenever it is non-null, even when it is an empty string.
     */
    private String combine(String first, String second) {
        if (second != null) {
            return second;
        }
        return first;
    }

    /**
     * c receives the result and is also returned; every caller in this class passes a fresh
     * instance. The filter flag defaults to true, then b's value applies if set, then a's. Include
     * and exclude conditions build up in new filters, b's before a's.
     */
    protected SurveyRules combine(SurveyRules a, SurveyRules b, SurveyRules c) {
        boolean surveyFilterEnabled = true;
        SurveyIncludeFilter surveyIncludeFilter = new SurveyIncludeFilter();
        SurveyExcludeFilter surveyExcludeFilter = new SurveyExcludeFilter();
        if (b != null) {
            surveyFilterEnabled = b.hasSurveyFilterEnabled() ? b.getSurveyFilterEnabled() : surveyFilterEnabled;
            // The cast holds because combine(SurveyRule, SurveyRule) returns its first argument,
            // which here is the new SurveyIncludeFilter.
            surveyIncludeFilter = (SurveyIncludeFilter) combine(surveyIncludeFilter, b.getSurveyIncludeFilter());
            surveyExcludeFilter = (SurveyExcludeFilter) combine(surveyExcludeFilter, b.getSurveyExcludeFilter());
        }
        if (a != null) {
            surveyFilterEnabled = a.hasSurveyFilterEnabled() ? a.getSurveyFilterEnabled() : surveyFilterEnabled;
            surveyIncludeFilter = (SurveyIncludeFilter) combine(surveyIncludeFilter, a.getSurveyIncludeFilter());
            surveyExcludeFilter = (SurveyExcludeFilter) combine(surveyExcludeFilter, a.getSurveyExcludeFilter());
        }
        c.setSurveyFilterEnabled(surveyFilterEnabled);
        c.setSurveyIncludeFilter(surveyIncludeFilter);
        c.setSurveyExcludeFilter(surveyExcludeFilter);
        return c;
    }

    /**
     * Changes and returns ac: its four condition arrays are replaced by ac's entries followed by
     * b's. ac must be non-null, because its setters run unconditionally. The getter arrays must be
     * non-null too, because Arrays.asList rejects null.
     */
    protected SurveyRule combine(SurveyRule ac, SurveyRule b) {
        Vector cIfClass = new Vector();
        Vector cIfExtends = new Vector();
        Vector cIfImplements = new Vector();
        Vector cIfPackage = new Vector();
        if (ac != null) {
            cIfClass.addAll(Arrays.asList(ac.getIfClass()));
            cIfExtends.addAll(Arrays.asList(ac.getIfExtends()));
            cIfImplements.addAll(Arrays.asList(ac.getIfImplements()));
            cIfPackage.addAll(Arrays.asList(ac.getIfPackage()));
        }
        if (b != null) {
            cIfClass.addAll(Arrays.asList(b.getIfClass()));
            cIfExtends.addAll(Arrays.asList(b.getIfExtends()));
            cIfImplements.addAll(Arrays.asList(b.getIfImplements()));
            cIfPackage.addAll(Arrays.asList(b.getIfPackage()));
        }
        ac.setIfClass((IfClass[]) cIfClass.toArray(new IfClass[0]));
        ac.setIfExtends((IfExtends[]) cIfExtends.toArray(new IfExtends[0]));
        ac.setIfImplements((IfImplements[]) cIfImplements.toArray(new IfImplements[0]));
        ac.setIfPackage((IfPackage[]) cIfPackage.toArray(new IfPackage[0]));
        return ac;
    }

    /**
     * Same scheme as the survey rules: the filter flag defaults to true, b's then a's setting
     * apply, and conditions build up b's first.
     */
    protected LeakseekerRules combine(LeakseekerRules a, LeakseekerRules b, LeakseekerRules c) {
        boolean leakseekerFilterEnabled = true;
        LeakseekerIncludeFilter leakseekerIncludeFilter = new LeakseekerIncludeFilter();
        LeakseekerExcludeFilter leakseekerExcludeFilter = new LeakseekerExcludeFilter();
        if (b != null) {
            leakseekerFilterEnabled = b.hasLeakseekerFilterEnabled() ? b.getLeakseekerFilterEnabled()
                    : leakseekerFilterEnabled;
            leakseekerIncludeFilter = (LeakseekerIncludeFilter) combine(leakseekerIncludeFilter, b
                    .getLeakseekerIncludeFilter());
            leakseekerExcludeFilter = (LeakseekerExcludeFilter) combine(leakseekerExcludeFilter, b
                    .getLeakseekerExcludeFilter());
        }
        if (a != null) {
            leakseekerFilterEnabled = a.hasLeakseekerFilterEnabled() ? a.getLeakseekerFilterEnabled()
                    : leakseekerFilterEnabled;
            leakseekerIncludeFilter = (LeakseekerIncludeFilter) combine(leakseekerIncludeFilter, a
                    .getLeakseekerIncludeFilter());
            leakseekerExcludeFilter = (LeakseekerExcludeFilter) combine(leakseekerExcludeFilter, a
                    .getLeakseekerExcludeFilter());
        }
        c.setLeakseekerFilterEnabled(leakseekerFilterEnabled);
        c.setLeakseekerIncludeFilter(leakseekerIncludeFilter);
        c.setLeakseekerExcludeFilter(leakseekerExcludeFilter);
        return c;
    }

    /**
     * Changes and returns ac, appending b's four condition arrays after ac's; ac must be non-null.
     */
    protected LeakseekerRule combine(LeakseekerRule ac, LeakseekerRule b) {
        Vector cIfClass = new Vector();
        Vector cIfExtends = new Vector();
        Vector cIfImplements = new Vector();
        Vector cIfPackage = new Vector();
        if (ac != null) {
            cIfClass.addAll(Arrays.asList(ac.getLeakseekerIfClass()));
            cIfExtends.addAll(Arrays.asList(ac.getLeakseekerIfExtends()));
            cIfImplements.addAll(Arrays.asList(ac.getLeakseekerIfImplements()));
            cIfPackage.addAll(Arrays.asList(ac.getLeakseekerIfPackage()));
        }
        if (b != null) {
            cIfClass.addAll(Arrays.asList(b.getLeakseekerIfClass()));
            cIfExtends.addAll(Arrays.asList(b.getLeakseekerIfExtends()));
            cIfImplements.addAll(Arrays.asList(b.getLeakseekerIfImplements()));
            cIfPackage.addAll(Arrays.asList(b.getLeakseekerIfPackage()));
        }
        ac.setLeakseekerIfClass((LeakseekerIfClass[]) cIfClass.toArray(new LeakseekerIfClass[0]));
        ac.setLeakseekerIfExtends((LeakseekerIfExtends[]) cIfExtends.toArray(new LeakseekerIfExtends[0]));
        ac.setLeakseekerIfImplements((LeakseekerIfImplements[]) cIfImplements.toArray(new LeakseekerIfImplements[0]));
        ac.setLeakseekerIfPackage((LeakseekerIfPackage[]) cIfPackage.toArray(new LeakseekerIfPackage[0]));
        return ac;
    }

    /**
     * Same scheme as the survey rules, for exceptionseeker filters: the flag defaults to true, b
     * applies before a, and include and exclude conditions build up b's first.
     */
    protected ExceptionseekerRules combine(ExceptionseekerRules a, ExceptionseekerRules b, ExceptionseekerRules c) {
        boolean exceptionseekerFilterEnabled = true;
        ExceptionseekerIncludeFilter exceptionseekerIncludeFilter = new ExceptionseekerIncludeFilter();
        ExceptionseekerExcludeFilter exceptionseekerExcludeFilter = new ExceptionseekerExcludeFilter();
        if (b != null) {
            exceptionseekerFilterEnabled = b.hasExceptionseekerFilterEnabled() ? b.getExceptionseekerFilterEnabled()
                    : exceptionseekerFilterEnabled;
            exceptionseekerIncludeFilter = (ExceptionseekerIncludeFilter) combine(exceptionseekerIncludeFilter, b
                    .getExceptionseekerIncludeFilter());
            exceptionseekerExcludeFilter = (ExceptionseekerExcludeFilter) combine(exceptionseekerExcludeFilter, b
                    .getExceptionseekerExcludeFilter());
        }
        if (a != null) {
            exceptionseekerFilterEnabled = a.hasExceptionseekerFilterEnabled() ? a.getExceptionseekerFilterEnabled()
                    : exceptionseekerFilterEnabled;
            exceptionseekerIncludeFilter = (ExceptionseekerIncludeFilter) combine(exceptionseekerIncludeFilter, a
                    .getExceptionseekerIncludeFilter());
            exceptionseekerExcludeFilter = (ExceptionseekerExcludeFilter) combine(exceptionseekerExcludeFilter, a
                    .getExceptionseekerExcludeFilter());
        }
        c.setExceptionseekerFilterEnabled(exceptionseekerFilterEnabled);
        c.setExceptionseekerIncludeFilter(exceptionseekerIncludeFilter);
        c.setExceptionseekerExcludeFilter(exceptionseekerExcludeFilter);
        return c;
    }

    /**
     * Changes and returns ac, appending b's conditions after ac's own; ac must be non-null.
     */
    protected ExceptionseekerRule combine(ExceptionseekerRule ac, ExceptionseekerRule b) {
        Vector cIfClass = new Vector();
        Vector cIfExtends = new Vector();
        Vector cIfImplements = new Vector();
        Vector cIfPackage = new Vector();
        if (ac != null) {
            cIfClass.addAll(Arrays.asList(ac.getExceptionseekerIfClass()));
            cIfExtends.addAll(Arrays.asList(ac.getExceptionseekerIfExtends()));
            cIfImplements.addAll(Arrays.asList(ac.getExceptionseekerIfImplements()));
            cIfPackage.addAll(Arrays.asList(ac.getExceptionseekerIfPackage()));
        }
        if (b != null) {
            cIfClass.addAll(Arrays.asList(b.getExceptionseekerIfClass()));
            cIfExtends.addAll(Arrays.asList(b.getExceptionseekerIfExtends()));
            cIfImplements.addAll(Arrays.asList(b.getExceptionseekerIfImplements()));
            cIfPackage.addAll(Arrays.asList(b.getExceptionseekerIfPackage()));
        }
        ac.setExceptionseekerIfClass((ExceptionseekerIfClass[]) cIfClass.toArray(new ExceptionseekerIfClass[0]));
        ac.setExceptionseekerIfExtends((ExceptionseekerIfExtends[]) cIfExtends
                .toArray(new ExceptionseekerIfExtends[0]));
        ac.setExceptionseekerIfImplements((ExceptionseekerIfImplements[]) cIfImplements
                .toArray(new ExceptionseekerIfImplements[0]));
        ac.setExceptionseekerIfPackage((ExceptionseekerIfPackage[]) cIfPackage
                .toArray(new ExceptionseekerIfPackage[0]));
        return ac;
    }

    /**
     * lhs entries come before rhs entries, and two nulls give an empty array.
     */
    protected InvocationTypeConfig[] combine(InvocationTypeConfig[] lhs, InvocationTypeConfig[] rhs) {
        List invocationTypeConfig = new LinkedList();
        if (lhs != null) {
            invocationTypeConfig.addAll(Arrays.asList(lhs));
        }
        if (rhs != null) {
            invocationTypeConfig.addAll(Arrays.asList(rhs));
        }
        return (InvocationTypeConfig[]) invocationTypeConfig.toArray(new InvocationTypeConfig[0]);
    }

    /**
     * The first non-null logger wins as a whole; two nulls give null.
     */
    protected LoggerConfig combine(LoggerConfig a, LoggerConfig b) {
        if (a != null) {
            return a;
        }
        if (b != null) {
            return b;
        }
        return null;
    }

    /**
     * The file-level client type is trimmed and uppercased, and CONFIGURATION is used when it is
     * absent or blank. Each section below then gets it as a fallback. Example: '  servlet '
     * becomes SERVLET, and a servlet section with no type of its own inherits SERVLET.
     */
    private void propagateClientType(InstrumenterConfig instrumenterConfig) {
        if (instrumenterConfig == null) {
            return;
        }
        String nclientType = instrumenterConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = "CONFIGURATION";
        }
        propagateClientType(nclientType, instrumenterConfig.getServletConfig());
        propagateClientType(nclientType, instrumenterConfig.getEjbConfig());
        propagateClientType(nclientType, instrumenterConfig.getJdbcConfig());
        propagateClientType(nclientType, instrumenterConfig.getCustomConfig());
        propagateClientType(nclientType, instrumenterConfig.getIgnoreConfig());
        propagateClientType(nclientType, instrumenterConfig.getDisableConfig());
        propagateClientType(nclientType, instrumenterConfig.getAllCallsToMethod());
        propagateClientType(nclientType, instrumenterConfig.getAllCallsFromMethod());
        propagateClientType(nclientType, instrumenterConfig.getCallsFromMethodToMethod());
        propagateClientType(nclientType, instrumenterConfig.getSurveyConfig());
        propagateClientType(nclientType, instrumenterConfig.getLeakseekerConfig());
        propagateClientType(nclientType, instrumenterConfig.getExceptionseekerConfig());
    }

    /**
     * A section keeps its own type, normalized the same way, or inherits the parent's. The chosen
     * value is written back and then passed to the section's classes. Example: a JavaClass typed
     * 'Custom' under a SERVLET section becomes CUSTOM, and its untyped methods become CUSTOM too.
     */
    private void propagateClientType(String clientType, ServletConfig servletConfig) {
        if (servletConfig == null) {
            return;
        }
        String nclientType = servletConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        servletConfig.setClientType(nclientType);
        propagateClientType(nclientType, servletConfig.getJavaClasses());
    }

    /**
     * Same rule as the servlet section: own normalized type or the parent's, then handed down to
     * the classes.
     */
    private void propagateClientType(String clientType, EjbConfig ejbConfig) {
        if (ejbConfig == null) {
            return;
        }
        String nclientType = ejbConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        ejbConfig.setClientType(nclientType);
        propagateClientType(nclientType, ejbConfig.getJavaClasses());
    }

    /**
     * Same rule as the servlet section; database configs and URL mappings are not visited.
     */
    private void propagateClientType(String clientType, JdbcConfig jdbcConfig) {
        if (jdbcConfig == null) {
            return;
        }
        String nclientType = jdbcConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        jdbcConfig.setClientType(nclientType);
        propagateClientType(nclientType, jdbcConfig.getJavaClasses());
    }

    /**
     * Same rule as the servlet section, applied to the custom classes.
     */
    private void propagateClientType(String clientType, CustomConfig customConfig) {
        if (customConfig == null) {
            return;
        }
        String nclientType = customConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        customConfig.setClientType(nclientType);
        propagateClientType(nclientType, customConfig.getJavaClasses());
    }

    /**
     * Besides the classes, the all-calls-to part and each invocation relationship also get this
     * section's type when they have none.
     */
    private void propagateClientType(String clientType, IgnoreConfig ignoreConfig) {
        if (ignoreConfig == null) {
            return;
        }
        String nclientType = ignoreConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        ignoreConfig.setClientType(nclientType);
        propagateClientType(nclientType, ignoreConfig.getAllCallsToMethod());
        propagateClientType(nclientType, ignoreConfig.getJavaClasses());
        propagateClientType(nclientType, ignoreConfig.getInvocationRelationship());
    }

    /**
     * Mirrors the ignore section: the type falls back to the parent's, then reaches all-calls-to,
     * classes and relationships.
     */
    private void propagateClientType(String clientType, DisableConfig disableConfig) {
        if (disableConfig == null) {
            return;
        }
        String nclientType = disableConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        disableConfig.setClientType(nclientType);
        propagateClientType(nclientType, disableConfig.getAllCallsToMethod());
        propagateClientType(nclientType, disableConfig.getJavaClasses());
        propagateClientType(nclientType, disableConfig.getInvocationRelationship());
    }

    /**
     * The normalized or inherited type is written onto this section before its Methods are
     * visited.
     */
    private void propagateClientType(String clientType, AllCallsToMethod allCallsToMethod) {
        if (allCallsToMethod == null) {
            return;
        }
        String nclientType = allCallsToMethod.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        allCallsToMethod.setClientType(nclientType);
        propagateClientType(clientType, allCallsToMethod.getMethods());
    }

    /**
     * The type is written onto this section, then its classes are visited.
     */
    private void propagateClientType(String clientType, AllCallsFromMethod allCallsFromMethod) {
        if (allCallsFromMethod == null) {
            return;
        }
        String nclientType = allCallsFromMethod.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        allCallsFromMethod.setClientType(nclientType);
        propagateClientType(clientType, allCallsFromMethod.getJavaClasses());
    }

    /**
     * The type is written onto this section, then each invocation relationship is visited.
     */
    private void propagateClientType(String clientType, CallsFromMethodToMethod callsFromMethodToMethod) {
        if (callsFromMethodToMethod == null) {
            return;
        }
        String nclientType = callsFromMethodToMethod.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        callsFromMethodToMethod.setClientType(nclientType);
        propagateClientType(clientType, callsFromMethodToMethod.getInvocationRelationship());
    }

    /**
     * The survey section gets a type on itself only; its filters and conditional config are not
     * visited.
     */
    private void propagateClientType(String clientType, SurveyConfig surveyConfig) {
        if (surveyConfig == null) {
            return;
        }
        String nclientType = surveyConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        surveyConfig.setClientType(nclientType);
    }

    /**
     * As with the survey section, only the leakseeker section itself gets a type.
     */
    private void propagateClientType(String clientType, LeakseekerConfig leakseekerConfig) {
        if (leakseekerConfig == null) {
            return;
        }
        String nclientType = leakseekerConfig.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        leakseekerConfig.setClientType(nclientType);
    }

    /**
     * Only the exceptionseeker section itself gets a type; blank or missing values inherit the
     * parent's.
     */
    private void propagateClientType(String clientType, ExceptionseekerConfig exceptionseekerConfig) {
        if (exceptionseekerConfig == null) {
            return;
        }
        String nclientType = exceptionseekerConfig.getClientType();
        if (nclientType != null) {
            nclientType = nclientType.trim().toUpperCase();
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        exceptionseekerConfig.setClientType(nclientType);
    }

    /**
     * The container's type is normalized or inherited first, then used as the fallback for each
     * class it holds.
     */
    private void propagateClientType(String clientType, JavaClasses javaClasses) {
        if (javaClasses == null) {
            return;
        }
        String nclientType = javaClasses.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        javaClasses.setClientType(nclientType);
        propagateClientType(nclientType, javaClasses.getJavaClass());
    }

    /**
     * Null or empty arrays are skipped; each class is visited with the container's type as its
     * fallback.
     */
    private void propagateClientType(String clientType, JavaClass[] javaClasses) {
        if (javaClasses == null || javaClasses.length == 0) {
            return;
        }
        for (int ijavaClass = 0, javaClassCount = javaClasses.length; ijavaClass < javaClassCount; ++ijavaClass) {
            propagateClientType(clientType, javaClasses[ijavaClass]);
        }
    }

    /**
     * A class keeps its own normalized type or takes the container's, and that result becomes the
     * fallback for its methods.
     */
    private void propagateClientType(String clientType, JavaClass javaClass) {
        if (javaClass == null) {
            return;
        }
        String nclientType = javaClass.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        javaClass.setClientType(nclientType);
        propagateClientType(nclientType, javaClass.getMethods());
    }

    /**
     * Capture methods, constructors and methods all fall back to this container's type.
     */
    private void propagateClientType(String clientType, Methods methods) {
        if (methods == null) {
            return;
        }
        String nclientType = methods.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        methods.setClientType(nclientType);
        propagateClientType(nclientType, methods.getCaptureMethod());
        propagateClientType(nclientType, methods.getConstructor());
        propagateClientType(nclientType, methods.getMethod());
    }

    /**
     * Leaf entry: its own trimmed, uppercased type, or the parent's when blank.
     */
    private void propagateClientType(String clientType, CaptureMethod captureMethod) {
        if (captureMethod == null) {
            return;
        }
        String nclientType = captureMethod.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        captureMethod.setClientType(nclientType);
    }

    /**
     * Null or empty arrays are skipped; otherwise each constructor is visited in turn.
     */
    private void propagateClientType(String clientType, Constructor[] constructors) {
        if (constructors == null || constructors.length == 0) {
            return;
        }
        for (int iconstructor = 0, constructorCount = constructors.length; iconstructor < constructorCount; ++iconstructor) {
            propagateClientType(clientType, constructors[iconstructor]);
        }
    }

    /**
     * Leaf entry: its own normalized type or the parent's.
     */
    private void propagateClientType(String clientType, Constructor constructor) {
        if (constructor == null) {
            return;
        }
        String nclientType = constructor.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        constructor.setClientType(nclientType);
    }

    /**
     * Null or empty arrays are skipped; otherwise each method is visited in turn.
     */
    private void propagateClientType(String clientType, Method[] methods) {
        if (methods == null || methods.length == 0) {
            return;
        }
        for (int imethod = 0, methodCount = methods.length; imethod < methodCount; ++imethod) {
            propagateClientType(clientType, methods[imethod]);
        }
    }

    /**
     * Leaf entry: its own normalized type or the parent's.
     */
    private void propagateClientType(String clientType, Method method) {
        if (method == null) {
            return;
        }
        String nclientType = method.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        method.setClientType(nclientType);
    }

    /**
     * Null or empty arrays are skipped; otherwise each relationship is visited in turn.
     */
    private void propagateClientType(String clientType, InvocationRelationship[] invocationRelationships) {
        if (invocationRelationships == null || invocationRelationships.length == 0) {
            return;
        }
        for (int iinvocationRelationship = 0, invocationRelationshipCount = invocationRelationships.length; iinvocationRelationship < invocationRelationshipCount; ++iinvocationRelationship) {
            propagateClientType(clientType, invocationRelationships[iinvocationRelationship]);
        }
    }

    /**
     * Leaf entry: its own normalized type or the parent's.
     */
    private void propagateClientType(String clientType, InvocationRelationship invocationRelationship) {
        if (invocationRelationship == null) {
            return;
        }
        String nclientType = invocationRelationship.getClientType();
        if (nclientType != null) {
            nclientType = StringUtilities.upper(nclientType.trim());
        }
        if (nclientType == null || "".equals(nclientType)) {
            nclientType = clientType;
        }
        invocationRelationship.setClientType(nclientType);
    }

    /**
     * Reads the system property again. '<disabled>', with surrounding blanks ignored, sets the
     * name to null so no list file is read. A missing property restores the default name, and any
     * other value is used untrimmed. Listeners are then notified, but this method does not clear
     * the cached configuration.
     */
    private static void configurationChanged() {
        SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
        defaultConfiguration = systemConfiguration.getProperty("indepth.j2ee.instrument.configuration");
        if (defaultConfiguration != null && "<disabled>".equals(defaultConfiguration.trim())) {
            defaultConfiguration = null;
        } else if (defaultConfiguration == null) {
            defaultConfiguration = "InstrumenterConfigList.xml";
        }
        instance.fireConfigurationChanged();
    }

    /**
     * Delegates to the superclass unchanged; the static configurationChanged calls it on the
     * instance.
     */
    public void fireConfigurationChanged() {
        super.fireConfigurationChanged();
    }

    /**
     * This must stay above the static block. Static fields initialize in textual order, and the
     * constructor run there reads this name to build the list file path.
     */
    private static String defaultConfiguration = "InstrumenterConfigList.xml";

    /**
     * Used by the file readers. Like defaultConfiguration, it is initialized before the static
     * block because it is declared above it.
     */
    private static Trace trace = Trace.getInstance(InstrumentConfiguration.class);

    static {
        // The single instance is created and registered before the listener is attached and before
        // the property is read.
        instance = new InstrumentConfiguration();
        instance.register();
        // The listener re-runs configurationChanged on each system configuration change, so
        // editing the property switches the list file used by later reads.
        SystemConfiguration.getInstance().addConfigurationListener(new ConfigurationListener() {
            public void configurationChanged(Configuration config) {
                InstrumentConfiguration.configurationChanged();
            }
        });
        // Runs once during class initialization, so the property is applied before any caller sees
        // the instance. instance is assigned above, which the last line of configurationChanged
        // needs.
        configurationChanged();
    }
}
