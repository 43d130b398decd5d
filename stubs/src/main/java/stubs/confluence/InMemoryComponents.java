// Stand-ins for the components Confluence hands in to the plug-in, kept in memory for the host's run:
// Bandana, the cache manager (one cache per name), the pages and their content properties, and permissions.
package stubs.confluence;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class InMemoryComponents {

    static class Bandana implements BandanaManager {
        private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

        @Override
        public void setValue(BandanaContext context, String key, Object value) {
            values.put(key(context, key), value);
        }

        @Override
        public Object getValue(BandanaContext context, String key) {
            return values.get(key(context, key));
        }

        private static String key(BandanaContext context, String key) {
            return (context instanceof KeyedBandanaContext ? ((KeyedBandanaContext) context).getContextKey() : "global") + ":" + key;
        }
    }

    static class Caches implements CacheManager {
        private final Map<String, Cache<?, ?>> caches = new HashMap<String, Cache<?, ?>>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            // This stub ignores the loader and the settings, so a missing key later reads as null
            // from MapCache, unlike Atlassian Cache, which fills a missing entry by calling the
            // loader.
            if (!caches.containsKey(name)) {
                caches.put(name, new MapCache<K, V>());
            }
            return (Cache<K, V>) caches.get(name);
        }
    }

    static class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, V> entries = Collections.synchronizedMap(new HashMap<K, V>());

        @Override
        public V get(K key) {
            return entries.get(key);
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, value);
        }
    }

    /** The pages whose ids are listed in the setting confluence.pages. */
    static class Pages implements PageManager {
        private final Map<Long, Page> pages = new HashMap<Long, Page>();

        Pages(String pageIds) {
            for (String id : pageIds.split("\\s*,\\s*")) {
                Page page = new Page();
                page.setId(Long.parseLong(id));
                pages.put(page.getId(), page);
            }
        }

        @Override
        public Page getPage(long pageId) {
            return pages.get(pageId);
        }
    }

    static class ContentProperties implements ContentPropertyManager {
        private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());

        @Override
        public String getStringProperty(ContentEntityObject entity, String key) {
            return properties.get(entity.getId() + ":" + key);
        }

        @Override
        public void setStringProperty(ContentEntityObject entity, String key, String value) {
            properties.put(entity.getId() + ":" + key, value);
        }
    }

    /** No one signs in to the host: every request is anonymous, and anonymous users may edit the host's pages. */
    static class Permissions implements PermissionManager {
        @Override
        public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
            // The user and the permission asked for are ignored: any page answers true, unlike
            // Confluence, which checks that user's rights for that permission.
            return target instanceof Page;
        }
    }
}
