/*
 * Loads images from the network into NetworkImageViews through one shared Volley RequestQueue.
 * Decoded bitmaps are kept in an in-memory LRU cache keyed by URL, and there is no disk cache. The
 * singleton is built from the application context, and its queue starts at construction, so loads
 * can begin at once.
 */
package com.kk.formula.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.NoCache;

/** 用Volley加载网络图片，内存缓存 */
public class VolleyImageManager {

    private static final int CACHE_BYTES = 4 * 1024 * 1024;

    private static VolleyImageManager instance;

    private final ImageLoader imageLoader;

    private VolleyImageManager(Context context) {
        // The cache is bounded in bytes rather than entries because sizeOf counts each bitmap's
        // byte size; 4 MB holds, for example, four 512x512 ARGB_8888 bitmaps of 1 MB each.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        // 不用Volley.newRequestQueue：它引用Android已移除的Apache HttpClient
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleyImageManager getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to the first
            // activity that asks for it.
            instance = new VolleyImageManager(context.getApplicationContext());
        }
        return instance;
    }

    /** defaultResId在加载中和加载失败时显示 */
    public void loadNetworkImage(String url, NetworkImageView view, int defaultResId) {
        view.setDefaultImageResId(defaultResId);
        view.setErrorImageResId(defaultResId);
        view.setImageUrl(url, imageLoader);
    }
}
