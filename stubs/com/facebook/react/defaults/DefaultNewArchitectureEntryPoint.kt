// Stand-in for React Native's DefaultNewArchitectureEntryPoint (com.facebook.react.defaults).
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /**
   * Fixed at true here; in React Native the flag is set by load(), which this stub lacks.
   */
  @JvmStatic
  val fabricEnabled: Boolean
    get() = true
}
