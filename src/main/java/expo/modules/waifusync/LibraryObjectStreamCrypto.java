/*
 * Encrypts a plaintext file into a self-describing envelope, decrypts it back, and copies files
 * while hashing them, streaming in 64 KiB chunks. Each encryption draws a random 32-byte data key
 * and wraps it with the vault key under AES-GCM, bound to the asset id and scope. It then encrypts
 * the payload with a streaming AES-GCM built from AES-CTR and the Ghash table class. Entry points
 * validate arguments, create the destination exclusively and hash what passes through. On failure
 * they delete the file they created, zero key material and rethrow a StreamCryptoException
 * carrying a Code.
 */
package expo.modules.waifusync;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LibraryObjectStreamCrypto {
  // Envelope layout: magic | wrapped data key (nonce + key + tag) | payload nonce | ciphertext | tag.
  private static final byte[] MAGIC = "WDLIB001".getBytes(StandardCharsets.UTF_8);
  /**
   * Header field widths; the header read on decryption is 8 + 60 + 12 = 80 bytes.
   */
  private static final int MAGIC_BYTES = 8;
  /**
   * A wrapped key is the 12-byte GCM nonce, the 32-byte encrypted data key and the 16-byte GCM
   * tag: 12 + 32 + 16 = 60.
   */
  private static final int WRAPPED_KEY_BYTES = 60;
  private static final int NONCE_BYTES = 12;
  private static final int TAG_BYTES = 16;
  private static final int KEY_BYTES = 32;
  /**
   * Streaming unit. As a multiple of 16 it keeps every chunk but the last aligned to GHASH blocks,
   * so zero padding applies only to the final partial block, as GCM requires.
   */
  private static final int CHUNK_BYTES = 64 * 1024;
  /**
   * Bytes an envelope adds to its plaintext: 8 magic + 60 wrapped key + 12 payload nonce + 16 tag
   * = 96.
   */
  private static final int ENVELOPE_OVERHEAD = 96;
  /**
   * Envelope cap of 64 MiB. The plaintext cap below is this minus the overhead, 67108864 - 96 =
   * 67108768, so both size checks agree.
   */
  private static final long MAX_ENVELOPE_BYTES = 67108864L;
  private static final long MAX_PLAINTEXT_BYTES = 67108768L;
  /**
   * Cancellation check for the in-memory test path, which never stops early.
   */
  private static final CancellationCheck NEVER_CANCELLED = () -> false;

  private LibraryObjectStreamCrypto() {}

  public static EncryptResult encryptToFile(
      File source,
      File destination,
      byte[] vaultKey,
      String assetId,
      String scope,
      CancellationCheck cancellationCheck)
      throws StreamCryptoException {
    return encryptToFile(
        source,
        destination,
        vaultKey,
        assetId,
        scope,
        cancellationCheck,
        FileOutputStream::new);
  }

  /**
   * The factory lets tests swap the destination stream; everything else matches the public
   * overload.
   */
  static EncryptResult encryptToFile(
      File source,
      File destination,
      byte[] vaultKey,
      String assetId,
      String scope,
      CancellationCheck cancellationCheck,
      OutputStreamFactory outputStreamFactory)
      throws StreamCryptoException {
    validateCommon(source, destination, vaultKey, cancellationCheck, true);
    validateAssetAndScope(assetId, scope);
    // Only this measured length is encrypted. If the source shrinks meanwhile, readFully fails
    // with an I/O error, and bytes past this length are never encrypted.
    long plaintextBytes = source.length();
    if (plaintextBytes <= 0L || plaintextBytes > MAX_PLAINTEXT_BYTES) {
      throw format("Library object plaintext size is invalid.");
    }
    // The envelope size is known before writing; for example, a 100000-byte plaintext gives a
    // 100096-byte envelope.
    long envelopeBytes = plaintextBytes + ENVELOPE_OVERHEAD;
    if (envelopeBytes <= ENVELOPE_OVERHEAD || envelopeBytes > MAX_ENVELOPE_BYTES) {
      throw format("Library object envelope size is invalid.");
    }

    // Works on a copy, so the finally block can zero it without wiping the caller's array.
    byte[] key = Arrays.copyOf(vaultKey, vaultKey.length);
    byte[] dataKey = new byte[KEY_BYTES];
    byte[] keyNonce = new byte[NONCE_BYTES];
    byte[] payloadNonce = new byte[NONCE_BYTES];
    // Stays null until wrapping succeeds; zero ignores null, so cleanup works however early a
    // failure happens.
    byte[] wrappedKey = null;
    // Set only when this call created the destination, so cleanup never deletes a file that
    // already existed.
    boolean ownsDestination = false;
    OutputStream output = null;
    InputStream input = null;
    StreamCryptoException failure = null;
    try {
      // A fresh data key and both nonces are drawn per envelope. The key nonce ends up inside the
      // wrapped key and the payload nonce in the header, so decryption needs neither passed in.
      SecureRandom random = new SecureRandom();
      random.nextBytes(dataKey);
      random.nextBytes(keyNonce);
      random.nextBytes(payloadNonce);
      try {
        // Wrapping runs before the destination exists, so a wrap failure leaves no file behind.
        wrappedKey = wrapDataKey(key, keyNonce, dataKey, assetId, scope);
      } catch (GeneralSecurityException error) {
        throw integrity("Library object key wrap failed.", error);
      }
      if (wrappedKey.length != WRAPPED_KEY_BYTES) {
        throw integrity("Library object key wrap has an unexpected size.", null);
      }
      try {
        // createNewFile returns false when the file already exists, so an existing file is refused
        // rather than overwritten.
        ownsDestination = destination.createNewFile();
      } catch (SecurityException error) {
        throw io("Library object destination could not be created.", error);
      }
      if (!ownsDestination) {
        throw io("Library object destination already exists.", null);
      }

      output = outputStreamFactory.open(destination);
      if (output == null) {
        throw io("Library object destination stream was not opened.", null);
      }
      input = new BufferedInputStream(new FileInputStream(source), CHUNK_BYTES);
      // Fed every byte written to the destination, including the ciphertext and tag inside
      // encryptPayloadStream. Its final digest is therefore the SHA-256 of the whole envelope
      // file.
      MessageDigest envelopeDigest = sha256Digest();
      // Header order must match the offsets decryptToFile reads: magic, then wrapped key, then
      // payload nonce.
      output.write(MAGIC);
      envelopeDigest.update(MAGIC, 0, MAGIC.length);
      output.write(wrappedKey);
      envelopeDigest.update(wrappedKey, 0, wrappedKey.length);
      output.write(payloadNonce);
      envelopeDigest.update(payloadNonce, 0, NONCE_BYTES);
      // Binds asset id, scope and plaintext length into the payload tag. Decryption rebuilds this
      // from the file size, so an envelope of changed length fails authentication.
      byte[] aad = payloadAdditionalData(assetId, scope, plaintextBytes);

      Result encrypted =
          encryptPayloadStream(
              input,
              output,
              envelopeDigest,
              plaintextBytes,
              dataKey,
              payloadNonce,
              aad,
              cancellationCheck);
      // Closed explicitly so a failure while flushing still takes the failure path and deletes the
      // file. Nulling it leaves closeQuietly in finally nothing to do.
      output.close();
      output = null;
      input.close();
      input = null;
      return new EncryptResult(
          encrypted.plaintextBytes,
          envelopeBytes,
          encrypted.plaintextSha256,
          lowercaseHex(envelopeDigest.digest()));
    } catch (StreamCryptoException error) {
      // Each catch records the failure before rethrowing so finally knows to delete the partial
      // destination. IOException and any other throwable are wrapped with Code.IO.
      failure = error;
      throw error;
    } catch (IOException error) {
      failure = io("Library object stream I/O failed.", error);
      throw failure;
    } catch (Throwable error) {
      failure = io("Library object stream failed.", error);
      throw failure;
    } finally {
      // Runs on success and failure: it closes what is still open, deletes a destination created
      // here only on failure, and zeroes the key copy, data key, nonces and wrapped key.
      closeQuietly(output);
      closeQuietly(input);
      if (ownsDestination && failure != null) deleteQuietly(destination, failure);
      zero(key);
      zero(dataKey);
      zero(keyNonce);
      zero(payloadNonce);
      zero(wrappedKey);
    }
  }

  /**
   * Encrypts the request's plaintext file; the envelope binds expectedPlaintextSha256 as its asset
   * id and ownerSubject as its scope.
   */
  public static EncryptResult encryptFile(
      EncryptRequest request, CancellationCheck cancellationCheck) throws StreamCryptoException {
    return encryptToFile(
        request.plaintextFile,
        request.ciphertextFile,
        request.masterKey,
        request.expectedPlaintextSha256,
        request.ownerSubject,
        cancellationCheck);
  }

  /** Decrypts the request's envelope, which must bind the same asset id and scope. */
  public static Result decryptFile(
      DecryptRequest request, CancellationCheck cancellationCheck) throws StreamCryptoException {
    return decryptToFile(
        request.ciphertextFile,
        request.plaintextFile,
        request.masterKey,
        request.expectedPlaintextSha256,
        request.ownerSubject,
        cancellationCheck);
  }

  /**
   * Decrypts an envelope file into a new destination written through FileOutputStream; the asset
   * id and scope must be the ones used when encrypting.
   */
  public static Result decryptToFile(
      File source,
      File destination,
      byte[] vaultKey,
      String assetId,
      String scope,
      CancellationCheck cancellationCheck)
      throws StreamCryptoException {
    return decryptToFile(
        source,
        destination,
        vaultKey,
        assetId,
        scope,
        cancellationCheck,
        FileOutputStream::new);
  }

  /**
   * Reads the 80-byte header and unwraps the data key, and only then creates the destination and
   * streams the payload.
   */
  static Result decryptToFile(
      File source,
      File destination,
      byte[] vaultKey,
      String assetId,
      String scope,
      CancellationCheck cancellationCheck,
      OutputStreamFactory outputStreamFactory)
      throws StreamCryptoException {
    validateCommon(source, destination, vaultKey, cancellationCheck, true);
    validateAssetAndScope(assetId, scope);
    long envelopeBytes = source.length();
    if (envelopeBytes <= ENVELOPE_OVERHEAD || envelopeBytes > MAX_ENVELOPE_BYTES) {
      throw format("Library object envelope size is invalid.");
    }
    // Plaintext length is derived from the file size; for example, a 100096-byte envelope yields
    // 100000 bytes, which then goes into the payload additional data.
    long plaintextBytes = envelopeBytes - ENVELOPE_OVERHEAD;
    if (plaintextBytes <= 0L || plaintextBytes > MAX_PLAINTEXT_BYTES) {
      throw format("Library object plaintext size is invalid.");
    }

    byte[] key = Arrays.copyOf(vaultKey, vaultKey.length);
    byte[] dataKey = null;
    byte[] wrappedKey = null;
    byte[] payloadNonce = null;
    boolean ownsDestination = false;
    InputStream input = null;
    OutputStream output = null;
    StreamCryptoException failure = null;
    try {
      input = new BufferedInputStream(new FileInputStream(source), CHUNK_BYTES);
      byte[] header =
          new byte[
              MAGIC_BYTES
                  + WRAPPED_KEY_BYTES
                  + NONCE_BYTES];
      readFully(input, header, 0, header.length);
      // A magic mismatch is a FORMAT error, not INTEGRITY.
      if (!constantTimeEquals(MAGIC, Arrays.copyOfRange(header, 0, MAGIC_BYTES))) {
        throw format("Unsupported library object envelope.");
      }
      wrappedKey =
          Arrays.copyOfRange(
              header,
              MAGIC_BYTES,
              MAGIC_BYTES + WRAPPED_KEY_BYTES);
      payloadNonce =
          Arrays.copyOfRange(
              header,
              MAGIC_BYTES
                  + WRAPPED_KEY_BYTES,
              header.length);
      try {
        // GCM authentication of the wrapped key fails if the vault key, asset id or scope differ
        // from encryption, or if the wrapped bytes were altered. That surfaces as Code.INTEGRITY
        // before any destination exists.
        dataKey = unwrapDataKey(key, wrappedKey, assetId, scope);
      } catch (GeneralSecurityException error) {
        throw integrity("Library object key wrap failed.", error);
      }
      if (dataKey.length != KEY_BYTES) {
        throw integrity("Library object key wrap has an unexpected size.", null);
      }
      try {
        // Created only after the key unwraps, so a wrong key leaves nothing on disk.
        ownsDestination = destination.createNewFile();
      } catch (SecurityException error) {
        throw io("Library object destination could not be created.", error);
      }
      if (!ownsDestination) {
        throw io("Library object destination already exists.", null);
      }
      output = outputStreamFactory.open(destination);
      if (output == null) {
        throw io("Library object destination stream was not opened.", null);
      }
      byte[] aad = payloadAdditionalData(assetId, scope, plaintextBytes);
      // Writes plaintext before the tag is checked at the end. On an authentication failure the
      // catch records it, and finally deletes the destination created here.
      Result decrypted =
          decryptPayloadStream(
              input,
              output,
              plaintextBytes,
              dataKey,
              payloadNonce,
              aad,
              cancellationCheck);
      // Closing here surfaces write errors as failures. The closeQuietly in finally repeats the
      // close and swallows any second error.
      output.close();
      input.close();
      return decrypted;
    } catch (StreamCryptoException error) {
      failure = error;
      throw error;
    } catch (IOException error) {
      failure = io("Library object stream I/O failed.", error);
      throw failure;
    } catch (Throwable error) {
      failure = io("Library object stream failed.", error);
      throw failure;
    } finally {
      closeQuietly(output);
      closeQuietly(input);
      if (ownsDestination && failure != null) deleteQuietly(destination, failure);
      zero(key);
      zero(dataKey);
      zero(wrappedKey);
      zero(payloadNonce);
    }
  }

  /**
   * Copies source to a new destination through FileOutputStream and returns its length and
   * SHA-256.
   */
  public static Result copyWithSha256(
      File source, File destination, CancellationCheck cancellationCheck)
      throws StreamCryptoException {
    return copyWithSha256(source, destination, cancellationCheck, FileOutputStream::new);
  }

  static Result copyWithSha256(
      File source,
      File destination,
      CancellationCheck cancellationCheck,
      OutputStreamFactory outputStreamFactory)
      throws StreamCryptoException {
    validateCommon(source, destination, null, cancellationCheck, false);
    // Empty files and files over the plaintext cap are rejected, matching the limits for
    // encryption.
    long bytes = source.length();
    if (bytes <= 0L || bytes > MAX_PLAINTEXT_BYTES) {
      throw format("Library plaintext size is invalid.");
    }
    boolean ownsDestination = false;
    InputStream input = null;
    OutputStream output = null;
    byte[] buffer = new byte[CHUNK_BYTES];
    StreamCryptoException failure = null;
    try {
      // Any exception from createNewFile, including SecurityException, reaches the generic catch
      // and becomes Code.IO.
      ownsDestination = destination.createNewFile();
      if (!ownsDestination) {
        throw io("Library destination already exists.", null);
      }
      output = outputStreamFactory.open(destination);
      if (output == null) {
        throw io("Library destination stream was not opened.", null);
      }
      MessageDigest digest = sha256Digest();
      input = new BufferedInputStream(new FileInputStream(source), CHUNK_BYTES);
      long copied = 0L;
      // Copies exactly the length measured above, polling cancellation before each chunk.
      while (copied < bytes) {
        if (isCancelled(cancellationCheck)) {
          throw cancelled();
        }
        int wanted = (int) Math.min(buffer.length, bytes - copied);
        // readChunk returns a short count at end of stream rather than throwing, so a source that
        // shrank is caught by the check below.
        int read = readChunk(input, buffer, wanted);
        if (read <= 0) {
          throw io("Library source ended unexpectedly.", null);
        }
        output.write(buffer, 0, read);
        digest.update(buffer, 0, read);
        copied += read;
      }
      // The result is built before flush and close, so a failure in either still takes the failure
      // path and deletes the copy.
      Result result =
          new Result(copied, lowercaseHex(digest.digest()));
      output.flush();
      output.close();
      output = null;
      input.close();
      input = null;
      return result;
    } catch (StreamCryptoException error) {
      failure = error;
      throw error;
    } catch (IOException error) {
      failure = io("Library copy I/O failed.", error);
      throw failure;
    } catch (Throwable error) {
      failure = io("Library copy failed.", error);
      throw failure;
    } finally {
      closeQuietly(output);
      closeQuietly(input);
      zero(buffer);
      if (ownsDestination && failure != null) deleteQuietly(destination, failure);
    }
  }

  /**
   * Test entry point. encrypted is ciphertext followed by the 16-byte tag, so for a 48-byte array
   * the first 32 bytes are decrypted and the last 16 are compared as the tag.
   */
  static byte[] decryptPayloadForTest(
      byte[] dataKey, byte[] nonce, byte[] aad, byte[] encrypted) throws StreamCryptoException {
    if (dataKey == null
        || dataKey.length != KEY_BYTES
        || nonce == null
        || nonce.length != NONCE_BYTES
        || aad == null
        || encrypted == null
        || encrypted.length < TAG_BYTES) {
      throw format("Invalid GCM test input.");
    }
    // Copies, so zeroing in finally leaves the caller's arrays untouched.
    byte[] key = Arrays.copyOf(dataKey, dataKey.length);
    byte[] counter = Arrays.copyOf(nonce, nonce.length);
    try (InputStream input = new ByteArrayInputStream(encrypted);
        ByteArrayOutputStream output =
            new ByteArrayOutputStream(encrypted.length - TAG_BYTES)) {
      return decryptPayloadStreamBytes(
          input,
          output,
          encrypted.length - TAG_BYTES,
          key,
          counter,
          aad,
          NEVER_CANCELLED);
    } catch (IOException error) {
      throw io("GCM test stream failed.", error);
    } finally {
      zero(key);
      zero(counter);
    }
  }

  /**
   * Test entry point: one GHASH step from a zero state, yielding block times H. With a block whose
   * first byte is 0x80 and whose other fifteen bytes are zero, the table entry for position 0 and
   * value 0x80 is H itself, and every other position adds zero.
   */
  static byte[] multiplyGhashForTest(byte[] hashKey, byte[] block) {
    if (hashKey == null
        || hashKey.length != 16
        || block == null
        || block.length != 16) {
      throw new IllegalArgumentException("GHASH blocks must be 16 bytes.");
    }
    Ghash ghash = new Ghash(hashKey);
    ghash.multiplyBlock(block, 0, block.length);
    return ghash.stateBytes();
  }

  /**
   * Decrypts into memory and returns the bytes. When authentication fails it throws, so the
   * buffered plaintext is never returned.
   */
  private static byte[] decryptPayloadStreamBytes(
      InputStream input,
      ByteArrayOutputStream output,
      long ciphertextBytes,
      byte[] dataKey,
      byte[] nonce,
      byte[] aad,
      CancellationCheck cancellationCheck)
      throws StreamCryptoException, IOException {
    decryptPayloadStream(
        input,
        output,
        ciphertextBytes,
        dataKey,
        nonce,
        aad,
        cancellationCheck);
    return output.toByteArray();
  }

  // AES-GCM built from AES-CTR and a table-driven GHASH so large payloads stream in chunks.
  private static Result decryptPayloadStream(
      InputStream input,
      OutputStream output,
      long ciphertextBytes,
      byte[] dataKey,
      byte[] nonce,
      byte[] aad,
      CancellationCheck cancellationCheck)
      throws StreamCryptoException, IOException {
    // All buffers are zeroed in finally because they hold plaintext and cipher state.
    byte[] cipherBuffer = new byte[CHUNK_BYTES];
    byte[] plainBuffer = new byte[CHUNK_BYTES];
    byte[] expectedTag = new byte[TAG_BYTES];
    // Scratch space for Ghash.update: 8192 longs hold one 64 KiB chunk read as big-endian words.
    long[] words = new long[CHUNK_BYTES / 8];
    byte[] hashKey = null;
    byte[] encryptedJ0 = null;
    byte[] counter0 = null;
    byte[] counter1 = null;
    Ghash ghash = null;
    try {
      Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
      SecretKeySpec aesKey = secretKeySpec(dataKey);
      ecb.init(Cipher.ENCRYPT_MODE, aesKey);
      // The GHASH key H is AES of the all-zero block under the data key.
      hashKey = ecb.doFinal(new byte[16]);
      // J0 = nonce || 00 00 00 01, GCM's counter block for a 96-bit nonce. Its encryption
      // masks the final tag.
      counter0 = new byte[16];
      System.arraycopy(nonce, 0, counter0, 0, NONCE_BYTES);
      counter0[15] = 1;
      encryptedJ0 = ecb.doFinal(counter0);

      // The AAD is hashed first and zero-padded to a block boundary, as GCM orders it, before any
      // ciphertext.
      ghash = new Ghash(hashKey);
      ghash.update(aad, 0, aad.length, words);
      Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
      // Payload encryption starts at J0 + 1 in the low 32 bits; J0 itself is kept only for masking
      // the tag.
      counter1 = Arrays.copyOf(counter0, 16);
      increment32(counter1);
      ctr.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(counter1));
      MessageDigest plaintextDigest = sha256Digest();
      long processed = 0L;
      // Reads exactly ciphertextBytes. readFully throws on a short source, so every chunk is
      // full-length except the last.
      while (processed < ciphertextBytes) {
        if (isCancelled(cancellationCheck)) {
          throw cancelled();
        }
        int wanted = (int) Math.min(cipherBuffer.length, ciphertextBytes - processed);
        readFully(input, cipherBuffer, 0, wanted);
        // Decryption hashes the ciphertext as it is read, before producing plaintext from it.
        ghash.update(cipherBuffer, 0, wanted, words);
        int produced;
        try {
          produced = ctr.update(cipherBuffer, 0, wanted, plainBuffer, 0);
        } catch (ShortBufferException error) {
          throw io("Library stream cipher output failed.", error);
        }
        // CTR mode emits one output byte per input byte, so any other count is treated as an I/O
        // failure.
        if (produced != wanted) {
          throw io("Library stream cipher returned an unexpected size.", null);
        }
        output.write(plainBuffer, 0, produced);
        plaintextDigest.update(plainBuffer, 0, produced);
        processed += wanted;
      }
      // The 16 bytes after the ciphertext are the stored tag.
      readFully(input, expectedTag, 0, expectedTag.length);
      // Final GHASH block: bit lengths of the AAD and the ciphertext.
      byte[] lengthBlock = new byte[16];
      // Lengths are in bits; for example, a 109-byte AAD and a 100000-byte ciphertext give 872 and
      // 800000.
      putBigEndianLong(lengthBlock, 0, aad.length * 8L);
      putBigEndianLong(lengthBlock, 8, ciphertextBytes * 8L);
      ghash.multiplyBlock(lengthBlock, 0, 16);
      byte[] tag = ghash.stateBytes();
      for (int index = 0; index < expectedTag.length; index++) {
        tag[index] ^= encryptedJ0[index];
      }
      boolean ok = MessageDigest.isEqual(tag, expectedTag);
      zero(lengthBlock);
      zero(tag);
      // Throws only after all plaintext was written, so callers must discard it, as decryptToFile
      // does by deleting its destination.
      if (!ok) {
        throw integrity("Library object authentication failed.", null);
      }
      output.flush();
      return new Result(
          ciphertextBytes,
          lowercaseHex(plaintextDigest.digest()));
    } catch (GeneralSecurityException error) {
      throw integrity("Library object cipher failed.", error);
    } finally {
      zero(hashKey);
      zero(counter0);
      zero(encryptedJ0);
      zero(counter1);
      if (ghash != null) {
        ghash.clear();
      }
      zero(cipherBuffer);
      zero(plainBuffer);
      zero(expectedTag);
      zero(words);
    }
  }

  /**
   * Encryption counterpart of decryptPayloadStream. It encrypts with AES-CTR from J0 + 1, feeds
   * the ciphertext to GHASH, and appends the masked tag, adding each written byte to
   * ciphertextDigest. initialCounter is the 12-byte payload nonce.
   */
  private static Result encryptPayloadStream(
      InputStream input,
      OutputStream output,
      MessageDigest ciphertextDigest,
      long plaintextBytes,
      byte[] dataKey,
      byte[] initialCounter,
      byte[] aad,
      CancellationCheck cancellationCheck)
      throws StreamCryptoException, IOException {
    byte[] plainBuffer = new byte[CHUNK_BYTES];
    byte[] cipherBuffer = new byte[CHUNK_BYTES];
    byte[] counter0 = null;
    byte[] counter1 = null;
    byte[] encryptedJ0 = null;
    byte[] hashKey = null;
    long[] words = new long[CHUNK_BYTES / 8];
    Ghash ghash = null;
    try {
      Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
      SecretKeySpec aesKey = secretKeySpec(dataKey);
      ecb.init(Cipher.ENCRYPT_MODE, aesKey);
      hashKey = ecb.doFinal(new byte[16]);
      counter0 = new byte[16];
      System.arraycopy(initialCounter, 0, counter0, 0, NONCE_BYTES);
      counter0[15] = 1;
      encryptedJ0 = ecb.doFinal(counter0);

      ghash = new Ghash(hashKey);
      ghash.update(aad, 0, aad.length, words);
      Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
      counter1 = Arrays.copyOf(counter0, 16);
      increment32(counter1);
      ctr.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(counter1));
      MessageDigest plaintextDigest = sha256Digest();
      long processed = 0L;
      while (processed < plaintextBytes) {
        if (isCancelled(cancellationCheck)) {
          throw cancelled();
        }
        int wanted = (int) Math.min(plainBuffer.length, plaintextBytes - processed);
        readFully(input, plainBuffer, 0, wanted);
        // The plaintext is hashed before encryption; this becomes plaintextSha256 in the result.
        plaintextDigest.update(plainBuffer, 0, wanted);
        int produced;
        try {
          produced = ctr.update(plainBuffer, 0, wanted, cipherBuffer, 0);
        } catch (ShortBufferException error) {
          throw io("Library stream cipher output failed.", error);
        }
        if (produced != wanted) {
          throw io("Library stream cipher returned an unexpected size.", null);
        }
        // GCM authenticates ciphertext, so GHASH runs on the CTR output.
        ghash.update(cipherBuffer, 0, produced, words);
        output.write(cipherBuffer, 0, produced);
        ciphertextDigest.update(cipherBuffer, 0, produced);
        processed += wanted;
      }
      // Final GHASH block: bit lengths of the AAD and the ciphertext.
      byte[] lengthBlock = new byte[16];
      putBigEndianLong(lengthBlock, 0, aad.length * 8L);
      putBigEndianLong(lengthBlock, 8, plaintextBytes * 8L);
      ghash.multiplyBlock(lengthBlock, 0, 16);
      // The tag is the GHASH output XOR E(K, J0), the same computation decryptPayloadStream checks
      // against.
      byte[] tag = ghash.stateBytes();
      for (int index = 0; index < tag.length; index++) {
        tag[index] ^= encryptedJ0[index];
      }
      // The tag goes last in the envelope and into the envelope digest too.
      output.write(tag, 0, tag.length);
      ciphertextDigest.update(tag, 0, tag.length);
      zero(lengthBlock);
      zero(tag);
      output.flush();
      return new Result(
          plaintextBytes,
          lowercaseHex(plaintextDigest.digest()));
    } catch (GeneralSecurityException error) {
      throw integrity("Library object cipher failed.", error);
    } finally {
      zero(hashKey);
      zero(counter0);
      zero(encryptedJ0);
      zero(counter1);
      if (ghash != null) {
        ghash.clear();
      }
      zero(plainBuffer);
      zero(cipherBuffer);
      zero(words);
    }
  }

  private static SecretKeySpec secretKeySpec(byte[] keyBytes) {
    return new SecretKeySpec(
        keyBytes,
        "AES");
  }

  /**
   * Wraps the data key with AES-GCM and a 128-bit tag under the vault key, bound to asset id and
   * scope. Returns nonce, then ciphertext, then tag: 60 bytes for a 32-byte key.
   */
  private static byte[] wrapDataKey(
      byte[] vaultKey,
      byte[] keyNonce,
      byte[] dataKey,
      String assetId,
      String scope)
      throws GeneralSecurityException {
    byte[] encrypted = null;
    try {
      Cipher cipher =
          Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.ENCRYPT_MODE,
          secretKeySpec(vaultKey),
          new GCMParameterSpec(128, keyNonce));
      cipher.updateAAD(keyAdditionalData(assetId, scope));
      encrypted = cipher.doFinal(dataKey);
      byte[] wrapped = new byte[NONCE_BYTES + encrypted.length];
      System.arraycopy(keyNonce, 0, wrapped, 0, NONCE_BYTES);
      System.arraycopy(encrypted, 0, wrapped, NONCE_BYTES, encrypted.length);
      return wrapped;
    } finally {
      zero(encrypted);
    }
  }

  /**
   * Inverse of wrapDataKey. The first 12 bytes are the nonce and the rest ciphertext plus tag;
   * doFinal throws when the tag does not verify.
   */
  private static byte[] unwrapDataKey(
      byte[] vaultKey,
      byte[] wrappedKey,
      String assetId,
      String scope)
      throws GeneralSecurityException {
    byte[] nonce = Arrays.copyOfRange(wrappedKey, 0, NONCE_BYTES);
    byte[] encrypted = Arrays.copyOfRange(wrappedKey, NONCE_BYTES, wrappedKey.length);
    try {
      Cipher cipher =
          Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          secretKeySpec(vaultKey),
          new GCMParameterSpec(128, nonce));
      cipher.updateAAD(keyAdditionalData(assetId, scope));
      return cipher.doFinal(encrypted);
    } finally {
      zero(nonce);
      zero(encrypted);
    }
  }

  /**
   * Key-wrap AAD, for example waifu-deck:library:v3:object-key:<asset id>:preview. Its prefix
   * differs from the payload AAD right after "object", so the two never produce the same bytes.
   */
  private static byte[] keyAdditionalData(String assetId, String scope) {
    return ("waifu-deck:library:v3:object-key:"
            + assetId
            + ":"
            + scope)
        .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Payload AAD adds the plaintext length in decimal, for example ...:original:100000, so
   * encryption and decryption must agree on the exact size.
   */
  private static byte[] payloadAdditionalData(String assetId, String scope, long plaintextBytes) {
    return ("waifu-deck:library:v3:object:"
            + assetId
            + ":"
            + scope
            + ":"
            + plaintextBytes)
        .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The key check comes first, so a wrong key length is reported even when the files are also bad.
   * The destination is not checked here; createNewFile decides that later.
   */
  private static void validateCommon(
      File source,
      File destination,
      byte[] vaultKey,
      CancellationCheck cancellationCheck,
      boolean keyRequired)
      throws StreamCryptoException {
    if (keyRequired
        && (vaultKey == null || vaultKey.length != KEY_BYTES)) {
      throw format("Vault master key length is invalid.");
    }
    if (source == null || destination == null || cancellationCheck == null) {
      throw format("Library stream arguments are invalid.");
    }
    if (!source.isFile() || !source.canRead()) {
      throw io("Library source could not be read.", null);
    }
  }

  private static void validateAssetAndScope(String assetId, String scope)
      throws StreamCryptoException {
    // The asset id must be exactly 64 lowercase hex characters, the shape lowercaseHex gives a
    // SHA-256 digest.
    if (assetId == null
        || !assetId.matches("[0-9a-f]{64}")) {
      throw format("Library asset id is invalid.");
    }
    // The scope must be one of three exact strings; null fails every equals and is rejected.
    if (!"original".equals(scope)
        && !"thumbnail".equals(scope)
        && !"preview".equals(scope)) {
      throw format("Library object scope is invalid.");
    }
  }

  /**
   * Fills up to wanted bytes and returns fewer only at end of stream; a zero-byte read is retried.
   */
  private static int readChunk(InputStream input, byte[] target, int wanted) throws IOException {
    int read = 0;
    while (read < wanted) {
      int value = input.read(target, read, wanted - read);
      if (value < 0) return read;
      if (value == 0) continue;
      read += value;
    }
    return read;
  }

  /**
   * Like readChunk, except that end of stream before length bytes is an IOException, which callers
   * map to Code.IO.
   */
  private static void readFully(InputStream input, byte[] target, int offset, int length)
      throws IOException {
    int read = 0;
    while (read < length) {
      int value = input.read(target, offset + read, length - read);
      if (value < 0) throw new IOException("Library source ended unexpectedly.");
      if (value == 0) continue;
      read += value;
    }
  }

  /**
   * Any exception from the caller's callback becomes a Code.IO failure, so callers only see
   * StreamCryptoException.
   */
  private static boolean isCancelled(CancellationCheck cancellationCheck)
      throws StreamCryptoException {
    try {
      return cancellationCheck.isCancelled();
    } catch (Throwable error) {
      throw io("Library cancellation check failed.", error);
    }
  }

  /**
   * A missing SHA-256 provider is reported as Code.IO.
   */
  private static MessageDigest sha256Digest() throws StreamCryptoException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (GeneralSecurityException error) {
      throw io("SHA-256 is unavailable.", error);
    }
  }

  // Increments the last four bytes of the counter block as a big-endian 32-bit value.
  private static void increment32(byte[] counter) {
    for (int index = 15;
        index >= NONCE_BYTES;
        index--) {
      // Stops at the first byte that does not wrap to zero. For example, ...00 00 00 ff becomes
      // ...00 00 01 00, and ff ff ff ff wraps to zero without touching the nonce bytes.
      if (++counter[index] != 0) return;
    }
  }

  private static boolean constantTimeEquals(byte[] first, byte[] second) {
    return MessageDigest.isEqual(first, second);
  }

  /**
   * Two hex digits per byte, high nibble first. For example, 0xA5 becomes a5, and a 32-byte digest
   * becomes 64 characters.
   */
  private static String lowercaseHex(byte[] bytes) {
    char[] digits = "0123456789abcdef".toCharArray();
    char[] out = new char[bytes.length * 2];
    for (int index = 0; index < bytes.length; index++) {
      int value = bytes[index] & 0xFF;
      out[index * 2] = digits[value >>> 4];
      out[index * 2 + 1] = digits[value & 0x0F];
    }
    return new String(out);
  }

  /**
   * FORMAT marks malformed arguments, sizes and envelope headers; INTEGRITY marks key-wrap, cipher
   * and tag failures; IO covers everything else.
   */
  private static StreamCryptoException format(String message) {
    return new StreamCryptoException(Code.FORMAT, message);
  }

  private static StreamCryptoException integrity(String message, Throwable cause) {
    return cause == null
        ? new StreamCryptoException(Code.INTEGRITY, message)
        : new StreamCryptoException(Code.INTEGRITY, message, cause);
  }

  private static StreamCryptoException io(String message, Throwable cause) {
    return cause == null
        ? new StreamCryptoException(Code.IO, message)
        : new StreamCryptoException(Code.IO, message, cause);
  }

  private static StreamCryptoException cancelled() {
    return new StreamCryptoException(Code.CANCELLED, "Library operation was cancelled.");
  }

  /**
   * Swallows close errors so cleanup in finally never replaces the exception already being thrown.
   */
  private static void closeQuietly(AutoCloseable closeable) {
    if (closeable == null) return;
    try {
      CloseHelper.close(closeable);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Removes the output of a failed operation; a failed delete is recorded as suppressed on the
   * failure.
   */
  private static void deleteQuietly(File file, StreamCryptoException failure) {
    boolean deleted = false;
    try {
      // A SecurityException from delete is ignored and counts as not deleted.
      deleted = file.delete();
    } catch (Throwable ignored) {
    }
    if (!deleted && failure != null) {
      failure.addSuppressed(new IOException("could not delete the output"));
    }
  }

  /**
   * Null-tolerant, so finally blocks can wipe buffers that were never allocated.
   */
  private static void zero(byte[] value) {
    if (value != null) Arrays.fill(value, (byte) 0);
  }

  private static void zero(long[] value) {
    if (value != null) Arrays.fill(value, 0L);
  }

  /**
   * Reads eight bytes as a big-endian long; for example, 00 00 00 00 00 00 01 02 gives 258.
   */
  private static long getBigEndianLong(byte[] bytes, int offset) {
    long value = 0L;
    for (int index = 0; index < 8; index++) {
      value = (value << 8) | (bytes[offset + index] & 0xFFL);
    }
    return value;
  }

  /**
   * Writes from the last byte backward; for example, 872 (0x368) puts 0x03 at offset+6 and 0x68 at
   * offset+7, with zeros elsewhere.
   */
  private static void putBigEndianLong(byte[] bytes, int offset, long value) {
    for (int index = 7; index >= 0; index--) {
      bytes[offset + index] = (byte) value;
      value >>>= 8;
    }
  }

  /**
   * Plaintext length and lowercase-hex SHA-256 of the plaintext; encryption and decryption both
   * report the plaintext side.
   */
  public static final class Result {
    public final long plaintextBytes;
    public final String plaintextSha256;

    Result(long plaintextBytes, String plaintextSha256) {
      this.plaintextBytes = plaintextBytes;
      this.plaintextSha256 = plaintextSha256;
    }

    public long getPlaintextBytes() {
      return plaintextBytes;
    }

    public String getPlaintextSha256() {
      return plaintextSha256;
    }
  }

  public static final class EncryptResult {
    public final long plaintextBytes;
    public final long envelopeBytes;
    public final String plaintextSha256;
    /**
     * SHA-256 over every byte of the envelope file, from magic to tag.
     */
    public final String envelopeSha256;

    EncryptResult(
        long plaintextBytes,
        long envelopeBytes,
        String plaintextSha256,
        String envelopeSha256) {
      this.plaintextBytes = plaintextBytes;
      this.envelopeBytes = envelopeBytes;
      this.plaintextSha256 = plaintextSha256;
      this.envelopeSha256 = envelopeSha256;
    }

    public long getPlaintextBytes() {
      return plaintextBytes;
    }

    public long getEnvelopeBytes() {
      return envelopeBytes;
    }

    public String getPlaintextSha256() {
      return plaintextSha256;
    }

    public String getEnvelopeSha256() {
      return envelopeSha256;
    }
  }

  public static final class EncryptRequest {
    final File plaintextFile;
    final File ciphertextFile;
    final byte[] masterKey;
    final String ownerSubject;
    final String expectedPlaintextSha256;

    /**
     * Fields are stored as given and masterKey is not copied; encryptToFile works on its own copy.
     */
    public EncryptRequest(
        File plaintextFile,
        File ciphertextFile,
        byte[] masterKey,
        String ownerSubject,
        String expectedPlaintextSha256) {
      this.plaintextFile = plaintextFile;
      this.ciphertextFile = ciphertextFile;
      this.masterKey = masterKey;
      this.ownerSubject = ownerSubject;
      this.expectedPlaintextSha256 = expectedPlaintextSha256;
    }
  }

  /**
   * Same shape as EncryptRequest with the file roles swapped; the hash and subject must match
   * those used to encrypt.
   */
  public static final class DecryptRequest {
    final File ciphertextFile;
    final File plaintextFile;
    final byte[] masterKey;
    final String ownerSubject;
    final String expectedPlaintextSha256;

    public DecryptRequest(
        File ciphertextFile,
        File plaintextFile,
        byte[] masterKey,
        String ownerSubject,
        String expectedPlaintextSha256) {
      this.ciphertextFile = ciphertextFile;
      this.plaintextFile = plaintextFile;
      this.masterKey = masterKey;
      this.ownerSubject = ownerSubject;
      this.expectedPlaintextSha256 = expectedPlaintextSha256;
    }
  }

  /**
   * Polled before every 64 KiB chunk. Returning true aborts with Code.CANCELLED, and the partial
   * destination is deleted.
   */
  public interface CancellationCheck {
    boolean isCancelled();
  }

  /**
   * Opens the stream for a destination already created by createNewFile; returning null is
   * reported as Code.IO.
   */
  interface OutputStreamFactory {
    OutputStream open(File destination) throws IOException;
  }

  // Table-driven GHASH: for each of the 16 byte positions, the product of H with all 256 byte values.
  private static final class Ghash {
    private static final int POSITION_COUNT = TAG_BYTES;
    private static final int ENTRY_COUNT = 256;
    /**
     * GCM reduction constant. Multiplying by x shifts right one bit, and a bit falling off the low
     * end is folded back by XORing 0xE1 into the top byte.
     */
    private static final long REDUCTION = 0xE100000000000000L;
    /**
     * 16 positions × 256 byte values × 2 longs = 8192 longs. Entry (p, v) sits at (p · 256 + v) ·
     * 2, high word first.
     */
    private final long[] table = new long[POSITION_COUNT * ENTRY_COUNT * 2];
    /**
     * Running GHASH state Y, held as high and low 64-bit halves.
     */
    private long yHi;
    private long yLo;

    /**
     * hHi and hLo start as H and advance by x^8 after each position, so position p starts from H ·
     * x^(8p).
     */
    Ghash(byte[] hashKey) {
      long hHi = getBigEndianLong(hashKey, 0);
      long hLo = getBigEndianLong(hashKey, 8);
      long[] powerHi = new long[8];
      long[] powerLo = new long[8];
      for (int position = 0; position < POSITION_COUNT; position++) {
        powerHi[0] = hHi;
        powerLo[0] = hLo;
        // powerHi/powerLo[bit] is H · x^(8p + bit), each one right shift of the previous, with
        // reduction when a low bit leaves.
        for (int bit = 1; bit < 8; bit++) {
          long previousHi = powerHi[bit - 1];
          long previousLo = powerLo[bit - 1];
          boolean reduce = (previousLo & 1L) != 0L;
          long shiftedLo = previousLo >>> 1;
          if ((previousHi & 1L) != 0L) shiftedLo |= Long.MIN_VALUE;
          powerLo[bit] = shiftedLo;
          powerHi[bit] = previousHi >>> 1;
          if (reduce) powerHi[bit] ^= REDUCTION;
        }
        int tableOffset = position * ENTRY_COUNT * 2;
        // The entry for byte v is the XOR of the powers for its set bits, most significant bit
        // first, because GCM numbers block bits from the top of each byte.
        for (int value = 0; value < ENTRY_COUNT; value++) {
          long blockHi = 0L;
          long blockLo = 0L;
          for (int bit = 0; bit < 8; bit++) {
            if ((value & (1 << (7 - bit))) != 0) {
              blockHi ^= powerHi[bit];
              blockLo ^= powerLo[bit];
            }
          }
          int index = tableOffset + value * 2;
          table[index] = blockHi;
          table[index + 1] = blockLo;
        }
        // Eight more single-bit shifts advance H to the next byte position.
        for (int bit = 0; bit < 8; bit++) {
          boolean reduce = (hLo & 1L) != 0L;
          hLo =
              (hLo >>> 1)
                  | (hHi << (Long.SIZE - 1));
          hHi >>>= 1;
          if (reduce) hHi ^= REDUCTION;
        }
      }
      Arrays.fill(powerHi, 0L);
      Arrays.fill(powerLo, 0L);
    }

    /**
     * words must hold at least length / 8 longs, so length stays within 65536 for the buffers used
     * here. Whole blocks are read as big-endian word pairs and a trailing partial block is
     * zero-padded; for example, length 34465 gives 2154 full blocks and one 1-byte block.
     */
    void update(byte[] source, int offset, int length, long[] words) {
      int wholeBlockBytes = length - length % 16;
      int wordCount = wholeBlockBytes / Long.BYTES;
      if (wordCount > 0) {
        ByteBuffer.wrap(
                source,
                offset,
                wholeBlockBytes)
            .order(ByteOrder.BIG_ENDIAN)
            .asLongBuffer()
            .get(words, 0, wordCount);
        for (int element = 0; element < wordCount; element += 2) {
          multiplyBlock(words[element], words[element + 1]);
        }
      }
      if (wholeBlockBytes < length) {
        multiplyBlock(source, offset + wholeBlockBytes, length - wholeBlockBytes);
      }
    }

    // A short block is zero-padded to 16 bytes.
    void multiplyBlock(byte[] block, int offset, int length) {
      long highWord = 0L;
      long lowWord = 0L;
      // Bytes 0 to 7 fill the high word from the top, bytes 8 to 15 the low word; with length 3,
      // bytes 3 to 15 stay zero.
      for (int index = 0; index < length; index++) {
        if (index < Long.BYTES) {
          highWord |=
                  (0xFFL & block[offset + index])
                      << ((7 - index)
                          * Byte.SIZE);
        } else {
          lowWord |=
                  (0xFFL & block[offset + index])
                      << ((15 - index)
                          * Byte.SIZE);
        }
      }
      multiplyBlock(highWord, lowWord);
    }

    /**
     * One GHASH step: Y becomes (Y XOR block) · H.
     */
    void multiplyBlock(long highWord, long lowWord) {
      yHi ^= highWord;
      yLo ^= lowWord;
      multiplyState();
    }

    /**
     * Y as 16 big-endian bytes; after the length block, this is the GHASH value the tag is built
     * from.
     */
    byte[] stateBytes() {
      byte[] bytes = new byte[16];
      putBigEndianLong(
          bytes,
          0,
          yHi);
      putBigEndianLong(
          bytes,
          Long.BYTES,
          yLo);
      return bytes;
    }

    /**
     * Wipes the H-derived table and the state.
     */
    void clear() {
      Arrays.fill(table, 0L);
      yHi = 0L;
      yLo = 0L;
    }

    /**
     * Computes Y · H by splitting Y into 16 bytes and XORing one table entry per byte, which works
     * because the multiplication distributes over XOR.
     */
    private void multiplyState() {
      long sourceHi = yHi;
      long sourceLo = yLo;
      long resultHi = 0L;
      long resultLo = 0L;
      for (int position = 0; position < POSITION_COUNT; position++) {
        int value;
        if (position < Long.BYTES) {
          value =
              (int)
                  (sourceHi
                          >>> ((Long.BYTES - 1 - position) * Byte.SIZE))
                      & 0xFF;
        } else {
          value =
              (int)
                  (sourceLo
                          >>> ((POSITION_COUNT - 1 - position)
                              * Byte.SIZE))
                      & 0xFF;
        }
        int index =
            (position * ENTRY_COUNT + value)
                * 2;
        resultHi ^= table[index];
        resultLo ^= table[index + 1];
      }
      yHi = resultHi;
      yLo = resultLo;
    }
  }

  /**
   * Carries a Code so callers can tell bad input, authentication failure, I/O and cancellation
   * apart.
   */
  public static final class StreamCryptoException extends Exception {
    public final Code code;

    StreamCryptoException(Code code, String message) {
      super(message);
      this.code = code;
    }

    StreamCryptoException(Code code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
    }

    public Code getCode() {
      return code;
    }
  }

  public enum Code {
    FORMAT,
    INTEGRITY,
    IO,
    CANCELLED
  }
}
