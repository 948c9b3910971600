package com.heyzap.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Byte cache kept in memory, on disk under the context's cache dir, or both, as the subclass
 * enables them. Entries older than the expiration count as misses. All access is synchronized,
 * so one instance may be shared between threads.
 */
public class AndroidCache {
    private Context context;
    /**
     * Soft references let the VM drop bytes under memory pressure; the disk copy then serves them.
     */
    private Map<String, SoftReference<byte[]>> memoryCache;
    private Map<String, Long> memoryTimes;
    private File diskCacheDir;
    private long expirationMillis = Long.MAX_VALUE;

    public AndroidCache(Context context) {
        this.context = context;
    }

    public synchronized void enableMemoryCache() {
        memoryCache = new HashMap<String, SoftReference<byte[]>>();
        memoryTimes = new HashMap<String, Long>();
    }

    public synchronized void enableDiskCache(String dirName) {
        diskCacheDir = new File(context.getCacheDir(), dirName);
        diskCacheDir.mkdirs();
    }

    public synchronized void setExpirationInMinutes(int minutes) {
        expirationMillis = minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Null on a miss or an expired entry. A disk hit is copied into the memory cache.
     */
    public synchronized byte[] get(String key) {
        long now = System.currentTimeMillis();
        if (memoryCache != null && memoryCache.containsKey(key)) {
            byte[] data = memoryCache.get(key).get();
            if (data != null && now - memoryTimes.get(key) < expirationMillis) {
                return data;
            }
            removeFromMemory(key);
        }

        if (diskCacheDir != null) {
            File file = getFile(key);
            if (file.exists()) {
                if (now - file.lastModified() < expirationMillis) {
                    try {
                        FileInputStream in = new FileInputStream(file);
                        try {
                            byte[] data = Utils.getByteArray(in);
                            putInMemory(key, data, file.lastModified());
                            return data;
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    file.delete();
                }
            }
        }
        return null;
    }

    public synchronized void put(String key, byte[] data) {
        putInMemory(key, data, System.currentTimeMillis());

        if (diskCacheDir != null) {
            try {
                FileOutputStream out = new FileOutputStream(getFile(key));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void remove(String key) {
        removeFromMemory(key);
        if (diskCacheDir != null) {
            getFile(key).delete();
        }
    }

    private void putInMemory(String key, byte[] data, long time) {
        if (memoryCache != null) {
            memoryCache.put(key, new SoftReference<byte[]>(data));
            memoryTimes.put(key, time);
        }
    }

    private void removeFromMemory(String key) {
        if (memoryCache != null) {
            memoryCache.remove(key);
            memoryTimes.remove(key);
        }
    }

    /**
     * Keys hold characters such as ':', '&', '=' and '/', so each file is named by the MD5 of its
     * key in hex.
     */
    private File getFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return new File(diskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
