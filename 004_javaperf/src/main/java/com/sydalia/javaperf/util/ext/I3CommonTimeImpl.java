/*
 * Implements the time hooks of I3CommonTime by forwarding each one to the matching static I3Time
 * method, and exposes one shared instance created when the class is initialised.
 */
package com.sydalia.javaperf.util.ext;

import com.sydalia.javaperf.util.I3CommonTime;
import com.sydalia.shared.util.time.I3Time;

public class I3CommonTimeImpl extends I3CommonTime {
    public static I3CommonTimeImpl getInstance() {
        return instance;
    }

    /**
     * Package-private, so code outside this package gets the shared object through getInstance.
     */
    I3CommonTimeImpl() {
    }

    protected long getTime0(long serverGMT) {
        return I3Time.getTime(serverGMT);
    }
    protected long getTime0() {
        return I3Time.getTime();
    }
    protected int getOffsetSeconds0() {
        return I3Time.getOffsetSeconds();
    }
    protected long getOffsetMilliseconds0() {
        return I3Time.getOffsetMilliseconds();
    }
    private final static I3CommonTimeImpl instance = new I3CommonTimeImpl();

}
