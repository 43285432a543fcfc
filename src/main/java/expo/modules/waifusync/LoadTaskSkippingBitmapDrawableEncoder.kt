/*
 * Wraps Glide's BitmapDrawableEncoder so a drawable reaches the disk cache only when its load
 * doesn't request CENTER_INSIDE downsampling; GlideDefaultsListener prepends it so Glide picks it
 * first.
 */
package expo.modules.waifusync

import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.load.EncodeStrategy
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceEncoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableEncoder
import java.io.File

/**
 * [ResourceEncoder] wrapper that suppresses `BitmapDrawable` caching for loads using `CENTER_INSIDE` downsampling
 */
internal class LoadTaskSkippingBitmapDrawableEncoder(
  private val delegate: BitmapDrawableEncoder,
) : ResourceEncoder<BitmapDrawable> {
  /**
   * Passed straight through; only encode decides whether anything is written.
   */
  override fun getEncodeStrategy(options: Options): EncodeStrategy = delegate.getEncodeStrategy(options)

  /**
   * False tells Glide nothing was written, so a CENTER_INSIDE load leaves no cache file.
   */
  override fun encode(
    resource: Resource<BitmapDrawable>,
    file: File,
    options: Options,
  ): Boolean =
    if (options.isCenterInsideLoadTask()) false else delegate.encode(resource, file, options)
}
