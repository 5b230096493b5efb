/*
 * Splits an HTTP invocation that carries a URI into two stack levels: an outer entry named after
 * the URI and an inner entry for the method itself, with its captured arguments, coloring and HTTP
 * method and URI cleared. On push the URI entry goes in first and the method entry on top of it.
 * On pop the method entry is processed and popped, then the URI entry's pop is processed and its
 * status returned, leaving that entry's own pop() to the caller. Events without a URI, of another
 * invocation type, or whose URI is a single space pass straight through.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.log.LoggerPassedData;

/**
 * this decorator handles the http traces that report both the starting and ending methods
 * in the same method call - we only want thhe ending method
 */
public class ThreadStackHTTPDecorator extends AbstractThreadStackDecorator {

    public ThreadStackHTTPDecorator(IThreadStack decoratedThreadStack) {
        super(decoratedThreadStack);
    }

    @Override
    public long processPop(LoggerPassedData lpd) {
        if (lpd.getHttpUril() != null && "HTTP".equals(lpd.getInvocationType()) &&
                !lpd.getHttpUril().equals(" ")) {
            LoggerPassedData lpdHttp = creale_Http_lpd(lpd);

            lpd.setCapturedArguments(null);
            lpd.setColoring(null);
            lpd.setHttpMethod(null);
            lpd.setHttpUril(null);
            //We only want the end of the stack. the start is used only internally
            getDecoratedThreadStack().processPop(lpd);
            getDecoratedThreadStack().pop();
            return getDecoratedThreadStack().processPop(lpdHttp);
        }
        return getDecoratedThreadStack().processPop(lpd);
    }

    @Override
    public void processPush(LoggerPassedData lpd, GlobalData globalData) {
        if (lpd.getHttpUril() != null && "HTTP".equals(lpd.getInvocationType()) &&
                !lpd.getHttpUril().equals(" ")) {
            LoggerPassedData lpdHttp = creale_Http_lpd(lpd);

            getDecoratedThreadStack().processPush(lpdHttp, globalData);
            lpd.setCapturedArguments(null);
            lpd.setColoring(null);
            lpd.setHttpMethod(null);
            lpd.setHttpUril(null);
            getDecoratedThreadStack().processPush(lpd, globalData);
        } else {
            getDecoratedThreadStack().processPush(lpd, globalData);
        }
    }

    /**
     * Builds the URI entry from a clone without captured arguments or SQL, using the URI as both
     * short and full name with no hashing provider; callers take it before nulling the URI on the
     * original.
     */
    private LoggerPassedData creale_Http_lpd(LoggerPassedData lpd) {
        LoggerPassedData lpdHttp = lpd.cloneLPD();
        lpdHttp.setCapturedArguments(null);
        lpdHttp.setSql(null);
        lpdHttp.setInvocationIdentifier(InvocationIdentifierFactory.instance().getGenetricInvocationIdentifier(lpd.getHttpUril(), lpd.getHttpUril(), null));
        return lpdHttp;
    }

}
