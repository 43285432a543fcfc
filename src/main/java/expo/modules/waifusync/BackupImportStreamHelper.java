/*
 * Copies a stream to an output while computing the SHA-256 of exactly the bytes written. It also
 * validates digest strings in the 64-character lowercase hex form that the copy produces, and
 * returns the byte count and digest together in ImportCopyResult.
 */
package expo.modules.waifusync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BackupImportStreamHelper {
  public static final int BUFFER_SIZE = 64 * 1024;
  private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

  private BackupImportStreamHelper() {}

  /**
   * Accepts only lowercase hex, so a digest in upper case fails and callers must lower-case their
   * input first.
   */
  public static boolean isValidSha256Hex(String digest) {
    if (digest == null || digest.length() != 64) return false;
    for (int index = 0; index < 64; index++) {
      char value = digest.charAt(index);
      boolean numeric = value >= '0' && value <= '9';
      boolean lowerHex = value >= 'a' && value <= 'f';
      if (!numeric && !lowerHex) return false;
    }
    return true;
  }

  public static void requireValidSha256Hex(String digest) {
    if (!isValidSha256Hex(digest)) {
      throw new IllegalArgumentException("Invalid backup import sha256 digest.");
    }
  }

  /**
   * Neither stream is closed here; the caller owns both. Zero-length reads are skipped, and an
   * empty input yields 0 bytes together with the digest of no data.
   */
  public static ImportCopyResult streamWithSha256(InputStream input, OutputStream output)
      throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable.", exception);
    }

    byte[] buffer = new byte[BUFFER_SIZE];
    long bytesWritten = 0;
    while (true) {
      int read = input.read(buffer);
      if (read < 0) break;
      if (read == 0) continue;
      output.write(buffer, 0, read);
      digest.update(buffer, 0, read);
      bytesWritten += read;
    }
    // Flushing before the result is built pushes any buffered bytes to the target before the
    // caller sees the count.
    output.flush();

    byte[] bytes = digest.digest();
    char[] hex = new char[bytes.length * 2];
    for (int index = 0; index < bytes.length; index++) {
      int value = bytes[index] & 0xff;
      // Each byte becomes two characters, one for its high nibble and one for its low nibble, so
      // 0xA7 gives 'a' then '7'.
      hex[index * 2] = HEX_CHARS[value >>> 4];
      hex[index * 2 + 1] = HEX_CHARS[value & 0x0f];
    }
    return new ImportCopyResult(bytesWritten, new String(hex));
  }

  public static final class ImportCopyResult {
    private final long bytesWritten;
    private final String plaintextSha256;

    public ImportCopyResult(long bytesWritten, String plaintextSha256) {
      this.bytesWritten = bytesWritten;
      this.plaintextSha256 = plaintextSha256;
    }

    public long getBytesWritten() {
      return bytesWritten;
    }

    public String getPlaintextSha256() {
      return plaintextSha256;
    }
  }
}
