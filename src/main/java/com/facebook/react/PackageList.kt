package com.facebook.react

import android.app.Application

/**
 * The app's React Native packages, normally generated at build time from its dependencies. The
 * app's native code is reached through Expo's module list instead, so there are none.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf()
}
