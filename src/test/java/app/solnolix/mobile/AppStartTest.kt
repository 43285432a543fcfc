/*
 * Checks what app start sets up and how MainActivity behaves. The checks cover the release level,
 * Glide's defaults and its encoders that keep CENTER_INSIDE results out of the disk cache, the
 * wrapped React delegate, and the back press at different SDK levels. Glide is torn down after
 * each test, and awaitEncoders waits for the encoders that app start registers on another thread.
 */
package app.solnolix.mobile

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.github.penfeizhou.animation.glide.AnimationDecoderOption
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.waifusync.LoadTaskSkippingBitmapDrawableEncoder
import expo.modules.waifusync.LoadTaskSkippingBitmapEncoder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun tearDown() = Glide.tearDown()

  @Test
  fun appStartSetsTheReleaseLevelGlideDefaultsAndTheWrappedMainDelegate() {
    assertSame(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(Glide.isInitialized())
    val options = Glide.with(app).asBitmap().options
    // Bitmap requests carry the option that disables the AVIF animation decoder by default.
    assertEquals(true, options.get(AnimationDecoderOption.DISABLE_ANIMATION_AVIF_DECODER))
    awaitEncoders()

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    // The module's AppContext sees the new activity as its current one.
    assertSame(activity, Js.appContext.currentActivity)
  }

  @Test
  fun backMovesTheTaskToTheBackOnApi30AndBelowElseFinishes() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // SDK_INT is a static field, so it is changed by reflection to Android 11 (R) for this block
      // only.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      root.onBackPressed()
      // As task root, a back press moves the task to the back and leaves the activity alive.
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)
      // Not the task root: the task is not moved, so the default handling finishes the activity.
      val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(other).setIsTaskRoot(false)
      other.onBackPressed()
      assertFalse(shadowOf(other).isTaskMovedToBack)
      assertTrue(other.isFinishing)
    } finally {
      // Restored in finally so that other tests in the same process do not run at API 30.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // At the runner's own SDK level, the back press finishes the activity even though it is the
    // task root.
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun centerInsideBitmapsAndDrawablesStayOutOfTheDiskCache() {
    val glide = Glide.get(app)
    awaitEncoders()
    val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
    val bitmapResource: Resource<Bitmap> = BitmapResource(bitmap, glide.bitmapPool)
    val drawableResource = LazyBitmapDrawableResource.obtain(app.resources, bitmapResource)!!
    val bitmapEncoder = glide.registry.getResultEncoder(bitmapResource)
    val drawableEncoder = glide.registry.getResultEncoder(drawableResource)
    for (strategy in listOf(DownsampleStrategy.CENTER_INSIDE, DownsampleStrategy.FIT_CENTER)) {
      val options = Options().set(DownsampleStrategy.OPTION, strategy)
      // Strategies are compared by identity; only CENTER_INSIDE is expected to be skipped.
      val cached = strategy !== DownsampleStrategy.CENTER_INSIDE
      // The temp file is deleted at once, so exists() afterwards shows whether the encoder wrote
      // it.
      val bitmapFile = File.createTempFile("bitmap", ".cache").apply { delete() }
      // encode returns false and writes nothing for CENTER_INSIDE, and true with a written file
      // for FIT_CENTER.
      assertEquals(cached, bitmapEncoder.encode(bitmapResource, bitmapFile, options))
      assertEquals(cached, bitmapFile.exists())
      val drawableFile = File.createTempFile("drawable", ".cache").apply { delete() }
      @Suppress("UNCHECKED_CAST")
      val drawable = drawableResource as Resource<BitmapDrawable>
      assertEquals(cached, drawableEncoder.encode(drawable, drawableFile, options))
      assertEquals(cached, drawableFile.exists())
    }
  }

  /** App start registers the encoders on a thread of their own. */
  private fun awaitEncoders() {
    val glide = Glide.get(app)
    val probe = BitmapResource(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), glide.bitmapPool)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 10 ms, for up to 10 s, until a 1×1 bitmap resolves to the app's encoder.
    while (glide.registry.getResultEncoder(probe) !is LoadTaskSkippingBitmapEncoder) {
      check(System.currentTimeMillis() < deadline) { "the encoders were not registered" }
      Thread.sleep(10)
    }
    val drawable = LazyBitmapDrawableResource.obtain(app.resources, probe)!!
    // The drawable encoder is checked once, right after the bitmap encoder is in place.
    assertTrue(glide.registry.getResultEncoder(drawable) is LoadTaskSkippingBitmapDrawableEncoder)
  }
}
