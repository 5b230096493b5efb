/*
 * Loads a conditional-logging configuration file from the config directory and turns logging on or
 * off in a runtime agent for the method patterns it lists. Construction reads the file, retrying
 * while it cannot be opened, and stores the unmarshalled config in iConfig along with the client
 * type used to connect to the agent. applyLatent then walks the config's sections: call
 * relationships and custom, servlet, EJB and JDBC entries are enabled, and ignore and disable
 * entries are switched off afterwards. Each section becomes Pattern strings of the form
 * class.method(signature)*, and every batch is sent over a fresh RuntimeAgent connection. A static
 * TestCoordinator, when set, intercepts initialisation and both agent calls.
 */
package com.sydalia.javaperf.survey.plugin;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.instrument.conf.CallsFromMethodToMethod;
import com.sydalia.javaperf.instrument.conf.CustomConfig;
import com.sydalia.javaperf.instrument.conf.DisableConfig;
import com.sydalia.javaperf.instrument.conf.EjbConfig;
import com.sydalia.javaperf.instrument.conf.IgnoreConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.InvocationRelationship;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.JdbcConfig;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.instrument.conf.Params;
import com.sydalia.javaperf.instrument.conf.ServletConfig;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.CallerConditionalType;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.TypeUtilities;
import com.sydalia.javaperf.util.io.Path;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class ConditionalLoggingInstrumenterImpl implements ConditionalLoggingInstrumenter {

    private static final Trace trace = Trace.getInstance(ConditionalLoggingInstrumenterImpl.class);

    protected String filepath;
    private static final String default_filename = "Conditional.xml";
    protected String filename = "Conditional.xml";

    protected String sep;
    /**
     * Null until a file is read successfully, and reset to null when the file fails to unmarshal
     * or validate; while it is null, applyLatent only logs an error.
     */
    protected InstrumenterConfig iConfig=null;

    /**
     * Replaced by a new connection on every applyCaller0 or applyCallee0 call, so it holds only
     * the most recent one.
     */
    protected RuntimeAgent runtimeAgent = null;
    /**
     * Together with the sleep interval, a file that never appears blocks construction for about
     * 100 × 15 s = 1500 s (25 minutes) before init0 gives up.
     */
    protected int maxRetries = 100;
    protected long sleepInterval = 15000;
    /**
     * Used for every agent connection; stays ADAPTIVE until readInstrumenterConfig replaces it
     * with the client type named in the file.
     */
    protected ClientType current_client_type = ClientType.ADAPTIVE;


    /**
     * Static, so one coordinator affects every instance; it must be set before construction to
     * intercept init.
     */
    private static TestCoordinator testCoordinator;

    public static TestCoordinator getTestCoordinator() {
        return testCoordinator;
    }

    public static void setTestCoordinator(TestCoordinator testCoordinator) {
        ConditionalLoggingInstrumenterImpl.testCoordinator = testCoordinator;
    }

    public ConditionalLoggingInstrumenterImpl() {
        this(default_filename);
    }

    /**
     * Field initialisers such as the retry count, interval and client type have already run here,
     * so init0 sees their values.
     */
    public ConditionalLoggingInstrumenterImpl(String new_filename) {
        filepath = "";
        sep = BootstrapProperties.getInstance().getProperty("file.separator");

        // With a coordinator present, its default init calls init0() and so reads the default file
        // name, not new_filename.
        if (testCoordinator!=null) {
            testCoordinator.init(this);
        } else init0(new_filename);
    }

    private void init0() {
        init0(default_filename);
    }

    /**
     * Blocks the calling thread, and every attempt, including the first, starts with a sleep of
     * sleepInterval milliseconds, so even a successful load takes at least 15 s.
     */
    private void init0(String new_filename) {
        int numAttempts = 0;
        do {
            numAttempts++;
            try {
                Thread.sleep(sleepInterval);
                init(new_filename);
                break;
            } catch (FileNotFoundException ex) {
                if(numAttempts < maxRetries){
                    trace.log(TraceLevel.VERBOSE, this, "Retrying bcos of, FileNotFoundException: "+ex.getMessage(), ex);
                    continue;
                }
                trace.log(TraceLevel.ERROR, this, "Failed to apply conditional logging, FileNotFoundException: "+ex.getMessage(), ex);
                ex.printStackTrace();
                break;
            } catch (IOException iex) {
                if(numAttempts < maxRetries){
                    trace.log(TraceLevel.VERBOSE, this, "Retrying bcos of, IOException: "+iex.getMessage(), iex);
                    continue;
                }
                trace.log(TraceLevel.ERROR, this, "Failed to apply conditional logging, IOException: "+iex.getMessage(), iex);
                iex.printStackTrace();
                break;
            } catch (InterruptedException intex) {
                trace.log(TraceLevel.ERROR, this, "Failed to apply conditional logging, InterruptedException: "+intex.getMessage(), intex);
                intex.printStackTrace();
                break;
            }
        }while (true);
    }

    /**
     * Only I/O failures reach the caller; unmarshal and validation failures are logged here and
     * leave iConfig null, so init0 does not retry them.
     */
    public void init(String new_filename) throws FileNotFoundException, IOException {
        try {
            Reader reader = new Path(ConfigManager.getConfigDirectoryName(), new_filename).createReader();
            // When createReader yields null, nothing is read and iConfig is left unchanged.
            if(reader!=null)
                readInstrumenterConfig(reader);
        } catch (MarshalException mex) {
            trace.log(TraceLevel.ERROR, this, "Failed to apply conditional logging, MarshallException: "+mex.getMessage(), mex);
            mex.printStackTrace();
            iConfig = null;
        }
        catch (ValidationException vex) {
            trace.log(TraceLevel.ERROR, this, "Failed to apply conditional logging, ValidationException: "+vex.getMessage(), vex);
            vex.printStackTrace();
            iConfig = null;
        }
    }

    public void init() throws FileNotFoundException, IOException {
        init(default_filename);
    }

    public void applyLatent() {
        applyLatent( true );
    }

    /**
     * The enabling sections run first and ignore and disable run last, so their disable requests
     * reach the agent after every enable request from the same file.
     */
    public void applyLatent( boolean disable_all_before_applying ) {
        if(iConfig != null) {
            // Clears every caller and callee logging condition first, so only what the file lists
            // is enabled afterwards.
            if(disable_all_before_applying) disableAll();
            applyCallsFromMethodToMethod();
            applyCustom();
            applyServlet();
            applyEJB();
            applyJdbc();
            applyIgnore();
            applyDisable();
        }
        else trace.log(TraceLevel.ERROR, this, "Cannot apply conditional logging, iConfig is null");
    }

    public void disableAll() {
        // The pair of "*" patterns covers any caller calling any callee, and the single "*" covers
        // every callee; both go straight to the private methods, bypassing any TestCoordinator.
        applyCaller0(new Pattern[][]{ { new Pattern( "*" ), new Pattern("*") } },
                       false);
        applyCallee0( new Pattern[]{ new Pattern( "*" ) },
                       false);
    }

    /**
     * Routed through the TestCoordinator when one is set, so tests can intercept the agent call.
     */
    public void applyCaller( Pattern[][] methodPatterns,
                             boolean enable ) {
        if (testCoordinator!=null) { //test
            testCoordinator.applyCaller(this, methodPatterns, enable);
        } else
        applyCaller0(methodPatterns, enable);
    }

    private void applyCaller0(Pattern[][] methodPatterns, boolean enable) {
        try {
            // Connects anew for every batch, using the client type read from the config.
            runtimeAgent = RuntimeAgent.connect( current_client_type );
            runtimeAgent.setCallerConditionalEnabled( methodPatterns,
                                                      CallerConditionalType.LOGGING,
                                                      enable,
                                                      ( new RuntimeAgent.SetCallerConditionalEnabledListener() {
                                                                // The agent reports each matched caller/callee pair
                                                                // through this callback, which only logs it at
                                                                // VERBOSE; "this" inside it is the listener, not the
                                                                // instrumenter.
                                                                public void receivedMethodData(String className,
                                                                                               String methodName,
                                                                                               String signature,
                                                                                               String classNameOfCallee,
                                                                                               String methodNameOfCallee,
                                                                                               String signatureOfCallee,
                                                                                               boolean enabled) {
                                                                  trace.log(TraceLevel.VERBOSE, this, "CallsFromMethodToMethod CALLBACK Caller: "+className+"."+methodName+signature+" "+enabled );
                                                                  trace.log(TraceLevel.VERBOSE, this, "CallsFromMethodToMethod CALLBACK Callee: "+classNameOfCallee+"."+methodNameOfCallee+signatureOfCallee+" "+enabled );
                                                                }
                                                            }
                                                      ) );

        } catch ( Exception ex ) {
            // Connection and agent errors are printed and logged but not rethrown, so applyLatent
            // carries on with the next section.
            ex.printStackTrace();
            trace.log(TraceLevel.ERROR, this, "Cannot apply conditional logging for CallsFromMethodToMethod \n "+ex.getMessage(), ex);
        }
    }

    public void applyCallee( Pattern[] methodPatterns,
                             boolean enable ) {
        if (testCoordinator!=null) { //test
            testCoordinator.applyCallee(this, methodPatterns, enable);
        } else
        applyCallee0(methodPatterns, enable);
    }

    private void applyCallee0(Pattern[] methodPatterns, boolean enable) {
        try {
            runtimeAgent = RuntimeAgent.connect( current_client_type );
            // Callee conditions take single method patterns rather than caller/callee pairs, again
            // for LOGGING.
            runtimeAgent.setCalleeConditionalEnabled( methodPatterns,
                                                      CalleeConditionalType.LOGGING,
                                                      enable,
                                                      ( new RuntimeAgent.SetCalleeConditionalEnabledListener() {
                                                                public void receivedMethodData(String className,
                                                                                               String methodName,
                                                                                               String signature,
                                                                                               boolean enabled) {
                                                                  trace.log(TraceLevel.VERBOSE, "CALLEE CALLBACK: "+className+"."+methodName+signature+" "+enabled );
                                                                }
                                                            }
                                                      ) );

        } catch ( Exception ex ) {
            // Same handling as the caller path: the failure is logged and swallowed.
            trace.log(TraceLevel.ERROR, this, "Cannot apply conditional logging for CalleSideInstrumentation \n "+ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }


    public void readInstrumenterConfig(Reader reader)
    throws IOException,
           MarshalException,
           ValidationException {

        // Castor unmarshals the whole XML document; MarshalException and ValidationException
        // propagate to init.
        iConfig = InstrumenterConfig.unmarshal( reader );
        if(iConfig != null) {
            // The config's client-type name selects the ClientType used for all later agent
            // connections.
            current_client_type = ClientType.findByName( iConfig.getClientType() );
        }

    }

    protected void applyCallsFromMethodToMethod() {

        CallsFromMethodToMethod cfmtm = iConfig.getCallsFromMethodToMethod();

        if (cfmtm != null) {

            // Relationships listed here are enabled; the same method is called with false for the
            // ignore and disable sections.
            applyInvocationRelationships(cfmtm.getInvocationRelationship(),true);

        }

    }

    /**
     * Expands each relationship into one CallerCallee per pair of caller method and invoked
     * method, then sends them all as one applyCaller batch. Example: class " com.A " with method
     * run and no params, invoking "com.B.go(int)", gives caller "com.A.run(*)*" and a callee of
     * "com.B.go", the internal signature of int and "*". Every relationship must have a java class
     * and an invoked-method array; a null irlist sends nothing, while an empty one still calls
     * applyCaller with zero rows.
     */
    protected void applyInvocationRelationships(InvocationRelationship[] irlist, boolean state) {
        Vector methodNames = new Vector();

        if(irlist==null) return;
        for(int index = 0;index<irlist.length;index++) {
            InvocationRelationship ir = irlist[index];
            String[] idmlist = ir.getInvokedMethod();
            String im ="";
            JavaClass jc = ir.getJavaClass();
            String classname = jc.getClassName();
            classname = classname.trim();

            Methods methods = jc.getMethods();
            Method[] methodList = methods != null ? methods.getMethod() : null;
            int length = methodList != null ? methodList.length : 0;
            // A class with no methods listed uses "classname.*" as the caller, matching all its
            // methods.
            if (length == 0) {
                for(int k = 0;k<idmlist.length;k++) {
                    im = idmlist[k];
                    im = im.trim();
                    methodNames.addElement(new CallerCallee(classname + ".*",im));
                }
            } else {
                for (int j = 0; j < length; j++) {

                    Method method = methodList[j];
                    String mName = method.getName();
                    mName = mName.trim();
                    Params params = method.getParams();
                    // Without params, "(*)*" matches any parameter list; with params, the listed
                    // types are converted to internal signature format and followed by a trailing
                    // "*".
                    String signature = "(*)*";
                    if (params != null) {
                        signature = TypeUtilities.toInternalSignatureFormat(params.getParam(), null)+"*";
                    }
                    mName = mName + signature;
                    for(int k=0;k<idmlist.length;k++) {
                        im = idmlist[k];
                        im = im.trim();
                        // Each listed method is paired with each invoked method, so m methods and
                        // k invoked methods give m × k rows.
                        methodNames.addElement(new CallerCallee(classname + "." + mName,im));
                    }
                }
            }

        }
        // each row holds a caller pattern and its callee pattern
        Pattern[][] methodPatterns = new Pattern[methodNames.size()][2];
        // getCallee converts the raw invoked-method text to internal signature form here, not when
        // the pair was stored.
        for(int i =0;i<methodNames.size();i++) {
            CallerCallee cc = (CallerCallee)methodNames.elementAt(i);
            String caller = cc.getCaller();
            caller = caller.trim();
            String callee = cc.getCallee();
            callee = callee.trim();
            methodPatterns[i][0] = new Pattern(caller);
            methodPatterns[i][1] = new Pattern(callee);
            trace.log(TraceLevel.VERBOSE, this, "CallsFromMethodToMethod Caller:"+caller);
            trace.log(TraceLevel.VERBOSE, this, "CallsFromMethodToMethod Callee:"+callee);
        }
        // Goes through applyCaller so a TestCoordinator can intercept the batch.
        applyCaller(methodPatterns, state);
    }

    /**
     * Null or empty lists send nothing to the agent; this is how a section without java-classes is
     * skipped.
     */
    protected void applyPatterns(Vector methodNames, boolean enable) {

        if (methodNames != null && methodNames.size() > 0) {
            Pattern[] methodPatterns = new Pattern[methodNames.size()];
            for (int i=0;i<methodNames.size();i++) {
                String name = (String)methodNames.elementAt(i);
                name = name.trim();
                methodPatterns[i] = new Pattern(name);
                trace.log(TraceLevel.VERBOSE, this, "Callee: "+name);
            }

            applyCallee(methodPatterns,enable);
        }
    }

    protected void applyCustom() {

        CustomConfig cConfig = iConfig.getCustomConfig();

        Vector methodNames = null;

        if (cConfig != null) {
            JavaClasses jcs = cConfig.getJavaClasses();
            if (jcs != null) {
                methodNames = extractJavaClasses(jcs);
            }
            // methodNames stays null when the section has no java-classes, and applyPatterns then
            // does nothing.
            applyPatterns(methodNames, true);
        }
    }


    /**
     * Turns each java-class entry into callee patterns: "classname.*" when no methods are listed,
     * otherwise one "classname.name(signature)*" per method. Example: class "com.A" with method
     * "run" and no params gives "com.A.run(*)*". getJavaClass must not return null, because the
     * array is indexed directly.
     */
    protected Vector extractJavaClasses(JavaClasses jcs) {

        JavaClass[] jcList = jcs.getJavaClass();

        Vector fullyQualMethodNames = new Vector();

        for (int i = 0; i < jcList.length; i++) {

            JavaClass jc = jcList[i];
            String classname = jc.getClassName();
            // An interface name is used when the class name is absent, so interfaces are matched
            // the same way.
            if( classname == null ) {
              classname = jc.getInterfaceName();
            }
            if( classname != null ) {
                classname = classname.trim();

                Methods methods = jc.getMethods();
                Method[] methodList = methods != null ? methods.getMethod() : null;
                int length = methodList != null ? methodList.length : 0;
                if (length == 0) {
                    fullyQualMethodNames.addElement(classname + ".*");
                } else {
                    for (int j = 0; j < length; j++) {

                        Method method = methodList[j];
                        String mName = method.getName();
                        mName = mName.trim();
                        Params params = method.getParams();
                        String signature = "";
                        if (params != null) {
                            signature = TypeUtilities.toInternalSignatureFormat(params.getParam(), null);
                        } else {
                            signature = "(*)";
                        }
                        mName = mName + signature+"*";
                        fullyQualMethodNames.addElement(classname + "." + mName);
                    }
                }
            } else {
                // Entries with neither name are skipped after logging, and the remaining entries
                // are still processed.
                trace.log(TraceLevel.ERROR, this, "The java-class tag is missing class-name and interface-name, corrupt instrumenter xml");
            }
        }
        return fullyQualMethodNames;
    }



    /**
     * The custom, servlet, EJB and JDBC sections differ only in which config part they read, and
     * all of them enable their patterns.
     */
    protected void applyEJB() {

        EjbConfig eConfig = iConfig.getEjbConfig();

        Vector methodNames = null;

        if (eConfig != null) {
            JavaClasses jcs = eConfig.getJavaClasses();
            if (jcs != null) {
                methodNames = extractJavaClasses(jcs);
            }
            applyPatterns(methodNames, true);
        }
    }

    /**
     * Ignore entries are switched off both as callee patterns and as caller/callee relationships.
     */
    protected void applyIgnore() {

        IgnoreConfig igConfig = iConfig.getIgnoreConfig();

        Vector methodNames = null;

        if (igConfig != null) {
            JavaClasses jcs = igConfig.getJavaClasses();
            if (jcs != null) {
                methodNames = extractJavaClasses(jcs);
            }

            applyPatterns( methodNames, false );

            applyInvocationRelationships(igConfig.getInvocationRelationship(), false);
        }


    }


    /**
     * Same handling as applyIgnore, but reads the disable section.
     */
    protected void applyDisable() {

        DisableConfig igConfig = iConfig.getDisableConfig();

        Vector methodNames = null;

        if (igConfig != null) {
            JavaClasses jcs = igConfig.getJavaClasses();
            if (jcs != null) {
                methodNames = extractJavaClasses(jcs);
            }


            applyPatterns( methodNames, false );

            applyInvocationRelationships(igConfig.getInvocationRelationship(), false);

        }


    }


    protected void applyJdbc() {

        JdbcConfig jConfig = iConfig.getJdbcConfig();

        Vector methodNames = null;

        if (jConfig != null) {
            JavaClasses jcs = jConfig.getJavaClasses();
            if (jcs != null) {
                methodNames = extractJavaClasses(jcs);
            }
            applyPatterns( methodNames, true );
        }
    }



    protected void applyServlet() {

        ServletConfig sConfig = iConfig.getServletConfig();

        Vector methodNames = null;

        if (sConfig != null) {
            JavaClasses jcs = sConfig.getJavaClasses();
            if (jcs != null) {
                methodNames = extractJavaClasses(jcs);
            }
            applyPatterns( methodNames, true );
        }
    }

    /**
     * Holds one caller pattern and the raw invoked-method text from the config; getCallee converts
     * the text on each call, while the stored field stays raw.
     */
    public class CallerCallee {

      private String caller = "";
      private String callee = "";

      public CallerCallee(String invokingMethod,String invokedMethod) {
          caller = invokingMethod;
          callee = invokedMethod;
      }

      public String getCaller() {
          return caller;
      }

      /**
       * Splits the text between the first "(" and the next ")" on commas. Example:
       * "com.B.go(int,String)" becomes "com.B.go", the internal format of {"int","String"} and
       * "*". Text with no "(" becomes name + "(*)*", a missing ")" makes the rest of the string
       * the parameter list, and "go()" converts an empty parameter array.
       */
      public String getCallee() { //convert to internal signature format here
          int i = callee.indexOf("(");
          if (i<0) return callee+"(*)*";
          String temp = callee.substring(0,i);
          int indexOfCloseParen = callee.indexOf(")",i);
          if (indexOfCloseParen<0) indexOfCloseParen = callee.length();
          String sign = callee.substring(i+1,indexOfCloseParen);
          Vector paramTypes = new Vector();
          StringTokenizer st = new StringTokenizer(sign,",");
          while (st.hasMoreTokens()) {
              paramTypes.addElement(st.nextToken());
          }
          String signature = TypeUtilities.toInternalSignatureFormat( (String[])paramTypes.toArray( new String[paramTypes.size()] ), null );
          return temp+signature+"*";
      }


      public void setCaller(String invoker) {
          this.caller = invoker ;
      }
      public void setCallee(String invoked) {
          this.callee = invoked;
      }

    }

    /**
     * The default methods only forward to the instrumenter's private paths; subclasses override
     * them to intercept or replace initialisation and the agent calls.
     */
    static abstract class TestCoordinator {
      protected TestCoordinator() {
      }

      public void init(ConditionalLoggingInstrumenterImpl target) {
        target.init0();
      }

      public void applyCallee(ConditionalLoggingInstrumenterImpl target,
                             Pattern[] patterns,
                             boolean enable) {
        target.applyCallee0(patterns, enable);
      }

      public void applyCaller(ConditionalLoggingInstrumenterImpl target,
                             Pattern[][] patterns,
                             boolean enable) {
        target.applyCaller0(patterns, enable);
      }
    }
}
