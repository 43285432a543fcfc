// Stand-in for Expo's ActivityProvider (expo.modules.core.interfaces).
package expo.modules.core.interfaces

import android.app.Activity

interface ActivityProvider {
  val currentActivity: Activity?
}
