/*
 * Lets gallery code reach the application's one shared thumbnail cache.
 */
package com.oblatix.gallery.app;

import com.oblatix.gallery.data.ImageCacheService;

/** Implemented by the application: gives the shared thumbnail cache. */
public interface GalleryAppProvider {
    ImageCacheService getImageCacheService();
}
