// Stand-in for Expo's ExpoReactHostFactory (expo.modules): the React host it builds runs no JS; it
// owns the AppContext that creates the app's Expo modules and that the JS side calls through.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ExpoReactHost(context)
}

class ExpoReactHost(context: Context) : ReactHost {
  val appContext = AppContext(context, ExpoModulesPackageList.getModulesList())

  fun destroy() = appContext.onDestroy()
}
