package com.sydalia.javaperf.log.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that compares its keys by identity (==) and holds them weakly: an entry goes away once
 * its key is no longer used elsewhere, so instrumented objects, class loaders and handler chains
 * can be tagged without being kept alive. The null key (the bootstrap class loader, for one) is
 * allowed and never goes away. Not synchronized; callers lock it themselves.
 */
public class IdentityWeakHashMap extends AbstractMap {

    /** Stands for the null key; static, so it is never collected. */
    private static final Object NULL_KEY = new Object();

    private final Map entries = new HashMap();
    private final ReferenceQueue queue = new ReferenceQueue();

    public Object get(Object key) {
        expunge();
        // Lookup keys get no queue, so only stored keys are ever enqueued and expunged.
        return entries.get(new Key(mask(key), null));
    }

    public boolean containsKey(Object key) {
        expunge();
        return entries.containsKey(new Key(mask(key), null));
    }

    public Object put(Object key, Object value) {
        expunge();
        // Only stored Keys are registered with the queue; once a key is collected, expunge() can
        // still remove its Key through self-equality.
        return entries.put(new Key(mask(key), queue), value);
    }

    public Object remove(Object key) {
        expunge();
        return entries.remove(new Key(mask(key), null));
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        expunge();
        return entries.size();
    }

    /**
     * The entries whose keys are still alive, each a snapshot of its key and value.
     */
    public Set entrySet() {
        expunge();
        final Map live = new HashMap();
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object key = ((Key) e.getKey()).get();
            if (key != null) {
                // The snapshot holds the key strongly, so it stays alive while the returned set is
                // in use; NULL_KEY turns back into null.
                live.put(new Key(key, null), new SimpleEntry(key == NULL_KEY ? null : key, e.getValue()));
            }
        }
        return new AbstractSet() {
            public Iterator iterator() {
                return live.values().iterator();
            }
            public int size() {
                return live.size();
            }
        };
    }

    private static Object mask(Object key) {
        return key == null ? NULL_KEY : key;
    }

    /** Drops the entries whose keys were collected. */
    private void expunge() {
        Object key;
        // Removal works by Key identity, because a collected Key no longer equals anything but
        // itself.
        while ((key = queue.poll()) != null) {
            entries.remove(key);
        }
    }

    /**
     * Weak reference to a key; equal to another Key when both refer to the same live object, or
     * when both are the same Key (so that a collected key can still be removed).
     */
    private static final class Key extends WeakReference {
        private final int hash;

        Key(Object key, ReferenceQueue queue) {
            super(key, queue);
            // The hash is fixed at creation, so a Key stays in its bucket after its referent is
            // collected.
            hash = System.identityHashCode(key);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Key)) {
                return false;
            }
            Object key = get();
            // Once a referent is collected, get() gives null, so the Key equals only itself.
            return key != null && key == ((Key) other).get();
        }
    }
}
