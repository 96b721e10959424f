/*
 * Keeps one Volley setup shared across the app. A private constructor is reached only through
 * getInstance, which builds the object on the first call using that call's Context and ignores the
 * contexts passed later. The init block builds and starts a RequestQueue with a 10 MiB disk cache
 * through the requestQueue getter. It then wraps that queue in an ImageLoader backed by an
 * in-memory LRU cache of bitmaps.
 */
package com.example.manikandan.ncdexandroid

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.Cache
import com.android.volley.Network
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageLoader

class ImageRetrieve private constructor(private var mCtx: Context?) {
    val imageLoader: ImageLoader
    private var mRequestQueue: RequestQueue? = null
    val requestQueue: RequestQueue
        get() {
            // The queue is built and started once; every later read returns that same queue.
            if (mRequestQueue == null) {
                // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB disk cache in the context's cache
                // directory.
                val cache: Cache = DiskBasedCache(mCtx?.cacheDir, 10485760)
                val network: Network = BasicNetwork(HurlStack())
                mRequestQueue = RequestQueue(cache, network)
                (mRequestQueue)!!.start()
            }
            return mRequestQueue!!
        }

    companion object {
        private var mInstance: ImageRetrieve? = null
        /**
         * Synchronized so that two threads calling at once cannot both see null and create two
         * instances.
         */
        @Synchronized
        fun getInstance(context: Context?): ImageRetrieve? {
            if (mInstance == null) {
                mInstance = ImageRetrieve(context)
            }
            return mInstance
        }
    }

    init {
        mRequestQueue = requestQueue

        imageLoader = ImageLoader(mRequestQueue, object : ImageLoader.ImageCache {
            // With LruCache's default size of 1 per entry, this holds at most 20 bitmaps keyed by
            // URL before evicting the least recently used.
            private val cache = LruCache<String, Bitmap>(20)
            override fun getBitmap(url: String): Bitmap? {
                return cache[url]
            }

            override fun putBitmap(url: String, bitmap: Bitmap) {
                cache.put(url, bitmap)
            }
        })
    }
}
