// Stand-in for React Native's PixelUtil (com.facebook.react.uimanager).
package com.facebook.react.uimanager

import android.content.res.Resources

object PixelUtil {
  @JvmStatic
  fun toDIPFromPixel(value: Float): Float = value / Resources.getSystem().displayMetrics.density
}
