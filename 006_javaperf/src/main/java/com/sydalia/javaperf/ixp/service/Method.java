package com.sydalia.javaperf.ixp.service;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.javaperf.ixp.IxpStaticServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class wall the class/method/method signature that was call, along with number of times it
 * was called, responseTime, workTime and a hash of unique callerInfo - e.g. the caller class/method and
 * line number
 *
 */
public class Method {

    private String jvmid;
    private String host;
    private String className;
    private String methodName;
    private String signature;
    private CalleeData callee;
    private HashMap callers;
    /**
     * Separate lock object so lazy display-name building does not contend with locking on the
     * Method itself.
     */
    private Object displayNameLock = new Object();
    private String displayName;

    /**
     * Method
     *
     * @param jvmid String
     * @param host String
     * @param className String
     * @param methodName String
     * @param signature String
     */
    private Method(String jvmid, String host, String className,
                   String methodName, String signature) {
        this.jvmid = jvmid;
        this.host = host;
        setClassName(className);
        setMethodName(methodName);
        setSignature(signature);
    }

    /**
     * getHost
     *
     * @return String
     */
    public String getHost() {
        return host;
    }

    /**
     * getJvmid
     *
     * @return String
     */
    public String getJvmid() {
        return jvmid;
    }

    /**
     * getMethod
     * Attempts to read from the Hash, looking for a Method. If not found, then a new method
     * is created
     * @param host String
     * @param jvmid String
     * @param className String
     * @param methodName String
     * @param signature String
     * @return Method
     */
    public static Method getMethod(String host, String jvmid, String className,
                                   String methodName, String signature) {
        // Methods are interned per host and jvm through the static hash, so callers should use
        // this factory rather than expect a fresh instance.
        Method method = IxpStaticServices.getInstance().getMethodFromHash(host,
                jvmid, className, methodName, signature);
        if (method == null) {
            method = new Method(jvmid, host, className, methodName, signature);
            IxpStaticServices.getInstance().setMethodInHash(host, jvmid, method);
        }
        return method;
    }

    /**
     * getMethod
     * Attemps to read from the hash, looking for a Method
     * @param host String
     * @param jvmid String
     * @param methodUniqueId String
     * @return Method
     */
    public static Method getMethod(String host, String jvmid,
                                   String methodUniqueId) {
        Method method = IxpStaticServices.getInstance().getMethodFromHash(host,
                jvmid, methodUniqueId);

        return method;
    }

    /**
     * setBaselineValues
     * If a callee exists, have it set its own baseline values. If callers exist, have them
     * set their own baseline values
     */
    public void setBaselineValues() {
        if (callee != null) {
            callee.setBaselineValues(this);
        }
        if (callers != null && callers.size() > 0) {
            // Only the baseline walk locks the callers map. addCallerData and getCallerContexts do
            // not, so they are not guarded by this lock.
            synchronized (callers) {
                Iterator iter = callers.values().iterator();
                CallerData data;
                while (iter.hasNext()) {
                    data = (CallerData) iter.next();
                    data.setBaselineValues(this);
                }
            }
        }
    }

    /**
     * setCallee
     * Sets the callee, or if it exists, updates its values.
     * @param callee CalleeData
     */
    public void setCallee(CalleeData callee) {
        if (this.callee == null) {
            this.callee = callee;
        } else {
            // A null update is ignored once a callee is set. The existing object is updated in
            // place, so references held by tree leaves stay current.
            if (callee != null) {
                this.callee.updateValues(callee);
            }
        }
    }

    /**
     * getCallee
     *
     * @return CalleeData
     */
    public CalleeData getCallee() {
        return callee;
    }

    /**
     * getCallerContexts
     *
     * @return List
     */
    public List getCallerContexts() {
        return new ArrayList(getCallers().values());
    }

    /**
     * getClassName
     *
     * @return String
     */
    public String getClassName() {
        return className;
    }

    /**
     * getDisplayName
     *
     * @return String
     */
    public String getDisplayName() {
        // Double-checked lazy init, e.g. class "a.B", name "m", signature "(I)V" gives
        // "a.B.m(int):void". The unsynchronized first read relies on the field being assigned only
        // once, after the string is complete.
        if (displayName == null) {
            synchronized (displayNameLock) {
                if (displayName == null) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(className);
                    buffer.append(".");
                    buffer.append(methodName);
                    buffer.append("(");
                    // A null signature returns null here, and Arrays.asList then throws.
                    String[] params = extractParametersFromInternalSignature(
                            signature);
                    for (Iterator iparameter = Arrays.asList(params).
                            iterator(); iparameter.hasNext(); ) {
                        String parameter = (String) iparameter.next();
                        buffer.append(parameter);
                        if (iparameter.hasNext()) {
                            buffer.append(", ");
                        }
                    }
                    buffer.append(")");
                    String returnType =
                            extractReturnTypeFromInternalSignature(signature);
                    if (returnType != null && returnType.length() > 0) {
                        buffer.append(":");
                        buffer.append(returnType);
                    }
                    displayName = buffer.toString();
                }
            }
        }
        return displayName;
    }

    /**
     * getMethodName
     *
     * @return String
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * calculateUniqueId
     *
     * @param className String
     * @param methodName String
     * @param signature String
     * @return String
     */
    public static String calculateUniqueId(String className, String methodName,
                                           String signature) {
        return calculateUniqueId(className + "." + methodName + signature);
    }

    /**
     * calculateUniqueId
     *
     * @param internalName String
     * @return String
     */
    public static String calculateUniqueId(String internalName) {
        // The "C" prefix marks ids built from internal names. Two Methods with equal class, name
        // and signature always share an id.
        return "C" + TacBase64.TACCalculateBase64Hash(internalName);

    }

    /**
     * getCalleeInstrumentationType
     *
     * @return String
     */
    public String getCalleeInstrumentationType() {
        String val = null;
        if (callee != null) {
            val = callee.getInstrumentationType();
        }
        return val;
    }

    /**
     * getCallerInstrumentationType
     *
     * @param callerUniqueId String
     * @return String
     */
    public String getCallerInstrumentationType(String callerUniqueId) {
        CallerData caller = (CallerData) getCallers().get(callerUniqueId);
        String type = null;
        if (caller != null) {
            type = caller.getInstrumentationType();
        }
        return type;
    }

    /**
     * getInternalName
     *
     * @return String
     */
    public String getInternalName() {
        return getClassName() + "." + getMethodName() + getSignature();
    }

    /**
     * getSignature
     *
     * @return String
     */
    public String getSignature() {
        return signature;
    }

    /**
     * getUniqueId
     *
     * @return String
     */
    public String getUniqueId() {
        return calculateUniqueId(getInternalName());
    }

    /**
     * addCallerData
     * Adds the CallerData, or updates the values if it exists
     * @param caller CallerData
     */
    public void addCallerData(CallerData caller) {
        if (caller != null) {
            // Remove-then-put keeps the same key and object, so the net effect is an in-place
            // update of the existing caller's values and baseline.
            if (getCallers().containsKey(caller.getCallerMethodId())) {
                CallerData existingCaller = (CallerData) getCallers().
                        get(caller.getCallerMethodId());
                getCallers().remove(caller.getCallerMethodId());
                existingCaller.updateValues(caller);
                getCallers().put(existingCaller.getCallerMethodId(),
                                 existingCaller);
            } else {
                getCallers().put(caller.getCallerMethodId(), caller);
            }
        }
    }

    /**
     * hasCallerContexts
     *
     * @return boolean
     */
    public boolean hasCallerContexts() {
        return (getCallers().size() > 0);
    }

    /**
     * getCallers
     *
     * @return HashMap
     */
    private HashMap getCallers() {
        if (callers == null) {
            callers = new HashMap();
        }
        return callers;
    }

    /**
     * setClassName
     *
     * @param className String
     */
    private void setClassName(String className) {
        this.className = className;
    }

    /**
     * setMethodName
     *
     * @param methodName String
     */
    private void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * setSignature
     *
     * @param signature String
     */
    private void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * convertParamToExternalFormat
     *
     * @param param String
     * @return String
     */
    private static String convertParamToExternalFormat(String param) {
        boolean isArray = false;
        String returnVal = "";
        if (param != null) {
            // Each leading '[' marks one array dimension, but any count adds only a single "[]".
            // An empty string makes charAt throw.
            while (param.charAt(0) == '[') {
                param = param.substring(1);
                isArray = true;
            }
            switch (param.charAt(0)) {
            case 'B':
                returnVal = "byte";
                break;
            case 'C':
                returnVal = "char";
                break;
            case 'D':
                returnVal = "double";
                break;
            case 'F':
                returnVal = "float";
                break;
            case 'I':
                returnVal = "int";
                break;
            case 'J':
                returnVal = "long";
                break;
            case 'L':
                // Object types keep slash separators and lose only the leading 'L'. The trailing
                // ';' was already removed by the parameter scan or the return-type trim.
                returnVal = param.substring(1, param.length());
                break;
            case 'S':
                returnVal = "short";
                break;
            case 'V':
                returnVal = "void";
                break;
            case 'Z':
                returnVal = "boolean";
                break;
            }
            if (isArray) {
                returnVal += "[]";
            }
        }
        return returnVal;
    }

    /**
     * extractParametersFromInternalSignature
     *
     * @param sig String
     * @return String[]
     */
    private static String[] extractParametersFromInternalSignature(String sig) {
        if (sig == null) {
            return null;
        }

        if (sig.startsWith("(")) {
            sig = sig.substring(1, sig.length());
        }
        int indexOfParen = sig.indexOf(")");
        if (indexOfParen >= 0) {
            sig = sig.substring(0, indexOfParen);
        }

        // Each parameter is one primitive letter or an 'L...;' object type, either optionally
        // preceded by '[' array markers.
        List parameterList = new ArrayList();
        int pos = 0;
        while (pos < sig.length()) {
            int start = pos;
            while (pos < sig.length() && sig.charAt(pos) == '[') {
                pos++;
            }
            if (pos < sig.length() && sig.charAt(pos) == 'L') {
                int semi = sig.indexOf(';', pos);
                int end = semi < 0 ? sig.length() : semi;
                parameterList.add(convertParamToExternalFormat(
                        sig.substring(start, end)));
                pos = semi < 0 ? sig.length() : semi + 1;
            } else {
                pos = Math.min(pos + 1, sig.length());
                parameterList.add(convertParamToExternalFormat(
                        sig.substring(start, pos)));
            }
        }
        String[] parameterTypes =
                (String[]) parameterList.toArray(new String[parameterList.size()]);
        return parameterTypes;
    }

    /**
     * extractReturnTypeFromInternalSignature
     *
     * @param sig String
     * @return String
     */
    private static String extractReturnTypeFromInternalSignature(String sig) {
        String returnType = null;
        if (sig != null) {
            int indexOfParen = sig.indexOf(")");
            if (indexOfParen >= 0) {
                returnType = sig.substring(indexOfParen + 1);
                if (returnType.endsWith(";")) {
                    returnType = returnType.substring(0,
                            returnType.length() - 1);
                }
            }
        }
        // A null or paren-less signature passes null and yields "", which getDisplayName treats as
        // no return type.
        return convertParamToExternalFormat(returnType);
    }
}
