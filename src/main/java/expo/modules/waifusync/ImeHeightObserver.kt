package expo.modules.waifusync

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.PixelUtil
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * Reports the keyboard's visibility and height
 *
 * Height is in dp, measured as the difference between the IME inset and the bottom system-bar inset.
 * `onChange` is invoked on the main thread; reports are suppressed while both the visible state and the height match the last emitted values
 *
 * @param onChange invoked on the main thread whenever the keyboard's visibility or height changes, with the height in dp and whether the keyboard is on screen
 */
class ImeHeightObserver(
  private val onChange: (heightDp: Double, visible: Boolean) -> Unit,
) {
  // Weak so the observer doesn't keep the activity alive
  @Volatile
  private var activityRef: WeakReference<Activity>? = null

  /** Decor view the layout listener is currently attached to, retained so the listener can be removed later */
  private var attachedDecor: View? = null

  /**
   * Live global layout listener, or `null` when nothing is attached
   */
  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

  /** Last reported visible-state, `false` before the first report */
  private var reportedVisible: Boolean = false

  /** Last reported height in dp, `0.0` before the first report */
  private var reportedHeightDp: Double = 0.0

  /**
   * Attaches a live layout listener to [activity]'s decor view and reports the current IME height immediately
   *
   * Safe to call repeatedly; a fresh listener is only installed when the activity's decor view actually changed
   *
   * @param activity activity to watch for keyboard height changes
   */
  fun attach(activity: Activity) {
    // This is stored before posting, so detach can reach the activity even if the posted block
    // hasn't run yet.
    activityRef = WeakReference(activity)
    // Read and install on the UI thread
    activity.runOnUiThread {
      val decor = activity.window.decorView
      // Already listening on this same decor view
      if (this.layoutListener != null && this.attachedDecor === decor) return@runOnUiThread
      // This resets the last report to hidden at 0 dp, so the new listener's first publish emits
      // only if the keyboard state differs from that.
      removeGlobalLayoutListener()
      val listener = ViewTreeObserver.OnGlobalLayoutListener { publish(decor) }
      decor.viewTreeObserver.addOnGlobalLayoutListener(listener)
      this.attachedDecor = decor
      this.layoutListener = listener
      // Reports the current state immediately instead of waiting for the next layout pass.
      publish(decor)
    }
  }

  /**
   * Removes the layout listener on the UI thread
   *
   * Uses the activity captured at [attach] when available, otherwise falls back to [UiThreadUtil]
   */
  fun detach() {
    // The weak reference is empty once the activity has been collected, and then the generic
    // main-thread helper is used.
    val activity = activityRef?.get()
    if (activity != null) {
      activity.runOnUiThread { removeGlobalLayoutListener() }
    } else {
      UiThreadUtil.runOnUiThread { removeGlobalLayoutListener() }
    }
  }

  /**
   * Removes the installed global layout listener -- if any -- and clears the cached state
   */
  private fun removeGlobalLayoutListener() {
    // Cached state is cleared before the observer check, so the reset also holds when the observer
    // is dead.
    val previous = this.layoutListener
    val decor = this.attachedDecor
    this.layoutListener = null
    this.attachedDecor = null
    this.reportedVisible = false
    this.reportedHeightDp = 0.0
    // With nothing attached, only the state is reset, so detach can be called repeatedly.
    if (previous != null && decor != null) {
      val observer = decor.viewTreeObserver
      // `removeOnGlobalLayoutListener` throws if the ViewTreeObserver is no longer alive
      if (observer.isAlive) {
        observer.removeOnGlobalLayoutListener(previous)
      }
    }
  }

  /**
   * Reads the current IME insets off [decor] and emits a report when visibility or height changed since the last one
   *
   * Height is in dp and is zero when the keyboard is hidden
   */
  private fun publish(decor: View) {
    // Insets are null while the view is detached, which is reported as hidden at 0 dp.
    val insets = ViewCompat.getRootWindowInsets(decor)
    val visible = insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
    val imeBottom = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
    val navBottom = insets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
    // Subtract the part of the IME inset covered by the system bars
    val keyboardPx = if (visible) max(0, imeBottom - navBottom) else 0
    // For example, an IME bottom of 1000 px with a 120 px nav bar at density 2.75 gives 880 px, or
    // 320 dp.
    val heightDp = PixelUtil.toDIPFromPixel(keyboardPx.toFloat()).toDouble()
    // Layout passes that leave the keyboard unchanged are dropped here.
    if (visible == this.reportedVisible && heightDp == this.reportedHeightDp) return

    // State is updated before the callback, so a publish triggered from within onChange compares
    // against the new values.
    this.reportedVisible = visible
    this.reportedHeightDp = heightDp

    this.onChange(heightDp, visible)
  }
}
