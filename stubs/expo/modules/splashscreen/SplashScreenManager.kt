// Stand-in for Expo's SplashScreenManager (expo.modules.splashscreen): no splash is drawn here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) {}
}
