package app.solnolix.mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  /**
   * Registers the splash screen before React Native's first setContentView() call.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null keeps the system-saved instance state from being restored.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled){})
  }

  /**
   * On API 30 and below, moves the task to the back instead of finishing the
   * task root; falls back to the default behaviour if that is not possible.
   */
  override fun invokeDefaultOnBackPressed() {
    // The check is inclusive: API 30 itself takes the move-to-back path, and API 31 and above
    // always go straight to the default handler.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        // moveTaskToBack(false) only moves the task when this activity is its root and returns
        // false otherwise; only then does the default back handling run.
        if (!moveTaskToBack(false)) {
            super.invokeDefaultOnBackPressed()
        }
        return
    }
    super.invokeDefaultOnBackPressed()
  }
}
