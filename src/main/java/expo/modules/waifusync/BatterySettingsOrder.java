/*
 * Chooses which battery-optimization settings screen to open: the first action in ACTIONS, in list
 * order, that the given predicate can resolve. It also reports whether that action must be
 * launched with the app's package URI.
 */
package expo.modules.waifusync;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

final class BatterySettingsOrder {
  static final List<String> ACTIONS =
      Collections.unmodifiableList(
          Arrays.asList(
              "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
              "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
              "android.settings.APPLICATION_DETAILS_SETTINGS"));

  static String firstResolvable(Predicate<String> canResolve) {
    for (String action : ACTIONS) {
      if (canResolve.test(action)) {
        return action;
      }
    }
    return null;
  }

  /**
   * Of the three actions, only IGNORE_BATTERY_OPTIMIZATION_SETTINGS is opened without a package
   * URI.
   */
  static boolean needsPackageUri(String action) {
    return "android.settings.APPLICATION_DETAILS_SETTINGS".equals(action)
        || "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS".equals(action);
  }
}
