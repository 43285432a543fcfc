/*
 * Drives the module's library-file functions by name under Robolectric, writing into the app's
 * files directory. They copy blobs out of a SQLite backup archive by image id or by plaintext
 * hash, encrypt a file into an envelope and decrypt it back, cancel a running decryption and copy
 * with a SHA-256. Each test checks results, files on disk and the codes that failed calls reject
 * with.
 */
package expo.modules.waifusync

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import app.solnolix.mobile.Js
import com.bumptech.glide.Glide
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 15 to 19: backup archive copies, encrypted library files and hashed copies. */
@RunWith(RobolectricTestRunner::class)
class LibraryFilesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val image = ByteArray(150_000) { (it * 7 + 3).toByte() }
  /**
   * Master key 1, 6, 11 … 156 as 32 ints; the cancellation test builds the same 32 bytes directly,
   * so its envelope opens with this list.
   */
  private val key = List(32) { it * 5 + 1 }

  /**
   * Glide.tearDown clears Glide's global instance so none carries over into the next test.
   */
  @After
  fun tearDown() = Glide.tearDown()

  private fun file(name: String) = File(app.filesDir, name)

  private fun uri(file: File) = Uri.fromFile(file).toString()

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Expects the future to fail: returns whatever Js.settle throws, cast to CodedException, and the
   * cast itself fails the test if the call succeeded.
   */
  private fun rejection(future: Any?) = runCatching { Js.settle(future as CompletableFuture<*>) }.exceptionOrNull() as CodedException

  /**
   * One archive with both tables: backup_files holds the image under image_id 1, and
   * backup_import_files holds it under the lowercase hex SHA-256 of its bytes.
   */
  private fun archive(): File {
    val archive = file("archive.db")
    SQLiteDatabase.openOrCreateDatabase(archive, null).use { db ->
      db.execSQL("CREATE TABLE backup_files (image_id INTEGER PRIMARY KEY, data BLOB NOT NULL)")
      db.execSQL("CREATE TABLE backup_import_files (plaintext_sha256 TEXT PRIMARY KEY, data BLOB NOT NULL)")
      db.insert("backup_files", null, ContentValues().apply { put("image_id", 1); put("data", image) })
      db.insert("backup_import_files", null, ContentValues().apply { put("plaintext_sha256", sha256(image)); put("data", image) })
    }
    return archive
  }

  @Test
  fun copyBackupFileCopiesAnImagesBlob() {
    val archive = archive()
    val destination = file("image-1.bin")
    // A present id resolves with the byte count, and a missing id (2) resolves with -1 instead of
    // rejecting; an archive file that does not exist rejects.
    assertEquals(150_000L, Js.await("copyBackupFile", uri(archive), 1, uri(destination)))
    assertArrayEquals(image, destination.readBytes())
    assertEquals(-1L, Js.await("copyBackupFile", uri(archive), 2, uri(file("image-2.bin"))))
    assertEquals("ERR_BACKUP_FILE_COPY", rejection(Js.call("copyBackupFile", uri(file("none.db")), 1, uri(destination))).code)
  }

  @Test
  fun copyBackupImportFileFindsTheBlobByItsPlaintextSha256() {
    val archive = archive()
    val destination = file("import.bin")
    val sha = sha256(image)
    assertEquals(mapOf("bytesWritten" to 150_000L, "plaintextSha256" to sha), Js.await("copyBackupImportFile", uri(archive), sha, uri(destination)))
    assertArrayEquals(image, destination.readBytes())
    // An unknown hash resolves with -1 and an empty hash, while the real hash in uppercase
    // rejects, so lookups refuse uppercase hex.
    assertEquals(mapOf("bytesWritten" to -1L, "plaintextSha256" to ""), Js.await("copyBackupImportFile", uri(archive), "0".repeat(64), uri(destination)))
    assertEquals("ERR_BACKUP_FILE_COPY", rejection(Js.call("copyBackupImportFile", uri(archive), sha.uppercase(), uri(destination))).code)
  }

  @Test
  fun encryptThenDecryptKeepsTheirOutputs() {
    val plain = file("image.jpg").apply { writeBytes(image) }
    val envelope = file("image.wdlib")
    val sha = sha256(image)
    val encrypted = Js.await("encryptLibraryObjectToFile", "e1", uri(plain), uri(envelope), key, "original", sha) as Map<*, *>
    // Counts come back as doubles here, unlike the longs of the backup copies; the envelope is 96
    // bytes longer than the 150,000-byte plaintext, and its hash is taken over the file as
    // written.
    assertEquals(mapOf("plaintextBytes" to 150_000.0, "plaintextSha256" to sha, "envelopeBytes" to 150_096.0, "envelopeSha256" to sha256(envelope.readBytes())), encrypted)
    val output = file("image.out")
    val decrypted = Js.await("decryptLibraryObjectToFile", "d1", uri(output), uri(envelope), key, "original", sha)
    assertEquals(mapOf("plaintextBytes" to 150_000.0, "plaintextSha256" to sha), decrypted)
    assertArrayEquals(image, output.readBytes())
  }

  @Test
  fun cryptoRefusalsAndTheirCodes() {
    val plain = file("image.jpg").apply { writeBytes(image) }
    val envelope = file("image.wdlib")
    val sha = sha256(image)
    Js.await("encryptLibraryObjectToFile", "e1", uri(plain), uri(envelope), key, "original", sha)
    val output = file("image.out")
    fun decrypt(source: File = envelope, masterKey: List<Int> = key, scope: String = "original", assetId: String = sha) =
      rejection(Js.call("decryptLibraryObjectToFile", "d1", uri(output), uri(source), masterKey, scope, assetId)).code

    // A wrong key, another known scope, another asset id or one changed byte all fail
    // authentication, so scope and asset id must match those used to encrypt; none of these
    // failures leaves an output file.
    assertEquals("ERR_LIBRARY_INTEGRITY", decrypt(masterKey = key.reversed()))
    assertEquals("ERR_LIBRARY_INTEGRITY", decrypt(scope = "thumbnail"))
    assertEquals("ERR_LIBRARY_INTEGRITY", decrypt(assetId = "f".repeat(64)))
    val tampered = file("tampered.wdlib").apply { writeBytes(envelope.readBytes().also { it[1000] = (it[1000] + 1).toByte() }) }
    assertEquals("ERR_LIBRARY_INTEGRITY", decrypt(source = tampered))
    assertFalse(output.exists())
    // Malformed inputs are format refusals: an uppercase asset id, an unknown scope, a 16-byte
    // key, and a 96-byte file no longer than the envelope overhead.
    assertEquals("ERR_LIBRARY_FORMAT", decrypt(assetId = sha.uppercase()))
    assertEquals("ERR_LIBRARY_FORMAT", decrypt(scope = "other"))
    assertEquals("ERR_LIBRARY_FORMAT", decrypt(masterKey = key.take(16)))
    assertEquals("ERR_LIBRARY_FORMAT", decrypt(source = file("short.wdlib").apply { writeBytes(ByteArray(96)) }))
    // An existing output file is an I/O refusal, and decryption leaves it unchanged.
    output.writeText("earlier")
    assertEquals("ERR_LIBRARY_IO", decrypt())
    assertEquals("earlier", output.readText())

    val empty = file("empty.jpg").apply { writeBytes(ByteArray(0)) }
    assertEquals("ERR_LIBRARY_FORMAT", rejection(Js.call("encryptLibraryObjectToFile", "e2", uri(empty), uri(file("e.wdlib")), key, "original", sha)).code)
  }

  @Test
  fun cancelDecryptStopsTheDecryptionAndDropsItsOutput() {
    // 16 MiB keeps decryption busy long enough for cancelDecrypt to reach it while it runs;
    // preview is a third scope that is accepted.
    val plain = file("large.bin").apply { writeBytes(ByteArray(16 * 1024 * 1024) { it.toByte() }) }
    val envelope = file("large.wdlib")
    val sha = "a".repeat(64)
    LibraryObjectStreamCrypto.encryptToFile(plain, envelope, ByteArray(32) { (it * 5 + 1).toByte() }, sha, "preview") { false }
    val output = file("large.out")
    val decryption = Js.call("decryptLibraryObjectToFile", "big", uri(output), uri(envelope), key, "preview", sha)
    // Cancels by the task id given as the decryption's first argument; the decryption then rejects
    // as cancelled and its output is removed.
    Js.await("cancelDecrypt", "big")
    assertEquals("ERR_LIBRARY_CANCELLED", rejection(decryption).code)
    assertFalse(output.exists())
  }

  @Test
  fun copyFileToFileWithSha256HashesWhatItWrites() {
    val source = file("image.jpg").apply { writeBytes(image) }
    val destination = file("copies/image.jpg").apply { parentFile!!.mkdirs() }
    assertEquals(mapOf("plaintextBytes" to 150_000.0, "plaintextSha256" to sha256(image)), Js.await("copyFileToFileWithSha256", "c1", uri(source), uri(destination)))
    assertArrayEquals(image, destination.readBytes())
    // Copying onto a destination that now exists is an I/O refusal, and an empty source is a
    // format refusal, as with encryption.
    assertEquals("ERR_LIBRARY_IO", rejection(Js.call("copyFileToFileWithSha256", "c2", uri(source), uri(destination))).code)
    val empty = file("empty.jpg").apply { writeBytes(ByteArray(0)) }
    assertEquals("ERR_LIBRARY_FORMAT", rejection(Js.call("copyFileToFileWithSha256", "c3", uri(empty), uri(file("empty.copy")))).code)
  }
}
