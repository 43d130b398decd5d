/*
 * Keeps ListData request descriptions in one process-wide Atlassian cache keyed by string. A macro
 * stores an entry under a generated key while rendering, and the entry is looked up by that key
 * later. Entries expire 30 minutes after their last access, and the cache holds at most 1000 of
 * them.
 */
package com.bravevex.confluence.plugin.rmsis.factory;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.bravevex.confluence.plugin.rmsis.factory.helper.ListData;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to manage storage of List Data (keys with request parameters).
 *
 */
public class LazyListStoreFactory {
    private static final Logger log = LoggerFactory.getLogger(LazyListStoreFactory.class);
    private static final long TIMEOUT = 30L;
    private static final TimeUnit TIME_UNIT = TimeUnit.MINUTES;
    private static final int MAX_ENTRIES = 1000;
    private static LazyListStoreFactory instance = null;
    private final Cache<String, ListData> cache;

    private LazyListStoreFactory(CacheManager cacheManager) {
        this.cache = cacheManager.getCache("com.bravevex.confluence.plugin.rmsis.factory.LazyListStoreFactory" + ".cache", null, new CacheSettingsBuilder().expireAfterAccess(TIMEOUT, TIME_UNIT).maxEntries(MAX_ENTRIES).build());
    }

    /**
     * The first call creates the single instance from the CacheManager it is given. Later calls
     * return that instance and ignore their argument.
     */
    public static LazyListStoreFactory instance(CacheManager cacheManager) {
        if (instance == null) {
            instance = new LazyListStoreFactory(cacheManager);
        }
        return instance;
    }

    public void put(String key, ListData value) {
        this.cache.put(key, value);
    }

    /**
     * Returns null when the key was never stored, or when its entry has expired or been evicted,
     * because the cache is built with no loader.
     */
    public ListData get(String key) {
        return this.cache.get(key);
    }
}
