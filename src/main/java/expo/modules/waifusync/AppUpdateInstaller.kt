package expo.modules.waifusync

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * Runtime half of the mobile self-update channel: reports the installed
 * version, verifies downloaded APKs, opens the unknown-sources settings and
 * hands verified APKs to the system installer. The checks themselves are
 * delegated to {@link AppUpdateHelper}.
 */
object AppUpdateInstaller {
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    /**
     * Subdirectory of `context.cacheDir` that holds downloaded update APKs.
     */
    private const val UPDATE_CACHE_DIR = "app-updates"

    private fun updateDir(context: Context): File = File(context.cacheDir, UPDATE_CACHE_DIR)

    fun getInstalledAppVersion(context: Context): Map<String, Any?> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // toInt keeps only the low 32 bits of the long version code. For example, versionCodeMajor
        // 1 with versionCode 5 gives 4294967301, which is reported as 5.
        val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()

        return mapOf(
            "versionCode" to versionCode,
            "versionName" to (packageInfo.versionName ?: "1.0.0"),
            "isDebuggable" to ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0),
        )
    }

    /**
     * Inspects the freshly downloaded APK against the expected version code,
     * size, SHA-256 and this app's package name. The archive reader yields null
     * when Android cannot parse the package.
     */
    fun verifyDownloadedApk(
        context: Context,
        apkPath: String,
        expectedVersionCode: Int,
        expectedSizeBytes: Long,
        expectedSha256: String,
    ): Map<String, Any?> {
        val installedPackageName = context.packageName
        val packageManager = context.packageManager
        val result = AppUpdateHelper.verifyFileAndArchive(
            updateDir(context),
            File(Uri.parse(apkPath).path ?: apkPath),
            expectedVersionCode,
            expectedSizeBytes,
            expectedSha256,
            installedPackageName,
        ) { file ->
            val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The PackageInfoFlags overload exists only from API 33; older releases need the
                // int-flags form, which is deprecated there.
                packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            }
            archive?.let {
                AppUpdateHelper.ArchiveMetadata(
                    it.packageName,
                    PackageInfoCompat.getLongVersionCode(it).toInt(),
                )
            }
        }

        return mapOf(
            "valid" to result.isValid,
            "reason" to result.reason,
        )
    }

    fun canRequestPackageInstalls(context: Context): Boolean {
        // Installing from unknown sources became a per-app permission in API 26; below that this
        // reports true without asking the system.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun intentFor(context: Context, action: String): Intent {
        val intent = Intent(action)
        if (AppUpdateHelper.unknownSourcesActionNeedsPackageUri(action)) {
            intent.data = Uri.parse("package:${context.packageName}")
        }
        return intent
    }

    /**
     * Opens the first unknown-sources settings screen that resolves against the
     * actual package manager; does nothing if none resolves.
     */
    fun openUnknownAppSourcesSettings(context: Context, currentActivity: Activity?) {
        val packageManager = context.packageManager
        // When no candidate action resolves, nothing is opened and no error is raised.
        val action = AppUpdateHelper.firstResolvableUnknownSourcesAction { candidate ->
            intentFor(context, candidate).resolveActivity(packageManager) != null
        } ?: return
        val intent = intentFor(context, action)
        if (currentActivity != null) {
            currentActivity.startActivity(intent)
        } else {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Hands the APK to the system package installer through this app's own
     * FileProvider. The APK must lie inside the update cache directory, carry a
     * canonical versioned filename and exist as a regular file.
     */
    fun installUpdateApk(context: Context, currentActivity: Activity?, apkPath: String) {
        val expectedDir = updateDir(context)
        val apkFile = File(Uri.parse(apkPath).path ?: apkPath)
        require(AppUpdateHelper.isContainedInUpdateDir(expectedDir, apkFile)) {
            "Update APK must reside inside ${expectedDir.absolutePath}"
        }

        val canonicalApk = apkFile.canonicalFile
        // Checked on the canonical file, after `..` segments and links are resolved; a parsed
        // version code of 0 or less rejects the file.
        require(AppUpdateHelper.parseApkVersionCode(canonicalApk.name) > 0) {
            "Update APK has non-canonical filename: ${canonicalApk.name}"
        }
        require(canonicalApk.isFile) { "Update APK file does not exist: ${canonicalApk.absolutePath}" }

        // getUriForFile throws IllegalArgumentException when no provider under this authority
        // covers the file's directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.FileSystemFileProvider",
            canonicalApk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // Without the read grant the installer cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (currentActivity != null) {
            currentActivity.startActivity(intent)
        } else {
            context.startActivity(intent)
        }
    }

    fun sweepUpdateApks(context: Context, installedVersionCode: Int): Int {
        return AppUpdateHelper.sweepDirectory(updateDir(context), installedVersionCode)
    }
}
