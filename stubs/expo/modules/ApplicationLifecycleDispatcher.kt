// Stand-in for Expo's ApplicationLifecycleDispatcher (expo.modules): runs the lifecycle listeners
// of the packages in the app's Expo package list.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  private var listeners: List<ApplicationLifecycleListener> = emptyList()

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners = ExpoModulesPackageList.getPackageList().flatMap { it.createApplicationLifecycleListeners(application) }
    listeners.forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
