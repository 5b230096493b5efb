package com.sydalia.javaperf.tac;

import java.util.ArrayList;

/**
 * The list of SQL statement hash codes that TACLogger has already reported; the oldest entries are
 * dropped as a range when the list is full.
 */
class SQLCacheList extends ArrayList {
    /**
     * Widens ArrayList's protected removeRange, so the oldest entries can be dropped in one call.
     */
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
