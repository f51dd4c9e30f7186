/*
 * Holds two shared, immutable option sets behind an eagerly created singleton. Avatars use the
 * default small avatar as both placeholder and error image; covers use no drawables. Both cache
 * everything on disk, and ImageLoader reads the package-private fields directly.
 */
package com.qq.reader.common.imageloader;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Glide options of the app's images: placeholder/error drawables and caching.
 */
public class ImageOptions {

    private static final ImageOptions INSTANCE = new ImageOptions();

    private final Options avatar = new Options(com.qq.reader.lite.tgxcj.R.drawable.profile_default_small_avator,
            com.qq.reader.lite.tgxcj.R.drawable.profile_default_small_avator, DiskCacheStrategy.ALL);
    private final Options cover = new Options(0, 0, DiskCacheStrategy.ALL);

    public static ImageOptions getInstance() {
        return INSTANCE;
    }

    public Options getAvatarOptions() {
        return avatar;
    }

    public Options getBookCoverOptions() {
        return cover;
    }

    /** One set of options; 0 = no drawable. */
    public static class Options {
        /**
         * Package-private so that ImageLoader, in the same package, reads these without getters.
         */
        final int placeholder;
        final int error;
        final DiskCacheStrategy cache;

        public Options(int placeholder, int error, DiskCacheStrategy cache) {
            this.placeholder = placeholder;
            this.error = error;
            this.cache = cache;
        }
    }
}
