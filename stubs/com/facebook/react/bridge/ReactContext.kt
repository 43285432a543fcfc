// Stand-in for React Native's ReactContext (com.facebook.react.bridge): the application context
// with the activity the host has resumed.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null
    internal set
}
