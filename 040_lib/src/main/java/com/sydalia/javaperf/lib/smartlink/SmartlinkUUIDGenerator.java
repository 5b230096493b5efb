package com.sydalia.javaperf.lib.smartlink;

public class SmartlinkUUIDGenerator {

    private static short numerator = 0;

    /**
     * Generate the smartlink UUID based on a 0-32,767 counter, a timestamp
     * and the given id.
     *
     * @param id
     * @return the UUID as a hex string
     */
    public static String generateSmartlinkUUID(int id) {

        short num = getNumerator();

        return generateUUID(num, id);
    }

    /**
     * Generate the smartlink UUID based on 0-32,767 a timestamp and the
     * invocation id.
     *
     * @param invocationId
     * @return the UUID as a hex string
     */
    public static String generateSmartlinkUUID(String invocationId) {

    // Throws NumberFormatException if invocationId is not a decimal int.
    int iid = Integer.parseInt(invocationId);
        short num = getNumerator();
        int id = iid;

        return generateUUID(num, id);

    }

    private static String generateUUID(short num, int id) {
        // 32 bits holds the number following the 6 bits of timestamp
        // 16 are for the numerator and 16 are for iid.

        long uid = 0;
        long time = System.currentTimeMillis();

        // Keeps only the low 6 bits of the millisecond clock, a value from 0 to 63, placed above
        // the 32-bit counter/id word.
        time = time & 0x3f;

        uid = uid | time;
        uid = uid << 32;

        int tmp = 0;
        tmp = tmp | num;
        // Counter in the high 16 bits and id in the low 16. For example, num 1 and id 5 give
        // 0x00010005.
        tmp = tmp << 16;
        tmp = tmp | id;

        uid = uid | tmp;

        return Long.toHexString(uid);
    }

    private static synchronized short getNumerator() {
        // Wraps to 0 after 32767. The first call returns 1, and synchronization keeps concurrent
        // callers from getting the same value.
        if(numerator < Short.MAX_VALUE) {
            numerator++;
        } else {
            numerator = 0;
        }

        return numerator;
    }
}
