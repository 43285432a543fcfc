/*
 * Streams single blobs out of a backup archive, which is an SQLite database, into destination
 * files. Both copy methods take the same path: they resolve URI strings to file paths, open the
 * archive read-only, run a one-row blob query and stream the blob from a file descriptor into a
 * truncated destination. copy looks up provider files by image id and counts bytes itself.
 * copyImport checks the hash first, looks up import files by plaintext SHA-256 and hands streaming
 * and hashing to BackupImportStreamHelper. A missing row becomes a -1 size rather than an
 * exception.
 */
package expo.modules.waifusync

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object BackupFileCopy {
    private const val SELECT_PROVIDER_FILE_SQL = "SELECT data FROM backup_files WHERE image_id = ?"
    /**
     * Import-file blobs are keyed by their plaintext SHA-256 in the
     * `backup_import_files.plaintext_sha256` column; provider files are keyed
     * by `backup_files.image_id`.
     */
    private const val SELECT_IMPORT_FILE_SQL = "SELECT data FROM backup_import_files WHERE plaintext_sha256 = ?"
    /**
     * Each read pulls at most 64 KiB into one reused buffer, so memory use stays flat for large
     * blobs.
     */
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Copies the provider file blob for [imageId] from the archive database to
     * the destination file. Returns the number of bytes written, or -1 when no
     * row matches.
     */
    @Throws(IOException::class)
    fun copy(archiveUri: String, imageId: Long, destinationUri: String): Long {
        val archivePath = Uri.parse(archiveUri).path ?: archiveUri
        val destinationPath = Uri.parse(destinationUri).path ?: destinationUri
        val archiveFile = File(archivePath)
        val destinationFile = File(destinationPath)

        // Opening without localized collators means a read-only archive with no locale metadata
        // table can still be opened.
        SQLiteDatabase.openDatabase(
            archiveFile.path,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        ).use { db ->
            db.compileStatement(SELECT_PROVIDER_FILE_SQL).use { statement ->
                statement.bindLong(1, imageId)
                // With no matching row, simpleQueryForBlobFileDescriptor throws
                // SQLiteDoneException, which is turned into the -1 result.
                val descriptor = try {
                    statement.simpleQueryForBlobFileDescriptor()
                } catch (_: SQLiteDoneException) {
                    return -1
                }
                // A row whose stored value is null gives a null descriptor and counts as not
                // found.
                if (descriptor == null) {
                    return -1
                }
                // AutoCloseInputStream closes the descriptor with the stream; opening the output
                // with append false truncates any existing destination.
                ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                    FileOutputStream(destinationFile, false).use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var copied = 0L
                        // A negative read is end of stream and a zero read is skipped, so copied
                        // is the exact byte total: a 100000-byte blob returns 100000 however it is
                        // chunked.
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            if (read == 0) {
                                continue
                            }
                            output.write(buffer, 0, read)
                            copied += read.toLong()
                        }
                        output.flush()
                        // Returning from inside the nested use blocks closes the output, input,
                        // statement and database in turn.
                        return copied
                    }
                }
            }
        }
    }

    /**
     * Copies the import blob with the given plaintext SHA-256 from the archive
     * database to the destination file, hashing the data as it streams.
     * Returns a result with size -1 and an empty digest when no row matches.
     */
    @Throws(IOException::class)
    fun copyImport(archiveUri: String, plaintextSha256: String, destinationUri: String): BackupImportStreamHelper.ImportCopyResult {
        // The hash is checked before the archive is opened, so a malformed value never reaches the
        // query.
        BackupImportStreamHelper.requireValidSha256Hex(plaintextSha256)
        val archivePath = Uri.parse(archiveUri).path ?: archiveUri
        val destinationPath = Uri.parse(destinationUri).path ?: destinationUri
        val archiveFile = File(archivePath)
        val destinationFile = File(destinationPath)

        SQLiteDatabase.openDatabase(
            archiveFile.path,
            null,
            SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
        ).use { db ->
            db.compileStatement(SELECT_IMPORT_FILE_SQL).use { statement ->
                statement.bindString(1, plaintextSha256)
                val descriptor = try {
                    statement.simpleQueryForBlobFileDescriptor()
                } catch (_: SQLiteDoneException) {
                    return BackupImportStreamHelper.ImportCopyResult(-1L, "")
                }
                if (descriptor == null) {
                    return BackupImportStreamHelper.ImportCopyResult(-1L, "")
                }
                // The byte count and hex digest in the result both come from streamWithSha256.
                ParcelFileDescriptor.AutoCloseInputStream(descriptor).use { input ->
                    FileOutputStream(destinationFile, false).use { output ->
                        return BackupImportStreamHelper.streamWithSha256(input, output)
                    }
                }
            }
        }
    }

    /**
     * Pass-throughs to `BackupImportStreamHelper`.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun streamWithSha256(input: InputStream, output: OutputStream): BackupImportStreamHelper.ImportCopyResult =
        BackupImportStreamHelper.streamWithSha256(input, output)

    @JvmStatic
    fun isValidSha256Hex(value: String): Boolean = BackupImportStreamHelper.isValidSha256Hex(value)
}
