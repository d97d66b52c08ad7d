/*
 * Caches Typeface objects loaded from the app's asset folder, keyed by asset path, so each font
 * file is read from disk at most once for the life of the process. Lookups go through the one
 * static get method, which loads and stores a missing font on first request and logs the cache
 * size when info logging is on.
 */
package gov.welbelio.nls.dtb.typeface;

import android.content.Context;
import android.graphics.Typeface;

import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.util.Hashtable;

public class TypefacesCache {

    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("TypefacesCache");

    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * The first lookup runs without locking so cached fonts return fast. On a miss it locks the
     * table and looks again, so two threads asking for the same new font do not both load it. A
     * font that fails to load returns null and is not stored, so the next call tries again.
     */
    public static Typeface get(String name, Context context) {
        Typeface tf = cache.get(name);
        if (tf == null) {
            synchronized (cache) {
                tf = cache.get(name);
                if (tf == null) {
                    try {
                        tf = Typeface.createFromAsset(context.getAssets(), name);
                    } catch (Exception e) {
                        log.error("Could not load typeface from asset: " + name, e);
                        return null;
                    }
                    cache.put(name, tf);
                }
            }
        }
        if(log.isInfoEnabled()){
            log.info(">> size of type faces cache:"+ cache.size());
        }
        return tf;
    }
}
