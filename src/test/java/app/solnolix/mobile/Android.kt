package app.solnolix.mobile

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Android's side of the tests: screens a device may have, and what the app has started. */
object Android {
  private val app get() = RuntimeEnvironment.getApplication()

  /** Adds a settings screen answering [action], with a `package:` URI where [packageUri] is set. */
  fun addSettingsScreen(action: String, packageUri: Boolean) {
    val settings = ComponentName("com.android.settings", "com.android.settings.SettingsActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      settings,
      IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        if (packageUri) addDataScheme("package")
      },
    )
  }

  fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

  fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

  /** Title and text of the notifications showing. */
  fun notifications(): List<Pair<CharSequence?, CharSequence?>> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
      shadowOf(it).contentTitle to shadowOf(it).contentText
    }
}
