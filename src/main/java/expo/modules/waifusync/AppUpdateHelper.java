/*
 * Supports app updates delivered as APK files named waifudeck-<versionCode>.apk. It picks a
 * settings screen for allowing installs from unknown sources, parses version codes from file
 * names, prunes an update directory and verifies a downloaded APK. Verification checks, in order,
 * that the file sits directly in the update directory, that it exists, that its size and SHA-256
 * match, and that an injected ArchiveInspector reports the expected package name and version code.
 * sweepDirectory and verifyFileAndArchive both hold the shared LOCK, so a sweep and a verification
 * never run at the same time.
 */
package expo.modules.waifusync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUpdateHelper {
  public static final String ACTION_MANAGE_UNKNOWN_APP_SOURCES = "android.settings.MANAGE_UNKNOWN_APP_SOURCES";
  public static final String ACTION_SECURITY_SETTINGS = "android.settings.SECURITY_SETTINGS";
  public static final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
  /**
   * List order is the order of preference: the per-app unknown-sources screen first, then the
   * general security settings, then the app's details page.
   */
  public static final List<String> UNKNOWN_SOURCES_ACTIONS =
      Collections.unmodifiableList(
          Arrays.asList(
              ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              ACTION_SECURITY_SETTINGS,
              ACTION_APPLICATION_DETAILS_SETTINGS));

  private static final int BUFFER_SIZE = 64 * 1024;
  /**
   * The limit of 1 to 9 digits keeps every match within int range, because 999999999 is below
   * Integer.MAX_VALUE.
   */
  private static final Pattern APK_NAME_PATTERN = Pattern.compile("^waifudeck-(\\d{1,9})\\.apk$");

  private AppUpdateHelper() {}

  /**
   * Returns the first action in list order that the predicate accepts, or null if none is accepted
   * or the predicate is null. For example, if only the security screen resolves, SECURITY_SETTINGS
   * is returned.
   */
  public static String firstResolvableUnknownSourcesAction(Predicate<String> canResolve) {
    if (canResolve == null) return null;
    for (String action : UNKNOWN_SOURCES_ACTIONS) {
      if (canResolve.test(action)) return action;
    }
    return null;
  }

  /**
   * The security settings screen is the only listed action that is opened without a package URI.
   */
  public static boolean unknownSourcesActionNeedsPackageUri(String action) {
    return ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(action)
        || ACTION_APPLICATION_DETAILS_SETTINGS.equals(action);
  }

  /**
   * Returns the positive version code or -1. "waifudeck-42.apk" gives 42, while "waifudeck-0.apk",
   * "waifudeck-42.apk.part" and null all give -1.
   */
  public static int parseApkVersionCode(String apkName) {
    if (apkName == null) return -1;
    Matcher matcher = APK_NAME_PATTERN.matcher(apkName);
    if (!matcher.matches()) return -1;
    try {
      int parsed = Integer.parseInt(matcher.group(1));
      return parsed > 0 ? parsed : -1;
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  /**
   * Canonical paths resolve ".", ".." and symbolic links before the comparison, so
   * "updates/../x.apk" is rejected. Only a direct child passes: a file in a subfolder of dir
   * returns false, and an IOException counts as not contained.
   */
  public static boolean isContainedInUpdateDir(File dir, File candidate) {
    if (dir == null || candidate == null) return false;
    try {
      File normalizedDir = dir.getCanonicalFile();
      File parent = candidate.getCanonicalFile().getParentFile();
      return parent != null && parent.equals(normalizedDir);
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * Returns how many top-level entries were deleted. A dir that is missing, is not a directory or
   * cannot be listed gives 0.
   */
  public static int sweepDirectory(File dir, int latestVersionCode) {
    synchronized (LOCK) {
      if (dir == null || !dir.exists() || !dir.isDirectory()) return 0;
      File[] children = dir.listFiles();
      if (children == null) return 0;
      int removed = 0;
      for (File child : children) {
        // Directories and names that do not match get -1, so they are deleted. With
        // latestVersionCode 42, waifudeck-43.apk is kept, while waifudeck-42.apk and notes.txt are
        // removed.
        int versionCode = child.isFile() ? parseApkVersionCode(child.getName()) : -1;
        // Only APKs newer than the given version survive; everything else is removed.
        boolean isNewerUpdate = versionCode > 0 && versionCode > latestVersionCode;
        if (isNewerUpdate) continue;
        if (deleteRecursively(child)) removed++;
      }
      return removed;
    }
  }

  /**
   * Children are deleted depth-first because File.delete removes only empty directories. The
   * returned result reflects only the top-level delete.
   */
  private static boolean deleteRecursively(File target) {
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursively(child);
        }
      }
    }
    return target.delete();
  }

  /**
   * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters, the same form that
   * isValidSha256Hex accepts.
   */
  public static String computeFileSha256Hex(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[BUFFER_SIZE];
    try (InputStream stream = new FileInputStream(file)) {
      int read;
      while ((read = stream.read(buffer)) != -1) {
        if (read > 0) {
          digest.update(buffer, 0, read);
        }
      }
    }
    byte[] hashBytes = digest.digest();
    StringBuilder hex = new StringBuilder(hashBytes.length * 2);
    for (byte b : hashBytes) {
      // Masking with 0xff stops negative bytes from sign-extending, so the byte -1 becomes "ff".
      hex.append(String.format(Locale.US, "%02x", b & 0xff));
    }
    return hex.toString();
  }

  public static final class ArchiveMetadata {
    private final String packageName;
    private final int versionCode;

    public ArchiveMetadata(String packageName, int versionCode) {
      this.packageName = packageName;
      this.versionCode = versionCode;
    }

    public String getPackageName() {
      return packageName;
    }

    public int getVersionCode() {
      return versionCode;
    }
  }

  public interface ArchiveInspector {
    ArchiveMetadata inspect(File apkFile);
  }

  public static final class VerificationResult {
    private final boolean valid;
    private final String reason;

    private VerificationResult(boolean valid, String reason) {
      this.valid = valid;
      this.reason = reason;
    }

    public static VerificationResult ok() {
      return new VerificationResult(true, null);
    }

    public static VerificationResult fail(String reason) {
      return new VerificationResult(false, reason);
    }

    public boolean isValid() {
      return valid;
    }

    public String getReason() {
      return reason;
    }
  }

  private static final Object LOCK = new Object();

  /**
   * Returns ok only after every check passes; each failure carries a short reason code. Once the
   * file is known to exist, any failure deletes it, so a rejected APK is not left behind. The
   * invalid_path and missing_file failures leave the file untouched.
   */
  public static VerificationResult verifyFileAndArchive(
      File updateDir,
      File apkFile,
      int expectedVersionCode,
      long expectedSize,
      String expectedSha256,
      String expectedPackageName,
      ArchiveInspector archiveInspector) {
    synchronized (LOCK) {
      if (!isContainedInUpdateDir(updateDir, apkFile)) {
        return VerificationResult.fail("invalid_path");
      }
      if (!apkFile.exists() || !apkFile.isFile()) {
        return VerificationResult.fail("missing_file");
      }

      // A non-positive expected size is rejected outright, so callers must pass the real length.
      if (expectedSize <= 0 || apkFile.length() != expectedSize) {
        apkFile.delete();
        return VerificationResult.fail("size_mismatch");
      }

      // Trimming and lower-casing let an expected digest written in upper case or with padding
      // still match. A null digest becomes empty and fails the format check.
      String expected = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase(Locale.US);
      if (!BackupImportStreamHelper.isValidSha256Hex(expected)) {
        apkFile.delete();
        return VerificationResult.fail("invalid_expected_sha256");
      }

      try {
        String actual = computeFileSha256Hex(apkFile);
        if (!actual.equals(expected)) {
          apkFile.delete();
          return VerificationResult.fail("sha256_mismatch");
        }
      } catch (Throwable ignored) {
        apkFile.delete();
        return VerificationResult.fail("sha256_read_error");
      }

      ArchiveMetadata metadata = null;
      // A missing inspector, or one that throws, leaves metadata null, and that is reported as
      // invalid_archive.
      if (archiveInspector != null) {
        try {
          metadata = archiveInspector.inspect(apkFile);
        } catch (Throwable ignored) {}
      }

      if (metadata == null || metadata.getPackageName() == null) {
        apkFile.delete();
        return VerificationResult.fail("invalid_archive");
      }
      // A null expectedPackageName never equals the reported name, so it always yields
      // package_mismatch.
      if (!metadata.getPackageName().equals(expectedPackageName)) {
        apkFile.delete();
        return VerificationResult.fail("package_mismatch");
      }
      if (metadata.getVersionCode() != expectedVersionCode) {
        apkFile.delete();
        return VerificationResult.fail("version_mismatch");
      }

      return VerificationResult.ok();
    }
  }

}
