/*
 * Applies the same CENTER_INSIDE check to raw Bitmap resources: the delegate BitmapEncoder writes
 * the cache file for every other load, and GlideDefaultsListener registers this wrapper ahead of
 * Glide's own Bitmap encoder.
 */
package expo.modules.waifusync

import android.graphics.Bitmap
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import java.io.File

/**
 * [ResourceEncoder] wrapper that suppresses `Bitmap` caching for loads using `CENTER_INSIDE` downsampling
 */
internal class LoadTaskSkippingBitmapEncoder(
  private val delegate: BitmapEncoder,
) : ResourceEncoder<Bitmap> {
  /**
   * Left unchanged so the delegate's strategy holds.
   */
  override fun getEncodeStrategy(options: Options): EncodeStrategy = delegate.getEncodeStrategy(options)

  /**
   * Other loads encode exactly as the delegate does.
   */
  override fun encode(
    resource: Resource<Bitmap>,
    file: File,
    options: Options,
  ): Boolean =
    if (options.isCenterInsideLoadTask()) false else delegate.encode(resource, file, options)
}
