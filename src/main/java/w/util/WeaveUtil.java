/*
 * Builds ConcurrentHashMaps whose concurrency level comes from the processor count, and splits
 * request URIs into a path and query parameters. getUriInfo cuts at the first '?' and passes the
 * query to parseQueryStr, which fills the UriInfo's params map in place, while getPath makes the
 * same cut without parsing.
 */
package w.util;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import v.common.helper.StrUtil;

import w.unit.UriInfo;

public class WeaveUtil {
    
    protected static final int CONCURRENCY_LEVEL;
    
    static {
        int processor = Runtime.getRuntime().availableProcessors();
        // Uses at least 16 and then doubles it, so 8 cores give 32 and 24 cores give 48.
        processor = processor > 16 ? processor : 16;
        CONCURRENCY_LEVEL = processor << 1;
    }
    
    public static final <K, V> ConcurrentHashMap<K, V> createConcurrencyMap() {
        return createConcurrencyMap(1000);
    }
    
    public static final <K, V> ConcurrentHashMap<K, V> createConcurrencyMap(int initCnt) {
        return createConcurrencyMap(initCnt, 0.75F);
    }
    
    public static final <K, V> ConcurrentHashMap<K, V> createConcurrencyMap(int initCnt, float load) {
        return new ConcurrentHashMap<K, V>(initCnt, load, CONCURRENCY_LEVEL);
    }
    
    
    public static final int concurrencyLevel() {
        return CONCURRENCY_LEVEL;
    }
    
    public static final UriInfo getUriInfo(String uri) {
        // Splits at the first '?', so a later '?' stays in the query: "/a?b?c=1" gives path
        // "/a" and query "b?c=1".
        int pos = uri.indexOf('?'), len = uri.length();
        
        // without a query part the whole uri is the path and nothing is parsed
        if (pos == -1) {
            pos = len;
        }
        
        UriInfo info = new UriInfo(uri.substring(0, pos));
        
        // The increment skips the '?'. A trailing "?" gives pos == len, and no '?' gives len + 1,
        // so in both cases no parsing happens and params stays empty.
        if (++pos < len) {
            parseQueryStr(uri.substring(pos), info.params);
        }
        
        return info;
    }
    
    public static final Map<String, String> parseQueryStr(String query) {
        return parseQueryStr(query, new HashMap<String, String>());
    }
    
    /**
     * The given map is filled and returned, not copied.
     */
    public static final Map<String, String> parseQueryStr(String query, Map<String, String> params) {
        
        String[] segments = StrUtil.spilt(query, '&');
        int pos;
        
        for (String segment : segments) {
            // A segment without '=' maps its whole text to null. For a repeated key, the later
            // segment overwrites the earlier one.
            if ((pos = segment.indexOf('=')) == -1) {
                params.put(segment, null);
            } else {
                // Only the value is URL-decoded, using the platform default charset. The key is
                // stored as written.
                params.put(segment.substring(0, pos), URLDecoder.decode(segment.substring(pos + 1)));
            }
        }
        
        return params;
    }
    
    public static final String getPath(String uri) {
        int pos = uri.indexOf('?');
        
        return pos == -1 ? uri : uri.substring(0, pos);
    }
}
