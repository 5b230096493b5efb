/*
 * Holds one Adaptive Instrumentation status message: a scope index, a severity index, a numeric
 * code, text and an optional Throwable. Predefined constants cover the usual progress, warning and
 * error cases. toString writes the message as the prefix followed by "^"-separated scope,
 * severity, code and text fields, and the String constructor reads that form back. toElement
 * renders the message as XML for display. formatText replaces the <jvmId> placeholder in the text,
 * and toDisplay selects the messages shown to the user, which are those with external scope.
 */
package com.sydalia.javaperf.j2c.management.plugin.adaptive;

import org.jdom.Element;

// Adaptive Instrumentation status message; can be written to and parsed back from a
// prefixed, "^"-separated string, or rendered as an XML element.
public class AdaptiveMsg {

    /**
     * Severity values are used directly as array indexes into severityDescription and
     * severityElementName, so a severity must stay within 0–4. Otherwise toString, toElement and
     * getSeverityElementName throw ArrayIndexOutOfBoundsException.
     */
    public final static int SEVERITY_UNKNWON = 0;
    public final static int SEVERITY_INFO = 1;
    public final static int SEVERITY_WARNING = 2;
    public final static int SEVERITY_ERROR = 3;
    public final static int SEVERITY_EXCEPTION = 4;
    public final static String[] severityDescription = {"[]", "[info ]", "[warn ]", "[error]", "[xcptn]"};
    /**
     * Maps severity to an XML element name. Warning, error and exception all render as "error",
     * and only info renders as "info".
     */
    public final static String[] severityElementName = {"", "info", "error", "error", "error"};

    public final static int SCOPE_UNKNWON = 0;
    public final static int SCOPE_INTERNAL = 1;
    public final static int SCOPE_EXTERNAL = 2; // displayed to the user
    /**
     * Indexed by scope (0–2). The String constructor finds the scope by comparing the first field
     * with these tags, so changing a tag breaks the reading of messages written earlier.
     */
    public final static String[] scopeDescription = {"[]", "[INT]", "[EXT]"};

    /**
     * The fields are public and mutable, and the static constants below are shared instances. A
     * change made to one constant, for example by formatText, is seen by every later user of that
     * constant.
     */
    public int scope;
    public int severity;
    public int code;
    public String text;
    public Throwable th = null;

    /**
     * All of its fields hold the unknown/empty defaults, and it renders as "AdaptiveMsg:
     * []^[]^0^".
     */
    public final static AdaptiveMsg EMPTY =
            new AdaptiveMsg();
    public final static AdaptiveMsg STARTING =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 100, "Starting Adaptive Instrumentation");
    public final static AdaptiveMsg RUNNING_DATA_COLLECTION =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 101, "Running Adaptive Instrumentation");
    public final static AdaptiveMsg BEGIN_DATA_COLLECTION =
            new AdaptiveMsg(SCOPE_EXTERNAL, SCOPE_INTERNAL, 102, "Begin Data collection");
    public final static AdaptiveMsg CANCELING =
            new AdaptiveMsg(SCOPE_EXTERNAL, SCOPE_INTERNAL, 103, "Cancelling Adaptive Instrumentation");
    public final static AdaptiveMsg CANCELING_DATA_COLLECTION =
            new AdaptiveMsg(SCOPE_EXTERNAL, SCOPE_INTERNAL, 104, "Cancelling Data collection");
    public final static AdaptiveMsg FINISHED_DATA_COLLECTION =
            new AdaptiveMsg(SCOPE_EXTERNAL, SCOPE_INTERNAL, 105, "Finished Data collection");
    public final static AdaptiveMsg SAVING =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 106, "Saving Startup Configuration");
    public final static AdaptiveMsg USING_EXISTING_SURVEY =
            new AdaptiveMsg(SCOPE_EXTERNAL, SCOPE_INTERNAL, 107, "Using Existing Survey Data Collection");
    public final static AdaptiveMsg APPLYING_ADAPTIVE =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 108, "Applying Adaptive Instrumentation");
    public final static AdaptiveMsg APPLIED_ADAPTIVE =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 109, "Applied Adaptive Instrumentation Policy Results");
    public final static AdaptiveMsg APPLYING_IXP =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 110, "Applying Instrumentation Explorer Changes");
    public final static AdaptiveMsg NOT_APPLYING_IXP =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 111, "Not Applying Instrumentation Explorer Changes");
    public final static AdaptiveMsg DONE =
            new AdaptiveMsg(SCOPE_INTERNAL, SEVERITY_INFO, 199, "Done");
    /**
     * "<jvmId>" is a placeholder that formatText replaces with the actual JVM id before display.
     */
    public final static AdaptiveMsg CANNOT_CONTACT_JVM =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_WARNING, 200, "The <jvmId> JVM cannot be contacted by " +
                    "the J2EE Collector. The JVM may not be running.  Adaptive Instrumentation cannot collect " +
                    "new survey data files, or immediately apply results, unless the JVM is " +
                    "running and communicating with the J2EE Collector.  " +
                    "Recommend you click Close and start the JVM.");
    public final static AdaptiveMsg CONTACT_LOST_WITH_JVM =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_WARNING, 201, "The J2EE Collector has lost contact with " +
                    "the <jvmId>. The JVM may not be running.  Adaptive Instrumentation cannot immediately " +
                    "apply results unless the JVM is running and communicating with the J2EE Collector. " +
                    " Recommend you restart the JVM to load the Adaptive Instrumentation results.");
    public final static AdaptiveMsg NO_SURVEY =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_WARNING, 202, "This JVM's instrumentation is not configured to " +
                    "collect valid survey data so Adaptive Instrumentation new data collection " +
                    "has been disabled.  To enable survey data collection for this JVM make the following modifications " +
                    "to the Precise for J2EE JVM specific configuration: either enable " +
                    "OverInstrumentationProtection.xml in the InstrumenterConfigList.xml, or set this " +
                    "JVM's survey-enabled element to true in Survey.xml.  Finally restart the JVM and re-run " +
                    "Adaptive Instrumentation.");

    /**
     * This suffix is appended to the text of codes 301–303, so those three messages share the same
     * troubleshooting paragraph.
     */
    final static String SURVEY_FILE_SAVE_ERR = "  Data file save errors can happen, for example, if " +
            "Adaptive Instrumentation survey data collection files are locked, or " +
            "the amount of free memory in the monitored JVM becomes low, or other errors prevent " +
            "the files from being saved properly.  Known Troubleshooting Actions are that this " +
            "problem may be solved by releasing locked files, or " +
            "increasing the size of the monitored JVM's object heap memory (-Xmx for all vendors), next " +
            "restart the JVM, next remove all survey*.ser* files from this JVM's Precise for J2EE Collector " +
            "specific directory, and finally rerun Adaptive Instrumentation.  " +
            "For more information, please refer to messages located above and below this window, the J2EE " +
            "Collector or instrumenter log, the monitored JVMs output, and the latest Adaptive Instrumentation " +
            "documentation and technical support.  ";
    public final static AdaptiveMsg ERROR_SAVING_BEGIN_DATA_COLLECTION_FILE =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_ERROR, 301, "Error saving the begin data collection file." +
                    AdaptiveMsg.SURVEY_FILE_SAVE_ERR);
    public final static AdaptiveMsg ERROR_SAVING_END_DATA_COLLECTION_FILE =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_ERROR, 302, "Error saving the end data collection file." +
                    AdaptiveMsg.SURVEY_FILE_SAVE_ERR);
    public final static AdaptiveMsg ERROR_SAVING_DATA_COLLECTION_FILE =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_ERROR, 303, "Error saving the data collection files." +
                    AdaptiveMsg.SURVEY_FILE_SAVE_ERR);
    public final static AdaptiveMsg UNEXPECTED_FILE_STATE =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_ERROR, 304, "Survey data or other files were found in an " +
                    "unexpected state for this JVM. This can happen, for example, if Adaptive Instrumentation " +
                    "data collection has not been run, or files are locked, or the amount of free memory becomes " +
                    "low or other errors prevent the files from being saved properly.  " +
                    " For more information, please refer to messages located above and below " +
                    "this window, the J2EE Collector's log, and the latest Adaptive Instrumentation " +
                    "documentation and technical support.  " +
                    "Known Troubleshooting Actions are that this problem " +
                    "may be solved by releasing locked files, " +
                    "increasing the size of the monitored JVM's object heap memory (-Xmx for all vendors), next " +
                    "Enable Adaptive Instrumentation Startup Settings, " +
                    "next restart the JVM, next remove all " +
                    "survey*.ser* files from this JVM's Precise for J2EE Collector specific directory, and " +
                    "finally rerun Adaptive Instrumentation.");
    /**
     * Code 999 is also used by ERROR_IN_POLICIES and by the Throwable-only constructor, so the
     * code alone does not tell these messages apart.
     */
    public final static AdaptiveMsg OUT_OF_MEMORY_ERROR =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_ERROR, 999, "This error occurs when the amount of free memory " +
                    "becomes low in the J2EE Collector.  Known Troubleshooting " +
                    "Actions are that this problem may be solved by increasing the size of the J2EE Collector JVM's object heap " +
                    "memory, next restart the collector using AdminPoint, and finally rerun Adaptive Instrumentation.  " +
                    " For more information, please refer to messages located above and below this window, the J2EE " +
                    "Collector's log, and the latest Adaptive Instrumentation documentation and technical support.");

    public final static AdaptiveMsg ERROR_IN_POLICIES =
            new AdaptiveMsg(SCOPE_EXTERNAL, SEVERITY_ERROR, 999, "Abnormal termination of the Adaptive Instrumentation" +
                    " Policies was detected.  This can happen, for example, if " +
                    "the amount of free memory becomes low or files are locked.  " +
                    "For more information, please refer to messages located above in this window, the J2EE " +
                    "Collector's log, or product documentation and technical support.");
    public AdaptiveMsg() {
        this.scope = SCOPE_UNKNWON;
        this.severity = SEVERITY_UNKNWON;
        this.code = 0;
        this.text = "";
    }

    public AdaptiveMsg(int scope, int severity, int code, String text) {
        this.scope = scope;
        this.severity = severity;
        this.code = code;
        this.text = text;
    }

    /**
     * Derives the scope from the severity. Warning, error and exception (2–4) become external and
     * are shown to the user; info and unknown become internal. For example, SEVERITY_WARNING (2)
     * gives SCOPE_EXTERNAL.
     */
    public AdaptiveMsg(int severity, int code, String text) {
        this.scope = severity >= SEVERITY_WARNING ? SCOPE_EXTERNAL : SCOPE_INTERNAL;
        this.severity = severity;
        this.code = code;
        this.text = text;
    }

    public AdaptiveMsg(int scope, int severity, int code, String text, Throwable th) {
        this.scope = scope;
        this.code = code;
        this.severity = severity;
        this.text = text;
        this.th = th;
    }

    /**
     * A bare exception is always external, with severity exception and code 999, so it is
     * displayed with a generic text. The Throwable only appears in toString.
     */
    public AdaptiveMsg(Throwable th) {
        this.scope = SCOPE_EXTERNAL;
        this.code = 999;
        this.severity = SEVERITY_EXCEPTION;
        this.text = "Adaptive Instrumentation encountered an error";
        this.th = th;
    }
    /**
     * Unlike the three-argument constructor, this one always sets external scope, whatever the
     * severity.
     */
    public AdaptiveMsg(int severity, int code, String text, Throwable th) {
        this.scope = SCOPE_EXTERNAL;
        this.code = code;
        this.severity = severity;
        this.text = text;
        this.th = th;
    }

    public static final String prefix = "AdaptiveMsg: ";
    public static final String fieldSeparator = "^";
    /**
     * Reads the toString form. Any text before the prefix is skipped, and fields that are missing
     * keep their unknown/empty defaults. A string without the prefix yields a message equal to
     * EMPTY.
     */
    public AdaptiveMsg(String strMsg) {
        this.scope = SCOPE_UNKNWON;
        this.severity = SEVERITY_UNKNWON;
        this.code = 0;
        this.text = "";
        if (strMsg.indexOf(prefix) >= 0) {
            strMsg = strMsg.substring(strMsg.indexOf(prefix) + prefix.length());
            // \Q...\E quotes "^" so that it is matched literally rather than as a regex anchor.
            String fields[] = strMsg.split("\\Q"+fieldSeparator+"\\E");
            if (fields.length >= 1) {
                // The scan stops at the first matching tag after index 0. An unrecognised tag
                // leaves the scope unknown (0) instead of failing.
                for (int i = 0; scope == SCOPE_UNKNWON && i < scopeDescription.length; i++) {
                    if (fields[0].equals(scopeDescription[i])) {
                        scope = i;
                    }
                }
                if (fields.length >= 2) {
                    for (int i = 0; severity == SEVERITY_UNKNWON && i < severityDescription.length; i++) {
                        if (fields[1].equals(severityDescription[i])) {
                            severity = i;
                        }
                    }
                    if (fields.length >= 3) {
                        // Throws NumberFormatException if the third field is not an integer.
                        code = Integer.parseInt(fields[2]);
                    }
                    // Only the fourth field becomes text. Any part of the text after an embedded
                    // "^", and the Throwable field that toString appends, are not read back.
                    if (fields.length >= 4) {
                        text = fields[3];
                    }
                }
            }
        }
    }
    /**
     * Only external-scope messages count as user-visible. Internal progress messages such as
     * STARTING return false.
     */
    public boolean toDisplay(){
        return scope == SCOPE_EXTERNAL;
    }

    /**
     * For example, STARTING becomes "AdaptiveMsg: [INT]^[info ]^100^Starting Adaptive
     * Instrumentation".
     */
    public String toString() {
        if (th == null) {
            return prefix + scopeDescription[scope] + fieldSeparator + severityDescription[severity] +fieldSeparator+
                code+fieldSeparator+ text;
        } else {
            // When a Throwable is present, its toString value is appended as a fifth field.
            return prefix + scopeDescription[scope] + fieldSeparator + severityDescription[severity] +fieldSeparator+
                    code+fieldSeparator+ text+ fieldSeparator + th;
        }
    }

    /**
     * For example, CANNOT_CONTACT_JVM (warning, 200) becomes an <error> element containing
     * <code>200</code> and <description> with the text.
     */
    public Element toElement () {
        Element codeElm = new Element("code");
        codeElm.setText(String.valueOf(code));
        Element descriptionElm= new Element("description");
        descriptionElm.setText(text);

        // An unknown severity (0) maps to the empty name "", which JDOM's name check rejects, so
        // this needs a known severity.
        Element errorElm = new Element(severityElementName[severity]);
        errorElm.addContent(codeElm);
        errorElm.addContent(descriptionElm);

        return errorElm;
    }

    /**
     * Changes text in place. For example, with "web1", "The <jvmId> JVM cannot..." splits into
     * ["The ", " JVM cannot..."] and is rejoined as "The web1 JVM cannot...".
     */
    public void formatText(String jvmId) {
        String[] parts = text.split("\\Q<jvmId>\\E");
        // With no placeholder the split gives one part, so the text is left unchanged.
        if (parts.length > 1){
            text = parts[0];
            for (int i = 1; i < parts.length; i++){
                text = text + jvmId + parts[i];
            }
        }
    }

    /**
     * Returns the same XML element name that toElement uses, so callers can group messages under
     * "info" or "error".
     */
    public String getSeverityElementName(){
        return severityElementName[severity];
    }

}
