/*
 * Rewrites each event's invocation identifier before passing it down the chain, on push, pop and
 * exception alike, so the decorators below and the stack itself see a name chosen from the event's
 * naming fields rather than whatever identifier it arrived with.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.log.LoggerPassedData;

public class ThreadStackNameResolverDecorator extends AbstractThreadStackDecorator {

    public ThreadStackNameResolverDecorator(IThreadStack decoratedThreadStack) {
        super(decoratedThreadStack);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator#processPop(com.sydalia.javaperf.log.LoggerPassedData)
     */
    @Override
    public long processPop(LoggerPassedData lpd) {
        resolveName(lpd);
        return super.processPop(lpd);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator#processPush(com.sydalia.javaperf.log.LoggerPassedData,
     * com.sydalia.javaperf.lib.aggregator.GlobalData)
     */
    @Override
    public void processPush(LoggerPassedData lpd, GlobalData globalData) {
        resolveName(lpd);
        super.processPush(lpd, globalData);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator#registerException(com.sydalia.javaperf.log.LoggerPassedData
     * , com.sydalia.javaperf.lib.aggregator.GlobalData)
     */
    @Override
    public long registerException(LoggerPassedData lpd, GlobalData globalData) {
        resolveName(lpd);
        return super.registerException(lpd, globalData);
    }

    /**
     * Precedence: with a full name, the short name (or the full name again when there is none) is
     * the first argument and the full name the second; with only a short name it fills both.
     * Example: short "m", full null gives ("m", "m", provider). With neither, the identifier comes
     * from class, method and captured-argument string, and no hashing provider is used.
     */
    private void resolveName(LoggerPassedData lpd) {
        if (lpd.getFullName() != null) {
            if (lpd.getShortName() != null) {
                lpd.setInvocationIdentifier(InvocationIdentifierFactory.instance().getGenetricInvocationIdentifier(
                        lpd.getShortName(), lpd.getFullName(), lpd.getHashingProvider()));
            } else {
                lpd.setInvocationIdentifier(InvocationIdentifierFactory.instance().getGenetricInvocationIdentifier(
                        lpd.getFullName(), lpd.getFullName(), lpd.getHashingProvider()));
            }
        } else {
            if (lpd.getShortName() != null) {
                lpd.setInvocationIdentifier(InvocationIdentifierFactory.instance().getGenetricInvocationIdentifier(
                        lpd.getShortName(), lpd.getShortName(), lpd.getHashingProvider()));
            } else {
                lpd.setInvocationIdentifier(InvocationIdentifierFactory.instance().getClassMethod(lpd.getClassName(),
                        lpd.getMethodName(), lpd.getCapturedArgumentString()));
            }
        }
    }
}
