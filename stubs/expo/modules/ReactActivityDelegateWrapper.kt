// Stand-in for Expo's ReactActivityDelegateWrapper (expo.modules): hands the activity's lifecycle to
// the wrapped delegate and tells the host's AppContext which activity is current.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  private val appContext
    get() = ((activity.application as ReactApplication).reactHost as ExpoReactHost).appContext

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() {
    delegate.onResume()
    appContext.onHostResume(activity)
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.onHostDestroy(activity)
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
