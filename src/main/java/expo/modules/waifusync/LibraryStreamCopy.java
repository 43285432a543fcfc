/*
 * Every failure surfaces as a StreamCopyException tagged with a Code: FORMAT for bad arguments or
 * an oversize body, NETWORK for a failed read, IO for file, close or callback problems, and
 * CANCELLED when the check reports cancellation. The public copyToFile opens the file with
 * FileOutputStream and delegates to an overload that takes the stream factory as a parameter. On
 * success both streams are closed and the byte count is returned. On failure the finally block
 * closes both streams and deletes the destination, attaching any secondary failures as suppressed
 * exceptions.
 */
package expo.modules.waifusync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes from a cancellable stream to a fresh file while enforcing a strict maximum byte
 * budget and throttled progress callbacks.
 */
public final class LibraryStreamCopy {
  public enum Code {
    NETWORK,
    IO,
    FORMAT,
    CANCELLED
  }

  public static final class StreamCopyException extends Exception {
    public final Code code;

    StreamCopyException(Code code, String message) {
      super(message);
      this.code = code;
    }

    StreamCopyException(Code code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
    }

    public Code getCode() {
      return code;
    }
  }

  public interface CancellationCheck {
    boolean isCancelled();
  }

  public interface ProgressListener {
    void onProgress(long downloadedBytes);
  }

  interface OutputStreamFactory {
    OutputStream open(File destinationFile) throws IOException;
  }

  /**
   * Sets both the size of each read and the minimum number of bytes between progress reports.
   */
  private static final int CHUNK_BYTES = 64 * 1024; // 64 KiB

  private LibraryStreamCopy() {}

  public static long copyToFile(
      InputStream source,
      File destinationFile,
      long maxBytes,
      ProgressListener progress,
      CancellationCheck cancellationCheck) throws StreamCopyException {
    return copyToFile(
        source,
        destinationFile,
        maxBytes,
        progress,
        cancellationCheck,
        FileOutputStream::new);
  }

  /**
   * The argument checks run inside the try, so even invalid arguments, such as a negative
   * maxBytes, close the given source and delete the given destination file before the FORMAT error
   * propagates.
   */
  static long copyToFile(
      InputStream source,
      File destinationFile,
      long maxBytes,
      ProgressListener progress,
      CancellationCheck cancellationCheck,
      OutputStreamFactory outputStreamFactory) throws StreamCopyException {
    long total = 0;
    // Holds the total at the time of the last progress report, not a difference.
    long lastReportedDelta = 0;
    OutputStream destination = null;
    StreamCopyException failure = null;
    try {
      if (source == null || destinationFile == null || progress == null || cancellationCheck == null
          || outputStreamFactory == null || maxBytes < 0) {
        throw format("Library stream arguments are invalid.");
      }
      try {
        destination = outputStreamFactory.open(destinationFile);
      } catch (Throwable exception) {
        throw io("Library destination could not be opened.", exception);
      }
      if (destination == null) {
        throw io("Library destination stream was not opened.", null);
      }
      byte[] buffer = new byte[CHUNK_BYTES];
      while (true) {
        // Cancellation is polled before every read, so a cancelled copy stops within one chunk.
        if (isCancelled(cancellationCheck)) {
          throw cancelled();
        }
        int read;
        try {
          read = source.read(buffer, 0, buffer.length);
        } catch (Throwable exception) {
          // A read that fails after cancellation was requested is reported as CANCELLED, not as a
          // network error.
          if (isCancelled(cancellationCheck)) {
            throw cancelled();
          }
          throw network("Library download stream read failed.", exception);
        }
        if (read < 0) {
          break;
        }
        if (read == 0) {
          continue;
        }
        // Comparing against the remaining budget, instead of computing total + read, avoids
        // overflow. With maxBytes 100 and total 90, a read of 10 fills the budget exactly and
        // passes, while a read of 11 fails. A maxBytes of 0 allows only an empty source.
        if (read > maxBytes - total) {
          throw format("Library download exceeded its maximum size.");
        }
        try {
          destination.write(buffer, 0, read);
        } catch (Throwable exception) {
          throw io("Library destination write failed.", exception);
        }
        total += read;
        // Progress fires each time at least 64 KiB has built up since the last report. With 40 KiB
        // reads and 100 KiB in all, it reports at 80 KiB and then once more at 100 KiB after the
        // loop; an empty source never reports.
        if (total - lastReportedDelta >= CHUNK_BYTES) {
          progress.onProgress(total);
          lastReportedDelta = total;
        }
      }
      if (total > lastReportedDelta) {
        progress.onProgress(total);
      }
      try {
        destination.flush();
        destination.close();
        // Clearing the reference stops the finally block from closing this stream a second time if
        // a later step fails.
        destination = null;
      } catch (Throwable exception) {
        throw io("Library destination close failed.", exception);
      }
      try {
        source.close();
      } catch (Throwable exception) {
        throw io("Library download stream close failed.", exception);
      }
      return total;
    } catch (StreamCopyException exception) {
      failure = exception;
      throw exception;
    } catch (Throwable exception) {
      failure = io("Library stream copy failed.", exception);
      throw failure;
    } finally {
      // On failure, release both streams and remove the partial output.
      if (failure != null) {
        closeQuietly(destination, failure);
        closeQuietly(source, failure);
        deleteQuietly(destinationFile, failure);
      }
    }
  }

  /**
   * Exceptions thrown by the caller's check are turned into IO failures instead of escaping
   * unclassified.
   */
  private static boolean isCancelled(CancellationCheck check) throws StreamCopyException {
    try {
      return check.isCancelled();
    } catch (Throwable exception) {
      throw io("Library cancellation check failed.", exception);
    }
  }

  private static StreamCopyException format(String message) {
    return new StreamCopyException(Code.FORMAT, message);
  }

  private static StreamCopyException network(String message, Throwable cause) {
    return new StreamCopyException(Code.NETWORK, message, cause);
  }

  /**
   * A null cause uses the constructor that takes no cause.
   */
  private static StreamCopyException io(String message, Throwable cause) {
    if (cause == null) {
      return new StreamCopyException(Code.IO, message);
    }
    return new StreamCopyException(Code.IO, message, cause);
  }

  private static StreamCopyException cancelled() {
    return new StreamCopyException(Code.CANCELLED, "Library download was cancelled.");
  }

  /**
   * Close failures are attached to the original failure as suppressed exceptions, so the first
   * error is still the one thrown.
   */
  private static void closeQuietly(AutoCloseable closeable, StreamCopyException failure) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (Throwable exception) {
      if (failure != null) failure.addSuppressed(exception);
    }
  }

  /**
   * File.delete returns false for a file that does not exist, so the suppressed note is added even
   * when nothing was written. A null file also ends up here, because the NullPointerException is
   * caught.
   */
  private static void deleteQuietly(File file, StreamCopyException failure) {
    boolean deleted = false;
    try {
      deleted = file.delete();
    } catch (Throwable ignored) {
      // Failure handled below.
    }
    if (!deleted) {
      failure.addSuppressed(new IOException("could not delete the output"));
    }
  }
}
