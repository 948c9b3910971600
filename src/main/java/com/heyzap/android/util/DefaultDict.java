package com.heyzap.android.util;

import java.util.HashMap;

/**
 * A HashMap whose get returns a default value for absent keys instead of null.
 */
public class DefaultDict<K, V> extends HashMap<K, V> {
    private V defaultValue;

    public DefaultDict(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key) {
        return containsKey(key) ? super.get(key) : defaultValue;
    }

    /**
     * A key stored with a null value returns null, not the default.
     */
    public V get(K key, V defaultIfMissing) {
        return containsKey(key) ? super.get(key) : defaultIfMissing;
    }
}
