/*
 * Process-wide in-memory cache of thumbnail bitmaps for server profiles and contacts, keyed by
 * source, ID and size. Values are held through SoftReference, so the garbage collector may clear
 * them, and getThumb treats a cleared value as a miss. A lookup fills in the default thumbnail
 * only when the source is known to have no image; otherwise a miss returns null, and the caller
 * must load the image and call the matching put method. The remove methods drop every size cached
 * for one ID.
 */
package com.miritor.cmn;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThumbMemCache {
    /**
     * Nothing evicts entries by count or size; a cleared soft reference keeps its key until it is
     * overwritten or a remove method drops it.
     */
    private static Map<String, SoftReference<Bitmap>> memCache = Collections
            .synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    /**
     * Looks the key up as many as three times; a missing entry and a cleared reference both yield
     * null.
     */
    private static Bitmap getThumb(String key) {
        return memCache.get(key) != null && memCache.get(key).get() != null ? memCache
                .get(key).get()
                : null;
    }

    private static void putThumb(String key, Bitmap bitmap) {
        if (bitmap != null) {
            memCache.put(key, new SoftReference<Bitmap>(bitmap));
        }
    }

    /**
     * Example: fdrId "u1", url "a.png" and dipSize 48 give "SERVER:u1#a.png#48.0", since a double
     * always prints with a decimal point.
     */
    private static String getServerCacheKey(String fdrId, String url,
            double dipSize) {
        return "SERVER:" + fdrId + "#" + url + "#" + dipSize;
    }

    public static Bitmap getServerThumb(String fdrId, String url, double dipSize) {
        String cacheKey = getServerCacheKey(fdrId, url, dipSize);
        Bitmap bitmap = getThumb(cacheKey);
        // On a miss with a null or empty url, the default thumbnail is cached under this key, so
        // later lookups return it directly; a miss with a url returns null.
        if (bitmap == null && !hasServerThumb(url)) {
            bitmap = ImageHelper2.getDefaultThumb(dipSize);
            putThumb(cacheKey, bitmap);
        }
        
        return bitmap;
    }

    public static void putServerThumb(String fdrId, String url, double dipSize,
            Bitmap bitmap) {
        if (bitmap != null) {
            String cacheKey = getServerCacheKey(fdrId, url, dipSize);
            putThumb(cacheKey, bitmap);
        }
    }

    private static boolean hasServerThumb(String url) {
        return !FdrUtil.isNullOrEmpty(url);
    }

    /**
     * Matching the "SERVER:id#" prefix removes every url and size for that ID, and the trailing #
     * keeps ID "u1" from matching "u12". Keys are collected first and removed afterwards, so the
     * key set is not changed while it is iterated.
     */
    public static void removeServerThumb(String fdrId) {
        String keyPart = "SERVER:" + fdrId + "#";
        List<String> keyList = new ArrayList<String>();
        for (String cacheKey : memCache.keySet()) {
            if (cacheKey.startsWith(keyPart)) {
                keyList.add(cacheKey);
            }
        }
        for (String cacheKey : keyList) {
            memCache.remove(cacheKey);
        }
    }

    private static String getContactCacheKey(long contactId, double dipSize) {
        return "CONTACT:" + contactId + "#" + dipSize;
    }

    public static Bitmap getContactThumb(long contactId, double dipSize) {
        String cacheKey = getContactCacheKey(contactId, dipSize);
        Bitmap bitmap = getThumb(cacheKey);
        if (bitmap == null && !hasContactThumb(contactId)) {
            bitmap = ImageHelper2.getDefaultThumb(dipSize);
            putThumb(cacheKey, bitmap);
        }
        
        return bitmap;
    }

    public static void putContactThumb(long contactId, double dipSize,
            Bitmap bitmap) {
        if (bitmap != null) {
            String cacheKey = getContactCacheKey(contactId, dipSize);
            putThumb(cacheKey, bitmap);
        }
    }

    private static boolean hasContactThumb(long contactId) {
        boolean hasThumb = false;

        // Negative IDs count as having no photo and skip the provider query; otherwise the stream
        // is opened only to test that a photo exists, then closed at once.
        if (contactId >= 0) {
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream data = ContactsContract.Contacts
                    .openContactPhotoInputStream(FdrManager.getAppContext()
                            .getContentResolver(), uri);
            if (data != null) {
                try {
                    data.close();
                } catch (Exception e) {
                }
                hasThumb = true;
            }
        }
        
        return hasThumb;
    }

    /**
     * Same two-pass prefix removal as removeServerThumb, with the # ending the contact ID so 1
     * does not match 12.
     */
    public static void removeContactThumb(long contactId) {
        String keyPart = "CONTACT:" + contactId + "#";
        List<String> keyList = new ArrayList<String>();
        for (String cacheKey : memCache.keySet()) {
            if (cacheKey.startsWith(keyPart)) {
                keyList.add(cacheKey);
            }
        }
        for (String cacheKey : keyList) {
            memCache.remove(cacheKey);
        }
    }

}
