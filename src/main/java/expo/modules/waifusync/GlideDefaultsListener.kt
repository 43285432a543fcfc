package expo.modules.waifusync

import android.app.Application
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.resource.bitmap.BitmapDrawableEncoder
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder
import com.bumptech.glide.request.RequestOptions
import com.github.penfeizhou.animation.glide.AnimationDecoderOption
import expo.modules.core.interfaces.ApplicationLifecycleListener
import kotlin.concurrent.thread

/**
 * Installs animated-decoder defaults and encoder overrides on the Glide singleton when the application is created, unless Glide is already initialized
 */
internal object GlideDefaultsListener : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    // Defaults and encoders are installed only on a fresh singleton. An instance that already
    // exists keeps its own options and registry.
    if (Glide.isInitialized()) {
      return
    }

    // Scope DISABLE_ANIMATION_AVIF_DECODER to every Glide call in the app
    Glide.init(
      application,
      GlideBuilder().setDefaultRequestOptions(
        RequestOptions().set(AnimationDecoderOption.DISABLE_ANIMATION_AVIF_DECODER, true),
      ),
    )

    // onCreate returns without waiting for this thread. Loads that start before it runs use only
    // the built-in encoders.
    thread(name = "WaifuLoadTaskEncoders") {
      // Build the encoders on a background thread and register the wrappers ahead of Glide's built-in ones
      val glide = Glide.get(application)
      val bitmapEncoder = BitmapEncoder(glide.arrayPool)
      // The drawable encoder wraps the plain bitmap encoder, so the center-inside check runs once,
      // in the outer wrapper.
      val drawableEncoder = BitmapDrawableEncoder(glide.bitmapPool, bitmapEncoder)
      glide.registry
        .prepend(Bitmap::class.java, LoadTaskSkippingBitmapEncoder(bitmapEncoder))
        .prepend(BitmapDrawable::class.java, LoadTaskSkippingBitmapDrawableEncoder(drawableEncoder))
    }
  }
}
