package expo.modules.waifusync

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.views.modal.ReactModalHostView

/**
 * Flips the system icon colors on whatever React Native modal dialog is currently on screen. The modal draws into its own dialog window, so its status bar appearance is set separately from the main window's
 */
object DialogStatusBarAppearance {
  /**
   * Walks the activity's view tree for a showing [ReactModalHostView] and sets the light-status-bar appearance on its dialog window, as opposed to on the main activity window
   *
   * @param lightIcons `true` for light status bar icons
   */
  fun apply(
    reactContext: ReactContext,
    lightIcons: Boolean,
  ) {
    // Window and view access must happen on the main thread, so the whole lookup is posted there.
    UiThreadUtil.runOnUiThread {
      val decor = reactContext.currentActivity?.window?.decorView ?: return@runOnUiThread
      val host = findModalHost(decor) ?: return@runOnUiThread
      val dialogWindow = host.dialog?.window ?: return@runOnUiThread
      // A light status bar appearance means dark icons, so light icons need the flag inverted.
      WindowInsetsControllerCompat(dialogWindow, dialogWindow.decorView)
        .isAppearanceLightStatusBars = !lightIcons
    }
  }

  /**
   * Returns the first [ReactModalHostView] under [view] whose dialog is currently showing, or `null`
   */
  private fun findModalHost(view: View): ReactModalHostView? {
    // A modal host whose dialog isn't showing is passed over, and the search continues depth-first
    // into its children.
    if (view is ReactModalHostView && view.dialog?.isShowing == true) return view
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) findModalHost(view.getChildAt(i))?.let { return it }
    }
    return null
  }
}
