package expo.modules.waifusync

import android.content.pm.PackageManager

import java.util.function.Predicate

/**
 * Predicate that keeps only strings whose intent resolves to an
 * activity on this device.
 */
class ActivityResolvePredicate(
    private val pm: PackageManager,
    private val module: WaifuSyncServiceModule,
) : Predicate<String> {
    /**
     * Strings whose intent resolves to no activity test false, so filtering drops them.
     */
    override fun test(action: String): Boolean =
        WaifuSyncServiceModule.intentFor(module, action).resolveActivity(pm) != null
}
