/*
 * Hands Expo Modules Core a one-element list holding the shared GlideDefaultsListener object; the
 * context argument is unused.
 */
package expo.modules.waifusync

import android.content.Context

import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * Registers GlideDefaultsListener with Expo Modules Core.
 */
class WaifuGlidePackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(GlideDefaultsListener)
}
