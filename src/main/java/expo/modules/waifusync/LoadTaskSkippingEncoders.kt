package expo.modules.waifusync

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy

/**
 * Whether these options request `DownsampleStrategy.CENTER_INSIDE`, the marker the encoder wrappers use to skip caching
 */
internal fun Options.isCenterInsideLoadTask(): Boolean =
  this[DownsampleStrategy.OPTION] === DownsampleStrategy.CENTER_INSIDE
