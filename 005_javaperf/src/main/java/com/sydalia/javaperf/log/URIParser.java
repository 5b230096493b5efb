package com.sydalia.javaperf.log;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;

/**
 * Parses a URI and extracts the iView data from it. It avoids regex.
 * The results are kept per thread.
 */
public class URIParser {

    /**
     * Per-thread results mean setUri and the later getters must run on the same thread.
     */
    private static ThreadLocal uriDataThreadLocal = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new URIData();
        }
    };

    private static HashMap getParameterCache = new HashMap();

    private static final String sentinel = "not-a-HttpServletRequest";


    /**
     * Sets the uri that needs to be parsed.
     *
     * @param uri
     */
    public static void setUri(String uri) {
        // A fresh URIData per call keeps flags from an earlier URI from leaking into this one.
        URIData uriData = new URIData();
        uriData.uri = uri;
        uriDataThreadLocal.set(uriData);
        analyzeUri(uriData);
    }

    /*
     * CAUTION: HERE BE DRAGONS!!
     * this method will gather the logic in terms of detecting iviews. it is preferred for this
     * to be within one place, so change with caution this method
     */
    private static void analyzeUri(URIData uriData) {
        if (uriData.uri == null)
            return;

        uriData.uriLength = uriData.uri.length();

        // These positions track the most recently seen characters while scanning right to left, to
        // detect an encoded slash like "%2F" or "!2f".
        int exclamationOrPercentCharPos = 0;
        int twoOrThreeCharPos = 0;
        int fCharPos = 0;

        StringCharacterIterator iter = new StringCharacterIterator(uriData.uri);
        char c = iter.last();

        // Scans backwards from the end and stops as soon as a classification is made or the start
        // of the string is reached.
        while (!uriData.uriEndsWithClassName && !uriData.uriContainsIViewChars && c != CharacterIterator.DONE) {
            switch (c) {
                case '/':
                    // Only the first hit counts, which during a backward scan is the rightmost
                    // slash.
                    if (uriData.indexOfLastSlash == -1) {
                        uriData.indexOfLastSlash = iter.getIndex();
                    }
                    break;
                case '.':
                    if (uriData.indexOfLastDot == -1) {
                        uriData.indexOfLastDot = iter.getIndex();
                    }
                    break;
                case 'F':
                case 'f':
                    fCharPos = iter.getIndex();
                    break;
                case '2':
                case '3':
                    twoOrThreeCharPos = iter.getIndex();
                    break;
                case '!':
                case '%':
                    exclamationOrPercentCharPos = iter.getIndex();
                    // Matches when the digit follows the marker directly and the F follows the
                    // digit; the stored index points at the F.
                    if ((twoOrThreeCharPos == exclamationOrPercentCharPos + 1) && (fCharPos == exclamationOrPercentCharPos + 2)) {
                        uriData.indexOfLastEncodedSlash = fCharPos;
                    }
                    break;
            }
            c = iter.previous();

            if ((uriData.indexOfLastEncodedSlash > -1) && (uriData.indexOfLastEncodedSlash < uriData.uriLength)) {
                // The later of the real and the encoded slash wins, so the candidate is the text
                // after it.
                uriData.indexOfLastSlash = Math.max(uriData.indexOfLastSlash, uriData.indexOfLastEncodedSlash);
                String candidate = uriData.uri.substring(uriData.indexOfLastSlash + 1);
                // !!!HERE BE DRAGONS!!!
                // the next if is the starting point of detecting if the name is inside the uri or outside
                if (candidate.startsWith("com.")) {
                    // The remaining string starts with a com.* -> class name.
                    uriData.uriEndsWithClassName = true;
                    // The remaining string might not be solely iView technical name:
                    if ((uriData.indexOfLastDot > -1) && (uriData.indexOfLastDot < uriData.uriLength)) {
                        // For a com.* candidate, the name is the text after the rightmost dot,
                        // e.g. "com.a.b.View" gives "View".
                        uriData.iViewTechnicalName = uriData.uri.substring(uriData.indexOfLastDot + 1);
                    } else {
                        // Then this might be the actual iView technical name.
                        uriData.iViewTechnicalName = candidate;
                    }
                } else {
                    // Any other text after an encoded slash is taken as the iView name; a URI with
                    // no encoded slash is never classified.
                    uriData.uriContainsIViewChars = true;
                    uriData.iViewTechnicalName = candidate;
                }
            }

        }
    }


    /**
     * determines based on uri if url and httpmethod combination is considered an iView or not
     *
     */
    public static boolean uriContainsiView() {
        URIData uriData = (URIData) uriDataThreadLocal.get();
        return uriData.uriEndsWithClassName || uriData.uriContainsIViewChars;
    }

    /**
     * returns the iView technical name extracted from the uri
     *
     * @return the iview name extracted
     */
    public static String getIViewName() {
        URIData uriData = (URIData) uriDataThreadLocal.get();
        return uriData.iViewTechnicalName;
    }

    /**
     * As a hook to implement any special cases found in iViews.
     * please, take care to keep it close and clean
     *
     * @param iViewName
     * @param httpServletRequest can be null
     * @return the amended iView if necessary
     */
    private static String considerIViewSpecialCases(String iViewName, Object httpServletRequest) {
        return iViewName;
    }

    /**
     * returns the value of a HTTP parameter for a given HttpServletRequest and a parameterName
     *
     * @param obj   The HttpServlet request object. If null then " " is returned
     * @param param The parameter to retrieve
     * @return The parameter value analyzed
     */
    public static String getHttpParameter(Object obj, String param) {

        Method meth = null;
        // String.class is resolved once and kept in stringClass.
        Class[] pStringCL = new Class[]{(stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass};
        Object[] args = new Object[]{param};

        // A single space stands for no value, so callers never get null.
        if (obj == null) return " ";
        Class c = obj.getClass();

        // first check to see if we have cached the sentinal of the method
        Object fromCache = getParameterCache.get(c);
        // The unlocked read may miss a concurrent put; the second read under the lock covers that,
        // at the cost of an occasional extra reflection lookup.
        if (fromCache == null) {
            // there was nothing in the cache yet, read again under the lock
            synchronized (getParameterCache) {
                fromCache = getParameterCache.get(c);
            }
        }
        if (fromCache != null) {
            // The sentinel marks classes already known not to be HttpServletRequest, so the
            // interface search is skipped for them.
            if (fromCache == sentinel) return " ";
            meth = (Method) fromCache;
        }

        try {
            Class up = c;
            // Walks up the superclasses because the interface may be declared on an ancestor, not
            // on the runtime class.
            while (up != null && meth == null) {
                Class[] interfaces = up.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    if (interfaces[i].getName().equals("javax.servlet.http.HttpServletRequest")) {
                        meth = interfaces[i].getDeclaredMethod("getParameter", pStringCL);
                        synchronized (getParameterCache) {
                            getParameterCache.put(c, meth);
                        }
                    }
                }
                up = up.getSuperclass();
            }
            if (meth == null) {
                // No class in the hierarchy implements the HttpServletRequest interface
                synchronized (getParameterCache) {
                    getParameterCache.put(c, sentinel);
                    return " ";
                }
            } else {
                // 'empty' string if null so it doesn't cause NPEs in callers
                Object value = meth.invoke(obj, args);
                return value == null ? " " : value.toString();
            }
        } catch (NoSuchMethodException nsme) {
            trace.log(TraceLevel.DEBUG, " getHttpParameter: NoSuchMethodException " + nsme);
        } catch (IllegalAccessException iae) {
            trace.log(TraceLevel.DEBUG, " getHttpParameter: IllegalAccessException " + iae);
        } catch (InvocationTargetException ite) {
            trace.log(TraceLevel.DEBUG, " getHttpParameter: InvocationTargetException " + ite);
        }
        return " ";
    }

    private static class URIData {
        private String uri = null;
        private int uriLength = -1;
        private int indexOfLastSlash = -1;
        private int indexOfLastEncodedSlash = -1;
        private int indexOfLastDot = -1;
        private boolean uriContainsIViewChars = false;
        private boolean uriEndsWithClassName = false;
        private String iViewTechnicalName = "";
    }

    //logging
    private static final Trace trace = Trace.getInstance(URIParser.class);

    //reflection utils cache
    static Class stringClass;

    /**
     * Turns a missing class into an error, since java.lang.String is expected to always exist.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError x = new NoClassDefFoundError();
            x.initCause(e);
            throw x;
        }
    }

}
