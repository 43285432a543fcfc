package expo.modules

import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.waifusync.WaifuGlidePackage
import expo.modules.waifusync.WaifuSyncServiceModule

/**
 * The app's Expo packages and modules, normally generated at build time from its dependencies.
 */
object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf(WaifuGlidePackage())

  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(WaifuSyncServiceModule::class.java)
}
