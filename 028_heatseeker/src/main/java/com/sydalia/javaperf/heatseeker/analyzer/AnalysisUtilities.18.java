package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.io.Path;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities {

    private static StringBuffer instrumenter_config = null;
    // key - classname.method+signature
    // value - methodModel(cloned)
    private static HashMap allMethodsWithSignatureHashMap = null;
    private static boolean usemanualavgloggertimesetting = false;
    private static double inputOverheadBudgetPct = 10.0 ; // user-chosen overhead budget as a percentage.
    private static long InvocationBudget = 100000 ; // user-chosen invocation budget for instrumentation
    private static double TopNCutOffPct = 0.0 ; // cut-off percentage for the top N methods
    private static double BudgetCutOffPct = 0.0 ; // cut-off percentage of the budget
    private static String beginSlice = null ; // slice at which the analysis begins
    private static String defaultDirName = null ; // Default location containing the heatseeker configuration file.
    private static String heatseekerPolicyConfigurationFileName = null ; // Full filename of heatseeker configuration xml
    private static Path instrumenterFile = null ; // instrumenter file input
    private static String instrumenterFileName = null ; // instrumenter file input
    private static String excludeWorkTimeListFileName = null ; // work time exclude list file name
    private static String excludeBudgetListFileName = null ; // budget exclude list file name
    private static String includeSRRootListFileName = null ; // SR root include list file name
    private static String showCallData = null ; // show call data setting
    private static boolean enableAnalysis = false ; // whether analysis is enabled
    private static boolean verbose = false ; // level of verbose reporting.
    private static boolean veryverbose = false ; // level of verbose reporting.
    private static boolean extremelyverbose = false ; // level of verbose reporting.
    private static boolean UseInvocationBudget = true ; // whether the invocation budget is used
    private static boolean enableBudget = false ; // whether the budget is enabled
    
    
	// Writes an invoked-method entry for the given class, method and signature.
	public static void writeCallsFromMethodToMethod(String classname, String methodname, String signature, String message) throws Exception
	{
		        // The message argument is replaced by the error text here, but nothing is written
		        // to instrumenter_config.
		        if (methodname == null) {
		            message = "NPE methodname == null in writeCallsFromMethodToMethod()";
		            System.out.println(message);
		            return;
		        }

		        // '<' and '>' are written as XML entities so "<init>" and "<clinit>" can go inside
		        // the element text. Only the trailing occurrence is escaped.
		        if (methodname.endsWith("<init>")) {
		            int idx = methodname.indexOf("<init>");
		            String newname = methodname.substring(0, idx);
		            methodname = newname.concat("&lt;init&gt;");
		        } else if (methodname.endsWith("<clinit>")) {
		            int idx = methodname.indexOf("<clinit>");
		            String newname = methodname.substring(0, idx);
		            methodname = newname.concat("&lt;clinit&gt;");
		        }

		        // The message is emitted as an XML comment just before the entry it describes.
		        if (message != null)
		            instrumenter_config.append(new StringBuffer().append("\t\t\t<!-- ").append(message).append(" -->\n").toString());

		        instrumenter_config.append("\t\t\t<invoked-method>\n");

		        // Example: class a.B, method m and descriptor "(IJ)V" write the line
		        // "a.B.m(int,long)".
		        instrumenter_config.append(new StringBuffer().append("\t\t\t\t").append(classname).append(".").append(methodname).append(getPattern(signature)).append("\n").toString());

		        instrumenter_config.append("\t\t\t</invoked-method>\n");
			
		    }
	
	// Builds a parenthesized, comma-separated parameter list from a method descriptor.
		public static String getPattern(String signature) {
	        StringBuffer pattern = new StringBuffer();
	        int count = 0;
	        String tok;
	        ArrayList sig;

	        pattern.append("(");

	        // Entries are joined with commas, and count makes sure no comma comes before the first
	        // kept entry. Example: "()V" gives "()".
	        sig = getSignatureComponents(signature);
	        for (Iterator sigit = sig.iterator(); sigit.hasNext();) {
	            tok = (String)sigit.next();
	            // A null entry is written as marker text instead of stopping the output.
	            if (tok == null) { tok = "NULL PARAM INTERNAL ERROR"; }
	            else if (tok.length() == 0) { continue; }
	            if (count > 0) {
	                pattern.append(",");
	            }
	            pattern.append(tok);
	            count++;
	        }
	        pattern.append(")");

	        return pattern.toString();
	    }
	
	
	 /**
	  * header is used as the indent prefix for every line, and each non-empty parameter is written
	  * as its own <param> element.
	  */
	 public static void writeSignatureParams(String header, String signature) {

	        instrumenter_config.append(new StringBuffer().append(header).append("<params>\n").toString());

	        String tok;
	        ArrayList sig;
	        sig = getSignatureComponents(signature);
	        for (Iterator sigit = sig.iterator(); sigit.hasNext();) {
	            tok = (String)sigit.next();
	            if (tok == null) { tok = "NULL PARAM INTERNAL ERROR"; }
	            else if (tok.length() == 0) { continue; }
	            instrumenter_config.append(new StringBuffer().append(header).append("\t<param>").append(tok).append("</param>\n").toString());
	        }

	        instrumenter_config.append(new StringBuffer().append(header).append("</params>\n").toString());
	    }
	 
	
	    public static ArrayList getSignatureComponents(String signature) {
	        String tok;
	        char chartok;
	        String tok2;
	        char chartok2;
	        String tok3;
	        char chartok3;
	        ArrayList sig;
	        int i;
	        int idx;

	        // Tokenize our signature.
	        // i.e. signature: (II)I
	        // B byte signed byte
	        // C char Unicode character code point in the Basic Multilingual Plane, encoded with UTF-16
	        // D double double-precision IEEE 754 floating-point value
	        // F float single-precision IEEE 754 floating-point value
	        // I int integer
	        // J long long integer
	        // L ClassName;  reference an instance of class ClassName
	        // S short signed short
	        // Z boolean true or false
	        // [ reference one array dimension
	        sig = new ArrayList();

	        // Walks the descriptor one character at a time; a token that consumes more than one
	        // character moves i itself, and the loop's i++ then steps past the last character it
	        // used. Example: "(ILjava/lang/String;[J)V" gives "", "int", "java.lang.String",
	        // "long[]", then stops at ')'.
	        for (i = 0; i < signature.length(); i++) {
	            chartok = signature.charAt(i);

	            tok = getExternalName(chartok);
	            if (tok == null) {
	                if (")".startsWith( "" + chartok)) {
	                    // stop at the end of the parameter list
	                        i = signature.length(); 
	                        tok = "";
	                }
	                else if ("L".startsWith( "" + chartok)) {
	                    // A descriptor with no ';' after 'L' makes indexOf return -1, and
	                    // substring then throws StringIndexOutOfBoundsException.
	                    idx = signature.indexOf(";", i);
	                    tok = signature.substring(i + 1, idx);
	                    tok = tok.replace('/', '.');
	                    // point at the ';'
	                    i = idx;
	                }
	                else if ("[".startsWith( "" + chartok)) {
	                    // Reads the element type after '[' at a higher index; a descriptor ending
	                    // in '[' throws StringIndexOutOfBoundsException here.
	                    i = i + 1;
	                    chartok2 = signature.charAt(i);
	                    // Only two array dimensions are recognized. For a third '[' the token is
	                    // "[] []" appended to null, so the parameter reads "null[] []".
	                    if ("[".startsWith( "" + chartok2)) {
	                        i = i + 1;
	                        chartok3 = signature.charAt(i);

	                        tok3 = getExternalName(chartok3);
	                        // A null result here means an object element type, so the class name
	                        // between 'L' and ';' is used. Example: "[[Ljava/lang/Object;" gives
	                        // "java.lang.Object[] []".
	                        if (tok3 == null) {
	                            idx = signature.indexOf(";", i);
	                            tok = signature.substring(i + 1, idx);
	                            tok = new StringBuffer().append(tok.replace('/', '.')).append("[] []").toString();
	                            // point at the ';'
	                            i = idx;
	                        }
	                        else {
	                            tok = new StringBuffer().append(tok3).append("[] []").toString();
	                        }
	                    }
	                    else {
	                        tok2 = getExternalName(chartok2);
	                        // Example: "[Ljava/lang/String;" gives "java.lang.String[]" and "[I"
	                        // gives "int[]".
	                        if (tok2 == null) {
	                            idx = signature.indexOf(";", i);
	                            tok = signature.substring(i + 1, idx);
	                            tok = new StringBuffer().append(tok.replace('/', '.')).append("[]").toString();
	                            // point at the ';'
	                            i = idx;
	                        }
	                        else {
	                            tok = new StringBuffer().append(tok2).append("[]").toString();
	                        }
	                    }
	                }
	                else {
	                    // Mark an unrecognized token
	                    tok = new StringBuffer().append(tok).append(" unknown").toString();
	                }
	            }
	            // Every character consumed adds one entry, so the list also holds "" for '(' and
	            // for the closing ')'; callers skip empty entries to drop them.
	            sig.add(tok);
	        }

	        return sig;
	    }
	    
	    /**
	     * 
	     * @param tokchar the character to check
	     * @return the external type name, an empty string for '(' and ';', or null for '[', 'L' and ')' which need further processing
	     */
	    public static String getExternalName(char tokchar) {
	        String tok;

	        // Building a one-character string lets each case be checked with startsWith.
	        tok = "" + tokchar;

	        if (tok.startsWith("B")) {
	            return "byte";
	        }
	        else if (tok.startsWith("C")) {
	            return "char";
	        }
	        else if (tok.startsWith("D")) {
	            return "double";
	        }
	        else if (tok.startsWith("F")) {
	            return "float";
	        }
	        else if (tok.startsWith("I")) {
	            return "int";
	        }
	        else if (tok.startsWith("J")) {
	            return "long";
	        }
	        else if (tok.startsWith("S")) {
	            return "short";
	        }
	        else if (tok.startsWith("Z")) {
	            return "boolean";
	        }
	        else if (tok.startsWith("V")) {
	            return "void";
	        }
	        else if (tok.startsWith("[")) {
	            // '[', 'L' and ')' start tokens that getSignatureComponents has to finish by
	            // reading further into the descriptor.
	            return null;
	        }
	        else if (tok.startsWith("L")) {
	            return null;
	        }
	        else if (tok.startsWith(";")) {
	            // ';' and '(' add nothing to the parameter list; the empty string tells callers to
	            // skip them.
	            return "";
	        }
	        else if (tok.startsWith("(")) {
	            return "";
	        }
	        else if (tok.startsWith(")")) {
	            return null;
	        }
	        // Unrecognized characters are marked as unknown
	        return new StringBuffer().append(tok).append(" unknown").toString(); 
	    }
	    
  // Writes the class and method entry of an invocation relationship for the given method.
  public static void writeIgnoreCallsFromMethod(MethodModel mm) {
    if (mm == null) {
      System.out.println("NPE mm == null in writeIgnoreCallsFromMethod()");
      return;
    }
    String classname = mm.getClassName();
    String methodname = mm.getMethodName();

    instrumenter_config.append("\t\t<invocation-relationship>\n");
    instrumenter_config.append("\t\t\t<java-class>\n");
    instrumenter_config.append("\t\t\t\t<class-name>\n");
    instrumenter_config.append(new StringBuffer().append("\t\t\t\t\t").append(classname).append("\n").toString());
    instrumenter_config.append("\t\t\t\t</class-name>\n");
    instrumenter_config.append("\t\t\t\t<methods>\n");
    instrumenter_config.append("\t\t\t\t\t<method>\n");

    // Unlike the other writers, this one escapes only a method name that is exactly "<init>" or
    // "<clinit>".
    if ("<init>".equals(methodname)) {
      instrumenter_config.append("\t\t\t\t\t<name>&lt;init&gt;</name>\n");
    } else if ("<clinit>".equals(methodname)) {
      instrumenter_config.append("\t\t\t\t\t<name>&lt;clinit&gt;</name>\n");
    } else {
      instrumenter_config.append(new StringBuffer().append("\t\t\t\t\t<name>").append(methodname).append("</name>\n").toString());
    }

    writeSignatureParams("\t\t\t\t\t", mm.getSignature());

    instrumenter_config.append("\t\t\t\t\t</method>\n");
    instrumenter_config.append("\t\t\t\t</methods>\n");
    instrumenter_config.append("\t\t\t</java-class>\n");
  }

  public static void writeDisableCallsFromMethod(MethodModel mm) {
    writeIgnoreCallsFromMethod(mm);
  }

  /**
   * Writes the same invoked-method entry as writeCallsFromMethodToMethod, but takes the class,
   * name and signature from mim.
   */
  public static void writeIgnoreCallsFromMethodToMethod(MethodInvocationModel mim, String message) {
    if (mim == null) {
      System.out.println("NPE mim == null in writeIgnoreCallsFromMethodToMethod()");
      return;
    }

    String name = mim.getMethodName();
    if (name == null) { System.out.println("NPE name == null in writeIgnoreCallsFromMethodToMethod()"); return; }

    if (name.endsWith("<init>")) {
      int idx = name.indexOf("<init>");
      String newname = name.substring(0, idx);
      name = newname.concat("&lt;init&gt;");
    } else if (name.endsWith("<clinit>")) {
      int idx = name.indexOf("<clinit>");
      String newname = name.substring(0, idx);
      name = newname.concat("&lt;clinit&gt;");
    }

    if (message != null )
        instrumenter_config.append(new StringBuffer().append("\t\t\t<!-- ").append(message).append(" -->\n").toString());

    instrumenter_config.append("\t\t\t<invoked-method>\n");
      instrumenter_config.append(new StringBuffer().append("\t\t\t\t").append(mim.getClassName()).append(".").append(name).append(getPattern(mim.getSignature())).append("\n").toString());

    instrumenter_config.append("\t\t\t</invoked-method>\n");
  }

  public static void writeDisableCallsFromMethodToMethod(MethodInvocationModel mim, String message) {
    writeIgnoreCallsFromMethodToMethod(mim, message);
  }

    public static boolean useManualAvgLoggerTimeSetting()      {
        return usemanualavgloggertimesetting;
    }
    
    public static void setUseManualAvgLoggerTimeSetting(boolean i) {
        usemanualavgloggertimesetting = i;
    }
    
    public static boolean getUseManualAvgLoggerTimeSetting() {
        return usemanualavgloggertimesetting;
    }
    
    public static void setInputOverheadBudgetPct(double i) {
        inputOverheadBudgetPct = i;
    }
   
    /**
     * An int percentage is widened to double. Example: 10 is stored as 10.0.
     */
    public static void setInputOverheadBudgetPct(int i) {
        inputOverheadBudgetPct = i;
    }
   
    public static double getInputOverheadBudgetPct() {
        return inputOverheadBudgetPct;
    }
   
    /**
     * Turns the percentage into a fraction. Example: 10.0 gives 0.1.
     */
    public static double getInputOverheadBudget() {
        return inputOverheadBudgetPct/100.0;
    }
    
    public static void setInvocationBudget(long i) {
        InvocationBudget = i;
    }
    
    public static long getInvocationBudget() {
        return InvocationBudget ;
    }
    
    public static void setTopNCutOffPct(double i) {
        TopNCutOffPct = i;
    }
    
    public static double getTopNCutOffPct() {
        return TopNCutOffPct ;
    }
    
    public static void setBudgetCutOffPct(double i) {
        BudgetCutOffPct = i;
    }
    
    public static double getBudgetCutOffPct() {
        return BudgetCutOffPct ;
    }
    
    public static void setBeginSlice(String i) {
        beginSlice = i;
    }
    
    public static String getBeginSlice() {
        return beginSlice ;
    }
    
    public static void setDefaultDir(String i) {
        defaultDirName = i;
    }
    
    public static String getDefaultDir() {
        return defaultDirName ;
    }
    
    public static void setHeatseekerPolicyConfigurationFileName(String i) {
        heatseekerPolicyConfigurationFileName = i;
    }
    
    public static String getHeatseekerPolicyConfigurationFileName(boolean jvm_specific_dir) {
        String file = "";
    
        // When no explicit file name has been set, the file is built from the default directory:
        // directly inside it for a JVM-specific lookup, otherwise in its parent. An explicitly set
        // name always wins, and if neither is set the result is null.
        if (jvm_specific_dir && heatseekerPolicyConfigurationFileName == null && defaultDirName != null) { 
            file = new StringBuffer().append(getDefaultDir()).append(Path.separator).append("HeatseekerPolicyConfiguration.xml").toString();
        } else if (!jvm_specific_dir && heatseekerPolicyConfigurationFileName == null && defaultDirName != null) {
            // Look for the configuration file in the parent of the default directory
            file = new StringBuffer().append(getDefaultDir()).append(Path.separator).append("..").append(Path.separator).append("HeatseekerPolicyConfiguration.xml").toString(); 
        } else {
            file = heatseekerPolicyConfigurationFileName ;
        }
        
        // trace is not declared in this class as shown.
        trace.log(TraceLevel.DEBUG, new StringBuffer().append("getHeatseekerPolicyConfigurationFileName=").append(file).toString());
        return file ;
    }   
    
    public static void setInstrumenterFile(Path i) {
        instrumenterFile = i;
    }
    
    public static Path getInstrumenterFile() {
        return instrumenterFile;
    }

    public static void setInstrumenterFileName(String i) {
        instrumenterFileName = i;
    }
    
    public static String getInstrumenterFileName() {
        return instrumenterFileName;
    }
    
    public static void setWorkTimeExcludeList(String i) {
        excludeWorkTimeListFileName = i;
    }
    
    public static String getWorkTimeExcludeList() {
        return excludeWorkTimeListFileName;
    }
    
    public static void setBudgetExcludeList(String i) {
        excludeBudgetListFileName = i;
    }
    
    public static String getBudgetExcludeList() {
        return excludeBudgetListFileName;
    }
    
    public static void setSRRootIncludeList(String i) {
        includeSRRootListFileName = i;
    }
    
    public static String getSRRootIncludeList() {
        return includeSRRootListFileName;
    }
    
    public static void setShowCallData(String i) {
        showCallData = i ;
    }
    
    public static String getShowCallData() {
        return showCallData ;
    }

    /**
     * Only "true" in any case, with surrounding spaces ignored, turns analysis on. Any other
     * non-null value leaves the current setting unchanged, and null turns it off.
     */
    public static void setEnableAnalysis(String i) {
        if ( i != null)
        {
            i.trim();

            if ( StringUtilities.upper(i.trim()).equals("TRUE") )
            {
                enableAnalysis = true ;
            }
        }
        else
        {
            enableAnalysis = false ;
        }
    }
    
    public static boolean getEnableAnalysis() {
        return enableAnalysis ;
    }
    
    public static boolean isAnalysisEnabled() {
        return enableAnalysis ;
    }

    public static void setVerbose(boolean i) {
        verbose = i ;
    }
    

    public static boolean isVerbose() {
        // The verbose levels nest, so extremely verbose implies very verbose, which implies
        // verbose.
        return verbose || isVeryVerbose() || isExtremelyVerbose();
    }
    
    public static void setVeryVerbose(boolean i) {
        veryverbose = i ;
    }
    
    public static boolean isVeryVerbose() {
        return veryverbose || isExtremelyVerbose() ;
    }
    
    public static void setExtremelyVerbose(boolean i) {
        extremelyverbose = i ;
    }
    
    public static boolean isExtremelyVerbose() {
        return extremelyverbose ;
    }

    /**
     * Only "false" in any case, with surrounding spaces ignored, turns the budget off. Any other
     * non-null value leaves the setting unchanged, and null turns it back on.
     */
    public static void setUseInvocationBudget(String i) {
        if ( i != null) 
        {
            i.trim();

            if ( StringUtilities.upper(i.trim()).equals("FALSE") )
            {
                UseInvocationBudget = false;
            }
        }
        else
        {
            UseInvocationBudget = true;
        }
    }

    public static void setUseInvocationBudget(boolean i) {
        UseInvocationBudget = i;
    }
    
    public static boolean getUseInvocationBudget() {
        return UseInvocationBudget ;
    }
    
    public static boolean isUseInvocationBudgetEnabled() {
        return UseInvocationBudget ;
    }

    /**
     * Works the same way as setUseInvocationBudget(String): "false" disables the budget, null
     * enables it, and any other value changes nothing.
     */
    public static void setEnableBudget(String i) {
        if ( i != null) 
        {
            i.trim();

            if ( StringUtilities.upper(i.trim()).equals("FALSE") )
            {
                enableBudget = false;
            }
        }
        else
        {
            enableBudget = true;
        }
    }
    
    public static void setEnableBudget(boolean i) {
        enableBudget = i;
    }
    
    public static boolean getEnableBudget() {
        return enableBudget ;
    }
    public static boolean isBudgetEnabled() {
        return enableBudget ;
    }
    
    public static void column(TabularContentWriter log_csv_writer, String chars) throws IOException {
        // Writes the whole string as one column.
        log_csv_writer.column(chars.toCharArray(), 0, chars.length());
    }

    /**
     *
     * truncate the number to 2 decimal digits
     * @param number number to be formated of type double
     * @return the formated result  of type double
     *
     */
    public static double format(double number) {
        // The int cast truncates toward zero instead of rounding. Example: 3.14159 gives 3.14 and
        // -2.567 gives -2.56. Values beyond about 21 million overflow the int.
        int x = (int) (number * 100);
        double num = x / 100.0;
        return num;
    }

    private static void writeSingleRow(TabularContentWriter writer, String stringToWrite) throws IOException {
        writer.startRow();
        column(writer, stringToWrite);
        writer.endRow();
    }

    /**
     * Class.forName runs for each new instance, so the constructor declares the checked exception
     * it can throw.
     */
    public static class SurveyCalibrationDepthOfViewDataSorter implements Comparator {

        final Class mmclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodModel");
        final Class mimclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodInvocationModel");
        final Class sclass = Class.forName("java.lang.String");

        public SurveyCalibrationDepthOfViewDataSorter() throws Exception {
        }

        /**
         * Orders method data by descending invocation count, then by key.
         * String arguments are looked up in allMethodsWithSignatureHashMap.
         */
        public int compare(Object o1, Object o2) {

            Object m1 = null;
            Object m2 = null;
            long cnt1 = 0;
            long cnt2 = 0;
            String key1 = null ;
            String key2 = null ;

            // A String argument is a key into allMethodsWithSignatureHashMap, and the key itself
            // is kept as the tie-breaker. A key with no entry leaves the count at 0.
            if (sclass.isInstance(o1)) {
                m1 = allMethodsWithSignatureHashMap.get(o1);
                key1 = (String)o1 ;
            } else {
                // Leave in incoming MethodModel or MethodInvocationModel
                m1 = o1;
            }
            if (sclass.isInstance(o2)) {
                m2 = allMethodsWithSignatureHashMap.get(o2);
                key2 = (String)o2 ;
            } else {
                // Leave in incoming MethodModel or MethodInvocationModel
                m2 = o2;
            }

            /** Get the incoming object's count */
            if (mmclass.isInstance(m1)) {
                MethodModel mmodel = (MethodModel) m1;
                if (mmodel != null) {
                    cnt1 = mmodel.getInvocationCount();
                }
                // The model's own key is used only when the argument was a model, not a String
                // key.
                if (key1 == null ) { key1 = (String) mmodel.key() ; }
            } else {
                MethodInvocationModel mimodel = (MethodInvocationModel) m1;
                if (mimodel != null) {
                    cnt1 = mimodel.getInvocationCount();
                }
                if (key1 == null ) { key1 = (String) mimodel.key() ; }
            }
            if (mmclass.isInstance(m2)) {
                MethodModel mmodel = (MethodModel) m2;
                if (mmodel != null) {
                    cnt2 = mmodel.getInvocationCount();
                }
                if (key2 == null) { key2 = (String) mmodel.key(); }
            } else {
                MethodInvocationModel mimodel = (MethodInvocationModel) m2;
                if (mimodel != null) {
                    cnt2 = mimodel.getInvocationCount();
                }
                if (key2 == null ) { key2 = (String) mimodel.key() ; }
            }

            int returnInt = 0 ;

            // Higher counts sort first
            if (cnt1 == cnt2) {
                // If the counts are the same, then sort by key
                returnInt = (key1.compareTo(key2)) ;
            }
            else
            {
                if (cnt1 > cnt2) {
                    returnInt = -1;
                }
                else
                {
                    returnInt = 1 ;
                }
            }
            return returnInt ;
        }

        public boolean equals(Object obj) {
            // This delegates to obj.equals, so a null argument throws NullPointerException.
            return obj.equals(this);
        }
    }

}
