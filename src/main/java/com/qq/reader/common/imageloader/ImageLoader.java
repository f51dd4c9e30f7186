/*
 * Wraps Glide in a process-wide singleton. request builds one Glide request from a URL and
 * optional placeholder, error drawable and disk-cache strategy. The public methods send that
 * request into an ImageView, into a custom Target, or into a view with a listener attached. load
 * only fetches into the disk cache and shows nothing.
 */
package com.qq.reader.common.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Loads images (covers, avatars) by URL through Glide 3.
 */
public class ImageLoader {

    /**
     * Created lazily under the class lock by getInstance; later calls ignore their context
     * argument.
     */
    private static ImageLoader instance;

    private final Context context;

    private ImageLoader(Context context) {
        // Only the application context is kept, so the singleton never holds an Activity alive,
        // and Glide.with ties requests to the application's lifetime rather than to a screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * A null options keeps Glide's defaults. A 0 resource id skips that drawable, so the cover
     * options (0, 0) set only the cache strategy.
     */
    private DrawableRequestBuilder<String> request(String url, ImageOptions.Options options) {
        DrawableRequestBuilder<String> r = Glide.with(context).load(url);
        if (options != null) {
            if (options.placeholder != 0) {
                r = r.placeholder(options.placeholder);
            }
            if (options.error != 0) {
                r = r.error(options.error);
            }
            r = r.diskCacheStrategy(options.cache);
        }
        return r;
    }

    /** Loads into a target; the target gets the GlideDrawable (a GlideBitmapDrawable for bitmaps). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void loadImage(String url, Target<T> target, ImageOptions.Options options) {
        // The raw cast lets a Target of any declared type be passed to into().
        request(url, options).into((Target) target);
    }

    public void loadImage(String url, ImageView view, ImageOptions.Options options) {
        request(url, options).into(view);
    }

    public void loadImageWithListener(String url, ImageView view, ImageOptions.Options options,
                                      RequestListener<String, GlideDrawable> listener) {
        request(url, options).listener(listener).into(view);
    }

    /** Fetches an image into the cache (e.g. a cover before it is shown). */
    public void load(String url) {
        if (url != null && url.length() > 0) {
            // Null or empty URLs are ignored. SOURCE keeps the original download on disk, so a
            // later display can decode from it.
            Glide.with(context).load(url).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).preload();
        }
    }
}
