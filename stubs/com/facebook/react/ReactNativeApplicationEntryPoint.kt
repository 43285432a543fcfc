// Stand-in for React Native's ReactNativeApplicationEntryPoint (com.facebook.react): there are no
// native libraries to load on a JVM, so loading React Native does nothing.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
