/*
 * Tests the payload's own AES-GCM: data sealed by the JDK's Cipher must decrypt unchanged and be
 * refused once its tag changes. Its GHASH multiply must match a bit-by-bit GF(2^128) multiply.
 * Both tests draw from one seeded generator, so their inputs repeat from run to run.
 */
package expo.modules.waifusync

import java.util.Random
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The payload's hand-written AES-GCM against the JDK's own. */
class GcmTest {
  /**
   * Seed 7 gives the same byte sequence each run, so a failing case can be replayed.
   */
  private val random = Random(7)

  private fun bytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }

  @Test
  fun payloadDecryptionMatchesTheJdksGcm() {
    // Lengths cover one byte, one whole block, partial last blocks and sizes past 64 KiB, with AAD
    // both on and off 16-byte boundaries.
    for ((size, aadSize) in listOf(1 to 0, 16 to 13, 100 to 32, 65536 + 17 to 77, 200_000 to 130)) {
      val key = bytes(32)
      val nonce = bytes(12)
      val aad = bytes(aadSize)
      val plaintext = bytes(size)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      cipher.updateAAD(aad)
      val sealed = cipher.doFinal(plaintext)
      assertArrayEquals(plaintext, LibraryObjectStreamCrypto.decryptPayloadForTest(key, nonce, aad, sealed))
      // Flipping one tag bit must throw with code INTEGRITY; a call that returned would leave a
      // null exception and fail the cast.
      sealed[sealed.size - 1] = (sealed[sealed.size - 1].toInt() xor 1).toByte()
      val refused = runCatching { LibraryObjectStreamCrypto.decryptPayloadForTest(key, nonce, aad, sealed) }
      assertEquals(LibraryObjectStreamCrypto.Code.INTEGRITY, (refused.exceptionOrNull() as LibraryObjectStreamCrypto.StreamCryptoException).code)
    }
  }

  @Test
  fun ghashMultipliesAsTheGcmSpecificationDoes() {
    repeat(20) {
      val hashKey = bytes(16)
      val block = bytes(16)
      assertArrayEquals(multiply(block, hashKey), LibraryObjectStreamCrypto.multiplyGhashForTest(hashKey, block))
    }
  }

  /** X·Y in GF(2^128), bit by bit (NIST SP 800-38D, algorithm 1). */
  private fun multiply(x: ByteArray, y: ByteArray): ByteArray {
    val z = ByteArray(16)
    val v = y.copyOf()
    for (i in 0 until 128) {
      if ((x[i / 8].toInt() shr (7 - i % 8)) and 1 == 1) {
        for (j in 0 until 16) z[j] = (z[j].toInt() xor v[j].toInt()).toByte()
      }
      // v shifts right one bit over all 16 bytes; when the bit shifted out was set, 0xe1 is xored
      // into the first byte, which is GCM's reduction.
      val lowBit = v[15].toInt() and 1
      for (j in 15 downTo 1) v[j] = (((v[j].toInt() and 0xff) ushr 1) or ((v[j - 1].toInt() and 1) shl 7)).toByte()
      v[0] = (((v[0].toInt() and 0xff) ushr 1) xor (if (lowBit == 1) 0xe1 else 0)).toByte()
    }
    return z
  }
}
