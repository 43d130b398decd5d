/*
 * Keeps ReportData request descriptions in one process-wide Atlassian cache keyed by string, so a
 * request can be stored under a key and looked up by it later. The single instance is built lazily
 * from the first CacheManager passed in. Entries expire 30 minutes after their last access, and
 * the cache holds at most 1000 of them.
 */
package com.bravevex.confluence.plugin.rmsis.factory;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.bravevex.confluence.plugin.rmsis.factory.helper.ReportData;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to manage storage of Report Data (keys with request parameters).
 *
 */
public class LazyReportStoreFactory {
    private static final Logger log = LoggerFactory.getLogger(LazyReportStoreFactory.class);
    private static final long TIMEOUT = 30L;
    private static final TimeUnit TIME_UNIT = TimeUnit.MINUTES;
    private static final int MAX_ENTRIES = 1000;
    private static LazyReportStoreFactory instance = null;
    private final Cache<String, ReportData> cache;

    private LazyReportStoreFactory(CacheManager cacheManager) {
        this.cache = cacheManager.getCache("com.bravevex.confluence.plugin.rmsis.factory.LazyReportStoreFactory" + ".cache", null, new CacheSettingsBuilder().expireAfterAccess(TIMEOUT, TIME_UNIT).maxEntries(MAX_ENTRIES).build());
    }

    /**
     * Creates the instance only on the first call. Every later call returns it and ignores the
     * CacheManager passed in.
     */
    public static LazyReportStoreFactory instance(CacheManager cacheManager) {
        if (instance == null) {
            instance = new LazyReportStoreFactory(cacheManager);
        }
        return instance;
    }

    public void put(String key, ReportData value) {
        this.cache.put(key, value);
    }

    /**
     * Returns null for a key that was never put, or whose entry has expired or been evicted; no
     * loader is set to fill it.
     */
    public ReportData get(String key) {
        return this.cache.get(key);
    }
}
