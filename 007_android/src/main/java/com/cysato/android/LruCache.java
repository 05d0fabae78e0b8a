package com.cysato.android;

/**
 * The bitmap and search-result cache of the views: android.util.LruCache with the containsKey
 * lookup they use. Values are never null there, so a key is present exactly when get finds it.
 */
class LruCache<K, V> extends android.util.LruCache<K, V> {

    LruCache(int maxSize) {
        super(maxSize);
    }

    boolean containsKey(K key) {
        return get(key) != null;
    }
}
